/*
 * Serves reads and writes of SRP_TYPE rows through the SrpTypeHome contract, running each SQL
 * statement on the connection TxUnit supplies for the current transaction. getStructure, get and
 * list all build on one column list, so their record sets share a shape; get throws
 * RemoteException on failure where the others return false with a formatted message. flush checks
 * add, modify and delete permissions, saves the changed rows, audits deletions, and marks the
 * transaction for rollback if any step fails.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.SrpTypeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

public class SrpTypeWaiter implements SrpTypeHome {
  /**
   * The trailing space lets a WHERE clause be appended directly; a column added here appears in
   * every result of getStructure, get and list.
   */
  private final static String SELECT_ALL_SQL =
      "SELECT SRP_TYPE, DESCRIPTION, SRP_KIND, SRP_KIND_ALT, CF_CODE, CF_CODE_ALT, REL_UNIT_REQD, HA_REQD, ACTIVE, SC_INV, SC_INV_ALT FROM SRP_TYPE ";

  @Override
  public boolean getStructure(VariantHolder<Object> result,
                              VariantHolder<String> message) throws
      RemoteException {
    try {
      // A caller-supplied record set is reused; only a null value gets a fresh TransientRecordSet,
      // and a value that is not a RecordSet fails the cast and is reported through message.
      if (result.value == null) {
        result.value = new com.jalratro.econnect.dataformat.
            TransientRecordSet();
      }
      RecordSet r = (RecordSet) result.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The always-false condition returns no rows, so only the column layout is loaded.
      stmt.prepare(SELECT_ALL_SQL +
                   "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);
      stmt.close();
      return true;
    }
    catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      return false;
    }
  }

  @Override
  public boolean get(Object key, VariantHolder<Object> result,
                     VariantHolder<String> message) throws RemoteException {
    try {
      String srpType = (String) key;

      // A null result asks only whether the code exists, so no record set is created or filled.
      if (result != null && result.value == null) {
        result.value = new com.jalratro.econnect.dataformat.
            TransientRecordSet();
      }
      RecordSet r = null;
      if (result != null) {
        r = (RecordSet) result.value;
      }
      boolean exists;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(SELECT_ALL_SQL +
                   "WHERE SRP_TYPE = :SRP_TYPE");
      stmt.setString("SRP_TYPE", srpType);
      java.sql.ResultSet rs = stmt.executeQuery();
      // With a record set the rows are loaded and counted; without one a single rs.next() decides,
      // and the result set is closed here because nothing else reads it.
      if (r != null) {
        com.jalratro.econnect.dataformat.RecordSetHelper.loadFromResultSet(
            rs, r);
        exists = r.recordCount() > 0;
      }
      else {
        exists = rs.next();
        rs.close();
      }
      stmt.close();

      // A missing code is not an error: false comes back with a message built from the
      // unknown-object sentence, the SRP_TYPE caption and the key as given.
      if (!exists) {
        message.
            value = java.text.MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("SRP_TYPE"),
                key);
      }
      return exists;
    }
    catch (Exception e) {
      throw new RemoteException(com.jalratro.econnect.util.ExceptionFormat.
                                format(e));
    }
  }

  @Override
  public boolean list(Object conditions, VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException {
    try {
      // Unlike get, list creates no record set, so result.value must already hold one.
      RecordSet r = (RecordSet) result.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      com.jalratro.econnect.db.ProvideHelper.composeSql(stmt, SELECT_ALL_SQL,
          "", "", "", "SRP_TYPE", conditions, null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);
      stmt.close();
      return true;
    }
    catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      return false;
    }
  }

  @Override
  public boolean flush(Object changedData, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
    try {
      boolean addExe = false, modifyExe = false, deleteExe = false;
      DeltaRecordSet drs = (DeltaRecordSet) changedData;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < drs.recordCount(); i++) {
        // Each permission is checked at most once per call, on the first row in that state, so
        // five added rows cost one add check; a refusal aborts before anything is saved.
        if (drs.getState(i) == 1 && !addExe) {
          if (sysUserPaHome.validate(null, "SRP_TYPE_ADD", Global.UNKNOWN_ID,
                                     message)) {
            addExe = true;
          }
          else {
            throw new Exception(message.value);
          }
        }
        if (drs.getState(i) == 2 && !modifyExe) {
          if (sysUserPaHome.validate(null, "SRP_TYPE_MODIFY", Global.UNKNOWN_ID,
                                     message)) {
            modifyExe = true;
          }
          else {
            throw new Exception(message.value);
          }
        }
        if (drs.getState(i) == 3 && !deleteExe) {
          if (sysUserPaHome.validate(null, "SRP_TYPE_DELETE", Global.UNKNOWN_ID,
                                     message)) {
            deleteExe = true;
          }
          else {
            throw new Exception(message.value);
          }
        }
        // Once all three checks have passed, later rows can add nothing, so the scan stops.
        if (addExe && modifyExe && deleteExe) {
          break;
        }
      }
      com.jalratro.econnect.db.ResolveHelper resolveHelper = new com.
          jalratro.econnect.db.ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SRP_TYPE";
      resolveHelper.option = 1;
      resolveHelper.save(drs);

      result.value = null;
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      // Deletions are audited only after save succeeds, with one entry for each deleted row.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 3) {
          sysAuditHome.audit(null, "SRP_TYPE_DELETE",
                             drs.getNewRecord(i).getField(
                                 "SRP_TYPE").getString());
        }
      }
      return true;
    }
    catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      // Any failure, including a refused permission, marks the transaction for rollback and
      // returns the error text through message.
      TxUnit.setRollback();
      return false;
    }
  }

}
