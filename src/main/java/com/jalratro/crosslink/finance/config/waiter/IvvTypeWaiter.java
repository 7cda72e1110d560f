/*
 * Reads rows of the IVV_TYPE table into caller-supplied record sets and writes a batch of changed
 * rows back, serving the IvvTypeHome interface. getStructure, get and list each prepare a
 * NamedStatement on the current transaction connection, run a query built from the shared column
 * list, and fill the record set held in params. get can also just test whether a key exists when
 * no record set is given. flush checks add, modify and delete rights for the changed rows before
 * handing the whole delta to ResolveHelper. Each method returns false with a formatted message in
 * error on failure, and flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.IvvTypeHome;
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

public class IvvTypeWaiter
    implements IvvTypeHome {

  /**
   * Every query appends its own WHERE or composed clauses to this base select, so all loaded
   * record sets share the same six columns in this order.
   */
  String ivvTypeSelect =
      "SELECT IVV_TYPE, DESCRIPTION, IVV_DTL_TYPE, IVV_DTL_TYPE_ALT, TAX_RATE, ACTIVE FROM IVV_TYPE";

  public boolean getStructure(VariantHolder<Object> params, VariantHolder<String> error) throws
      RemoteException {
    try {
      // When the caller supplies no record set, a new transient one is created and handed back
      // through params.value.
      if (params.value == null) {
        params.value = new TransientRecordSet();
      }

      RecordSet ivvType = (RecordSet) params.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The condition 1 = 2 is never true, so the query yields no rows and only its column layout
      // reaches the record set.
      ns.prepare(ivvTypeSelect + " WHERE 1 = 2");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), ivvType);

      ns.close();

      return true;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> params, VariantHolder<String> error) throws
      RemoteException {
    try {
      // A null params means the caller only wants to know whether the key exists; no rows are
      // loaded anywhere.
      if (params != null && params.value == null) {
        params.value = new TransientRecordSet();
      }

      RecordSet ivvType = (params != null) ? (RecordSet) params.value : null;
      // The key must be an Object[] whose first element is the IVV_TYPE code as a String; any
      // other shape throws, and the catch turns that into a false result.
      String ivvTypeKey = (String) ( (Object[]) key)[0];
      boolean exist = true;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(ivvTypeSelect + " WHERE IVV_TYPE = :IVV_TYPE");
      ns.setString("IVV_TYPE", ivvTypeKey);

      ResultSet rs = ns.executeQuery();

      if (ivvType != null) {

        RecordSetHelper.loadFromResultSet(rs, ivvType);
        // With a record set, the key exists only if at least one row was loaded into it.
        exist = ivvType.recordCount() > 0;

      }
      else {
        // Without a record set, one call to next() is enough to tell whether a row matched.
        exist = rs.next();
        rs.close();
      }

      ns.close();

      if (!exist) {
        // The unknown-object sentence is filled with the IVV_TYPE caption and the key that was
        // looked up.
        error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                           DataModel.getDefault().getCaption("IVV_TYPE.IVV_TYPE"), ivvTypeKey);
      }

      return exist;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> params, VariantHolder<String>
                      error) throws RemoteException {
    try {
      // Unlike get, list creates no record set, so params.value must already hold one.
      RecordSet ivvType = (RecordSet) params.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(ns, ivvTypeSelect, "", "", "", "IVV_TYPE.IVV_TYPE",
                               criteria, null);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), ivvType);

      ns.close();

      return true;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  public boolean flush(Object records, VariantHolder<Object> params, VariantHolder<String>
                       error) throws RemoteException {
    DeltaRecordSet ivvType = (DeltaRecordSet) records;

    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      boolean a = false;
      boolean m = false;
      boolean d = false;

      for (int i = 0; i < ivvType.recordCount(); i++) {
        // Rows in state 1 need the IVV_TYPE_ADD right, state 2 needs IVV_TYPE_MODIFY, and state 3
        // needs IVV_TYPE_DELETE.
        if (ivvType.getState(i) == 1) {
          if (!a) {
            if (!sysUserPa.validate(null, "IVV_TYPE_ADD",
                                    Global.UNKNOWN_ID, error)) {
              // Throwing here skips the save below, so one refused row stops the whole batch
              // before anything is written.
              throw new Exception(error.value);
            }
          }
        }

        if (ivvType.getState(i) == 2) {
          if (!m) {
            if (!sysUserPa.validate(null, "IVV_TYPE_MODIFY",
                                    Global.UNKNOWN_ID, error)) {
              throw new Exception(error.value);
            }
          }
        }

        if (ivvType.getState(i) == 3) {
          if (!d) {
            if (!sysUserPa.validate(null, "IVV_TYPE_DELETE",
                                    Global.UNKNOWN_ID, error)) {
              throw new Exception(error.value);
            }
          }
        }
      }

      ResolveHelper rh = new ResolveHelper();

      // Saving uses the same transaction connection as the rest of the unit, so the rollback below
      // also covers these writes.
      rh.db = TxUnit.getConnection();
      rh.table = "IVV_TYPE";
      rh.option = 1;
      rh.save(ivvType);

      ivvType = null;

      return true;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      // Marks the transaction for rollback so that writes already made through this connection are
      // not committed.
      TxUnit.setRollback();

      return false;
    }
  }

}
