/*
 * Serves the returnable-goods quota rows in RTV_QTA that belong to the vender held in the
 * session's OWNER_ID topic. It reads the structure, fetches or lists rows, and saves client deltas
 * through ResolveHelper, where the inner adapter checks every row. It also passes quota movements
 * (calculate, accumulate, consume, freeze, defreeze) on to PsRtvQuotaHome. Each movement first
 * reads the vendee's PSA_CTLR from VENDEE and delegates only when that value is "R"; for any other
 * value, or when no VENDEE row exists, it returns true without doing anything. Except for get,
 * every method returns false with a formatted message on failure, and the write methods also mark
 * the transaction for rollback.
 */
package com.jalratro.crosslink.sales.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtvQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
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
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesRtvQuotaWaiter implements SalesRtvQuotaHome {

  /**
   * Messages come from the bundle named after this package plus ".Res"; the inner adapter reads
   * them through the outer class.
   */
  private static final ResourceBundle resources = ResourceBundle
      .getBundle(SalesRtvQuotaWaiter.class.getPackage().getName() + ".Res");

  /**
   * Joins each quota row to SYS_UNIT for the vendee name and to SYS_UNIT_OWNER for the vendee
   * number, matching on both vendee and vender. A quota row with no matching owner entry therefore
   * never appears. There is no WHERE clause, so every caller appends its own condition; the
   * trailing space keeps get's appended "WHERE" separate.
   */
  private static final String baseSelectSql = "SELECT "
      + " A.VENDEE_ID, B.UNIT_NAME AS VENDEE_NAME, C.UNIT_NUM AS VENDEE_NUM, "
      + " A.PSA_CTLR, "
      + " A.RTV_QTA, A.ADJ_QTA, A.USED_VAL, A.FRZ_VAL "
      + " FROM (("
      + "RTV_QTA A INNER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) "
      + " INNER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)) ";

  public boolean getStructure(VariantHolder<Object> recordSetStruct, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      // Instantiate the RecordSetStruct if necessary
      if (recordSetStruct.value == null)
        recordSetStruct.value = new TransientRecordSet();
      RecordSet rt = (RecordSet) recordSetStruct.value;
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());
      String sql = null;
      if (rt != null) {
        // The condition 1 = 2 matches no rows, so loading the result fills only the column layout
        // into the record set.
        sql = baseSelectSql + " WHERE 1 = 2";
        stmt.prepare(sql);
        ResultSet rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, rt);
      }
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  @Override
  public boolean get(Object identify, VariantHolder<Object> recordSet, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      // Get primary key
      BigDecimal vdi = (BigDecimal) ((Object[]) identify)[0];
      BigDecimal id = (BigDecimal) ((Object[]) identify)[1];
      String psaCtlr = (String) ((Object[]) identify)[2];
      // Instantiate the RecordSet if necessary
      if ((recordSet != null) && (recordSet.value == null)) {
        recordSet.value = new TransientRecordSet();
      }
      boolean found = false;
      // A null holder means the caller only wants an existence check. In that case the cursor is
      // stepped once instead of being loaded into a record set.
      RecordSet rs = (recordSet != null) ? (RecordSet) recordSet.value : null;
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());
      stmt.prepare(baseSelectSql
          + "WHERE A.VENDEE_ID = :VENDEE_ID AND A.VENDER_ID = :VENDER_ID AND A.PSA_CTLR=:PSA_CTLR ");
      stmt.setBigDecimal("VENDER_ID", vdi);
      stmt.setBigDecimal("VENDEE_ID", id);
      stmt.setString("PSA_CTLR", psaCtlr);
      ResultSet rst = stmt.executeQuery();
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rst, rs);
        found = rs.recordCount() > 0;
      } else {
        found = rst.next();
        rst.close();
      }
      stmt.close();
      if (!found) {

        // The not-found message names the quota caption and the vendee id, for example vendee 42
        // when indices {7, 42, "R"} match no row.
        messageHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("RTV_QTA"), id);
      }
      return found;

    } catch (Exception e) {
      // Unlike the other methods, get reports failures by throwing RemoteException instead of
      // returning false.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public boolean list(Object criteria, VariantHolder<Object> recordSet, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      // recordSet.value must already hold a RecordSet; unlike get, list does not create one.
      RecordSet rs = (RecordSet) recordSet.value;
      // Maps the field names the client filters on to the qualified SQL columns behind the aliases
      // in baseSelectSql.
      HashMap<String, String> filterFieldNames = new java.util.HashMap<String, String>();
      filterFieldNames.put("VENDEE_ID", "A.VENDEE_ID");
      filterFieldNames.put("VENDEE_NAME", "B.UNIT_NAME");
      filterFieldNames.put("VENDEE_NUM", "C.UNIT_NUM");
      filterFieldNames.put("PSA_CTLR", "A.PSA_CTLR");
      filterFieldNames.put("RTV_QTA", "A.RTV_QTA");
      filterFieldNames.put("ADJ_QTA", "A.ADJ_QTA");
      filterFieldNames.put("USED_VAL", "A.USED_VAL");
      filterFieldNames.put("FRZ_VAL", "A.FRZ_VAL");
      SysUserPaHome user = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // Lacking the view permission turns the validation message into an exception, which the
      // catch below copies into messageHolder.
      if (!user.validate(null, "SALES_RTV_QUOTA_VIEW",
          com.jalratro.crosslink.types.Global.UNKNOWN_ID, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      com.jalratro.econnect.db.NamedStatement stmt = new com.jalratro.econnect.db.NamedStatement(
          com.jalratro.econnect.plant.TxUnit.getConnection());
      // The fixed condition limits results to the session's vender. Its placeholder is bound only
      // after composing, because the named parameter exists only once composeSql has built the
      // statement.
      com.jalratro.econnect.db.ProvideHelper.composeSql(stmt, baseSelectSql,
          "A.VENDER_ID = :VENDER_ID", "", "", "VENDEE_ID", criteria, filterFieldNames);
      BigDecimal vdi = (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID");
      stmt.setBigDecimal("VENDER_ID", vdi);
      ResultSet rst = stmt.executeQuery();
      com.jalratro.econnect.dataformat.RecordSetHelper.loadFromResultSet(rst, rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  @Override
  public boolean flush(Object recordSet, VariantHolder<Object> recordSetStruct, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      boolean add = false;
      boolean edit = false;
      boolean delete = false;
      DeltaRecordSet rs = (DeltaRecordSet) recordSet;
      SysUserPaHome user = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // Validate each kind of change once: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < rs.recordCount(); i++) {
        if (rs.getState(i) == 1
            && !add) {
          if (!user.validate(null, "SALES_RTV_QUOTA_ADD",
              com.jalratro.crosslink.types.Global.UNKNOWN_ID, messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          add = true;
        }
        if (rs.getState(i) == 2
            && !edit) {
          if (!user.validate(null, "SALES_RTV_QUOTA_MODIFY",
              com.jalratro.crosslink.types.Global.UNKNOWN_ID, messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          edit = true;
        }
        if (rs.getState(i) == 3
            && !delete) {
          if (!user.validate(null, "SALES_RTV_QUOTA_DELETE",
              com.jalratro.crosslink.types.Global.UNKNOWN_ID, messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          delete = true;
        }
        // Once all three permissions are confirmed, the remaining rows cannot add any checks.
        if (add && edit && delete) {
          break;
        }
      }
      // The vender id always comes from the session, never from the client rows. It is supplied
      // below as the foreign-key value for VENDER_ID.
      BigDecimal vdi = (BigDecimal) WaiterFactory
          .getSession().getContext().getTopic("OWNER_ID");
      com.jalratro.econnect.db.ResolveHelper helper = new com.jalratro.econnect.db.ResolveHelper();
      helper.db = com.jalratro.econnect.plant.TxUnit.getConnection();
      helper.listener = new SalesRtvQuotaAdapter();
      helper.table = "RTV_QTA";
      helper.option = 1;
      HashMap<String, Object> initValues = new java.util.HashMap<String, Object>();
      // New rows start with zero for the three computed quota columns. The same three columns are
      // named in omitFields, and beforeInsert zeroes them again.
      initValues.put("RTV_QTA", BigDecimal.ZERO);
      initValues.put("USED_VAL", BigDecimal.ZERO);
      initValues.put("FRZ_VAL", BigDecimal.ZERO);
      helper.initValues = initValues;
      helper.omitFields = new String[] {"RTV_QTA", "USED_VAL", "FRZ_VAL"};
      HashMap<String, Object> foreignKeys = new java.util.HashMap<String, Object>();
      foreignKeys.put("VENDER_ID", vdi);
      helper.foreignKeyValues = foreignKeys;
      helper.save(rs);
      // The saved state is copied into a new delta and handed back through recordSetStruct, so the
      // caller sees values the adapter changed.
      DeltaRecordSet drs = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(rs, drs);
      recordSetStruct.value = drs;
      SysCodeHome codeHome = WaiterFactory.getWaiter(SysCodeHome.class);
      SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      // Deletions are audited only after helper.save has returned. Each audit entry uses the old
      // record, because a deleted row carries only its old values.
      for (int i = 0; i < rs.recordCount(); i++) {
        if (rs.getState(i) == 3) {
          String vendeeNum = rs.getOldRecord(i).getField("VENDEE_NUM").getString();
          // The PSA_CTLR code is turned into its PS_ROLE description for the audit text, so "R" is
          // recorded by its description and not as the raw code.
          String psaCtlr = codeHome.getCodeDescription("PS_ROLE", rs.getOldRecord(i).getField("PSA_CTLR").getString());
          Object[] args = new Object[] {
              WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
              vendeeNum,
              psaCtlr};
          auditHome.audit(null, "SALES_RTV_QUOTA_DELETE", args);
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      // Any failure, including a failed permission check, marks the transaction for rollback, so
      // no part of a partly saved delta is kept.
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean calculate(BigDecimal vendeeId, java.util.HashMap<String, Object> params, VariantHolder<String> messageHolder)
      throws RemoteException {

    try {
      SysUserPaHome user = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!user.validate(null, "SALES_RTV_QUOTA_CALCULATE", Global.UNKNOWN_ID, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());

      // Check control method of PSA
      String psaCtlr = "";
      BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      stmt.prepare("SELECT PSA_CTLR FROM VENDEE "
          + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");

      stmt.setBigDecimal("VENDEE_ID", vendeeId);
      stmt.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        psaCtlr = rs.getString("PSA_CTLR");
        // Only vendees under control "R" have a returnable quota to calculate; for any other
        // value, calculate skips straight to the broadcast.
        if (psaCtlr.equals("R")) {
          // The same statement is prepared again for the PSA lookup, which uses the session owner
          // as VENDER_ID.
          stmt.prepare("SELECT RTN_CTRL FROM PSA "
              + " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR");
          stmt.setBigDecimal("VENDEE_ID", vendeeId);
          stmt.setBigDecimal("VENDER_ID", owner_id);
          stmt.setString("PSA_CTLR", psaCtlr);
          ResultSet rs2 = stmt.executeQuery();
          // Without a matching PSA row nothing is calculated, and the method still succeeds.
          if (rs2.next()) {
            String rtnCtrl = rs2.getString("RTN_CTRL");
            // Calculation requires the PSA's RTN_CTRL to be "V"; any other value fails with a
            // message from the bundle.
            if (!rtnCtrl.equals("V")) {
              throw new IllogicException(resources.getString("MSG_RTN_MUST_BE_UNDER_VAL_CTRL"));
            }
            PsRtvQuotaHome psRtvQuotaHome = WaiterFactory.getWaiter(PsRtvQuotaHome.class);
            if (!psRtvQuotaHome.calculate(owner_id, vendeeId, psaCtlr, params, messageHolder)) {
              throw new IllogicException(messageHolder.value);
            }
          }
        }
      }
      stmt.close();
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
      // The notice carries the vendee id as its argument and a key string such as
      // "UNIT_ID=5;VENDEE_ID=42".
      sysMessageHome.broadcast("SALES_RTV_QUOTA_CALCULATED", owner_id,
          Global.UNKNOWN_ID, new Object[] {vendeeId},
          "UNIT_ID=" + owner_id + ";VENDEE_ID=" + vendeeId);
      SysUnitOwnerHome unitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
      String vendeeNum = unitOwnerHome.getNumber(vendeeId, owner_id);
      SysCodeHome codeHome = WaiterFactory.getWaiter(SysCodeHome.class);
      // psaCtlr is overwritten with its description here, so it must not be used as a code after
      // this point.
      psaCtlr = codeHome.getCodeDescription("PS_ROLE", psaCtlr);
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          vendeeNum,
          psaCtlr};
      SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SALES_RTV_QUOTA_CALCULATE", args);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean accumulate(BigDecimal vendeeId, BigDecimal rtv, VariantHolder<String> messageHolder) {
    try {
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());

      // Check control method of PSA
      String psaCtlr = "";
      BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      stmt.prepare("SELECT PSA_CTLR FROM VENDEE "
          + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");

      stmt.setBigDecimal("VENDEE_ID", vendeeId);
      stmt.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        psaCtlr = rs.getString("PSA_CTLR");
        // For vendees not under control "R", the accumulation is a no-op that still returns true.
        if (psaCtlr.equals("R")) {
          PsRtvQuotaHome psRtvQuotaHome = WaiterFactory.getWaiter(PsRtvQuotaHome.class);
          if (!psRtvQuotaHome.accumulate(owner_id, vendeeId, psaCtlr, rtv, messageHolder)) {
            // A false result from PsRtvQuotaHome becomes an exception, so its message is kept and
            // the transaction is marked for rollback.
            throw new IllogicException(messageHolder.value);
          }
        }
      }
      rs.close();
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean consume(BigDecimal vendeeId, BigDecimal val, VariantHolder<String> messageHolder) {
    try {
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());

      // Check control method of PSA
      String psaCtlr = "";
      BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      stmt.prepare("SELECT PSA_CTLR FROM VENDEE "
          + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");

      stmt.setBigDecimal("VENDEE_ID", vendeeId);
      stmt.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        psaCtlr = rs.getString("PSA_CTLR");
        // As in accumulate, consumption applies only under control "R"; otherwise it is skipped
        // and still reports success.
        if (psaCtlr.equals("R")) {
          PsRtvQuotaHome psRtvQuotaHome = WaiterFactory.getWaiter(PsRtvQuotaHome.class);
          if (!psRtvQuotaHome.consume(owner_id, vendeeId, psaCtlr, val, messageHolder)) {
            throw new IllogicException(messageHolder.value);
          }
        }
      }
      rs.close();
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean freeze(BigDecimal vendeeId, String frzDocType, BigDecimal frzDocId,
      String docNum, BigDecimal frzVal, VariantHolder<String> messageHolder) {
    try {
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());

      // Check control method of PSA
      String psaCtlr = "";
      BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      stmt.prepare("SELECT PSA_CTLR FROM VENDEE "
          + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");

      stmt.setBigDecimal("VENDEE_ID", vendeeId);
      stmt.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        psaCtlr = rs.getString("PSA_CTLR");
        if (psaCtlr.equals("R")) {
          PsRtvQuotaHome psRtvQuotaHome = WaiterFactory.getWaiter(PsRtvQuotaHome.class);
          // The freeze is recorded only for control "R"; for other vendees nothing is frozen and
          // true is returned.
          if (!psRtvQuotaHome.freeze(
              owner_id, vendeeId, psaCtlr, frzDocType, frzDocId, docNum, frzVal, messageHolder)) {
            throw new IllogicException(messageHolder.value);
          }
        }
      }
      rs.close();
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean defreeze(BigDecimal vendeeId, String frzDocType, BigDecimal frzDocId,
      String docNum, VariantHolder<String> messageHolder) {
    try {
      NamedStatement stmt = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());

      // Check control method of PSA
      String psaCtlr = "";
      BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      stmt.prepare("SELECT PSA_CTLR FROM VENDEE "
          + " WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID");

      stmt.setBigDecimal("VENDEE_ID", vendeeId);
      stmt.setBigDecimal("OWNER_ID", owner_id);
      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        psaCtlr = rs.getString("PSA_CTLR");
        if (psaCtlr.equals("R")) {
          PsRtvQuotaHome psRtvQuotaHome = WaiterFactory.getWaiter(PsRtvQuotaHome.class);
          // As with freeze, defreeze reaches PsRtvQuotaHome only under control "R".
          if (!psRtvQuotaHome.defreeze(
              owner_id, vendeeId, psaCtlr, frzDocType, frzDocId, docNum, messageHolder)) {
            throw new IllogicException(messageHolder.value);
          }
        }
      }
      rs.close();
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Row hooks that ResolveHelper calls during flush. Each hook rejects a row by throwing
   * DataException and otherwise returns false after its checks.
   */
  private class SalesRtvQuotaAdapter extends com.jalratro.econnect.db.ResolveAdapter {

    public SalesRtvQuotaAdapter() throws Exception {
    }

    public boolean beforeInsert(Record record) throws DataException {
      try {
        // Only rows under control "R" may be inserted, and the field's text form is what gets
        // compared.
        if (! record.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(SalesRtvQuotaWaiter.resources
              .getString("MSG_RTV_QTA_CAN_NOT_BE_SAVED"));
        }
        // A missing adjustment defaults to zero, so an insert without ADJ_QTA still stores a
        // number.
        if (record.getField("ADJ_QTA").isNull()) {
          record.getField("ADJ_QTA").setNumber(BigDecimal.ZERO);
        }
        record.getField("PSA_CTLR").setString("R");
        // Whatever the client sent, a new quota starts with nothing calculated, used or frozen.
        record.getField("RTV_QTA").setNumber(BigDecimal.ZERO);
        record.getField("USED_VAL").setNumber(BigDecimal.ZERO);
        record.getField("FRZ_VAL").setNumber(BigDecimal.ZERO);
        return false;
      } catch (Exception e) {
        // Every failure, including one raised while reading a field, is rewrapped as a
        // DataException that keeps only the message.
        throw new DataException(e.getMessage());
      }
    }

    public boolean beforeUpdate(Record record, Record oldRecord) throws DataException {
      try {
        // Check if vendee status allow to
        // change it
        if (! oldRecord.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(SalesRtvQuotaWaiter.resources
              .getString("MSG_RTV_QTA_CAN_NOT_BE_UPDATED"));
        }
        // The new value must also be "R", so an update can never move a row off returnable
        // control.
        if (! record.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(SalesRtvQuotaWaiter.resources
              .getString("MSG_RTV_QTA_CAN_NOT_BE_SELECTED"));
        }
        return false;
      } catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }

    public boolean beforeDelete(Record oldRecord) {
      try {
        // Make sure this is for returnable goods only
        if (! oldRecord.getField("PSA_CTLR").toString().equals("R")) {
          throw new DataException(SalesRtvQuotaWaiter.resources
              .getString("MSG_RTV_QTA_CAN_NOT_BE_DELETED"));
        }

        // Make sure none of the quota is currently in use
        if (oldRecord.getField("RTV_QTA").getNumber().doubleValue() > 0
            || oldRecord.getField("USED_VAL").getNumber().doubleValue() > 0
            || oldRecord.getField("FRZ_VAL").getNumber().doubleValue() > 0) {
          throw new DataException(
              SalesRtvQuotaWaiter.resources.getString("MSG_RTV_QTA_CAN_NOT_BE_DELETED"));
        }
        return false;
      } catch (Exception e) {
        // Rewraps the failure with its message, just as the insert and update hooks do.
        throw new DataException(e.getMessage());
      }
    }
  }
  
}
