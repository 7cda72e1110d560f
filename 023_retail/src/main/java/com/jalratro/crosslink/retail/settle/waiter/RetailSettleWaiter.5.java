package com.jalratro.crosslink.retail.settle.waiter;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RetailSettleWaiter implements RetailSettleHome {

	/**
	 * 结算之前数量调整 统计卖场之间调货
	 * 
	 * @param rccId
	 * @param unitId
	 *            当前需处理单位
	 * @param settleDate
	 *            当前需处理日期
	 * @throws Exception
	 */
	public void prepareSettle(String rccId, BigDecimal unitId, Date settleDate)
			throws Exception {
		// The same connection from TxUnit is used for every statement, so the updates and inserts
		// belong to the caller's transaction.
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		java.sql.Date lastSettleDate = null;
		String unitHierId = null;
		String hierarchy = null;

		st.prepare("SELECT A.UNIT_HIER_ID, A.HIERARCHY, B.LAST_STL_DATE FROM "
				+ "SYS_UNIT_HIER_DTL A LEFT OUTER JOIN (SELECT A.UNIT_ID, A.LAST_STL_DATE, B.UNIT_HIER_ID "
				+ "FROM (RST_CTRL A INNER JOIN RCC B ON (A.RCC_ID = B.RCC_ID)) WHERE A.RCC_ID = :RCC_ID AND "
				+ "A.UNIT_ID = :UNIT_ID) B ON (A.UNIT_ID = B.UNIT_ID AND A.UNIT_HIER_ID = B.UNIT_HIER_ID)");

		// 获取统计单位的信息
		st.setString("RCC_ID", rccId);
		st.setBigDecimal("UNIT_ID", unitId);

		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			unitHierId = rs.getString("UNIT_HIER_ID");
			// Appending unitId, '|' and '%' makes a LIKE pattern that matches the unit's own
			// hierarchy path and every path below it. If no row is found, hierarchy stays null and
			// the pattern becomes the text "null".
			hierarchy = rs.getString("HIERARCHY")
					+ unitId + '|' + "%";
			lastSettleDate = rs.getDate("LAST_STL_DATE");
		}
		st.close();

		// A unit with no control row, or with no row at all, is treated as never settled, so the
		// window starts the day after the epoch.
		if (lastSettleDate == null)
			lastSettleDate = new java.sql.Date(0);

		// 判断出单据的日期
		if (lastSettleDate.compareTo(settleDate) >= 0)
			return;

		// The window starts the day after the last settlement. Example: last settled 2 March gives
		// fromDate 3 March and a window of 3 March through settleDate, both ends inclusive through
		// BETWEEN.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastSettleDate.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		java.sql.Date fromDate = new java.sql.Date(cal.getTimeInMillis());
		java.sql.Date toDate = new java.sql.Date(settleDate.getTime());
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(toDate);

		// 需要判断当前RCC中相关的卖场信息
		st.prepare("SELECT RT_SITE FROM RCC WHERE RCC_ID = :RCC_ID");
		st.setString("RCC_ID", rccId);
		rs = st.executeQuery();
		String rtSite = "";
		if (rs.next()) {
			rtSite = rs.getString("RT_SITE");
		}
		rs.close();
		// 上级总仓库
		BigDecimal supErpUnitUp = BigDecimal.ZERO;

		// 主力店
		if (rtSite.equals("MS")) {
			st.prepare("SELECT C.FSCL_UNIT_ID FROM ((RCC A INNER JOIN SHOP B ON"
					+ "(A.MAIN_STORE_ID = B.SHOP_ID)) INNER JOIN WAREH C ON (B.SHOP_ID = C.WAREH_ID)) "
					+ "WHERE A.RCC_ID = :RCC_ID");
			st.setString("RCC_ID", rccId);
			rs = st.executeQuery();
			if (rs.next()) {
				supErpUnitUp = rs.getBigDecimal("FSCL_UNIT_ID");
			}
			rs.close();
		}

		/** 取出统计范围内各种单据的信息 */
		StringBuilder sb = new StringBuilder();
		// The unit id column of the first two subqueries depends on RT_SITE. For SH it is the
		// CUO's fiscal unit, for WH the delivering or receiving fiscal unit, and otherwise the
		// constant supErpUnitUp. That constant is zero unless the site is MS and a main store row
		// exists.
		sb.append("SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, SUM(C.CNT) AS CNT FROM ("
				+ "(SYS_UNIT_HIER_DTL A LEFT OUTER JOIN RST_CTRL B ON (B.RCC_ID = :RCC_ID AND A.UNIT_ID = B.UNIT_ID)"
				+ ") LEFT OUTER JOIN (SELECT ").append(
				rtSite.equals("SH") ? "B.FSCL_UNIT_ID" : rtSite
						.equals("WH") ? "A.DELIV_FSCL_UNIT_ID" : supErpUnitUp)
				.append(" AS UNIT_ID, COUNT(1) AS CNT ");

		// 向分站出货 消费和提货
		sb
				.append("FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
				.append(
						"WHERE B.RCC_ID = :CDO_RCC_ID AND A.FSCL_DATE BETWEEN :CDO_FROM_DATE AND :CDO_TO_DATE "
								+ "AND ((A.DELIV_WAY = :DELIV_WAY1 AND A.PROGRESS = :CDO_PROG1) OR ")
				.append(
						"(A.DELIV_WAY = :DELIV_WAY2 AND A.PROGRESS IN (:CDO_PROG2, :CDO_PROG3, :CDO_PROG4))) ")
				.append(
						rtSite.equals("MS") ? "" : "GROUP BY "
								+ (rtSite.equals("SH") ? "B.FSCL_UNIT_ID"
										: "A.DELIV_FSCL_UNIT_ID")).append(" ");

		// 消费返回(不包括返回消费)
		sb
				.append("UNION ALL ")
				.append("SELECT ")
				.append(
						rtSite.equals("SH") ? "B.FSCL_UNIT_ID"
								: rtSite.equals("WH") ? "A.RCV_FSCL_UNIT_ID"
										: supErpUnitUp).append(
						" AS UNIT_ID, COUNT(1) AS CNT ")
				.append("FROM (CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
				.append(
						"WHERE B.RCC_ID = :CRO_RCC_ID AND A.FSCL_DATE BETWEEN :CRO_FROM_DATE AND :CRO_TO_DATE "
								+ "AND (A.PROGRESS = :CRO_PROG1 OR (A.RTN_WAY = :RTN_WAY AND "
								+ "A.RCV_WAREH_ID = A.REG_WAREH_ID AND A.PROGRESS IN (:CRO_PROG2, :CRO_PROG3, :CRO_PROG4))) ")
				.append(
						rtSite.equals("MS") ? "" : "GROUP BY "
								+ (rtSite.equals("SH") ? "B.FSCL_UNIT_ID"
										: "A.RCV_FSCL_UNIT_ID")).append(" ");

		// 消费返回(包括返回消费)
		sb
				.append("UNION ALL ")
				.append("SELECT A.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
				.append("FROM CRR A  ")
				.append(
						"WHERE A.RCC_ID = :CRR_RCC_ID AND A.FREE_PSTG = :FREE_PSTG AND A.EFFECTIVE = :EFFECTIVE AND "
								+ "A.FSCL_DATE BETWEEN :CRR_FROM_DATE AND :CRR_TO_DATE ")
				.append("GROUP BY A.FSCL_UNIT_ID ");

		// CO调整
		sb
				.append("UNION ALL ")
				.append("SELECT A.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
				.append("FROM CPO A  ")
				.append(
						"WHERE A.RCC_ID = :CPO_RCC_ID AND A.EFFECTIVE = :CPO_EFFECTIVE AND A.FSCL_DATE BETWEEN :CPO_FROM_DATE AND :CPO_TO_DATE ")
				.append("GROUP BY A.FSCL_UNIT_ID ");

		// CUO调整
		sb
				.append("UNION ALL ")
				.append("SELECT A.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
				.append("FROM CUO A  ")
				.append(
						"WHERE A.RCC_ID = :CUO_RCC_ID AND A.FREE_PSTG = :CUO_FREE_PSTG AND A.EFFECTIVE = :CUO_EFFECTIVE AND "
								+ "A.FSCL_DATE BETWEEN :CUO_FROM_DATE AND :CUO_TO_DATE ")
				.append("GROUP BY A.FSCL_UNIT_ID ");

		// 在结算中卖场调货时需要承接方和发送方的是统计周期内还有结
		// 的卖场统计，但统计周期内直接被更新削的单据在关帐时就已导入库存变存调整单)
		// 需要把加在关帐后的数据统计进来，才能平衡。
		sb
				.append("UNION ALL ")
				.append(
						"SELECT B.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
				.append("FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
				.append(
						"WHERE B.RCC_ID = :SV_CDO_RCC_ID AND A.FSCL_DATE BETWEEN :SV_CDO_FROM_DATE AND :SV_CDO_TO_DATE "
								+ "AND ((A.DELIV_WAY = :SV_DELIV_WAY1 AND A.PROGRESS =:SV_CDO_PROG1) OR ")
				.append(
						"(A.DELIV_WAY = :SV_DELIV_WAY2 AND A.PROGRESS IN (:SV_CDO_PROG2, :SV_CDO_PROG3, :SV_CDO_PROG4))) ")
				.append("GROUP BY B.FSCL_UNIT_ID ");

		// These two blocks repeat the CDO and CRO counts keyed by the CUO's fiscal unit. Under SH
		// this counts the same documents twice, but only whether the total is zero matters for the
		// loop.
		sb
				.append("UNION ALL ")
				.append(
						"SELECT B.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
				.append("FROM (CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
				.append(
						"WHERE B.RCC_ID = :SV_CRO_RCC_ID AND A.FSCL_DATE BETWEEN :SV_CRO_FROM_DATE AND :SV_CRO_TO_DATE "
								+ "AND (A.PROGRESS = :SV_CRO_PROG1 OR (A.RTN_WAY = :SV_RTN_WAY AND "
								+ "A.RCV_WAREH_ID = A.REG_WAREH_ID AND A.PROGRESS IN (:SV_CRO_PROG2, :SV_CRO_PROG3, :SV_CRO_PROG4))) ")
				.append("GROUP BY B.FSCL_UNIT_ID ");
		// The LEFT OUTER JOINs keep every unit in the subtree even when it has no documents, so
		// its CNT comes out null. The final filter only considers units not already settled
		// through toDate.
		sb.append(") C ON (A.UNIT_ID = C.UNIT_ID)) ").append(
				"WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND " + "A.HIERARCHY "
						+ "LIKE '").append(hierarchy).append("' AND ").append(
				"(B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < $STRTODATE$('"
						+ dateStr + "')) ").append(
				"GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID ").append(
				"ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID");
		st.prepare(sb.toString());
		st.setString("UNIT_HIER_ID", unitHierId);
		st.setString("RCC_ID", rccId);

		// 提货消费(向分店出货)
		st.setString("CDO_RCC_ID", rccId);
		st.setDate("CDO_FROM_DATE", fromDate);
		st.setDate("CDO_TO_DATE", toDate);
		st.setString("DELIV_WAY1", "D");
		st.setString("DELIV_WAY2", "S");
		st.setString("CDO_PROG1", "DD");
		st.setString("CDO_PROG2", "PK");
		st.setString("CDO_PROG3", "PI");
		st.setString("CDO_PROG4", "PS");

		// 消费返回（不包括返回消费）
		st.setString("CRO_RCC_ID", rccId);
		st.setDate("CRO_FROM_DATE", fromDate);
		st.setDate("CRO_TO_DATE", toDate);
		st.setString("RTN_WAY", "S");
		st.setString("CRO_PROG1", "RD");
		st.setString("CRO_PROG2", "SB");
		st.setString("CRO_PROG3", "PI");
		st.setString("CRO_PROG4", "PS");

		// 变存调整单
		st.setString("CRR_RCC_ID", rccId);
		st.setString("EFFECTIVE", "T");
		st.setDate("CRR_FROM_DATE", fromDate);
		st.setDate("CRR_TO_DATE", toDate);
		st.setString("FREE_PSTG", "F");

		// 提货消费(卖场同步调整)
		// CDO(卖场)
		st.setString("SV_CDO_RCC_ID", rccId);
		st.setDate("SV_CDO_FROM_DATE", fromDate);
		st.setDate("SV_CDO_TO_DATE", toDate);
		st.setString("SV_DELIV_WAY1", "D");
		st.setString("SV_DELIV_WAY2", "S");
		st.setString("SV_CDO_PROG1", "DD");
		st.setString("SV_CDO_PROG2", "PK");
		st.setString("SV_CDO_PROG3", "PI");
		st.setString("SV_CDO_PROG4", "PS");

		// CRO(卖场)
		st.setString("SV_CRO_RCC_ID", rccId);
		st.setDate("SV_CRO_FROM_DATE", fromDate);
		st.setDate("SV_CRO_TO_DATE", toDate);
		st.setString("SV_RTN_WAY", "S");
		st.setString("SV_CRO_PROG1", "RD");
		st.setString("SV_CRO_PROG2", "SB");
		st.setString("SV_CRO_PROG3", "PI");
		st.setString("SV_CRO_PROG4", "PS");

		// CUO调整
		st.setString("CUO_RCC_ID", rccId);
		st.setString("CUO_EFFECTIVE", "T");
		st.setDate("CUO_FROM_DATE", fromDate);
		st.setDate("CUO_TO_DATE", toDate);
		st.setString("CUO_FREE_PSTG", "F");

		// CPO
		st.setString("CPO_RCC_ID", rccId);
		st.setString("CPO_EFFECTIVE", "T");
		st.setDate("CPO_FROM_DATE", fromDate);
		st.setDate("CPO_TO_DATE", toDate);

		// 执行查询
		RecordSet unitRecord = new RecordSet();
		// Every named parameter in the union must be bound before this runs. CUO and CRR share the
		// EFFECTIVE and FREE_PSTG values, but they use separately named parameters.
		RecordSetHelper.loadFromResultSet(st.executeQuery(), unitRecord);

		// One prepared UPDATE and one prepared INSERT are reused for each unit. Only UNIT_ID
		// changes per row.
		st
				.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE "
						+ "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
		st.setDate("LAST_STL_DATE", new java.sql.Date(settleDate.getTime()));
		st.setString("RCC_ID", rccId);
		NamedStatement ist = new NamedStatement(TxUnit.getConnection());
		ist
				.prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID, LAST_STL_DATE) "
						+ "VALUES (:RCC_ID, :UNIT_ID, :LAST_STL_DATE)");
		ist.setString("RCC_ID", rccId);
		ist.setDate("LAST_STL_DATE", new java.sql.Date(settleDate.getTime()));
		// Walks rows from last to first. The query orders by HIERARCHY, so a unit's owner sorts
		// ahead of the unit itself; a nonzero child count is added to the nearest earlier row
		// whose UNIT_ID equals its OWNER_ID, so by the time the loop reaches a parent its count
		// already includes every descendant.
		for (int i = unitRecord.recordCount() - 1; i >= 0; i--) {
			BigDecimal ownerId = unitRecord.getRecord(i).getField("OWNER_ID")
					.getNumber();
			BigDecimal id = unitRecord.getRecord(i).getField("UNIT_ID")
					.getNumber();
			BigDecimal cnt = unitRecord.getRecord(i).getField("CNT")
					.getNumber();

			// A unit is marked settled through settleDate only when its own count plus all
			// rolled-up descendant counts is zero; any unit with pending documents in the window,
			// or with a descendant that has them, keeps its old LAST_STL_DATE.
			if (unitRecord.getRecord(i).getField("CNT").getNumber().compareTo(
					BigDecimal.ZERO) != 0) {
				for (int j = i - 1; j >= 0; j--) {
					BigDecimal uid = unitRecord.getRecord(j).getField("UNIT_ID")
							.getNumber();
					if (uid.compareTo(ownerId) == 0) {
						unitRecord.getRecord(j).getField("CNT").setNumber(
								unitRecord.getRecord(j).getField("CNT")
										.getNumber().add(cnt));
						break;
					}
				}
			} else {
				st.setBigDecimal("UNIT_ID", id);
				// Update first and insert only when no RST_CTRL row matched, so a unit that has
				// never been settled gets its control row created here.
				if (st.executeUpdate() == 0) {
					ist.setBigDecimal("UNIT_ID", id);
					ist.executeUpdate();
				}
				// Deleting index i is safe because the loop only reads indexes below i afterwards.
				unitRecord.delete(i);
			}
		}
		st.close();
		ist.close();
	}

	/**
	 * 反结算之前调整各单位的结算控制日期
	 * 
	 * @param rccId
	 * @param unitId
	 *            当前需处理单位
	 * @param unsettleDate
	 *            当前需处理日期
	 * @throws Exception
	 */
	public void prepareUnsettle(String rccId, BigDecimal unitId, Date unsettleDate)
		throws Exception {

		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		String unitHierId = null;
		String hierarchy = null;

		// 获取统计单位的信息
		st.prepare("SELECT A.UNIT_HIER_ID, A.HIERARCHY FROM "
				+ "SYS_UNIT_HIER_DTL A INNER JOIN RCC B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
				+ "WHERE A.UNIT_ID = :UNIT_ID AND B.RCC_ID = :RCC_ID");
		st.setString("RCC_ID", rccId);
		st.setBigDecimal("UNIT_ID", unitId);
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			unitHierId = rs.getString("UNIT_HIER_ID");
			hierarchy = rs.getString("HIERARCHY")
					+ unitId + '|' + "%";
		}
		st.close();

		// 格式化日期
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(unsettleDate);

		/** 取出统计范围内各种单据的信息 */
		StringBuilder sb = new StringBuilder();
		// Here CNT counts RSL rows posted after unsettleDate for each owner and unit pair. Only
		// units settled later than unsettleDate are candidates to be rolled back.
		sb
				.append(
						"SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, COUNT(C.UNIT_ID) AS CNT FROM ("
								+ "(SYS_UNIT_HIER_DTL A INNER JOIN RST_CTRL B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN RSL C "
								+ "ON (C.RCC_ID = :RSL_RCC_ID").append(
						" AND A.OWNER_ID = C.UNIT_ID AND ").append(
						"A.UNIT_ID = C.STL_UNIT_ID AND C.TX_DATE > $STRTODATE$('"
								+ dateStr + "'))) ").append("WHERE A.UNIT_HIER_ID = '")
				.append(unitHierId).append("' AND B.RCC_ID = :RCC_ID")
				.append(" AND ").append("A.HIERARCHY LIKE '").append(hierarchy)
				.append("' AND ").append(
						"(B.LAST_STL_DATE > $STRTODATE$('" + dateStr + "')) ")
				.append("GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID ").append(
						"ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID");

		// 执行查询
		st.prepare(sb.toString());
		st.setString("RSL_RCC_ID", rccId);
		st.setString("RCC_ID", rccId);
		RecordSet unitRecord = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), unitRecord);

		st.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE "
				+ "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
		st.setDate("LAST_STL_DATE", new java.sql.Date(unsettleDate.getTime()));
		st.setString("RCC_ID", rccId);
		NamedStatement ist = new NamedStatement(TxUnit.getConnection());
		ist.prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID, LAST_STL_DATE) "
				+ "VALUES (:RCC_ID, :UNIT_ID, :LAST_STL_DATE)");
		ist.setString("RCC_ID", rccId);
		ist.setDate("LAST_STL_DATE", new java.sql.Date(unsettleDate.getTime()));

		// This uses the same bottom-up roll-up as prepareSettle. A unit's date moves back to
		// unsettleDate only when neither it nor any descendant has later settlement rows.
		for (int i = unitRecord.recordCount() - 1; i >= 0; i--) {
			BigDecimal ownerId = unitRecord.getRecord(i).getField("OWNER_ID")
					.getNumber();
			BigDecimal id = unitRecord.getRecord(i).getField("UNIT_ID")
					.getNumber();
			BigDecimal cnt = unitRecord.getRecord(i).getField("CNT")
					.getNumber();

			if (unitRecord.getRecord(i).getField("CNT").getNumber().compareTo(
					BigDecimal.ZERO) != 0) {
				// If no earlier row holds the owner, for example because the owner's own date is
				// not past unsettleDate, the child's count is dropped and no parent is blocked.
				for (int j = i - 1; j >= 0; j--) {
					BigDecimal uid = unitRecord.getRecord(j).getField("UNIT_ID")
							.getNumber();
					if (uid.compareTo(ownerId) == 0) {
						unitRecord.getRecord(j).getField("CNT").setNumber(
								unitRecord.getRecord(j).getField("CNT")
										.getNumber().add(cnt));
						break;
					}
				}
			} else {
				st.setBigDecimal("UNIT_ID", id);
				if (st.executeUpdate() == 0) {
					ist.setBigDecimal("UNIT_ID", id);
					ist.executeUpdate();
				}
				unitRecord.delete(i);
			}
		}
		st.close();
		ist.close();
	}
}
