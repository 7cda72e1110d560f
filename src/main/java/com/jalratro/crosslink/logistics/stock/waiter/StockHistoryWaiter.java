/*
 * Builds and runs SQL queries that report stock as it stood at a past moment, either per warehouse
 * (with price and value) or per warehouse location. Both methods check a permission through
 * SysUserPaHome and read the grouping levels from the filter map. They union a base quantity with
 * current stock and the transactions in a time window, join the master tables, and add scope and
 * brand restrictions to the WHERE text. The result is composed into one NamedStatement through
 * ProvideHelper.composeSql. For grouped product levels, the aggregated query is wrapped in an
 * outer select that rejoins product tables for descriptive columns, and the rows are loaded into
 * the caller's RecordSet.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.StockHistoryHome;
import com.jalratro.crosslink.maintenance.homeintf.AccountBookArchiveHome;
import com.jalratro.crosslink.maintenance.homeintf.WarehouseSnapshotHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A class implements stock history query.
 *
 */
public class StockHistoryWaiter implements StockHistoryHome {

	/**
	 * Fills the caller's RecordSet, which must already be present in resultRecordSet, with stock
	 * totals at asofTime grouped by the warehouse and product levels in filterData. filterData
	 * must be a HashMap with non-null "WAREHOUSE" and "PRODUCT" strings, and bound a HashMap whose
	 * "bound", "filter" and "maxRows" entries are forwarded. Any exception is formatted into error
	 * and gives false.
	 */
	public boolean list(String timeMode, Date asofTime, int additionalScope,
			Object filterData, Object bound,
			VariantHolder<Object> resultRecordSet, VariantHolder<String> error)
			throws RemoteException {

		try {
			VariantHolder<Boolean> fullAccess = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehouses = new VariantHolder<BigDecimal[]>();

			// examine fills fullAccess and, for restricted users, the warehouse IDs used in the IN
			// lists below; a false result leaves its message in error, which is rethrown so the
			// catch block reports it.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"WAREHOUSE_STOCK_HISTORY_VIEW", fullAccess, warehouses,
					error)) {
				throw new Exception(error.value);
			}

			@SuppressWarnings("unchecked")
			HashMap<String, Object> filter = (HashMap<String, Object>)filterData;
			RecordSet rset = (RecordSet) resultRecordSet.value;
			// The session owner ID is written straight into the SQL text of the scope, hierarchy
			// and price conditions below.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// One moment in two forms: curTime bounds transaction time in TX_TIME mode, and
			// curDate bounds the fiscal date otherwise.
			String curTime = (new SimpleDateFormat("yyyyMMddHHmmss"))
					.format(asofTime);
			String curDate = (new SimpleDateFormat("yyyyMMdd")).format(asofTime);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			String warehouse = (String) filter
					.get("WAREHOUSE");
			String product = (String) filter.get("PRODUCT");
			int catLevel = -1;
			// "PROD_CAT@n" asks for grouping by the first n characters of PROD_CAT_ID;
			// substring(9) skips "PROD_CAT@", so "PROD_CAT@3" gives catLevel 3. A level of zero or
			// below falls back to plain "PROD_CAT", and a non-numeric suffix throws
			// NumberFormatException, which is reported through error.
			if (product.startsWith("PROD_CAT@")) {
				catLevel = Integer.parseInt(product.substring("PROD_CAT"
						.length() + 1));
				if (catLevel <= 0) {
					product = "PROD_CAT";
				}
			}
			SysParameterHome spHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String priceSrc = spHome.getValue("STOCK_QUERY_PRICE_SOURCE");
			boolean isStdRtlEnabled = BoolStr.getBoolean(spHome
					.getValue("STANDARD_RETAIL_PRICE_ENABLED"));
			boolean isListPriceEnabled = BoolStr.getBoolean(spHome
					.getValue("LIST_PRICE_ENABLED"));
			String strPrice = (priceSrc.equals("RP")) ? ("$IIF$(H.FNL_PRICE IS NOT NULL, H.FNL_PRICE, "
					+ ((isStdRtlEnabled) ? ("$IIF$(I.RT_UNIT_PRICE IS NOT NULL, I.RT_UNIT_PRICE, "
							+ ((isListPriceEnabled) ? "F.LST_PRICE"
									: "NULL") + ")")
							: "F.LST_PRICE") + ")") : "F.LST_PRICE ";

			// Maps field names to the aliases joined in strBase (C, B, D, VE, E, F, G); the map
			// goes to DocProductClassSQLExtender and to the inner composeSql call.
			HashMap<String, String> replace = new HashMap<String, String>();
			replace.put("WAREH_NUM", "C.UNIT_NUM");
			replace.put("WAREH_NAME", "B.UNIT_NAME");
			replace.put("UNIT_CODE", "D.UNIT_CODE");
			replace.put("UNIT_NAME", "D.UNIT_NAME");
			replace.put("VENDEE_CODE", "VE.UNIT_CODE");
			replace.put("FSCL_UNIT_CODE", "D.UNIT_CODE");
			replace.put("FSCL_UNIT_NAME", "D.UNIT_NAME");
			replace.put("PROD_ID", "A.PROD_ID");
			replace.put("PROD_CODE", "E.PROD_CODE");
			replace.put("PROD_NAME", "F.PROD_NAME");
			replace.put("BRAND_ID", "F.BRAND_ID");
			replace.put("PROD_CLS_ID", "E.PROD_CLS_ID");
			replace.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
			replace.put("PROD_CAT_ID", "F.PROD_CAT_ID");
			replace.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
			replace.put("BRAND_ID", "F.BRAND_ID");
			replace.put("MODEL", "F.MODEL");
			replace.put("YEAR_VAL", "F.YEAR_VAL");
			replace.put("SEASON", "F.SEASON");
			replace.put("COLOR_ID", "E.COLOR_ID");
			replace.put("SPEC_ID", "E.SPEC_ID");
			replace.put("EDITION", "E.EDITION");
			replace.put("UNIT_PRICE", strPrice);
			replace.put("VAL_OF_HIST", "(" + strPrice + " * A.QTY_HIST)");
			// With a category level, PROD_CAT_ID resolves to the same truncated prefix used for
			// grouping and for the PROD_CAT join.
			if (catLevel > 0) {
				replace.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, "
						+ catLevel + ")");
			}

			// The parameter is a semicolon list of NAME=value pairs. Pieces without '=' are
			// skipped, and the last PROD_CLS entry wins, so "PROD_CLS=X;OTHER=Y" gives prodClsPro
			// "X".
			String[] properties = spHome.getValue("STOCK_QUERY_PROPERTY_FIELDS")
					.split(";");
			String prodClsPro = "";
			for (String property : properties) {
				String[] attrib = property.split("=");
				if (attrib.length >= 2) {
					if (attrib[0].equalsIgnoreCase("PROD_CLS")) {
						prodClsPro = attrib[1];
					}
				}
			}
			// The "F;E" variant serves product-level rows, where both PRODUCT and PROD_CLS are
			// rejoined in the outer query; the "F" variant serves class-based levels that rejoin
			// only PROD_CLS. Each result is appended straight after the last product column.
			String strSelectProperty = DocProductClassSQLExtender.extend(
					prodClsPro, "", "F;E", replace);
			String strGroupProperty = DocProductClassSQLExtender.extend(
					prodClsPro, "", "F", replace);

			// warehouseColumn and warehouseList are the inner select and GROUP BY, and
			// warehouseGroup is the order when no outer query is built. The v-prefixed pair
			// selects and orders the same columns through their aliases on A in the outer query.
			String warehouseColumn;
			String warehouseList;
			String warehouseGroup;
			String vwarehouseList;
			String vwarehouseGroup;
			String productColumn;
			String productList;
			String productGroup;
			String productXList = null;
			if (warehouse.equals("WAREHOUSE")) {
				warehouseColumn = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME";
				warehouseList = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME";
				warehouseGroup = "D.UNIT_CODE, C.UNIT_NUM";
				vwarehouseList = "A.UNIT_CODE, A.UNIT_NAME, A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME";
				vwarehouseGroup = "A.UNIT_CODE, A.WAREH_NUM";
			} else if (warehouse.equals("WAREH_OWNER")) {
				warehouseColumn = "D.UNIT_CODE, D.UNIT_NAME";
				warehouseList = warehouseColumn;
				warehouseGroup = "D.UNIT_CODE";
				vwarehouseList = "A.UNIT_CODE, A.UNIT_NAME";
				vwarehouseGroup = "A.UNIT_CODE";
			} else if (warehouse.equals("FISCAL_UNIT")) {
				warehouseColumn = "D.UNIT_CODE AS FSCL_UNIT_CODE, D.UNIT_NAME AS FSCL_UNIT_NAME";
				warehouseList = "D.UNIT_CODE, D.UNIT_NAME";
				warehouseGroup = "D.UNIT_CODE";
				vwarehouseList = "A.FSCL_UNIT_CODE, A.FSCL_UNIT_NAME";
				vwarehouseGroup = "A.FSCL_UNIT_CODE";
			} else {
				warehouseColumn = "";
				warehouseList = "";
				warehouseGroup = "";
				vwarehouseList = "";
				vwarehouseGroup = "";
			}
			// productList feeds the inner select, and productXList the inner GROUP BY without the
			// AS alias, since a price expression can only be grouped by its text. productColumn
			// and productGroup select and order in the outer query. Class-based levels must select
			// PROD_CLS_ID because the outer query joins PROD_CLS on A.PROD_CLS_ID.
			if (product.equals("PRODUCT")) {
				productColumn = "A.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION, "
						+ "A.UNIT_PRICE" + strSelectProperty;
				productList = "A.PROD_ID, E.PROD_CLS_ID, " + strPrice
						+ " AS UNIT_PRICE";
				productXList = "A.PROD_ID, E.PROD_CLS_ID, " + strPrice;
				productGroup = "E.PROD_CODE";
			} else if (product.equals("PROD_CLS")) {
				productColumn = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, "
						+ "A.UNIT_PRICE" + strGroupProperty;
				productList = "E.PROD_CLS_ID, " + strPrice
						+ " AS UNIT_PRICE";
				productXList = "E.PROD_CLS_ID, " + strPrice;
				productGroup = "F.PROD_CLS_CODE";
			} else if (product.equals("PROD_CAT")) {
				productColumn = "A.PROD_CAT_ID";
				productList = "F.PROD_CAT_ID";
				productGroup = "A.PROD_CAT_ID";
			} else if (product.startsWith("PROD_CAT@")) {
				productColumn = "A.PROD_CAT_ID_" + catLevel;
				productList = "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel
						+ ") AS PROD_CAT_ID_" + catLevel;
				productXList = "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel + ")";
				productGroup = "A.PROD_CAT_ID_" + catLevel;
			} else if (product.equals("PROD_COLOR")) {
				productColumn = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, "
						+ "A.COLOR_ID, A.UNIT_PRICE" + strGroupProperty;
				productList = "E.PROD_CLS_ID, E.COLOR_ID, " + strPrice
						+ " AS UNIT_PRICE";
				productXList = "E.PROD_CLS_ID, E.COLOR_ID, " + strPrice;
				productGroup = "F.PROD_CLS_CODE, A.COLOR_ID";
			} else if (product.equals("PROD_SPEC")) {
				productColumn = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, "
						+ "A.SPEC_ID, A.UNIT_PRICE"
						+ strGroupProperty;
				productList = "E.PROD_CLS_ID, E.SPEC_ID, "
						+ strPrice + " AS UNIT_PRICE";
				productXList = "E.PROD_CLS_ID, E.SPEC_ID, " + strPrice;
				productGroup = "F.PROD_CLS_CODE, A.SPEC_ID";
			} else if (product.equals("BRAND")) {
				productColumn = "A.BRAND_ID";
				productList = "F.BRAND_ID";
				productGroup = "A.BRAND_ID";
			} else {
				productColumn = "";
				productList = "";
				productGroup = "";
			}
			// PROD_CAT and BRAND select no alias, so their grouping text equals productList; with
			// no product level both stay "".
			if (productXList == null || productXList.length() == 0) {
				productXList = productList;
			}

			// Example: warehouse "WAREH_OWNER" and product "BRAND" give "D.UNIT_CODE, D.UNIT_NAME,
			// F.BRAND_ID". With both levels empty, strGroup is "" and the query yields one
			// grand-total row.
			String strGroup = warehouseList;
			strGroup += (productXList.length() > 0) ? ((strGroup.length() == 0) ? ""
					: ", ")
					+ productXList
					: "";
			// With a product level, the order uses the outer aliases, so "WAREH_OWNER" with
			// "PRODUCT" gives "A.UNIT_CODE, E.PROD_CODE". Otherwise it is warehouseGroup on the
			// inner aliases, because no outer query is built.
			String strOrder = (productGroup.length() > 0) ? vwarehouseGroup
					+ ((vwarehouseGroup.length() != 0 && productGroup.length() != 0) ? ", "
							: "") + productGroup
					: warehouseGroup;
			// Each non-empty part gets a trailing ", " so the SUM items can follow directly.
			String strColumn = warehouseColumn
					+ ((warehouseColumn.length() == 0) ? "" : ", ")
					+ productList
					+ ((productList.length() == 0) ? "" : ", ");
			strColumn = warehouseColumn
					+ ((warehouseColumn.length() == 0) ? "" : ", ") + productList
					+ ((productList.length() == 0) ? "" : ", ");
			// VAL_OF_HIST prices each historical quantity with the row's own price expression
			// before summing.
			String strList = strColumn
					+ "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HIST) AS QTY_HIST, "
					+ "SUM(" + strPrice + " * A.QTY_HIST) AS VAL_OF_HIST ";

			String strStockTime;
			// TX_TIME mode sets QTY_HIST to the snapshot quantity at the base time returned for
			// asofTime, plus transactions from that base time through asofTime. The middle branch
			// adds current stock only to STK_ON_HAND. A UNION ALL takes its column names from the
			// first SELECT, so the STK_HIST values land in QTY_HIST.
			if (timeMode.equals("TX_TIME")) {
				WarehouseSnapshotHome wshHome = WaiterFactory
						.getWaiter(WarehouseSnapshotHome.class);
				VariantHolder<Date> baseTime = new VariantHolder<Date>();
				wshHome.getBaseTime(asofTime, baseTime, error);
				String strBaseTime = (new SimpleDateFormat("yyyyMMddHHmmss"))
						.format(baseTime.value);

				// Each branch carries OWNER_ID, FSCL_UNIT_ID and PROD_CLS_ID so the outer joins,
				// scope filters and price joins can read them from A.
				strStockTime = "SELECT A.WAREH_ID, A.PROD_ID, 0 AS STK_ON_HAND, A.STK_ON_HAND AS QTY_HIST, Z.OWNER_ID, Z.FSCL_UNIT_ID, E.PROD_CLS_ID "
						+ "FROM ((WAREH_STK_X A LEFT OUTER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
						+ "WHERE A.SNPT_TIME = $STRTODATETIME$('"
						+ strBaseTime
						+ "') "
						+ "UNION ALL "
						+ "SELECT A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, 0 AS STK_HIST, Z.OWNER_ID, Z.FSCL_UNIT_ID, E.PROD_CLS_ID "
						+ "FROM ((WAREH_STK A LEFT OUTER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
						+ "UNION ALL "
						+ "SELECT A.WAREH_ID, A.PROD_ID, 0 AS STK_ON_HAND, A.TX_QTY AS STK_HIST, Z.OWNER_ID, Z.FSCL_UNIT_ID, E.PROD_CLS_ID "
						+ "FROM ((WAREH_STK_TX A LEFT OUTER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
						+ "WHERE TX_TIME >= $STRTODATETIME$('"
						+ strBaseTime
						+ "') AND TX_TIME <= $STRTODATETIME$('"
						+ curTime + "')";
			} else {
				// Otherwise the base quantity is the stock ledger archived at the base date
				// returned for asofTime, plus transactions whose fiscal date is strictly after
				// that date and up to asofTime's date.
				AccountBookArchiveHome abaHome = WaiterFactory
						.getWaiter(AccountBookArchiveHome.class);
				VariantHolder<Date> baseDate = new VariantHolder<Date>();
				abaHome.getBaseDate(asofTime, baseDate, error);
				String strBaseDate = (new SimpleDateFormat("yyyyMMdd"))
						.format(baseDate.value);

				strStockTime = "SELECT A.WAREH_ID, A.PROD_ID, 0 AS STK_ON_HAND, A.STK_ON_HAND AS QTY_HIST, Z.OWNER_ID, Z.FSCL_UNIT_ID, E.PROD_CLS_ID "
						+ "FROM ((STK_LEDG_A A LEFT OUTER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
						+ "WHERE A.FSCL_DATE = $STRTODATE$('"
						+ strBaseDate
						+ "') "
						+ "UNION ALL "
						+ "SELECT A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, 0 AS STK_HIST, Z.OWNER_ID, Z.FSCL_UNIT_ID, E.PROD_CLS_ID "
						+ "FROM ((WAREH_STK A LEFT OUTER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
						+ "UNION ALL "
						+ "SELECT A.WAREH_ID, A.PROD_ID, 0 AS STK_ON_HAND, A.TX_QTY AS STK_HIST, Z.OWNER_ID, Z.FSCL_UNIT_ID, E.PROD_CLS_ID "
						+ "FROM ((WAREH_STK_TX A LEFT OUTER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
						+ "WHERE FSCL_DATE > $STRTODATE$('" + strBaseDate
						+ "') " + "AND FSCL_DATE<= $STRTODATE$('" + curDate
						+ "') ";
			}

			// The unit matched against the price tables: the session owner as a literal when there
			// is no warehouse level, each row's fiscal unit for FISCAL_UNIT, and each row's
			// warehouse owner otherwise.
			String strOwnerId = (warehouse.equals("")) ? ""
					+ ownerId
					: ((warehouse.equals("FISCAL_UNIT")) ? "A.FSCL_UNIT_ID" : "A.OWNER_ID");
			// The nine opening parentheses close once for derived table A and once for each of the
			// eight joins. Price source RP adds one for the TPL join, and standard retail adds one
			// more for UNIT_PROD_CLS, so adding a join means changing this count. D is the fiscal
			// unit under FISCAL_UNIT and the owner unit otherwise.
			String strBase = "SELECT "
					+ strList
					+ "FROM ((((((((("
					+ ((priceSrc.equals("RP")) ? "(" + ((isStdRtlEnabled) ? "(" : "") : "")
					+ strStockTime + ") A "
					+ "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
					+ "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
					+ "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
					+ "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
					+ "INNER JOIN SYS_UNIT D ON "
					+ (warehouse.equals("FISCAL_UNIT") ? "(Z.FSCL_UNIT_ID = D.UNIT_ID)) "
							: "(C.OWNER_ID = D.UNIT_ID)) ")
					+ "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
					+ "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN PROD_CAT G ON ("
					+ ((catLevel > 0) ? "$SUBSTR$(F.PROD_CAT_ID, 1, "
							+ catLevel + ")" : "F.PROD_CAT_ID")
					+ " = G.PROD_CAT_ID)) "
					+ ((priceSrc.equals("RP")) ? "LEFT OUTER JOIN TPL H ON (H.RETAILER_ID = "
							+ strOwnerId
							+ " AND H.SHOP_ID ="
							+ Global.GLOBAL_ID
							+ " AND H.TP_TYPE = '"
							+ "PB"
							+ "' AND H.PROD_CLS_ID = A.PROD_CLS_ID)) "
							+ ((isStdRtlEnabled) ? "LEFT OUTER JOIN UNIT_PROD_CLS I ON (I.UNIT_ID = "
									+ strOwnerId
									+ " AND I.PROD_CLS_ID = A.PROD_CLS_ID))"
									: "")
							: "");

			// Scope bits: 1 = owner, 2 = unit hierarchy, 4 = managed warehouses, 8 = fiscal unit
			StringBuffer whereClause = new StringBuffer();
			// The WHERE text takes the shape (((1 = 2 OR scope terms) AND warehouse list) OR
			// hierarchy test) AND brands AND STK_ADOPTED. The false seed lets every optional term
			// start with " OR ", and with no scope bit set only the hierarchy test can admit rows.
			whereClause.append("(");
			whereClause.append("((1 = 2");
			// && binds tighter than ||, so the owner term is added for bit 1, or for bit 2 when
			// access is restricted. For example, additionalScope 2 adds the term with restricted
			// access and omits it with full access.
			if ((additionalScope & 1) != 0
					|| (additionalScope & 2) != 0
					&& !fullAccess.value) {
				whereClause.append(" OR (Z.OWNER_ID = " + ownerId + ")");
			}
			if ((additionalScope & 4) != 0) {
				whereClause
						.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
								+ ownerId + ")");
			}
			if ((additionalScope & 8) != 0) {
				whereClause.append(" OR (Z.FSCL_UNIT_ID = " + ownerId + ")");
			}
			whereClause.append(")");
			// Restricted users may see only their permitted warehouses, ANDed with whichever scope
			// terms were added.
			if (!fullAccess.value) {
				BigDecimal[] wlist = warehouses.value;
				whereClause.append(" AND (A.WAREH_ID IN (");
				for (int i = 0; i < wlist.length; i++) {
					if (i > 0) {
						whereClause.append(",");
					}
					whereClause.append(wlist[i]);
				}
				whereClause.append("))");
			}
			whereClause.append(")");
			// Bit 2 also admits a warehouse Z1 lying below a unit Z2 of the same hierarchy,
			// meaning Z1's path starts with Z2's path plus Z2's ID and '|'. For example, Z2 with
			// HIERARCHY '|1|' and UNIT_ID 5 matches '|1|5|%'.
			if ((additionalScope & 2) != 0) {
				whereClause
						.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 "
								+ "WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
				// Restricted users need Z2 to be a permitted warehouse whose path contains the
				// owner as a delimited segment, or is the owner; with full access, Z2 must be the
				// owner itself.
				if (!fullAccess.value) {
					BigDecimal[] wlist = warehouses.value;
					whereClause.append("Z2.UNIT_ID IN (");
					for (int i = 0; i < wlist.length; i++) {
						if (i > 0) {
							whereClause.append(",");
						}
						whereClause.append(wlist[i]);
					}
					whereClause
							.append(") AND ($POS$(Z2.HIERARCHY, '|"
									+ ownerId + '|'
									+ "') > 0 OR Z2.UNIT_ID = " + ownerId + ")");
				} else {
					whereClause.append("Z2.UNIT_ID = " + ownerId);
				}
				whereClause
						.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}
			// Closes the outer group so the brand and STK_ADOPTED conditions apply to the whole
			// scope expression.
			whereClause.append(")");
			VariantHolder<String[]> brands = new VariantHolder<String[]>();
			// fullAccess is passed in again, so the brand test below reads whatever value the
			// holder has after this call.
			if (!WaiterFactory.getWaiter(UserBrandHome.class)
					.listValidated(null, fullAccess, (VariantHolder) brands, error)) {
				throw new Exception(error.value);
			}
			// Restricted users always keep unbranded classes, and with an empty brand list they
			// keep only those. Quotes are doubled for SQL literals, so O'X becomes 'O''X'.
			if (!fullAccess.value) {
				String[] blist = brands.value;
				if (blist.length > 0) {
					whereClause.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
					for (int i = 0; i < blist.length; i++) {
						if (i > 0) {
							whereClause.append(",");
						}
						whereClause.append("'" + blist[i].replace("'", "''") + "'");
					}
					whereClause.append("))");
				} else {
					whereClause.append(" AND (F.BRAND_ID IS NULL)");
				}
			}
			// The buffer always starts with "(", so " AND " is always appended here.
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			// The named parameter is bound only after both composeSql calls, because the inner
			// text is embedded in the outer one.
			whereClause.append("F.STK_ADOPTED = :STK_ADOPTED ");
			// Groups whose current and historical totals are both zero are dropped.
			String strGAND = strGroup
					+ " HAVING (SUM(A.STK_ON_HAND) <> 0 OR SUM(A.QTY_HIST) <> 0) ";

			// Only "bound" and "filter" reach the inner query; "maxRows" is passed solely to the
			// outer query's call.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> boundData = (HashMap<String, Object>) bound;
			HashMap<String, Object> boundData1 = new HashMap<String, Object>();
			boundData1.put("bound", boundData.get("bound"));
			boundData1.put("filter", boundData.get("filter"));

			// Composes the aggregated inner query with the replace map. The ORDER text is given
			// here only when no outer query follows, since the outer query orders by its own
			// aliases.
			ProvideHelper.composeSql(ns, strBase, whereClause.toString(), strGAND, "", productColumn.length() > 0 ? "" : strOrder, boundData1, replace);
			// Wraps the inner SQL as A. PRODUCT is rejoined only at product level, and PROD_CLS
			// for every class-based level, each adding its own opening parenthesis. No replace map
			// is passed, so outer names are used as written.
			if (productColumn.length() > 0) {
				boolean f = product.equals("PRODUCT") || product.equals("PROD_CLS")
						|| product.equals("PROD_COLOR") || product.equals("PROD_SPEC");
				String strBase2 = "SELECT "
						+ vwarehouseList
						+ (vwarehouseList.length() == 0 ? "" : ", ")
						+ productColumn
						+ (productColumn.length() == 0 ? "" : ", ")
						+ "A.STK_ON_HAND, A.QTY_HIST, A.VAL_OF_HIST "
						+ "FROM ("
						+ ((product.equals("PRODUCT")) ? "(" : "")
						+ (f ? "(" : "")
						+ ns.getSql()
						+ ") A "
						+ ((product.equals("PRODUCT")) ? "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
								: "")
						+ (f ? "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) "
								: "");
				HashMap<String, Object> boundData2 = new HashMap<String, Object>();
				boundData2.put("maxRows", boundData.get("maxRows"));
				ProvideHelper.composeSql(ns, strBase2, "", "", "", strOrder, boundData2, null);
			}
			ns.setString("STK_ADOPTED", "T");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rset);
			ns.close();
			// With neither level chosen the single total row is discarded when its STK_ON_HAND is
			// null.
			if (warehouse.equals("") && product.equals("")
					&& rset.getRecord(0).getField("STK_ON_HAND").isNull()) {
				rset.clear();
			}
			return true;
		} catch (Exception e) {
			// Writes the exception text into error for the caller.
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Works like list but always groups by owner unit, warehouse and location, reports no price or
	 * value, checks LOCATION_STOCK_HISTORY_VIEW, and reads only "PRODUCT" from the filter.
	 */
	@Override
	public boolean listLocation(String timeMode, Date asofTime, int additionalScope, Object filterData,
			Object bound, VariantHolder<Object> resultRecordSet, VariantHolder<String> error) throws RemoteException {
		try {
			VariantHolder<Boolean> fullAccess = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehouses = new VariantHolder<BigDecimal[]>();
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"LOCATION_STOCK_HISTORY_VIEW", fullAccess, warehouses,
					error)) {
				throw new Exception(error.value);
			}

			@SuppressWarnings("unchecked")
			HashMap<String, Object> filter = (HashMap<String, Object>)filterData;
			RecordSet rset = (RecordSet) resultRecordSet.value;
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			String curTime = (new SimpleDateFormat("yyyyMMddHHmmss"))
					.format(asofTime);
			String curDate = (new SimpleDateFormat("yyyyMMdd")).format(asofTime);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			String product = (String) filter.get("PRODUCT");
			int catLevel = -1;
			if (product.startsWith("PROD_CAT@")) {
				catLevel = Integer.parseInt(product.substring("PROD_CAT"
						.length() + 1));
				if (catLevel <= 0) {
					product = "PROD_CAT";
				}
			}

			// H here aliases WAREH_LOC for the location columns, not the price table used in list.
			HashMap<String, String> replace = new HashMap<String, String>();
			replace.put("WAREH_ID", "A.WAREH_ID");
			replace.put("WAREH_NUM", "C.UNIT_NUM");
			replace.put("WAREH_NAME", "B.UNIT_NAME");
			replace.put("LOC_ID", "A.LOC_ID");
			replace.put("LOC_NUM", "H.LOC_NUM");
			replace.put("LOC_NAME", "H.LOC_NAME");
			replace.put("UNIT_CODE", "D.UNIT_CODE");
			replace.put("UNIT_NAME", "D.UNIT_NAME");
			replace.put("VENDEE_CODE", "VE.UNIT_CODE");
			replace.put("PROD_CAT_ID", "F.PROD_CAT_ID");
			replace.put("PROD_ID", "A.PROD_ID");
			replace.put("PROD_CODE", "E.PROD_CODE");
			replace.put("PROD_NAME", "F.PROD_NAME");
			replace.put("BRAND_ID", "F.BRAND_ID");
			replace.put("MODEL", "F.MODEL");
			replace.put("YEAR_VAL", "F.YEAR_VAL");
			replace.put("SEASON", "F.SEASON");
			replace.put("PROD_CLS_ID", "E.PROD_CLS_ID");
			replace.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
			replace.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
			replace.put("COLOR_ID", "E.COLOR_ID");
			replace.put("SPEC_ID", "E.SPEC_ID");
			replace.put("EDITION", "E.EDITION");
			if (catLevel > 0) {
				replace.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel + ")");
			}

			// Same PROD_CLS property parsing as in list.
			String[] properties = WaiterFactory
					.getWaiter(SysParameterHome.class).getValue(
					"STOCK_QUERY_PROPERTY_FIELDS").split(";");
			String prodClsPro = "";
			for (String property : properties) {
				String[] attrib = property.split("=");
				if (attrib.length >= 2) {
					if (attrib[0].equalsIgnoreCase("PROD_CLS")) {
						prodClsPro = attrib[1];
					}
				}
			}
			String strSelectProperty = DocProductClassSQLExtender.extend(
					prodClsPro, "", "F;E", replace);
			String strGroupProperty = DocProductClassSQLExtender.extend(
					prodClsPro, "", "F", replace);

			String productColumn;
			String productList;
			String productGroup;
			String productXList = null;
			// No price is selected, so productXList equals productList except for the PROD_CAT@n
			// alias.
			if (product.equals("PRODUCT")) {
				productColumn = "A.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, "
						+ "F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION"
						+ strSelectProperty;
				productList = "A.PROD_ID, E.PROD_CLS_ID";
				productXList = productList;
				productGroup = "E.PROD_CODE";
			} else if (product.equals("PROD_CLS")) {
				productColumn = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.SPEC_GRP_ID, "
						+ "F.BRAND_ID, F.PROD_CAT_ID" + strGroupProperty;
				productList = "E.PROD_CLS_ID";
				productXList = productList;
				productGroup = "F.PROD_CLS_CODE";
			} else if (product.equals("PROD_CAT")) {
				productColumn = "A.PROD_CAT_ID";
				productList = "F.PROD_CAT_ID";
				productGroup = "A.PROD_CAT_ID";
			} else if (product.startsWith("PROD_CAT@")) {
				productColumn = "A.PROD_CAT_ID_" + catLevel;
				productList = "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel + ") AS PROD_CAT_ID_" + catLevel;
				productXList = "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel + ")";
				productGroup = "A.PROD_CAT_ID_" + catLevel;
			} else if (product.equals("PROD_COLOR")) {
				productColumn = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.SPEC_GRP_ID, "
						+ "F.BRAND_ID, F.PROD_CAT_ID, A.COLOR_ID" + strGroupProperty;
				productList = "E.PROD_CLS_ID, E.COLOR_ID";
				productXList = productList;
				productGroup = "F.PROD_CLS_CODE, A.COLOR_ID";
			} else if (product.equals("PROD_SPEC")) {
				productColumn = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.SPEC_GRP_ID, "
						+ "F.BRAND_ID, F.PROD_CAT_ID, A.SPEC_ID" + strGroupProperty;
				productList = "E.PROD_CLS_ID, E.SPEC_ID";
				productXList = productList;
				productGroup = "F.PROD_CLS_CODE, A.SPEC_ID";
			} else if (product.equals("BRAND")) {
				productColumn = "A.BRAND_ID";
				productList = "F.BRAND_ID";
				productGroup = "A.BRAND_ID";
			} else {
				productColumn = "";
				productList = "";
				productGroup = "";
			}
			if (productXList == null || productXList.length() == 0) {
				productXList = productList;
			}

			// The location columns are always grouped, so every row belongs to one owner unit,
			// warehouse and location.
			String strGroup = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME, A.LOC_ID, H.LOC_NUM, H.LOC_NAME"
					+ (productXList.length() > 0 ? ", " + productXList : "");
			String strColumn = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, A.LOC_ID, H.LOC_NUM, H.LOC_NAME, "
					+ productList + (productList.length() == 0 ? "" : ", ");
			String strList = strColumn
					+ "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HIST) AS QTY_HIST ";

			String strStockTime;
			// TX_TIME mode adds the location snapshot at the base time to transactions strictly
			// after the base time through asofTime. Location tables carry no owner, so the join to
			// WAREH Z supplies it for scoping.
			if (timeMode.equals("TX_TIME")) {
				WarehouseSnapshotHome wshHome = WaiterFactory
						.getWaiter(WarehouseSnapshotHome.class);
				VariantHolder<Date> baseTime = new VariantHolder<Date>();
				wshHome.getBaseTime(asofTime, baseTime, error);
				String strBaseTime = (new SimpleDateFormat("yyyyMMddHHmmss"))
						.format(baseTime.value);
				strStockTime = "SELECT A.WAREH_ID, A.LOC_ID, A.PROD_ID, 0 AS STK_ON_HAND, A.STK_ON_HAND AS QTY_HIST "
						+ "FROM LOC_STK_X A WHERE A.SNPT_TIME = $STRTODATETIME$('"
						+ strBaseTime
						+ "') "
						+ "UNION ALL "
						+ "SELECT WAREH_ID, LOC_ID, PROD_ID, STK_ON_HAND, 0 AS STK_HIST "
						+ "FROM LOC_STK "
						+ "UNION ALL "
						+ "SELECT WAREH_ID, LOC_ID, PROD_ID, 0 AS STK_ON_HAND, TX_QTY AS STK_HIST "
						+ "FROM LOC_STK_TX WHERE TX_TIME > $STRTODATETIME$('"
						+ strBaseTime
						+ "') AND TX_TIME <= $STRTODATETIME$('"
						+ curTime + "')";
			} 
			else {
				// In any other mode, history is worked backward from current location stock by
				// subtracting transactions dated after asofTime's date. For example, on-hand 10
				// with a later receipt of 4 gives QTY_HIST 6.
				strStockTime = "SELECT WAREH_ID, LOC_ID, PROD_ID, STK_ON_HAND, STK_ON_HAND AS QTY_HIST FROM LOC_STK "
						+ "UNION ALL "
						+ "SELECT WAREH_ID, LOC_ID, PROD_ID, 0 AS STK_ON_HAND, (0 - TX_QTY) AS STK_HIST FROM LOC_STK_TX "
						+ "WHERE FSCL_DATE > $STRTODATE$('" + curDate + "')";
			}

			// The ten opening parentheses close once for A and once per join: Z, B, C, VE, D, E,
			// F, G and H. D is always the owner unit here.
			String strBase = "SELECT "
					+ strList
					+ "FROM (((((("
					+ "(((("	+ strStockTime + ") A "
					+ "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
					+ "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
					+ "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
					+ "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
					+ "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) "
					+ "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
					+ "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN PROD_CAT G ON ("
					+ ((catLevel > 0) ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + catLevel + ")" : "F.PROD_CAT_ID")
					+ " = G.PROD_CAT_ID)) "
					+ "LEFT OUTER JOIN WAREH_LOC H ON (A.LOC_ID = H.LOC_ID)) ";

			// Scope bits: 1 = owner, 2 = unit hierarchy, 4 = managed warehouses, 8 = fiscal unit
			StringBuffer whereClause = new StringBuffer();
			whereClause.append("(");
			whereClause.append("((1 = 2");
			if ((additionalScope & 1) != 0
					|| (additionalScope & 2) != 0
					&& !fullAccess.value) {
				whereClause.append(" OR (Z.OWNER_ID = " + ownerId + ")");
			}
			if ((additionalScope & 4) != 0) {
				whereClause
						.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
								+ ownerId + ")");
			}
			if ((additionalScope & 8) != 0) {
				whereClause.append(" OR (Z.FSCL_UNIT_ID = " + ownerId + ")");
			}
			whereClause.append(")");
			if (!fullAccess.value) {
				BigDecimal[] wlist = warehouses.value;
				whereClause.append(" AND (A.WAREH_ID IN (");
				for (int i = 0; i < wlist.length; i++) {
					if (i > 0) {
						whereClause.append(",");
					}
					whereClause.append(wlist[i]);
				}
				whereClause.append("))");
			}
			whereClause.append(")");
			if ((additionalScope & 2) != 0) {
				whereClause
						.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 "
								+ "WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
				if (!fullAccess.value) {
					BigDecimal[] wlist = warehouses.value;
					whereClause.append("Z2.UNIT_ID IN (");
					for (int i = 0; i < wlist.length; i++) {
						if (i > 0) {
							whereClause.append(",");
						}
						whereClause.append(wlist[i]);
					}
					whereClause
							.append(") AND ($POS$(Z2.HIERARCHY, '|"
									+ ownerId
									+ '|'
									+ "') > 0 OR Z2.UNIT_ID = "
									+ ownerId
									+ ")");
				} else {
					whereClause.append("Z2.UNIT_ID = " + ownerId);
				}
				whereClause
						.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}
			whereClause.append(")");
			VariantHolder<String[]> brands = new VariantHolder<String[]>();
			if (!WaiterFactory.getWaiter(UserBrandHome.class)
					.listValidated(null, fullAccess, (VariantHolder) brands, error)) {
				throw new Exception(error.value);
			}
			if (!fullAccess.value) {
				String[] blist = brands.value;
				if (blist.length > 0) {
					whereClause
							.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
					for (int i = 0; i < blist.length; i++) {
						if (i > 0) {
							whereClause.append(",");
						}
						whereClause.append("'" + blist[i].replace("'", "''") + "'");
					}
					whereClause.append("))");
				} else {
					whereClause.append(" AND (F.BRAND_ID IS NULL)");
				}
			}
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("F.STK_ADOPTED = :STK_ADOPTED ");
			String strGAND = strGroup
					+ " HAVING (SUM(A.STK_ON_HAND) <> 0 OR SUM(A.QTY_HIST) <> 0) ";

			@SuppressWarnings("unchecked")
			HashMap<String, Object> boundData = (HashMap<String, Object>)bound;
			HashMap<String, Object> boundData1 = new HashMap<String, Object>();
			boundData1.put("bound", boundData.get("bound"));
			boundData1.put("filter", boundData.get("filter"));

			// With no product level, rows are ordered by owner unit code, warehouse number and
			// location number directly.
			ProvideHelper.composeSql(ns, strBase, whereClause.toString(),
					strGAND, "", productColumn.length() > 0 ? ""
							: "D.UNIT_CODE, C.UNIT_NUM, H.LOC_NUM", 
							boundData1, replace);

			// The outer query reselects the location columns through their inner aliases and
			// orders by them, followed by productGroup.
			if (productColumn.length() > 0) {
				boolean f = product.equals("PRODUCT") || product.equals("PROD_CLS")
						|| product.equals("PROD_COLOR") || product.equals("PROD_SPEC");
				String strBase2 = "SELECT "
						+ "A.UNIT_CODE, A.UNIT_NAME, A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME, A.LOC_ID, A.LOC_NUM, A.LOC_NAME, "
						+ productColumn
						+ (productColumn.length() == 0 ? "" : ", ")
						+ "A.STK_ON_HAND, A.QTY_HIST "
						+ "FROM ("
						+ ((product.equals("PRODUCT")) ? "(" : "")
						+ (f ? "(" : "")
						+ ns.getSql()
						+ ") A "
						+ ((product.equals("PRODUCT")) ? "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
								: "")
						+ (f ? "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) "
								: "");
				HashMap<String, Object> boundData2 = new HashMap<String, Object>();
				boundData2.put("maxRows", boundData.get("maxRows"));
				ProvideHelper.composeSql(ns, strBase2, "", "", "", "A.UNIT_CODE, A.WAREH_NUM, A.LOC_NUM, " + productGroup, boundData2, null);
			}
			// Bound after composition, for the marker embedded inside the outer SQL.
			ns.setString("STK_ADOPTED", "T");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rset);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

}
