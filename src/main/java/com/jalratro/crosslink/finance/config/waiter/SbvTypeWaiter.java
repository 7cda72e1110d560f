/*
 * Serves reads and writes of the SBV_TYPE table through the SbvTypeHome contract, following the
 * same pattern as the receivable type waiter. Reads append a clause to selectSql, run it on the
 * connection from TxUnit and load the rows into the caller's RecordSet. flush validates each
 * needed permission once, saves the delta through ResolveHelper, empties the caller's holder and
 * audits every deleted row. Failures come back as false with the formatted error text in message.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.SbvTypeHome;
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

import java.text.MessageFormat;

public class SbvTypeWaiter implements SbvTypeHome {
	/**
	 * The trailing space lets every caller append "WHERE ..." directly.
	 */
	private static final String selectSql = "SELECT SBV_TYPE, DESCRIPTION, IS_MEMO, IS_MEMO_ALT, SB_TYPE, SB_TYPE_ALT,SBV_FORM,SBV_FORM_ALT, ACTIVE FROM SBV_TYPE ";

	@Override
	public boolean getStructure(VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			if (record.value == null)
				record.value = new TransientRecordSet();
			RecordSet recordSet = (RecordSet) record.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The always-false filter 1 = 2 yields no row, so only the column structure is loaded.
			statement.prepare(selectSql + "WHERE 1 = 2");
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), recordSet);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean get(Object query, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			// The key is expected as a plain String query.
			String SBV_TYPE = (String) query;
			if (record != null && record.value == null)
				record.value = new TransientRecordSet();
			// A null holder still gets a scratch TransientRecordSet, so the row count can decide
			// existence.
			RecordSet recordSet = record != null ? (RecordSet) record.value
					: new TransientRecordSet();
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(selectSql + "WHERE SBV_TYPE = :SBV_TYPE");
			statement.setString("SBV_TYPE", SBV_TYPE);
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), recordSet);
			statement.close();
			if (recordSet.recordCount() != 0) {
				return true;
			} else {
				// On a miss, MSG_DOC_DOES_NOT_EXIST is filled with the SBV_TYPE caption and the
				// key.
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("SBV_TYPE"), SBV_TYPE);
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean list(Object query, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			// list expects a ready record set in record.value.
			RecordSet recordSet = (RecordSet) record.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The query argument supplies the filter and SBV_TYPE is passed in the sort-column
			// position.
			ProvideHelper.composeSql(statement, selectSql, "", "", "",
					"SBV_TYPE", query, null);
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), recordSet);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean flush(Object delta, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			boolean permittedToAdd = false;
			boolean permittedToModify = false;
			boolean permittedToDelete = false;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) delta;
			SysUserPaHome auth = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Each permission is checked at most once: the first row in state 1, 2 or 3 validates
			// SBV_TYPE_ADD, _MODIFY or _DELETE and sets its flag. A refusal throws before anything
			// is saved.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 1
						&& !permittedToAdd) {
					if (!auth.validate(null, "SBV_TYPE_ADD",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
					permittedToAdd = true;
				}
				if (deltaRecordSet.getState(i) == 2
						&& !permittedToModify) {
					if (!auth.validate(null, "SBV_TYPE_MODIFY",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
					permittedToModify = true;
				}
				if ((deltaRecordSet.getState(i) == 3)
						&& !permittedToDelete) {
					if (!auth.validate(null, "SBV_TYPE_DELETE",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
					permittedToDelete = true;
				}
				// When all three permissions are held, later rows cannot add a check, so the loop
				// ends.
				if (permittedToAdd && permittedToModify && permittedToDelete) {
					break;
				}
			}
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SBV_TYPE";
			helper.option = 1;
			helper.save(deltaRecordSet);
			// The caller's holder is emptied after a successful save.
			record.value = null;

			SysAuditHome auditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// After save, each row in state 3 is audited as SBV_TYPE_DELETE with its SBV_TYPE
			// value from getNewRecord. An audit failure falls into the catch below and rolls back
			// the save.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 3)
					auditHome.audit(null, "SBV_TYPE_DELETE",
							new Object[] { deltaRecordSet.getNewRecord(i)
									.getField("SBV_TYPE").getString() });
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the transaction for rollback, because the save or an audit entry may have been
			// partly written.
			TxUnit.setRollback();
			return false;
		}
	}

}
