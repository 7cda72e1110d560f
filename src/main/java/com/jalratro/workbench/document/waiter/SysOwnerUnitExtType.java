/*
 * Plug-in contract for unit kinds whose member rows are produced by SQL instead of a kind table.
 */
package com.jalratro.workbench.document.waiter;

import java.util.HashMap;

/**
 * A unit kind computed instead of read from SYS_UNIT_CLSF (registered in SYS_UNIT_EXT_TYPE): gives an SQL
 * query of SYS_UNIT_OWNER rows and puts into metadata, under "OWNER_ID", the parameter name to which
 * the owner id is bound.
 */
public interface SysOwnerUnitExtType {
    /**
     * Built by SysOwnerUnitWaiter through a no-argument constructor.
     */
    String parse(HashMap<String, String> metadata) throws Exception;
}
