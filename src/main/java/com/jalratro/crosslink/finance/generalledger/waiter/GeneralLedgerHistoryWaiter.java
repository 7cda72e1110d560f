/*
 * Reads general-ledger history balances per account and fiscal period. Both methods use one shared
 * base query that lists every account in every period of a book's range, whether or not history
 * rows exist. list checks that the feature is enabled and the user has the permission, then
 * returns the caller's own unit's detail accounts ordered by account number. get looks up one row
 * by full key. list reports errors through the holder, whereas get wraps them in a
 * RemoteException.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerHistoryHome;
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

/**
 * <p/>
 * Title:General Ledger History Waiter
 * </p>
 */
public class GeneralLedgerHistoryWaiter implements GeneralLedgerHistoryHome {
  /**
   * Pairs each book profile with every global fiscal period from its initial period through its
   * current period, both inclusive. For example, initial year 5 period 11 and current year 6
   * period 2 give periods 5/11, 5/12, 6/1 and 6/2, where those exist. It then adds every account
   * of the book type and left-joins GEN_LEDG_H, so periods with no history come back with null
   * balances.
   */
  private final static String baseQuery =
          "SELECT " + "A.UNIT_ID, A.AB_TYPE, A.FSCL_YEAR, " +
                  "A.FSCL_PERD, A.AC_ID, A.AC_NUM, A.AC_NAME, " +
                  "B.INIT_DB_BAL, B.INIT_CR_BAL, B.DB_VAL, B.CR_VAL, " +
                  "B.FNL_DB_BAL, B.FNL_CR_BAL " + "FROM " +
                  "(SELECT A.UNIT_ID, A.AB_TYPE, B.FSCL_YEAR, " +
                  "B.FSCL_PERD, C.AC_ID, C.AC_NUM, C.AC_NAME, " +
                  "C.IS_DTL " + "FROM " +
                  "(AB_PF A INNER JOIN FSCL_PERD B " +
                  "ON (B.UNIT_ID = " + Global.GLOBAL_ID + " AND " +
                  "(A.INIT_FSCL_YEAR < B.FSCL_YEAR OR " +
                  "(A.INIT_FSCL_YEAR = B.FSCL_YEAR AND " +
                  "A.INIT_FSCL_PERD <= B.FSCL_PERD)) AND " +
                  "(A.CUR_FSCL_YEAR > B.FSCL_YEAR OR " +
                  "(A.CUR_FSCL_YEAR = B.FSCL_YEAR AND " +
                  "A.CUR_FSCL_PERD >= B.FSCL_PERD)))) " +
                  "INNER JOIN ACCOUNT C " +
                  "ON (A.AB_TYPE = C.AB_TYPE)" + ") A " +
                  "LEFT OUTER JOIN GEN_LEDG_H B " +
                  "ON (A.UNIT_ID = B.UNIT_ID AND " +
                  "A.FSCL_YEAR = B.FSCL_YEAR AND " +
                  "A.FSCL_PERD = B.FSCL_PERD AND " +
                  "A.AC_ID = B.AC_ID)";

  /**
   * The data holder must already hold a RecordSet, which is filled in place. Any failure,
   * including the checks, goes to errorHolder and the method returns false.
   */
  public boolean list(Object queryParams, VariantHolder<Object> dataHolder,
                      VariantHolder<String> errorHolder) throws RemoteException
  {
    try {
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
      SysUserPaHome sysUserPaWaiter =
              WaiterFactory.getWaiter(SysUserPaHome.class);
      // A failed permission check leaves its reason in errorHolder, which is rethrown so the catch
      // formats it as the result.
      if (!sysUserPaWaiter.validate(null,
              "GENERAL_LEDGER_HISTORY", Global.UNKNOWN_ID, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      // Maps result field names to the qualified columns of the base query, since names such as
      // UNIT_ID or DB_VAL exist in both the A and B sides.
      HashMap<String,String> columnTitles = new HashMap<String,String>();
      columnTitles.put("UNIT_ID", "A.UNIT_ID");
      columnTitles.put("AB_TYPE", "A.AB_TYPE");
      columnTitles.put("FSCL_YEAR", "A.FSCL_YEAR");
      columnTitles.put("FSCL_PERD", "A.FSCL_PERD");
      columnTitles.put("AC_ID", "A.AC_ID");
      columnTitles.put("AC_NUM", "A.AC_NUM");
      columnTitles.put("AC_NAME", "A.AC_NAME");
      columnTitles.put("INIT_DB_BAL", "B.INIT_DB_BAL");
      columnTitles.put("INIT_CR_BAL", "B.INIT_CR_BAL");
      columnTitles.put("DB_VAL", "B.DB_VAL");
      columnTitles.put("CR_VAL", "B.CR_VAL");
      columnTitles.put("FNL_DB_BAL", "B.FNL_DB_BAL");
      columnTitles.put("FNL_CR_BAL", "B.FNL_CR_BAL");
      RecordSet dataRecords = (RecordSet) dataHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.
              getConnection());
      // The fixed filter keeps only the caller's unit and detail accounts (IS_DTL 'T'); its two
      // named parameters are bound right after composing.
      ProvideHelper.composeSql
              (stmt,
                      baseQuery,
                      "A.UNIT_ID = :UNIT_ID" +
                              " AND A.IS_DTL = :IS_DTL",
                      "",
                      "",
                      "A.AC_NUM", queryParams, columnTitles);
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.
              getSession().getContext().getTopic("OWNER_ID"));
      stmt.setString("IS_DTL", "T");
      RecordSetHelper.loadFromResultSet(stmt.
              executeQuery(), dataRecords);
      stmt.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * key must be an Object[] of unit id, fiscal year, fiscal period and account id, in that order.
   * It returns whether the row exists; on a miss, errorHolder gets a message, so errorHolder must
   * not be null then.
   */
  public boolean get(Object key, VariantHolder<Object> dataHolder,
                     VariantHolder<String> errorHolder) throws RemoteException
  {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      BigDecimal fscl_year = (BigDecimal)((Object[])key)[1];
      BigDecimal fscl_perd = (BigDecimal)((Object[])key)[2];
      BigDecimal ac_id = (BigDecimal)((Object[])key)[3];
      // A null dataHolder only tests existence; a holder with a null value gets a new
      // TransientRecordSet, so the caller receives the row.
      if (dataHolder != null && dataHolder.value == null) {
        dataHolder.value = new TransientRecordSet();
      }
      RecordSet dataRecords = dataHolder != null ?
                              (RecordSet) dataHolder.value : (RecordSet) null;

      Connection sqlConnection = TxUnit.
              getConnection();
      NamedStatement stmt = new NamedStatement
              (sqlConnection);
      // The WHERE is added to the outer query, so the filter applies to columns of the A subquery.
      // A row is found for any account in the book's period range, even if it has no history,
      // because B is left-joined.
      stmt.prepare(baseQuery +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.FSCL_YEAR = :FSCL_YEAR AND " +
                   "A.FSCL_PERD = :FSCL_PERD AND A.AC_ID = :AC_ID");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setBigDecimal("FSCL_YEAR", fscl_year);
      stmt.setBigDecimal("FSCL_PERD", fscl_perd);
      stmt.setBigDecimal("AC_ID", ac_id);
      ResultSet sqlResult = stmt.executeQuery();
      boolean found;
      if (dataRecords != null) {
        RecordSetHelper.loadFromResultSet(sqlResult,
                dataRecords);
        found = dataRecords.recordCount() > 0;
      }
      else {
        found = sqlResult.next();
      }
      sqlResult.close();
      stmt.close();
      if (!found) {
        // The message names the GEN_LEDG_H caption and the account id. False is returned instead
        // of throwing, so a missing row is a normal result.
        errorHolder.value =
                MessageFormat.format(DataModel.
                getDefault().getSentence(
                "MSG_UNKNOWN_OBJECT"),
                new Object[] {DataModel.
                getDefault().getCaption(
                "GEN_LEDG_H"), ac_id});
      }
      return found;
    }
    catch (Exception _e) {
      // Unlike list, errors here, such as a malformed key array, are raised as RemoteException
      // instead of being reported through errorHolder.
      throw new RemoteException(ExceptionFormat.format(_e));
    }
  }
}
