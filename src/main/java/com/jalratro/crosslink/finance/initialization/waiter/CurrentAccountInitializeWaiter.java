/*
 * Reads, lists, saves and closes out the per-unit initial current-account balances held in CA_I,
 * working on the transaction connection from TxUnit. The read methods share BASE_SELECT_SQL, and
 * the write methods take the unit from the session topic OWNER_ID. flush checks the
 * CURRENT_ACCOUNT_INITIALIZE permission and that the account book is opening before it saves
 * edits. finish books the gap between the initial and current balances as vouchers through
 * CurrentAccountVoucherHome, then deletes the unit's CA_I rows, while stop deletes those rows
 * without posting anything. Failures in the write methods mark the transaction for rollback.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.CurrentAccountInitializeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 *  往来业务初始化者
 */
public class CurrentAccountInitializeWaiter
    implements CurrentAccountInitializeHome {
  /**
   * Inner join keeps only CA_I rows with a matching CA account for the same unit; the two outer
   * joins add the counterpart unit's name and its number as seen by the owning unit, leaving them
   * null when missing.
   */
  private static final String BASE_SELECT_SQL =
      "SELECT A.CA_ID, B.CA_UNIT_ID, D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, B.CA_TYPE, A.DB_BAL, A.CR_BAL, A.DB_MEMO_BAL, A.CR_MEMO_BAL "
      +
      "FROM (((CA_I A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID))"
      +
      "LEFT OUTER JOIN SYS_UNIT C ON (B.CA_UNIT_ID = C.UNIT_ID)) "
      +
      "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.UNIT_ID = D.OWNER_ID AND B.CA_UNIT_ID = D.UNIT_ID))";

  public CurrentAccountInitializeWaiter() {
  }

  /**
   * 获取CA_I的结构<br>
   * 无需用户信息
   *
   * @param resultHolder VariantHolder
   * @param messageHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean getStructure(VariantHolder<Object> resultHolder,
                              VariantHolder<String> messageHolder) throws
      RemoteException {
    try {
      // A caller may pass its own record set; otherwise a transient one is created and handed back
      // through the same holder.
      if (resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet caI = (RecordSet) resultHolder.value;
      Connection con = TxUnit.getConnection();
      NamedStatement sts = new NamedStatement(con);
      // The always-false condition returns no rows, so only the column layout of the query is
      // loaded into the record set.
      sts.prepare(BASE_SELECT_SQL + " WHERE 1 = 2");
      ResultSet rs = sts.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, caI);
      return true;
    }
    catch (Exception ex) {
      // Errors are not thrown here; they are written into messageHolder and signalled by returning
      // false.
      ExceptionFormat.format(ex, messageHolder);
      return false;
    }
  }

  /**
   * 获取CA_I<br>
   * 无需用户信息
   * @param keys Object[]{UNIT_ID, CA_ID}
   * @param resultHolder VariantHolder
   * @param messageHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean get(Object keys, VariantHolder<Object> resultHolder,
                     VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // keys must be an Object[] with UNIT_ID first and CA_ID second, both BigDecimal; any other
      // shape fails the cast and surfaces as a RemoteException.
      BigDecimal unitId = (BigDecimal) ( (Object[]) keys)[0];
      BigDecimal caId = (BigDecimal) ( (Object[]) keys)[1];

      if (resultHolder != null &&
          resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      // A null resultHolder turns the call into an existence check that loads nothing.
      RecordSet caI = resultHolder == null ? null :
          (RecordSet) resultHolder.value;
      Connection con = TxUnit.getConnection();
      NamedStatement sts = new NamedStatement(con);
      sts.
          prepare(BASE_SELECT_SQL + " WHERE A.CA_ID = :CA_ID AND A.UNIT_ID = :UNIT_ID");
      sts.setBigDecimal("CA_ID", caId);
      sts.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = sts.executeQuery();
      boolean rst;
      if (caI != null) {
        RecordSetHelper.loadFromResultSet(rs, caI);
        rst = caI.recordCount() > 0;
      }
      else {
        // Without a record set, the first row's presence alone decides the result.
        rst = rs.next();
      }
      rs.close();
      // Not finding the row returns false with a message rather than throwing; only real errors
      // become RemoteException.
      if (!rst) {
        messageHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("CA_I"), caId);
      }
      return rst;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * 获取CA_I列表<br>
   * 需要用户信息<br>
   * 默认排序为"D.UNIT_NUM, B.CA_TYPE"，字段映射如下：<br>
   * UNIT_ID=A.UNIT_ID<br>
   * CA_ID=A.CA_ID<br>
   * CA_UNIT_ID=B.CA_UNIT_ID<br>
   * CA_UNIT_NUM=D.UNIT_NUM<br>
   * CA_UNIT_NAME=C.UNIT_NAME<br>
   * CA_TYPE=B.CA_TYPE<br>
   * DB_BAL=A.DB_BAL<br>
   * CR_BAL=A.CR_BAL<br>
   * DB_MEMO_BAL=A.DB_MEMO_BAL<br>
   * CR_MEMO_BAL=A.CR_MEMO_BAL<br>
   * @param query Object 查询条件
   * @param resultHolder VariantHolder
   * @param messageHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean list(Object query, VariantHolder<Object> resultHolder,
                      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // The unit comes from the session context, not from the query, so a caller can only list its
      // own unit's rows.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_INITIALIZE", unitId, messageHolder)) {
        throw new Exception(messageHolder.value);
      }

      // Maps the client field names used in query to qualified SQL columns so composeSql can build
      // filter and sort clauses against the joined tables.
      HashMap<String, String> map = new HashMap<String, String> ();
      map.put("UNIT_ID", "A.UNIT_ID");
      map.put("CA_ID", "A.CA_ID");
      map.put("CA_UNIT_ID", "B.CA_UNIT_ID");
      map.put("CA_UNIT_NUM", "D.UNIT_NUM");
      map.put("CA_UNIT_NAME", "C.UNIT_NAME");
      map.put("CA_TYPE", "B.CA_TYPE");
      map.put("DB_BAL", "A.DB_BAL");
      map.put("CR_BAL", "A.CR_BAL");
      map.put("DB_MEMO_BAL", "A.DB_MEMO_BAL");
      map.put("CR_MEMO_BAL", "A.CR_MEMO_BAL");
      // Unlike getStructure and get, no record set is created here, so resultHolder.value must
      // already hold one.
      RecordSet caI = (RecordSet) resultHolder.value;
      NamedStatement sts = new NamedStatement(TxUnit.getConnection());
      // The fixed unit filter is always applied, and rows are sorted by counterpart unit number
      // and then CA type unless query supplies another order.
      ProvideHelper.composeSql(sts, BASE_SELECT_SQL, "A.UNIT_ID = :UNIT_ID",
                               "", "", "D.UNIT_NUM, B.CA_TYPE", query, map);
      sts.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = sts.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, caI);
      sts.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      return false;
    }
  }

  /**
   * 保存CA_I<br>
   * 需要用户信息
   * PERMISSION_CODE:	CURRENT_ACCOUNT_INITIALIZE
   * @param input Object
   * @param resultHolder VariantHolder
   * @param messageHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean flush(Object input, VariantHolder<Object> resultHolder,
                       VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // input must be a DeltaRecordSet of client edits to CA_I; any other type fails the cast and
      // the call returns false.
      DeltaRecordSet caI = (DeltaRecordSet) input;
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_INITIALIZE", unitId, messageHolder)) {
        throw new Exception(messageHolder.value);
      }

      // Initial balances may only change while the account book reports it is opening; otherwise
      // an IllogicException carries the reason back.
      if (!WaiterFactory.getWaiter(
          AccountBookReadmeHome.class).isOpening(messageHolder)) {
        throw new IllogicException(messageHolder.value);
      }
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CA_I";
      rh.foreignKeyValues = new HashMap<String, Object> ();
      // UNIT_ID is forced to the session unit on every saved row, whatever the client sent.
      rh.foreignKeyValues.put("UNIT_ID", unitId);
      rh.option = 1;
      rh.save(caI);

      DeltaRecordSet delta = new DeltaRecordSet();
      // The record set after saving is copied into a fresh delta and returned, so the caller
      // receives the saved state.
      RecordSetHelper.saveToDeltaRecordSet(caI, delta);
      resultHolder.value = delta;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      // Marks the transaction for rollback so a partial save is undone.
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * 冲销往来业务初始化<br>
   * 无需用户信息
   * @param messageHolder VariantHolder
   * @return boolean
   */
  public boolean stop(VariantHolder<String> messageHolder) {
    try {
      // Removes every initial balance of the session unit without posting vouchers and without a
      // permission check.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      stat.prepare("DELETE FROM CA_I WHERE UNIT_ID = :UNIT_ID");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.executeUpdate();
      stat.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 完成往来业务初始化<br>
   * 无需用户信息
   * @param messageHolder VariantHolder
   * @return boolean
   */
  public boolean finish(VariantHolder<String> messageHolder) {
    try {
      // Steps run in a fixed order: read the current period, find its start date, post the balance
      // gap vouchers, then delete CA_I; any failure rolls everything back.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      NamedStatement stat = new NamedStatement(TxUnit.getConnection());

      // 取得系统当前期间信息
      AccountBookHome ab = WaiterFactory.getWaiter(
          AccountBookHome.
          class);
      VariantHolder vh = new VariantHolder();
      RecordSet accountBookInfo = new RecordSet();
      // AccountBookHome.get is given three slots and only the first, holding the account book
      // record, is read afterwards.
      vh.value = new RecordSet[] {accountBookInfo, null, null};
      if (!ab.get(unitId, vh, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      accountBookInfo = ( (RecordSet[]) vh.value) [0];
      Record rec = accountBookInfo.getRecord(0);
      BigDecimal fiscalYear = rec.getField("CUR_FSCL_YEAR").getNumber();
      BigDecimal fiscalPeriod = rec.getField("CUR_FSCL_PERD").getNumber();

      // 取得系统当前期间的起始日期
      FiscalPeriodHome fp = WaiterFactory.getWaiter(FiscalPeriodHome.class);
      accountBookInfo = new RecordSet();
      vh.value = accountBookInfo;
      // Looks up the current fiscal year and period so that its FROM_DATE becomes the voucher
      // date.
      if (!fp.get(new Object[] {fiscalYear, fiscalPeriod}, vh, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      accountBookInfo = (RecordSet) vh.value;
      rec = accountBookInfo.getRecord(0);
      Date fromDate = rec.getField("FROM_DATE").getDate();

      // 按初始余额与当前余额的差额生成凭证（普通余额与备忘余额各一张）
      SysUserPaHome suh = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // The passkey is granted only for the voucher calls and revoked afterwards only if the
      // caller did not already hold one, so an existing grant survives.
      boolean prevHasPasskey = suh.hasPasskey();
      try {
        suh.grantPasskey();

        CurrentAccountVoucherHome cav = WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
        // The two record sets receive the voucher header and detail layouts, and are reused as the
        // buffers for both vouchers.
        vh.value = new RecordSet[] {new RecordSet(), new RecordSet()};
        if (!cav.getStructure(vh, messageHolder)) {
          throw new Exception(messageHolder.value);
        }

        RecordSet rs = new RecordSet();
        // Pass 0 handles normal debit and credit balances and pass 1 the memo balances, each
        // producing at most one voucher.
        for (int i = 0; i < 2; i++) {
          if (i == 0) {
            // Each value is the initial balance minus the current CA balance, with a missing CA_I
            // row counting as 0; for example, a current DB_BAL of 300 against an initial 500 gives
            // DB_VAL 200, and no CA_I row gives -300. Only accounts where a side differs are
            // returned.
            stat.
                prepare("SELECT A.CA_ID, $IIF$(B.DB_BAL IS NULL, 0, B.DB_BAL) - A.DB_BAL AS DB_VAL, $IIF$(B.CR_BAL IS NULL, 0, B.CR_BAL) - A.CR_BAL AS CR_VAL "
                        +
                        " FROM CA A LEFT OUTER JOIN CA_I B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) "
                        +
                        "WHERE A.UNIT_ID = :UNIT_ID AND (A.DB_BAL <> $IIF$(B.DB_BAL IS NULL, 0, B.DB_BAL) OR A.CR_BAL <> $IIF$(B.CR_BAL IS NULL, 0, B.CR_BAL))");
          }
          else {
            stat.
                prepare("SELECT A.CA_ID, $IIF$(B.DB_MEMO_BAL IS NULL, 0, B.DB_MEMO_BAL) - A.DB_MEMO_BAL AS DB_VAL, $IIF$(B.CR_MEMO_BAL IS NULL, 0, B.CR_MEMO_BAL) - A.CR_MEMO_BAL AS CR_VAL "
                        +
                        "FROM CA A LEFT OUTER JOIN CA_I B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) "
                        +
                        "WHERE A.UNIT_ID = :UNIT_ID AND (A.DB_MEMO_BAL <> $IIF$(B.DB_MEMO_BAL IS NULL, 0, B.DB_MEMO_BAL) OR A.CR_MEMO_BAL <> $IIF$(B.CR_MEMO_BAL IS NULL, 0, B.CR_MEMO_BAL))");
          }
          stat.setBigDecimal("UNIT_ID", unitId);
          RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);

          // When no account differs for this balance kind, no voucher is created.
          if (rs.recordCount() == 0) {
            continue;
          }

          RecordSet voucher = ( (RecordSet[]) vh.value) [0];
          // Clearing the header buffer keeps the normal balance header from carrying into the memo
          // voucher.
          voucher.clear();
          Record headerRec = voucher.append();

          // The voucher is dated at the start of the current period, and IS_MEMO set below tells
          // the normal voucher (F) from the memo one (T).
          headerRec.getField("FSCL_DATE").setDate(fromDate);
          headerRec.getField("CA_VAL_FORM").setString("BL");
          if (i == 0) {
            headerRec.getField("IS_MEMO").setString("F");
          }
          else {
            headerRec.getField("IS_MEMO").setString("T");
          }
          headerRec.getField("CA_TX_KIND").setString("RV");
          headerRec.post();
          RecordSet voucherDetails = ( (RecordSet[]) vh.value) [1];
          voucherDetails.clear();
          // Each differing account becomes one detail line carrying both its debit and credit
          // difference.
          for (int j = 0; j < rs.recordCount(); j++) {
            Record dbRec = rs.getRecord(j);
            Record detailRec = voucherDetails.append();
            detailRec.getField("CA_ID").setNumber(dbRec.getField("CA_ID").
                getNumber());
            detailRec.getField("DB_VAL").setNumber(dbRec.getField("DB_VAL").
                getNumber());
            detailRec.getField("CR_VAL").setNumber(dbRec.getField("CR_VAL").
                getNumber());
            detailRec.post();
          }

          // Header and details go to add as deltas, in that order.
          DeltaRecordSet[] voucjer = {
              new DeltaRecordSet(), new DeltaRecordSet()};
          RecordSetHelper.saveToDeltaRecordSet(voucher, voucjer[0]);
          RecordSetHelper.saveToDeltaRecordSet(voucherDetails, voucjer[1]);
          VariantHolder keys = new VariantHolder();
          // The voucher goes through add, confirm, check and post in sequence using the keys
          // returned by add; the first failure stops the chain and its message is thrown.
          if (!cav.add(null, voucjer, keys, new VariantHolder(), messageHolder) ||
              !cav.confirm(keys.value, null, messageHolder) ||
              !cav.check(keys.value, null, messageHolder) ||
              !cav.post(keys.value, null, messageHolder)) {
            throw new Exception(messageHolder.value);
          }
        }
      }
      finally {
        if (!prevHasPasskey) {
          suh.revokePasskey();
        }
      }

      // The initial rows are deleted only after both vouchers are posted, which finishes the
      // initialization for this unit.
      stat.prepare("DELETE FROM CA_I WHERE UNIT_ID = :UNIT_ID");
      stat.setBigDecimal("UNIT_ID", unitId);
      stat.executeUpdate();
      stat.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      // Rollback also undoes any voucher already posted in the first pass if a later step fails.
      TxUnit.setRollback();
      return false;
    }
  }
}
