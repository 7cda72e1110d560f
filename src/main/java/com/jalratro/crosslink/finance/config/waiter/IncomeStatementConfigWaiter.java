/*
 * Maintains the rows of INC_STM_CFG that belong to one AB_TYPE. list reads them ordered by
 * LINE_NUM, and flush saves a DeltaRecordSet of client edits for that type. Both check the user's
 * permissions through SysUserPaHome first. flush also records each deletion through SysAuditHome
 * and flags the transaction for rollback on any failure.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.IncomeStatementConfigHome;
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

import java.util.HashMap;

public class IncomeStatementConfigWaiter implements IncomeStatementConfigHome {

  /**
   * There is no trailing space after the table name because the WHERE and ORDER BY parts are added
   * by ProvideHelper.composeSql.
   */
  private static final String incomeStatementConfigSelect =
    "SELECT AB_TYPE, LINE_NUM, DESCRIPTION, SEQ_NUM, FORMULA "
    + "FROM INC_STM_CFG";

  public boolean flush(String abType,Object records, VariantHolder<Object> params, VariantHolder<String> error) throws RemoteException {

    boolean _a = false;
    boolean _m = false;
    boolean _d = false;

    try {
      DeltaRecordSet incomeStatementConfig = (DeltaRecordSet)records;

      SysUserPaHome SysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

      // One permission check per change kind, on its first row: state 1 rows need ADD, state 2
      // MODIFY and state 3 DELETE. The first refusal aborts before anything is saved, and the loop
      // ends once all three have passed.
      for (int i = 0; i < incomeStatementConfig.recordCount(); i++) {
        if (incomeStatementConfig.getState(i) == 1) {
          if (!_a) {
            if (!SysUserPa.validate(null, "INCOME_STATEMENT_CONFIG_ADD", Global.UNKNOWN_ID,error)) {
              throw new Exception(error.value);
            }

            _a = true;
          }
        }

        if (incomeStatementConfig.getState(i) == 2) {
          if (!_m) {
            if (!SysUserPa.validate(null, "INCOME_STATEMENT_CONFIG_MODIFY", Global.UNKNOWN_ID, error)) {
              throw new Exception(error.value);
            }

            _m = true;
          }
        }

        if (incomeStatementConfig.getState(i) == 3) {
          if (!_d) {
            if (!SysUserPa.validate(null, "INCOME_STATEMENT_CONFIG_DELETE", Global.UNKNOWN_ID, error)) {
              throw new Exception(error.value);
            }

            _d = true;
          }
        }

        if (_a && _m && _d) {
          break;
        }
      }

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "INC_STM_CFG";
      // Each saved row takes AB_TYPE from the abType argument.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("AB_TYPE", abType);
      rh.foreignKeyValues = foreignKeyValues;
      rh.option = 1;
      rh.save( (DeltaRecordSet) records);

      params.value = null;

      // Deletions are audited by DESCRIPTION only after save has returned, so a failed save writes
      // no audit entries.
      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      for (int i = 0; i < incomeStatementConfig.recordCount(); i++) {
        if (incomeStatementConfig.getState(i) == 3) {
          sysAudit.audit(null, "INCOME_STATEMENT_CONFIG_DELETE",incomeStatementConfig.getNewRecord(i).getField("DESCRIPTION").
                         getString());
        }
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);

      // Flags the current transaction for rollback, whether the failure came from a permission
      // check, the save or the audit.
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean list(String abType,Object criteria, VariantHolder<Object> params, VariantHolder<String> error) throws RemoteException {

      try {
        // params.value must already hold a RecordSet to receive the rows.
        RecordSet incomeStatementConfig = (RecordSet)params.value;

        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        // Listing requires the VIEW permission, and a refusal ends in a false return with the
        // validator's message in error.
        if(!sysUserPa.validate(null,"INCOME_STATEMENT_CONFIG_VIEW",Global.UNKNOWN_ID,error)) {
          throw new Exception(error.value);
        }

        // Maps each selected column to the same name for composeSql.
        HashMap mapper = new HashMap();
        mapper.put("AB_TYPE","AB_TYPE");
        mapper.put("LINE_NUM", "LINE_NUM");
        mapper.put("DESCRIPTION", "DESCRIPTION");
        mapper.put("SEQ_NUM", "SEQ_NUM");
        mapper.put("FORMULA", "FORMULA");

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

        // criteria is not passed on, so the rows are filtered only by abType and ordered by
        // LINE_NUM.
        ProvideHelper.composeSql(ns,incomeStatementConfigSelect,"AB_TYPE = :AB_TYPE","","","LINE_NUM",null,mapper);
        ns.setString("AB_TYPE",abType);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(),incomeStatementConfig);
        ns.close();
        return true;
      }
      catch (Exception e) {
            ExceptionFormat.format(e,error);
            return false;
      }
  }
}
