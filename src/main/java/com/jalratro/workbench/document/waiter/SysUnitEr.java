/*
 * Plug-in contract for named unit restrictions, built by reflection in
 * SysOwnerUnitWaiter.constraint.
 */
package com.jalratro.workbench.document.waiter;

/**
 * A named constraint on units (registered in SYS_UNIT_ER): turns the caller's criteria into an SQL
 * subquery giving UNIT_ID values, used as "UNIT_ID IN (parse(criteria))".
 */
public interface SysUnitEr {
    String parse(Object criteria) throws Exception;
}
