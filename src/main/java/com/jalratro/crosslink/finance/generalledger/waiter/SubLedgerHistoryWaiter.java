/*
 * Serves sub-ledger history: one row per unit, fiscal period, account and account item, carrying
 * the matching SUB_LEDG_H balances when such a row exists. list first checks the
 * FINANCE.GENERAL-LEDGER feature and the SUB_LEDGER_HISTORY permission. It then loads the session
 * owner's rows, narrowed by caller criteria. get loads one row by its five-part key. Both share
 * SUB_LEDGER_HISTORY_QUERY and the TxUnit connection; list reports failures through errorMsg,
 * while get throws RemoteException.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.SubLedgerHistoryHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SubLedgerHistoryWaiter implements SubLedgerHistoryHome {
  /**
   * AB_PF units are crossed with the FSCL_PERD rows of Global.GLOBAL_ID that lie between the
   * unit's INIT and CUR periods, inclusive at both ends, comparing year first and then period. For
   * example, with INIT 5/11 and CUR 6/2, the periods 5/11, 5/12, 6/1 and 6/2 qualify if they
   * exist. Each period is paired with the ACCOUNT rows of its AB_TYPE, kept only where AC_USG
   * links account and unit, and expanded to every AC_ITEM of that usage's AC_TYPE. The LEFT OUTER
   * JOIN keeps combinations without SUB_LEDG_H rows, whose balances are null.
   */
  private static final String SUB_LEDGER_HISTORY_QUERY =
    "SELECT A.UNIT_ID, A.AB_TYPE, A.FSCL_YEAR, A.FSCL_PERD, A.AC_ID, " +
    "A.AC_NUM, A.AC_NAME, A.AC_ITEM_ID, A.AC_ITEM_NUM, " +
    "A.AC_ITEM_NAME, Z.INIT_DB_BAL, Z.INIT_CR_BAL, " +
    "Z.DB_VAL, Z.CR_VAL, Z.FNL_DB_BAL, Z.FNL_CR_BAL " +
    "FROM (SELECT A.UNIT_ID, A.AB_TYPE, A.FSCL_YEAR, A.FSCL_PERD, A.AC_ID, A.AC_NUM, A.AC_NAME, B.AC_TYPE, " +
    "C.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME " +
    "FROM $@ACCESS@($(SELECT A.UNIT_ID, A.AB_TYPE, B.FSCL_YEAR, B.FSCL_PERD, " +
    "C.AC_ID, C.AC_NUM, C.AC_NAME " +
    "FROM (AB_PF A INNER JOIN FSCL_PERD B ON (B.UNIT_ID = " +
    Global.GLOBAL_ID + " AND " +
    "(A.INIT_FSCL_YEAR < B.FSCL_YEAR OR " +
    "(A.INIT_FSCL_YEAR = B.FSCL_YEAR AND A.INIT_FSCL_PERD <= B.FSCL_PERD)) AND " +
    "(A.CUR_FSCL_YEAR > B.FSCL_YEAR OR " +
    "(A.CUR_FSCL_YEAR = B.FSCL_YEAR AND A.CUR_FSCL_PERD >= B.FSCL_PERD)))) " +
    "INNER JOIN ACCOUNT C ON (A.AB_TYPE = C.AB_TYPE)) A " +
    "INNER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)$@ACCESS@)$ " +
    "INNER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_TYPE = C.AC_TYPE)" +
    ") A " +
    "LEFT OUTER JOIN SUB_LEDG_H Z " +
    "ON (A.UNIT_ID = Z.UNIT_ID AND A.FSCL_YEAR = Z.FSCL_YEAR AND " +
    "A.FSCL_PERD = Z.FSCL_PERD AND " +
    "A.AC_ITEM_ID = Z.AC_ITEM_ID AND A.AC_ID = Z.AC_ID)";

  public SubLedgerHistoryWaiter() {
  }

  public boolean list(Object criteria, VariantHolder<Object> rs, VariantHolder<String> errorMsg) throws
      RemoteException {
    try {
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

      SysUserPaHome secHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (!secHome.validate(null, "SUB_LEDGER_HISTORY",
                            Global.UNKNOWN_ID, errorMsg)) {
        throw new Exception(errorMsg.value);
      }

      // Descriptive columns resolve to derived table A and balance columns to Z, matching the
      // aliases in the query.
      HashMap<String, String> columnNames = new HashMap<String, String>();

      columnNames.put("UNIT_ID", "A.UNIT_ID");
      columnNames.put("AB_TYPE", "A.AB_TYPE");
      columnNames.put("FSCL_YEAR", "A.FSCL_YEAR");
      columnNames.put("FSCL_PERD", "A.FSCL_PERD");
      columnNames.put("AC_ID", "A.AC_ID");
      columnNames.put("AC_NUM", "A.AC_NUM");
      columnNames.put("AC_NAME", "A.AC_NAME");
      columnNames.put("AC_ITEM_ID", "A.AC_ITEM_ID");
      columnNames.put("AC_ITEM_NUM", "A.AC_ITEM_NUM");
      columnNames.put("AC_ITEM_NAME", "A.AC_ITEM_NAME");
      columnNames.put("INIT_DB_BAL", "Z.INIT_DB_BAL");
      columnNames.put("INIT_CR_BAL", "Z.INIT_CR_BAL");
      columnNames.put("DB_VAL", "Z.DB_VAL");
      columnNames.put("CR_VAL", "Z.CR_VAL");
      columnNames.put("FNL_DB_BAL", "Z.FNL_DB_BAL");
      columnNames.put("FNL_CR_BAL", "Z.FNL_CR_BAL");

      // rs.value must already hold a RecordSet. A null holder ends in the catch block with false.
      RecordSet result = (RecordSet) rs.value;
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());

      // The fixed condition pins only the unit, so any restriction on period, account or item
      // comes from criteria through columnNames.
      ProvideHelper.composeSql(sql, SUB_LEDGER_HISTORY_QUERY,
                               "A.UNIT_ID = :UNIT_ID",
                               "", "", "A.AC_NUM, A.AC_ITEM_NUM", criteria,
                               columnNames);
      // The unit is always the session context's OWNER_ID, so criteria cannot reach another unit's
      // history.
      sql.setBigDecimal("UNIT_ID",
                        (BigDecimal) WaiterFactory.getSession().getContext().
                        getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(sql.executeQuery(), result);
      sql.close();

      return true;
    }
    catch (Exception e) {
      // Permission refusals and query failures alike return false, with the text in errorMsg.
      ExceptionFormat.format(e, errorMsg);
      return false;
    }
  }

  public boolean get(Object primaryKey, VariantHolder<Object> rs,
                     VariantHolder<String> errorMsg) throws RemoteException {
    try {
      // Key order is {unit, fiscal year, fiscal period, account item id, account id}, with the
      // item before the account, unlike the column order of the query. Swapping them matches a
      // different row or none.
      Object[] parts = (Object[]) primaryKey;
      BigDecimal unitID = (BigDecimal) parts[0];
      BigDecimal fsclYear = (BigDecimal) parts[1];
      BigDecimal fsclPerd = (BigDecimal) parts[2];
      BigDecimal acItemID = (BigDecimal) parts[3];
      BigDecimal acID = (BigDecimal) parts[4];
      boolean success;
      RecordSet result;

      // A null rs only tests for existence through next(). An empty holder gets a
      // TransientRecordSet to receive the row.
      if (rs != null && rs.value == null) {
        rs.value = new TransientRecordSet();
      }

      result = rs != null ? (RecordSet) rs.value : null;

      Connection con = TxUnit.getConnection();
      NamedStatement sql = new NamedStatement(con);

      // All five key parts are bound, so the lookup addresses a single combination of unit,
      // period, account and item.
      sql.prepare(SUB_LEDGER_HISTORY_QUERY +
                  " WHERE A.UNIT_ID = :UNIT_ID AND A.FSCL_YEAR = :FSCL_YEAR AND " +
                  "A.FSCL_PERD = :FSCL_PERD AND A.AC_ITEM_ID = :AC_ITEM_ID AND " +
                  "A.AC_ID = :AC_ID");
      sql.setBigDecimal("UNIT_ID", unitID);
      sql.setBigDecimal("FSCL_YEAR", fsclYear);
      sql.setBigDecimal("FSCL_PERD", fsclPerd);
      sql.setBigDecimal("AC_ITEM_ID", acItemID);
      sql.setBigDecimal("AC_ID", acID);

      ResultSet rsWrapper = sql.executeQuery();

      if (result != null) {
        RecordSetHelper.loadFromResultSet(rsWrapper, result);
        success = result.recordCount() > 0;
      } else {
        success = rsWrapper.next();
      }

      rsWrapper.close();
      sql.close();

      // When nothing matches, the result is false, and errorMsg names the SUB_LEDG_H caption and
      // the account item id, not the account id.
      if (!success) {
        errorMsg.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SUB_LEDG_H"),
            acItemID);
      }

      return success;
    } catch (Exception e) {
      // Every failure, including a malformed key, is rethrown as a RemoteException.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
}
