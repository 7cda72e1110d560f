/*
 * Builds and runs one aggregated SQL query of stock movement, MKT_STK stock and MKT_COST cost.
 * Rows are grouped by an organisation key (warehouse, owner company or fiscal unit) and a product
 * key (product, class, spec, colour, category, category prefix or brand). The single method first
 * checks the user's permission, then parses the grouping keys and reads extra PROD_CLS columns
 * from a system parameter. It then joins five UNION ALL branches into a derived table, wraps that
 * table in an outer SUM query, and filters it by company, warehouse hierarchy and brand. One
 * NamedStatement is reused for every branch, so each branch's text is copied out right after its
 * composeSql call. Any failure turns into a false return with the message placed in error.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.MarketBalanceHome;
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

public class MarketBalanceWaiter implements MarketBalanceHome {

  /**
   * 获取市场结余分析
   * 
   * @param limiter
   *          限制器
   * @param parameter
   *          查询参数对象
   * @param dateParam
   *          查询时间范围
   * @param options
   *          查询选项对象
   * @param result
   *          结果记录集
   * @param error
   *          错误信息
   * @return 成功:<code> true </code> 失败:<code> false </code>
   * @throws RemoteException
   *           调用出错
   */
  public boolean list(final int limiter, final Object parameter,
      final Object dateParam, final Object options,
      final VariantHolder<Object> result, final VariantHolder<String> error)
      throws RemoteException {
    // Every step runs inside this try, including the casts of parameter, dateParam and options. A
    // wrong map type, a missing key or failing SQL therefore ends in the catch with a false
    // return, not an exception to the caller.
    try {
      VariantHolder<Boolean> allWarehouse = new VariantHolder<Boolean>();
      VariantHolder<BigDecimal[]> warehouses = new VariantHolder<BigDecimal[]>();

      // Permission check for MARKET_BALANCE_QUERY. It fills allWarehouse and warehouses, and these
      // later decide whether the warehouse list and the brand restriction are added to the WHERE
      // text.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .examine(null, "MARKET_BALANCE_QUERY", allWarehouse, warehouses,
              error)) {
        // The message that examine left in error.value becomes the exception text, which the catch
        // hands back through error.
        throw new Exception(error.value);
      }

      // The session's OWNER_ID unit is written as a literal into the company and hierarchy
      // conditions built below.
      BigDecimal currentUnitID = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // options must be a HashMap<String, Object>. It is also changed in place: maxRows is removed
      // and later put back.
      HashMap<String, Object> resultMode = (HashMap<String, Object>) options;

      HashMap<String, Object> params = new HashMap<String, Object>();
      // Only bound and filter are copied into params, and params is what the five inner branch
      // statements receive. options itself reaches only the final outer statement.
      params.put("bound", resultMode.get("bound"));
      params.put("filter", resultMode.get("filter"));

      NamedStatement namedSql = new NamedStatement(TxUnit.getConnection());
      // The caller must place a RecordSet in result.value beforehand. It is filled in place at the
      // end, and result.value is never replaced.
      RecordSet recordSet = (RecordSet) result.value;

      // All three dates are needed. BASE_DATE to TO_DATE bounds the AC_RT columns, and FROM_DATE
      // to TO_DATE bounds the RT columns; a missing one makes the date formatting throw.
      HashMap<String, Date> dateParams = (HashMap<String, Date>) dateParam;
      Date fromRT = dateParams.get("FROM_DATE");
      Date toRT = dateParams.get("TO_DATE");
      Date baseRT = dateParams.get("BASE_DATE");

      HashMap<String, Object> parameterMap = (HashMap<String, Object>) parameter;
      // Both keys are required. A null WAREHOUSE or PRODUCT value makes a later equals or
      // startsWith call throw, which ends in a false return.
      String mainFrameKey = (String) parameterMap.get("WAREHOUSE");
      String subFrameKey = (String) parameterMap.get("PRODUCT");

      String substrStart = "PROD_CAT@";
      int nodeLevel = 0;
      // A PRODUCT key of the form PROD_CAT@n selects grouping by a category prefix of level n, and
      // the level text stops at the first '{' when both braces are present. For example,
      // PROD_CAT@2 and PROD_CAT@2{x} both give nodeLevel 2. A plain PROD_CAT does not match, so
      // nodeLevel stays 0.
      if (subFrameKey.startsWith(substrStart)) {

        int substrEnd = subFrameKey.contains("{") && subFrameKey.contains("}")
            ? subFrameKey.indexOf("{")
            : subFrameKey.length();

        nodeLevel = Integer
            .parseInt(subFrameKey.substring(subFrameKey.indexOf("@") + 1, substrEnd));

        // A zero or negative level throws here. A non-numeric level has already thrown
        // NumberFormatException from parseInt. Both cases end in a false return.
        if (nodeLevel <= 0) {
          throw new IllegalArgumentException();
        }
      }

      // Maps output column names to the table-qualified expressions of the joined query, and is
      // passed to every composeSql call. Entries are added below for configured PROD_CLS fields
      // and for category levels.
      HashMap<String, String> aliasMap = new HashMap<String, String>();
      aliasMap.put("COMPANY_ID", "G.UNIT_ID");
      aliasMap.put("COMPANY_CODE", "G.UNIT_CODE");
      aliasMap.put("COMPANY_NAME", "G.UNIT_NAME");
      aliasMap.put("FSCL_UNIT_ID", "K.UNIT_ID");
      aliasMap.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
      aliasMap.put("FSCL_UNIT_NAME", "K.UNIT_NAME");
      aliasMap.put("WAREH_ID", "A.UNIT_ID");
      aliasMap.put("WAREH_NUM", "F.UNIT_NUM");
      aliasMap.put("WAREH_NAME", "E.UNIT_NAME");
      aliasMap.put("PROD_ID", "A.PROD_ID");
      aliasMap.put("PROD_CODE", "H.PROD_CODE");
      aliasMap.put("PROD_NAME", "I.PROD_NAME");
      aliasMap.put("BRAND_ID", "I.BRAND_ID");
      aliasMap.put("GENDER", "I.GENDER");
      aliasMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      aliasMap.put("PROD_CLS_CODE", "I.PROD_CLS_CODE");
      aliasMap.put("PROD_CAT_ID", "I.PROD_CAT_ID");
      aliasMap.put("PROD_CAT_NAME", "J.PROD_CAT_NAME");
      aliasMap.put("SPEC_ID", "H.SPEC_ID");
      aliasMap.put("COLOR_ID", "H.COLOR_ID");
      aliasMap.put("EDITION", "H.EDITION");

      // 获取字段对应的别名
      String properties = WaiterFactory
          .getWaiter(SysParameterHome.class).getValue("MKB_PROPERTY_FIELDS");

      // The parameter holds NAME=fields entries separated by ';'. Entries without a value after
      // '=' are skipped, and if PROD_CLS appears more than once, the last one wins.
      String[] keyvalues = properties.split(";");

      String propClsProperties = "";
      String propClsPropertieGroups = "";
      for (String keyvalue : keyvalues) {
        String segments[] = keyvalue.split("=");
        if (segments.length < 2) {
          continue;
        }

        if (segments[0].equalsIgnoreCase("PROD_CLS")) {
          propClsProperties = segments[1];
        }
      }

      if (propClsProperties.length() > 0) {

        // Fields are joined with '+'. For PROD_CLS=PROD_CAT_ID@2+X the select text becomes ",
        // $SUBSTR$(I.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2, I.X" and the group text ",
        // $SUBSTR$(I.PROD_CAT_ID, 1, 2) , I.X". Both start with a comma so they can follow a fixed
        // column list.
        String fields[] = propClsProperties.split("\\+");
        propClsProperties = "";

        for (String field : fields) {
          // A PROD_CAT_ID@n field follows the same level syntax and checks as the PRODUCT key. It
          // adds a PROD_CAT_ID_n column that groups by the category prefix.
          if (field.startsWith("PROD_CAT_ID@")) {

            int substrEnd = field.contains("{") && field.contains("}")
                ? field.indexOf("{")
                : field.length();

            int level = Integer
                .parseInt(field.substring(field.indexOf("@") + 1, substrEnd));

            if (level <= 0) {
              throw new IllegalArgumentException();
            }

            propClsProperties += ", $SUBSTR$(I.PROD_CAT_ID, 1, " + level
                + ") " + "AS PROD_CAT_ID_" + level;
            propClsPropertieGroups += ", $SUBSTR$(I.PROD_CAT_ID, 1, " + level
                + ") ";
            aliasMap.put("PROD_CAT_ID_" + level,
                "$SUBSTR$(I.PROD_CAT_ID, 1, " + level + ") ");
          } else {
            // Any other field name is taken as a PROD_CLS column (alias I) and inserted into the
            // SQL text as written.
            propClsProperties += ", I." + field;
            propClsPropertieGroups += ", I." + field;
            aliasMap.put(field, "I." + field);
          }
        }
      }

      // When grouping by a category prefix, composeSql receives the prefix expression for
      // PROD_CAT_ID instead of the plain column.
      if (nodeLevel > 0) {
        aliasMap.put("PROD_CAT_ID",
            "$SUBSTR$(I.PROD_CAT_ID, 1, " + nodeLevel + ")");
      }

      // maxRows is taken out of options here and put back only just before the final composeSql
      // call. The caller's map holds it again only if execution reaches that point.
      Integer maxRecordCount = (Integer) ((HashMap<String, Object>) options)
          .get("maxRows");
      ((HashMap<String, Object>) options).remove("maxRows");

      String sumFields = "";
      String sumGroups = "";

      // Chooses the product-side columns. PRODUCT, PROD_CLS, PROD_SPEC and PROD_COLOR also append
      // the configured PROD_CLS fields; PROD_CAT, PROD_CAT@n and BRAND group only by category or
      // brand. An unmatched key leaves both strings empty, so rows are grouped by the organisation
      // key alone.
      if (subFrameKey.equals("PRODUCT")) {
        // PROD_CODE falls back to the class code when the product row has no code.
        sumFields = "A.PROD_ID, "
            + "$IIF$(H.PROD_CODE IS NULL, I.PROD_CLS_CODE, H.PROD_CODE) "
            + "AS PROD_CODE, I.PROD_NAME, "
            + "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_CAT_ID, J.PROD_CAT_NAME, "
            + "I.SPEC_GRP_ID, H.COLOR_ID, H.SPEC_ID, H.EDITION, I.BRAND_ID" + propClsProperties;
        sumGroups = "A.PROD_ID, H.PROD_CODE, I.PROD_CLS_CODE, I.PROD_NAME," + "H.EDITION, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME, I.SPEC_GRP_ID, H.COLOR_ID, " + "H.SPEC_ID, I.BRAND_ID" + propClsPropertieGroups;
      } else if (subFrameKey.equals("PROD_CLS")) {
        sumFields = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME" + propClsProperties;
        sumGroups = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME" + propClsPropertieGroups;
      } else if (subFrameKey.equals("PROD_SPEC")) {
        sumFields = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME, H.SPEC_ID" + propClsProperties;
        sumGroups = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME, H.SPEC_ID" + propClsPropertieGroups;
      } else if (subFrameKey.equals("PROD_CAT")) {
        sumFields = "I.PROD_CAT_ID, J.PROD_CAT_NAME";
        sumGroups = sumFields;
      } else if (subFrameKey.startsWith(substrStart)) {
        // Rows are summed per category prefix of nodeLevel. J is joined on the same prefix in the
        // outer query, so PROD_CAT_NAME is the name of the prefix category.
        sumFields = "$SUBSTR$(I.PROD_CAT_ID, 1, " + nodeLevel + ") "
            + "AS PROD_CAT_ID_" + nodeLevel + ", J.PROD_CAT_NAME";
        sumGroups = "$SUBSTR$(I.PROD_CAT_ID, 1, " + nodeLevel + "), J.PROD_CAT_NAME";
      } else if (subFrameKey.equals("BRAND")) {
        sumFields = "I.BRAND_ID";
        sumGroups = sumFields;
      } else if (subFrameKey.equals("PROD_COLOR")) {
        sumFields = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME, H.COLOR_ID" + propClsProperties;
        sumGroups = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, "
            + "J.PROD_CAT_NAME, H.COLOR_ID" + propClsPropertieGroups;
      }

      String rtFields = "";
      String rtGroups = "";

      // Chooses the organisation columns: warehouse with its owner company, owner company only, or
      // fiscal unit. Any other value leaves both strings empty.
      if (mainFrameKey.equals("WAREHOUSE")) {
        rtFields = "A.COMPANY_ID, " + "G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME, "
            + "A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME";
        rtGroups = "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME, "
            + "A.WAREH_ID, F.UNIT_NUM, E.UNIT_NAME";
      } else if (mainFrameKey.equals("WAREH_OWNER")) {
        rtFields = "A.COMPANY_ID, " + "G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME";
        rtGroups = "A.COMPANY_ID, " + "G.UNIT_CODE, " + "G.UNIT_NAME";
      } else if (mainFrameKey.equals("FISCAL_UNIT")) {
        rtFields = "A.FSCL_UNIT_ID, " + "K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME";
        rtGroups = "A.FSCL_UNIT_ID, " + "K.UNIT_CODE, " + "K.UNIT_NAME";
      }

      // The two group lists are joined with a comma only when both are non-empty. For example,
      // WAREH_OWNER with BRAND gives "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME, I.BRAND_ID".
      String groupStr = rtGroups;
      if (sumGroups.length() > 0) {
        groupStr = groupStr + (groupStr.length() == 0 ? "" : ", ") + sumGroups;
      }

      // 外层汇总SQL语句
      String sqlBefore = "SELECT " + rtFields + (rtFields.length() == 0 ? ""
          : ", ") + sumFields + (sumFields.length() == 0 ? "" : ", ") + "SUM(A.RT_QTY) AS RT_QTY, "
          + "$ROUND$(SUM(A.RT_VAL)," + 2 + ") AS RT_VAL,"
          + "SUM(A.AC_RT_QTY) AS AC_RT_QTY, "
          + "$ROUND$(SUM(A.AC_RT_VAL)," + 2 + ") AS AC_RT_VAL,"
          + "SUM(A.MKT_STK) AS MKT_STK, $ROUND$(SUM(A.MKT_COST)," + 4
          + ") AS MKT_COST " + "FROM ((((((((( ";

      // 辅助VariantHolder类型变量
      VariantHolder<RecordSet> holder = new VariantHolder<RecordSet>();
      holder.value = new RecordSet();

      // 日期范围及有效、未作废条件
      SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
      // The first two branches use BASE_DATE to TO_DATE and fill only the AC_RT pair; the
      // expression is rebuilt below with FROM_DATE for the RT pair. Only effective ('T') and
      // not-cancelled ('F') stock bills count, and the dates are embedded as yyyyMMdd literals.
      String dateExpr = "A.FSCL_DATE BETWEEN $STRTODATE$('" + fmt.format(baseRT) + "') AND $STRTODATE$('"
          + fmt.format(toRT) + "') " + "AND A.EFFECTIVE = '"
          + "T" + "' " + "AND A.CANCELLED = '"
          + "F" + "' ";

      // 生成基础数据SQL语句
      String dbSQL = " SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID, SUM(-C.QTY) AS AC_RT_QTY, SUM(-C.VAL) "
          + "AS AC_RT_VAL," + "0 AS RT_QTY, 0 AS RT_VAL, "
          + "0 AS MKT_STK, 0 AS MKT_COST " + "FROM ((((((((((";

      // 基准日期至结束日期的入库(入账方式RTRT)
      ProvideHelper.composeSql(namedSql, dbSQL
          + "STB A INNER JOIN GRN B ON(A.UNIT_ID = B.UNIT_ID "
          + "AND A.STB_NUM = B.GRN_NUM)) LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID))" + "INNER JOIN STB_DTL C ON "
          + "(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))"
          + "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
          + "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_OWNER F ON (E1.WAREH_ID = F.UNIT_ID "
          + "AND E1.OWNER_ID = F.OWNER_ID)) " + "INNER JOIN SYS_UNIT G ON "
          + "(F.OWNER_ID = G.UNIT_ID)) " + "INNER JOIN PRODUCT H ON "
          + "(C.PROD_ID = H.PROD_ID)) " + "INNER JOIN PROD_CLS I ON ("
          + "H.PROD_CLS_ID = I.PROD_CLS_ID)) "
          + "LEFT OUTER JOIN PROD_CAT J ON ("
          + "I.PROD_CAT_ID = J.PROD_CAT_ID)) ", dateExpr
          + " AND B.FSCL_RCV_MODE = '" + "RTRT"
          + "'", " G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID ", "", null, params, aliasMap);

      // Each branch emits company, fiscal unit, warehouse, product and class, fills its own pair
      // of sums and puts zeros in the others, so the outer SUM merges branches that fall in the
      // same group. Receipts (GRN with RTRT) are summed as negative quantities and deliveries (GDN
      // with RETL) as positive ones. For example, receiving 10 and delivering 4 in the range gives
      // -10 + 4 = -6.
      sqlBefore += namedSql.getSql() + " UNION ALL ";

      // 基准日期至结束日期的出库(出账方式RETL)
      ProvideHelper.composeSql(namedSql, " SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID, SUM(C.QTY) AS AC_RT_QTY, SUM(C.VAL) "
          + "AS AC_RT_VAL," + "0 AS RT_QTY, 0 AS RT_VAL, "
          + "0 AS MKT_STK, 0 AS MKT_COST " + "FROM(((((((((("
          + "STB A INNER JOIN GDN B ON(A.UNIT_ID = B.UNIT_ID "
          + "AND A.STB_NUM = B.GDN_NUM)) LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID))" + "INNER JOIN STB_DTL C ON "
          + "(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))"
          + "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
          + "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_OWNER F ON (E1.WAREH_ID = F.UNIT_ID "
          + "AND E1.OWNER_ID = F.OWNER_ID)) " + "INNER JOIN SYS_UNIT G ON "
          + "(F.OWNER_ID = G.UNIT_ID)) " + "INNER JOIN PRODUCT H ON "
          + "(C.PROD_ID = H.PROD_ID)) " + "INNER JOIN PROD_CLS I ON ("
          + "H.PROD_CLS_ID = I.PROD_CLS_ID)) "
          + "LEFT OUTER JOIN PROD_CAT J ON ("
          + "I.PROD_CAT_ID = J.PROD_CAT_ID)) ", dateExpr
          + " AND B.FSCL_DELIV_MODE = '" + "RETL"
          + "'", " G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID ", "", null, params, aliasMap);

      // The base-date pair ends here without a trailing UNION ALL; that is appended after dateExpr
      // is rebuilt for the second range.
      sqlBefore += namedSql.getSql();

      // 起始日期至结束日期及有效、未作废条件
      dateExpr = "A.FSCL_DATE BETWEEN $STRTODATE$('" + fmt.format(fromRT) + "') AND $STRTODATE$('" + fmt.format(toRT)
          + "') " + "AND A.EFFECTIVE = '" + "T" + "' " + "AND A.CANCELLED = '"
          + "F" + "' ";

      sqlBefore = sqlBefore + " UNION ALL ";

      // 起始日期至结束日期的入库(入账方式RTRT)
      ProvideHelper.composeSql(namedSql, " SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID, 0 AS AC_RT_QTY, 0 AS AC_RT_VAL, "
          + "SUM(-C.QTY) AS RT_QTY, SUM(-C.VAL) AS RT_VAL, "
          + "0 AS MKT_STK, 0 AS MKT_COST " + "FROM(((((((((("
          + "STB A INNER JOIN GRN B ON(A.UNIT_ID = B.UNIT_ID "
          + "AND A.STB_NUM = B.GRN_NUM)) LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) INNER JOIN STB_DTL C ON "
          + "(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) "
          + "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
          + "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_OWNER F ON (E1.WAREH_ID = F.UNIT_ID "
          + "AND E1.OWNER_ID = F.OWNER_ID)) INNER JOIN SYS_UNIT G ON "
          + "(F.OWNER_ID = G.UNIT_ID)) INNER JOIN PRODUCT H ON "
          + "(C.PROD_ID = H.PROD_ID)) INNER JOIN PROD_CLS I ON "
          + "(H.PROD_CLS_ID = I.PROD_CLS_ID)) " + "LEFT OUTER JOIN PROD_CAT J ON ("
          + "I.PROD_CAT_ID = J.PROD_CAT_ID)) ", dateExpr + " AND B.FSCL_RCV_MODE = '" + "RTRT"
          + "'", " G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID ", "", null, params, aliasMap);

      sqlBefore += namedSql.getSql() + " UNION ALL ";

      // 起始日期至结束日期的出库(出账方式RETL)
      ProvideHelper.composeSql(namedSql, " SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
          + "H.PROD_CLS_ID, 0 AS AC_RT_QTY, 0 AS AC_RT_VAL, "
          + "SUM(C.QTY) AS RT_QTY, SUM(C.VAL) AS RT_VAL, "
          + "0 AS MKT_STK, 0 AS MKT_COST " + "FROM(((((((((("
          + "STB A INNER JOIN GDN B ON(A.UNIT_ID = B.UNIT_ID "
          + "AND A.STB_NUM = B.GDN_NUM)) LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) INNER JOIN STB_DTL C ON "
          + "(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) "
          + "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
          + "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_OWNER F ON (E1.WAREH_ID = F.UNIT_ID "
          + "AND E1.OWNER_ID = F.OWNER_ID)) INNER JOIN SYS_UNIT G ON "
          + "(F.OWNER_ID = G.UNIT_ID)) INNER JOIN PRODUCT H ON "
          + "(C.PROD_ID = H.PROD_ID)) INNER JOIN PROD_CLS I ON "
          + "(H.PROD_CLS_ID = I.PROD_CLS_ID)) " + "LEFT OUTER JOIN PROD_CAT J ON ("
          + "I.PROD_CAT_ID = J.PROD_CAT_ID)) ", dateExpr + " AND B.FSCL_DELIV_MODE = '" + "RETL"
          + "'", " G.UNIT_ID, A.WAREH_ID, A.FSCL_UNIT_ID, C.PROD_ID, " + "H.PROD_CLS_ID ", "", null, params, aliasMap);

      // The fifth branch reports current stock. It reads WAREH_STK rows of units classified 'WH'
      // whose on-hand, held and in-transit quantities sum to non-zero. MKT_COST multiplies that
      // stock by the STK_COST unit cost for the fiscal unit, cost group and class, or by 0 when no
      // cost row exists; 12 units at 3.5 give 42. This branch has no date range, WHERE or GROUP BY
      // of its own.
      sqlBefore += namedSql.getSql() + " UNION ALL ";

      // 当前库存及成本SQL语句
      ProvideHelper.composeSql(namedSql,

          " SELECT G.UNIT_ID AS COMPANY_ID,  A.FSCL_UNIT_ID, " + "A.WAREH_ID, A.PROD_ID, H.PROD_CLS_ID, "
              + "0 AS AC_RT_QTY, 0 AS AC_RT_VAL, 0 AS RT_QTY, 0 AS RT_VAL, " + "A.MKT_STK, "
              + "A.MKT_STK * $IIF$(B.UNIT_COST IS NULL, 0, B.UNIT_COST) AS MKT_COST FROM ((((((((("
              + "(SELECT C.OWNER_ID AS UNIT_ID, A.WAREH_ID, A.PROD_ID, "
              + "(A.STK_ON_HAND + A.QTY_HLDN + A.QTY_IN_TRAN) AS MKT_STK, B.PROD_CLS_ID, "
              + "E.FSCL_UNIT_ID, E.COST_GRP_ID  FROM ((((WAREH_STK A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = "
              + "B.PROD_ID)) LEFT OUTER JOIN WAREH E ON (A.WAREH_ID = E.WAREH_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (E.WAREH_ID = C.UNIT_ID AND E.OWNER_ID = C.OWNER_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_CLSF D ON ("
              + "C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.UNIT_ID )) "
              + "WHERE D.UNIT_TYPE = 'WH' AND (A.STK_ON_HAND + A.QTY_HLDN" + " + A.QTY_IN_TRAN <> 0)) "
              + "A LEFT OUTER JOIN STK_COST B ON (A.FSCL_UNIT_ID = B.UNIT_ID AND A.COST_GRP_ID = B.COST_GRP_ID "
              + "AND A.PROD_CLS_ID = B.PROD_CLS_ID))"
              + "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID))"
              + "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) "
              + "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
              + "INNER JOIN SYS_UNIT_OWNER F ON "
              + "(E1.WAREH_ID = F.UNIT_ID AND E1.OWNER_ID = F.OWNER_ID)) "
              + "INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) "
              + "INNER JOIN PRODUCT H ON " + "(A.PROD_ID = H.PROD_ID)) " + "INNER JOIN PROD_CLS I ON ("
              + "H.PROD_CLS_ID = I.PROD_CLS_ID)) " + "LEFT OUTER JOIN PROD_CAT J ON (" + "I.PROD_CAT_ID = J.PROD_CAT_ID)) ", "", "", "", null, params, aliasMap);

      // sqlBefore now holds the outer SELECT and the five branches. The derived table is closed
      // and named A below, so the outer query's A columns are the branch output columns.
      sqlBefore += namedSql.getSql();

      // The nine parentheses opened after FROM in the outer SELECT are closed by ") A" and the
      // eight LEFT OUTER JOINs, so a new join needs a parenthesis in both places. The joins are
      // LEFT, which keeps branch rows whose lookup row is missing. The category join uses the
      // nodeLevel prefix when one is set, so level 2 matches J on the first two positions of
      // I.PROD_CAT_ID.
      String mainTable = sqlBefore + " ) A "
          + "LEFT OUTER JOIN WAREH E1 ON " + "(A.WAREH_ID = E1.WAREH_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON "
          + "(E1.WAREH_ID = F.UNIT_ID AND E1.OWNER_ID = F.OWNER_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT G ON " + "(A.COMPANY_ID = G.UNIT_ID)) "
          + "LEFT OUTER JOIN PRODUCT H ON " + "(A.PROD_ID = H.PROD_ID)) "
          + "LEFT OUTER JOIN PROD_CLS I ON ("
          + "A.PROD_CLS_ID = I.PROD_CLS_ID)) "
          + "LEFT OUTER JOIN PROD_CAT J ON ("
          + (nodeLevel > 0
              ? "$SUBSTR$(I.PROD_CAT_ID, 1, " + nodeLevel + ")"
              : "I.PROD_CAT_ID")
          + " = J.PROD_CAT_ID)) " + "LEFT OUTER JOIN SYS_UNIT K ON (" + "A.FSCL_UNIT_ID = K.UNIT_ID)) ";

      // bCondition部分
      StringBuffer bCondition = new StringBuffer();
      // The condition starts with the always-false "1 = 2" so each permitted scope can be appended
      // with OR. With no scope added, this first group matches nothing.
      bCondition.append("(((1 = 2");
      // && binds tighter than ||, so this reads: bit 1 set, or bit 2 set with a restricted
      // warehouse list.
      if ((limiter & 1) != 0
          || (limiter & 2) != 0
              && !allWarehouse.value) {
        bCondition.append(" OR A.COMPANY_ID = " + currentUnitID);
      }

      bCondition.append(")");

      // For a restricted user, company rows are further narrowed to the allowed warehouse ids,
      // written as numeric literals.
      if (!allWarehouse.value) {
        BigDecimal[] allowWarehouses = warehouses.value;

        if (bCondition.length() > 0) {
          bCondition.append(" AND ");
        }
        bCondition.append("(A.WAREH_ID IN (");
        for (int i = 0; i < allowWarehouses.length; ++i) {
          if (i > 0) {
            bCondition.append(",");
          }
          bCondition.append(allowWarehouses[i]);
        }
        bCondition.append("))");
      }
      bCondition.append(")");

      // Bit 2 also admits warehouses placed under an allowed unit in a unit hierarchy. Z1 is the
      // warehouse's hierarchy row, and Z2 is another row of the same hierarchy whose path,
      // followed by its own id and '|', prefixes Z1's path. For a restricted user, Z2 must be an
      // allowed unit that is the current unit or lies under it; otherwise Z2 must be the current
      // unit.
      if ((limiter & 2) != 0) {
        bCondition.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL "
            + "Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = "
            + "Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
        if (!allWarehouse.value) {
          BigDecimal[] allowedSet = warehouses.value;

          bCondition.append("Z2.UNIT_ID IN (");
          for (int i = 0; i < allowedSet.length; ++i) {
            if (i > 0) {
              bCondition.append(",");
            }

            bCondition.append(allowedSet[i]);
          }
          bCondition.append(") AND ($POS$(Z2.HIERARCHY, '|" + currentUnitID
              + '|' + "') > 0 OR Z2.UNIT_ID = " + currentUnitID + ")");

        } else {
          bCondition.append("Z2.UNIT_ID = " + currentUnitID);
        }
        bCondition.append(" AND Z1.HIERARCHY LIKE Z2."
            + "HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
      }

      // Example with limiter 2, current unit 5 and allowed warehouses 7 and 9: "(((1 = 2 OR
      // A.COMPANY_ID = 5) AND (A.WAREH_ID IN (7,9))) OR EXISTS(... Z2.UNIT_ID IN (7,9) ...))".
      // With limiter 0 and all warehouses allowed, the text is "(((1 = 2)))", so no rows are
      // returned.
      bCondition.append(")");

      // 提取用户关联品牌
      VariantHolder<String[]> brands = new VariantHolder<String[]>();

      // The brand lookup receives the same allWarehouse holder. The brand rule below is applied
      // only when that holder reads false after this call.
      if (!WaiterFactory.getWaiter(UserBrandHome.class)
          .listValidated(null, allWarehouse, (VariantHolder) brands, error)) {
        throw new Exception(error.value);
      }

      if (!allWarehouse.value) {
        String[] brand = brands.value;

        // Products with no brand always pass; otherwise the brand must be in the user's list. An
        // empty list leaves only brand-less products.
        if (brand.length > 0) {
          bCondition.append(" AND (I.BRAND_ID IS NULL");

          bCondition.append(" OR I.BRAND_ID IN (");
          for (int i = 0; i < brand.length; ++i) {
            if (i > 0) {
              bCondition.append(",");
            }

            // Single quotes are doubled, so a brand A'B becomes the literal 'A''B'.
            bCondition.append("'" + brand[i].replace("'", "''") + "'");
          }
          bCondition.append("))");

        } else {
          bCondition.append(" AND (I.BRAND_ID IS NULL)");
        }
      }
      // 恢复上层函数的maxRecordCount参数值
      ((HashMap<String, Object>) options).put("maxRows", maxRecordCount);

      // The outer statement takes the permission text as its condition and groupStr as its
      // grouping. It receives the caller's options, including the restored maxRows, instead of
      // params.
      ProvideHelper.composeSql(namedSql, mainTable, bCondition.toString(), groupStr, "", null, options, aliasMap);

      // The query rows are copied into the caller's RecordSet.
      RecordSetHelper.loadFromResultSet(namedSql.executeQuery(),
          recordSet);

      // ****************************关闭资源****************************

      namedSql.close();

      return true;
    } catch (Exception e) {
      // Any exception, including the permission and level checks thrown above, is passed to
      // ExceptionFormat.format with the error holder, and the method reports failure.
      ExceptionFormat.format(e, error);
      return false;
    }
  }

}
