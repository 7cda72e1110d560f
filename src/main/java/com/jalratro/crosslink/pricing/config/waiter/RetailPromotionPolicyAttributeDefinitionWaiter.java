/*
 * Serves RetailPromotionPolicyAttributeDefinition on the server against the TPP_ATTR_DEF table.
 * Every read reuses the one SELECT built in the constructor: getStructure appends a false
 * condition to get columns only, get filters on ATTR_TYPE, and list lets ProvideHelper compose the
 * query ordered by LINE_NUM then ATTR_TYPE. flush checks each record's add, modify or delete
 * privilege, saves the delta through ResolveHelper and marks the transaction for rollback on any
 * exception. Errors are reported by returning false with a formatted message in remarks, not by
 * throwing.
 */
package com.jalratro.crosslink.pricing.config.waiter;

import com.jalratro.crosslink.pricing.config.intf.RetailPromotionPolicyAttributeDefinition;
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

public class RetailPromotionPolicyAttributeDefinitionWaiter implements
    RetailPromotionPolicyAttributeDefinition {

  /**
   * The trailing space after the table name lets callers append a WHERE clause directly.
   */
  String selectSql;

  public RetailPromotionPolicyAttributeDefinitionWaiter() {
    super();
    selectSql = "SELECT " +
        "ATTR_TYPE, " +
        "LINE_NUM, " +
        "ATTR_NAME, " +
        "DATA_TYPE, " +
        "DATA_LEN, " +
        "DATA_DEC, " +
        "WIDTH, " +
        "CHAR_CASE, " +
        "VAL_REQD, " +
        "ATTR_DFLT_SRC, " +
        "DFLT_FML, " +
        "EDT_FML " +
        "FROM TPP_ATTR_DEF ";
  }

  /**
   * WHERE 1 = 2 matches no row, so loadFromResultSet fills the record set with the column layout
   * only. A new TransientRecordSet is made when the caller passes an empty holder.
   */
  public boolean getStructure(VariantHolder<Object> newRecord,
                              VariantHolder<String> remarks) throws
      RemoteException {
    try {
      if (newRecord.value == null) {
        newRecord.value = new TransientRecordSet();
      }
      RecordSet result = (RecordSet) newRecord.value;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(selectSql +
                        " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);
      statement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, remarks);
      return false;
    }
  }

  /**
   * The locator must be an Object array holding ATTR_TYPE at index 0. A null record holder turns
   * this into an existence test that loads no data.
   */
  public boolean get(Object locator, VariantHolder<Object> record,
                     VariantHolder<String> remarks) throws RemoteException {
    try {
      String ATTR_TYPE = (String) ( (Object[]) locator)[0];

      boolean result = false;

      if (record != null && record.value == null) {
        record.value = new TransientRecordSet();
      }
      RecordSet data = record != null ? (RecordSet) record.value : null;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(selectSql +
                        " WHERE ATTR_TYPE = " + ":ATTR_TYPE");
      statement.setString("ATTR_TYPE", ATTR_TYPE);
      ResultSet resultSet = statement.executeQuery();
      // With a target record set, success means at least one row was loaded. Without one, the
      // first row of the result set is probed and the result set closed.
      if (data != null) {
        RecordSetHelper.loadFromResultSet(resultSet, data);
        result = data.recordCount() > 0;
      }
      else {
        result = resultSet.next();
        resultSet.close();
      }
      statement.close();

      // On a miss, remarks gets the MSG_UNKNOWN_OBJECT sentence filled with the ATTR_TYPE caption
      // and the value searched for.
      if (!result) {
        remarks.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
          DataModel.getDefault().getCaption("TPP_ATTR_DEF.ATTR_TYPE"),
          ATTR_TYPE);
      }
      return result;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, remarks);
      return false;
    }
  }

  /**
   * list.value must already hold a RecordSet, because none is created here; the helper's load
   * supplies a TransientRecordSet. The locator goes to composeSql unchanged.
   */
  public boolean list(Object locator, VariantHolder<Object> list,
                      VariantHolder<String> remarks) throws RemoteException {
    try {
      RecordSet result = (RecordSet) list.value;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(statement, selectSql, "", "", "",
                               "LINE_NUM, ATTR_TYPE", locator, null);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);
      statement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, remarks);
      return false;
    }
  }

  /**
   * A record whose permission check fails throws the remarks message, which the catch below
   * formats back into remarks before rolling back.
   */
  public boolean flush(Object record, VariantHolder<Object> processedRecord,
                       VariantHolder<String> remarks) throws RemoteException {
    DeltaRecordSet input = (DeltaRecordSet) record;
    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
        SysUserPaHome.class);
      boolean hasInserted = false;
      boolean hasChanged = false;

      // Record states: 1 = inserted, 2 = modified, 3 = deleted
      for (int i = 0; i < input.recordCount(); i++) {
        if (input.getState(i) == 1 && !hasInserted &&
            !sysUserPa.validate(null, "RETAIL_PROMOTION_POLICY_ATTR_DEF_ADD",
                                Global.UNKNOWN_ID, remarks)) {
          throw new Exception(remarks.value);
        }
        if (input.getState(i) == 2 && !hasChanged &&
            !sysUserPa.validate(null, "RETAIL_PROMOTION_POLICY_ATTR_DEF_MODIFY",
                                Global.UNKNOWN_ID, remarks)) {
          throw new Exception(remarks.value);
        }
        if (input.getState(i) == 3 && !hasChanged &&
            !sysUserPa.validate(null, "RETAIL_PROMOTION_POLICY_ATTR_DEF_DELETE",
                                Global.UNKNOWN_ID, remarks)) {
          throw new Exception(remarks.value);
        }
      }

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "TPP_ATTR_DEF";
      helper.option = 1;

      // Applies the delta's inserts, updates and deletes to TPP_ATTR_DEF on the transaction's
      // connection.
      helper.save(input);

      // This only rebinds the parameter; the caller's holder keeps whatever value it had.
      processedRecord = null;
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, remarks);
      // Marks the transaction unit for rollback, so a failure in the privilege checks or in save
      // leaves the flush uncommitted.
      TxUnit.setRollback();
      return false;
    }
  }
}
