/*
 * Serves the COST_GRP table through the CostGroupHome calls: getStructure returns only the column
 * layout, get reads one row by unit and group id, list reads the rows of the session owner's unit,
 * and flush writes a DeltaRecordSet back. All four run a NamedStatement on TxUnit's current
 * connection. Wherever the caller gives no unit, the session context's OWNER_ID topic supplies it.
 * flush checks each kind of change through SysUserPaHome before any write, stamps owner and key
 * fields onto the delta, then hands it to a ResolveHelper whose listener can refuse deletes.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CostGroupHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CostGroupWaiter implements CostGroupHome {
	/**
	 * getStructure and get append their own WHERE clause to this base, so it must not carry one
	 * itself.
	 */
	private static final String costGroupQuery = "SELECT UNIT_ID, COST_GRP_ID, COST_GRP_NAME FROM COST_GRP";	
	/**
	 * The bundle is named after this class's package plus ".Res" and supplies the text used when a
	 * delete is refused.
	 */
	private static final ResourceBundle messageBundle =
		ResourceBundle.getBundle((CostGroupWaiter.class.getPackage()
				.getName())
				+ ".Res");

	/**
	 * @see com.jalratro.crosslink.finance.document.homeintf.CostGroupHome#getStructure(VariantHolder, VariantHolder)
	 */
	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// A record set the caller already put in result is reused; otherwise a new one is
			// created and handed back through result.
			if (result.value == null)
				result.value = new TransientRecordSet();

			RecordSet structure = (RecordSet) result.value;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// The always-false condition 1 = 2 returns no rows, so loading the result gives the
			// record set the query's columns and nothing else.
			st
					.prepare(costGroupQuery + " WHERE" + " 1 = 2");

			RecordSetHelper.loadFromResultSet(st.executeQuery(), structure);

			st.close();

			return true;
		} catch (Exception e) {
			// Failures are reported through message and a false return instead of an exception.
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * @see com.jalratro.crosslink.finance.document.homeintf.CostGroupHome#get(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean get(Object keys, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// keys must be an Object[] with UNIT_ID at index 0 and COST_GRP_ID at index 1; any
			// other shape fails the cast and ends as a RemoteException.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) keys)[0];
			BigDecimal COST_GRP_ID = (BigDecimal) ((Object[]) keys)[1];
			boolean found = false;

			if (null != result && null==result.value)
				result.value = new TransientRecordSet();

			// A null result holder means the caller only wants to know whether the row exists.
			RecordSet recordSet = null == result ? null
					: (RecordSet) result.value;

			// A null unit falls back to the session's OWNER_ID topic, so keys {null, 5} looks up
			// group 5 in the current owner's unit.
			if (null == UNIT_ID) {
				UNIT_ID = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");
			}

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			st.prepare(costGroupQuery + " WHERE" + " UNIT_ID = :UNIT_ID"
					+ " AND COST_GRP_ID = :COST_GRP_ID");
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setBigDecimal("COST_GRP_ID", COST_GRP_ID);

			ResultSet rst = st.executeQuery();

			if (null != recordSet) {
				RecordSetHelper.loadFromResultSet(rst, recordSet);

				found = recordSet.recordCount() > 0;
			} else {
				// With no record set to fill, existence is just whether the cursor has a first
				// row.
				found = rst.next();

				rst.close();
			}

			// A missing row is not an error: message gets the unknown-object sentence with the
			// COST_GRP_ID caption and the id, and false is returned, so message must be non-null
			// here.
			if (!found)
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("COST_GRP.COST_GRP_ID"),
						COST_GRP_ID);

			st.close();

			return found;
		} catch (Exception e) {
			// Unlike the other methods, get turns any failure into a RemoteException instead of
			// returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * @see com.jalratro.crosslink.finance.document.homeintf.CostGroupHome#list(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean list(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) result.value;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// composeSql builds the statement from the base query, the fixed UNIT_ID filter and
			// the caller's criteria; UNIT_ID is then bound from the session.
			ProvideHelper.composeSql(st, costGroupQuery, "UNIT_ID = :UNIT_ID",
					"", "", "COST_GRP_ID", criteria, null);

			st.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));

			// The final argument is -1 when FINANCE.MULTI-COST-GROUP is enabled and 1 otherwise,
			// so that attribute alone changes how the rows are loaded.
			RecordSetHelper.loadFromResultSet(st.executeQuery(), recordSet,
					null, null,
					AttributeJudger.isEnabled("FINANCE.MULTI-COST-GROUP") ? -1
							: 1);

			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * @see com.jalratro.crosslink.finance.document.homeintf.CostGroupHome#flush(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean flush(Object changes, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		DeltaRecordSet delta = (DeltaRecordSet) changes;

		try {
			SysUserPaHome paHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Each flag records that one kind of change has passed its permission check, so
			// validate runs at most three times per flush whatever the record count.
			boolean CostGrpAddValidated = false, CostGrpModValidated = false, CostGrpDelValidated = false;

			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 1) {
					if (CostGrpAddValidated == false) {

						if (!paHome.validate(null, "COST_GROUP_ADD",
								Global.UNKNOWN_ID, message)) {
							// A refused permission aborts before anything is written; the outer
							// catch reports message and rolls back.
							throw new Exception(message.value);
						} else
							CostGrpAddValidated = true;
					}
				} else if (delta.getState(i) == 2) {
					if (CostGrpModValidated == false) {

						if (!paHome.validate(null, "COST_GROUP_MODIFY",
								Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						} else {
							CostGrpModValidated = true;
						}
					}
					// Copying the old COST_GRP_ID into the new record keeps the key unchanged, so
					// an edit can never move a row to another group id.
					delta.getNewRecord(i).getField("COST_GRP_ID").setNumber(
							delta.getOldRecord(i).getField("COST_GRP_ID")
									.getNumber());
				} else if (delta.getState(i) == 3) {
					if (CostGrpDelValidated == false) {
						if (!paHome.validate(null, "COST_GROUP_DELETE",
								Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						} else
							CostGrpDelValidated = true;
					}
				}
				// The loop stops early once all three kinds are cleared; with states 1, 1, 2 it
				// validates ADD at index 0 and MODIFY at index 2, then runs to the end because no
				// delete appears.
				if (CostGrpAddValidated && CostGrpModValidated
						&& CostGrpDelValidated)
					break;
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "COST_GRP";
			rh.option = 1;
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			// New rows are always put in the session owner's unit, overwriting any UNIT_ID the
			// client sent.
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 1) {

					delta.getNewRecord(i).getField("UNIT_ID").setNumber(ownerId);
				}
			}
					
			
			rh.listener = new ResolveAdapter() {
				/*
				 * 当成本组正在使用时，不能删除该成本组
				 * 
				 */
				@Override
				public boolean beforeDelete(final Record record)
						throws DataException {
					try {
						// The group whose id equals Global.GLOBAL_ID is refused outright, before
						// the warehouse lookup.
						if (record.getField("COST_GRP_ID").getNumber()
								.compareTo(Global.GLOBAL_ID) == 0)
							throw new DataException(
									messageBundle
											.getString("MSG_ACTIVE_COST_GROUP_CAN_NOT_BE_DELETED"));

						NamedStatement st = new NamedStatement(TxUnit
								.getConnection());
						st
								.prepare("SELECT WAREH_ID FROM WAREH WHERE COST_GRP_ID = :COST_GRP_ID AND FSCL_UNIT_ID = :FSCL_UNIT_ID");
						st.setBigDecimal("FSCL_UNIT_ID", record.getField(
								"UNIT_ID").getNumber());
						st.setBigDecimal("COST_GRP_ID", record.getField(
								"COST_GRP_ID").getNumber());
						// Any WAREH row in the same fiscal unit that uses this group blocks the
						// delete with the same message.
						if (st.executeQuery().next())
							throw new DataException(
									messageBundle
											.getString("MSG_ACTIVE_COST_GROUP_CAN_NOT_BE_DELETED"));
						if (st != null)
							st.close();
					} catch (Exception ex) {
						// Every failure, including the refusals above, is rethrown as a
						// DataException that carries only the message text.
						throw new DataException(ex.getMessage());
					}

					return false;
				}
			};
			rh.save(delta);

			// The saved delta is copied into a fresh DeltaRecordSet returned through result, so
			// the caller gets back the records as changed here, including the stamped UNIT_ID and
			// COST_GRP_ID.
			DeltaRecordSet deltaResult = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(delta, deltaResult);

			result.value = deltaResult;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Any failure, whether a permission refusal or a database error, marks the whole
			// transaction for rollback.
			TxUnit.setRollback();

			return false;
		}
	}

}
