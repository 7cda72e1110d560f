/*
 * Builds the purchase costing margin report: for each contract and product class, the planned unit
 * cost, the actual unit cost and their difference. list checks the PURCHASE.COSTING feature and
 * the margin view privilege, then reads optional filters from the criteria map. It assembles one
 * nested query from two WHERE fragments and loads the rows into the caller's RecordSet, and any
 * failure yields false.
 */
package com.jalratro.crosslink.purchase.costing.waiter;

import com.jalratro.crosslink.purchase.costing.homeintf.PurchaseCostingMarginHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PurchaseCostingMarginWaiter implements PurchaseCostingMarginHome {

  public PurchaseCostingMarginWaiter() {
    super();
  }

  /**
   * criteria must be a HashMap and resultSet.value must be a RecordSet; a wrong type, a failed
   * check or an SQL error is caught and returns false.
   */
  public boolean list(Object criteria, VariantHolder<Object> resultSet,
                      VariantHolder<String> message) throws RemoteException {

    try {
      AttributeJudger.checkEnabled("PURCHASE.COSTING");
      
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // A denied privilege is turned into an exception so it leaves through the same catch as
      // every other failure.
      if (!sysUserPaHome.validate(null, "PURCHASE_COSTING_MARGIN_VIEW",
                                  Global.UNKNOWN_ID, message)) {
        String msg = message.value;
        throw new Exception(msg);
      }

      Map varMap = new HashMap();

      Map map = (HashMap) criteria;

      Date from_date = (Date) map.get("FROM_DATE");
      Date to_date = (Date) map.get("TO_DATE");
      String puc_num = (String) map.get("PUC_NUM");
      String prod_cls_code = (String) map.get("PROD_CLS_CODE");

      RecordSet rs = (RecordSet) resultSet.value;
      
      // sql filters the inner grouped subquery to effective, uncancelled contracts, with progress
      // CL when IMPL_BY_INS is T or RD when it is F, and with either AC_REQD and AC_BND both T or
      // AC_REQD F. sql_pcs filters the outer query on the joined D rows, so a result row needs an
      // effective, uncancelled match there.
      String sql = "WHERE " +
          "B.EFFECTIVE  = :PUC_EFFECTIVE " +
          "AND B.CANCELLED = :PUC_CANCELLED " +
          "AND ((B.IMPL_BY_INS = :IMPL_BY_INS1 " +
          "AND B.PROGRESS = :PUC_PROG1) " +
          "OR (B.IMPL_BY_INS = :IMPL_BY_INS2 " +
          "AND B.PROGRESS = :PUC_PROG2)) " +
          "AND ((A.AC_REQD = :AC_REQD1 AND AC_BND = :AC_BND) " +
          "OR (AC_REQD = :AC_REQD2)) ",
          sql_pcs = "WHERE " +
          "D.EFFECTIVE = :PCS_EFFECTIVE " +
          "AND D.CANCELLED = :PCS_CANCELLED ";
      
      // Dates are written into the SQL as eight-digit yyyyMMdd text inside $STRTODATE$ rather than
      // bound, and either bound may be absent, which leaves that side open.
      if (from_date != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String s = sdf.format(from_date);
        sql = sql + 
            " AND (B.DOC_DATE >= $STRTODATE$('" +
            s + "'))";
      }
      if (to_date != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String s = sdf.format(to_date);
        sql = sql + 
            " AND (B.DOC_DATE <= $STRTODATE$('" +
            s + "'))";
      }
      // Null, empty or whitespace-only values count as absent, and a present value is bound
      // untrimmed. The same flags later decide the binds, so each placeholder added here gets a
      // value.
      boolean hasPucNum = puc_num != null && puc_num.trim().length() > 0;
      boolean hasProdClsCode = prod_cls_code != null && prod_cls_code.trim().length() > 0;
      if (hasPucNum)
        sql = sql +
            " AND A.PUC_NUM = :PUC_NUM ";
      if (hasProdClsCode)
        sql = sql +
            " AND E.PROD_CLS_CODE = :PROD_CLS_CODE ";

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Planned unit cost is received value over received quantity per contract and product class,
      // plus APP_COST when AC_REQD is T. For example, value 1200 over quantity 100 gives 12, an
      // APP_COST of 3 makes it 15, and an actual UNIT_COST of 14 leaves a difference of 1.
      String sql_rs =
          "SELECT " +
          "C.PUC_NUM, C.DOC_DATE, " +
          "C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.EDITION, " +
          "$IIF$(C.AC_REQD = 'T',C.PLND_UNIT_COST + E.APP_COST, C.PLND_UNIT_COST) AS PLND_UNIT_COST, " +
          "D.UNIT_COST AS ACT_UNIT_COST, " +
          "$IIF$(C.AC_REQD = 'T',C.PLND_UNIT_COST + E.APP_COST, C.PLND_UNIT_COST) - D.UNIT_COST AS DIFF_UNIT_COST " +
          "FROM ((( " +
          "SELECT " +
          "A.PUC_NUM, B.DOC_DATE, A.AC_REQD, " +
          "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.EDITION, " +
          "SUM(C.RCV_VAL) / SUM(C.RCV_QTY) AS PLND_UNIT_COST " +
          "FROM ((((PUC A " +
          "LEFT OUTER JOIN PSC B ON(A.PUC_NUM = B.PSC_NUM)) " +
          "LEFT OUTER JOIN PSC_DTL C ON(B.PSC_NUM = C.PSC_NUM)) " +
          "LEFT OUTER JOIN PRODUCT D ON(C.PROD_ID = D.PROD_ID)) " +
          "LEFT OUTER JOIN PROD_CLS E ON(D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
          sql +
          "GROUP BY A.PUC_NUM, B.DOC_DATE,A.AC_REQD, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.EDITION " +
          ")C " +
          "LEFT OUTER JOIN PCS D ON(C.PUC_NUM = D.PUC_NUM AND C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
          "LEFT OUTER JOIN PUC_AC E ON(C.PUC_NUM = E.PUC_NUM AND C.PROD_CLS_ID = E.PROD_CLS_ID)) " +
          sql_pcs;
      
      ns.prepare(sql_rs);

      ns.setString("PUC_EFFECTIVE", "T");
      ns.setString("PUC_CANCELLED", "F");
      ns.setString("IMPL_BY_INS1", "T");
      ns.setString("IMPL_BY_INS2", "F");
      ns.setString("PUC_PROG1", "CL");
      ns.setString("PUC_PROG2", "RD");
      ns.setString("AC_REQD1", "T");
      ns.setString("AC_REQD2", "F");
      ns.setString("AC_BND", "T");
      
      ns.setString("PCS_EFFECTIVE", "T");
      ns.setString("PCS_CANCELLED", "F");

      if (hasPucNum)
        ns.setString("PUC_NUM", puc_num);
      if (hasProdClsCode)
        ns.setString("PROD_CLS_CODE", prod_cls_code);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }
}
