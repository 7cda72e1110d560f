/*
 * Lists WAREH_BST_TX transactions for the session's owner, restricted by the
 * WAREHOUSE_BST_TRANSACTION_VIEW permission. The list method builds an owner filter and asks
 * SysUserPaHome which warehouses the user may see. A warehouse IN list is added unless the user is
 * a power user. ProvideHelper.composeSql then builds the statement, OWNER_ID is bound, and the
 * rows are loaded into the caller's record set.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.WarehouseBstTransactionHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 仓库箱交易查询的waiter
 */
public class WarehouseBstTransactionWaiter implements
		WarehouseBstTransactionHome {

	/**
	 * This is the narrowest of the transaction queries: no product joins, just BOX_CODE and
	 * quantities from the transaction row. Its document unit is aliased C. The OWNER_ID filter
	 * applied to Z drops rows whose warehouse has no owner match.
	 */
	private static final String WAREH_BST_TX_SQL = ""
			+ "SELECT A.WAREH_ID, Z.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME"
			+ ", A.WAREH_BST_TX_ID, A.FSCL_DATE, A.TX_TIME, $DATEVALUE$(A.TX_TIME) AS TX_DATE"
			+ ", A.BOX_CODE, A.TX_QTY, A.STK_ON_HAND, A.DOC_TYPE, A.DOC_UNIT_ID"
			+ ", C.UNIT_CODE AS DOC_UNIT_CODE, C.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM"
			+ " FROM ((((WAREH_BST_TX A"
			+ " LEFT OUTER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (D.WAREH_ID = Z.UNIT_ID AND D.OWNER_ID = Z.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT C ON (A.DOC_UNIT_ID = C.UNIT_ID))";

	/**
	 * 仓库箱交易查询方法
	 */
	@Override
	public boolean list(Object ctx, VariantHolder<Object> data,
			VariantHolder<String> msg) throws RemoteException {
		// Every failure ends in the catch, which converts the exception into msg and returns false
		// instead of throwing. That includes the exception raised for a refused permission check
		// and a data.value that is not a RecordSet.
		try {
			// 用于存储结果的记录集
			RecordSet rs = (RecordSet) data.value;

			// Maps each output alias to its SQL expression, with TX_DATE computed from TX_TIME.
			// The map is passed to composeSql with ctx, so it should list the same columns as
			// WAREH_BST_TX_SQL.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("WAREH_ID", "A.WAREH_ID");
			fieldMap.put("WAREH_NUM", "Z.UNIT_NUM");
			fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMap.put("WAREH_BST_TX_ID", "A.WAREH_BST_TX_ID");
			fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldMap.put("TX_TIME", "A.TX_TIME");
			fieldMap.put("TX_DATE", "$DATEVALUE$(A.TX_TIME)");
			fieldMap.put("BOX_CODE", "A.BOX_CODE");
			fieldMap.put("TX_QTY", "A.TX_QTY");
			fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
			fieldMap.put("DOC_UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("DOC_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The filter always starts with the named owner parameter, which is bound after
			// composeSql builds the SQL.
			StringBuffer filterBuffer = new StringBuffer(
					"Z.OWNER_ID = :OWNER_ID");
			VariantHolder<Boolean> isPowerUser = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> unitIds = new VariantHolder<BigDecimal[]>();

			// 检查用户权限
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine fills isPowerUser and unitIds. On a false return msg holds the reason, which
			// is rethrown to reach the catch.
			if (!sysUserPa.examine(null, "WAREHOUSE_BST_TRANSACTION_VIEW",
					isPowerUser, unitIds, msg)) {
				throw new Exception(msg.value);
			}
			// Users who are not power users get an IN list of their permitted warehouse IDs
			// appended with AND. IDs 5 and 9 yield Z.OWNER_ID = :OWNER_ID AND (A.WAREH_ID IN
			// (5,9)).
			if (!isPowerUser.value) {
				BigDecimal[] unitIdsArray = unitIds.value;
				if (filterBuffer.length() > 0) {
					filterBuffer.append(" AND ");
				}
				filterBuffer.append("(A.WAREH_ID IN (");
				for (int i = 0; i < unitIdsArray.length; i++) {
					if (i > 0) {
						filterBuffer.append(",");
					}
					filterBuffer.append(unitIdsArray[i]);
				}
				filterBuffer.append("))");
			}

			// Produces the statement SQL from the base query, filter and ctx, with WAREH_BST_TX_ID
			// as the column argument.
			ProvideHelper.composeSql(stmt, WAREH_BST_TX_SQL,
					filterBuffer.toString(), "", "", "WAREH_BST_TX_ID", ctx,
					fieldMap);
			// OWNER_ID is taken from the session context topic and cast to BigDecimal. A wrong
			// type throws, and the method returns false.
			stmt.setBigDecimal(
					"OWNER_ID",
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));
			// 执行查询并将结果填入记录集
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			return false;
		}

	}

}
