/*
 * Builds and runs one SQL statement for the purchase, sales and stock screen. list checks the
 * user's warehouse permission, assembles the grouping, a three-arm union of stock, bill moves and
 * held moves, and the scope condition as text, hands them to ProvideHelper.composeSql, binds the
 * named parameters and loads the rows into the caller's record set. The three union arms must keep
 * the same column count and order, which the shared loops over MEASURES and AMOUNTS keep in step.
 * Every failure, a bad grouping string included, ends as false with its text in messages.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.PurchaseSaleStockHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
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

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;

/**
 * Purchase, sales and stock statement of a fiscal-date range, per warehouse (or its owner or
 * fiscal unit) and product (or class, category, color, spec, brand).
 * <p>
 * Stock at a date is worked back from the current stock (WAREH_STK): the opening stock is the
 * current stock less the effective stock bills (STB) of fiscal date on or after FROM_DATE, the
 * closing stock the current stock less those after TO_DATE. Held stock (WAREH_STK.QTY_HLDN) moves
 * with bills that name a held warehouse (STB.HLDN_WAREH_ID), in the opposite direction. The
 * period's bills are split by fiscal receiving / delivery mode into purchases (PU), purchase
 * returns (PR), sales (SL), sales returns (SR), retail net of retail returns (RT), transfers in
 * (TI) and out (TO), stocktake profit net of loss (PL, mode ADJS) and the rest (OTH, net in), and
 * the held stock's change (HLD). Quantities, values and costs come from the bill lines; stock is
 * costed at the current unit cost of its fiscal unit, cost group and product class (STK_COST) and
 * valued at market by the class's list price. ADJ_VAL is the change of the stock's cost over the
 * period that no bill carried (revaluation by cost adjustments), DIFF_COST the same after the
 * period up to now.
 */
public class PurchaseSaleStockWaiter implements PurchaseSaleStockHome {

	/**
	 * Fiscal modes used in the MEASURES conditions; each is bound later as a named parameter whose
	 * value is its own name, so a mode added to a condition must be listed here too.
	 */
	private static final String[] MODES = { "PURC", "DIPU", "CDPU", "PURT", "DIPR", "CDPR", "SELL", "DISL",
			"CMSL", "SLRT", "DISR", "CMSR", "RETL", "RTRT", "TRAN", "ADJS" };

	/** Measure -> the condition on the bill (alias M) that counts towards it, and its sign. */
	private static final String[][] MEASURES = {
			{ "PU", "M.SGN = 1 AND M.MODE IN (:PURC, :DIPU, :CDPU)", "1" },
			{ "PR", "M.SGN = -1 AND M.MODE IN (:PURT, :DIPR, :CDPR)", "1" },
			{ "SL", "M.SGN = -1 AND M.MODE IN (:SELL, :DISL, :CMSL)", "1" },
			{ "SR", "M.SGN = 1 AND M.MODE IN (:SLRT, :DISR, :CMSR)", "1" },
			{ "RT", "(M.SGN = -1 AND M.MODE = :RETL) OR (M.SGN = 1 AND M.MODE = :RTRT)", "-M.SGN" },
			{ "TI", "M.SGN = 1 AND M.MODE = :TRAN", "1" },
			{ "TO", "M.SGN = -1 AND M.MODE = :TRAN", "1" },
			{ "PL", "M.MODE = :ADJS", "M.SGN" },
			{ "OTH", "M.MODE IS NULL OR NOT (M.MODE IN (:PURC, :DIPU, :CDPU, :SLRT, :DISR, :CMSR, :RTRT, :TRAN, :ADJS)"
					+ " AND M.SGN = 1 OR M.MODE IN (:PURT, :DIPR, :CDPR, :SELL, :DISL, :CMSL, :RETL, :TRAN, :ADJS) AND M.SGN = -1)",
					"M.SGN" } };

	/**
	 * Amount columns per measure: each measure yields one column per amount, e.g. PU_QTY, PU_VAL,
	 * PU_COST, PU_MKV, 36 columns for the nine measures.
	 */
	private static final String[] AMOUNTS = { "QTY", "VAL", "COST", "MKV" };

	/**
	 * opCode: unit scope bits (1 the current owner's warehouses, 2 with those of its subordinate
	 * units, 4 warehouses it keeps, 8 warehouses of which it is the fiscal unit); groupParams:
	 * WAREHOUSE (WAREHOUSE, WAREH_OWNER, FISCAL_UNIT or other: none) and PRODUCT (PRODUCT, PROD_CLS,
	 * PROD_CAT, PROD_CAT@n, PROD_COLOR, PROD_SPEC, BRAND or other: none) groupings; dateParams:
	 * FROM_DATE, TO_DATE and EXCL_CMS (leave out commissioned warehouses); queryParams: the screen's
	 * condition (bound, filter, sort, maxRows). The rows go into the record set of dataPacket.
	 */
	@Override
	public boolean list(int opCode, Object groupParams, Object dateParams, Object queryParams,
			VariantHolder<Object> dataPacket, VariantHolder<String> messages) throws RemoteException {
		// Any exception below, from a cast or a number parse to the query itself, is caught at the
		// end and turned into messages with a false return.
		try {
			VariantHolder<Boolean> allFlag = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehIdSet = new VariantHolder<BigDecimal[]>();
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// examine fills allFlag (every warehouse permitted) and warehIdSet (the permitted ones
			// otherwise); the scope condition further down relies on both.
			if (!sysUserPaHome.examine(null, "PURCHASE_SALE_STOCK_QUERY", allFlag, warehIdSet, messages)) {
				throw new Exception(messages.value);
			}
			HashMap<String, Object> groups = (HashMap<String, Object>) groupParams;
			HashMap<String, Object> dates = (HashMap<String, Object>) dateParams;
			String ownerCond = (String) groups.get("WAREHOUSE");
			String prodCond = (String) groups.get("PRODUCT");

			int prodLevel = 0;
			// PROD_CAT@n groups by the first n characters of the category id; text from a brace on
			// is ignored, e.g. PROD_CAT@2{x} gives level 2. A non-numeric level throws and fails
			// the call, as does a level of 0 or less.
			if (prodCond.startsWith("PROD_CAT@")) {
				int endIdx = prodCond.contains("{") && prodCond.contains("}") ? prodCond.indexOf("{") : prodCond.length();
				prodLevel = Integer.parseInt(prodCond.substring(prodCond.indexOf("@") + 1, endIdx));
				if (prodLevel <= 0) {
					throw new IllegalArgumentException();
				}
			}

			// Output name to the SQL expression behind it, passed to composeSql along with
			// queryParams; with a category level, PROD_CAT_ID maps to the truncated id so it
			// matches the grouping.
			HashMap<String, String> view = new HashMap<String, String>();
			view.put("COMPANY_ID", "Z.OWNER_ID");
			view.put("COMPANY_CODE", "B.UNIT_CODE");
			view.put("COMPANY_NAME", "B.UNIT_NAME");
			view.put("FSCL_UNIT_ID", "Z.FSCL_UNIT_ID");
			view.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
			view.put("FSCL_UNIT_NAME", "K.UNIT_NAME");
			view.put("WAREH_ID", "A.WAREH_ID");
			view.put("WAREH_NUM", "H.UNIT_NUM");
			view.put("WAREH_NAME", "G.UNIT_NAME");
			view.put("PROD_ID", "A.PROD_ID");
			view.put("PROD_CODE", "D.PROD_CODE");
			view.put("PROD_CLS_ID", "E.PROD_CLS_ID");
			view.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
			view.put("PROD_NAME", "E.PROD_NAME");
			view.put("BRAND_ID", "E.BRAND_ID");
			view.put("GENDER", "E.GENDER");
			view.put("PROD_CAT_ID", prodLevel > 0 ? "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodLevel + ")" : "E.PROD_CAT_ID");
			view.put("PROD_CAT_NAME", "F.PROD_CAT_NAME");
			view.put("EDITION", "D.EDITION");
			view.put("COLOR_ID", "D.COLOR_ID");
			view.put("SPEC_ID", "D.SPEC_ID");

			// extra product class fields of the statement (PSS_PROPERTY_FIELDS: "PROD_CLS=F1+PROD_CAT_ID@3;...")
			String addtField = "";
			String addtGroup = "";
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String property = "";
			// Entries are split on ';' and then '='; the last PROD_CLS entry wins and entries
			// without '=' are skipped.
			for (String strProperty : sysParameterHome.getValue("PSS_PROPERTY_FIELDS").split(";")) {
				String[] pair = strProperty.split("=");
				if (pair.length >= 2 && pair[0].equalsIgnoreCase("PROD_CLS")) {
					property = pair[1];
				}
			}
			if (property.length() > 0) {
				// Example: PROD_CLS=F1+PROD_CAT_ID@3 adds ", E.F1, $SUBSTR$(E.PROD_CAT_ID, 1, 3)
				// AS PROD_CAT_ID_3" to the fields and the same expressions without alias to the
				// grouping.
				for (String string : property.split("\\+")) {
					if (string.startsWith("PROD_CAT_ID@")) {
						int endIdx = string.contains("{") && string.contains("}") ? string.indexOf("{") : string.length();
						int level = Integer.parseInt(string.substring(string.indexOf("@") + 1, endIdx));
						if (level <= 0) {
							throw new IllegalArgumentException();
						}
						addtField += ", $SUBSTR$(E.PROD_CAT_ID, 1, " + level + ") AS PROD_CAT_ID_" + level;
						addtGroup += ", $SUBSTR$(E.PROD_CAT_ID, 1, " + level + ")";
						view.put("PROD_CAT_ID_" + level, "$SUBSTR$(E.PROD_CAT_ID, 1, " + level + ")");
					} else {
						// Any other name is taken as a PROD_CLS column exactly as written.
						addtField += ", E." + string;
						addtGroup += ", E." + string;
						view.put(string, "E." + string);
					}
				}
			}

			String prodFields;
			String prodGroups;
			// The extra fields join only the PRODUCT, PROD_CLS, PROD_COLOR and PROD_SPEC
			// groupings; field and group lists are built side by side so every non-aggregate
			// select column is also grouped.
			if (prodCond.equals("PRODUCT")) {
				prodFields = "A.PROD_ID, D.PROD_CODE, E.PROD_NAME, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_CAT_ID, F.PROD_CAT_NAME, "
						+ "E.BRAND_ID, E.SPEC_GRP_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION" + addtField;
				prodGroups = "A.PROD_ID, D.PROD_CODE, E.PROD_NAME, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_CAT_ID, F.PROD_CAT_NAME, "
						+ "E.BRAND_ID, E.SPEC_GRP_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION" + addtGroup;
			} else if (prodCond.equals("PROD_CLS") || prodCond.equals("PROD_COLOR") || prodCond.equals("PROD_SPEC")) {
				String extra = prodCond.equals("PROD_COLOR") ? ", D.COLOR_ID" : prodCond.equals("PROD_SPEC") ? ", E.SPEC_GRP_ID, D.SPEC_ID" : "";
				prodFields = "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME" + extra + addtField;
				prodGroups = "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME" + extra + addtGroup;
			} else if (prodCond.equals("PROD_CAT")) {
				prodFields = prodGroups = "E.PROD_CAT_ID, F.PROD_CAT_NAME";
			} else if (prodLevel > 0) {
				prodFields = "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodLevel + ") AS PROD_CAT_ID_" + prodLevel + ", F.PROD_CAT_NAME";
				prodGroups = "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodLevel + "), F.PROD_CAT_NAME";
			} else if (prodCond.equals("BRAND")) {
				prodFields = prodGroups = "E.BRAND_ID";
			} else {
				// No product grouping: the rows total over all products.
				prodFields = prodGroups = "";
			}
			String unitFields;
			String unitGroups;
			if (ownerCond.equals("WAREHOUSE")) {
				unitFields = "Z.OWNER_ID AS COMPANY_ID, B.UNIT_CODE AS COMPANY_CODE, B.UNIT_NAME AS COMPANY_NAME, A.WAREH_ID, "
						+ "H.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME";
				unitGroups = "Z.OWNER_ID, B.UNIT_CODE, B.UNIT_NAME, A.WAREH_ID, H.UNIT_NUM, G.UNIT_NAME";
			} else if (ownerCond.equals("WAREH_OWNER")) {
				unitFields = "Z.OWNER_ID AS COMPANY_ID, B.UNIT_CODE AS COMPANY_CODE, B.UNIT_NAME AS COMPANY_NAME";
				unitGroups = "Z.OWNER_ID, B.UNIT_CODE, B.UNIT_NAME";
			} else if (ownerCond.equals("FISCAL_UNIT")) {
				unitFields = "Z.FSCL_UNIT_ID, K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME";
				unitGroups = "Z.FSCL_UNIT_ID, K.UNIT_CODE, K.UNIT_NAME";
			} else {
				// No unit grouping: the rows total over all warehouses in scope.
				unitFields = unitGroups = "";
			}

			// the effective bill lines from FROM_DATE on, with their direction and fiscal mode
			String bills = "(SELECT A.WAREH_ID, A.HLDN_WAREH_ID, A.FSCL_DATE, C.PROD_ID, $IIF$(A.DR_TYPE = :R, 1, -1) AS SGN, "
					+ "$IIF$(A.DR_TYPE = :R, R.FSCL_RCV_MODE, X.FSCL_DELIV_MODE) AS MODE, "
					+ "$IIF$(C.QTY IS NULL, 0, C.QTY) AS QTY, $IIF$(C.VAL IS NULL, 0, C.VAL) AS VAL, "
					+ "$IIF$(C.COST IS NULL, 0, C.COST) AS COST, $IIF$(C.MKV IS NULL, 0, C.MKV) AS MKV "
					+ "FROM ((STB A INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) "
					+ "LEFT OUTER JOIN GRN R ON (A.UNIT_ID = R.UNIT_ID AND A.STB_NUM = R.GRN_NUM)) "
					+ "LEFT OUTER JOIN GDN X ON (A.UNIT_ID = X.UNIT_ID AND A.STB_NUM = X.GDN_NUM) "
					+ "WHERE A.EFFECTIVE = :T AND A.FSCL_DATE >= :FROM_DATE) M ";
			// The bill subquery already starts at FROM_DATE, so inPeriod covers FROM_DATE to
			// TO_DATE and afterPeriod every bill dated later, up to now.
			String inPeriod = "M.FSCL_DATE <= :TO_DATE";
			String afterPeriod = "M.FSCL_DATE > :TO_DATE";

			// First union arm and the only one that names its columns, so its aliases are what the
			// outer select reads; the other arms must supply the same columns in the same order.
			StringBuilder stock = new StringBuilder("SELECT WAREH_ID, PROD_ID, STK_ON_HAND AS CUR_STK, QTY_HLDN AS CUR_HLDN, "
					+ "0 AS AFI_STK, 0 AS AFT_STK, 0 AS AFI_HLDN, 0 AS AFT_HLDN, 0 AS AFI_COST, 0 AS AFT_COST");
			// AFI_STK nets every bill since FROM_DATE and AFT_STK those after TO_DATE. Example:
			// current stock 10, a receipt of 4 in the period and a delivery of 3 after it give
			// AFI_STK 1 and AFT_STK -3, so opening stock is 10 - 1 = 9 and closing 10 + 3 = 13.
			StringBuilder moves = new StringBuilder("SELECT M.WAREH_ID, M.PROD_ID, 0, 0, SUM(M.SGN * M.QTY), "
					+ "SUM($IIF$(" + afterPeriod + ", M.SGN * M.QTY, 0)), 0, 0, SUM($IIF$(" + inPeriod + ", M.SGN * M.COST, 0)), "
					+ "SUM($IIF$(" + afterPeriod + ", M.SGN * M.COST, 0))");
			// Grouped by the held warehouse with the sign turned, so a delivery naming a held
			// warehouse adds to its held stock; its costs fall into the same AFI_COST and AFT_COST
			// columns as the moves arm.
			StringBuilder held = new StringBuilder("SELECT M.HLDN_WAREH_ID, M.PROD_ID, 0, 0, 0, 0, SUM(-M.SGN * M.QTY), "
					+ "SUM($IIF$(" + afterPeriod + ", -M.SGN * M.QTY, 0)), SUM($IIF$(" + inPeriod + ", -M.SGN * M.COST, 0)), "
					+ "SUM($IIF$(" + afterPeriod + ", -M.SGN * M.COST, 0))");
			StringBuilder totals = new StringBuilder();
			// Appends one column per measure and amount to all four lists in the same order; moves
			// sums the signed amount only when the measure's condition holds within the period,
			// while stock and held put zeros.
			for (String[] measure : MEASURES) {
				for (String amount : AMOUNTS) {
					String name = measure[0] + "_" + amount;
					stock.append(", 0 AS ").append(name);
					moves.append(", SUM($IIF$((").append(measure[1]).append(") AND ").append(inPeriod).append(", ")
							.append(measure[2]).append(" * M.").append(amount).append(", 0))");
					held.append(", 0");
					totals.append(", SUM(A.").append(name).append(") AS ").append(name);
				}
			}
			// The held change columns come last; only the held arm fills them.
			for (String amount : AMOUNTS) {
				stock.append(", 0 AS HLD_").append(amount);
				moves.append(", 0");
				held.append(", SUM($IIF$(").append(inPeriod).append(", -M.SGN * M.").append(amount).append(", 0))");
				totals.append(", SUM(A.HLD_").append(amount).append(") AS HLD_").append(amount);
			}
			// Only stock rows with something on hand or held; a product with no stock left but
			// with period bills still appears through the moves arm.
			stock.append(" FROM WAREH_STK WHERE STK_ON_HAND <> 0 OR QTY_HLDN <> 0");
			moves.append(" FROM ").append(bills).append("GROUP BY M.WAREH_ID, M.PROD_ID");
			// The held arm reads the bill subquery a second time, keeping only bills that name a
			// held warehouse.
			held.append(" FROM ").append(bills).append("WHERE M.HLDN_WAREH_ID IS NOT NULL GROUP BY M.HLDN_WAREH_ID, M.PROD_ID");

			// A class with no cost row or no list price is valued at 0 instead of turning the
			// whole sum null.
			String cost = "$IIF$(Y.UNIT_COST IS NULL, 0, Y.UNIT_COST)";
			String price = "$IIF$(E.LST_PRICE IS NULL, 0, E.LST_PRICE)";
			StringBuilder select = new StringBuilder("SELECT ").append(unitFields).append(unitFields.length() == 0 ? "" : ", ")
					.append(prodFields).append(prodFields.length() == 0 ? "" : ", ");
			// Opening, closing and current stock: current less AFI or AFT, as in the moves
			// example; each gives quantity, cost and market value for on-hand and for held stock.
			String[][] stocks = { { "INIT", "A.CUR_STK - A.AFI_STK", "A.CUR_HLDN - A.AFI_HLDN" },
					{ "END", "A.CUR_STK - A.AFT_STK", "A.CUR_HLDN - A.AFT_HLDN" }, { "CUR", "A.CUR_STK", "A.CUR_HLDN" } };
			for (String[] s : stocks) {
				select.append("SUM(").append(s[1]).append(") AS ").append(s[0]).append("_WAREH_STK, ")
						.append("SUM((").append(s[1]).append(") * ").append(cost).append(") AS ").append(s[0]).append("_WAREH_COST, ")
						.append("SUM((").append(s[1]).append(") * ").append(price).append(") AS ").append(s[0]).append("_WAREH_MKV, ")
						.append("SUM(").append(s[2]).append(") AS ").append(s[0]).append("_HLDN_STK, ")
						.append("SUM((").append(s[2]).append(") * ").append(cost).append(") AS ").append(s[0]).append("_HLDN_COST, ")
						.append("SUM((").append(s[2]).append(") * ").append(price).append(") AS ").append(s[0]).append("_HLDN_MKV, ");
			}
			// the stock's cost change that no bill carried: within the period and after it
			select.append("SUM((A.AFI_STK + A.AFI_HLDN - A.AFT_STK - A.AFT_HLDN) * ").append(cost)
					.append(" - A.AFI_COST) AS ADJ_VAL, ")
					.append("SUM((A.AFT_STK + A.AFT_HLDN) * ").append(cost).append(" - A.AFT_COST) AS DIFF_COST")
					.append(totals)
					.append(" FROM (((((((((").append(stock).append(" UNION ALL ").append(moves).append(" UNION ALL ").append(held)
					.append(") A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ")
					.append("LEFT OUTER JOIN SYS_UNIT B ON (Z.OWNER_ID = B.UNIT_ID)) ")
					.append("LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) ")
					.append("LEFT OUTER JOIN SYS_UNIT_OWNER H ON (Z.WAREH_ID = H.UNIT_ID AND Z.OWNER_ID = H.OWNER_ID)) ")
					.append("LEFT OUTER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) ")
					.append("LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ")
					.append("LEFT OUTER JOIN PROD_CAT F ON (")
					.append(prodLevel > 0 ? "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodLevel + ")" : "E.PROD_CAT_ID").append(" = F.PROD_CAT_ID)) ")
					.append("LEFT OUTER JOIN SYS_UNIT K ON (Z.FSCL_UNIT_ID = K.UNIT_ID)) ")
					.append("LEFT OUTER JOIN STK_COST Y ON (Z.FSCL_UNIT_ID = Y.UNIT_ID AND Z.COST_GRP_ID = Y.COST_GRP_ID ")
					.append("AND D.PROD_CLS_ID = Y.PROD_CLS_ID)");

			// unit scope, as the other statements of this package
			StringBuilder condition = new StringBuilder("(((1 = 2");
			// The false seed 1 = 2 lets each scope bit add its own OR branch; with no bit set,
			// this group matches nothing. Without all-warehouse permission, bit 2 also brings in
			// the owner's own warehouses here.
			if ((opCode & 1) != 0 || ((opCode & 2) != 0 && !allFlag.value)) {
				condition.append(" OR Z.OWNER_ID = :OWNER_ID");
			}
			if ((opCode & 4) != 0) {
				condition.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = :OWNER_ID)");
			}
			if ((opCode & 8) != 0) {
				condition.append(" OR Z.FSCL_UNIT_ID = :OWNER_ID");
			}
			condition.append(")");
			// A restricted user keeps only permitted warehouses in this group; ids always starts
			// with -1, so the IN list is never empty.
			if (!allFlag.value) {
				condition.append(" AND (A.WAREH_ID IN (").append(ids(warehIdSet.value)).append("))");
			}
			condition.append(")");
			// Bit 2 adds warehouses below a unit Z2 in a hierarchy: the warehouse's path must
			// begin with Z2's path, Z2's id and a bar, e.g. unit 7 at path |1| takes warehouses
			// whose path starts |1|7|. For a restricted user Z2 must be a permitted id that is the
			// owner or has OWNER_PATH in its path.
			if ((opCode & 2) != 0) {
				condition.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE "
						+ "Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
				if (!allFlag.value) {
					condition.append("Z2.UNIT_ID IN (").append(ids(warehIdSet.value))
							.append(") AND ($POS$(Z2.HIERARCHY, :OWNER_PATH) > 0 OR Z2.UNIT_ID = :OWNER_ID)");
				} else {
					condition.append("Z2.UNIT_ID = :OWNER_ID");
				}
				condition.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}
			condition.append(")");
			// EXCL_CMS must be Boolean.TRUE; any other value, null included, keeps the
			// commissioned warehouses.
			if (Boolean.TRUE.equals(dates.get("EXCL_CMS"))) {
				condition.append(" AND NOT EXISTS(SELECT 1 FROM SYS_UNIT_CLSF W WHERE W.UNIT_ID = A.WAREH_ID AND W.UNIT_TYPE = :DW)");
			}
			VariantHolder<String[]> brandArr = new VariantHolder<String[]>();
			// allFlag is handed to this call too, so from here on it holds whatever brand
			// validation leaves in it; the warehouse scope above was built from the earlier value,
			// and moving this call up would change that scope.
			if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, allFlag,
					(VariantHolder) brandArr, messages)) {
				throw new Exception(messages.value);
			}
			// A restricted user keeps products without a brand plus those of the permitted brands,
			// bound as BRAND_0, BRAND_1 and so on.
			if (!allFlag.value) {
				condition.append(" AND (E.BRAND_ID IS NULL");
				if (brandArr.value.length > 0) {
					condition.append(" OR E.BRAND_ID IN (");
					for (int i = 0; i < brandArr.value.length; i++) {
						condition.append(i > 0 ? ", " : "").append(":BRAND_").append(i);
					}
					condition.append(")");
				}
				condition.append(")");
			}

			// Unit groups come before product groups, the same order as in the select list.
			String groupCondition = unitGroups;
			if (prodGroups.length() > 0) {
				groupCondition += (groupCondition.length() == 0 ? "" : ", ") + prodGroups;
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// composeSql receives the select, the scope condition and the grouping together with
			// the screen's query and the view map.
			ProvideHelper.composeSql(ns, select.toString(), condition.toString(), groupCondition, "", "", queryParams, view);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			ns.setBigDecimal("OWNER_ID", ownerId);
			// Wrapped in bars to match a whole id inside a hierarchy path, e.g. owner 12 gives
			// |12|, which does not match inside |112|.
			ns.setString("OWNER_PATH", "|" + ownerId + "|");
			// The dates arrive as java.util.Date and are bound as java.sql.Date with the same
			// millisecond value.
			ns.setDate("FROM_DATE", new Date(((java.util.Date) dates.get("FROM_DATE")).getTime()));
			ns.setDate("TO_DATE", new Date(((java.util.Date) dates.get("TO_DATE")).getTime()));
			// Constants used by the SQL above: R marks a receipt in DR_TYPE, T an effective bill,
			// DW the unit type left out by EXCL_CMS.
			ns.setString("R", "R");
			ns.setString("T", "T");
			ns.setString("DW", "DW");
			// Each mode name is bound to itself for the MEASURES conditions.
			for (String mode : MODES) {
				ns.setString(mode, mode);
			}
			// Brand parameters are bound under the same flag that made the condition name them.
			if (!allFlag.value) {
				for (int i = 0; i < brandArr.value.length; i++) {
					ns.setString("BRAND_" + i, brandArr.value[i]);
				}
			}
			// Rows load into the record set the caller placed in dataPacket, which must be a
			// RecordSet.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), (RecordSet) dataPacket.value);
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messages);
			return false;
		}
	}

	/** The permitted warehouse ids as a SQL list (-1 when there are none, which matches nothing). */
	private static String ids(BigDecimal[] warehIds) {
		// Example: ids 3 and 5 give -1,3,5; an empty array gives just -1.
		StringBuilder s = new StringBuilder("-1");
		for (BigDecimal id : warehIds) {
			s.append(",").append(id);
		}
		return s.toString();
	}
}
