/*
 * Serves cash register rows of the CASH_REG table to remote callers. It can read one register,
 * list registers, describe their columns and save batches of changes. Every read uses SELECT_SQL,
 * which joins each register to its shop, the shop's unit and owner rows, and the operator's
 * personnel rows. list and flush work within the session's owner, while listAll and flushAll cover
 * every owner and need the global rights. Both save paths check rights once per kind of change,
 * stamp new rows, write through ResolveHelper, recheck the licensed register count, register each
 * row for download and audit deletions; any failure marks the transaction for rollback.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.CashRegisterHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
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
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CashRegisterWaiter implements CashRegisterHome {

  /**
   * Error texts raised by this class, loaded from the Res resource bundle in this class's package.
   */
  private static final ResourceBundle messages = ResourceBundle.getBundle(
    CashRegisterWaiter.class.getPackage().getName() + ".Res");

  /**
   * Throws when the number of active cash registers exceeds the limit in the session owner's
   * license. The count runs on the transaction's own connection, so it includes rows the current
   * batch has already saved.
   */
  private void checkCashRegisterLicense() throws Exception {
    // Check cash registers limit.
    int cashRegisterLimit = -1;
    // Any failure while reading or parsing the license property is swallowed and leaves the limit
    // at -1.
    try {
      String s = WaiterFactory.getSession().getOwner().getLicense().
        getProperty("cash_registers");
      if (s != null && s.length() > 0) {
        cashRegisterLimit = Integer.parseInt(s);
      }
    } catch (Exception ex) {
    }
    // Only a positive limit is enforced. A missing, empty, zero or unparseable value lets any
    // number of registers pass.
    if (cashRegisterLimit > 0) {
      int cashRegisterCount = 0;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Only rows with ACTIVE = 'T' are counted, so inactive registers do not use up the license.
      ns.prepare("SELECT COUNT(*) AS CNT FROM CASH_REG WHERE ACTIVE = :ACTIVE");
      ns.setString("ACTIVE", "T");
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        cashRegisterCount = rs.getInt("CNT");
      }
      rs.close();
      ns.close();
      // Reaching the limit is allowed: with a limit of 5, five active registers pass and a sixth
      // makes this throw.
      if (cashRegisterCount > cashRegisterLimit) {
        throw new Exception(MessageFormat.format(
          messages.getString("MSG_CASH_REGISTERS_EXCEED_LICENSE_LIMIT"),
          new Object[] {cashRegisterLimit}));
      }
    }
  }

  /**
   * Base query for every read. get and getStructure append a WHERE clause, and the list methods
   * hand it to ProvideHelper.composeSql. CUR_ADS_ID is the register's own ADS_ID, falling back to
   * the shop's when the register's is null. All joins are outer, so a register whose shop, unit or
   * operator row is missing still appears, with those columns null.
   */
  private final static String SELECT_SQL =
      "SELECT A.CASH_REG_ID, A.SHOP_ID, B.OWNER_ID, "+
           "C.UNIT_CODE AS SHOP_CODE, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, "+
           "A.CASH_REG_NAME, A.LOCATION, A.DESCRIPTION, "+
           "A.ADS_ID, B.ADS_ID AS SHOP_ADS_ID, $IIF$(A.ADS_ID IS NULL, B.ADS_ID, A.ADS_ID) AS CUR_ADS_ID, "+
           "B.FSCL_DATE, "+
           "A.ACTIVE, "+
           "A.OPR_ID, F.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, "+
           "A.UPD_TIME "+
      "FROM (((((CASH_REG A "+
      "LEFT OUTER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) "+
      "LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) "+
      "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.SHOP_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) "+
      "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "+
      "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (E.PRSNL_ID = F.PRSNL_ID AND E.CTRL_UNIT_ID = F.OWNER_ID))";

  public CashRegisterWaiter() {
  }

  /**
   * getStructure
   *
   * @param o VariantHolder
   * @param s VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean getStructure(VariantHolder<Object> o, VariantHolder<String> s) throws
      RemoteException {
    try {
      // A record set is created when the caller passed none, so the column layout can always be
      // returned through o.
      if (o.value == null) {
        o.value = new TransientRecordSet();
      }
      RecordSet rsCashRegister = (RecordSet)o.value;
      Connection db = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(db);

      // The condition 1 = 2 matches no row, so the load brings only the column definitions of
      // SELECT_SQL into the record set.
      ns.prepare(SELECT_SQL + " WHERE 1 = 2");

      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, rsCashRegister);
      ns.close();

      return true;
    }
    catch (Exception ex) {
      // Errors go back as text in s with a false result instead of as an exception.
      ExceptionFormat.format(ex, s);
      return false;
    }
  }

  /**
   * get
   *
   * @param k Object
   * @param o VariantHolder
   * @param s VariantHolder
   * @return boolean
   */
  public boolean get(Object k, VariantHolder<Object> o, VariantHolder<String> s) throws
      RemoteException {
    try {
      // The caller may pass o as null to test only whether the register exists; then no rows are
      // loaded.
      if (o != null && o.value == null) {
        o.value = new TransientRecordSet();
      }
      RecordSet rsCashRegister = o != null ? (RecordSet)o.value : null;
      Connection db = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(db);

      String cashRegisterId;
      BigDecimal ownerId = null;
      BigDecimal userId = null;

      // The key is either a register id string or an array of register id, optional owner id and
      // optional user id, in that order. Elements after the first are read only when the array is
      // long enough.
      if (k.getClass().isArray()) {
        Object[] objs = (Object[])k;
        cashRegisterId = (String)objs[0];
        if (objs.length > 1) {
          ownerId = (BigDecimal)objs[1];
        }
        if (objs.length > 2) {
          userId = (BigDecimal)objs[2];
        }
      } else {
        cashRegisterId = (String)k;
      }

      if (cashRegisterId.equals("*")) { // Asterisk means current cash register.
        // The current register is taken from the session's MACHINE_ID topic.
        cashRegisterId = (String)WaiterFactory.getSession().getContext().getTopic("MACHINE_ID");
      }

      // Ids without '@' are qualified with the session's TERMINAL topic, so R01 on terminal T7
      // becomes R01@T7. Without a terminal topic the id is used as given.
      if (cashRegisterId.indexOf('@') < 0) {
        String s_terminalId = (String)WaiterFactory.getSession().getContext().getTopic("TERMINAL");
        if (s_terminalId != null && s_terminalId.length() > 0) {
          cashRegisterId += '@' + s_terminalId;
        }
      }

      // The owner filter keeps only registers whose shop has a unit row for that owner. The user
      // filter keeps only registers whose shop lists that user in SHOP_EMP. Each filter is added
      // and bound only when its id was supplied.
      ns.prepare(SELECT_SQL + " WHERE A.CASH_REG_ID = :CASH_REG_ID" +
                 (ownerId != null ? " AND D.OWNER_ID = :OWNER_ID" : "") +
                 (userId != null ? " AND EXISTS (SELECT 1 FROM SHOP_EMP Z WHERE A.SHOP_ID = Z.SHOP_ID AND Z.EMPL_ID = :USER_ID)" : ""));
      ns.setString("CASH_REG_ID", cashRegisterId);
      if (ownerId != null) {
        ns.setBigDecimal("OWNER_ID", ownerId);
      }
      if (userId != null) {
        ns.setBigDecimal("USER_ID", userId);
      }

      ResultSet rs = ns.executeQuery();
      boolean result;
      // With a record set, the result is whether any row was loaded. Without one, only the first
      // row is probed and the cursor is closed here.
      if (rsCashRegister != null) {
        RecordSetHelper.loadFromResultSet(rs, rsCashRegister);
        result = (rsCashRegister.recordCount() > 0);
      } else {
        result = rs.next();
        rs.close();
      }
      ns.close();

      // On a miss, s gets the unknown-object message with the register caption and the id as
      // rewritten above.
      if (!result) {
        s.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
          DataModel.getDefault().getCaption("CASH_REG"), cashRegisterId});
      }
      return result;
    } catch (Exception ex) {
      // Unlike the other methods, failures here are raised as RemoteException instead of being
      // returned through s.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * list
   *
   * @param k Object
   * @param o VariantHolder
   * @param s VariantHolder
   * @return boolean
   */
  public boolean list(Object k, VariantHolder<Object> o, VariantHolder<String> s) throws
      RemoteException {
    try {
      // o must already hold the record set to fill; no default is created here, unlike get and
      // getStructure.
      RecordSet rsCashRegister = (RecordSet)o.value;
      // Maps each result column name to the SQL expression behind it. The map is handed to
      // ProvideHelper.composeSql together with the caller's criteria in k. It must stay in step
      // with SELECT_SQL and with the copy in listAll.
      HashMap<String, String> hmFields = new HashMap<String, String>();
      hmFields.put("CASH_REG_ID",      "A.CASH_REG_ID");
      hmFields.put("SHOP_ID",          "A.SHOP_ID");
      hmFields.put("SHOP_CODE",        "C.UNIT_CODE");
      hmFields.put("SHOP_NUM",         "D.UNIT_NUM");
      hmFields.put("SHOP_NAME",        "C.UNIT_NAME");
      hmFields.put("CASH_REG_NAME",    "A.CASH_REG_NAME");
      hmFields.put("LOCATION",         "A.LOCATION");
      hmFields.put("DESCRIPTION",      "A.DESCRIPTION");
      hmFields.put("ADS_ID",           "A.ADS_ID");
      hmFields.put("SHOP_ADS_ID",      "B.ADS_ID");
      hmFields.put("CUR_ADS_ID",       "$IIF$(A.ADS_ID IS NULL, B.ADS_ID, A.ADS_ID)");
      hmFields.put("ACTIVE",           "A.ACTIVE");
      hmFields.put("OPR_ID",           "A.OPR_ID");
      hmFields.put("OPR_NUM",          "F.PRSNL_NUM");
      hmFields.put("OPR_NAME",         "E.FULL_NAME");
      hmFields.put("UPD_TIME",         "A.UPD_TIME");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Viewing needs the CASH_REGISTER_VIEW right. A refusal leaves its reason in s, which
      // becomes the error text.
      if (!sysUserPaHome.validate(null, "CASH_REGISTER_VIEW", Global.UNKNOWN_ID, s)) {
        throw new Exception(s.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Results are limited to shops of the session's OWNER_ID, which is bound after the statement
      // is composed.
      ProvideHelper.composeSql(ns, SELECT_SQL,
                               "B.OWNER_ID = :OWNER_ID",
                               "", "", "CASH_REG_ID", k, hmFields);
      ns.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, rsCashRegister);
      ns.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, s);
      return false;
    }
  }

  /**
   * flush
   *
   * @param udoSrcRecordSet Object
   * @param o VariantHolder
   * @param s VariantHolder
   * @return boolean
   */
  public boolean flush(Object udoSrcRecordSet, VariantHolder<Object> o,
                       VariantHolder<String> s) throws RemoteException {
    try {
      int i;
      // The first pass checks each kind of change at most once per batch, however many rows of
      // that kind there are.
      boolean addJudged = false, modifyJudged = false, deleteJudged = false;
      DeltaRecordSet deltaCashRegister = (DeltaRecordSet)udoSrcRecordSet;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      for (i = 0; i < deltaCashRegister.recordCount(); i++) {
        // Row states 1, 2 and 3 are checked against the add, modify and delete rights
        // respectively.
        if (deltaCashRegister.getState(i) == 1 &&
            !addJudged) {
          if (!sysUserPaHome.validate(null, "CASH_REGISTER_ADD", Global.UNKNOWN_ID, s)) {
            throw new Exception(s.value);
          }
          addJudged = true;
        }
        if (deltaCashRegister.getState(i) == 2 &&
            !modifyJudged) {
          if (!sysUserPaHome.validate(null, "CASH_REGISTER_MODIFY", Global.UNKNOWN_ID, s)) {
            throw new Exception(s.value);
          }
          modifyJudged = true;
        }
        if (deltaCashRegister.getState(i) == 3 &&
            !deleteJudged) {
          if (!sysUserPaHome.validate(null, "CASH_REGISTER_DELETE", Global.UNKNOWN_ID, s)) {
            throw new Exception(s.value);
          }

          deleteJudged = true;
        }
        // Once all three rights have been checked, no later row can need another check, so the
        // scan stops early.
        if (addJudged && modifyJudged && deleteJudged) {
          break;
        }
      }

      // One timestamp from SysInformationHome is shared by every new row of the batch.
      Date dtNow = WaiterFactory.getWaiter(SysInformationHome.class).now();

      SysDownloadControlHome sysDownloadControlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);
      SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      BigDecimal UserId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");

      // ResolveHelper writes the delta into CASH_REG on the transaction's connection.
      ResolveHelper ca = new ResolveHelper();
      ca.db = TxUnit.getConnection();
      ca.table = "CASH_REG";
      ca.option = 1;

      for (i = 0; i < deltaCashRegister.recordCount(); i++) {
        // New rows get the session user as operator (id, number and name), the batch time as
        // UPD_TIME, and ACTIVE set to T when it was left empty.
        if (deltaCashRegister.getState(i) == 1) {
          deltaCashRegister.getNewRecord(i).getField("OPR_ID")
              .setNumber(UserId);
          deltaCashRegister.getNewRecord(i).getField("OPR_NUM")
              .setString( (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER"));
          deltaCashRegister.getNewRecord(i).getField("OPR_NAME")
              .setString( (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
          deltaCashRegister.getNewRecord(i).getField("UPD_TIME")
              .setTimestamp(dtNow);
          if (deltaCashRegister.getNewRecord(i).getField("ACTIVE").
              getString().length() == 0) {
            deltaCashRegister.getNewRecord(i).getField("ACTIVE")
                .setString("T");
          }
        }

        // The license is checked right after the save. If the batch pushes active registers over
        // the limit, the check throws and the catch rolls back the whole transaction.
        ca.save(deltaCashRegister);
        checkCashRegisterLicense();

        // Each row is registered for download under its shop's unit map and the session owner,
        // with the register id as both identifiers. Deleted rows are flagged D and rows in any
        // other state O.
        sysDownloadControlHome.register(sysDataExchangePlugInHome.getUnitMap(
            deltaCashRegister.getNewRecord(i).getField("SHOP_ID").getNumber()),
                                        (BigDecimal)WaiterFactory.getSession().
                                        getContext().getTopic("OWNER_ID"),
                                        "CASH_REGISTER",
                                        deltaCashRegister.getNewRecord(i).
                                        getField("CASH_REG_ID").getString(),
                                        deltaCashRegister.getNewRecord(i).
                                        getField("CASH_REG_ID").getString(),
                                        deltaCashRegister.getState(i) != 3 ?
                                        "O" :
                                        "D");
      }

      // The processed delta is handed back in o as a new DeltaRecordSet filled by RecordSetHelper.
      DeltaRecordSet dspList = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltaCashRegister, dspList);
      o.value = dspList;

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      // Deletions are audited only after every row has been saved and registered, one entry per
      // deleted register id.
      for (i = 0; i < deltaCashRegister.recordCount(); i++) {
        if (deltaCashRegister.getState(i) == 3) {
          sysAuditHome.audit(
            (BigDecimal)null,
            "CASH_REGISTER_DELETE",
            deltaCashRegister.getNewRecord(i).getField("CASH_REG_ID").getString());
        }
      }

      return true;
    }
    catch (Exception ex) {
      // Any failure, including a refused right or the license limit, leaves its text in s and
      // marks the transaction for rollback. The batch is then undone with the transaction.
      ExceptionFormat.format(ex, s);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * listAll
   *
   * @param k Object
   * @param o VariantHolder
   * @param s VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean listAll(Object k, VariantHolder<Object> o, VariantHolder<String> s) throws
      RemoteException {
    try {
      // Works like list, but over every owner and behind the global view right.
      RecordSet rsCashRegister = (RecordSet)o.value;
      // Same column map as in list; both must match SELECT_SQL.
      HashMap<String, String> hmFields = new HashMap<String, String>();
      hmFields.put("CASH_REG_ID",      "A.CASH_REG_ID");
      hmFields.put("SHOP_ID",          "A.SHOP_ID");
      hmFields.put("SHOP_CODE",        "C.UNIT_CODE");
      hmFields.put("SHOP_NUM",         "D.UNIT_NUM");
      hmFields.put("SHOP_NAME",        "C.UNIT_NAME");
      hmFields.put("CASH_REG_NAME",    "A.CASH_REG_NAME");
      hmFields.put("LOCATION",         "A.LOCATION");
      hmFields.put("DESCRIPTION",      "A.DESCRIPTION");
      hmFields.put("ADS_ID",           "A.ADS_ID");
      hmFields.put("SHOP_ADS_ID",      "B.ADS_ID");
      hmFields.put("CUR_ADS_ID",       "$IIF$(A.ADS_ID IS NULL, B.ADS_ID, A.ADS_ID)");
      hmFields.put("ACTIVE",           "A.ACTIVE");
      hmFields.put("OPR_ID",           "A.OPR_ID");
      hmFields.put("OPR_NUM",          "F.PRSNL_NUM");
      hmFields.put("OPR_NAME",         "E.FULL_NAME");
      hmFields.put("UPD_TIME",         "A.UPD_TIME");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The CASH_REGISTER_GLOBAL_VIEW right is required here instead of CASH_REGISTER_VIEW.
      if (!sysUserPaHome.validate(null, "CASH_REGISTER_GLOBAL_VIEW", Global.UNKNOWN_ID, s)) {
        throw new Exception(s.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // No owner condition is given, so registers of every owner are returned.
      ProvideHelper.composeSql(ns, SELECT_SQL,
                               "",
                               "", "", "CASH_REG_ID", k, hmFields);

      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, rsCashRegister);
      ns.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, s);
      return false;
    }
  }

  /**
   * flushAll
   *
   * @param udoSrcRecordSet Object
   * @param o VariantHolder
   * @param s VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean flushAll(Object udoSrcRecordSet, VariantHolder<Object> o,
                          VariantHolder<String> s) throws RemoteException {
    try {
      int i;
      // Same one-check-per-kind scan as in flush, but against the global add, modify and delete
      // rights.
      boolean addJudged = false, modifyJudged = false, deleteJudged = false;
      DeltaRecordSet deltaCashRegister = (DeltaRecordSet)udoSrcRecordSet;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      for (i = 0; i < deltaCashRegister.recordCount(); i++) {
        if (deltaCashRegister.getState(i) == 1 &&
            !addJudged) {
          if (!sysUserPaHome.validate(null,
                                      "CASH_REGISTER_GLOBAL_ADD",
                                      Global.UNKNOWN_ID, s)) {
            throw new Exception(s.value);
          }
          addJudged = true;
        }
        if (deltaCashRegister.getState(i) == 2 &&
            !modifyJudged) {
          if (!sysUserPaHome.validate(null,
                                      "CASH_REGISTER_GLOBAL_MODIFY",
                                      Global.UNKNOWN_ID, s)) {
            throw new Exception(s.value);
          }
          modifyJudged = true;
        }
        if (deltaCashRegister.getState(i) == 3 &&
            !deleteJudged) {
          if (!sysUserPaHome.validate(null,
                                      "CASH_REGISTER_GLOBAL_DELETE",
                                      Global.UNKNOWN_ID, s)) {
            throw new Exception(s.value);
          }
          deleteJudged = true;
        }
        if (addJudged && modifyJudged && deleteJudged) {
          break;
        }
      }

      Date dtNow = WaiterFactory.getWaiter(SysInformationHome.class).now();
      SysDownloadControlHome sysDownloadControlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);
      SysDataExchangePlugInHome sysDataExchangePlugInHome =
          WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      BigDecimal UserId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");

      ResolveHelper ca = new ResolveHelper();
      ca.db = TxUnit.getConnection();
      ca.table = "CASH_REG";
      ca.option = 1;

      // Rows here may belong to any owner, so each row's owner is read from its shop instead of
      // from the session.
      ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);

      for (i = 0; i < deltaCashRegister.recordCount(); i++) {
        // New rows are stamped the same way as in flush.
        if (deltaCashRegister.getState(i) == 1) {
          deltaCashRegister.getNewRecord(i).getField("OPR_ID")
              .setNumber(UserId);
          deltaCashRegister.getNewRecord(i).getField("OPR_NUM")
              .setString( (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER"));
          deltaCashRegister.getNewRecord(i).getField("OPR_NAME")
              .setString( (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
          deltaCashRegister.getNewRecord(i).getField("UPD_TIME")
              .setTimestamp(dtNow);
          if (deltaCashRegister.getNewRecord(i).getField("ACTIVE").
              getString().length() == 0) {
            deltaCashRegister.getNewRecord(i).getField("ACTIVE")
                .setString("T");
          }
        }

        // Only the first of the four slots gets a record set, which receives the shop row.
        VariantHolder<Object> options = new VariantHolder<Object>();
        options.value = new RecordSet[] {new TransientRecordSet(), null, null, null};
        // The shop is fetched before the save, so a row naming an unknown shop aborts the batch
        // before that row is written.
        if (!shopHome.get(deltaCashRegister.getNewRecord(i).
                          getField("SHOP_ID").getNumber(),
                          options, s)) {
          throw new Exception(s.value);
        }

        ca.save(deltaCashRegister);
        // Same license recheck as in flush; exceeding the limit rolls back the whole batch.
        checkCashRegisterLicense();

        // The shop's row is taken from the first record set filled by shopHome.get.
        RecordSet rsShop = ( (RecordSet[]) options.value)[0];
        Record shopInfo = rsShop.getRecord(0);

        // Registration uses the shop's OWNER_ID, where flush uses the session's OWNER_ID.
        sysDownloadControlHome.register(sysDataExchangePlugInHome.getUnitMap(
            deltaCashRegister.getNewRecord(i).getField("SHOP_ID").getNumber()),
                                        shopInfo.getField("OWNER_ID").getNumber(),
                                        "CASH_REGISTER",
                                        deltaCashRegister.getNewRecord(i).
                                        getField("CASH_REG_ID").getString(),
                                        deltaCashRegister.getNewRecord(i).
                                        getField("CASH_REG_ID").getString(),
                                        deltaCashRegister.getState(i) != 3 ?
                                        "O" :
                                        "D");
      }

      DeltaRecordSet dspList = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltaCashRegister, dspList);
      o.value = dspList;

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      // Deletions are audited under the same CASH_REGISTER_DELETE action as in flush, not a global
      // one.
      for (i = 0; i < deltaCashRegister.recordCount(); i++) {
        if (deltaCashRegister.getState(i) == 3) {
          sysAuditHome.audit(
            (BigDecimal)null,
            "CASH_REGISTER_DELETE",
            deltaCashRegister.getNewRecord(i).getField("CASH_REG_ID").getString());
        }
      }

      return true;
    }
    catch (Exception ex) {
      // As in flush, the error text goes to s and the transaction is marked for rollback.
      ExceptionFormat.format(ex, s);
      TxUnit.setRollback();
      return false;
    }
  }

}
