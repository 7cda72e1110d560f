/*
 * Serves the CUST_GRD customer-grade rows to callers through four operations that all run on the
 * current TxUnit connection. getStructure, get and list fill a caller's record set from the same
 * four-column SELECT: the first returns only the layout, the second selects one grade and the
 * third applies a caller's condition. flush checks the user's rights for each kind of change in
 * the delta, saves it, registers the grade data for download and audits deletions. Failures come
 * back through errMessage and false, except in get, which raises RemoteException; flush also marks
 * the transaction for rollback.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.homeintf.CustomerGradeHome;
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
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class CustomerGradeWaiter implements CustomerGradeHome {
  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> errMessage) {
    try {
      // A caller may pass an empty holder, and a new TransientRecordSet is then created and
      // returned through it; an existing value must already be a RecordSet or the cast below fails
      // into the catch.
      if (result.value == null) {
        result.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);
      // The predicate 1 = 2 matches no row, so the query yields only the column layout, which
      // loadFromResultSet copies into rs.
      ns.prepare(
          "SELECT CUST_GRD, CUST_GRD_NAME, DISC_RATE, GRD_VAL FROM CUST_GRD WHERE 1 = 2");
      ResultSet rset = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rset, rs);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMessage);
      return false;
    }
  }

  public boolean get(final Object key, VariantHolder<Object> result,
                     VariantHolder<String> errMessage) throws RemoteException {
    try {
      // The key is a single grade code, not an array; a key that is not a String raises
      // ClassCastException, which is rethrown as RemoteException.
      String cUST_GRD = (String) key;
      boolean b = false;
      // A null result holder turns get into an existence check: no rows are loaded and b comes
      // from rset.next() alone.
      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }
      RecordSet rs = result != null ? (RecordSet) result.value : null;
      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);
      ns.prepare(
          "SELECT CUST_GRD, CUST_GRD_NAME, DISC_RATE, GRD_VAL FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
      ns.setString("CUST_GRD", cUST_GRD);
      ResultSet rset = ns.executeQuery();
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        b = rs.recordCount() > 0;
      }
      else {
        b = rset.next();
        rset.close();
      }
      ns.close();
      // A miss is not an exception: errMessage receives the localized unknown-object sentence
      // filled with the CUST_GRD caption and the key, and false is returned.
      if (!b) {
        errMessage.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption(
            "CUST_GRD"), cUST_GRD});
      }
      return b;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object condition, VariantHolder<Object> result,
                      VariantHolder<String> errMessage) {
    try {
      // Unlike get, list does not create the record set, so result.value must already hold one.
      RecordSet rs = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);
      // composeSql joins the base SELECT with the caller's condition and prepares ns, which is why
      // executeQuery follows with no prepare call.
      ProvideHelper.composeSql(ns,
                               "SELECT CUST_GRD, CUST_GRD_NAME, DISC_RATE, GRD_VAL FROM CUST_GRD",
                               "", "", "", "GRD_VAL", condition, null);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMessage);
      return false;
    }
  }

  public boolean flush(Object delta, VariantHolder<Object> result,
                       VariantHolder<String> errMessage) {
    try {
      // delta is DeltaRecordSet
      boolean insert = false;
      boolean update = false;
      boolean delete = false;
      DeltaRecordSet deltaRs = (DeltaRecordSet) delta;
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Record states 1, 2 and 3 need the add, modify and delete rights
      for(int i=0; i<deltaRs.recordCount(); i++){
          // Each right is checked at most once per flush because its flag is set after the first
          // success: states 1, 1, 3 give one ADD check at record 0 and one DELETE check at record
          // 2. A refusal throws with the message validate left in errMessage, so nothing is saved.
          if(deltaRs.getState(i) == 1){
              if(!insert){
                  if(!suph.validate(null,"CUSTOMER_GRADE_ADD",Global.UNKNOWN_ID, errMessage)){
                      throw new Exception(errMessage.value);
                  }
                  insert = true;
              }
          }
          if(deltaRs.getState(i) == 2){
              if(!update){
                  if(!suph.validate(null, "CUSTOMER_GRADE_MODIFY", Global.UNKNOWN_ID, errMessage)){
                      throw new Exception(errMessage.value);
                  }
                  update = true;
              }
          }
          if(deltaRs.getState(i) == 3){
              if(!delete){
                  if(!suph.validate(null, "CUSTOMER_GRADE_DELETE",Global.UNKNOWN_ID,errMessage)){
                      throw new Exception(errMessage.value);
                  }
                  delete = true;
              }
          }
          // Once all three rights have passed, no later record can trigger another check, so the
          // scan stops early.
          if(insert && update && delete){
              break;
          }
      }
      // The save runs only after every needed right has passed, and it writes the delta to
      // CUST_GRD on the transaction's connection.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CUST_GRD";
      rh.option = 1;
      rh.save( (DeltaRecordSet) delta);
      // flush hands nothing back through result.
      result.value = null;
      //Register usable data range.
      SysDownloadControlHome home = WaiterFactory.getWaiter(SysDownloadControlHome.class);
      // After the save, the grade data is registered for download under the global id with
      // wildcard ranges.
      home.register(null, Global.GLOBAL_ID, "CUSTOMER_GRADE", "*", "*", "O");
      SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
     // Delete行为审计
      for(int i=0; i<deltaRs.recordCount(); i++){
         // Each record in state 3 is audited with its CUST_GRD value after the save, so an
         // exception from audit still reaches the catch and rolls the flush back.
         if(deltaRs.getState(i)==3){
           audit.audit(null,"CUSTOMER_GRADE_DELETE", new Object[] {deltaRs.getNewRecord(i).getField("CUST_GRD").getString()});
          }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMessage);
      // Marking the transaction for rollback discards rows this flush already wrote on the TxUnit
      // connection.
      TxUnit.setRollback();
      return false;
    }
  }
}
