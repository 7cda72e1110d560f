/*
 * Answers published-stock queries by building one aggregate SQL statement and loading its rows
 * into the caller's holder. It first checks the viewing privilege, which also yields the permitted
 * warehouses. It then reads the circle's publishing control and rate, and the holding-rule
 * parameter, and builds the per-row quantity expression from them. The grouping columns come from
 * the scopes map, and a field map lets the caller's condition name those columns and the quantity.
 * Any failure is formatted into message and reported as false.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.PublishedStockHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The stock a retail circle publishes to customer orders: per warehouse of the circle (RCC_WAREH)
 * and product, the available stock (on hand less committed, less the column the parameter
 * OMNI_CHANNEL_STOCK_HOLDING_RULE names) times the publishing rate, rounded down. The rate is the
 * circle's rate of the product, class or category (RCC_PROD, RCC_PROD_CLS, RCC_PROD_CAT, as the
 * circle's STK_PUBL_CTRL P, C or T chooses), else the warehouse's, else the circle's; none is
 * above 1. This is the rule the scattered order admeasurement allocates by.
 */
public class PublishedStockWaiter implements PublishedStockHome {
	/**
	 * Lists the published stock (QTY_ACBL, summed) of the circle customer, grouped by scopes
	 * (map: WAREHOUSE = WAREHOUSE, WAREH_OWNER or FISCAL_UNIT; PRODUCT = PRODUCT, PROD_CLS,
	 * PROD_COLOR, PROD_SPEC, PROD_CAT, PROD_CAT@level or BRAND; a missing or empty scope is not
	 * grouped by) for the warehouses the user may view (PUBLISHED_STOCK_VIEW); condition filters
	 * the stock rows (alias A is WAREH_STK).
	 */
	public boolean list(String customer, Object scopes, Object condition, VariantHolder<Object> readableResult,
			VariantHolder<String> message) throws RemoteException {
		try {
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehIds = new VariantHolder<BigDecimal[]>();
			// examine fills unlimited and warehIds. These decide later whether the warehouse
			// filter is added.
			if (!userPa.examine(null, "PUBLISHED_STOCK_VIEW", unlimited, warehIds, message)) {
				throw new IllogicException(message.value);
			}
			RecordSet rcc = Sql.load(null, "SELECT STK_PUBL_CTRL, STK_PUBL_RATE FROM RCC WHERE RCC_ID = :RCC_ID", "RCC_ID",
				customer);
			if (rcc.recordCount() == 0) {
				throw new IllogicException(Sql.unknown("RCC", customer));
			}
			String control = rcc.getRecord(0).getField("STK_PUBL_CTRL").getString();
			BigDecimal rate = rcc.getRecord(0).getField("STK_PUBL_RATE").getNumber();
			// A missing rate, or one above 1, becomes 1: a circle rate of 1.5 is used as 1, while
			// 0.8 stays 0.8.
			rate = rate == null || rate.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.ONE : rate;
			// Each triple holds the override table, the stock-side column it matches on, and the
			// override table's own column. Any other control value gives null, so no override
			// table is joined.
			String[] override = control.equals("P") ? new String[] {"RCC_PROD", "A.PROD_ID", "PROD_ID"}
				: control.equals("C") ? new String[] {"RCC_PROD_CLS", "E.PROD_CLS_ID", "PROD_CLS_ID"}
				: control.equals("T") ? new String[] {"RCC_PROD_CAT", "F.PROD_CAT_ID", "PROD_CAT_ID"} : null;
			String rule = WaiterFactory.getWaiter(SysParameterHome.class).getValue(
				"OMNI_CHANNEL_STOCK_HOLDING_RULE").trim();
			// The rule is joined into the SQL as a column name, so only a single identifier, or
			// nothing, is accepted.
			if (!rule.matches("[A-Za-z_][A-Za-z_0-9]*|")) {
				throw new IllogicException(Sql.unknown("OMNI_CHANNEL_STOCK_HOLDING_RULE", rule));
			}
			// The first non-null rate wins: the override row (when joined), then the warehouse,
			// then the circle's bound :RATE. LEAST caps the result at 1.
			String rateSql = "LEAST(COALESCE(" + (override == null ? "" : "S.STK_PUBL_RATE, ")
				+ "RW.STK_PUBL_RATE, :RATE), 1)";
			// Example: 10 on hand, 3 committed, 2 in the rule column and a rate of 0.5 give
			// FLOOR((10 - 3 - 2) * 0.5) = 2.
			String qty = "FLOOR((A.STK_ON_HAND - A.QTY_CMTD" + (rule.length() > 0 ? " - COALESCE(A." + rule + ", 0)" : "")
				+ ") * " + rateSql + ")";

			// A scopes value that is not a map behaves like an empty one, so nothing is grouped.
			Map scope = scopes instanceof Map ? (Map) scopes : new HashMap();
			String wareh = scope.get("WAREHOUSE") == null ? "" : scope.get("WAREHOUSE").toString();
			String prod = scope.get("PRODUCT") == null ? "" : scope.get("PRODUCT").toString();
			String groups = wareh.equals("WAREHOUSE") ? "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, "
				+ "B.UNIT_NAME AS WAREH_NAME" : wareh.equals("WAREH_OWNER") ? "D.UNIT_CODE, D.UNIT_NAME"
				: wareh.equals("FISCAL_UNIT") ? "U.UNIT_CODE AS FSCL_UNIT_CODE, U.UNIT_NAME AS FSCL_UNIT_NAME" : "";
			String cls = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID";
			String products = prod.equals("PRODUCT") ? "A.PROD_ID, E.PROD_CODE, " + cls + ", E.COLOR_ID, E.SPEC_ID, "
				+ "E.EDITION" : prod.equals("PROD_CLS") ? cls : prod.equals("PROD_COLOR") ? cls + ", E.COLOR_ID"
				: prod.equals("PROD_SPEC") ? cls + ", E.SPEC_ID" : prod.equals("PROD_CAT") ? "F.PROD_CAT_ID"
				: prod.equals("BRAND") ? "F.BRAND_ID" : "";
			if (prod.startsWith("PROD_CAT@")) {
				// The level is the text after "PROD_CAT@" up to any "{": "PROD_CAT@2" groups by
				// SUBSTR(F.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2. A non-number fails and is reported
				// through message.
				int level = Integer.parseInt(prod.substring(9, prod.contains("{") ? prod.indexOf('{') : prod.length()));
				products = "SUBSTR(F.PROD_CAT_ID, 1, " + level + ") AS PROD_CAT_ID_" + level;
			}
			String keys = groups + (groups.length() > 0 && products.length() > 0 ? ", " : "") + products;
			// With no grouping keys the query returns a single summed row.
			String select = "SELECT " + keys + (keys.length() > 0 ? ", " : "") + "SUM(" + qty + ") AS QTY_ACBL "
				+ "FROM RCC_WAREH RW INNER JOIN WAREH_STK A ON (RW.WAREH_ID = A.WAREH_ID) "
				+ "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID) "
				+ "LEFT OUTER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID) "
				+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.WAREH_ID = C.UNIT_ID AND W.OWNER_ID = C.OWNER_ID) "
				+ "LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID) LEFT OUTER JOIN SYS_UNIT D ON (W.OWNER_ID = D.UNIT_ID) "
				+ "LEFT OUTER JOIN SYS_UNIT U ON (W.FSCL_UNIT_ID = U.UNIT_ID) "
				+ (override == null ? "" : "LEFT OUTER JOIN " + override[0] + " S ON (S.RCC_ID = RW.RCC_ID AND "
					+ "S.WAREH_ID = A.WAREH_ID AND S." + override[2] + " = " + override[1] + ") ");
			StringBuilder where = new StringBuilder("RW.RCC_ID = :RCC_ID");
			if (!Boolean.TRUE.equals(unlimited.value)) {
				// The permitted warehouses are ids of the privilege table, written into the SQL.
				where.append(" AND A.WAREH_ID IN (NULL");
				// toPlainString writes each id without exponent notation. The leading NULL keeps
				// the list valid when no ids are given.
				for (BigDecimal id : warehIds.value) {
					where.append(", ").append(id.toPlainString());
				}
				where.append(")");
			}
			// Aliases are stripped for grouping: "C.UNIT_NUM AS WAREH_NUM" groups by "C.UNIT_NUM".
			String groupBy = keys.replaceAll(" AS [A-Z_0-9]*", "");
			Map<String, String> fields = new HashMap<String, String>();
			// The split skips commas inside parentheses, so a SUBSTR item stays whole. Each item
			// is keyed by its alias, or by its column without the two-character table prefix
			// ("E.PROD_CODE" becomes "PROD_CODE").
			for (String item : (keys + (keys.length() > 0 ? ", " : "") + "A.STK_ON_HAND AS STK_ON_HAND").split(", (?![^(]*\\))")) {
				String[] parts = item.trim().split(" AS ");
				fields.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
			}
			// These are mapped even when they are not selected, so the condition can filter on
			// them.
			fields.put("PROD_CODE", "E.PROD_CODE");
			fields.put("PROD_ID", "A.PROD_ID");
			fields.put("WAREH_ID", "A.WAREH_ID");
			// In the condition, QTY_ACBL stands for the unsummed per-row quantity, not the sum.
			fields.put("QTY_ACBL", qty);
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, select, where.toString(), groupBy, "", groupBy.length() > 0 ? groupBy : "",
				condition, fields);
			statement.setString("RCC_ID", customer);
			// Binds the circle's capped rate to the :RATE fallback inside rateSql.
			statement.setBigDecimal("RATE", rate);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), Sql.target(readableResult));
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
