package com.jalratro.crosslink.partner.config.waiter;

import com.jalratro.crosslink.partner.config.homeintf.CpnTypeHome;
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

/**
 * This class implements the server-side functionalities of
 * class {@link com.jalratro.crosslink.partner.config.intf.CpnType partner contact type} master document.
 */
public class CpnTypeWaiter implements CpnTypeHome {

  /**
   * Selected columns are shared by getStructure, get and list, so a column added here changes the
   * structure, a single read and the listing all at once; the trailing space lets each caller
   * append its WHERE clause directly.
   */
  private static final String BASE_SQL = "SELECT "
      + "CPN_TYPE, "
      + "DESCRIPTION, "
      + "RCV_WAREH_REQD, "
      + "CPE_AUTO_GEN, "
      + "CPE_AUTO_CHK, "
      + "DELIV_WAREH_REQD, "
      + "CPR_AUTO_GEN, "
      + "CPR_AUTO_CHK, "
      + "DR_DIFF_JGD, "
      + "DR_DIFF_JGD_ALT, "
      + "BXI_ENABLED, "
      + "BXI_ENABLED_ALT "
    + "FROM CPN_TYPE ";

  /**
   * Get the structure of partner contact type.
   *
   * @param resultHolder A {@link com.jalratro.econnect.dataformat.RecordSet RecordSet} to be retrieved as the structure of partner contact type.
   * @param errorHolder In case there is any error,
   *        the error message will be put in it.
   * @return true if no error occurs; otherwise false.
   */
  public boolean getStructure(VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // A caller may pass an empty holder; a fresh TransientRecordSet is supplied so the cast
      // below never sees null.
      if (resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) resultHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The always-false condition returns no rows, so only the column metadata is loaded and the
      // RecordSet gets the table's structure without data.
      stmt.prepare(BASE_SQL + "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Get a specific partner contact type. If it exists,
   * returns all it booked information from {@link com.jalratro.crosslink.partner.config.intf.CpnType partner contact type}
   * master document table;
   * If it does not exist, puts a localized "document does not exist" message,
   * built from the entity caption and the id, in <code>errorHolder</code>
   * and returns false.
   *
   * @param id The partner contact type to be retrieved.
   * @param resultHolder A one-record RecordSet to be retrieved as the specified partner contact type.
   *        If it is null, only the existence of the partner contact type is checked.
   * @param errorHolder In case the partner contact type does not exist,
   *        the error message will be put in it.
   * @return true if the partner contact type exists; otherwise false.
   * @throws RemoteException If any other error occurs.
   */
  public boolean get(Object id, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      String t_cpnType = (String) id;
      // A null holder means existence check only; a holder with a null value still gets a
      // RecordSet to fill.
      if (resultHolder != null && resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet rs = resultHolder != null ? (RecordSet) resultHolder.value : null;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(BASE_SQL + "WHERE CPN_TYPE = :CPN_TYPE");
      stmt.setString("CPN_TYPE", t_cpnType);
      ResultSet r = stmt.executeQuery();
      boolean result;
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(r, rs);
        result = rs.recordCount() > 0;
      } else {
        // Without a RecordSet the first row alone decides existence, and the result set is closed
        // here because nothing else consumes it.
        result = r.next();
        r.close();
      }
      stmt.close();
      if (!result) {
        // The message is built from the localized caption and the id, so it reads as the type name
        // and key the caller asked for.
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("CPN_TYPE"), t_cpnType);
      }
      return result;
    }
    catch (Exception e) {
      // Unlike the other reads, get reports an unexpected failure by throwing, leaving the false
      // return to mean only "not found".
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * List all system-defined partner contact types
   * that is filtered by
   * <code>filterSpec</code>.
   *
   * @param filterSpec The filter applied to the query
   *        by {@link com.jalratro.econnect.db.ProvideHelper#composeSql ProvideHelper.composeSql},
   *        ordered by CPN_TYPE.
   * @param resultHolder On input,
   *        it contains an empty {@link com.jalratro.econnect.dataformat.RecordSet RecordSet};
   *        on output, it will contain all retrieved partner contact types;
   *        the <code>RecordSet</code> is defined as those of
   *        the <code>CPN_TYPE</code>, <code>DESCRIPTION</code>, <code>RCV_WAREH_REQD</code>,
   *        <code>CPE_AUTO_GEN</code>, <code>CPE_AUTO_CHK</code>, <code>DELIV_WAREH_REQD</code>,
   *        <code>CPR_AUTO_GEN</code>, <code>CPR_AUTO_CHK</code>, <code>DR_DIFF_JGD</code>,
   *        <code>DR_DIFF_JGD_ALT</code>, <code>BXI_ENABLED</code> and <code>BXI_ENABLED_ALT</code>
   *        fields of the partner contact type master document table.
   * @param errorHolder In case there is any error ocurred,
   *        the error message will be put in it.
   * @return true if no error occurs; otherwise false.
   */
  public boolean list(Object filterSpec, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // The holder must already contain a RecordSet; unlike getStructure and get, no new one is
      // created here.
      RecordSet rs = (RecordSet) resultHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Results are ordered by CPN_TYPE and narrowed by filterSpec; the empty strings add no extra
      // clauses.
      ProvideHelper.composeSql(stmt,
          BASE_SQL,
          "", "", "", "CPN_TYPE", filterSpec, null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Add, modify, or delete partner contact types.
   * Tells the difference among them by the record state of
   * <code>deltaSet</code>; for each kind of change present,
   * checks once that the current user holds the matching function permission
   * (<code>CPN_TYPE_ADD</code>, <code>CPN_TYPE_MODIFY</code> or <code>CPN_TYPE_DELETE</code>),
   * then saves the changes to the partner contact type master document table
   * and audits the deleted records.
   *
   * @param deltaSet The {@link DeltaRecordSet DeltaRecordSet} holding the changes.
   * @param resultHolder Set to null if everything is ok.
   * @param errorHolder In case there is any error occurs,
   *        the error message will be put in it.
   * @return true if everything goes on fine; otherwise the transaction
   *        is marked for rollback and false is returned.
   */
  public boolean flush(Object deltaSet, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      //检查是否有新增、修改或删除专属权限
      boolean t_add_allowed = false; //新增权限
      boolean t_mod_allowed = false; //修改权限
      boolean t_del_allowed = false; //删除权限
      String[] t_code_ids = new String[3];   //功能代码
      t_code_ids[0] = "CPN_TYPE_ADD";
      t_code_ids[1] = "CPN_TYPE_MODIFY";
      t_code_ids[2] = "CPN_TYPE_DELETE";
      DeltaRecordSet drs = (DeltaRecordSet) deltaSet;
      SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
      //不是同类型的多条记录操作，每个类型检查一次就行了
      for (int i = 0; i < drs.recordCount(); i++) {
        // State 1 is handled as an added record, 2 as modified and 3 as deleted; the same codes
        // drive the audit loop below.
        if (drs.getState(i) == 1 && !t_add_allowed) {
          t_add_allowed = waiter.validate(null, t_code_ids[0], Global.UNKNOWN_ID, errorHolder);
          if (!t_add_allowed) {
            throw new Exception(errorHolder.value);
          }
        }
        if (drs.getState(i) == 2 && !t_mod_allowed) {
          t_mod_allowed = waiter.validate(null, t_code_ids[1], Global.UNKNOWN_ID, errorHolder);
          if (!t_mod_allowed) {
            throw new Exception(errorHolder.value);
          }
        }
        if (drs.getState(i) == 3 && !t_del_allowed) {
          t_del_allowed = waiter.validate(null, t_code_ids[2], Global.UNKNOWN_ID, errorHolder);
          if (!t_del_allowed) {
            throw new Exception(errorHolder.value);
          }
        }
        // Once all three permissions are granted no later record can need a check, so scanning
        // stops early.
        if (t_add_allowed && t_mod_allowed && t_del_allowed) {
          break; //已遍历完所有的类型，退出循环
        }
      }
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CPN_TYPE";
      // The option value is passed through to the ResolveHelper unchanged; its meaning lies in
      // that helper.
      rh.option = 1;
      rh.save((DeltaRecordSet) deltaSet);

      resultHolder.value = null;

      //将删除的记录写入审计数据库
      SysAuditHome auditWaiter = WaiterFactory.getWaiter(SysAuditHome.class);
      // Auditing runs only after save succeeded, so a failed save never leaves audit entries for
      // deletions that did not happen.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 3) {
          // The key is read through getNewRecord even for deleted rows, so the audit entry relies
          // on that record still holding CPN_TYPE.
          auditWaiter.audit(null, "CPN_TYPE_DELETE", drs.getNewRecord(i).getField("CPN_TYPE").getString());
        }
      }
      return true;
    }
    catch (Exception e) {
      // Any failure, permission refusal included, is reported through errorHolder and marks the
      // transaction for rollback, so partial saves and audits are undone.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
