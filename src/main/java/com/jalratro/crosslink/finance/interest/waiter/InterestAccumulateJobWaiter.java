/*
 * Finds the units whose interest accumulation is behind a cutoff date and runs accumulation for
 * each in turn, under a temporarily adjusted session. The cutoff is the system date minus days
 * delayed; a query picks units whose debit and credit last dates are both unset or earlier than
 * it, optionally narrowed to one unit. Each unit becomes the session's OWNER_ID while the
 * accumulate service runs, and the passkey and saved session topics are put back in a finally
 * block.
 */
package com.jalratro.crosslink.finance.interest.waiter;

import com.jalratro.crosslink.finance.interest.homeintf.InterestAccumulateHome;
import com.jalratro.crosslink.finance.interest.homeintf.InterestAccumulateJobHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InterestAccumulateJobWaiter implements InterestAccumulateJobHome {
    public InterestAccumulateJobWaiter() {
    }

    @Override
    public boolean list(Object params, VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException {
        return false;
    }

    @Override
    public boolean execute(Object params, VariantHolder<String> message) throws
            RemoteException {
        try {
            HashMap paramMap = (HashMap) params;

            // Unboxing throws if GLOBAL is missing; the outer catch turns that into a false return
            // with the message filled.
            boolean global = (Boolean) paramMap.get("GLOBAL");
            String unitId = (String) paramMap.get("UNIT_ID");
            Integer daysDelayed = (Integer) paramMap.get("DAYS_DELAYED");
            // Missing, zero or negative values fall back to one day.
            if (daysDelayed == null || daysDelayed <= 0) {
                daysDelayed = 1;
            }

            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sysInformationHome.date());
            // With daysDelayed 3 the cutoff is three days before the system date.
            calendar.add(Calendar.DAY_OF_MONTH, -daysDelayed);
            Date endDate = calendar.getTime();

            NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
            // The left outer join keeps units with no IN_CTRL row, whose null dates then pass both
            // checks.
            nstmt.
                    prepare(
                    "SELECT A.UNIT_ID FROM (SYS_UNIT A LEFT OUTER JOIN IN_CTRL B ON (A.UNIT_ID = B.UNIT_ID)) WHERE A.UNIT_ID IS NOT NULL AND (B.DB_LAST_IB_DATE IS NULL OR B.DB_LAST_IB_DATE < :END_DATE1) AND (B.CR_LAST_IB_DATE IS NULL OR B.CR_LAST_IB_DATE < :END_DATE2)" +
                    (global ? "" : " AND A.UNIT_ID = :UNIT_ID"));
            if (!global) {
                nstmt.setString("UNIT_ID", unitId);
            }
            // Both placeholders take the same cutoff, so a unit qualifies only when each of its
            // dates is null or strictly earlier.
            nstmt.setDate("END_DATE1", new java.sql.Date(endDate.getTime()));
            nstmt.setDate("END_DATE2", new java.sql.Date(endDate.getTime()));

            RecordSet outerSet = new RecordSet();
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), outerSet);
            nstmt.close();

            SysUserPaHome sysUserPaHome = WaiterFactory.
                    getWaiter(SysUserPaHome.class);
            // Remembers whether the passkey was already held so the finally block revokes only one
            // granted here.
            boolean hasPasskey = sysUserPaHome.hasPasskey();
            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().
                    getContext().getTopic("USER_ID");
            try {
                if (!hasPasskey) {
                    sysUserPaHome.grantPasskey();
                }
                // A session without a user gets Global.GLOBAL_ID for the run; the original null is
                // restored afterwards.
                if (oldUserId == null) {
                    WaiterFactory.getSession().getContext().registerTopic(
                            "USER_ID", Global.GLOBAL_ID);
                }

                InterestAccumulateHome interestAccumulateHome = WaiterFactory.getWaiter(
                        InterestAccumulateHome.class);

                HashMap localParams = new HashMap();
                localParams.put("TO_DATE", endDate);

                for (int i = 0; i < outerSet.recordCount(); i++) {
                    WaiterFactory.getSession().getContext().
                            registerTopic("OWNER_ID",
                                          outerSet.getRecord(i).getField("UNIT_ID").
                                          getNumber());
                    // Every unit gets the same TO_DATE cutoff; the first failure throws and the
                    // remaining units are skipped.
                    if (!interestAccumulateHome.accumulate(localParams, message)) {
                        throw new Exception(message.value);
                    }
                }
            } finally {
                if (!hasPasskey) {
                    sysUserPaHome.revokePasskey();
                }
                // Restores the saved topics even when they were null, so the caller's session
                // looks as before.
                WaiterFactory.getSession().getContext().
                        registerTopic("OWNER_ID", oldOwnerId);
                WaiterFactory.getSession().getContext().
                        registerTopic("USER_ID", oldUserId);
            }
        } catch (Exception ex) {
            // Errors are written into message and reported as false instead of propagating.
            ExceptionFormat.format(ex, message);
            return false;
        }
        return true;
    }
}
