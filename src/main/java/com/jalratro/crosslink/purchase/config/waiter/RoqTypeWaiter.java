/*
 * Serves reads and batched writes of ROQ_TYPE rows over the connection obtained from TxUnit, using
 * one shared column list. getStructure runs a query that matches nothing to obtain the column
 * layout, get looks up one key, and list lets ProvideHelper compose the filter from arg. flush
 * checks the caller's add, modify and delete permissions through SysUserPaHome for the kinds of
 * change present, then saves the delta through ResolveHelper and records an audit entry per
 * deleted key. Any flush failure marks the transaction for rollback and returns false.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.RoqTypeHome;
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

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class RoqTypeWaiter implements RoqTypeHome {
	/**
	 * Ends with a space so a WHERE clause can be appended directly; every query in this class
	 * reads these eight columns.
	 */
	private static final String selectSql =
		"SELECT ROQ_TYPE, DESCRIPTION, DELIV_WAREH_REQD, EFF_DATE_REQD, EXPD_DATE_REQD, " +
		"BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE FROM ROQ_TYPE ";

	public RoqTypeWaiter() {
	}

	public boolean getStructure(VariantHolder<Object> resultHolder,VariantHolder<String> errorHolder){
		try {
			// A null holder value is replaced with a fresh TransientRecordSet, so the caller
			// receives the result through the same holder.
			if (resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			RecordSet resultSet = (RecordSet)resultHolder.value;
			Connection db = TxUnit.getConnection();
			NamedStatement pstmt = new NamedStatement(db);
			// 1 = 2 is never true, so no rows are loaded and the record set only takes on the
			// column structure.
			pstmt.prepare(selectSql + "WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), resultSet);
			pstmt.close();
			return true;
		} catch (Exception exception) {
			// Failures are written into errorHolder and reported by a false return rather than
			// thrown.
			ExceptionFormat.format(exception, errorHolder);
			return false;
		}
	}

	public boolean get(Object arg, VariantHolder<Object> receipts,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// A null receipts holder is allowed; the method then only tests whether the key exists
			// and loads nothing.
			if(receipts != null && receipts.value == null){
				receipts.value=new TransientRecordSet();
			}
			RecordSet receiptSet = receipts == null ? null : (RecordSet) receipts
					.value;
			Connection db = TxUnit.getConnection();
			NamedStatement pstmt = new NamedStatement(db);
			pstmt.prepare(selectSql + " WHERE ROQ_TYPE = :ROQ_TYPE");
			pstmt.setString("ROQ_TYPE", (String) arg);
			ResultSet resultSet = pstmt.executeQuery();
			boolean returned = false;
			if (receiptSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, receiptSet);
				returned = receiptSet.recordCount() > 0;
			}
			else {
				// The key exists when next() finds at least one matching row.
				returned = resultSet.next();
				resultSet.close();
			}
			pstmt.close();
			// A missing key is not an exception here: the message goes into errorHolder and false
			// is returned, while other failures are wrapped in RemoteException.
			if (!returned) {
				errorHolder.value = MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("ROQ_TYPE"), arg);
			}
			return returned;
		}
		catch (Exception exception) {
			throw new RemoteException(ExceptionFormat.format(exception));
		}
	}

	public boolean list(Object arg, VariantHolder<Object> resultHolder, VariantHolder<String>
			errorHolder){
		try {
			// No record set is created here, so the caller must place one in resultHolder before
			// calling.
			RecordSet resultSet = (RecordSet)resultHolder.value;
			Connection db = TxUnit.getConnection();
			NamedStatement pstmt = new NamedStatement(db);
			// ProvideHelper builds the statement from the base select with ROQ_TYPE as the key
			// column, arg as the criteria and no field-name map.
			ProvideHelper.composeSql(pstmt,selectSql,"","","","ROQ_TYPE",arg,null);
			RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), resultSet);
			pstmt.close();
			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, errorHolder);
			return false;
		}
	}

	public boolean flush(Object changes, VariantHolder<Object> resultHolder, VariantHolder<String>
			errorHolder){
		try {
			boolean add = false;
			boolean modify = false;
			boolean delete = false;
			DeltaRecordSet receiptSet = (DeltaRecordSet)changes;
			SysUserPaHome uph;
			uph = WaiterFactory.
				getWaiter(SysUserPaHome.class);
			// Each permission is validated at most once per call, on the first row whose state
			// needs it (1 add, 2 modify, 3 delete). For states 3, 3, 2, delete is checked on row 0
			// and modify on row 2, while add is never checked.
			for (int i = 0; i < receiptSet.recordCount(); i++) {
				if (receiptSet.getState(i) == 1
						&& !add) {
					if (!uph.validate(null,
							"ROQ_TYPE_ADD", Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					add = true;
				}
				if (receiptSet.getState(i) == 2
						&& !modify) {
					if (!uph.validate(null,
							"ROQ_TYPE_MODIFY", Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					modify = true;
				}
				if (receiptSet.getState(i) == 3
						&& !delete) {
					if (!uph.validate(null,
							"ROQ_TYPE_DELETE", Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					delete = true;
				}
				// Once all three permissions have passed, no later row can need another check.
				if (add && modify && delete) {
					break;
				}
			}
			// Saving starts only after every needed permission passed; a rejected check throws
			// before any row is written.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "ROQ_TYPE";
			helper.option = 1;
			helper.save((DeltaRecordSet) changes);
			resultHolder.value = null;
			SysAuditHome oah = WaiterFactory.getWaiter(SysAuditHome.class);
			// Every row in state 3 is audited with its ROQ_TYPE key, read from the record's new
			// values.
			for (int i2 = 0; i2 < receiptSet.recordCount(); i2++) {
				if(receiptSet.getState(i2) == 3){
					oah.audit(null, "ROQ_TYPE_DELETE", receiptSet.getNewRecord(i2).getField(
							"ROQ_TYPE").getString());
				}
			}
			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, errorHolder);
			// Any failure, including a rejected permission, marks the transaction for rollback and
			// is reported through errorHolder with a false return.
			TxUnit.setRollback();
			return false;
		}
	}
}
