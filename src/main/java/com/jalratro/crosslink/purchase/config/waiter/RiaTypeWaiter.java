/*
 * Serves reads and batched writes for RIA_TYPE rows, each joined through GBA_TYPE to its GBA_TYPE
 * row so one record carries columns from both tables. getStructure and get append a WHERE clause
 * to baseSql, and list passes baseSql with the caller's structArgs to ProvideHelper.composeSql.
 * flush checks add, modify and delete rights for the records in the delta, saves it to RIA_TYPE,
 * then audits deletions. All work runs on TxUnit's current connection; get signals failure with
 * RemoteException, the other methods with false and an error message.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.RiaTypeHome;
import com.jalratro.crosslink.types.Global;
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

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class RiaTypeWaiter implements RiaTypeHome {
    /**
     * A is RIA_TYPE and B its GBA_TYPE row, and the inner join drops RIA_TYPE rows without a
     * matching GBA_TYPE; the trailing space lets a WHERE clause be appended directly.
     */
    private final static String baseSql = "SELECT A.RIA_TYPE, A.DESCRIPTION, A.GBA_TYPE, A.ACTIVE, B.TRAN_WAREH_REQD, B.RCV_WAREH_REQD, " +
            "B.ROQ_BND, B.ROQ_BND_ALT, B.ROA_AUTO_GEN, B.ROA_AUTO_CHK, B.DELIV_WAREH_REQD, B.RIQ_BND, B.RIQ_BND_ALT, " +
            "B.RIA_AUTO_GEN, B.RIA_AUTO_CHK, B.RGA_AUTO_GEN, B.RGA_AUTO_CHK, B.BXI_ENABLED, B.BXI_ENABLED_ALT, " +
            "B.RGO_TYPE FROM RIA_TYPE A INNER JOIN GBA_TYPE B ON (A.GBA_TYPE = B.GBA_TYPE) ";

    public boolean getStructure(VariantHolder<Object> variantHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            // A null holder value is replaced by a fresh TransientRecordSet; any other value must
            // be a RecordSet or the cast fails and false is returned.
            if (variantHolder.value == null) {
                variantHolder.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) variantHolder.value;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // The load fills rs from whatever this filtered query returns, along with the selected
            // columns of the result.
            ps.prepare(baseSql + "WHERE A.RIA_TYPE <> RIA_TYPE");
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
            ps.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorStringHolder);
            return false;
        }
    }

    public boolean get(Object riaType, VariantHolder<Object> variantHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            String key = (String) riaType;
            // A null variantHolder turns the call into an existence check that fills nothing.
            if (variantHolder != null && variantHolder.value == null) {
                variantHolder.value = new TransientRecordSet();
            }
            RecordSet rs = variantHolder != null ? (RecordSet) variantHolder.value : null;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare(baseSql + "WHERE A.RIA_TYPE = :RIA_TYPE");
            ps.setString("RIA_TYPE", key);
            ResultSet rsRd = ps.executeQuery();
            boolean ok = true;
            // With a record set the key exists if any row was loaded; without one, only the first
            // row is probed before the cursor is closed.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rsRd, rs);
                ok = rs.recordCount() > 0;
            } else {
                ok = rsRd.next();
                rsRd.close();
            }
            ps.close();
            if (!ok) {
                // An unknown key yields MSG_UNKNOWN_OBJECT filled with the RIA_TYPE caption and
                // the key, rethrown as RemoteException by the catch below.
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "RIA_TYPE"), key));
            }
            // Only true can reach this return.
            return ok;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    public boolean list(Object structArgs, VariantHolder<Object> resultSetHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            // Maps the field names callers may use in structArgs to RIA_TYPE columns; only these
            // four A columns are mapped, none from GBA_TYPE.
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("RIA_TYPE", "A.RIA_TYPE");
            fieldMap.put("DESCRIPTION", "A.DESCRIPTION");
            fieldMap.put("GBA_TYPE", "A.GBA_TYPE");
            fieldMap.put("ACTIVE", "A.ACTIVE");

            // resultSetHolder.value must already be a RecordSet, since list does not create one.
            RecordSet rs = (RecordSet) resultSetHolder.value;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(ps, baseSql, "", "","",
                              "A.RIA_TYPE", structArgs, fieldMap);
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
            ps.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorStringHolder);
            return false;
        }
    }

    public boolean flush(Object deltaRecordSet, VariantHolder<Object> resultSetHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            // Each flag makes its right be checked at most once, on the first record in that
            // state.
            boolean addValidated = false;
            boolean modifyValidated = false;
            boolean delValidated = false;
            DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;
            SysUserPaHome sysUser = WaiterFactory.getWaiter(SysUserPaHome .class);

            // record states: 1 = added, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); i++) {
                // Example: states 1, 3, 1 check RIA_TYPE_ADD at the first record and
                // RIA_TYPE_DELETE at the second; a refused right throws the text validate placed
                // in errorStringHolder.
                if (drs.getState(i) == 1 &&
                        !addValidated) {
                    if (!sysUser.validate(null, "RIA_TYPE_ADD", Global.UNKNOWN_ID, errorStringHolder)) {
                        throw new Exception(errorStringHolder.value);
                    }
                    addValidated = true;
                }

                if (drs.getState(i) == 2 &&
                        !modifyValidated) {
                    if (!sysUser.validate(null, "RIA_TYPE_MODIFY", Global.UNKNOWN_ID, errorStringHolder)) {
                        throw new Exception(errorStringHolder.value);
                    }
                    modifyValidated = true;
                }

                if (drs.getState(i) == 3 &&
                        !delValidated) {
                    if (!sysUser.validate(null, "RIA_TYPE_DELETE", Global.UNKNOWN_ID, errorStringHolder)) {
                        throw new Exception(errorStringHolder.value);
                    }
                    delValidated = true;
                }
                // Once all three rights are checked, no later record can need another check, so
                // the scan stops.
                if (addValidated && modifyValidated && delValidated) {
                    break;
                }
            }

            // The save runs only after every right the delta needs has passed.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "RIA_TYPE";
            rh.option = 1;
            rh.save(drs);
            // The holder is cleared, so flush hands back no record set.
            resultSetHolder.value = null;
            SysAuditHome logger = WaiterFactory.getWaiter(SysAuditHome.class);
            // Each deleted record gets one audit entry with its RIA_TYPE key, written only after
            // the save.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 3) {
                    logger.audit(null, "RIA_TYPE_DELETE",
                                 drs.getNewRecord(i).getField("RIA_TYPE").getString());
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorStringHolder);
            // Any failure, including one raised while auditing, marks the transaction for rollback
            // so the saved changes are not kept.
            TxUnit.setRollback();
            return false;
        }
    }
}
