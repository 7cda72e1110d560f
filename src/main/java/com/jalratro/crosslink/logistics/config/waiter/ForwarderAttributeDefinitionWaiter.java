/*
 * Reads and writes forwarder attribute definition rows in FWDR_ATTR_DEF over the connection of the
 * current TxUnit. Every query starts from one shared SELECT and adds its own filter: getStructure
 * loads only the columns, get loads all lines of one attribute type, and list applies
 * caller-supplied criteria. flush first checks the user's permission for each kind of change in
 * the delta and then hands it to ResolveHelper to save. Failures are caught, formatted into the
 * error holder and reported as false; only flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.config.waiter;

import com.jalratro.crosslink.logistics.config.intf.ForwarderAttributeDefinition;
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

/**
 * Server side of forwarder attribute definitions; rows are keyed by ATTR_TYPE and LINE_NUM.
 */
public class ForwarderAttributeDefinitionWaiter implements
		ForwarderAttributeDefinition {

	/**
	 * Shared column list for every query here, so its column order fixes the layout of every
	 * record set these methods fill.
	 */
	String forwarderAttrSql = "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, "
			+ "WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML "
			+ "FROM FWDR_ATTR_DEF ";

	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> error)
			throws RemoteException {
		try {
			// A caller that passes an empty holder gets a new transient record set back; a record
			// set it supplies is filled in place.
			if (data.value == null) {
				data.value = new TransientRecordSet();
			}

			RecordSet recordSet = (RecordSet) data.value;
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// WHERE 1 = 2 returns no rows, so only the column layout is loaded.
			statement.prepare(forwarderAttrSql + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);
			statement.close();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> error)
			throws RemoteException {
		try {
			// The key must be an array whose first element is the ATTR_TYPE; the lines of that
			// type are loaded.
			Object[] keys = (Object[]) key;
			// Only the first key element is used and LINE_NUM is not filtered, so a type with
			// three lines loads three records; a key that is not an array, or whose first element
			// is not a String, throws a ClassCastException that the catch reports through error.
			String attrType = (String) keys[0];
			boolean succeeded = false;
			if (data != null && data.value == null) {
				data.value = new TransientRecordSet();
			}

			// A null data holder leaves recordSet null, which turns the call into an existence
			// check.
			RecordSet recordSet = data != null ? (RecordSet) data.value : null;
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			statement.prepare(forwarderAttrSql + " WHERE ATTR_TYPE = :ATTR_TYPE");
			statement.setString("ATTR_TYPE", attrType);

			ResultSet resultSet = statement.executeQuery();
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				succeeded = recordSet.recordCount() > 0;
			} else {
				succeeded = resultSet.next();
				resultSet.close();
			}
			statement.close();

			// A miss sets the message directly and returns false without an exception.
			if (!succeeded) {
				// The message is built from the MSG_UNKNOWN_OBJECT sentence with the ATTR_TYPE
				// caption and the requested type filled in.
				error.value = MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
								.getCaption("FWDR_ATTR_DEF.ATTR_TYPE"), attrType);
			}

			return succeeded;

		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	public boolean list(Object key, VariantHolder<Object> data, VariantHolder<String> error)
			throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) data.value;
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// No fixed filter; key supplies any criteria and results are ordered by LINE_NUM, then
			// ATTR_TYPE.
			ProvideHelper.composeSql(statement, forwarderAttrSql, "", "", "",
					"LINE_NUM, ATTR_TYPE", key, null);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);
			statement.close();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	public boolean flush(Object data, VariantHolder<Object> newData, VariantHolder<String> error)
			throws RemoteException {
		// The cast sits outside the try, so data that is not a DeltaRecordSet throws out of the
		// method instead of being reported through error.
		DeltaRecordSet delta = (DeltaRecordSet) data;
		boolean added = false;
		boolean modified = false;

		try {
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < delta.recordCount(); i++) {
				// When validate refuses, its message already in error is rethrown, so the catch
				// formats it again and rolls the transaction back before anything is saved.
				if ((delta.getState(i) == 1) && !added) {
					if (!sysUserPaHome.validate(null, "FORWARDER_ATTR_DEF_ADD",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
				} else if ((delta.getState(i) == 2)
						&& !modified) {
					if (!sysUserPaHome.validate(null, "FORWARDER_ATTR_DEF_MODIFY",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
				} else if ((delta.getState(i) == 3)
						&& !modified) {
					if (!sysUserPaHome.validate(null, "FORWARDER_ATTR_DEF_DELETE",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
				}
			}

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "FWDR_ATTR_DEF";
			resolver.option = 1;
			// Only the delta's changes are written, and newData is left untouched, so callers
			// receive nothing back from a successful save.
			resolver.save(delta);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Any failure marks the transaction for rollback so a partial save is not committed.
			TxUnit.setRollback();

			return false;
		}
	}

}
