/*
 * Serves PSX_TYPE rows, joined to PROD_CAT for the category name, as record sets for remote
 * callers. getStructure, get and list append different WHERE clauses to BASE_SQL, run them on the
 * transaction's connection and load the rows into the record set in dataHolder. flush checks the
 * caller's add, modify and delete rights against the change set, saves it through ResolveHelper
 * and then audits each deletion.
 */
package com.jalratro.crosslink.partner.config.waiter;

import com.jalratro.crosslink.partner.config.homeintf.PsxTypeHome;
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

public class PsxTypeWaiter implements PsxTypeHome {

    /**
     * The trailing space lets callers append a WHERE clause directly. The left outer join keeps
     * types whose PROD_CAT_ID is null or has no match, with PROD_CAT_NAME then null.
     */
    private static final String BASE_SQL =
        "SELECT A.PSX_TYPE, A.DESCRIPTION, A.VDE_REQD, A.RCV_WAREH_REQD, "
        + "A.PUA_AUTO_GEN, A.PUA_AUTO_CHK, A.SLA_AUTO_GEN, A.SLA_AUTO_CHK, "
        + "A.VDR_REQD, A.DELIV_WAREH_REQD, A.RQD_CTRL, A.RQD_CTRL_ALT, "
        + "A.BXI_ENABLED, A.BXI_ENABLED_ALT, A.PSC_TYPE, A.PROD_CAT_ID, "
        + "B.PROD_CAT_NAME FROM (PSX_TYPE A LEFT OUTER JOIN PROD_CAT B "
        + "ON (A.PROD_CAT_ID = B.PROD_CAT_ID)) ";

    public boolean getStructure(VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) throws RemoteException {
        try {
            if (dataHolder.value == null) {
                dataHolder.value = new TransientRecordSet();
            }
            RecordSet result = (RecordSet) dataHolder.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // A column compared with itself by <> is never true, and is unknown for null, so no
            // row comes back and only the column layout is loaded.
            stmt.prepare(BASE_SQL + "WHERE PSX_TYPE <> PSX_TYPE");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * kd is cast to String as the key. With a non-null dataHolder the matching rows are loaded
     * into its record set, which is created if empty. With a null dataHolder the method only
     * checks that a row exists.
     */
    public boolean get(Object kd, VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) throws RemoteException {
        try {
            String sPsxType = (String) kd;

            if (dataHolder != null) {
                if (dataHolder.value == null) {
                    dataHolder.value = new TransientRecordSet();
                }
            }

            RecordSet result = dataHolder != null ? (RecordSet) dataHolder.value
                    : null;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(BASE_SQL + "WHERE PSX_TYPE = :PSX_TYPE");
            stmt.setString("PSX_TYPE", sPsxType);

            ResultSet rs = stmt.executeQuery();

            boolean ret;

            if (result != null) {
                RecordSetHelper.loadFromResultSet(rs, result);
                ret = result.recordCount() > 0;
            } else {
                // For the existence check the first row is only read, not loaded, so the result
                // set is closed here.
                ret = rs.next();
                rs.close();
            }

            stmt.close();

            if (!ret) {
                DataModel d = DataModel.getDefault();

                // The unknown-object message names the PSX_TYPE caption and the key. It is
                // rethrown below as a RemoteException, so a missing key reaches callers as a
                // remote failure and a normal return is always true.
                throw new Exception(MessageFormat.format(d.getSentence(
                            "MSG_UNKNOWN_OBJECT"),
                        new Object[] {
                            d.getCaption("PSX_TYPE"), sPsxType
                        }));
            }

            return ret;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * No record set is created here, so the caller must supply one in dataHolder.value.
     * ProvideHelper builds the statement from BASE_SQL, the PSX_TYPE column and the condition.
     */
    public boolean list(Object condition, VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) throws RemoteException {
        try {
            RecordSet result = (RecordSet) dataHolder.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(stmt, BASE_SQL, "", "", "",
                "PSX_TYPE", condition, null);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    public boolean flush(Object delta, VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) throws RemoteException {
        try {
            boolean addChecked = false;
            boolean modifyChecked = false;
            boolean deleteChecked = false;
            DeltaRecordSet drs = (DeltaRecordSet) delta;
            SysUserPaHome sysUser = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // Verify add, modify and delete permissions (states 1, 2 and 3)
            for (int i = 0; i < drs.recordCount(); i++) {
                // Each right is validated at most once per call. For states 2, 2, 1, MODIFY is
                // checked at index 0 and skipped at index 1, then ADD is checked at index 2. The
                // loop stops once all three have passed.
                if ((drs.getState(i) == 1)
                        && !addChecked) {
                    if (!sysUser.validate(null, "PSX_TYPE_ADD",
                                Global.UNKNOWN_ID, messageHolder)) {
                        // A denied right throws with the validator's message, so nothing is
                        // written and the catch below marks the rollback.
                        throw new Exception(messageHolder.value);
                    }

                    addChecked = true;
                }

                if ((drs.getState(i) == 2)
                        && !modifyChecked) {
                    if (!sysUser.validate(null, "PSX_TYPE_MODIFY",
                                Global.UNKNOWN_ID, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }

                    modifyChecked = true;
                }

                if ((drs.getState(i) == 3)
                        && !deleteChecked) {
                    if (!sysUser.validate(null, "PSX_TYPE_DELETE",
                                Global.UNKNOWN_ID, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }

                    deleteChecked = true;
                }

                if (addChecked && modifyChecked && deleteChecked) {
                    break;
                }
            }

            // Flush data
            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "PSX_TYPE";
            rh.option = 1;

            HashMap initValues = new HashMap();

            // The save receives ACTIVE = "F" through initValues.
            initValues.put("ACTIVE", "F");
            rh.initValues = initValues;
            rh.save(drs);
            // The holder is left empty after a successful save, so a caller needing current data
            // must load it again through get or list.
            dataHolder.value = null;

            // Audit deletions
            SysAuditHome sysAudit = WaiterFactory.getWaiter(
                    SysAuditHome.class);

            // This runs only after save succeeds and writes one PSX_TYPE_DELETE audit entry with
            // the key of each state-3 record.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 3) {
                    sysAudit.audit(null, "PSX_TYPE_DELETE",
                        drs.getNewRecord(i).getField("PSX_TYPE")
                           .getString());
                }
            }

            return true;
        } catch (Exception e) {
            // Any failure, including a denied right, becomes text in messageHolder, and the
            // transaction is marked for rollback before false is returned.
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();

            return false;
        }
    }
}
