/*
 * Builds and runs one grouped SQL query that totals PP_QTY, PU_QTY, SL_QTY and RT_QTY over a date
 * range, with two rounded ratios, grouped by a chosen warehouse level and a chosen product level.
 * list first gets the caller's unit rights and brand rights from other waiters. It then composes
 * three UNION ALL branches (PSC/PUC documents, GRN receipts, GDN deliveries) and joins their
 * grouped rows back to unit and product tables for names. It adds a visibility condition driven by
 * viewRange bits and composes the whole text once more with the caller's filter. A single
 * NamedStatement carries every composition and the final execution, and rows land in the RecordSet
 * the caller passed in variant.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.PurchaseSaleTrendHome;
import com.jalratro.crosslink.maintenance.homeintf.AccountBookArchiveHome;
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
 * Keeps no fields, so each call to list works only on its own locals.
 */
public class PurchaseSaleTrendWaiter implements
		PurchaseSaleTrendHome {

	/**
	 * Expects baseObject as a HashMap with String WAREHOUSE and PRODUCT, segmentObject with Date
	 * FROM_DATE and TO_DATE, variantObject as a HashMap holding bound, filter and maxRows, and
	 * variant.value already set to a RecordSet. Returns true once rows are loaded; any exception,
	 * including a bad cast or a null flag, ends in false with trace filled.
	 */
	public boolean list(int viewRange, Object baseObject,
			Object segmentObject, Object variantObject,
			VariantHolder<Object> variant, VariantHolder<String> trace)
			throws RemoteException {
		try {
			VariantHolder allUnitsHolder = new VariantHolder();
			VariantHolder unitIdsHolder = new VariantHolder();
			SysUserPaHome userPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine fills allUnitsHolder with a Boolean and unitIdsHolder with a BigDecimal[] of
			// permitted units. Both are read later to narrow the visibility condition.
			if (!userPaWaiter.examine(null, "PURCHASE_SALE_TREND_QUERY",
					allUnitsHolder, unitIdsHolder, trace))
				throw new Exception(trace.value);

			HashMap variantMap = (HashMap) variantObject;
			// Only bound and filter are copied here, so the branch subqueries get the caller's
			// filter but never its maxRows or any other key.
			HashMap xmap = new HashMap();
			xmap.put("bound", variantMap.get("bound"));
			xmap.put("filter", variantMap.get("filter"));

			// This statement is reused for every composeSql call and the final query, so each
			// branch's SQL must be read with getSql before the next composition.
			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());

			RecordSet recordSet = (RecordSet) variant.value;

			HashMap rsegment = (HashMap) segmentObject;

			Date fromDate = (Date) rsegment.get("FROM_DATE");
			Date toDate = (Date) rsegment.get("TO_DATE");

			HashMap attributesMap = (HashMap) baseObject;

			String warehFlag = (String) attributesMap.get("WAREHOUSE");
			String groupFlag = (String) attributesMap.get("PRODUCT");

			int prodCatLevle = 0;

			// Parses the level from "PROD_CAT@n", stopping at a "{" when braces are present.
			// "PROD_CAT@4" gives substring(9, 10) = "4", so level 4. "PROD_CAT@2{x}" stops at the
			// brace and gives 2. A level of zero or less throws, and non-digits throw
			// NumberFormatException; either way the catch returns false.
			if (groupFlag.startsWith("PROD_CAT@")) {
				int n1 = groupFlag.contains("{")
						&& groupFlag.contains("}") ? groupFlag.indexOf("{")
						: groupFlag.length();

				prodCatLevle = Integer
						.parseInt(groupFlag.substring(
								groupFlag.indexOf("@") + 1, n1));

				if (prodCatLevle <= 0)
					throw new IllegalArgumentException();
			}

			VariantHolder baseDateHolder = new VariantHolder();

			AccountBookArchiveHome ab = WaiterFactory
					.getWaiter(AccountBookArchiveHome.class);

			// The base date lookup must succeed before any SQL is built; on failure its trace
			// message becomes the exception text.
			if (!ab.getBaseDate(fromDate, baseDateHolder,
					trace))
				throw new Exception(trace.value);

			// Pairs each result column name with the source expression behind it, and is passed to
			// composeSql with the caller's filter and the branch filters. Entries added below
			// extend or override these.
			HashMap<String, String> resultMap = new HashMap<String, String>();

			resultMap.put("COMPANY_ID", "G.UNIT_ID");
			resultMap.put("COMPANY_CODE", "G.UNIT_CODE");
			resultMap.put("COMPANY_NAME", "G.UNIT_NAME");

			resultMap.put("FSCL_UNIT_ID", "K.UNIT_ID");
			resultMap.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
			resultMap.put("FSCL_UNIT_NAME", "K.UNIT_NAME");

			resultMap.put("WAREH_ID", "A.WAREH_ID");
			resultMap.put("WAREH_NUM", "F.UNIT_NUM");
			resultMap.put("WAREH_NAME", "E.UNIT_NAME");

			resultMap.put("PROD_ID", "A.PROD_ID");
			resultMap.put("PROD_CODE", "H.PROD_CODE");
			resultMap.put("PROD_NAME", "I.PROD_NAME");
			resultMap.put("BRAND_ID", "I.BRAND_ID");
			resultMap.put("GENDER", "I.GENDER");

			resultMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			resultMap.put("PROD_CLS_CODE", "I.PROD_CLS_CODE");
			resultMap.put("PROD_CAT_ID", "I.PROD_CAT_ID");
			resultMap.put("PROD_CAT_NAME", "J.PROD_CAT_NAME");

			resultMap.put("SPEC_ID", "H.SPEC_ID");
			resultMap.put("COLOR_ID", "H.COLOR_ID");
			resultMap.put("EDITION", "H.EDITION");

			// maxRows is taken out here and put back just before the final composeSql, the only
			// call that receives variantObject itself.
			Integer maxRows = (Integer) ((HashMap) variantObject)
					.get("maxRows");
			((HashMap) variantObject).remove("maxRows");

			SysParameterHome ph = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// The parameter is a ";"-separated list of name=value pairs, and only the PROD_CLS
			// entry is used; if it appears twice, the last one wins. In "a=b=c", only b is taken.
			String[] propertyFields = ph.getValue(
					"PST_PROPERTY_FIELDS").split(";");

			String prodCls = "";
			String prodClsKey = "";

			for (String pair : propertyFields) {
				String[] s2 = pair.split("=");

				if (s2.length >= 2) {
					if (s2[0].equalsIgnoreCase("PROD_CLS"))
						prodCls = s2[1];
				}
			}

			// Splits the PROD_CLS value on "+" into extra grouping columns. "PROD_CAT_ID@2+TAG"
			// yields prodCls ", $SUBSTR$(I.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2, I.TAG", and the
			// same expressions without aliases go into prodClsKey. Each column is also registered
			// in resultMap under its alias.
			if (prodCls.length() > 0) {
				String[] s3 = prodCls.split("\\+");

				prodCls = "";

				for (String token : s3) {
					if (token.startsWith("PROD_CAT_ID@")) {
						int n1 = token.contains("{")
								&& token.contains("}") ? token.indexOf("{")
								: token.length();

						int n2 = Integer.parseInt(token.substring(
								token.indexOf("@") + 1, n1));

						if (n2 <= 0)
							throw new IllegalArgumentException();

						prodCls += ", $SUBSTR$(I.PROD_CAT_ID, 1, " + n2
								+ ") " + "AS PROD_CAT_ID_" + n2;

						prodClsKey += ", $SUBSTR$(I.PROD_CAT_ID, 1, " + n2
								+ ") ";

						resultMap.put("PROD_CAT_ID_" + n2,
								"$SUBSTR$(I.PROD_CAT_ID, 1, " + n2 + ") ");
					} else {
						prodCls += ", I." + token;

						prodClsKey += ", I." + token;

						resultMap.put(token, "I." + token);
					}
				}
			}

			// With a category level, PROD_CAT_ID resolves to the code prefix of that length,
			// matching the prefix join on PROD_CAT below.
			if (prodCatLevle > 0) {
				resultMap.put("PROD_CAT_ID", "$SUBSTR$(I.PROD_CAT_ID, 1, "
						+ prodCatLevle + ")");
			}

			String columnSql = "";
			String groupSql = "";

			// Picks the product columns and GROUP BY keys for the PRODUCT flag. The extra property
			// columns are added only for PRODUCT, PROD_CLS, PROD_COLOR and PROD_SPEC. With an
			// unknown flag both stay empty, so rows are grouped only by the warehouse level.
			if (groupFlag.equals("PRODUCT")) {
				columnSql = "A.PROD_ID, $IIF$(H.PROD_CODE IS NULL, I.PROD_CLS_CODE, H.PROD_CODE) AS PROD_CODE, "
						+ "H.EDITION,"
						+ "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.PROD_CAT_ID, J.PROD_CAT_NAME, I.SPEC_GRP_ID, H.COLOR_ID, H.SPEC_ID, I.BRAND_ID"
						+ prodCls;

				groupSql = "A.PROD_ID, H.PROD_CODE, H.EDITION, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.PROD_CAT_ID, J.PROD_CAT_NAME, "
						+ "I.SPEC_GRP_ID, H.COLOR_ID, H.SPEC_ID, I.BRAND_ID"
						+ prodClsKey;
			} else if (groupFlag.equals("PROD_CLS")) {
				columnSql = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME"
						+ prodCls;

				groupSql = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME"
						+ prodClsKey;
			} else if (groupFlag.equals("PROD_CAT")) {
				groupSql = columnSql = "I.PROD_CAT_ID, J.PROD_CAT_NAME";
			} else if (groupFlag.startsWith("PROD_CAT@")) {
				columnSql = "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevle
						+ ") AS PROD_CAT_ID_" + prodCatLevle
						+ ", J.PROD_CAT_NAME";
				groupSql = "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevle + "), J.PROD_CAT_NAME";
			} else if (groupFlag.equals("PROD_COLOR")) {
				columnSql = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.COLOR_ID"
						+ prodCls;

				groupSql = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.COLOR_ID"
						+ prodClsKey;
			} else if (groupFlag.equals("PROD_SPEC")) {
				columnSql = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.SPEC_ID"
						+ prodCls;
				groupSql = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.SPEC_ID"
						+ prodClsKey;
			} else if (groupFlag.equals("BRAND")) {
				columnSql = groupSql = "I.BRAND_ID ";
			}

			String columnSql2 = "";
			String groupSql2 = "";

			// Picks the warehouse-level columns; an unknown flag leaves both strings empty.
			if (warehFlag.equals("WAREHOUSE")) {
				columnSql2 = "A.COMPANY_ID, G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME, A.WAREH_ID, $IIF$(F.UNIT_NUM IS NULL, G.UNIT_CODE, F.UNIT_NUM) AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME";
				groupSql2 = "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME, A.WAREH_ID, F.UNIT_NUM, E.UNIT_NAME";
			} else if (warehFlag.equals("WAREH_OWNER")) {
				columnSql2 = "A.COMPANY_ID, G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME";
				groupSql2 = "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME";
			} else if (warehFlag.equals("FISCAL_UNIT")) {
				columnSql2 = "A.FSCL_UNIT_ID, K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME";
				groupSql2 = "A.FSCL_UNIT_ID, K.UNIT_CODE, K.UNIT_NAME";
			}

			String finalGroupSql = groupSql2;

			// Joins both GROUP BY parts with a comma only when both are non-empty. WAREH_OWNER
			// with BRAND gives "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME, I.BRAND_ID ".
			if (groupSql.length() > 0) {
				finalGroupSql += (finalGroupSql.length() == 0 ? "" : ", ")
						+ groupSql;
			}

			// Always ends with ", " when any column is present, so the aggregate list can follow
			// directly. With no columns at all, the SELECT starts with the sums.
			String columnSql3 = columnSql2
					+ (columnSql2.length() == 0 ? "" : ", ") + columnSql
					+ (columnSql.length() == 0 ? "" : ", ");

			// RP_QTY_RT is RT/PP and RS_QTY_RT is RT/SL, both rounded to 2; when the divisor sums
			// to 0 that 0 is returned instead. PP 40 and RT 10 give 0.25. The nine opening
			// parentheses match the derived table A and the eight joins appended after the UNION
			// ALL.
			String queryPrefix = "SELECT " + columnSql3
					+ " $IIF$(SUM(A.PP_QTY) IS NULL, 0 , SUM(A.PP_QTY)) AS PP_QTY, "
					+ " $IIF$(SUM(A.PU_QTY) IS NULL, 0 , SUM(A.PU_QTY)) AS PU_QTY, "
					+ " $IIF$(SUM(A.SL_QTY) IS NULL, 0 , SUM(A.SL_QTY)) AS SL_QTY, "
					+ " $IIF$(SUM(A.RT_QTY) IS NULL, 0 , SUM(A.RT_QTY)) AS RT_QTY, "
					+ "$ROUND$($IIF$(SUM(A.PP_QTY) = 0, SUM(A.PP_QTY), SUM(A.RT_QTY) / SUM(A.PP_QTY)),"
					+ 2
					+ ") AS RP_QTY_RT,"
					+ "$ROUND$($IIF$(SUM(A.SL_QTY) = 0, SUM(A.SL_QTY), SUM(A.RT_QTY) / SUM(A.SL_QTY)),"
					+ 2 + ") AS RS_QTY_RT " + "FROM ((((("
					+ "((((";

			VariantHolder rsHolder = new VariantHolder();

			rsHolder.value = new RecordSet();

			// yyyyMMdd is the text form handed to $STRTODATE$ in both date conditions.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			// Inclusive fiscal-date range limited to effective, not-cancelled documents. It is
			// shared by the receipt and delivery branches, while the first branch filters on
			// DOC_DATE.
			String condition1 = "A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ sdf.format(fromDate) + "') AND $STRTODATE$('"
					+ sdf.format(toDate) + "') " + "AND A.EFFECTIVE = '"
					+ "T" + "' " + "AND A.CANCELLED = '"
					+ "F" + "' ";

			// First branch: planned purchase quantities, PP_QTY only. A warehouse may be unmatched
			// here (outer joins), so the company can be null. Its warehouse is A.VDR_WAREH_ID.
			HashMap<String, String> pscMap = new HashMap<String, String>(resultMap);
			// A copy keeps these overrides out of resultMap, which later branches and the final
			// query still use. Here the warehouse is the vendor warehouse, and the fiscal unit is
			// G because the SELECT reports G.UNIT_ID as FSCL_UNIT_ID.
			pscMap.put("WAREH_ID", "A.VDR_WAREH_ID");
			pscMap.put("FSCL_UNIT_ID", "G.UNIT_ID");
			pscMap.put("FSCL_UNIT_CODE", "G.UNIT_CODE");
			pscMap.put("FSCL_UNIT_NAME", "G.UNIT_NAME");
			ProvideHelper
					.composeSql(
							ns,
							" SELECT G.UNIT_ID AS COMPANY_ID, G.UNIT_ID AS FSCL_UNIT_ID, A.VDR_WAREH_ID AS WAREH_ID, C.PROD_ID, H.PROD_CLS_ID, "
									+ " SUM(C.QTY) AS PP_QTY, "
									+ " 0 AS PU_QTY, "
									+ "0 AS SL_QTY, 0 AS RT_QTY "
									+ "FROM ((((((("
									+ "((PSC A INNER JOIN PUC B ON(A.PSC_NUM = B.PSC_NUM))"
									+ "INNER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM))"
									+ "INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) "
									+ "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) "
									+ "LEFT OUTER JOIN WAREH E1 ON (A.VDR_WAREH_ID = E1.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT E ON (A.VDR_WAREH_ID = E.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (E1.OWNER_ID = F.OWNER_ID AND E1.WAREH_ID = F.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) "
									+ "LEFT OUTER JOIN PROD_CAT J ON (I.PROD_CAT_ID = J.PROD_CAT_ID)) ",

							" A.DOC_DATE BETWEEN $STRTODATE$('"
									+ sdf.format(fromDate)
									+ "') AND $STRTODATE$('"
									+ sdf.format(toDate) + "') "
									+ "AND A.EFFECTIVE = '" + "T"
									+ "' " + "AND A.CANCELLED = '"
									+ "F" + "' ",
							" G.UNIT_ID, A.VDR_WAREH_ID, C.PROD_ID, H.PROD_CLS_ID ",
							"", null, xmap, pscMap);

			// The first branch's text is captured now, before ns is composed again for the next
			// branch.
			queryPrefix += ns.getSql();

			queryPrefix += " UNION ALL ";

			// Receipts: PURC and DIPU add to PU_QTY, while SLRT and DISR subtract from SL_QTY and
			// RTRT subtracts from RT_QTY. The inner GROUP BY includes FSCL_RCV_MODE so each mode
			// gets its own conditional sum.
			ProvideHelper
					.composeSql(
							ns,
							" SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, H.PROD_CLS_ID, "
									+ "B.FSCL_RCV_MODE, 0 AS PP_QTY, "
									+ " $IIF$(B.FSCL_RCV_MODE IN ('PURC', 'DIPU'), SUM(C.QTY), 0) AS PU_QTY, "
									+ "$IIF$(B.FSCL_RCV_MODE IN ('SLRT', 'DISR'), SUM(-C.QTY), 0) AS SL_QTY, "
									+ "$IIF$(B.FSCL_RCV_MODE = 'RTRT', SUM(-C.QTY), 0) AS RT_QTY "
									+ "FROM ((((((((("
									+ "(STB A INNER JOIN GRN B ON(A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM))"
									+ "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) "
									+ "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))"
									+ "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
									+ "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
									+ "INNER JOIN SYS_UNIT_OWNER F ON (E1.WAREH_ID = F.UNIT_ID AND E1.OWNER_ID = F.OWNER_ID)) "
									+ "INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) "
									+ "INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) "
									+ "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) "
									+ "LEFT OUTER JOIN PROD_CAT J ON (I.PROD_CAT_ID = J.PROD_CAT_ID)) ",

							condition1,
							" G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, H.PROD_CLS_ID, B.FSCL_RCV_MODE ",
							"", null, xmap, resultMap);

			// Re-sums the receipt rows without the mode, collapsing them to one row per company,
			// fiscal unit, warehouse, product and class.
			queryPrefix += " SELECT COMPANY_ID, FSCL_UNIT_ID, "
					+ "WAREH_ID, PROD_ID, PROD_CLS_ID, " + "SUM(A.PP_QTY) AS PP_QTY, "
					+ "SUM(A.PU_QTY) AS PU_QTY, " + "SUM(A.SL_QTY) AS SL_QTY, "
					+ "SUM(A.RT_QTY) AS RT_QTY  FROM (";

			queryPrefix += ns.getSql();

			queryPrefix += ") A GROUP BY COMPANY_ID, FSCL_UNIT_ID, "
					+ "WAREH_ID, PROD_ID, PROD_CLS_ID ";

			queryPrefix += " UNION ALL ";

			// Deliveries mirror receipts with opposite signs. 10 sold via SELL and 3 returned via
			// SLRT net to SL_QTY 7 once the branches are summed in the outer SELECT.
			ProvideHelper
					.composeSql(
							ns,
							" SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, H.PROD_CLS_ID, "
									+ "B.FSCL_DELIV_MODE, "
									+ "0 AS PP_QTY, "
									+ "$IIF$(B.FSCL_DELIV_MODE IN ('PURT', 'DIPR'), SUM(-C.QTY), 0) AS PU_QTY, "
									+ "$IIF$(B.FSCL_DELIV_MODE IN ('SELL', 'DISL'), SUM(C.QTY), 0) AS SL_QTY, "
									+ "$IIF$(B.FSCL_DELIV_MODE = 'RETL', SUM(C.QTY), 0) AS RT_QTY "
									+ "FROM ((((((((("
									+ "(STB A INNER JOIN GDN B ON(A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
									+ "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) "
									+ "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))"
									+ "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
									+ "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
									+ "INNER JOIN SYS_UNIT_OWNER F ON (E1.WAREH_ID = F.UNIT_ID AND E1.OWNER_ID = F.OWNER_ID)) "
									+ "INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) "
									+ "INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) "
									+ "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) "
									+ "LEFT OUTER JOIN PROD_CAT J ON (I.PROD_CAT_ID = J.PROD_CAT_ID)) ",

							condition1,
							" G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, H.PROD_CLS_ID, "
									+ "B.FSCL_DELIV_MODE ", "", null, xmap,
							resultMap);

			queryPrefix += " SELECT COMPANY_ID, FSCL_UNIT_ID, "
					+ "WAREH_ID, PROD_ID, PROD_CLS_ID, " + "SUM(A.PP_QTY) AS PP_QTY, "
					+ "SUM(A.PU_QTY) AS PU_QTY, " + "SUM(A.SL_QTY) AS SL_QTY, "
					+ "SUM(A.RT_QTY) AS RT_QTY  FROM (";

			queryPrefix += ns.getSql();

			queryPrefix += ") A GROUP BY COMPANY_ID, FSCL_UNIT_ID, "
					+ "WAREH_ID, PROD_ID, PROD_CLS_ID ";

			// Joins the merged rows back for names and codes. The inner join on WAREH Z drops any
			// row whose WAREH_ID has no WAREH row, including first-branch rows with a null vendor
			// warehouse. With a category level, J matches the code prefix, so at level 2 the name
			// is that of the two-character ancestor category.
			queryPrefix += " ) A " + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (Z.WAREH_ID = F.UNIT_ID AND Z.OWNER_ID = F.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT G ON (A.COMPANY_ID = G.UNIT_ID)) "
					+ "LEFT OUTER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) "
					+ "LEFT OUTER JOIN PROD_CLS I ON (A.PROD_CLS_ID = I.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN PROD_CAT J ON ("
					+ (prodCatLevle > 0 ? "$SUBSTR$(I.PROD_CAT_ID, 1, "
							+ prodCatLevle + ")" : "I.PROD_CAT_ID") + " = J.PROD_CAT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) ";

			///////////////////////////////////////////////////////
			// Begin to build condition2.
			///////////////////////////////////////////////////////
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext()
					.getTopic("OWNER_ID");

			StringBuffer condition2 = new StringBuffer();

			// Starts from a false term so each enabled bit ORs in one rule, and a viewRange with
			// none of bits 1, 4 or 8 keeps this group false. Because && binds tighter than ||, the
			// company rule applies for bit 1, or for bit 2 when not all units are allowed.
			condition2.append("(((1 = 2");

			if ((viewRange & 1) != 0
					|| ((viewRange & 2) != 0)
					&& !(Boolean) allUnitsHolder.value) {
				condition2.append(" OR (A.COMPANY_ID = ").append(ownerId)
						.append(")");
			}

			if ((viewRange & 4) != 0) {
				condition2
						.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = ")
						.append(ownerId).append(")");
			}

			if ((viewRange & 8) != 0) {
				condition2.append(" OR (Z.FSCL_UNIT_ID = ").append(ownerId)
						.append(")");
			}

			condition2.append(")");

			// Without all-unit rights, the OR group is further limited to the warehouses that
			// examine returned.
			if (!(Boolean) allUnitsHolder.value) {
				BigDecimal[] unitIds = (BigDecimal[]) unitIdsHolder.value;

				condition2.append(" AND (A.WAREH_ID IN (");

				for (int i = 0; i < unitIds.length; ++i) {
					if (i > 0)
						condition2.append(",");

					condition2.append(unitIds[i]);
				}

				condition2.append("))");
			}

			// Closes the permitted-rule group, so the hierarchy rule below is ORed against all of
			// it, not just against the warehouse list.
			condition2.append(")");

			// Bit 2 also admits warehouses placed below a unit Z2 in the same hierarchy. Z2 is
			// either the owner itself or, without all-unit rights, a permitted unit that is the
			// owner or lies under it. With Z2 HIERARCHY "|1|" and UNIT_ID 5, the LIKE pattern is
			// "|1|5|%".
			if ((viewRange & 2) != 0) {
				condition2
						.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ")
						.append("WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

				if (!(Boolean) allUnitsHolder.value) {
					BigDecimal[] unitIds = (BigDecimal[]) unitIdsHolder.value;

					condition2.append("Z2.UNIT_ID IN (");

					for (int i = 0; i < unitIds.length; ++i) {
						if (i > 0)
							condition2.append(",");

						condition2.append(unitIds[i]);
					}

					condition2
							.append(") AND ($POS$(Z2.HIERARCHY, '|")
							.append(ownerId)
							.append('|')
							.append("') > 0 OR Z2.UNIT_ID = ")
							.append(ownerId)
							.append(")");
				} else {
					condition2.append("Z2.UNIT_ID = ").append(ownerId);
				}

				condition2
						.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}

			condition2.append(")");

			VariantHolder outputHolder = new VariantHolder();

			UserBrandHome ubh = WaiterFactory
					.getWaiter(UserBrandHome.class);

			// allUnitsHolder is passed again, so the check just below reads whatever value this
			// call leaves in it.
			if (!ubh.listValidated(null, allUnitsHolder, outputHolder, trace))
				throw new Exception(trace.value);

			// Brand codes are quoted with single quotes doubled. An empty brand list keeps only
			// products with no brand.
			if (!(Boolean) allUnitsHolder.value) {
				String[] ss = (String[]) outputHolder.value;

				if (ss.length > 0) {
					condition2.append(" AND (I.BRAND_ID IS NULL OR I.BRAND_ID IN (");

					for (int i = 0; i < ss.length; ++i) {
						if (i > 0)
							condition2.append(",");

						condition2.append("'" + ss[i].replace("'", "''") + "'");
					}

					condition2.append("))");
				} else {
					condition2.append(" AND (I.BRAND_ID IS NULL)");
				}
			}

			((HashMap) variantObject).put("maxRows", maxRows);

			// The final composition wraps the joined query with condition2, groups by
			// finalGroupSql, and applies the caller's full variantObject, now with maxRows
			// restored, using the shared resultMap.
			ProvideHelper.composeSql(ns, queryPrefix, condition2.toString(),
					finalGroupSql, "", null, variantObject, resultMap);

			// Rows go into the RecordSet from variant.value, which is how the caller receives the
			// result.
			RecordSetHelper.loadFromResultSet(
					ns.executeQuery(), recordSet);

			ns.close();

			return true;
		} catch (Exception e) {
			// Errors from the helper waiters, parsing and SQL all end here as trace text with a
			// false result, matching the examine and listValidated style.
			ExceptionFormat.format(e, trace);

			return false;
		}
	}

}
