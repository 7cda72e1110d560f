/*
 * Settles customer point activity up a unit hierarchy. For each unit it writes daily PSL rows
 * under the unit's owner and keeps the last settle date and pending point totals in PST_CTRL.
 * Posted days are turned into current-account vouchers. settle goes through the waiter into each
 * lagging direct child before it sums the unit's own days, so the children's PSL rows exist when
 * the parent reads them; prepareSettle runs once, at the outermost call, to mark idle descendants
 * settled beforehand. unsettle walks the other way with prepareUnsettle as its shortcut, and post
 * and unpost flip POSTED flags and call createSettleVoucher; settle, unsettle, post and unpost
 * mark the TxUnit transaction for rollback on any failure.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.PointSettleHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state, so every call works only through the TxUnit connection, the system
 * parameters and the session env keys it reads and writes. Recursive and preparatory calls are
 * made through the PointSettleHome waiter from WaiterFactory, not directly on this object.
 */
public class PointSettleWaiter implements PointSettleHome {
	/**
	 * Loaded from the Res bundle in this class's package. Its keys give the text of the exceptions
	 * thrown when an owner blocks an unsettle, when a day cannot be posted or unposted, and when
	 * the exchange rate setting is invalid.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PointSettleWaiter.class.getPackage().getName() + ".Res");
	/**
	 * System parameter that picks between tx mode (PA_XU_TX) and document mode. Both prepareSettle
	 * and settle read it the same way, so they always agree on the mode within one run.
	 */
	private static final String txEnabledKey = "PA_XU_TX_ENABLED";

	/**
	 * Marks every descendant that had no point activity between the last settle date and
	 * settleDate as already settled. This lets the recursive settle skip them.
	 */
	public void prepareSettle(String unitHierId, BigDecimal unitId,
			Date settleDate) throws Exception {
		// Receives the message only from the pay mode lookup in the document-mode branch.
		VariantHolder errorHolder = new VariantHolder();
		String sql;
		// One statement is re-prepared for each query and then for the PST_CTRL update. A second
		// statement holds the insert, so both can stay bound with their fixed values while the
		// loop below changes only UNIT_ID.
		NamedStatement statement = new NamedStatement(TxUnit
				.getConnection());
		java.sql.Date lastSettleDate = null;
		String hierarchy = null;
		// The outer join keeps the unit's hierarchy row even when it has no PST_CTRL row, so the
		// descendant pattern can still be built for a never-settled unit.
		sql = "SELECT A.HIERARCHY, B.LAST_STL_DATE"
				+ " FROM SYS_UNIT_HIER_DTL A"
				+ " LEFT OUTER JOIN PST_CTRL B ON (A.UNIT_ID = B.UNIT_ID AND A.UNIT_HIER_ID = B.UNIT_HIER_ID)"
				+ " WHERE A.UNIT_ID = :UNIT_ID AND A.UNIT_HIER_ID= :UNIT_HIER_ID";
		statement.prepare(sql);
		statement.setString("UNIT_HIER_ID", unitHierId);
		statement.setBigDecimal("UNIT_ID", unitId);
		ResultSet resultSet = statement.executeQuery();
		if (resultSet.next()) {
			// The pattern is the unit's own hierarchy path plus its id and "|%", so it matches
			// only its descendants. If the unit is not in the hierarchy, the pattern stays null.
			hierarchy = resultSet.getString("HIERARCHY") + unitId + '|' + '%';// 置编码
			// getDate yields null both for a missing PST_CTRL row and for a row whose
			// LAST_STL_DATE is empty; the next step treats the two the same.
			lastSettleDate = resultSet.getDate("LAST_STL_DATE");
		}
		statement.close();
		// With no PST_CTRL row or date, settling starts from the epoch, so the whole history falls
		// in the range.
		if (lastSettleDate == null)
			lastSettleDate = new java.sql.Date(0);
		// Nothing to do when the unit is already settled up to settleDate or later.
		if (lastSettleDate.compareTo(settleDate) >= 0)
			return;

		/* 调整开始日期 */
		Calendar tempCalendar = Calendar.getInstance();
		// Example: last settle on day 10 and settleDate on day 15 give fromDate day 11 and toDate
		// day 15, and both ends are inclusive in the BETWEEN filters below.
		tempCalendar.setTimeInMillis(lastSettleDate.getTime());
		// The range starts the day after the last settle date, so no day is counted twice.
		tempCalendar.add(Calendar.DATE, 1);
		java.sql.Date fromDate = new java.sql.Date(tempCalendar
				.getTimeInMillis());
		java.sql.Date toDate = new java.sql.Date(settleDate.getTime());
		// The yyyyMMdd strings are pasted into $STRTODATE$ literals inside the SQL. Only the
		// calendar day survives, so any time of day on settleDate is dropped from the range.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		String sFromDate = simpleDateFormat.format(fromDate);
		String sToDate = simpleDateFormat.format(toDate);

		SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		// The same parameter value decides the branch here and again in settle for each unit, so
		// the rows counted here match the source that settle later sums.
		String txEnabled0 = sysParameterHome.getValue(txEnabledKey);
		// An empty setting means tx mode is on.
		boolean txEnabled = txEnabled0.length() == 0 ? true : BoolStr
				.getBoolean(txEnabled0);
		// In tx mode, activity is counted from PA_XU_TX. Otherwise it is counted from the document
		// tables, limited to documents paid with the point pay mode or tied to a customer of this
		// hierarchy.
		if (txEnabled) {
			// Counts PA_XU_TX rows per descendant, matched on hierarchy, owner and settle unit.
			// COUNT on the outer-joined column gives 0 for a unit with none. The PA_XU_TX join has
			// no date filter, so any row for the unit counts, and only the LAST_STL_DATE test
			// limits which units are listed.
			sql = "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, COUNT(C.UNIT_ID) AS CNT"
					+ " FROM ((SYS_UNIT_HIER_DTL A LEFT OUTER JOIN PST_CTRL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID))"
					+ " LEFT OUTER JOIN PA_XU_TX C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.STL_UNIT_ID))"
					+ " WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID"
					+ " AND A.HIERARCHY LIKE :HIERARCHY"
					+ " AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < $STRTODATE$('"
					+ sToDate
					+ "'))"
					+ " GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID"
					+ " ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID";
		} else {
			// The configured code of the pay mode that counts as point payment; its id filters the
			// payment branches of the query below.
			String payModeCode = sysParameterHome
					.getValue("POINT_PAY_MODE_CODE");
			VariantHolder rsaHolder = new VariantHolder();
			// PaymentModeHome.get fills a holder of two record sets; only slot 0 is allocated
			// here, and only its first record is read.
			rsaHolder.value = new RecordSet[2];
			((RecordSet[]) rsaHolder.value)[0] = new RecordSet();

			PaymentModeHome paymentModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);
			if (!paymentModeHome.get(payModeCode, rsaHolder, errorHolder)) {
				// A failed lookup ends prepareSettle with its message; settle catches the
				// exception and rolls back.
				throw new Exception((String) errorHolder.value);
			}

			// Only the first record returned for the pay mode code is used.
			BigDecimal payModeId = ((RecordSet[]) rsaHolder.value)[0]
					.getRecord(0).getField("PAY_MODE_ID").getNumber();

			// Ten UNION ALL branches count effective documents per booking unit over RLB, RLB_PAY,
			// SCV_PAY, PEB, BPB, DPB, DPB_PAY, BDB, CRA_PPY and CRA_SPY. The booking unit is the
			// warehouse or company FSCL_UNIT_ID when set, else the document's own UNIT_ID. Each
			// branch keeps only customers of this hierarchy whose owner differs from the booking
			// unit. The payment branches also require the point pay mode. The CRA branches filter
			// on OPEN_FSCL_DATE and CLS_FSCL_DATE, not FSCL_DATE. SUM over the outer join leaves
			// CNT null for a descendant with no document.
			sql = "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, SUM(C.CNT) AS CNT"
					+ " FROM ((SYS_UNIT_HIER_DTL A LEFT OUTER JOIN PST_CTRL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID))"
					+ " LEFT OUTER JOIN (SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND B.UNIT_HIER_ID = :RLB_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (((RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM))"
					+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND D.UNIT_HIER_ID = :RLB_PAY_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "') AND B.PAY_MODE_ID = "
					+ payModeId
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (((SCV A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM))"
					+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND D.UNIT_HIER_ID = :SCV_PAY_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "') AND B.PAY_MODE_ID = "
					+ payModeId
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (PEB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND B.UNIT_HIER_ID = :PEB_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM ((BPB A LEFT OUTER JOIN COMPANY Z ON (A.UNIT_ID = Z.COMPANY_ID))"
					+ " INNER JOIN BPB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BPB_NUM = B.BPB_NUM))"
					+ " INNER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.CUST_OWNER_ID = C.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND C.UNIT_HIER_ID = :BPB_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> C.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM ((DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) INNER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.OWNER_ID = C.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND C.UNIT_HIER_ID = :DPB_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> C.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (((DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN DPB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.DPB_NUM = B.DPB_NUM))"
					+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND D.UNIT_HIER_ID = :DPB_PAY_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "') AND B.PAY_MODE_ID = "
					+ payModeId
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (((BDB A LEFT OUTER JOIN COMPANY Z ON (A.UNIT_ID = Z.COMPANY_ID))"
					+ " INNER JOIN BDB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BDB_NUM = B.BDB_NUM))"
					+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND D.UNIT_HIER_ID = :BDB_UNIT_HIER_ID"
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN CRA_PPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM))"
					+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND D.UNIT_HIER_ID = :CRA_PPY_UNIT_HIER_ID"
					+ " AND A.OPEN_FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND B.PAY_MODE_ID = "
					+ payModeId
					+ " AND D.OWNER_ID <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID)"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ "UNION ALL SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT"
					+ " FROM (((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
					+ " INNER JOIN CRA_SPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM))"
					+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
					+ " WHERE A.EFFECTIVE = '"
					+ "T"
					+ "' AND D.UNIT_HIER_ID = :CRA_SPY_UNIT_HIER_ID"
					+ " AND A.CLS_FSCL_DATE BETWEEN $STRTODATE$('"
					+ sFromDate
					+ "') AND $STRTODATE$('"
					+ sToDate
					+ "')"
					+ " AND B.PAY_MODE_ID = "
					+ payModeId
					+ " AND D.OWNER_ID <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID)"
					+ " GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
					+ ") C ON (A.UNIT_ID = C.UNIT_ID))"
					+ " WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID"
					+ " AND A.HIERARCHY LIKE :HIERARCHY"
					+ " AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < $STRTODATE$('"
					+ sToDate
					+ "'))"
					+ " GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID"
					+ " ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID";
		}
		// The chosen query is prepared on the same statement that read the hierarchy. Its named
		// parameters are bound next, before it runs.
		statement.prepare(sql);
		statement.setString("UNIT_HIER_ID", unitHierId);
		// When the unit was not found in the hierarchy, this binds null. In SQL a LIKE against
		// null matches no row, so the list comes back empty and nothing is marked.
		statement.setString("HIERARCHY", hierarchy);
		// These names occur only in the non-tx query, so they are bound only in that case.
		if (!txEnabled) {
			// Each branch of the document query carries its own prefixed name, and every one is
			// bound to the same hierarchy id.
			statement.setString("RLB_UNIT_HIER_ID", unitHierId);
			statement.setString("RLB_PAY_UNIT_HIER_ID", unitHierId);
			statement.setString("SCV_PAY_UNIT_HIER_ID", unitHierId);
			statement.setString("PEB_UNIT_HIER_ID", unitHierId);
			statement.setString("BPB_UNIT_HIER_ID", unitHierId);
			statement.setString("DPB_UNIT_HIER_ID", unitHierId);
			statement.setString("DPB_PAY_UNIT_HIER_ID", unitHierId);
			statement.setString("BDB_UNIT_HIER_ID", unitHierId);
			statement.setString("CRA_PPY_UNIT_HIER_ID", unitHierId);
			statement.setString("CRA_SPY_UNIT_HIER_ID", unitHierId);
		}

		// Rows arrive ordered by hierarchy path, owner and unit, which is the order the backward
		// loop below depends on.
		RecordSet recordSet = new RecordSet();
		RecordSetHelper.loadFromResultSet(statement
				.executeQuery(), recordSet);
		// 更新PST_CTRL sql
		sql = "UPDATE PST_CTRL"
				+ " SET LAST_STL_DATE = :LAST_STL_DATE"
				+ " WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID";
		// The UPDATE is prepared once. Its date and hierarchy stay bound across the loop, and each
		// row sets only UNIT_ID before it runs.
		statement.prepare(sql);
		// Children without activity are recorded as settled up to settleDate.
		statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
				.getTime()));
		statement.setString("UNIT_HIER_ID", unitHierId);
		// Opened on the same TxUnit connection, so the inserts join the caller's transaction along
		// with the updates.
		NamedStatement statement2 = new NamedStatement(TxUnit
				.getConnection());
		sql = "INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE, PS_ENABLED, ENC_ENABLED)"
				+ " VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :PS_ENABLED, :ENC_ENABLED)";
		statement2.prepare(sql);
		statement2.setString("UNIT_HIER_ID", unitHierId);
		// New rows get settleDate as their last settle date, so an inserted row and an updated row
		// end in the same state.
		statement2.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
				.getTime()));
		// Rows created here start with both PS_ENABLED and ENC_ENABLED set to T.
		statement2.setString("PS_ENABLED", "T");
		statement2.setString("ENC_ENABLED", "T");

		// The loop walks backwards so that delete(i) never shifts a row not yet visited. The rows
		// are sorted by hierarchy, so a parent comes before its children. Walking backwards
		// therefore handles each child before its parent.
		for (int i = recordSet.recordCount() - 1; i >= 0; i--) {
			// The row's owner is needed only for the document-mode roll-up further down.
			BigDecimal ownerId = recordSet.getRecord(i).getField("OWNER_ID")
					.getNumber();
			BigDecimal unitId2 = recordSet.getRecord(i).getField("UNIT_ID")
					.getNumber();
			// Tx mode yields 0 through COUNT and document mode yields null through SUM, so the
			// check below tests for both.
			BigDecimal cnt = recordSet.getRecord(i).getField("CNT")
					.getNumber();
			// A unit with no activity in the range is marked settled right away, with an update
			// or, if no row exists yet, an insert. It is then dropped from the list.
			// SUM(C.CNT) is null for a unit with no document at all
			if (cnt == null || cnt.compareTo(BigDecimal.ZERO) == 0) {
				// Only UNIT_ID changes per row. The date and hierarchy were bound once before the
				// loop.
				statement.setBigDecimal("UNIT_ID", unitId2);
				// executeUpdate returns the number of rows changed, so 0 means the unit has no
				// PST_CTRL row yet and the insert statement creates one.
				if (statement.executeUpdate() == 0) {
					statement2.setBigDecimal("UNIT_ID", unitId2);
					statement2.executeUpdate();
				}
				recordSet.delete(i);
			} else if (!txEnabled) {
				// In document mode, a unit with activity adds its count to the nearest earlier row
				// whose UNIT_ID equals its owner. An owner with no documents of its own therefore
				// still reaches a non-zero count and stays unsettled. Example: a child with CNT 3
				// and an owner with CNT null leave the owner with 3, so the owner is not marked
				// when the loop reaches it. Tx mode does no roll-up.
				for (int j = i - 1; j >= 0; j--) {
					if (recordSet.getRecord(j).getField("UNIT_ID")
							.getNumber().compareTo(ownerId) == 0) {
						BigDecimal ownerCnt = recordSet.getRecord(j)
								.getField("CNT").getNumber();
						// A null owner count is replaced by the child's count, not added to, since
						// BigDecimal cannot add to null.
						recordSet.getRecord(j).getField("CNT").setNumber(
								ownerCnt == null ? cnt : ownerCnt.add(cnt));
						// Stops at the first match. If the owner is outside the listed rows, the
						// count is simply not carried.
						break;
					}
				}
			}
		}

		// Both statements are closed only on the normal path; an exception from any step above
		// leaves them to the caller's rollback handling.
		statement.close();
		statement2.close();
	}

	/**
	 * The reverse of prepareSettle: descendants with no PSL rows after settleDate are moved back
	 * to settleDate directly. Descendants with rows pass their count up to their owner, so the
	 * owner is not moved.
	 */
	public void prepareUnsettle(String unitHierId, BigDecimal unitId,
			Date settleDate) throws Exception {
		// The steps mirror prepareSettle, but with no tx or document mode. Activity is measured
		// only by PSL rows dated after settleDate.
		String sql;
		NamedStatement statement = new NamedStatement(TxUnit
				.getConnection());

		String hierarchy = null;
		// Only the hierarchy path is needed here. The date filter in the main query reads PST_CTRL
		// directly.
		sql = "SELECT HIERARCHY"
				+ " FROM SYS_UNIT_HIER_DTL"
				+ " WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID";
		statement.prepare(sql);
		statement.setString("UNIT_HIER_ID", unitHierId);
		statement.setBigDecimal("UNIT_ID", unitId);
		ResultSet resultSet = statement.executeQuery();
		// The same test as in prepareSettle: a unit absent from the hierarchy leaves hierarchy
		// null.
		if (resultSet.next()) {
			// This builds the same descendant pattern as in prepareSettle. It stays null when the
			// unit is not in the hierarchy.
			hierarchy = resultSet.getString("HIERARCHY") + unitId + '|' + '%';
		}
		statement.close();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		// settleDate is formatted as a yyyyMMdd literal for the $STRTODATE$ comparisons in the
		// next query, so any time of day is dropped.
		String sToDate = simpleDateFormat.format(settleDate);

		// Only units already settled past settleDate are selected. The inner join skips units with
		// no PST_CTRL row.
		sql = "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, COUNT(C.UNIT_ID) AS CNT"
				+ " FROM ((SYS_UNIT_HIER_DTL A INNER JOIN PST_CTRL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID))"
				+ " LEFT OUTER JOIN PSL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.OWNER_ID = C.UNIT_ID AND A.UNIT_ID = C.STL_UNIT_ID AND C.TX_DATE > $STRTODATE$('"
				+ sToDate
				+ "')))"
				+ " WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID"
				+ " AND A.HIERARCHY LIKE :HIERARCHY"
				+ " AND (B.LAST_STL_DATE > $STRTODATE$('"
				+ sToDate
				+ "')) GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID"
				+ " ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID";
		// The TX_DATE filter sits inside the outer join's ON clause. A unit without later PSL rows
		// therefore stays in the result with COUNT 0 instead of being dropped.
		statement.prepare(sql);
		statement.setString("UNIT_HIER_ID", unitHierId);
		// A null pattern matches no row, so an unknown unit leads to no changes at all.
		statement.setString("HIERARCHY", hierarchy);
		RecordSet recordSet = new RecordSet();
		RecordSetHelper.loadFromResultSet(statement
				.executeQuery(), recordSet);

		sql = "UPDATE PST_CTRL"
				+ " SET LAST_STL_DATE = :LAST_STL_DATE"
				+ " WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID";
		// The update keeps settleDate and the hierarchy bound for the whole loop; only UNIT_ID is
		// set per row.
		statement.prepare(sql);
		statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
				.getTime()));
		statement.setString("UNIT_HIER_ID", unitHierId);

		// The insert fallback works as in prepareSettle. The query above inner-joins PST_CTRL, so
		// the update is the path the selected rows take.
		NamedStatement statement2 = new NamedStatement(TxUnit
				.getConnection());
		sql = "INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE, PS_ENABLED, ENC_ENABLED)"
				+ " VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :PS_ENABLED, :ENC_ENABLED)";
		statement2.prepare(sql);
		statement2.setString("UNIT_HIER_ID", unitHierId);
		statement2.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
				.getTime()));
		statement2.setString("PS_ENABLED", "T");
		statement2.setString("ENC_ENABLED", "T");
		// The backward walk keeps indices valid after delete(i) and handles children before their
		// parents.
		for (int i = recordSet.recordCount() - 1; i >= 0; i--) {
			// The owner id lets a busy unit pass its count to the row of its owner.
			BigDecimal ownerId = recordSet.getRecord(i).getField("OWNER_ID")
					.getNumber();
			BigDecimal unitId2 = recordSet.getRecord(i).getField("UNIT_ID")
					.getNumber();
			BigDecimal cnt = recordSet.getRecord(i).getField("CNT")
					.getNumber();
			// COUNT never yields null, but the check still guards both null and zero before
			// treating the unit as busy.
			if (cnt != null && cnt.compareTo(BigDecimal.ZERO) != 0) {
				for (int j = i - 1; j >= 0; j--) {
					if (recordSet.getRecord(j).getField("UNIT_ID")
							.getNumber().compareTo(ownerId) == 0) {
						// The owner's CNT comes from COUNT and is never null, so it is added to
						// directly. Example: an owner at 0 with a child at 2 becomes 2, and the
						// owner is then kept when the loop reaches it.
						recordSet.getRecord(j).getField("CNT").setNumber(
								recordSet.getRecord(j).getField("CNT")
										.getNumber().add(cnt));
						break;
					}
				}
			} else {
				// A unit with no PSL rows after settleDate is moved back to settleDate and removed
				// from the list.
				statement.setBigDecimal("UNIT_ID", unitId2);
				if (statement.executeUpdate() == 0) {
					statement2.setBigDecimal("UNIT_ID", unitId2);
					statement2.executeUpdate();
				}
				recordSet.delete(i);
			}
		}
		statement.close();
		statement2.close();
	}

	/**
	 * Loads into the caller's RecordSet the unit's hierarchy row with its last settle date. The
	 * date is null when the unit has never been settled.
	 */
	public boolean getStatus(String unitHierId, BigDecimal unitId,
			VariantHolder<Object> recordHolder, VariantHolder<String> errorHolder) {
		// recordHolder.value must already hold a RecordSet. The query's row, or nothing when the
		// unit is not in the hierarchy, is loaded into it in place.
		try {
			RecordSet recordSet = (RecordSet) recordHolder.value;
			String sql = "SELECT A.UNIT_ID, A.UNIT_HIER_ID, B.LAST_STL_DATE "
					+ " FROM SYS_UNIT_HIER_DTL A "
					+ " LEFT OUTER JOIN PST_CTRL B ON( A.UNIT_ID = B.UNIT_ID AND A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID ";
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement.prepare(sql);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("UNIT_HIER_ID", unitHierId);
			// The outer join returns the hierarchy row even without PST_CTRL, and LAST_STL_DATE
			// then comes back null.
			RecordSetHelper.loadFromResultSet(statement
					.executeQuery(), recordSet);
			statement.close();
			return true;
		} catch (Exception e) {
			// Errors are only written into errorHolder. Unlike settle and unsettle, no rollback is
			// requested here.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Settles a unit up to settleDate. It first settles every direct child that is behind, then
	 * writes per-day PSL rows under the owner, then stores the pending totals in PST_CTRL. Any
	 * failure rolls the whole transaction back.
	 */
	public boolean settle(String unitHierId, BigDecimal unitId,
			Date settleDate, VariantHolder<String> errorHolder) {
		// The steps run in this order: feature check, lock, prepareSettle, permission check, the
		// date test, child settles, PSL rows, registration flags, pending totals, then audit and
		// broadcast.
		String sql;
		// POINT.SETTLING marks a settle already in progress. Only the outermost call registers it,
		// runs prepareSettle and removes it in finally. Nested calls for children see it set and
		// skip these steps.
		Object lock = WaiterFactory
				.getEnv("POINT.SETTLING");

		// The feature check, the permission check and every query sit inside the try, so any
		// exception they throw is turned into a false return with rollback.
		try {
			AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
			if (lock == null)
				WaiterFactory.registerEnv(
						"POINT.SETTLING", "T");

			// Runs only at the outermost call, after the lock is registered. Idle descendants are
			// already settled before the child recursion below starts.
			if (lock == null)
				WaiterFactory.getWaiter(PointSettleHome.class)
						.prepareSettle(unitHierId, unitId, settleDate);

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// On a false result, errorHolder already holds the validator's message, and it is
			// rethrown as the failure.
			if (!sysUserPaHome.validate(null, "POINT_SETTLE", Global.UNKNOWN_ID,
					errorHolder))
				throw new Exception(errorHolder.value);

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// A missing row and an empty date both leave null here, and null is read as the epoch
			// next.
			java.sql.Date lastSettleDate = null;
			sql = "SELECT LAST_STL_DATE FROM PST_CTRL"
					+ " WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				lastSettleDate = resultSet.getDate("LAST_STL_DATE");
			}
			statement.close();
			if (lastSettleDate == null)
				lastSettleDate = new java.sql.Date(0);
			// Returning true here makes repeated calls, or children that prepareSettle already
			// marked, a no-op.
			if (lastSettleDate.compareTo(settleDate) >= 0)
				return true;

			// fromDate is the day after the last settle date. Unlike prepareSettle, both ends are
			// bound as date parameters rather than pasted as text.
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTimeInMillis(lastSettleDate.getTime());
			tempCalendar.add(Calendar.DATE, 1);
			java.sql.Date fromDate = new java.sql.Date(tempCalendar
					.getTimeInMillis());

			// toDate keeps settleDate's time value, so the BETWEEN bounds depend on how the
			// database compares it with FSCL_DATE.
			java.sql.Date toDate = new java.sql.Date(settleDate.getTime());
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			RecordSet recordSet;
			// The children that are still behind are settled first, one by one, through the
			// waiter, so their PSL rows exist before the parent's totals are read.
			sql = "SELECT A.UNIT_ID FROM (SYS_UNIT_HIER_DTL A LEFT OUTER JOIN PST_CTRL B ON(A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID))"
					+ " WHERE A.OWNER_ID = :OWNER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID"
					+ " AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < :LAST_STL_DATE)";
			// A child with no PST_CTRL row or no date counts as behind, as does any child settled
			// before settleDate.
			statement.prepare(sql);
			statement.setBigDecimal("OWNER_ID", unitId);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
					.getTime()));

			recordSet = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement
					.executeQuery(), recordSet);
			statement.close();

			PointSettleHome pointSettleHome = WaiterFactory
					.getWaiter(PointSettleHome.class);
			// Each child call sees POINT.SETTLING set and skips prepareSettle. It may recurse
			// further into its own children. A false result rethrows the child's message, and the
			// whole settle fails.
			for (int i = 0; i < recordSet.recordCount(); i++) {
				if (!pointSettleHome.settle(unitHierId, recordSet.getRecord(i)
						.getField("UNIT_ID").getNumber(), settleDate,
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			BigDecimal ownerId = null;
			// The owner decides where this unit's PSL rows are filed. The same value is used for
			// the PA_XU_TX update and the pending totals further down.
			sql = "SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL"
					+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				ownerId = resultSet.getBigDecimal("OWNER_ID");
			}
			// PSL rows are written only for a unit that has an owner. The root has none.
			if (ownerId != null) {
				// An empty setting means tx mode, read the same way as in prepareSettle.
				String txEnabled0 = sysParameterHome.getValue(txEnabledKey);
				boolean txEnabled = txEnabled0.length() == 0 ? true
						: BoolStr.getBoolean(txEnabled0);
				if (txEnabled) {
					// In tx mode the daily totals come from PA_TX through PA_XU_TX, limited to
					// this owner and settle unit and to fromDate through toDate.
					sql = "SELECT B.FSCL_DATE, SUM(B.PNT_PS) AS PNT_PS, SUM(B.PNT_ENC) AS PNT_ENC"
							+ " FROM PA_XU_TX A INNER JOIN PA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.PA_TX_ID = B.PA_TX_ID)"
							+ " WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.OWNER_ID = :OWNER_ID AND A.STL_UNIT_ID = :STL_UNIT_ID AND B.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
							+ " GROUP BY B.FSCL_DATE ORDER BY B.FSCL_DATE";

					statement.prepare(sql);
					statement.setString("UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("OWNER_ID", ownerId);
					statement.setBigDecimal("STL_UNIT_ID", unitId);
					statement.setDate("FROM_DATE", fromDate);
					statement.setDate("TO_DATE", toDate);
				} else {
					String payModeCode0 = sysParameterHome
							.getValue("POINT_PAY_MODE_CODE");
					// As in prepareSettle, the lookup fills slot 0 of a two-set holder, and only
					// its first record gives the pay mode id.
					VariantHolder rsaHolder = new VariantHolder();
					rsaHolder.value = new RecordSet[2];
					((RecordSet[]) rsaHolder.value)[0] = new RecordSet();

					PaymentModeHome paymentModeHome = WaiterFactory
							.getWaiter(PaymentModeHome.class);
					if (!paymentModeHome.get(payModeCode0, rsaHolder,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					BigDecimal payModeId = ((RecordSet[]) rsaHolder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();

					// Each branch sums the points for one document kind on the documents booked at
					// this unit. For every branch except the last, the customer's owner differs
					// from this unit. The last branch adds the unit's own PSL rows, so the totals
					// of already settled children carry up.
					sql = "SELECT A.FSCL_DATE, SUM(A.PNT_PS) AS PNT_PS  , SUM(A.PNT_ENC) AS PNT_ENC FROM"
							+ " (SELECT A.FSCL_DATE, SUM(A.PNT_PS) AS PNT_PS, 0 AS PNT_ENC "
							+ " FROM (RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
							+ " INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :RLB_UNIT_ID AND A.EFFECTIVE = :RLB_EFFECTIVE"
							+ " AND B.UNIT_HIER_ID = :RLB_UNIT_HIER_ID"
							+ " AND A.FSCL_DATE BETWEEN :RLB_FROM_DATE AND :RLB_TO_DATE"
							+ " AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, 0 AS PNT_PS, SUM(B.ORG_PAY_VAL) AS PNT_ENC"
							+ " FROM (((RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
							+ "INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
							+ "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :RLB_PAY_UNIT_ID AND A.EFFECTIVE = :RLB_PAY_EFFECTIVE"
							+ " AND A.FSCL_DATE BETWEEN :RLB_PAY_FROM_DATE AND :RLB_PAY_TO_DATE AND B.PAY_MODE_ID = :RLB_PAY_PAY_MODE_ID "
							+ " AND D.UNIT_HIER_ID = :RLB_PAY_UNIT_HIER_ID AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, 0 AS PNT_PS, SUM(B.ORG_PAY_VAL) AS PNT_ENC"
							+ " FROM (((SCV A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
							+ "INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)) "
							+ "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :SCV_PAY_UNIT_ID AND A.EFFECTIVE = :SCV_PAY_EFFECTIVE"
							+ " AND A.FSCL_DATE BETWEEN :SCV_PAY_FROM_DATE AND :SCV_PAY_TO_DATE AND B.PAY_MODE_ID = :SCV_PAY_PAY_MODE_ID "
							+ " AND D.UNIT_HIER_ID = :SCV_PAY_UNIT_HIER_ID AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, 0 AS PNT_PS, SUM(A.TTL_PNT) AS PNT_ENC"
							+ " FROM (PEB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
							+ " INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :PEB_UNIT_ID AND A.EFFECTIVE = :PEB_EFFECTIVE "
							+ " AND B.UNIT_HIER_ID = :PEB_UNIT_HIER_ID AND A.FSCL_DATE BETWEEN :PEB_FROM_DATE AND :PEB_TO_DATE AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, SUM(B.PNT_PS) AS PNT_PS, SUM(B.PNT_ENC) AS PNT_ENC"
							+ " FROM ((BPB A LEFT OUTER JOIN COMPANY Z ON (A.UNIT_ID = Z.COMPANY_ID))"
							+ " INNER JOIN BPB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BPB_NUM = B.BPB_NUM))"
							+ " INNER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.CUST_OWNER_ID = C.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :BPB_UNIT_ID AND A.EFFECTIVE = :BPB_EFFECTIVE "
							+ " AND C.UNIT_HIER_ID = :BPB_UNIT_HIER_ID AND A.FSCL_DATE BETWEEN :BPB_FROM_DATE AND :BPB_TO_DATE AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> C.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, SUM(A.PNT_PS) AS PNT_PS, 0 AS PNT_ENC"
							+ " FROM ((DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
							+ " INNER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) INNER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.OWNER_ID = C.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :DPB_UNIT_ID AND A.EFFECTIVE = :DPB_EFFECTIVE "
							+ " AND C.UNIT_HIER_ID = :DPB_UNIT_HIER_ID AND A.FSCL_DATE BETWEEN :DPB_FROM_DATE AND :DPB_TO_DATE AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> C.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, 0 AS PNT_PS, SUM(B.ORG_PAY_VAL) AS PNT_ENC"
							+ " FROM (((DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
							+ " INNER JOIN DPB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.DPB_NUM = B.DPB_NUM))"
							+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :DPB_PAY_UNIT_ID AND A.EFFECTIVE = :DPB_PAY_EFFECTIVE"
							+ " AND A.FSCL_DATE BETWEEN :DPB_PAY_FROM_DATE AND :DPB_PAY_TO_DATE AND B.PAY_MODE_ID = :DPB_PAY_PAY_MODE_ID "
							+ " AND D.UNIT_HIER_ID = :DPB_PAY_UNIT_HIER_ID AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.FSCL_DATE, SUM(B.PNT_PS) AS PNT_PS, 0 AS PNT_ENC"
							+ " FROM (((BDB A LEFT OUTER JOIN COMPANY Z ON (A.UNIT_ID = Z.COMPANY_ID))"
							+ " INNER JOIN BDB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BDB_NUM = B.BDB_NUM))"
							+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :BDB_UNIT_ID AND A.EFFECTIVE = :BDB_EFFECTIVE"
							+ " AND D.UNIT_HIER_ID = :BDB_UNIT_HIER_ID AND A.FSCL_DATE BETWEEN :BDB_FROM_DATE AND :BDB_TO_DATE AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> D.OWNER_ID"
							+ " GROUP BY A.FSCL_DATE "
							+ "UNION ALL SELECT A.OPEN_FSCL_DATE AS FSCL_DATE, 0 AS PNT_PS, SUM(B.ORG_PAY_VAL) AS PNT_ENC"
							+ " FROM (((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
							+ " INNER JOIN CRA_PPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM))"
							+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :CRA_PPY_UNIT_ID AND A.EFFECTIVE = :CRA_PPY_EFFECTIVE"
							+ " AND A.OPEN_FSCL_DATE BETWEEN :CRA_PPY_FROM_DATE AND :CRA_PPY_TO_DATE AND B.PAY_MODE_ID = :CRA_PPY_PAY_MODE_ID"
							+ " AND D.UNIT_HIER_ID = :CRA_PPY_UNIT_HIER_ID AND D.OWNER_ID <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID)"
							+ " GROUP BY A.OPEN_FSCL_DATE "
							+ "UNION ALL SELECT A.CLS_FSCL_DATE AS FSCL_DATE, 0 AS PNT_PS, SUM(B.ORG_PAY_VAL) AS PNT_ENC"
							+ " FROM (((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID))"
							+ " INNER JOIN CRA_SPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM))"
							+ " INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) INNER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.OWNER_ID = D.OWNER_ID)"
							+ " WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) =  :CRA_SPY_UNIT_ID AND A.EFFECTIVE = :CRA_SPY_EFFECTIVE"
							+ " AND A.CLS_FSCL_DATE BETWEEN :CRA_SPY_FROM_DATE AND :CRA_SPY_TO_DATE AND B.PAY_MODE_ID = :CRA_SPY_PAY_MODE_ID"
							+ " AND D.UNIT_HIER_ID = :CRA_SPY_UNIT_HIER_ID AND D.OWNER_ID <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID)"
							+ " GROUP BY A.CLS_FSCL_DATE "
							+ "UNION ALL SELECT A.TX_DATE AS FSCL_DATE, SUM(A.PNT_PS) AS PNT_PS, SUM(A.PNT_ENC) AS PNT_ENC"
							+ " FROM PSL A" + " WHERE A.UNIT_HIER_ID = :PSL_UNIT_HIER_ID "
							+ " AND A.UNIT_ID = :PSL_UNIT_ID "
							+ " AND A.TX_DATE BETWEEN :PSL_FROM_DATE AND :PSL_TO_DATE "
							+ " GROUP BY A.TX_DATE) A " + " GROUP BY A.FSCL_DATE ORDER BY A.FSCL_DATE";
					// Every branch has its own prefixed names, all bound to the same values: this
					// unit, the hierarchy, T for EFFECTIVE, the date range and, in the payment
					// branches, the pay mode id.
					statement.prepare(sql);
					statement.setString("RLB_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("RLB_UNIT_ID", unitId);
					statement.setString("RLB_EFFECTIVE", "T");
					statement.setDate("RLB_FROM_DATE", fromDate);
					statement.setDate("RLB_TO_DATE", toDate);

					statement.setString("RLB_PAY_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("RLB_PAY_UNIT_ID", unitId);
					statement.setString("RLB_PAY_EFFECTIVE", "T");
					statement.setDate("RLB_PAY_FROM_DATE", fromDate);
					statement.setDate("RLB_PAY_TO_DATE", toDate);
					statement.setBigDecimal("RLB_PAY_PAY_MODE_ID", payModeId);

					statement.setString("SCV_PAY_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("SCV_PAY_UNIT_ID", unitId);
					statement.setString("SCV_PAY_EFFECTIVE", "T");
					statement.setDate("SCV_PAY_FROM_DATE", fromDate);
					statement.setDate("SCV_PAY_TO_DATE", toDate);
					statement.setBigDecimal("SCV_PAY_PAY_MODE_ID", payModeId);

					statement.setString("PEB_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("PEB_UNIT_ID", unitId);
					statement.setString("PEB_EFFECTIVE", "T");
					statement.setDate("PEB_FROM_DATE", fromDate);
					statement.setDate("PEB_TO_DATE", toDate);

					statement.setString("BPB_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("BPB_UNIT_ID", unitId);
					statement.setString("BPB_EFFECTIVE", "T");
					statement.setDate("BPB_FROM_DATE", fromDate);
					statement.setDate("BPB_TO_DATE", toDate);

					statement.setString("DPB_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("DPB_UNIT_ID", unitId);
					statement.setString("DPB_EFFECTIVE", "T");
					statement.setDate("DPB_FROM_DATE", fromDate);
					statement.setDate("DPB_TO_DATE", toDate);

					statement.setString("DPB_PAY_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("DPB_PAY_UNIT_ID", unitId);
					statement.setString("DPB_PAY_EFFECTIVE", "T");
					statement.setDate("DPB_PAY_FROM_DATE", fromDate);
					statement.setDate("DPB_PAY_TO_DATE", toDate);
					statement.setBigDecimal("DPB_PAY_PAY_MODE_ID", payModeId);

					statement.setString("BDB_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("BDB_UNIT_ID", unitId);
					statement.setString("BDB_EFFECTIVE", "T");
					statement.setDate("BDB_FROM_DATE", fromDate);
					statement.setDate("BDB_TO_DATE", toDate);

					statement.setString("CRA_PPY_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("CRA_PPY_UNIT_ID", unitId);
					statement.setString("CRA_PPY_EFFECTIVE", "T");
					statement.setDate("CRA_PPY_FROM_DATE", fromDate);
					statement.setDate("CRA_PPY_TO_DATE", toDate);
					statement.setBigDecimal("CRA_PPY_PAY_MODE_ID", payModeId);

					statement.setString("CRA_SPY_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("CRA_SPY_UNIT_ID", unitId);
					statement.setString("CRA_SPY_EFFECTIVE", "T");
					statement.setDate("CRA_SPY_FROM_DATE", fromDate);
					statement.setDate("CRA_SPY_TO_DATE", toDate);
					statement.setBigDecimal("CRA_SPY_PAY_MODE_ID", payModeId);

					// The PSL branch reads rows where this unit is the UNIT_ID, that is, rows its
					// children's settles wrote under it. There is no POSTED filter, so posted and
					// unposted child days both count toward this unit's own day totals.
					statement.setString("PSL_UNIT_HIER_ID", unitHierId);
					statement.setBigDecimal("PSL_UNIT_ID", unitId);
					statement.setDate("PSL_FROM_DATE", fromDate);
					statement.setDate("PSL_TO_DATE", toDate);
				}

				// Runs whichever of the two queries was prepared. Either one returns one row per
				// day, ordered by date.
				RecordSet recordSet2 = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement
						.executeQuery(), recordSet2);

				// PSL rows are keyed by the owner as UNIT_ID and this unit as STL_UNIT_ID. They
				// start out unposted.
				sql = "INSERT INTO PSL (UNIT_HIER_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, PNT_PS, PNT_ENC, GEN_DATE, POSTED) "
						+ "VALUES (:UNIT_HIER_ID, :UNIT_ID, :TX_DATE, :STL_UNIT_ID, :PNT_PS, :PNT_ENC, :GEN_DATE, :POSTED)";
				// The hierarchy, owner, settle unit, generation date and unposted flag stay fixed
				// for all days. Only the date and the two amounts change per row.
				statement.prepare(sql);
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setBigDecimal("STL_UNIT_ID", unitId);
				// GEN_DATE takes the system date from SysInformationHome, not the settled day.
				statement.setDate("GEN_DATE", new java.sql.Date(
						WaiterFactory
								.getWaiter(SysInformationHome.class).date()
								.getTime()));
				statement.setString("POSTED", "F");

				for (int i = 0; i < recordSet2.recordCount(); i++) {
					BigDecimal pntPs = recordSet2.getRecord(i).getField(
							"PNT_PS").getNumber();
					BigDecimal pntEnc = recordSet2.getRecord(i).getField(
							"PNT_ENC").getNumber();
					// Days with both totals at zero get no PSL row.
					if (pntPs.compareTo(BigDecimal.ZERO) != 0
							|| pntEnc.compareTo(BigDecimal.ZERO) != 0) {
						// TX_DATE takes the grouped fiscal date of that day. In document mode this
						// is OPEN_FSCL_DATE or CLS_FSCL_DATE for the CRA branches.
						statement
								.setDate("TX_DATE", new java.sql.Date(
										recordSet2.getRecord(i).getField(
												"FSCL_DATE")
												.getDate().getTime()));
						statement.setBigDecimal("PNT_PS", pntPs);
						statement.setBigDecimal("PNT_ENC", pntEnc);
						statement.executeUpdate();
					}
				}
			}

			// Transactions of this unit still unregistered are flagged as registered.
			sql = "UPDATE PA_XU_TX SET REGISTERED = :NEW_REGISTERED"
					+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID = :OWNER_ID AND STL_UNIT_ID = :STL_UNIT_ID AND REGISTERED = :REGISTERED";
			// Runs after the PSL rows are written, in both modes, using the owner found above and
			// the F-to-T guard in the WHERE clause.
			statement.prepare(sql);
			statement.setString("NEW_REGISTERED", "T");
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("OWNER_ID", ownerId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			statement.setString("REGISTERED", "F");
			statement.executeUpdate();

			// Both totals start at zero, and each query below adds only non-null sums. A unit with
			// no rows keeps 0.
			BigDecimal lastSettlePs = BigDecimal.ZERO;
			BigDecimal lastSettleEnc = BigDecimal.ZERO;
			// The pending total is the unposted PSL amount plus tx points dated after toDate,
			// which this run did not reach.
			sql = "SELECT SUM(A.PNT_PS) AS PNT_PS, SUM(A.PNT_ENC) AS PNT_ENC"
					+ " FROM PSL A WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID AND A.STL_UNIT_ID = :STL_UNIT_ID AND A.POSTED = :POSTED";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			statement.setString("POSTED", "F");
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// Example: unposted PSL rows summing 50 and 20, plus tx points after toDate of 5
				// and 0, store pending totals of 55 and 20.
				BigDecimal temp = resultSet.getBigDecimal("PNT_PS");
				if (temp != null)
					lastSettlePs = lastSettlePs.add(temp);
				temp = resultSet.getBigDecimal("PNT_ENC");
				if (temp != null)
					lastSettleEnc = lastSettleEnc.add(temp);
			}
			resultSet.close();

			sql = "SELECT SUM(B.PNT_PS) AS PNT_PS, SUM(B.PNT_ENC) AS PNT_ENC"
					+ " FROM PA_XU_TX A INNER JOIN PA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.PA_TX_ID = B.PA_TX_ID)"
					+ " WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.OWNER_ID = :OWNER_ID AND A.STL_UNIT_ID = :STL_UNIT_ID AND B.FSCL_DATE > :END_DATE";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("OWNER_ID", ownerId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			// END_DATE is toDate, so this picks only transactions dated after the range just
			// settled.
			statement.setDate("END_DATE", toDate);

			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				BigDecimal temp = resultSet.getBigDecimal("PNT_PS");
				if (temp != null)
					lastSettlePs = lastSettlePs.add(temp);
				temp = resultSet.getBigDecimal("PNT_ENC");
				if (temp != null)
					lastSettleEnc = lastSettleEnc.add(temp);
			}
			resultSet.close();

			// The date and both pending totals are written in a single update.
			sql = "UPDATE PST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE, PG_PNT_PS = :PG_PNT_PS, PG_PNT_ENC = :PG_PNT_ENC WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID";
			statement.prepare(sql);
			statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
					.getTime()));
			statement.setBigDecimal("PG_PNT_PS", lastSettlePs);
			statement.setBigDecimal("PG_PNT_ENC", lastSettleEnc);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			// The update matches nothing when the unit has no PST_CTRL row yet, so one is created.
			if (statement.executeUpdate() == 0) {
				// The first settle of a unit creates its PST_CTRL row with the same date and
				// totals the update would have set.
				sql = "INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE, PS_ENABLED, ENC_ENABLED, PG_PNT_PS, PG_PNT_ENC) "
						+ "VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :PS_ENABLED, :ENC_ENABLED, :PG_PNT_PS, :PG_PNT_ENC)";
				statement.prepare(sql);
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setDate("LAST_STL_DATE", new java.sql.Date(
						settleDate.getTime()));
				statement.setString("PS_ENABLED", "T");
				statement.setString("ENC_ENABLED", "T");
				statement.setBigDecimal("PG_PNT_PS", lastSettlePs);
				statement.setBigDecimal("PG_PNT_ENC", lastSettleEnc);
				statement.executeUpdate();
			}
			statement.close();

			// Audit and broadcast run only after every step above has succeeded, once for each
			// unit settled, children included.
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			Object auditParams[] = new Object[] { unitHierId,
					sysUnitHome.getCode(unitId), settleDate };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "POINT_SETTLE", auditParams);
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("POINT_SETTLED", unitId, Global.UNKNOWN_ID,
							new Object[] { unitHierId, settleDate }, null);
		} catch (Exception e) {
			// Each nested call that fails also reaches here, so rollback is requested at the
			// failing level and again by every caller that rethrows.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		} finally {
			// Only the call that registered the lock removes it. This runs on both success and
			// failure, so a failed settle does not leave the key set.
			if (lock == null)
				WaiterFactory
						.deregisterEnv("POINT.SETTLING");
		}

		return true;
	}

	/**
	 * Moves a unit's settle date back to settleDate. Posted vouchers are reverted and the PSL rows
	 * after that date are deleted. With deep set, the same is done for every child settled later.
	 */
	public boolean unsettle(String unitHierId, BigDecimal unitId,
			Date settleDate, boolean deep, VariantHolder<String> errorHolder) {
		// Each unit moves back only if it is settled past settleDate, its owner is not, and its
		// later PSL rows can be removed with their vouchers reverted.
		String sql;
		// POINT.UNSETTLING works like POINT.SETTLING: only the outermost call sets it, runs
		// prepareUnsettle and clears it.
		Object lock = WaiterFactory
				.getEnv("POINT.UNSETTLING");
		// As in settle, every step below runs inside the try. The lock is registered before the
		// permission check, so finally can clear it on any failure.
		try {
			AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
			if (lock == null)
				WaiterFactory.registerEnv(
						"POINT.UNSETTLING", "T");

			// The permission code POINT_UNSETTLE is checked. A false result carries the
			// validator's message out as the failure.
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "POINT_UNSETTLE",
					Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// This no-op update confirms the row exists; when it matches nothing, a row is
			// inserted with no settle date.
			sql = "UPDATE PST_CTRL SET LAST_STL_DATE = LAST_STL_DATE"
					+ " WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			if (statement.executeUpdate() == 0) {
				sql = "INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, PS_ENABLED, ENC_ENABLED) "
						+ "VALUES (:UNIT_HIER_ID, :UNIT_ID, :PS_ENABLED, :ENC_ENABLED)";
				statement.prepare(sql);
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("PS_ENABLED", "T");
				statement.setString("ENC_ENABLED", "T");
				// The new row leaves LAST_STL_DATE empty. It reads as null below and becomes the
				// epoch, so for any settleDate after the epoch the call returns at the next check.
				statement.executeUpdate();
			}

			// Read after the ensure step, so a row always exists here.
			java.sql.Date lastSettleDate = null;
			sql = "SELECT LAST_STL_DATE FROM PST_CTRL"
					+ " WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			ResultSet resultSet;
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				lastSettleDate = resultSet.getDate("LAST_STL_DATE");
			}
			statement.close();

			if (lastSettleDate == null)
				lastSettleDate = new java.sql.Date(0);
			// A unit already at or before settleDate needs no change.
			if (lastSettleDate.compareTo(settleDate) <= 0)
				return true;

			// The root of the hierarchy has no owner. It skips the owner check and PSL cleanup,
			// and only its own date is moved below.
			BigDecimal ownerId = null;
			sql = "SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL"
					+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				ownerId = resultSet.getBigDecimal("OWNER_ID");
			}

			if (ownerId != null) {
				// Checks the owner's own PST_CTRL date, looked up by setting UNIT_ID to ownerId.
				sql = "SELECT 1 FROM PST_CTRL"
						+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"
						+ " AND LAST_STL_DATE > :LAST_STL_DATE";
				statement.prepare(sql);
				statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
						.getTime()));
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", ownerId);
				resultSet = statement.executeQuery();
				// Only whether a row exists matters, so the result set is closed right after
				// next().
				boolean tmp = resultSet.next();
				resultSet.close();

				// A unit cannot be moved back while its owner is settled past settleDate. The
				// owner's PSL totals include this unit's days.
				if (tmp)
					throw new Exception(MessageFormat.format(messages
							.getString("MSG_UNSETTLE_DATE_EXCEEDS_LIMIT"),
							new Object[] { settleDate }));

				// Lists this unit's PSL rows filed under its owner after settleDate, posted or
				// not. Posted ones are reverted first, then all of them are deleted.
				sql = "SELECT TX_DATE, POSTED FROM PSL"
						+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID";
				statement.prepare(sql);
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setBigDecimal("STL_UNIT_ID", unitId);
				statement.setDate("TX_DATE", new java.sql.Date(settleDate
						.getTime()));

				RecordSet recordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement
						.executeQuery(), recordSet);

				// Collects the dates that had vouchers. An empty list still calls
				// createSettleVoucher, which then sums to zero and makes no voucher.
				ArrayList postedTxDates = new ArrayList();
				for (int i = 0; i < recordSet.recordCount(); i++) {
					// BoolStr turns the stored flag text into a boolean. Only rows read as true go
					// into the list.
					boolean posted = BoolStr.getBoolean(recordSet.getRecord(i)
							.getField("POSTED").getString());
					if (posted)
						postedTxDates.add(recordSet.getRecord(i).getField(
								"TX_DATE").getDate());
				}

				// Only posted dates had vouchers, so only those are reverted. The PST_CTRL totals
				// are adjusted here, before the rows are deleted.
				createSettleVoucher(unitHierId, ownerId, unitId,
						(Date[]) postedTxDates.toArray(new Date[0]), true);

				// Each listed date is deleted one by one. A posted row's STL_DOC_NUM goes with it.
				sql = "DELETE FROM PSL"
						+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID";
				statement.prepare(sql);
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setBigDecimal("STL_UNIT_ID", unitId);
				Date txDate;
				// Loops over every fetched row, posted and unposted alike, unlike the list above.
				for (int i = 0; i < recordSet.recordCount(); i++) {
					txDate = recordSet.getRecord(i).getField("TX_DATE")
							.getDate();
					statement.setDate("TX_DATE", new java.sql.Date(txDate
							.getTime()));
					statement.executeUpdate();
				}
			}

			// The unit's date becomes settleDate. Its pending totals are not recomputed here; only
			// createSettleVoucher's adjustment touched them.
			sql = "UPDATE PST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID";
			statement.prepare(sql);
			statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
					.getTime()));
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.executeUpdate();
			statement.close();

			// With deep set, descendants are pulled back too. Without it, only this unit moves and
			// its children keep their later dates.
			if (deep) {
				// Runs only at the outermost call, and only after this unit's own date has moved.
				// Idle descendants are then moved back without any voucher work.
				if (lock == null)
					WaiterFactory
							.getWaiter(PointSettleHome.class)
							.prepareUnsettle(unitHierId, unitId, settleDate);

				// Children with no date or a date after settleDate are unsettled recursively with
				// the same deep flag.
				sql = "SELECT A.UNIT_ID FROM (SYS_UNIT_HIER_DTL A LEFT OUTER JOIN PST_CTRL B ON(A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID))"
						+ " WHERE A.OWNER_ID = :OWNER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID"
						+ " AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE > :LAST_STL_DATE)";
				// Children with no date are included as well. Each one returns at once in its own
				// call, since its date reads as the epoch.
				statement.prepare(sql);
				statement.setBigDecimal("OWNER_ID", unitId);
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
						.getTime()));

				RecordSet recordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement
						.executeQuery(), recordSet);
				statement.close();

				PointSettleHome pointSettleHome = WaiterFactory
						.getWaiter(PointSettleHome.class);
				// Each child sees POINT.UNSETTLING set and skips prepareUnsettle. This unit's date
				// is already at settleDate, so the owner check in the child passes.
				for (int i = 0; i < recordSet.recordCount(); i++)
					if (!pointSettleHome.unsettle(unitHierId, recordSet
							.getRecord(i).getField("UNIT_ID").getNumber(),
							settleDate, deep, errorHolder))
						throw new Exception(errorHolder.value);
			}

			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			Object auditParams[] = new Object[] { unitHierId,
					sysUnitHome.getCode(unitId), settleDate };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "POINT_UNSETTLE", auditParams);
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("POINT_UNSETTLED", unitId, Global.UNKNOWN_ID,
							new Object[] { unitHierId, settleDate }, null);
		} catch (Exception e) {
			// As in settle, a failing child has already requested rollback, and the parent
			// requests it again before returning false.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		} finally {
			if (lock == null)
				WaiterFactory
						.deregisterEnv("POINT.UNSETTLING");
		}

		return true;
	}

	/**
	 * Marks the given PSL days as posted and creates the voucher for them. If any day is missing
	 * or already posted, the call fails and everything is rolled back.
	 */
	public boolean post(String unitHierId, BigDecimal unitId,
			BigDecimal stlUnitId, Date[] txDates, VariantHolder<String> errorHolder) {
		// The steps run in order: feature and permission checks, flag the days as posted, build
		// the voucher, then stamp its number on the same days.
		try {
			AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The permission code is POINT_SETTLE_POST. The validator's message is rethrown on
			// refusal.
			if (!sysUserPaHome.validate(null, "POINT_SETTLE_POST",
					Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);

			String sql;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// The POSTED = F guard in the WHERE clause makes a repeated post of the same day
			// update nothing, and that is turned into an error below.
			sql = "UPDATE PSL SET POSTED = :NEW_POSTED"
					+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED";
			statement.prepare(sql);
			statement.setString("NEW_POSTED", "T");
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("STL_UNIT_ID", stlUnitId);
			statement.setString("POSTED", "F");
			// Stops at the first day that cannot be posted. Days already flagged in this loop are
			// undone by the rollback in the catch.
			for (Date txDate : txDates) {
				statement.setDate("TX_DATE", new java.sql.Date(txDate
						.getTime()));
				// Zero rows updated means the day does not exist or is already posted.
				if (statement.executeUpdate() == 0)
					throw new Exception(messages
							.getString("MSG_PSL_CAN_NOT_BE_POSTED"));
			}

			// Called after the flags are set, with revert false, so the listed days' amounts
			// reduce the settle unit's pending totals.
			Object result[] = (Object[]) createSettleVoucher(unitHierId,
					unitId, stlUnitId, txDates, false);

			// This update has no POSTED guard, since every listed day was just posted above.
			sql = "UPDATE PSL SET STL_DOC_NUM = :STL_DOC_NUM"
					+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE";
			statement.prepare(sql);
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("STL_UNIT_ID", stlUnitId);
			for (Date txDate : txDates) {
				// Every listed day gets the same document number, or null when createSettleVoucher
				// made no voucher.
				statement.setString("STL_DOC_NUM",
						(result == null ? null : (String) result[1]));
				statement.setDate("TX_DATE", new java.sql.Date(txDate
						.getTime()));
				statement.executeUpdate();
			}

			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

	/**
	 * Clears the posted flag and document number for the given days, then reverts their voucher
	 * amounts. A day that is not currently posted fails the whole call.
	 */
	public boolean unpost(String unitHierId, BigDecimal unitId,
			BigDecimal stlUnitId, Date[] txDates, VariantHolder<String> errorHolder) {
		try {
			AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The permission code is POINT_SETTLE_UNPOST. The validator's message is rethrown on
			// refusal.
			if (!sysUserPaHome.validate(null, "POINT_SETTLE_UNPOST",
					Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);

			String sql;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// Clears the document number in the same update that resets the flag, so an unposted
			// day never keeps a voucher reference.
			sql = "UPDATE PSL SET POSTED = :NEW_POSTED, STL_DOC_NUM = NULL"
					+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED";
			statement.prepare(sql);
			statement.setString("NEW_POSTED", "F");
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("STL_UNIT_ID", stlUnitId);
			// Only rows currently marked T match. An unposted or missing day gives zero updates
			// and fails the call.
			statement.setString("POSTED", "T");
			for (Date txDate : txDates) {
				statement.setDate("TX_DATE", new java.sql.Date(txDate
						.getTime()));
				if (statement.executeUpdate() == 0)
					throw new Exception(messages
							.getString("MSG_PSL_CAN_NOT_BE_UNPOSTED"));
			}

			statement.close();
			// Called after the flags are cleared. Its PSL query has no POSTED filter, so it still
			// finds the amounts and, with revert set, restores the pending totals.
			createSettleVoucher(unitHierId, unitId, stlUnitId, txDates, true);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

	/**
	 * Builds and posts one current-account voucher for the PSL rows of the given dates, then takes
	 * their points off the settle unit's pending totals in PST_CTRL. With revert set, every amount
	 * is negated, so the same dates undo an earlier call. It returns the voucher id, or null when
	 * no voucher was made.
	 */
	private Object createSettleVoucher(String unitHierId, BigDecimal unitId,
			BigDecimal stlUnitId, Date[] txDates, boolean revert)
			throws Exception {
		// The flow is: sum the days, negate when reverting, and build and post a voucher only when
		// every check passes. The PST_CTRL totals of stlUnitId are always adjusted at the end.
		String sql;
		NamedStatement statement = new NamedStatement(TxUnit
				.getConnection());

		SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		// The current-account type and transaction type for the voucher come from system
		// parameters and are read whether or not a voucher is made.
		String caType = sysParameterHome.getValue("POINT_SETTLE_CA_TYPE");
		String caTxType = sysParameterHome.getValue("POINT_SETTLE_CA_TX_TYPE");

		// Starts at zero, so an empty date list sums to zero and makes no voucher.
		BigDecimal ps = BigDecimal.ZERO;
		BigDecimal enc = BigDecimal.ZERO;
		// 求出ps,enc
		sql = "SELECT PNT_PS, PNT_ENC FROM PSL"
				+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"
				+ " AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE";
		statement.prepare(sql);
		statement.setString("UNIT_HIER_ID", unitHierId);
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setBigDecimal("STL_UNIT_ID", stlUnitId);
		// A date with no PSL row adds nothing to the sums.
		for (Date txDate : txDates) {
			// Each day is queried on its own, since the key includes TX_DATE.
			statement.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				ps = ps.add(resultSet.getBigDecimal("PNT_PS"));
				enc = enc.add(resultSet.getBigDecimal("PNT_ENC"));
			}
			resultSet.close();
		}

		// Negating before the comparison and multiplication makes both the voucher and the
		// PST_CTRL adjustment run in reverse.
		if (revert) {
			ps = ps.negate();
			enc = enc.negate();
		}

		Object result = null;
		// A voucher is made only when the two point totals differ. When they are equal, the
		// balances net to zero and only the PST_CTRL totals change.
		if (ps.compareTo(enc) != 0) {
			// Starts true. Each failed check below clears it, and once cleared no voucher is made.
			boolean ok = true;
			BigDecimal stlFsclUnitId = null;
			VariantHolder errorHolder = new VariantHolder();
			// getRoot fills a single RecordSet, and the first record's UNIT_ID is the hierarchy
			// root. It is passed as OWNER_ID so the rate setting is read in the root's context.
			SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);
			VariantHolder rsaHolder = new VariantHolder();
			rsaHolder.value = new RecordSet();
			if (!sysUnitHierarchyHome.getRoot(unitHierId, rsaHolder,
					errorHolder))
				throw new Exception((String) errorHolder.value);
			BigDecimal ownerId = ((RecordSet) rsaHolder.value).getRecord(0)
					.getField("UNIT_ID").getNumber();

			HashMap parameters = new HashMap();
			parameters.put("OWNER_ID", ownerId);
			// The rate is read for the hierarchy's root unit. A setting that does not parse as a
			// number fails with its own message.
			String pointExchangeRate0 = sysParameterHome.getValueByEnv(
					"POINT_EXCHANGE_RATE", parameters).trim();
			// Any text BigDecimal cannot parse, including an empty setting, ends here with the
			// bundle's message, not the parse error.
			BigDecimal pointExchangeRate;
			try {
				pointExchangeRate = new BigDecimal(pointExchangeRate0);
			} catch (Exception e) {
				throw new Exception(
						messages.getString("MSG_INVALID_POINT_EXCHANGE_RATE_SETTING"));
			}

			// The account book of unitId, the owner side, is read first. Only slot 0 of the
			// three-set holder is allocated and read.
			AccountBookHome accountBookHome = WaiterFactory
					.getWaiter(AccountBookHome.class);
			rsaHolder.value = new RecordSet[3];
			((RecordSet[]) rsaHolder.value)[0] = new RecordSet();
			if (!accountBookHome.get(unitId, rsaHolder, errorHolder))
				throw new Exception((String) errorHolder.value);
			BigDecimal fsclUnitId = ((RecordSet[]) rsaHolder.value)[0]
					.getRecord(0).getField("FSCL_UNIT_ID").isNull() ? null
					: ((RecordSet[]) rsaHolder.value)[0].getRecord(0).getField(
							"FSCL_UNIT_ID").getNumber();
			// No voucher is made when the unit has no fiscal unit or the precheck answers true.
			// The PST_CTRL totals are still adjusted below.
			if (fsclUnitId == null) {
				// Without a fiscal unit for the owner side, there is no account to debit or
				// credit.
				ok = false;
			} else {
				VariantHolder precheckResult = new VariantHolder();
				// precheck runs on the owner's fiscal unit. A true answer in precheckResult stops
				// the voucher, though the totals are still adjusted.
				if (!accountBookHome.precheck(fsclUnitId, null,
						precheckResult, errorHolder))
					throw new Exception((String) errorHolder.value);
				if ((Boolean) precheckResult.value)
					ok = false;
			}

			if (ok) {
				rsaHolder.value = new RecordSet[3];
				((RecordSet[]) rsaHolder.value)[0] = new RecordSet();
				// The account book of the settle unit is read the same way, to find the other side
				// of the current account.
				if (!accountBookHome.get(stlUnitId, rsaHolder, errorHolder))
					throw new Exception((String) errorHolder.value);
				stlFsclUnitId = ((RecordSet[]) rsaHolder.value)[0].getRecord(
						0).getField("FSCL_UNIT_ID").getNumber();
				// The settle unit has no fiscal unit, or both sides share one fiscal unit, so there
				// is nothing to settle between separate accounts.
				if (stlFsclUnitId == null
						|| fsclUnitId.compareTo(stlFsclUnitId) == 0)
					ok = false;
			}

			if (ok) {
				SysUserPaHome sysUserPaHome = WaiterFactory
						.getWaiter(SysUserPaHome.class);
				// The session's OWNER_ID topic and passkey state are saved here. The finally block
				// below restores them even when a voucher step throws.
				BigDecimal topicOwnerId = (BigDecimal) WaiterFactory
						.getSession().getContext()
						.getTopic("OWNER_ID");
				// Saved so that finally revokes the passkey only when this call granted it, and
				// leaves an existing passkey in place.
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					// The voucher services run as the fiscal unit. OWNER_ID is switched to it and
					// a passkey is granted only for the duration of this block.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", fsclUnitId);
					// Granted after OWNER_ID is switched, so the voucher services below run as the
					// fiscal unit with the passkey held.
					sysUserPaHome.grantPasskey();

					// 生成凭证
					CurrentAccountVoucherHome CurrentAccountVoucherHome = WaiterFactory
							.getWaiter(CurrentAccountVoucherHome.class);
					// getStructure fills two empty record sets, header in slot 0 and lines in slot
					// 1, and both are cleared below before new rows are appended.
					rsaHolder.value = new RecordSet[2];
					((RecordSet[]) rsaHolder.value)[0] = new RecordSet();
					((RecordSet[]) rsaHolder.value)[1] = new RecordSet();
					if (!CurrentAccountVoucherHome.getStructure(rsaHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);
					RecordSet dbRecordSet = ((RecordSet[]) rsaHolder.value)[0];
					RecordSet crRecordSet = ((RecordSet[]) rsaHolder.value)[1];
					Record record;

					VariantHolder voucherIdHolder = new VariantHolder();
					VariantHolder voucherNumHolder = new VariantHolder();

					// 给dbRecordSet及crRecordSet赋值
					dbRecordSet.clear();
					// Clearing both sets ensures the voucher holds exactly one header and one line
					// built here.
					crRecordSet.clear();
					// Points are turned into money with the root owner's exchange rate. For
					// example, ps 100, enc 40 and rate 0.01 give a debit of 1.00 and a credit of
					// 0.40.
					BigDecimal dbValue = ps.multiply(pointExchangeRate);
					// With revert set, both values are negative, so an undo voucher carries
					// negated debit and credit.
					BigDecimal crValue = enc.multiply(pointExchangeRate);
					// The header row is fixed: BL value form, not a memo, and the configured
					// transaction type.
					record = dbRecordSet.append();
					record.getField("CA_VAL_FORM").setString("BL");
					record.getField("IS_MEMO").setString("F");
					record.getField("CA_TX_TYPE").setString(caTxType);
					// The kind follows the sign of the net balance: OI when credit exceeds debit,
					// otherwise OO. In the example above, 1.00 against 0.40 gives OO.
					if (dbValue.compareTo(crValue) < 0)
						record.getField("CA_TX_KIND").setString("OI");
					else
						record.getField("CA_TX_KIND").setString("OO");
					// post() commits the appended header into its record set before the line is
					// appended.
					record.post();

					// The single line carries both debit and credit, plus the current account
					// found next.
					record = crRecordSet.append();
					record.getField("DB_VAL").setNumber(dbValue);
					record.getField("CR_VAL").setNumber(crValue);
					VariantHolder rsHolder = new VariantHolder();
					RecordSet recordSet = new RecordSet();
					rsHolder.value = recordSet;
					CurrentAccountHome currentAccountHome = WaiterFactory
							.getWaiter(CurrentAccountHome.class);
					// Looks up the current account between the owner's fiscal unit and the settle
					// unit's fiscal unit for the configured type. Only the first record's CA_ID is
					// used.
					if (!currentAccountHome.getByUnit(fsclUnitId, stlFsclUnitId,
							caType, rsHolder, errorHolder))
						throw new Exception((String) errorHolder.value);
					BigDecimal caId = recordSet.getRecord(0).getField("CA_ID")
							.getNumber();
					record.getField("CA_ID").setNumber(caId);
					record.post();

					// Both record sets are turned into deltas in header-then-lines order, as add
					// takes them.
					DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(dbRecordSet,
							deltaRecordSets[0]);
					RecordSetHelper.saveToDeltaRecordSet(crRecordSet,
							deltaRecordSets[1]);

					// The voucher goes through add, confirm, check and post in this order. A
					// failure at any step throws, and the caller rolls the transaction back.
					if (!CurrentAccountVoucherHome.add(null, deltaRecordSets,
							voucherIdHolder, voucherNumHolder, errorHolder))
						throw new Exception((String) errorHolder.value);
					// Each step works on the voucher id returned by add. A false result rethrows
					// the service's message, so a partly processed voucher is left to the caller's
					// rollback.
					if (!CurrentAccountVoucherHome.confirm(
							voucherIdHolder.value, null, errorHolder))
						throw new Exception((String) errorHolder.value);
					if (!CurrentAccountVoucherHome.check(voucherIdHolder.value, null,
							errorHolder))
						throw new Exception((String) errorHolder.value);
					if (!CurrentAccountVoucherHome.post(voucherIdHolder.value, null,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					// Set only after post succeeds, so any earlier failure leaves no id to return.
					result = voucherIdHolder.value;
				} finally {
					// The passkey is revoked and OWNER_ID is restored in finally, so the session
					// context goes back to its prior state even when a voucher step throws.
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", topicOwnerId);
				}
			}
		}

		// A missing total counts as 0. With revert set, ps and enc are negative here, so this
		// subtraction adds the points back.
		sql = "UPDATE PST_CTRL SET PG_PNT_PS = $IIF$(PG_PNT_PS IS NULL, 0, PG_PNT_PS) - :PNT_PS,"
				+ " PG_PNT_ENC = $IIF$(PG_PNT_ENC IS NULL, 0, PG_PNT_ENC) - :PNT_ENC"
				+ " WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
		// Applied to stlUnitId's PST_CTRL row whether or not a voucher was made. Example: pending
		// 55, and posting a day of 30 leaves 25. Unposting that day subtracts -30 and gives 55
		// again.
		statement.prepare(sql);
		statement.setBigDecimal("PNT_PS", ps);
		statement.setBigDecimal("PNT_ENC", enc);
		statement.setString("UNIT_HIER_ID", unitHierId);
		statement.setBigDecimal("UNIT_ID", stlUnitId);
		statement.executeUpdate();
		statement.close();

		return result;
	}
}
