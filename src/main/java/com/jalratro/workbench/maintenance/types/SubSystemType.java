/*
 * Holds the subsystem type constants; SHOP is the only one.
 */
package com.jalratro.workbench.maintenance.types;

/**
 * Subsystem types (SYS_SUBSYS.SUBSYS_TYPE); a blank type counts as SHOP.
 */
public interface SubSystemType {
    String SHOP = "SHOP";
}
