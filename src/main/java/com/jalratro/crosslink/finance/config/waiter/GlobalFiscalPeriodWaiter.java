/*
 * Serves the FSCL_PERD table for the global unit by reading its column layout, fetching one period
 * by year and period number, listing periods and saving client edits. Reads run a NamedStatement
 * on the connection from TxUnit and load the rows into the caller's RecordSet held in
 * params.value. Writes take a DeltaRecordSet, check the user's add, modify and delete permissions,
 * and save through ResolveHelper with UNIT_ID pinned to Global.GLOBAL_ID. They then audit each
 * deletion. Read failures are reported through the error holder, except in get, which raises
 * RemoteException.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.GlobalFiscalPeriodHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class GlobalFiscalPeriodWaiter implements GlobalFiscalPeriodHome {

  /**
   * Shared column list that callers append their own WHERE clause to, so the trailing space after
   * the table name must stay.
   */
  private static final String fiscalPeriodSelect =
    "SELECT FSCL_YEAR, FSCL_PERD, FROM_DATE, TO_DATE, REMARKS " +
    "FROM FSCL_PERD ";

  public boolean getStructure(VariantHolder<Object> params, VariantHolder<String> error) {

    try {
      // A missing holder value is replaced with an empty TransientRecordSet, so the caller gets
      // the loaded layout back through params.
      if (params.value == null) {
        params.value = new TransientRecordSet();
      }

      RecordSet fiscalPeriod = (RecordSet)params.value;

      Connection db = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(db);

      // The condition is never true, so the query returns no rows and only the result's columns
      // reach the record set.
      ns.prepare(fiscalPeriodSelect + "WHERE 1 = 2");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), fiscalPeriod);

      ns.close();

      return true;
    }
    catch (Exception e) {

      ExceptionFormat.format(e, error);

      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> params, VariantHolder<String> error)
    throws RemoteException {

    try {
      // The key must be a BigDecimal array with the fiscal year at index 0 and the period at index
      // 1. Any other shape fails the cast and surfaces as RemoteException.
      BigDecimal fiscalYear   = ((BigDecimal[])key)[0];
      BigDecimal fiscalPeriod = ((BigDecimal[])key)[1];

      // params may be null, in which case only existence is checked and nothing is loaded.
      if (params != null && params.value == null) {
        params.value = new TransientRecordSet();
      }

      RecordSet fiscalPeriods = (params != null)? (RecordSet)params.value : null;

      Connection db = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(db);

      ns.prepare(fiscalPeriodSelect + "WHERE UNIT_ID = :UNIT_ID and FSCL_YEAR = :FSCL_YEAR and " + "FSCL_PERD = :FSCL_PERD ");
      // Only rows of the global unit match, so a period stored under another UNIT_ID is reported
      // as unknown.
      ns.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("FSCL_YEAR", fiscalYear);
      ns.setBigDecimal("FSCL_PERD", fiscalPeriod);

      ResultSet rs = ns.executeQuery();
      boolean exist = true;

      // With a record set, the answer is whether any row loaded. Without one, a single next() call
      // decides and the result set is closed here.
      if (fiscalPeriods != null) {

        RecordSetHelper.loadFromResultSet(rs, fiscalPeriods);
        exist = fiscalPeriods.recordCount() > 0;
      } else {

        exist = rs.next();
        rs.close();
      }

      ns.close();

      // A miss returns false and leaves a message in error. For example, year 10 and period 3 give
      // the object text "10:3".
      if (!exist) {

        error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                           DataModel.getDefault().getCaption("FSCL_PERD"),
                                           fiscalYear + ":" + fiscalPeriod);
      }

      return exist;
    }
    catch (Exception e) {

      // Unlike the other reads, exceptions here escape as RemoteException instead of filling
      // error.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> params, VariantHolder<String> error) {

    try {
      // params.value must already hold a RecordSet, because no empty one is created here.
      RecordSet fiscalPeriod = (RecordSet)params.value;

      Connection db = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(db);

      ProvideHelper.composeSql(ns,
                               fiscalPeriodSelect,
                               "UNIT_ID = :UNIT_ID",
                               "",
                               "",
                               "FSCL_YEAR, FSCL_PERD",
                               criteria,
                               null);

      // Bound after composeSql, which builds the statement text that names :UNIT_ID.
      ns.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), fiscalPeriod);

      ns.close();

      return true;
    }
    catch (Exception e) {

      ExceptionFormat.format(e, error);

      return false;
    }
  }

  public boolean flush(Object tablesObj, VariantHolder<Object> params, VariantHolder<String> error) {

    boolean _a = false;
    boolean _m = false;
    boolean _d = false;

    try {
      DeltaRecordSet fiscalPeriod = (DeltaRecordSet)tablesObj;

      SysUserPaHome SysUserPa =
        WaiterFactory.getWaiter(SysUserPaHome.class);

      // Each permission is checked at most once per flush, on the first row of its kind: state 1
      // needs ADD, state 2 MODIFY and state 3 DELETE. A refusal throws with the validator's
      // message before anything is saved.
      for (int i = 0; i < fiscalPeriod.recordCount(); i++) {

        if (fiscalPeriod.getState(i) == 1) {
          if (!_a) {

            if (!SysUserPa.validate(null,
                                    "GLOBAL_FISCAL_PERIOD_ADD",
                                    Global.UNKNOWN_ID,
                                    error)) {

              throw new Exception(error.value);
            }

            _a = true;
          }
        }

        if (fiscalPeriod.getState(i) == 2) {
          if (!_m) {

            if (!SysUserPa.validate(null,
                                    "GLOBAL_FISCAL_PERIOD_MODIFY",
                                    Global.UNKNOWN_ID,
                                    error)) {

              throw new Exception(error.value);
            }

            _m = true;
          }
        }

        if (fiscalPeriod.getState(i) == 3) {
          if (!_d) {

            if (!SysUserPa.validate(null,
                                    "GLOBAL_FISCAL_PERIOD_DELETE",
                                    Global.UNKNOWN_ID,
                                    error)) {

              throw new Exception(error.value);
            }

            _d = true;
          }
        }

        // Once all three permissions have passed there is nothing left to check, so the scan stops
        // early.
        if (_a &&
            _m &&
            _d) {

          break;
        }
      }

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "FSCL_PERD";
      rh.option = 1;

      BigDecimal unitID = Global.GLOBAL_ID;

      // Every saved row gets UNIT_ID set to the global unit through the helper's foreign key
      // values.
      HashMap foreignKeyValues = new HashMap();

      foreignKeyValues.put("UNIT_ID",
                           unitID); //GLOBAL_ID

      rh.foreignKeyValues = foreignKeyValues;
            rh.save(fiscalPeriod);

      // Cleared after a successful save so nothing is handed back to the caller.
      params.value = null;

      SysAuditHome sysAudit =
      WaiterFactory.getWaiter(SysAuditHome.class);

      // Auditing runs only after save has returned, with one entry per deleted row identified by
      // its fiscal year and period.
      for (int i = 0; i < fiscalPeriod.recordCount(); i++) {

        if (fiscalPeriod.getState(i) == 3) {

          sysAudit.audit(null,
                         "GLOBAL_FISCAL_PERIOD_DELETE",
                         new Object[] {
                         fiscalPeriod.getNewRecord(i).getField("FSCL_YEAR").getNumber(),
                         fiscalPeriod.getNewRecord(i).getField("FSCL_PERD").
                         getNumber()});
        }
      }

      return true;
    }
    catch (Exception e) {

      ExceptionFormat.format(e, error);

      // Any failure, including a refused permission, flags the current TxUnit transaction for
      // rollback before returning false.
      TxUnit.setRollback();

      return false;
    }

  }
}
