/*
 * Serves reads and writes of the BOX_STD table on the connection from TxUnit. All queries extend
 * one base SELECT: getStructure adds a never-true condition to return only the column layout,
 * while get and list keep only rows with DELETED = 'F'. flush checks the caller's add, modify and
 * delete permissions and gives new rows an id and DELETED = 'F'. It then saves the delta with
 * DELETED = 'T' as the resolver's deleted mark and audits deletions. Each method reports failure
 * by formatting the exception into error and returning false rather than throwing.
 */
package com.jalratro.crosslink.logistics.config.waiter;

import com.jalratro.crosslink.logistics.config.homeintf.BoxStandardHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class BoxStandardWaiter implements BoxStandardHome {

	/**
	 * Base query without a WHERE clause; each caller appends or composes its own condition, and
	 * the trailing space keeps appended text separate.
	 */
	private String boxStandardSql =
		"SELECT BOX_STD_ID, BOX_STD_CODE, BOX_STD_NAME, DESCRIPTION, DELETED " +
		"FROM BOX_STD ";  
	
	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> error) {

		try {
			if (data.value == null) {
				data.value = new TransientRecordSet();
			}
			RecordSet recordSet = (RecordSet)data.value;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			if (recordSet != null) {
				// 1=2 matches no rows, so only the result's columns are loaded into the record
				// set.
				statement.prepare(boxStandardSql + " WHERE 1=2 ");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
			}
			

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Looks up one non-deleted box standard by id when key is a BigDecimal, or by code when it is
	 * a String. With a record set it loads the row into it; with null data it only tests whether a
	 * row exists. A missing row becomes an MSG_UNKNOWN_OBJECT error naming the caption and key,
	 * for example id 42, and the method returns false.
	 */
	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> error) throws RemoteException {

		try {
			BigDecimal boxStandardId =null;
			String code = null;
			boolean succeeded = false;
			if (data != null && data.value == null) {
				data.value = new TransientRecordSet();
			}
			RecordSet recordSet = data != null ? (RecordSet)data.value : null;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			if (key instanceof BigDecimal) {
				boxStandardId = (BigDecimal)key;
				statement.prepare(boxStandardSql + " WHERE DELETED = :DELETED AND BOX_STD_ID=:BOX_STD_ID");
				statement.setBigDecimal("BOX_STD_ID", boxStandardId);
			}else if (key instanceof String) {
				code = (String)key;
				statement.prepare(boxStandardSql + " WHERE DELETED = :DELETED AND BOX_STD_CODE=:BOX_STD_CODE");
				statement.setString("BOX_STD_CODE", code);
			}
			// Bound after either branch because both WHERE clauses name :DELETED.
			statement.setString("DELETED", "F");

			ResultSet resultSet = statement.executeQuery();
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				succeeded = recordSet.recordCount() > 0;
			} else {
				succeeded = resultSet.next();

				resultSet.close();
			}

			statement.close();

			if (!succeeded) {
				if (key instanceof BigDecimal) {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("BOX_STD.BOX_STD_ID"), boxStandardId));
				}else {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("BOX_STD.BOX_STD_CODE"), code));
				}
			}

			return succeeded;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Unlike get, this expects data.value to already hold a RecordSet. The key is handed to
	 * ProvideHelper.composeSql together with the base query, the non-deleted filter and
	 * BOX_STD_ID, and :DELETED is bound afterwards.
	 */
	public boolean list(Object key, VariantHolder<Object> data, VariantHolder<String> error) {

		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			RecordSet recordSet = (RecordSet)data.value;

			ProvideHelper.composeSql(statement, boxStandardSql, "DELETED = :DELETED", "", "", "BOX_STD_ID", key, null);
			statement.setString("DELETED", "F");

			ResultSet resultSet = statement.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, recordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Applies a client delta to BOX_STD in three passes: permission checks, id assignment for
	 * added rows, then save and audit.
	 */
	public boolean flush(Object data, VariantHolder<Object> newData, VariantHolder<String> error) {

		try {
			DeltaRecordSet delta = (DeltaRecordSet)data;

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			boolean added = false;
			boolean modified = false;
			boolean deleted = false; 
			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 1) {
					if (!added) {
						if (!sysUserPaHome.validate(null, "BOX_STANDARD_ADD", Global.UNKNOWN_ID, error)) {
							throw new Exception(error.value);
						}
						added = true;
					}
				} else if (delta.getState(i) == 2) {
					if (!modified) {
						if (!sysUserPaHome.validate(null, "BOX_STANDARD_MODIFY", Global.UNKNOWN_ID, error)) {
							throw new Exception(error.value);
						}
						modified = true;
					}
				} else if (delta.getState(i) == 3) {
					if (!deleted) {
						if (!sysUserPaHome.validate(null, "BOX_STANDARD_DELETE", Global.UNKNOWN_ID, error)) {
							throw new Exception(error.value);
						}
						deleted = true;
					}
				}
				// Once all three kinds have been checked, the remaining records cannot trigger
				// another check.
				if (added && modified && deleted) {
					break;
				}
			}
			int recordCount = delta.recordCount();
			for (int i = 0; i < recordCount; i++) {
				if (delta.getState(i) == 1) {
					// New rows get their BOX_STD_ID from SysRefNumberHome and DELETED = 'F' before
					// saving, so get and list will return them.
					BigDecimal boxStdId = (BigDecimal)WaiterFactory.getWaiter(SysRefNumberHome.class).
					fetch("BOX_STD_ID", null, 1);
					delta.getNewRecord(i).getField("BOX_STD_ID").setNumber(boxStdId);
					delta.getNewRecord(i).getField("DELETED").setString("F");
				}
			}

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "BOX_STD";
			resolver.option = 1;
			// Passes DELETED = 'T' as the resolver's deleted mark, the opposite of the 'F' that
			// get and list filter on.
			HashMap<String, String> deletedMarks = new HashMap<String, String>();
			deletedMarks.put("DELETED", "T");
			resolver.deletedMarks = deletedMarks;
			resolver.childTables =null;
			resolver.save(delta);

			DeltaRecordSet conflicts = new DeltaRecordSet();

			// The delta after saving is copied into a fresh DeltaRecordSet returned to the caller
			// through newData.
			RecordSetHelper.saveToDeltaRecordSet(delta, conflicts);

			newData.value = conflicts;

			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			
			// Runs only after save returns without throwing, logging the old BOX_STD_CODE of each
			// deleted record.
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 3) {
					sysAuditHome.audit(null, "BOX_STANDARD_DELETE", delta.getOldRecord(i).getField("BOX_STD_CODE").getString());
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}
}
