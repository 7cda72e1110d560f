/*
 * Reads and writes the CUST_IIF_DEF attribute definitions through the current TxUnit connection.
 * Every query starts from the shared selectSql column list: getStructure fetches the empty layout,
 * get selects by ATTR_TYPE and list applies a caller's condition through composeSql. flush checks
 * a right for each changed record before saving the delta, and every method reports failure
 * through errMessage and a false return.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.intf.CustomerIifDefinition;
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

public class CustomerIifDefinitionWaiter 
    implements CustomerIifDefinition {
  /**
   * Shared by all three queries, so the structure, single-key and list results carry the same
   * twelve columns; each caller appends its own WHERE clause.
   */
  String selectSql = "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML FROM CUST_IIF_DEF ";

  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      if(result.value == null) result.value = new TransientRecordSet();
      RecordSet rs = (RecordSet)result.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // 1 = 2 returns no rows, so only the column layout reaches rs.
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
      // The key is an Object array whose first element is the ATTR_TYPE string, and any further
      // elements are ignored.
      Object[] keyA = (Object[])key;
      String ATTR_TYPE = (String)keyA[0];
      boolean b = false;
      if(result != null && result.value == null) result.value = new TransientRecordSet();
      // With a null holder only existence is checked through rset.next(), and nothing is loaded.
      RecordSet rs = (result != null) ? (RecordSet)result.value : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(selectSql + " WHERE ATTR_TYPE = :ATTR_TYPE");
      ns.setString("ATTR_TYPE", ATTR_TYPE);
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
      // A miss is not an exception: errMessage gets the unknown-object sentence with the ATTR_TYPE
      // caption and value, and false is returned.
      if(!b) errMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CUST_IIF_DEF.ATTR_TYPE"), ATTR_TYPE);
      return b;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
    }

    return false;
  }

  public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> errMessage) throws RemoteException {
    try {
      // result.value must already be a RecordSet, since list does not create one.
      RecordSet rs = (RecordSet)result.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // composeSql prepares ns from selectSql and the condition, so executeQuery can run directly.
      ProvideHelper.composeSql(ns, selectSql, "", "", "", "LINE_NUM, ATTR_TYPE", condition, null);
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
    // The cast sits outside the try, so a delta that is not a DeltaRecordSet throws
    // ClassCastException to the caller instead of filling errMessage.
    DeltaRecordSet deltaRs = (DeltaRecordSet)delta;
    try {
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean flag_a = false;
      boolean flag_m = false;

      // Record states 1, 2 and 3 need the add, modify and delete rights
      for(int i = 0; i < deltaRs.recordCount(); i ++ ) {
        // flag_a and flag_m stay false in this method, so validate runs for every changed record:
        // two added rows and one deleted row give two ADD checks and one DELETE check. Any refusal
        // throws before the save.
        if(deltaRs.getState(i) == 1 && !flag_a) {
          if(!suph.validate(null,"CUSTOMER_IIF_DEF_ADD", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
        else if(deltaRs.getState(i) == 2 && !flag_m) {
          if(!suph.validate(null, "CUSTOMER_IIF_DEF_MODIFY", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
        else if(deltaRs.getState(i) == 3 && !flag_m) {
          if(!suph.validate(null, "CUSTOMER_IIF_DEF_DELETE", Global.UNKNOWN_ID, errMessage)) throw new Exception(errMessage.value);
        }
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CUST_IIF_DEF";
      rh.option = 1;
      // The save runs only after all checks have passed and writes the delta to CUST_IIF_DEF on
      // the TxUnit connection.
      rh.save(deltaRs);
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, errMessage);
      // The rollback discards anything save wrote before it failed.
      TxUnit.setRollback();
    }

    return false;
  }
}
