/*
 * Lists WAREH_AST_TX transactions for the session's owner into a record set supplied by the
 * caller. The single list method checks the WAREHOUSE_AST_TRANSACTION_VIEW permission through
 * SysUserPaHome. It then combines an owner filter with an optional warehouse restriction for users
 * who are not power users. ProvideHelper.composeSql builds the statement from the base query, the
 * filter and ctx, and only then is OWNER_ID bound and the query run.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.WarehouseAstTransactionHome;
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

public class WarehouseAstTransactionWaiter implements
		WarehouseAstTransactionHome {
	/**
	 * Product columns come straight from PROD_CLS through A.PROD_CLS_ID, with no PRODUCT join.
	 * COLOR_ID, EDITION and EGN_STR are read from the transaction row itself. An extra left join
	 * to SAT supplies SAT_NUM, which is null when SAT_ID has no match.
	 */
	private static final String WAREH_AST_TX_SQL = ""
			+ "SELECT A.WAREH_ID, Z.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME"
			+ ", A.WAREH_AST_TX_ID, A.FSCL_DATE, A.TX_TIME, $DATEVALUE$(A.TX_TIME) AS TX_DATE"
			+ ", A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID,E.SAT_NUM"
			+ ", A.UNIT_QTY, A.TX_QTY, A.STK_ON_HAND, A.DOC_TYPE, A.DOC_UNIT_ID"
			+ ", D.UNIT_CODE AS DOC_UNIT_CODE, D.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM"
			+ " FROM ((((((WAREH_AST_TX A"
			+ " LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (F.WAREH_ID = Z.UNIT_ID AND F.OWNER_ID = Z.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.DOC_UNIT_ID = D.UNIT_ID))"
			+ " LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID))";

	/**
	 * Fills the caller's record set and returns true. Any exception, including a failed permission
	 * check, is formatted into msg and turned into a false return.
	 */
	@Override
	public boolean list(Object ctx, VariantHolder<Object> data,
			VariantHolder<String> msg) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) data.value;
			// Keys are the result aliases and values the expressions they stand for, including the
			// computed TX_DATE. Entries should stay in step with WAREH_AST_TX_SQL because the map
			// is handed to composeSql.
			HashMap<String, String> fieldMap = new HashMap<String, String>();

			fieldMap.put("WAREH_ID", "A.WAREH_ID");
			fieldMap.put("WAREH_NUM", "Z.UNIT_NUM");
			fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMap.put("WAREH_AST_TX_ID", "A.WAREH_AST_TX_ID");
			fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldMap.put("TX_TIME", "A.TX_TIME");
			fieldMap.put("TX_DATE", "$DATEVALUE$(A.TX_TIME)");
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "C.PROD_NAME");
			fieldMap.put("COLOR_ID", "A.COLOR_ID");
			fieldMap.put("EDITION", "A.EDITION");
			fieldMap.put("EGN_STR", "A.EGN_STR");
			fieldMap.put("SAT_ID", "A.SAT_ID");
			fieldMap.put("SAT_NUM", "E.SAT_NUM");
			fieldMap.put("UNIT_QTY", "A.UNIT_QTY");
			fieldMap.put("TX_QTY", "A.TX_QTY");
			fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
			fieldMap.put("DOC_UNIT_CODE", "D.UNIT_CODE");
			fieldMap.put("DOC_UNIT_NAME", "D.UNIT_NAME");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The buffer starts with the owner condition, so a warehouse restriction added later
			// is joined to it with AND.
			StringBuffer filterBuf = new StringBuffer("Z.OWNER_ID = :OWNER_ID");

			VariantHolder<Boolean> isPowerUserHolder = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> unitIdsHolder = new VariantHolder<BigDecimal[]>();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// A false result leaves its reason in msg. Throwing it here lets the catch block
			// report it like any other error.
			if (!sysUserPa.examine(null, "WAREHOUSE_AST_TRANSACTION_VIEW",
					isPowerUserHolder, unitIdsHolder, msg)) {
				throw new Exception(msg.value);
			}
			// For users who are not power users, each returned unit ID becomes a literal in an IN
			// list. The IDs 12 and 40 give (A.WAREH_ID IN (12,40)) after the owner condition.
			if (!isPowerUserHolder.value) {
				BigDecimal[] unitIds = unitIdsHolder.value;
				if (filterBuf.length() > 0)
					filterBuf.append(" AND ");
				filterBuf.append("(A.WAREH_ID IN (");
				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0)
						filterBuf.append(",");
					filterBuf.append(unitIds[i]);
				}
				filterBuf.append("))");
			}

			// WAREH_AST_TX_ID is passed as the column argument, and the two empty strings fill the
			// slots between the filter and it.
			ProvideHelper.composeSql(stmt, WAREH_AST_TX_SQL,
					filterBuf.toString(), "", "", "WAREH_AST_TX_ID", ctx,
					fieldMap);
			// The owner ID comes from the session context and must be a BigDecimal. The named
			// parameter exists only after composeSql, which is why this binding follows it.
			stmt.setBigDecimal(
					"OWNER_ID",
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));
			// Rows go into the same RecordSet object the caller supplied through data.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			return false;
		}
	}

}
