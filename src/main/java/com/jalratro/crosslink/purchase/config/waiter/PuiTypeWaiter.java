/*
 * Serves reads and batched writes for PUI_TYPE rows, each joined through PSI_TYPE to its PSI_TYPE
 * row so one record carries columns from both tables. getStructure and get append their own WHERE
 * clause to baseSql, while list passes baseSql and the caller's structArgs to
 * ProvideHelper.composeSql. flush checks the user's add, modify and delete rights against the
 * delta, saves it to PUI_TYPE, then audits deletions. Every method uses TxUnit's current
 * connection; getStructure, list and flush report failure through the error holder and a false
 * result, while get throws RemoteException.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.PuiTypeHome;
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

public class PuiTypeWaiter implements PuiTypeHome {
    /**
     * A is PUI_TYPE and B is its PSI_TYPE row, so the inner join drops any PUI_TYPE row whose
     * PSI_TYPE has no match; the string ends at the closing parenthesis, so appended clauses
     * follow it directly.
     */
    private final static String baseSql = "SELECT A.PUI_TYPE, A.DESCRIPTION, A.PSI_TYPE, A.ACTIVE, B.RCV_WAREH_REQD, B.PUI_AUTO_GEN, " +
            "B.PUI_AUTO_CHK, B.DELIV_WAREH_REQD, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TRAN_UNIT_REQD, B.TF_REQD, B.RQD_CTRL, " +
            "B.RQD_CTRL_ALT, B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.PSC_TYPE, B.PROD_CAT_ID  FROM PUI_TYPE A " +
            "INNER JOIN PSI_TYPE B ON (A.PSI_TYPE =B.PSI_TYPE)";

    public boolean getStructure(VariantHolder<Object> variantHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            // A null holder value gets a fresh TransientRecordSet; any other value must be a
            // RecordSet, or the cast throws and the call returns false.
            if (variantHolder.value == null) {
                variantHolder.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) variantHolder.value;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // 1 = 2 is never true, so the result has no rows and the load fills rs from an empty
            // result that still carries the selected columns.
            ps.prepare(baseSql + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
            ps.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorStringHolder);
            return false;
        }
    }

    public boolean get(Object puiType, VariantHolder<Object> variantHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            String key = (String) puiType;
            // variantHolder may be null; then nothing is filled and the call only checks whether
            // the key exists.
            if (variantHolder != null && variantHolder.value == null) {
                variantHolder.value = new TransientRecordSet();
            }
            RecordSet rs = variantHolder != null ? (RecordSet) variantHolder.value : null;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare(baseSql + "WHERE A.PUI_TYPE = :PUI_TYPE");
            // The key is bound as a named parameter rather than spliced into the SQL text.
            ps.setString("PUI_TYPE", key);
            ResultSet rsRd = ps.executeQuery();
            // With a record set, success means at least one row was loaded; without one, only the
            // first row is probed and the cursor closed.
            boolean ok = true;
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rsRd, rs);
                ok = rs.recordCount() > 0;
            } else {
                ok = rsRd.next();
                rsRd.close();
            }
            ps.close();
            if (!ok) {
                // An unknown key becomes an exception built from the MSG_UNKNOWN_OBJECT sentence
                // with the PUI_TYPE caption and the key; the catch wraps it, so callers get
                // RemoteException rather than false.
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "PUI_TYPE"), key));
            }
            // ok is always true here, since false has already thrown.
            return ok;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    public boolean list(Object structArgs, VariantHolder<Object> resultSetHolder, VariantHolder<String> errorStringHolder) throws RemoteException {
        try {
            // Maps each field name callers may use in structArgs to the table-qualified column it
            // comes from, A for PUI_TYPE and B for PSI_TYPE.
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("PUI_TYPE", "A.PUI_TYPE");
            fieldMap.put("DESCRIPTION", "A.DESCRIPTION");
            fieldMap.put("PSI_TYPE", "A.PSI_TYPE");
            fieldMap.put("ACTIVE", "A.ACTIVE");
            fieldMap.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
            fieldMap.put("PUI_AUTO_GEN", "B.PUI_AUTO_GEN");
            fieldMap.put("PUI_AUTO_CHK", "B.PUI_AUTO_CHK");
            fieldMap.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
            fieldMap.put("SLI_AUTO_GEN", "B.SLI_AUTO_GEN");
            fieldMap.put("SLI_AUTO_CHK", "B.SLI_AUTO_CHK");
            fieldMap.put("TF_REQD", "B.TF_REQD");
            fieldMap.put("RQD_CTRL", "B.RQD_CTRL");
            fieldMap.put("RQD_CTRL_ALT", "B.RQD_CTRL_ALT");
            fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");
            fieldMap.put("BXI_ENABLED_ALT", "B.BXI_ENABLED_ALT");
            fieldMap.put("PSC_TYPE", "B.PSC_TYPE");
            fieldMap.put("ACTIVE", "A.ACTIVE");
            // Unlike get, list never creates the record set, so resultSetHolder.value must already
            // hold a RecordSet.
            RecordSet rs = (RecordSet) resultSetHolder.value;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(ps, baseSql, "", "","",
                              "PUI_TYPE", structArgs, fieldMap);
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
            // These flags make each right be checked at most once per flush, however many records
            // share a state.
            boolean addValidated = false;
            boolean modifyValidated = false;
            boolean delValidated = false;
            DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;
            SysUserPaHome sysUser = WaiterFactory.getWaiter(SysUserPaHome.class);

            // record states: 1 = added, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); i++) {
                // Example: states 2, 2, 3 check PUI_TYPE_MODIFY at the first record and
                // PUI_TYPE_DELETE at the third, with no add check; a refused right throws with the
                // text validate left in errorStringHolder.
                if (drs.getState(i) == 1 &&
                        !addValidated) {

                    if (!sysUser.validate(null, "PUI_TYPE_ADD", Global.UNKNOWN_ID, errorStringHolder)) {
                        throw new Exception(errorStringHolder.value);
                    }
                    addValidated = true;
                }

                if (drs.getState(i) == 2 &&
                        !modifyValidated) {
                    if (!sysUser.validate(null, "PUI_TYPE_MODIFY", Global.UNKNOWN_ID, errorStringHolder)) {
                        throw new Exception(errorStringHolder.value);
                    }
                    modifyValidated = true;
                }

                if (drs.getState(i) == 3 &&
                        !delValidated) {
                    if (!sysUser.validate(null, "PUI_TYPE_DELETE", Global.UNKNOWN_ID, errorStringHolder)) {
                        throw new Exception(errorStringHolder.value);
                    }
                    delValidated = true;
                }
                // The scan ends early only once all three rights are checked, since later records
                // cannot need another check.
                if (addValidated && modifyValidated && delValidated) {
                    break;
                }
            }

            // Saving starts only after every needed right has passed, so a refused right leaves
            // PUI_TYPE untouched.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "PUI_TYPE";
            rh.option = 1;
            rh.save(drs);
            // flush returns no record set; the holder is cleared after the save.
            resultSetHolder.value = null;
            SysAuditHome logger = WaiterFactory.getWaiter(SysAuditHome.class);
            // Deletions are audited only after the save, with one audit entry per deleted record
            // carrying its PUI_TYPE key.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 3) {
                    logger.audit(null, "PUI_TYPE_DELETE",
                                 drs.getNewRecord(i).getField("PUI_TYPE").getString());
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorStringHolder);
            // A failure in validation, saving or auditing marks the current transaction for
            // rollback, so the save is not kept when the audit fails.
            TxUnit.setRollback();
            return false;
        }
    }
}
