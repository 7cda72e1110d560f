/*
 * Serves the client's calls on purchase pricing notes inside the current transaction (TxUnit):
 * loading, listing, saving and moving a note through its states. Every state change goes through
 * update, a conditional UPDATE of PPN whose row count tells whether the note was in the required
 * state; a zero count becomes a sentence error and rolls the transaction back. transition bundles
 * the simple changes, while confirm and execute add their own checks and, for execute, the price
 * writes. After a change, refresh reads the note back through the PurchasePricingNoteHome waiter
 * when the caller passed a holder. The user, owner unit and time come from the session context and
 * SysInformationHome, never from the client.
 */
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePricingNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Purchase pricing notes (PPN, lines PPN_DTL, venders PPN_SCP), keyed by {UNIT_ID, PPN_NUM}: the
 * buyer-side mirror of SalesPricingNoteWaiter. The session owner, as buyer, sets the purchase
 * prices it pays (price list XPL with VENDEE_ID = the unit and PRC_CTLR 'E', history XPL_H):
 * scope 'D' sets the default prices (VENDER_ID = Global.GLOBAL_ID) and, unless RSV_UNIT keeps
 * them, drops the vender-specific prices of the same classes; scope 'U' sets the prices of the
 * venders in PPN_SCP. A note has no unit hierarchy. Progress PG -> CN (confirm) -> CK (check) ->
 * EX (execute, prices written).
 */
public class PurchasePricingNoteWaiter implements PurchasePricingNoteHome {
  /**
   * Messages specific to this class come from the "Res" bundle of this package; shared sentences
   * come from DataModel.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
      PurchasePricingNoteWaiter.class.getPackage().getName() + ".Res");

  /**
   * Operator, checker and executor numbers are joined per owner unit (OWNER_ID = UNIT_ID), and all
   * person joins are outer joins, so a note that is not yet checked or executed still returns its
   * row with nulls there.
   */
  private static final String headerQuery =
      "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PPN_NUM, A.DOC_DATE, A.XP_TYPE, " +
      "A.PRC_SCP, A.RSV_UNIT, A.PRC_RSN, A.EFF_DATE, A.EXPD_DATE, " +
      "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
      "A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
      "A.EXTR_ID, C.PRSNL_NUM AS EXTR_NUM, D.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
      "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM " +
      "(((((((PPN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EXTR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL D ON (A.EXTR_ID = D.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ";

  private static final String detailQuery =
      "SELECT A.PPN_NUM, B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.EDITION, " +
      "B.QTY_DIGIT, B.LST_PRICE, A.LINE_NUM, A.PRC_PLCY, A.UNIT_PRICE, " +
      "A.DISC_RATE, A.TAX_RATE, A.FNL_PRICE, A.SPEC_OFR, A.REMARKS " +
      "FROM (PPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) ";

  private static final String scopeQuery =
      "SELECT A.VENDER_ID, B.UNIT_NUM AS VENDER_NUM, C.UNIT_NAME AS VENDER_NAME " +
      "FROM ((PPN_SCP A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID AND " +
      "A.VENDER_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.VENDER_ID = C.UNIT_ID)) ";

  /**
   * Every query here aliases its main table as A, so this clause can be appended to any of them;
   * it needs :UNIT_ID and :PPN_NUM bound, which bindKey does.
   */
  private static final String KEY_WHERE = " WHERE A.UNIT_ID = :UNIT_ID AND A.PPN_NUM = :PPN_NUM";

  public boolean getStructure(VariantHolder<Object> param, VariantHolder<String> err)
      throws RemoteException {
    try {
      // With no sets passed, three empty ones are made for header, lines and venders, in the order
      // of the queries below.
      if (param.value == null) {
        param.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()};
      }
      RecordSet[] sets = (RecordSet[]) param.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String[] queries = {headerQuery, detailQuery, scopeQuery};
      // The loop stops at the shorter of the two arrays, so a caller passing fewer sets gets only
      // the first layouts.
      for (int i = 0; i < sets.length && i < queries.length; i++) {
        // "1 = 2" matches no row, so only the column layout is loaded; unitId is null, so load
        // binds no key.
        load(stmt, queries[i] + " WHERE 1 = 2", null, null, sets[i]);
      }
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> param, VariantHolder<String> err)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String ppnNum = (String) ((Object[]) key)[1];
      if (param != null && param.value == null) {
        param.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()};
      }
      // With no param, a three-slot array of nulls is used: the header is only checked for
      // existence below, and load skips the null targets.
      RecordSet[] sets = param != null ? (RecordSet[]) param.value : new RecordSet[3];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      boolean ret;
      if (sets[0] != null) {
        load(stmt, headerQuery + KEY_WHERE, unitId, ppnNum, sets[0]);
        ret = sets[0].recordCount() > 0;
      } else {
        stmt.prepare(headerQuery + KEY_WHERE);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("PPN_NUM", ppnNum);
        ResultSet rst = stmt.executeQuery();
        ret = rst.next();
        rst.close();
      }
      if (sets.length > 1) {
        // The detail query is widened by the extender formula for PPN on alias B (PROD_CLS) before
        // the key clause is appended.
        load(stmt, DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PPN"),
            detailQuery, "B") + KEY_WHERE, unitId, ppnNum, sets[1]);
      }
      if (sets.length > 2) {
        load(stmt, scopeQuery + KEY_WHERE, unitId, ppnNum, sets[2]);
      }
      stmt.close();
      // A missing note is reported through err with a false return, not an exception; other
      // failures in get are thrown as RemoteException, unlike the other methods, which return
      // false.
      if (!ret) {
        err.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("PPN"), ppnNum);
      }
      return ret;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object opt, VariantHolder<Object> param, VariantHolder<String> err)
      throws RemoteException {
    try {
      // The map ties the field names a client may filter or sort on to their qualified columns, so
      // composeSql can translate the options in opt.
      HashMap<String, String> fields = new HashMap<String, String>();
      for (String field : new String[] {"UNIT_ID", "PPN_NUM", "DOC_DATE", "XP_TYPE", "PRC_SCP",
          "RSV_UNIT", "PRC_RSN", "EFF_DATE", "EXPD_DATE", "OPR_ID", "OP_TIME", "CHKR_ID",
          "CHK_TIME", "EXTR_ID", "EXEC_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED",
          "REMARKS"}) {
        fields.put(field, "A." + field);
      }
      fields.put("UNIT_CODE", "B.UNIT_CODE");
      fields.put("UNIT_NAME", "B.UNIT_NAME");
      fields.put("EXTR_NUM", "C.PRSNL_NUM");
      fields.put("EXTR_NAME", "D.FULL_NAME");
      fields.put("OPR_NUM", "E.PRSNL_NUM");
      fields.put("OPR_NAME", "F.FULL_NAME");
      fields.put("CHKR_NUM", "G.PRSNL_NUM");
      fields.put("CHKR_NAME", "H.FULL_NAME");

      SysUserPaHome personalAuthorization = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // validate throws when the user lacks the privilege, so nothing below runs.
      validate("PURCHASE_PRICING_NOTE_VIEW", err);
      StringBuilder cond = new StringBuilder("A.UNIT_ID = :UNIT_ID");
      VariantHolder<Date> startingDate = new VariantHolder<Date>();
      if (!personalAuthorization.getStartingDate(null, startingDate, err)) {
        throw new Exception(err.value);
      }
      // A starting date limits the list to notes dated on or after it; it is inlined as yyyyMMdd
      // text through the $STRTODATE$ function.
      if (startingDate.value != null) {
        cond.append(" AND (A.DOC_DATE >= $STRTODATE$('").append(
            new SimpleDateFormat("yyyyMMdd").format(startingDate.value)).append("'))");
      }
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(stmt, headerQuery, cond.toString(), "", "", "A.PPN_NUM", opt,
          fields);
      // The list is always restricted to the session owner's unit, whatever opt contains.
      stmt.setBigDecimal("UNIT_ID", ownerId());
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet) param.value);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      return false;
    }
  }

  /**
   * parms: {PPN delta (one added row), PPN_DTL delta, PPN_SCP delta}. The number is the key's when
   * given, else the next of the series PPN_NUM.
   */
  public boolean add(Object key, Object parms, VariantHolder<Object> ret,
                     VariantHolder<Object> delta, VariantHolder<String> err) throws RemoteException {
    try {
      DeltaRecordSet header = ((DeltaRecordSet[]) parms)[0];
      // Exactly one header row in the added state (1) is accepted; anything else fails before a
      // number is taken.
      if (header.recordCount() != 1 || header.getState(0) != 1) {
        throw new IllegalArgumentException();
      }
      BigDecimal ownerId = ownerId();
      validate("PURCHASE_PRICING_NOTE_ADD", err);
      // The note number is the key's second element when given, else the next number of the
      // PPN_NUM series for the owner.
      String docNo = key != null && ((Object[]) key)[1] != null ? (String) ((Object[]) key)[1]
          : (String) WaiterFactory.getWaiter(SysRefNumberHome.class)
              .fetch("PPN_NUM", ownerId, 1);
      // The new key is returned before saving so the caller and the wedge below get it.
      ret.value = new Object[] {ownerId, docNo};

      Date now = now();
      if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
        header.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      if (header.getNewRecord(0).getField("EFF_DATE").isNull()) {
        header.getNewRecord(0).getField("EFF_DATE").setDate(now);
      }
      // The server fills the operator and state fields, so a new note always starts as PG, not
      // effective, not suspended and not cancelled.
      header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      header.getNewRecord(0).getField("OPR_ID").setNumber(userId());
      header.getNewRecord(0).getField("EFFECTIVE").setString("F");
      header.getNewRecord(0).getField("PROGRESS").setString("PG");
      header.getNewRecord(0).getField("SUSPENDED").setString("F");
      header.getNewRecord(0).getField("CANCELLED").setString("F");
      // Checker and executor fields are left out of the header save, so a client cannot set them
      // on a new note.
      save(ownerId, docNo, (DeltaRecordSet[]) parms, new String[] {"CHKR_ID", "CHK_TIME",
          "EXTR_ID", "EXEC_TIME"}, delta);
      // The wedge runs after the save, within the same transaction, with the new key.
      WedgeManager.run(PurchasePricingNoteWaiter.class.getName() + ".add", ret.value);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      // Rolling back undoes anything already saved, including a number already taken from the
      // series within the transaction.
      TxUnit.setRollback();
      return false;
    }
  }

  /** Only a pending note (PG, not suspended or cancelled) of the session owner is modified. */
  public boolean modify(Object key, Object parms, VariantHolder<Object> ret,
                        VariantHolder<Object> delta, VariantHolder<String> err)
      throws RemoteException {
    try {
      DeltaRecordSet header = ((DeltaRecordSet[]) parms)[0];
      if (header.recordCount() != 1 || header.getState(0) != 2) {
        throw new IllegalArgumentException();
      }
      // ret.value null means the key is unchanged; a different ret.value renames the note and its
      // lines and venders to the new key before anything else is written.
      if (ret.value == null) {
        ret.value = key;
      } else if (((BigDecimal) ((Object[]) key)[0]).compareTo(
          (BigDecimal) ((Object[]) ret.value)[0]) != 0
          || !((Object[]) key)[1].equals(((Object[]) ret.value)[1])) {
        ResolveHelper resolveHelper = new ResolveHelper();
        resolveHelper.db = TxUnit.getConnection();
        resolveHelper.table = "PPN";
        resolveHelper.childTables = new String[] {"PPN_DTL", "PPN_SCP"};
        resolveHelper.changeKey(key, ret.value);
      }
      BigDecimal ownerId = (BigDecimal) ((Object[]) ret.value)[0];
      String docNo = (String) ((Object[]) ret.value)[1];
      // The note, under its final key, must belong to the session owner.
      if (ownerId.compareTo(ownerId()) != 0) {
        throw new IllegalArgumentException();
      }
      validate("PURCHASE_PRICING_NOTE_MODIFY", err);
      // Locks the note until the changes are committed.
      if (update(ownerId, docNo, "PROGRESS = PROGRESS", "PROGRESS = 'PG'", "F") != 1) {
        throw fail("MSG_DOC_CAN_NOT_BE_MODIFIED", docNo);
      }
      Date now = now();
      if (header.getNewRecord(0).getField("EFF_DATE").isNull()) {
        header.getNewRecord(0).getField("EFF_DATE").setDate(now);
      }
      header.getNewRecord(0).getField("OPR_ID").setNumber(userId());
      header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      // Checker and state columns are omitted, so a modify cannot change the note's state.
      save(ownerId, docNo, (DeltaRecordSet[]) parms, new String[] {"CHKR_ID", "CHK_TIME",
          "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"}, delta);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /** A pending or confirmed note, not suspended or cancelled, is removed with lines and scope. */
  public boolean remove(Object key, VariantHolder<String> err) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
      String docNo = (String) ((Object[]) key)[1];
      if (ownerId.compareTo(ownerId()) != 0) {
        throw new IllegalArgumentException();
      }
      validate("PURCHASE_PRICING_NOTE_DELETE", err);
      // Only PG and CN notes may be removed; checked or executed notes are refused.
      if (update(ownerId, docNo, "PROGRESS = PROGRESS", "PROGRESS IN ('PG', 'CN')", "F") != 1) {
        throw fail("MSG_DOC_CAN_NOT_BE_DELETED", docNo);
      }
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "PPN";
      resolveHelper.childTables = new String[] {"PPN_DTL", "PPN_SCP"};
      // The child tables are named so that the note's lines and vender rows are deleted together
      // with the header.
      resolveHelper.removeByKey(key);
      audit("PURCHASE_PRICING_NOTE_DELETE", docNo);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * PG -> CN. Lines are required when DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED says so for PPN.
   * Scope 'D' keeps no venders; scope 'U' needs at least one, each a vender of the unit whose
   * agreement the unit controls ('E') and whose prices are not taken from another vender's.
   */
  public boolean confirm(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String docNum = (String) ((Object[]) key)[1];
      validate("PURCHASE_PRICING_NOTE_CONFIRM", message);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String check = WaiterFactory.getWaiter(SysParameterHome.class)
          .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED");
      // The parameter is a patterned code table looked up for PPN; the empty-line check runs only
      // when that entry reads as true.
      if (BoolStr.getBoolean(new PatternedCodeTable(check).get(new String[] {"PPN"}, null))
          && count(stmt, "SELECT COUNT(*) AS CNT FROM PPN_DTL A" + KEY_WHERE, unitId, docNum) == 0) {
        throw fail("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED", docNum);
      }
      // The state changes before the scope checks; a failing check throws, and the rollback
      // restores PG.
      if (update(unitId, docNum, "PROGRESS = 'CN'", "PROGRESS = 'PG'", "F") == 0) {
        throw fail("MSG_DOC_CAN_NOT_BE_CONFIRMED", docNum);
      }
      // Scope 'D' prices only the default vender, so any vender rows left on the note are dropped.
      if ("D".equals(scope(stmt, unitId, docNum))) {
        stmt.prepare("DELETE FROM PPN_SCP WHERE UNIT_ID = :UNIT_ID AND PPN_NUM = :PPN_NUM");
        bindKey(stmt, unitId, docNum);
        stmt.executeUpdate();
      } else {
        if (count(stmt, "SELECT COUNT(*) AS CNT FROM PPN_SCP A" + KEY_WHERE, unitId, docNum) == 0) {
          throw new IllogicException(resourceBundle.getString("MSG_PRICING_SCOPE_IS_REQUIRED"));
        }
        // Returns the first vender row that is not a vender of the unit (B.VENDER_ID null), whose
        // agreement the unit does not control (PSA_CTLR not 'E'), or whose agreement refers to
        // another vender's price list (PU_PRL_REF_ID differs from VENDER_ID).
        stmt.prepare("SELECT C.UNIT_NUM FROM (((PPN_SCP A LEFT OUTER JOIN VENDER B ON " +
            "(A.UNIT_ID = B.OWNER_ID AND A.VENDER_ID = B.VENDER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.VENDER_ID = C.UNIT_ID)) " +
            "LEFT OUTER JOIN PSA D ON (B.VENDER_ID = D.VENDER_ID AND B.OWNER_ID = D.VENDEE_ID AND " +
            "B.PSA_CTLR = D.PSA_CTLR))" + KEY_WHERE + " AND (B.VENDER_ID IS NULL OR " +
            "B.PSA_CTLR <> 'E' OR (D.PU_PRL_REF_ID IS NOT NULL AND D.VENDER_ID <> D.PU_PRL_REF_ID))");
        bindKey(stmt, unitId, docNum);
        ResultSet rst = stmt.executeQuery();
        if (rst.next()) {
          throw new IllogicException(MessageFormat.format(resourceBundle.getString(
              "MSG_INVALID_VENDER_IN_SCOPE"), rst.getString("UNIT_NUM")));
        }
        rst.close();
      }
      stmt.close();
      broadcast("PURCHASE_PRICING_NOTE_CONFIRMED", unitId, docNum);
      // When headerUp is given, the note is read back so the client sees the new state.
      return refresh(key, headerUp, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean redo(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    // CN back to PG; unlike the other transitions, it is not audited.
    return transition(key, headerUp, message, "PURCHASE_PRICING_NOTE_REDO", "PROGRESS = 'PG'",
        "PROGRESS = 'CN'", "F", "MSG_DOC_CAN_NOT_BE_REDONE", false);
  }

  /** CN -> CK; checker and time are recorded. */
  public boolean check(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    return transition(key, headerUp, message, "PURCHASE_PRICING_NOTE_CHECK",
        "PROGRESS = 'CK', CHKR_ID = :USER_ID, CHK_TIME = :NOW", "PROGRESS = 'CN'", "F",
        "MSG_DOC_CAN_NOT_BE_CHECKED", true);
  }

  public boolean uncheck(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    return transition(key, headerUp, message, "PURCHASE_PRICING_NOTE_UNCHECK",
        "PROGRESS = 'CN', CHKR_ID = NULL, CHK_TIME = NULL", "PROGRESS = 'CK'", "F",
        "MSG_DOC_CAN_NOT_BE_UNCHECKED", true);
  }

  public boolean suspend(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    // Suspends a note in any state but EX; SUSPENDED must currently be 'F'.
    return transition(key, headerUp, message, "PURCHASE_PRICING_NOTE_SUSPEND", "SUSPENDED = 'T'",
        "PROGRESS <> 'EX'", "F", "MSG_DOC_CAN_NOT_BE_SUSPENDED", true);
  }

  public boolean resume(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    // "1 = 1" accepts any progress; the note must currently be suspended ('T').
    return transition(key, headerUp, message, "PURCHASE_PRICING_NOTE_RESUME", "SUSPENDED = 'F'",
        "1 = 1", "T", "MSG_DOC_CAN_NOT_BE_RESUMED", true);
  }

  public boolean abolish(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    // Cancels a note that is not yet executed and not suspended.
    return transition(key, headerUp, message, "PURCHASE_PRICING_NOTE_ABOLISH", "CANCELLED = 'T'",
        "PROGRESS IN ('PG', 'CN', 'CK')", "F", "MSG_DOC_CAN_NOT_BE_ABOLISHED", true);
  }

  /**
   * CK -> EX, from the effective date on: writes the note's prices into XPL (replacing those of
   * the same venders, classes and price type) and XPL_H, and queues a planned cost update
   * (PC_SYN_TASK) when the unit costs at fixed planned cost and SYNCHRONIZE_PLANNED_COST_BY_
   * PURCHASE_PRICE is on for it.
   */
  public boolean execute(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String docNum = (String) ((Object[]) key)[1];
      validate("PURCHASE_PRICING_NOTE_EXECUTE", message);
      // The state changes first, so EXEC_TIME holds the execution time that the history rows below
      // copy from A.EXEC_TIME. If any later step fails, the rollback returns the note to CK.
      if (update(unitId, docNum, "PROGRESS = 'EX', EFFECTIVE = 'T', EXTR_ID = :USER_ID, " +
          "EXEC_TIME = :NOW", "PROGRESS = 'CK'", "F") == 0) {
        throw fail("MSG_DOC_CAN_NOT_BE_EXECUTED", docNum);
      }
      // The before-execute wedge runs after the state change and before any price is written.
      WedgeManager.run(PurchasePricingNoteWaiter.class.getName() + ".beforeExecute", key);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      RecordSet note = new RecordSet();
      load(stmt, "SELECT A.XP_TYPE, A.PRC_SCP, A.RSV_UNIT, A.EFF_DATE FROM PPN A" + KEY_WHERE,
          unitId, docNum, note);
      String xpType = note.getRecord(0).getField("XP_TYPE").getString();
      boolean byDefault = "D".equals(note.getRecord(0).getField("PRC_SCP").getString());
      boolean rsvUnit = BoolStr.getBoolean(note.getRecord(0).getField("RSV_UNIT").getString());
      Date effDate = note.getRecord(0).getField("EFF_DATE").getDate();
      Date today = WaiterFactory.getWaiter(SysInformationHome.class).date();
      // A note is refused when its effective date is after the system date, for example a note
      // effective tomorrow; a null effective date does not block it.
      if (effDate != null && effDate.compareTo(today) > 0) {
        throw new IllogicException(resourceBundle.getString(
            "MSG_DOC_CAN_NOTE_BE_EXECUTED_BEFORE_EFF_DATE"));
      }

      // The venders priced: the default vender (GLOBAL_ID) for scope 'D', else PPN_SCP.
      String venders = byDefault
          ? "(SELECT UNIT_ID, PPN_NUM, " + Global.GLOBAL_ID + " AS VENDER_ID FROM PPN)"
          : "PPN_SCP";
      // Joins the note to each vender and each line, one row per pair: two venders and three lines
      // give six price rows.
      String lines = "FROM ((PPN A INNER JOIN " + venders + " B ON (A.UNIT_ID = B.UNIT_ID AND " +
          "A.PPN_NUM = B.PPN_NUM)) INNER JOIN PPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND " +
          "A.PPN_NUM = C.PPN_NUM))" + KEY_WHERE;
      // Shared column list for history rows; PRC_OPR is 'D' for prices dropped and 'M' for prices
      // the note writes.
      String history = "INSERT INTO XPL_H (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, " +
          "UNIT_ID, XPN_NUM, PRC_OPR, EXEC_TIME, PRC_PLCY, UNIT_PRICE, DISC_RATE, TAX_RATE, " +
          "FNL_PRICE, SPEC_OFR, EXPD_DATE) ";

      // The archive insert must run before the delete, because it selects the very rows the delete
      // removes.
      if (byDefault && !rsvUnit) {
        // The default prices replace the vender-specific ones of the same classes: archived as
        // dropped ('D') and removed.
        String specific = " FROM XPL WHERE VENDEE_ID = :UNIT_ID AND PRC_CTLR = 'E' AND " +
            "XP_TYPE = :XP_TYPE AND VENDER_ID <> " + Global.GLOBAL_ID + " AND EXISTS " +
            "(SELECT 1 FROM PPN_DTL C WHERE C.UNIT_ID = :UNIT_ID AND C.PPN_NUM = :PPN_NUM AND " +
            "C.PROD_CLS_ID = XPL.PROD_CLS_ID)";
        execute(stmt, history + "SELECT VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, " +
            ":UNIT_ID, :PPN_NUM, 'D', :NOW, PRC_PLCY, UNIT_PRICE, DISC_RATE, TAX_RATE, " +
            "FNL_PRICE, SPEC_OFR, EXPD_DATE" + specific, unitId, docNum, xpType);
        execute(stmt, "DELETE" + specific, unitId, docNum, xpType);
      }
      // Existing prices of the same venders, classes and price type are removed so the insert
      // below adds each vender/class pair only once.
      execute(stmt, "DELETE FROM XPL WHERE VENDEE_ID = :UNIT_ID AND PRC_CTLR = 'E' AND " +
          "XP_TYPE = :XP_TYPE AND EXISTS (SELECT 1 " + lines + " AND B.VENDER_ID = XPL.VENDER_ID " +
          "AND C.PROD_CLS_ID = XPL.PROD_CLS_ID)", unitId, docNum, xpType);
      execute(stmt, "INSERT INTO XPL (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, " +
          "PRC_PLCY, UNIT_PRICE, DISC_RATE, TAX_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) " +
          "SELECT B.VENDER_ID, A.UNIT_ID, 'E', A.XP_TYPE, C.PROD_CLS_ID, C.PRC_PLCY, " +
          "C.UNIT_PRICE, C.DISC_RATE, C.TAX_RATE, C.FNL_PRICE, C.SPEC_OFR, A.EXPD_DATE " + lines,
          unitId, docNum, xpType);
      // The history rows repeat the inserted prices, stamped with this note's key and execution
      // time.
      execute(stmt, history + "SELECT B.VENDER_ID, A.UNIT_ID, 'E', A.XP_TYPE, C.PROD_CLS_ID, " +
          "A.UNIT_ID, A.PPN_NUM, 'M', A.EXEC_TIME, C.PRC_PLCY, C.UNIT_PRICE, C.DISC_RATE, " +
          "C.TAX_RATE, C.FNL_PRICE, C.SPEC_OFR, A.EXPD_DATE " + lines, unitId, docNum, xpType);

      // The unit's planned costs follow its purchase prices when it costs at fixed planned cost.
      HashMap<String, Object> env = new HashMap<String, Object>();
      env.put("OWNER_ID", unitId);
      // Only units with a fixed cost mode are considered; the parameter is then read for this unit
      // through the OWNER_ID entry.
      if (count(stmt, "SELECT COUNT(*) AS CNT FROM AB_PF A WHERE A.UNIT_ID = :UNIT_ID AND " +
          "A.COST_MODE = 'FIX'", unitId, docNum) > 0
          && BoolStr.getBoolean(WaiterFactory.getWaiter(
              SysParameterHome.class).getValueByEnv(
              "SYNCHRONIZE_PLANNED_COST_BY_PURCHASE_PRICE", env))) {
        // xpType is null here, so no XP_TYPE is bound; :UNIT_ID fills both UNIT_ID and
        // COST_UNIT_ID.
        execute(stmt, "INSERT INTO PC_SYN_TASK (DOC_TYPE, UNIT_ID, DOC_NUM, COST_UNIT_ID, " +
            "SUSPENDED) VALUES ('PPN', :UNIT_ID, :PPN_NUM, :UNIT_ID, 'F')", unitId, docNum, null);
      }
      stmt.close();
      broadcast("PURCHASE_PRICING_NOTE_EXECUTED", unitId, docNum);
      audit("PURCHASE_PRICING_NOTE_EXECUTE", docNum);
      // The after-execute wedge runs last, after the prices, broadcast and audit, within the same
      // transaction.
      WedgeManager.run(PurchasePricingNoteWaiter.class.getName() + ".execute", key);
      return refresh(key, headerUp, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * To-do count of the unit (param[1]): notes to confirm (PG), check (CN) or execute (CK), not
   * suspended or cancelled, dated within the last TODO_TRACE_DAYS days (PPN entry; 3 when unset).
   */
  public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids,
                             VariantHolder<Integer> count, VariantHolder<String> filter,
                             VariantHolder<String> message) {
    try {
      // The unit comes from the second element of param.
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[1];
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));
      String progress = todoType.endsWith("TO_CONFIRM") ? "PG" : todoType.endsWith("TO_CHECK")
          ? "CN" : todoType.endsWith("TO_EXECUTE") ? "CK" : null;
      ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, progress != null ? "=" : "ISN");
      if (progress != null) {
        leaf.setString(progress);
      }
      tree.addChildLast(tree.getRoot(), leaf);
      for (String flag : new String[] {"CANCELLED", "SUSPENDED"}) {
        leaf = new ConditionLeafNode(flag, RecordFieldFormat.STRING, "=");
        leaf.setString("F");
        tree.addChildLast(tree.getRoot(), leaf);
      }
      // Any failure reading or parsing the PPN entry, including a missing entry, falls back to 3
      // days.
      int days;
      try {
        days = Integer.parseInt(new PatternedCodeTable(WaiterFactory
            .getWaiter(SysParameterHome.class).getValue("TODO_TRACE_DAYS")).get(
            new String[] {"PPN"}, null));
      } catch (Exception e) {
        days = 3;
      }
      Calendar from = Calendar.getInstance();
      from.setTime(now());
      // The cutoff is now minus the days, to the current time of day, and DOC_DATE must be later
      // than it: with 3 days, a note dated more than 72 hours ago is not counted.
      from.add(Calendar.DAY_OF_MONTH, -days);
      leaf = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
      leaf.setDate(from.getTime());
      tree.addChildLast(tree.getRoot(), leaf);

      HashMap<String, Object> options = new HashMap<String, Object>();
      options.put("filter", tree);
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM PPN", "UNIT_ID = :UNIT_ID", "",
          "", "", options, null);
      stmt.setBigDecimal("UNIT_ID", unitId);
      ResultSet rst = stmt.executeQuery();
      count.value = rst.next() ? rst.getInt("CNT") : 0;
      rst.close();
      stmt.close();
      // The same condition tree is returned marshalled, so the caller can list exactly the notes
      // counted.
      filter.value = new String(tree.marshal());
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * One state change: checks the privilege, runs UPDATE PPN SET set WHERE key AND
   * progressCondition AND SUSPENDED = suspended AND CANCELLED = 'F' (sentence on no row), runs
   * the wedge and broadcast of a check, audits when asked, and reads the note into headerUp.
   */
  private boolean transition(Object key, VariantHolder<Object> headerUp,
                             VariantHolder<String> message, String privilege, String set,
                             String progressCondition, String suspended, String sentence,
                             boolean audit) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String docNum = (String) ((Object[]) key)[1];
      validate(privilege, message);
      if (update(unitId, docNum, set, progressCondition, suspended) == 0) {
        throw fail(sentence, docNum);
      }
      // Only the check privilege ends with "_CHECK"; "_UNCHECK" does not, so the check wedge and
      // message run only for check.
      if (privilege.endsWith("_CHECK")) {
        WedgeManager.run(PurchasePricingNoteWaiter.class.getName() + ".check", key);
        broadcast("PURCHASE_PRICING_NOTE_CHECKED", unitId, docNum);
      }
      if (audit) {
        audit(privilege, docNum);
      }
      return refresh(key, headerUp, message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /** UPDATE PPN SET set (may use :USER_ID and :NOW) for the key in the given state. */
  private static int update(BigDecimal unitId, String docNum, String set, String progressCondition,
                            String suspended) throws Exception {
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    stmt.prepare("UPDATE PPN SET " + set + " WHERE UNIT_ID = :UNIT_ID AND PPN_NUM = :PPN_NUM AND " +
        progressCondition + " AND SUSPENDED = :SUSPENDED AND CANCELLED = 'F'");
    bindKey(stmt, unitId, docNum);
    stmt.setString("SUSPENDED", suspended);
    // A set clause with :USER_ID also gets :NOW bound; the shown callers use the two together.
    if (set.contains(":USER_ID")) {
      stmt.setBigDecimal("USER_ID", userId());
      stmt.setTimestamp("NOW", new Timestamp(now().getTime()));
    }
    // The row count is the state test: zero means the note was not in the required state,
    // suspended flag or uncancelled condition.
    int rows = stmt.executeUpdate();
    stmt.close();
    return rows;
  }

  /** Saves header, lines and venders of the note (deltas in that order) and returns the saved deltas. */
  private static void save(BigDecimal unitId, String docNo, DeltaRecordSet[] deltas,
                           String[] omitFields, VariantHolder<Object> delta) throws Exception {
    ResolveHelper resolveHelper = new ResolveHelper();
    resolveHelper.db = TxUnit.getConnection();
    // Key values for the lines and vender rows are supplied from the note's key, so client deltas
    // need not carry them.
    resolveHelper.option = 1;
    HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
    foreignKeyValues.put("UNIT_ID", unitId);
    foreignKeyValues.put("PPN_NUM", docNo);
    resolveHelper.foreignKeyValues = foreignKeyValues;
    String[] tables = {"PPN", "PPN_DTL", "PPN_SCP"};
    DeltaRecordSet[] result = new DeltaRecordSet[tables.length];
    for (int i = 0; i < tables.length; i++) {
      resolveHelper.table = tables[i];
      // Omitted fields apply only to the header table.
      resolveHelper.omitFields = i == 0 ? omitFields : null;
      // The header is always saved; line and vender deltas are saved only when they hold records.
      if (i == 0 || deltas[i].recordCount() > 0) {
        resolveHelper.save(deltas[i]);
      }
      result[i] = new DeltaRecordSet();
      // The deltas are copied into new sets that are passed back to the client through delta.
      RecordSetHelper.saveToDeltaRecordSet(deltas[i], result[i]);
    }
    if (delta != null) {
      delta.value = result;
    }
  }

  /** Prepares sql, binds the key and, when given, :XP_TYPE and :NOW, and runs it. */
  private static void execute(NamedStatement stmt, String sql, BigDecimal unitId, String docNum,
                              String xpType) throws Exception {
    stmt.prepare(sql);
    bindKey(stmt, unitId, docNum);
    if (xpType != null) {
      stmt.setString("XP_TYPE", xpType);
    }
    // :NOW is bound only when the SQL uses it, so statements without it need no timestamp.
    if (sql.contains(":NOW")) {
      stmt.setTimestamp("NOW", new Timestamp(now().getTime()));
    }
    stmt.executeUpdate();
  }

  private static String scope(NamedStatement stmt, BigDecimal unitId, String docNum)
      throws Exception {
    RecordSet rs = new RecordSet();
    load(stmt, "SELECT A.PRC_SCP FROM PPN A" + KEY_WHERE, unitId, docNum, rs);
    // The first record is read without a check; callers run this after the note's state update
    // succeeded, so the row exists.
    return rs.getRecord(0).getField("PRC_SCP").getString();
  }

  private static int count(NamedStatement stmt, String sql, BigDecimal unitId, String docNum)
      throws Exception {
    stmt.prepare(sql);
    bindKey(stmt, unitId, docNum);
    ResultSet rst = stmt.executeQuery();
    int count = rst.next() ? rst.getInt("CNT") : 0;
    rst.close();
    return count;
  }

  private static void load(NamedStatement stmt, String sql, BigDecimal unitId, String docNum,
                           RecordSet target) throws Exception {
    // A null target loads nothing, which lets get skip the sets it was not given.
    if (target == null) {
      return;
    }
    stmt.prepare(sql);
    // A null unit means the SQL has no key clause, as in getStructure.
    if (unitId != null) {
      bindKey(stmt, unitId, docNum);
    }
    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), target);
  }

  private static void bindKey(NamedStatement stmt, BigDecimal unitId, String docNum) {
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("PPN_NUM", docNum);
  }

  private static boolean refresh(Object key, VariantHolder<Object> headerUp,
                                 VariantHolder<String> message) throws RemoteException {
    // A null holder skips the read and counts as success; otherwise the result of get is returned,
    // and get is reached through the waiter factory.
    return headerUp == null || WaiterFactory.getWaiter(
        PurchasePricingNoteHome.class).get(key, headerUp, message);
  }

  private static Exception fail(String sentence, String docNum) {
    // Sentences are formatted with the PPN caption as {0} and the note number as {1}.
    return new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(sentence),
        DataModel.getDefault().getCaption("PPN"), docNum));
  }

  private static void broadcast(String messageId, BigDecimal unitId, String docNum)
      throws Exception {
    // The note number is the message argument; the last argument carries the key as
    // "UNIT_ID=...;PPN_NUM=...".
    WaiterFactory.getWaiter(SysMessageHome.class).broadcast(messageId, unitId,
        Global.UNKNOWN_ID, new Object[] {docNum}, "UNIT_ID=" + unitId + ";PPN_NUM=" + docNum);
  }

  private static void audit(String auditId, String docNum) throws Exception {
    // Audit entries record the session owner's code and the note number.
    WaiterFactory.getWaiter(SysAuditHome.class).audit(null, auditId,
        new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum});
  }

  private static void validate(String privilege, VariantHolder<String> message) throws Exception {
    // A refused privilege leaves its reason in message, which becomes the exception text.
    if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege,
        Global.UNKNOWN_ID, message)) {
      throw new Exception(message.value);
    }
  }

  private static Date now() {
    return WaiterFactory.getWaiter(SysInformationHome.class).now();
  }

  private static BigDecimal userId() {
    // Both IDs are session context topics, so calls depend on a session whose context holds them.
    return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
  }

  private static BigDecimal ownerId() {
    return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
  }
}
