/*
 * Reads and saves the chart of accounts of one account-book type (AB_TYPE) in the ACCOUNT table,
 * all through the shared connection of the current transaction unit. getStructure, get and list
 * build their SELECT from baseQuery. get and list hide soft-deleted rows. flush runs a fixed
 * sequence: it checks privileges per change kind, gives new rows ids from the reference-number
 * service, remaps temporary parent ids, saves, hands the saved delta back and rebuilds the
 * HIERARCHY path column. Each of these steps depends on the one before it, and any failure rolls
 * back the whole sequence.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.AccountHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class AccountWaiter implements AccountHome {
  /**
   * Loads only the column layout into records, creating the record set if the holder is empty;
   * errors go into message and return false rather than being thrown.
   */
  public boolean getStructure(VariantHolder<Object> records,
                              VariantHolder<String> message) throws
          RemoteException {
    try {
      if (records.value == null) {
        records.value = new TransientRecordSet();
      }

      RecordSet rs = (RecordSet)records.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);

      // The never-true condition returns no rows, so only the column layout is loaded.
      ns.prepare(baseQuery + "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * Finds one account of the book type by id (BigDecimal) or by number (String); unlike list and
   * flush, any failure is thrown as RemoteException.
   */
  public boolean get(String abType, Object acNumOrId,
                     VariantHolder<Object> records,
                     VariantHolder<String> message) throws RemoteException {
    try {
      // When records is null nothing is loaded and the call only tests existence; an empty holder
      // gets a fresh record set to fill.
      if (records != null && records.value == null) {
        records.value = new TransientRecordSet();
      }

      RecordSet rs = records != null ? (RecordSet)records.value : null;
      // Deleted accounts are never found, since DELETED must be F.
      String query = baseQuery + " WHERE AB_TYPE = :AB_TYPE AND DELETED = :DELETED AND ";

      // Only BigDecimal and String are handled; any other type leaves the query ending in AND and
      // fails.
      if (acNumOrId instanceof BigDecimal) {
        query += "AC_ID = :AC_ID";
      } else if (acNumOrId instanceof String) {
        query += "AC_NUM = :AC_NUM";
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(query);
      ns.setString("AB_TYPE", abType);
      ns.setString("DELETED", "F");

      if (acNumOrId instanceof BigDecimal) {
        ns.setBigDecimal("AC_ID", (BigDecimal)acNumOrId);
      } else {
        ns.setString("AC_NUM", (String)acNumOrId);
      }

      ResultSet rsl = ns.executeQuery();
      boolean ret;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsl, rs);

        ret = rs.recordCount() > 0;
      } else {
        // With no record set to fill, the first row alone answers the question and the cursor is
        // closed here directly.
        ret = rsl.next();

        rsl.close();
      }

      ns.close();

      // On a miss, message must be a non-null holder; for a String argument such as "1001" the
      // text names the AC_NUM caption and 1001.
      if (!ret) {
        message.value =
                MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                     (acNumOrId instanceof BigDecimal ?
                                      DataModel.getDefault().getCaption(
                    "ACCOUNT.AC_ID") :
                                      DataModel.getDefault().getCaption(
                    "ACCOUNT.AC_NUM")), acNumOrId);
      }

      return ret;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Pages through the book's live accounts ordered by AC_NUM, passing pageInfo to composeSql;
   * records.value must already hold a RecordSet, and no field map is given because baseQuery reads
   * one unqualified table.
   */
  public boolean list(String abType, Object pageInfo,
                      VariantHolder<Object> records,
                      VariantHolder<String> message) throws RemoteException {
    try {
      RecordSet rs = (RecordSet)records.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);

      ProvideHelper.composeSql(ns, baseQuery,
                               "AB_TYPE = :AB_TYPE AND DELETED = :DELETED", "",
                               "", "AC_NUM", pageInfo, null);
      ns.setString("AB_TYPE", abType);
      ns.setString("DELETED", "F");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * The order of steps matters: ids must be assigned before parents are remapped, and both must
   * happen before the save, which must finish before HIERARCHY is rebuilt from the stored parent
   * links.
   */
  public boolean flush(String abType, Object record,
                       VariantHolder<Object> records,
                       VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet idrs = (DeltaRecordSet)record;
      boolean addPrivExists = false;
      boolean modifyPrivExists = false;
      boolean deletePrivExists = false;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.
              class);

      // 记录状态：1 新增，2 修改，3 删除
      for (int i = 0; i < idrs.recordCount(); i++) {
        // Each privilege is asked for at most once, on the first row of its kind; a refusal throws
        // with the text validate left in message.
        if ((idrs.getState(i) == 1) && !addPrivExists) {
          if (!sysUserPaHome.validate(null, "ACCOUNT_ADD", Global.UNKNOWN_ID,
                                      message)) {
            throw new Exception(message.value);
          } else {
            addPrivExists = true;
          }
        }

        if ((idrs.getState(i) == 2) && !modifyPrivExists) {
          if (!sysUserPaHome.validate(null, "ACCOUNT_MODIFY", Global.UNKNOWN_ID,
                                      message)) {
            throw new Exception(message.value);
          } else {
            modifyPrivExists = true;
          }
        }

        if ((idrs.getState(i) == 3) && !deletePrivExists) {
          if (!sysUserPaHome.validate(null, "ACCOUNT_DELETE", Global.UNKNOWN_ID,
                                      message)) {
            throw new Exception(message.value);
          } else {
            deletePrivExists = true;
          }
        }

        if (addPrivExists && modifyPrivExists && deletePrivExists) {
          break;
        }
      }

      //为新插入的科目指定科目ID，并且设初始的科目删除标志为"F"
      HashMap<BigDecimal, BigDecimal> acIdMap = new HashMap<BigDecimal,
              BigDecimal>();
      SysRefNumberHome sysRefNumberHome = WaiterFactory.
              getWaiter(SysRefNumberHome.class);

      // A new row's AC_ID from the client is a temporary key; for example, a new row -1 that gets
      // id 105 from fetch leaves acIdMap {-1 → 105}.
      for (int i = 0; i < idrs.recordCount(); i++) {
        if (idrs.getState(i) == 1) {
          BigDecimal acId = (BigDecimal)sysRefNumberHome.fetch("AC_ID",
                  Global.GLOBAL_ID, 1);

          // The temporary id must be read into the map before setNumber overwrites it, or the
          // parent remap below has no key.
          acIdMap.put(idrs.getNewRecord(i).getField("AC_ID").getNumber(), acId);
          idrs.getNewRecord(i).getField("AC_ID").setNumber(acId);
          idrs.getNewRecord(i).getField("DELETED").setString("F");
        }
      }

      //更新新插入科目的父科目ID（临时的负数ID换成新分配的ID）
      for (int i = 0; i < idrs.recordCount(); i++) {
        // Modified rows are included because an existing account may be moved under an account
        // created in the same batch; a negative parent with no entry in acIdMap becomes null.
        if (idrs.getState(i) == 1 ||
            idrs.getState(i) == 2) {
          BigDecimal parnAcId = idrs.getNewRecord(i).getField("PARN_AC_ID").
                                getNumber();

          // Only negative parents are remapped; a top-level account keeps its null PARN_AC_ID.
          if (parnAcId != null && parnAcId.intValue() < 0) {
            idrs.getNewRecord(i).getField("PARN_AC_ID").
                    setNumber(acIdMap.get(parnAcId));
          }
        }
      }

      //更新发生变化的科目信息
      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "ACCOUNT";

      rh.option = 1;

      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      // AB_TYPE from the argument is supplied as a foreign key value, so every saved row is
      // stamped with this book type.
      foreignKeyValues.put("AB_TYPE", abType);
      rh.foreignKeyValues = foreignKeyValues;

      HashMap<String, String> deletedMarks = new HashMap<String, String>();

      // Deletes become a soft delete that sets DELETED to T, and new rows start with CF_INVD F.
      deletedMarks.put("DELETED", "T");
      rh.deletedMarks = deletedMarks;

      HashMap<String, Object> initValues = new HashMap<String, Object>();

      initValues.put("CF_INVD", "F");
      rh.initValues = initValues;
      rh.save(idrs);

      DeltaRecordSet odrs = new DeltaRecordSet();

      // The saved changes, with their new ids, are returned to the caller.
      RecordSetHelper.saveToDeltaRecordSet(idrs, odrs);
      // records must be a non-null holder; it receives the delta only after the save has
      // succeeded.
      records.value = odrs;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("UPDATE ACCOUNT SET HIERARCHY = NULL WHERE " + //该科目改变父科目，一切以函数索引字段HIERARCHY设置为空体现
                 "AC_ID = :AC_ID");

      // Clears HIERARCHY on accounts whose parent changed, so their paths are rebuilt.
      for (int i = 0; i < idrs.recordCount(); i++) {
        // Only modified rows whose parent id changed are cleared, compared through getInt on the
        // new and old records; the one prepared UPDATE is rebound per row.
        if (idrs.getState(i) == 2 &&
            idrs.getNewRecord(i).getField("PARN_AC_ID").getInt() != idrs.getOldRecord(i).getField(
                "PARN_AC_ID").getInt()) {
          ns.setBigDecimal("AC_ID",
                           idrs.getNewRecord(i).getField("AC_ID").getNumber());
          ns.executeUpdate();
        }
      }

      // For a chain 7 → 12 → 20 where 12 was just cleared, the first pass clears 20, the next
      // clears 20's children, and a pass that changes nothing ends the loop.
      ns.prepare("UPDATE ACCOUNT SET HIERARCHY = NULL WHERE " + //函数索引字段HIERARCHY必须由上至下一层一层地设置，发现任何因父级HIERARCHY为空而导致的子科目HIERARCHY为非空则需更新
                 "AB_TYPE = :AB_TYPE AND " +
                 "HIERARCHY IS NOT NULL AND " +
                 "EXISTS (SELECT 1 FROM ACCOUNT B WHERE B.AC_ID = ACCOUNT.PARN_AC_ID AND B.HIERARCHY IS NULL)");
      ns.setString("AB_TYPE", abType);

      // Each pass clears one more level below a cleared parent, until a pass changes no rows.
      while (ns.executeUpdate() != 0) {
        ; //执行更新，直到沿子科目层级HIERARCHY不在需要修改为止
      }

      // Only roots whose path is null are touched, so roots that kept their path stay as they are.
      ns.prepare("UPDATE ACCOUNT SET HIERARCHY = :HIERARCHY WHERE " + //设置科目的第一层级HIERARCHY，所有科目的HIERARCHY由此呈星状展开设置下去
                 "AB_TYPE = :AB_TYPE AND " +
                 "HIERARCHY IS NULL AND " +
                 "PARN_AC_ID IS NULL");
      ns.setString("AB_TYPE", abType);
      // A root gets the path "|". A child of account 7 then gets "|7|", and a child of that gets
      // "|7|12|" when the parent id is 12.
      ns.setString("HIERARCHY", "|");
      ns.executeUpdate();

      RecordSet rs = new RecordSet();

      // Fills one level per round, from rows whose parent already has a path; a cycle of parents
      // is never filled, so the loop still stops.
      for (;;) {
        // Clearing rs each round makes recordCount reflect only the rows found in this round.
        rs.clear();
        ns.prepare(
                "SELECT A.AC_ID, B.HIERARCHY $+$ $NUMBERTOSTR$(B.AC_ID) $+$ '|' AS HIERARCHY FROM ACCOUNT A INNER JOIN ACCOUNT B ON (A.PARN_AC_ID = B.AC_ID) WHERE " + //逐层
                "A.AB_TYPE = :AB_TYPE AND " +
                "A.HIERARCHY IS NULL AND " +
                "B.HIERARCHY IS NOT NULL");
        ns.setString("AB_TYPE", abType);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

        if (rs.recordCount() == 0) { //已没有子科目要设置HIERARCHY，整个设置结束
          break;
        }

        // The statement is re-prepared here and again at the top of the loop because one
        // NamedStatement alternates between the SELECT and the UPDATE.
        ns.prepare("UPDATE ACCOUNT SET HIERARCHY = :HIERARCHY WHERE " +
                   "AC_ID = :AC_ID");

        for (int i = 0; i < rs.recordCount(); i++) {
          ns.setString("HIERARCHY",
                       rs.getRecord(i).getField("HIERARCHY").getString());
          ns.setBigDecimal("AC_ID",
                           rs.getRecord(i).getField("AC_ID").getNumber());
          ns.executeUpdate();
        }
      }

      ns.close();

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.
              class);

      // Deletions are audited last, after the save and the path rebuild, with the book type and
      // the account number taken from the new record of each deleted row.
      for (int i = 0; i < idrs.recordCount(); i++) { //处理明细数据审计或用户操作日志
        if (idrs.getState(i) == 3) {
          sysAuditHome.audit(null, "ACCOUNT_DELETE", new Object[] {
                             abType,
                             idrs.getNewRecord(i).getField("AC_NUM").getString()});
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // The privilege checks, the save and the hierarchy rebuild roll back together.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * The trailing space lets getStructure append "WHERE 1 = 2" directly, and get and list add their
   * conditions after it.
   */
  private static final String baseQuery =
          "SELECT AC_ID, AC_NUM, AC_NAME, AB_TYPE, BAL_DIR, IS_DTL, PARN_AC_ID, AC_LVL, CF_INVD, DESCRIPTION, DELETED FROM ACCOUNT ";
}
