/*
 * Builds and runs a purchase–sale cycle report that totals, per product or per chosen grouping,
 * quantities from several document and stock tables. It first asks the user-permission waiter
 * which units the caller may see and the brand waiter which brands are allowed, and turns both
 * into one shared WHERE fragment. Each source table is turned into a subquery through
 * ProvideHelper.composeSql, all sharing one NamedStatement, one field map and one copy of the
 * bound/filter settings; their SQL is read back in turn and joined with UNION ALL. An outer query
 * joins the union back to product tables, groups by the columns picked from the PRODUCT filter,
 * and loads the result into the caller's RecordSet.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.PurchaseSaleCycleHome;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Has no fields, so each call depends only on its arguments, the session context and the
 * transaction connection.
 */
public class PurchaseSaleCycleWaiter implements PurchaseSaleCycleHome {

	/**
	 * Expects filter to be a map with key PRODUCT, parameters a map with FROM_DATE, TO_DATE and an
	 * optional UNIT_HIER_ID, bounds a map with bound, filter and maxRows, and recordSet.value to
	 * hold a RecordSet that gets filled. Returns true on success; any exception, including a
	 * failed permission or brand lookup, is formatted into errMsg and false is returned.
	 */
	public boolean list(Object filter, Object parameters, Object bounds,
			VariantHolder<Object> recordSet, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			VariantHolder<Boolean> all = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> unitIds = new VariantHolder<BigDecimal[]>();

			// examine fills all with whether every unit is accessible and unitIds with the
			// accessible units otherwise; on failure errMsg already holds the reason, which is
			// rethrown so the catch reports it.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.examine(null, "PURCHASE_SALE_CYCLE_QUERY", all, unitIds,
							errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Only bound and filter are copied, so maxRows and any other keys of bounds never
			// reach the subquery composition.
			HashMap<String, Object> orderBounds = new HashMap<String, Object>();
			orderBounds.put("bound", ((HashMap<String, Object>) bounds).get("bound"));
			orderBounds.put("filter", ((HashMap<String, Object>) bounds).get("filter"));

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			RecordSet rs = (RecordSet) recordSet.value;
			HashMap<String, Object> param = (HashMap<String, Object>) parameters;
			// An absent or empty hierarchy id skips the three market subqueries further down.
			String unitHierId = param.get("UNIT_HIER_ID") != null ? param
					.get("UNIT_HIER_ID").toString() : null;
			// Both dates are formatted later, so a missing one makes the call throw and end with
			// false.
			Date fromDate = (Date) param.get("FROM_DATE");
			Date toDate = (Date) param.get("TO_DATE");
			// The PRODUCT value selects the grouping below; a missing value throws at startsWith
			// and the call returns false.
			String what = (String) ((HashMap<String, Object>) filter).get("PRODUCT");
			int prodCatLevel = 0;

			// The level is read between "@" and "{" only when both braces are present, otherwise
			// up to the end; e.g. "PROD_CAT@4{x}" gives substring(9, 10) = "4", so level 4, while
			// "PROD_CAT@4{" keeps "4{" and fails to parse.
			if (what.startsWith("PROD_CAT@")) {
				int idx = what.contains("{") ? what.contains("}") ? what
						.indexOf("{") : what.length() : what.length();

				prodCatLevel = Integer.parseInt(what.substring(what
						.indexOf("@") + 1, idx));

				// A zero or negative level is rejected; the exception is caught and turned into a
				// false result.
				if (prodCatLevel <= 0) {
					throw new IllegalArgumentException();
				}
			}

			// Maps report field names to SQL expressions over the join aliases; the same map,
			// extended below, is passed to every composeSql call together with orderBounds.
			HashMap<String, String> fieldMap = new HashMap<String, String>();

			fieldMap.put("WAREH_NUM", "J.UNIT_NUM");
			fieldMap.put("PROD_ID", "C.PROD_ID");
			fieldMap.put("PROD_CODE", "D.PROD_CODE");
			fieldMap.put("PROD_NAME", "E.PROD_NAME");
			fieldMap.put("BRAND_ID", "E.BRAND_ID");
			fieldMap.put("PROD_CLS_ID", "D.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
			fieldMap.put("PROD_CAT_ID", "E.PROD_CAT_ID");			
			fieldMap.put("PROD_CAT_NAME", "F.PROD_CAT_NAME");
			fieldMap.put("SPEC_ID", "D.SPEC_ID");
			fieldMap.put("COLOR_ID", "D.COLOR_ID");
			fieldMap.put("EDITION", "D.EDITION");

			// The parameter holds semicolon-separated key=value pairs; only PROD_CLS is used, a
			// later PROD_CLS entry overrides an earlier one, and entries without "=" are ignored.
			String cs = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PSY_PROPERTY_FIELDS");

			String prodCatLevelSQLGroupPart = "";
			String cls = "";

			for (String s : cs.split(";")) {
				String[] p = s.split("=");

				if ((p.length >= 2)) {

					if (p[0].equalsIgnoreCase("PROD_CLS")) {
						cls = p[1];
					}
				}
			}

			String[] splits = null;

			// The PROD_CLS value is a "+"-separated list of extra PROD_CLS columns; e.g.
			// "PROD_CAT_ID@2+X" yields cls ", $SUBSTR$(E.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2, E.X"
			// and the matching group fragment without the alias.
			if (cls.length() > 0) {
				splits = cls.split("\\+");
				// cls is reused to collect SQL fragments instead of the raw setting; each fragment
				// starts with ", " so it can follow a fixed column list directly.
				cls = "";

				for (String token : splits) {
					// 处理产品分类级别的情况
					if (token.startsWith("PROD_CAT_ID@")) {
						int idx = token.contains("{") ? token.contains("}") ? token
								.indexOf("{") : token.length() : token.length();

						int level = Integer.parseInt(token.substring(token
								.indexOf("@") + 1, idx));

						// Each prefix level also gets a field map entry so bounds and filters can
						// refer to PROD_CAT_ID_n.
						if (level > 0) {
							cls += ", $SUBSTR$(E.PROD_CAT_ID, 1, " + level
									+ ") " + "AS PROD_CAT_ID_" + level;
							prodCatLevelSQLGroupPart += ", $SUBSTR$(E.PROD_CAT_ID, 1, "
									+ level + ") ";
							fieldMap.put("PROD_CAT_ID_" + level,
									"$SUBSTR$(E.PROD_CAT_ID, 1, " + level
											+ ") ");
						} else {
							// A non-positive level in the setting aborts the whole query with
							// false.
							throw new IllegalArgumentException();
						}
					} else {
						cls += ", E." + token;
						prodCatLevelSQLGroupPart += ", E." + token;
						fieldMap.put(token, "E." + token);
					}
				}
			}

			// 外部的产品分类动态汇总
			if (prodCatLevel > 0) {
				// When the report is grouped by a category prefix, PROD_CAT_ID in filters and
				// bounds also means that prefix.
				fieldMap.put("PROD_CAT_ID", "$SUBSTR$(E.PROD_CAT_ID, 1, "
						+ prodCatLevel + ")");
			}

			// maxRows is taken out while the subqueries are composed and put back into bounds just
			// before the final statement is prepared.
			Integer maxRows = (Integer) ((HashMap<String, Object>) bounds).get("maxRows");

			((HashMap<String, Object>) bounds).remove("maxRows");

			String select = "";
			String group = "";
			String order = "";

			// The extra columns from the setting are appended only for PRODUCT, PROD_CLS,
			// PROD_COLOR and PROD_SPEC; any unmatched value leaves select empty, so the outer
			// query has no GROUP BY or ORDER BY and sums everything into a single row.
			if (what.equals("PRODUCT")) {
				select = "A.PROD_ID, D.PROD_CODE, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, E.SPEC_GRP_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION, E.LST_PRICE"
						+ cls;
				group = "A.PROD_ID, D.PROD_CODE, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, E.SPEC_GRP_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION, E.LST_PRICE"
						+ prodCatLevelSQLGroupPart;
				order = "D.PROD_CODE";
			} else if (what.equals("PROD_CLS")) {
				select = "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, E.LST_PRICE"
						+ cls;
				group = "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, E.LST_PRICE"
						+ prodCatLevelSQLGroupPart;
				order = "E.PROD_CLS_CODE";
			} else if (what.equals("PROD_CAT")) {
				select = "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodCatLevel
						+ "), F.PROD_CAT_NAME";
				group = select;
				order = select;
			} else if (what.startsWith("PROD_CAT@")) {
				// The alias PROD_CAT_ID_n matches the column name produced for the same level by
				// the setting tokens.
				select = "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodCatLevel
						+ ") AS PROD_CAT_ID_" + prodCatLevel
						+ ", F.PROD_CAT_NAME";
				group = "$SUBSTR$(E.PROD_CAT_ID, 1, " + prodCatLevel + "), F.PROD_CAT_NAME";
				order = group;
			} else if (what.equals("PROD_COLOR")) {
				select = "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.COLOR_ID, E.LST_PRICE"
						+ cls;
				group = "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.COLOR_ID, E.LST_PRICE"
						+ prodCatLevelSQLGroupPart;
				order = "E.PROD_CLS_CODE, D.COLOR_ID";
			} else if (what.equals("PROD_SPEC")) {
				select = "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.SPEC_ID, E.LST_PRICE"
						+ cls;
				group = "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.SPEC_ID, E.LST_PRICE"
						+ prodCatLevelSQLGroupPart;
				order = "E.PROD_CLS_CODE, D.SPEC_ID";
			} else if (what.equals("BRAND")) {
				select = "E.BRAND_ID";
				group = select;
				order = select;
			}

			// The owner condition always comes first, so the fragment is never empty and later
			// appends can start with " AND ".
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			StringBuffer sql = new StringBuffer(
					"J.OWNER_ID = " + ownerId);

			// 非全部权限时限定可访问的仓库
			if (!all.value) {
				BigDecimal[] ids = unitIds.value;

				if (sql.length() > 0) {
					sql.append(" AND ");
				}

				// Lists the accessible unit ids; e.g. ids 3 and 7 give "(I.UNIT_ID IN (3,7))".
				sql.append("(I.UNIT_ID IN (");

				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						sql.append(",");
					}

					sql.append(ids[i]);
				}

				sql.append("))");
			}

			// 处理特殊的品牌
			StringBuffer unitwh = new StringBuffer();
			VariantHolder<Boolean> autoAll = new VariantHolder<Boolean>();
			VariantHolder<String[]> brandIds = new VariantHolder<String[]>();

			// listValidated fills autoAll with whether every brand is allowed and brandIds with
			// the allowed brands otherwise.
			if (!WaiterFactory
					.getWaiter(UserBrandHome.class).listValidated(null,
							autoAll, (VariantHolder) brandIds, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Products with no brand always pass; an empty brand list leaves only those products.
			if (!autoAll.value) {
				String[] ids = brandIds.value;

				if (ids.length > 0) {
					sql.append(" AND (E.BRAND_ID IS NULL OR E.BRAND_ID IN (");

					for (int i = 0; i < ids.length; i++) {
						if (i > 0) {
							sql.append(",");
						}

						// Single quotes are doubled so an id like O'K becomes the one literal
						// 'O''K'.
						sql.append("'" + ids[i].replace("'", "''") + "'");
					}

					sql.append("))");
				} else {
					sql.append(" AND (E.BRAND_ID IS NULL)");
				}
			}

			// Dates are passed as yyyyMMdd text to the $STRTODATE$ placeholder, and BETWEEN
			// includes both ends of the range.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			// Every subquery returns PROD_ID followed by the same six quantity columns in the same
			// order, with zero in the ones it does not compute, so the UNION ALL lines up and the
			// outer sums add per product; this first one sums PSC_DTL quantities by DOC_DATE into
			// PP_QTY.
			ProvideHelper.composeSql(
					ns,
					"SELECT C.PROD_ID, SUM(C.QTY) AS PP_QTY, 0 AS PU_QTY, 0 AS STK_ON_HAND, 0 AS RT_QTY, 0 AS MKT_STK, 0 AS MKT_RT_QTY FROM ((((((((((PSC A INNER JOIN PUC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN SYS_UNIT G ON (A.VENDEE_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (A.VENDEE_ID = H.OWNER_ID AND A.VENDER_ID = H.UNIT_ID)) INNER JOIN WAREH I1 ON (A.VDE_WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.VDE_WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.OWNER_ID = J.OWNER_ID AND I1.WAREH_ID = J.UNIT_ID))",
					sql.toString()
							+ " AND A.DOC_DATE BETWEEN $STRTODATE$('"
							+ sdf.format(fromDate) + "') "
							+ "AND $STRTODATE$('" + sdf.format(toDate) + "') "
							+ "AND A.EFFECTIVE = '" + "T"
							+ "' " + "AND A.CANCELLED = '"
							+ "F" + "' " + unitwh.toString()
							+ " AND G.UNIT_STATUS <> '" + "D"
							+ "' AND I.UNIT_STATUS <> '" + "D" + "'",
					"C.PROD_ID", "", null, orderBounds, fieldMap);

			// The composed SQL is read right away because the same ns is used for the next
			// subquery.
			String ppSql = ns.getSql();

			// Shared by the two STB subqueries, which filter on FSCL_DATE rather than DOC_DATE.
			String subQuerySQL = sql.toString()
					+ " AND A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sdf.format(fromDate) + "') AND $STRTODATE$('"
					+ sdf.format(toDate) + "') "
					+ "AND A.EFFECTIVE = '" + "T" + "' "
					+ "AND A.CANCELLED = '" + "F" + "' "
					+ unitwh.toString()
					+ " AND G.UNIT_STATUS <> '" + "D"
					+ "' AND I.UNIT_STATUS <> '" + "D" + "'";

			// GRN rows in modes PURC or DIPU add to PU_QTY, and RTRT rows are subtracted into
			// RT_QTY.
			ProvideHelper.composeSql(
					ns,
					"SELECT C.PROD_ID, 0 AS PP_QTY, SUM($IIF$(B.FSCL_RCV_MODE IN ('PURC', 'DIPU'), C.QTY, 0)) AS PU_QTY, 0 AS STK_ON_HAND, SUM($IIF$(B.FSCL_RCV_MODE = 'RTRT', -C.QTY, 0)) AS RT_QTY, 0 AS MKT_STK, 0 AS MKT_RT_QTY FROM (((((((((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)) INNER JOIN WAREH I1 ON (A.WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.WAREH_ID = J.UNIT_ID AND I1.OWNER_ID = J.OWNER_ID))",
					subQuerySQL, "C.PROD_ID",
					"", null, orderBounds, fieldMap);

			String puSql = ns.getSql();
			String generalSql = ppSql + " UNION ALL " + puSql;

			// GDN rows in modes PURT or DIPR are subtracted from PU_QTY and RETL rows add to
			// RT_QTY, so these deliveries net against the receipts above in the outer sums.
			ProvideHelper.composeSql(
					ns,
					"SELECT C.PROD_ID, 0 AS PP_QTY, SUM($IIF$(B.FSCL_DELIV_MODE IN ('PURT','DIPR'), -C.QTY, 0)) AS PU_QTY, 0 AS STK_ON_HAND, SUM($IIF$(B.FSCL_DELIV_MODE = 'RETL', C.QTY, 0)) AS RT_QTY, 0 AS MKT_STK, 0 AS MKT_RT_QTY FROM (((((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)) INNER JOIN WAREH I1 ON (A.WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.WAREH_ID = J.UNIT_ID AND I1.OWNER_ID = J.OWNER_ID))",
					subQuerySQL, "C.PROD_ID",
					"", null, orderBounds, fieldMap);

			generalSql += " UNION ALL " + ns.getSql();

			// Current stock has no date filter; rows with zero stock are left out.
			ProvideHelper.composeSql(
					ns,
					"SELECT A.PROD_ID, 0 AS PP_QTY, 0 AS PU_QTY, SUM(A.STK_ON_HAND) AS STK_ON_HAND, 0 AS RT_QTY, 0 AS MKT_STK, 0 AS MKT_RT_QTY FROM ((((((WAREH_STK A INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN WAREH I1 ON (A.WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.WAREH_ID = J.UNIT_ID AND I1.OWNER_ID = J.OWNER_ID))",
					sql.toString()
							+ (sql.length() > 0 ? " AND " : "")
							+ "A.STK_ON_HAND <> 0", "A.PROD_ID",
					"", null, orderBounds, fieldMap);

			generalSql += " UNION ALL " + ns.getSql();

			if (unitHierId != null && unitHierId.length() > 0) {
				// Unlike subQuerySQL, this fragment has no date range, owner filter, unit list or
				// brand filter; it keeps warehouses listed in the given warehouse hierarchy under
				// an owner other than the session owner.
				String hierSql = new StringBuilder("I.UNIT_STATUS <> 'D' AND G.UNIT_STATUS <> '"
						+ "D").append("' AND EXISTS (")
						.append("SELECT 1 FROM (")
						.append("SELECT O.UNIT_ID ")
						.append("FROM ((SYS_UNIT_HIER K INNER JOIN SYS_UNIT_HIER_TYPE M ")
						.append("ON (K.UNIT_HIER_ID = M.UNIT_HIER_ID AND M.UNIT_TYPE = 'WH')) ")
						.append("INNER JOIN SYS_UNIT_HIER_DTL N ")
						.append("ON (K.UNIT_HIER_ID = N.UNIT_HIER_ID)) ")
						.append("INNER JOIN SYS_UNIT_CLSF O ")
						.append("ON (N.UNIT_ID = O.UNIT_ID AND N.OWNER_ID = O.OWNER_ID) ")
						.append("WHERE O.UNIT_TYPE = 'WH' AND N.OWNER_ID <> " + ownerId + " ")
						.append("AND K.UNIT_HIER_ID = :UNIT_HIER_ID ")
						.append("GROUP BY O.UNIT_ID) Z ")
						.append("WHERE Z.UNIT_ID = A.WAREH_ID)").toString();
				// The hierarchy id is bound as a named parameter on ns before the three subqueries
				// whose text contains :UNIT_HIER_ID.
				ns.setString("UNIT_HIER_ID", unitHierId);

				ProvideHelper.composeSql(
						ns,
						"SELECT A.PROD_ID, 0 AS PP_QTY, 0 AS PU_QTY, 0 AS STK_ON_HAND, 0 AS RT_QTY, SUM(A.STK_ON_HAND) AS MKT_STK, 0 AS MKT_RT_QTY FROM (((((((WAREH_STK A INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN WAREH I1 ON (A.WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.WAREH_ID = J.UNIT_ID AND I1.OWNER_ID = J.OWNER_ID)) INNER JOIN SYS_UNIT G ON (J.OWNER_ID = G.UNIT_ID))",
						hierSql
								+ (hierSql.length() > 0 ? " AND " : "")
								+ "A.STK_ON_HAND <> 0", "A.PROD_ID",
						"", null, orderBounds, fieldMap);

				generalSql += " UNION ALL " + ns.getSql();

				// Market returns from GRN: RTRT quantities are negated into MKT_RT_QTY.
				ProvideHelper.composeSql(
						ns,
						"SELECT C.PROD_ID, 0 AS PP_QTY, 0 AS PU_QTY, 0 AS STK_ON_HAND, 0 AS RT_QTY, 0 AS MKT_STK, SUM($IIF$(B.FSCL_RCV_MODE = 'RTRT', - C.QTY, 0))  AS MKT_RT_QTY FROM (((((((((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)) INNER JOIN WAREH I1 ON (A.WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.WAREH_ID = J.UNIT_ID AND I1.OWNER_ID = J.OWNER_ID))",
						hierSql, "C.PROD_ID",
						"", null, orderBounds, fieldMap);

				generalSql += " UNION ALL " + ns.getSql();

				// Market returns from GDN: RETL quantities add to MKT_RT_QTY.
				ProvideHelper.composeSql(
						ns,
						"SELECT C.PROD_ID, 0 AS PP_QTY, 0 AS PU_QTY, 0 AS STK_ON_HAND, 0 AS RT_QTY, 0 AS MKT_STK, SUM($IIF$(B.FSCL_DELIV_MODE = 'RETL', C.QTY, 0)) AS MKT_RT_QTY FROM (((((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN PROD_CAT F ON (E.PROD_CAT_ID = F.PROD_CAT_ID)) INNER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)) INNER JOIN WAREH I1 ON (A.WAREH_ID = I1.WAREH_ID)) INNER JOIN SYS_UNIT I ON (A.WAREH_ID = I.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER J ON (I1.WAREH_ID = J.UNIT_ID AND I1.OWNER_ID = J.OWNER_ID))",
						hierSql, "C.PROD_ID",
						"", null, orderBounds, fieldMap);

				generalSql += " UNION ALL " + ns.getSql();
			}

			StringBuilder sql2 = new StringBuilder();
			// The union is joined back to PRODUCT, PROD_CLS and PROD_CAT; with a category level
			// the join uses the id prefix, so PROD_CAT_NAME is the name of the prefixed category.
			// HAVING keeps a group when any of the six sums is non-null.
			sql2.append("SELECT ")
					.append(select.length() > 0 ? select + ", " : "")
					.append("SUM(A.PP_QTY) AS PP_QTY, SUM(A.PU_QTY) AS PU_QTY, ")
					.append("SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.RT_QTY) AS RT_QTY, ")
					.append("SUM(A.MKT_STK) AS MKT_STK, SUM(A.MKT_RT_QTY) AS MKT_RT_QTY ")
					.append("FROM (")
					.append("(((")
					.append(generalSql)
					.append(") A ")
					.append("INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) ")
					.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ")
					.append("LEFT OUTER JOIN PROD_CAT F ON (")
					.append(prodCatLevel > 0 ? "$SUBSTR$(E.PROD_CAT_ID, 1, "
							+ prodCatLevel + ")" : "E.PROD_CAT_ID").append(
							" = F.PROD_CAT_ID)) ")
					.append(select.length() > 0 ? "GROUP BY " + group + " "
							: "")
					.append("HAVING SUM(A.PP_QTY) IS NOT NULL OR SUM(A.PU_QTY) IS NOT NULL OR SUM(A.STK_ON_HAND) IS NOT NULL OR ")
					.append("SUM(A.RT_QTY) IS NOT NULL OR SUM(A.MKT_STK) IS NOT NULL OR SUM(A.MKT_RT_QTY) IS NOT NULL ")
					.append(select.length() > 0 ? "ORDER BY " + order : "");

			((HashMap<String, Object>) bounds).put("maxRows", maxRows);

			// The prepared statement keeps the UNIT_HIER_ID binding set earlier on the same ns.
			ns.prepare(sql2.toString());

			// Rows are copied into the caller's RecordSet before the statement is closed.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			ns.close();

			return true;
		} catch (Exception e) {
			// Puts the formatted message into errMsg; false tells the caller the query failed.
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}

}
