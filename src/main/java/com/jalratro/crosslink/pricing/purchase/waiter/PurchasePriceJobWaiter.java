/*
 * Supports a job that runs purchase pricing notes. list reads the notes in PPN that are ready to
 * run into the caller's RecordSet. Ready means progress "CK", not suspended, not cancelled, and an
 * effective date on or before the system's current date. execute runs one note through
 * PurchasePricingNoteHome under a given owner with a passkey granted. It then restores the
 * previous passkey state and session owner, and marks the transaction for rollback on failure.
 */
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceJobHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePricingNoteHome;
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

public class PurchasePriceJobWaiter implements PurchasePriceJobHome {
    /**
     * Only the unit id and note number are selected; the WHERE clause and the criteria are added
     * by composeSql in list.
     */
    private static final String SELECT_PPN_SQL = "SELECT UNIT_ID, PPN_NUM FROM PPN ";

    /**
     * {@inheritDoc}
     *
     * @see com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceJobHome#list(java.lang.Object,
     *      com.jalratro.econnect.dataformat.VariantHolder,
     *      com.jalratro.econnect.dataformat.VariantHolder)
     */
    @Override
    public boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> errText)
            throws RemoteException {
        try {
            RecordSet rs = (RecordSet) result.value;
            Connection t = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(t);
            SysInformationHome sih = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // The system time from SysInformationHome is the reference, and it is bound as a
            // java.sql.Date for the EFF_DATE comparison.
            Date date = sih.now();

            ProvideHelper.composeSql(stmt, SELECT_PPN_SQL,
                    "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFF_DATE <= :EFF_DATE ",
                    "", "", "", criteria, null);
            // Fixed codes select notes in progress "CK" whose suspended and cancelled flags are
            // both "F".
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setDate("EFF_DATE", new java.sql.Date(date.getTime()));
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);

            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(Object parameter, VariantHolder<String> errText)
            throws RemoteException {
        try {
            // parameter must be an Object[] whose first element is the target owner id; the whole
            // array is forwarded unchanged to the note's execute.
            Object[] parameters = (Object[]) parameter;
            BigDecimal ownerId = (BigDecimal) parameters[0];
            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            SysUserPaHome supah = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Whether a passkey was already held is recorded first, so the finally block revokes
            // only a passkey granted here.
            boolean hasPasskey = supah.hasPasskey();

            // Run the pricing note as the given owner, then restore passkey and owner
            try {
                supah.grantPasskey();
                // Switching the session's OWNER_ID makes the note run as the given owner.
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", ownerId);

                PurchasePricingNoteHome ppnh = WaiterFactory
                        .getWaiter(PurchasePricingNoteHome.class);
                VariantHolder<Object> result = new VariantHolder<Object>();

                // Three empty RecordSets are supplied as the result holder for the note's execute;
                // their contents are not read afterwards.
                result.value = new RecordSet[] { new RecordSet(),
                        new RecordSet(), new RecordSet() };
                if (!ppnh.execute(parameter, result, errText)) {
                    throw new Exception(errText.value);
                }
            } finally {
                // This runs on success and on failure, so the caller's passkey state and owner are
                // always restored before returning.
                if (!hasPasskey) {
                    supah.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", oldOwnerId);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);
            // On failure the current transaction is marked for rollback after errText is filled,
            // and false is returned.
            TxUnit.setRollback();

            return false;
        }
    }
}
