/*
 * Configures the shared OwnerMemberWaiter lookup for personnel. SYS_PRSNL_OWNER links each
 * PRSNL_ID to an owner with a PRSNL_NUM, SYS_PRSNL_CLSF holds PRSNL_TYPE kinds, and the listed M
 * columns come from the SYS_PRSNL master table.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysOwnerPersonnelHome;
import com.jalratro.workbench.document.types.PersonnelType;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Owner personnel. The kind "US" (users) is read from SYS_USER rather than from SYS_PRSNL_CLSF.
 */
public class SysOwnerPersonnelWaiter extends OwnerMemberWaiter implements SysOwnerPersonnelHome {
    public SysOwnerPersonnelWaiter() {
        super("SYS_PRSNL_OWNER", "SYS_PRSNL_CLSF", "PRSNL_TYPE", "PRSNL_ID", "PRSNL_NUM",
            "M.PRSNL_CODE, M.FULL_NAME, M.INPUT_CODE, M.PRSNL_STATUS, M.MOBILE_NUM");
    }

    String masterTable() {
        return "SYS_PRSNL";
    }

    /**
     * Ties the user kind to the owner as well: a SYS_USER row counts only when its USER_ID and
     * OWNER_ID both match the link row O.
     */
    String specialKind(String kind, ArrayList<Object> params) {
        return PersonnelType.USER.equals(kind)
            ? "EXISTS (SELECT 1 FROM SYS_USER U WHERE U.USER_ID = O.PRSNL_ID AND U.OWNER_ID = O.OWNER_ID)" : null;
    }

    public String getNumber(BigDecimal personnelId, BigDecimal ownerId) throws Exception {
        String number = Sql.string("SELECT PRSNL_NUM FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID",
            "PRSNL_ID", personnelId, "OWNER_ID", ownerId);
        // A missing link row for this pair means the personnel is unknown under that owner, and
        // this is reported as an IllogicException.
        if (number == null) {
            throw new IllogicException(Sql.unknown("SYS_PRSNL_OWNER", personnelId));
        }
        return number;
    }
}
