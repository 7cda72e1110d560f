/*
 * Reads and saves MRO_TYPE rows on the connection from TxUnit.getConnection. getStructure loads
 * the columns without rows, get loads or checks one row by key, and list loads rows under a caller
 * condition, ordered by key. flush checks permissions for each kind of change in a delta, saves
 * it, then audits deletions, and requests rollback if any step fails. Failures come back as false
 * with error filled, except in get, which rethrows them as RemoteException.
 */
package com.jalratro.crosslink.manufacture.config.waiter;

import com.jalratro.crosslink.manufacture.config.homeintf.MroTypeHome;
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

import java.sql.ResultSet;
import java.text.MessageFormat;

public class MroTypeWaiter
  implements MroTypeHome
{
  /**
   * Holds the same ten-column select list that each method below writes out in full, followed by
   * its own clause.
   */
  private static final String mroTypeQuery = "SELECT MRO_TYPE, DESCRIPTION, MFO_REQD, DELIV_WAREH_REQD, WS_REQD, DMD_UNIT_REQD, DMD_WAREH_REQD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE FROM MRO_TYPE ";
  
  /**
   * Creates a TransientRecordSet when structure.value is empty, then fills it with the MRO_TYPE
   * columns. A failure is formatted into error and returned as false.
   */
  public boolean getStructure(VariantHolder<Object> structure, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      if (structure.value == null) {
        structure.value = new TransientRecordSet();
      }
      RecordSet structureRecordSet = (RecordSet)structure.value;
      
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The query matches no rows; only the column structure is loaded.
      String sql = "SELECT MRO_TYPE, DESCRIPTION, MFO_REQD, DELIV_WAREH_REQD, WS_REQD, DMD_UNIT_REQD, DMD_WAREH_REQD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE FROM MRO_TYPE WHERE 1 = 2";
      statement.prepare(sql);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), structureRecordSet);
      statement.close();
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
    }
    return false;
  }
  
  /**
   * Loads the MRO_TYPE row matching key into data, or only tests that it exists when data is null.
   * A miss returns false and sets an unknown-object message.
   */
  public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      // key must be a String; any other type fails this cast and surfaces as a RemoteException.
      String mroTypeKey = (String)key;
      if ((data != null) && (data.value == null)) {
        data.value = new TransientRecordSet();
      }
      RecordSet dataRecordSet = data != null ? (RecordSet)data.value : null;
      
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      String sql = "SELECT MRO_TYPE, DESCRIPTION, MFO_REQD, DELIV_WAREH_REQD, WS_REQD, DMD_UNIT_REQD, DMD_WAREH_REQD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE FROM MRO_TYPE WHERE MRO_TYPE = :MRO_TYPE";
      statement.prepare(sql);
      statement.setString("MRO_TYPE", mroTypeKey);
      
      ResultSet rs = statement.executeQuery();
      boolean found;
      // found is the record count after loading when a record set is given; an unknown key loads
      // nothing and gives false.
      if (dataRecordSet != null)
      {
        RecordSetHelper.loadFromResultSet(rs, dataRecordSet);
        found = dataRecordSet.recordCount() > 0;
      }
      else
      {
        // The existence check needs only the first row, so the result set is closed here once next
        // has been called.
        found = rs.next();
        rs.close();
      }
      statement.close();
      if (!found)
      {
        // The message is built from MSG_UNKNOWN_OBJECT with the MRO_TYPE caption and the key, so
        // error must be non-null whenever a key can be missing.
        error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] { DataModel.getDefault().getCaption("MRO_TYPE"), mroTypeKey });
        return found;
      }
      return found;
    }
    catch (Exception e)
    {
      // get rethrows failures as RemoteException, while the other methods here return false with
      // error filled.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
  
  /**
   * Expects data.value to hold a RecordSet already, since list creates none.
   */
  public boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      RecordSet dataRecordSet = (RecordSet)data.value;
      
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      String sql = "SELECT MRO_TYPE, DESCRIPTION, MFO_REQD, DELIV_WAREH_REQD, WS_REQD, DMD_UNIT_REQD, DMD_WAREH_REQD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE FROM MRO_TYPE ";
      
      String where = "";
      String groupBy = "";
      String having = "";
      String orderBy = "MRO_TYPE";
      
      // composeSql is given the base select, empty clauses, ordering by MRO_TYPE and the caller's
      // condition. The statement is executed right after it with no separate prepare call.
      ProvideHelper.composeSql(statement, sql, where, groupBy, having, orderBy, condition, null);
      
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataRecordSet);
      statement.close();
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
    }
    return false;
  }
  
  /**
   * Validates the user's rights for each kind of change in the delta, saves the delta to MRO_TYPE,
   * sets result to null and audits the deleted rows.
   */
  public boolean flush(Object changes, VariantHolder<Object> result, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      boolean added = false;
      boolean modified = false;
      boolean deleted = false;
      
      DeltaRecordSet changeDeltaRS = (DeltaRecordSet)changes;
      
      // Check each kind of change against the user's permissions once.
      SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      int i;
      // Example: states 1, 3 check MRO_TYPE_ADD at index 0 and MRO_TYPE_DELETE at index 1. No
      // modify check happens, and the loop ends at the last row without a break.
      for (i = 0; i < changeDeltaRS.recordCount(); i++)
      {
        if ((changeDeltaRS.getState(i) == 1) && (!added))
        {
          if (!sysUserHome.validate(null, "MRO_TYPE_ADD", Global.UNKNOWN_ID, error)) {
            // A refused check throws before the save, and the text that validate placed in error
            // becomes the exception message.
            throw new Exception(error.value);
          }
          added = true;
        }
        if ((changeDeltaRS.getState(i) == 2) && (!modified))
        {
          if (!sysUserHome.validate(null, "MRO_TYPE_MODIFY", Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);
          }
          modified = true;
        }
        if ((changeDeltaRS.getState(i) == 3) && (!deleted))
        {
          if (!sysUserHome.validate(null, "MRO_TYPE_DELETE", Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);
          }
          deleted = true;
        }
        if ((added) && (modified) && (deleted)) {
          break;
        }
      }
      
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MRO_TYPE";
      resolveHelper.option = 1;
      // The save happens only after all required permissions are confirmed.
      resolveHelper.save(changeDeltaRS);
      result.value = null;
      
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      // The audit pass follows the save, so an exception in the save skips it.
      for (i = 0; i < changeDeltaRS.recordCount(); i++) {
        if (changeDeltaRS.getState(i) == 3) {
          // Each audited deletion carries the session's OWNER_CODE and the MRO_TYPE key read from
          // getNewRecord(i).
          sysAuditHome.audit(null, "MRO_TYPE_DELETE", new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), changeDeltaRS.getNewRecord(i).getField("MRO_TYPE").getString() });
        }
      }
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
      // A refusal, a save error or an audit error all request rollback of the unit after the
      // message is formatted into error.
      TxUnit.setRollback();
    }
    return false;
  }
}
