/*
 * Serves RGA_TYPE rows to a remote caller, joining each one to its GBA_TYPE row so the result also
 * holds that type's warehouse, ROQ/RIQ, auto-generation, BXI and RGO_TYPE settings. The three read
 * methods share one select, run it on a NamedStatement over TxUnit's current connection and fill a
 * RecordSet through RecordSetHelper. flush first checks the caller's rights for the kinds of
 * change present, then writes the delta to RGA_TYPE with ResolveHelper and records an audit entry
 * per deleted type. A failure in getStructure, list or flush comes back as false with a formatted
 * message in error; get throws RemoteException.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.RgaTypeHome;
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

public class RgaTypeWaiter implements RgaTypeHome {
    /**
     * Columns prefixed A belong to RGA_TYPE, B to the joined GBA_TYPE row; the trailing space lets
     * each caller append its WHERE clause directly.
     */
    private final static String rgaTypeSelectSql = "SELECT A.RGA_TYPE, A.DESCRIPTION, A.GBA_TYPE, A.ACTIVE, "
            + "B.TRAN_WAREH_REQD, B.RCV_WAREH_REQD, B.ROQ_BND, B.ROQ_BND_ALT, B.ROA_AUTO_GEN, B.ROA_AUTO_CHK, "
            + "B.DELIV_WAREH_REQD, B.RIQ_BND, B.RIQ_BND_ALT, B.RIA_AUTO_GEN, B.RIA_AUTO_CHK, "
            + "B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.RGO_TYPE "
            + "FROM RGA_TYPE A INNER JOIN GBA_TYPE B ON (A.GBA_TYPE = B.GBA_TYPE) ";

    public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            // An existing record set in result is reused and loaded in place; only an empty holder
            // gets a new TransientRecordSet.
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) result.value;
            NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
            // The condition never holds, so only the column structure is loaded.
            pstmt.prepare(rgaTypeSelectSql + "WHERE A.RGA_TYPE <> RGA_TYPE");
            ResultSet resultSet = pstmt.executeQuery();
            // With no rows returned, the record set receives only the column layout of the joined
            // select.
            RecordSetHelper.loadFromResultSet(resultSet, rs);
            pstmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            String rgaType = (String) key;
            // result may be null, in which case get only tests whether the key exists and loads
            // nothing.
            if (result != null && result.value == null) {
                result.value = new TransientRecordSet();
            }
            RecordSet rs = (result != null) ? (RecordSet) result.value : null;
            NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
            pstmt.prepare(rgaTypeSelectSql + "WHERE A.RGA_TYPE = :RGA_TYPE");
            pstmt.setString("RGA_TYPE", rgaType);
            ResultSet resultSet = pstmt.executeQuery();
            boolean gotit;
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(resultSet, rs);
                // With a record set, the key counts as found once any row is loaded into it.
                gotit = rs.recordCount() > 0;
            } else {
                // Without a record set, one call to next() decides existence and the cursor is
                // closed at once, since no loader consumes it.
                gotit = resultSet.next();
                resultSet.close();
            }
            pstmt.close();
            // A missing key throws MSG_UNKNOWN_OBJECT formatted with the RGA_TYPE caption and the
            // key, so get never returns false; a caller passing "R9" that matches nothing receives
            // a RemoteException carrying that message.
            if (!gotit)
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("RGA_TYPE"), rgaType));
            return gotit;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object condition, VariantHolder<Object> result,
            VariantHolder<String> error) throws RemoteException {
        try {
            // Only the four RGA_TYPE columns get a qualified name here; GBA_TYPE, present in both
            // joined tables, is mapped to the A side so a condition on it is not ambiguous.
            HashMap<String, String> fieldRenames = new HashMap<String, String>();
            fieldRenames.put("RGA_TYPE", "A.RGA_TYPE");
            fieldRenames.put("DESCRIPTION", "A.DESCRIPTION");
            fieldRenames.put("GBA_TYPE", "A.GBA_TYPE");
            fieldRenames.put("ACTIVE", "A.ACTIVE");
            // The caller must place a RecordSet in result.value beforehand; list does not create
            // one.
            RecordSet rs = (RecordSet) result.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(stmt, rgaTypeSelectSql + "", "", "", "",
                    "A.RGA_TYPE", condition, fieldRenames);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean flush(Object delta, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            boolean createOk = false;
            boolean modifyOk = false;
            boolean deleteOk = false;
            DeltaRecordSet drs = (DeltaRecordSet) delta;
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Walks the delta once, validating each right only on the first record needing it:
            // state 1 checks RGA_TYPE_ADD, 2 checks RGA_TYPE_MODIFY and 3 checks RGA_TYPE_DELETE;
            // a refused right throws before anything is saved.
            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 1 && !createOk) {
                    if (!sysUserPa.validate(null, "RGA_TYPE_ADD",
                            Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                    createOk = true;
                }
                if (drs.getState(i) == 2 && !modifyOk) {
                    if (!sysUserPa.validate(null, "RGA_TYPE_MODIFY",
                            Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                    modifyOk = true;
                }
                if (drs.getState(i) == 3 && !deleteOk) {
                    if (!sysUserPa.validate(null, "RGA_TYPE_DELETE",
                            Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                    deleteOk = true;
                }
                // Once all three rights have passed, later records cannot need another check, so
                // the walk ends; with states 3, 3, 1, 2, 1 it stops at index 3.
                if (createOk && modifyOk && deleteOk) {
                    break;
                }
            }
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "RGA_TYPE";
            resolveHelper.option = 1;
            // Saving happens only after every needed right passed; a failure here skips the audits
            // below and lands in the catch.
            resolveHelper.save((DeltaRecordSet) delta);
            // Success clears result, so the caller gets no data back from flush.
            result.value = null;
            SysAuditHome sysAudit = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            // Only deleted records are audited, each as one RGA_TYPE_DELETE entry holding the
            // RGA_TYPE value from getNewRecord; added and modified rows leave no audit entry here.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 3) {
                    sysAudit.audit(null, "RGA_TYPE_DELETE", drs.getNewRecord(i)
                            .getField("RGA_TYPE").getString());
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // The rollback mark covers permission failures as well as save or audit errors, since
            // all of them reach this catch.
            TxUnit.setRollback();
            return false;
        }
    }
}
