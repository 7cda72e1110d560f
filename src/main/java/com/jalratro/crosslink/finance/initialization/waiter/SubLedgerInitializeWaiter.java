/*
 * Serves initial sub-ledger balances, one row per account and accounting item, read from
 * SUB_LEDG_I and joined to the item and account numbers and names. getStructure returns an empty
 * record set that carries only the columns, get looks up one account's rows within a unit, list
 * returns the rows filtered for the session's OWNER_ID, and flush writes client edits back. list
 * and flush both require the FINANCE.GENERAL-LEDGER feature and the SUB_LEDGER_INITIALIZE
 * permission, and flush also requires the account book to be opening.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.SubLedgerInitializeHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SubLedgerInitializeWaiter implements SubLedgerInitializeHome {
	/**
	 * Shared SELECT with no WHERE clause, so each caller appends its own filter. C supplies the
	 * item number and name by matching both UNIT_ID and AC_ITEM_ID, while B supplies the account
	 * number and name by AC_ID alone.
	 */
	private static final String subLedgerSql = "SELECT" +
		" A.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME," +
		" A.AC_ID, B.AC_NUM, B.AC_NAME, A.DB_BAL, A.CR_BAL" +
		" FROM" +
		" ((SUB_LEDG_I A "+
		" INNER JOIN AC_ITEM C ON (A.UNIT_ID = C.UNIT_ID AND A.AC_ITEM_ID = C.AC_ITEM_ID))" +
		" INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID)) ";

	public SubLedgerInitializeWaiter() {
	}

	public boolean stop(VariantHolder<String> message) {
		return true;
	}

	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {

		try {
			RecordSet rs = null;
			// Reuses a record set the caller passed in, otherwise creates one; either way the
			// caller reads it back from result.value.
			if (result.value == null)
				result.value = new TransientRecordSet();
			rs = (RecordSet)result.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement nps = new NamedStatement(conn);
			// The always-false condition returns no rows, so loading the result copies only the
			// column layout into rs.
			nps.prepare(subLedgerSql + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(nps.executeQuery(), rs);

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	public boolean get(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {

		try {
			// criteria must be an Object[] holding the unit id at index 0 and the account id at
			// index 1; anything else fails the cast and is rethrown below.
			BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
			BigDecimal acId = (BigDecimal) ((Object[]) criteria)[1];

			// A null result means the caller only wants to know whether a matching row exists, so
			// no record set is built.
			if (result != null && result.value == null)
				result.value = new TransientRecordSet();

			RecordSet rs = null;
			if (result != null)
				rs = (RecordSet)result.value;

			Connection conn = TxUnit.getConnection();
			NamedStatement nps = new NamedStatement(conn);
			nps.prepare(subLedgerSql +
					" WHERE A.AC_ID = :AC_ID AND A.UNIT_ID = :UNIT_ID");
			nps.setBigDecimal("AC_ID", acId);
			nps.setBigDecimal("UNIT_ID", unitId);

			ResultSet resultSet = nps.executeQuery();

			boolean flag = false;
			// With a record set, success means at least one row was loaded; without one, only the
			// first row is probed.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(resultSet, rs);
				flag = rs.recordCount() > 0;
			} else {
				flag = resultSet.next() ? true : false;
			}

			if (!flag) {
				message.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SUB_LEDG_I"), acId);
			}

			return flag;

		} catch (Exception e) {
			// Unlike the other methods, get reports failure by throwing rather than by returning
			// false.
			throw new RemoteException(ExceptionFormat.format(e));
		}

	}

	public boolean list(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {

		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

            // The session's OWNER_ID serves both for the permission check and, below, as the value
            // bound to :UNIT_ID.
            BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // 检查操作员权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "SUB_LEDGER_INITIALIZE", opr_id, message))
				throw new Exception(message.value);

			// 构建字段映射
			HashMap<String, String> columnNameToFieldMap = new HashMap<String, String>(); // 字段名为键，"表名.字段"为值
			// UNIT_ID maps to A.UNIT_ID, which the select list itself does not return.
			columnNameToFieldMap.put("UNIT_ID", "A.UNIT_ID");
			columnNameToFieldMap.put("AC_ITEM_ID", "A.AC_ITEM_ID");
			columnNameToFieldMap.put("AC_ITEM_NUM", "C.AC_ITEM_NUM");
			columnNameToFieldMap.put("AC_ITEM_NAME", "C.AC_ITEM_NAME");
			columnNameToFieldMap.put("AC_ID", "A.AC_ID");
			columnNameToFieldMap.put("AC_NUM", "B.AC_NUM");
			columnNameToFieldMap.put("AC_NAME", "B.AC_NAME");
			columnNameToFieldMap.put("DB_BAL", "A.DB_BAL");
			columnNameToFieldMap.put("CR_BAL", "A.CR_BAL");

			// result.value must already hold a RecordSet; unlike get and getStructure, list
			// creates none.
			RecordSet list = (RecordSet)result.value;

			// composeSql receives the base query, the fixed unit filter, the ordering by account
			// number then item number, and the caller's criteria together with the map above.
			NamedStatement sqlStatement = new NamedStatement(TxUnit.getConnection());

			// 构建查询语句
			ProvideHelper.composeSql(sqlStatement, subLedgerSql,
					"A.UNIT_ID = :UNIT_ID", "", "", "B.AC_NUM, C.AC_ITEM_NUM",
					criteria, columnNameToFieldMap);

			// 设置查询参数
			sqlStatement.setBigDecimal("UNIT_ID", opr_id);

			// 执行查询
			ResultSet rs = sqlStatement.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, list);

			sqlStatement.close();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

	}

	public boolean finish(VariantHolder<String> message) {
		return true;
	}

	public boolean flush(Object delta, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {

		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			DeltaRecordSet data = (DeltaRecordSet)delta;

			BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "SUB_LEDGER_INITIALIZE", opr_id, message)) {
				throw new Exception(message.value);
			}

			AccountBookReadmeHome readmeHome = WaiterFactory
					.getWaiter(AccountBookReadmeHome.class);

			// Balances are saved only while the account book reports it is opening; otherwise the
			// reason it put in message is raised.
			if (!readmeHome.isOpening(message)) {
				throw new IllogicException(message.value);
			}

			// ResolveHelper writes the delta into SUB_LEDG_I on the current transaction's
			// connection, with UNIT_ID supplied as a foreign-key value from the session's
			// OWNER_ID.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SUB_LEDG_I";
			resolveHelper.foreignKeyValues = new HashMap<String, Object>();
			resolveHelper.foreignKeyValues.put("UNIT_ID", opr_id);
			resolveHelper.option = 1;

			resolveHelper.save(data);

			// The saved delta is copied into a new DeltaRecordSet, which the caller receives in
			// result.value.
			DeltaRecordSet cd = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(data, cd);
			result.value = cd;

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Any failure, including a refused permission or opening check, marks the transaction
			// for rollback before false is returned.
			TxUnit.setRollback();

			return false;
		}

	}

}
