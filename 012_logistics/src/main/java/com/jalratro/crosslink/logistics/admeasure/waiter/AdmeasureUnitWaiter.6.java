package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {
  private static final ResourceBundle messageBundle = ResourceBundle
      .getBundle(AdmeasureUnitWaiter.class.getPackage().getName() + ".Res");

  public boolean listJobStock(BigDecimal warehId, // warehouse the stock is listed for
      Object[][] orders, // array of object[orderType, orderNum, ...]
      Object options, // properties
      Object queryParams, VariantHolder<Object> resultSets,
      VariantHolder<String> errMsg) {
    ResultSet resultSet;
    NamedStatement statement = null;

    HashMap fields = new HashMap();

    try {
      boolean fullSpec = false;
      if (options != null) {
        Boolean value = (Boolean) ((HashMap) options).get("FULL_SPEC");
        if (value != null) {
          fullSpec = value.booleanValue();
        }
      }

      RecordSet prodOProductSet = ((RecordSet[]) resultSets.value)[0];
      RecordSet productClassProductSet = ((RecordSet[]) resultSets.value)[1];

      BigDecimal ownerId = (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID");

      statement = new NamedStatement(TxUnit.getConnection());

      String sloNums = "";
      String iboNums = "";
      for (int i = 0; i < orders.length; i++) {
        // order numbers are embedded as SQL literals, so quotes are doubled
        String orderNum = (String) orders[i][1];
        if (orderNum != null) {
          orderNum = orderNum.replace("'", "''");
        }
        if (((String) orders[i][0]).equals("SLO")) {
          sloNums += ((sloNums.length() > 0) ? ",'" : "'");
          sloNums += (orderNum + "'");
        } else if (((String) orders[i][0])
            .equals("IBO")) {
          iboNums += ((iboNums.length() > 0) ? ",'" : "'");
          iboNums += (orderNum + "'");
        }
      }

      if (sloNums.length() > 0) {
        sloNums = "(" + sloNums + ") ";
      }
      if (iboNums.length() > 0) {
        iboNums = "(" + iboNums + ") ";
      }

      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);

      String rule = sysParameterHome
          .getValue("STOCK_HOLDING_RULE_WHEN_ADMEASURE");
      String prodFrozenQtyQuery = "";
      String productClassFrozenQtyQuery = "";
      if ((rule.length() > 0) && (rule.length() > 0)) {
        String frozenQtyQueryExpressions[] = buildFrozenQtyQueries(statement,
            rule, ownerId, new String[] { sloNums, iboNums });
        prodFrozenQtyQuery = frozenQtyQueryExpressions[0];
        productClassFrozenQtyQuery = frozenQtyQueryExpressions[1];
      }

      String sql;

      if (prodOProductSet != null) {
        fields.clear();
        fields.put("PROD_ID", "A.PROD_ID");
        fields.put("PROD_CODE", "B.PROD_CODE");
        fields.put("PROD_CLS_ID", "B.PROD_CLS_ID");
        fields.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
        fields.put("SEASON", "C.SEASON");
        fields.put("MKT_GRD", "C.MKT_GRD");
        fields.put("PROD_CAT_ID", "C.PROD_CAT_ID");
        fields.put("PROD_NAME", "C.PROD_NAME");
        fields.put("QTY_DIGIT", "C.QTY_DIGIT");
        fields.put("COLOR_ID", "B.COLOR_ID");
        fields.put("EDITION", "B.EDITION");
        fields.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
        fields.put("SPEC_ID", "B.SPEC_ID");
        fields.put("STK_ON_HAND", "D.STK_ON_HAND");
        fields.put("QTY_EXPD", "D.QTY_EXPD");
        fields.put("STK_IN_TRAN", "D.STK_IN_TRAN");
        fields.put("QTY_BKD", "D.QTY_BKD");
        fields.put("QTY_CMTD", "D.QTY_CMTD");
        fields
            .put("QTY_ACBL", "D.STK_ON_HAND - D.QTY_CMTD"
                + ((prodFrozenQtyQuery.length() == 0) ? ""
                    : " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)"));

        sql = //
            "SELECT " + //
                "A.PROD_ID, " + //
                "B.PROD_CODE, " + //
                "B.PROD_CLS_ID, " + //
                "C.PROD_CLS_CODE, " + //
                "C.PROD_NAME, " + //
                "C.QTY_DIGIT, " + //
                "B.COLOR_ID, " + //
                "B.EDITION, " + //
                "C.PROD_CAT_ID, " + //
                "N.PROD_CAT_NAME, " + //
                "C.SEASON, " + //
                "C.MKT_GRD, " + //
                "C.SPEC_GRP_ID, " + //
                "B.SPEC_ID, " + //
                "D.STK_ON_HAND, " + //
                "D.QTY_EXPD, " + //
                "D.QTY_IN_TRAN, " + //
                "D.QTY_BKD, " + //
                "D.QTY_CMTD, " + //
                "D.STK_ON_HAND - D.QTY_CMTD" + //
                ((prodFrozenQtyQuery.length() == 0) ? "" : //
                    " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)") + //
                " AS QTY_ACBL, " + //
                "A.TASK_QTY, " + //
                "A.ALLOC_QTY " + //

                "FROM $@ACCESS@(((($" + //
                "(SELECT " + warehId + " AS WAREH_ID, A.PROD_ID, " + //
                "SUM(A.TASK_QTY) AS TASK_QTY, SUM(A.ALLOC_QTY) AS ALLOC_QTY " + //
                "FROM (" + //
                "SELECT A.PROD_ID, " + //
                "A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " + //
                "$IIF$(C.ADM_QTY IS NULL, 0, C.ADM_QTY) AS TASK_QTY, " + //
                "B.QTY AS ALLOC_QTY FROM $@ACCESS@((" + //
                "$(" + //
                (!fullSpec ? //
                    "SELECT A.PSO_NUM, B.PSC_NUM, C.PROD_ID, C.QTY, C.DELIV_QTY " + //
                        "FROM $@ACCESS@(($SLO A " + //
                        "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " + //
                        "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$ " + //
                        "WHERE A.UNIT_ID = " + ownerId + //
                        (sloNums.length() > 0 ? (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") + //
                        " AND C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) <> 0" : //
                    "SELECT A.PSO_NUM, A.PSC_NUM, B.PROD_ID, A.QTY, A.DELIV_QTY " + //
                        "FROM (" + //
                        "SELECT DISTINCT " + //
                        "A.PSO_NUM, " + //
                        "B.PSC_NUM, " + //
                        "D.PROD_CLS_ID, " + //
                        "D.COLOR_ID, " + //
                        "D.EDITION, " + //
                        "C.QTY, " + //
                        "C.DELIV_QTY " + //
                        "FROM $@ACCESS@((($SLO A " + //
                        "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " + //
                        "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$ " + //
                        "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)$@ACCESS@)$ " + //
                        "WHERE A.UNIT_ID = " + ownerId + //
                        (sloNums.length() > 0 ? (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") + //
                        " AND C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) <> 0" + //
                        ") A " + //
                        "INNER JOIN PRODUCT B " + //
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND " + //
                        "A.COLOR_ID = B.COLOR_ID AND " + //
                        "A.EDITION = B.EDITION)" + //
                        "") + //
                ") A " + //
                "LEFT OUTER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM " + //
                "AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " + //
                "LEFT OUTER JOIN (" + //
                "SELECT A.PSC_NUM, B.PROD_ID, SUM(B.QTY) AS ADM_QTY " + //
                "FROM PSO A INNER JOIN PSO_DTL B " + //
                "ON (A.PSO_NUM = B.PSO_NUM) " + //
                "WHERE A.PROGRESS IN (" + //
                "'" + "EK" + "','" + "RK" + "','" + "CK" + "','"
                + "DG" + "') " + //
                "AND A.CANCELLED = '" + "F" + "' " + //
                "GROUP BY A.PSC_NUM, B.PROD_ID " + //
                ") C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_ID = C.PROD_ID)" + //
                "$@ACCESS@)$ " + //
                "UNION ALL " + //
                "SELECT A.PROD_ID, " + //
                "A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " + //
                "$IIF$(C.ADM_QTY IS NULL, 0, C.ADM_QTY) AS TASK_QTY, " + //
                "B.QTY AS ALLOC_QTY FROM $@ACCESS@((" + //
                "$(" + //
                (!fullSpec ? //
                    "SELECT A.UNIT_ID, A.IBO_NUM, A.IBC_NUM, B.PROD_ID, B.QTY, B.DELIV_QTY " + //
                        "FROM $@ACCESS@($IBO A " + //
                        "INNER JOIN IBC_DTL B " + //
                        "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + //
                        "$@ACCESS@)$ " + //
                        "WHERE B.UNIT_ID = " + ownerId + //
                        (iboNums.length() > 0 ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") + //
                        " AND B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> 0" : //
                    "SELECT A.UNIT_ID, A.IBO_NUM, A.IBC_NUM, B.PROD_ID, A.QTY, A.DELIV_QTY " + //
                        "FROM (" + //
                        "SELECT DISTINCT " + //
                        "A.UNIT_ID, " + //
                        "A.IBO_NUM, " + //
                        "C.PROD_CLS_ID, " + //
                        "C.COLOR_ID, " + //
                        "C.EDITION, " + //
                        "B.QTY, " + //
                        "B.DELIV_QTY " + //
                        "FROM $@ACCESS@(($IBO A " + //
                        "INNER JOIN IBC_DTL B " + //
                        "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + //
                        "$@ACCESS@)$ " + //
                        "INNER JOIN PRODUCT C " + //
                        "ON (B.PROD_ID = C.PROD_ID)" + //
                        "$@ACCESS@)$ " + //
                        "WHERE B.UNIT_ID = " + ownerId + //
                        (iboNums.length() > 0 ? (" AND B.IBO_NUM IN " + iboNums) : " AND 1 = 2") + //
                        " AND B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> 0" + //
                        ") A " + //
                        "INNER JOIN PRODUCT B " + //
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND " + //
                        "A.COLOR_ID = B.COLOR_ID AND " + //
                        "A.EDITION = B.EDITION)" + //
                        "") + //
                ") A " + //
                "LEFT OUTER JOIN IBO_DTL B " + //
                "ON (A.UNIT_ID = B.UNIT_ID " + //
                "AND A.IBO_NUM = B.IBO_NUM " + //
                "AND A.PROD_ID = B.PROD_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN (" + //
                "SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, SUM(B.QTY) AS ADM_QTY " + //
                "FROM IBO A INNER JOIN IBO_DTL B " + //
                "ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " + //
                "WHERE A.UNIT_ID = " + ownerId + //
                " AND A.PROGRESS IN (" + //
                "'" + "CK" + "','" + "DG" + "') " + //
                "AND A.CANCELLED = '" + "F" + "' " + //
                "GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID " + //
                ") C ON (A.UNIT_ID = C.UNIT_ID " + //
                "AND A.IBC_NUM = C.IBC_NUM AND A.PROD_ID = C.PROD_ID)" + //
                "$@ACCESS@)$" + //
                ") A " + //
                "GROUP BY A.PROD_ID" + //
                ") A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN PROD_CAT N ON (C.PROD_CAT_ID = N.PROD_CAT_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN WAREH_STK D ON " + //
                "(A.WAREH_ID = D.WAREH_ID AND A.PROD_ID = D.PROD_ID)" + //
                "$@ACCESS@)$ " + //
                ((prodFrozenQtyQuery.length() == 0) ? "" : //
                    ("LEFT OUTER JOIN (" + prodFrozenQtyQuery + ") E " + //
                        "ON (A.WAREH_ID = E.WAREH_ID AND A.PROD_ID = E.PROD_ID)"));

        sql = DocProductClassSQLExtender.extend(
            sysParameterHome.getValue("DOCUMENT_ADMEASURE_PRODUCT_FIELDS"), sql, "C");

        ProvideHelper.composeSql(statement, sql, "", "", "", "B.PROD_CODE", queryParams,
            fields);
        resultSet = statement.executeQuery();

        RecordSetHelper.loadFromResultSet(resultSet, prodOProductSet);
      }

      if (productClassProductSet != null) {
        fields.clear();
        fields.put("PROD_CLS_ID", "B.PROD_CLS_ID");
        fields.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
        fields.put("PROD_NAME", "B.PROD_NAME");
        fields.put("QTY_DIGIT", "B.QTY_DIGIT");
        fields.put("COLOR_ID", "A.COLOR_ID");
        fields.put("EDITION", "A.EDITION");
        fields.put("SEASON", "B.SEASON");
        fields.put("MKT_GRD", "B.MKT_GRD");
        fields.put("PROD_CAT_ID", "B.PROD_CAT_ID");
        fields.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
        fields.put("EGN_STR", "A.EGN_STR");
        fields.put("SAT_ID", "A.SAT_ID");
        fields.put("SAT_NUM", "C.SAT_NUM");
        fields.put("UNIT_QTY", "A.UNIT_QTY");
        fields.put("STK_ON_HAND", "D.STK_ON_HAND");
        fields.put("QTY_EXPD", "D.QTY_EXPD");
        fields.put("STK_IN_TRAN", "D.STK_IN_TRAN");
        fields.put("QTY_BKD", "D.QTY_BKD");
        fields.put("QTY_CMTD", "D.QTY_CMTD");
        fields.put("QTY_ACBL", "D.STK_ON_HAND - D.QTY_CMTD"
            + ((productClassFrozenQtyQuery.length() == 0) ? ""
                : " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)"));

        sql = //
            "SELECT " + //
                "B.PROD_CLS_ID, " + //
                "B.PROD_CLS_CODE, " + //
                "B.PROD_NAME, " + //
                "B.QTY_DIGIT, " + //
                "A.COLOR_ID, " + //
                "A.EDITION, " + //
                "B.PROD_CAT_ID, " + //
                "N.PROD_CAT_NAME, " + //
                "B.SEASON, " + //
                "B.MKT_GRD, " + //
                "B.SPEC_GRP_ID, " + //
                "A.EGN_STR, " + //
                "A.SAT_ID, " + //
                "C.SAT_NUM, " + //
                "A.UNIT_QTY, " + //
                "D.STK_ON_HAND, " + //
                "D.QTY_EXPD, " + //
                "D.QTY_IN_TRAN, " + //
                "D.QTY_BKD, " + //
                "D.QTY_CMTD, " + //
                "D.STK_ON_HAND - D.QTY_CMTD" + //
                ((productClassFrozenQtyQuery.length() == 0) ? ""
                    : " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)") + //
                " AS QTY_ACBL, " + //
                "A.TASK_BOX, " + //
                "A.ALLOC_BOX " + //

                "FROM $@ACCESS@(((($" + //
                "(SELECT " + warehId + " AS WAREH_ID, A.PROD_CLS_ID, " + //
                "A.COLOR_ID, A.EDITION, A.EGN_STR, " + //
                "MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, " + //
                "SUM(A.TASK_BOX) AS TASK_BOX, SUM(A.ALLOC_BOX) AS ALLOC_BOX " + //
                "FROM (" + //

                "SELECT " + //
                "A.PROD_CLS_ID, " + //
                "A.COLOR_ID, " + //
                "A.EDITION, " + //
                "A.EGN_STR, " + //
                "A.SAT_ID, " + //
                "A.UNIT_QTY, " + //
                "A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " + //
                "$IIF$(C.ADM_BOX IS NULL, 0, C.ADM_BOX) AS TASK_BOX, " + //
                "B.BOX AS ALLOC_BOX " + //
                "FROM $@ACCESS@((" + //
                "$(" + //
                "SELECT A.PSO_NUM, B.PSC_NUM, C.PROD_CLS_ID, " + //
                "C.COLOR_ID, C.EDITION, C.EGN_STR, " + //
                "C.SAT_ID, C.UNIT_QTY, C.BOX, C.DELIV_BOX " + //
                "FROM $@ACCESS@(($SLO A " + //
                "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)" + //
                "$@ACCESS@)$ " + //
                "INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)" + //
                "$@ACCESS@)$ " + //
                "WHERE A.UNIT_ID = " + ownerId + //
                (sloNums.length() > 0 ? (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") + //
                " AND C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) <> 0" + //
                ") A " + //
                "LEFT OUTER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM AND " + //
                "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " + //
                "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN (" + //
                "SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, " + //
                "SUM(B.BOX) AS ADM_BOX " + //
                "FROM PSO A INNER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM) " + //
                "WHERE A.PROGRESS IN (" + //
                "'" + "EK" + "','" + "RK" + "','" + "CK" + "','"
                + "DG" + "') " + //
                "AND A.CANCELLED = '" + "F" + "' " + //
                "GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR " + //
                ") C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND " + //
                "A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND " + //
                "A.EGN_STR = C.EGN_STR)" + //
                "$@ACCESS@)$ " + //

                "UNION ALL " + //

                "SELECT " + //
                "A.PROD_CLS_ID, " + //
                "A.COLOR_ID, " + //
                "A.EDITION, " + //
                "A.EGN_STR, " + //
                "A.SAT_ID, " + //
                "A.UNIT_QTY, " + //
                "A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " + //
                "$IIF$(C.ADM_BOX IS NULL, 0, C.ADM_BOX) AS TASK_BOX, " + //
                "B.BOX AS ALLOC_BOX " + //
                "FROM $@ACCESS@((" + //
                "$(" + //
                "SELECT A.UNIT_ID, A.IBO_NUM, A.IBC_NUM, " + //
                "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, " + //
                "B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.BOX, B.DELIV_BOX " + //
                "FROM $@ACCESS@($IBO A INNER JOIN IBC_BXI B " + //
                "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + //
                "$@ACCESS@)$ " + //
                "WHERE A.UNIT_ID = " + ownerId + //
                (iboNums.length() > 0 ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") + //
                " AND B.BOX - $IIF$(B.DELIV_BOX IS NULL, 0, B.DELIV_BOX) <> 0" + //
                ") A " + //
                "LEFT OUTER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND " + //
                "A.IBO_NUM = B.IBO_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND " + //
                "A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND " + //
                "A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " + //
                "LEFT OUTER JOIN (" + //
                "SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, " + //
                "B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS ADM_BOX " + //
                "FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " + //
                "WHERE A.UNIT_ID = " + ownerId + //
                " AND A.PROGRESS IN ('" + "CK" + "','" + "DG" + "') " + //
                "AND A.CANCELLED = '" + "F" + "' " + //
                "GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, B.COLOR_ID, " + //
                "B.EDITION, B.EGN_STR " + //
                ") C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM AND " + //
                "A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND " + //
                "A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)$@ACCESS@)$ " + //
                ") A " + //
                "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR" + //
                ") A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN PROD_CAT N ON (B.PROD_CAT_ID = N.PROD_CAT_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)" + //
                "$@ACCESS@)$ " + //
                "LEFT OUTER JOIN WAREH_AST D ON (A.WAREH_ID = D.WAREH_ID AND " + //
                "A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID AND " + //
                "A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)" + //
                "$@ACCESS@)$ " + //
                ((productClassFrozenQtyQuery.length() == 0) ? "" : //
                    ("LEFT OUTER JOIN (" + productClassFrozenQtyQuery + ") E " + //
                        "ON (A.WAREH_ID = E.WAREH_ID AND A.PROD_CLS_ID = E.PROD_CLS_ID AND " + //
                        "A.COLOR_ID = E.COLOR_ID AND A.EDITION = E.EDITION AND " + //
                        "A.EGN_STR = E.EGN_STR)"));

        sql = DocProductClassSQLExtender.extend(
            sysParameterHome.getValue("DOCUMENT_ADMEASURE_PRODUCT_FIELDS"), sql, "B");

        ProvideHelper.composeSql(statement, sql, "", "", "",
            "B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION", queryParams, fields);
        resultSet = statement.executeQuery();

        RecordSetHelper.loadFromResultSet(resultSet, productClassProductSet);
      }

      statement.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

}
