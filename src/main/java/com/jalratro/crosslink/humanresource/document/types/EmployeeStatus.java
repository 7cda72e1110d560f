package com.jalratro.crosslink.humanresource.document.types;

/**
 * Type definition interface of human resources management system employee status (EMPL_STATUS).
 */
public interface EmployeeStatus {

    /**
     * Type identifier under which the employee status codes are registered.
     */
    public static final String ID_STRING = "EMPL_STATUS";

    public static final String ACTIVE = "A";

    public static final String INACTIVE = "I";

    public static final String DELETED = "D";

}
