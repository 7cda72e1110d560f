/*
 * Serves the ARQ_TYPE table through the ArqTypeHome interface. It can read the table's column
 * layout, read one row by key or a filtered list, and write back a set of changes. Each method
 * runs a NamedStatement on the TxUnit connection and loads the result into the record set held by
 * the caller's VariantHolder. Failures become text in the message holder and a false return,
 * except in get, which throws RemoteException. flush checks the user's add, modify and delete
 * rights before saving, and flags the transaction for rollback on any failure.
 */
package com.jalratro.crosslink.generalaffairs.config.waiter;

import com.jalratro.crosslink.generalaffairs.config.homeintf.ArqTypeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;

public class ArqTypeWaiter implements ArqTypeHome {
    /**
     * Shared column list for every read, so getStructure, get and list return record sets of the
     * same shape. Each caller appends its own WHERE clause after the trailing space.
     */
    private static final String SELECT_SQL =
            "SELECT ARQ_TYPE, DESCRIPTION, DELIV_WAREH_REQD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE" +
                    " FROM ARQ_TYPE ";

    public ArqTypeWaiter() {
    }

    public boolean getStructure(VariantHolder<Object> recordSet, VariantHolder<String> message)
            throws RemoteException {
        try {
            // Creates the record set if the holder is empty, so a caller can pass an empty holder
            // and get the structure back in it.
            if (recordSet.value == null) {
                recordSet.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) recordSet.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Always-false condition: loads only the column structure, no rows
            ns.prepare(SELECT_SQL + "WHERE ARQ_TYPE <> ARQ_TYPE");
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();
            return true;
        } catch (Exception ex2) {
            // Failure is reported through message and a false return, not thrown.
            ExceptionFormat.format(ex2, message);
            return false;
        }
    }

    /**
     * Looks up one row by its ARQ_TYPE key, passed as a String condition. With a holder, the row
     * is loaded into it and success means at least one row came back. With a null holder, only
     * existence is tested by advancing the cursor. For example, get("X", null, msg) returns true
     * if key X exists and loads no data.
     */
    public boolean get(Object condition, VariantHolder<Object> recordSet,
                       VariantHolder<String> message)
            throws RemoteException {
        try {
            String arq_type = (String) condition;
            if ((recordSet != null) && (recordSet.value == null)) {
                recordSet.value = new TransientRecordSet();
            }
            RecordSet rs = (recordSet != null) ? (RecordSet) recordSet.value : null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            boolean isOK;
            ns.prepare(SELECT_SQL + "WHERE ARQ_TYPE = :ARQ_TYPE");
            ns.setString("ARQ_TYPE", arq_type);
            ResultSet rs1 = ns.executeQuery();
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rs1, rs);
                isOK = rs.recordCount() > 0;
            } else {
                isOK = rs1.next();
                rs1.close();
            }
            ns.close();
            // A missing row is not an error: the caller gets false plus a localized unknown-object
            // message built from the ARQ_TYPE caption and the key that was looked up.
            if (!isOK) {
                DataModel dm = DataModel.getDefault();
                message.value = MessageFormat.format(dm.getSentence("MSG_UNKNOWN_OBJECT"),
                        dm.getCaption("ARQ_TYPE"), arq_type);
            }
            return isOK;
        } catch (Exception ex1) {
            // Unlike the other methods, a database failure here is thrown as RemoteException
            // instead of returning false.
            throw new RemoteException(ExceptionFormat.format(ex1));
        }
    }

    /**
     * Unlike get, this does not create the record set, so the holder must already contain one.
     * ProvideHelper builds the filter from condition onto SELECT_SQL.
     */
    public boolean list(Object condition, VariantHolder<Object> recordSet,
                        VariantHolder<String> message)
            throws RemoteException {
        try {
            RecordSet rs = (RecordSet) recordSet.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(ns, SELECT_SQL, "", "", "", "ARQ_TYPE", condition, null);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();
            return true;
        } catch (Exception ex2) {
            ExceptionFormat.format(ex2, message);
            return false;
        }
    }

    /**
     * Saves a DeltaRecordSet of pending ARQ_TYPE changes in three steps: rights checks, the save
     * through ResolveHelper, then audit entries for deleted rows.
     */
    public boolean flush(Object deltaRecordSet, VariantHolder<Object> recordSet,
                         VariantHolder<String> message)
            throws RemoteException {
        try {
            boolean addForm = false;
            boolean modifyForm = false;
            boolean deleteForm = false;
            DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;
            SysUserPaHome sp = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Record states: 1 = inserted, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 1 && !addForm) {
                    if (!sp.validate(null,
                            "ARQ_TYPE_ADD",
                            Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    addForm = true;
                }
                if (drs.getState(i) == 2 && !modifyForm) {
                    if (!sp.validate(null,
                            "ARQ_TYPE_MODIFY",
                            Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    modifyForm = true;
                }
                if (drs.getState(i) == 3 && !deleteForm) {
                    if (!sp.validate(null,
                            "ARQ_TYPE_DELETE",
                            Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    deleteForm = true;
                }
                // Once all three rights have passed, later rows cannot trigger another check.
                if (addForm && modifyForm && deleteForm) {
                    break;
                }
            }
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "ARQ_TYPE";
            helper.option = 1;
            helper.save(drs);
            // Clears the caller's record set after saving, so it must be reloaded to see the
            // stored rows.
            recordSet.value = null;
            SysAuditHome audithome = WaiterFactory.getWaiter(SysAuditHome.class);
            // Runs only if the save did not throw; only deleted rows are audited, each with its
            // ARQ_TYPE key.
            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 3) {
                    audithome.audit(null,
                            "ARQ_TYPE_DELETE",
                            new Object[]{drs.getNewRecord(i).getField("ARQ_TYPE").getString()});
                }
            }
            return true;
        } catch (Exception ex1) {
            ExceptionFormat.format(ex1, message);
            // Besides returning false, flags the transaction for rollback through TxUnit, which
            // also covers failures that occur after helper.save has written rows.
            TxUnit.setRollback();
            return false;
        }
    }
}
