package com.jalratro.crosslink.logistics.stocktake.waiter;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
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

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * <code>StocktakeWaiter</code> 是 <code>StocktakeHome</code> 接口的实现类，
 * 提供盘点相关的数据查询方法。
 */
public class StocktakeWaiter implements StocktakeHome {

	public boolean listStock(Object key, Object params,
			VariantHolder<Object> result, VariantHolder<String> error) {
		return listStock(key, null, params, result, error);
	}

	public boolean listStock(Object key, Object options, Object params,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sttNum = (String) ((Object[]) key)[1];
			RecordSet rs = (RecordSet) result.value;
			String prod = (String) ((HashMap) options).get("PRODUCT");
			int i = 0;
			// Mode "PROD_CAT@<n>" groups by the first n characters of the category id. For
			// example, "PROD_CAT@3" and "PROD_CAT@3{...}" both give i = 3. A non-numeric n makes
			// parseInt throw, and the catch below turns that into a false result.
			if (prod.startsWith("PROD_CAT@")) {
				// "PROD_CAT@<length>" or "PROD_CAT@<length>{...}": category prefix length
				i = prod.contains("{") && prod.contains("}") ? prod
						.indexOf("{") : prod.length();
				i = Integer.parseInt(prod.substring(prod.indexOf("@") + 1, i));
				// A length of zero or less is rejected, so the substring width in the SQL is
				// always positive.
				if (i <= 0)
					throw new IllegalArgumentException();
			}
			// Maps the field names callers use in params to qualified columns or expressions, so
			// filters in params resolve against the joined tables.
			HashMap<String, String> fieldAliases = new HashMap<>();
			fieldAliases.put("PROD_ID", "A.PROD_ID");
			fieldAliases.put("PROD_CODE", "B.PROD_CODE");
			fieldAliases.put("PROD_CLS_ID", "C.PROD_CLS_ID");
			fieldAliases.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			fieldAliases.put("PROD_CAT_ID", "C.PROD_CAT_ID");
			fieldAliases.put("LST_PRICE", "C.LST_PRICE");
			fieldAliases.put("PROD_NAME", "C.PROD_NAME");
			fieldAliases.put("QTY_DIGIT", "C.QTY_DIGIT");
			fieldAliases.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
			fieldAliases.put("COLOR_ID", "B.COLOR_ID");
			fieldAliases.put("EDITION", "B.EDITION");
			fieldAliases.put("SPEC_ID", "B.SPEC_ID");
			fieldAliases.put("EXPD_QTY", "A.EXPD_QTY");
			fieldAliases.put("ACT_QTY", "A.ACT_QTY");
			fieldAliases.put("DIFF_QTY",
					"$IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)");
			fieldAliases.put("LOC_ID", "A.LOC_ID");
			fieldAliases.put("LOC_NUM", "D.LOC_NUM");
			fieldAliases.put("LOC_NAME", "D.LOC_NAME");
			fieldAliases.put("EDITION", ",B.EDITION");
			// The parameter value is a ';'-separated list of KEY=VALUE pairs. Only PROD_CLS is
			// read here, and if it appears more than once the last entry wins. If it is absent,
			// prodClsIds stays empty.
			String[] properties = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class)).getValue(
					"STOCK_QUERY_PROPERTY_FIELDS").split(";");
			String prodClsIds = "";
			for (String p : properties) {
				String[] a = p.split("=");
				if (a.length >= 2 && a[0].equalsIgnoreCase("PROD_CLS"))
					prodClsIds = a[1];
			}
			String spareField = "";
			String groupField = "";
			// Each mode chooses the selected columns and the grouping key. With an unrecognised
			// mode both stay empty, so the query has no group key and the sums run over the whole
			// stocktake.
			if (prod.equals("PRODUCT")) {
				spareField = DocProductClassSQLExtender.extend(
						prodClsIds,
						"A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.LST_PRICE, C.PROD_NAME, C.PROD_CAT_ID, C.QTY_DIGIT, C.SPEC_GRP_ID, B.COLOR_ID, B.EDITION, B.SPEC_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME, C.BRAND_ID",
						"C;B", fieldAliases);
				groupField = "B.PROD_CODE";
			} else if (prod.equals("PROD_CLS")) {
				spareField = DocProductClassSQLExtender.extend(
						prodClsIds,
						"B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.EDITION, C.PROD_CAT_ID, C.BRAND_ID, C.SPEC_GRP_ID, C.LST_PRICE",
						"C", fieldAliases);
				groupField = "C.PROD_CLS_CODE";
			} else if (prod.equals("PROD_CAT")) {
				spareField = "C.PROD_CAT_ID";
				groupField = "C.PROD_CAT_ID";
			} else if (prod.startsWith("PROD_CAT@")) {
				// The alias carries the length, e.g. PROD_CAT_ID_3 for i = 3, so the column name
				// tells which prefix width was used.
				spareField = "$SUBSTR$(C.PROD_CAT_ID, 1, " + i
						+ ") AS PROD_CAT_ID_" + i;
				groupField = "$SUBSTR$(C.PROD_CAT_ID, 1, " + i + ")";
			} else if (prod.equals("PROD_COLOR")) {
				spareField = DocProductClassSQLExtender.extend(
						prodClsIds,
						"B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.PROD_CAT_ID, C.QTY_DIGIT, C.BRAND_ID, C.SPEC_GRP_ID, B.COLOR_ID, C.LST_PRICE",
						"C", fieldAliases);
				groupField = "C.PROD_CLS_CODE, B.COLOR_ID";
			} else if (prod.equals("PROD_SPEC")) {
				spareField = DocProductClassSQLExtender.extend(
						prodClsIds,
						"B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.PROD_CAT_ID, C.QTY_DIGIT, C.BRAND_ID, C.SPEC_GRP_ID, B.SPEC_ID, C.LST_PRICE",
						"C", fieldAliases);
				groupField = "C.PROD_CLS_CODE, B.SPEC_ID";
			} else if (prod.equals("BRAND")) {
				spareField = "C.BRAND_ID";
				groupField = "C.BRAND_ID";
			}
			// selected columns without their "AS alias" parts
			String sortField = spareField.replaceAll("\\s+AS\\s+\\w+\\b", "");
			String orderField = "";
			if (sortField.length() > 0) {
				orderField += (orderField.length() == 0 ? "" : ", ")
						+ sortField;
			}
			String prefixField = "";
			if (groupField.length() > 0) {
				prefixField += (prefixField.length() == 0 ? "" : ", ")
						+ groupField;
			}
			groupField = prefixField;
			// Adds a trailing ", " only when columns were chosen, so the quantity columns can be
			// appended directly after them.
			prefixField = spareField + (spareField.length() == 0 ? "" : ", ");
			// PRODUCT mode lists one row per stock line without SUM. Its ordering is cleared, but
			// groupField is still handed to composeSql.
			if (prod.equals("PRODUCT")) {
				spareField = prefixField
						+ "A.EXPD_QTY, A.ACT_QTY, ($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)) AS DIFF_QTY, (C.LST_PRICE * EXPD_QTY) AS EXPD_LST_VAL, (C.LST_PRICE * ACT_QTY) AS ACT_LST_VAL, (C.LST_PRICE * ($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY))) AS DIFF_LST_VAL ";
				orderField = "";
			} else {
				// The other modes aggregate per group. In the difference, null quantities count as
				// 0: ACT_QTY null and EXPD_QTY 5 give DIFF_QTY -5.
				spareField = prefixField
						+ "SUM(A.EXPD_QTY) AS EXPD_QTY, SUM(A.ACT_QTY) AS ACT_QTY, SUM($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)) AS DIFF_QTY, SUM(C.LST_PRICE * A.EXPD_QTY) AS EXPD_LST_VAL, SUM(C.LST_PRICE * A.ACT_QTY) AS ACT_LST_VAL, SUM(C.LST_PRICE * ($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY))) AS DIFF_LST_VAL ";
			}
			// The location join is outer, so stock lines without a location are still returned,
			// with empty LOC_NUM and LOC_NAME.
			spareField = "SELECT "
					+ spareField
					+ "FROM (((STT_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID)) ";
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// The unit and stocktake number always restrict the rows, and conditions from params
			// are combined with them.
			ProvideHelper.composeSql(statement, spareField,
					"A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM",
					orderField, "", groupField, params, fieldAliases);
			// The named parameters are bound after composeSql, which builds the statement text
			// that contains them.
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			// Failures, including bad keys or casts, are reported through the error holder instead
			// of being thrown.
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Lists assortment stock lines for the stocktake keyed by {unit id, stocktake number}.
	 * Location and assortment data come from outer joins, so they may be empty.
	 */
	public boolean listAssortedStock(Object key, Object params,
			VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sttNum = (String) ((Object[]) key)[1];
			RecordSet rs = (RecordSet) result.value;
			HashMap<String, String> fieldAliases = new HashMap<>();
			fieldAliases.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldAliases.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
			fieldAliases.put("PROD_NAME", "B.PROD_NAME");
			fieldAliases.put("QTY_DIGIT", "B.QTY_DIGIT");
			fieldAliases.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
			fieldAliases.put("COLOR_ID", "A.COLOR_ID");
			fieldAliases.put("EDITION", "A.EDITION");
			fieldAliases.put("EGN_STR", "A.EGN_STR");
			fieldAliases.put("SAT_ID", "A.SAT_ID");
			fieldAliases.put("SAT_NUM", "D.SAT_NUM");
			fieldAliases.put("UNIT_QTY", "A.UNIT_QTY");
			fieldAliases.put("EXPD_BOX", "A.EXPD_BOX");
			fieldAliases.put("ACT_BOX", "A.ACT_BOX");
			fieldAliases.put("LOC_ID", "A.LOC_ID");
			fieldAliases.put("LOC_NUM", "C.LOC_NUM");
			fieldAliases.put("LOC_NAME", "C.LOC_NAME");
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			ProvideHelper.composeSql(
					statement,
					"SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, B.SPEC_GRP_ID,"
							+ "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, "
							+ "A.EXPD_BOX, A.ACT_BOX, A.LOC_ID, C.LOC_NUM, C.LOC_NAME "
							+ "FROM (((STT_AST A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)) "
							+ "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))",
					"A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM", "",
					"B.PROD_CLS_CODE", "STT_NUM", params, fieldAliases);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Lists box stock lines for the stocktake keyed by {unit id, stocktake number}. Boxes without
	 * a location are kept through the outer join.
	 */
	public boolean listBoxedStock(Object key, Object params,
			VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sttNum = (String) ((Object[]) key)[1];
			RecordSet rs = (RecordSet) result.value;
			HashMap<String, String> fieldAliases = new HashMap<>();
			fieldAliases.put("BOX_CODE", "A.BOX_CODE");
			fieldAliases.put("LOC_ID", "A.LOC_ID");
			fieldAliases.put("LOC_NUM", "B.LOC_NUM");
			fieldAliases.put("LOC_NAME", "B.LOC_NAME");
			fieldAliases.put("EXPD_BOX", "A.EXPD_BOX");
			fieldAliases.put("ACT_BOX", "A.ACT_BOX");
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			ProvideHelper
					.composeSql(
							statement,
							"SELECT A.BOX_CODE, A.LOC_ID, B.LOC_NUM, B.LOC_NAME, A.EXPD_BOX, A.ACT_BOX FROM (STT_BST A LEFT OUTER JOIN WAREH_LOC B ON (A.LOC_ID = B.LOC_ID)) ",
							"A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM",
							"", "A.BOX_CODE", "STT_NUM", params, fieldAliases);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

}
