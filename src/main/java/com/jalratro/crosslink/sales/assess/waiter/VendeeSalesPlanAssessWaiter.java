/*
 * Builds the sales plan assessment report for one plan. It first runs a feature gate and a user
 * permission check. It then reads the plan header's progress and date range, turns the optional
 * vendee and product category filters into quoted IN lists, and loads detail rows into the
 * caller's record set. An assessed plan reports its stored finished quantity and value; any other
 * plan computes them as sales deliveries minus sales returns within the plan's dates. Any failure
 * becomes a message in the message holder, marks the transaction for rollback and returns false.
 */
package com.jalratro.crosslink.sales.assess.waiter;

import com.jalratro.crosslink.sales.assess.homeintf.VendeeSalesPlanAssessHome;
import com.jalratro.crosslink.sales.assess.types.EspProgress;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no fields, so each report call prepares its own statement on the current transaction's
 * connection.
 */
public class VendeeSalesPlanAssessWaiter implements VendeeSalesPlanAssessHome {
  public VendeeSalesPlanAssessWaiter() {}

  @Override
  public boolean report(
      BigDecimal unitId, String espNum, Object /* HashMap */ params,
      VariantHolder<Object> /* RecordSet */ recordSetHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // Runs first, so nothing is read when the feature is off; anything thrown here ends in the
      // catch below.
      AttributeJudger.checkEnabled("SALES.ASSESS");
      
      // The holder must already carry a RecordSet: rows are loaded into that same instance rather
      // than into a new one, and any other type fails the cast and ends in the catch.
      RecordSet recordSet = (RecordSet)recordSetHolder.value;

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // On a failed check, the message that validate left in the holder becomes the exception
      // text, which the catch formats back into the holder.
      if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_ASSESS", Global.UNKNOWN_ID, messageHolder))
        throw new Exception(messageHolder.value);

      // The statement is prepared up to three times in turn: once for the header and once for
      // whichever detail query is chosen.
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      namedStatement.prepare(
          "SELECT PROGRESS, FROM_DATE, TO_DATE FROM ESP WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("ESP_NUM", espNum);
      ResultSet resultSet = namedStatement.executeQuery();
      // With no header row, the method throws an unknown-object message naming the plan number, so
      // a missing plan returns false rather than an empty report.
      if (resultSet.next()) {
        Date tmpFromDate = resultSet.getDate("FROM_DATE");
        Date tmpToDate = resultSet.getDate("TO_DATE");
        String progress = resultSet.getString("PROGRESS");
        // The header result set is closed before the same statement is prepared again for the
        // detail query.
        resultSet.close();
        
        // Semicolon-separated vendee numbers become a quoted SQL IN list
        String vendeeNum = (String)((HashMap<?, ?>)params).get("VENDEE_NUM");
        String vendeeNums = "";
        if (vendeeNum != null && vendeeNum.trim().length() > 0) {
          String[] vendeeNumArray = vendeeNum.split(";");
          for (int i = 0; i < vendeeNumArray.length; i++) {
            String tmpVendeeNum = vendeeNumArray[i].trim();
            if (tmpVendeeNum.length() == 0)
              continue;
            if (vendeeNums.length() > 0)
              vendeeNums += ",";
            // Trimming drops padding, empty pieces are skipped, and embedded quotes are doubled: "
            // A01; ;O'K " becomes 'A01','O''K'.
            vendeeNums += "'" + tmpVendeeNum.replace("'", "''") + "'";
          }
        }
        
        // Semicolon-separated product categories become a quoted SQL IN list
        String prodCatId = (String)((HashMap<?, ?>)params).get("PROD_CAT_ID");
        String prodCatIds = "";
        if (prodCatId != null && prodCatId.trim().length() > 0) {
          String[] prodCatIdArray = prodCatId.split(";");
          for (int i = 0; i < prodCatIdArray.length; i++) {
            String tmpProdCatId = prodCatIdArray[i].trim();
            if (tmpProdCatId.length() == 0)
              continue;
            if (prodCatIds.length() > 0)
              prodCatIds += ",";
            // This list feeds only the computed branch; the assessed branch ignores PROD_CAT_ID
            // entirely.
            prodCatIds += "'" + tmpProdCatId.replace("'", "''") + "'";
          }
        }
        
        // Assessed plans read the finished figures stored on ESP_DTL; every other progress code
        // recomputes them live from goods movements.
        if (progress.equals(EspProgress.ASSESSED)) {
          // Each ratio divides finished by planned, but falls back to the finished figure itself
          // when the plan is zero. For example, QTY 200 and FIN_QTY 150 give QTY_CPRT 0.75, while
          // QTY 0 and FIN_QTY 30 give 30.
          namedStatement.prepare(
              "SELECT A.UNIT_ID, D.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, " +
              "A.ESP_NUM, A.VENDEE_ID, A.QTY, A.VAL, A.FIN_QTY, A.FIN_VAL, " +
              "$IIF$(A.QTY = 0, A.FIN_QTY, A.FIN_QTY/A.QTY) AS QTY_CPRT, " +
              "$IIF$(A.VAL = 0, A.FIN_VAL, A.FIN_VAL/A.VAL) AS VAL_CPRT, A.REMARKS " +
              "FROM (((ESP_DTL A " +
              "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
              "LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID))" +
              "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.VENDEE_ID = D.UNIT_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.ESP_NUM = :ESP_NUM" +
              (vendeeNums.length() == 0 ? "" : (" AND D.UNIT_NUM IN (" + vendeeNums + ")")));
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setString("ESP_NUM", espNum);
          RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet);
        } else {
          // FIN_QTY and FIN_VAL are the per-vendee delivery total minus the return total, each
          // treated as 0 when no movement exists. For example, 120 delivered and 20 returned
          // against QTY 80 give FIN_QTY 100 and QTY_CPRT 1.25. The product category filter narrows
          // both totals alike.
          namedStatement.prepare(
                "SELECT A.UNIT_ID, D.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, " +
                "A.ESP_NUM, A.VENDEE_ID, " +
                "A.QTY, A.VAL, A.REMARKS, " +
                "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS FIN_QTY, " +
                "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS FIN_VAL, " +
                "$IIF$(A.QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), " +
                "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.QTY) AS QTY_CPRT, " +
                "$IIF$(A.VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), " +
                "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.VAL) AS VAL_CPRT " +
                "FROM $@ACCESS@((((($ ESP_DTL A " +
                "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.VENDEE_ID = D.UNIT_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN (" +
                  "SELECT A.RCV_UNIT_ID, SUM(C.QTY) AS GDN_TTL_QTY, SUM(C.VAL) AS GDN_TTL_VAL " +
                  "FROM ((((GDN A " +
                  "INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
                  "INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)) " +
                  "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) " +
                  "INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
                  "WHERE A.DELIV_MODE = :DELIV_MODE AND B.FSCL_DATE >= :GDN_FROM_DATE AND B.FSCL_DATE <= :GDN_TO_DATE " +
                  (prodCatIds.length() == 0 ? "" : (" AND E.PROD_CAT_ID IN (" + prodCatIds + ")")) +
                  "GROUP BY RCV_UNIT_ID" +
                ")E ON (A.VENDEE_ID = E.RCV_UNIT_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN (" +
                  "SELECT A.DELIV_UNIT_ID, SUM(C.QTY) AS GRN_TTL_QTY, SUM(C.VAL) AS GRN_TTL_VAL " +
                  "FROM ((((GRN A " +
                  "INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
                  "INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)) " +
                  "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) " +
                  "INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
                  "WHERE A.RCV_MODE = :RCV_MODE AND B.FSCL_DATE >= :GRN_FROM_DATE AND B.FSCL_DATE <= :GRN_TO_DATE " +
                  (prodCatIds.length() == 0 ? "" : (" AND E.PROD_CAT_ID IN (" + prodCatIds + ")")) +
                  "GROUP BY DELIV_UNIT_ID" +
                ")F ON (A.VENDEE_ID = F.DELIV_UNIT_ID)$@ACCESS@)$ " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.ESP_NUM = :ESP_NUM" +
                (vendeeNums.length() == 0 ? "" : (" AND D.UNIT_NUM IN (" + vendeeNums + ")")));
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setString("ESP_NUM", espNum);
          // Only deliveries with mode SELL count toward the total, and only receipts with mode
          // SLRT are subtracted.
          namedStatement.setString("DELIV_MODE", "SELL");
          // Both subqueries use the header's FROM_DATE and TO_DATE, inclusive at both ends and
          // matched on FSCL_DATE. Each value is converted into a java.sql.Date for the driver.
          namedStatement.setDate("GDN_FROM_DATE", new java.sql.Date(tmpFromDate.getTime()));
          namedStatement.setDate("GDN_TO_DATE", new java.sql.Date(tmpToDate.getTime()));
          namedStatement.setString("RCV_MODE", "SLRT");
          namedStatement.setDate("GRN_FROM_DATE", new java.sql.Date(tmpFromDate.getTime()));
          namedStatement.setDate("GRN_TO_DATE", new java.sql.Date(tmpToDate.getTime()));
          RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet);
        }
      } else
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
            "ESP"), espNum));
      namedStatement.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
