/*
 * Maintains return-quota rows in the RTQ_QTA table for the vender taken from the session's
 * OWNER_ID, and passes quota movements on to PsRtqQuotaHome. Reads go through one shared joined
 * SELECT, and writes go through ResolveHelper with the inner adapter guarding each row. Every call
 * checks a SysUserPaHome permission first, except get, getStructure and the movement methods. The
 * movement methods (calculate, accumulate, consume, freeze, defreeze) first look up the vendee's
 * PSA_CTLR and delegate only when it is "R". Failures put a message in m, and write paths also
 * mark the transaction for rollback.
 */
package com.jalratro.crosslink.sales.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesRtqQuotaWaiter implements SalesRtqQuotaHome {
  /**
   * Row hook for flush: it keeps inserts, updates and deletes to PSA_CTLR "R" rows and keeps the
   * quantity columns that the server maintains out of client control.
   */
  private class SalesRtqQuotaAdapter extends ResolveAdapter {

    public SalesRtqQuotaAdapter() throws Exception {
    }

    @Override
    public boolean beforeInsert(Record record) throws DataException {
      // Any failure, including a missing bundle key, is rethrown as a DataException that carries
      // only the original message.
      try {
        if (!record.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(bundle.getString("MSG_RTQ_QTA_CAN_NOT_BE_SAVED"));
        }
        
        // A null adjustment defaults to zero, so new rows start with a number here rather than
        // null.
        if (record.getField("ADJ_QTA").isNull()) {
          record.getField("ADJ_QTA").setNumber(BigDecimal.ZERO);
        }
        record.getField("PSA_CTLR").setString("R");
        // These three quantities are forced to zero whatever the client sent, matching the
        // initValues and omitFields set up in flush.
        record.getField("RTQ_QTA").setNumber(BigDecimal.ZERO);
        record.getField("USED_QTY").setNumber(BigDecimal.ZERO);
        record.getField("FRZ_QTY").setNumber(BigDecimal.ZERO);
        return false;
      } catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }

    @Override
    public boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException {
      try {
        // Both images are checked: the stored row must already be "R", and the edit must not move
        // it to another PSA_CTLR value.
        if (!oldRecord.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(bundle.getString("MSG_RTQ_QTA_CAN_NOT_BE_UPDATED"));
        }
        if (!newRecord.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(bundle.getString("MSG_RTQ_QTA_CAN_NOT_BE_SELECTED"));
        }
        return false;
      } catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }

    @Override
    public boolean beforeDelete(Record record) {
      try {
        if (!record.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(bundle.getString("MSG_RTQ_QTA_CAN_NOT_BE_DELETED"));
        }
        // Only rows with no quota, no used quantity and no frozen quantity may be deleted. Because
        // intValue truncates, a fractional value such as 0.5 counts as 0 here and does not block
        // the delete.
        if (record.getField("RTQ_QTA").getNumber().intValue() > 0 || record.getField("USED_QTY").getNumber().intValue() > 0 || record.getField("FRZ_QTY").getNumber().intValue() > 0) {
          throw new DataException(bundle.getString("MSG_RTQ_QTA_CAN_NOT_BE_DELETED"));
        }
        return false;
      } catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }
  }

  public SalesRtqQuotaWaiter() {
  }

  @Override
  public boolean getStructure(VariantHolder<Object> r, VariantHolder<String> m) throws RemoteException {
    try {
      if (r.value == null) {
        r.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet)r.value;
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      if (rs != null) {
        // The false condition 1 = 2 returns an empty result, so only the column metadata reaches
        // rs.
        s.prepare(baseSelectSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(s.executeQuery(), rs);
      }
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      return false;
    }
  }

  @Override
  public boolean get(Object id, VariantHolder<Object> r, VariantHolder<String> m) throws RemoteException {
    try {
      BigDecimal vender_id = (BigDecimal)((Object[])id)[0];
      BigDecimal vendee_id = (BigDecimal)((Object[])id)[1];
      String psa_ctlr = (String)((Object[])id)[2];
      BigDecimal prod_cls_id = (BigDecimal)((Object[])id)[3];
      if (r != null && r.value == null) {
        r.value = new TransientRecordSet();
      }
      RecordSet rs = (r != null ? (RecordSet)r.value : null);
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      // baseSelectSql ends with a space, which is why WHERE can be appended directly here.
      s.prepare(baseSelectSql + "WHERE A.VENDEE_ID = :VENDEE_ID AND A.VENDER_ID = :VENDER_ID AND A.PSA_CTLR=:PSA_CTLR AND A.PROD_CLS_ID=:PROD_CLS_ID");
      s.setBigDecimal("VENDER_ID", vender_id);
      s.setBigDecimal("VENDEE_ID", vendee_id);
      s.setString("PSA_CTLR", psa_ctlr);
      s.setBigDecimal("PROD_CLS_ID", prod_cls_id);
      ResultSet rset = s.executeQuery();
      boolean b;
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        b = rs.recordCount() > 0;
      } else {
        // Without a record set, one next() call is enough to answer existence, and the result set
        // is then closed by hand.
        b = rset.next();
        rset.close();
      }
      s.close();
      // The not-found message names the RTQ_QTA caption and the vendee id only, even though the
      // lookup used all four key parts.
      if (!b) {
        m.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("RTQ_QTA"), vendee_id);
      }
      return b;
    } catch (Exception e) { throw new RemoteException(ExceptionFormat.format(e)); }
  }

  @Override
  public boolean list(Object p, VariantHolder<Object> r, VariantHolder<String> m) throws RemoteException {
    try {
      RecordSet rs = (RecordSet)r.value;
      // Maps the client-side field names to the qualified columns of baseSelectSql, so composeSql
      // can turn filters on names like VENDEE_NAME into conditions on B.UNIT_NAME.
      HashMap<String,String> l = new HashMap<>();
      l.put("VENDEE_ID", "A.VENDEE_ID");
      l.put("VENDEE_NAME", "B.UNIT_NAME");
      l.put("VENDEE_NUM", "C.UNIT_NUM");
      l.put("PSA_CTLR", "A.PSA_CTLR");
      l.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      l.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
      l.put("PROD_NAME", "D.PROD_NAME");
      l.put("RTQ_QTA", "A.RTQ_QTA");
      l.put("ADJ_QTA", "A.ADJ_QTA");
      l.put("USED_QTY", "A.USED_QTY");
      l.put("FRZ_QTY", "A.FRZ_QTY");
      l.put("EXPD_DATE", "A.EXPD_DATE");
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sup.validate(null, "SALES_RTQ_QUOTA_VIEW", Global.UNKNOWN_ID, m))
        throw new Exception(m.value);
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(
          s,
          baseSelectSql,
          "A.VENDER_ID = :VENDER_ID", "", "", "VENDEE_ID", p, l);
      // The binding comes after composeSql because the :VENDER_ID placeholder only exists in the
      // statement that composeSql builds. It limits the rows to the current owner.
      s.setBigDecimal("VENDER_ID",
                      (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(s.executeQuery(), rs);
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      return false;
    }
  }

  @Override
  public boolean flush(Object r, VariantHolder<Object> u, VariantHolder<String> m) throws RemoteException {
    try {
      int i;
      boolean added = false, modified = false, deleted = false;
      DeltaRecordSet rs = (DeltaRecordSet)r;
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      // record states: 1 = inserted, 2 = modified, 3 = deleted
      for (i = 0; i < rs.recordCount(); ++i) {
        if (rs.getState(i) == 1 && !added) {
          if (!sup.validate(null, "SALES_RTQ_QUOTA_ADD", Global.UNKNOWN_ID, m))
            throw new Exception(m.value);
          added = true;
        }
        if (rs.getState(i) == 2 && !modified) {
          if (!sup.validate(null, "SALES_RTQ_QUOTA_MODIFY", Global.UNKNOWN_ID, m))
            throw new Exception(m.value);
          modified = true;
        }
        if (rs.getState(i) == 3 && !deleted) {
          if (!sup.validate(null, "SALES_RTQ_QUOTA_DELETE", Global.UNKNOWN_ID, m))
            throw new Exception(m.value);
          deleted = true;
        }
        if (added && modified && deleted)
          break;
      }
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");
      ResolveHelper h = new ResolveHelper();
      h.db = TxUnit.getConnection();
      // A fresh adapter is used for each save, so the PSA_CTLR and quantity rules apply to every
      // row ResolveHelper writes.
      h.listener = new SalesRtqQuotaAdapter();
      h.table = "RTQ_QTA";
      h.option = 1;
      // The server-maintained quantities start at zero on insert and are listed in omitFields, so
      // client values for them are not written. This mirrors what beforeInsert forces.
      HashMap<String,Object> initValues = new HashMap<>();
      initValues.put("RTQ_QTA", BigDecimal.ZERO);
      initValues.put("USED_QTY", BigDecimal.ZERO);
      initValues.put("FRZ_QTY", BigDecimal.ZERO);
      h.initValues = initValues;
      h.omitFields = new String[] {
          "RTQ_QTA", "USED_QTY", "FRZ_QTY"
          };
      HashMap<String,Object> roKeyValues = new HashMap<>();
      // VENDER_ID is always supplied from the session owner, so a client cannot save rows under
      // another vender.
      roKeyValues.put("VENDER_ID", owner_id);
      h.foreignKeyValues = roKeyValues;
      h.save(rs);
      DeltaRecordSet delta = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(rs, delta);
      u.value = delta;
      SysAuditHome au = WaiterFactory.getWaiter(SysAuditHome.class);
      // Only deletions are audited, one entry per deleted row, with the owner code, the vendee
      // number and the product class code read from that row's new-record image.
      for (i = 0; i < rs.recordCount(); ++i) {
        if (rs.getState(i) == 3) {
          String VENDEE_NUM = rs.getNewRecord(i).getField("VENDEE_NUM").getString();
          au.audit(
              null, "SALES_RTQ_QUOTA_DELETE",
              new Object[] {
                  WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                  VENDEE_NUM,
                  rs.getNewRecord(i).getField("PROD_CLS_CODE").getString()
              });
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      // The rollback is marked after the message is formatted, so rows saved before the failure
      // are not committed.
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean calculate(BigDecimal unit_id, HashMap<String,Object> p, VariantHolder<String> m) throws RemoteException {
    try {
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sup.validate(null, "SALES_RTQ_QUOTA_CALCULATE", Global.UNKNOWN_ID, m))
        throw new Exception(m.value);
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      s.prepare("SELECT PSA_CTLR FROM VENDEE " + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");
      s.setBigDecimal("VENDEE_ID", unit_id);
      s.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rset = s.executeQuery();
      String psa_ctlr = "";
      // With no VENDEE row, or with a PSA_CTLR other than "R", the calculation is skipped but the
      // broadcast and audit below still run and the method returns true.
      if (rset.next()) {
        psa_ctlr = rset.getString("PSA_CTLR");
        if (psa_ctlr.equals("R")) {
          // The same statement object is re-prepared here for the second query, so rset from the
          // first query is not read after this point.
          s.prepare("SELECT RTN_CTRL FROM PSA " + " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR");
          s.setBigDecimal("VENDEE_ID", unit_id);
          s.setBigDecimal("VENDER_ID", owner_id);
          s.setString("PSA_CTLR", psa_ctlr);
          ResultSet rset2 = s.executeQuery();
          if (rset2.next()) {
            String rtn_ctrl = rset2.getString("RTN_CTRL");
            // A PSA row with any other return control stops the whole call with a rollback. A
            // missing PSA row silently skips the calculation instead.
            if (!rtn_ctrl.equals("Q"))
              throw new IllogicException(bundle.getString("MSG_RTN_MUST_BE_UNDER_QTY_CTRL"));
            PsRtqQuotaHome pp = WaiterFactory.
                getWaiter(PsRtqQuotaHome.class);
            if (!pp.calculate(owner_id, unit_id, psa_ctlr, p, m))
              throw new IllogicException(m.value);
          }
        }
      }
      s.close();
      SysMessageHome  sth = WaiterFactory.getWaiter(SysMessageHome.class);
      // The broadcast carries the vendee id as a parameter and a key string such as
      // "UNIT_ID=5;VENDEE_ID=9" for owner 5 and vendee 9.
      sth.broadcast("SALES_RTQ_QUOTA_CALCULATED", owner_id, Global.UNKNOWN_ID,
                    new Object[]{unit_id}, "UNIT_ID=" + owner_id + ";" + "VENDEE_ID=" + unit_id);
      // The audit records the owner code and the vendee's number as the session owner knows it,
      // looked up through SysUnitOwnerHome.
      String Number = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(unit_id,owner_id);
       Object[] a = new Object[]{
            WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
            Number};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "SALES_RTQ_QUOTA_CALCULATE",a);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      TxUnit.setRollback();
      return false;
    }
  }
  
  @Override
  public boolean accumulate(BigDecimal vendee_id,
                            RecordSet rs,
                            VariantHolder<String> m) {
    try {
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      s.prepare("SELECT PSA_CTLR FROM VENDEE " + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");
      s.setBigDecimal("VENDEE_ID", vendee_id);
      s.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rset = s.executeQuery();
      String psa_ctlr = "";
      if (rset.next()) {
        psa_ctlr = rset.getString("PSA_CTLR");
        if (psa_ctlr.equals("R")) {
          boolean flag = WaiterFactory.getWaiter(PsRtqQuotaHome.class).accumulate(owner_id, vendee_id, psa_ctlr, rs, m);
          // A false result from the partner call becomes an exception, so its message reaches m
          // through the catch and the transaction is marked for rollback.
          if (!flag)
            throw new IllogicException(m.value);
        }
      }
      rset.close();
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean consume(BigDecimal vendee_id, RecordSet rs, VariantHolder<String> m) {
    try {
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      s.prepare("SELECT PSA_CTLR FROM VENDEE " + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");
      s.setBigDecimal("VENDEE_ID", vendee_id);
      s.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rset = s.executeQuery();
      String psa_ctlr = "";
      if (rset.next()) {
        psa_ctlr = rset.getString("PSA_CTLR");
        if (psa_ctlr.equals("R")) {
          boolean flag = WaiterFactory.getWaiter(PsRtqQuotaHome.class).consume(owner_id, vendee_id, psa_ctlr, rs, m);
          if (!flag)
            throw new IllogicException(m.value);
        }
      }
      rset.close();
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean freeze(BigDecimal vendee_id, String prod_cls_code, BigDecimal expd_date,
                        String ctlr_unit, RecordSet rs, VariantHolder<String> m) {
    try {
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      s.prepare("SELECT PSA_CTLR FROM VENDEE " + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");
      s.setBigDecimal("VENDEE_ID", vendee_id);
      s.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rset = s.executeQuery();
      String psa_ctlr = "";
      if (rset.next()) {
        psa_ctlr = rset.getString("PSA_CTLR");
        if (psa_ctlr.equals("R")) {
          boolean flag = WaiterFactory.getWaiter(PsRtqQuotaHome.class).freeze(owner_id,
              vendee_id, psa_ctlr, prod_cls_code, expd_date, ctlr_unit, rs, m);
          if (!flag)
            throw new IllogicException(m.value);
        }
      }
      rset.close();
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean defreeze(BigDecimal vendee_id, String prod_cls_code, BigDecimal expd_date,
                          String ctlr_unit, VariantHolder<String> m) {
    try {
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      s.prepare("SELECT PSA_CTLR FROM VENDEE " + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");
      s.setBigDecimal("VENDEE_ID", vendee_id);
      s.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rset = s.executeQuery();
      String psa_ctlr = "";
      if (rset.next()) {
        psa_ctlr = rset.getString("PSA_CTLR");
        if (psa_ctlr.equals("R")) {
          boolean flag = WaiterFactory.getWaiter(PsRtqQuotaHome.class).defreeze(owner_id,
              vendee_id, psa_ctlr, prod_cls_code, expd_date, ctlr_unit, m);
          if (!flag)
            throw new IllogicException(m.value);
        }
      }
      rset.close();
      s.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, m);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Messages come from the Res bundle in this class's package, which is loaded once when the class
   * initialises.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      SalesRtqQuotaWaiter.class.getPackage().getName() + ".Res");
  /**
   * The inner joins mean that a quota row appears only when its vendee exists in SYS_UNIT, is
   * owned by the same vender in SYS_UNIT_OWNER, and has a PROD_CLS row. The trailing space lets
   * callers append WHERE clauses directly.
   */
  private final static String baseSelectSql =
      "SELECT  A.VENDEE_ID, B.UNIT_NAME AS VENDEE_NAME, C.UNIT_NUM AS VENDEE_NUM,  A.PSA_CTLR,  A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, A.RTQ_QTA, A.ADJ_QTA, A.USED_QTY, A.FRZ_QTY, A.EXPD_DATE  FROM (((RTQ_QTA A INNER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID))  INNER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID))  INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) ";
}
