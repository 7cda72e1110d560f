/*
 * Lists location stock transactions for the session's owner into a record set supplied by the
 * caller. The list method first checks the LOCATION_STOCK_TRANSACTION_VIEW permission through
 * SysUserPaHome. It then builds a filter that always limits rows to the session OWNER_ID and, for
 * users who are not power users, to the warehouse IDs that check returned. The base query, filter
 * and field map go to ProvideHelper.composeSql, and OWNER_ID is bound on the statement only after
 * that. The results are loaded into the record set.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.LocationStockTransactionHome;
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

public class LocationStockTransactionWaiter implements LocationStockTransactionHome {
	/**
	 * Left outer joins keep a transaction row even when its product, product class, document unit
	 * or location row is missing. The owner filter on Z still drops rows whose warehouse has no
	 * SYS_UNIT_OWNER match on both unit and owner.
	 */
	private static final String LOC_STK_TX_SQL = ""
			+ "SELECT A.WAREH_ID, Z.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME"
			+ ", A.LOC_STK_TX_ID, A.FSCL_DATE, A.TX_TIME, $DATEVALUE$(A.TX_TIME) AS TX_DATE"
			+ ", A.LOC_ID, G.LOC_NUM, G.LOC_NAME"
			+ ", A.PROD_ID, C.PROD_CODE, D.PROD_NAME, C.COLOR_ID, C.EDITION, C.SPEC_ID"
			+ ", A.TX_QTY, A.STK_ON_HAND, A.DOC_TYPE, A.DOC_UNIT_ID, E.UNIT_CODE AS DOC_UNIT_CODE"
			+ ", E.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM"
			+ " FROM (((((((LOC_STK_TX A"
			+ " LEFT OUTER JOIN WAREH B1 ON (A.WAREH_ID = B1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (B1.WAREH_ID = Z.UNIT_ID AND B1.OWNER_ID = Z.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
			+ " LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT E ON (A.DOC_UNIT_ID = E.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH_LOC G ON (A.LOC_ID = G.LOC_ID))";

	/**
	 * Returns true after filling the caller's record set, or false with msg set by
	 * ExceptionFormat. No failure escapes as an exception, including a refused permission check.
	 * data.value must already hold a RecordSet, because the cast on the next line fails otherwise.
	 */
	@Override
	public boolean list(Object ctx, VariantHolder<Object> data,
			VariantHolder<String> msg) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) data.value;
			// Each result column alias maps to the SQL expression behind it, one entry per SELECT
			// item. TX_DATE maps to the $DATEVALUE$ expression rather than a stored column. The
			// map goes to composeSql along with ctx, so a column added to LOC_STK_TX_SQL should
			// get an entry here too.
			HashMap<String, String> fieldMap = new HashMap<String, String>();

			fieldMap.put("WAREH_ID", "A.WAREH_ID");
			fieldMap.put("WAREH_NUM", "Z.UNIT_NUM");
			fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMap.put("LOC_STK_TX_ID", "A.LOC_STK_TX_ID");
			fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldMap.put("TX_TIME", "A.TX_TIME");
			fieldMap.put("TX_DATE", "$DATEVALUE$(A.TX_TIME)");
			fieldMap.put("LOC_ID", "A.LOC_ID");
			fieldMap.put("LOC_NUM", "G.LOC_NUM");
			fieldMap.put("LOC_NAME", "G.LOC_NAME");
			fieldMap.put("PROD_ID", "A.PROD_ID");
			fieldMap.put("PROD_CODE", "C.PROD_CODE");
			fieldMap.put("PROD_NAME", "D.PROD_NAME");
			fieldMap.put("COLOR_ID", "C.COLOR_ID");
			fieldMap.put("EDITION", "C.EDITION");
			fieldMap.put("SPEC_ID", "C.SPEC_ID");
			fieldMap.put("TX_QTY", "A.TX_QTY");
			fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
			fieldMap.put("DOC_UNIT_CODE", "E.UNIT_CODE");
			fieldMap.put("DOC_UNIT_NAME", "E.UNIT_NAME");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The owner condition uses the named parameter :OWNER_ID, which can only be bound once
			// composeSql has put the SQL into stmt.
			StringBuffer filterBuf = new StringBuffer("Z.OWNER_ID = :OWNER_ID");

			VariantHolder<Boolean> isPowerUserHolder = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> unitIdsHolder = new VariantHolder<BigDecimal[]>();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine fills both holders. On a false return its reason is in msg, and rethrowing
			// it sends control to the catch block.
			if (!sysUserPa.examine(null, "LOCATION_STOCK_TRANSACTION_VIEW",
					isPowerUserHolder, unitIdsHolder, msg)) {
				throw new Exception(msg.value);
			}
			// Users who are not power users see only warehouses returned by the check. With unit
			// IDs 3 and 7, the filter becomes Z.OWNER_ID = :OWNER_ID AND (A.WAREH_ID IN (3,7)).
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

			// Builds stmt's SQL from the base query, the filter and ctx, with LOC_STK_TX_ID as the
			// column argument.
			ProvideHelper.composeSql(stmt, LOC_STK_TX_SQL, filterBuf.toString(),
					"", "", "LOC_STK_TX_ID", ctx, fieldMap);

			// The owner ID is read from the session context topic OWNER_ID and cast to BigDecimal.
			// A value of another type makes the cast throw, and the method returns false.
			stmt.setBigDecimal(
					"OWNER_ID",
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			// Executes the finished statement and copies its rows into rs, which is the object the
			// caller passed in data.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			return false;
		}
	}

}
