package com.jalratro.crosslink.humanresource.document.types;

/**
 * Type definition interface of human resources management system department status (DEPT_STATUS).
 */
public interface DepartmentStatus {

    /**
     * Type identifier under which the department status codes are registered.
     */
    public static final String ID_STRING = "DEPT_STATUS";

    public static final String ACTIVE = "A";

    public static final String INACTIVE = "I";

    public static final String DELETED = "D";

}
