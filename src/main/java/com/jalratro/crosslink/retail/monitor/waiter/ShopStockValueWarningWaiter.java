/*
 * Lists and checks shops whose stock value, meaning quantity on hand times the product class list
 * price, lies outside configured maximum and minimum limits. Both methods read the same two system
 * parameters and parse the field mapping into shop and product property columns. They then build
 * nested SQL in the same order: shop rows, matched SHOP_STK_V_CTRL limit rows, optional expansion
 * to product classes through PROD_CLS, and WAREH_STK quantities grouped per shop and property
 * combination, with a HAVING clause chosen by warning type. list fills a caller's RecordSet for an
 * owner or hierarchy under a caller filter. examine checks one shop against a product selection
 * and returns false with a formatted message when any group breaches.
 */
package com.jalratro.crosslink.retail.monitor.waiter;

import com.jalratro.crosslink.retail.monitor.homeintf.ShopStockValueWarningHome;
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

public class ShopStockValueWarningWaiter implements ShopStockValueWarningHome {

	/**
	 * Message templates used by examine come from a bundle named after this package plus ".Res";
	 * if the bundle cannot be found, loading the class fails.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(ShopStockValueWarningWaiter.class.getPackage().getName() + ".Res");
	

	/**
	 * filterQuery.value must already hold a RecordSet, which receives the result rows. warningType
	 * selects the HAVING test ("UP", "LO" or "UL"); a null warningType throws inside the try and
	 * ends as false with the error filled in. Returns true once the rows are loaded.
	 */
	@Override
	public boolean list(String unitHierarchyId, String warningType, Object filter, VariantHolder<Object> filterQuery, VariantHolder<String> error) {
		try {
			// Runs before any query; any exception it raises is caught below and reported through
			// error.
			AttributeJudger.checkEnabled("RETAIL.MONITOR");

			RecordSet rs = (RecordSet) filterQuery.value;
			// Maps the field names a caller's filter may use to column expressions on alias A of
			// the outer grouped query, so composeSql can translate the filter.
			HashMap<String, String> argMap = new HashMap<String, String>();
			argMap.put("SHOP_NUM", "A.UNIT_NUM");
			argMap.put("SHOP_NAME", "A.UNIT_NAME");
			argMap.put("SHOP_PROP_1", "A.SHOP_PROP_1");
			argMap.put("SHOP_PROP_2", "A.SHOP_PROP_2");
			argMap.put("PROD_PROP_1", "A.PROD_PROP_1");
			argMap.put("PROD_PROP_2", "A.PROD_PROP_2");
			argMap.put("PROD_PROP_3", "A.PROD_PROP_3");			
			argMap.put("PROD_CODE", "A.PROD_CODE");
			
			// The owner comes from the session context and drives both the hierarchy lookup and
			// the plain owner restriction below.
			BigDecimal ownerId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// When enabled, global limit rows apply, with per-owner rows taking their place where
			// they exist; when disabled, only the owner's own limit rows are used.
			boolean enabled = BoolStr.getBoolean(sysParameterHome.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
			String buttingFieldsStr = sysParameterHome.getValue("SHOP_STOCK_VALUE_CONTROL_FIELDS");

			boolean isShopProp1Exist = false;
			boolean isShopProp2Exist = false;
			boolean isProdProp1Exist = false;
			boolean isProdProp2Exist = false;
			boolean isProdProp3Exist = false;
			
			String shopProp1 = "";
			String shopProp2 = "";
			String prodProp1 = "";
			String prodProp2 = "";
			String prodProp3 = "";			
			
			// The mapping has the form "KEY=COLUMN;KEY=COLUMN". Keys match case-insensitively,
			// entries without "=" or with an unknown key are skipped, and a repeated key
			// overwrites the earlier one. Example: "SHOP_PROP_1=REGION;PROD_PROP_1=PROD_CAT_ID@2"
			// gives shopProp1 "REGION" and prodProp1 "PROD_CAT_ID".
			if (buttingFieldsStr != null && buttingFieldsStr.length() > 0) {
				String[] buttingFieldsArray = buttingFieldsStr.split(";");
				String[] fieldEntries = buttingFieldsArray;
				for (int k = 0; k < buttingFieldsArray.length; k++) {
					String[] buttingFieldArray = fieldEntries[k].split("=");
					if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("SHOP_PROP_1"))) {
						isShopProp1Exist = true;
						shopProp1 = buttingFieldArray[1];
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("SHOP_PROP_2"))) {
						isShopProp2Exist = true;
						shopProp2 = buttingFieldArray[1];
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("PROD_PROP_1"))) {
						isProdProp1Exist = true;
						prodProp1 = buttingFieldArray[1];
						// Any value beginning with "PROD_CAT_ID@" is cut down to PROD_CAT_ID, so
						// the join below compares the limit property with PROD_CLS.PROD_CAT_ID and
						// ignores the suffix.
						if (prodProp1.startsWith("PROD_CAT_ID@")) {
							prodProp1 = "PROD_CAT_ID";
						}
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("PROD_PROP_2"))) {
						isProdProp2Exist = true;
						prodProp2 = buttingFieldArray[1];
						if (prodProp2.startsWith("PROD_CAT_ID@")) {
							prodProp2 = "PROD_CAT_ID";
						}
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("PROD_PROP_3"))) {
						isProdProp3Exist = true;
						prodProp3 = buttingFieldArray[1];
						if (prodProp3.startsWith("PROD_CAT_ID@")) {
							prodProp3 = "PROD_CAT_ID";
						}
					}
				}
			}
			// The same statement serves first for the hierarchy lookup and is then set up again by
			// composeSql for the main query.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String shopBodySql;
			// Hierarchy restriction applies only when a hierarchy id is given and the global
			// control is enabled; otherwise shops are limited to those owned by ownerId.
			if ((unitHierarchyId != null) && (!unitHierarchyId.equals("")) && enabled) {
				stmt.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				
				stmt.setString("UNIT_HIER_ID", unitHierarchyId);
				stmt.setBigDecimal("UNIT_ID", ownerId);
				
				ResultSet rs1 = stmt.executeQuery();
				// If the owner has no row in the hierarchy, hierarchy stays empty and the pattern
				// becomes ownerId followed by "%". Example: hierarchy "0007" and owner 12 give
				// LIKE '000712%'.
				String hierarchy = "";
				if (rs1.next()) {
					hierarchy = rs1.getString("HIERARCHY");
				}
				rs1.close();
				// Single quotes in unitHierarchyId are doubled so the id stays inside its string
				// literal.
				shopBodySql = "SELECT A.*, C.UNIT_NUM, B.UNIT_NAME FROM ((SHOP A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT_HIER_DTL D ON (A.SHOP_ID = D.UNIT_ID AND D.UNIT_HIER_ID = '"
						+ unitHierarchyId.replace("'", "''") + "') " + "WHERE D.HIERARCHY LIKE '" + hierarchy + ownerId + "%'";
			} else {
				
				shopBodySql = "SELECT A.*, C.UNIT_NUM, B.UNIT_NAME FROM ((SHOP A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) WHERE A.OWNER_ID ="
						+ ownerId;
			}

			// True when no product property is mapped; limits then apply to a shop's whole stock
			// value and the product-class join is left out.
			boolean isNotProdSet = (!isProdProp1Exist) && (!isProdProp2Exist) && (!isProdProp3Exist);
			// Each mapped product property must equal the named PROD_CLS column, while an unmapped
			// one only matches limit rows holding '*'. The left join to PRODUCT then gives one row
			// per product of each class. The trailing parentheses close the extra opening ones
			// added in front of warehSql, so this fragment only fits after them.
			String podClsIdSql = "INNER JOIN PROD_CLS C ON (1 = 1" + (isProdProp1Exist ? " AND B.PROD_PROP_1 = C." + prodProp1 : " AND B.PROD_PROP_1 ='*'")
					+ (isProdProp2Exist ? " AND B.PROD_PROP_2 = C." + prodProp2 : " AND B.PROD_PROP_2 ='*'") + (isProdProp3Exist ? " AND B.PROD_PROP_3 = C." + prodProp3 : " AND B.PROD_PROP_3 ='*'") + ")) "
					+ "LEFT OUTER JOIN  PRODUCT D ON (D.PROD_CLS_ID = C.PROD_CLS_ID ))";

			String warehSql;
			String ctrlSql;
			
			if (enabled) {
				// The inner select pairs each shop with global limit rows whose shop properties
				// match the mapped shop columns, or hold '*' when unmapped. The outer left join
				// looks for a row with the same five properties under the shop's owner, and where
				// that row's limit value is not null it replaces the global one.
				ctrlSql = "SELECT A.SHOP_ID, A.UNIT_NUM, A.UNIT_NAME, A.UNIT_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, $IIF$(B.MAX_VAL IS NULL, A.MAX_VAL, B.MAX_VAL) AS MAX_VAL, $IIF$(B.MIN_VAL IS NULL, A.MIN_VAL, B.MIN_VAL) AS MIN_VAL, $IIF$(B.BEST_VAL IS NULL, A.BEST_VAL, B.BEST_VAL) AS BEST_VAL FROM (SELECT A.SHOP_ID,A.UNIT_NUM, A.UNIT_NAME, A.OWNER_ID AS UNIT_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL, B.BEST_VAL FROM (("
						+ shopBodySql
						+ ") A "
						+ "INNER JOIN SHOP_STK_V_CTRL B ON (B.UNIT_ID="
						+ Global.GLOBAL_ID
						+ (isShopProp1Exist ? " AND A." + shopProp1 + " = B.SHOP_PROP_1" : " AND B.SHOP_PROP_1 ='*'")
						+ (isShopProp2Exist ? " AND A." + shopProp2 + " = B.SHOP_PROP_2" : " AND B.SHOP_PROP_2 ='*'")
						+ "))) A "
						+ "LEFT OUTER JOIN SHOP_STK_V_CTRL B ON (A.SHOP_PROP_1 = B.SHOP_PROP_1 AND A.SHOP_PROP_2 = B.SHOP_PROP_2 AND A.PROD_PROP_1 = B.PROD_PROP_1 "
						+ "AND A.PROD_PROP_2 = B.PROD_PROP_2 AND A.PROD_PROP_3 = B.PROD_PROP_3 AND B.UNIT_ID = A.UNIT_ID)";

				// With products mapped, each limit row is widened with product id, code and class
				// list price; the count of opening parentheses depends on isNotProdSet so the SQL
				// balances with podClsIdSql.
				warehSql = "SELECT B.SHOP_ID, B.UNIT_NUM, B.UNIT_NAME, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL, B.BEST_VAL" + (isNotProdSet ? " " : ", D.PROD_ID, D.PROD_CODE, C.LST_PRICE ") + "FROM "
						+ (isNotProdSet ? "(" : "(((") + ctrlSql + ") B " + (isNotProdSet ? "" : podClsIdSql);
			} else {
				// Without the global control, limit rows come only from the shop's owner, and shop
				// property conditions are added only for mapped properties; no '*' test is applied
				// here, unlike the enabled branch.
				warehSql = "SELECT A.SHOP_ID, A.UNIT_NUM, A.UNIT_NAME, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL, B.BEST_VAL" + (isNotProdSet ? " " : ", D.PROD_ID, D.PROD_CODE, C.LST_PRICE ") + "FROM "
						+ (isNotProdSet ? "((" : "((((") + shopBodySql + ") A " + "INNER JOIN SHOP_STK_V_CTRL B ON (A.OWNER_ID = B.UNIT_ID "
						+ (isShopProp1Exist ? " AND A." + shopProp1 + " = B.SHOP_PROP_1" : "") + (isShopProp2Exist ? " AND A." + shopProp2 + " = B.SHOP_PROP_2" : "") + ")) "
						+ (isNotProdSet ? "" : podClsIdSql);
			}
			String valueSql;
			// Shop-level case: all of the shop's warehouse stock (WAREH_ID equals SHOP_ID) is
			// priced at its product class's list price and summed. Product case: only stock of the
			// products attached to each limit row counts, priced with that row's LST_PRICE.
			if (isNotProdSet) {
				valueSql = "SELECT  A.SHOP_ID, MAX(A.UNIT_NUM) AS SHOP_NUM, MAX(A.UNIT_NAME) AS SHOP_NAME, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, MAX(A.MAX_VAL) AS MAX_VAL, MAX(A.MIN_VAL) AS MIN_VAL, MAX(A.BEST_VAL) AS BEST_VAL, SUM(E.STK_ON_HAND*H.LST_PRICE) AS VAL_ON_HAND FROM ((((" + warehSql + ") A "
						+ "LEFT OUTER JOIN WAREH_STK E ON (A.SHOP_ID = E.WAREH_ID)) " + "LEFT OUTER JOIN PRODUCT F ON (E.PROD_ID = F.PROD_ID)) " + "LEFT OUTER JOIN PROD_CLS H ON (F.PROD_CLS_ID = H.PROD_CLS_ID))";
			} else {
				valueSql = "SELECT  A.SHOP_ID, MAX(A.UNIT_NUM) AS SHOP_NUM, MAX(A.UNIT_NAME) AS SHOP_NAME, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, MAX(A.MAX_VAL) AS MAX_VAL, MAX(A.MIN_VAL) AS MIN_VAL, MAX(A.BEST_VAL) AS BEST_VAL, SUM(E.STK_ON_HAND*A.LST_PRICE) AS VAL_ON_HAND FROM (" + warehSql + ") A "
						+ "LEFT OUTER JOIN WAREH_STK E ON (A.SHOP_ID = E.WAREH_ID AND A.PROD_ID = E.PROD_ID) ";
			}
			// One result row per shop and limit property combination; MAX lets the limit columns
			// appear next to the SUM in the grouped select.
			String groupBySql = "A.SHOP_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3 ";

			// UP keeps groups above MAX_VAL, LO those below MIN_VAL, and UL either. Any other
			// value leaves HAVING empty, so all groups are returned. Example for UP: MAX_VAL 1000
			// with 30 units at 40 gives 1200, so the row is kept. A group with no stock sums to
			// null and fails these comparisons.
			String havingSql = "";

			if (warningType.equals("UP"))
				havingSql = isNotProdSet ? "MAX(A.MAX_VAL) < SUM(E.STK_ON_HAND*H.LST_PRICE)" : "MAX(A.MAX_VAL) < SUM(E.STK_ON_HAND*A.LST_PRICE)";
			else if (warningType.equals("LO")) {
				havingSql = isNotProdSet ? "MAX(A.MIN_VAL) > SUM(E.STK_ON_HAND*H.LST_PRICE)" : "MAX(A.MIN_VAL) > SUM(E.STK_ON_HAND*A.LST_PRICE)";
			} else if (warningType.equals("UL")) {
				havingSql = isNotProdSet ? "(MAX(A.MAX_VAL) < SUM(E.STK_ON_HAND*H.LST_PRICE) OR MAX(A.MIN_VAL) > SUM(E.STK_ON_HAND*H.LST_PRICE))" : "(MAX(A.MAX_VAL) < SUM(E.STK_ON_HAND*A.LST_PRICE) OR MAX(A.MIN_VAL) > SUM(E.STK_ON_HAND*A.LST_PRICE))";
			}
			
			// composeSql combines the select, grouping, HAVING and the caller's filter translated
			// through argMap, and sets up stmt for the execute below.
			ProvideHelper.composeSql(stmt, valueSql, "", groupBySql, havingSql, "", "", filter, argMap);
			
			ResultSet result = stmt.executeQuery();
			// Loaded columns include SHOP_NUM, SHOP_NAME, the five properties, the limits and
			// VAL_ON_HAND.
			RecordSetHelper.loadFromResultSet(result, rs);

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}
		
	/**
	 * Checks one shop. prodSelectSql is embedded as a subquery and must return a PROD_ID column.
	 * matchFields adjusts the quantity that is valued. recordSet.value must hold a RecordSet,
	 * which receives the breaching groups. Returns true when nothing breaches, and false when a
	 * breach is found or an exception occurs, with error holding the message.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean examine(BigDecimal shopId, String prodSelectSql, String warningType, String matchFields, VariantHolder<Object> recordSet, VariantHolder<String> error) {
		try {
			AttributeJudger.checkEnabled("RETAIL.MONITOR");
			RecordSet rs = (RecordSet) recordSet.value;
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// If the shop is not found, ownerId stays null and shopUnitNum stays empty, and the
			// parameters are then read with a null owner.
			stmt.prepare("SELECT A.OWNER_ID, B.UNIT_NUM FROM SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.OWNER_ID = B.OWNER_ID) WHERE A.SHOP_ID = :SHOP_ID");
			
			stmt.setBigDecimal("SHOP_ID", shopId);
			
			ResultSet result2 = stmt.executeQuery();
			BigDecimal ownerId = null;
			String shopUnitNum = "";
			if (result2.next()) {
				ownerId = result2.getBigDecimal("OWNER_ID");
				shopUnitNum = result2.getString("UNIT_NUM");
			}
			// Unlike list, the parameters are resolved for the shop's owner through getValueByEnv
			// instead of the session owner.
			HashMap owners = new HashMap();
			owners.put("OWNER_ID", ownerId);
			boolean enabled = BoolStr.getBoolean(sysParameterHome.getValueByEnv("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED", owners));
			String buttingFieldsStr = sysParameterHome.getValueByEnv("SHOP_STOCK_VALUE_CONTROL_FIELDS", owners);

			boolean isShopProp1Exist = false;
			boolean isShopProp2Exist = false;
			boolean isProdProp1Exist = false;
			boolean isProdProp2Exist = false;
			boolean isProdProp3Exist = false;
			
			String shopProp1 = "";
			String shopProp2 = "";
			String prodProp1 = "";
			String prodProp2 = "";
			String prodProp3 = "";
			
			if (buttingFieldsStr != null && buttingFieldsStr.length() > 0) {
				String[] buttingFieldsArray = buttingFieldsStr.split(";");
				String[] fieldEntries = buttingFieldsArray;
				for (int k = 0; k < buttingFieldsArray.length; k++) {
					String[] buttingFieldArray = fieldEntries[k].split("=");
					if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("SHOP_PROP_1"))) {
						isShopProp1Exist = true;
						shopProp1 = buttingFieldArray[1];
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("SHOP_PROP_2"))) {
						isShopProp2Exist = true;
						shopProp2 = buttingFieldArray[1];
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("PROD_PROP_1"))) {
						isProdProp1Exist = true;
						prodProp1 = buttingFieldArray[1];
						if (prodProp1.startsWith("PROD_CAT_ID@")) {
							prodProp1 = "PROD_CAT_ID";
						}
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("PROD_PROP_2"))) {
						isProdProp2Exist = true;
						prodProp2 = buttingFieldArray[1];
						if (prodProp2.startsWith("PROD_CAT_ID@")) {
							prodProp2 = "PROD_CAT_ID";
						}
					} else if ((buttingFieldArray.length >= 2) && (buttingFieldArray[0].equalsIgnoreCase("PROD_PROP_3"))) {
						isProdProp3Exist = true;
						prodProp3 = buttingFieldArray[1];
						if (prodProp3.startsWith("PROD_CAT_ID@")) {
							prodProp3 = "PROD_CAT_ID";
						}
					}
				}
			}

			// Only the given shop is considered; no hierarchy or owner restriction is needed.
			String shopBodySql = "SELECT * FROM SHOP WHERE SHOP_ID = " + shopId;

			boolean isNotProdSet = (!isProdProp1Exist) && (!isProdProp2Exist) && (!isProdProp3Exist);
			// Unlike list, PRODUCT is inner-joined and the EXISTS keeps only classes that have at
			// least one product in prodSelectSql. Stock is later joined by class, so all of the
			// shop's stock in such a class is valued, not only the selected products.
			String podClsIdSql = "INNER JOIN PROD_CLS C ON (1 = 1" + (isProdProp1Exist ? " AND B.PROD_PROP_1 = C." + prodProp1 : " AND B.PROD_PROP_1 ='*'")
					+ (isProdProp2Exist ? " AND B.PROD_PROP_2 = C." + prodProp2 : " AND B.PROD_PROP_2 ='*'") + (isProdProp3Exist ? " AND B.PROD_PROP_3 = C." + prodProp3 : " AND B.PROD_PROP_3 ='*'") + ")) "
					+ "INNER JOIN  PRODUCT D ON (D.PROD_CLS_ID = C.PROD_CLS_ID )) "
					+ "WHERE EXISTS (SELECT 1 FROM (" + prodSelectSql + ") A WHERE A.PROD_ID = D.PROD_ID)";

			String warehSql;
			String ctrlSql;
			if (enabled) {
				ctrlSql = "SELECT A.SHOP_ID, A.UNIT_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, $IIF$(B.MAX_VAL IS NULL, A.MAX_VAL, B.MAX_VAL) AS MAX_VAL, $IIF$(B.MIN_VAL IS NULL, A.MIN_VAL, B.MIN_VAL) AS MIN_VAL, $IIF$(B.BEST_VAL IS NULL, A.BEST_VAL, B.BEST_VAL) AS BEST_VAL FROM (SELECT A.SHOP_ID, A.OWNER_ID AS UNIT_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL, B.BEST_VAL FROM (("
						+ shopBodySql
						+ ") A "
						+ "INNER JOIN SHOP_STK_V_CTRL B ON (B.UNIT_ID="
						+ Global.GLOBAL_ID
						+ (isShopProp1Exist ? " AND A." + shopProp1 + " = B.SHOP_PROP_1" : " AND B.SHOP_PROP_1 ='*'")
						+ (isShopProp2Exist ? " AND A." + shopProp2 + " = B.SHOP_PROP_2" : " AND B.SHOP_PROP_2 ='*'")
						+ "))) A "
						+ "LEFT OUTER JOIN SHOP_STK_V_CTRL B ON (A.SHOP_PROP_1 = B.SHOP_PROP_1 AND A.SHOP_PROP_2 = B.SHOP_PROP_2 AND A.PROD_PROP_1 = B.PROD_PROP_1 "
						+ "AND A.PROD_PROP_2 = B.PROD_PROP_2 AND A.PROD_PROP_3 = B.PROD_PROP_3 AND B.UNIT_ID = A.UNIT_ID)";

				// With products mapped, DISTINCT collapses the per-product rows to one row per
				// limit row and class, so a class's stock is not counted once per selected
				// product.
				warehSql = "SELECT " + (isNotProdSet ? "" : "DISTINCT ") + "B.SHOP_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL, B.BEST_VAL" + (isNotProdSet ? " " : ", C.LST_PRICE, C.PROD_CLS_ID ") + "FROM "
						+ (isNotProdSet ? "(" : "(((") + ctrlSql + ") B " + (isNotProdSet ? "" : podClsIdSql);
			} else {
				warehSql = "SELECT " + (isNotProdSet ? "" : "DISTINCT ") + "A.SHOP_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL, B.BEST_VAL" + (isNotProdSet ? " " : ", C.LST_PRICE, C.PROD_CLS_ID ") + "FROM "
						+ (isNotProdSet ? "((" : "((((") + shopBodySql + ") A " + "INNER JOIN SHOP_STK_V_CTRL B ON (A.OWNER_ID = B.UNIT_ID "
						+ (isShopProp1Exist ? " AND A." + shopProp1 + " = B.SHOP_PROP_1" : "") + (isShopProp2Exist ? " AND A." + shopProp2 + " = B.SHOP_PROP_2" : "") + ")) "
						+ (isNotProdSet ? "" : podClsIdSql);
			}
			// The quantity expression starts from on-hand stock, with null treated as 0, and is
			// left open; the closing parentheses and price factor are appended once the branch is
			// known.
			String stkOnHand = "SUM(($IIF$(E.STK_ON_HAND IS NULL, 0,E.STK_ON_HAND)";
			// QTY_EXPD is added, while QTY_IN_TRAN, QTY_BKD and QTY_CMTD are subtracted, each with
			// null treated as 0; other names are skipped, and a repeated name adds its term again.
			// Example: "QTY_EXPD;QTY_BKD" values on-hand plus expected minus booked.
			if (matchFields != null && matchFields.length() > 0) {
				String[] stkViewNames = matchFields.split(";");
				for (int j = 0; j < stkViewNames.length; j++) {
					if (stkViewNames[j].equalsIgnoreCase("QTY_EXPD"))
						stkOnHand = stkOnHand + "+";
					else if (stkViewNames[j].equalsIgnoreCase("QTY_IN_TRAN"))
						stkOnHand = stkOnHand + "-";
					else if (stkViewNames[j].equalsIgnoreCase("QTY_BKD"))
						stkOnHand = stkOnHand + "-";
					else if (stkViewNames[j].equalsIgnoreCase("QTY_CMTD")) {
						stkOnHand = stkOnHand + "-";
					} else {
						continue;
					}
					// The name is upper-cased before it becomes a column reference, so "qty_bkd"
					// and "QTY_BKD" give the same SQL.
					String stkViewName = stkViewNames[j].toUpperCase();
					stkOnHand = stkOnHand + "$IIF$(E." + stkViewName + " IS NULL, 0, E." + stkViewName + ")";
				}
			}

			String warehSql2;
			if (isNotProdSet) {
				// Completes the sum with the class list price taken through the stock's product,
				// with a null price counted as 0.
				stkOnHand = stkOnHand + ")*$IIF$(H.LST_PRICE IS NULL, 0, H.LST_PRICE))";
				warehSql2 = "SELECT  A.SHOP_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, MAX(A.MAX_VAL) AS MAX_VAL, MAX(A.MIN_VAL) AS MIN_VAL, MAX(A.BEST_VAL) AS BEST_VAL, "
						+ stkOnHand + " AS VAL_ON_HAND " + "FROM " + "((((" + warehSql + ") A " + "LEFT OUTER JOIN WAREH_STK E ON (A.SHOP_ID = E.WAREH_ID)) "
						+ "LEFT OUTER JOIN PRODUCT F ON (E.PROD_ID = F.PROD_ID)) " + "LEFT OUTER JOIN PROD_CLS H ON (F.PROD_CLS_ID = H.PROD_CLS_ID)) ";
			} else {
				// Completes the sum with the limit row's class price. E carries each stock row's
				// product class so stock can match A.PROD_CLS_ID.
				stkOnHand = stkOnHand + ")*$IIF$(A.LST_PRICE IS NULL, 0, A.LST_PRICE))";
				warehSql2 = "SELECT  A.SHOP_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, MAX(A.MAX_VAL) AS MAX_VAL, MAX(A.MIN_VAL) AS MIN_VAL, MAX(A.BEST_VAL) AS BEST_VAL, "
						+ stkOnHand + " AS VAL_ON_HAND " + "FROM "
						+ "((" + warehSql + ") A "
						+ "LEFT OUTER JOIN (SELECT A.*, F.PROD_CLS_ID FROM (WAREH_STK A LEFT OUTER JOIN PRODUCT F ON (A.PROD_ID = F.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS G ON(F.PROD_CLS_ID = G.PROD_CLS_ID)" +
						") E ON (A.SHOP_ID = E.WAREH_ID AND A.PROD_CLS_ID = E.PROD_CLS_ID)) ";
			}
			String groupBySql = "A.SHOP_ID, A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3 ";

			String havingSql = "";

			// The HAVING repeats the full null-guarded expression, so a group without stock values
			// to 0 rather than null. Example for LO: MIN_VAL 500 and no stock gives 0, which is
			// below 500, so the group breaches.
			if (warningType.equals("UP"))
				havingSql = "MAX(A.MAX_VAL) < " + stkOnHand;
			else if (warningType.equals("LO")) {
				havingSql = "MAX(A.MIN_VAL) >" + stkOnHand;
			} else if (warningType.equals("UL")) {
				havingSql = "(MAX(A.MAX_VAL) < " + stkOnHand + " OR MAX(A.MIN_VAL) > " + stkOnHand + ")";
			}
			// No caller filter or field map applies here; only the grouped query itself is
			// composed.
			ProvideHelper.composeSql(stmt, warehSql2, "", groupBySql, havingSql, "", "", null, null);
			ResultSet result = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(result, rs);

			
			StringBuffer message = new StringBuffer();
			String prodProp1Msg = "";
			String prodProp2Msg = "";
			String prodProp3Msg = "";

			// Each breaching row adds a line. Property descriptions appear only for mapped product
			// properties, using the PRODUCT column caption and the row's value; only UP and LO
			// append a detail line.
			if (rs.recordCount() > 0) {
				String shopUnitName = "";
				String prodCode = "";
				String prodName = "";
				Object validDate = null;
				for (int i = 0; i < rs.recordCount(); i++) {
					Record record = rs.getRecord(i);
					prodProp1Msg = isProdProp1Exist ? MessageFormat.format(resourceBundle.getString("MSG_PROPERTY_DESCRIPTION"),
							DataModel.getDefault().getCaption("PRODUCT." + prodProp1), record.getField("PROD_PROP_1").getString()) : "";
					prodProp2Msg = isProdProp2Exist ? MessageFormat.format(resourceBundle.getString("MSG_PROPERTY_DESCRIPTION"),
							DataModel.getDefault().getCaption("PRODUCT." + prodProp2), record.getField("PROD_PROP_2").getString()) : "";
					prodProp3Msg = isProdProp3Exist ? MessageFormat.format(resourceBundle.getString("MSG_PROPERTY_DESCRIPTION"),
							DataModel.getDefault().getCaption("PRODUCT." + prodProp3), record.getField("PROD_PROP_3").getString()) : "";

					message.append(System.getProperty("line.separator"));
					if (warningType.equals("UP")) {
						message.append(MessageFormat.format(resourceBundle.getString("MSG_SHOP_STK_VAL_OVER_DETAIL"), prodProp1Msg + prodProp2Msg + prodProp3Msg, DataModel.getDefault().getCaption("B_MAX_BAL"), record.getField("MAX_VAL").getNumber(), record.getField("VAL_ON_HAND").getNumber()));
					} else if (warningType.equals("LO")) {
						message.append(MessageFormat.format(resourceBundle.getString("MSG_SHOP_STK_VAL_OVER_DETAIL"), prodProp1Msg + prodProp2Msg + prodProp3Msg, DataModel.getDefault().getCaption("B_MIN_BAL"), record.getField("MIN_VAL").getNumber(), record.getField("VAL_ON_HAND").getNumber()));
					}
				}
				// The summary names the shop's unit number followed by the detail lines. false
				// here means a breach was found, not a failure.
				error.value = MessageFormat.format(resourceBundle.getString("MSG_SHOP_STK_VAL_EXCEEDS_LIMIT"), shopUnitNum, message.toString());
				stmt.close();
				return false;
			}
			stmt.close();
			// Reached only when no group passed the HAVING test; with a warningType other than UP,
			// LO or UL, any group returned makes the result false instead.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}
	
}
