/*
 * Builds and runs a grouped manufacturing report query for the caller's RecordSet. First the
 * MANUFACTURE module switch and the MANUFACTURE_REPORT permission are checked. Then the DATE flag
 * and the PRODUCT grouping choice in the criteria map select the select, group-by and order-by
 * column lists. These lists, the caller's condition and a field map go to
 * ProvideHelper.composeSql. The inner query unions WSJ detail quantities with WST detail
 * quantities, then joins WORKSHOP, WPC, PRODUCT, PROD_CLS and PROD_CAT. Any failure becomes a
 * false return, with the text in errorMessage.
 */
package com.jalratro.crosslink.manufacture.job.waiter;

import com.jalratro.crosslink.manufacture.job.homeintf.ManufactureReportHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.util.HashMap;

/**
 * Business implementation of ManufactureReportHome class
 *
 */
public class ManufactureReportWaiter implements ManufactureReportHome {

  /**
   * Returns true only when every step succeeds; the report rows are delivered through userInfo,
   * not the return value.
   */
  @SuppressWarnings({ "unchecked", "deprecation", "preview" })
  public boolean report(Object criteria, Object condition,
      VariantHolder<Object> userInfo, VariantHolder<String> errorMessage)
      throws RemoteException {

    boolean result = true;

    // The module check runs before the permission check; a failed validate throws with whatever
    // message it left in errorMessage.
    try {
     //检查制造模块是否启用
      AttributeJudger.checkEnabled("MANUFACTURE");
      //Waiter instances can be obtained by WaiterFactory.getWaiter();
      //调用当前用户是否具有报工表权限？(MANUFACTURE_REPORT)
      if (!WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "MANUFACTURE_REPORT", Global.UNKNOWN_ID,
          errorMessage))
        throw new Exception(errorMessage.value);
      // userInfo must already hold a RecordSet; the query rows are loaded into it at the end.
      RecordSet rs = (RecordSet) userInfo.value;
      //Prepare statement
      NamedStatement statement = new NamedStatement(
          TxUnit.getConnection());

      // criteria must be a HashMap with string DATE and PRODUCT entries; a null entry raises an
      // exception that the catch turns into a false result.
      HashMap paramMap = (HashMap) criteria; // 参数表

      String date = (String) paramMap.get("DATE");//是否包括日期条件
      // isDate decides whether DOC_DATE is a grouping column, so quantities are either split per
      // date or summed across all dates.
      Boolean isDate = BoolStr.getBoolean(date.toString());
      String category = (String) paramMap.get("PRODUCT"); //产品条件 = PROD_CAT@1
      int level = -1;

      // "PROD_CAT@n" groups by the first n characters of the category id; for example "PROD_CAT@2"
      // gives level 2. A non-numeric suffix throws NumberFormatException.
      if (category.startsWith("PROD_CAT" + '@')) {
        level = Integer.parseInt(category.substring(("PROD_CAT")
            .length() + 1));
        
        // A level of zero or below falls back to full-id grouping, so "PROD_CAT@0" behaves exactly
        // like "PROD_CAT".
        if ( level <=0 )
          category = "PROD_CAT" ;
      }

      //字段映射
      HashMap fs = new HashMap();
      // Field names map to the qualified column expressions used in the query; fs goes to
      // composeSql together with condition.
      fs.put("DOC_DATE", "C.DOC_DATE");
      fs.put("MFO_NUM", "C.MFO_NUM");
      fs.put("WS_ID", "C.WS_ID");
      fs.put("WS_NUM", "D.WS_NUM");
      fs.put("WS_NAME", "D.WS_NAME");
      fs.put("WPC_ID", "C.WPC_ID");
      fs.put("WPC_NUM", "E.WPC_NUM");
      fs.put("WPC_NAME", "E.WPC_NAME");
      fs.put("SPEC_GRP_ID", "G.SPEC_GRP_ID");
      fs.put("PROD_CAT_ID", "G.PROD_CAT_ID");
      fs.put("PROD_CAT_NAME", "H.PROD_CAT_NAME");
      fs.put("PROD_CLS_ID", "G.PROD_CLS_ID");
      fs.put("PROD_CLS_CODE", "G.PROD_CLS_CODE");
      fs.put("PROD_ID", "C.PROD_ID");
      fs.put("PROD_CODE", "F.PROD_CODE");
      fs.put("PROD_NAME", "G.PROD_NAME");
      fs.put("COLOR_ID", "F.COLOR_ID");
      fs.put("EDITION", "F.EDITION");
      fs.put("SPEC_ID", "F.SPEC_ID");

      // With a positive level, PROD_CAT_ID maps to the same truncated expression used for grouping
      // and for the PROD_CAT join.
      if (level > 0) {
        fs.put("PROD_CAT_ID", "$SUBSTR$(G.PROD_CAT_ID, 1, " + level + ")");
      }

      //产品类别
      String sp = ""; // 产品选择字段串
      String gp = ""; // 产品分组字段串
      // sp feeds the SELECT list, so it ends in ", " before the SUM columns; gp feeds GROUP BY and
      // ORDER BY, so it has no trailing comma.
      if (category.equals("PROD_CAT")) {
        sp = "G.PROD_CAT_ID, H.PROD_CAT_NAME, ";
        gp = "G.PROD_CAT_ID, H.PROD_CAT_NAME";
      } else if (category.startsWith("PROD_CAT" + '@')) {
        // With level 2, the query selects and groups by $SUBSTR$(G.PROD_CAT_ID, 1, 2). PROD_CAT is
        // joined on the same prefix, so H.PROD_CAT_NAME belongs to that shorter id.
        sp = "$SUBSTR$(G.PROD_CAT_ID, 1, " + level + "), H.PROD_CAT_NAME, ";
        gp = "$SUBSTR$(G.PROD_CAT_ID, 1, " + level + "), H.PROD_CAT_NAME";
      } else if (category.equals("PRODUCT"))//品规
      {
        sp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, "
            + " C.PROD_ID, F.PROD_CODE, G.PROD_NAME, F.COLOR_ID, F.EDITION, F.SPEC_ID, ";
        gp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, "
            + "C.PROD_ID,F.PROD_CODE, G.PROD_NAME, F.COLOR_ID, F.EDITION, F.SPEC_ID";
      } else if (category.equals("PROD_CLS"))//产品类别
      {
        sp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, G.PROD_NAME, G.EDITION, ";
        gp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, G.PROD_NAME, G.EDITION";
      } else if (category.equals("PROD_COLOR"))//颜色
      {
        sp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, G.PROD_NAME, F.COLOR_ID, ";
        gp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, G.PROD_NAME, F.COLOR_ID";
      } else if (category.equals("PROD_SPEC"))//规格
      {
        sp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, G.PROD_NAME, F.SPEC_ID, ";
        gp = "G.SPEC_GRP_ID, G.PROD_CAT_ID, H.PROD_CAT_NAME, G.PROD_CLS_ID, G.PROD_CLS_CODE, G.PROD_NAME, F.SPEC_ID";
      } else if (category.equals("BRAND"))//品牌
      {
        // Brand grouping adds only BRAND_ID, with no category or product columns.
        sp = "G.BRAND_ID,";
        gp = "G.BRAND_ID ";
      } else {
        sp = "";
        gp = "";
      }

      //SQL 串
      String s = "";
      String g = "";
      String sg = "";//g用于GROUP BY，sg用于ORDER BY

      if (isDate) {
        s = "SELECT " + "C.DOC_DATE," + "C.MFO_NUM, "
            + "C.WS_ID, D.WS_NUM, D.WS_NAME, " + " C.WPC_ID, E.WPC_NUM, "
            + "E.WPC_NAME, " + sp;

        // gp is appended only when sp is non-empty; otherwise the column list would end in a
        // dangling comma.
        if (sp.equals("")) {
          sg = "C.DOC_DATE,C.MFO_NUM, "
              + "C.WS_ID, D.WS_NUM, D.WS_NAME,  C.WPC_ID, E.WPC_NUM, "
              + "E.WPC_NAME ";
        } else
          sg = "C.DOC_DATE,C.MFO_NUM, "
              + "C.WS_ID, D.WS_NUM, D.WS_NAME,  C.WPC_ID, E.WPC_NUM, "
              + "E.WPC_NAME , " + gp;

        // GROUP BY and ORDER BY share one list, so every non-aggregated select column is grouped
        // and sorted in select order.
        g = sg;

      } else {
        s = "SELECT " + "C.MFO_NUM, "
            + "C.WS_ID, D.WS_NUM, D.WS_NAME, " + " C.WPC_ID, E.WPC_NUM, "
            + "E.WPC_NAME, " + sp;

        if (sp.equals(""))
          sg = "C.MFO_NUM, "
              + "C.WS_ID, D.WS_NUM, D.WS_NAME,  C.WPC_ID, E.WPC_NUM, "
              + "E.WPC_NAME ";
        else
          sg = "C.MFO_NUM, "
              + "C.WS_ID, D.WS_NUM, D.WS_NAME,  C.WPC_ID, E.WPC_NUM, "
              + "E.WPC_NAME , " + gp;

        g = sg;
      }

      // The SUM columns close the select list. In the inner union, WSJ rows give FIN_QTY and
      // WST_QTY, and each WST row counts twice: as LVE_QTY at its FROM workshop and WPC, and as
      // ENT_QTY at its TO workshop and WPC. For example, a transfer of 5 from workshop X to Y adds
      // 5 to LVE_QTY for X and 5 to ENT_QTY for Y. Only documents with EFFECTIVE 'T' and CANCELLED
      // 'F' count.
      s = s + "SUM(C.FIN_QTY) AS FIN_QTY, "
          + "SUM(C.WST_QTY) AS WST_QTY, "
          + "SUM(C.ENT_QTY) AS ENT_QTY, " + "SUM(C.LVE_QTY) AS LVE_QTY ";

      //Compose sql
      ProvideHelper.composeSql(
          statement,
          s
              + "FROM (((("
              + "("
              + "(SELECT "
              + " A.UNIT_ID,"
              + " A.DOC_DATE,"
              + " A.MFO_NUM,"
              + " A.WS_ID,"
              + "A.WPC_ID,"
              + "B.PROD_ID,"
              + " B.FIN_QTY,"
              + " B.WST_QTY,"
              + " 0 AS ENT_QTY,"
              + " 0 AS LVE_QTY "
              + "FROM (WSJ A  LEFT OUTER JOIN WSJ_DTL B ON(A.UNIT_ID = B.UNIT_ID AND A.WSJ_NUM = B.WSJ_NUM)) "
              + "WHERE " + "A.EFFECTIVE = 'T' AND A.CANCELLED = 'F'"
              + "UNION ALL " + "SELECT " + "A.UNIT_ID, A.DOC_DATE, "
              + "A.MFO_NUM, A.FROM_WS_ID AS WS_ID, "
              + "A.FROM_WPC_ID AS WPC_ID, B.PROD_ID, "
              + "0 AS FIN_QTY, 0 AS WST_QTY, "
              + "0 AS ENT_QTY, B.QTY AS LVE_QTY "
              + "FROM (WST A LEFT OUTER JOIN WST_DTL B ON(A.UNIT_ID = B.UNIT_ID AND A.WST_NUM = B.WST_NUM)) "
              + "WHERE " + "A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' "
              + "UNION ALL " + "SELECT " + "A.UNIT_ID, A.DOC_DATE, "
              + "A.MFO_NUM, A.TO_WS_ID AS WS_ID, " + "A.TO_WPC_ID AS WPC_ID, "
              + "B.PROD_ID, " + "0 AS FIN_QTY, 0 AS WST_QTY, "
              + "B.QTY AS ENT_QTY, 0 AS LVE_QTY "
              + "FROM (WST A LEFT OUTER JOIN WST_DTL B ON(A.UNIT_ID = B.UNIT_ID AND A.WST_NUM = B.WST_NUM)) "
              + "WHERE " + "A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' "
              + ") C " + "LEFT OUTER JOIN WORKSHOP D ON (C.UNIT_ID = D.UNIT_ID "
              + "AND C.WS_ID = D.WS_ID)) "
              + //车间

              " LEFT OUTER JOIN WPC E ON(C.UNIT_ID = E.UNIT_ID "
              + "AND C.WPC_ID = E.WPC_ID)) "
              + //工序

              " LEFT OUTER JOIN PRODUCT F ON(C.PROD_ID = F.PROD_ID)) "
              + //产品

              " LEFT OUTER JOIN PROD_CLS G ON(F.PROD_CLS_ID "
              + "= G.PROD_CLS_ID)) "
              + //产品类别表 

              " LEFT OUTER JOIN PROD_CAT H ON("
              + ((level > 0) ? ("$SUBSTR$(G.PROD_CAT_ID, 1, " + level + ")")
                  : "G.PROD_CAT_ID") + " = H.PROD_CAT_ID)) ", "", g, "",
          sg, condition, fs);
      // The composed statement runs on the current transaction connection, and its rows fill rs,
      // which is userInfo.value.
      RecordSetHelper
          .loadFromResultSet(statement.executeQuery(), rs);
    } catch (Exception e) {
      // Every exception in the try block, including the permission failure, ends here.
      // ExceptionFormat writes its text into errorMessage for the caller.
      result = false;
      ExceptionFormat.format(e, errorMessage);
    }
    return result;
  }
}
