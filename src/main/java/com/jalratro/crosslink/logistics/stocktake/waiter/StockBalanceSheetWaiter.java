/*
 * Builds and runs a summary of stock adjustments. For a fiscal-date range it totals quantity,
 * value and cost of receipts whose FSCL_RCV_MODE is ADJS (as plus) and of deliveries whose
 * FSCL_DELIV_MODE is ADJS (as minus). It then regroups those totals by a chosen warehouse level
 * and product level. The inner totals, keyed by unit, fiscal unit, warehouse and product, come
 * from two composeSql calls on one NamedStatement joined with UNION ALL. An outer query rejoins
 * the name tables, applies an access filter built from accessFlags, permitted units and validated
 * brands, and loads the rows into the caller's RecordSet. Any failure is reported through the
 * exception holder with a false result.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StockBalanceSheetHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class StockBalanceSheetWaiter implements StockBalanceSheetHome {
  /**
   * queryConditionSet must hold FROM_DATE and TO_DATE, and may hold SRC_DOC_TYPE.
   * sortInstructionSet must hold the WAREHOUSE and PRODUCT grouping keys, and data.value must
   * already be a RecordSet to fill. A missing date or grouping key raises a NullPointerException,
   * which the catch turns into a false result.
   */
  public boolean list(int accessFlags,
                      Object sortInstructionSet,
                      Object queryConditionSet,
                      Object optionsSet,
                      VariantHolder<Object> data,
                      VariantHolder<String> exception) throws RemoteException {
    try {
      NamedStatement ns;
      HashMap options = (HashMap)optionsSet;
      HashMap ownerInfoMap = new HashMap();
      // Only bound and filter are copied from the options. This map goes to the two inner
      // composeSql calls, while the final call gets null in that place.
      ownerInfoMap.put("bound", options.get("bound"));
      ownerInfoMap.put("filter", options.get("filter"));

      ns = new NamedStatement(TxUnit.getConnection());//获取连接

      RecordSet resultRec = (RecordSet)data.value;
      Date fromDate = (Date)((HashMap)queryConditionSet).get("FROM_DATE");
      Date toDate = (Date)((HashMap)queryConditionSet).get("TO_DATE");
      String srcDocType = (String)((HashMap)queryConditionSet).get("SRC_DOC_TYPE");
      String warehouseGroup = (String)((HashMap)sortInstructionSet).get("WAREHOUSE");
      String productGroup = (String)((HashMap)sortInstructionSet).get("PRODUCT");
      // A value of -1 means no truncation. A PRODUCT value of 'PROD_CAT@3' gives 3, so category
      // ids are cut to their first three characters. 'PROD_CAT@0' or a negative suffix falls back
      // to plain PROD_CAT, and a non-numeric suffix throws and ends in a false result.
      int prodCatSuffix = -1;
      if(productGroup.startsWith("PROD_CAT@"))
      {
        prodCatSuffix = Integer.parseInt(productGroup.substring("PROD_CAT".length() + 1));
        if(prodCatSuffix <= 0)
          productGroup = "PROD_CAT";
      }

      // Pairs each result field name with the column expression behind it; the same map is handed
      // to all three composeSql calls.
      HashMap resolveMap = new HashMap();
      resolveMap.put("COMPANY_ID", "A.UNIT_ID");
      resolveMap.put("COMPANY_CODE", "B.UNIT_CODE");
      resolveMap.put("COMPANY_NAME", "B.UNIT_NAME");
      resolveMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
      resolveMap.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
      resolveMap.put("FSCL_UNIT_NAME", "K.UNIT_NAME");
      resolveMap.put("WAREH_NUM", "D.UNIT_NUM");
      resolveMap.put("WAREH_NAME", "C.UNIT_NAME");

      resolveMap.put("PROD_CODE", "E.PROD_CODE");
      resolveMap.put("BRAND_ID", "F.BRAND_ID");
      resolveMap.put("GENDER", "F.GENDER");
      resolveMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
      resolveMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
      resolveMap.put("EDITION", "E.EDITION");
      resolveMap.put("COLOR_ID", "E.COLOR_ID");
      resolveMap.put("SPEC_ID", "E.SPEC_ID");
      // With truncation active, PROD_CAT_ID resolves to the prefix expression so that it matches
      // the grouped column.
      if(prodCatSuffix > 0)
        resolveMap.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSuffix + ")");

      // maxRows is taken out of the caller's options here and put back just before the final query
      // is composed.
      Integer maxRecords = (Integer)((HashMap)optionsSet).get("maxRows");
      ((HashMap)optionsSet).remove("maxRows");

      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

      // ql_prod_group feeds GROUP BY and ql_select_group feeds the SELECT list, and every branch
      // keeps them equal. An unrecognized PRODUCT value leaves both empty, so the totals are split
      // by warehouse columns only.
      String ql_prod_group = "";
      String ql_select_group = "";
      if (productGroup.equals("PRODUCT")) {
        ql_prod_group =
            " A.PROD_ID, E.PROD_CODE, F.PROD_NAME, F.PROD_CLS_ID, " +
            "F.PROD_CLS_CODE, F.PROD_CAT_ID, G.PROD_CAT_NAME, F.BRAND_ID, " +
            "E.COLOR_ID, E.EDITION, E.SPEC_ID ";
        ql_select_group = ql_prod_group;
      }
      else if (productGroup.equals("PROD_CLS")) {
        ql_select_group =
            "F.PROD_NAME,F.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_CAT_ID, " +
            "G.PROD_CAT_NAME, F.BRAND_ID";
        ql_prod_group = ql_select_group;
      }
      else if (productGroup.equals("PROD_CAT")) {
        ql_prod_group =
            "F.PROD_CAT_ID, G.PROD_CAT_NAME";
        ql_select_group = ql_prod_group;
      }
      else if (productGroup.startsWith("PROD_CAT@")) {
        ql_prod_group =
            "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSuffix + "), G.PROD_CAT_NAME";
        ql_select_group = ql_prod_group;
      }
      else if (productGroup.equals("PROD_COLOR")) {
        ql_select_group =
            "F.PROD_NAME, F.PROD_CLS_ID, " +
            "F.PROD_CLS_CODE, F.PROD_CAT_ID, G.PROD_CAT_NAME, F.BRAND_ID, " +
            "E.COLOR_ID ";
        ql_prod_group = ql_select_group;
      }
      else if (productGroup.equals("PROD_SPEC")) {
        ql_select_group =
            "F.PROD_NAME, F.PROD_CLS_ID, " +
            "F.PROD_CLS_CODE, F.PROD_CAT_ID, G.PROD_CAT_NAME, F.BRAND_ID, " +
            "E.SPEC_ID ";
        ql_prod_group = ql_select_group;
      }
      else if (productGroup.equals("BRAND")) {
        ql_prod_group =
            "F.BRAND_ID";
        ql_select_group = ql_prod_group;
      }

      // The prefix carries AS aliases for the SELECT list, while the suffix repeats the bare
      // expressions for GROUP BY. An unrecognized WAREHOUSE value leaves both empty.
      String warehouseSqlPrefix = "";
      String warehouseSqlSuffix = "";
      if (warehouseGroup.equals("WAREHOUSE")) {
        warehouseSqlPrefix =
        "A.UNIT_ID AS COMPANY_ID, B.UNIT_CODE AS COMPANY_CODE, B.UNIT_NAME AS COMPANY_NAME, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME";
        warehouseSqlSuffix =
        "A.UNIT_ID , B.UNIT_CODE, B.UNIT_NAME, A.WAREH_ID, D.UNIT_NUM, C.UNIT_NAME";
      }
      else if (warehouseGroup.equals("WAREH_OWNER")) {
        warehouseSqlPrefix =
        "A.UNIT_ID AS COMPANY_ID, B.UNIT_CODE AS COMPANY_CODE, B.UNIT_NAME AS COMPANY_NAME";
        warehouseSqlSuffix =
        "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME";
      }
      else if (warehouseGroup.equals("FISCAL_UNIT")) {
        warehouseSqlPrefix =
        "A.FSCL_UNIT_ID, K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME";
        warehouseSqlSuffix =
        "A.FSCL_UNIT_ID, K.UNIT_CODE, K.UNIT_NAME";
      }

      //出入汇总
      ProvideHelper.composeSql(ns,
                 "SELECT A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.PROD_ID, " +
                 "SUM(J.QTY) AS SUB_PL_QTY, " +
                 "SUM(J.VAL) AS SUB_PL_VAL, " +
                 "SUM(J.COST) AS SUB_PL_COST " +
                 "FROM (((((((((STB A " +
                 "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                 "INNER JOIN GRN I ON (A.UNIT_ID = I.UNIT_ID AND A.STB_NUM = I.GRN_NUM)) " +
                 "INNER JOIN STB_DTL J ON (A.UNIT_ID = J.UNIT_ID AND A.STB_NUM = J.STB_NUM)) " +
                 "INNER JOIN PRODUCT E ON (J.PROD_ID = E.PROD_ID)) " +
                 "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                 "LEFT OUTER JOIN PROD_CAT G ON (F.PROD_CAT_ID = G.PROD_CAT_ID)) " +
                 "LEFT OUTER JOIN WAREH H ON (A.WAREH_ID = H.WAREH_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (H.WAREH_ID = D.UNIT_ID AND H.OWNER_ID = D.OWNER_ID)) ",
                 "A.FSCL_DATE BETWEEN $STRTODATE$('" + sdf.format(fromDate) + "') AND $STRTODATE$('" +
                 sdf.format(toDate) + "') " +
                 "AND A.EFFECTIVE = '" + "T" + "' " +
                 "AND A.CANCELLED = '" + "F" + "' " +
                 "AND I.FSCL_RCV_MODE ='" + "ADJS" + "' " +
                 ((srcDocType != null && srcDocType.length() > 0) ? "AND A.SRC_DOC_TYPE = '" + srcDocType.replace("'", "''") + "'" : ""),
                 "A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.PROD_ID","",
                 null, ownerInfoMap, resolveMap);

      // The first subquery's SQL must be captured here, because the next composeSql call replaces
      // the statement held by ns. Receipt rows enter with positive sums and delivery rows, in the
      // second subquery, with negated sums. So a receipt of 5 and a delivery of 2 for the same key
      // total 3 in the outer query.
      String sql = ns.getSql() + " UNION ALL ";

      ProvideHelper.composeSql(ns,
                 "SELECT A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.PROD_ID, " +
                 "SUM(-J.QTY) AS SUB_PL_QTY, " +
                 "SUM(-J.VAL) AS SUB_PL_VAL, " +
                 "SUM(-J.COST) AS SUB_PL_COST " +
                 "FROM (((((((((STB A " +
                 "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                 "INNER JOIN GDN I ON (A.UNIT_ID = I.UNIT_ID AND A.STB_NUM = I.GDN_NUM)) " +
                 "INNER JOIN STB_DTL J ON (A.UNIT_ID = J.UNIT_ID AND A.STB_NUM = J.STB_NUM)) " +
                 "INNER JOIN PRODUCT E ON (J.PROD_ID = E.PROD_ID)) " +
                 "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                 "LEFT OUTER JOIN PROD_CAT G ON (F.PROD_CAT_ID = G.PROD_CAT_ID)) " +
                 "LEFT OUTER JOIN WAREH H ON (A.WAREH_ID = H.WAREH_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (H.WAREH_ID = D.UNIT_ID AND H.OWNER_ID = D.OWNER_ID)) ",
                 "A.FSCL_DATE BETWEEN $STRTODATE$('" + sdf.format(fromDate) + "') AND $STRTODATE$('" +
                 sdf.format(toDate) + "') " +
                 "AND A.EFFECTIVE = '" + "T" + "' " +
                 "AND A.CANCELLED = '" + "F" + "' " +
                 "AND I.FSCL_DELIV_MODE ='" + "ADJS" + "'" +
                 ((srcDocType != null && srcDocType.length() > 0) ? "AND A.SRC_DOC_TYPE = '" + srcDocType.replace("'", "''") + "'" : ""),
                 "A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.PROD_ID","",
                 null, ownerInfoMap, resolveMap);

      // The outer query names the union A and redoes the name joins, since the subqueries return
      // only ids. The PROD_CAT join uses the same prefix expression when truncation is on, so the
      // shortened id finds its category row.
      sql = "SELECT " + warehouseSqlPrefix +
            (warehouseSqlPrefix.length() == 0 ? "" : ", ") +
            ql_select_group + (ql_select_group.length() == 0 ? "" : ", ") +
            "SUM(A.SUB_PL_QTY) AS PL_QTY, SUM(A.SUB_PL_VAL) AS PL_VAL, SUM(A.SUB_PL_COST) AS PL_COST " +
            "FROM (((((((((" + sql + ns.getSql() + ") A " +
            "LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH H ON (A.WAREH_ID = H.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (H.WAREH_ID = D.UNIT_ID AND H.OWNER_ID = D.OWNER_ID)) " +
            "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) " +
            "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN PROD_CAT G ON (" + (prodCatSuffix > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSuffix + ")" : "F.PROD_CAT_ID") + " = G.PROD_CAT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) ";

      // Warehouse columns come first, then product columns. WAREH_OWNER with BRAND gives
      // 'A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, F.BRAND_ID', while two unrecognized keys leave no
      // grouping columns at all.
      String groupSql = warehouseSqlSuffix;
      if(ql_prod_group.length() > 0)
        groupSql += (groupSql.length() == 0 ? "" : ", ") + ql_prod_group;

      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      VariantHolder allUnitsPermitted = new VariantHolder();
      VariantHolder permittedUnits = new VariantHolder();

      // After this call the code reads allUnitsPermitted as a Boolean and permittedUnits as a
      // BigDecimal array. A false return ends the method with the reported message.
      if(!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
          "STOCK_BALANCE_SHEET", allUnitsPermitted, permittedUnits, exception))
        throw new Exception(exception.value);

      StringBuffer ownerInfo = new StringBuffer();
      BigDecimal[] units;

      // The filter takes the shape (((1 = 2 OR own-unit tests) AND warehouse list) OR hierarchy
      // test). Starting with 1 = 2 keeps the OR chain valid when no flag is set, and makes that
      // group false. With flags 0x1 and 0x8 and owner 10, the inner group reads '(((1 = 2 OR
      // A.UNIT_ID = 10 OR (A.FSCL_UNIT_ID = 10))'.
      ownerInfo.append("(((1 = 2");

      // Bit 0x1 matches rows of the session unit. Bit 0x4 matches warehouses linked to the session
      // unit through WAREH_MTR. Bit 0x8 matches rows whose fiscal unit is the session unit.
      if((accessFlags & 0x1) != 0)
        ownerInfo.append(" OR A.UNIT_ID = " + ownerId);
      if((accessFlags & 0x4) != 0)
        ownerInfo.append(" OR EXISTS (SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " + ownerId + ")");
      if((accessFlags & 0x8) != 0)
        ownerInfo.append(" OR (A.FSCL_UNIT_ID = " + ownerId + ")");

      ownerInfo.append(")");

      // Unless all units are permitted, the own-unit group is further limited to the permitted
      // warehouse ids.
      if(!((Boolean)allUnitsPermitted.value).booleanValue())
      {
        units = (BigDecimal[])permittedUnits.value;

        ownerInfo.append(" AND (A.WAREH_ID IN (");
        for(int i = 0; i < units.length; i ++)
        {
          if(i > 0)
            ownerInfo.append(",");

          ownerInfo.append("" + units[i]);
        }
        ownerInfo.append("))");
      }

      ownerInfo.append(")");

      // Bit 0x2 adds rows whose warehouse sits below a qualifying unit in a shared hierarchy. Z1
      // is the warehouse's entry and Z2 the ancestor's. They match when Z1's HIERARCHY starts with
      // Z2's HIERARCHY followed by Z2's id and '|'.
      if((accessFlags & 0x2) != 0)
      {
        ownerInfo.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE " +
                         "Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND " +
                         "Z1.UNIT_ID = A.WAREH_ID AND ");

        // With restricted access, the ancestor must be a permitted unit that either is the session
        // unit or has it in its HIERARCHY path. Otherwise the ancestor must be the session unit
        // itself.
        if(!((Boolean)allUnitsPermitted.value).booleanValue())
        {
          units = (BigDecimal[])permittedUnits.value;

          ownerInfo.append("Z2.UNIT_ID IN (");

          for(int i = 0; i < units.length; i ++)
          {
            if(i > 0)
              ownerInfo.append(",");

            ownerInfo.append("" + units[i]);
          }

          ownerInfo.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerId + '|' + "') > 0 OR Z2.UNIT_ID = " + ownerId +
                           ")");
        }
        else
          ownerInfo.append("Z2.UNIT_ID = " + ownerId);

        ownerInfo.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
      }

      ownerInfo.append(")");

      // The same allUnitsPermitted holder is passed to listValidated, so the test below reads its
      // value after that call returns.
      VariantHolder validatedBrands = new VariantHolder();

      if(!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, allUnitsPermitted, validatedBrands,
          exception))
        throw new Exception(exception.value);

      // Restricted users see rows with no brand plus the validated brands, and an empty brand list
      // leaves only brandless rows. Brand codes have their quotes doubled before being quoted.
      if(!((Boolean)allUnitsPermitted.value).booleanValue())
      {
        String[] brands = (String[])validatedBrands.value;

        if(brands.length > 0)
        {
          ownerInfo.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");

          for(int i = 0; i < brands.length; i ++)
          {
            if(i > 0)
              ownerInfo.append(",");

            ownerInfo.append("'" + brands[i].replace("'", "''") + "'");
          }

          ownerInfo.append("))");
        }
        else
          ownerInfo.append(" AND (F.BRAND_ID IS NULL)");
      }

      ((HashMap)optionsSet).put("maxRows", maxRecords);
      // The final composeSql call receives the access filter as the condition and groupSql as the
      // grouping, and the result set is loaded into the caller's RecordSet.
      ProvideHelper.composeSql(ns, sql, ownerInfo.toString(), groupSql,
          "", null, null, resolveMap);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), resultRec);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, exception);
      return false;
    }
  }
}
