/*
 * Serves CUST_ATTR_DEF rows through one base SELECT: getStructure loads its columns with no rows,
 * get loads or probes the rows of one ATTR_TYPE, list loads rows under caller conditions, and
 * flush saves delta records after permission checks. All statements and the save use the TxUnit
 * connection. Each method reports failure by returning false with a message in sentenceId, and
 * flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.intf.CustomerAttributeDefinition;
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

public class CustomerAttributeDefinitionWaiter implements CustomerAttributeDefinition {
  public CustomerAttributeDefinitionWaiter() {
  }

  /**
   * Shared by every method; the trailing space plus each appended " WHERE" only doubles a space,
   * which the SQL ignores.
   */
  String customerAttributeDefinitionQuery =
      "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML FROM CUST_ATTR_DEF ";

  /**
   * rajIn is the holder for the layout; an empty one is given a new TransientRecordSet before
   * loading.
   */
  public boolean getStructure(VariantHolder<Object> rajIn,
                              VariantHolder<String> sentenceId) throws
      RemoteException {
    try {
      if (rajIn.value == null)
        rajIn.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) rajIn.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The never-true condition returns no rows, so only the query's columns can reach the record
      // set.
      stmt.prepare(customerAttributeDefinitionQuery + " WHERE 1 = 2");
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
      // apiSpec must be an Object array with the ATTR_TYPE value at index 0; another shape throws
      // and is reported through sentenceId.
      String attrType = (String) ((Object[]) apiSpec)[0];
      if (serialized != null && serialized.value == null) {
        serialized.value = new TransientRecordSet();
      }
      RecordSet rs = serialized != null ? (RecordSet) serialized.value : null;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Only ATTR_TYPE is matched, so every row of that type is loaded, whatever its LINE_NUM;
      // found then means at least one such row.
      stmt.prepare(customerAttributeDefinitionQuery +
                   " WHERE ATTR_TYPE = :ATTR_TYPE");
      stmt.setString("ATTR_TYPE", attrType);
      ResultSet rsq = stmt.executeQuery();
      boolean found = true;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsq, rs);
        found = rs.recordCount() > 0;
      }
      else {
        // With no holder the call only tests existence: the first next() decides found, then the
        // cursor is closed.
        found = rsq.next();
        rsq.close();
      }
      stmt.close();
      if (!found) {
        // For an unknown type T, the MSG_UNKNOWN_OBJECT sentence is filled with the
        // CUST_ATTR_DEF.ATTR_TYPE caption and T.
        sentenceId.value = MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_UNKNOWN_OBJECT"),
                                               DataModel.getDefault().
                                               getCaption(
            "CUST_ATTR_DEF.ATTR_TYPE"),
                                               attrType);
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
      // The record set must already be in serialized; list does not create one as get does.
      RecordSet rs = (RecordSet) serialized.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // composeSql combines the base query with extraConds and must prepare stmt, as no other
      // prepare call precedes executeQuery.
      ProvideHelper.composeSql(stmt, customerAttributeDefinitionQuery, "", "", "", "LINE_NUM, ATTR_TYPE", extraConds, null);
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
    // Cast outside the try, so a wrong deltas type propagates as an exception instead of returning
    // false.
    DeltaRecordSet drs = (DeltaRecordSet) deltas;

    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      boolean validInsert = false;
      boolean validUpdate = false;

      // record states: 1 = inserted, 2 = modified, 3 = deleted
      for (int i = 0; i < drs.recordCount(); i++) {
        // State picks the permission: CUSTOMER_ATTR_DEF_ADD, _MODIFY or _DELETE; a refusal throws
        // with validate's sentenceId text.
        if (drs.getState(i) == 1 && !validInsert) {
          if (!sysUserPa.validate(null, "CUSTOMER_ATTR_DEF_ADD",
                                  Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          }
        }

        if (drs.getState(i) == 2 && !validUpdate) {
          if (!sysUserPa.validate(null, "CUSTOMER_ATTR_DEF_MODIFY",
                                  Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          }
        }

        if (drs.getState(i) == 3 && !validUpdate) {
          if (!sysUserPa.validate(null, "CUSTOMER_ATTR_DEF_DELETE", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          }
        }
      }

      // Saving starts only once every record passed its check; the deltas go to CUST_ATTR_DEF on
      // the transaction's connection.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CUST_ATTR_DEF";
      rh.option = 1;
      rh.save(drs);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      // Any failure in validation or save flags the TxUnit transaction for rollback as well as
      // filling sentenceId.
      TxUnit.setRollback();
      return false;
    }
  }
}
