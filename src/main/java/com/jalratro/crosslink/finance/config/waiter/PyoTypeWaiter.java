/*
 * Serves reads and writes of the PYO_TYPE table through the PyoTypeHome contract. getStructure,
 * get and list each run the shared selectSql on the connection from TxUnit and load rows into a
 * RecordSet held in the caller's VariantHolder, so every read returns the same columns. flush
 * checks the user's permission for each changed row of a DeltaRecordSet before handing the whole
 * delta to ResolveHelper. Failures are reported by returning false with the formatted error text
 * in message.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.PyoTypeHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;

public class PyoTypeWaiter implements PyoTypeHome {

	/**
	 * Shared column list with no trailing space, so every appended clause must begin with a space,
	 * as " WHERE ..." does below.
	 */
	String selectSql = "SELECT PYO_TYPE, DESCRIPTION, PAY_MTHD, PAY_MTHD_ALT, CF_CODE, CF_CODE_ALT, PAY_HA_REQD, ACTIVE FROM PYO_TYPE";

	@Override
	public boolean getStructure(VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			// An empty holder gets a new TransientRecordSet so the loaded columns have somewhere
			// to land.
			if (record.value == null)
				record.value = new TransientRecordSet();
			RecordSet recordSet = (RecordSet) record.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The condition 1 = 2 matches no row, so loading the result gives the caller an empty
			// record set that carries only the table's columns.
			statement.prepare(selectSql + " WHERE 1 = 2");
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
			// The key is read as the first element of an Object[]; any other query type fails this
			// cast and is reported through message.
			String PYO_TYPE = (String) ((Object[]) query)[0];
			boolean result = false;
			// A null holder means the caller only asks whether the key exists, so no record set is
			// built.
			if (record != null && record.value == null)
				record.value = new TransientRecordSet();
			RecordSet recordSet = record != null ? (RecordSet) record.value
					: null;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(selectSql
					+ " WHERE PYO_TYPE = :PYO_TYPE");
			statement.setString("PYO_TYPE", PYO_TYPE);
			ResultSet resultSet = statement.executeQuery();
			// With a record set the rows are loaded and found means at least one row; without one,
			// next() tests existence without reading any column.
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				result = recordSet.recordCount() > 0;
			} else {
				result = resultSet.next();
			}
			resultSet.close();
			statement.close();
			// On a miss, the MSG_UNKNOWN_OBJECT sentence is formatted with the PYO_TYPE caption as
			// argument 0 and the key as argument 1.
			if (!result)
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("PYO_TYPE.PYO_TYPE"),
						PYO_TYPE);
			return result;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean list(Object query, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {
		try {
			// list creates no record set, so the caller must supply one in record.value.
			RecordSet recordSet = (RecordSet) record.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Rows are ordered by PYO_TYPE.PYO_TYPE and filtered by the query argument.
			ProvideHelper.composeSql(statement, selectSql,
					"", "", "", "PYO_TYPE.PYO_TYPE", query, null);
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
		// This cast sits outside the try, so a delta that is not a DeltaRecordSet throws
		// ClassCastException to the caller instead of being formatted and rolled back.
		DeltaRecordSet deltaRecordSet = (DeltaRecordSet) delta;
		try {
			boolean savePermitted = false;
			boolean modifyPermitted = false;
			boolean deletePermitted = false;

			SysUserPaHome auth = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Each row's state picks the permission checked: 1 is checked against PYO_TYPE_ADD, 2
			// against PYO_TYPE_MODIFY and 3 against PYO_TYPE_DELETE. A refusal throws with the
			// text validate left in message, so save is never reached.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if ((deltaRecordSet.getState(i) == 1)
						&& !savePermitted) {
					if (!auth.validate(null, "PYO_TYPE_ADD",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
				}
				if ((deltaRecordSet.getState(i) == 2)
						&& !modifyPermitted) {
					if (!auth.validate(null, "PYO_TYPE_MODIFY",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
				}
				if ((deltaRecordSet.getState(i) == 3)
						&& !deletePermitted) {
					if (!auth.validate(null, "PYO_TYPE_DELETE",
							Global.UNKNOWN_ID, message))
						throw new Exception(message.value);
				}
			}
			// Only after the permission loop completes is the delta written, on the same
			// transaction connection the reads use.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "PYO_TYPE";
			helper.option = 1;
			helper.save(deltaRecordSet);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the transaction for rollback, because save may already have written some rows
			// before failing.
			TxUnit.setRollback();
			return false;
		}
	}

}
