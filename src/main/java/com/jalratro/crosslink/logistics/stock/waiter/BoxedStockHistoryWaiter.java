/*
 * Reports boxed stock as it stood at a given time, once per warehouse (list) and once per
 * warehouse location (listLocation). Each method checks a view permission through SysUserPaHome
 * and reads the session's OWNER_ID. It then builds an inner history query that depends on
 * snapshotMode and wraps it in joins to warehouse, unit, owner and box tables. Next it appends a
 * visibility WHERE clause built from the scope bit mask and the permitted warehouse ids, passes
 * everything to ProvideHelper.composeSql with the caller's filter, and loads the rows into the
 * caller's RecordSet. Any exception is turned into message text and a false result.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHistoryHome;
import com.jalratro.crosslink.maintenance.homeintf.WarehouseSnapshotHome;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The <code>BoxedStockHistoryWaiter</code> class is the implementation of <code>BoxedStockHistoryHome</code>.
 * <p>
 * <b>说明：</b>记录盒装库存历史记录伺应器实作。
 */
public class BoxedStockHistoryWaiter implements BoxedStockHistoryHome {

	/*
	 * (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHistoryHome#list(java.lang.String, java.util.Date, int, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean list(String snapshotMode,
			Date whenTime, int scope, Object filter, VariantHolder<Object> rs,
			VariantHolder<String> message) throws RemoteException {
		// Every failure, including a denied permission, a null snapshotMode or a failed query,
		// ends in the catch below and is reported as false rather than thrown.
		try {
			VariantHolder<Boolean> paAll = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> paIds = new VariantHolder<BigDecimal[]>();
			// examine fills paAll with whether the user may see every unit, and paIds with the
			// unit ids allowed otherwise. On refusal, message already holds the reason, which is
			// rethrown only to reach the catch.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"WAREHOUSE_BST_HISTORY_VIEW", paAll, paIds, message)) {
				throw new Exception(message.value);
			}

			// The caller must supply a RecordSet in rs; rows are loaded into that object rather
			// than a new one being returned.
			RecordSet rset = (RecordSet) rs.value;
			// ownerId is written straight into the SQL text in the WHERE clause below, not bound
			// as a parameter.
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			
			// This 14-digit timestamp is the inclusive upper end of the transaction window in
			// TX_TIME mode.
			String strWhenTime1 = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(whenTime);
			SimpleDateFormat stockDateFormat = new SimpleDateFormat("yyyyMMdd");
			// The day-only form is used only by the non-TX_TIME branch, as the first fiscal date
			// whose transactions are rolled back.
			String stockDate = stockDateFormat.format(whenTime);
			
			// Pairs output column names with qualified SQL expressions and is handed to composeSql
			// with the filter, so that a name such as WAREH_NUM can resolve to C.UNIT_NUM.
			HashMap<String,String> cnForms = new HashMap<String, String>();
			cnForms.put("WAREH_NUM", "C.UNIT_NUM");
			cnForms.put("WAREH_NAME", "B.UNIT_NAME");
			cnForms.put("BOX_CODE", "A.BOX_CODE");
			cnForms.put("UNIT_CODE", "D.UNIT_CODE");
			cnForms.put("UNIT_NAME", "D.UNIT_NAME");
			cnForms.put("VENDEE_CODE", "VE.UNIT_CODE");
			cnForms.put("BXI_ENABLED", "A.BXI_ENABLED");
			cnForms.put("TTL_QTY", "E1.TTL_QTY");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			String historySql;
				// TX_TIME mode rebuilds history forward from a snapshot. QTY_HIST sums the
				// snapshot quantity at the base time plus every TX_QTY after the base time up to
				// whenTime, while STK_ON_HAND carries current stock. Example: a snapshot of 10 and
				// moves of +5 and -3 with current stock 20 give QTY_HIST 12 and STK_ON_HAND 20.
				if(snapshotMode.equals("TX_TIME")) {
					WarehouseSnapshotHome home = WaiterFactory.getWaiter(WarehouseSnapshotHome.class);
					VariantHolder<Date> baseTime = new VariantHolder<Date>();
					home.getBaseTime(whenTime, baseTime, message);
					
					String strWhenTime0 = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(baseTime.value);
					
					StringBuilder sb = new StringBuilder();
					historySql = sb
					.append("SELECT A.WAREH_ID, A.BOX_CODE, 0 AS STK_ON_HAND, A.STK_ON_HAND AS QTY_HIST, A.BXI_ENABLED ")
					.append(
							"FROM WAREH_BST_X A ")
					.append(
							"WHERE A.SNPT_TIME = $STRTODATETIME$('")
					.append(strWhenTime0).append("') ")
					.append("UNION ALL ").append(
							"SELECT WAREH_ID, BOX_CODE, STK_ON_HAND, 0 AS QTY_HIST, BXI_ENABLED ")
					.append(
							"FROM WAREH_BST ")
					.append("UNION ALL ")
					.append(
							"SELECT A.WAREH_ID, A.BOX_CODE, 0 AS STK_ON_HAND, A.TX_QTY AS QTY_HIST, B.BXI_ENABLED ")
					.append(
							"FROM WAREH_BST_TX A INNER JOIN BOX B ON(A.BOX_CODE = B.BOX_CODE) ")
					.append("WHERE A.TX_TIME > $STRTODATETIME$('")
					.append(strWhenTime0).append("') AND A.TX_TIME <= $STRTODATETIME$('")
					.append(strWhenTime1).append("')").toString();	
					
					} else {
				// Any other mode works backward from current stock. The second branch negates each
				// TX_QTY on or after stockDate; its STK_HIST alias is ignored because UNION ALL
				// takes column names from the first select, so it fills QTY_HIST. Example: current
				// 20 with later moves +5 and -3 gives STK_ON_HAND 20 and QTY_HIST -2.
				StringBuilder sb = new StringBuilder();
				historySql = sb
						.append("SELECT WAREH_ID, BOX_CODE, STK_ON_HAND, 0 AS QTY_HIST, BXI_ENABLED FROM WAREH_BST ")
						.append("UNION ALL ")
						.append("SELECT A.WAREH_ID, A.BOX_CODE, 0 AS STK_ON_HAND, (0 - A.TX_QTY) AS STK_HIST, B.BXI_ENABLED FROM WAREH_BST_TX A INNER JOIN BOX B ON(A.BOX_CODE = B.BOX_CODE) WHERE A.FSCL_DATE >= $STRTODATE$('")
						.append(stockDate).append("')").toString();
			}

			StringBuilder sb = new StringBuilder();
			// The seven opening parentheses are matched by the derived table and the six joins,
			// one each. Because SYS_UNIT_OWNER is an inner join, warehouses lacking an owner row
			// for their OWNER_ID drop out, while D is outer-joined, so UNIT_CODE and UNIT_NAME may
			// be null.
			String sql = sb
					.append(
							"SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, A.BOX_CODE, SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HIST) AS QTY_HIST, E1.TTL_QTY FROM ")
					.append(
							"(((((((").append(historySql).append(
							") A ").append(
							"INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ")
					.append(
							"INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ")
					.append(
							"INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ")
					.append(
							"INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ")
					.append("INNER JOIN BOX E1 ON (A.BOX_CODE = E1.BOX_CODE)) ")
					.append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID))")
					.toString();

			// scope is a bit mask of visibility flags (1, 2, 4, 8)
			StringBuffer sbWhere = new StringBuffer();
			// The always-false 1 = 2 seed lets each scope condition begin with OR. The finished
			// shape is (((seed OR owner OR monitor OR fiscal) AND permitted ids) OR hierarchy).
			sbWhere.append("(((1 = 2");
			// The owner match is added for bit 1, or for bit 2 when the user is restricted.
			// Example: scope 5 adds the owner match and the WAREH_MTR partner test but not the
			// fiscal-unit test.
			if ((scope & 1) != 0
					|| ((scope & 2) != 0) && !paAll.value) {
				sbWhere.append(" OR (Z.OWNER_ID = ").append(ownerId).append(")");
			}

			if ((scope & 4) != 0) {
				sbWhere
						.append(
								" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = ")
						.append(ownerId).append(")");
			}

			if ((scope & 8) != 0) {
				sbWhere.append(" OR (Z.FSCL_UNIT_ID = ").append(ownerId)
						.append(")");
			}

			sbWhere.append(")");

			// A restricted user is limited to the permitted warehouse ids, and this AND covers all
			// the scope conditions above.
			if (!paAll.value) {
				BigDecimal[] paId = paIds.value;
				sbWhere.append(" AND (A.WAREH_ID IN (");
				for (int i = 0; i < paId.length; i++) {
					if (i > 0) {
						sbWhere.append(",");
					}
					sbWhere.append(paId[i]);
				}
				sbWhere.append("))");
			}

			// Closing the group here places the hierarchy test below outside the permitted-id AND;
			// that test applies its own id limit instead.
			sbWhere.append(")");

			// Bit 2 matches warehouses below a unit Z2 in the same hierarchy, where Z1.HIERARCHY
			// must start with Z2's path followed by Z2's id. Example: Z2.HIERARCHY '|1|' and
			// UNIT_ID 7 give the pattern '|1|7|%'.
			if ((scope & 2) != 0) {
				sbWhere
						.append(
								" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

				// When restricted, Z2 must be a permitted unit that either has ownerId in its path
				// or is the owner itself.
				if (!paAll.value) {
					BigDecimal[] paId = paIds.value;
					sbWhere.append("Z2.UNIT_ID IN (");
					for (int i = 0; i < paId.length; i++) {
						if (i > 0) {
							sbWhere.append(",");
						}
						sbWhere.append(paId[i]);
					}
					sbWhere.append(
							") AND ($POS$(Z2.HIERARCHY, '|").append(ownerId)
							.append('|').append(
									"') > 0 OR Z2.UNIT_ID = ").append(ownerId)
							.append(")");

				} else {
					// When unrestricted, the only ancestor used is the owner unit.
					sbWhere.append("Z2.UNIT_ID = ").append(ownerId);
				}

				sbWhere
						.append(
								" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}

			// Closes the outermost parenthesis opened by the seed.
			sbWhere.append(")");

			// The first column list names every non-summed select column, as the SUM columns need
			// for grouping; the last list is a subset of it.
			ProvideHelper
					.composeSql(
							ns,
							sql,
							sbWhere.toString(),
							"D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME, A.BOX_CODE, E1.TTL_QTY",
							"",
							"D.UNIT_CODE, C.UNIT_NUM, A.BOX_CODE",
							filter, cnForms);

			// Rows are copied into the caller's RecordSet before the statement is closed.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rset);
			ns.close();
			return true;
		} catch (Exception ex) {
			// Only message carries the error detail; callers must check the boolean result.
			ExceptionFormat.format(ex, message);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHistoryHome#listLocation(java.lang.String, java.util.Date, int, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean listLocation(String snapshotMode,
			Date whenTime, int scope, Object filter,
			VariantHolder<Object> rs, VariantHolder<String> message)
			throws RemoteException {
		// Follows the same steps as list, but it checks LOCATION_BST_HISTORY_VIEW, reads the
		// LOC_BST tables, and keeps LOC_ID as an extra grouping dimension.
		try {
			VariantHolder<Boolean> paAll = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> paIds = new VariantHolder<BigDecimal[]>();
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"LOCATION_BST_HISTORY_VIEW", paAll, paIds, message)) {
				throw new Exception(message.value);
			}

			RecordSet rset = (RecordSet) rs.value;
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			
			String strWhenTime1 = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(whenTime);
			SimpleDateFormat stockDateFormat = new SimpleDateFormat("yyyyMMdd");
			String stockDate = stockDateFormat.format(whenTime);

			HashMap<String,String> cnForms = new HashMap<String, String>();
			cnForms.put("WAREH_NUM", "C.UNIT_NUM");
			cnForms.put("WAREH_NAME", "B.UNIT_NAME");
			cnForms.put("BOX_CODE", "A.BOX_CODE");
			cnForms.put("VENDEE_CODE", "VE.UNIT_CODE");
			cnForms.put("UNIT_CODE", "D.UNIT_CODE");
			cnForms.put("UNIT_NAME", "D.UNIT_NAME");
			// Unlike list, this map also exposes WAREH_ID and the location columns to the filter.
			cnForms.put("WAREH_ID", "A.WAREH_ID");
			cnForms.put("LOC_ID", "A.LOC_ID");
			cnForms.put("LOC_NUM", "E.LOC_NUM");
			cnForms.put("LOC_NAME", "E.LOC_NAME");
			cnForms.put("BXI_ENABLED", "A.BXI_ENABLED");
			cnForms.put("TTL_QTY", "E1.TTL_QTY");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			String historySql;
				// Works the same forward-from-snapshot way as list, but per location, so a move
				// counts only toward its own location's QTY_HIST.
				if(snapshotMode.equals("TX_TIME")) {
					WarehouseSnapshotHome home = WaiterFactory.getWaiter(WarehouseSnapshotHome.class);
					VariantHolder<Date> baseTime = new VariantHolder<Date>();
					home.getBaseTime(whenTime, baseTime, message);
					
					String strWhenTime0 = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(baseTime.value);
					
					StringBuilder sb = new StringBuilder();
					historySql = sb
					.append("SELECT A.WAREH_ID, A.BOX_CODE, A.LOC_ID, 0 AS STK_ON_HAND, A.STK_ON_HAND AS QTY_HIST, A.BXI_ENABLED ")
					.append(
							"FROM LOC_BST_X A ")
					.append(
							"WHERE A.SNPT_TIME = $STRTODATETIME$('")
					.append(strWhenTime0).append("') ")
					.append("UNION ALL ").append(
							"SELECT WAREH_ID, BOX_CODE, LOC_ID, STK_ON_HAND, 0 AS QTY_HIST, BXI_ENABLED ")
					.append(
							"FROM LOC_BST ")
					.append("UNION ALL ")
					.append(
							"SELECT A.WAREH_ID, A.BOX_CODE, LOC_ID, 0 AS STK_ON_HAND, A.TX_QTY AS QTY_HIST, B.BXI_ENABLED ")
					.append(
							"FROM LOC_BST_TX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) ")
					.append("WHERE A.TX_TIME > $STRTODATETIME$('")
					.append(strWhenTime0).append("') AND A.TX_TIME <= $STRTODATETIME$('")
					.append(strWhenTime1).append("')").toString();						
					
					} else {
				// Works the same backward roll as list, per location; the STK_HIST alias again
				// lands in QTY_HIST.
				StringBuilder sb = new StringBuilder();
				historySql = sb.append(
						"SELECT WAREH_ID, BOX_CODE, LOC_ID, STK_ON_HAND, 0 AS QTY_HIST, BXI_ENABLED FROM LOC_BST ")
						.append("UNION ALL ")
						.append(
								"SELECT A.WAREH_ID, A.BOX_CODE, A.LOC_ID, 0 AS STK_ON_HAND, (0 - A.TX_QTY) AS STK_HIST, B.BXI_ENABLED FROM LOC_BST_TX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) WHERE A.FSCL_DATE >= $STRTODATE$('")
						.append(stockDate).append("')").toString();
			}

			StringBuilder sb = new StringBuilder();
			// The eight parentheses match the derived table plus seven joins. Here D is an inner
			// join, so rows whose owner has no SYS_UNIT entry are dropped. The location join is
			// outer, so LOC_NUM and LOC_NAME may be null for an unknown LOC_ID.
			String sql = sb
					.append(
							"SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, A.BOX_CODE, A.LOC_ID, E.LOC_NUM, E.LOC_NAME, SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HIST) AS QTY_HIST, E1.TTL_QTY FROM ")
					.append(
							"((((((((").append(historySql).append(
							") A ").append(
							"INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ")
					.append(
							"INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ")
					.append(
							"INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ")
					.append(
							"INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ")
					.append("INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ")
					.append("INNER JOIN BOX E1 ON (A.BOX_CODE = E1.BOX_CODE)) ")
					.append("LEFT OUTER JOIN WAREH_LOC E ON (A.LOC_ID = E.LOC_ID))")
					.toString();

			// scope is a bit mask of visibility flags (1, 2, 4, 8)
			StringBuffer sbWhere = new StringBuffer();
			// Builds the same visibility clause as list, with the same parenthesis layout and
			// scope bits.
			sbWhere.append("(((1 = 2");
			if ((scope & 1) != 0
					|| ((scope & 2) != 0) && !paAll.value) {
				sbWhere.append(" OR (Z.OWNER_ID = ").append(ownerId).append(")");
			}

			if ((scope & 4) != 0) {
				sbWhere
						.append(
								" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = ")
						.append(ownerId).append(")");
			}

			if ((scope & 8) != 0) {
				sbWhere.append(" OR (Z.FSCL_UNIT_ID = ").append(ownerId)
						.append(")");
			}

			sbWhere.append(")");

			if (!paAll.value) {
				BigDecimal[] paId = paIds.value;
				sbWhere.append(" AND (A.WAREH_ID IN (");
				for (int i = 0; i < paId.length; i++) {
					if (i > 0) {
						sbWhere.append(",");
					}
					sbWhere.append(paId[i]);
				}
				sbWhere.append("))");
			}

			sbWhere.append(")");

			if ((scope & 2) != 0) {
				sbWhere
						.append(
								" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

				if (!paAll.value) {
					BigDecimal[] paId = paIds.value;
					sbWhere.append("Z2.UNIT_ID IN (");
					for (int i = 0; i < paId.length; i++) {
						if (i > 0) {
							sbWhere.append(",");
						}
						sbWhere.append(paId[i]);
					}
					sbWhere.append(
							") AND ($POS$(Z2.HIERARCHY, '|").append(ownerId)
							.append('|').append(
									"') > 0 OR Z2.UNIT_ID = ").append(ownerId)
							.append(")");

				} else {
					sbWhere.append("Z2.UNIT_ID = ").append(ownerId);
				}

				sbWhere
						.append(
								" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}

			sbWhere.append(")");
			// Grouping adds LOC_ID, LOC_NUM and LOC_NAME, so each box is summed separately per
			// location, and the last list adds E.LOC_NUM after BOX_CODE.
			ProvideHelper
					.composeSql(
							ns,
							sql,
							sbWhere.toString(),
							"D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME, A.BOX_CODE, A.LOC_ID, E.LOC_NUM, E.LOC_NAME, E1.TTL_QTY",
							"",
							"D.UNIT_CODE, C.UNIT_NUM, A.BOX_CODE, E.LOC_NUM",
							filter, cnForms);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rset);
			ns.close();
			return true;
		} catch (Exception ex) {
			// As in list, the error is reported only through message and the false result.
			ExceptionFormat.format(ex, message);
			return false;
		}
	}
}
