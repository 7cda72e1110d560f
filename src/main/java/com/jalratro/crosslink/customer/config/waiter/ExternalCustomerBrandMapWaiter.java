/*
 * Maps external customer types and brands to customer grades in the EX_CUST_BM table, using the
 * current TxUnit connection. Rows are keyed by the pair EX_CUST_TYPE and BRAND_ID: getStructure
 * returns the empty layout, get selects one pair, and list applies a caller's condition together
 * with a column map. flush validates the right for each changed record and then saves the delta.
 * Failures return false with errMessage filled, and flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.intf.ExternalCustomerBrandMap;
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
import java.util.HashMap;

public class ExternalCustomerBrandMapWaiter 
    implements ExternalCustomerBrandMap {
  /**
   * The shared three-column SELECT that every query extends; getStructure and get append a WHERE
   * clause, and list passes it to composeSql.
   */
  String selectSql = "SELECT EX_CUST_TYPE, BRAND_ID , CUST_GRD FROM EX_CUST_BM ";

  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      if(result.value == null) result.value = new TransientRecordSet();
      RecordSet rs = (RecordSet)result.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The always-false predicate returns no rows, so only the three-column layout is copied into
      // rs.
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
      // The key is a two-element array, EX_CUST_TYPE first and BRAND_ID second; a shorter array
      // raises an exception that ends in errMessage.
      Object[] keyA = (Object[])key;
      String EX_CUST_TYPE = (String)keyA[0];
      String BRAND_ID = (String)keyA[1];
      boolean b = false;
      // With a null holder only rset.next() is consulted, so get reports whether the pair exists
      // without loading it.
      if(result != null && result.value == null) result.value = new TransientRecordSet();
      RecordSet rs = (result != null) ? (RecordSet)result.value : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Both key parts are bound, so at most the rows for that exact type and brand pair are
      // returned.
      ns.prepare(selectSql + " WHERE EX_CUST_TYPE = :EX_CUST_TYPE AND BRAND_ID = :BRAND_ID");
      ns.setString("EX_CUST_TYPE", EX_CUST_TYPE);
      ns.setString("BRAND_ID", BRAND_ID);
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
      // The not-found message names the EX_CUST_TYPE caption and the type value only; false is
      // returned without throwing.
      if(!b) errMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("EX_CUST_BM.EX_CUST_TYPE"), EX_CUST_TYPE);
      return b;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
    }

    return false;
  }

  public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      RecordSet rs = (RecordSet)result.value;
      // Each of the three selected columns maps to itself, and the map is handed to composeSql
      // along with the caller's condition.
      HashMap map = new HashMap();
      map.put("EX_CUST_TYPE","EX_CUST_TYPE");
      map.put("BRAND_ID","BRAND_ID");
      map.put("CUST_GRD","CUST_GRD");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // composeSql prepares ns from selectSql, the condition and the map, so executeQuery runs
      // with no separate prepare.
      ProvideHelper.composeSql(ns, selectSql, "", "", "", "EX_CUST_BM.EX_CUST_TYPE", condition, map);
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
    // Casting outside the try lets a delta of the wrong type throw ClassCastException to the
    // caller instead of setting errMessage.
    DeltaRecordSet deltaRs = (DeltaRecordSet)delta;
    try {
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean flag_a = false;
      boolean flag_m = false;

      // Record states 1, 2 and 3 need the add, modify and delete rights
      for(int i = 0; i < deltaRs.recordCount(); i ++ ) {
        // Since neither flag is set in this method, validate runs for each record in state 1, 2 or
        // 3; for example, one added and two modified records give one ADD and two MODIFY checks. A
        // refusal throws before anything is saved.
        if(deltaRs.getState(i) == 1 && !flag_a) {
          if(!suph.validate(null,"EXTERNAL_CUSTOMER_BRAND_MAP_ADD", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
        else if(deltaRs.getState(i) == 2 && !flag_m) {
          if(!suph.validate(null, "EXTERNAL_CUSTOMER_BRAND_MAP_MODIFY", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
        else if(deltaRs.getState(i) == 3 && !flag_m) {
          if(!suph.validate(null, "EXTERNAL_CUSTOMER_BRAND_MAP_DELETE", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "EX_CUST_BM";
      rh.option = 1;
      // The delta is written to EX_CUST_BM only after every check has passed.
      rh.save(deltaRs);
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
      // The rollback discards any rows that save wrote before the failure.
      TxUnit.setRollback();
    }

    return false;
  }

}
