/*
 * Provides the two calls used to run pending retail price jobs. list returns UNIT_ID and TPN_NUM
 * rows from TPN that have progress "CK", are neither suspended nor cancelled, and have an
 * effective date on or before the server's current date. execute takes one such record and
 * temporarily switches the session's OWNER_ID to the record's owner. It also grants a passkey if
 * none was held, delegates to RetailPricingNoteHome.execute, and always restores both afterwards.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceJobHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

public class RetailPriceJobWaiter implements RetailPriceJobHome {

    /**
     * Base query only. The due-job conditions are supplied as the WHERE text to composeSql.
     */
    private final static String TPN_SELECT_SQL =
        "SELECT UNIT_ID, TPN_NUM FROM TPN ";

    public RetailPriceJobWaiter() {
    }

    @Override
	public boolean list(Object criteria,
                        VariantHolder<Object> rst,
                        VariantHolder<String> errMesg) throws RemoteException {

        try {
        	RecordSet result = (RecordSet)rst.value;

        	Connection conn = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(conn);

            /*
             * Execute Query statement
             */
            VariantHolder<Date> vhNow = new VariantHolder<Date>();
            // The date comes from SysInformationHome, not from the local clock.
            vhNow.value = WaiterFactory.getWaiter(SysInformationHome.class).now();

             ProvideHelper.composeSql(stmt,
                                     RetailPriceJobWaiter.TPN_SELECT_SQL,
                                     "PROGRESS = :PROGRESS AND " +
                                     "SUSPENDED = :SUSPENDED AND " +
                                     "CANCELLED = :CANCELLED AND " +
                                     "EFF_DATE <= :EFF_DATE ",
                                     "", "", "",
                                     criteria,
                                     null);

            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            // Bound as a java.sql.Date, so a job whose effective date is today counts as due.
            stmt.setDate("EFF_DATE", new java.sql.Date(vhNow.value.getTime()));

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);
            stmt.close();

            // A failure in list returns false without marking the transaction for rollback, unlike
            // execute.
            return true;
        }
        catch (Exception ex) {
        	ExceptionFormat.format(ex, errMesg);
            return false;
        }
    }

    @Override
	public boolean execute(Object table,
                         VariantHolder<String> errMesg) throws RemoteException {
        try {
            Object[] rcd = (Object[])table;
            // The record is an Object array whose first element is the owner to act as.
            BigDecimal ownerId = (BigDecimal)rcd[0];
            BigDecimal originalId = (BigDecimal)WaiterFactory.getSession().getContext().
               getTopic("OWNER_ID");
            SysUserPaHome sph =
               WaiterFactory.getWaiter(SysUserPaHome.class);
            // Records whether a passkey was already held, so the finally block revokes only a
            // passkey granted here.
            boolean hasKey = sph.hasPasskey();
            try {
                sph.grantPasskey();

                // The downstream note waiter reads OWNER_ID from the session, so this makes it act
                // for the job's owner.
                WaiterFactory.getSession().getContext().
                   registerTopic("OWNER_ID", ownerId);

                // A false result becomes an exception, so the finally block restores state and the
                // catch marks the rollback.
                if (!WaiterFactory.getWaiter(RetailPricingNoteHome.class)
                    .execute(table, null, errMesg))
                    throw new Exception(errMesg.value);
            }
            finally {
                if (!hasKey)
                    sph.revokePasskey();

                // The original owner is restored whether or not the delegate succeeded.
                WaiterFactory.getSession().getContext().
                   registerTopic("OWNER_ID", originalId);
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errMesg);
            // Marks the transaction for rollback so that partial work by the note waiter is not
            // committed.
            TxUnit.setRollback();
            return false;
        }
    }
}
