/*
 * Server-side data service for stock cheapen configuration rows in STK_CHP_CFG, each keyed by
 * unit, product category and a from/to date range, and each carrying a rate. Every read builds on
 * BASE_SELECT_SQL, which joins in the category name, and runs on the connection of the current
 * TxUnit transaction. getStructure returns the column layout only, get looks up one row by its
 * full key, and list filters by a caller condition. flush checks permissions, saves a delta and
 * then audits deletions. Failures are written to the error holder with a false result, except in
 * get, which throws.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.StockCheapenConfigHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class StockCheapenConfigWaiter implements StockCheapenConfigHome {
    /**
     * Fills the holder with an empty record set that carries only the column layout, creating a
     * TransientRecordSet when the caller passes none.
     */
    public boolean getStructure(VariantHolder<Object> recordSet, VariantHolder<String> error)
            throws RemoteException {
        try {
            if (recordSet.value == null)
                recordSet.value = new TransientRecordSet();
            RecordSet rs = (RecordSet) recordSet.value;
            NamedStatement cursor = new NamedStatement(TxUnit
                    .getConnection());
            // The always-false predicate 1 = 2 makes the query return no rows, so
            // loadFromResultSet copies just the column metadata.
            cursor.prepare(BASE_SELECT_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(cursor.executeQuery(), rs);
            cursor.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean get(Object id, VariantHolder<Object> recordSet, VariantHolder<String> error)
            throws RemoteException {
        try {
        	// id must be an Object[] holding unit id, product category id, from date and to date
        	// in that order; any other shape fails a cast and surfaces as a RemoteException.
        	BigDecimal unitId = (BigDecimal)((Object[])id)[0];
			BigDecimal prodCatId = (BigDecimal)((Object[])id)[1];
			Date fromDate = (Date)((Object[])id)[2];
			Date toDate = (Date)((Object[])id)[3];
			boolean hit = false;
            // recordSet may be null when the caller only wants an existence check; in that case no
            // rows are loaded.
            if (recordSet != null && recordSet.value == null)
                recordSet.value = new TransientRecordSet();
            RecordSet rs = (recordSet != null ? (RecordSet) recordSet.value : null);
            NamedStatement cursor = new NamedStatement(TxUnit.getConnection());
            cursor.prepare(BASE_SELECT_SQL
                    + "WHERE UNIT_ID = :UNIT_ID AND PROD_CAT_ID = :PROD_CAT_ID AND FROM_DATE = :FROM_DATE AND TO_DATE = :TO_DATE");
            cursor.setBigDecimal("UNIT_ID", unitId);
            cursor.setBigDecimal("PROD_CAT_ID", prodCatId);
            // The dates are cast to java.sql.Date, so callers must pass that subtype rather than a
            // plain java.util.Date.
            cursor.setDate("FROM_DATE", (java.sql.Date)fromDate);
            cursor.setDate("TO_DATE", (java.sql.Date)toDate);
            ResultSet rset = cursor.executeQuery();
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rset, rs);
                hit = rs.recordCount() > 0;
            } else {
                // Without a target record set, a single next() tells whether any row matched; the
                // result set is closed here because nothing else reads it.
                hit = rset.next();
                rset.close();
            }
            cursor.close();
            // On a miss the message names the category and date range but not the unit, and the
            // method returns false instead of throwing.
            if (!hit)
                error.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("FSCL_PERD"),
                        prodCatId + ":" + fromDate + ":" + toDate);
            return hit;
        } catch (Exception e) {
            // Unlike the other methods, errors here are thrown as RemoteException rather than
            // written to the error holder.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object condition, VariantHolder<Object> recordSet,
            VariantHolder<String> error) throws RemoteException {
        try {
            // The caller supplies the target record set; unlike getStructure, this method creates
            // none.
            RecordSet rs = (RecordSet) recordSet.value;

            // Both joined tables have PROD_CAT_ID, so the alias map points a condition on that
            // field at the configuration table's column.
            HashMap aliases = new HashMap();
            aliases.put("PROD_CAT_ID", "A.PROD_CAT_ID");

            NamedStatement cursor = new NamedStatement(TxUnit
                    .getConnection());

            ProvideHelper.composeSql(cursor, BASE_SELECT_SQL, "", "", "",
                    "A.PROD_CAT_ID", condition, aliases);

            ResultSet rset = cursor.executeQuery();
            RecordSetHelper.loadFromResultSet(rset, rs);
            cursor.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean flush(Object data, VariantHolder<Object> recordSet,
            VariantHolder<String> error) throws RemoteException {
        try {
        	// Each permission is checked at most once per flush, at the first row in the matching
        	// state, so a delta with only inserts never asks for the modify or delete right.
        	boolean addValidated = false,
					modifyValidated = false,
					deleteValidated = false;
			DeltaRecordSet drs = (DeltaRecordSet) data;
			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			for (int i = 0; i < drs.recordCount(); i++) {
				// Row states: 1 = inserted, 2 = modified, 3 = deleted
				if (drs.getState(i) == 1
						&& !addValidated) {
					if (!sysUserPaWaiter.validate(null, "STOCK_CHEAPEN_CONFIG_ADD",
							Global.UNKNOWN_ID, error)) {
						// A denied permission aborts the whole flush before anything is saved, and
						// the catch block marks the transaction for rollback.
						throw new Exception(error.value);
					}
					addValidated = true;
				}
				if (drs.getState(i) == 2
						&& !modifyValidated) {
					if (!sysUserPaWaiter.validate(null, "STOCK_CHEAPEN_CONFIG_MODIFY",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					modifyValidated = true;
				}
				if (drs.getState(i) == 3
						&& !deleteValidated) {
					if (!sysUserPaWaiter.validate(null, "STOCK_CHEAPEN_CONFIG_DELETE",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					deleteValidated = true;
				}
				// Once all three rights are confirmed, no remaining row can need another check.
				if (addValidated && modifyValidated && deleteValidated)
					break;
			}
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "STK_CHP_CFG";
            resolver.option = 1;
            resolver.save((DeltaRecordSet) data);
			// The holder is cleared after a successful save, so no refreshed rows are returned to
			// the caller.
			recordSet.value = null;
			SysAuditHome sysAuditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Only deleted rows are audited, after the save, with the unit code looked up from
			// UNIT_ID plus the category and dates; an exception while auditing still reaches the
			// catch block and marks the saved changes for rollback.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					String unitCode = WaiterFactory
							.getWaiter(SysUnitHome.class).getCode(drs
							.getNewRecord(i).getField("UNIT_ID").getNumber());
					sysAuditWaiter.audit(null, "STOCK_CHEAPEN_CONFIG_DELETE", new Object[] {
							unitCode, drs.getNewRecord(i).getField("PROD_CAT_ID").getString(),
							drs.getNewRecord(i).getField("FROM_DATE").getDate(),drs.getNewRecord(i).getField("TO_DATE").getDate()});
				}
			}
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * The left outer join keeps configuration rows whose category is missing from PROD_CAT, with
     * PROD_CAT_NAME null; the trailing space lets a WHERE clause be appended directly.
     */
    private static final String BASE_SELECT_SQL = 
        "SELECT A.UNIT_ID, A.PROD_CAT_ID, B.PROD_CAT_NAME, A.FROM_DATE, A.TO_DATE, A.CHP_RATE " +
        " FROM (STK_CHP_CFG A LEFT OUTER JOIN PROD_CAT B ON(A.PROD_CAT_ID = B.PROD_CAT_ID)) ";
}
