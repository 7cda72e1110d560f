/*
 * Lists LOC_AST_TX rows with warehouse, owner, product class, location, SAT and document unit
 * columns joined in. The rows are limited to the session's owner and to the warehouses the user
 * may view. list maps result names to SQL expressions and builds a where clause from the owner
 * filter and the SysUserPaHome permission check. It passes these, with the caller's condition, to
 * ProvideHelper.composeSql, binds the owner id and loads the result into the caller's RecordSet.
 * Failures come back as false with a message in errorMsgHolder.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.LocationAstTransactionHome;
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

public class LocationAstTransactionWaiter implements LocationAstTransactionHome {

	/**
	 * Every join is a left outer join, so lookup columns are null when no match exists. Even so,
	 * the owner filter drops rows whose Z row is missing, because Z.OWNER_ID is then null.
	 */
	private static final String listSql = "SELECT "
			+ "A.WAREH_ID, "
			+ "Z.UNIT_NUM AS WAREH_NUM, "
			+ "B.UNIT_NAME AS WAREH_NAME, "
			+ "A.LOC_AST_TX_ID, "
			+ "A.FSCL_DATE, "
			+ "$DATEVALUE$(A.TX_TIME) AS TX_DATE, "
			+ "A.PROD_CLS_ID, "
			+ "C.PROD_CLS_CODE, "
			+ "C.PROD_NAME, "
			+ "A.COLOR_ID, "
			+ "A.EDITION, "
			+ "A.EGN_STR, "
			+ "A.SAT_ID, "
			+ "G.SAT_NUM,"
			+ "A.LOC_ID, "
			+ "F.LOC_NUM, "
			+ "F.LOC_NAME, "
			+ "A.UNIT_QTY, "
			+ "A.TX_QTY, "
			+ "A.STK_ON_HAND, "
			+ "A.DOC_TYPE, "
			+ "A.DOC_UNIT_ID, "
			+ "D.UNIT_CODE AS DOC_UNIT_CODE, "
			+ "D.UNIT_NAME AS DOC_UNIT_NAME, "
			+ "A.DOC_NUM "

			+ "FROM "
			+ "(((((((LOC_AST_TX A "
			+ "LEFT OUTER JOIN WAREH B1 ON (A.WAREH_ID = B1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (B1.WAREH_ID = Z.UNIT_ID AND B1.OWNER_ID = Z.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.DOC_UNIT_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH_LOC F ON (A.LOC_ID = F.LOC_ID)) "
			+ "LEFT OUTER JOIN SAT G ON (A.SAT_ID = G.SAT_ID))";

	/**
	 * Method list
	 * 
	 * @parameter IN Object condition
	 * @parameter OUT Object record set
	 * @parameter OUT String errorMsg
	 * @return boolean
	 */
	public boolean list(Object condition, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorMsgHolder) throws RemoteException {

		try {
			// The caller must place a RecordSet in the holder beforehand; rows are loaded into
			// that object.
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			// Keys are result names and values the SQL expressions behind them; composeSql
			// receives this map with the condition. For example, WAREH_NUM resolves to Z.UNIT_NUM.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("WAREH_ID", "A.WAREH_ID");
			fieldMap.put("WAREH_NUM", "Z.UNIT_NUM");
			fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMap.put("LOC_AST_TX_ID", "A.LOC_AST_TX_ID");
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
			fieldMap.put("SAT_NUM", "G.SAT_NUM");
			fieldMap.put("LOC_ID", "A.LOC_ID");
			fieldMap.put("LOC_NUM", "F.LOC_NUM");
			fieldMap.put("LOC_NAME", "F.LOC_NAME");
			fieldMap.put("UNIT_QTY", "A.UNIT_QTY");
			fieldMap.put("TX_QTY", "A.TX_QTY");
			fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
			fieldMap.put("DOC_UNIT_CODE", "D.UNIT_CODE");
			fieldMap.put("DOC_UNIT_NAME", "D.UNIT_NAME");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The owner filter is always present, so the length check below always passes and AND
			// is always appended.
			StringBuffer whereClause = new StringBuffer("Z.OWNER_ID = :OWNER_ID");

			VariantHolder allWarehHolder = new VariantHolder();
			VariantHolder warehIdsHolder = new VariantHolder();

			// A refusal of LOCATION_AST_TRANSACTION_VIEW is rethrown with the message examine
			// left, so the catch block reports it.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"LOCATION_AST_TRANSACTION_VIEW", allWarehHolder,
					warehIdsHolder, errorMsgHolder))
				throw new Exception(errorMsgHolder.value);

			// Without access to all warehouses, the allowed ids become a literal IN list; ids 3
			// and 7 give (A.WAREH_ID IN (3,7)).
			if (!(Boolean) allWarehHolder.value) {
				BigDecimal[] warehIds = (BigDecimal[]) warehIdsHolder.value;
				if (whereClause.length() > 0)
					whereClause.append(" AND ");
				whereClause.append("(A.WAREH_ID IN (");
				for (int i = 0; i < warehIds.length; ++i) {
					if (i > 0)
						whereClause.append(",");
					whereClause.append(warehIds[i]);
				}
				whereClause.append("))");

			}

			ProvideHelper
					.composeSql(statement, listSql, whereClause.toString(), "",
							"", "LOC_AST_TX_ID", condition, fieldMap);
			// The OWNER_ID named parameter is bound from the session context once composeSql has
			// prepared the statement.
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), recordSet);

			return true;

		} catch (Exception e) {
			// Any exception, including a permission refusal, ends here as false with the formatted
			// message in errorMsgHolder.
			ExceptionFormat.format(e, errorMsgHolder);
			return false;
		}
	}

}
