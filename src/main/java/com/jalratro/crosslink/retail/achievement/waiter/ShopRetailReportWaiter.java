/*
 * Builds retail sales reports for shops from slip records: a per-shop KPI summary over day, week,
 * month or year periods, a grouped sales listing, and a ranking of shops by a chosen sales figure.
 * Each public method first asks the user-permission waiter about the "SHOP_RETAIL_REPORT" right
 * and reads its options from a criteria HashMap. It then runs SQL through a NamedStatement on the
 * transaction's connection, and on failure fills the error holder and returns false instead of
 * throwing. fetchKPI and rank share the same period arithmetic: a current period, the matching
 * period of the previous cycle, and the immediately preceding period. In all three methods the
 * system parameter RETAIL_TAKE_BOOKING_AS_SELLING decides which slip kinds count as sales.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.ShopRetailReportHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Has no fields, so each call builds its own statements, calendars and result maps from local
 * variables.
 */
public class ShopRetailReportWaiter
implements ShopRetailReportHome {
	/**
	 * Computes KPI figures for one shop and stores them in result.value as a HashMap keyed first
	 * by range code, then by field name. Returns false with the error text set when the permission
	 * check fails or any step throws.
	 */
	@Override
	public boolean fetchKPI(BigDecimal shopId, Object criteria,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "SHOP_RETAIL_REPORT", shopId, error)) {
				throw new Exception(error.value);
			}

			// criteria must be a HashMap. BASE_DATE defaults to the system date, and RANGES is a
			// semicolon list of codes such as "D;M". An empty or missing RANGES gives an empty
			// result map.
			HashMap criteriaData = (HashMap)criteria;
			Date baseDate = (Date)criteriaData.get("BASE_DATE");
			if (baseDate == null) {
				baseDate = WaiterFactory.getWaiter(SysInformationHome.class).date();
			}
			String rangesStr = (String)criteriaData.get("RANGES");
			String [] ranges = null;
			if (rangesStr != null && rangesStr.length() > 0) {
				ranges = rangesStr.split(";");
			} else {
				ranges = new String[0];
			}
			
			// Indexed as [range][period][from/to]. Period 0 is current, 1 is the same period of
			// the previous cycle and 2 is the previous period; slots left null are skipped when
			// querying.
			Date [][][] dateRanges = new Date[ranges.length][3][2];
			
			Calendar calendar = Calendar.getInstance();
			
			// Current period, same period of the previous cycle, previous period
			Date [] dates = {baseDate, null, null};
			
			HashMap rangesData = new HashMap();
			
			// With the parameter on, booking slips (kind B) count as sales and sale slips that
			// carry a booking number are left out; otherwise only kind S slips count.
			String bookingAsSelling = "";
			if (BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("RETAIL_TAKE_BOOKING_AS_SELLING"))) {
				bookingAsSelling = " AND ((A.RLB_KIND = 'S' AND (A.BK_RLB_NUM IS NULL OR $STRLEN$(A.BK_RLB_NUM) = 0)) OR (A.RLB_KIND = 'B')) ";
			} else {
				bookingAsSelling = " AND A.RLB_KIND = 'S' ";
			}
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			for (int idx=0; idx<ranges.length; idx++) {
				String range = ranges[idx];

				// Daily periods use the same weekday one week earlier and the day before, and each
				// period is a single day, so from and to are equal. A Wednesday base gives the
				// previous Wednesday and the Tuesday.
				if (range.equals("D")) {
					calendar.setTime(baseDate);
					calendar.add(Calendar.WEEK_OF_YEAR, -1);
					dates[1] = calendar.getTime();

					calendar.setTime(baseDate);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					dates[2] = calendar.getTime();

					for (int j=0; j<dates.length; j++) {
						dateRanges[idx][j][0] = dates[j];
						dateRanges[idx][j][1] = dates[j];
					}
				} else if (range.equals("W")) {
					calendar.setTime(baseDate);
					calendar.add(Calendar.MONTH, -1);
					dates[1] = calendar.getTime();

					calendar.setTime(baseDate);
					calendar.add(Calendar.WEEK_OF_YEAR, -1);
					dates[2] = calendar.getTime();

					for (int j=0; j<dates.length; j++) {
						calendar.setTime(dates[j]);
						// Weeks run from Monday to Sunday
						int DOW = calendar.get(Calendar.DAY_OF_WEEK);
						// DAY_OF_WEEK is 1 for Sunday, so a Sunday steps back 6 days and any other
						// day steps back DOW-2. A Wednesday (4) moves back 2 to Monday, and adding
						// 6 then reaches Sunday.
						calendar.add(Calendar.DAY_OF_MONTH, DOW == 1 ? -6 : 2-DOW);
						dateRanges[idx][j][0] = calendar.getTime();
						calendar.add(Calendar.DAY_OF_MONTH, 6);
						dateRanges[idx][j][1] = calendar.getTime();
					}
				} else if (range.equals("M")) {
					calendar.setTime(baseDate);
					calendar.add(Calendar.YEAR, -1);
					dates[1] = calendar.getTime();

					calendar.setTime(baseDate);
					calendar.add(Calendar.MONTH, -1);
					dates[2] = calendar.getTime();

					for (int j=0; j<dates.length; j++) {
						calendar.setTime(dates[j]);
						// Subtracting DAY_OF_MONTH-1 lands on the first day; adding a month and
						// then going back one day gives that month's last day. A base in
						// mid-February of a leap year therefore ends on day 29.
						calendar.add(Calendar.DAY_OF_MONTH, 1-calendar.get(Calendar.DAY_OF_MONTH));
						dateRanges[idx][j][0] = calendar.getTime();
						calendar.add(Calendar.MONTH, 1);
						calendar.add(Calendar.DAY_OF_MONTH, -1);
						dateRanges[idx][j][1] = calendar.getTime();
					}
				} else if (range.equals("Y")) {
					calendar.setTime(baseDate);
					dates[1] = null;

					calendar.setTime(baseDate);
					calendar.add(Calendar.YEAR, -1);
					dates[2] = calendar.getTime();

					for (int j=0; j<dates.length; j++) {
						if (dates[j] != null) {
							calendar.setTime(dates[j]);
							// Applies the same trick with DAY_OF_YEAR: back to the first day of
							// the year, then forward one year and back one day to its last day.
							calendar.add(Calendar.DAY_OF_MONTH, 1-calendar.get(Calendar.DAY_OF_YEAR));
							dateRanges[idx][j][0] = calendar.getTime();
							calendar.add(Calendar.YEAR, 1);
							calendar.add(Calendar.DAY_OF_MONTH, -1);
							dateRanges[idx][j][1] = calendar.getTime();
						} else {
							dateRanges[idx][j][0] = null;
							dateRanges[idx][j][1] = null;
						}
					}
				}
				
				// Holds the raw and derived values for this range. Current-period keys have no
				// suffix, and the other periods get "_1" and "_2". A range code other than D, W, M
				// or Y leaves every slot null, so this map ends up with only null _SPR and _PPR
				// entries.
				HashMap fieldsData = new HashMap();
				for (int j=0; j<dateRanges[idx].length; j++) {
					if (dateRanges[idx][j][0] == null || dateRanges[idx][j][1] == null) {
						continue;
					}
					
					java.sql.Date fromDate = new java.sql.Date(dateRanges[idx][j][0].getTime());
					java.sql.Date toDate = new java.sql.Date(dateRanges[idx][j][1].getTime());
					
					String suffix = j==0 ? "" : "_"+j;

					// planVal stays null when no plan row exists. The slip figures default to
					// zero, so an empty period reads as no sales rather than as missing.
					BigDecimal planVal = null;
					BigDecimal finVal = BigDecimal.ZERO;
					BigDecimal ordCnt = BigDecimal.ZERO;
					BigDecimal itemCnt = BigDecimal.ZERO;
					BigDecimal orgVal = BigDecimal.ZERO;

					// The plan header must match the period boundaries exactly, so a plan covering
					// a different span is not found. Only the first returned row is used.
					statement.prepare("SELECT B.VAL AS PLAN_VAL FROM HSP A INNER JOIN HSP_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.HSP_NUM = B.HSP_NUM) WHERE B.SHOP_ID = :SHOP_ID AND A.FROM_DATE = :FROM_DATE AND A.TO_DATE = :TO_DATE AND A.EFFECTIVE = :EFFECTIVE");
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setDate("FROM_DATE", fromDate);
					statement.setDate("TO_DATE", toDate);
					statement.setString("EFFECTIVE", "T");
					ResultSet resultSet = statement.executeQuery();
					if (resultSet.next()) {
						planVal = resultSet.getBigDecimal("PLAN_VAL");
					}
					resultSet.close();
					fieldsData.put("PLAN_VAL"+suffix, planVal);

					// SUM over no rows yields NULL while COUNT yields 0, hence the null-to-zero
					// fallbacks below. ORD_CNT counts slips and ITEM_CNT sums their quantities.
					statement.prepare("SELECT SUM(A.TTL_VAL) AS FIN_VAL, COUNT(*) AS ORD_CNT, SUM(A.TTL_QTY) AS ITEM_CNT FROM RLB A WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE AND A.EFFECTIVE = :EFFECTIVE"+bookingAsSelling);
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setDate("FROM_DATE", fromDate);
					statement.setDate("TO_DATE", toDate);
					statement.setString("EFFECTIVE", "T");
					resultSet = statement.executeQuery();
					if (resultSet.next()) {
						finVal = resultSet.getBigDecimal("FIN_VAL");
						if (finVal == null) finVal = BigDecimal.ZERO;
						ordCnt = resultSet.getBigDecimal("ORD_CNT");
						if (ordCnt == null) ordCnt = BigDecimal.ZERO;
						itemCnt = resultSet.getBigDecimal("ITEM_CNT");
						if (itemCnt == null) itemCnt = BigDecimal.ZERO;
					}
					resultSet.close();
					fieldsData.put("FIN_VAL"+suffix, finVal);
					fieldsData.put("ORD_CNT"+suffix, ordCnt);
					fieldsData.put("ITEM_CNT"+suffix, itemCnt);

					// ORG_VAL is the list value of the detail lines (unit price times quantity),
					// used as the base of the discount rate.
					statement.prepare("SELECT SUM(B.UNIT_PRICE * B.QTY) AS ORG_VAL FROM RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE AND A.EFFECTIVE = :EFFECTIVE"+bookingAsSelling);
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setDate("FROM_DATE", fromDate);
					statement.setDate("TO_DATE", toDate);
					statement.setString("EFFECTIVE", "T");
					resultSet = statement.executeQuery();
					if (resultSet.next()) {
						orgVal = resultSet.getBigDecimal("ORG_VAL");
						if (orgVal == null) orgVal = BigDecimal.ZERO;
					}
					resultSet.close();
					
					// Each ratio is null when its divisor is null or zero. Example: FIN_VAL 1200,
					// PLAN_VAL 1000, ORD_CNT 40, ITEM_CNT 100 and ORG_VAL 1500 give VAL_CPRT
					// 1.2000, ASS_PU_RATE 2.5000, AVG_ORD_VAL 30.00, AVG_ITEM_PRICE 12.00 and
					// AVG_DISC_RATE 0.8000.
					fieldsData.put("VAL_CPRT"+suffix, planVal != null && planVal.compareTo(BigDecimal.ZERO) != 0 && finVal != null ? finVal.divide(planVal, 4, BigDecimal.ROUND_HALF_UP) : null);
					fieldsData.put("ASS_PU_RATE"+suffix, ordCnt != null && ordCnt.compareTo(BigDecimal.ZERO) != 0 && itemCnt != null ? itemCnt.divide(ordCnt, 4, BigDecimal.ROUND_HALF_UP) : null);
					fieldsData.put("AVG_ORD_VAL"+suffix, ordCnt != null && ordCnt.compareTo(BigDecimal.ZERO) != 0 && finVal != null ? finVal.divide(ordCnt, 2, BigDecimal.ROUND_HALF_UP) : null);
					fieldsData.put("AVG_ITEM_PRICE"+suffix, itemCnt != null && itemCnt.compareTo(BigDecimal.ZERO) != 0 && finVal != null ? finVal.divide(itemCnt, 2, BigDecimal.ROUND_HALF_UP) : null);
					fieldsData.put("AVG_DISC_RATE"+suffix, orgVal != null && orgVal.compareTo(BigDecimal.ZERO) != 0 && finVal != null ? finVal.divide(orgVal, 4, BigDecimal.ROUND_HALF_UP) : null);
				}
				// For every field, _SPR is the current value over the same-period value and _PPR
				// is the current value over the previous-period value, to four decimals. Either is
				// null when a side is missing or the divisor is zero; FIN_VAL 1200 against
				// FIN_VAL_2 800 gives FIN_VAL_PPR 1.5000.
				for (String field : "PLAN_VAL,FIN_VAL,VAL_CPRT,ORD_CNT,ITEM_CNT,ASS_PU_RATE,AVG_ORD_VAL,AVG_ITEM_PRICE,AVG_DISC_RATE".split(",")) {
					BigDecimal currentVal = (BigDecimal)fieldsData.get(field);
					BigDecimal samePeriodVal = (BigDecimal)fieldsData.get(field+"_1");
					BigDecimal prevPeriodVal = (BigDecimal)fieldsData.get(field+"_2");

					fieldsData.put(field+"_SPR", samePeriodVal != null && samePeriodVal.compareTo(BigDecimal.ZERO) != 0 && currentVal != null ? currentVal.divide(samePeriodVal, 4, BigDecimal.ROUND_HALF_UP) : null);
					fieldsData.put(field+"_PPR", prevPeriodVal != null && prevPeriodVal.compareTo(BigDecimal.ZERO) != 0 && currentVal != null ? currentVal.divide(prevPeriodVal, 4, BigDecimal.ROUND_HALF_UP) : null);
				}
				// A range code repeated in RANGES overwrites its earlier entry.
				rangesData.put(range, fieldsData);
			}

			statement.close();

			result.value = rangesData;
			
			return true;
		} catch (Exception e) {
			// The exception is handed to ExceptionFormat together with the error holder, and false
			// signals the failure to the caller.
			ExceptionFormat.format(e, error);
			
			return false;
		}
	}

	/**
	 * Loads grouped slip totals into the RecordSet the caller supplies in result.value; this
	 * method does not create one. Bit 1 of mode adds the owner unit's own slips and bit 2 adds
	 * shops below units in the hierarchy. Mode 0 matches no rows.
	 */
	@Override
	public boolean list(int mode, Object criteria, Object parameters,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			VariantHolder<Object> allShopsHolder = new VariantHolder<Object>();
			VariantHolder<Object> shopIdsHolder = new VariantHolder<Object>();

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// examine reports whether the user may see all shops and, if not, which shop ids are
			// permitted. Both holders are cast below without null checks, so examine must fill
			// them when it succeeds.
			if (!sysUserPaHome.examine(null, "SHOP_RETAIL_REPORT", (VariantHolder) allShopsHolder, (VariantHolder) shopIdsHolder, error)) {
				throw new Exception(error.value);
			}
			
			RecordSet set = (RecordSet)result.value;
			
			// ownerId comes from the session's OWNER_ID topic and is written into the SQL text as
			// a literal.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			StringBuffer condSql = new StringBuffer();
			
			// "1 = 2" is a false seed, so each optional clause can start with OR. Because && binds
			// tighter than ||, the owner clause is added for bit 1, or for bit 2 only when the
			// user is limited to specific shops.
			condSql.append("(((1 = 2");
			if ((mode & 1) != 0 || (mode & 2) != 0 && !((Boolean)allShopsHolder.value)) {
				condSql.append(" OR (A.UNIT_ID = "+ownerId+")");
			}
			condSql.append(")");

			// A limited user is narrowed further to the permitted shop ids; ids 3 and 7 give
			// "A.SHOP_ID IN (3,7)".
			if (!((Boolean)allShopsHolder.value)) {
				BigDecimal [] shopArray = (BigDecimal [])shopIdsHolder.value;
				condSql.append(" AND (A.SHOP_ID IN (");
				for (int idx=0; idx<shopArray.length; idx++) {
					if (idx > 0) condSql.append(",");
					condSql.append(shopArray[idx]);
				}
				condSql.append("))");
			}
			condSql.append(")");

			// Matches a shop whose hierarchy path starts with another unit's path plus that unit's
			// id and "|", which places the shop beneath that unit. Those units are the permitted
			// shops, or the owner when all shops are allowed.
			if ((mode & 2) != 0) {
				condSql.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.SHOP_ID AND ");
				if (!((Boolean)allShopsHolder.value)) {
					BigDecimal [] shopArray = (BigDecimal [])shopIdsHolder.value;
					condSql.append("Z2.UNIT_ID IN (");
					for (int idx=0; idx<shopArray.length; idx++) {
						if (idx > 0) condSql.append(",");
						condSql.append(shopArray[idx]);
					}
					condSql.append(")");
				} else {
					condSql.append("Z2.UNIT_ID = "+ownerId);
				}
				condSql.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}
			condSql.append(")");
			
			VariantHolder<Object> startingDateHolder = new VariantHolder<Object>();
			if (!sysUserPaHome.getStartingDate(null, (VariantHolder) startingDateHolder, error)) {
				throw new Exception(error.value);
			}
			Date startingDate = (Date)startingDateHolder.value;
			// Slips dated before the user's starting date are excluded, with the date written into
			// the SQL as a yyyyMMdd literal.
			if (startingDate != null) {
				if (condSql.length() > 0) condSql.append(" AND ");
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				String startingDateString = dateFormat.format(startingDate);
				condSql.append("(A.FSCL_DATE >= $STRTODATE$('" + startingDateString + "'))");
			}

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// A SHOP value of "SHOP" adds per-shop grouping, and a DATE value of FSCL_DATE or
			// DOC_DATE adds per-date grouping; any other value leaves that dimension out. Setting
			// both to SHOP and FSCL_DATE groups by A.SHOP_ID, C.UNIT_NUM, B.UNIT_NAME,
			// A.FSCL_DATE.
			HashMap assitData = (HashMap)criteria;
			String shopFld = (String)assitData.get("SHOP");
			if (shopFld == null) {
				shopFld = "";
			}
			String dateFld = (String)assitData.get("DATE");
			if (dateFld == null) {
				dateFld = "";
			}

			// Links result field names to the SQL expressions they are read from; the map goes to
			// composeSql together with the caller's parameters.
			HashMap map = new HashMap();
			map.put("SHOP_ID", "A.SHOP_ID");
			map.put("SHOP_NUM", "C.UNIT_NUM");
			map.put("SHOP_NAME", "B.UNIT_NAME");

			String selectPart = "";
			String groupPart = "";

			if (shopFld.equals("SHOP")) {
				if (groupPart.length() > 0) groupPart += ", ";
				selectPart += "A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, ";
				groupPart += "A.SHOP_ID, C.UNIT_NUM, B.UNIT_NAME";
			}

			if (dateFld.equals("FSCL_DATE") || dateFld.equals("DOC_DATE")) {
				if (groupPart.length() > 0) groupPart += ", ";
				selectPart += "A."+dateFld+", ";
				groupPart += "A."+dateFld;
			}

			boolean takeBookingAsSelling = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("RETAIL_TAKE_BOOKING_AS_SELLING"));
			// ORD_CNT counts only slips with a non-null TTL_QTY, because COUNT(column) skips
			// nulls.
			String fixedSql = "SELECT "+selectPart+"COUNT(A.TTL_QTY) AS ORD_CNT, SUM(A.TTL_QTY) AS TTL_QTY, SUM(A.TTL_VAL) AS TTL_VAL, SUM(A.TTL_PAY_VAL) AS TTL_PAY_VAL, SUM(A.PNT_ENC) AS PNT_ENC, SUM(A.PNT_PS) AS PNT_PS, SUM(A.EGC_VAL) AS EGC_VAL FROM ((RLB A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID)) ";
			// The sales-kind filter and EFFECTIVE = 'T' are appended outside the parenthesised
			// scope clause, so they apply to every row whatever the mode.
			if (takeBookingAsSelling) {
				condSql.append(" AND A.EFFECTIVE ='T' AND ((A.RLB_KIND = 'S' AND (A.BK_RLB_NUM IS NULL OR $STRLEN$(A.BK_RLB_NUM) = 0)) OR (A.RLB_KIND = 'B')) ");
			} else {
				condSql.append(" AND A.RLB_KIND = 'S' AND A.EFFECTIVE ='T'");
			}

			ProvideHelper.composeSql(statement, fixedSql, condSql.toString(),
					groupPart, "", groupPart, parameters, map);

			ResultSet resultSet = statement.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, set);
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			
			return false;
		}
	}

	/**
	 * Ranks active shops by one column for a single period type. For each listed shop it stores
	 * rank, slip count, quantity and value for the current (_CP), same (_SP) and previous (_PP)
	 * periods, plus comparisons, in a new RecordSet placed in result.value. A missing ROWS, RANGES
	 * or RANK_SCP entry throws and ends in the false return.
	 */
	@Override
	public boolean rank(int mode, Object criteria, Object parameters,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			VariantHolder<Object> allShopsHolder = new VariantHolder<Object>();
			VariantHolder<Object> shopIdsHolder = new VariantHolder<Object>();

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.examine(null, "SHOP_RETAIL_REPORT", (VariantHolder) allShopsHolder, (VariantHolder) shopIdsHolder, error)) {
				throw new Exception(error.value);
			}
			
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			StringBuffer condSql = new StringBuffer();
			
			// Parts enclosed in @ER@ markers are replaced when ranking outside the current scope
			condSql.append("(((1 = 2 ");
			if ((mode & 1) != 0 || (mode & 2) != 0 && !((Boolean)allShopsHolder.value)) {
				// The owner filter here uses the shop's OWNER_ID column, because these rows come
				// from SHOP rather than from slips.
				condSql.append("OR (A.OWNER_ID = "+ownerId+")");
			}
			condSql.append(")");

			if (!((Boolean)allShopsHolder.value)) {
				BigDecimal [] array = (BigDecimal [])shopIdsHolder.value;
				// Markers bracket this shop-id list and, below, the hierarchy unit list. Up to
				// four markers therefore appear, and only when the user is limited to specific
				// shops.
				condSql.append("@ER@ AND (A.SHOP_ID IN (");
				for (int idx=0; idx<array.length; idx++) {
					if (idx > 0) condSql.append(",");
					condSql.append(array[idx]);
				}
				condSql.append("))@ER@");
			}
			condSql.append(")");

			if ((mode & 2) != 0) {
				condSql.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.SHOP_ID AND ");
				if (!((Boolean)allShopsHolder.value)) {
					BigDecimal [] array = (BigDecimal [])shopIdsHolder.value;
					condSql.append("@ER@Z2.UNIT_ID IN (");
					for (int idx=0; idx<array.length; idx++) {
						if (idx > 0) condSql.append(",");
						condSql.append(array[idx]);
					}
					condSql.append(")@ER@");
				} else {
					condSql.append("Z2.UNIT_ID = "+ownerId);
				}
				condSql.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}
			// Only active shops (status "A") qualify; the SHOP_STATUS parameter is set again after
			// each composeSql.
			condSql.append(") AND A.SHOP_STATUS = :SHOP_STATUS ");

			HashMap assitData = (HashMap)criteria;
			BigDecimal rows = (BigDecimal)assitData.get("ROWS");
			Date baseDate = (Date)assitData.get("BASE_DATE");
			String rangesStr = (String)assitData.get("RANGES");
			String rngScope = (String)assitData.get("RANK_SCP");
			String rngField = (String)assitData.get("RANK_FLD");
			// The rank field is spliced into the ORDER BY text and read back as a record field
			// name, so it must be a plain identifier such as TTL_VAL.
			if (rngField == null || !rngField.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				throw new IllegalArgumentException("Invalid rank field.");
			}

			if (baseDate == null) {
				baseDate = WaiterFactory.getWaiter(SysInformationHome.class).date();
			}
			
			// Indexed as [period][from/to] with the same three periods as fetchKPI. An
			// unrecognised RANGES code leaves every slot null, so no period is ranked.
			Date [][] dates = new Date[3][2];

			Calendar calendar = Calendar.getInstance();

			// Current period, same period of the previous cycle, previous period
			Date [] array0 = {baseDate, null, null};

			if (rangesStr.equals("D")) {
				calendar.setTime(baseDate);
				calendar.add(Calendar.WEEK_OF_YEAR, -1);
				array0[1] = calendar.getTime();

				calendar.setTime(baseDate);
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				array0[2] = calendar.getTime();

				for (int j=0; j<array0.length; j++) {
					dates[j][0] = array0[j];
					dates[j][1] = array0[j];
				}
			} else if (rangesStr.equals("W")) {
				calendar.setTime(baseDate);
				calendar.add(Calendar.MONTH, -1);
				array0[1] = calendar.getTime();

				calendar.setTime(baseDate);
				calendar.add(Calendar.WEEK_OF_YEAR, -1);
				array0[2] = calendar.getTime();

				for (int j=0; j<array0.length; j++) {
					calendar.setTime(array0[j]);
					// Weeks run from Monday to Sunday
					int DOW = calendar.get(Calendar.DAY_OF_WEEK);
					calendar.add(Calendar.DAY_OF_MONTH, DOW == 1 ? -6 : 2-DOW);
					dates[j][0] = calendar.getTime();
					calendar.add(Calendar.DAY_OF_MONTH, 6);
					dates[j][1] = calendar.getTime();
				}
			} else if (rangesStr.equals("M")) {
				calendar.setTime(baseDate);
				calendar.add(Calendar.YEAR, -1);
				array0[1] = calendar.getTime();

				calendar.setTime(baseDate);
				calendar.add(Calendar.MONTH, -1);
				array0[2] = calendar.getTime();

				for (int j=0; j<array0.length; j++) {
					calendar.setTime(array0[j]);
					calendar.add(Calendar.DAY_OF_MONTH, 1-calendar.get(Calendar.DAY_OF_MONTH));
					dates[j][0] = calendar.getTime();
					calendar.add(Calendar.MONTH, 1);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					dates[j][1] = calendar.getTime();
				}
			} else if (rangesStr.equals("Y")) {
				calendar.setTime(baseDate);
				array0[1] = null;

				calendar.setTime(baseDate);
				calendar.add(Calendar.YEAR, -1);
				array0[2] = calendar.getTime();

				for (int j=0; j<array0.length; j++) {
					if (array0[j] != null) {
						calendar.setTime(array0[j]);
						calendar.add(Calendar.DAY_OF_MONTH, 1-calendar.get(Calendar.DAY_OF_YEAR));
						dates[j][0] = calendar.getTime();
						calendar.add(Calendar.YEAR, 1);
						calendar.add(Calendar.DAY_OF_MONTH, -1);
						dates[j][1] = calendar.getTime();
					} else {
						dates[j][0] = null;
						dates[j][1] = null;
					}
				}
			}
			
			// Works on a clone of the SRR format. The unsuffixed RANK_POS, ORD_CNT, TTL_QTY and
			// TTL_VAL fields are removed, leaving the suffixed ones, and the shop key and name
			// fields are added.
			RecordFormat format = (RecordFormat)DataModel.getDefault().getFormatTable().getRecord("SRR").clone();
			format.appendField(new RecordFieldFormat("RLB.SHOP_ID"));
			format.appendField(new RecordFieldFormat("SHOP.SHOP_NUM"));
			format.appendField(new RecordFieldFormat("SHOP.SHOP_NAME"));
			if (format.getField("RANK_POS") != null) {
				format.removeField(format.getField("RANK_POS"));
			}
			if (format.getField("ORD_CNT") != null) {
				format.removeField(format.getField("ORD_CNT"));
			}
			if (format.getField("TTL_QTY") != null) {
				format.removeField(format.getField("TTL_QTY"));
			}
			if (format.getField("TTL_VAL") != null) {
				format.removeField(format.getField("TTL_VAL"));
			}
			RecordSet set = new RecordSet(format);
			result.value = set;

			HashMap map = new HashMap();
			map.put("SHOP_ID", "A.SHOP_ID");
			map.put("SHOP_NUM", "D.UNIT_NUM");
			map.put("SHOP_NAME", "C.UNIT_NAME");
			
			// Outside scope "C" the caller's filters are dropped and only maxRows remains. The
			// shop list still uses the full, narrowed condition with the markers stripped.
			HashMap parameterData = (HashMap)((HashMap)parameters).clone();
			if (!rngScope.equals("C")) {
				parameterData.clear();
			}
			parameterData.put("maxRows", rows.intValue());

			ProvideHelper.composeSql(statement, "SELECT A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME FROM ((SHOP A LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID))LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.SHOP_ID = D.UNIT_ID AND A.OWNER_ID = D.OWNER_ID)) ",
					condSql.toString().replaceAll("@ER@", ""), "", "", "", parameterData, map);
			statement.setString("SHOP_STATUS", "A");
			// A positive ROWS caps how many shops are listed; zero or a negative value lists all
			// of them.
			if (rows.compareTo(BigDecimal.ZERO) > 0) {
				RecordSetHelper.appendFromResultSet(statement.executeQuery(), set, null, null, rows.intValue());
			} else {
				RecordSetHelper.appendFromResultSet(statement.executeQuery(), set);
			}

			String bookingAsSelling = "";
			if (BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("RETAIL_TAKE_BOOKING_AS_SELLING"))) {
				bookingAsSelling = " AND ((A.RLB_KIND = 'S' AND (A.BK_RLB_NUM IS NULL OR $STRLEN$(A.BK_RLB_NUM) = 0)) OR (A.RLB_KIND = 'B')) ";
			} else {
				bookingAsSelling = " AND A.RLB_KIND = 'S' ";
			}
			
			// Indexed like the periods (0 current, 1 same period, 2 previous); an entry stays null
			// when its period was skipped.
			RecordSet [] resultSets = new RecordSet[3];
			for (int idx=0; idx<dates.length; idx++) {
				if (dates[idx][0] == null || dates[idx][1] == null) {
					continue;
				}
				
				java.sql.Date fromDate = new java.sql.Date(dates[idx][0].getTime());
				java.sql.Date toDate = new java.sql.Date(dates[idx][1].getTime());
				
				// Finds the four marker positions: X and Y around the shop-id list, Z and T around
				// the hierarchy unit list.
				int markX = condSql.toString().indexOf("@ER@");
				int markY = condSql.toString().indexOf("@ER@", markX+4);
				int markZ = condSql.toString().indexOf("@ER@", markY+4);
				int markT = condSql.toString().indexOf("@ER@", markZ+4);
				
				String str = condSql.toString().replaceAll("@ER@", "");
				// Outside scope "C" the shop-id list is cut out, and any hierarchy unit list is
				// replaced by the owner id, so the ranking covers the wider owner scope while the
				// listed shops stay narrowed. With "(A.OWNER_ID = 5)@ER@ AND (A.SHOP_ID IN
				// (3))@ER@)", only the text before the first marker and after the second is kept.
				if (!rngScope.equals("C") && markX >= 0) {
					String strT = condSql.toString().substring(0, markX);
					if (markZ < 0) {
						strT += condSql.toString().substring(markY+4).replaceAll("@ER@", "");
					} else {
						strT += condSql.toString().substring(markY+4, markZ)+"Z2.UNIT_ID = "+ownerId+condSql.toString().substring(markT+4);
					}

					str = strT;
				}

				// A shop with no slips in the period has a null joined value and sorts as 0.
				String sprPart = "$IIF$(B."+rngField+" IS NULL, 0, "+rngField+") DESC";

				// RANK_POS is selected as SHOP_ID minus itself, a numeric zero column that the
				// ranking loop fills in. Slip totals are grouped per shop in a subquery and
				// left-joined, so shops without sales still appear. In scope "C" the caller's
				// parameters apply here as well.
				ProvideHelper.composeSql(statement, "SELECT A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.SHOP_ID - A.SHOP_ID AS RANK_POS, B.ORD_CNT, B.TTL_QTY, B.TTL_VAL FROM (((SHOP A LEFT OUTER JOIN (SELECT A.SHOP_ID, COUNT(1) AS ORD_CNT, SUM(A.TTL_QTY) AS TTL_QTY, SUM(A.TTL_VAL) AS TTL_VAL FROM RLB A WHERE A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE AND A.EFFECTIVE = :EFFECTIVE "+bookingAsSelling+"GROUP BY A.SHOP_ID) B ON (A.SHOP_ID = B.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.SHOP_ID = D.UNIT_ID AND A.OWNER_ID =  D.OWNER_ID)) ",
						str, "", "", sprPart, rngScope.equals("C") ? parameters : null, map);
				statement.setString("SHOP_STATUS", "A");
				statement.setDate("FROM_DATE", fromDate);
				statement.setDate("TO_DATE", toDate);
				statement.setString("EFFECTIVE", "T");
				resultSets[idx] = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSets[idx]);
			}
			// Assign rank positions; equal values share a position
			for (int i=0; i<resultSets.length; i++) {
				if (resultSets[i] != null) {
					// rankX is the position given to the current row, rankY the previous row's
					// value and rankZ the size of the current tie group. A new value advances the
					// position by the tie size, giving competition ranking: values 10, 10, 8 get
					// positions 1, 1, 3. This depends on the rows arriving in the descending sort
					// order.
					BigDecimal rankX = BigDecimal.ZERO;
					BigDecimal rankY = null;
					BigDecimal rankZ = BigDecimal.ONE;
					for (int j=0; j<resultSets[i].recordCount(); j++) {
						// A shop with no slips ranks as 0, matching the sort order.
						BigDecimal rankV = resultSets[i].getRecord(j).getField(rngField).getNumber();
						if (rankV == null) rankV = BigDecimal.ZERO;
						if (rankY != null && rankY.compareTo(rankV) == 0) {
							if (rankY != null && rankY.compareTo(rankV) == 0) {
								rankZ = rankZ.add(BigDecimal.ONE);
							}
						} else {
							rankX = rankX.add(rankZ);
							rankZ = BigDecimal.ONE;
						}

						resultSets[i].getRecord(j).getField("RANK_POS").setNumber(rankX);
						rankY = rankV;
					}
				}
			}
			// Suffix index i matches resultSets[i]: _CP is current, _SP same period and _PP
			// previous. Comparison i sets period i+1 against the current period.
			String [] newFields = "RANK_POS,ORD_CNT,TTL_QTY,TTL_VAL".split(",");
			String [] oldSuffs = "_CP,_SP,_PP".split(",");
			String [] valFields = "RANK_POS,ORD_CNT,TTL_QTY,TTL_VAL".split(",");
			String [] prtSuffs = "_SPR,_PPR".split(",");
			for (int idx=0; idx<set.recordCount(); idx++) {
				Record record = set.getRecord(idx);
				BigDecimal shopId = record.getField("SHOP_ID").getNumber();
				int [] recs = new int[resultSets.length];
				for (int i=0; i<resultSets.length; i++) {
					if (resultSets[i] != null) {
						// locate finds the listed shop in each period's ranking; a shop absent
						// from a period keeps that period's suffixed fields untouched.
						recs[i] = resultSets[i].locate(0, "SHOP_ID", shopId, 0);
						if (recs[i] >= 0) {
							for (String field : newFields) {
								record.getField(field+oldSuffs[i]).setNumber(resultSets[i].getRecord(recs[i]).getField(field).getNumber());
							}
						}
					}
				}
				for (int i=0; i<prtSuffs.length; i++) {
					for (String field : valFields) {
						// The rank comparison is a difference, earlier position minus current
						// position, so 5 before and 2 now gives 3, a rise of three places. It is
						// set only when both positions exist.
						if (field.equals("RANK_POS")) {
							if (!record.getField(field+oldSuffs[i+1]).isNull() && !record.getField(field+oldSuffs[0]).isNull()) {
								record.getField(field+prtSuffs[i]).setNumber(record.getField(field+oldSuffs[i+1]).getNumber().subtract(record.getField(field+oldSuffs[0]).getNumber()));
							}
						} else {
							// Other values store the earlier value divided by the current one, to
							// four decimals: TTL_VAL_SP 900 against TTL_VAL_CP 1200 gives 0.7500.
							// A missing or zero value on either side stores 0.
							if (!record.getField(field+oldSuffs[i+1]).isNull() && record.getField(field+oldSuffs[i+1]).getNumber().compareTo(BigDecimal.ZERO) != 0) {
								if (!record.getField(field+oldSuffs[0]).isNull() && record.getField(field+oldSuffs[0]).getNumber().compareTo(BigDecimal.ZERO) != 0) {
									record.getField(field+prtSuffs[i]).setNumber(record.getField(field+oldSuffs[i+1]).getNumber().divide(record.getField(field+oldSuffs[0]).getNumber(), 4, BigDecimal.ROUND_HALF_UP));
								} else {
									record.getField(field+prtSuffs[i]).setNumber(BigDecimal.ZERO);
								}
							} else {
								record.getField(field+prtSuffs[i]).setNumber(BigDecimal.ZERO);
							}
						}
					}
				}
			}
			
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			
			return false;
		}
	}
}
