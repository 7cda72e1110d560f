/*
 * Serves general-ledger balances: every ACCOUNT whose AB_TYPE matches an AB_PF unit is paired with
 * that unit's GEN_LEDG row, if one exists. list first checks that the FINANCE.GENERAL-LEDGER
 * feature is enabled and the GENERAL_LEDGER permission is granted. It then loads the detail
 * accounts of the session's OWNER_ID unit, narrowed by caller criteria. get loads one account by
 * unit and account id. Both methods share GENERAL_LEDGER_QUERY and the connection from TxUnit.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerHome;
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

public class GeneralLedgerWaiter implements GeneralLedgerHome {
  /**
   * Derived table A carries IS_DTL only so that callers can filter on it. The LEFT OUTER JOIN
   * keeps accounts that have no GEN_LEDG row; their balance columns come back null. Appended
   * conditions must use alias A.
   */
  private static final String GENERAL_LEDGER_QUERY =
    "SELECT A.UNIT_ID, A.AB_TYPE, A.AC_ID, A.AC_NUM, A.AC_NAME, " +
    "B.INIT_DB_BAL, B.INIT_CR_BAL, B.DB_VAL, B.CR_VAL, B.FNL_DB_BAL, " +
    "B.FNL_CR_BAL FROM (SELECT A.UNIT_ID, A.AB_TYPE, B.AC_ID, B.AC_NUM, " +
    "B.AC_NAME, B.IS_DTL FROM (AB_PF A INNER JOIN ACCOUNT B ON " +
    "(A.AB_TYPE = B.AB_TYPE))) A LEFT OUTER JOIN GEN_LEDG B ON " +
    "(A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)";

  public GeneralLedgerWaiter() {
  }

  public boolean list(Object criteria, VariantHolder<Object> rs,
    VariantHolder<String> errorMsg) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

      SysUserPaHome secHome = WaiterFactory.getWaiter(
        SysUserPaHome.class);

      if (!secHome.validate(null, "GENERAL_LEDGER",
                            Global.UNKNOWN_ID, errorMsg)) {
        throw new Exception(errorMsg.value);
      }

      // Maps the column names used in criteria to the qualified columns of the query, so
      // composeSql turns a criterion on DB_VAL into one on B.DB_VAL.
      HashMap<String, String> columnNames = new HashMap<String, String>();

      columnNames.put("UNIT_ID", "A.UNIT_ID");
      columnNames.put("AB_TYPE", "A.AB_TYPE");
      columnNames.put("AC_ID", "A.AC_ID");
      columnNames.put("AC_NUM", "A.AC_NUM");
      columnNames.put("AC_NAME", "A.AC_NAME");
      columnNames.put("INIT_DB_BAL", "B.INIT_DB_BAL");
      columnNames.put("INIT_CR_BAL", "B.INIT_CR_BAL");
      columnNames.put("DB_VAL", "B.DB_VAL");
      columnNames.put("CR_VAL", "B.CR_VAL");
      columnNames.put("FNL_DB_BAL", "B.FNL_DB_BAL");
      columnNames.put("FNL_CR_BAL", "B.FNL_CR_BAL");

      // rs.value must already hold a RecordSet, because list never creates one. A null rs ends in
      // the catch block with false.
      RecordSet result = (RecordSet) rs.value;
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());

      // The fixed condition always limits rows to detail accounts of one unit, so caller criteria
      // can only narrow that set further.
      ProvideHelper.composeSql(sql, GENERAL_LEDGER_QUERY,
                               "A.UNIT_ID = :UNIT_ID AND A.IS_DTL = :IS_DTL",
                               "",
                               "", "A.AC_NUM", criteria, columnNames);
      // The unit comes from the session context's OWNER_ID, never from criteria, so only the
      // caller's own unit is listed.
      sql.setBigDecimal("UNIT_ID",
                        (BigDecimal) WaiterFactory.getSession().getContext().
                        getTopic("OWNER_ID"));
      sql.setString("IS_DTL", "T");
      RecordSetHelper.loadFromResultSet(sql.executeQuery(), result);
      sql.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMsg);
      return false;
    }
  }

  public boolean get(Object primaryKey, VariantHolder<Object> rs,
    VariantHolder<String> errorMsg) throws RemoteException {
    try {
      // primaryKey is an Object[] of {unit id, account id} as BigDecimals. Any other shape fails
      // the casts and surfaces as a RemoteException.
      Object[] parts = (Object[]) primaryKey;
      BigDecimal unitID = (BigDecimal) parts[0];
      BigDecimal acID = (BigDecimal) parts[1];
      boolean success;
      RecordSet result;

      // A null rs asks only whether the row exists. An empty holder gets a TransientRecordSet to
      // receive the row.
      if (rs != null && rs.value == null) {
        rs.value = new TransientRecordSet();
      }

      result = rs != null ? (RecordSet) rs.value : null ;

      Connection con = TxUnit.getConnection();
      NamedStatement sql = new NamedStatement(con);

      sql.prepare(GENERAL_LEDGER_QUERY +
                  " WHERE A.UNIT_ID = :UNIT_ID AND A.AC_ID = :AC_ID" +
                  " AND A.IS_DTL = :IS_DTL");
      sql.setBigDecimal("UNIT_ID", unitID);
      sql.setBigDecimal("AC_ID", acID);
      sql.setString("IS_DTL", "T");

      ResultSet rsWrapper = sql.executeQuery();

      // The finally block closes the result set and the statement even when loading throws.
      try {
        if (result != null) {
          RecordSetHelper.loadFromResultSet(rsWrapper, result);
          success = result.recordCount() > 0;
        }
        else {
          success = rsWrapper.next();
        }
      }
      finally {
        rsWrapper.close();
        sql.close();
      }

      // A missing row is not an exception: errorMsg names the GEN_LEDG caption and the account id,
      // and false is returned.
      if (!success) {
        errorMsg.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
          DataModel.getDefault().getCaption("GEN_LEDG"),
          acID);
      }

      return success;
    }
    catch (Exception e) {
      // Unlike list, which returns false, get rethrows every failure as a RemoteException.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
}
