/*
 * Finds shops whose stock on hand falls outside configured quantity limits by building nested SQL
 * strings from system parameters and running them through a NamedStatement on the current
 * transaction connection. Both methods parse the SHOP_STOCK_QUANTITY_CONTROL_FIELDS parameter into
 * up to two shop-property and three product-property column names. From these they assemble
 * layered subqueries for shops, control rules, product assortment and warehouse stock, then group
 * and filter the result by the p_type code UP, LO or UL. list loads every matching group for the
 * session owner into the caller's RecordSet, while examine checks a single shop against a
 * caller-supplied product query and writes a localized violation report. Both return false with
 * formatted text in p_message when an exception occurs.
 */
package com.jalratro.crosslink.retail.monitor.waiter;

import com.jalratro.crosslink.retail.monitor.homeintf.ShopStockQuantityWarningHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ShopStockQuantityWarningWaiter implements
		ShopStockQuantityWarningHome {

	/**
	 * Message templates come from a Res bundle in this class's package and are loaded once, when
	 * the class is initialized, so a missing bundle fails class loading rather than a single call.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(ShopStockQuantityWarningWaiter.class.getPackage()
					.getName()
					+ ".Res");

	public ShopStockQuantityWarningWaiter() {
		super();
	}

	/**
	 * Fills the RecordSet that the caller placed in p_result.value with one row per shop and
	 * property group whose stock breaks the limits chosen by p_type. p_hierId optionally narrows
	 * the shops to one unit hierarchy, and p_condition is an extra caller filter. Returns true
	 * once the rows are loaded, or false with the error text in p_message.
	 */
	public boolean list(String p_hierId, String p_type, Object p_condition,
			VariantHolder<Object> p_result, VariantHolder<String> p_message) {
		try {
			// Runs before any query work; any exception from here on is caught at the end and
			// becomes a false result with p_message filled.
			AttributeJudger.checkEnabled("RETAIL.MONITOR");

			RecordSet rs = (RecordSet) p_result.value;
			// Maps the names a caller's p_condition may use to columns of the outer query alias A,
			// so ProvideHelper.composeSql can translate that condition into SQL.
			HashMap fieldMap = new HashMap();

			fieldMap.put("SHOP_NUM", "A.UNIT_NUM");
			fieldMap.put("SHOP_NAME", "A.UNIT_NAME");
			fieldMap.put("SHOP_PROP_1", "A.SHOP_PROP_1");
			fieldMap.put("SHOP_PROP_2", "A.SHOP_PROP_2");

			fieldMap.put("PROD_PROP_1", "A.PROD_PROP_1");
			fieldMap.put("PROD_PROP_2", "A.PROD_PROP_2");
			fieldMap.put("PROD_PROP_3", "A.PROD_PROP_3");
			fieldMap.put("PROD_CODE", "A.PROD_CODE");

			// The session owner both limits which shops are listed and, with a hierarchy, is the
			// node whose descendants are searched.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysParameterHome sysParamHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			boolean shopStockControlled = BoolStr.getBoolean(sysParamHome
					.getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));

			String fields = sysParamHome
					.getValue("SHOP_STOCK_QUANTITY_CONTROL_FIELDS");

			boolean isShopProp1 = false;
			boolean isShopProp2 = false;
			boolean isProdProp1 = false;
			boolean isProdProp2 = false;
			boolean isProdProp3 = false;

			String shopProp1 = "";
			String shopProp2 = "";
			String prodProp1 = "";
			String prodProp2 = "";
			String prodProp3 = "";

			// Parses entries such as "SHOP_PROP_1=REGION;PROD_PROP_1=PROD_CAT_ID@2", which give
			// shopProp1 "REGION" and prodProp1 "PROD_CAT_ID", because any value starting with
			// PROD_CAT_ID@ is cut down to the plain column name. Entries without "=" or with
			// unknown keys are ignored, and a repeated key keeps its last value. The values are
			// pasted into SQL as column names.
			if ((fields != null) && (fields.length() > 0)) {
				String[] feedItems = fields.split(";");

				for (String feedItem : feedItems) {
					String[] pair = feedItem.split("=");

					if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("SHOP_PROP_1")) {
						isShopProp1 = true;
						shopProp1 = pair[1];
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("SHOP_PROP_2")) {
						isShopProp2 = true;
						shopProp2 = pair[1];
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("PROD_PROP_1")) {
						isProdProp1 = true;
						prodProp1 = pair[1];

						if (prodProp1.startsWith("PROD_CAT_ID@")) {
							prodProp1 = "PROD_CAT_ID";
						}
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("PROD_PROP_2")) {
						isProdProp2 = true;
						prodProp2 = pair[1];

						if (prodProp2.startsWith("PROD_CAT_ID@")) {
							prodProp2 = "PROD_CAT_ID";
						}
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("PROD_PROP_3")) {
						isProdProp3 = true;
						prodProp3 = pair[1];

						if (prodProp3.startsWith("PROD_CAT_ID@")) {
							prodProp3 = "PROD_CAT_ID";
						}
					}
				}
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			String shopSubQry;

			// Without a hierarchy id, or when global control is off, every shop of the owner is
			// taken; otherwise only shops below the owner in the given hierarchy are taken.
			if ((p_hierId == null) || p_hierId.equals("")
					|| !shopStockControlled) {
				shopSubQry = "SELECT A.*, C.UNIT_NUM, B.UNIT_NAME FROM"
						+ " ((SHOP A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C"
						+ " ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) WHERE A.OWNER_ID ="
						+ ownerId;
			} else {
				// Reads the owner's own HIERARCHY path in p_hierId; if there is no row it stays
				// empty, so the prefix match below uses only the owner id.
				ns
						.prepare(
								"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");

				ns.setString("UNIT_HIER_ID", p_hierId);
				ns.setBigDecimal("UNIT_ID", ownerId);

				ResultSet subRs = ns.executeQuery();
				String hierarchy = "";

				if (subRs.next()) {
					hierarchy = subRs.getString("HIERARCHY");
				}

				subRs.close();

				// Shops match when their hierarchy path starts with the owner's path followed by
				// the owner id; for example, path H and owner 7 give LIKE 'H7%'. Quotes in
				// p_hierId are doubled so that it stays inside its literal.
				shopSubQry = "SELECT A.*, C.UNIT_NUM, B.UNIT_NAME FROM"
						+ " ((SHOP A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C"
						+ " ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT_HIER_DTL D"
						+ " ON (A.SHOP_ID = D.UNIT_ID AND D.UNIT_HIER_ID = '"
						+ p_hierId.replace("'", "''")
						+ "') "
						+ "WHERE D.HIERARCHY LIKE '"
						+ hierarchy + ownerId + "%'";
			}

			// No product property configured: control per shop only, without joining products
			boolean isAssortmentEnable = !(isProdProp1 || isProdProp2 || isProdProp3);
			// Joins the control rows B to product classes C on each configured product property,
			// and requires '*' in B for each unconfigured one. It then left-joins products, so a
			// class without products still yields a row. Its closing parentheses pair with the
			// "(((" that ctrlSubQry opens, so the two strings must change together.
			String assortSubQry = "INNER JOIN PROD_CLS C ON (1 = 1"
					+ (isProdProp1 ? (" AND B.PROD_PROP_1 = C." + prodProp1)
							: " AND B.PROD_PROP_1 ='*'")
					+ (isProdProp2 ? (" AND B.PROD_PROP_2 = C." + prodProp2)
							: " AND B.PROD_PROP_2 ='*'")
					+ (isProdProp3 ? (" AND B.PROD_PROP_3 = C." + prodProp3)
							: " AND B.PROD_PROP_3 ='*'") + ")) "
					+ "LEFT OUTER JOIN  PRODUCT D ON (D.PROD_CLS_ID = C.PROD_CLS_ID ))";

			String ctrlSubQry;

			// When control is enabled, global rules (UNIT_ID equal to Global.GLOBAL_ID) are
			// matched to each shop by the configured shop properties. Owner rules with identical
			// property values are then left-joined, and each $IIF$ keeps the owner's quantity when
			// it is present and otherwise the global one. An owner can therefore only adjust
			// limits for property combinations that exist globally.
			if (shopStockControlled) {
				String ctrlRealSubQry = "SELECT A.SHOP_ID, A.UNIT_NUM, A.UNIT_NAME, A.UNIT_ID,"
						+ " A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3,"
						+ " $IIF$(B.MAX_QTY IS NULL, A.MAX_QTY, B.MAX_QTY) AS MAX_QTY,"
						+ " $IIF$(B.MIN_QTY IS NULL, A.MIN_QTY, B.MIN_QTY) AS MIN_QTY,"
						+ " $IIF$(B.BEST_QTY IS NULL, A.BEST_QTY, B.BEST_QTY) AS BEST_QTY FROM"
						+ " (SELECT A.SHOP_ID, A.UNIT_NUM, A.UNIT_NAME, A.OWNER_ID AS UNIT_ID,"
						+ " B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3,"
						+ " B.MAX_QTY, B.MIN_QTY, B.BEST_QTY FROM ((" + shopSubQry + ") A "
						+ "INNER JOIN SHOP_STK_Q_CTRL B ON"
						+ " (B.UNIT_ID="
						+ Global.GLOBAL_ID
						+ (isShopProp1 ? (" AND A." + shopProp1 + " = B.SHOP_PROP_1")
								: " AND B.SHOP_PROP_1 ='*'")
						+ (isShopProp2 ? (" AND A." + shopProp2 + " = B.SHOP_PROP_2")
								: " AND B.SHOP_PROP_2 ='*'") + "))) A "
						+ "LEFT OUTER JOIN SHOP_STK_Q_CTRL B ON "
						+ "(A.SHOP_PROP_1 = B.SHOP_PROP_1 AND "
						+ "A.SHOP_PROP_2 = B.SHOP_PROP_2 AND "
						+ "A.PROD_PROP_1 = B.PROD_PROP_1 "
						+ "AND A.PROD_PROP_2 = B.PROD_PROP_2 AND "
						+ "A.PROD_PROP_3 = B.PROD_PROP_3 AND "
						+ "B.UNIT_ID = A.UNIT_ID)";
				// Product columns and the extra opening parentheses are added only when a product
				// property is configured, matching the joins that assortSubQry appends.
				ctrlSubQry = "SELECT B.SHOP_ID, B.UNIT_NUM, B.UNIT_NAME, B.SHOP_PROP_1,"
						+ " B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_QTY, B.MIN_QTY,"
						+ " B.BEST_QTY"
						+ (isAssortmentEnable ? " " : ", D.PROD_ID, D.PROD_CODE ")
						+ "FROM " + (isAssortmentEnable ? "(" : "(((")
						+ ctrlRealSubQry + ") B " + (isAssortmentEnable ? "" : assortSubQry);
			} else {
				// Without global control, rules come only from SHOP_STK_Q_CTRL rows whose UNIT_ID
				// is the shop's OWNER_ID, with the same '*' convention for unconfigured shop
				// properties.
				ctrlSubQry =
						"SELECT A.SHOP_ID, A.UNIT_NUM, A.UNIT_NAME, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1,"
								+ " B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_QTY, B.MIN_QTY, B.BEST_QTY"
								+ (isAssortmentEnable ? " " : ", D.PROD_ID, D.PROD_CODE ") + "FROM "
								+ (isAssortmentEnable ? "(" : "(((") + "(" + shopSubQry + ") A "
								+ "INNER JOIN SHOP_STK_Q_CTRL B ON" + " (A.OWNER_ID = B.UNIT_ID "
								+ (isShopProp1 ? (" AND A." + shopProp1 + " = B.SHOP_PROP_1")
								: " AND B.SHOP_PROP_1 ='*'")
								+ (isShopProp2 ? (" AND A." + shopProp2 + " = B.SHOP_PROP_2")
										: " AND B.SHOP_PROP_2 ='*'") + ")) "
								+ (isAssortmentEnable ? "" : assortSubQry);
			}

			// Aggregates per shop and property group. The limits are the same within a group, so
			// MAX just picks them. Stock is summed over WAREH_STK rows whose warehouse id equals
			// the shop id, and, when product properties are configured, only for that group's
			// products. A group with no stock rows sums to NULL, and comparisons with NULL are not
			// true, so such a group never passes the filter.
			String assortmentSubQry = "SELECT  A.SHOP_ID, MAX(A.UNIT_NUM) AS SHOP_NUM, "
					+ "MAX(A.UNIT_NAME) AS SHOP_NAME, A.SHOP_PROP_1,"
					+ " A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, MAX(A.MAX_QTY) AS"
					+ " MAX_QTY, MAX(A.MIN_QTY) AS MIN_QTY, MAX(A.BEST_QTY) AS BEST_QTY, SUM(E.STK_ON_HAND)"
					+ " AS STK_ON_HAND FROM (" + ctrlSubQry + ") A "
					+ "LEFT OUTER JOIN WAREH_STK E ON (A.SHOP_ID = E.WAREH_ID"
					+ (isAssortmentEnable ? ")" : " AND A.PROD_ID = E.PROD_ID) ");
			String filter;
			String groupBy = "A.SHOP_ID, A.SHOP_PROP_1, A.SHOP_PROP_2,"
					+ " A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3 ";

			filter = "";

			// Builds the aggregate filter: UP means stock above the maximum, LO stock below the
			// minimum, UL either of them. Any other p_type leaves the filter empty.
			if (p_type.equals("UP")) {
				filter += "MAX(A.MAX_QTY) < SUM(E.STK_ON_HAND)";
			} else if (p_type.equals("LO")) {
				filter += "MAX(A.MIN_QTY) > SUM(E.STK_ON_HAND)";
			} else if (p_type.equals("UL")) {
				filter += "(MAX(A.MAX_QTY) < SUM(E.STK_ON_HAND) OR"
						+ " MAX(A.MIN_QTY) > SUM(E.STK_ON_HAND))";
			}

			// The filter goes in next to the group-by columns so that it is tested on the
			// aggregates, and p_condition is translated through fieldMap.
			ProvideHelper.composeSql(ns, assortmentSubQry, "", groupBy, filter, "", "", p_condition, fieldMap);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, p_message);
			return false;
		}
	}

	/**
	 * Checks the shop p_id against the products returned by the SQL in p_source, which must expose
	 * a PROD_ID column. Stock is adjusted by the quantity columns named in p_qtyFields. Returns
	 * true when no group breaks its limit. Otherwise the offending groups are left in the
	 * RecordSet and the method returns false with a per-group report in p_message.
	 */
	public boolean examine(BigDecimal p_id, String p_source, String p_type, String p_qtyFields,
			VariantHolder<Object> p_result, VariantHolder<String> p_message) {
		try {
			AttributeJudger.checkEnabled("RETAIL.MONITOR");

			RecordSet rs = (RecordSet) p_result.value;
			SysParameterHome sysParamHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Finds the shop's owner and its number for the report; with no row, ownerId stays
			// null and shopNum stays empty.
			ns
					.prepare("SELECT A.OWNER_ID, B.UNIT_NUM FROM SHOP A INNER JOIN SYS_UNIT_OWNER B ON"
							+ " (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID) WHERE A.SHOP_ID ="
							+ " :SHOP_ID");

			ns.setBigDecimal("SHOP_ID", p_id);

			ResultSet subRs = ns.executeQuery();
			BigDecimal ownerId = null;
			String shopNum = "";

			if (subRs.next()) {
				ownerId = subRs.getBigDecimal("OWNER_ID");
				shopNum = subRs.getString("UNIT_NUM");
			}

			HashMap topicParams = new HashMap();

			topicParams.put("OWNER_ID", ownerId);

			// Parameters are resolved for the shop's owner by passing OWNER_ID as a topic, whereas
			// list reads them for the session.
			boolean shopStockControlled = BoolStr.getBoolean(sysParamHome
					.getValueByEnv(
							"GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED",
							topicParams));

			String fields = sysParamHome.getValueByEnv(
					"SHOP_STOCK_QUANTITY_CONTROL_FIELDS", topicParams);

			boolean isShopProp1 = false;
			boolean isShopProp2 = false;
			boolean isProdProp1 = false;
			boolean isProdProp2 = false;
			boolean isProdProp3 = false;

			String shopProp1 = "";
			String shopProp2 = "";
			String prodProp1 = "";
			String prodProp2 = "";
			String prodProp3 = "";

			if ((fields != null) && (fields.length() > 0)) {
				String[] feedItems = fields.split(";");

				for (String feedItem : feedItems) {
					String[] pair = feedItem.split("=");

					if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("SHOP_PROP_1")) {
						isShopProp1 = true;
						shopProp1 = pair[1];
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("SHOP_PROP_2")) {
						isShopProp2 = true;
						shopProp2 = pair[1];
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("PROD_PROP_1")) {
						isProdProp1 = true;
						prodProp1 = pair[1];

						if (prodProp1.startsWith("PROD_CAT_ID@")) {
							prodProp1 = "PROD_CAT_ID";
						}
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("PROD_PROP_2")) {
						isProdProp2 = true;
						prodProp2 = pair[1];

						if (prodProp2.startsWith("PROD_CAT_ID@")) {
							prodProp2 = "PROD_CAT_ID";
						}
					} else if ((pair.length >= 2)
							&& pair[0].equalsIgnoreCase("PROD_PROP_3")) {
						isProdProp3 = true;
						prodProp3 = pair[1];

						if (prodProp3.startsWith("PROD_CAT_ID@")) {
							prodProp3 = "PROD_CAT_ID";
						}
					}
				}
			}

			// Only the shop being examined is considered, with no hierarchy filter.
			String shopSubQry = "SELECT * FROM SHOP WHERE SHOP_ID = " + p_id;
			boolean isAssortmentEnable = !(isProdProp1 || isProdProp2 || isProdProp3);
			// Unlike list, products are inner-joined and kept only if they appear in p_source, so
			// only the product classes of those products take part.
			String assortSubQry = "INNER JOIN PROD_CLS C ON (1 = 1"
					+ (isProdProp1 ? (" AND B.PROD_PROP_1 = C." + prodProp1)
							: " AND B.PROD_PROP_1 ='*'")
					+ (isProdProp2 ? (" AND B.PROD_PROP_2 = C." + prodProp2)
							: " AND B.PROD_PROP_2 ='*'")
					+ (isProdProp3 ? (" AND B.PROD_PROP_3 = C." + prodProp3)
							: " AND B.PROD_PROP_3 ='*'") + ")) "
					+ "INNER JOIN  PRODUCT D ON (D.PROD_CLS_ID = C.PROD_CLS_ID )) "
					+ "WHERE EXISTS (SELECT 1 FROM (" + p_source + ") A WHERE A.PROD_ID ="
					+ " D.PROD_ID)";
			String ctrlSubQry;

			if (shopStockControlled) {
				String ctrlRealSubQry = "SELECT A.SHOP_ID, A.UNIT_ID, A.SHOP_PROP_1,"
						+ " A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, $IIF$(B.MAX_QTY IS NULL,"
						+ " A.MAX_QTY, B.MAX_QTY) AS MAX_QTY, $IIF$(B.MIN_QTY IS NULL, A.MIN_QTY, B.MIN_QTY)"
						+ " AS MIN_QTY, $IIF$(B.BEST_QTY IS NULL, A.BEST_QTY, B.BEST_QTY) AS BEST_QTY FROM"
						+ " (SELECT A.SHOP_ID, A.OWNER_ID AS UNIT_ID, B.SHOP_PROP_1, B.SHOP_PROP_2,"
						+ " B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_QTY, B.MIN_QTY, B.BEST_QTY FROM"
						+ " ((" + shopSubQry + ") A "
						+ "INNER JOIN SHOP_STK_Q_CTRL B ON (B.UNIT_ID=" + Global.GLOBAL_ID
						+ (isShopProp1 ? (" AND A." + shopProp1 + " = B.SHOP_PROP_1")
						: " AND B.SHOP_PROP_1 ='*'")
						+ (isShopProp2 ? (" AND A." + shopProp2 + " = B.SHOP_PROP_2")
						: " AND B.SHOP_PROP_2 ='*'")
						+ "))) A "
						+ "LEFT OUTER JOIN SHOP_STK_Q_CTRL B ON "
						+ "(A.SHOP_PROP_1 = B.SHOP_PROP_1 AND "
						+ "A.SHOP_PROP_2 = B.SHOP_PROP_2 AND "
						+ "A.PROD_PROP_1 = B.PROD_PROP_1 "
						+ "AND A.PROD_PROP_2 = B.PROD_PROP_2 AND "
						+ "A.PROD_PROP_3 = B.PROD_PROP_3 AND "
						+ "B.UNIT_ID = A.UNIT_ID)";
				// DISTINCT is needed because the assortment join gives one row per product while
				// only PROD_CLS_ID is kept, and duplicate class rows would otherwise repeat the
				// same rule.
				ctrlSubQry = "SELECT " + (isAssortmentEnable ? "" : "DISTINCT ") + "B.SHOP_ID, B.SHOP_PROP_1, B.SHOP_PROP_2,"
						+ " B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_QTY, B.MIN_QTY, B.BEST_QTY"
						+ (isAssortmentEnable ? " " : ", C.PROD_CLS_ID ")
						+ "FROM " + (isAssortmentEnable ? "(" : "(((")
						+ ctrlRealSubQry + ") B " + (isAssortmentEnable ? "" : assortSubQry);
			} else {
				ctrlSubQry =
						"SELECT " + (isAssortmentEnable ? "" : "DISTINCT ") + "A.SHOP_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1,"
								+ " B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_QTY, B.MIN_QTY, B.BEST_QTY"
								+ (isAssortmentEnable ? " " : ", C.PROD_CLS_ID ") + "FROM "
								+ (isAssortmentEnable ? "(" : "(((") + "(" + shopSubQry + ") A "
								+ "INNER JOIN SHOP_STK_Q_CTRL B ON" + " (A.OWNER_ID = B.UNIT_ID "
								+ (isShopProp1 ? (" AND A." + shopProp1 + " = B.SHOP_PROP_1")
								: " AND B.SHOP_PROP_1 ='*'")
								+ (isShopProp2 ? (" AND A." + shopProp2 + " = B.SHOP_PROP_2")
										: " AND B.SHOP_PROP_2 ='*'") + ")) "
								+ (isAssortmentEnable ? "" : assortSubQry);
			}

			// Builds the adjusted stock expression, with NULL counted as 0. For example,
			// "QTY_IN_TRAN;QTY_EXPD" yields SUM($IIF$(E.STK_ON_HAND IS NULL,
			// 0,E.STK_ON_HAND)-$IIF$(E.QTY_IN_TRAN IS NULL, 0, E.QTY_IN_TRAN)+$IIF$(E.QTY_EXPD IS
			// NULL, 0, E.QTY_EXPD)). Unknown names are skipped, so only these four column names
			// can reach the SQL.
			String stockOnHand = "SUM($IIF$(E.STK_ON_HAND IS NULL, 0,E.STK_ON_HAND)";

			if ((p_qtyFields != null) && (p_qtyFields.length() > 0)) {
				String[] items = p_qtyFields.split(";");

				for (int i = 0; i < items.length; i++) {
					if (items[i].equalsIgnoreCase("QTY_EXPD")) {
						stockOnHand += "+";
					} else if (items[i].equalsIgnoreCase("QTY_IN_TRAN")) {
						stockOnHand += "-";
					} else if (items[i].equalsIgnoreCase("QTY_BKD")) {
						stockOnHand += "-";
					} else if (items[i].equalsIgnoreCase("QTY_CMTD")) {
						stockOnHand += "-";
					} else {
						continue;
					}

					stockOnHand += "$IIF$(E." + items[i] + " IS NULL, 0, E."
							+ items[i] + ")";
				}
			}

			// Closes the SUM parenthesis that was opened in the initial value.
			stockOnHand += ")";

			// Stock rows are given their product class so they can be matched to rules per class
			// rather than per product. The stock expression is repeated in the filter below
			// instead of referring to the STK_ON_HAND alias.
			String assortmentSubQry = "SELECT  A.SHOP_ID,"
					+ " A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, MAX(A.MAX_QTY)"
					+ " AS MAX_QTY, MAX(A.MIN_QTY) AS MIN_QTY, MAX(A.BEST_QTY) AS BEST_QTY, " + stockOnHand
					+ " AS STK_ON_HAND " + "FROM (" + ctrlSubQry + ") A "
					+ "LEFT OUTER JOIN "
					+ "(SELECT A.*, F.PROD_CLS_ID FROM (WAREH_STK A LEFT OUTER JOIN PRODUCT F ON (A.PROD_ID = F.PROD_ID)) "
					+ "LEFT OUTER JOIN PROD_CLS G ON(F.PROD_CLS_ID = G.PROD_CLS_ID)) "
					+ "E ON (A.SHOP_ID = E.WAREH_ID" + (isAssortmentEnable ? ")" : " AND A.PROD_CLS_ID = E.PROD_CLS_ID) ");
			String groupBy = "A.SHOP_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3 ";
			String filter = "";

			if (p_type.equals("UP")) {
				filter += "MAX(A.MAX_QTY) < " + stockOnHand;
			} else if (p_type.equals("LO")) {
				filter += "MAX(A.MIN_QTY) > " + stockOnHand;
			} else if (p_type.equals("UL")) {
				filter += "(" + "MAX(A.MAX_QTY) < " + stockOnHand
						+ " OR MAX(A.MIN_QTY) > " + stockOnHand + ")";
			}

			// No caller condition or field map applies here; the shop and product limits are
			// already in the query.
			ProvideHelper.composeSql(ns, assortmentSubQry, "", groupBy, filter, "", "", null, null);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			StringBuffer sb = new StringBuffer();

			// Any loaded row is a violation, because the filter kept only groups outside their
			// limits.
			if (rs.recordCount() > 0) {
				String shopNum2 = "";
				String prodProp1Caption = "";
				String prodProp2Caption = "";
				Object preOwnerId = null;

				String separator = System.getProperty("line.separator");

				for (int i = 0; i < rs.recordCount(); i++) {
					Record r = rs.getRecord(i);
					// Each configured product property contributes its data-model caption for
					// PRODUCT.<column> and the row's value; unconfigured properties contribute an
					// empty string.
					String prodProp1Desc = isProdProp1 ? MessageFormat.format(
							messages.getString("MSG_PROPERTY_DESCRIPTION"),
							DataModel.getDefault().getCaption("PRODUCT." + prodProp1),
							r.getField("PROD_PROP_1").getString())
							: "";
					String prodProp2Desc = isProdProp2 ? MessageFormat.format(
							messages.getString("MSG_PROPERTY_DESCRIPTION"),
							DataModel.getDefault().getCaption("PRODUCT." + prodProp2),
							r.getField("PROD_PROP_2").getString())
							: "";
					String prodProp3Desc = isProdProp3 ? MessageFormat.format(
							messages.getString("MSG_PROPERTY_DESCRIPTION"),
							DataModel.getDefault().getCaption("PRODUCT." + prodProp3),
							r.getField("PROD_PROP_3").getString())
							: "";
					sb.append(separator);

					// UP reports the maximum caption and MAX_QTY, and LO reports the minimum
					// caption and MIN_QTY. Other types add only the separator line.
					if (p_type.equals("UP")) {
						sb.append(
								MessageFormat.format(
										messages.getString("MSG_SHOP_STK_QTY_OVER_DETAIL"),
										prodProp1Desc + prodProp2Desc + prodProp3Desc,
										DataModel.getDefault().getCaption("B_MAX_BAL"),
										r.getField("MAX_QTY").getNumber(),
										r.getField("STK_ON_HAND").getNumber()));
					} else if (p_type.equals("LO")) {
						sb.append(
								MessageFormat.format(
										messages.getString("MSG_SHOP_STK_QTY_OVER_DETAIL"),
										prodProp1Desc + prodProp2Desc + prodProp3Desc,
										DataModel.getDefault().getCaption("B_MIN_BAL"),
										r.getField("MIN_QTY").getNumber(),
										r.getField("STK_ON_HAND").getNumber()));
					}
				}

				// The shop number and the collected lines become the summary. A false result
				// therefore comes with p_message set, whether it is caused by a violation or by an
				// exception.
				p_message.value = MessageFormat.format(
						messages.getString("MSG_SHOP_STK_QTY_EXCEEDS_LIMIT"),
						shopNum, sb.toString());
				ns.close();

				return false;
			}

			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, p_message);

			return false;
		}
	}
}
