/*
 * Binds the shared MasterWaiter to personnel in SYS_PRSNL, with addresses in SYS_PRSNL_ADDR and
 * kinds in SYS_PRSNL_CLSF. The user kind is tested against SYS_USER instead and matches any owner,
 * whereas SysOwnerPersonnelWaiter also requires the link's owner.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.types.PersonnelType;

public class SysPersonnelWaiter extends MasterWaiter implements SysPersonnelHome {
    public SysPersonnelWaiter() {
        super("SYS_PRSNL", "PRSNL_ID", "PRSNL_CODE", "PRSNL_STATUS", "SYS_PRSNL_ADDR", "SYS_PRSNL_CLSF", "PRSNL_TYPE");
    }

    /** Users are the personnel with a SYS_USER row under some owner. */
    String specialKind(String kind) {
        return PersonnelType.USER.equals(kind) ? "EXISTS (SELECT 1 FROM SYS_USER U WHERE U.USER_ID = M.PRSNL_ID)" : null;
    }
}
