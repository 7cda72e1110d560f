/*
 * Serves the MRM_TYPE table to remote callers. get, getStructure and list each run BASE_SQL with
 * their own WHERE clause on the connection TxUnit supplies, and load the rows into the caller's
 * record set. flush checks permissions, writes a delta record set back to the table and audits
 * deletions. Most failures are reported through the message holder with a false result; get
 * instead wraps failures in a RemoteException, and flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.material.config.waiter;

import com.jalratro.crosslink.material.config.homeintf.MrmTypeHome;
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

/**********************************
 * MRM_TYPE 表的查询与保存服务
 **********************************/

public class MrmTypeWaiter implements MrmTypeHome {

	/**
	 * Shared column list that each method extends with its own condition, which is why the string
	 * ends with a space after the table name.
	 */
	private static final String BASE_SQL = 
		"SELECT MRM_TYPE, " +
		"DESCRIPTION, " +
		"DELIV_UNIT_REQD, " +
		"DELIV_WAREH_REQD, " +
		"MGB_AUTO_GEN, " +
		"MGB_AUTO_CHK, " +
		"RCV_WAREH_REQD, " +
		"MRN_AUTO_GEN, " +
		"MRN_AUTO_CHK, " +
		"EP_CLS_REQD " +
		"FROM MRM_TYPE ";

	/**
	 * Returns whether a row with this key exists. When value is null it only checks for a first
	 * result row and loads nothing; otherwise it fills the record set in value, creating one if
	 * value holds none.
	 */
	public boolean get(Object model_id, VariantHolder<Object> value,
			VariantHolder<String> message) throws RemoteException {

		try {
			String id = (String) model_id;

			if ((value != null) && (value.value == null)) {
				value.value = new TransientRecordSet();
			}

			RecordSet rs = (value != null) ? (RecordSet) value.value : null;
			boolean found = false;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(BASE_SQL + "WHERE MRM_TYPE = :MRM_TYPE");
			stmt.setString("MRM_TYPE", id);

			ResultSet rslt = stmt.executeQuery();

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rslt, rs);
				found = rs.recordCount() > 0;
			} else {
				found = rslt.next();
				rslt.close();
			}
			stmt.close();

			// A missing key is not an error here: message receives the localized unknown-object
			// sentence, filled with the table caption and the key, and false is returned.
			if (!found) {

				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] {
								DataModel.getDefault().getCaption("MRM_TYPE"),
								id });
			}

			return found;
		} catch (Exception e) {
			// Unlike the other methods, any failure is thrown to the caller as a RemoteException
			// rather than returned in message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean getStructure(VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {

		try {
			if (value.value == null) {
				value.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) value.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The condition is never true, so the query returns no rows and only the column layout
			// of BASE_SQL reaches the record set.
			stmt.prepare(BASE_SQL + "WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	public boolean list(Object filter, VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			// No record set is created here, unlike get and getStructure, so the caller must
			// already have put one in value.
			RecordSet rs = (RecordSet) value.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// composeSql builds the final statement from BASE_SQL and the filter; no column
			// mappings are passed because the query reads one table with unqualified column names.
			ProvideHelper.composeSql(stmt, BASE_SQL, "", "", "", "MRM_TYPE",
					filter, null);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	public boolean flush(Object deltas, VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			boolean op_add = false;
			boolean op_modify = false;
			boolean op_delete = false;

			DeltaRecordSet drs = (DeltaRecordSet) deltas;
			SysUserPaHome user_pa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// 记录状态：1 新增，2 修改，3 删除
			for (int i = 0; i < drs.recordCount(); i++) {
				// Each permission is validated only once per kind of change present. For example,
				// states 2, 2, 3 trigger one MODIFY check and one DELETE check, and the loop stops
				// early once all three kinds have passed.
				if ((drs.getState(i) == 1) && !op_add) {

					if (!user_pa.validate(null, "MRM_TYPE_ADD",
							Global.UNKNOWN_ID, message)) {
						// A refused permission aborts through the catch block before anything is
						// saved.
						throw new Exception(message.value);
					}
					op_add = true;
				}
				if ((drs.getState(i) == 2) && !op_modify) {

					if (!user_pa.validate(null, "MRM_TYPE_MODIFY",
							Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					op_modify = true;
				}
				if ((drs.getState(i) == 3) && !op_delete) {

					if (!user_pa.validate(null, "MRM_TYPE_DELETE",
							Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					op_delete = true;
				}
				if (op_add && op_modify && op_delete) {
					break;
				}
			}

			// Reached only after every permission needed by the deltas has passed.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "MRM_TYPE";
			resolver.option = 1;
			resolver.save(drs);
			value.value = null;

			SysAuditHome audit = WaiterFactory
					.getWaiter(SysAuditHome.class);

			// Deleted rows are audited by key after the save, so a failing audit call still ends
			// in the rollback below.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					audit.audit(null, "MRM_TYPE_DELETE", drs.getNewRecord(i)
							.getField("MRM_TYPE").getString());
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the shared transaction for rollback, so the save and the audit calls made
			// through it are not kept after a failure.
			TxUnit.setRollback();

			return false;
		}

		return true;
	}	

}
