/*
 * Runs deposit settlement as a batch. It computes a cutoff date, finds each top-level unit due for
 * settlement, and passes each one with the cutoff to DepositSettleHome.settle, stopping at the
 * first failure. A passkey is granted for the run only if the caller lacks one, and a granted
 * passkey is revoked afterwards even when settling fails.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleHome;
import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleJobHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DepositSettleJobWaiter implements DepositSettleJobHome {
    
    public boolean settle(Object parameters, VariantHolder<String> error) {
        try {
            // parameters must be a map with GLOBAL set. A DAYS_DELAYED of null, zero or less
            // counts as one day.
            HashMap<String, Object> myParameters = (HashMap<String, Object>) parameters;
            boolean global = (Boolean) myParameters.get("GLOBAL");
            String unitHierId = (String) myParameters.get("UNIT_HIER_ID");
            Integer daysDelayed = (Integer) myParameters.get("DAYS_DELAYED");
            if (daysDelayed == null || daysDelayed.intValue() <= 0)
                daysDelayed = 1;
            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(sysInformationHome.date());
            // The cutoff is the system date minus the delay; for example, day 10 with a delay of 3
            // gives day 7. Units last settled on or after the cutoff are skipped.
            endCal.add(Calendar.DATE, - daysDelayed);
            Date endDate = endCal.getTime();
            
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // B.OWNER_ID IS NULL keeps only units with no owner, and the outer join also picks
            // units that have no DST_CTRL row yet. Without GLOBAL, the search is limited to one
            // hierarchy.
            ps.prepare("SELECT A.UNIT_HIER_ID, B.UNIT_ID FROM (SYS_UNIT_HIER A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) LEFT OUTER JOIN DST_CTRL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND B.UNIT_ID = C.UNIT_ID) WHERE B.OWNER_ID IS NULL AND (C.LAST_STL_DATE IS NULL OR C.LAST_STL_DATE < :END_DATE)" + (global ? "" : " AND A.UNIT_HIER_ID = :UNIT_HIER_ID"));
            if (! global)
                ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setDate("END_DATE", new java.sql.Date(endDate.getTime()));
            RecordSet ownerRS = new RecordSet();
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), ownerRS);
            ps.close();
            
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Recorded first so that the finally block revokes only a passkey this method granted.
            boolean initiallyHasPasskey = sysUserPaHome.hasPasskey();
            try {
                if (! initiallyHasPasskey)
                    sysUserPaHome.grantPasskey();
                DepositSettleHome depositSettleHome = WaiterFactory.getWaiter(DepositSettleHome.class);
                for (int i = 0; i < ownerRS.recordCount(); i ++) {
                    if (! depositSettleHome.settle(ownerRS.getRecord(i).getField("UNIT_HIER_ID").getString(), ownerRS.getRecord(i).getField("UNIT_ID").getNumber(), endDate, error))
                        throw new Exception(error.value);
                }
                return true;
            } finally {
                if (! initiallyHasPasskey)
                    sysUserPaHome.revokePasskey();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
    
}
