/*
 * Serves reads and writes of the RCV_TYPE table through the RcvTypeHome contract. getStructure,
 * get and list run selectSql with an appended clause on the connection from TxUnit and load rows
 * into the RecordSet in the caller's holder. flush checks each needed permission once, saves the
 * delta through ResolveHelper, clears the caller's holder and then records an audit entry for each
 * deleted row. Every method returns false with the error text in message rather than throwing.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.RcvTypeHome;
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

public class RcvTypeWaiter implements RcvTypeHome {
	/**
	 * The trailing space lets clauses be appended directly as "WHERE ...".
	 */
	private static final String selectSql = "SELECT RCV_TYPE, DESCRIPTION, PAY_MTHD, PAY_MTHD_ALT, CF_CODE, CF_CODE_ALT, RCV_HA_REQD, ACTIVE FROM RCV_TYPE ";

	@Override
	public boolean getStructure(VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			if (record.value == null)
				record.value = new TransientRecordSet();
			RecordSet recordSet = (RecordSet) record.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// WHERE 1 = 2 returns no row, so only the column layout reaches the record set.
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
			// Here the key arrives as a plain String, not inside an array.
			String RCV_TYPE = (String) query;

			if (record != null && record.value == null)
				record.value = new TransientRecordSet();
			// Without a holder, a throwaway TransientRecordSet still lets recordCount decide
			// whether the key exists.
			RecordSet recordSet = record != null ? (RecordSet) record.value
					: new TransientRecordSet();
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(selectSql + "WHERE RCV_TYPE = :RCV_TYPE");
			statement.setString("RCV_TYPE", RCV_TYPE);
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), recordSet);
			statement.close();
			if (recordSet.recordCount() != 0) {
				return true;
			} else {
				// On a miss, MSG_DOC_DOES_NOT_EXIST is formatted with the RCV_TYPE caption and the
				// key.
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("RCV_TYPE"), RCV_TYPE);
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
			// The caller must supply the record set; list does not create one.
			RecordSet recordSet = (RecordSet) record.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The query argument drives the filter and RCV_TYPE is passed in the sort-column
			// position.
			ProvideHelper.composeSql(statement, selectSql,
					"", "", "", "RCV_TYPE", query, null);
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
			boolean permittedTODelete = false;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) delta;
			SysUserPaHome auth = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Each permission is validated at most once per call: the first row in a given state
			// triggers the check and its flag then skips later rows. For example, states 1, 1, 3
			// make two validate calls, ADD and DELETE.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 1
						&& !permittedToAdd) {
					if (!auth.validate(null, "RCV_TYPE_ADD",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
					permittedToAdd = true;
				}
				if (deltaRecordSet.getState(i) == 2
						&& !permittedToModify) {
					if (!auth.validate(null, "RCV_TYPE_MODIFY",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
					permittedToModify = true;
				}
				if ((deltaRecordSet.getState(i) == 3)
						&& !permittedTODelete) {
					if (!auth.validate(null, "RCV_TYPE_DELETE",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
					permittedTODelete = true;
				}
				// Once all three permissions are granted, no later row can trigger a check, so the
				// scan stops early.
				if (permittedToAdd && permittedToModify && permittedTODelete) {
					break;
				}
			}
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "RCV_TYPE";
			helper.option = 1;
			helper.save(deltaRecordSet);
			// After a successful save the holder is cleared, so the caller gets no record set
			// back.
			record.value = null;
			SysAuditHome auditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// A second pass after save adds one RCV_TYPE_DELETE audit entry per row in state 3,
			// carrying the RCV_TYPE value read through getNewRecord. It runs inside the try, so an
			// audit failure also marks the rollback below.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 3)
					auditHome.audit(null, "RCV_TYPE_DELETE",
							new Object[] { deltaRecordSet.getNewRecord(i)
									.getField("RCV_TYPE").getString() });
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the transaction for rollback, because save or the audit may have written part
			// of the change.
			TxUnit.setRollback();
			return false;
		}
	}


}
