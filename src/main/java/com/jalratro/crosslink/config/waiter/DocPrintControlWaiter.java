/*
 * Serves the print-control settings in DOC_PRN_CTRL, one row per document type, through four
 * operations that share one SELECT. getStructure, get and list run that SELECT on the TxUnit
 * connection and load the rows into the caller's RecordSet; they differ only in the WHERE clause.
 * flush writes a change set back after permission checks, then audits deletions. Failures are
 * reported as a false return with text in the error holder, except in get, which rethrows them as
 * RemoteException.
 */
package com.jalratro.crosslink.config.waiter;

import com.jalratro.crosslink.config.homeintf.DocPrintControlHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class DocPrintControlWaiter implements DocPrintControlHome {
    /**
     * Column list shared by every read; it ends without a WHERE clause so each caller can append
     * its own, written against alias A.
     */
    private static final String baseQuery =
    		"SELECT A.DOC_TYPE, A.PRN_LOG_ENABLED, A.PRN_PRIV_CTRL, " +
    		"A.PRN_PRIV_ID, A.RPN_PRIV_CTRL, A.RPN_PRIV_ID FROM DOC_PRN_CTRL A  ";

    public DocPrintControlWaiter() {
    }

    public boolean getStructure(VariantHolder<Object> output,
                                VariantHolder<String> error) throws RemoteException {
        try {
            if (output.value == null) {
                output.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet) output.value;
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);
            // The condition 1 = 2 is never true, so no rows return and only the column layout is
            // copied into rs. A blank TransientRecordSet is created first when the caller passes
            // none.
            stmt.prepare(baseQuery + " WHERE 1 = 2");
            ResultSet rsq = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(rsq, rs);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> output,
                       VariantHolder<String> error) throws RemoteException {
        try {
            // output may be null, in which case the call only tests whether the document type
            // exists and loads nothing.
            if (output != null && output.value == null) {
                output.value = new TransientRecordSet();
            }

            String docType = (String) key;
            RecordSet rs = output != null ? (RecordSet) output.value : null;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(baseQuery + " WHERE A.DOC_TYPE = :DOC_TYPE");
            stmt.setString("DOC_TYPE", docType);

            ResultSet rsq = stmt.executeQuery();
            boolean found;

            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rsq, rs);
                found = rs.recordCount() > 0;
            } else {
                found = rsq.next();
                rsq.close();
            }

            stmt.close();

            // When no row matches, the message is built from the localized MSG_UNKNOWN_OBJECT
            // sentence with the table caption and the key, and the method still returns false
            // normally.
            if (!found) {
                error.value =
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "DOC_PRN_CTRL"), docType);
            }

            return found;
        } catch (Exception e) {
            // Any failure here, including a key that is not a String, becomes a RemoteException
            // instead of text in error.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object filter, VariantHolder<Object> output,
                        VariantHolder<String> error) throws RemoteException {
        try {
            // output.value must already hold a RecordSet; unlike get, this method creates none.
            RecordSet rs = (RecordSet) output.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(stmt, baseQuery, "", "", "", "A.DOC_TYPE", filter, null);

            ResultSet rsq = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rsq, rs);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean flush(Object recordset, VariantHolder<Object> output,
                         VariantHolder<String> error) throws RemoteException {
        try {
            DeltaRecordSet rs = (DeltaRecordSet) recordset;
            SysUserPaHome userPaW = WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean checkedAdd = false;
            boolean checkedModify = false;
            boolean checkedDelete = false;
            // Each kind of change is authorised at most once: the first row in state 1 checks the
            // add permission, state 2 checks modify and state 3 checks delete. A denial throws
            // with its text already in error, and the loop stops early once all three checks have
            // passed.
            for (int i = 0; i < rs.recordCount(); i++) {
                if (rs.getState(i) == 1) {
                    if (!checkedAdd) {
                        if (!userPaW.validate(null, "DOC_PRINT_CONTROL_ADD", Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        checkedAdd = true;
                    }
                }
                else if (rs.getState(i) == 2) {
                    if (!checkedModify) {
                        if (!userPaW.validate(null, "DOC_PRINT_CONTROL_MODIFY", Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        checkedModify = true;
                    }
                }
                else if (rs.getState(i) == 3) {
                    if (!checkedDelete) {
                        if (!userPaW.validate(null, "DOC_PRINT_CONTROL_DELETE", Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        checkedDelete = true;
                    }
                }
                if (checkedAdd && checkedModify && checkedDelete) {
                    break;
                }
            }

            // Rows are written only after every needed permission check has passed, so a denial
            // reaches the catch before any save.
            ResolveHelper reh = new ResolveHelper();
            reh.db = TxUnit.getConnection();
            reh.table = "DOC_PRN_CTRL";
            reh.option = 1;
            reh.save(rs);
            output.value = null;
            SysAuditHome auditW =
                    WaiterFactory.getWaiter(SysAuditHome.class);
            // Rows in state 3 are audited with their DOC_TYPE only after the save has returned.
            for (int i = 0; i < rs.recordCount(); i++) {
                if (rs.getState(i) == 3) {
                    Record oldRecord = rs.getNewRecord(i);
                    auditW.audit(null, "DOC_PRINT_CONTROL_DELETE",
                                 new Object[] {
                                 oldRecord.getField("DOC_TYPE").getString(),
                    });
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Marks the TxUnit transaction for rollback before reporting failure.
            TxUnit.setRollback();
            return false;
        }
    }
}
