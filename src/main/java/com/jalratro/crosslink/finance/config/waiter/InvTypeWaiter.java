/*
 * Serves the INV_TYPE table, keyed by the INV_TYPE string, by reading the column layout, fetching
 * one type, listing all types and saving client edits. Reads run on the TxUnit connection and load
 * into the RecordSet in params.value. flush checks add, modify and delete permissions, saves
 * through ResolveHelper and audits each deleted type by its key. Unlike the other lookups, get
 * treats a missing key as an error.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.InvTypeHome;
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

import java.sql.ResultSet;
import java.text.MessageFormat;

public class InvTypeWaiter
implements InvTypeHome{

  /**
   * Ends with a space so callers can append a WHERE clause directly.
   */
  private static final String invTypeSelect =
      "SELECT "
      + "INV_TYPE, DESCRIPTION, INV_RCVR_TYPE, INV_RCVR_TYPE_ALT, INV_DTL_TYPE, INV_DTL_TYPE_ALT, "
      + "TAX_RATE, ACTIVE FROM INV_TYPE ";

  public boolean getStructure(VariantHolder<Object> params, VariantHolder<String> error) throws
      RemoteException{

    try {
      if (params.value == null) {
        params.value = new TransientRecordSet();
      }

      RecordSet invType = (RecordSet)params.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The always-false condition yields no rows, so only the result's columns are loaded.
      ns.prepare(invTypeSelect + "WHERE 1 = 2");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), invType);

      ns.close();

      return true;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> params, VariantHolder<String> error) throws
      RemoteException{
    try {
      // The key is the INV_TYPE string itself. Any other key type fails the cast and comes back as
      // RemoteException.
      String invTypeKey = (String)key;

      if (params != null && params.value == null) {
        params.value = new TransientRecordSet();
      }

      // With params null, only existence is checked.
      RecordSet invTypes = (params != null)? (RecordSet)params.value : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(invTypeSelect + "WHERE INV_TYPE = :INV_TYPE");
      ns.setString("INV_TYPE", invTypeKey);

      ResultSet rs = ns.executeQuery();
      boolean exist = true;

      // With a record set, existence means at least one row loaded. Otherwise a single next()
      // decides and the result set is closed here.
      if (invTypes != null) {

        RecordSetHelper.loadFromResultSet(rs, invTypes);
        exist = invTypes.recordCount() > 0;
      }
      else {

        exist = rs.next();
        rs.close();
      }

      ns.close();

      // A missing type throws, and the catch rethrows it as RemoteException carrying the
      // unknown-object message, so a normal return is always true.
      if (!exist) {

        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                       DataModel.getDefault().getCaption("INV_TYPE"), invTypeKey));
      }

      return exist;
    }

    catch (Exception ex) {

      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> params, VariantHolder<String> error) throws
      RemoteException{

    try {
      // params.value must already hold a RecordSet. composeSql adds only the caller's criteria and
      // the INV_TYPE ordering, with no fixed filter.
      RecordSet invType = (RecordSet)params.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(ns, invTypeSelect, "", "", "", "INV_TYPE",
                               criteria, null);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), invType);
      ns.close();

      return true;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      return false;
    }

  }

  public boolean flush(Object records, VariantHolder<Object> params, VariantHolder<String>
                       error) throws RemoteException{
    boolean _a = false;
    boolean _m = false;
    boolean _d = false;

    try {
      DeltaRecordSet invType = (DeltaRecordSet)records;

      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // One permission check per change kind, on its first row: state 1 needs ADD, state 2 MODIFY
      // and state 3 DELETE. A refusal throws before save, and the loop ends once all three have
      // passed.
      for (int i = 0; i < invType.recordCount(); i++) {
        if (invType.getState(i) == 1) {
          if (!_a) {
            if (!sysUserPa.validate(null,"INV_TYPE_ADD",Global.UNKNOWN_ID,error)) {
              throw new Exception(error.value);
            }

            _a = true;
          }
        }

        if (invType.getState(i) == 2) {
          if (!_m) {
            if (!sysUserPa.validate(null,"INV_TYPE_MODIFY",Global.UNKNOWN_ID,error)) {
              throw new Exception(error.value);
            }

            _m = true;
          }
        }

        if (invType.getState(i) == 3) {
          if (!_d) {
            if (!sysUserPa.validate(null,"INV_TYPE_DELETE",Global.UNKNOWN_ID,error)) {
              throw new Exception(error.value);
            }

            _d = true;
          }
        }

        if (_a && _m && _d) {
          break;
        }
      }

      // Unlike the fiscal period save, no foreign key values are imposed on the saved rows.
      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "INV_TYPE";
      rh.option = 1;
      rh.save(invType);

      // Cleared after a successful save so nothing is returned to the caller.
      params.value = null;

      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      // Each deleted row is audited by its INV_TYPE, after the save.
      for (int i = 0; i < invType.recordCount(); i++) {
        if (invType.getState(i) == 3) {
          sysAudit.audit(null, "INV_TYPE_DELETE",
                         invType.getNewRecord(i).getField("INV_TYPE").
                         getString());
        }
      }

      return true;
    }
    catch (Exception ex) {

      ExceptionFormat.format(ex, error);

      // Any failure, including a refused permission, flags the transaction for rollback and
      // returns false with the message in error.
      TxUnit.setRollback();

      return false;
    }
  }
}
