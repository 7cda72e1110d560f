/*
 * Lists LOC_BST_TX rows with box code, location and document unit columns, limited to the
 * session's owner and to the warehouses the user may view. It follows the same flow as the
 * location AST waiter: field map, owner filter plus permission-derived warehouse list, then
 * composeSql with LOC_BST_TX_ID as key column. The query result is then loaded into the caller's
 * RecordSet. Errors return false with a message rather than throwing.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.LocationBstTransactionHome;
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

public class LocationBstTransactionWaiter implements LocationBstTransactionHome {

	/**
	 * A.TX_TIME is selected both raw and through $DATEVALUE$ as TX_DATE. All joins are left outer,
	 * yet the owner condition on Z.OWNER_ID removes rows that have no Z match.
	 */
	private static final String listSql = "SELECT "
			+ "A.WAREH_ID, "
			+ "Z.UNIT_NUM AS WAREH_NUM, "
			+ "B.UNIT_NAME AS WAREH_NAME, "
			+ "A.LOC_BST_TX_ID, "
			+ "A.FSCL_DATE, "
			+ "A.TX_TIME, "
			+ "$DATEVALUE$(A.TX_TIME) AS TX_DATE, "
			+ "A.BOX_CODE, "
			+ "A.LOC_ID, "
			+ "C.LOC_NUM, "
			+ "C.LOC_NAME, "
			+ "A.TX_QTY, "
			+ "A.STK_ON_HAND, "
			+ "A.DOC_TYPE, "
			+ "A.DOC_UNIT_ID, "
			+ "D.UNIT_CODE AS DOC_UNIT_CODE, "
			+ "D.UNIT_NAME AS DOC_UNIT_NAME, "
			+ "A.DOC_NUM "
			+ "FROM "
			+ "((((("
			+ "LOC_BST_TX A "
			+ "LEFT OUTER JOIN WAREH B1 ON (A.WAREH_ID = B1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (B1.WAREH_ID = Z.UNIT_ID AND B1.OWNER_ID = Z.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.DOC_UNIT_ID = D.UNIT_ID))";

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
			// Rows are loaded into the RecordSet the caller places in the holder before the call.
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("WAREH_ID", "A.WAREH_ID");
			fieldMap.put("WAREH_NUM", "Z.UNIT_NUM");
			fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMap.put("LOC_BST_TX_ID", "A.LOC_BST_TX_ID");
			fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldMap.put("TX_TIME", "A.TX_TIME");
			fieldMap.put("TX_DATE", "$DATEVALUE$(A.TX_TIME)");
			fieldMap.put("BOX_CODE", "A.BOX_CODE");
			fieldMap.put("LOC_ID", "A.LOC_ID");
			fieldMap.put("LOC_NUM", "C.LOC_NUM");
			fieldMap.put("LOC_NAME", "C.LOC_NAME");
			fieldMap.put("TX_QTY", "A.TX_QTY");
			fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
			fieldMap.put("DOC_UNIT_CODE", "D.UNIT_CODE");
			fieldMap.put("DOC_UNIT_NAME", "D.UNIT_NAME");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			StringBuffer whereClause = new StringBuffer("Z.OWNER_ID = :OWNER_ID");

			VariantHolder allWarehHolder = new VariantHolder();
			VariantHolder warehIdsHolder = new VariantHolder();

			// The permission key is LOCATION_BST_TRANSACTION_VIEW; a refusal is rethrown carrying
			// examine's message.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"LOCATION_BST_TRANSACTION_VIEW", allWarehHolder,
					warehIdsHolder, errorMsgHolder))
				throw new Exception(errorMsgHolder.value);

			// Without access to all warehouses, the allowed ids are appended as literals after
			// AND; ids 4, 9 and 12 give (A.WAREH_ID IN (4,9,12)).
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
							"", "LOC_BST_TX_ID", condition, fieldMap);
			// Binds :OWNER_ID from the session context topic after composeSql has prepared the
			// statement.
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), recordSet);

			return true;

		} catch (Exception e) {
			// Every exception is turned into a message in errorMsgHolder and a false result.
			ExceptionFormat.format(e, errorMsgHolder);
			return false;
		}
	}

}
