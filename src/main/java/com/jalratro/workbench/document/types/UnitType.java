/*
 * Holds the fixed unit kind codes that the workbench code refers to by name.
 */
package com.jalratro.workbench.document.types;

/**
 * Unit classifications (SYS_UNIT_CLSF.UNIT_TYPE) the workbench itself knows.
 */
public interface UnitType {
    /** A domain's own classification of itself. */
    String DOMAIN = "VW";

    String WAREHOUSE = "WH";
}
