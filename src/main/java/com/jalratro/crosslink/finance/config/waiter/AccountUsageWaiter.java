/*
 * Reads and saves the AC_USG rows that link an account to account types, each call scoped to the
 * session's OWNER_ID unit. get checks one account and type pair, list loads every usage row of an
 * account, and flush applies a delta of added, modified and deleted rows. get and list both build
 * on baseQuery. All database work runs on the connection TxUnit supplies. flush checks one
 * privilege per row state before writing, and marks the transaction for rollback on failure.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.AccountUsageHome;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class AccountUsageWaiter implements AccountUsageHome {
  /**
   * Returns true when a usage row for accountId and accountType exists in the current unit; if
   * records is given, matches are loaded into it, and a TransientRecordSet is created when it
   * holds null.
   */
  public boolean get(BigDecimal accountId, Object accountType,
                     VariantHolder<Object> records,
                     VariantHolder<String> message) throws RemoteException {
    try {
      if (records != null && records.value == null) {
        records.value = new TransientRecordSet();
      }

      // With records null only existence is tested, so rs stays null.
      RecordSet rs = records != null ? (RecordSet)records.value : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(baseQuery +
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.AC_ID = :AC_ID AND A.AC_TYPE = :AC_TYPE");
      ns.setBigDecimal("UNIT_ID",
                       (BigDecimal)WaiterFactory.getSession().
                       getContext().
                       getTopic("OWNER_ID"));
      ns.setBigDecimal("AC_ID", accountId);
      // accountType must be a String, or the cast fails and is rethrown as RemoteException.
      ns.setString("AC_TYPE", (String)accountType);

      ResultSet rsl = ns.executeQuery();
      boolean ret;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsl, rs);

        ret = rs.recordCount() > 0;
      } else {
        // With no target set, one next() call shows whether a row exists, and the cursor is closed
        // here because nothing else reads it.
        ret = rsl.next();

        rsl.close();
      }

      ns.close();

      // message is written only on a miss and must then be non-null; the text names the AC_TYPE
      // caption and the requested type.
      if (!ret) {
        message.value =
                MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                     DataModel.getDefault().getCaption("AC_TYPE"),
                                     accountType);
      }

      return ret;
    } catch (Exception e) {
      // Failures are thrown as RemoteException here, while list and flush report them through
      // message and return false.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Loads every usage row of accountId in the current unit into records, which must already hold a
   * RecordSet; on error it fills message and returns false.
   */
  public boolean list(BigDecimal accountId, VariantHolder<Object> records,
                      VariantHolder<String> message) throws RemoteException {
    try {
      RecordSet rs = (RecordSet)records.value;
      // Maps each result column to its aliased field in baseQuery for ProvideHelper.composeSql.
      HashMap<String, String> x2fMap = new HashMap<String, String>();

      x2fMap.put("UNIT_ID", "A.UNIT_ID");
      x2fMap.put("UNIT_CODE", "B.UNIT_CODE");
      x2fMap.put("UNIT_NAME", "B.UNIT_NAME");
      x2fMap.put("AC_ID", "A.AC_ID");
      x2fMap.put("AC_NUM", "C.AC_NUM");
      x2fMap.put("AC_NAME", "C.AC_NAME");
      x2fMap.put("AC_TYPE", "A.AC_TYPE");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(ns, baseQuery,
                               "A.UNIT_ID = :UNIT_ID AND A.AC_ID = :AC_ID", "",
                               "", "A.AC_TYPE", null, x2fMap);
      ns.setBigDecimal("UNIT_ID",
                       (BigDecimal)WaiterFactory.getSession().
                       getContext().
                       getTopic("OWNER_ID"));
      ns.setBigDecimal("AC_ID", accountId);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * Saves the added, modified and deleted rows of record, which must be a DeltaRecordSet, to
   * AC_USG for accountId, then audits deletions.
   */
  public boolean flush(BigDecimal accountId, Object record,
                       VariantHolder<String> message) throws RemoteException {
    try {
      boolean addPrivExists = false;
      boolean modifyPrivExists = false;
      boolean deletePrivExists = false;
      DeltaRecordSet drs = (DeltaRecordSet)record;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.
              class);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // AB_TYPE and AC_NUM are read before the save so the delete audit entries written after it
      // can carry them.
      ns.prepare("SELECT AB_TYPE, AC_NUM FROM ACCOUNT WHERE AC_ID = :AC_ID");
      ns.setBigDecimal("AC_ID", accountId);

      ResultSet rs = ns.executeQuery();

      rs.next();

      String abType = rs.getString("AB_TYPE");
      String acNum = rs.getString("AC_NUM");

      rs.close();

      // 记录状态：1 新增，2 修改，3 删除
      for (int i = 0; i < drs.recordCount(); i++) {
        // Each privilege is checked at most once: after the first success its flag skips later
        // rows of that state, and a failed check throws with the message validate returned.
        if ((drs.getState(i) == 1) && !addPrivExists) {
          if (!sysUserPaHome.validate(null, "ACCOUNT_USAGE_ADD",
                                      Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          } else {
            addPrivExists = true;
          }
        }

        if ((drs.getState(i) == 2) && !modifyPrivExists) {
          if (!sysUserPaHome.validate(null, "ACCOUNT_USAGE_MODIFY",
                                      Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          } else {
            modifyPrivExists = true;
          }
        }

        if ((drs.getState(i) == 3) && !deletePrivExists) {
          if (!sysUserPaHome.validate(null, "ACCOUNT_USAGE_DELETE",
                                      Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          } else {
            deletePrivExists = true;
          }
        }

        // Once all three privileges are confirmed the scan stops; for states 1, 2, 3, 1 it ends
        // after the third row.
        if (addPrivExists && modifyPrivExists && deletePrivExists) {
          break;
        }
      }

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "AC_USG";

      rh.option = 1;

      // UNIT_ID from the session and AC_ID from the argument go to ResolveHelper as foreign key
      // values for the saved rows.
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      foreignKeyValues.put("UNIT_ID",
                           (BigDecimal)WaiterFactory.getSession().
                           getContext().
                           getTopic("OWNER_ID"));
      foreignKeyValues.put("AC_ID", accountId);
      rh.foreignKeyValues = foreignKeyValues;
      rh.save(drs);

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.
              class);

      for (int i = 0; i < drs.recordCount(); i++) { //处理明细数据审计或用户操作日志
        // Only deletions are audited, each with the owner code, the account's AB_TYPE and AC_NUM,
        // and the row's AC_TYPE.
        if (drs.getState(i) == 3) {
          sysAuditHome.audit(null, "ACCOUNT_USAGE_DELETE",
                             new Object[] {
                             WaiterFactory.getSession().
                             getContext().
                             getTopic("OWNER_CODE"), abType, acNum,
                             drs.getNewRecord(i).getField("AC_TYPE").
                             getString()});
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // The rollback also covers failures after rh.save, such as a failing audit call.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Joins each AC_USG row to its unit in SYS_UNIT and its account in ACCOUNT; get appends its own
   * WHERE clause, and list passes it to composeSql with a filter.
   */
  private static final String baseQuery =
          "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.AC_ID, C.AC_NUM, C.AC_NAME, A.AC_TYPE FROM (AC_USG A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN ACCOUNT C ON (A.AC_ID = C.AC_ID)";
}
