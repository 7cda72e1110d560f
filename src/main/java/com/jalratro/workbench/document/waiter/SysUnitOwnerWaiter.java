/*
 * Configures OwnerLinkWaiter for table SYS_UNIT_OWNER with columns UNIT_ID and UNIT_NUM, and adds
 * nothing else.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;

public class SysUnitOwnerWaiter extends OwnerLinkWaiter implements SysUnitOwnerHome {
    public SysUnitOwnerWaiter() {
        super("SYS_UNIT_OWNER", "UNIT_ID", "UNIT_NUM");
    }
}
