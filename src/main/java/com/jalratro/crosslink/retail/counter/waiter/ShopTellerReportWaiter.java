/*
 * Builds a payment-totals report for the session's owner, either per shop or per shop and cashier,
 * from payment lines of seven kinds of documents. list picks one of two SQL bodies and builds a
 * WHERE condition from the owner, effective rows, the shops the user may see and an optional
 * starting date. It passes these to ProvideHelper.composeSql with the grouping columns and a
 * field-to-column map, binds the owner parameters, and loads the rows into the caller's RecordSet.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.ShopTellerReportHome;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ShopTellerReportWaiter implements ShopTellerReportHome {
  /**
   * Derived table A unions the payment rows of seven document/payment table pairs under common
   * column names. CRA prepayments are dated by the open fiscal date and CRA settlement payments by
   * the close date. RPO prepayments count for the registering warehouse and RPO settlement
   * payments for the settling warehouse. RLB uses PAY_VAL, while the other branches alias
   * ORG_PAY_VAL to it. A is then joined to SYS_UNIT for the shop name, SHOP for its owner, and
   * SYS_UNIT_OWNER for the shop number under that owner.
   */
  private static final String shopSalesSql =
      "SELECT A.SHOP_ID, " +
             "Y.UNIT_NUM AS SHOP_NUM, " +
             "B.UNIT_NAME AS SHOP_NAME, " +
             "A.FSCL_DATE, " +
             "A.CURR_ID, " +
             "A.PAY_MODE_ID, " +
             "SUM(A.PAY_VAL) AS PAY_VAL " +
      "FROM ((((SELECT X.SHOP_ID," +
                      "X.FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.PAY_VAL " +
               "FROM (RLB X INNER JOIN RLB_PAY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.RLB_NUM = Z.RLB_NUM)) " +

               " UNION ALL " +

               "SELECT X.SHOP_ID, " +
                      "X.FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.ORG_PAY_VAL AS PAY_VAL " +
               "FROM (DPB X INNER JOIN DPB_PAY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.DPB_NUM = Z.DPB_NUM)) " +

               "UNION ALL " +

               "SELECT X.SHOP_ID, " +
                      "X.OPEN_FSCL_DATE AS FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.ORG_PAY_VAL AS PAY_VAL " +
               "FROM (CRA X INNER JOIN CRA_PPY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.CRA_NUM = Z.CRA_NUM)) " +

               "UNION ALL " +

               "SELECT X.SHOP_ID, " +
                      "X.CLS_FSCL_DATE AS FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.ORG_PAY_VAL AS PAY_VAL " +
               "FROM (CRA X INNER JOIN CRA_SPY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.CRA_NUM = Z.CRA_NUM)) " +

               " UNION ALL " +

               "SELECT X.REG_WAREH_ID AS SHOP_ID, " +
                      "X.REG_FSCL_DATE AS FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.ORG_PAY_VAL AS PAY_VAL " +
               "FROM (RPO X INNER JOIN RPO_PPY Z ON (X.RPO_NUM = Z.RPO_NUM)) " +

               " UNION ALL " +

               "SELECT X.STL_WAREH_ID AS SHOP_ID, " +
                      "X.STL_FSCL_DATE AS FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.ORG_PAY_VAL AS PAY_VAL " +
               "FROM (RPO X INNER JOIN RPO_SPY Z ON (X.RPO_NUM = Z.RPO_NUM)) " +

               " UNION ALL " +

               "SELECT X.SHOP_ID, " +
                      "X.FSCL_DATE, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.ORG_PAY_VAL AS PAY_VAL " +
               "FROM (CPO X INNER JOIN CPO_PAY Z ON (X.CPO_NUM = Z.CPO_NUM))) A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SHOP C ON (A.SHOP_ID = C.SHOP_ID))" +

      "INNER JOIN SYS_UNIT_OWNER Y ON (C.SHOP_ID = Y.UNIT_ID AND C.OWNER_ID = Y.OWNER_ID)) ";

  /**
   * Same union as shopSalesSql, but each branch also carries the operator; for RPO settlement
   * payments that is STLR_ID. SYS_PRSNL_OWNER, bound through :OWNER_ID_2, supplies the cashier
   * number and SYS_PRSNL the full name. Because these are inner joins, rows whose operator has no
   * personnel record for that owner drop out.
   */
  private static final String cashierSalesSql =
      "SELECT A.SHOP_ID, " +
             "Y.UNIT_NUM AS SHOP_NUM, " +
             "B.UNIT_NAME AS SHOP_NAME, " +
             "A.FSCL_DATE, " +
             "A.OPR_ID AS CASHIER_ID, " +
             "F.PRSNL_NUM AS CASHIER_NUM, " +
             "D.FULL_NAME AS CASHIER_NAME," +
             "A.CURR_ID, " +
             "A.PAY_MODE_ID, " +
             "SUM(A.PAY_VAL) AS PAY_VAL " +
      "FROM((((((SELECT X.SHOP_ID," +
                      "X.FSCL_DATE, " +
                      "X.OPR_ID, " +
                      "X.EFFECTIVE, " +
                      "Z.CURR_ID, " +
                      "Z.PAY_MODE_ID, " +
                      "Z.PAY_VAL " +
              "FROM (RLB X INNER JOIN RLB_PAY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.RLB_NUM = Z.RLB_NUM)) " +

              " UNION ALL " +

              "SELECT X.SHOP_ID, " +
                     "X.FSCL_DATE, " +
                     "X.OPR_ID, " +
                     "X.EFFECTIVE, " +
                     "Z.CURR_ID, " +
                     "Z.PAY_MODE_ID, " +
                     "Z.ORG_PAY_VAL AS PAY_VAL " +
              "FROM (DPB X INNER JOIN DPB_PAY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.DPB_NUM = Z.DPB_NUM)) " +

              "UNION ALL " +

              "SELECT X.SHOP_ID, " +
                     "X.OPEN_FSCL_DATE AS FSCL_DATE, " +
                     "X.OPR_ID, " +
                     "X.EFFECTIVE, " +
                     "Z.CURR_ID, " +
                     "Z.PAY_MODE_ID, " +
                     "Z.ORG_PAY_VAL AS PAY_VAL " +
              "FROM (CRA X INNER JOIN CRA_PPY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.CRA_NUM = Z.CRA_NUM)) " +

              "UNION ALL " +

              "SELECT X.SHOP_ID, " +
                     "X.CLS_FSCL_DATE AS FSCL_DATE, " +
                     "X.OPR_ID, " +
                     "X.EFFECTIVE, " +
                     "Z.CURR_ID, " +
                     "Z.PAY_MODE_ID, " +
                     "Z.ORG_PAY_VAL AS PAY_VAL " +
              "FROM (CRA X INNER JOIN CRA_SPY Z ON (X.SHOP_ID = Z.SHOP_ID AND X.CRA_NUM = Z.CRA_NUM)) " +

              " UNION ALL " +

              "SELECT X.REG_WAREH_ID AS SHOP_ID, " +
                     "X.REG_FSCL_DATE AS FSCL_DATE, " +
                     "X.OPR_ID, " +
                     "X.EFFECTIVE, " +
                     "Z.CURR_ID, " +
                     "Z.PAY_MODE_ID, " +
                     "Z.ORG_PAY_VAL AS PAY_VAL " +
              "FROM (RPO X INNER JOIN RPO_PPY Z ON (X.RPO_NUM = Z.RPO_NUM)) " +

              " UNION ALL " +

              "SELECT X.STL_WAREH_ID AS SHOP_ID, " +
                     "X.STL_FSCL_DATE AS FSCL_DATE, " +
                     "X.STLR_ID AS OPR_ID, " +
                     "X.EFFECTIVE, " +
                     "Z.CURR_ID, " +
                     "Z.PAY_MODE_ID, " +
                     "Z.ORG_PAY_VAL AS PAY_VAL " +
              " FROM (RPO X INNER JOIN RPO_SPY Z ON (X.RPO_NUM = Z.RPO_NUM)) " +

              " UNION ALL " +

              "SELECT X.SHOP_ID, " +
                     "X.FSCL_DATE, " +
                     "X.OPR_ID, " +
                     " X.EFFECTIVE, " +
                     "Z.CURR_ID, " +
                     "Z.PAY_MODE_ID, " +
                     "Z.ORG_PAY_VAL AS PAY_VAL " +
              "FROM (CPO X INNER JOIN CPO_PAY Z ON (X.CPO_NUM = Z.CPO_NUM))) A INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) INNER JOIN SHOP C ON (A.SHOP_ID = C.SHOP_ID))" +
      "INNER JOIN SYS_UNIT_OWNER Y ON (C.SHOP_ID = Y.UNIT_ID AND C.OWNER_ID = Y.OWNER_ID))" +
      "INNER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND F.OWNER_ID=:OWNER_ID_2)) " +
      "INNER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) ";
  
  /**
   * Expects result.value to already hold a RecordSet and fills it in place. It returns true on
   * success, or false with error.value set on any failure.
   */
  public boolean list(Object menuTag, Object paging, VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException {
    try {
      // menuTag must be a HashMap; a wrong type raises ClassCastException, which the catch below
      // turns into a false return.
      boolean cashier = BoolStr.getBoolean((String) ((HashMap) menuTag).get("CASHIER"));
      RecordSet rs = (RecordSet) result.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // Maps report field names to SQL expressions for composeSql. The cashier fields are added
      // only in cashier mode, since the aliases F and D exist only in cashierSalesSql.
      HashMap map = new HashMap();
      map.put("SHOP_ID", "A.SHOP_ID");
      map.put("SHOP_NUM", "Y.UNIT_NUM");
      map.put("SHOP_NAME", "B.UNIT_NAME");
      map.put("FSCL_DATE", "A.FSCL_DATE");
      if (cashier) {
        map.put("CASHIER_ID", "A.OPR_ID");
        map.put("CASHIER_NUM", "F.PRSNL_NUM");
        map.put("CASHIER_NAME", "D.FULL_NAME");
      }
      map.put("PAY_MODE_ID", "A.PAY_MODE_ID");
      map.put("CURR_ID", "A.CURR_ID");
      map.put("PAY_VAL", "A.PAY_VAL");


      // composeCondition
      // bquilder用于处理主表的限制
      StringBuffer bquilder = new StringBuffer("C.OWNER_ID = :OWNER_ID AND A.EFFECTIVE='T'");
      // ownerId 参与查询的组织机构ID

      BigDecimal ownerId =
          (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      
      // examine fills examined and ids for the SHOP_TELLER_REPORT key; a false result from examine
      // aborts the report with its error text.
      VariantHolder examined = new VariantHolder();

      BigDecimal[] warehIds;
      VariantHolder ids = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.examine(null, "SHOP_TELLER_REPORT", examined, ids,
                                 error)) {
        throw new Exception(error.value);
      }
      // When examined.value is true, no shop restriction is added; otherwise only the returned
      // shop ids are allowed.
      if (! (Boolean) examined.value) {
        warehIds = (BigDecimal[]) ids.value;
        if (bquilder.length() > 0) {
          bquilder.append(" AND ");
        }
        bquilder.append("(A.SHOP_ID IN (");

        // Ids are written straight into the SQL, comma separated, so ids 101 and 205 give " AND
        // (A.SHOP_ID IN (101,205))".
        for (int i = 0; i < warehIds.length; ++i) {
          if (i > 0) {
            bquilder.append(",");
          }
          bquilder.append(warehIds[i]);
        }
        bquilder.append("))");
      }
      // 检查本次起始日期
      VariantHolder strdate = new VariantHolder();
      if (!sysUserPaHome.getStartingDate(null, strdate, error)) {
        throw new Exception(error.value);
      }
      // With no starting date (null), all fiscal dates are included. Otherwise the date is written
      // as an eight-digit yyyyMMdd string inside the $STRTODATE$ token.
      if (strdate.value != null) {
        if (bquilder.length() > 0) {
          bquilder.append(" AND ");
        }
        bquilder.append("(A.FSCL_DATE >= $STRTODATE$('");
        bquilder.append(new SimpleDateFormat("yyyyMMdd").format( (Date)
            strdate.value));
        bquilder.append("'))");
      }
      
      String joins = "";
      String retrievecolumns;
      // Each list holds every non-summed column of the chosen SELECT in the same order, so the SUM
      // of PAY_VAL has a matching grouping. When a column is added to either SQL, it must be added
      // here too.
      if (cashier) {
        joins = cashierSalesSql;
        retrievecolumns =
            "A.SHOP_ID, Y.UNIT_NUM, B.UNIT_NAME, A.FSCL_DATE, A.OPR_ID, F.PRSNL_NUM, D.FULL_NAME, A.CURR_ID, A.PAY_MODE_ID ";
      }
      else {
        joins = shopSalesSql;
        retrievecolumns =
            "A.SHOP_ID, Y.UNIT_NUM, B.UNIT_NAME, A.FSCL_DATE, A.CURR_ID, A.PAY_MODE_ID ";
      }
      //加工sql
      ProvideHelper.composeSql(st,
                               joins,
                               bquilder.toString(),
                               retrievecolumns,
                               "",
                               "Y.UNIT_NUM",
                               paging,
                               map);
      
      // The parameters are bound after composeSql builds the statement. OWNER_ID_2 exists only in
      // cashierSalesSql, so it is bound only in cashier mode; both take the same session owner.
      st.setBigDecimal("OWNER_ID", ownerId);//限定主表的组织机构id
      if (cashier) {
        st.setBigDecimal("OWNER_ID_2", ownerId);
      }
      
      // The rows reach the caller only through rs; the boolean only reports success.
      RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
      st.close();
      return true;
    }
    catch (Exception ex1) {
      // Failures of the permission check, the starting-date lookup or the query all end here as a
      // false return with the formatted message in error.
      ExceptionFormat.format(ex1, error);
      return false;
    }
  }
}
