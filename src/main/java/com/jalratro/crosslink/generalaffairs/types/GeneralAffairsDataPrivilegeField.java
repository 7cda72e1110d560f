/*
 * String values naming which data-privilege fields apply: department, warehouse, or both joined by
 * AND or OR.
 */
package com.jalratro.crosslink.generalaffairs.types;

public class GeneralAffairsDataPrivilegeField {
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String WAREHOUSE = "WAREHOUSE";
    public static final String DEPARTMENT_AND_WAREHOUSE = "DEPARTMENT AND WAREHOUSE";
    public static final String DEPARTMENT_OR_WAREHOUSE = "DEPARTMENT OR WAREHOUSE";
}
