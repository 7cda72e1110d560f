package com.jalratro.workbench.document.types;

/**
 * Personnel classifications (SYS_PRSNL_CLSF.PRSNL_TYPE) the workbench itself knows.
 */
public interface PersonnelType {
    /** A personnel who is a user of the owner (has a SYS_USER row). */
    String USER = "US";
}
