/*
 * Serves SDR_TYPE rows in four ways: a zero-row query for the column layout, a lookup by a plain
 * string key, a list filtered by the caller's criteria, and a save of pending changes that also
 * audits deleted keys. Reads run a NamedStatement on TxUnit's connection and load the result into
 * the caller's RecordSet. get rethrows failures as RemoteException. The other methods put the
 * failure text in the error holder and return false, and flush also requests rollback.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.SdrTypeHome;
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

public class SdrTypeWaiter implements SdrTypeHome {

    /**
     * The text ends with a space, so appended clauses begin directly with WHERE. composeSql
     * receives the same text with that trailing space.
     */
    private static final String sdrTypeSelectSql = "SELECT SDR_TYPE, " +
        "DESCRIPTION, SDR_RSN, SDR_RSN_ALT, SDR_PROP, SDR_PROP_ALT, CF_CODE, CF_CODE_ALT, CPD_HA_REQD, CPD_CF_CODE, CPD_CF_CODE_ALT, "+
        "ACTIVE FROM SDR_TYPE ";

    public SdrTypeWaiter() {
    }

    /**
     * Fills an empty or new TransientRecordSet with the SDR_TYPE column layout and no rows.
     */
    public boolean getStructure(VariantHolder<Object> data,
                                VariantHolder<String> error) throws
        RemoteException {
        try {
            if (data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet) data.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // 1 = 2 matches no row but still yields the metadata needed to define the columns.
            String sql = sdrTypeSelectSql + "WHERE 1 = 2";

            stmt.prepare(sql);

            ResultSet rslt = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rslt, rs);

            stmt.close();
            stmt = null;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * criteria is the SDR_TYPE key itself as a String, not an array. A null data holder turns the
     * call into an existence check only.
     */
    public boolean get(Object criteria, VariantHolder<Object> data,
                       VariantHolder<String> error) throws
        RemoteException {
        try {
            String sdrType = (String) criteria;

            if (data != null && data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rs = (data != null) ? (RecordSet) data.value : null;
            DataModel dataModel = DataModel.getDefault();
            boolean success = false;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String sql = sdrTypeSelectSql +
                "WHERE SDR_TYPE = :SDR_TYPE";

            stmt.prepare(sql);
            stmt.setString("SDR_TYPE", sdrType);

            ResultSet rslt = stmt.executeQuery();

            // With a RecordSet, success means at least one row was loaded. Otherwise success is
            // whether a first row exists, and the cursor is closed at once.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rslt, rs);
                success = rs.recordCount() > 0;
            } else {
                success = rslt.next();
                rslt.close();
                rslt = null;
            }

            stmt.close();
            stmt = null;

            // The not-found text takes the SDR_TYPE caption as argument 0 and the key as argument
            // 1.
            if (!success) {
                MessageFormat mf = new MessageFormat(dataModel.getSentence(
                    "MSG_UNKNOWN_OBJECT"));
                String[] pa = new String[] {
                    dataModel.getCaption("SDR_TYPE"),
                    sdrType};

                error.value = mf.format(pa);
            }

            return success;
        } catch (Exception e) {
            // On this path the error holder is not filled, so callers must catch RemoteException
            // rather than test a false return.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * criteria is passed on to ProvideHelper.composeSql together with the base select and
     * "SDR_TYPE". data.value must already hold a RecordSet.
     */
    public boolean list(Object criteria, VariantHolder<Object> data,
                        VariantHolder<String> error) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) data.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(stmt, sdrTypeSelectSql,
                                     "", "", "", "SDR_TYPE", criteria, null);

            ResultSet rslt = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rslt, rs);

            stmt.close();
            stmt = null;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * Validates rights, saves the delta, clears data.value, then writes an audit entry for each
     * deleted record. A failure at any step fills error, requests rollback and returns false.
     */
    public boolean flush(Object delta, VariantHolder<Object> data,
                         VariantHolder<String> error) throws RemoteException {
        try {
            boolean a = false;
            boolean m = false;
            boolean d = false;
            DeltaRecordSet drs = (DeltaRecordSet) delta;
            SysUserPaHome oHome =
                WaiterFactory.getWaiter(SysUserPaHome.class);

            // 1 = inserted, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); i++) {
                // The a, m and d flags limit each right to one check per flush. For example, five
                // inserts and two deletes cause one SDR_TYPE_ADD check and one SDR_TYPE_DELETE
                // check.
                if ((drs.getState(i) == 1) && !a) {
                    if (!oHome.validate(null, "SDR_TYPE_ADD",
                                        Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }

                    a = true;
                }

                if ((drs.getState(i) == 2) && !m) {
                    if (!oHome.validate(null, "SDR_TYPE_MODIFY",
                                        Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }

                    m = true;
                }

                if ((drs.getState(i) == 3) && !d) {
                    if (!oHome.validate(null, "SDR_TYPE_DELETE",
                                        Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }

                    d = true;
                }

                // Once all three rights have passed, no later record can need another check, so
                // the scan stops early.
                if (a && m && d) {
                    break;
                }
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "SDR_TYPE";
            helper.option = 1;
            helper.save(drs);
            // Clears the caller's data holder after a successful save.
            data.value = null;

            // Auditing runs after save, so an audit failure still reaches the catch block, which
            // calls TxUnit.setRollback.
            SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            for (int i=0;i<drs.recordCount();i++) {
                if (drs.getState(i) == 3) {
                    // Records each deleted row's SDR_TYPE value under the SDR_TYPE_DELETE action,
                    // reading it through getNewRecord.
                    auditHome.audit(null, "SDR_TYPE_DELETE", drs.getNewRecord(i).getField("SDR_TYPE").getString());
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }
}
