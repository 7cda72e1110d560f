/*
 * Serves commission-by-shift settings stored in CMS_SHF, each row looked up by unit and shift id
 * and carrying a CMS_VAL. getStructure, get and list read through one shared single-table SELECT,
 * each appending its own filter, on the connection TxUnit supplies. flush validates the caller's
 * add, modify and delete privileges for the kinds of change present, saves the delta set scoped to
 * the session's OWNER_ID, and then audits every deletion with the shift name fetched through
 * ShiftHome. Failures come back through the error holder and a false result, except in get, which
 * throws RemoteException.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.humanresource.config.homeintf.ShiftHome;
import com.jalratro.crosslink.retail.config.homeintf.CommissionByShiftHome;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Every method takes its connection from TxUnit and closes only its statement, leaving the
 * connection to the surrounding transaction.
 */
public class CommissionByShiftWaiter implements CommissionByShiftHome {
    /**
     * Columns are unqualified because only CMS_SHF is read; UNIT_ID is not selected and serves
     * only as a filter in get and list.
     */
    private static final String BASE_SELECT_SQL =
        "SELECT SHF_ID," +
        " CMS_VAL" +
        " FROM CMS_SHF";

    /**
     * Fills records with the query's column layout and no rows, creating a TransientRecordSet when
     * the holder is empty.
     */
    public boolean getStructure(VariantHolder<Object> records, VariantHolder<String> error)
        throws RemoteException
    {
        try {
            if (records.value == null) {
                records.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet)records.value;
            Connection db = null;
            NamedStatement ps = null;
            ResultSet rd = null;

            // Compose SQL statement...
            String sql = BASE_SELECT_SQL;
            // The condition 1 = 2 can never be true, so the query yields the columns with zero
            // rows.
            sql = sql + " WHERE 1 = 2";

            // Prepare statement...
            db = TxUnit.getConnection();
            ps = new NamedStatement(db);
            ps.prepare(sql);

            // Get data...
            rd = ps.executeQuery();
            RecordSetHelper.loadFromResultSet(rd, rs);

            // Close statement...
            ps.close();

            return true;
        }
        catch (Exception ex) {
            // The exception text goes into the error holder and the method falls through to return
            // false.
            ExceptionFormat.format(ex, error);
        }

        return false;
    }

    /**
     * Looks up one setting and returns true when found; a missing row throws, so false is never
     * returned. Example: criteria {BigDecimal 5, "S1"} with no CMS_SHF row for unit 5 and shift S1
     * ends in a RemoteException built from MSG_UNKNOWN_OBJECT.
     */
    public boolean get(Object criteria, VariantHolder<Object> records, VariantHolder<String> error)
        throws RemoteException
    {
        try {
            // Criteria must be an array with the unit id as BigDecimal at index 0 and the shift id
            // as String at index 1; another shape fails the cast and surfaces as RemoteException.
            Object[] keys = (Object[])criteria;
            BigDecimal ownerid = (BigDecimal)keys[0];
            String key = (String)keys[1];

            //Assign default value to records...
            if (records != null && records.value == null) {
                records.value = new TransientRecordSet();
            }
            RecordSet rs = records != null ? (RecordSet)records.value : null;
            Connection db = null;
            NamedStatement ps = null;
            ResultSet rd = null;

            // Compose SQL statement...
            String sql = BASE_SELECT_SQL;
            sql = sql + " WHERE UNIT_ID = :UNIT_ID" +
                " AND SHF_ID = :SHF_ID";

            // Prepare statement...
            db = TxUnit.getConnection();
            ps = new NamedStatement(db);
            ps.prepare(sql);

            // Set parameter value...
            ps.setString("SHF_ID", key);
            // Both named parameters are bound after prepare, since their names come from the
            // prepared SQL.
            ps.setBigDecimal("UNIT_ID", ownerid);

            // Query database...
            rd = ps.executeQuery();
            boolean exists;
            // With a record set the rows are loaded and counted; without one only the first row is
            // probed and the result set closed here.
            if (rs != null) {
                // Get data...
                RecordSetHelper.loadFromResultSet(rd, rs);
                exists = rs.recordCount() > 0;
            }
            else {
                exists = rd.next();
                rd.close();
            }

            // Close statement...
            ps.close();

            // If data is unknown object...
            if (!exists) {
                // A missing row is an error, so the message names the CMS_SHF caption and the
                // requested key.
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("CMS_SHF"), key));
            }

            return exists;
        }
        catch (Exception ex) {
            // Every failure, including the not-found case above, leaves as RemoteException instead
            // of through the error holder.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Loads the current unit's settings matching criteria into the caller's record set.
     */
    public boolean list(Object criteria, VariantHolder<Object> records, VariantHolder<String> error)
        throws RemoteException
    {
        try {
            // The unit is taken from the session context topic OWNER_ID, not from criteria, so
            // only the caller's own unit is listed.
            BigDecimal ownerid = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // No default is created here, so the caller must supply a RecordSet in records.
            RecordSet rs = (RecordSet)records.value;
            Connection db = null;
            NamedStatement ps = null;
            ResultSet rd = null;

            db = TxUnit.getConnection();

            // Compose SQL statement and prepare it...
            String basesql = BASE_SELECT_SQL;
            ps = new NamedStatement(db);
            // No field map is passed because the single table's column names need no qualifying;
            // the fixed filter and the SHF_ID column are passed alongside the criteria.
            ProvideHelper.composeSql(ps, basesql, "UNIT_ID = :UNIT_ID", "", "", "SHF_ID", criteria, null);
			// Bound only after composeSql, because :UNIT_ID exists once the composed statement is
			// prepared.
			ps.setBigDecimal("UNIT_ID", ownerid);

            // Query database and get data...
            rd = ps.executeQuery();
            RecordSetHelper.loadFromResultSet(rd, rs);
            ps.close();

            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);
        }

        return false;
    }

    /**
     * Saves added, modified and deleted rows after the privilege checks; any failure fills the
     * error holder, marks the transaction for rollback and returns false.
     */
    public boolean flush(Object deltas, VariantHolder<Object> records, VariantHolder<String> error)
        throws RemoteException
    {
        try {
            boolean checkAdd = false;
            boolean checkModify = false;
            boolean checkDelete = false;

            DeltaRecordSet delta = (DeltaRecordSet)deltas;

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            int i, n;
            // Each privilege is validated at most once. Example: states [1, 3, 3] validate ADD at
            // index 0 and DELETE at index 1, while MODIFY is never asked; states outside 1 to 3
            // trigger no check.
            for (i = 0, n = delta.recordCount(); i < n; i++) {
                // Check add operation privilege for delta record (state 1 = added)...
                if (delta.getState(i) == 1 && !checkAdd) {
                    // A refused privilege throws before the save, so nothing from the delta is
                    // written.
                    if (!userPa.validate(null, "COMMISSION_BY_SHIFT_ADD", Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                    checkAdd = true;
                }

                // Check modify operation privilege for delta record (state 2 = modified)...
                if (delta.getState(i) == 2 && !checkModify) {
                    if (!userPa.validate(null, "COMMISSION_BY_SHIFT_MODIFY", Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                    checkModify = true;
                }

                // Check delete operation privilege for delta record (state 3 = deleted)...
                if (delta.getState(i) == 3 && !checkDelete) {
                    if (!userPa.validate(null, "COMMISSION_BY_SHIFT_DELETE", Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                    checkDelete = true;
                }

                // With all three privileges confirmed the rest of the scan cannot add a check, so
                // it stops.
                if (checkAdd && checkModify && checkDelete) {
                    break;
                }
            }

			// The session's unit id is passed to the save as the UNIT_ID foreign key value, the
			// column get and list filter on.
			BigDecimal ownerid = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // Save data...
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "CMS_SHF";
			HashMap<String, Object> fv = new HashMap<String, Object>();
			fv.put("UNIT_ID", ownerid);
			rh.foreignKeyValues = fv;
            rh.option = 1;
            rh.save(delta);

            // Clear the returned record set...
            if (records != null) {
                // The holder is emptied after saving, so callers must read again to see stored
                // rows.
                records.value = null;
            }

            // Audit delete operation...
            ShiftHome shiftWaiter = WaiterFactory.getWaiter(ShiftHome.class);
            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            VariantHolder shifts = new VariantHolder<Object>();
            for (i = 0, n = delta.recordCount(); i < n; i++) {
                if (delta.getState(i) == 3) {
                    // The shift id is read from each deleted record and used to fetch the shift's
                    // name for the audit entry.
                    String shift = delta.getNewRecord(i).getField("SHF_ID").getString();
                    // Get shift name by shift identify...
                    shifts.value = new TransientRecordSet();
                    String shfname = "";
                    // The lookup passes the same {unit id, shift id} array shape that get in this
                    // class expects; when it returns false the audit records an empty name.
                    if (shiftWaiter.get(new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), shift}, shifts ,error)) {
                        shfname = ((RecordSet)shifts.value).getRecord(0).getField("SHF_NAME").getString();
                    }
                    // Each deleted record is audited with the session's OWNER_CODE and the
                    // looked-up shift name.
                    audit.audit(null, "COMMISSION_BY_SHIFT_DELETE", new Object[] {
                        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),shfname});
                }
            }

            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            // Marks the transaction for rollback so a partly applied save is not kept.
            TxUnit.setRollback();
        }

        return false;
    }
}
