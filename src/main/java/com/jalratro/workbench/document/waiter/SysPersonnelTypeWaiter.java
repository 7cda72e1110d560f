/*
 * Binds the shared KindWaiter to personnel kinds, which are SYS_PRSNL_CLSF rows pairing a PRSNL_ID
 * with a PRSNL_TYPE.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.workbench.document.homeintf.SysPersonnelTypeHome;

public class SysPersonnelTypeWaiter extends KindWaiter implements SysPersonnelTypeHome {
    public SysPersonnelTypeWaiter() {
        super("SYS_PRSNL_CLSF", "PRSNL_ID", "PRSNL_TYPE");
    }
}
