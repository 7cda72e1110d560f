/*
 * Holds only the identifier string for the department-store level code type.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * DepartmentStoreLevel.java
 *
 * 商场档次类型
 */
public interface DepartmentStoreLevel {
	public final static String ID_STRING = "DPS_LVL";
}
