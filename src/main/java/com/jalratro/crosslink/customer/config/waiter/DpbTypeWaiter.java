/*
 * Provides read and write access to the DPB_TYPE table on the current TxUnit connection.
 * getStructure, get and list all build on the seven-column selectSql, returning the empty layout,
 * one row by DPB_TYPE, or the rows matching a caller's condition. flush validates the matching
 * right for each added, modified or deleted record and then saves the delta. Each method returns
 * false with errMessage filled when something fails.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.homeintf.DpbTypeHome;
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

public class DpbTypeWaiter 
    implements DpbTypeHome {
  /**
   * Holds the seven-column SELECT that getStructure, get and list extend with their own WHERE
   * clause or condition, so all three results share one shape.
   */
  String selectSql = "SELECT DPB_TYPE, DESCRIPTION, DA_TYPE, DA_TYPE_ALT, DEP_TYPE, DEP_TYPE_ALT, ACTIVE FROM DPB_TYPE";

  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      if(result.value == null) result.value = new TransientRecordSet();
      RecordSet rs = (RecordSet)result.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Because 1 = 2 is never true, no rows come back and only the columns are loaded into rs.
      ns.prepare(selectSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
    }

    return false;
  }

  public boolean get(final Object key, VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      // Only the first element of the key array is read, as the DPB_TYPE code.
      Object[] keyA = (Object[])key;
      String DPB_TYPE = (String)keyA[0];
      boolean b = false;
      if(result != null && result.value == null) result.value = new TransientRecordSet();
      // A null result holder makes get a pure existence test: rset.next() decides b and the result
      // set is closed without loading.
      RecordSet rs = (result != null) ? (RecordSet)result.value : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(selectSql + " WHERE DPB_TYPE = :DPB_TYPE");
      ns.setString("DPB_TYPE", DPB_TYPE);
      ResultSet rset = ns.executeQuery();
      if(rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        b = rs.recordCount() > 0;
      }
      else {
        b = rset.next();
        rset.close();
      }
      ns.close();
      // When no row matched, the unknown-object sentence is filled with the DPB_TYPE caption and
      // the code, and false is returned without throwing.
      if(!b) errMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("DPB_TYPE.DPB_TYPE"), DPB_TYPE);
      return b;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
    }

    return false;
  }

  public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      // The caller must supply the record set in result.value; list only fills it.
      RecordSet rs = (RecordSet)result.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // composeSql prepares ns from selectSql and the condition, with DPB_TYPE.DPB_TYPE as its
      // column argument, so no prepare call precedes executeQuery.
      ProvideHelper.composeSql(ns, selectSql, "", "", "", "DPB_TYPE.DPB_TYPE", condition, null);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
    }

    return false;
  }

  public boolean flush(Object delta, VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    // The delta is cast before the try, so a wrong type escapes as ClassCastException rather than
    // being reported in errMessage.
    DeltaRecordSet deltaRs = (DeltaRecordSet)delta;
    try {
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean flag_a = false;
      boolean flag_m = false;

      // Record states 1, 2 and 3 need the add, modify and delete rights
      for(int i = 0; i < deltaRs.recordCount(); i ++ ) {
        // The flags are never set in this method, so each record in state 1, 2 or 3 triggers its
        // own validate call; for example, states 2, 2 give two MODIFY checks. The first refusal
        // throws and the save is skipped.
        if(deltaRs.getState(i) == 1 && !flag_a) {
          if(!suph.validate(null,"DPB_TYPE_ADD", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
        else if(deltaRs.getState(i) == 2 && !flag_m) {
          if(!suph.validate(null, "DPB_TYPE_MODIFY", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
        else if(deltaRs.getState(i) == 3 && !flag_m) {
          if(!suph.validate(null, "DPB_TYPE_DELETE", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "DPB_TYPE";
      rh.option = 1;
      // The save runs only once every record has passed its check, and it writes to DPB_TYPE on
      // the same TxUnit connection.
      rh.save(deltaRs);
      return true;
    }
    catch(Exception e) {
      // Failures are reported through errMessage and the false return value; the transaction is
      // marked for rollback so that no part of the delta is kept.
      ExceptionFormat.format(e, errMessage);
      TxUnit.setRollback();
    }

    return false;
  }
}
