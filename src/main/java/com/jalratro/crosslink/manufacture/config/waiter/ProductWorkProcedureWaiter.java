/*
 * Reads and saves the work procedures linked to one product category, taken as PROD_WPC rows
 * joined to WPC for their number and name. get and list always filter on UNIT_ID, taken from the
 * session's OWNER_ID topic, and on the prodCatId argument. flush hands those two values to
 * ResolveHelper as foreignKeyValues, so callers pass only the category and the changes. flush
 * checks permissions, saves, then audits deletions, and requests rollback if any step fails.
 */
package com.jalratro.crosslink.manufacture.config.waiter;

import com.jalratro.crosslink.manufacture.config.homeintf.ProductWorkProcedureHome;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ProductWorkProcedureWaiter
  implements ProductWorkProcedureHome
{
  /**
   * Same joined select list that the methods below write out. The outer join keeps PROD_WPC rows
   * whose WPC_ID has no WPC row, leaving WPC_NUM and WPC_NAME null for them.
   */
  private static final String productWorkProcedureQuery = "SELECT A.UNIT_ID, A.PROD_CAT_ID, A.WPC_ID, B.WPC_NUM, B.WPC_NAME, A.SEQ_NUM FROM PROD_WPC A LEFT OUTER JOIN WPC B ON (A.WPC_ID = B.WPC_ID)";
  
  /**
   * Loads the link whose WPC_ID equals key within the owner and category, or only checks that it
   * exists when data is null. key must be a BigDecimal.
   */
  public boolean get(String prodCatId, Object key, VariantHolder<Object> data, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      // The OWNER_ID topic must hold a BigDecimal; any other type fails the cast and becomes a
      // RemoteException.
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal wpcId = (BigDecimal)key;
      if ((data != null) && (data.value == null)) {
        data.value = new TransientRecordSet();
      }
      RecordSet dataRecordSet = data != null ? (RecordSet)data.value : null;
      
      Connection con = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(con);
      String sql = "SELECT A.UNIT_ID, A.PROD_CAT_ID, A.WPC_ID, B.WPC_NUM, B.WPC_NAME, A.SEQ_NUM FROM PROD_WPC A LEFT OUTER JOIN WPC B ON (A.WPC_ID = B.WPC_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.PROD_CAT_ID = :PROD_CAT_ID AND A.WPC_ID = :WPC_ID";
      statement.prepare(sql);
      // The unit comes from the session and the category from the caller, so no caller can read
      // another owner's rows through this method.
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PROD_CAT_ID", prodCatId);
      statement.setBigDecimal("WPC_ID", wpcId);
      
      ResultSet rs = statement.executeQuery();
      boolean found;
      // found counts the loaded rows when a record set is given; otherwise it reports whether a
      // first row exists.
      if (dataRecordSet != null)
      {
        RecordSetHelper.loadFromResultSet(rs, dataRecordSet);
        found = dataRecordSet.recordCount() > 0;
      }
      else
      {
        found = rs.next();
        rs.close();
      }
      statement.close();
      if (!found)
      {
        // The unknown-object message names the PROD_WPC caption and the numeric WPC_ID, not the
        // WPC_NUM shown to users.
        error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] { DataModel.getDefault().getCaption("PROD_WPC"), wpcId });
        return found;
      }
      return found;
    }
    catch (Exception e)
    {
      // Failures are rethrown as RemoteException rather than reported through error.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
  
  /**
   * Loads every link of the category for the session's owner into the RecordSet already in
   * data.value, ordered by SEQ_NUM. No caller condition is taken.
   */
  public boolean list(String prodCatId, VariantHolder<Object> data, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      
      RecordSet dataRecordSet = (RecordSet)data.value;
      
      Connection con = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(con);
      String sql = "SELECT A.UNIT_ID, A.PROD_CAT_ID, A.WPC_ID, B.WPC_NUM, B.WPC_NAME, A.SEQ_NUM FROM PROD_WPC A LEFT OUTER JOIN WPC B ON (A.WPC_ID = B.WPC_ID)";
      
      String where = " A.UNIT_ID = :UNIT_ID AND A.PROD_CAT_ID = :PROD_CAT_ID";
      String groupBy = "";
      String having = "";
      String orderBy = "A.SEQ_NUM";
      
      // A null condition leaves only the fixed where clause. The named parameters are bound after
      // this call because it is what prepares the statement.
      ProvideHelper.composeSql(statement, sql, where, groupBy, having, orderBy, null, null);
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PROD_CAT_ID", prodCatId);
      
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
   * Adds (state 1), modifies (state 2) and deletes (state 3) are permission-checked here.
   */
  public boolean flush(String prodCatId, Object changes, VariantHolder<String> error)
    throws RemoteException
  {
    try
    {
      boolean added = false;
      boolean modified = false;
      boolean deleted = false;
      
      // changes must be a DeltaRecordSet. Unlike the type waiters' flush, there is no result
      // holder to clear.
      DeltaRecordSet changeDeltaRS = (DeltaRecordSet)changes;
      
      // Check each kind of change against the user's permissions once.
      SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      int i;
      // Each kind is checked at most once, and the scan stops once all three kinds are seen.
      for (i = 0; i < changeDeltaRS.recordCount(); i++)
      {
        // Example: a delta holding only adds checks PRODUCT_WORK_PROCEDURE_ADD once at index 0,
        // and the remaining rows need no further checks.
        if ((changeDeltaRS.getState(i) == 1) && (!added))
        {
          if (!sysUserHome.validate(null, "PRODUCT_WORK_PROCEDURE_ADD", Global.UNKNOWN_ID, error)) {
            // A refused check throws before the owner is read or anything is saved, and validate's
            // message in error is carried along.
            throw new Exception(error.value);
          }
          added = true;
        }
        if ((changeDeltaRS.getState(i) == 2) && (!modified))
        {
          if (!sysUserHome.validate(null, "PRODUCT_WORK_PROCEDURE_MODIFY", Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);
          }
          modified = true;
        }
        if ((changeDeltaRS.getState(i) == 3) && (!deleted))
        {
          if (!sysUserHome.validate(null, "PRODUCT_WORK_PROCEDURE_DELETE", Global.UNKNOWN_ID, error)) {
            throw new Exception(error.value);
          }
          deleted = true;
        }
        if ((added) && (modified) && (deleted)) {
          break;
        }
      }
      // The session owner and the category argument go to ResolveHelper as foreignKeyValues, the
      // same UNIT_ID and PROD_CAT_ID that get and list filter on.
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "PROD_WPC";
      resolveHelper.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("PROD_CAT_ID", prodCatId);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // The save runs only after every needed permission check has passed.
      resolveHelper.save(changeDeltaRS);
      
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      for (i = 0; i < changeDeltaRS.recordCount(); i++) {
        if (changeDeltaRS.getState(i) == 3) {
          // Each deletion is audited with the owner code, the category and the joined WPC_NUM read
          // from getNewRecord(i).
          sysAuditHome.audit(null, "PRODUCT_WORK_PROCEDURE_DELETE", new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), prodCatId, changeDeltaRS.getNewRecord(i).getField("WPC_NUM").getString() });
        }
      }
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, error);
      // Any failure, including a refused permission or a failed audit, requests rollback of the
      // whole unit after error is filled.
      TxUnit.setRollback();
    }
    return false;
  }
}
