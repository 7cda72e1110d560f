/*
 * Configures KindWaiter for table SYS_UNIT_CLSF with columns UNIT_ID and UNIT_TYPE, and adds
 * nothing else.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;

public class SysUnitTypeWaiter extends KindWaiter implements SysUnitTypeHome {
    public SysUnitTypeWaiter() {
        super("SYS_UNIT_CLSF", "UNIT_ID", "UNIT_TYPE");
    }
}
