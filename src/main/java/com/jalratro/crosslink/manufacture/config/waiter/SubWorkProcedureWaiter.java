/*
 * Serves the SWP table for one owner unit. getStructure returns an empty record set that has the
 * table's columns, get looks up one row by numeric SWP_ID or by SWP_NUM, list runs a criteria
 * query, and flush checks permissions, assigns keys and saves a DeltaRecordSet of changes. Every
 * read builds on the shared allColumnsSql prefix and hides rows whose SWP_STATUS is "D", and all
 * database work runs on the connection from TxUnit. The owner id comes from the criteria array in
 * get and from the session topic OWNER_ID everywhere else. Errors go into errorHolder with a false
 * result, except in get, which throws RemoteException instead.
 */
package com.jalratro.crosslink.manufacture.config.waiter;

import com.jalratro.crosslink.manufacture.config.homeintf.SubWorkProcedureHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SubWorkProcedureWaiter implements SubWorkProcedureHome {

  /**
   * A null holder value is replaced by a new TransientRecordSet, so a caller may pass an empty
   * holder and read the structure back from it.
   */
  public boolean getStructure(VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      if (dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) dataHolder.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      // The condition 1 = 2 is never true, so the query returns no rows and only the column layout
      // of allColumnsSql reaches the record set.
      stmt.prepare(allColumnsSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * criteria must be an Object[] with the owner id as a BigDecimal at index 0 and the key at index
   * 1. A BigDecimal key is matched against SWP_ID, and any other key is cast to String and matched
   * against SWP_NUM. When dataHolder is null, the method only tests whether the row exists.
   */
  public boolean get(Object criteria, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    boolean found;
    try {
      BigDecimal ownerId = (BigDecimal) ((Object[]) criteria)[0];
      Object id = ((Object[]) criteria)[1];
      if (dataHolder != null && dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();
      RecordSet rs = dataHolder != null ? (RecordSet) dataHolder.value : null;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      if (id instanceof BigDecimal) {
        stmt
            .prepare(allColumnsSql + " WHERE UNIT_ID = :UNIT_ID  AND SWP_STATUS <> :SWP_STATUS AND SWP_ID = :SWP_ID");
        stmt.setBigDecimal("UNIT_ID", ownerId);
        stmt.setBigDecimal("SWP_ID", (BigDecimal) id);
        stmt.setString("SWP_STATUS", "D");
      } else {
        stmt
            .prepare(allColumnsSql + " WHERE UNIT_ID = :UNIT_ID  AND SWP_STATUS <> :SWP_STATUS AND SWP_NUM = :SWP_NUM");
        stmt.setBigDecimal("UNIT_ID", ownerId);
        stmt.setString("SWP_NUM", (String) id);
        stmt.setString("SWP_STATUS", "D");
      }
      ResultSet rset = stmt.executeQuery();
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        found = rs.recordCount() > 0;
      } else {
        // With no record set to fill, one next() call is enough to tell whether a row exists, and
        // the result set is closed here because nothing else reads it.
        found = rset.next();
        rset.close();
      }
      stmt.close();
      // A miss is not an exception: errorHolder gets the MSG_UNKNOWN_OBJECT sentence filled with
      // the SWP caption and the requested key, and false is returned.
      if (!found)
        errorHolder.value = MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
            DataModel.getDefault().getCaption(
                "SWP"), id });
      return found;
    } catch (Exception e) {
      // Unlike the other methods, failures here reach the caller as RemoteException rather than as
      // a false result.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * dataHolder.value must already hold a RecordSet, because list does not create one the way
   * getStructure and get do.
   */
  public boolean list(Object criteria, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      RecordSet rs = (RecordSet) dataHolder.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      // composeSql merges the base query, the fixed owner and status filter and the caller's
      // criteria into stmt. The two named parameters are bound afterwards, so the fixed clause
      // must keep :UNIT_ID and :SWP_STATUS.
      ProvideHelper.composeSql(stmt,
              allColumnsSql, "UNIT_ID = :UNIT_ID AND SWP_STATUS <> :SWP_STATUS", "", "",
              "SWP_NUM", criteria, null);
      stmt.setBigDecimal("UNIT_ID", ownerId);
      stmt.setString("SWP_STATUS", "D");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * data must be a DeltaRecordSet. The steps run in a fixed order: permissions are checked, new
   * rows get keys, everything is saved, the saved set is copied back, and deleted rows are
   * audited. Any failure marks the transaction for rollback.
   */
  public boolean flush(Object data, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {

      //】】整单更改数据权限检查……

      boolean addChecked = false;
      boolean editChecked = false;
      boolean deleteChecked = false;
      DeltaRecordSet deltaRecordSet = (DeltaRecordSet) data;
      SysUserPaHome userPaAgent = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // Each permission is validated at most once per call, and the loop stops early once all
      // three are done. For row states 1,1,2,1,2, ADD is checked at i=0 and MODIFY at i=2. DELETE
      // is never checked, so the loop runs over all five rows.
      for (int i = 0; !(addChecked && editChecked && deleteChecked)
          && i < deltaRecordSet.recordCount(); i++) {
        if (!addChecked
            && deltaRecordSet.getState(i) == 1) {
          // validate writes its reason into errorHolder, which becomes the exception message and
          // reaches the caller through the catch block.
          if (!userPaAgent.validate(null, "SUB_WORK_PROCEDURE_ADD",
              Global.UNKNOWN_ID, errorHolder))
            throw new Exception(errorHolder.value);
          addChecked = true;
        }
        if (!editChecked
            && deltaRecordSet.getState(i) == 2) {
          if (!userPaAgent.validate(null, "SUB_WORK_PROCEDURE_MODIFY",
              Global.UNKNOWN_ID, errorHolder))
            throw new Exception(errorHolder.value);
          editChecked = true;
        }
        if (!deleteChecked
            && deltaRecordSet.getState(i) == 3) {
          if (!userPaAgent.validate(null, "SUB_WORK_PROCEDURE_DELETE",
              Global.UNKNOWN_ID, errorHolder))
            throw new Exception(errorHolder.value);
          deleteChecked = true;
        }
      }

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      // Only state 1 rows get a fresh SWP_ID, fetched one at a time from SysRefNumberHome, along
      // with the session owner as UNIT_ID. This must happen before save so the stored rows carry
      // both values.
      for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
        if (deltaRecordSet.getState(i) == 1) {
          BigDecimal id = (BigDecimal) WaiterFactory
              .getWaiter(SysRefNumberHome.class).fetch("SWP_ID",
              com.jalratro.workbench.types.Global.GLOBAL_ID,
              1);
          deltaRecordSet.getNewRecord(i).getField("SWP_ID").setNumber(id);
          deltaRecordSet.getNewRecord(i).getField("UNIT_ID").setNumber(ownerId);
        }
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SWP";
      resolveHelper.option = 1;

      // The owner id is handed to ResolveHelper under UNIT_ID. The deleted mark uses the same
      // status value "D" that every read in this class filters out.
      HashMap<String, BigDecimal> foreignKeyValues = new HashMap<>();
      foreignKeyValues.put("UNIT_ID", ownerId);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      HashMap<String, String> deletedMarks = new HashMap<>();
      deletedMarks.put("SWP_STATUS", "D");
      resolveHelper.deletedMarks = deletedMarks;

      resolveHelper.save(deltaRecordSet);

      // The saved changes are copied into a new DeltaRecordSet, which is handed back only when the
      // caller supplied a holder.
      DeltaRecordSet drs = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, drs);
      if (dataHolder != null)
        dataHolder.value = drs;

      //】】逐笔审计已删除的记录……

      SysAuditHome auditAgent = WaiterFactory
          .getWaiter(SysAuditHome.class);
      // Deleted rows are audited after save, with one audit call per state 3 row carrying the
      // session OWNER_CODE and the row's SWP_NUM. An audit failure still goes through the catch
      // block and sets rollback.
      for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
        if (deltaRecordSet.getState(i) == 3) {
          auditAgent.audit(null, "SUB_WORK_PROCEDURE_DELETE", new Object[] {
              WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
              deltaRecordSet.getNewRecord(i).getField("SWP_NUM").getString() });
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * This is the shared column list for every query here; getStructure, get and list all append
   * their WHERE clauses to it. Its column order therefore fixes the layout of every returned
   * record set.
   */
  private static final String allColumnsSql = "SELECT UNIT_ID, " +
  ///////////////////↑SWP表的所有的字段
          "SWP_ID, " +
  "SWP_NUM, " +
  "SWP_NAME, " +
  "WPC_ID, " +
          "DFLT_WORK_PNT, " +
  "DESCRIPTION, " +
  "SWP_STATUS " +
  "FROM SWP";

}

///////////////////////////↑具体操作服务器端数据库
