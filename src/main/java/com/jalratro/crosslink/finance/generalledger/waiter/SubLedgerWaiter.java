/*
 * Reads sub-ledger balances per account and account item through one shared query. The query joins
 * AB_PF, ACCOUNT, AC_USG and AC_ITEM, then left-joins SUB_LEDG, so items with no balance row still
 * appear with null balance columns. list checks the general-ledger feature and the user's
 * SUB_LEDGER validation, keeps only rows of the session's owner unit plus the caller's parameter,
 * and reports failure through message. get fetches one row by key and throws RemoteException on
 * errors instead.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.SubLedgerHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SubLedgerWaiter implements SubLedgerHome {

	/**
	 * The select list has fifteen columns, and the keys of accessOfFields in list name the same
	 * fifteen columns.
	 */
	private static final String SUB_LEDGER_SQL = "SELECT A.UNIT_ID, A.AB_TYPE, A.AC_ID, A.AC_NUM, A.AC_NAME, "
			+ "B.AC_TYPE, C.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME, D.INIT_DB_BAL, D.INIT_CR_BAL, D.DB_VAL, "
			+ "D.CR_VAL, D.FNL_DB_BAL, D.FNL_CR_BAL FROM "
			+ "$@ACCESS@"
			+ "("
			+ "($(SELECT A.UNIT_ID, A.AB_TYPE, B.AC_ID, B.AC_NUM, B.AC_NAME "
			+ "FROM AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)) "
			+ "A INNER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)"
			+ "$@ACCESS@"
			+ ")"
			+ "$ "
			+ "INNER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_TYPE = C.AC_TYPE)"
			+ "$@ACCESS@"
			+ ")"
			+ "$ "
			+ "LEFT OUTER JOIN SUB_LEDG D ON (C.UNIT_ID = D.UNIT_ID AND C.AC_ITEM_ID = D.AC_ITEM_ID AND A.AC_ID = D.AC_ID)";

	@SuppressWarnings("unchecked")
	public boolean list(Object parameter, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			// On refusal, validation fills message; throwing it sends control to the catch, which
			// formats that same holder and returns false.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
							"SUB_LEDGER", Global.UNKNOWN_ID,
							message)) {
				throw new Exception(message.value);
			}

			// Maps each result column name to its table-qualified column, using the aliases A to D
			// from SUB_LEDGER_SQL; the map goes to composeSql alongside parameter.
			HashMap accessOfFields = new HashMap();
			accessOfFields.put("UNIT_ID", "A.UNIT_ID");
			accessOfFields.put("AB_TYPE", "A.AB_TYPE");
			accessOfFields.put("AC_ID", "A.AC_ID");
			accessOfFields.put("AC_NUM", "A.AC_NUM");
			accessOfFields.put("AC_NAME", "A.AC_NAME");
			accessOfFields.put("AC_TYPE", "B.AC_TYPE");
			accessOfFields.put("AC_ITEM_ID", "C.AC_ITEM_ID");
			accessOfFields.put("AC_ITEM_NUM", "C.AC_ITEM_NUM");
			accessOfFields.put("AC_ITEM_NAME", "C.AC_ITEM_NAME");
			accessOfFields.put("INIT_DB_BAL", "D.INIT_DB_BAL");
			accessOfFields.put("INIT_CR_BAL", "D.INIT_CR_BAL");
			accessOfFields.put("DB_VAL", "D.DB_VAL");
			accessOfFields.put("CR_VAL", "D.CR_VAL");
			accessOfFields.put("FNL_DB_BAL", "D.FNL_DB_BAL");
			accessOfFields.put("FNL_CR_BAL", "D.FNL_CR_BAL");

			// The caller must already supply a record set in recordSet.value; unlike get, this
			// method creates none.
			RecordSet outRS = (RecordSet) recordSet.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement statm = new NamedStatement(conn);
			// Fixed filter on the owner unit, with ordering by account number then item number.
			ProvideHelper.composeSql(statm, SUB_LEDGER_SQL,
					"A.UNIT_ID = :UNIT_ID", "", "",
					"A.AC_NUM, C.AC_ITEM_NUM", parameter,
					accessOfFields);
			// The unit is bound from the session context's OWNER_ID topic, not from parameter.
			statm.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			ResultSet firstRS = statm.executeQuery();
			RecordSetHelper.loadFromResultSet(firstRS, outRS);
			statm.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean get(Object recordKey, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			// recordKey is ordered unit, account item, account. For example, {1, 20, 300} binds
			// UNIT_ID 1, AC_ITEM_ID 20 and AC_ID 300.
			BigDecimal unitId = (BigDecimal) ((Object[]) recordKey)[0];
			BigDecimal acItemId = (BigDecimal) ((Object[]) recordKey)[1];
			BigDecimal acId = (BigDecimal) ((Object[]) recordKey)[2];
			boolean rtnValue;
			ResultSet resultSet;
			// A holder with no value gets a new TransientRecordSet; a null holder means nothing is
			// loaded and only existence is tested.
			if ((recordSet != null) && (recordSet.value == null)) {
				recordSet.value = new TransientRecordSet();
			}
			RecordSet outRS = (recordSet != null) ? (RecordSet) recordSet.value
					: null;
			Connection conn = TxUnit.getConnection();
			NamedStatement statm = new NamedStatement(conn);
			statm.prepare(SUB_LEDGER_SQL
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.AC_ID = :AC_ID"
					+ " AND C.AC_ITEM_ID = :AC_ITEM_ID");
			statm.setBigDecimal("UNIT_ID", unitId);
			statm.setBigDecimal("AC_ID", acId);
			statm.setBigDecimal("AC_ITEM_ID", acItemId);
			resultSet = statm.executeQuery();
			if (outRS != null) {
				RecordSetHelper.loadFromResultSet(resultSet, outRS);
				rtnValue = outRS.recordCount() > 0;
			} else {
				// Existence check only: next() is true when at least one row matched.
				rtnValue = resultSet.next();
			}
			statm.close();
			// When nothing is found, message gets the SUB_LEDG caption and the item id, and false
			// is returned without throwing.
			if (rtnValue == false) {
				message.value = MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), new Object[] {
								DataModel.getDefault().getCaption(
										"SUB_LEDG"), acItemId });
			}
			return rtnValue;
		} catch (Exception e) {
			// Unlike list, failures propagate as RemoteException rather than as a false return.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

}
