/*
 * Serves reads and writes of TRBL_TYPE rows, where each type carries a level and a parent code,
 * through the TroubleTypeHome contract on the current TxUnit connection. getStructure, get and
 * list fill record sets from one shared column list. flush checks permissions once per kind of
 * change and rejects added rows whose level exceeds a configured maximum. It then saves the
 * changes, repoints child rows at any parent whose code changed, and audits deletions. Any failure
 * sets the message and marks the transaction for rollback.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.TroubleTypeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class TroubleTypeWaiter implements TroubleTypeHome {
  private final static String SELECT_ALL_SQL =
      "SELECT TRBL_TYPE, TRBL_NAME, TYPE_LVL, PARN_TYPE, DESCRIPTION FROM TRBL_TYPE ";
  /**
   * Rewrites the parent reference of every row pointing at the old code; flush runs it after save
   * for each modified row whose TRBL_TYPE changed.
   */
  private final static String UPDATE_PARN_TYPE_SQL =
      "UPDATE TRBL_TYPE SET PARN_TYPE = :NEW_PARN_TYPE WHERE PARN_TYPE = :OLD_PARN_TYPE";

  @Override
  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message) throws
      RemoteException {
    try {
      if (result.value == null) {
        result.value = new com.jalratro.econnect.dataformat.
            TransientRecordSet();
      }
      RecordSet r = (RecordSet) result.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // No row satisfies 1=2, so callers get an empty record set with the right columns.
      stmt.prepare(SELECT_ALL_SQL +
                   " WHERE 1=2");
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
  public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws
      RemoteException {
    try {
      String trbltype = (String) key;
      // A null result asks only whether the code exists; the row is then not loaded and one
      // rs.next() decides.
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
      stmt.prepare(SELECT_ALL_SQL + "WHERE TRBL_TYPE = :TRBL_TYPE");
      stmt.setString("TRBL_TYPE", trbltype);
      java.sql.ResultSet rs = stmt.executeQuery();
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
      // An unknown code returns false with a message naming the TRBL_TYPE caption and the key;
      // only query failures throw RemoteException.
      if (!exists) {
        message.
            value = java.text.MessageFormat.format(
                com.jalratro.econnect.DataModel.getDefault().getSentence(
                    "MSG_UNKNOWN_OBJECT"),
                com.jalratro.econnect.DataModel.getDefault().getCaption(
                    "TRBL_TYPE"),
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
  public boolean list(Object conditions, VariantHolder<Object> result, VariantHolder<String> message) throws
      RemoteException {
    try {
      // result.value must already hold a RecordSet, because list does not create one.
      RecordSet r = (RecordSet) result.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      com.jalratro.econnect.db.ProvideHelper.composeSql(stmt, SELECT_ALL_SQL,
          "", "", "", "TRBL_TYPE", conditions, null);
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
  public boolean flush(Object changedData, VariantHolder<Object> result, VariantHolder<String> message) throws
      RemoteException {
    try {
      boolean addExe = false, modifyExe = false, deleteExe = false;
      DeltaRecordSet drs = (DeltaRecordSet) changedData;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Maps each modified row's new TRBL_TYPE to its old one, filled during the scan and read
      // after save to update children.
      HashMap<String, String> trblTypes = new HashMap<String, String> ();
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      // A missing parameter leaves the maximum at zero; a non-numeric value throws
      // NumberFormatException, which the catch below turns into a failed flush.
      String trblLevel = sysParameterHome.getValue("TROUBLE_TYPE_LEVEL");
      BigDecimal typeLvlMax = new BigDecimal(0);
      if (trblLevel != null) {
        typeLvlMax = new BigDecimal(
            Long.valueOf(trblLevel.toString()).longValue());
      }
      // Record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < drs.recordCount(); i++) {
        // Unlike the SRP_TYPE scan, this loop never stops early, because every added row needs its
        // level checked and every modified row must be recorded.
        if (drs.getState(i) == 1) {
          if (!addExe) {
            if (sysUserPaHome.validate(null, "TROUBLE_TYPE_ADD", Global.UNKNOWN_ID,
                                       message)) {
              addExe = true;
            }
            else {
              throw new Exception(message.value);
            }
          }
          // Zero means no limit. With a maximum of 3, an added row of level 4 is rejected and one
          // of level 3 passes, since only a strictly greater level fails.
          if ( (typeLvlMax.compareTo(new BigDecimal(0)) != 0)
              && (drs.getNewRecord(i).getField("TYPE_LVL").getNumber().
                  compareTo(typeLvlMax) > 0)) {
            throw new RemoteException(java.text.MessageFormat.format(
                com.jalratro.econnect.DataModel.getDefault().getSentence(
                    "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                com.jalratro.econnect.DataModel.getDefault().getCaption(
                    "TRBL_TYPE.TYPE_LVL"), typeLvlMax));
          }
        }
        if (drs.getState(i) == 2) {
          if (!modifyExe) {
            if (sysUserPaHome.validate(null, "TROUBLE_TYPE_MODIFY",
                                       Global.UNKNOWN_ID,
                                       message)) {
              modifyExe = true;
            }
            else {
              throw new Exception(message.value);
            }
          }
          // Rows whose code did not change are stored too and are skipped later by the equals
          // check.
          trblTypes.put(drs.getNewRecord(i).getField("TRBL_TYPE").getString(),
                        drs.getOldRecord(i).getField("TRBL_TYPE").getString());
        }
        if (drs.getState(i) == 3) {
          if (!deleteExe) {
            if (sysUserPaHome.validate(null, "TROUBLE_TYPE_DELETE",
                                       Global.UNKNOWN_ID,
                                       message)) {
              deleteExe = true;
            }
            else {
              throw new Exception(message.value);
            }
          }
        }
      }
      com.jalratro.econnect.db.ResolveHelper resolveHelper = new com.
          jalratro.econnect.db.ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "TRBL_TYPE";
      resolveHelper.option = 1;
      resolveHelper.save(drs);
      // Point child types at the new code of a renamed parent type
      NamedStatement stmt = new NamedStatement(resolveHelper.db);
      // Runs after save, inside the same transaction. Example: a row renamed from A1 to B1 moves
      // every row whose PARN_TYPE is A1 over to B1, while rows that kept their code cause no
      // update.
      for (String key: trblTypes.keySet()) {
        if (!key.equals(trblTypes.get(key))) {
          stmt.prepare(UPDATE_PARN_TYPE_SQL);
          stmt.setString("NEW_PARN_TYPE", key);
          stmt.setString("OLD_PARN_TYPE", trblTypes.get(key));
          stmt.executeUpdate();
        }
      }
      stmt.close();

      result.value = null;
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      // Deleted rows are audited only after the save and the parent updates succeed, with one
      // entry each.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 3) {
          sysAuditHome.audit(null, "TROUBLE_TYPE_DELETE",
                             drs.getNewRecord(i).getField(
                                 "TRBL_TYPE").getString());
        }
      }
      return true;
    }
    catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
      // The caller sees false and the formatted error in message, and the transaction is marked
      // for rollback, including any parent updates already executed.
      TxUnit.setRollback();
      return false;
    }
  }

}
