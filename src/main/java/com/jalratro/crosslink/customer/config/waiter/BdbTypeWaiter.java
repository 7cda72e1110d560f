/*
 * Serves BDB_TYPE rows through four methods that share one base SELECT: getStructure loads its
 * columns with no rows, get fetches or probes one row by key, list loads rows under caller
 * conditions, and flush saves inserted, modified and deleted records after permission checks. All
 * statements and the save use the TxUnit connection. Failures come back as false with a message in
 * sentenceId; flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.homeintf.BdbTypeHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;

public class BdbTypeWaiter implements com.jalratro.crosslink.customer.config.homeintf.BdbTypeHome {
  public BdbTypeWaiter() {
  }

  /**
   * Base query for every method; each appends its own WHERE text or hands it to ProvideHelper, so
   * a column added here shows up in all results.
   */
  String bdbTypeQuery = "SELECT BDB_TYPE, DESCRIPTION, OPEN_CARD, OPEN_CARD_ALT, OPEN_DA, OPEN_DA_ALT, DA_TYPE, DA_TYPE_ALT, DEP_TYPE, DEP_TYPE_ALT, UNIV_DTL, UNIV_DTL_ALT, ACTIVE FROM BDB_TYPE";

  public boolean getStructure(VariantHolder<Object> structure,
                              VariantHolder<String> sentenceId) throws RemoteException {
    try {
      // An empty holder gets a new TransientRecordSet so the loaded layout returns through the
      // same holder.
      if (structure.value == null)
        structure.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) structure.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // 1 = 2 is never true, so no rows come back and only the result's columns can reach the
      // record set.
      stmt.prepare(bdbTypeQuery + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      return false;
    }
  }

  public boolean get(Object apiSpec, VariantHolder<Object> serialized,
                     VariantHolder<String> sentenceId) throws RemoteException {
    try {
      // apiSpec must be an Object array with the BDB_TYPE key first; any other shape throws and is
      // reported via sentenceId.
      String bdbType = (String) ( (Object[]) apiSpec)[0];

      if (serialized != null && serialized.value == null) {
        serialized.value = new TransientRecordSet();
      }

      // A null serialized holder makes this an existence check: no record set is filled and only
      // the first row is probed.
      RecordSet rs = serialized != null ? (RecordSet) serialized.value : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare(bdbTypeQuery + " WHERE BDB_TYPE = :BDB_TYPE");
      stmt.setString("BDB_TYPE", bdbType);

      ResultSet rsq = stmt.executeQuery();
      boolean found = true;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsq, rs);
        found = rs.recordCount() > 0;
      }
      else {
        // next() is true when at least one row matches, so found is set before the cursor is
        // closed.
        found = rsq.next();
        rsq.close();
      }

      stmt.close();

      if (!found) {
        // For a key X with no row, the MSG_UNKNOWN_OBJECT sentence is filled with the
        // BDB_TYPE.BDB_TYPE caption and X.
        sentenceId.value = MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_UNKNOWN_OBJECT"),
                                               DataModel.getDefault().
                                               getCaption("BDB_TYPE.BDB_TYPE"),
                                               bdbType);
        return false;
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      return false;
    }
  }

  public boolean list(Object extraConds, VariantHolder<Object> serialized,
                      VariantHolder<String> sentenceId) throws RemoteException {
    try {
      // Unlike get, no record set is created here; the caller must place one in serialized first.
      RecordSet rs = (RecordSet) serialized.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // composeSql must also prepare stmt, since nothing else prepares it before executeQuery.
      ProvideHelper.composeSql(stmt, bdbTypeQuery, "", "", "", "BDB_TYPE.BDB_TYPE", extraConds, null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

      stmt.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      return false;
    }
  }

  public boolean flush(Object deltas, VariantHolder<Object> structure,
                       VariantHolder<String> sentenceId) throws RemoteException {
    // The cast sits outside the try, so a deltas object of another type escapes as an exception
    // rather than a false return.
    DeltaRecordSet drs = (DeltaRecordSet) deltas;

    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

      boolean validInsert = false;
      boolean validUpdate = false;

      // record states: 1 = inserted, 2 = modified, 3 = deleted
      for (int i = 0; i < drs.recordCount(); i++) {
        // A refused permission throws with the text validate left in sentenceId, so the catch
        // rolls back and no record is saved.
        if (drs.getState(i) == 1 && !validInsert) {
          if (!sysUserPa.validate(null, "BDB_TYPE_ADD", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          }
        }

        if (drs.getState(i) == 2 && !validUpdate) {
          if (!sysUserPa.validate(null, "BDB_TYPE_MODIFY", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          }
        }

        if (drs.getState(i) == 3 && !validUpdate) {
          if (!sysUserPa.validate(null, "BDB_TYPE_DELETE", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          }
        }
      }

      // The save is reached only after the loop passes; ResolveHelper writes the deltas to
      // BDB_TYPE on the transaction's connection.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "BDB_TYPE";
      rh.option = 1;
      rh.save(drs);

      drs = null;

      return true;

    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      // Unlike the read methods, a flush failure also flags the TxUnit transaction for rollback.
      TxUnit.setRollback();
      return false;
    }
  }
}
