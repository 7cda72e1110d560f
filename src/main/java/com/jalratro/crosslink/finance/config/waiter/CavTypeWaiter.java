/*
 * Serves the CAV_TYPE table: an empty-structure query, a lookup by key, a filtered list and a
 * delta save. All four run their SQL on the TxUnit connection. Only flush checks action codes
 * through SysUserPaHome.validate; it saves through ResolveHelper, copies the set into a new
 * DeltaRecordSet as its result and audits deletions. getStructure, list and flush report failure
 * as false plus message, and flush also requests rollback, while get throws RemoteException
 * instead.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.CavTypeHome;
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
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class CavTypeWaiter
    implements CavTypeHome {

  public CavTypeWaiter() {
  }

  /**
   * Shared column list for all three read methods; each appends its own WHERE clause or lets
   * composeSql build one.
   */
  private static final String cavTypeSelectSql =
      "SELECT CAV_TYPE, DESCRIPTION, CA_VAL_FORM, CA_VAL_FORM_ALT, IS_MEMO, IS_MEMO_ALT, CA_TX_TYPE, CA_TX_TYPE_ALT, CA_TX_KIND, CA_TX_KIND_ALT, ACTIVE FROM CAV_TYPE";

  public boolean getStructure(VariantHolder<Object> set, VariantHolder<String> message) throws
      RemoteException {
    try {
      // Creates the record set when the caller passes none, so the structure can be read back from
      // set.value.
      if (set.value == null) {
        set.value = new TransientRecordSet();
      }
      RecordSet result = (RecordSet) set.value;

      Connection con = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(con);
      // The condition 1 = 2 is never true, so the query returns zero rows and only the column
      // layout reaches result.
      stmt.prepare(cavTypeSelectSql+" WHERE 1 = 2");
      ResultSet rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, result);
      return true;

    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  public boolean get(Object id, VariantHolder<Object> set, VariantHolder<String> message) throws
      RemoteException {
    try {
      String cavTyp = (String) id;
      // A null set is allowed and turns get into a pure existence check with no rows loaded.
      if(set != null){
        if (set.value == null)
        set.value = new TransientRecordSet();
      }
      // A non-String id fails the cast in the line above and comes back as a RemoteException.
      RecordSet result = set != null ? (RecordSet) set.value : null;

      Connection con = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(con);
      stmt.prepare(cavTypeSelectSql+ " WHERE CAV_TYPE = :CAV_TYPE");
      stmt.setString("CAV_TYPE",cavTyp);
      ResultSet rs = stmt.executeQuery();
      boolean result2;
      if(result != null){
        RecordSetHelper.loadFromResultSet(rs, result);
        // With a record set, existence means at least one row was loaded for this key.
        result2 = result.recordCount() > 0;
      }
      else {
        // Without a record set only the first row is probed, and the result set is closed here
        // because nothing else reads it.
        result2 = rs.next();
        rs.close();
      }
      stmt.close();
      // On a miss message gets the localized not-exist sentence filled with the CAV_TYPE caption
      // and the key, and get returns false.
      if(!result2){
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                new Object [] {DataModel.getDefault().getCaption("CAV_TYPE"),cavTyp});
      }
      return result2;
    }
    catch (Exception ex) {
      // Unlike the other methods here, get reports errors by throwing, not by returning false.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }


  public boolean list(Object filter, VariantHolder<Object> set, VariantHolder<String> message) throws RemoteException{
    try{
      // list does no action code check and needs an existing RecordSet in set.value.
      RecordSet result = (RecordSet) set.value;
      // Execute sql
      NamedStatement stmt=new NamedStatement(TxUnit.getConnection());
      // No fixed where clause and no field map, so only the caller's filter limits the rows,
      // sorted by CAV_TYPE.
      ProvideHelper.composeSql(stmt, cavTypeSelectSql,"",
                            "", "", "CAV_TYPE", filter, null);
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


  public boolean flush(Object deltaSet, VariantHolder<Object> deltaResult,
                       VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet set = (DeltaRecordSet) deltaSet;
      // One validation per record state, on the first record in that state; states 3, 1, 3
      // validate DELETE at index 0 and ADD at index 1, and never MODIFY.
      boolean checkAdd = false;
      boolean checkModify = false;
      boolean checkDelete = false;
      SysUserPaHome home = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // record states: 1 added, 2 modified, 3 deleted
      for (int i = 0; i < set.recordCount(); i++) {
        if ( (set.getState(i) == 1) && (checkAdd == false)) {
          if (!home.validate(null, "CAV_TYPE_ADD",
                             Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          checkAdd = true;
        }
        if ( (set.getState(i) == 2) && (checkModify == false)) {
          if (!home.validate(null, "CAV_TYPE_MODIFY",
                             Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          checkModify = true;
        }
        if ( (set.getState(i) == 3) && (checkDelete == false)) {
          if (!home.validate(null, "CAV_TYPE_DELETE",
                             Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          checkDelete = true;
        }
        if (checkAdd && checkModify && checkDelete){
          break;
        }
      }
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "CAV_TYPE";
      helper.option = 1;
      helper.save(set);
      // The saved set is copied into a fresh DeltaRecordSet so the caller gets a result apart from
      // the set it passed in.
      RecordSet resultSet = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(set, (DeltaRecordSet) resultSet);
      deltaResult.value = resultSet;
      SysAuditHome auditHome= WaiterFactory.
          getWaiter(SysAuditHome.class);
      // Each deleted record is audited by its CAV_TYPE key, wrapped in an Object array, only after
      // save and the copy succeed.
      for (int i = 0; i < set.recordCount(); i++) {
        if (set.getState(i) == 3) {
        auditHome.audit(null, "CAV_TYPE_DELETE",
                          new Object[] {
                          set.getNewRecord(i).getField("CAV_TYPE").getString()});

        }
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Requested because the exception becomes a false return, so the transaction must not keep
      // partial changes.
      TxUnit.setRollback();
      return false;
    }
  }
}
