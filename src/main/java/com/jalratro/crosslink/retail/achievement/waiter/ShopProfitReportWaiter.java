/*
 * Builds a shop profit report by summing several per-unit, per-shop, per-date subqueries, combined
 * with UNION ALL into a derived table Z. The subqueries cover sales deliveries, reversed
 * receivings, receipt and payment documents, deductions for selected pay modes and optional cost
 * adjustments. The totals are then grouped by shop or by owning unit, and optionally by fiscal
 * date. list first asks SysUserPaHome.examine for an admin flag and a permitted shop list, and
 * these shape the WHERE clause. When RP_EXPANDED is set, list runs two item-level queries and
 * spreads their values into columns appended to a cloned format. listRp answers a drill-down for
 * one unit, shop and date with receipt-item and payment-item totals. Both methods report failure
 * by returning false with the message written into extra.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.logistics.types.DeliveryMode;
import com.jalratro.crosslink.logistics.types.ReceivingMode;
import com.jalratro.crosslink.retail.achievement.homeintf.ShopProfitReportHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * {@code ShopProfitReportWaiter} implements the {@link ShopProfitReportHome}
 * interface.
 */
public class ShopProfitReportWaiter implements ShopProfitReportHome {
  /**
   * Turns any value into text with String.valueOf, doubles each single quote and wraps the result
   * in quotes so it can sit inside SQL text as a string literal; for example O'K becomes 'O''K',
   * and a null value becomes 'null'.
   */
  private static String quoteLiteral(Object value) {
    String str = String.valueOf(value);
    return "'" + str.replace("'", "''") + "'";
  }

  /**
   * clientContext must be a HashMap of mode lists and flags, and optionData a HashMap holding SHOP
   * and DATE_CHECKED. criteriaData goes to composeSql unchanged. resultSet.value must already hold
   * the RecordSet that receives the rows. Bits 1 and 2 of opFlag choose the owner and hierarchy
   * filters. Any exception is caught, formatted into extra, and turned into a false return.
   */
  public boolean list(int opFlag, Object clientContext, Object optionData,
      Object criteriaData, VariantHolder<Object> resultSet, VariantHolder<String> extra)
      throws RemoteException {
    NamedStatement ns = null;
    try {
      VariantHolder<Boolean> vhIsAdmin = new VariantHolder<Boolean>();
      VariantHolder<BigDecimal[]> vhShopIDs = new VariantHolder<BigDecimal[]>();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // examine fills vhIsAdmin and vhShopIDs, which drive the WHERE clause below; its failure
      // message is rethrown so the catch block returns false.
      if (!sysUserPaHome.examine(null, "SHOP_PROFIT_REPORT", vhIsAdmin, vhShopIDs, extra))
        throw new Exception(extra.value);
      RecordSet rsResult = (RecordSet) resultSet.value;
      HashMap hmOption = (HashMap) clientContext;
      ArrayList alRcvModes = (ArrayList) hmOption.get("RCV_PROFIT_MODES");
      ArrayList alDelivModes = (ArrayList) hmOption.get("DELIV_PROFIT_MODES");
      String strIncRelatedPayModes = (String) hmOption.get("INCOME_UNRELATED_PAY_MODES");
      String strStockAdopted = (String) hmOption.get("STOCK_ADOPTED");
      // RP_EXPANDED switches on the per-item receipt and payment breakdown at the end of this
      // method.
      boolean isRPExpanded = BoolStr.getBoolean( (String) hmOption.get("RP_EXPANDED"));
      HashMap criterias = (HashMap) optionData;
      // SHOP chooses the grouping: "SHOP" groups by owning unit and shop, "SHOP_OWNER" only by
      // owning unit. Any other value leaves the group list empty, so every row sums into one, or
      // into one per date when DATE_CHECKED is set.
      String strShopType = (String) criterias.get("SHOP");
      boolean isDateChecked = BoolStr.getBoolean( (String) criterias.get("DATE_CHECKED"));
      String strGroupField = "";
      String strOrderField = "";
      String strLJoinField = "";

      // strGroupField is the aliased SELECT list and strOrderField the sort. strLJoinField names
      // the same columns without aliases and goes to composeSql next to that SELECT list, so the
      // two must stay in step whenever a column is added.
      if (strShopType.equals("SHOP")) {
        strGroupField =
            "D.UNIT_ID, D.UNIT_CODE, D.UNIT_NAME, Z.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, B." +
            "UNIT_NAME AS SHOP_NAME, B.INPUT_CODE";
        strLJoinField =
            "D.UNIT_ID, D.UNIT_CODE, D.UNIT_NAME, Z.SHOP_ID, C.UNIT_NUM, B.UNIT_NAME, B.INPUT_CODE";
        strOrderField = "D.UNIT_CODE, C.UNIT_NUM";
      }
      else if (strShopType.equals("SHOP_OWNER")) {
        strGroupField = "D.UNIT_ID, D.UNIT_CODE, D.UNIT_NAME , D.INPUT_CODE";
        strLJoinField = strGroupField;
        strOrderField = "D.UNIT_CODE";
      }
      // Adds the fiscal date to all three lists, with no leading comma when a list is empty;
      // SHOP_OWNER with the date checked gives an order list of "D.UNIT_CODE, Z.FSCL_DATE ".
      if (isDateChecked) {
        strGroupField += (strGroupField.length() == 0 ? "Z.FSCL_DATE" : ", Z.FSCL_DATE ");
        strLJoinField += (strLJoinField.length() == 0 ? "Z.FSCL_DATE" : ", Z.FSCL_DATE ");
        strOrderField += (strOrderField.length() == 0 ? "Z.FSCL_DATE" : ", Z.FSCL_DATE ");
      }
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
          SysParameterHome.class);

      ns = new NamedStatement(TxUnit.getConnection());

      String[] strDelivModes;
      String strTmpDelivModes;
      String strSTBSQL = "";
      String strGRNSQL = "";

      // Delivery modes come from the client list first, then from the
      // PROFIT_RELATED_DELIVERY_MODES parameter split on ';', and last from
      // DeliveryMode.PROFIT_MODES.
      if( (alDelivModes == null) || (alDelivModes.size() == 0)) {
        strTmpDelivModes = sysParameterHome.getValue(
            "PROFIT_RELATED_DELIVERY_MODES");
        if (strTmpDelivModes.length() > 0) {
          strDelivModes = strTmpDelivModes.split(";");
        }
        else {
          strDelivModes = DeliveryMode.PROFIT_MODES;
        }
      }
      else {
        strDelivModes = (String[]) alDelivModes.toArray(new String[0]);
      }
      // Joins the modes into a quoted, comma-separated IN list; modes A and B give 'A','B'.
      strTmpDelivModes = "";
      for (int i = 0; i < strDelivModes.length; i++) {
        if (i == 0) {
          strTmpDelivModes += quoteLiteral(strDelivModes[i]);
        }
        else {
          strTmpDelivModes += "," + quoteLiteral(strDelivModes[i]);
        }
      }
      // Sales branch: sums STB rows that are effective and not cancelled and are paired with a GDN
      // of the same unit and number, keeping only fiscal delivery modes in the list. Warehouse is
      // aliased as SHOP_ID. The other measures are zero, so every union branch has the same nine
      // columns in the same order.
      strSTBSQL =
      "SELECT A.UNIT_ID, A.WAREH_ID AS SHOP_ID, A.FSCL_DATE, SUM(A.TTL_VAL) AS SELL_VAL_X, SUM(A.TTL_COST" +
      ") AS SELL_COST_X, 0 AS COST_PL_X, 0 AS EDSL_VAL_X, 0 AS RCV_VAL_X, 0 AS PAY_VAL_X " +
      "FROM ((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) " +
 "WHERE A.EFFECTIVE = 'T' AND " +
      "A.CANCELLED = 'F' AND B.FSCL_DELIV_MODE IN ( " + strTmpDelivModes + ") " +
      "GROUP BY A.UNIT_ID, A.WAREH_ID, A.FSCL_DATE";

      // Receiving modes follow the same precedence: client list, then the
      // PROFIT_RELATED_RECEIVING_MODES parameter, then ReceivingMode.PROFIT_MODES.
      String[] strRcvModes;
      String strTmpRcvModes;
      if ( (alRcvModes == null) || (alRcvModes.size() == 0)) {
        strTmpRcvModes = sysParameterHome.getValue(
            "PROFIT_RELATED_RECEIVING_MODES");
        if (strTmpRcvModes.length() > 0) {
          strRcvModes = strTmpRcvModes.split(";");
        }
        else {
          strRcvModes = ReceivingMode.PROFIT_MODES;
        }
      }
      else {
        strRcvModes = (String[]) alRcvModes.toArray(new String[0]);
      }
      strTmpRcvModes = "";
      for (int i = 0; i < strRcvModes.length; i++) {
        if (i == 0) {
          strTmpRcvModes += quoteLiteral(strRcvModes[i]);
        }
        else {
          strTmpRcvModes += "," + quoteLiteral(strRcvModes[i]);
        }
      }
      // Value and cost are negated so matching receivings subtract from the sales branch once Z is
      // summed; an STB value of 100 and a GRN value of 30 for the same key give a SELL_VAL of 70.
      strGRNSQL =
      "SELECT A.UNIT_ID, A.WAREH_ID AS SHOP_ID, A.FSCL_DATE, SUM(-A.TTL_VAL) AS SELL_VAL_X, SUM(-A.TTL_COST) AS SELL_COST_X, 0 AS COST_PL_X, 0 AS EDSL_VAL_X, 0 AS RCV_VAL_X, 0 AS PAY_VAL_X " +
      "FROM ((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) " +
 "WHERE A.EFFECTIVE =  'T' AND " +
      "A.CANCELLED = 'F' AND B.FSCL_RCV_MODE IN ( " + strTmpRcvModes + " ) " +
      "GROUP BY A.UNIT_ID, A.WAREH_ID, A.FSCL_DATE";

      // SRP rows of kind PL and progress PS give receipts and payments, each multiplied by
      // EXCH_RATE. The SCV branch adds its TTL_PAY_VAL as receipt value without an exchange rate
      // and contributes no payments.
      String strSRPSQL =
      "SELECT A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, 0 AS SELL_VAL_X, 0 AS SELL_COST_X, 0 AS COST_PL_X, 0 AS EDSL_VAL_X, " +
      " SUM(A.TTL_RCV_VAL * A.EXCH_RATE) AS RCV_VAL_X, " +
      "SUM(A.TTL_PAY_VAL * A.EXCH_RATE) AS PAY_VAL_X " +
      "FROM SRP A " +
      "WHERE A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.SRP_KIND = 'PL' AND A.PROGRESS = 'PS' " +
      "GROUP BY A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE " +
      "UNION ALL " +
      "SELECT A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, 0 AS SELL_VAL_X, 0 AS SELL_COST_X, 0 AS COST_PL_X, 0 AS EDSL_VAL_X, " +
      " SUM(A.TTL_PAY_VAL) AS RCV_VAL_X, " +
      "0 AS PAY_VAL_X " +
      "FROM SCV A " +
      "WHERE A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.SRP_KIND = 'PL' AND A.PROGRESS = 'PS' " +
      "GROUP BY A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE";

      String[] strPayModes;
      String strRLBScvSQL = "";
      // When the client passes no pay modes, the INCOME_UNRELATED_PAY_MODES parameter is used. If
      // that is also null or blank, strRLBScvSQL stays empty and the deduction branch is left out
      // of the union.
      if ( (strIncRelatedPayModes == null) ||
           (strIncRelatedPayModes.length() == 0)) {
        strIncRelatedPayModes = sysParameterHome.getValue(
            "INCOME_UNRELATED_PAY_MODES");
      }
      if ( (strIncRelatedPayModes != null) &&
           (strIncRelatedPayModes.trim().length() > 0)) {
        // Splits on ';' and quotes each code; the first code is written without a comma and the
        // loop prefixes the rest.
        strPayModes = strIncRelatedPayModes.split(";");
        String strPayModeIDs = "";
        if (strPayModes.length > 0) {
          strPayModeIDs = quoteLiteral(strPayModes[0]);
        }
        for (int i = 1; i < strPayModes.length; i++) {
          strPayModeIDs += "," + quoteLiteral(strPayModes[i]);
        }

        String strLJoinShopId = "";
        String strLJoinUnitId = "";
        // When the parameter is true, RLB rows count for their own shop and unit. Otherwise rows
        // whose SHOP_TYPE is 'ML' count for their COUNTER_ID and for that counter shop's OWNER_ID,
        // found through the SHOP join, using the $IIF$ expression.
        if (BoolStr.getBoolean(sysParameterHome.getValue(
            "MULTI_COUNTER_IN_ONE_RLB_ALLOWED"))) {
          strLJoinShopId = "A.SHOP_ID";
          strLJoinUnitId = "A.UNIT_ID";
        }
        else {
          strLJoinShopId = "$IIF$(A.SHOP_TYPE = 'ML', A.COUNTER_ID, A.SHOP_ID)";
          strLJoinUnitId = "$IIF$(A.SHOP_TYPE = 'ML', S.OWNER_ID, A.UNIT_ID)";
        }

        // EDSL_VAL_X sums payment lines whose pay-mode code is in the list, from effective RLB and
        // SCV documents with progress PS. The RLB GROUP BY repeats the same unit and shop
        // expressions as its SELECT, so grouping matches the attribution chosen above.
        strRLBScvSQL =
            "SELECT " +
            strLJoinUnitId + " AS UNIT_ID, " +
            strLJoinShopId + " AS SHOP_ID, A.FSCL_DATE, " +
            "0 AS SELL_VAL_X, 0 AS SELL_COST_X, 0 AS COST_PL_X, " +
            "SUM(D.PAY_VAL) AS EDSL_VAL_X, 0 AS RCV_VAL_X, 0 AS PAY_VAL_X " +
            "FROM ((RLB A INNER JOIN RLB_PAY D ON (A.SHOP_ID = D.SHOP_ID AND A.RLB_NUM = D.RLB_NUM)) " +
            "INNER JOIN PAY_MODE E ON (D.PAY_MODE_ID = E.PAY_MODE_ID)) " +
            "LEFT OUTER JOIN SHOP S ON (A.COUNTER_ID = S.SHOP_ID) " +
            "WHERE A.EFFECTIVE = '" + "T" +
            "' AND A.PROGRESS = '" +
            "PS" + "' AND E.PAY_MODE_CODE IN (" + strPayModeIDs + ")" +
            "GROUP BY " + strLJoinUnitId + ", " + strLJoinShopId + ", A.FSCL_DATE" +
            " UNION ALL " +
            "SELECT " +
            "A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, " +
            "0 AS SELL_VAL_X, 0 AS SELL_COST_X, 0 AS COST_PL_X, " +
            "SUM(D.PAY_VAL) AS EDSL_VAL_X, 0 AS RCV_VAL_X, 0 AS PAY_VAL_X " +
            "FROM (SCV A INNER JOIN SCV_PAY D ON (A.SHOP_ID = D.SHOP_ID AND A.SCV_NUM = D.SCV_NUM)) " +
            "INNER JOIN PAY_MODE E ON (D.PAY_MODE_ID = E.PAY_MODE_ID) " +
            "WHERE A.EFFECTIVE = '" +
            "T" + "' AND A.PROGRESS = '" +
            "PS" +
            "' AND E.PAY_MODE_CODE IN (" + strPayModeIDs + ")" +
            "GROUP BY A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE";
      }
      // When REGISTER_BY_WAREHOUSE_WHEN_COST_CHANGED is true, CAB and CMB documents add COST_PL_X,
      // which is (current − original unit cost) × quantity of the matching stock-ledger rows, per
      // warehouse. A cost moving from 5 to 6 on quantity 10 adds 10. Otherwise both strings stay
      // empty and are left out of the union.
      String strCostAdjustingMethod = "";
      strCostAdjustingMethod = sysParameterHome.getValue(
          "REGISTER_BY_WAREHOUSE_WHEN_COST_CHANGED");
      String strCABSQL = "";
      String strCMBSQL = "";
      if (BoolStr.getBoolean(strCostAdjustingMethod)) {
        strCABSQL =
            "SELECT A.UNIT_ID, C.WAREH_ID AS SHOP_ID, A.FSCL_DATE, 0 AS SELL_VAL_X, 0 AS SELL_COST_X, SUM((B.CUR_UNIT_COST - B.ORG_UNIT_COST) * C.QTY) AS COST_PL_X, 0 AS EDSL_VAL_X, 0 AS RCV_VAL_X, 0 AS PAY_VAL_X " +
            "FROM ((CAB A INNER JOIN CAB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CAB_NUM = B.CAB_NUM)) " +
            "INNER JOIN STK_LEDG_DS C ON (B.UNIT_ID = C.UNIT_ID AND C.DOC_TYPE = 'CAB' AND B.CAB_NUM = C.DOC_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' " +
            "GROUP BY A.UNIT_ID, C.WAREH_ID, A.FSCL_DATE ";

        strCMBSQL =
             "SELECT A.UNIT_ID, C.WAREH_ID AS SHOP_ID, A.FSCL_DATE, 0 AS SELL_VAL_X, 0 AS SELL_COST_X, SUM((B.CUR_UNIT_COST - B.ORG_UNIT_COST) * C.QTY) AS COST_PL_X, 0 AS EDSL_VAL_X, 0 AS RCV_VAL_X, 0 AS PAY_VAL_X " +
             "FROM ((CMB A INNER JOIN CMB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CMB_NUM = B.CMB_NUM))" +
             "INNER JOIN STK_LEDG_DS C ON (B.UNIT_ID = C.UNIT_ID AND C.DOC_TYPE = 'CMB' AND B.CMB_NUM = C.DOC_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
             "WHERE A.EFFECTIVE = 'T' AND A.CANCELLED = 'F'  " +
             "GROUP BY A.UNIT_ID, C.WAREH_ID, A.FSCL_DATE ";
      }

      // GRS_PF is sell − cost + cost_pl − edsl, and NET_PF is sell − cost − edsl + rcv − pay. With
      // sell 100, cost 60, cost_pl 5, edsl 10, rcv 20 and pay 8, GRS_PF is 35 and NET_PF is 42. B
      // joins the shop unit as an inner join, so rows whose SHOP_ID is not in SYS_UNIT drop out. C
      // is the owner link, D the owning unit, and L the warehouse read by the stock filter.
      String strRPSQL =
          "SELECT " + strGroupField + (strGroupField.length() == 0 ? "" : ", ") +
          " SUM(Z.SELL_VAL_X) AS SELL_VAL, " +
          "SUM(Z.SELL_COST_X) AS SELL_COST, SUM(COST_PL_X) AS COST_PL, " +
          "SUM(Z.EDSL_VAL_X) AS EDSL_VAL, " +
          "SUM(Z.SELL_VAL_X - Z.SELL_COST_X + Z.COST_PL_X - Z.EDSL_VAL_X) AS GRS_PF, " +
          "SUM(Z.RCV_VAL_X) AS RCV_VAL, SUM(Z.PAY_VAL_X) AS PAY_VAL, " +
         "SUM(Z.SELL_VAL_X - Z.SELL_COST_X - Z.EDSL_VAL_X + Z.RCV_VAL_X - Z.PAY_VAL_X) AS NET_PF " +

          " FROM (((((" +
          strSTBSQL + " UNION ALL " +
          strGRNSQL + " UNION ALL " +
          strSRPSQL + (strRLBScvSQL.length() == 0 ? "" :
                       " UNION ALL " + strRLBScvSQL) +
          (strCABSQL.length() == 0 ? "" : " UNION ALL " + strCABSQL) +
           (strCMBSQL.length() == 0 ? "" : " UNION ALL " + strCMBSQL) +
          ") Z " +
          "INNER JOIN SYS_UNIT B ON (Z.SHOP_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (Z.SHOP_ID = C.UNIT_ID AND Z.UNIT_ID = C.OWNER_ID)) " +
          "INNER JOIN SYS_UNIT D ON (Z.UNIT_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH L ON (Z.SHOP_ID = L.WAREH_ID)) ";

      // Passed to composeSql as a map from the report's column aliases to the qualified columns
      // they come from.
      HashMap hmAliasFieldName = new HashMap();
      hmAliasFieldName.put("SHOP_NUM", "C.UNIT_NUM");
      hmAliasFieldName.put("SHOP_NAME", "B.UNIT_NAME");
      hmAliasFieldName.put("UNIT_CODE", "D.UNIT_CODE");
      hmAliasFieldName.put("UNIT_NAME", "D.UNIT_NAME");
      hmAliasFieldName.put("FSCL_DATE", "Z.FSCL_DATE");

      // The session's OWNER_ID is written straight into the SQL text below rather than bound as a
      // parameter.
      BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // The clause takes the shape (((1 = 2 [OR owner]) [AND shop list]) [OR hierarchy]). Opening
      // with 1 = 2 leaves the first group false unless the owner test is added. With opFlag 1 and
      // a non-admin allowed shops 7 and 9, the text is "(((1 = 2 OR (C.OWNER_ID = x)) AND
      // (Z.SHOP_ID IN (7,9))))".
      StringBuffer sbWhere = new StringBuffer();
      sbWhere.append("(((1 = 2");
      // The owner test is added for bit 1, or for bit 2 when the user is not an admin. With opFlag
      // 0 neither this nor the hierarchy clause is added, so no row can match.
      if ( (opFlag & 1) != 0 ||
          ( (opFlag & 2) != 0 &&
           !vhIsAdmin.value)) {
        sbWhere.append(" OR (C.OWNER_ID = " + ownerID + ")");
      }
      sbWhere.append(")");
      // Non-admins are further limited to the shop IDs returned by examine.
      if (!vhIsAdmin.value) {
        BigDecimal[] bdShopID = vhShopIDs.value;
        sbWhere.append(" AND (Z.SHOP_ID IN (");
        for (int i = 0; i < bdShopID.length; i++) {
          if (i > 0) {
            sbWhere.append(",");
          }
          sbWhere.append(bdShopID[i]);
        }
        sbWhere.append("))");
      }
      sbWhere.append(")");
      // Bit 2 also admits shops lying under another unit in the same hierarchy. That unit is any
      // permitted shop for a non-admin, or the session owner for an admin. If the outer unit's
      // HIERARCHY is H and its ID is 5, the shop's HIERARCHY must start with H followed by "5|".
      if ( (opFlag & 2) != 0) {
        sbWhere.append(
            " OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = Z.SHOP_ID AND ");
        if (!vhIsAdmin.value) {
          BigDecimal[] bdShops = vhShopIDs.value;
          sbWhere.append("Z2.UNIT_ID IN (");
          for (int i = 0; i < bdShops.length; i++) {
            if (i > 0) {
              sbWhere.append(",");
            }
            sbWhere.append(bdShops[i]);
          }
          sbWhere.append(")");
        }
        else {
          sbWhere.append("Z2.UNIT_ID = " + ownerID);
        }
        sbWhere.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
      }
      sbWhere.append(")");

      // sbWhere is never empty at this point, so the AND is always added. The date is formatted as
      // yyyyMMdd for $STRTODATE$, and rows before the user's starting date are excluded.
      VariantHolder<java.util.Date> vhStartingDate = new VariantHolder<java.util.Date>();
      if (!sysUserPaHome.getStartingDate(null, vhStartingDate, extra))
        throw new Exception(extra.value);
      if (vhStartingDate.value != null) {
        if (sbWhere.length() > 0) {
          sbWhere.append(" AND ");
        }
        sbWhere.append("(Z.FSCL_DATE >= $STRTODATE$('" +
                       new SimpleDateFormat("yyyyMMdd").format(vhStartingDate.value) + "')) ");
      }
      // Applied only when STOCK_ADOPTED is given. Because L is an outer join, a row with no
      // matching warehouse has a null flag and fails this test whichever way it is set.
      if (strStockAdopted != null && strStockAdopted.length() > 0) {
    	  sbWhere.append(" AND (L.STK_ADOPTED = '" + (BoolStr.getBoolean(strStockAdopted) ? "T" : "F") + "')");
      }
      // composeSql puts the final statement into ns from the base SQL, the WHERE text, the group
      // and order lists and the client criteria; the rows then load into the caller's RecordSet.
      ProvideHelper.composeSql(ns, strRPSQL, sbWhere.toString(),
                               strLJoinField, "", strOrderField, criteriaData,
                               hmAliasFieldName);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsResult);

      if (isRPExpanded) {
        // The two item queries below reuse the same WHERE text and group lists, adding the item
        // column to the grouping and the order. Each group key's item rows therefore come out
        // contiguous, which the locate-and-scan loop further down relies on.
        RecordSet RPRcvRS = new RecordSet();

        //收款项目明细
        strRPSQL =
            "SELECT " + strGroupField + (strGroupField.length() == 0 ? "" : ", ") +
            "Z.SR_ITEM, SUM(Z.RCV_VAL) AS RCV_VAL " +
            "FROM ((((( " +
            "SELECT A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, B.SR_ITEM, SUM(B.RCV_VAL) AS RCV_VAL " +
            "FROM SRP A INNER JOIN SRP_RCV B ON (A.UNIT_ID = B.UNIT_ID AND A.SRP_NUM = B.SRP_NUM) " +
            "WHERE A.EFFECTIVE = '" +
            "T" +
            "' AND " +
            "A.CANCELLED = '" +
            "F" + "' AND " +
            "A.SRP_KIND = '" + "PL" + "' AND A.PROGRESS = 'PS' " +
            "GROUP BY A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, B.SR_ITEM " +
            ") Z " +
            "INNER JOIN SYS_UNIT B ON (Z.SHOP_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (Z.SHOP_ID = C.UNIT_ID AND Z.UNIT_ID = C.OWNER_ID)) " +
            "INNER JOIN SYS_UNIT D ON (Z.UNIT_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH L ON (Z.SHOP_ID = L.WAREH_ID)) ";
        // Receipt items come from SRP_RCV lines of PL documents with progress PS, grouped and
        // sorted by the report keys and then by SR_ITEM.
        ProvideHelper.composeSql(ns, strRPSQL, sbWhere.toString(),
                                 strLJoinField + (strLJoinField.length() == 0 ? "" : ", ") + "Z.SR_ITEM ", "",
                                 strOrderField + (strOrderField.length() == 0 ? "" : ", ") + "Z.SR_ITEM ",
                                 criteriaData, hmAliasFieldName);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), RPRcvRS);

        RecordSet RPPayRS = new RecordSet();

        //支出项目明细
        strRPSQL =
            "SELECT " + strGroupField + (strGroupField.length() == 0 ? "" : ", ") +
            "Z.SP_ITEM, SUM(Z.PAY_VAL) AS PAY_VAL " +
            "FROM ((((( " +
            "SELECT A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, B.SP_ITEM, SUM(B.PAY_VAL) AS PAY_VAL " +
            "FROM SRP A INNER JOIN SRP_PAY B ON (A.UNIT_ID = B.UNIT_ID AND A.SRP_NUM = B.SRP_NUM) " +
            "WHERE A.EFFECTIVE = '" +
            "T" +
            "' AND " +
            "A.CANCELLED = '" +
            "F" + "' AND " +
            "A.SRP_KIND = '" + "PL" + "' AND A.PROGRESS = 'PS' " +
            "GROUP BY A.UNIT_ID, A.SHOP_ID, A.FSCL_DATE, B.SP_ITEM " +
            ") Z " +
            "INNER JOIN SYS_UNIT B ON (Z.SHOP_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (Z.SHOP_ID = C.UNIT_ID AND Z.UNIT_ID = C.OWNER_ID)) " +
            "INNER JOIN SYS_UNIT D ON (Z.UNIT_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH L ON (Z.SHOP_ID = L.WAREH_ID)) ";
        // Payment items are built the same way from SRP_PAY lines and SP_ITEM.
        ProvideHelper.composeSql(ns, strRPSQL, sbWhere.toString(),
                                 strLJoinField + (strLJoinField.length() == 0 ? "" : ", ") + "Z.SP_ITEM ", "",
                                 strOrderField + (strOrderField.length() == 0 ? "" : ", ") + "Z.SP_ITEM ",
                                 criteriaData, hmAliasFieldName);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), RPPayRS);

        // The widened layout is built on a clone, so rsResult's own format stays as loaded while
        // new columns are appended to rfTmp.
        RecordFormat rfTmp = (RecordFormat) rsResult.getFormat().clone();
        SysCodeHome sysCodeHome = WaiterFactory.getWaiter(
            SysCodeHome.class);
        // get fills slot 1 of the array with the code list, and only that slot is read; the same
        // holder is reused for the SP_ITEM lookup with a fresh array.
        VariantHolder<RecordSet[]> vhRSs = new VariantHolder<RecordSet[]>();
        RecordSet rsSrItem = new RecordSet();
        RecordSet[] rsTmp = new RecordSet[2];
        rsTmp[1] = rsSrItem;
        vhRSs.value = rsTmp;
        if (!sysCodeHome.get("SR_ITEM", (VariantHolder) vhRSs, extra))
          throw new Exception(extra.value);
        RecordFieldFormat rfTmpField;
        for (int i = 0; i < rsSrItem.recordCount(); i++) {
          // Each receipt code adds a field shaped like SRP_RCV.RCV_VAL; code 01 described as Rent
          // gives a field RCV_VAL$01 labelled "Rent+". Payment fields get a "-" suffix instead.
          rfTmpField = new RecordFieldFormat("SRP_RCV.RCV_VAL");
          rfTmpField.setName("RCV_VAL$" +
                             rsSrItem.getRecord(i).getField("CODE").getString());
          rfTmpField.setLabel(rsSrItem.getRecord(i).getField("DESCRIPTION").
                              getString() + "+");
          rfTmp.appendField(rfTmpField);
        }
        RecordSet spItemRS = new RecordSet();
        RecordSet[] vhRSPayTmp = new RecordSet[2];
        vhRSPayTmp[1] = spItemRS;
        vhRSs.value = vhRSPayTmp;
        if (!sysCodeHome.get("SP_ITEM", (VariantHolder) vhRSs, extra))
          throw new Exception(extra.value);
        for (int i = 0; i < spItemRS.recordCount(); i++) {
          rfTmpField = new RecordFieldFormat("SRP_PAY.PAY_VAL");
          rfTmpField.setName("PAY_VAL$" +
                             spItemRS.getRecord(i).getField("CODE").getString());
          rfTmpField.setLabel(spItemRS.getRecord(i).getField("DESCRIPTION").
                              getString() + "-");
          rfTmp.appendField(rfTmpField);
        }
        RecordSet rsTmpResult = new RecordSet(rfTmp);
        rsTmpResult.setTrace(false);

        // strUnitCode and strShopNum are set only for the grouping in use, and dFSCLDate only when
        // the date is checked. A null key part is skipped in the match tests below.
        String strUnitCode = null;
        String strShopNum = null;
        Date dFSCLDate = null;
        ArrayList alNames = null;
        ArrayList alValues = null;
        Record rTmp, rTmpResult;
        int iIndex;
        // Each summary row is copied into the widened set. For each item set, the first row
        // matching the row's key is located, and rows are then walked forward while the key still
        // matches, so the item sets must be sorted by that key.
        for (int i = 0; i < rsResult.recordCount(); i++) {
          alNames = new ArrayList();
          alValues = new ArrayList();
          if (strShopType.equals("SHOP")) {
            strUnitCode = rsResult.getRecord(i).getField("UNIT_CODE").
                getString();
            strShopNum = rsResult.getRecord(i).getField("SHOP_NUM").getString();
            alNames.add("UNIT_CODE");
            alNames.add("SHOP_NUM");
            alValues.add(strUnitCode);
            alValues.add(strShopNum);
          }
          else if (strShopType.equals("SHOP_OWNER")) {
            strUnitCode = rsResult.getRecord(i).getField("UNIT_CODE").
                getString();
            alNames.add("UNIT_CODE");
            alValues.add(strUnitCode);
          }
          if (isDateChecked) {
            dFSCLDate = rsResult.getRecord(i).getField("FSCL_DATE").getDate();
            alNames.add("FSCL_DATE");
            alValues.add(dFSCLDate);
          }
          rTmp = rsResult.getRecord(i);
          rTmpResult = rsTmpResult.append();
          rTmpResult.copyFrom(rTmp, null);

          // The loop condition treats a negative index from locate as no match, so no item value
          // is written for that summary row.
          iIndex = RPRcvRS.locate(0, (String[]) alNames.toArray(new String[0]),
                                   alValues.toArray(new Object[0]), 0);
          while (iIndex < RPRcvRS.recordCount() && iIndex >= 0
                 &&
                 ( (strUnitCode == null) ||
                  strUnitCode.equals(
                      RPRcvRS.getRecord(iIndex).getField("UNIT_CODE").getString()))
                 && ( (strShopNum == null) ||
                     strShopNum.equals(RPRcvRS.getRecord(iIndex).getField(
              "SHOP_NUM").getString()))
                       &&
                       ( (dFSCLDate == null) ||
                        dFSCLDate.equals(RPRcvRS.getRecord(iIndex).getField(
              "FSCL_DATE").getDate()))) {

            // Writes the item total into the column named after its code, so every item code in
            // the query results must have been appended from the SR_ITEM code list.
            rTmpResult.getField("RCV_VAL$" +
                                RPRcvRS.getRecord(iIndex).getField("SR_ITEM").getString()
                                ).
                setNumber(RPRcvRS.getRecord(iIndex).getField("RCV_VAL").getNumber());
            iIndex++;
          }
          iIndex = RPPayRS.locate(0, (String[]) alNames.toArray(new String[0]),
                                  alValues.toArray(new Object[0]), 0);
          while (iIndex < RPPayRS.recordCount() && iIndex >= 0
                 &&
                 ( (strUnitCode == null) ||
                  strUnitCode.equals(
                      RPPayRS.getRecord(iIndex).getField("UNIT_CODE").getString()))
                 && ( (strShopNum == null) ||
                     strShopNum.equals(RPPayRS.getRecord(iIndex).getField(
              "SHOP_NUM").getString()))
                 &&
                 ( (dFSCLDate == null) ||
                  dFSCLDate.equals(RPPayRS.getRecord(iIndex).getField(
              "FSCL_DATE").getDate()))) {
            // Payment totals land in PAY_VAL$ columns the same way, using the SP_ITEM code of each
            // matching row.
            rTmpResult.getField("PAY_VAL$" +
                                RPPayRS.getRecord(iIndex).getField("SP_ITEM").getString()).
                setNumber(RPPayRS.getRecord(iIndex).getField("PAY_VAL").getNumber());
            iIndex++;
          }
        }
        // In expanded mode the caller's holder is pointed at the widened set; otherwise it keeps
        // rsResult, loaded in place.
        resultSet.value = rsTmpResult;
      }
      return true;
    }
    catch (Exception ex) {
      // The finally block below closes the statement on both paths and ignores any error from
      // close.
      ExceptionFormat.format(ex, extra);
      return false;
    }
    finally {
      if (ns != null) {
        try {
          ns.close();
        }
        catch (Exception e) {
        }
      }
    }
  }

  /**
   * picturePiece must be an Object[] of unit ID, shop ID and fiscal date, and clientContext a
   * HashMap with SHOP and DATE_CHECKED. Receipt items load into resultSet.value and payment items
   * into extra2.value, and both must already hold RecordSets.
   */
  public boolean listRp(Object clientContext, Object picturePiece,
                        Object optionData,
                        VariantHolder<Object> resultSet,
                        VariantHolder<Object> extra2,
                        VariantHolder<String> extra)
      throws
      RemoteException {
    try {
      BigDecimal bdUnitID = (BigDecimal) ( (Object[]) picturePiece)[0];
      BigDecimal bdShopID = (BigDecimal) ( (Object[]) picturePiece)[1];
      Date dFSCLDate = (Date) ( (Object[]) picturePiece)[2];

      RecordSet rsResult = (RecordSet) resultSet.value;
      RecordSet rsResult2 = (RecordSet) extra2.value;

      HashMap hmAliasFieldName = new HashMap();
      hmAliasFieldName.put("SR_ITEM", "B.SR_ITEM");
      hmAliasFieldName.put("SHOP_NUM", "C.UNIT_NUM");
      hmAliasFieldName.put("FSCL_DATE", "A.FSCL_DATE");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      HashMap hmCriteria = (HashMap) clientContext;

      // Totals RCV_VAL per SR_ITEM for one unit's PL documents with progress PS, with the values
      // bound through named parameters.
      String strRPSQL =
          "SELECT B.SR_ITEM, SUM(B.RCV_VAL) AS SR_VAL " +
          "FROM (((SRP A INNER JOIN SRP_RCV B ON (A.UNIT_ID = B.UNIT_ID AND A.SRP_NUM = B.SRP_NUM))" +
          "INNER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.SHOP_ID = C.UNIT_ID)) ";

      String strRPWhere = "A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND " +
          "A.CANCELLED = :CANCELLED AND A.SRP_KIND = :SRP_KIND AND A.PROGRESS = :PROGRESS ";

      // Shop and date conditions are added only when the criteria ask for them, and the same tests
      // gate the binds below, so each placeholder in the text gets a value. DATE_CHECKED is
      // compared with "T" directly here.
      if ( ( (String) hmCriteria.get("SHOP")).equals("SHOP")) {
        strRPWhere += "AND A.SHOP_ID = :SHOP_ID ";
      }
      if ( ( (String) hmCriteria.get("DATE_CHECKED")).equals("T")) {
        strRPWhere += "AND A.FSCL_DATE = :FSCL_DATE";
      }
      ProvideHelper.composeSql(ns, strRPSQL, strRPWhere, "B.SR_ITEM", "",
                               "B.SR_ITEM", optionData,
                               hmAliasFieldName);
      ns.setBigDecimal("UNIT_ID", bdUnitID);
      ns.setString("EFFECTIVE", "T");
      ns.setString("CANCELLED", "F");
      ns.setString("SRP_KIND", "PL");
      ns.setString("PROGRESS", "PS");
      if ( ( (String) hmCriteria.get("SHOP")).equals("SHOP")) {
        ns.setBigDecimal("SHOP_ID", bdShopID);
      }
      if ( ( (String) hmCriteria.get("DATE_CHECKED")).equals("T")) {
        // The cast requires the passed date to be a java.sql.Date at run time; any other Date
        // subclass throws, and the catch turns that into a false return.
        ns.setDate("FSCL_DATE", (java.sql.Date) dFSCLDate);
      }
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsResult);

      //支出项目设置
      strRPSQL =
          "SELECT B.SP_ITEM, SUM(B.PAY_VAL) AS SP_VAL " +
          "FROM (((SRP A INNER JOIN SRP_PAY B ON (A.UNIT_ID = B.UNIT_ID AND A.SRP_NUM = B.SRP_NUM))" +
          "INNER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.SHOP_ID = C.UNIT_ID)) ";

      // The WHERE text is rebuilt from scratch because the earlier string already carries the
      // optional conditions.
      strRPWhere = "A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND " +
          "A.CANCELLED = :CANCELLED AND A.SRP_KIND = :SRP_KIND AND A.PROGRESS = :PROGRESS ";

      if ( ( (String) hmCriteria.get("SHOP")).equals("SHOP")) {
        strRPWhere += "AND A.SHOP_ID = :SHOP_ID ";
      }
      if ( ( (String) hmCriteria.get("DATE_CHECKED")).equals("T")) {
        strRPWhere += "AND A.FSCL_DATE = :FSCL_DATE";
      }
      ProvideHelper.composeSql(ns, strRPSQL, strRPWhere, "SP_ITEM", "",
                               "SP_ITEM", optionData,
                               hmAliasFieldName);
      ns.setBigDecimal("UNIT_ID", bdUnitID);
      ns.setString("EFFECTIVE", "T");
      ns.setString("CANCELLED", "F");
      ns.setString("SRP_KIND", "PL");
      ns.setString("PROGRESS", "PS");
      if ( ( (String) hmCriteria.get("SHOP")).equals("SHOP")) {
        ns.setBigDecimal("SHOP_ID", bdShopID);
      }
      if ( ( (String) hmCriteria.get("DATE_CHECKED")).equals("T")) {
        ns.setDate("FSCL_DATE", (java.sql.Date) dFSCLDate);
      }
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsResult2);
      // Closes the statement after both result sets have loaded.
      ns.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, extra);
      return false;
    }
  }
}
