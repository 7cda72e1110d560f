/*
 * Serves the RGO_TYPE table to callers through four operations: getStructure and list load rows
 * into a caller's RecordSet, get looks up or probes for one type, and flush writes a
 * DeltaRecordSet back. Every read runs BASE_SQL on the TxUnit connection, so all methods share its
 * columns and joins. flush checks the user's permissions before any write, then saves through
 * ResolveHelper, audits deletions, and marks the transaction for rollback on failure.
 * getStructure, list and flush report failure as false plus a message in error, while get throws
 * RemoteException instead.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.RgoTypeHome;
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

public class RgoTypeWaiter implements RgoTypeHome {
    /**
     * The two left outer joins keep every RGO_TYPE row even when its SRC_TYPE or SLC_TYPE has no
     * match; B.RTC_TYPE and C.PSC_TYPE then come back null. Each method appends its own WHERE
     * clause after this text.
     */
    private static final String BASE_SQL =
            "SELECT A.RGO_TYPE, A.DESCRIPTION, A.TRAN_WAREH_REQD, " +
            "       A.DELIV_WAREH_REQD, A.RCV_WAREH_REQD, A.PRC_AUTO_GEN, " +
            "       A.PRC_AUTO_CHK, A.PUC_AUTO_GEN, A.PUC_AUTO_CHK," +
            "       A.DR_DIFF_JGD, A.DR_DIFF_JGD_ALT, A.FIXED_UNIT_PRICE, " +
            "       A.BXI_ENABLED, A.BXI_ENABLED_ALT, A.SRC_TYPE, B.RTC_TYPE, " +
            "       A.SLC_TYPE, C.PSC_TYPE," +
            "       A.ACTIVE " +
            "  FROM (RGO_TYPE A LEFT OUTER JOIN SRC_TYPE B ON (A.SRC_TYPE = B.SRC_TYPE)) " +
            "  LEFT OUTER JOIN " +
            "       SLC_TYPE C ON (A.SLC_TYPE = C.SLC_TYPE) ";

    public RgoTypeWaiter() {
    }

    public boolean getStructure(VariantHolder<Object> records,
                                VariantHolder<String> error)
            throws RemoteException {
        try {
            if (records.value == null) { // Create an empty record set to receive the structure
                records.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet)records.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The condition 1 = 2 matches no row, so only the column layout of the result set
            // reaches rs.
            ns.prepare(BASE_SQL + " WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true; // Successful
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false; // Failed
        }
    } // getStructure()

    /**
     * Criteria is the RGO_TYPE value as a String. A null records holder turns the call into an
     * existence probe; otherwise matching rows are loaded into the holder's record set. A missing
     * row throws, so a normal return is always true and error is never written: every failure,
     * including the unknown-object message, reaches the caller as a RemoteException.
     */
    public boolean get(Object criteria, VariantHolder<Object> records,
                       VariantHolder<String> error)
            throws RemoteException {
        try {
            String rgoType = (String)criteria;

            if (records != null && records.value == null) { // Create an empty record set to receive the rows
                records.value = new TransientRecordSet();
            }

            RecordSet rs = (records == null) ? null : ((RecordSet)records.value);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            boolean ok;

            ns.prepare(
                BASE_SQL +
                " WHERE RGO_TYPE = :RGO_TYPE");
            ns.setString("RGO_TYPE", rgoType);

            ResultSet rst = ns.executeQuery();

            if (rs == null) { // Probe for row existence
                ok = rst.next();
                rst.close();
            }
            else { // Load row(s) into record set
                RecordSetHelper.loadFromResultSet(rst, rs);
                ok = rs.recordCount() > 0;
            }

            ns.close();

            if (!ok) { // Object unknown
                // The message joins the MSG_UNKNOWN_OBJECT sentence with the RGO_TYPE caption and
                // the requested value, and the catch below wraps it into a RemoteException.
                throw (new Exception(
                    MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("RGO_TYPE"), rgoType)));
            }

            return ok;
        }
        catch (Exception e) {
            throw (new RemoteException(ExceptionFormat.format(e)));
        }
    } // get()

    public boolean list(Object criteria, VariantHolder<Object> records,
                        VariantHolder<String> error)
            throws RemoteException {
        try {
            RecordSet rs = (RecordSet)records.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // composeSql adds the caller's criteria to BASE_SQL with RGO_TYPE as the named column
            // and no fixed filter; list never calls prepare itself, so composeSql also supplies
            // the SQL that executeQuery runs next.
            ProvideHelper.composeSql(ns, BASE_SQL, "", "", "", "RGO_TYPE", criteria, null);

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true; // Successful
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false; // Failed
        }
    } // list()

    /**
     * deltas must be a DeltaRecordSet; any other object fails the cast inside try, and the method
     * returns false.
     */
    public boolean flush(Object deltas, VariantHolder<Object> records,
                         VariantHolder<String> error)
            throws RemoteException {
        try {
            // Each flag records that one permission has already passed, so validate runs at most
            // once per permission however many records share a state. For states [1, 1, 2],
            // RGO_TYPE_ADD is checked at i = 0 and RGO_TYPE_MODIFY at i = 2, while the second
            // added record skips the check.
            boolean add = false;
            boolean modify = false;
            boolean delete = false;
            DeltaRecordSet drs = (DeltaRecordSet)deltas;
            SysUserPaHome sysUserPa = WaiterFactory.
                                      getWaiter(SysUserPaHome.class);

            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 1 && !add) { // Check RGO_TYPE_ADD permission
                    if (!sysUserPa.validate(null, "RGO_TYPE_ADD",
                                            Global.UNKNOWN_ID, error)) {
                        // The text in error after the failed validate becomes the exception
                        // message, which the catch then formats back into error.
                        throw (new Exception(error.value));
                    }

                    add = true;
                }

                if (drs.getState(i) == 2 &&
                    !modify) { // Check RGO_TYPE_MODIFY permission
                    if (!sysUserPa.validate(null, "RGO_TYPE_MODIFY",
                                            Global.UNKNOWN_ID, error)) {
                        throw (new Exception(error.value));
                    }

                    modify = true;
                }

                if (drs.getState(i) == 3 && !delete) { // Check RGO_TYPE_DELETE permission
                    if (!sysUserPa.validate(null, "RGO_TYPE_DELETE",
                                            Global.UNKNOWN_ID, error)) {
                        throw (new Exception(error.value));
                    }

                    delete = true;
                }

                // Once all three permissions have passed, no later record can trigger another
                // check.
                if (add && modify && delete) {
                    break;
                }
            }

            // All permission checks finish before this write, so a refused permission leaves the
            // table untouched.
            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "RGO_TYPE";
            rh.option = 1;
            rh.save((DeltaRecordSet)deltas);
            // The caller gets no record set back after a save.
            records.value = null;

            SysAuditHome sysAudit = WaiterFactory.
                                    getWaiter(SysAuditHome.class);

            // Auditing runs after save, so a failure in audit still reaches the catch and its
            // rollback mark. Only state 3 records are logged, keyed by the RGO_TYPE field read
            // through getNewRecord.
            for (int i = 0; i < drs.recordCount(); ++i) {
                switch (drs.getState(i)) {
                case 3: // Deleted record
                    sysAudit.audit(null, "RGO_TYPE_DELETE",
                                   drs.getNewRecord(i).getField("RGO_TYPE").
                                   getString());
                    break;
                default:
                    ;
                }
            }

            return true; // Successful
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Rows that save already wrote share this TxUnit connection, so a failure after save,
            // such as in audit, falls under this rollback mark as well.
            TxUnit.setRollback();

            return false; // Failed
        }
    } // flush()
}
