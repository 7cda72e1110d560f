package com.jalratro.crosslink.partner.config.waiter;

import com.jalratro.crosslink.partner.config.homeintf.GbaTypeHome;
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

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * This class implements the server-side functionalities of
 * class {@link com.jalratro.crosslink.partner.config.intf.GbaType BA(GBA) type} master document.
 * <br>
 */
public class GbaTypeWaiter implements GbaTypeHome {
  /**
   * Selected columns are shared by getStructure, get and list; the trailing space lets callers
   * append a WHERE clause, and get adds its own leading space as well.
   */
  private static final String BASE_SQL = "SELECT GBA_TYPE, DESCRIPTION, TRAN_WAREH_REQD, "
      + "RGA_AUTO_GEN, RGA_AUTO_CHK, RCV_WAREH_REQD, ROQ_BND, ROQ_BND_ALT, ROA_AUTO_GEN, "
      + "ROA_AUTO_CHK, DELIV_WAREH_REQD, RIQ_BND, RIQ_BND_ALT, RIA_AUTO_GEN, RIA_AUTO_CHK, "
      + "BXI_ENABLED, BXI_ENABLED_ALT, RGO_TYPE, ACTIVE "
      + "FROM GBA_TYPE ";

  /**
   * Get the structured {@link RecordSet RecordSet}.
   *
   * @param resultHolder A {@link com.jalratro.econnect.dataformat.RecordSet RecordSet} to be retrieved as the BA(GBA) type
   * structure.
   * @param errorHolder In case there is any error,
   *        the error message will be put in it.
   * @return true if no error occurs; otherwise false.
   */
  public boolean getStructure(VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
    try {
      // An empty holder gets a fresh TransientRecordSet so the cast below never sees null.
      if (resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) resultHolder.value;
      Connection connection = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(connection);
      // The always-false condition returns no rows, so only column metadata reaches the RecordSet,
      // giving the GBA_TYPE structure without data.
      stmt.prepare(BASE_SQL + "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Retrieve information of a specific BA(GBA) type.
   * If the specified BA(GBA) type exists,
   * returns all it booked information from {@link com.jalratro.crosslink.partner.config.intf.GbaType BA(GBA) type}
   * master document table;
   * If it does not exist, puts a localized "document does not exist" message,
   * built from the entity caption and the id, in <code>errorHolder</code>
   * and returns false.
   *
   * @param id The BA(GBA) type to be retrieved.
   * @param resultHolder A one-record RecordSet to be retrieved as the
   *        specified BA(GBA) type.
   *        If it is null,
   *        then it is actually checking the existence of the BA(GBA) type.
   * @param errorHolder In case the BA(GBA) type does not exist,
   *        the error message will be put in it.
   * @return true if the BA(GBA) type exists; otherwise false.
   * @throws RemoteException If any other error occurs.
   */
  public boolean get(Object id, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // A null holder means existence check only; a holder with a null value still receives a
      // RecordSet to fill.
      if (resultHolder != null && resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet rs = resultHolder != null ? (RecordSet) resultHolder.value : null;
      Connection connection = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(connection);
      stmt.prepare(BASE_SQL + " WHERE GBA_TYPE = :GBA_TYPE");
      stmt.setString("GBA_TYPE", (String) id);
      ResultSet r = stmt.executeQuery();
      boolean result;
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(r, rs);
        result = rs.recordCount() > 0;
      } else {
        // Without a RecordSet only the first row is needed to prove existence, and the result set
        // is closed here since nothing else reads it.
        result = r.next();
        r.close();
      }
      stmt.close();
      if (!result) {
        // The not-found message combines the localized GBA_TYPE caption with the requested id.
        errorHolder.value = MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                DataModel.getDefault().getCaption("GBA_TYPE"), id);
      }
      return result;
    } catch (Exception e) {
      // Unexpected failures are thrown rather than returned, so a false result from get means only
      // that the type was not found.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * List all system-defined BA(GBA) type information.
   *
   * @param filterSpec The filter applied to the query
   *        by {@link com.jalratro.econnect.db.ProvideHelper#composeSql ProvideHelper.composeSql},
   *        ordered by GBA_TYPE.
   * @param resultHolder
   *        On input, it contains an empty
   *        {@link com.jalratro.econnect.dataformat.RecordSet RecordSet};
   *        On output,  it contains all retrieved BA(GBA) type information;
   *        the <code>RecordSet</code> is defined as those of
   *        the <code>GBA_TYPE</code>, <code>DESCRIPTION</code>, <code>TRAN_WAREH_REQD</code>,
   *        <code>RGA_AUTO_GEN</code>, <code>RGA_AUTO_CHK</code>, <code>RCV_WAREH_REQD</code>,
   *        <code>ROQ_BND</code>, <code>ROQ_BND_ALT</code>, <code>ROA_AUTO_GEN</code>, <code>ROA_AUTO_CHK</code>,
   *        <code>DELIV_WAREH_REQD</code>, <code>RIQ_BND</code>, <code>RIQ_BND_ALT</code>, <code>RIA_AUTO_GEN</code>,
   *        <code>RIA_AUTO_CHK</code>, <code>BXI_ENABLED</code>, <code>BXI_ENABLED_ALT</code>, <code>RGO_TYPE</code>,
   *        <code>ACTIVE</code> fields of the BA(GBA) type master document table.
   * @param errorHolder In case there is any error occurs,
   *        the error message will be put in it.
   * @return true if no error occurs; otherwise false.
   */
  public boolean list(Object filterSpec, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
    try {
      // The holder must already contain a RecordSet; no new one is created here, unlike
      // getStructure and get.
      RecordSet rs = (RecordSet) resultHolder.value;
      Connection connection = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(connection);
      // Rows are ordered by GBA_TYPE and narrowed by filterSpec; the empty strings add no extra
      // clauses.
      ProvideHelper.composeSql(stmt, BASE_SQL,
              "", "", "", "GBA_TYPE", filterSpec, null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Add, modify, or delete BA(GBA) type information.
   * Tells the difference among them by the record state of
   * <code>deltaSet</code>; for each kind of change present,
   * checks once that the current user holds the matching function permission
   * (<code>GBA_TYPE_ADD</code>, <code>GBA_TYPE_MODIFY</code> or <code>GBA_TYPE_DELETE</code>),
   * then saves the changes to the {@link com.jalratro.crosslink.partner.config.intf.GbaType BA(GBA) type}
   * master document table and audits the deleted records.
   *
   * @param deltaSet The {@link DeltaRecordSet DeltaRecordSet} holding the changes.
   * @param resultHolder Set to null if everything is ok.
   * @param errorHolder In case there is any error ocurred,
   *        the error message will be put in it.
   * @return true if everything goes on fine; otherwise the transaction
   *        is marked for rollback and false is returned.
   */
  public boolean flush(Object deltaSet, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
    try {
      //检查是否有新增、修改或删除专属权限
      boolean addAllowed = false;   //新增权限
      boolean modAllowed = false;   //修改权限
      boolean delAllowed = false;   //删除权限
      String[] codeIds = new String[3]; //功能代码
      codeIds[0] = "GBA_TYPE_ADD";
      codeIds[1] = "GBA_TYPE_MODIFY";
      codeIds[2] = "GBA_TYPE_DELETE";
      DeltaRecordSet drs = (DeltaRecordSet) deltaSet;
      SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
      //不是同类型的多条记录操作，每个类型检查一次就行了
      for (int i = 0; i < drs.recordCount(); i++) {
        // State 1 is treated as an added record, 2 as modified and 3 as deleted, matching the
        // audit loop further down.
        if (drs.getState(i) == 1 && !addAllowed) {
          addAllowed = waiter.validate(null, codeIds[0], Global.UNKNOWN_ID, errorHolder);
          if(!addAllowed) {
            throw new Exception(errorHolder.value);
          }
        }
        if (drs.getState(i) == 2 && !modAllowed) {
          modAllowed = waiter.validate(null, codeIds[1], Global.UNKNOWN_ID, errorHolder);
          if(!modAllowed) {
            throw new Exception(errorHolder.value);
          }
        }
        if (drs.getState(i) == 3 && !delAllowed) {
          delAllowed = waiter.validate(null, codeIds[2], Global.UNKNOWN_ID, errorHolder);
          if(!delAllowed) {
            throw new Exception(errorHolder.value);
          }
        }
        // With all three permissions granted no later record can require a check, so the scan ends
        // early.
        if(addAllowed && modAllowed && delAllowed) {
          break; //已遍历完所有的类型，退出循环
        }
      }
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "GBA_TYPE";
      rh.option = 1;
      rh.save((DeltaRecordSet) deltaSet);

      resultHolder.value = null;

      //将删除的记录写入审计数据库
      SysAuditHome auditWaiter = WaiterFactory.getWaiter(SysAuditHome.class);
      // Deletions are audited only after save succeeded, so a failed save never produces audit
      // entries.
      for(int i = 0; i < drs.recordCount(); i++)
      {
        if(drs.getState(i) == 3)
        {
          // The key comes from getNewRecord even for deleted rows, so this depends on that record
          // still carrying GBA_TYPE.
          auditWaiter.audit(null, "GBA_TYPE_DELETE", drs.getNewRecord(i).getField("GBA_TYPE").getString());
        }
      }
      return true;
    } catch (Exception e) {
      // Every failure, permission refusal included, goes to errorHolder and marks the transaction
      // for rollback, undoing any partial save or audit.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
