/*
 * Maintains the account book (AB_PF row) of the company whose id is in the session's OWNER_ID
 * topic. It reads the book, saves its settings together with the COST_DMODE and COST_RMODE rows,
 * and moves AB_STATUS between states. Status changes are guarded UPDATEs that name the expected
 * current status and require exactly one affected row, so an out-of-order call fails rather than
 * overwriting. Failures are formatted into message and reported as false, and most writing
 * operations also mark the transaction unit for rollback. After a change, most operations re-read
 * the book through refresh when a result holder is given.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostAdjustmentBillHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.document.homeintf.FiscalWarehouseHome;
import com.jalratro.crosslink.finance.initialization.homeintf.CashAccountInitializeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.CurrentAccountInitializeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.GeneralLedgerInitializeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.LedgerCheckHome;
import com.jalratro.crosslink.finance.initialization.homeintf.StockCostInitializeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.StockLedgerInitializeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.SubLedgerInitializeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state. Each call works from the session context topics (OWNER_ID, USER_ID,
 * USER_NUMBER, USER_NAME, OWNER_CODE) and from the database through the transaction unit's
 * connection, so every operation applies to the session's owner company.
 */
public class AccountBookReadmeWaiter implements AccountBookReadmeHome {
  /**
   * Loaded once per class from the Res bundle in this class's package. It supplies the
   * module-specific error texts, while generic texts such as MSG_UNKNOWN_OBJECT come from
   * DataModel sentences and captions.
   */
  private static final ResourceBundle messageBundle = ResourceBundle
      .getBundle(AccountBookReadmeWaiter.class.getPackage().getName()
          + ".Res");

  /**
   * Checks the view permission, then delegates to AccountBookHome.get with the session's OWNER_ID,
   * so the book returned is always the current owner's. Its return value is get's. Other methods
   * call it through WaiterFactory as their last step, so its permission check also decides their
   * result.
   */
  public boolean refresh(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_VIEW", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      return WaiterFactory
          .getWaiter(AccountBookHome.class).get(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "OWNER_ID"), result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
    }
    return false;
  }

  /**
   * toStore must be an array of at least three DeltaRecordSets, in the order AB_PF, COST_DMODE,
   * COST_RMODE; any other shape raises an exception that is caught and reported. A first save
   * validates the initial fiscal year and period and seeds the status and current period. Every
   * save then checks fiscal independence and the cost group rules, stamps the operator fields and
   * writes all three sets in one transaction.
   */
  public boolean store(Object toStore, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_CREATE", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      DeltaRecordSet abPf = ((DeltaRecordSet[]) toStore)[0];
      DeltaRecordSet costDMode = ((DeltaRecordSet[]) toStore)[1];
      DeltaRecordSet costRMode = ((DeltaRecordSet[]) toStore)[2];
      // One NamedStatement serves every query and update below; each step re-prepares it and
      // rebinds every named parameter it uses.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // 判断受控财年期间是否存在
      if (abPf.getOldRecord(0).getField("AB_STATUS").isNull()) {
        // 以下是新建
        BigDecimal iFYear = abPf.getNewRecord(0).getField("INIT_FSCL_YEAR")
            .getNumber();
        BigDecimal iFPerd = abPf.getNewRecord(0).getField("INIT_FSCL_PERD")
            .getNumber();
        // The year is checked on its own before the year and period pair, so a missing year and a
        // missing period in an existing year give different messages. Each message names the
        // caption and the value at fault. Both lookups use Global.GLOBAL_ID as UNIT_ID, not the
        // company id.
        stmt.prepare("SELECT FSCL_YEAR FROM FSCL_PERD "
            + "WHERE FSCL_YEAR = :FSCL_YEAR AND UNIT_ID = :UNIT_ID");
        stmt.setBigDecimal("FSCL_YEAR", iFYear);
        stmt.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
        if (!stmt.executeQuery().next()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
              .getCaption("AB_PF.INIT_FSCL_YEAR"), iFYear));
        }
        // For example, if the year exists but period 13 has no FSCL_PERD row, this query finds
        // nothing and the error names INIT_FSCL_PERD and 13.
        stmt.prepare("SELECT FSCL_YEAR FROM FSCL_PERD "
            + "WHERE FSCL_YEAR = :FSCL_YEAR AND FSCL_PERD = :FSCL_PERD AND UNIT_ID = :UNIT_ID");
        stmt.setBigDecimal("FSCL_YEAR", iFYear);
        stmt.setBigDecimal("FSCL_PERD", iFPerd);
        stmt.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
        if (!stmt.executeQuery().next()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
              .getCaption("AB_PF.INIT_FSCL_PERD"), iFPerd));
        }
        // A new book starts with AB_STATUS 'O', and its CUR_FSCL_YEAR and CUR_FSCL_PERD are copied
        // from the initial values just validated.
        abPf.getNewRecord(0).getField("AB_STATUS").setString("O");
        abPf.getNewRecord(0).getField("CUR_FSCL_YEAR").setNumber(
            abPf.getNewRecord(0).getField("INIT_FSCL_YEAR").getNumber());
        abPf.getNewRecord(0).getField("CUR_FSCL_PERD").setNumber(
            abPf.getNewRecord(0).getField("INIT_FSCL_PERD").getNumber());
        // a new account book is saved as an insert
        if (abPf.getState(0) == 2)
          abPf.setState(0, 1);
      }
      SysInformationHome sysInformationHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      // The owner id keys the company check and the AB_PF foreign key below.
      BigDecimal iOwnerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      // The fiscal unit is read from the submitted record, not from the session. It keys the
      // warehouse and cost group checks below, so those can refer to a different id than the
      // owner.
      BigDecimal iUnitId = abPf.getNewRecord(0).getField("FSCL_UNIT_ID")
          .getNumber();
      BigDecimal opId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID");
      String opNum = (String) WaiterFactory.getSession().getContext().getTopic(
          "USER_NUMBER");
      String opName = (String) WaiterFactory.getSession().getContext()
          .getTopic("USER_NAME");
      // The clock comes from SysInformationHome.now(), converted to a Timestamp. The same value is
      // written to OP_TIME below.
      Timestamp opTime = new Timestamp(sysInformationHome.now().getTime());
      CompanyHome companyHome = WaiterFactory
          .getWaiter(CompanyHome.class);
      // fiscally independent
      VariantHolder fsUnit = new VariantHolder();
      fsUnit.value = new TransientRecordSet();
      // companyHome.get fills the TransientRecordSet with the owner company; a false return aborts
      // with the message it set.
      if (!companyHome.get(iOwnerId, fsUnit, message)) {
        throw new Exception(message.value);
      }
      // The company counts as fiscally independent only when its FSCL_UNIT_ID equals its own id.
      // For example, owner 7 with FSCL_UNIT_ID 7 passes, while FSCL_UNIT_ID 3 throws
      // MSG_COMPANY_IS_NOT_FISCALLY_INDENPENDENT.
      if (!((RecordSet) fsUnit.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber()
          .equals(iOwnerId)) {
        throw new Exception(messageBundle
            .getString("MSG_COMPANY_IS_NOT_FISCALLY_INDENPENDENT"));
      }
      // validate non-default cost group
      if (abPf.getNewRecord(0).getField("MULTI_COST_GRP").getString().equals("F")) {
        // With MULTI_COST_GRP 'F', a warehouse whose WAREH_ID equals the fiscal unit id and whose
        // status is not 'D' must already use the GLOBAL_ID cost group. If no such warehouse
        // exists, the check passes.
        stmt
            .prepare("SELECT WAREH_ID, COST_GRP_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID AND WAREH_STATUS <> :WAREH_STATUS");
        stmt.setBigDecimal("WAREH_ID", iUnitId);
        stmt.setString("WAREH_STATUS", "D");
        ResultSet wrs = stmt.executeQuery();
        // wrs.next() is evaluated first, so COST_GRP_ID is read only when a row exists.
        if (wrs.next() && !wrs.getBigDecimal("COST_GRP_ID").equals(Global.GLOBAL_ID))
          throw new Exception(messageBundle
              .getString("MSG_NON_DEFAULT_COST_GROUP_IS_STILL_ACTIVE"));
      }
      // add default cost group
      stmt
          .prepare("SELECT UNIT_ID FROM COST_GRP WHERE UNIT_ID = :UNIT_ID AND COST_GRP_ID = :COST_GRP_ID");
      // The GLOBAL_ID cost group for the fiscal unit is created on demand. This runs on every save
      // but inserts at most once per unit, naming the group with the DEFAULT caption.
      stmt.setBigDecimal("UNIT_ID", iUnitId);
      stmt.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
      if (!stmt.executeQuery().next()) {
        stmt
            .prepare("INSERT INTO COST_GRP (UNIT_ID, COST_GRP_ID, COST_GRP_NAME) VALUES (:UNIT_ID, :COST_GRP_ID, :COST_GRP_NAME)");
        stmt.setBigDecimal("UNIT_ID", iUnitId);
        stmt.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
        stmt.setString("COST_GRP_NAME", DataModel.getDefault().getCaption(
            "DEFAULT"));
        stmt.executeUpdate();
      }
      // The helper is reconfigured between the three saves that follow (table, omitFields,
      // option). The settings made before each save call are the ones that apply to it, so their
      // order matters.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "AB_PF";
      // The operator and time fields are set on the new record before it is saved, so they are
      // written with it.
      abPf.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);
      abPf.getNewRecord(0).getField("OPR_ID").setNumber(opId);
      abPf.getNewRecord(0).getField("OPR_NUM").setString(opNum);
      abPf.getNewRecord(0).getField("OPR_NAME").setString(opName);
      // UNIT_ID is supplied as the owner id through foreignKeyValues. The map is not reset
      // afterwards, so it is still set for the COST_DMODE and COST_RMODE saves.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", iOwnerId);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // the initial and current periods are kept on update
      if (abPf.getState(0) == 2)
        resolveHelper.omitFields = new String[] {"INIT_FSCL_YEAR",
            "INIT_FSCL_PERD", "CUR_FSCL_YEAR", "CUR_FSCL_PERD"};
      resolveHelper.save(abPf);
      // omitFields is cleared so the cost mode tables are saved without exclusions. option is set
      // to 1 for those two saves, while AB_PF was saved with the helper's value as it stood when
      // created.
      resolveHelper.omitFields = null;
      resolveHelper.table = "COST_DMODE";
      resolveHelper.option = 1;
      resolveHelper.save(costDMode);
      resolveHelper.table = "COST_RMODE";
      resolveHelper.option = 1;
      resolveHelper.save(costRMode);
      // The result array runs parallel to toStore. After all saves, each input set is copied into
      // a fresh DeltaRecordSet at the same index.
      DeltaRecordSet result1[] = new DeltaRecordSet[3];
      result1[0] = new DeltaRecordSet();
      result1[1] = new DeltaRecordSet();
      result1[2] = new DeltaRecordSet();
      for (int i = 0; i < result1.length; i++)
        RecordSetHelper.saveToDeltaRecordSet(
            ((DeltaRecordSet[]) toStore)[i], result1[i]);
      result.value = result1;
      stmt.close();
      return true;
    } catch (Exception ex) {
      // Any failure rolls back the whole unit, including permission and validation exceptions
      // thrown above. The default cost group insert and any sets already saved are undone
      // together.
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Sets the owner's AB_STATUS to 'C' without checking the prior status or the affected row count,
   * then writes an audit entry. It returns no refreshed book.
   */
  public boolean remove(VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_CLOSE", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt
          .prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS WHERE UNIT_ID = :UNIT_ID");
      stmt.setString("AB_STATUS", "C");
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));
      stmt.executeUpdate();
      stmt.close();
      // The owner code is the only audit argument, the same form used by the other audited
      // operations except changeCostingMode.
      Object params[] = new Object[1];
      params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "ACCOUNT_BOOK_README_DELETE", params);
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
    }
    return false;
  }

  /**
   * Moves the status from 'N' to 'L'. Because the expected old status is in the WHERE clause, the
   * row count is the state check: 0 rows means the book is not in 'N' or does not exist, and the
   * call fails with MSG_AB_IS_NOT_ON_NORMAL_STATUS.
   */
  public boolean lock(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_LOCK", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt
          .prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS WHERE UNIT_ID = :UNIT_ID AND AB_STATUS = :OLD_AB_STATUS");
      stmt.setString("AB_STATUS", "L");
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));
      stmt.setString("OLD_AB_STATUS", "N");
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_AB_IS_NOT_ON_NORMAL_STATUS"));
      stmt.close();
      // With a null result holder it returns true without re-reading. Otherwise the boolean is
      // refresh's, which includes refresh's own view permission check.
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * The reverse of lock: 'L' back to 'N', under the same one-row rule and with
   * MSG_AB_IS_NOT_ON_LOCKED_STATUS on failure.
   */
  public boolean unlock(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_UNLOCK", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt
          .prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS WHERE UNIT_ID = :UNIT_ID AND AB_STATUS = :OLD_AB_STATUS");
      stmt.setString("AB_STATUS", "N");
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));
      stmt.setString("OLD_AB_STATUS", "L");
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_AB_IS_NOT_ON_LOCKED_STATUS"));
      stmt.close();
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Ends the owner's fiscal independence under the ACCOUNT_BOOK_README_DISCARD permission. It
   * stamps AB_PF.OP_TIME, clears COMPANY.FSCL_UNIT_ID only where it equals the company id, and
   * detaches each owned warehouse whose FSCL_UNIT_ID equals its owner. Then it writes an audit
   * entry.
   */
  public boolean disclaim(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_DISCARD", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      BigDecimal companyId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      Date opTime = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      // The OP_TIME update has no row check. The company update below decides whether the call
      // succeeds.
      stmt
          .prepare("UPDATE AB_PF SET OP_TIME = :OP_TIME WHERE UNIT_ID = :UNIT_ID");
      stmt.setBigDecimal("UNIT_ID", companyId);
      stmt.setTimestamp("OP_TIME", new Timestamp(opTime.getTime()));
      stmt.executeUpdate();
      stmt
          .prepare("UPDATE COMPANY SET FSCL_UNIT_ID = NULL WHERE COMPANY_ID = :COMPANY_ID AND COMPANY_ID = FSCL_UNIT_ID");
      stmt.setBigDecimal("COMPANY_ID", companyId);
      // Exactly one row must change. A company that is not its own fiscal unit, or that does not
      // exist, yields 0 rows and the unknown-object message naming the company id.
      if (stmt.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
            .getCaption("COMPANY.COMPANY_ID"), companyId));
      // The warehouse ids are loaded fully into a RecordSet, and the statement is closed before
      // any warehouse is changed, so the loop does not walk an open cursor.
      stmt
          .prepare("SELECT WAREH_ID FROM WAREH WHERE OWNER_ID = :OWNER_ID AND FSCL_UNIT_ID = OWNER_ID");
      stmt.setBigDecimal("OWNER_ID", companyId);
      RecordSet whrs = new RecordSet();
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), whrs);
      stmt.close();
      FiscalWarehouseHome fiscalWarehouseHome = WaiterFactory
          .getWaiter(FiscalWarehouseHome.class);
      // One map, holding null for FSCL_UNIT_ID and COST_GRP_ID, is passed unchanged for every
      // warehouse.
      HashMap values = new HashMap();
      values.put("FSCL_UNIT_ID", null);
      values.put("COST_GRP_ID", null);
      for (int i = 0; i < whrs.recordCount(); i++)
        fiscalWarehouseHome.change(whrs.getRecord(i).getField("WAREH_ID")
            .getNumber(), values);
      Object params[] = new Object[1];
      params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "ACCOUNT_BOOK_README_DISCARD", params);
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Makes the owner fiscally independent again, under the ACCOUNT_BOOK_README_DISCARD permission.
   * FSCL_UNIT_ID is set to the company's own id only when it is null, otherwise the call fails
   * with MSG_COMPANY_FSCL_UNIT_ID_IS_NOT_NULL. Owned warehouses without a fiscal unit are then
   * attached, and AB_STATUS is set to 'C'. No audit entry is written.
   */
  public boolean claim(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_DISCARD", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      BigDecimal companyId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      Date opTime = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      stmt
          .prepare("UPDATE AB_PF SET OP_TIME = :OP_TIME WHERE UNIT_ID = :UNIT_ID");
      stmt.setBigDecimal("UNIT_ID", companyId);
      stmt.setTimestamp("OP_TIME", new Timestamp(opTime.getTime()));
      stmt.executeUpdate();
      stmt
          .prepare("UPDATE COMPANY SET FSCL_UNIT_ID = :FSCL_UNIT_ID WHERE COMPANY_ID = :COMPANY_ID AND FSCL_UNIT_ID IS NULL");
      stmt.setBigDecimal("FSCL_UNIT_ID", companyId);
      stmt.setBigDecimal("COMPANY_ID", companyId);
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_COMPANY_FSCL_UNIT_ID_IS_NOT_NULL"));
      // Only warehouses with a null FSCL_UNIT_ID are picked up. Warehouses already assigned to
      // some fiscal unit keep their assignment.
      stmt
          .prepare("SELECT WAREH_ID FROM WAREH WHERE OWNER_ID = :OWNER_ID AND FSCL_UNIT_ID IS NULL");
      stmt.setBigDecimal("OWNER_ID", companyId);
      RecordSet whrs = new RecordSet();
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), whrs);
      FiscalWarehouseHome fiscalWarehouseHome = WaiterFactory
          .getWaiter(FiscalWarehouseHome.class);
      // Each picked warehouse gets the company as its fiscal unit and the GLOBAL_ID cost group,
      // the group store creates on demand.
      HashMap values = new HashMap();
      values.put("FSCL_UNIT_ID", companyId);
      values.put("COST_GRP_ID", Global.GLOBAL_ID);
      for (int i = 0; i < whrs.recordCount(); i++)
        fiscalWarehouseHome.change(whrs.getRecord(i).getField("WAREH_ID")
            .getNumber(), values);
      // The status is set to 'C' without a row count check, after the warehouses are attached.
      stmt
          .prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS WHERE UNIT_ID = :UNIT_ID");
      stmt.setString("AB_STATUS", "C");
      stmt.setBigDecimal("UNIT_ID", companyId);
      stmt.executeUpdate();
      stmt.close();
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Requires the owner to be fiscally independent, then enters setup. Status 'C' becomes 'O' and
   * 'N' becomes 'J'; any other status fails with MSG_INVALID_AB_STATUS_WHEN_START_SETUP. On
   * success it writes an audit entry.
   */
  public boolean startSetup(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_CREATE", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // This self-assignment changes no data; only its row count is used. The count is 1 only when
      // the owner's COMPANY.FSCL_UNIT_ID equals COMPANY_ID.
      stmt
          .prepare("UPDATE COMPANY SET FSCL_UNIT_ID = FSCL_UNIT_ID WHERE COMPANY_ID = :COMPANY_ID AND FSCL_UNIT_ID = COMPANY_ID");
      stmt.setBigDecimal("COMPANY_ID", owner);
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_INVALID_AB_STATUS_WHEN_START_SETUP"));
      Date opTime = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      // $IIF$ picks the new status from the current one: 'C' gives 'O', and 'N', the only other
      // value the IN list admits, gives 'J'. For example, a book in 'L' matches no row, so the
      // call fails.
      stmt
          .prepare("UPDATE AB_PF SET OP_TIME = :OP_TIME, AB_STATUS = $IIF$(AB_STATUS = 'C', 'O', 'J') WHERE UNIT_ID = :UNIT_ID AND AB_STATUS IN (:AB_STATUS_1, :AB_STATUS_2)");
      stmt.setTimestamp("OP_TIME", new Timestamp(opTime.getTime()));
      stmt.setBigDecimal("UNIT_ID", owner);
      stmt.setString("AB_STATUS_1", "C");
      stmt.setString("AB_STATUS_2", "N");
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_INVALID_AB_STATUS_WHEN_START_SETUP"));
      stmt.close();
      Object params[] = new Object[1];
      params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "ACCOUNT_BOOK_README_START", params);
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Leaves setup without finishing it. Status 'O' goes back to 'C' and 'J' back to 'N'. It then
   * tells each initialization waiter to stop, and writes an audit entry.
   */
  public boolean stopSetup(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_CREATE", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      Date now = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // update account book
      stmt
          .prepare("UPDATE AB_PF SET OP_TIME = :OP_TIME, AB_STATUS = $IIF$(AB_STATUS = 'O', 'C', 'N') "
              + "WHERE UNIT_ID = :UNIT_ID AND AB_STATUS IN (:AB_STATUS_1, :AB_STATUS_2)");
      stmt.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
      stmt.setBigDecimal("UNIT_ID", owner);
      stmt.setString("AB_STATUS_1", "O");
      stmt.setString("AB_STATUS_2", "J");
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_INVALID_AB_STATUS_WHEN_STOP_SETUP"));
      stmt.close();
      // stop subwaiter
      if (!WaiterFactory
          .getWaiter(StockCostInitializeHome.class).stop(message))
        throw new Exception(message.value);
      // The stop calls run in a fixed order: stock cost, stock ledger, current account, then the
      // optional cash account, sub ledger and general ledger. The first false return throws with
      // that waiter's message, and the status change above rolls back too.
      if (!WaiterFactory
          .getWaiter(StockLedgerInitializeHome.class).stop(message))
        throw new Exception(message.value);
      if (!WaiterFactory
          .getWaiter(CurrentAccountInitializeHome.class).stop(message))
        throw new Exception(message.value);
      // The cash account waiter is stopped only when FINANCE.CASHBOOK is enabled. The sub ledger
      // and general ledger are both gated by FINANCE.GENERAL-LEDGER, checked separately, sub
      // ledger first.
      if (AttributeJudger.isEnabled("FINANCE.CASHBOOK")) {
        if (!WaiterFactory
            .getWaiter(CashAccountInitializeHome.class).stop(message))
          throw new Exception(message.value);
      }
      if (AttributeJudger.isEnabled("FINANCE.GENERAL-LEDGER")) {
        if (!WaiterFactory
            .getWaiter(SubLedgerInitializeHome.class).stop(message))
          throw new Exception(message.value);
      }
      if (AttributeJudger.isEnabled("FINANCE.GENERAL-LEDGER")) {
        if (!WaiterFactory.getWaiter(
            GeneralLedgerInitializeHome.class).stop(message))
          throw new Exception(message.value);
      }
      // audit
      Object params[] = new Object[1];
      params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "ACCOUNT_BOOK_README_STOP", params);
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Completes setup. Status 'O' or 'J' becomes 'N'. When the general ledger is enabled, both
   * LedgerCheckHome balance checks must pass first. Then every initialization waiter is finished
   * in the same order stopSetup uses, and an audit entry is written.
   */
  public boolean finishSetup(VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ACCOUNT_BOOK_README_CREATE", Global.UNKNOWN_ID,
              message))
        throw new Exception(message.value);
      Date now = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // update account book
      stmt
          .prepare("UPDATE AB_PF SET OP_TIME = :OP_TIME, AB_STATUS = :NEW_AB_STATUS "
              + "WHERE UNIT_ID = :UNIT_ID AND AB_STATUS IN (:AB_STATUS_1, :AB_STATUS_2)");
      stmt.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
      stmt.setString("NEW_AB_STATUS", "N");
      stmt.setBigDecimal("UNIT_ID", owner);
      stmt.setString("AB_STATUS_1", "O");
      stmt.setString("AB_STATUS_2", "J");
      // For example, a book in 'C' or 'N' matches no row, so the call throws
      // MSG_INVALID_AB_STATUS_WHEN_FINISH_SETUP.
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_INVALID_AB_STATUS_WHEN_FINISH_SETUP"));
      stmt.close();
      // validate balance
      if (AttributeJudger.isEnabled("FINANCE.GENERAL-LEDGER")) {
        // The balance checks run after the status update but before any finish call. A failing
        // check therefore rolls back the status, and no initialization waiter has been finished
        // yet.
        LedgerCheckHome ledgerCheckHome = WaiterFactory
            .getWaiter(LedgerCheckHome.class);
        // The second check runs only if the first passes, so message holds the text of whichever
        // check failed.
        if (!ledgerCheckHome.validateDcBalance(message)
            || !ledgerCheckHome.validateGsBalance(message))
          throw new Exception(message.value);
      }
      // finish subwaiter
      if (!WaiterFactory
          .getWaiter(StockCostInitializeHome.class).finish(message))
        throw new Exception(message.value);
      if (!WaiterFactory
          .getWaiter(StockLedgerInitializeHome.class).finish(message))
        throw new Exception(message.value);
      if (!WaiterFactory
          .getWaiter(CurrentAccountInitializeHome.class).finish(message))
        throw new Exception(message.value);
      if (AttributeJudger.isEnabled("FINANCE.CASHBOOK")) {
        if (!WaiterFactory
            .getWaiter(CashAccountInitializeHome.class).finish(message))
          throw new Exception(message.value);
      }
      if (AttributeJudger.isEnabled("FINANCE.GENERAL-LEDGER")) {
        if (!WaiterFactory
            .getWaiter(SubLedgerInitializeHome.class).finish(message))
          throw new Exception(message.value);
      }
      if (AttributeJudger.isEnabled("FINANCE.GENERAL-LEDGER")) {
        if (!WaiterFactory.getWaiter(
            GeneralLedgerInitializeHome.class).finish(message))
          throw new Exception(message.value);
      }
      // audit
      Object params[] = new Object[1];
      params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "ACCOUNT_BOOK_README_FINISH", params);
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Switches the owner's costing mode. This method declares no RemoteException, so every failure
   * ends in message. When switching to "NON", each stock cost that differs from its initial value
   * is reverted through posted adjustment bills, and the company's STK_COST rows are then deleted.
   * The audit entry records the owner code and the new mode.
   */
  public boolean changeCostingMode(String costMode,
      VariantHolder<Object> result, VariantHolder<String> message) {
    try {
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "ACCOUNT_BOOK_README_CHANGE_COST_MODE",
          Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      BigDecimal companyId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // validate ab status
      stmt
          .prepare("UPDATE AB_PF SET AB_STATUS = :AB_STATUS WHERE UNIT_ID = :UNIT_ID "
              + "AND ((COST_MODE <> :COST_MODE_1 AND AB_STATUS = :AB_STATUS_1) "
              + "OR(COST_MODE = :COST_MODE_2 AND AB_STATUS = :AB_STATUS_2))");
      // The guard admits two cases: mode is not PWM and status is 'N', or mode is PWM and status
      // is 'D'. Either way the status becomes 'N'. For example, mode PWM with status 'N' matches
      // neither case, so 0 rows change and the call fails.
      stmt.setBigDecimal("UNIT_ID", companyId);
      stmt.setString("AB_STATUS", "N");
      stmt.setString("COST_MODE_1", "PWM");
      stmt.setString("AB_STATUS_1", "N");
      stmt.setString("COST_MODE_2", "PWM");
      stmt.setString("AB_STATUS_2", "D");
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_INVALID_AB_STATUS_WHEN_FINISH_SETUP"));
      stmt
          .prepare("SELECT COST_MODE, INIT_FSCL_YEAR, INIT_FSCL_PERD FROM AB_PF WHERE UNIT_ID = :UNIT_ID");
      stmt.setBigDecimal("UNIT_ID", companyId);
      ResultSet ab_pf_rs = stmt.executeQuery();
      // The guard just updated exactly one row for this UNIT_ID, so the row exists and next() is
      // not checked.
      ab_pf_rs.next();
      // The comparison is an exact string match. Asking for the current mode again is rejected
      // before anything else is written.
      if (ab_pf_rs.getString("COST_MODE").equals(costMode)) {
        throw new Exception(MessageFormat.format(messageBundle.getString(
            "MSG_NEW_COST_MODE_MUST_BE_DIFFERENT_WITH_CURRENT_SETTING"),
            costMode));
      } else {
        // The initial year and period are read before the result set is closed. They locate the
        // date that every adjustment bill is posted on.
        BigDecimal iFYear = ab_pf_rs.getBigDecimal("INIT_FSCL_YEAR");
        BigDecimal iFPerd = ab_pf_rs.getBigDecimal("INIT_FSCL_PERD");
        ab_pf_rs.close();
        // update cost mode
        stmt
            .prepare("UPDATE AB_PF SET COST_MODE = :COST_MODE WHERE UNIT_ID = :UNIT_ID");
        stmt.setString("COST_MODE", costMode);
        stmt.setBigDecimal("UNIT_ID", companyId);
        stmt.executeUpdate();
        // revert stock costs if switching to no costing
        if (costMode.equals("NON")) {
          FiscalPeriodHome fiscalPeriodHome = WaiterFactory
              .getWaiter(FiscalPeriodHome.class);
          VariantHolder<Object> fProcPrmCd = new VariantHolder<Object>();
          fProcPrmCd.value = new RecordSet[3];
          ((RecordSet[]) fProcPrmCd.value)[0] = new RecordSet();
          fProcPrmCd.value = new RecordSet();
          // fiscalPeriodHome.get looks up the initial year and period. The FROM_DATE of the first
          // returned record becomes iFDate.
          if (!fiscalPeriodHome.get(new Object[] {iFYear, iFPerd}, fProcPrmCd,
              message)) {
            throw new Exception(message.value);
          } else {
            Date iFDate = ((RecordSet) fProcPrmCd.value).getRecord(0).getField(
                "FROM_DATE").getDate();
            // collect differences between initial and current stock costs
            RecordSet costGroups = new RecordSet();
            // Each row is a cost group and product class whose current cost must change to return
            // to the initial state. A STK_COST_I row gives its initial UNIT_COST when the current
            // cost differs or is absent; a STK_COST row with no initial row gives 0. For example,
            // initial 5.00 and current 6.00 yield 5.00, and current 4.00 with no initial row
            // yields 0.
            stmt
                .prepare("SELECT A.COST_GRP_ID, A.PROD_CLS_ID, A.UNIT_COST FROM (STK_COST_I A "
                    + "LEFT OUTER JOIN STK_COST B ON (A.UNIT_ID = B.UNIT_ID AND A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID_1 AND (A.UNIT_COST <> B.UNIT_COST OR B.UNIT_COST IS NULL) "
                    + "UNION ALL "
                    + "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS UNIT_COST FROM (STK_COST A "
                    + "LEFT OUTER JOIN STK_COST_I B ON (A.UNIT_ID = B.UNIT_ID AND A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID_2 AND B.UNIT_ID IS NULL");
            stmt.setBigDecimal("UNIT_ID_1", companyId);
            stmt.setBigDecimal("UNIT_ID_2", companyId);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), costGroups);
            stmt.close();
            Object originalPasskey = null;
            // Records whether the user already held a passkey, so the finally block revokes only a
            // passkey granted here. The grant covers every bill call inside the try.
            boolean hadPasskey = sysUserPaHome.hasPasskey();
            try {
              sysUserPaHome.grantPasskey();
              StockCostAdjustmentBillHome stockCostAdjustmentBillHome = WaiterFactory
                  .getWaiter(StockCostAdjustmentBillHome.class);
              // getStructure fills two empty RecordSets with the item and component layouts. They
              // are reused for every bill and cleared after each one.
              VariantHolder<Object> createParams = new VariantHolder<Object>();
              createParams.value = new RecordSet[] {new RecordSet(),
                  new RecordSet()};
              // get structures of items and componenets
              if (!stockCostAdjustmentBillHome.getStructure(createParams,
                  message))
                throw new RemoteException(message.value);
              RecordSet items = ((RecordSet[]) createParams.value)[0];
              RecordSet components = ((RecordSet[]) createParams.value)[1];
              // A control break over costGroups. Components collect while the cost group stays the
              // same, and a bill is flushed for the previous group when the group changes or the
              // rows run out. For rows (G1,P1), (G1,P2), (G2,P3): P1 and P2 collect under G1; at
              // G2 a bill for G1 is posted, cleared, and P3 collected; at the end a bill for G2 is
              // posted and the loop breaks.
              BigDecimal iCostGrpId = Global.UNKNOWN_ID;
              int i = 0;
              while (true) {
                Record cgRcd = null;
                if (i < costGroups.recordCount())
                  cgRcd = costGroups.getRecord(i);
                // revert adjustments
                if ((cgRcd == null || iCostGrpId.compareTo(cgRcd.getField(
                    "COST_GRP_ID").getNumber()) != 0)
                    && components.recordCount() > 0) {
                  // Each bill has one item row, carrying FSCL_DATE and the cost group. The
                  // collected component rows carry the target costs.
                  Record itemRcd = items.append();
                  itemRcd.getField("FSCL_DATE").setDate(iFDate);
                  itemRcd.getField("COST_GRP_ID").setNumber(iCostGrpId);
                  items.post();
                  DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[2];
                  deltaRecordSets[0] = new DeltaRecordSet();
                  deltaRecordSets[1] = new DeltaRecordSet();
                  // construct add parameters
                  RecordSetHelper.saveToDeltaRecordSet(items,
                      deltaRecordSets[0]);
                  RecordSetHelper.saveToDeltaRecordSet(components,
                      deltaRecordSets[1]);
                  // add
                  VariantHolder<Object> result1 = new VariantHolder<Object>();
                  // Each bill goes through add, confirm, check and post, in that order, using the
                  // id add returned in result1.value. The first false return ends the chain and
                  // throws its message, rolling back everything, including the new cost mode.
                  if (!stockCostAdjustmentBillHome.add(null, deltaRecordSets,
                      result1, (VariantHolder) new VariantHolder<String>(), message)
                      || !stockCostAdjustmentBillHome.confirm(result1.value,
                          null, message)
                      || !stockCostAdjustmentBillHome.check(result1.value,
                          null, message)
                      || !stockCostAdjustmentBillHome.post(result1.value,
                          null, message)) {
                    throw new Exception(message.value);
                  }
                  // clear
                  items.clear();
                  components.clear();
                }
                // The loop breaks only after the last group's bill has been flushed above.
                if (cgRcd == null)
                  break;
                iCostGrpId = cgRcd.getField("COST_GRP_ID").getNumber();
                // generate adjustment
                Record compeRcd = components.append();
                compeRcd.getField("PROD_CLS_ID").setNumber(
                    cgRcd.getField("PROD_CLS_ID").getNumber());
                compeRcd.getField("CUR_UNIT_COST").setNumber(
                    cgRcd.getField("UNIT_COST").getNumber());
                components.post();
                i++;
              }
            } finally {
              if (!hadPasskey)
                sysUserPaHome.revokePasskey();
            }
            // STK_COST rows of the company are deleted only after every adjustment bill has been
            // posted.
            stmt
                .prepare("DELETE FROM STK_COST WHERE UNIT_ID = :UNIT_ID");
            stmt.setBigDecimal("UNIT_ID", companyId);
            stmt.executeUpdate();
          }
        }
      }
      stmt.close();
      // The audit entry carries two arguments, the owner code and the new cost mode.
      Object params[] = new Object[2];
      params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      params[1] = costMode;
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "ACCOUNT_BOOK_README_CHANGE_COST_MODE", params);
      return result == null ? true : WaiterFactory
          .getWaiter(AccountBookReadmeHome.class).refresh(result, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Forwards to AccountBookHome with the owner id and passes the holders through unchanged. No
   * permission check is made.
   */
  public boolean getNextPeriod(VariantHolder<BigDecimal> fiscalYear,
      VariantHolder<BigDecimal> fiscalPeriod, VariantHolder<String> message)
      throws RemoteException {
    try {
      return WaiterFactory.getWaiter(AccountBookHome.class)
          .getNextPeriod((BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("OWNER_ID"), fiscalYear, fiscalPeriod, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * Same forwarding as getNextPeriod, to the previous-period lookup.
   */
  public boolean getPreviousPeriod(VariantHolder<BigDecimal> fiscalYear,
      VariantHolder<BigDecimal> fiscalPeriod, VariantHolder<String> message)
      throws RemoteException {
    try {
      return WaiterFactory.getWaiter(AccountBookHome.class)
          .getPreviousPeriod(
              (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                  "OWNER_ID"), fiscalYear, fiscalPeriod, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * A no-op UPDATE used as a status probe. It returns true only when the owner's book is in 'O',
   * and otherwise reports MSG_AB_IS_NOT_ON_OPENING_STATUS. It makes no permission check and
   * requests no rollback.
   */
  public boolean isOpening(VariantHolder<String> message) {
    try {
      BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt
          .prepare("UPDATE AB_PF SET AB_STATUS = AB_STATUS WHERE UNIT_ID = :UNIT_ID AND AB_STATUS = :AB_STATUS");
      stmt.setBigDecimal("UNIT_ID", owner);
      stmt.setString("AB_STATUS", "O");
      if (stmt.executeUpdate() != 1)
        throw new Exception(messageBundle
            .getString("MSG_AB_IS_NOT_ON_OPENING_STATUS"));
      stmt.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
    }
    return false;
  }

  /**
   * Forwards the date and holders to AccountBookHome.getPeriodByDate for the owner company, with
   * no permission check.
   */
  public boolean getPeriodByDate(Date date,
      VariantHolder<BigDecimal> fiscalYear,
      VariantHolder<BigDecimal> fiscalPeriod, VariantHolder<String> message)
      throws RemoteException {
    try {
      return WaiterFactory.getWaiter(AccountBookHome.class)
          .getPeriodByDate((BigDecimal) WaiterFactory.getSession()
              .getContext().getTopic("OWNER_ID"), date, fiscalYear,
              fiscalPeriod, message);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

}
