/*
 * Reads and saves the cash flow statement layout rows in CF_STM_CFG for one AB_TYPE value given as
 * cabTyp. flush checks the add, modify and delete action codes needed by the delta set, saves it
 * through ResolveHelper, then writes a delete audit entry per removed row. list checks the view
 * code and loads the rows matching cabTyp and the caller's filter, ordered by line. Both catch
 * every exception, return false and put the formatted text in message; only flush also marks the
 * transaction for rollback.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.CashFlowStatementConfigHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.util.HashMap;

public class CashFlowStatementConfigWaiter
    implements CashFlowStatementConfigHome {
  public CashFlowStatementConfigWaiter() {
  }

  /**
   * Unlike the balance sheet table this one has no ASST_LBLT column, so rows are grouped only by
   * LINE_NUM.
   */
  private static final String cashFlowConfigSelectSql =
      "SELECT AB_TYPE, LINE_NUM, DESCRIPTION, SEQ_NUM, FORMULA "+
      "FROM CF_STM_CFG";

  public boolean flush(String cabTyp, Object deltaSet,
                         VariantHolder<Object> deltaResult,
                         VariantHolder<String> message) throws RemoteException {
    try {
      // These flags cap validation at one call per record state; a set of ten modified rows
      // triggers a single MODIFY check, raised on the first of them.
      boolean checkAdd = false;
      boolean checkModify = false;
      boolean checkDelete = false;
      DeltaRecordSet set = (DeltaRecordSet) deltaSet;
      SysUserPaHome home = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // record states: 1 added, 2 modified, 3 deleted
      for (int i = 0; i < set.recordCount(); i++) {
        if ( (set.getState(i) == 1) && (checkAdd == false)) {
          if (!home.validate(null,
                             "CASH_FLOW_STATEMENT_CONFIG_ADD",
                             Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          checkAdd = true;
        }
        if ( (set.getState(i) == 2) && (checkModify == false)) {
          if (!home.validate(null,
                             "CASH_FLOW_STATEMENT_CONFIG_MODIFY",
                             Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          checkModify = true;
        }
        if ( (set.getState(i) == 3) && (checkDelete == false)) {
          if (!home.validate(null,
                             "CASH_FLOW_STATEMENT_CONFIG_DELETE",
                             Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          checkDelete = true;
        }
        // All three states have been checked, so the remaining records are skipped.
        if (checkAdd && checkModify && checkDelete){
          break;
        }
      }
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "CF_STM_CFG";
      HashMap map = new HashMap();
      // cabTyp is handed to ResolveHelper as the AB_TYPE foreign key value for the rows being
      // saved.
      map.put("AB_TYPE", cabTyp);
      helper.foreignKeyValues = map;
      helper.option = 1;
      helper.save( (DeltaRecordSet) deltaSet);
      // No result set is returned to the caller after a successful save.
      deltaResult.value = null;
      SysAuditHome auditHome= WaiterFactory.
          getWaiter(SysAuditHome.class);
      // Runs only after save has returned without throwing; records in state 3 are logged under
      // their DESCRIPTION text.
      for (int i = 0; i < set.recordCount(); i++) {
        if (set.getState(i) == 3) {
        auditHome.audit(null, "CASH_FLOW_STATEMENT_CONFIG_DELETE",set.getNewRecord(i).
                          getField("DESCRIPTION").getString());

        }
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // The false return hides the exception from the caller, so rollback must be requested here
      // or the partial work would stay in the transaction.
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean list(String cabTyp, Object filter,
                      VariantHolder<Object> set, VariantHolder<String> message) throws
      RemoteException {
    try {
      // The caller must supply the RecordSet in set.value; list only loads rows into it.
      RecordSet result = (RecordSet) set.value;

      SysUserPaHome home= WaiterFactory.
                         getWaiter(SysUserPaHome.class);
      if(!home.validate(null,"CASH_FLOW_STATEMENT_CONFIG_VIEW",
                        Global.UNKNOWN_ID, message)){
        throw new Exception(message.value);
      }

      HashMap fieldMap = new HashMap();
      fieldMap.put("AB_TYPE", "AB_TYPE");
      fieldMap.put("LINE_NUM", "LINE_NUM");
      fieldMap.put("DESCRIPTION", "DESCRIPTION");
      fieldMap.put("SEQ_NUM", "SEQ_NUM");
      fieldMap.put("FORMULA", "FORMULA");
      // Execute sql
      NamedStatement stmt=new NamedStatement(TxUnit.getConnection());
      // Restricts to the given AB_TYPE, merges the caller's filter through fieldMap and orders by
      // LINE_NUM.
      ProvideHelper.composeSql(stmt, cashFlowConfigSelectSql,"AB_TYPE = :AB_TYPE",
                            "", "", "LINE_NUM", filter, fieldMap);
      // Bound after composeSql, which places the :AB_TYPE placeholder into the statement.
      stmt.setString("AB_TYPE",cabTyp);
      ResultSet rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs,result);
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

}
