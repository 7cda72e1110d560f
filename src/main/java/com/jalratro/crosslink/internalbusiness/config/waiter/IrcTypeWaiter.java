/*
 * Reads and writes IRC_TYPE rows, each joined with its product category name: getStructure loads
 * only the column layout, get loads one row by its code, list loads the rows that match caller
 * criteria, and flush saves a batch of client-side changes. Every method runs its SQL on the
 * connection from TxUnit. Before saving, flush checks one privilege for each kind of change
 * present, then records an audit entry for each deleted row. getStructure, list and flush report
 * errors through messageHolder and return false, while get throws RemoteException instead.
 */
package com.jalratro.crosslink.internalbusiness.config.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IrcTypeHome;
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

public class IrcTypeWaiter implements IrcTypeHome {
  /**
   * The left outer join keeps IRC_TYPE rows that have no matching PROD_CAT row, and PROD_CAT_NAME
   * is null for them. The trailing space lets callers append a WHERE clause directly.
   */
  private static final String BASE_SELECT =
      "SELECT A.IRC_TYPE, A.DESCRIPTION, A.IBC_REQD, " +
      "A.DELIV_WAREH_REQD, A.RCV_WAREH_REQD, A.MULTI_IMPL, " +
      "A.MULTI_IMPL_ALT, A.FIXED_UNIT_PRICE, A.SPL_ENABLED, " +
      "A.SPL_ENABLED_ALT, A.EXBL_RATE, A.BXI_ENABLED, A.BXI_ENABLED_ALT, " + 
      "A.ACTIVE, A.DR_DIFF_JGD, A.DR_DIFF_JGD_ALT, A.PROD_CAT_ID, B.PROD_CAT_NAME "+
      "FROM (IRC_TYPE A LEFT OUTER " +
      "JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID)) ";

  public IrcTypeWaiter() {
  }

  public boolean getStructure(VariantHolder<Object> dataHolder,
                              VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // When the caller passes an empty holder, the new record set stays in the holder, so the
      // caller receives the loaded structure.
      if (dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();

      RecordSet data = (RecordSet)dataHolder.value;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // "WHERE 1 = 2" is never true, so the query returns no rows and loadFromResultSet fills in
      // only the column format.
      statement.prepare(BASE_SELECT + "WHERE 1 = 2");

      ResultSet resultSet = statement.executeQuery();

      RecordSetHelper.loadFromResultSet(resultSet, data);

      statement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);

      return false;
    }
  }

  /**
   * dataHolder may be null; get then only tests whether the code exists, without loading the row.
   */
  public boolean get(Object key,
                     VariantHolder<Object> dataHolder,
                     VariantHolder<String> messageHolder) throws RemoteException {
    try {
      String pk = (String)key;
      RecordSet data = null;

      if (dataHolder != null && dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();

      data = dataHolder != null ? (RecordSet)dataHolder.value : null;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(BASE_SELECT + " WHERE IRC_TYPE = :IRC_TYPE");

      statement.setString("IRC_TYPE", pk);

      ResultSet resultSet = statement.executeQuery();

      boolean result;

      // With no record set, a single next() call is enough to tell whether any row matched.
      if (data == null) {
        result = resultSet.next();

        resultSet.close();
      } else {
        RecordSetHelper.loadFromResultSet(resultSet, data);

        result = data.recordCount() > 0;
      }

      statement.close();

      // A missing code becomes an error built from the MSG_UNKNOWN_OBJECT sentence, filled with
      // the IRC_TYPE caption and the code. The catch wraps it in RemoteException, so get never
      // returns false.
      if (!result) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            new Object[] {DataModel.getDefault().getCaption("IRC_TYPE"),
                          pk}));
      }

      return result;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object criteria,
                      VariantHolder<Object> dataHolder,
                      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // Unlike getStructure, list does not create a record set, so dataHolder.value must already
      // hold one.
      RecordSet data = (RecordSet)dataHolder.value;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(statement, BASE_SELECT, "", "", "",
                               "IRC_TYPE", criteria, null);

      ResultSet resultSet = statement.executeQuery();

      RecordSetHelper.loadFromResultSet(resultSet, data);

      statement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);

      return false;
    }
  }

  public boolean flush(Object key,
                       VariantHolder<Object> dataHolder,
                       VariantHolder<String> messageHolder) throws RemoteException {
    try {
      boolean foundAdd = false;
      boolean foundModify = false;
      boolean foundDelete = false;

      // The key argument carries the DeltaRecordSet of pending changes, not a primary key.
      DeltaRecordSet data = (DeltaRecordSet)key;

      SysUserPaHome sysUserPa = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      // States: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < data.recordCount(); i++) {
        // Each privilege is checked at most once, on the first row in that state. A refusal throws
        // the message from the validator, and the catch then marks the transaction for rollback.
        if (data.getState(i) == 1 && !foundAdd) {
          if (!sysUserPa.validate(
              null, "IRC_TYPE_ADD", Global.UNKNOWN_ID, messageHolder)) {
            throw new Exception(messageHolder.value);
          }

          foundAdd = true;
        }

        if (data.getState(i) == 2 && !foundModify) {
          if (!sysUserPa.validate(null,
                                  "IRC_TYPE_MODIFY",
                                  Global.UNKNOWN_ID,
                                  messageHolder)) {
            throw new Exception(messageHolder.value);
          }

          foundModify = true;
        }

        if (data.getState(i) == 3 && !foundDelete) {
          if (!sysUserPa.validate(null, "IRC_TYPE_DELETE",
                                  Global.UNKNOWN_ID, messageHolder)) {
            throw new Exception(messageHolder.value);
          }

          foundDelete = true;
        }

        // The scan stops early once all three privileges have passed.
        if (foundAdd && foundModify && foundDelete)
          break;
      }

      ResolveHelper resolve = new ResolveHelper();

      resolve.db = TxUnit.getConnection();
      resolve.table = "IRC_TYPE";
      resolve.option = 1;
      resolve.save((DeltaRecordSet)key);

      // After a successful save the holder is cleared, so the caller gets no record set back.
      dataHolder.value = null;

      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      // Only deletions are audited, and only after the save succeeds. Each audit entry takes its
      // IRC_TYPE value from the row's new record.
      for (int i = 0; i < data.recordCount(); i++) {
        if (data.getState(i) == 3)
          sysAudit.audit(null, "IRC_TYPE_DELETE",
                         new Object[] {
                         data.getNewRecord(i).getField("IRC_TYPE").getString()});
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);

      // Any failure, whether a privilege refusal, a save error or an audit error, marks the TxUnit
      // transaction for rollback.
      TxUnit.setRollback();

      return false;
    }
  }
}
