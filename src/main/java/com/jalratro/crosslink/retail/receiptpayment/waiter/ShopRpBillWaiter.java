/*
 * Handles server-side calls for shop receipt/payment bills, stored as an SRP header row with line
 * rows in SRP_RCV and SRP_PAY. Reads return a three-slot RecordSet array ordered header, receipt
 * lines, payment lines; add and modify take a DeltaRecordSet array in the same order and hand back
 * refreshed copies. The lifecycle methods move PROGRESS along PG, CN, CK and PS, and toggle
 * SUSPENDED and CANCELLED between "F" and "T", each with a conditional UPDATE whose WHERE clause
 * encodes the allowed source state. They then check the user's right on the bill's shop, and may
 * broadcast, audit and reload the bill through get. Post and unpost also push the bill totals into
 * a cash book. Write failures put the message in _e, mark the transaction for rollback and return
 * false.
 */
package com.jalratro.crosslink.retail.receiptpayment.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.crosslink.retail.receiptpayment.homeintf.ShopRpBillHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no per-call state beyond the SQL text constants: every method opens its own NamedStatement
 * on the connection from TxUnit, and callers receive results through VariantHolder out-parameters.
 */
public class ShopRpBillWaiter implements ShopRpBillHome {
  public ShopRpBillWaiter() {
  }

  /**
   * Header query that every read, and post and unpost, append a WHERE clause to. The outer joins
   * keep the SRP row when the shop, related unit, HA row or any of the operator, checker and
   * poster (ACCK) references are null. Personnel numbers are matched for the bill's own UNIT_ID as
   * owner. The aliases A to L are repeated in the field map in listLower, so renaming one here
   * means changing it there too.
   */
  private static final String billHeaderSql =
      "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SRP_NUM, "
      + "A.DOC_DATE, A.FSCL_DATE, A.SRP_TYPE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, "
      + "D.UNIT_NAME AS SHOP_NAME, A.SRP_KIND, A.CF_CODE, A.SC_INV, A.CURR_ID, "
      + "A.TTL_RCV_VAL, A.TTL_PAY_VAL, A.EXCH_RATE, A.REL_UNIT_ID, E.UNIT_CODE "
      + "AS REL_UNIT_CODE, E.UNIT_NAME AS REL_UNIT_NAME, A.HA_ID, "
      + "F.HA_NUM, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, "
      + "A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, "
      + "A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, L.FULL_NAME AS ACCK_NAME, "
      + "A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM "
      + "((((((((((((SRP A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
      + "LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT E ON (A.REL_UNIT_ID = E.UNIT_ID)) "
      + "LEFT OUTER JOIN HA F ON (A.UNIT_ID = F.UNIT_ID AND A.HA_ID = F.HA_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))"
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.ACCK_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL L ON (A.ACCK_ID = L.PRSNL_ID))";

  /**
   * Selects no key columns, only item, line number, value and remarks. Callers add their WHERE
   * directly after the trailing space. On save, add and modify supply UNIT_ID and SRP_NUM through
   * the resolver's foreign-key values.
   */
  private static final String receiptLineSql =
      "SELECT SR_ITEM, LINE_NUM, RCV_VAL, REMARKS FROM SRP_RCV ";
  private static final String paymentLineSql =
      "SELECT SP_ITEM, LINE_NUM, PAY_VAL, REMARKS FROM SRP_PAY ";


  /**
   * Returns the column layout of the three record sets without any rows, because each query runs
   * with WHERE 1 = 2, which matches nothing. A caller may pass its own array, and a null slot
   * skips that part. Errors come back as false with the message in _e, not as an exception.
   */
  public boolean getStructure(VariantHolder<Object> _s, VariantHolder<String> _e) throws
      RemoteException {
    try {
      // An array is allocated only when the caller sent none, and the result is written back into
      // _s so the caller sees it.
      if (_s.value == null) {
        _s.value = new RecordSet[] {
            new TransientRecordSet()
            , new TransientRecordSet()
            , new TransientRecordSet()
        };
      }
      // Slot order is fixed across this class: 0 header, 1 receipt lines, 2 payment lines.
      RecordSet bean = ( (RecordSet[]) _s.value) [0];
      RecordSet rcvLine = ( (RecordSet[]) _s.value) [1];
      RecordSet payLine = ( (RecordSet[]) _s.value) [2];
      // One statement serves all three queries; prepare is called again before each execution.
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      if (bean != null) {
        st.prepare(billHeaderSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), bean);
      }
      if (rcvLine != null) {
        st.prepare(receiptLineSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), rcvLine);
      }
      if (payLine != null) {
        st.prepare(paymentLineSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), payLine);
      }
      st.close();
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      return false;
    }
    return true;
  }

  /**
   * The key is Object[]{unitId, srpNum}. _r may be null, in which case the call only tests whether
   * the bill exists. Returns true when the header row is found, and otherwise puts a "does not
   * exist" message in _e. Unlike the writing methods, a failure is rethrown as RemoteException
   * instead of being returned as false. The lifecycle methods call this through WaiterFactory to
   * reload the bill after a change.
   */
  public boolean get(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {

      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];
      // A holder whose value is still null gets a fresh three-slot array; a holder the caller has
      // already filled is loaded into in place.
      if (_r != null && _r.value == null) {
        _r.value = new RecordSet[] {
          new TransientRecordSet(),new TransientRecordSet(),
          new TransientRecordSet()};
      }

      RecordSet bean = _r != null ? ( (RecordSet[]) _r.value) [0] : null;
      RecordSet rcvLine = _r != null ? ( (RecordSet[]) _r.value) [1] : null;
      RecordSet payLine = _r != null ? ( (RecordSet[]) _r.value) [2] : null;

      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      st.prepare(billHeaderSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRP_NUM = :SRP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("SRP_NUM", no);
      ResultSet rs = st.executeQuery();

      boolean succ;
      // When a header set is given, success is judged by the row count loaded into it. With no
      // header set, rs.next() alone tests existence, and the result set is closed here because
      // nothing else reads it.
      if (bean != null) {
        RecordSetHelper.loadFromResultSet(rs, bean);
        succ = bean.recordCount() > 0;
      } else {
        succ = rs.next();
        rs.close();
      }

      // The line queries run even when no header was found, so in that case the caller receives
      // empty line sets along with the false result.
      if (rcvLine != null) {
        st.prepare(receiptLineSql
                   + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM");
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("SRP_NUM", no);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), rcvLine);
      }
      if (payLine != null) {
        st.prepare(paymentLineSql
                   + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM");
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("SRP_NUM", no);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), payLine);
      }

      if (!succ) {
        _e.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                        DataModel.getDefault().getCaption("SRP"),
                                        no);
      }
      // The statement is closed only on the normal path; the not-found case still returns
      // normally, with succ false.
      st.close();
      return succ;
    }
    catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * With a null hierarchy id, listLower limits the rows to bills whose UNIT_ID is the session's
   * OWNER_ID.
   */
  public boolean list(Object _f, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    return listLower(null, _f, _r, _e);
  }

  /**
   * The header delta must hold exactly one record in state 1, otherwise IllegalArgumentException.
   * The bill number comes from the caller's key or from the SysRefNumberHome "SRP_NUM" counter for
   * the unit. _k2 receives {unitId, number} and _r2 the saved three sets. Server-side values
   * override the client's for totals, operator and status fields. Any failure marks rollback and
   * returns false with _e filled.
   */
  public boolean add(Object _k, Object _r, VariantHolder<Object> _k2, VariantHolder<Object> _r2,
                     VariantHolder<String> _e) throws RemoteException {
    try {
      DeltaRecordSet bean = ( (DeltaRecordSet[]) _r) [0];
      DeltaRecordSet rcvLine = ( (DeltaRecordSet[]) _r) [1];
      DeltaRecordSet payLine = ( (DeltaRecordSet[]) _r) [2];

      if (bean.recordCount() != 1 || bean.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      BigDecimal unitId = bean.getNewRecord(0).getField("UNIT_ID").getNumber();
      BigDecimal shopId = bean.getNewRecord(0).getField("SHOP_ID").getNumber();

      // The right to add is checked against the shop on the new header before a number is drawn or
      // anything is written.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_ADD", shopId,
                   _e)) {
        throw new Exception(_e.value);
      }

      Object key = null;
      String no;
      // A number is fetched only when there is no key or its number slot is null; a number the
      // caller supplies is used exactly as given.
      if (_k == null || ( (Object[]) _k) [1] == null) {
        no = (String) WaiterFactory.getWaiter(
            SysRefNumberHome.class).
            fetch("SRP_NUM", unitId, 1);
      } else {
        no = (String) ( (Object[]) _k) [1];
      }
      // The unit part of the key always comes from the header record, not from _k, even when _k
      // holds a number.
      key = new Object[] { unitId, no };
      _k2.value = key;

      Date sysdate = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      // The dates default to the server's current time only when the client left them null;
      // OP_TIME below is always overwritten.
      if (bean.getNewRecord(0).getField("DOC_DATE").isNull()) {
        bean.getNewRecord(0).getField("DOC_DATE").setDate(sysdate);
      }
      if (bean.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        bean.getNewRecord(0).getField("FSCL_DATE").setDate(sysdate);
      }

      // Totals start at zero and are replaced below by the sums of the saved lines, so the
      // client's totals are never kept. For example, receipt lines of 100 and 50 leave TTL_RCV_VAL
      // at 150.
      bean.getNewRecord(0).getField("TTL_RCV_VAL").setNumber(BigDecimal.ZERO);
      bean.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(BigDecimal.ZERO);

      // The operator id, number and name come from the session context topics, whatever the client
      // put in these fields.
      bean.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().
          getContext().getTopic("USER_ID"));
      bean.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().
          getContext().getTopic("USER_NUMBER"));
      bean.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().
          getContext().getTopic("USER_NAME"));
      // OP_TIME is set to the same server time used for the defaulted dates.
      bean.getNewRecord(0).getField("OP_TIME").setTimestamp(sysdate);

      // A new bill always starts not effective, at PG, not suspended and not cancelled, which is
      // the state that modify, remove and confirm accept.
      bean.getNewRecord(0).getField("EFFECTIVE").setString(
          "F");
      bean.getNewRecord(0).getField("PROGRESS").setString(
          "PG");
      bean.getNewRecord(0).getField("SUSPENDED").setString(
          "F");
      bean.getNewRecord(0).getField("CANCELLED").setString(
          "F");

      // One ResolveHelper writes the header and then each line table. Changing rh.table between
      // saves is what redirects it. The shared foreignKeyValues supplies UNIT_ID and SRP_NUM to
      // the line rows, which do not carry them.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SRP";
      rh.option = 1;
      HashMap m = new HashMap();
      m.put("UNIT_ID", unitId);
      m.put("SRP_NUM", no);
      rh.foreignKeyValues = m;
      // Checker and poster columns are left out so that only check and post ever set them.
      rh.omitFields = new String[] {"ACCK_ID", "POST_TIME",
          "CHKR_ID", "CHK_TIME"};
      rh.save(bean);
      // Lines are saved and summed only when that delta has records. The aggregate call names
      // RCV_VAL as the source, TTL_RCV_VAL as the target and SRP as the table. Its first result is
      // copied into the header record, so the returned header shows the new total.
      if (rcvLine.recordCount() > 0) {
        rh.table = "SRP_RCV";
        rh.save(rcvLine);
        Object[] agg = rh.aggregate(new ResolveHelper.Aggregate[] {
                                      new ResolveHelper.Aggregate(0,
          "RCV_VAL", "TTL_RCV_VAL")}, "SRP");
        if (bean.recordCount() == 1) {
          bean.getNewRecord(0).getField("TTL_RCV_VAL").setNumber( (BigDecimal)
              agg[0]);
        }
      }
      // The payment lines follow the same pattern, summing PAY_VAL into TTL_PAY_VAL.
      if (payLine.recordCount() > 0) {
        rh.table = "SRP_PAY";
        rh.save(payLine);
        Object[] agg = rh.aggregate(new ResolveHelper.Aggregate[] {
                                      new ResolveHelper.Aggregate(0,
          "PAY_VAL", "TTL_PAY_VAL")}, "SRP");
        if (bean.recordCount() == 1) {
          bean.getNewRecord(0).getField("TTL_PAY_VAL").setNumber( (BigDecimal)
              agg[0]);
        }
      }
      // The returned sets are rebuilt from the saved ones, so the client receives the generated
      // number, the defaulted dates, the operator and the recomputed totals.
      DeltaRecordSet s[] = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(bean, s[0]);
      RecordSetHelper.saveToDeltaRecordSet(rcvLine, s[1]);
      RecordSetHelper.saveToDeltaRecordSet(payLine, s[2]);
      _r2.value = s;

    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * _k0 is the stored key; _k carries an optional new key in and the final key out. The header
   * delta must hold one record in state 2. A changed key is applied to SRP and both line tables
   * first. Then a guard requires the bill to still be at PG, not suspended and not cancelled,
   * before the header and lines are saved and totals recomputed.
   */
  public boolean modify(Object _k0, Object _r, VariantHolder<Object> _k,
                        VariantHolder<Object> _r2, VariantHolder<String> _e) throws
      RemoteException {
    try {
      DeltaRecordSet bean = ( (DeltaRecordSet[]) _r) [0];
      DeltaRecordSet rcvLine = ( (DeltaRecordSet[]) _r) [1];
      DeltaRecordSet payLine = ( (DeltaRecordSet[]) _r) [2];

      if (bean.recordCount() != 1 || bean.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      // The right to modify is checked against the shop in the incoming header record, before any
      // key change or write.
      BigDecimal shopId = bean.getNewRecord(0).getField("SHOP_ID").getNumber();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null,
                   "SHOP_RP_BILL_MODIFY", shopId, _e)) {
        throw new Exception(_e.value);
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      // When the caller asks for no new key, the old key is echoed back through _k.
      if (_k.value == null) {
        _k.value = _k0;
      }
      else {
        BigDecimal unitId = ( (BigDecimal) ( (Object[]) _k.value) [0]);
        String no = (String) ( (Object[]) _k.value) [1];

        // Both key parts are compared. compareTo is used for the unit, so a BigDecimal of 5 and
        // one of 5.00 count as equal and no rename happens.
        if ( ( (BigDecimal) ( (Object[]) _k0) [0]).compareTo(unitId) != 0 ||
            !( (String) ( (Object[]) _k0) [1]).equals(no)) {

          rh.table = "SRP";
          rh.childTables = new String[] {"SRP_RCV", "SRP_PAY"};
          rh.changeKey(_k0, _k.value);
          // childTables is cleared so the later save calls on this same helper do not act on child
          // tables.
          rh.childTables = null;
        }
      }

      BigDecimal unitId = (BigDecimal) ( (Object[]) _k.value) [0];
      String no = (String) ( (Object[]) _k.value) [1];

      // The update sets PROGRESS to itself, so it changes nothing and serves only as a guard. It
      // affects exactly one row only when the bill exists under the final key at PG, not suspended
      // and not cancelled. Any other count raises "cannot be modified".
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = PROGRESS "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "PG");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      if (s.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      Date sysdate = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      if (bean.getNewRecord(0).getField("DOC_DATE").isNull()) {
        bean.getNewRecord(0).getField("DOC_DATE").setDate(sysdate);
      }
      if (bean.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        bean.getNewRecord(0).getField("FSCL_DATE").setDate(sysdate);
      }

      // Each modify stamps the current session user and time as the operator, replacing the values
      // from add.
      bean.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().
          getContext().getTopic("USER_ID"));
      bean.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().
          getContext().getTopic("USER_NUMBER"));
      bean.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().
          getContext().getTopic("USER_NAME"));
      bean.getNewRecord(0).getField("OP_TIME").setTimestamp(sysdate);

      rh.table = "SRP";
      rh.option = 1;
      HashMap m = new HashMap();
      m.put("UNIT_ID", unitId);
      m.put("SRP_NUM", no);
      rh.foreignKeyValues = m;
      // Besides the checker and poster columns, the four status columns are left out, so a modify
      // cannot change workflow state; only the lifecycle methods below do that.
      rh.omitFields = new String[] {"ACCK_ID", "POST_TIME", "CHKR_ID", "CHK_TIME",
          "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
      rh.save(bean);
      // A total is recomputed only for a line set whose delta has records. The header save above
      // has already run, so the recomputed value reaches the caller through the header record in
      // the returned delta.
      if (rcvLine.recordCount() > 0) {
        rh.table = "SRP_RCV";
        rh.save(rcvLine);
        Object[] agg = rh.aggregate(new ResolveHelper.Aggregate[] {
                                      new ResolveHelper.Aggregate(0,
          "RCV_VAL", "TTL_RCV_VAL")}, "SRP");
        bean.getNewRecord(0).getField("TTL_RCV_VAL").setNumber( (BigDecimal)
            agg[0]);
      }
      if (payLine.recordCount() > 0) {
        rh.table = "SRP_PAY";
        rh.save(payLine);
        Object[] agg = rh.aggregate(new ResolveHelper.Aggregate[] {
                                      new ResolveHelper.Aggregate(0,
          "PAY_VAL", "TTL_PAY_VAL")}, "SRP");
        bean.getNewRecord(0).getField("TTL_PAY_VAL").setNumber( (BigDecimal)
            agg[0]);
      }
      // The returned sets are built from the saved deltas, as in add.
      DeltaRecordSet s2[] = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};

      RecordSetHelper.saveToDeltaRecordSet(bean, s2[0]);
      RecordSetHelper.saveToDeltaRecordSet(rcvLine, s2[1]);
      RecordSetHelper.saveToDeltaRecordSet(payLine, s2[2]);
      _r2.value = s2;
      s.close();
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Deletes a bill that is at PG or CN and is neither suspended nor cancelled. The guard runs
   * first, then the shop is read for the delete-permission check. The header and both line tables
   * are then removed together, and the deletion is audited with the shop number and bill number.
   */
  public boolean remove(Object _k, VariantHolder<String> _e) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());

      // A no-op update used only as a state guard: exactly one matching row must exist, otherwise
      // "cannot be deleted" is raised.
      s.prepare("UPDATE SRP SET PROGRESS = PROGRESS "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROG_1", "PG");
      s.setString("PROG_2", "CN");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      if (s.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }
      // The guard has already proved that the row exists, so the result of rs.next() is not
      // checked before reading SHOP_ID.
      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null,
                   "SHOP_RP_BILL_DELETE", shopId, _e)) {
        throw new Exception(_e.value);
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SRP";
      rh.childTables = new String[] {"SRP_RCV", "SRP_PAY"};
      // With childTables set, removing by the header key also removes the bill's rows in SRP_RCV
      // and SRP_PAY.
      rh.removeByKey(_k);

      // The shop's number is looked up for the session's OWNER_ID and used only in the audit
      // entry.
      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_DELETE",
                new Object[] {shopNum, no});

      s.close();
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Moves a bill from PG to CN when it is not suspended or cancelled. A system parameter can
   * require at least one line first. A "confirmed" message is broadcast, and the bill is reloaded
   * into _r when a holder is given.
   */
  public boolean confirm(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = :NEW_PROGRESS "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "PG");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_PROGRESS", "CN");
      // Zero rows means the bill is missing, not at PG, suspended or cancelled; all of these give
      // the same "cannot be confirmed" message.
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      // SHOP_ID is read after the state change, and the permission check can still fail. In that
      // case the catch block marks the transaction for rollback.
      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_CONFIRM",
                   shopId, _e)) {
        throw new Exception(_e.value);
      }

      SysParameterHome sph = WaiterFactory.getWaiter(
          SysParameterHome.class);
      // The parameter value is parsed as a PatternedCodeTable and looked up with the code "SRP",
      // and BoolStr turns the entry into a boolean. Only when it is true are the line counts
      // checked.
      if (BoolStr.getBoolean(new PatternedCodeTable(sph.getValue(
          "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] {"SRP"},
          null))) {
        s.prepare("SELECT COUNT(*) AS PAY_CNT FROM SRP_PAY "
                  + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM");
        s.setBigDecimal("UNIT_ID", unitId);
        s.setString("SRP_NUM", no);
        rs = s.executeQuery();
        int cnt1 = 0;
        if (rs.next()) {
          cnt1 = rs.getInt("PAY_CNT");
        }
        rs.close();
        s.prepare("SELECT COUNT(*) AS RCV_CNT FROM SRP_RCV "
                  + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM");
        s.setBigDecimal("UNIT_ID", unitId);
        s.setString("SRP_NUM", no);
        rs = s.executeQuery();
        int cnt2 = 0;
        if (rs.next()) {
          cnt2 = rs.getInt("RCV_CNT");
        }
        rs.close();
        // Confirmation is refused only when both line tables are empty; a bill with payment lines
        // only, or receipt lines only, passes.
        if (cnt1 == 0 && cnt2 == 0) {
          _e.value = MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                          DataModel.getDefault().getCaption("SRP"), no);
          throw new Exception(_e.value);
        }
      }

      // The last argument packs the key as text. For unit 5 and number R001 it reads
      // "UNIT_ID=5;SRP_NUM=R001".
      WaiterFactory.getWaiter(SysMessageHome.class).
          broadcast("SHOP_RP_BILL_CONFIRMED",
                    unitId, shopId, new Object[] {no},
                    "UNIT_ID=" + unitId + ";SRP_NUM=" + no);

      s.close();
      // The reload goes through the ShopRpBillHome waiter from WaiterFactory, not this.get, and
      // get's result becomes this method's result. A null _r skips the reload and returns true.
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sends a CN bill back to PG so that it can be edited or deleted again. It requires not
   * suspended and not cancelled, and only validates the right afterwards; there is no broadcast
   * and no audit.
   */
  public boolean redo(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = :NEW_PROGRESS "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "CN");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_PROGRESS", "PG");
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      // The same SHOP_ID lookup as in the other lifecycle methods, done after the guarded update
      // succeeded, so the row exists.
      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_REDO", shopId,
                   _e)) {
        throw new Exception(_e.value);
      }

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a bill from CN to CK, recording the session user as checker and the server time as the
   * check time in the same guarded update. A "checked" message is broadcast and the action is
   * audited.
   */
  public boolean check(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.
          class).now();

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = :NEW_PROGRESS, "
                + "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "CN");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_PROGRESS", "CK");
      s.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().
                      getContext().
                      getTopic("USER_ID"));
      // NOW comes from SysInformationHome, not the local clock, so the check time matches the
      // server time used elsewhere.
      s.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_CHECK", shopId,
                   _e)) {
        throw new Exception(_e.value);
      }

      WaiterFactory.getWaiter(SysMessageHome.class).
          broadcast("SHOP_RP_BILL_CHECKED",
                    unitId, shopId, new Object[] {no},
                    "UNIT_ID=" + unitId + ";SRP_NUM=" + no);

      // The shop number for the audit text is resolved against the session's OWNER_ID.
      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_CHECK",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: a CK bill returns to CN and its checker id and check time are set to NULL.
   * Only an audit entry follows; nothing is broadcast.
   */
  public boolean uncheck(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = :NEW_PROGRESS, "
                + "CHKR_ID = NULL, CHK_TIME = NULL "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "CK");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_PROGRESS", "CN");
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_UNCHECK",
                   shopId, _e)) {
        throw new Exception(_e.value);
      }

      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_UNCHECK",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to "T" for a bill at any progress except PS that is not already suspended and
   * not cancelled. Every other transition requires SUSPENDED = "F", so a suspended bill stays
   * frozen until resume.
   */
  public boolean suspend(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET SUSPENDED = :NEW_SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      // PROGRESS is bound here for a "<>" test: PS is the only progress that blocks suspension.
      s.setString("PROGRESS", "PS");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_SUSPENDED", "T");
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_SUSPEND",
                   shopId, _e)) {
        throw new Exception(_e.value);
      }

      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_SUSPEND",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED for a suspended, non-cancelled bill without looking at PROGRESS. Suspend
   * never changed PROGRESS, so the bill returns to the step it was at.
   */
  public boolean resume(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET SUSPENDED = :NEW_SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("SUSPENDED", "T");
      s.setString("CANCELLED", "F");
      s.setString("NEW_SUSPENDED", "F");
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_RESUME", shopId,
                   _e)) {
        throw new Exception(_e.value);
      }

      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_RESUME",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to "T" for a bill at PG, CN or CK that is not suspended, so a PS bill must be
   * unposted first. Every guard in this class requires CANCELLED = "F", and no method here sets it
   * back, so an abolished bill accepts no further transition.
   */
  public boolean abolish(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET CANCELLED = :NEW_CANCELLED "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) "
                + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROG_1", "PG");
      s.setString("PROG_2", "CN");
      s.setString("PROG_3", "CK");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_CANCELLED", "T");
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      s.prepare("SELECT SHOP_ID FROM SRP "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM ");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      rs.close();

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SHOP_RP_BILL_ABOLISH",
                   shopId, _e)) {
        throw new Exception(_e.value);
      }

      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_ABOLISH",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a bill from CK to PS, marks it EFFECTIVE and stamps the session user as poster with the
   * server time. It then books the bill's totals into a cash book, broadcasts "posted" and audits.
   * If the bill belongs to another unit than the session's, OWNER_ID is switched to that unit for
   * the booking and always restored afterwards.
   */
  public boolean post(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      // The session's owner is saved before any switch so that the finally block can restore it.
      BigDecimal topOwnerId = (BigDecimal) WaiterFactory.getSession().
          getContext().
          getTopic("OWNER_ID");

      SysUserPaHome suph = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.
          class).now();

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = :NEW_PROGRESS, "
                + "EFFECTIVE = :NEW_EFFECTIVE, "
                + "ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "CK");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_PROGRESS", "PS");
      s.setString("NEW_EFFECTIVE", "T");
      s.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory.getSession().
                      getContext().
                      getTopic("USER_ID"));
      s.setTimestamp("POST_TIME", new Timestamp(now.getTime()));
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_POST"), DataModel.getDefault().getCaption("SRP"), no));
      }

      // The full header query is reused after the update to read the shop, currency, fiscal date,
      // totals and booking target.
      s.prepare(billHeaderSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRP_NUM = :SRP_NUM");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      BigDecimal currId = rs.getBigDecimal("CURR_ID");
      String remarks = rs.getString("REMARKS");
      java.sql.Date fsclDate = rs.getDate("FSCL_DATE");

      BigDecimal rcvVal = rs.getBigDecimal("TTL_RCV_VAL");
      BigDecimal payVal = rs.getBigDecimal("TTL_PAY_VAL");
      // SC_INV chooses the book. When it is true, the shop cash book is updated by shop and
      // CF_CODE. When it is false, the cash account book is updated by HA_ID, but only when HA_ID
      // is set. When it is false and HA_ID is null, the bill is posted without any book update.
      boolean isBk = BoolStr.getBoolean(rs.getString("SC_INV"));
      BigDecimal accId = rs.getBigDecimal("HA_ID");
      String crsCode = rs.getString("CF_CODE");
      rs.close();

      if (! suph.validate(null, "SHOP_RP_BILL_POST",
                          shopId, _e)) {
        throw new Exception(_e.value);
      }

      // The owner is switched only when the bill's unit differs, compared with compareTo so that
      // scale differences do not count.
      if (unitId.compareTo(topOwnerId) != 0) {
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            unitId);
      }
      // The finally block restores the session owner whether booking succeeds or throws, so later
      // calls in the same session see the original owner.
      try {

        if (isBk) {
          if (! WaiterFactory.getWaiter(
              ShopCashBookerHome.class).
              updateBalance(unitId, shopId, fsclDate,
                            "SRP",
                            unitId, no, currId, rcvVal, payVal, crsCode,
                            remarks, _e)) {
            // A false return from the cash book is turned into an exception so that the outer
            // catch marks rollback, undoing the PS update as well.
            throw new Exception(_e.value);
          }
        }
        else if (accId != null) {
          if (! WaiterFactory.getWaiter(
              CashAccountBookerHome.class).
              updateBalance(unitId, accId, fsclDate,
                            "SRP",
                            unitId, no, currId, rcvVal, payVal, remarks, _e)) {
            throw new Exception(_e.value);
          }
        }
      }
      finally {
        if (unitId.compareTo(topOwnerId) != 0) {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              topOwnerId);
        }
      }

      WaiterFactory.getWaiter(SysMessageHome.class).
          broadcast("SHOP_RP_BILL_POSTED",
                    unitId, shopId, new Object[] {no},
                    "UNIT_ID=" + unitId + ";SRP_NUM=" + no);

      // The bill's own unit is used here, not the session owner, to resolve the shop number for
      // the audit entry.
      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, unitId);

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_POST",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses post: a PS bill goes back to CK, EFFECTIVE becomes "F", and the poster fields are
   * cleared. The same book that post updated receives the negated totals. For example, a bill
   * posted with receipts of 150 and payments of 40 now books -150 and -40. The owner switch and
   * restore follow post, with an extra grantPasskey call.
   */
  public boolean unpost(Object _k, VariantHolder<Object> _r, VariantHolder<String> _e) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _k) [0];
      String no = (String) ( (Object[]) _k) [1];

      BigDecimal TopOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      SysUserPaHome suph = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      s.prepare("UPDATE SRP SET PROGRESS = :NEW_PROGRESS, "
                + "EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = NULL, POST_TIME = NULL "
                + "WHERE UNIT_ID = :UNIT_ID AND SRP_NUM = :SRP_NUM "
                + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                + "AND CANCELLED = :CANCELLED");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      s.setString("PROGRESS", "PS");
      s.setString("SUSPENDED", "F");
      s.setString("CANCELLED", "F");
      s.setString("NEW_PROGRESS", "CK");
      s.setString("NEW_EFFECTIVE", "F");
      if (s.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_UNPOST"), DataModel.getDefault().getCaption("SRP"),
                                                 no));
      }

      s.prepare(billHeaderSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRP_NUM = :SRP_NUM");
      s.setBigDecimal("UNIT_ID", unitId);
      s.setString("SRP_NUM", no);
      ResultSet rs = s.executeQuery();
      rs.next();
      BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
      BigDecimal currId = rs.getBigDecimal("CURR_ID");
      String remarks = rs.getString("REMARKS");
      java.sql.Date fsclDate = rs.getDate("FSCL_DATE");

      // Negating the stored totals makes the same updateBalance call cancel out what post added.
      BigDecimal rcvVal = rs.getBigDecimal("TTL_RCV_VAL").negate();
      BigDecimal payVal = rs.getBigDecimal("TTL_PAY_VAL").negate();
      boolean isBk = BoolStr.getBoolean(rs.getString("SC_INV"));
      BigDecimal accId = rs.getBigDecimal("HA_ID");
      String crsCode = rs.getString("CF_CODE");
      rs.close();

      if (! suph.validate(null, "SHOP_RP_BILL_UNPOST",
                          shopId, _e)) {
        throw new Exception(_e.value);
      }

      if (unitId.compareTo(TopOwnerId) != 0) {
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            unitId);
        // grantPasskey is called only in the switched-owner case, and only in unpost, not in post.
        suph.grantPasskey();
      }
      try {

        if (isBk) {
          if (! WaiterFactory.getWaiter(
              ShopCashBookerHome.class).
              updateBalance(unitId, shopId, fsclDate, "SRP",
                            unitId, no, currId, rcvVal, payVal, crsCode,
                            remarks, _e)) {
            throw new Exception(_e.value);
          }
        }
        else if (accId != null) {
          if (! WaiterFactory.getWaiter(
              CashAccountBookerHome.class).
              updateBalance(unitId, accId, fsclDate, "SRP",
                            unitId, no, currId, rcvVal, payVal, remarks, _e)) {
            throw new Exception(_e.value);
          }
        }
      }
      finally {
        if (unitId.compareTo(TopOwnerId) != 0) {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              TopOwnerId);
        }
      }

      // Runs after the finally block, so the session's OWNER_ID has already been restored when the
      // shop number is resolved.
      String shopNum = WaiterFactory.getWaiter(
          SysUnitOwnerHome.class).
          getNumber(shopId, (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));

      // Audit.

      WaiterFactory.getWaiter(SysAuditHome.class).
          audit(null, "SHOP_RP_BILL_UNPOST",
                new Object[] {shopNum, no});

      s.close();
      return _r == null ? true : WaiterFactory.getWaiter(
          ShopRpBillHome.
          class).get(_k, _r, _e);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists bill headers into the caller's RecordSet in _r.value. With a null _a, only bills of the
   * session owner's unit are listed. With a hierarchy id, bills are matched whose shop lies under
   * the owner in that hierarchy. Users without view-all rights are limited to their permitted
   * shops, and an optional starting date drops older bills. The client filter _f is merged through
   * ProvideHelper using the field map. Errors return false with _e set.
   */
  public boolean listLower(String _a, Object _f, VariantHolder<Object> _r,
                           VariantHolder<String> _e) throws RemoteException {
    try {
      // The feature switch is checked before any permission lookup or query.
      AttributeJudger.checkEnabled("RETAIL.RECEIPT-PAYMENT");

      VariantHolder allowAll = new VariantHolder();
      VariantHolder shops = new VariantHolder();
      SysUserPaHome suph = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // examine fills allowAll with a Boolean and, when that is false, shops with the permitted
      // shop ids as a BigDecimal array, which are used further down.
      if (! suph.
          examine(null, "SHOP_RP_BILL_VIEW", allowAll,
                  shops, _e)) {
        throw new Exception(_e.value);
      }

      RecordSet rs = (RecordSet) _r.value;

      // Maps the unqualified field names a client filter uses to the aliased columns of
      // billHeaderSql. Every alias here must match that query.
      HashMap fm = new HashMap();
      fm.put("UNIT_ID", "A.UNIT_ID");
      fm.put("UNIT_CODE", "B.UNIT_CODE");
      fm.put("UNIT_NAME", "B.UNIT_NAME");
      fm.put("SRP_NUM", "A.SRP_NUM");
      fm.put("DOC_DATE", "A.DOC_DATE");
      fm.put("FSCL_DATE", "A.FSCL_DATE");
      fm.put("SRP_TYPE", "A.SRP_TYPE");
      fm.put("SHOP_ID", "A.SHOP_ID");
      fm.put("SHOP_NUM", "C.UNIT_NUM");
      fm.put("SHOP_NAME", "D.UNIT_NAME");
      fm.put("SRP_KIND", "A.SRP_KIND");
      fm.put("CF_CODE", "A.CF_CODE");
      fm.put("SC_INV", "A.SC_INV");
      fm.put("CURR_ID", "A.CURR_ID");
      fm.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
      fm.put("TTL_PAY_VAL", "A.TTL_PAY_VAL");
      fm.put("EXCH_RATE", "A.EXCH_RATE");
      fm.put("REL_UNIT_ID", "A.REL_UNIT_ID");
      fm.put("REL_UNIT_CODE", "E.UNIT_CODE");
      fm.put("REL_UNIT_NAME", "E.UNIT_NAME");
      fm.put("HA_ID", "A.HA_ID");
      fm.put("HA_NUM", "F.HA_NUM");
      fm.put("OPR_ID", "A.OPR_ID");
      fm.put("OPR_NUM", "G.PRSNL_NUM");
      fm.put("OPR_NAME", "H.FULL_NAME");
      fm.put("OP_TIME", "A.OP_TIME");
      fm.put("CHKR_ID", "A.CHKR_ID");
      fm.put("CHKR_NUM", "I.PRSNL_NUM");
      fm.put("CHKR_NAME", "J.FULL_NAME");
      fm.put("CHK_TIME", "A.CHK_TIME");
      fm.put("ACCK_ID", "A.ACCK_ID");
      fm.put("ACCK_NUM", "K.PRSNL_NUM");
      fm.put("ACCK_NAME", "L.FULL_NAME");
      fm.put("POST_TIME", "A.POST_TIME");
      fm.put("EFFECTIVE", "A.EFFECTIVE");
      fm.put("PROGRESS", "A.PROGRESS");
      fm.put("SUSPENDED", "A.SUSPENDED");
      fm.put("CANCELLED", "A.CANCELLED");
      fm.put("REMARKS", "A.REMARKS");

      NamedStatement s = new NamedStatement(TxUnit.getConnection());

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      String hierarchy = null;

      // The hierarchy join is added only when _a is given, because only then does the condition
      // refer to Z.
      String sql = billHeaderSql + (_a == null ? "" : " INNER JOIN "
                                    + "SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)");
      StringBuffer cond = new StringBuffer();

      if (_a == null) {
        cond.append("A.UNIT_ID = :UNIT_ID");
      }
      else {
        // Reads the owner's own HIERARCHY in hierarchy _a. The LIKE pattern bound later is that
        // value, then the owner id, then "|%". For example, a value "x|" with owner 7 gives
        // "x|7|%".
        s.prepare(
            "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL "
            + "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
        s.setString("UNIT_HIER_ID", _a);
        s.setBigDecimal("UNIT_ID", ownerId);
        ResultSet irs = s.executeQuery();
        if (irs.next()) {
          hierarchy = irs.getString("HIERARCHY");
        }
        irs.close();
        cond.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
      }

      // For restricted users, the clause becomes "AND (A.SHOP_ID IN (...) ...)". The opening
      // parenthesis is closed below, after any OR terms. For example, permitted shops 3 and 8 give
      // "A.SHOP_ID IN (3,8)".
      if (! ( (Boolean) allowAll.value).booleanValue()) {
        BigDecimal ids[] = (BigDecimal[]) shops.value;

        if (cond.length() > 0) {
          cond.append(" AND (");
        }
        cond.append("A.SHOP_ID IN (");
        for (int i = 0; i < ids.length; i++) {
          if (i > 0) {
            cond.append(",");
          }
          cond.append(ids[i]);
        }
        cond.append(")");
        // With a hierarchy, the permitted shops that are themselves an OWNER_ID in that hierarchy
        // add "OR Z.HIERARCHY LIKE" prefixes built from their own path and id. This way the shops
        // below a permitted shop also match.
        if (_a != null) {
          StringBuffer q = new StringBuffer();
          q.append(
              "SELECT A.UNIT_ID, A.HIERARCHY ");
          q.append("FROM SYS_UNIT_HIER_DTL A ");
          q.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
          for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
              q.append(",");
            }
            q.append(ids[i]);
          }
          q.append(")");
          q.append(" AND EXISTS (");
          q.append("SELECT 1 FROM SYS_UNIT_HIER_DTL B ");
          q.append(
              "WHERE A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)");
          s.prepare(q.toString());
          s.setString("UNIT_HIER_ID", _a);
          RecordSet hs = new RecordSet();
          RecordSetHelper.loadFromResultSet(s.executeQuery(), hs);
          for (int i = 0; i < hs.recordCount(); i++) {
            cond.append(" OR Z.HIERARCHY LIKE '"
                        + hs.getRecord(i).getField("HIERARCHY").getString()
                        + hs.getRecord(i).getField("UNIT_ID").getNumber()
                        + '|' + "%" + "'");
          }
        }
        cond.append(")");
      }

      // When the user has a starting date, only bills with DOC_DATE on or after it are kept. The
      // date is written as yyyyMMdd digits inside the $STRTODATE$ marker.
      VariantHolder date = new VariantHolder();
      if (! suph.getStartingDate(null, date, _e)) {
        throw new Exception(_e.value);
      }

      if (date.value != null) {
        if (cond.length() > 0) {
          cond.append(" AND ");
        }
        cond.append("(A.DOC_DATE >= $STRTODATE$('" +
                    new SimpleDateFormat("yyyyMMdd").format( (Date)
            date.value) + "'))");
      }

      // The parameters are bound only after composeSql has prepared the final statement. Which
      // names to bind depends on which condition branch was built above.
      ProvideHelper.composeSql(s, sql, cond.toString(), "", "", "SRP_NUM", _f, fm);
      if (_a == null) {
        s.setBigDecimal("UNIT_ID", ownerId);
      }
      else {
        s.setString("UNIT_HIER_ID", _a);
        s.setString("HIERARCHY", hierarchy + ownerId + '|' + "%");
      }
      RecordSetHelper.loadFromResultSet(s.executeQuery(), rs);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, _e);
      return false;
    }
    return true;
  }

  /**
   * Counts open SRP bills of one unit for a to-do entry. The unit is element 1 of _account. The
   * suffix of _todoKind picks the PROGRESS value. Bills that are cancelled or suspended are always
   * excluded, and a non-empty _cloudShops limits the count to those shops. The count goes to
   * _result and the marshalled filter tree to _condition. Any exception makes it return false,
   * with no message.
   */
  public boolean enquireTodo(Object _account, String _todoKind,
                             BigDecimal[] _cloudShops,
                             VariantHolder<Integer> _result, VariantHolder<String> _condition,
                             VariantHolder<String> _ext) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) _account) [1];
      NamedStatement st = new NamedStatement(TxUnit.getConnection());

      ConditionTree tree = new ConditionTree();
      // The root AND node gathers every leaf added below, so all of them must hold.
      tree.setRoot(new ConditionJointNode("AND"));

      // Matching by suffix lets any prefix work; for example "X_TO_CHECK" counts bills at CN,
      // which is the state that check accepts.
      if (_todoKind.endsWith("TO_CONFIRM")) {
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING,
            "=");
        leaf.setString("PG");
        tree.addChildLast(tree.getRoot(), leaf);
      }
      else if (_todoKind.endsWith("TO_CHECK")) {
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING,
            "=");
        leaf.setString("CN");
        tree.addChildLast(tree.getRoot(), leaf);
      }
      else if (_todoKind.endsWith("TO_POST")) {
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING,
            "=");
        leaf.setString("CK");
        tree.addChildLast(tree.getRoot(), leaf);
      }
      else {
          // Any other kind adds a PROGRESS leaf with operator "ISN" and no value.
          ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                  RecordFieldFormat.STRING, "ISN");
          tree.addChildLast(tree.getRoot(), leaf);
      }
      ConditionLeafNode leaf;
      leaf = new ConditionLeafNode("CANCELLED",
              RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      tree.addChildLast(tree.getRoot(), leaf);
      leaf = new ConditionLeafNode("SUSPENDED",
              RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      tree.addChildLast(tree.getRoot(), leaf);

      // A null or empty shop array adds no shop restriction. Otherwise an OR node holds one
      // SHOP_ID equality per shop, so matching any listed shop is enough.
      if (_cloudShops != null && _cloudShops.length > 0) {
        ConditionJointNode orNode = new ConditionJointNode(
            "OR");
        tree.addChildLast(tree.getRoot(), orNode);
        for (int i = 0; i < _cloudShops.length; i++) {
          leaf = new ConditionLeafNode("SHOP_ID",
                  RecordFieldFormat.NUMBER, "=");
          leaf.setNumber(_cloudShops[i]);
          tree.addChildLast(orNode, leaf);
        }
      }

      // The tree is passed to composeSql under the key "filter", next to the fixed condition
      // UNIT_ID = :UNIT_ID, which is bound after the statement has been composed.
      java.util.Map cm = new java.util.HashMap();
      cm.put("filter", tree);
      com.jalratro.econnect.db.ProvideHelper.composeSql(st,
          "SELECT COUNT(*) AS CNT FROM SRP", "UNIT_ID = :UNIT_ID", "",
          "", "", cm, null);
      st.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = st.executeQuery();
      // COUNT(*) returns one row, and the zero fallback keeps _result set even when no row comes
      // back.
      if (rs.next()) {
        _result.value = new Integer(rs.getInt("CNT"));
      }
      else {
        _result.value = new Integer(0);
      }
      st.close();
      // The marshalled tree gives the caller the same filter that produced the count.
      _condition.value = new String(tree.marshal());
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }
}
