/*
 * Checks that a unit's general ledger is consistent, for the unit taken from the session's
 * OWNER_ID. validateDcBalance sums all debit and credit balances in GEN_LEDG_I and fails when the
 * totals differ. validateGsBalance gets the waiter for listGsDifference through WaiterFactory and
 * fails if it returns any account whose general balance disagrees with its subsidiary ledger
 * totals. Every method first calls AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER").
 * Failures are written as formatted text into the message holder and the method returns false
 * instead of throwing.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.initialization.homeintf.LedgerCheckHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

public class LedgerCheckWaiter implements LedgerCheckHome {

	/**
	 * The texts MSG_DC_UNBALANCE and MSG_GS_UNBALANCE come from the Res bundle in this class's
	 * package.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(LedgerCheckWaiter.class.getPackage().getName() + ".Res");

	public boolean validateDcBalance(VariantHolder<String> message) {
		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT SUM(A.DB_BAL) AS DB_BAL, SUM(A.CR_BAL) AS CR_BAL FROM GEN_LEDG_I A WHERE UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().
					getTopic("OWNER_ID"));
			ResultSet resultSet = statement.executeQuery();
			boolean dcBalance = true;
			if (resultSet.next()) {
				BigDecimal dbBal = resultSet.getBigDecimal("DB_BAL");
				// SUM gives NULL when the unit has no ledger rows, so both sides become zero and
				// an empty ledger counts as balanced; if no row comes back at all, dcBalance also
				// stays true.
				if (dbBal == null){
					dbBal = BigDecimal.ZERO;
				}
				BigDecimal crBal = resultSet.getBigDecimal("CR_BAL");
				if (crBal == null){
					crBal = BigDecimal.ZERO;
				}
				// compareTo ignores scale, so totals of 100.00 and 100.0 count as equal, where
				// equals would report them as different.
				dcBalance = dbBal.compareTo(crBal) == 0;
			}
			resultSet.close();
			statement.close();
			if (!dcBalance) {
				// The imbalance is thrown so the catch block formats it into message, the same way
				// as any other failure.
				throw new Exception(messages.getString("MSG_DC_UNBALANCE"));
			}
			return true;
		} catch (Exception e) {
			message.value = ExceptionFormat.format(e);
			return false;
		}
	}

	public boolean validateGsBalance(VariantHolder<String> holder) {
		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			LedgerCheckHome ledgerCheckHome = WaiterFactory.getWaiter(LedgerCheckHome.class);
			// listGsDifference casts result.value to RecordSet, so the holder must hold an empty
			// RecordSet before the call.
			VariantHolder result = new VariantHolder();
			result.value = new RecordSet();
			// The same holder carries the callee's error text, which is then rethrown and
			// formatted again into holder.
			if (!ledgerCheckHome.listGsDifference(null, result, holder)) {
				throw new Exception(holder.value);
			}
			// Any returned row is an account whose balances differ, so a single row is enough to
			// fail.
			if (((RecordSet) result.value).recordCount() > 0) {
				throw new Exception(messages.getString("MSG_GS_UNBALANCE"));
			}
			return true;
		} catch (Exception e) {
			holder.value = ExceptionFormat.format(e);			
			return false;
		}
	}

	/**
	 * Fills result.value, which must already be a RecordSet, with one row per account and type
	 * whose general ledger balance disagrees with its subsidiary totals. It also requires the
	 * LEDGER_CHECK permission.
	 */
	public boolean listGsDifference(Object condition,
			VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "LEDGER_CHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			
			// This map goes to composeSql together with condition, pairing field names with the
			// qualified columns of the query.
			HashMap fieldMap = new HashMap();
			fieldMap.put("AC_ID", "A.AC_ID");
			fieldMap.put("AC_NUM", "B.AC_NUM");
			fieldMap.put("AC_NAME", "B.AC_NAME");
			fieldMap.put("AC_TYPE", "A.AC_TYPE");
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
					getTopic("OWNER_ID");
			// The first UNION branch keeps general ledger accounts whose debit or credit differs
			// from the summed subsidiary rows, counting a missing subsidiary sum as 0 (general DB
			// 500 against subsidiary 450 gives GEN_DB_BAL 500, SUB_DB_BAL 450). The second branch
			// keeps non-zero subsidiary sums that have no general row, so their GEN columns are
			// null. Each subquery takes the unit through its own parameter name.
			String sql = "SELECT A.AC_ID, B.AC_NUM, B.AC_NAME, A.AC_TYPE, A.GEN_DB_BAL, A.SUB_DB_BAL, A.GEN_CR_BAL, A.SUB_CR_BAL "
					+ "FROM (SELECT A.AC_ID, A.AC_TYPE, A.DB_BAL AS GEN_DB_BAL, B.DB_BAL AS SUB_DB_BAL, A.CR_BAL AS GEN_CR_BAL, B.CR_BAL AS SUB_CR_BAL "
					+ "FROM (SELECT A.AC_ID, B.AC_TYPE, A.DB_BAL, A.CR_BAL FROM GEN_LEDG_I A INNER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID) "
					+ "WHERE A.UNIT_ID = :UNIT_ID_1) A LEFT OUTER JOIN (SELECT A.AC_ID, B.AC_TYPE, SUM(A.DB_BAL) AS DB_BAL, SUM(A.CR_BAL) AS CR_BAL FROM SUB_LEDG_I A "
					+ "INNER JOIN AC_ITEM B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ITEM_ID = B.AC_ITEM_ID) WHERE A.UNIT_ID = :UNIT_ID_2 GROUP BY A.AC_ID, B.AC_TYPE) B "
					+ "ON (A.AC_ID = B.AC_ID AND A.AC_TYPE = B.AC_TYPE) "
					+ "WHERE A.DB_BAL <> $IIF$(B.DB_BAL IS NULL, 0, B.DB_BAL) OR A.CR_BAL <> $IIF$(B.CR_BAL IS NULL, 0, B.CR_BAL) "
					+ "UNION ALL "
					+ "SELECT A.AC_ID, A.AC_TYPE, B.DB_BAL AS GEN_DB_BAL, A.DB_BAL AS SUB_DB_BAL, B.CR_BAL AS GEN_CR_BAL, A.CR_BAL AS SUB_CR_BAL "
					+ "FROM (SELECT A.AC_ID, B.AC_TYPE, SUM(A.DB_BAL) AS DB_BAL, SUM(A.CR_BAL) AS CR_BAL FROM SUB_LEDG_I A INNER JOIN AC_ITEM B ON (A.UNIT_ID = B.UNIT_ID "
					+ "AND A.AC_ITEM_ID = B.AC_ITEM_ID) WHERE A.UNIT_ID = :UNIT_ID_3 GROUP BY A.AC_ID, B.AC_TYPE) A "
					+ "LEFT OUTER JOIN (SELECT A.AC_ID, B.AC_TYPE, A.DB_BAL, A.CR_BAL FROM GEN_LEDG_I A INNER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID) "
					+ "WHERE A.UNIT_ID = :UNIT_ID_4) B ON (A.AC_ID = B.AC_ID AND A.AC_TYPE = B.AC_TYPE) WHERE (A.DB_BAL <> 0 AND B.AC_ID IS NULL) OR (A.CR_BAL <> 0 AND B.AC_ID IS NULL)) A "
					+ "INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID) ";
			ProvideHelper.composeSql(statement, sql, "", "", "", "B.AC_NUM, A.AC_TYPE", condition, fieldMap);
			// Parameters are bound after composeSql, which receives the statement and the SQL
			// text. Rows are sorted by account number and then account type.
			statement.setBigDecimal("UNIT_ID_1", unitId);
			statement.setBigDecimal("UNIT_ID_2", unitId);
			statement.setBigDecimal("UNIT_ID_3", unitId);
			statement.setBigDecimal("UNIT_ID_4", unitId);
			ResultSet resultSet = statement.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, (RecordSet) result.value);
			statement.close();
			return true;
		} catch (Exception e) {
			// This overload of format writes the text straight into the message holder.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
