/*
 * Manages SAL_ITEM rows scoped to the unit held in the session topic OWNER_ID, where live rows
 * carry DELETED "F". getStructure loads the column layout, get finds one live item by unit and
 * number, and list returns the session unit's live items ordered by SAL_ITEM_NUM. flush checks
 * permissions once per kind of change, gives new rows IDs from SysRefNumberHome, supplies UNIT_ID
 * and a DELETED "T" mark to ResolveHelper, saves, returns a copy of the delta set and audits
 * deletions. get rethrows failures as RemoteException; the other methods report them through
 * messageHolder and false.
 */
package com.jalratro.crosslink.humanresource.config.waiter;

import com.jalratro.crosslink.humanresource.config.homeintf.SalaryItemHome;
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalaryItemWaiter implements SalaryItemHome {

	// Select SQL statement
	private static final String selectSql =
	"SELECT UNIT_ID, SAL_ITEM_ID, SAL_ITEM_NUM, SAL_ITEM_NAME, DELETED" + " FROM SAL_ITEM ";

	@Override
	public boolean getStructure(VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
		{
			// 1. Execute an empty query to obtain the structure.
			try {
				// A missing record set is created so the caller can read the layout back from
				// resultHolder.value.
				if (resultHolder.value == null) {
					resultHolder.value = new TransientRecordSet();
				}
				RecordSet result = (RecordSet) resultHolder.value;
				// Get the JDBC connection.
				Connection conn = TxUnit.getConnection();

				NamedStatement st = new NamedStatement(conn);

				// 1 = 2 never matches, so only the columns of selectSql reach the record set.
				st.prepare(selectSql + " WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(st.executeQuery(), result);

				st.close();

			} catch (Exception e) {
				ExceptionFormat.format(e, messageHolder);
				return false;
			}

			return true;
		}
	}

	@Override
	public boolean get(Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			// criteria must be an Object[] holding a BigDecimal unit ID at index 0 and a String
			// item number at index 1; other types throw and become a RemoteException below.
			BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];

			String salItemNum = (String) ((Object[]) criteria)[1];

			boolean result = false;

			if (resultHolder != null && resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			RecordSet rs = (resultHolder != null) ? (RecordSet) resultHolder.value : null;

			// 1. Execute the SQL statement to check whether the record exists.
			// Get the JDBC connection.
			Connection conn = TxUnit.getConnection();

			NamedStatement st = new NamedStatement(conn);

			// DELETED is bound to "F", so an item marked "T" counts as unknown even if its row
			// still exists.
			st.prepare(selectSql + " WHERE UNIT_ID = :UNIT_ID AND SAL_ITEM_NUM = :SAL_ITEM_NUM AND DELETED = :DELETED");

			st.setBigDecimal("UNIT_ID", unitId);

			st.setString("SAL_ITEM_NUM", salItemNum);

			st.setString("DELETED", "F");

			ResultSet rs0 = st.executeQuery();

			// With a record set, success means at least one row loaded; with a null resultHolder
			// only the first next() is tested.
			if (rs != null) {

				// Load result to the recordset
				RecordSetHelper.loadFromResultSet(rs0, rs);

				// 2. Handle the result
				result = rs.recordCount() > 0;
			} else {

				// 2. Handle the result
				result = rs0.next();

				rs0.close();
			}

			st.close();

			// 3. Error message
			if (!result) {
				// The message names the SAL_ITEM caption and the requested item number rather than
				// the unit.
				messageHolder.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SAL_ITEM"), salItemNum);
			}

			// 4. Return
			return result;

		} catch (Exception e) {
			// Unlike the other methods, failures propagate as a RemoteException wrapping
			// ExceptionFormat.format(e), and messageHolder is left untouched.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
		{
			try {
				// Extra parameters for composing the SQL.
				HashMap extraParams = new HashMap();

				// Fetch data
				RecordSet result = (RecordSet) resultHolder.value;

				Connection conn = TxUnit.getConnection();
				NamedStatement st = new NamedStatement(conn);
				// The fixed condition on UNIT_ID and DELETED is composed together with the caller
				// criteria, sorted by SAL_ITEM_NUM, with an empty map as extra parameters.
				ProvideHelper.composeSql(st, selectSql, "UNIT_ID = :UNIT_ID AND DELETED = :DELETED",
						"", "", "SAL_ITEM_NUM", criteria, extraParams);

				// The named parameters are bound only after composeSql has prepared the statement
				// text that contains them; OWNER_ID must be a BigDecimal or the cast fails.
				st.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				st.setString("DELETED", "F");

				RecordSetHelper.loadFromResultSet(st.executeQuery(), result);

				st.close();

				// 2. Return
				return true;

			} catch (Exception e) {
				ExceptionFormat.format(e, messageHolder);
				return false;
			}
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean flush(Object deltaData, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
		{
			try {
				// 1. Check access rights.
				DeltaRecordSet deltaRecordSet = (DeltaRecordSet) deltaData;

				// Each flag makes its permission checked at most once: the first record in that
				// state calls validate, and success sets the flag so later records skip the call.
				boolean addEnabled = false;

				boolean modifyEnabled = false;

				boolean deleteEnabled = false;

				SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

				for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
					// Add
					if (deltaRecordSet.getState(i) == 1 && !addEnabled) {
						boolean flag = sysUserPaHome.validate(null, "SALARY_ITEM_ADD", Global.UNKNOWN_ID,
								messageHolder);

						if (flag) {
							addEnabled = true;
						} else {
							// A refusal throws the message validate left in messageHolder, so
							// nothing is saved and the catch requests rollback.
							throw new Exception(messageHolder.value);
						}
					}

					// Modify
					if (deltaRecordSet.getState(i) == 2 && !modifyEnabled) {
						boolean flag = sysUserPaHome.validate(null, "SALARY_ITEM_MODIFY", Global.UNKNOWN_ID,
								messageHolder);

						if (flag) {
							modifyEnabled = true;
						} else {
							throw new Exception(messageHolder.value);
						}
					}

					// Delete
					if (deltaRecordSet.getState(i) == 3 && !deleteEnabled) {
						boolean flag = sysUserPaHome.validate(null, "SALARY_ITEM_DELETE", Global.UNKNOWN_ID,
								messageHolder);

						if (flag) {
							deleteEnabled = true;
						} else {
							throw new Exception(messageHolder.value);
						}
					}

					// Determine to exit the loop
					if (addEnabled && modifyEnabled && deleteEnabled) {
						// With all three granted, the remaining records need no checks; for states
						// 1, 1, 2, 3, 2, validate runs three times and the loop ends after the
						// fourth record.
						break;
					}
				}

				// 2. Persist data.
				ResolveHelper helper = new ResolveHelper();
				helper.db = TxUnit.getConnection();
				helper.table = "SAL_ITEM";
				helper.option = 1;

				// 2.1 Assign new ID
				SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

				// Inserted rows get a SAL_ITEM_ID from SysRefNumberHome, keyed by "SAL_ITEM_ID"
				// and the session unit, and DELETED "F" before save, so the insert carries both.
				for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
					if (deltaRecordSet.getState(i) == 1) {
						BigDecimal salItemId = (BigDecimal) sysRefNumberHome.fetch("SAL_ITEM_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), 1);
						deltaRecordSet.getNewRecord(i).getField("SAL_ITEM_ID").setNumber(salItemId);
						deltaRecordSet.getNewRecord(i).getField("DELETED").setString("F");
					}
				}

				// 2.2 Set foreign keys
				HashMap foreignKeyValues = new HashMap();
				// UNIT_ID is handed to the helper from the session, so saved rows take the current
				// unit rather than a value from the client.
				foreignKeyValues.put("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				helper.foreignKeyValues = foreignKeyValues;

				// 2.3 Set deleted field
				HashMap deletedMarks = new HashMap();
				// DELETED "T" is given to the helper as its deleted mark, matching the "F" filter
				// that get and list apply.
				deletedMarks.put("DELETED", "T");
				helper.deletedMarks = deletedMarks;

				// 2.4 Save entity.
				helper.save((DeltaRecordSet) deltaData);

				// After the save, the delta state is copied into a new DeltaRecordSet returned
				// through resultHolder; a null resultHolder fails here, after saving, and the
				// transaction is rolled back.
				DeltaRecordSet undoDrs = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, undoDrs);

				resultHolder.value = undoDrs;

				SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);

				// Only deletions are audited, passing OWNER_CODE and the item number from the
				// record; an audit failure still reaches the catch and rolls back the save.
				for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
					// Audit delete
					if (deltaRecordSet.getState(i) == 3) {
						sysAuditHome.audit(null, "SALARY_ITEM_DELETE",
								new Object[] {
										WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
										deltaRecordSet.getNewRecord(i).getField("SAL_ITEM_NUM").getString(), });
					}
				}

				return true;

			} catch (Exception e) {
				ExceptionFormat.format(e, messageHolder);

				// Rollback covers permission refusals as well as failures after rows have already
				// been written.
				TxUnit.setRollback();

				return false;
			}
		}
	}

}
