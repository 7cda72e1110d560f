/*
 * Produces a sales analysis per shop, counter and seller, and optionally per fiscal date,
 * splitting quantities, values and discounts into sales, returns and net totals. The method reads
 * flags from the query map and a system parameter, then asks SysUserPaHome for the user's
 * examination scope and starting date. From these it builds a WHERE condition, which it passes
 * with the fixed query, grouping and ordering to ProvideHelper.composeSql. The rows are loaded
 * into the caller's RecordSet, and failures return false with the message in errMsg.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.SellerReportHome;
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
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 *
 * <p>Title: 公共模块</p>
 *
 * <p>Description: 营业员销售分析表</p>
 *
 */

public class SellerReportWaiter implements SellerReportHome {
  public SellerReportWaiter() {
  }

  public boolean list(Object queryParam, Object options,
                      VariantHolder<Object> resultRS,
                      VariantHolder<String> errMsg) throws RemoteException {
    try {
      HashMap paramMap = (HashMap) queryParam;

      boolean sellerGroupExpanded = BoolStr.getBoolean((String)paramMap.get("SELLER_GROUP_EXPANDED"));

      String dateGroupParam = (String)paramMap.get("DATE_GROUP");
      // A missing DATE_GROUP key means grouping by fiscal date; a present value is read through
      // BoolStr.
      boolean dateGrouped = (dateGroupParam == null) ? true : BoolStr.getBoolean(dateGroupParam);

      boolean takeBookingAsSelling = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("RETAIL_TAKE_BOOKING_AS_SELLING"));

      // Maps each output column name to the SQL expression it comes from; the map is passed to
      // composeSql together with the caller's options.
      HashMap fieldMap = new HashMap();
      fieldMap.put("SHOP_ID", "A.SHOP_ID");
      fieldMap.put("SHOP_NUM", "D.UNIT_NUM");
      fieldMap.put("SHOP_NAME", "C.UNIT_NAME");
      fieldMap.put("COUNTER_ID", "A.COUNTER_ID");
      fieldMap.put("COUNTER_NUM", "G.UNIT_NUM");
      fieldMap.put("COUNTER_NAME", "H.UNIT_NAME");
      fieldMap.put("SELLER_ID", "B.SELLER_ID");
      fieldMap.put("SELLER_NUM", "F.PRSNL_NUM");
      fieldMap.put("SELLER_NAME", "E.FULL_NAME");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");

      RecordSet columnProvideRs = (RecordSet) resultRS.value;

      VariantHolder examined = new VariantHolder();
      VariantHolder ownerIds = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // examine fills examined with a Boolean and, when it is false, ownerIds with a BigDecimal
      // array of the units in scope.
      if (!sysUserPaHome.examine(null, "SELLER_REPORT", examined, ownerIds, errMsg)) {
        throw new Exception(errMsg.value);
      }

      // The condition always starts with the session owner and the effective flag, so the later
      // length checks are always true.
      StringBuffer con = new StringBuffer(new StringBuilder("A.UNIT_ID = ").append((BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")).append(" AND A.EFFECTIVE = '").append("T").append("'").toString()); // 必定包含

      if(takeBookingAsSelling){
        con.append(" AND (A.RLB_KIND <> 'S' OR A.BK_RLB_NUM IS NULL)");
      }else{
        con.append(" AND A.RLB_KIND <> 'B'");
      }

      // When the scope is limited, a receipt is kept if its unit, shop or counter is in the list;
      // for example, ids 7 and 9 give (A.UNIT_ID IN (7,9) OR A.SHOP_ID IN (7,9) OR A.COUNTER_ID IN
      // (7,9)).
      if (!((Boolean) examined.value).booleanValue()) {
        BigDecimal[] ownerIdArray = (BigDecimal[]) ownerIds.value;

        if (con.length() > 0) {
          con.append(" AND ");
        }

        StringBuffer ownerIdsString = new StringBuffer();
        for (int i = 0; i < ownerIdArray.length; i++) {
          if (i > 0) {
            ownerIdsString.append(",");
          }
          ownerIdsString.append(ownerIdArray[i]);
        }

        con.append("(A.UNIT_ID IN (");
        con.append(ownerIdsString);
        //店铺或专卖区在授权范围内的单据也包括
        con.append(") OR A.SHOP_ID IN (");
        con.append(ownerIdsString);
        con.append(new StringBuilder(") OR A.COUNTER_ID IN (").append(ownerIdsString).append("))").toString());
      }

      VariantHolder startingDate = new VariantHolder();
      if (!sysUserPaHome.getStartingDate(null, startingDate, errMsg)) {
        throw new Exception(errMsg.value);
      }
      // A null starting date adds no lower bound; otherwise the date is formatted as yyyyMMdd and
      // passed to $STRTODATE$.
      if (startingDate.value != null) {
        if (con.length() > 0) {
          con.append(" AND ");
        }

        con.append(new StringBuilder("(A.FSCL_DATE >= $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value)).append("'))").toString());
      }

      NamedStatement st = new NamedStatement(TxUnit.getConnection());

      // The inner query gives one row per receipt line, or per seller share scaled by WEIGHT when
      // expanded, with DISC_VAL = VAL − UNIT_PRICE × QTY. For example, quantity 2 at unit price 50
      // with value 90 gives −10. Positive quantities count as sales and negative ones as returns
      // with the sign flipped. For example, lines (3, 300) and (−1, −100) give SELL_QTY 3, RTN_QTY
      // 1 and NET_QTY 2. sqlX itself has no WHERE clause; the condition is supplied through
      // composeSql.
      String sqlX = new StringBuilder("SELECT A.SHOP_ID, ").
          append("D.UNIT_NUM AS SHOP_NUM, ").
          append("C.UNIT_NAME AS SHOP_NAME, ").
          append(dateGrouped ? "A.FSCL_DATE, " : "").
          append("A.COUNTER_ID, ").
          append("G.UNIT_NUM AS COUNTER_NUM, ").
          append("H.UNIT_NAME AS COUNTER_NAME, ").
          append("A.SELLER_ID, ").
          append("F.PRSNL_NUM AS SELLER_NUM, ").
          append("E.FULL_NAME AS SELLER_NAME, ").
          append("SUM($IIF$(A.QTY > 0, A.QTY, 0)) AS SELL_QTY, ").
          append("SUM($IIF$(A.QTY > 0, A.VAL, 0)) AS SELL_VAL, ").
          append("SUM($IIF$(A.QTY > 0, A.DISC_VAL, 0)) AS SELL_DISC_VAL, ").
          append("SUM($IIF$(A.QTY < 0, A.QTY*(-1), 0)) AS RTN_QTY, ").
          append("SUM($IIF$(A.QTY < 0, A.VAL*(-1), 0)) AS RTN_VAL, ").
          append("SUM($IIF$(A.QTY < 0, A.DISC_VAL*(-1), 0)) AS RTN_DISC_VAL, ").
          append("SUM(A.QTY) AS NET_QTY, ").
          append("SUM(A.VAL) AS NET_VAL, ").
          append("SUM(A.DISC_VAL) AS NET_DISC_VAL ").
          append("FROM (((((").// FROM 门店
          append("(SELECT A.SHOP_ID, A.UNIT_ID, A.FSCL_DATE, A.RLB_KIND, A.EFFECTIVE, A.BK_RLB_NUM, B.COUNTER_ID, ").
          append(sellerGroupExpanded ? "C.SELLER_ID" : "B.SELLER_ID").append(", B.FNL_PRICE, ").
          append(sellerGroupExpanded ?
                 "(B.QTY * C.WEIGHT) AS QTY, (B.VAL * C.WEIGHT) AS VAL, ((B.VAL - B.UNIT_PRICE * B.QTY) * C.WEIGHT) AS DISC_VAL" :
                 "B.QTY, B.VAL, B.VAL - B.UNIT_PRICE * B.QTY AS DISC_VAL").append(" ").
          append("FROM (RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM))").
          append(sellerGroupExpanded ? "INNER JOIN RLB_SLR C ON (B.SHOP_ID = C.SHOP_ID AND B.RLB_NUM = C.RLB_NUM AND B.LINE_NUM = C.LINE_NUM)" : "").
          append(") A ").
          append("INNER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) ").// INNER JOIN 门店
          append("LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.SHOP_ID = D.UNIT_ID)) ").
          append("LEFT OUTER JOIN SYS_PRSNL E ON (A.SELLER_ID = E.PRSNL_ID)) ").// LEFT OUTER JOIN 营业员
          append("LEFT OUTER JOIN SYS_PRSNL_OWNER F ON(A.UNIT_ID = F.OWNER_ID AND A.SELLER_ID = F.PRSNL_ID)) ").// LEFT OUTER JOIN 营业员基础信息
          append("LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.COUNTER_ID = G.UNIT_ID)) ").// LEFT OUTER JOIN 专卖区
          append("LEFT OUTER JOIN SYS_UNIT H ON (A.COUNTER_ID = H.UNIT_ID)").// LEFT OUTER JOIN 专卖区基础信息
          toString();

      // This list must match the non-aggregated select columns exactly, including A.FSCL_DATE only
      // when dateGrouped.
      String groupByFields =
          new StringBuilder("A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, ").
          append(dateGrouped ? "A.FSCL_DATE, " : "").
          append("A.COUNTER_ID, G.UNIT_NUM, H.UNIT_NAME, A.SELLER_ID, F.PRSNL_NUM, E.FULL_NAME").toString();

      // Rows are ordered by shop number, counter number and seller number.
      ProvideHelper.composeSql(st, sqlX, con.toString(), groupByFields, "", "D.UNIT_NUM, G.UNIT_NUM, F.PRSNL_NUM", options, fieldMap);

      RecordSetHelper.loadFromResultSet(st.executeQuery(), columnProvideRs);
      st.close();

      return true;
    }
    catch (Exception err) {
      // Any exception, including a refused permission or a failed scope lookup, becomes errMsg
      // text and a false return.
      ExceptionFormat.format(err, errMsg);
      return false;
    }

  }
}
