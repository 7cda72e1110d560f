/*
 * Runs a permission-filtered summary query over retail sale records and loads the grouped rows
 * into the caller's RecordSet. list first asks SysUserPaHome which units the session user may see
 * and from which starting date, and turns that into a WHERE clause. It then picks grouping columns
 * from the SHOP and PRODUCT entries of params. Finally it passes the SELECT, WHERE, GROUP BY and
 * ORDER BY parts to ProvideHelper.composeSql. Any exception on the way is formatted into reason
 * and reported as a false return instead of being thrown.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.ProductRetailReportHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ProductRetailReportWaiter implements ProductRetailReportHome {
	/**
	 * result.value must already hold a RecordSet, which is filled in place, and params must be a
	 * HashMap with String values under "SHOP" and "PRODUCT"; a missing entry ends in a
	 * NullPointerException that comes back as false with the message in reason.
	 */
	public boolean list(int flags, Object params, Object orderBy,
			VariantHolder<Object> result, VariantHolder<String> reason)
			throws RemoteException {
		try {
			VariantHolder allUnits = new VariantHolder();
			VariantHolder units = new VariantHolder();
			SysUserPaHome su = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine fills allUnits with a Boolean saying whether every unit is visible, and
			// units with a BigDecimal[] of permitted unit ids otherwise; a refusal aborts with its
			// reason text.
			if (!su.examine(null, "PRODUCT_RETAIL_REPORT", allUnits, units,
					reason)) {
				throw new Exception(reason.value);
			}
			RecordSet rsResult = (RecordSet) result.value;
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			StringBuffer sbWhere = new StringBuffer();
			// The always-false "1 = 2" seed lets each optional test be joined with OR, so with no
			// matching flag bit the first group matches nothing; the shape is "(((1 = 2 OR owner)
			// AND shop list) OR hierarchy)".
			sbWhere.append("(((1 = 2");
			// flag bit 1: owner's own records; flag bit 2: also records of subordinate shops
			if ((flags & 1) != 0
					|| ((flags & 2) != 0 && !(Boolean) allUnits.value)) {
				sbWhere.append(" OR (");
				sbWhere.append(new StringBuilder("A.UNIT_ID = ").append(
						ownerUnitId).append(")").toString());
			}
			sbWhere.append(")");
			// Restricted users get the first group narrowed to their permitted shops, e.g. units
			// [5, 7] appends " AND (A.SHOP_ID IN (5,7))".
			if (!(Boolean) allUnits.value) {
				BigDecimal[] uIds = (BigDecimal[]) units.value;
				sbWhere.append(" AND (");
				sbWhere.append("A.SHOP_ID IN (");
				for (int i = 0; i < uIds.length; ++i) {
					if (i > 0) {
						sbWhere.append(",");
					}
					sbWhere.append(uIds[i]);
				}
				sbWhere.append("))");
			}
			sbWhere.append(")");
			// Bit 2 adds shops placed below a reference unit: Z1 is the sale's shop, Z2 a
			// permitted unit (the owner when all units are visible), and Z1.HIERARCHY must start
			// with Z2.HIERARCHY plus Z2's id and '|'; e.g. Z2 hierarchy "1|" with id 4 matches a
			// shop whose hierarchy is "1|4|9|".
			if ((flags & 2) != 0) {
				sbWhere.append(" OR ");
				sbWhere.append("EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.SHOP_ID AND ");
				if (!(Boolean) allUnits.value) {
					BigDecimal[] uIds = (BigDecimal[]) units.value;
					sbWhere.append("Z2.UNIT_ID IN (");
					for (int i = 0; i < uIds.length; ++i) {
						if (i > 0) {
							sbWhere.append(",");
						}
						sbWhere.append(uIds[i]);
					}
					sbWhere.append(")");
				} else {
					sbWhere.append("Z2.UNIT_ID = " + ownerUnitId);
				}
				sbWhere.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$"
						+ " $NUMBERTOSTR$(Z2.UNIT_ID) "
						+ "$+$ '|"
						+ "%')");
			}
			// Closing the outermost group here makes every later AND condition apply to the whole
			// OR expression, not just its last branch.
			sbWhere.append(")");
			// 以使用权限开始日期作为条件
			VariantHolder startingDate = new VariantHolder();
			if (!su.getStartingDate(null, startingDate, reason)) {
				throw new Exception(reason.value);
			}
			// sbWhere is never empty at this point, so the AND is always added; the date is
			// written as yyyyMMdd text inside the $STRTODATE$ token.
			if (startingDate.value != null) {
				if (sbWhere.length() > 0) {
					sbWhere.append(" AND ");
				}
				sbWhere
						.append(new StringBuilder("(A.FSCL_DATE >= $STRTODATE$('")
								.append(
										new SimpleDateFormat("yyyyMMdd")
												.format((Date) startingDate.value))
								.append("'))").toString());
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			HashMap<Object, Object> colNames = null;
			String unitType = (String) ((HashMap<?, ?>) params).get("SHOP");
			String prodType = (String) ((HashMap<?, ?>) params).get("PRODUCT");
			int catLevel = -1;
			// "PROD_CAT@n" asks for grouping by the first n characters of the category id, e.g.
			// "PROD_CAT@2" gives catLevel 2; a level of zero or less falls back to plain
			// "PROD_CAT", and a non-numeric suffix throws NumberFormatException, returned as
			// false.
			if (prodType.startsWith("PROD_CAT@")) {
				String str = prodType.substring("PROD_CAT".length() + 1);
				catLevel = Integer.parseInt(str);
				if (catLevel <= 0) {
					prodType = "PROD_CAT";
				}
			}

			// colNames maps report column names to the SQL expressions behind them for composeSql;
			// with catLevel > 0, PROD_CAT_ID is remapped to the truncated id so it matches the
			// grouped expression.
			colNames = new HashMap<Object, Object>();
			colNames.put("SHOP_ID", "A.SHOP_ID");
			colNames.put("SHOP_NUM", "D.UNIT_NUM");
			colNames.put("SHOP_NAME", "C.UNIT_NAME");
			colNames.put("PROD_CAT_ID", "F.PROD_CAT_ID");
			colNames.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
			colNames.put("PROD_CLS_ID", "E.PROD_CLS_ID");
			colNames.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
			colNames.put("PROD_ID", "E.PROD_ID");
			colNames.put("PROD_CODE", "E.PROD_CODE");
			colNames.put("PROD_NAME", "F.PROD_NAME");
			colNames.put("COLOR_ID", "E.COLOR_ID");
			colNames.put("SPEC_ID", "E.SPEC_ID");
			colNames.put("EDITION", "E.EDITION");
			colNames.put("FSCL_DATE", "A.FSCL_DATE");
			if (catLevel > 0) {
				// 按第catLevel级商品分类进行汇总
				colNames.put("PROD_CAT_ID",
						"$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel + ")");
			}

			// fldListPrefix goes into SELECT ahead of the aggregates and ends with ", " when
			// non-empty; fldListPostfix is the same expressions without aliases, used for GROUP BY
			// and default ordering, so the two must list identical expressions or the selected
			// columns would not be grouped. A SHOP value other than "SHOP" drops shop columns, and
			// an unknown PRODUCT value leaves only shop columns or none, giving one grand-total
			// row.
			String fldListPrefix = "";
			String fldListPostfix = "";
			if (unitType.equals("SHOP")) {
				if (prodType.equals("PRODUCT")) {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, E.PROD_ID, E.PROD_CODE, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, E.PROD_ID, E.PROD_CODE, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION ";
				} else if (prodType.equals("PROD_CLS")) {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID";
				} else if (prodType.equals("PROD_CAT")) {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, F.PROD_CAT_ID, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, F.PROD_CAT_ID";
				} else if (prodType.startsWith("PROD_CAT@")) {
					// 按第catLevel级商品分类进行汇总
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, $SUBSTR$(F.PROD_CAT_ID, 1, "
							+ catLevel + ") AS PROD_CAT_ID, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, $SUBSTR$(F.PROD_CAT_ID, 1, "
							+ catLevel + ")";
				} else if (prodType.equals("PROD_COLOR")) {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID ";
				} else if (prodType.equals("PROD_SPEC")) {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, E.PROD_CLS_ID, "
							+ "F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.SPEC_ID, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, E.PROD_CLS_ID, "
							+ "F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.SPEC_ID ";
				} else if (prodType.equals("BRAND")) {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, F.BRAND_ID, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, F.BRAND_ID";
				} else {
					fldListPrefix = "A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, ";
					fldListPostfix = "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME";
				}
			} else {
				if (prodType.equals("PRODUCT")) {
					fldListPrefix = "E.PROD_ID, E.PROD_CODE, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION, ";
					fldListPostfix = "E.PROD_ID, E.PROD_CODE, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION";
				} else if (prodType.equals("PROD_CLS")) {
					fldListPrefix = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, ";
					fldListPostfix = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID";
				} else if (prodType.equals("PROD_CAT")) {
					fldListPrefix = "F.PROD_CAT_ID, ";
					fldListPostfix = "F.PROD_CAT_ID";
				} else if (prodType.startsWith("PROD_CAT@")) {
					// 按第catLevel级商品分类进行汇总
					fldListPrefix = "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel
							+ ") AS PROD_CAT_ID, ";
					fldListPostfix = "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel
							+ ")";
				} else if (prodType.equals("PROD_COLOR")) {
					fldListPrefix = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, ";
					fldListPostfix = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID";
				} else if (prodType.equals("PROD_SPEC")) {
					fldListPrefix = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.SPEC_ID, ";
					fldListPostfix = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.BRAND_ID, F.PROD_CAT_ID, E.SPEC_ID";
				} else if (prodType.equals("BRAND")) {
					fldListPrefix = "F.BRAND_ID, ";
					fldListPostfix = "F.BRAND_ID";
				} else {
					fldListPrefix = "";
					fldListPostfix = "";
				}
			}
			// Scale for rounding the value-weighted average price below.
			int decimalPlaces = 2;
			// This system parameter decides whether booking records count as sales in the kind
			// filter applied after the SELECT is built.
			Boolean takeBooking = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("RETAIL_TAKE_BOOKING_AS_SELLING"));
			// AVG_UNIT_PRICE is total value over total quantity rounded to decimalPlaces, e.g. VAL
			// 300 over QTY 4 gives 75.00, and it falls back to AVG of FNL_PRICE when quantities
			// sum to zero so no division by zero occurs. LST_VAL is list price times quantity and
			// DISC_VAL is sold value minus that. SYS_UNIT_OWNER and PROD_CAT are outer-joined so
			// rows lacking an owner number or category still count, and PROD_CAT joins on the
			// truncated id when catLevel > 0.
			String sql = "SELECT " + fldListPrefix
					+ "MAX(B.FNL_PRICE) AS MAX_UNIT_PRICE, "
					+ "MIN(B.FNL_PRICE) AS MIN_UNIT_PRICE, "
					+ "$IIF$(SUM(B.QTY) <> 0, "
					+ "$ROUND$"
					+ "(SUM(B.VAL) / SUM(B.QTY)"
					+ ", "
					+ decimalPlaces
					+ "), AVG(B.FNL_PRICE)) AS AVG_UNIT_PRICE, "

					+ "SUM(B.QTY) AS SELL_QTY, " + "SUM(B.VAL) AS SELL_VAL, "
					+ "SUM(B.UNIT_PRICE * B.QTY) AS LST_VAL, "
					+ "SUM(B.VAL - B.UNIT_PRICE * B.QTY) AS DISC_VAL "
					+ "FROM (((" + "(((RLB A " + "INNER JOIN RLB_DTL B ON "
					+ "(A.SHOP_ID = B.SHOP_ID AND " + "A.RLB_NUM = B.RLB_NUM)) "
					+ "INNER JOIN SYS_UNIT C ON " + "(A.SHOP_ID = C.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON "
					+ "(A.SHOP_ID = D.UNIT_ID AND "
					+ "A.UNIT_ID = D.OWNER_ID)) "
					+ "INNER JOIN PRODUCT E ON "
					+ "(B.PROD_ID = E.PROD_ID)) " + "INNER JOIN PROD_CLS F ON "
					+ "(E.PROD_CLS_ID = F.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN PROD_CAT G ON "
					+ "("
					+ (catLevel > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel
							+ ")" : "F.PROD_CAT_ID") + " = G.PROD_CAT_ID)) ";
			// With bookings counted, effective kind 'B' records are included, and kind 'S' records
			// only when they carry no booking number (null or zero length), so a sale tied to a
			// booking is counted through the booking alone.
			if (takeBooking) {
				sbWhere.append(" AND A.EFFECTIVE ='T'"
						+ " AND (("
						+ "A.RLB_KIND = 'S' "
						+ "AND (A.BK_RLB_NUM IS NULL OR "
						+ "$STRLEN$"
						+ "(A.BK_RLB_NUM) = 0)"
						+ ") "
						+ "OR (A.RLB_KIND = 'B')) ");
			} else {
				sbWhere.append(" AND A.RLB_KIND = 'S' AND A.EFFECTIVE ='T'");
			}
			// The empty string fills the HAVING slot; fldListPostfix serves as default order
			// alongside the caller's orderBy.
			ProvideHelper.composeSql(stmt, sql, sbWhere.toString(),
					fldListPostfix, // group by
					"", fldListPostfix, orderBy, // order by
					colNames);
			// Rows are read into the RecordSet the caller supplied, which is how the report
			// reaches them; the return value only signals success.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsResult);
			stmt.close();
			return true;
		} catch (Exception e) {
			// The exception text goes to reason.value so callers test the boolean and read reason
			// rather than catching.
			ExceptionFormat.format(e, reason);
			return false;
		}
	}
}
