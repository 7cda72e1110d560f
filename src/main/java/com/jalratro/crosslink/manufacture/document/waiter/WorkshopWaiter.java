/*
 * Reads and writes WORKSHOP rows for one unit: the column layout, a single row by WS_ID or WS_NUM,
 * a filtered list, and a batch of changes. Every query starts from baseSelectSql, and all but
 * getStructure restrict UNIT_ID and skip rows with WS_STATUS D. Results travel back through
 * VariantHolder out-parameters, with record sets in vhRecordSet and error or not-found text in
 * vhMessage, beside a boolean result; get alone throws RemoteException instead. list and flush
 * take the unit from the session's OWNER_ID topic and check SysUserPaHome permissions before their
 * own statements run.
 */
package com.jalratro.crosslink.manufacture.document.waiter;

import com.jalratro.crosslink.manufacture.document.homeintf.WorkshopHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class WorkshopWaiter implements WorkshopHome {
  /**
   * Shared six-column select; callers append their own WHERE clause, or ProvideHelper composes one
   * in list.
   */
  private final static String baseSelectSql = "" +
    "SELECT UNIT_ID, WS_ID, WS_NUM, WS_NAME, WPC_ID, WS_STATUS "
      + "FROM WORKSHOP";

  public boolean getStructure(VariantHolder<Object> vhRecordSet, VariantHolder<String> vhMessage) {
    try {
      if (vhRecordSet.value == null) {
        vhRecordSet.value = new TransientRecordSet();
      }

      RecordSet rsDest = (RecordSet)vhRecordSet.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);

      // 1 = 2 is never true, so only the column layout is loaded, with zero rows.
      stmt.prepare(baseSelectSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsDest);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, vhMessage);
      return false;
    }
  }

  /**
   * keys must be an Object[] of unit ID (BigDecimal) then lookup value; a null vhRecordSet only
   * tests whether the row exists.
   */
  public boolean get(Object keys, VariantHolder<Object> vhRecordSet, VariantHolder<String> vhMessage) throws RemoteException {
    try {
      BigDecimal ownerID = (BigDecimal)((Object[])keys)[0];
      Object     id      = ((Object[])keys)[1];
      
      if (vhRecordSet != null && vhRecordSet.value == null) {
        vhRecordSet.value = new TransientRecordSet();
      }

      RecordSet rsDest = vhRecordSet != null ? (RecordSet)vhRecordSet.value : null;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      ResultSet rs;
      String preSql = baseSelectSql + " WHERE UNIT_ID = :UNIT_ID AND WS_STATUS <> :WS_STATUS AND ";
      boolean found = false;

      // A BigDecimal id matches WS_ID, and anything else is cast to String for WS_NUM: keys {unit,
      // "W01"} search by number, while an Integer id fails the cast and surfaces as
      // RemoteException.
      if (id instanceof BigDecimal) {
        stmt.prepare(preSql + "WS_ID = :WS_ID");
        stmt.setBigDecimal("UNIT_ID", ownerID);
        stmt.setBigDecimal("WS_ID", (BigDecimal)id);
        // D-status rows are never found, the same value flush gives ResolveHelper as its deleted
        // mark.
        stmt.setString("WS_STATUS", "D");
      }
      else {
        stmt.prepare(preSql + "WS_NUM = :WS_NUM");
        stmt.setBigDecimal("UNIT_ID", ownerID);
        stmt.setString("WS_NUM", (String)id);
        stmt.setString("WS_STATUS", "D");
      }

      rs = stmt.executeQuery();

      if (rsDest != null) {
        RecordSetHelper.loadFromResultSet(rs, rsDest);
        found = rsDest.recordCount() > 0;
      }
      else {
        found = stmt.executeQuery().next();
        rs.close();
      }

      stmt.close();

      // vhMessage must be non-null here; the text combines MSG_UNKNOWN_OBJECT, the WORKSHOP
      // caption and the id looked up.
      if (!found) {
        vhMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                               DataModel.getDefault().getCaption("WORKSHOP"), id);
      }

      return found;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Unlike getStructure and get, no record set is created here, so vhRecordSet.value must already
   * hold one.
   */
  public boolean list(Object params, VariantHolder<Object> vhRecordSet, VariantHolder<String> vhMessage) {
    try {
      // The unit comes from the session, not from params.
      BigDecimal ownerID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      RecordSet rsDest = (RecordSet)vhRecordSet.value;

      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
          "WORKSHOP_VIEW", Global.UNKNOWN_ID, vhMessage)) {
        throw new Exception(vhMessage.value);
      }

      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);

      // params are merged around the fixed unit and status filter; both named values are bound
      // after composeSql builds the statement.
      ProvideHelper.composeSql(stmt, baseSelectSql,
                               "UNIT_ID = :UNIT_ID AND WS_STATUS <> :WS_STATUS", "", "", "WS_NUM", params, null);
      stmt.setBigDecimal("UNIT_ID", ownerID);
      stmt.setString("WS_STATUS", "D");

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsDest);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, vhMessage);
      return false;
    }
  }

  public boolean flush(Object changeLog, VariantHolder<Object> vhRecordSet, VariantHolder<String> vhMessage) {
    try {
      boolean chkAdd     = false;
      boolean chkModify  = false;
      boolean chkDelete  = false;
      DeltaRecordSet rsDelta = (DeltaRecordSet)changeLog;
      SysUserPaHome she = WaiterFactory.getWaiter(SysUserPaHome.class);

      // Each of WORKSHOP_ADD, WORKSHOP_MODIFY and WORKSHOP_DELETE is validated at most once, on
      // the first row in state 1, 2 or 3; five state-2 rows cause one validate call, and the loop
      // stops once all three have passed. A denial throws before any ID is fetched or row saved.
      for (int i = 0; i < rsDelta.recordCount(); i++) {
        if (rsDelta.getState(i) == 1 && !chkAdd) {
          if (!she.validate(null, "WORKSHOP_ADD", Global.UNKNOWN_ID, vhMessage)) {
            throw new Exception(vhMessage.value);
          }
          else {
            chkAdd = true;
          }
        }
        if (rsDelta.getState(i) == 2 && !chkModify) {
          if (!she.validate(null, "WORKSHOP_MODIFY", Global.UNKNOWN_ID, vhMessage)) {
            throw new Exception(vhMessage.value);
          }
          else {
            chkModify = true;
          }
        }
        if (rsDelta.getState(i) == 3 && !chkDelete) {
          if (!she.validate(null, "WORKSHOP_DELETE", Global.UNKNOWN_ID, vhMessage)) {
            throw new Exception(vhMessage.value);
          }
          else {
            chkDelete = true;
          }
        }

        if (chkAdd && chkModify && chkDelete) {
          break;
        }
      }

      BigDecimal ownerID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      // New records get a generated WS_ID
      for (int i = 0; i < rsDelta.recordCount(); i++) {
        if (rsDelta.getState(i) == 1) {
          // One fetch per new row, before save, so inserted rows already carry their WS_ID.
          BigDecimal id = (BigDecimal)WaiterFactory.getWaiter(
              SysRefNumberHome.class).fetch("WS_ID", ownerID, 1);

          rsDelta.getNewRecord(i).getField("WS_ID").setNumber(id);
        }
      }

      ResolveHelper rsHelper = new ResolveHelper();

      rsHelper.db = TxUnit.getConnection();
      rsHelper.table = "WORKSHOP";
      rsHelper.option = 1;
      Map foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerID);
      rsHelper.foreignKeyValues = foreignKeyValues;
      Map deletedMarks = new HashMap();
      deletedMarks.put("WS_STATUS", "D");
      rsHelper.deletedMarks = deletedMarks;

      rsHelper.save(rsDelta);

      // The caller gets a new DeltaRecordSet filled from the saved delta, including the WS_ID
      // values set above.
      DeltaRecordSet rsDest = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(rsDelta, rsDest);

      if (vhRecordSet != null) {
        vhRecordSet.value = rsDest;
      }

      SysAuditHome all = WaiterFactory.getWaiter(SysAuditHome.class);

      // Audits run only after save succeeds, one per state-3 row, recording the session's
      // OWNER_CODE and the row's WS_NUM.
      for (int i = 0; i < rsDelta.recordCount(); i++) {
        if (rsDelta.getState(i) == 3) {
          all.audit(null, "WORKSHOP_DELETE", new Object[] {WaiterFactory.getSession().
                       getContext().getTopic("OWNER_CODE"),
                       rsDelta.getNewRecord(i).getField("WS_NUM").getString()});
        }
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, vhMessage);
      TxUnit.setRollback();
      return false;
    }
  }
}
