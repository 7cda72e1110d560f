/*
 * Binds the shared OwnerLinkWaiter to the personnel-owner links in SYS_PRSNL_OWNER, keyed by
 * PRSNL_ID with the per-owner PRSNL_NUM.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;

public class SysPersonnelOwnerWaiter extends OwnerLinkWaiter implements SysPersonnelOwnerHome {
    public SysPersonnelOwnerWaiter() {
        super("SYS_PRSNL_OWNER", "PRSNL_ID", "PRSNL_NUM");
    }
}
