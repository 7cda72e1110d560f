/*
 * Keeps deposit bills: a DPB header row with DPB_PAY payment lines, keyed by shop ID and bill
 * number and passed around as a pair of record sets, header first and lines second. A bill is
 * stored by add with PROGRESS 'PG'. confirm moves it to 'CN' and works out EGC and point amounts,
 * and redo moves it back to 'PG'. execute moves 'CN' to 'EX', marks the bill effective and posts
 * every balance; abolish cancels a 'PG' or 'CN' bill, and reverse writes a negated mirror bill
 * through add. State changes rest on guarded UPDATEs whose zero row count means the bill was not
 * in the expected state, and a failed writing call fills the message holder, flags the transaction
 * unit for rollback and returns false. add and modify call confirm and execute through
 * WaiterFactory and hand a card password to execute in the CARD_PSWD environment entry.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositBillHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerRatingHome;
import com.jalratro.crosslink.customer.document.homeintf.DepositAccountHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysOtaApplyHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * Holds no instance fields; all database work uses TxUnit.getConnection(), so every step of a call
 * shares the caller's transaction and one setRollback undoes all steps made before it.
 */
public class DepositBillWaiter implements DepositBillHome {

  /**
   * Texts for this class's own error messages, loaded once; each key used below, such as
   * MSG_OPERATION_EXCEEDS_SERVICE_RANGE, must exist in the bundle or getString throws at that
   * check.
   */
  private static final ResourceBundle messages;

  static {
    // The bundle sits beside this class, e.g. com.jalratro.crosslink.customer.deposit.waiter.Res;
    // if getBundle cannot find it, class initialisation fails and no method can run.
    String bundleName = DepositBillWaiter.class.getPackage().getName()
      + ".Res";

    messages = ResourceBundle.getBundle(bundleName);
  }

  // SQLs for Home Object

  private static final String billQuery =
    "SELECT A.SHOP_ID, B.UNIT_CODE AS SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, "
      + "D.UNIT_NAME AS SHOP_NAME, A.DPB_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_HIER_ID, "
      + "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.BRAND_ID, A.FSCL_UNIT_ID, "
      + "N.UNIT_CODE AS FSCL_UNIT_CODE, N.UNIT_NAME AS FSCL_UNIT_NAME, A.DPB_TYPE, "
      + "A.DA_ID, E.OWNER_ID, A.CUST_ID, A.CUST_OWNER_ID, F.PRSNL_NUM AS CUST_NUM, F2.PRSNL_CODE AS CUST_CODE, "
      + "F2.FULL_NAME AS CUST_NAME, A.DA_TYPE, E.DA_SN, A.DEP_TYPE, "
      + "A.DA_EXPD_DATE, A.EGC_EXPD_DATE, A.OPEN_DA, A.CARD_NUM, "
      + "A.OPEN_CARD, A.DEP_VAL, A.EGC_VAL, A.PAY_VAL, "
      + "A.PAY_TH_VAL, A.PNT_PS, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
      + "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.APV_REQD, A.APVR_ID, "
      + "I.PRSNL_NUM AS APVR_NUM, J.FULL_NAME AS APVR_NAME, M.USER_PSWD AS APVR_PSWD, "
      + "A.OTA_ID, A.EXTR_ID, K.PRSNL_NUM AS EXTR_NUM, "
      + "L.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, "
      + "A.PROGRESS, A.CANCELLED, A.REVERSED, A.IS_REV, "
      + "A.ORG_DPB_NUM, A.CMA_UNIT_ID, A.CMA_NUM, A.REMARKS FROM "
      + "(((((((((((((((DPB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
      + "LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT N ON (A.FSCL_UNIT_ID = N.UNIT_ID)) "
      + "LEFT OUTER JOIN DA E ON (A.DA_ID = E.DA_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CUST_ID = F.PRSNL_ID AND A.CUST_OWNER_ID = F.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL F2 ON (A.CUST_ID = F2.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.APVR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL J ON (A.APVR_ID = J.PRSNL_ID))"
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.EXTR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL L ON (A.EXTR_ID = L.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_USER M ON (A.UNIT_ID = M.OWNER_ID AND A.APVR_ID = M.USER_ID AND M.USER_ID IS NULL))";

  /**
   * Base select for payment lines with no WHERE clause, so callers append their own filter;
   * CUST_ID, OWNER_ID and DA_ID come from the CARD row that matches the line's CARD_NUM and stay
   * null when there is no such card.
   */
  private static final String payLineQuery =
    "SELECT A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, A.CARD_NUM, "
      + "M.CARD_PSWD, B.CUST_ID, B.OWNER_ID, B.DA_ID, A.ORG_PAY_VAL, A.EXCH_RATE, "
      + "A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, A.CARD_VALD FROM "
      + "((DPB_PAY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) "
      + "LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))";

  /**
   * Fills the holder with empty record sets whose field layout matches billQuery and payLineQuery.
   * A null holder value gets two new TransientRecordSets, and a caller may pass null in either
   * slot to skip that set. Failures return false with the formatted message instead of throwing.
   */
  public boolean getStructure(VariantHolder<Object> structure,
                              VariantHolder<String> holder) throws RemoteException {
    try {
      if(structure.value == null) {
        structure.value = new RecordSet[] {new TransientRecordSet(),new TransientRecordSet()};
      }
      RecordSet bill = ((RecordSet[]) structure.value)[0];
      RecordSet payLines = ((RecordSet[]) structure.value)[1];
      // Execute query statement
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Get bill data
      if (bill != null) {
        // '1 = 2' is never true, so the query returns no rows and only its column layout is loaded
        // into the record set.
        statement.prepare(DepositBillWaiter.billQuery + " WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), bill);
      }
      // Get payment line data
      if (payLines != null) {
        statement.prepare(DepositBillWaiter.payLineQuery + " WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), payLines);
      }

      statement.close();

      return true;
    } catch(Exception ex) {
      ExceptionFormat.format(ex, holder);

      return false;
    }
  }

  /**
   * Loads one bill by key Object[]{shopID, docNum}. With a null record nothing is loaded and the
   * result only says whether the header row exists; a null slot inside record skips that part.
   * Errors are rethrown as RemoteException, while an absent bill returns false with
   * MSG_DOC_DOES_NOT_EXIST in holder.
   */
  public boolean get(Object key, VariantHolder<Object> record,
                     VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];

      // Only a null holder value is replaced; an array supplied by the caller keeps its own record
      // sets, null slots included.
      if((record != null) && (record.value == null)) {
        record.value = new RecordSet[] {new TransientRecordSet(),new TransientRecordSet()};
      }

      RecordSet bill = (record != null) ? ((RecordSet[]) record.value)[0] : null;
      RecordSet payLines = (record != null) ? ((RecordSet[]) record.value)[1] : null;
      // Execute query statement
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(DepositBillWaiter.billQuery
        + "WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);

      boolean result;
      ResultSet rs = statement.executeQuery();
      // Get bill data
      if (bill != null) {
        RecordSetHelper.loadFromResultSet(rs, bill);
        // Existence is judged by the header rows alone; the payment lines do not change the
        // result.
        result = bill.recordCount() > 0;
      }
      else {
        // Without a header record set, one row from the cursor is enough to show that the bill
        // exists.
        result = rs.next();
      }
      // Get payment line data
      if (payLines != null) {
        statement.prepare(DepositBillWaiter.payLineQuery
          + " WHERE A.SHOP_ID = :SHOP_ID AND  A.DPB_NUM = :DPB_NUM");
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), payLines);
      }

      // The message names the document caption and the bill number; holder is left as it was when
      // the bill is found.
      if (!result) {
        holder.value = MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault()
          .getCaption("DPB"), docNum);
      }

      return result;
    } catch(Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Delegates to listLower with no hierarchy, which limits the rows to bills of the session's
   * OWNER_ID unit.
   */
  public boolean list(Object request, VariantHolder<Object> data,
                      VariantHolder<String> holder) throws RemoteException {
    return listLower(null, request, data, holder);
  }

  /**
   * Inserts one new bill with its payment lines. data is DeltaRecordSet[]{header, lines}; request,
   * when given, is an Object[] whose second slot may carry a chosen bill number. The header gets
   * defaults, the session operator and 'PG' progress, line card passwords are checked and both
   * tables are saved. When the client asked for 'CN' or 'EX' the bill is then confirmed and
   * possibly executed, and newData receives the final rows.
   */
  public boolean add(Object request, Object data, VariantHolder<Object> newKey,
                     VariantHolder<Object> newData, VariantHolder<String> holder)
    throws RemoteException {
    try {
      DeltaRecordSet bill = ((DeltaRecordSet[]) data)[0];
      DeltaRecordSet payLines = ((DeltaRecordSet[]) data)[1];

      // Only a single newly added bill record is accepted
      if ((bill.recordCount() != 1)
        || (bill.getState(0) != 1)) {
        throw new IllegalArgumentException();
      }

      // The shop ID taken from the new header is both the permission scope and the first part of
      // the new key.
      BigDecimal shopID = bill.getNewRecord(0).getField("SHOP_ID").getNumber();

      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      // The first argument is null here; the approver checks further down pass the approver's
      // {user ID, owner ID} pair in its place.
      if (!sysUserPa.validate(null, "DEPOSIT_BILL_ADD", shopID, holder)) {
        throw new Exception(holder.value);
      }

      String docNum = null;

      // With no request or no bill number in request[1], the next number of the 'DPB_NUM' sequence
      // for this shop is fetched; a supplied number is used unchanged.
      if((request == null) || (((Object[])request)[1] == null)) {
        SysRefNumberHome sysRefNumber = WaiterFactory.
          getWaiter(SysRefNumberHome.class);

        docNum = (String)sysRefNumber.fetch("DPB_NUM", shopID, 1);
      }
      else {
        docNum = (String)((Object[])request)[1];
      }

      // newKey is set before saving, so the caller has the key even though newData is built only
      // at the end.
      newKey.value = new Object[] {shopID, docNum};

      SysInformationHome sysInformation = WaiterFactory.
        getWaiter(SysInformationHome.class);
      // One server time feeds DOC_DATE, FSCL_DATE and OP_TIME, so all three agree on a new bill.
      java.util.Date sysDateTime = sysInformation.now();

      if (bill.getNewRecord(0).getField("DOC_DATE").isNull()) {
        bill.getNewRecord(0).getField("DOC_DATE").setDate(sysDateTime);
      }

      if (bill.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        bill.getNewRecord(0).getField("FSCL_DATE").setDate(sysDateTime);
      }

      // Null amounts become zero so that confirm and execute, which compare DEP_VAL and PAY_VAL
      // with zero and with each other, always have numbers to work on.
      if (bill.getNewRecord(0).getField("DEP_VAL").isNull()) {
        bill.getNewRecord(0).getField("DEP_VAL").setNumber(BigDecimal.ZERO);
      }

      if (bill.getNewRecord(0).getField("PAY_VAL").isNull()) {
        bill.getNewRecord(0).getField("PAY_VAL").setNumber(BigDecimal.ZERO);
      }

      // Operator fields always come from the session context and override whatever the client
      // sent.
      bill.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)  WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      bill.getNewRecord(0).getField("OPR_NUM").setString((String)  WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      bill.getNewRecord(0).getField("OPR_NAME").setString((String)  WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      bill.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDateTime);

      // A new bill is stored as not effective; in the code shown only execute sets EFFECTIVE to
      // 'T'.
      bill.getNewRecord(0).getField("EFFECTIVE").setString("F");

      // The requested progress is read before it is overwritten with 'PG', because the row must be
      // stored as 'PG' for confirm's guarded update from 'PG' to 'CN' to match.
      String requestedProgress = bill.getNewRecord(0).getField("PROGRESS").getString();

      bill.getNewRecord(0).getField("PROGRESS").setString("PG");
      bill.getNewRecord(0).getField("CANCELLED").setString("F");

      bill.getNewRecord(0).getField("REVERSED").setString("F");

      // Check IS_REV flag
      if (bill.getNewRecord(0).getField("IS_REV").isNull()) {
        bill.getNewRecord(0).getField("IS_REV").setString("F");
      }

      // A normal bill has ORG_DPB_NUM cleared; a reversal bill (IS_REV 'T') must name the bill it
      // reverses, else MSG_FIELD_IS_REQUIRED is raised.
      if (bill.getNewRecord(0).getField("IS_REV").getString().equals("F")) {
        bill.getNewRecord(0).getField("ORG_DPB_NUM").setString(null);
      }
      else if (bill.getNewRecord(0).getField("ORG_DPB_NUM").isNull()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
          .getDefault().getCaption("DPB.ORG_DPB_NUM")));
      }

      Card cardService = null;
      // Get PARAMETER waiter
      SysParameterHome sysParameter = WaiterFactory
        .getWaiter(SysParameterHome.class);

      // With OFFLINE on, card passwords are checked through the remote session named by
      // CUSTOMER_SYSTEM_AGENT_NAME via an RMI stub of Card; otherwise the local CardHome waiter is
      // cast to Card.
      if (BoolStr.getBoolean(sysParameter.getValue("OFFLINE"))) {
        ClientSession customerSA = Agency.getSession(sysParameter
          .getValue("CUSTOMER_SYSTEM_AGENT_NAME"));
        cardService = new RMIProxy(customerSA).newStub(Card.class);
      }
      else {
        cardService = (Card) WaiterFactory.getWaiter(CardHome.class);
      }

      // Each line starts as CARD_VALD 'F' and becomes 'T' only when a non-blank card number passes
      // validatePassword; a failed check does not stop add, but confirm later refuses point,
      // deposit and EGC pay lines that are not 'T'.
      for(int i = 0; i < payLines.recordCount(); i++) {
        // Validate entered card
        String cardNum = payLines.getNewRecord(i).getField("CARD_NUM").getString();

        payLines.getNewRecord(i).getField("CARD_VALD").setString("F");

        if((cardNum != null) && (cardNum.trim().length() > 0)) {
          if(cardService.validatePassword(cardNum,
            payLines.getNewRecord(i).getField("CARD_PSWD").getString(), holder)) {
            payLines.getNewRecord(i).getField("CARD_VALD").setString("T");
          }
        }
      }

      // Save document
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      // An approval-required bill must carry the approver's password, checked for the approver ID
      // within the session's owner unit before anything is written.
      if (BoolStr.getBoolean(bill.getNewRecord(0).getField("APV_REQD").getString())) {
        String existingPSWD = bill.getNewRecord(0).getField("APVR_PSWD").getString();
        BigDecimal existingUserId = bill.getNewRecord(0).getField("APVR_ID").
          getNumber();
        BigDecimal existingUnitId = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");

        if (!WaiterFactory.getWaiter(SysUserHome.class)
          .validatePassword(new Object[] {existingUserId, existingUnitId}, existingPSWD, holder)) {
          throw new Exception(holder.value);
        }
      }

      // The header is saved with DPB_PAY as its child table, and foreignKeyValues carries the new
      // SHOP_ID and DPB_NUM to the helper; EXTR_ID and EXEC_TIME are left out because execute
      // fills them.
      helper.table = "DPB";
      helper.childTables = new String[] {"DPB_PAY"};
      helper.option = 1;

      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      foreignKeyValues.put("SHOP_ID", shopID);
      foreignKeyValues.put("DPB_NUM", docNum);
      helper.foreignKeyValues = foreignKeyValues;
      helper.omitFields = new String[] {"EXTR_ID", "EXEC_TIME"};
      helper.save(bill);

      // Lines are saved with the same helper and key, then the header's PAY_VAL is replaced by the
      // helper's PAY_VAL aggregate so the returned record matches what the table now holds.
      if (payLines.recordCount() > 0) {
        helper.table = "DPB_PAY";
        helper.childTables = null;
        helper.save(payLines);
        // Refresh the final value of payment value
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

        aggregates[0] = new ResolveHelper.Aggregate(0,
          "PAY_VAL", "PAY_VAL");

        Object[] values = helper.aggregate(aggregates, "DPB");

        if (bill.recordCount() == 1) {
          bill.getNewRecord(0).getField("PAY_VAL").setNumber((BigDecimal) values[0]);
        }
      }
      // Validate operator
      if (BoolStr.getBoolean(bill.getNewRecord(0).getField("APV_REQD").getString())) {
        String existingPSWD = bill.getNewRecord(0).getField("APVR_PSWD").getString();
        BigDecimal existingUserId = bill.getNewRecord(0).getField("APVR_ID").
          getNumber();
        BigDecimal existingUnitId = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");
        SysUserHome sysUserHome = WaiterFactory.getWaiter(SysUserHome.class);
        Object[] approver = new Object[] {existingUserId, existingUnitId};

        if (!sysUserHome.validatePassword(approver,
                                          existingPSWD, holder)) {
          throw new Exception(holder.value);
        }
        // Verify special operation
        if (!sysUserPa.validate(approver,
          "DEPOSIT_BILL_APPROVE", shopID, holder)) {
          throw new Exception(holder.value);
        }
      }

      // Invokes WedgeManager under the name of this class plus '.add' with the new key, after the
      // bill is saved and before any confirm or execute.
      WedgeManager.run(DepositBillWaiter.class.getName() + ".add", newKey.value);
      // Confirm and execute
      VariantHolder<Object> savedBill = new VariantHolder<>();

      savedBill.value = new RecordSet[] {new RecordSet(),new RecordSet()};

      // Only 'CN' or 'EX' in the client's PROGRESS trigger follow-up steps, and any other value
      // leaves the bill at 'PG'; 'EX' needs both calls because execute accepts only 'CN' bills.
      if ((requestedProgress != null)
        && (requestedProgress.equals("CN") || requestedProgress.equals("EX"))) {
        DepositBillHome depositBill = WaiterFactory.
          getWaiter(DepositBillHome.class);

        if (!depositBill.confirm(newKey.value, savedBill, holder)) {
          throw new Exception(holder.value);
        }

        if (requestedProgress.equals("EX")) {
          // The header's CARD_PSWD is published as the CARD_PSWD environment entry because execute
          // reads it there when it opens a new card; the finally block removes it even when
          // execute fails.
          if (bill.getNewRecord(0).getField("CARD_PSWD") != null) {
            WaiterFactory.registerEnv("CARD_PSWD", bill.getNewRecord(0).getField("CARD_PSWD").getString());
          }
          try {
            if (!depositBill.execute(newKey.value, savedBill, holder)) {
              throw new Exception(holder.value);
            }
          }
          finally {
            if (bill.getNewRecord(0).getField("CARD_PSWD") != null) {
              WaiterFactory.deregisterEnv("CARD_PSWD");
            }
          }
        }

        // The row returned by confirm or execute, which they re-read through get, overwrites the
        // header so computed fields such as EGC_VAL, PNT_PS and PROGRESS reach the caller.
        bill.getNewRecord(0).copyFrom(((RecordSet[]) savedBill.value)[0].getRecord(0), null);
      }

      // newData is optional; when it is given, both record sets are turned into fresh delta sets
      // for the client.
      if (newData != null) {
        DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};

        RecordSetHelper.saveToDeltaRecordSet(bill, deltas[0]);
        RecordSetHelper.saveToDeltaRecordSet(payLines, deltas[1]);

        newData.value = deltas;
      }

      return true;
    } catch(Exception ex) {
      ExceptionFormat.format(ex, holder);
      // Rollback undoes the inserted rows and any confirm or execute work already done within this
      // call.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Updates a 'PG', uncancelled bill and may then confirm or execute it, as the PROGRESS sent by
   * the client asks. key is the stored key; newKey.value may carry a changed key and is set to key
   * when null. Both the incoming and the stored UNIT_ID must equal the session OWNER_ID. newData
   * must not be null, since it always receives the result.
   */
  public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
                        VariantHolder<Object> newData, VariantHolder<String> message)
    throws RemoteException {
    try {
      DeltaRecordSet bill = ((DeltaRecordSet[]) data)[0];
      DeltaRecordSet payLines = ((DeltaRecordSet[]) data)[1];

      // Only a single modified bill record is accepted
      if ((bill.recordCount() != 1)
        || (bill.getState(0) != 2)) {
        throw new IllegalArgumentException();
      }

      // 防止跨營運體修改單據
      BigDecimal unitID = bill.getNewRecord(0).getField("UNIT_ID").getNumber();
      // Only the header is fetched; the null second slot makes get skip the lines.
      VariantHolder<Object> storedBill = new VariantHolder<>();

      storedBill.value = new RecordSet[] {new RecordSet(), null};
      if (!WaiterFactory.getWaiter(DepositBillHome.class)
        .get(key, storedBill, message)) {
        throw new Exception(message.value);
      }

      BigDecimal storedUnitID = ((RecordSet[]) storedBill.value)[0].getRecord(0).getField("UNIT_ID").getNumber();

      // The incoming and the stored unit must both be the session owner, so a bill can neither be
      // moved to another unit nor edited from one; a mismatch throws IllegalArgumentException.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitID)
        || !WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(storedUnitID)) {
        throw new IllegalArgumentException();
      }

      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_MODIFY",
                              shopID, message)) {
        throw new Exception(message.value);
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      // Check changed primary key
      if (newKey.value == null) {
        newKey.value = key;
      }
      else {
        BigDecimal originalShopID = (BigDecimal)((Object[]) newKey.value)[0];
        String originalDocNum = (String)((Object[]) newKey.value)[1];

        if (((BigDecimal)((Object[]) key)[0]).compareTo(originalShopID) != 0
          || !((String)((Object[]) key)[1]).equals(originalDocNum)) {
          helper.table = "DPB";
          helper.childTables = new String[] {"DPB_PAY"};
          helper.changeKey(key, newKey.value);
        }
      }

      // From here on the possibly renamed key is used for the lock, the save and the follow-up
      // calls.
      shopID = (BigDecimal)((Object[]) newKey.value)[0];
      String docNum = (String)((Object[]) newKey.value)[1];

      // Lock document
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The no-op update locks the row and counts it only while PROGRESS is 'PG' and CANCELLED is
      // 'F'; a confirmed, executed, cancelled or absent bill yields a count other than 1 and
      // cannot be modified.
      statement.prepare(
        "UPDATE DPB SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID "
          + "AND DPB_NUM = :DPB_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");

      int updated = statement.executeUpdate();

      if (updated != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }
      // Prepare record
      SysInformationHome sysInformation = WaiterFactory.
        getWaiter(SysInformationHome.class);
      java.util.Date sysDateTime = sysInformation.now();

      // Unlike add, DOC_DATE is kept as sent; only an empty FSCL_DATE and empty amounts get
      // defaults.
      if (bill.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        bill.getNewRecord(0).getField("FSCL_DATE").setDate(sysDateTime);
      }

      if (bill.getNewRecord(0).getField("DEP_VAL").isNull()) {
        bill.getNewRecord(0).getField("DEP_VAL").setNumber(BigDecimal.ZERO);
      }

      if (bill.getNewRecord(0).getField("PAY_VAL").isNull()) {
        bill.getNewRecord(0).getField("PAY_VAL").setNumber(BigDecimal.ZERO);
      }

      // Operator and time are stamped again with the session user on every modification.
      bill.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)  WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      bill.getNewRecord(0).getField("OPR_NUM").setString((String)  WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      bill.getNewRecord(0).getField("OPR_NAME").setString((String)  WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      bill.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDateTime);

      bill.getNewRecord(0).getField("CANCELLED").setString("F");

      bill.getNewRecord(0).getField("REVERSED").setString("F");

      // Check IS_REV flag
      if (bill.getNewRecord(0).getField("IS_REV").isNull()) {
        bill.getNewRecord(0).getField("IS_REV").setString("F");
      }

      // Same IS_REV rule as in add: a reversal bill must keep its ORG_DPB_NUM.
      if (bill.getNewRecord(0).getField("IS_REV").getString().equals("F")) {
        bill.getNewRecord(0).getField("ORG_DPB_NUM").setString(null);
      }
      else if (bill.getNewRecord(0).getField("ORG_DPB_NUM").isNull()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
          .getDefault().getCaption("DPB.ORG_DPB_NUM")));
      }

      // Save document
      helper.table = "DPB";
      helper.childTables = new String[] {"DPB_PAY"};
      helper.option = 1;

      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

      foreignKeyValues.put("SHOP_ID", shopID);
      foreignKeyValues.put("DPB_NUM", docNum);
      helper.foreignKeyValues = foreignKeyValues;
      // EFFECTIVE, PROGRESS and CANCELLED are omitted, so the stored workflow state is kept; the
      // PROGRESS that was sent is read below only to choose the follow-up calls.
      helper.omitFields = new String[] {"EXTR_ID", "EXEC_TIME", "EFFECTIVE",
        "PROGRESS", "CANCELLED"};
      helper.save(bill);

      // As in add, the lines are saved and the header's PAY_VAL is refreshed from the aggregate.
      if (payLines.recordCount() > 0) {
        helper.table = "DPB_PAY";
        helper.childTables = null;
        helper.save(payLines);
        // Refresh the final value of payment value
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

        aggregates[0] = new ResolveHelper.Aggregate(0,
          "PAY_VAL", "PAY_VAL");

        Object[] values = helper.aggregate(aggregates, "DPB");

        if (bill.recordCount() == 1) {
          bill.getNewRecord(0).getField("PAY_VAL").setNumber((BigDecimal) values[0]);
        }
      }
      // Verify entered operator and password
      if (BoolStr.getBoolean(bill.getNewRecord(0).getField("APV_REQD").getString())) {
        String existingPSWD = bill.getNewRecord(0).getField("APVR_PSWD").getString();
        BigDecimal existingUserId = bill.getNewRecord(0).getField("APVR_ID").
          getNumber();
        BigDecimal existingUnitId = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");

        if (!WaiterFactory.getWaiter(SysUserHome.class)
          .validatePassword(new Object[] {existingUserId, existingUnitId}, existingPSWD, message)) {
          throw new Exception(message.value);
        }
      }
      // Confirm and execute
      String currentProgress = bill.getNewRecord(0).getField("PROGRESS").getString();
      VariantHolder<Object> savedBill = new VariantHolder<>();

      savedBill.value = new RecordSet[] {new RecordSet(),new RecordSet()};

      // After confirm, the re-read header is copied over the client record and each line takes the
      // values of the saved line with the same LINE_NUM; lines with no match keep what was sent.
      if ((currentProgress != null) && (currentProgress.equals("CN"))) {
        DepositBillHome depositBill = WaiterFactory.
          getWaiter(DepositBillHome.class);

        if (!depositBill.confirm(newKey.value, savedBill, message)) {
          throw new Exception(message.value);
        }

        ((RecordSet[]) savedBill.value)[0].getRecord(0).copyTo(bill.getNewRecord(0), null);
        for (int i = 0; i < payLines.recordCount(); i++) {
          int line = ((RecordSet[]) savedBill.value)[1].locate(0, "LINE_NUM",
            payLines.getNewRecord(i).getField("LINE_NUM").getNumber(), 0);

          if (line >= 0) {
            ((RecordSet[]) savedBill.value)[1].getRecord(line).copyTo(payLines.getNewRecord(i), null);
          }
        }
      }
      else if ((currentProgress != null) && (currentProgress.equals("EX"))) {
        // 'EX' runs confirm and then execute, with the header's CARD_PSWD placed in the
        // environment for a card opened by execute.
        if (bill.getNewRecord(0).getField("CARD_PSWD") != null) {
          WaiterFactory.registerEnv("CARD_PSWD", bill.getNewRecord(0).getField("CARD_PSWD").getString());
        }
        DepositBillHome depositBill = WaiterFactory.
          getWaiter(DepositBillHome.class);

        if (!depositBill.confirm(newKey.value, savedBill, message)) {
          throw new Exception(message.value);
        }

        if (!depositBill.execute(newKey.value, savedBill, message)) {
          throw new Exception(message.value);
        }

        ((RecordSet[]) savedBill.value)[0].getRecord(0).copyTo(bill.getNewRecord(0), null);
        for (int i = 0; i < payLines.recordCount(); i++) {
          int line = ((RecordSet[]) savedBill.value)[1].locate(0, "LINE_NUM",
            payLines.getNewRecord(i).getField("LINE_NUM").getNumber(), 0);

          if (line >= 0) {
            ((RecordSet[]) savedBill.value)[1].getRecord(line).copyTo(payLines.getNewRecord(i), null);
          }
        }

        // After a successful execute the environment entry is removed again.
        if (WaiterFactory.getEnv("CARD_PSWD") != null) {
          WaiterFactory.deregisterEnv("CARD_PSWD");
        }
      }

      // Verify entered operator and password
      if (BoolStr.getBoolean(bill.getNewRecord(0).getField("APV_REQD").getString())) {
        String existingPSWD = bill.getNewRecord(0).getField("APVR_PSWD").getString();
        BigDecimal existingUserId = bill.getNewRecord(0).getField("APVR_ID").
          getNumber();
        BigDecimal existingUnitId = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");
        SysUserHome sysUserHome = WaiterFactory.getWaiter(SysUserHome.class);
        Object[] approver = new Object[] {existingUserId, existingUnitId};

        if (!sysUserHome.validatePassword(approver,
                                          existingPSWD, message)) {
          throw new Exception(message.value);
        }
        // Verify special operation
        if (!sysUserPa.validate(approver,
          "DEPOSIT_BILL_APPROVE", shopID, message)) {
          throw new Exception(message.value);
        }
      }

      // Both record sets go back to the caller as fresh delta sets.
      DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};

      RecordSetHelper.saveToDeltaRecordSet(bill, deltas[0]);
      RecordSetHelper.saveToDeltaRecordSet(payLines, deltas[1]);

      newData.value = deltas;

      return true;
    } catch(Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Deletes a bill and its payment lines while it is 'PG' or 'CN' and not cancelled, then writes a
   * DEPOSIT_BILL_DELETE audit entry holding the shop number and bill number. The stored bill must
   * belong to the session's OWNER_ID unit.
   */
  public boolean remove(Object key, VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];

      // 防止跨營運體修改單據
      VariantHolder<Object> storedBill = new VariantHolder<>();
      // get is used both to check that the bill exists and to read SHOP_NUM for the audit before
      // the row is deleted.
      storedBill.value = new RecordSet[] {new RecordSet(),new RecordSet()};
      DepositBillHome depositBill = WaiterFactory.
        getWaiter(DepositBillHome.class);
      if (!depositBill.get(key, storedBill, holder)) {
        throw new RemoteException(holder.value);
      }

      BigDecimal unitID = ((RecordSet[])storedBill.value)[0].getRecord(0).getField("UNIT_ID").getNumber();
      String shopNum = ((RecordSet[])storedBill.value)[0].getRecord(0).getField("SHOP_NUM").getString();

      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitID)) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_DELETE",
                              shopID, holder)) {
        throw new Exception(holder.value);
      }

      // Lock document
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Confirmed bills can still be deleted, unlike in modify; an executed or cancelled bill
      // gives MSG_DOC_CAN_NOT_BE_DELETED.
      statement.prepare(
        "UPDATE DPB SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID "
          + "AND DPB_NUM = :DPB_NUM AND PROGRESS IN (:PROG_1, :PROG_2)  AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("CANCELLED", "F");

      int updated = statement.executeUpdate();

      if (updated != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }
      // Delete document
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "DPB";
      helper.childTables = new String[] {"DPB_PAY"};
      // childTables makes removeByKey act on the DPB_PAY rows as well as the header.
      helper.removeByKey(key);

      Object[] auditInfo = new Object[] {shopNum, docNum};
      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      sysAudit.audit(null, "DEPOSIT_BILL_DELETE", auditInfo);

      return true;
    } catch(Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Moves a 'PG' bill to 'CN' and then checks it: the permission, the card's customer, the service
   * range of the hierarchy and deposit account, the brand of point payments and validated cards on
   * stored-value pay modes. It may merge a change line, and for a normal bill fills EGC_VAL and
   * PNT_PS when they are still empty. The status update comes first, so any later failure rolls it
   * back. A non-null record is refilled through get.
   */
  public boolean confirm(Object key, VariantHolder<Object> record,
                         VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(
        "UPDATE DPB SET PROGRESS = "
          + ":NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
          + "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CN");

      int updated = statement.executeUpdate();

      // Zero rows means the bill is not a 'PG', uncancelled bill.
      if (updated == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }

      // Owner of the current session
      BigDecimal ownerId = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");

      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_CONFIRM",
                              shopID, holder)) {
        throw new Exception(holder.value);
      }

      // Get PARAMETER waiter
      SysParameterHome sysParameter = WaiterFactory
        .getWaiter(SysParameterHome.class);

      // Check the validity of customer range of card number
      statement.prepare(
        "SELECT A.CUST_ID, A.CUST_OWNER_ID, B.CUST_ID AS CUST_ID_1, B.OWNER_ID AS CUST_OWNER_ID_1 "
          + "FROM DPB A INNER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM) "
          + "WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);

      ResultSet rs = statement.executeQuery();

      // Reached only when the bill's card exists in CARD (inner join). A customer or owner set on
      // the bill must equal the card's, while null bill values are not compared; e.g. bill
      // customer 12 with a card of customer 15 fails.
      if (rs.next()) {
        BigDecimal existingCustomerID = rs.getBigDecimal("CUST_ID");
        BigDecimal existingCustomerUnitID = rs.getBigDecimal("CUST_OWNER_ID");
        BigDecimal actualCustomerID = rs.getBigDecimal("CUST_ID_1");
        BigDecimal actualCustomerUnitID = rs.getBigDecimal("CUST_OWNER_ID_1");

        rs.close();

        if ( ( (existingCustomerID != null)
              && !existingCustomerID.equals(actualCustomerID)) ||
            ( (existingCustomerUnitID != null) &&
             !existingCustomerUnitID.equals(actualCustomerUnitID))) {
          throw new Exception(messages.getString("CARD_NUM_EXCEEDS_CUSTOMER_RANGE"));
        }
      }

      // Patch the DPB column with calculated value
      DateMatcher dateMatcher = new DateMatcher(sysParameter.
                                                getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA"));
      HashMap matchers = new HashMap();

      // The inner query takes the deposit account's customer over the bill's when DA_ID is set,
      // and CUST_REG_UNIT_ID falls back to the customer's OWNER_ID when REG_UNIT_ID is null.
      statement.prepare(
        "SELECT A.*, B.CUST_GRD, B.BIRTHDAY, B.DAY_1, B.DAY_2, $IIF$(B.REG_UNIT_ID IS NULL, B.OWNER_ID, B.REG_UNIT_ID) AS CUST_REG_UNIT_ID FROM " +
        "(SELECT A.UNIT_ID, A.FSCL_DATE, A.UNIT_HIER_ID, A.BRAND_ID, " +
        "A.DA_ID, A.DEP_VAL, A.PAY_VAL, A.PNT_PS, A.EGC_VAL, A.IS_REV, B.UNIT_HIER_ID AS DA_UNIT_HIER_ID, B.OWNER_ID, " +
        "$IIF$(B.DA_ID IS NULL, A.CUST_ID, B.CUST_ID) AS CUST_ID, " +
        "$IIF$(B.DA_ID IS NULL, A.CUST_OWNER_ID, B.CUST_OWNER_ID) AS CUST_OWNER_ID " +
        "FROM (DPB A LEFT OUTER JOIN DA B ON (A.DA_ID = B.DA_ID)) " +
        "WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM) A " +
        "LEFT OUTER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);

      rs = statement.executeQuery();
      rs.next();

      BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
      java.util.Date fiscalDate = new java.util.Date(rs.getDate("FSCL_DATE").getTime());
      String unitHierID = rs.getString("UNIT_HIER_ID");
      String brandID = rs.getString("BRAND_ID");
      BigDecimal daID = rs.getBigDecimal("DA_ID");
      String daUnitHierID = rs.getString("DA_UNIT_HIER_ID");
      BigDecimal daOwnerID = rs.getBigDecimal("OWNER_ID");
      BigDecimal custID = rs.getBigDecimal("CUST_ID");
      BigDecimal custOwnerID = rs.getBigDecimal("CUST_OWNER_ID");
      BigDecimal custRegUnitID = rs.getBigDecimal("CUST_REG_UNIT_ID");
      BigDecimal depVal = rs.getBigDecimal("DEP_VAL");
      BigDecimal payVal = rs.getBigDecimal("PAY_VAL");
      BigDecimal existingPntPS = rs.getBigDecimal("PNT_PS");
      BigDecimal existingEgcVal = rs.getBigDecimal("EGC_VAL");
      String isReverse = rs.getString("IS_REV");
      String custGrd = rs.getString("CUST_GRD");

      java.sql.Date dateValue = rs.getDate("BIRTHDAY");

      // Each customer date that is present is passed through getNearestAnnualDate against the
      // fiscal date; absent dates are simply left out of the map.
      if(dateValue != null) {
        matchers.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(
          new java.util.Date(dateValue.getTime()), fiscalDate));
      }

      dateValue = rs.getDate("DAY_1");

      if(dateValue != null) {
        matchers.put("DAY_1", DateMatcher.getNearestAnnualDate(
          new java.util.Date(dateValue.getTime()), fiscalDate));
      }

      dateValue = rs.getDate("DAY_2");

      if(dateValue != null) {
        matchers.put("DAY_2", DateMatcher.getNearestAnnualDate(
          new java.util.Date(dateValue.getTime()), fiscalDate));
      }

      String matchedCategory = null;

      // A match labels the bill with the category 'BIRTHDAY', which then selects rows of the EGC
      // and point tables; with no match the category stays null.
      if(dateMatcher.match(matchers, fiscalDate)) {
        matchedCategory = "BIRTHDAY";
      }

      rs.close();

      // A bill tied to a unit hierarchy must find that hierarchy among the records listJoined
      // returns for the session owner, else MSG_OPERATION_EXCEEDS_SERVICE_RANGE.
      if ((unitHierID != null) && (unitHierID.length() > 0)) {
        SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory.
            getWaiter(SysUnitHierarchyHome.class);
        VariantHolder<Object> joinedUnits = new VariantHolder<Object>();

        joinedUnits.value = new RecordSet();
        RecordSet bizUnits = null;

        if(!sysUnitHierarchyHome.listJoined(ownerId, joinedUnits, holder)) {
          throw new Exception(holder.value);
        }

        bizUnits = (RecordSet)joinedUnits.value;
        // Check dimensional tuple
        int tupleRow = -1;

        tupleRow = bizUnits.locate(0, new String[] {"UNIT_HIER_ID"}, new Object[] {unitHierID}, 0);

        if (tupleRow < 0) {
          throw new Exception(messages.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
        }
      }

      // A deposit account is refused only when its hierarchy differs from the bill's (null counted
      // as empty) and its owner is also not the session owner.
      if ((daID != null) && !( (unitHierID == null) ? "" : unitHierID).equals( (
          daUnitHierID == null) ? "" : daUnitHierID) &&
          daOwnerID.compareTo(ownerId) != 0) {
        throw new Exception(messages.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
      }

      PaymentModeHome paymentModeHome = WaiterFactory.
        getWaiter(PaymentModeHome.class);
      VariantHolder<Object> payModeArgs = new VariantHolder<Object>();

      payModeArgs.value = new RecordSet[] {new RecordSet(), null};

      // Global.UNKNOWN_ID stays in place when POINT_PAY_MODE_CODE is empty, and is then left out
      // of the excluded list below.
      BigDecimal pointPayModeID = Global.UNKNOWN_ID;
      String pointPayModeCode = sysParameter.getValue("POINT_PAY_MODE_CODE");

      if (pointPayModeCode.length() > 0) {
        if (!paymentModeHome.get(pointPayModeCode, payModeArgs, holder)) {
          throw new Exception(holder.value);
        }

        pointPayModeID = ((RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber();
      }
      // Check the legality of point transaction
      if (BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"))) {
        statement.prepare(
          "SELECT COUNT(*) AS CNT FROM DPB_PAY A WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM "
            + "AND A.PAY_MODE_ID = :PAY_MODE_ID AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);
        statement.setBigDecimal("PAY_MODE_ID", pointPayModeID);
        statement.setString("BRAND_ID", brandID);
        rs = statement.executeQuery();
        if(rs.next() && rs.getInt("CNT") > 0) {
          throw new Exception(messages.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
        }
        rs.close();
      }
      // Check legality of payment
      if (!BoolStr.getBoolean(isReverse)) {
        ArrayList<BigDecimal> excludedPMIDs = new ArrayList<BigDecimal>();
        String depositPayModes = sysParameter.getValue("DEPOSIT_PAY_MODE_CODE");
        String egcPayModeCode = sysParameter.getValue("EGC_PAY_MODE_CODE");

        if (pointPayModeID.compareTo(Global.UNKNOWN_ID) != 0) {
          excludedPMIDs.add(pointPayModeID);
        }

        // DEPOSIT_PAY_MODE_CODE is a ';'-separated list whose entries may carry '=...' after the
        // code; only the code part counts and empty entries are skipped, e.g. 'A=x;;B' yields A
        // and B.
        for (String payMode : depositPayModes.split(";")) {
          String payModeCode = payMode.split("=")[0].trim();

          if (payModeCode.length() == 0) {
            continue;
          }
          if (!paymentModeHome.get(payModeCode, payModeArgs, holder)) {
            throw new Exception(holder.value);
          }

          excludedPMIDs.add(((RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID")
            .getNumber());
        }

        if (egcPayModeCode.length() > 0) {
          if (!paymentModeHome.get(egcPayModeCode, payModeArgs, holder)) {
            throw new Exception(holder.value);
          }

          excludedPMIDs.add(((RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID")
            .getNumber());
        }

        // IDs are joined into a literal IN list, e.g. 3,8,12, and any such line whose card was not
        // marked 'T' in add stops the confirmation with MSG_CARD_MUST_BE_VALIDATED.
        if (excludedPMIDs.size() > 0) {
          String pmSql = "";

          for(BigDecimal pmid : excludedPMIDs) {
            if(pmSql.length() > 0) {
              pmSql = pmSql + ",";
            }

            pmSql = pmSql + pmid;
          }
          statement.prepare("SELECT LINE_NUM FROM DPB_PAY WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
            + "AND  PAY_MODE_ID IN "
            + "(" + pmSql + ")"
            + " AND CARD_VALD <> :CARD_VALD");
          statement.setBigDecimal("SHOP_ID", shopID);
          statement.setString("DPB_NUM", docNum);
          statement.setString("CARD_VALD", "T");
          rs = statement.executeQuery();
          if (rs.next()) {
            throw new Exception(messages.getString("MSG_CARD_MUST_BE_VALIDATED"));
          }

          rs.close();
        }
      }

      // Merge the change line into a payment line of the same mode and currency
      if(!BoolStr.getBoolean(sysParameter.getValue("DPB_PAY_CHANGE_SAVED"))
      && payVal.compareTo(BigDecimal.ZERO) != 0) {
        // Unless DPB_PAY_CHANGE_SAVED is on, the first line whose sign is opposite to the bill's
        // PAY_VAL is the change line; its amounts are added to a line of the same pay mode and
        // currency with the bill's sign, and it is deleted. E.g. PAY_VAL 850 with a cash line of
        // 1000 and a cash change line of -150 leaves one cash line of 850. With no matching line
        // nothing changes.
        String preSql = "SELECT LINE_NUM, PAY_MODE_ID, CURR_ID, ORG_PAY_VAL, PAY_VAL "
          + "FROM DPB_PAY WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM";
        String sql;

        if(payVal.compareTo(BigDecimal.ZERO) > 0) {
          sql = preSql + " AND PAY_VAL < 0";
        }
        else {
          sql = preSql + " AND PAY_VAL > 0";
        }

        statement.prepare(sql);
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);
        rs = statement.executeQuery();

        BigDecimal changeLineNum = null;
        BigDecimal changePayModeID = null;
        BigDecimal changeCurrID = null;
        BigDecimal changeOrgPayVal = null;
        BigDecimal changePayVal = null;

        if(rs.next()) {
          changeLineNum = rs.getBigDecimal("LINE_NUM");
          changePayModeID = rs.getBigDecimal("PAY_MODE_ID");
          changeCurrID = rs.getBigDecimal("CURR_ID");
          changeOrgPayVal = rs.getBigDecimal("ORG_PAY_VAL");
          changePayVal = rs.getBigDecimal("PAY_VAL");
        }

        rs.close();
        preSql = "SELECT LINE_NUM FROM DPB_PAY WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
          + "AND PAY_MODE_ID = :PAY_MODE_ID AND CURR_ID = :CURR_ID";

        if(payVal.compareTo(BigDecimal.ZERO) > 0) {
          sql = preSql + " AND PAY_VAL > 0";
        }
        else {
          sql = preSql + " AND PAY_VAL < 0";
        }

        statement.prepare(sql);
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);
        statement.setBigDecimal("PAY_MODE_ID", changePayModeID);
        statement.setBigDecimal("CURR_ID", changeCurrID);
        RecordSet changeLine = new RecordSet();

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), changeLine);

        // The change amounts are added to the first matching line found, so both ORG_PAY_VAL and
        // PAY_VAL move to the net value.
        if(changeLine.recordCount() > 0) {
          statement.prepare("UPDATE DPB_PAY SET ORG_PAY_VAL = ORG_PAY_VAL + :ORG_PAY_VAL, "
            + "PAY_VAL = PAY_VAL + :PAY_VAL  WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
            + "AND LINE_NUM = :LINE_NUM");
          statement.setBigDecimal("ORG_PAY_VAL", changeOrgPayVal);
          statement.setBigDecimal("PAY_VAL", changePayVal);
          statement.setBigDecimal("SHOP_ID", shopID);
          statement.setString("DPB_NUM", docNum);
          statement.setBigDecimal("LINE_NUM", changeLine.getRecord(0).getField("LINE_NUM").getNumber());
          statement.executeUpdate();

          statement.prepare("DELETE FROM DPB_PAY WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
            + "AND LINE_NUM = :LINE_NUM");
          statement.setBigDecimal("SHOP_ID", shopID);
          statement.setString("DPB_NUM", docNum);
          statement.setBigDecimal("LINE_NUM", changeLineNum);
          statement.executeUpdate();
        }
      }

      // Calculate EGC and points
      if(!BoolStr.getBoolean(isReverse)) {
        String egcPS = null;
        String pointPS = null;
        java.util.Date validationDate = null;
        // Get formulas
        statement.prepare("SELECT FSCL_DATE FROM DPB WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM");
        // FSCL_DATE is read again to pick the shop's dated formula row whose FROM_DATE to TO_DATE
        // range contains it.
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);

        rs = statement.executeQuery();

        if(rs.next()) {
          validationDate = rs.getDate("FSCL_DATE");
        }

        statement.prepare("SELECT PNT_ACC_FML, EGC_PS_FML FROM SHOP_GP_FML "
          + "WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2");
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setDate("DATE_1", new java.sql.Date(validationDate.getTime()));
        statement.setDate("DATE_2", new java.sql.Date(validationDate.getTime()));
        rs = statement.executeQuery();

        if(rs.next()) {
          egcPS = rs.getString("EGC_PS_FML");
          pointPS = rs.getString("PNT_ACC_FML");
        }

        // Formulas fall back in order: dated SHOP_GP_FML row, then the SHOP row, then system
        // parameters; EGC and point formulas are filled separately, so one may come from the dated
        // row and the other from the shop.
        if((egcPS == null) || egcPS.trim().equals("") || (pointPS == null)
        || pointPS.trim().equals("")) {
          statement.prepare("SELECT PNT_ACC_FML, EGC_PS_FML FROM SHOP WHERE SHOP_ID = :SHOP_ID");
          statement.setBigDecimal("SHOP_ID", shopID);
          rs = statement.executeQuery();

          if(rs.next()) {
            if((egcPS == null) || egcPS.trim().equals("")) {
              egcPS = rs.getString("EGC_PS_FML");
            }

            if((pointPS == null) || pointPS.trim().equals("")) {
              pointPS = rs.getString("PNT_ACC_FML");
            }
          }
        }

        rs.close();

        // The EGC parameter default applies only when the bill has a non-zero payment; the point
        // default applies in every case.
        if((payVal.compareTo(BigDecimal.ZERO) != 0) && ((egcPS == null)
        || egcPS.trim().equals(""))) {
          egcPS = sysParameter.getValue("EGC_PRESENTATION_FORMULA");
        }

        if((pointPS == null) || pointPS.trim().equals("")) {
          pointPS = sysParameter.getValue("POINT_ACCUMULATION_FORMULA");
        }

        // A formula may hold several '|'-separated rules; the first that starts with 'D$' (letter
        // in either case) is kept without that prefix, e.g. 'X$a|d$b' becomes 'b'. If no rule
        // qualifies, the formula becomes empty and nothing is computed from it.
        if((egcPS != null) && (egcPS.length() > 0)) {
          String[] egcPSRules = egcPS.split("\\|");
          egcPS = "";

          for(int i = 0; i < egcPSRules.length; i++) {
            String egcRule = egcPSRules[i].trim();

            if((egcRule.indexOf('$') == 1) && (Character.toUpperCase(egcRule.charAt(0)) == 'D')) {
              egcPS = egcRule.substring(2);
              break;
            }
          }
        }

        if((pointPS != null) && (pointPS.length() > 0)) {
          String[] pointPSRules = pointPS.split("\\|");
          pointPS = "";

          for(int i = 0; i < pointPSRules.length; i++) {
            String pointRule = pointPSRules[i].trim();

            if((pointRule.indexOf('$') == 1) && (Character.toUpperCase(pointRule.charAt(0)) == 'D')) {
              pointPS = pointRule.substring(2);
              break;
            }
          }
        }

        // EGC is computed only for a positive deposit with no EGC_VAL stored yet, so a confirm
        // that follows a redo keeps the first value.
        if((egcPS != null) && (egcPS.length() > 0)
          && (depVal.compareTo(BigDecimal.ZERO) > 0)
          && (existingEgcVal == null)) {
        // Calculate EGC
          PatternedCodeTable egcPolicy = new PatternedCodeTable(egcPS);
          String egcRate;
          // The base is the smaller of deposit and payment, e.g. deposit 500 with 450 paid gives
          // 450.
          BigDecimal depositVal = (depVal.compareTo(payVal) <= 0) ? depVal
            : payVal;

          egcPolicy = new PatternedCodeTable(egcPS);
          // The rate is looked up by customer grade and date category, with the base as the
          // numeric key.
          egcRate = egcPolicy.get(new String[] {custGrd, matchedCategory},
                                       new BigDecimal[] {depositVal});
          egcPolicy = null;

          if (!( (egcRate == null) || egcRate.trim().equals(""))) {
            String[] percentage = egcRate.split(":");
            BigDecimal value;

            // 'a:b' grants b for each whole a of the base: 450 with '100:5' gives
            // floor(450/100)=4, times 5 = 20.00. A single value is a multiplier: 450 with '0.02'
            // gives 9.00. Any other shape leaves EGC_VAL unset. Results are rounded half up to 2
            // decimals.
            if (percentage.length == 2) {
              value = depositVal.divide(
                new BigDecimal(percentage[0].trim()), 0,
                BigDecimal.ROUND_FLOOR);
              value = value.multiply(new BigDecimal(percentage[1].trim()));
              value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            else if (percentage.length == 1) {
              value = depositVal.multiply(new BigDecimal(percentage[0].trim()));
              value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            else {
              value = null;
            }

            if (value != null) {
              statement.prepare(
                "UPDATE DPB SET EGC_VAL = :EGC_VAL WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM");
              statement.setBigDecimal("SHOP_ID", shopID);
              statement.setString("DPB_NUM", docNum);
              statement.setBigDecimal("EGC_VAL", value);
              statement.executeUpdate();
            }
          }
        }
        // When the bill's unit is not the customer's registration unit, POINT_EFFECTIVE_SCOPE for
        // the customer's owner decides, and scope 'R' clears the formula so no points are given.
        if((pointPS.length() > 0)
        && (unitId.compareTo(custRegUnitID) != 0)) {
          HashMap factors = new HashMap();

          factors.put("OWNER_ID", custOwnerID);

          PatternedCodeTable scopeFormula = new PatternedCodeTable(sysParameter.
          getValueByEnv("POINT_EFFECTIVE_SCOPE", factors));
          String scope = scopeFormula.get(new String[] {"PS"}, null);

          if((scope != null) && scope.equalsIgnoreCase("R")) {
            pointPS = "";
          }
        }
        // Calculate points
        if (custID != null && custID.compareTo(Global.GLOBAL_ID) != 0 &&
            ((pointPS != null) &&
             (pointPS.length() > 0)) && (existingPntPS == null)) {
          // Points need a real customer (not Global.GLOBAL_ID), a formula and no PNT_PS stored
          // yet. Amounts paid in modes listed in POINT_UNRELATED_PAY_MODES are taken off the paid
          // value, e.g. 600 paid with 150 in such modes leaves 450.
          String unrelatedPMList = sysParameter.getValue(
              "POINT_UNRELATED_PAY_MODES");
          BigDecimal pointPayVal = payVal;

          if (unrelatedPMList.length() > 0) {
            // The appended ';' gives the last code in the list the same terminator that the query
            // adds after each PAY_MODE_CODE.
            unrelatedPMList += ";";

            BigDecimal unrelatedValue = BigDecimal.ZERO;

            statement.prepare(
              "SELECT SUM(A.PAY_VAL) AS PAY_VAL FROM DPB_PAY A INNER JOIN PAY_MODE B "
              +
              "ON (A.PAY_MODE_ID = B.PAY_MODE_ID) WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM "
              + "AND $POS$('" + unrelatedPMList + "', B.PAY_MODE_CODE $+$ ';') > 0");
            statement.setBigDecimal("SHOP_ID", shopID);
            statement.setString("DPB_NUM", docNum);

            rs = statement.executeQuery();

            if (rs.next()) {
              unrelatedValue = rs.getBigDecimal("PAY_VAL");

              if (unrelatedValue == null) {
                unrelatedValue = BigDecimal.ZERO;
              }
            }

            rs.close();

            pointPayVal = payVal.subtract(unrelatedValue);
          }

          // The base is then bounded by the deposit: for a deposit of 500 it is at most 500, so
          // 450 stays 450; for a deposit of -500 it is at least -500, so -600 becomes -500.
          if (depVal.compareTo(BigDecimal.ZERO) >= 0) {
            pointPayVal = (pointPayVal.compareTo(depVal) >= 0) ? depVal: pointPayVal;
          }
          else {
            pointPayVal = (pointPayVal.compareTo(depVal) >= 0) ? pointPayVal: depVal;
          }

          PatternedCodeTable pointPolicy = new PatternedCodeTable(pointPS);
          String pointRate = null;

          // Point rates are looked up by brand, grade and date category, keyed by the absolute
          // base so negative bills fall into the same bands.
          pointRate = pointPolicy.get(new String[] {brandID, custGrd, matchedCategory},
            new BigDecimal[] {pointPayVal.abs()});
          pointPolicy = null;

          if (!(pointRate == null || pointRate.trim().equals(""))) {
            BigDecimal value;
            String[] percentage = pointRate.split(":");

            // Same rate shapes as for EGC, but not rounded before POINT_ROUND_RULE: base 450 with
            // '100:1' gives 4 points, with '0.01' it gives 4.50. After the optional rule, the
            // value is rounded half up to 2 decimals.
            if (percentage.length == 2) {
              value = pointPayVal.divide(new BigDecimal(percentage[0].trim()),
                0, BigDecimal.ROUND_FLOOR);
              value = value.multiply(new BigDecimal(percentage[1].trim()));
            }
            else if (percentage.length == 1) {
              value = pointPayVal.multiply(new BigDecimal(percentage[0].trim()));
            }
            else {
              value = null;
            }

            if (value != null) {
              String roundRule = sysParameter.getValue("POINT_ROUND_RULE");

              if(roundRule.length() > 0) {
                value = RoundUnit.round(roundRule, value);
              }

              BigDecimal pointSales = value.setScale(2, BigDecimal.ROUND_HALF_UP);

              statement.prepare(
                "UPDATE DPB SET PNT_PS = :PNT_PS WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM");
              statement.setBigDecimal("SHOP_ID", shopID);
              statement.setString("DPB_NUM", docNum);
              statement.setBigDecimal("PNT_PS", pointSales);
              statement.executeUpdate();
            }
          }
        }
      }

      // The caller's record is refilled with the confirmed row so the computed EGC_VAL, PNT_PS and
      // merged lines are visible.
      if (record != null) {
        return WaiterFactory.getWaiter(DepositBillHome.class)
            .get(key, record, holder);
      }
      else {
        return true;
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sends a confirmed, uncancelled bill back to 'PG' so it can be edited again; EGC_VAL and PNT_PS
   * stay stored, and a later confirm keeps them because it only fills empty values.
   */
  public boolean redo(Object key, VariantHolder<Object> record,
                      VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(
        "UPDATE DPB SET PROGRESS = "
          + ":NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
          + "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PG");

      int updated = statement.executeUpdate();

      if (updated == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }

      // The permission is checked after the update, so a denial rolls the status back.
      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_REDO",
                              shopID, holder)) {
        throw new Exception(holder.value);
      }

      if (record != null) {
        return WaiterFactory.getWaiter(DepositBillHome.class)
            .get(key, record, holder);
      }
      else {
        return true;
      }
    } catch(Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Cancels a 'PG' or 'CN' bill by setting CANCELLED 'T' and EFFECTIVE 'F'; executed or already
   * cancelled bills give MSG_DOC_CAN_NOT_BE_ABOLISHED. The shop number for the
   * DEPOSIT_BILL_ABOLISH audit is read with a copy of billQuery.
   */
  public boolean abolish(Object key, VariantHolder<Object> record,
                         VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];
      // Abolish document

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare("UPDATE DPB SET CANCELLED = :NEW_CANCELLED, "
        + " EFFECTIVE = :NEW_EFFECTIVE " + " WHERE SHOP_ID = :SHOP_ID AND "
        + "DPB_NUM = :DPB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) " + "AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_EFFECTIVE", "F");
      statement.setString("NEW_CANCELLED", "T");
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");

      int updated = statement.executeUpdate();

      if (updated == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }

      // Verify special operation
      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_ABOLISH",
                              shopID, holder)) {
        throw new Exception(holder.value);
      }
      // Audit
      statement.prepare("SELECT A.SHOP_ID, B.UNIT_CODE AS SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, " +
        "D.UNIT_NAME AS SHOP_NAME, A.DPB_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_HIER_ID, " +
        "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.BRAND_ID, A.FSCL_UNIT_ID, N.UNIT_CODE AS FSCL_UNIT_CODE, " +
        "N.UNIT_NAME AS FSCL_UNIT_NAME, A.DPB_TYPE, A.DA_ID, E.OWNER_ID, A.CUST_ID, A.CUST_OWNER_ID, " +
        "F.PRSNL_NUM AS CUST_NUM, F2.PRSNL_CODE AS CUST_CODE, " +
        "F2.FULL_NAME AS CUST_NAME, A.DA_TYPE, E.DA_SN, A.DEP_TYPE, " +
        "A.DA_EXPD_DATE, A.EGC_EXPD_DATE, A.OPEN_DA, " +
        "A.CARD_NUM, A.OPEN_CARD, A.DEP_VAL, A.EGC_VAL, A.PAY_VAL, " +
        "A.PAY_TH_VAL, A.PNT_PS, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, " +
        "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.APV_REQD, A.APVR_ID, " +
        "I.PRSNL_NUM AS APVR_NUM, J.FULL_NAME AS APVR_NAME, M.USER_PSWD AS APVR_PSWD, " +
        "A.OTA_ID, A.EXTR_ID, K.PRSNL_NUM AS EXTR_NUM, " +
        "L.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, " +
        "A.PROGRESS, A.CANCELLED, A.REVERSED, A.IS_REV, " +
        "A.ORG_DPB_NUM, A.CMA_UNIT_ID, A.CMA_NUM, A.REMARKS FROM " +
        "(((((((((((((((DPB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT N ON (A.FSCL_UNIT_ID = N.UNIT_ID)) " +
        "LEFT OUTER JOIN DA E ON (A.DA_ID = E.DA_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CUST_ID = F.PRSNL_ID AND A.CUST_OWNER_ID = F.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL F2 ON (A.CUST_ID = F2.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.APVR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL J ON (A.APVR_ID = J.PRSNL_ID))" +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.EXTR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL L ON (A.EXTR_ID = L.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_USER M ON (A.UNIT_ID = M.OWNER_ID AND A.APVR_ID = M.USER_ID AND M.USER_ID IS NULL)) WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);

      ResultSet rs = statement.executeQuery();

      rs.next();

      // Only SHOP_NUM is needed from the row, for the audit entry.
      String shopNum = rs.getString("SHOP_NUM");

      rs.close();

      Object[] auditInfo = new Object[] {shopNum, docNum};
      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      sysAudit.audit(null, "DEPOSIT_BILL_ABOLISH", auditInfo);

      if (record != null) {
        return WaiterFactory.getWaiter(DepositBillHome.class)
            .get(key, record, holder);
      }
      else {
        return true;
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Carries out a confirmed bill: after the permission check the row moves from 'CN' to 'EX' with
   * EFFECTIVE 'T', executor and time. The fiscal date and shop are then checked, a deposit account
   * and card are opened when asked, each payment line is booked to deposit, EGC or point accounts,
   * and the bill's own deposit, EGC and points are posted. Cashier cash, take-home values, an
   * optional SMS and the audit follow. Any failure rolls back all of it.
   */
  public boolean execute(Object key, VariantHolder<Object> record,
                         VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];
      // Verify special operation
      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_EXECUTE",
                              shopID, holder)) {
        throw new Exception(holder.value);
      }

      SysInformationHome sysInformation = WaiterFactory.
      getWaiter(SysInformationHome.class);

      java.util.Date sysDateTime = sysInformation.now();
      BigDecimal ownerID = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");
      SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
      // Lock document
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The guarded update both locks the row and records who executed it and when; zero rows
      // means the bill is not 'CN' or is cancelled.
      statement.prepare(
        "UPDATE DPB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
          + "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM "
          + "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "EX");
      statement.setString("NEW_EFFECTIVE", "T");
      statement.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("USER_ID"));
      statement.setTimestamp("EXEC_TIME", new Timestamp(sysDateTime.getTime()));

      int updated = statement.executeUpdate();

      if (updated == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }

      DepositAccountHome depositAccount = null;
      CardHome card = null;
      // Get info for depositing cash
      ResultSet rs;
      // When the bill has no customer or owner, the card's customer and owner are used instead.
      statement.prepare("SELECT A.FSCL_UNIT_ID, A.FSCL_DATE, A.UNIT_ID, A.UNIT_HIER_ID, "
      + "A.CARD_NUM, A.DA_ID, A.DA_TYPE, $IIF$(A.CUST_ID IS NULL, B.CUST_ID, A.CUST_ID) AS CUST_ID, "
      + "$IIF$(A.CUST_OWNER_ID IS NULL, B.OWNER_ID, A.CUST_OWNER_ID) AS CUST_OWNER_ID, A.DA_EXPD_DATE, "
      + "A.EGC_EXPD_DATE, A.OPEN_CARD, A.OPEN_DA, A.EGC_VAL, A.IS_REV, "
      + "A.APV_REQD, A.OTA_ID, A.ORG_DPB_NUM, A.REMARKS "
      + "FROM DPB A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM) "
      + "WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      rs = statement.executeQuery();

      rs.next();

      BigDecimal depositBizUnitID = rs.getBigDecimal("FSCL_UNIT_ID");
      java.util.Date depositBizDate = rs.getDate("FSCL_DATE");
      BigDecimal shopUnitID = rs.getBigDecimal("UNIT_ID");
      String cardNum = rs.getString("CARD_NUM");
      BigDecimal custID = rs.getBigDecimal("CUST_ID");
      BigDecimal custUnitID = rs.getBigDecimal("CUST_OWNER_ID");
      String daType = rs.getString("DA_TYPE");
      String openCard = rs.getString("OPEN_CARD");
      String openDA = rs.getString("OPEN_DA");
      BigDecimal daID = rs.getBigDecimal("DA_ID");
      String unitHierID = rs.getString("UNIT_HIER_ID");
      String isRev = rs.getString("IS_REV");
      String orgDpbNum = rs.getString("ORG_DPB_NUM");
      java.sql.Date daExpdDate = rs.getDate("DA_EXPD_DATE");
      java.sql.Date egcExpdDate = rs.getDate("EGC_EXPD_DATE");
      boolean needApprove = BoolStr.getBoolean(rs.getString("APV_REQD"));
      BigDecimal otaID = rs.getBigDecimal("OTA_ID");
      String remarks = rs.getString("REMARKS");

      rs.close();

      // A bill carrying an OTA_ID closes that entry, referencing the bill as
      // 'SHOP_ID=<id>;DPB_NUM=<num>'.
      if(otaID != null) {
        if(!WaiterFactory.getWaiter(SysOtaApplyHome.class).close(otaID, "DPB", "SHOP_ID="
        + shopID + ";DPB_NUM=" + docNum, holder)) {
          throw new Exception(holder.value);
        }
      }

      ShopHome shop = WaiterFactory.getWaiter(ShopHome.class);
      VariantHolder<Object> shopHolder = new VariantHolder<Object>();
      // Only slot 0 of the six gets a record set, since only the shop's header fields are read
      // below.
      RecordSet[] shopData = new RecordSet[6];

      shopData[0] = new RecordSet();
      shopHolder.value = shopData;

      if(!shop.get(shopID, shopHolder, holder)) {
        throw new Exception(holder.value);
      }

      // The bill's fiscal date may not be earlier than the shop's current FSCL_DATE.
      if(depositBizDate.compareTo(((RecordSet[]) shopHolder.value)[0].getRecord(0).getField("FSCL_DATE").getDate()) < 0) {
        throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
      }

      // SHOP_FISCAL_DATE_RANGE 'a,b' gives day offsets from today's date: '-3,1' allows fiscal
      // dates from three days ago up to tomorrow.
      String fiscalDateRange = sysParameter.getValue("SHOP_FISCAL_DATE_RANGE");

      if((fiscalDateRange != null) && (fiscalDateRange.trim().length() > 0)) {
        String[] scope = fiscalDateRange.trim().split(",");

        if(scope.length > 0) {
          Calendar calendar = Calendar.getInstance();

          calendar.setTime(DateUtilities.getDateSection(sysDateTime));
          calendar.add(Calendar.DATE, Integer.parseInt(scope[0]));

          java.util.Date fromDate = calendar.getTime();

          calendar.setTime(DateUtilities.getDateSection(sysDateTime));
          calendar.add(Calendar.DATE, Integer.parseInt(scope[1]));

          java.util.Date toDate = calendar.getTime();

          if((depositBizDate.compareTo(fromDate) < 0) || (depositBizDate.compareTo(toDate) > 0)) {
            throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
          }
        }
      }

      // Only shops whose SHOP_STATUS is 'A' can execute deposits.
      if(!((RecordSet[]) shopHolder.value)[0].getRecord(0).getField("SHOP_STATUS").getString().equals("A")) {
        throw new Exception(messages.getString("MSG_SHOP_MUST_BE_ACTIVE"));
      }

      // The bill's fiscal unit is overwritten with the shop's current FSCL_UNIT_ID.
      statement.prepare("UPDATE DPB SET FSCL_UNIT_ID = :FSCL_UNIT_ID "
      + "WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("FSCL_UNIT_ID", ((RecordSet[]) shopHolder.value)[0].getRecord(0).getField("FSCL_UNIT_ID")
      .getNumber());
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.executeUpdate();

      // Accounts belong to the session owner, or to the root unit of the bill's hierarchy when it
      // has one.
      BigDecimal ownerUnitID = ownerID;

      if ((unitHierID != null && unitHierID.length() > 0)) {
        SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory.
            getWaiter(SysUnitHierarchyHome.class);
        VariantHolder<Object> rootUnit = new VariantHolder<Object>();

        rootUnit.value = new RecordSet();

        if (!sysUnitHierarchyHome.getRoot(unitHierID, rootUnit, holder)) {
          throw new Exception(holder.value);
        }

        ownerUnitID = ( (RecordSet)rootUnit.value).getRecord(0).getField("UNIT_ID").getNumber();
      }

      card = WaiterFactory.getWaiter(CardHome.class);
      // Open depoit account
      if(BoolStr.getBoolean(openDA)) {
        depositAccount = WaiterFactory.getWaiter(DepositAccountHome.class);

        VariantHolder<Object> account = new VariantHolder<Object>();

        account.value = new RecordSet();

        if(!depositAccount.getStructure(account, holder)) {
          throw new Exception(holder.value);
        }

        RecordSet depAcc = (RecordSet)account.value;
        DeltaRecordSet depAccDelta = new DeltaRecordSet();

        account = new VariantHolder<Object>();

        VariantHolder<Object> accountData = new VariantHolder<Object>();

        depAcc.clear();

        Record rec = depAcc.append();

        rec.getField("OWNER_ID").setNumber(ownerUnitID);
        rec.getField("UNIT_HIER_ID").setString(unitHierID);
        rec.getField("MIN_BAL").setNumber(BigDecimal.ZERO);
        rec.getField("DA_STATUS").setString("A");

        if(custID != null) {
          rec.getField("CUST_ID").setNumber(custID);
        }

        if(custUnitID != null) {
          rec.getField("CUST_OWNER_ID").setNumber(custUnitID);
        }

        if(daType != null) {
          rec.getField("DA_TYPE").setString(daType);
        }

        // With CARD_PAR_VALUE_AS_DA_MAX_BALANCE on, the card's PAR_VAL becomes the account's
        // MAX_BAL when the card row has one.
        if(BoolStr.getBoolean(sysParameter.getValue("CARD_PAR_VALUE_AS_DA_MAX_BALANCE"))) {
          statement.prepare("SELECT PAR_VAL FROM CARD WHERE CARD_NUM = :CARD_NUM");
          statement.setString("CARD_NUM", cardNum);

          ResultSet cardRS = statement.executeQuery();
          BigDecimal maxBalance = null;

          if(cardRS.next()) {
            maxBalance = cardRS.getBigDecimal("PAR_VAL");
          }

          if(maxBalance != null) {
            rec.getField("MAX_BAL").setNumber(maxBalance);
          }
        }

        // The bill's DA_EXPD_DATE wins; otherwise DEPOSIT_ACCOUNT_VALID_PERIOD gives a period per
        // DA_TYPE that DateUtilities.skip applies to today's date, and with no formula the account
        // has no expiry.
        if(daExpdDate != null) {
          rec.getField("EXPD_DATE").setDate(daExpdDate);
        }
        else {
          java.sql.Date expirationDate = null;
          String formula = (
            new PatternedCodeTable(sysParameter.getValue("DEPOSIT_ACCOUNT_VALID_PERIOD"))).
            get(new String[] {daType}, null);

          if((formula != null) && (formula.length() > 0)) {
            expirationDate = new java.sql.Date(DateUtilities.skip(
              DateUtilities.getDateSection(sysDateTime), formula, true).getTime());
          }

          if(expirationDate != null) {
            rec.getField("EXPD_DATE").setDate(expirationDate);
          }
        }
        rec.getField("REMARKS").setString(remarks);

        rec.post();
        RecordSetHelper.saveToDeltaRecordSet(depAcc, depAccDelta);

        // The bill's key is passed as request, and add returns the new account ID in
        // account.value.
        if(!depositAccount.add(key, depAccDelta, account, accountData, holder)) {
          throw new Exception(holder.value);
        }

        daID = (BigDecimal)account.value;
        // Bind card to depoit account
        if(!BoolStr.getBoolean(openCard)) {
          statement.prepare(
           "UPDATE CARD SET DA_ID = :DA_ID WHERE CARD_NUM = :CARD_NUM AND CARD_STATUS = :CARD_STATUS AND DA_ID IS NULL");
          statement.setBigDecimal("DA_ID", daID);
          statement.setString("CARD_NUM", cardNum);
          statement.setString("CARD_STATUS", "A");
          if (statement.executeUpdate() == 0) {
            throw new IllogicException();
          }
        }
        statement.prepare("UPDATE DPB SET DA_ID = :DA_ID WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM");
        statement.setBigDecimal("DA_ID", daID);
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);
        statement.executeUpdate();

      }
      // A new card gets the customer, the owner (the customer's owner, else the hierarchy root),
      // the account and the shop; CARD_PSWD comes from the environment entry set by add or modify
      // for this call.
      if(BoolStr.getBoolean(openCard)) {
      // Open card
        HashMap props = new HashMap();

        props.put("CARD_NUM", cardNum);
        props.put("CARD_TYPE", "S");
        props.put("CUST_ID", custID);
        props.put("OWNER_ID", (custUnitID == null) ? ownerUnitID : custUnitID);
        props.put("DA_ID", daID);
        props.put("HOLD_UNIT_ID", shopUnitID);
        props.put("OPEN_SHOP_ID", shopID);

        if(WaiterFactory.getEnv("CARD_PSWD") != null) {
          props.put("CARD_PSWD", WaiterFactory.getEnv("CARD_PSWD").toString());
        }

        if(!card.open(cardNum, props, holder)) {
          throw new Exception(holder.value);
        }
      }

      // The bill is re-read for the amounts confirm stored (EGC_VAL, PNT_PS) and the customer;
      // REMARKS goes to the bookers as paySN.
      statement.prepare(billQuery
        + " WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      rs = statement.executeQuery();

      rs.next();

      String payCardNum = rs.getString("CARD_NUM");
      BigDecimal customerID = rs.getBigDecimal("CUST_ID");
      BigDecimal customerUnitID = rs.getBigDecimal("CUST_OWNER_ID");
      String brandID = rs.getString("BRAND_ID");
      BigDecimal depVal = rs.getBigDecimal("DEP_VAL");
      BigDecimal egcVal = rs.getBigDecimal("EGC_VAL");
      BigDecimal pntPS = rs.getBigDecimal("PNT_PS");
      BigDecimal payVal = rs.getBigDecimal("PAY_VAL");
      String shopNum = rs.getString("SHOP_NUM");
      BigDecimal operatorID = rs.getBigDecimal("OPR_ID");
      String paySN = rs.getString("REMARKS");

      rs.close();

      PaymentModeHome paymentModeHome = WaiterFactory.
        getWaiter(PaymentModeHome.class);
      VariantHolder<Object> payModeArgs = new VariantHolder<Object>();
      HashSet<String> payModeCodes = new HashSet<String>();
      // Each configured code goes into one set, and add returns false for a code seen before, so
      // using one code for two of the point, deposit and EGC roles, or twice in the deposit list,
      // gives MSG_ERROR_IN_PAY_MODE_SETTING.
      boolean isPayModeValidationPassed = true;

      BigDecimal pointPayModeID = Global.UNKNOWN_ID;
      String pointPayModeCode = sysParameter.getValue("POINT_PAY_MODE_CODE");

      if (pointPayModeCode.length() > 0) {
        payModeArgs.value = new RecordSet[] {new RecordSet(), null};

        if (!paymentModeHome.get(pointPayModeCode, payModeArgs, holder)) {
          throw new Exception(holder.value);
        }

        pointPayModeID = ((RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber();
        isPayModeValidationPassed = isPayModeValidationPassed && payModeCodes.add(pointPayModeCode);
      }

      ArrayList<BigDecimal> depPayModeIDs = new ArrayList<BigDecimal>();
      String depositPayModes = sysParameter.getValue("DEPOSIT_PAY_MODE_CODE");

      for (String payMode : depositPayModes.split(";")) {
        String payModeCode = payMode.split("=")[0].trim();

        if (payModeCode.length() == 0) {
          continue;
        }
        if (!paymentModeHome.get(payModeCode, payModeArgs, holder)) {
          throw new Exception(holder.value);
        }

        depPayModeIDs.add(((RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID")
          .getNumber());
        isPayModeValidationPassed = isPayModeValidationPassed && payModeCodes.add(payModeCode);
      }

      BigDecimal egcPayModeID = Global.UNKNOWN_ID;
      String egcPayModeCode = sysParameter.getValue("EGC_PAY_MODE_CODE");

      if (egcPayModeCode.length() > 0) {
        if (!paymentModeHome.get(egcPayModeCode, payModeArgs, holder)) {
          throw new Exception(holder.value);
        }

        egcPayModeID = ( (RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber();
        isPayModeValidationPassed = isPayModeValidationPassed && payModeCodes.add(egcPayModeCode);
      }

      if (!isPayModeValidationPassed) {
        throw new Exception(messages.getString("MSG_ERROR_IN_PAY_MODE_SETTING"));
      }

      // Process payment methods
      RecordSet payments = new RecordSet();

      // Lines are read with their card's customer, owner and account, which the bookings below
      // use.
      statement.prepare(
        "SELECT A.*, B.CUST_ID, B.OWNER_ID, B.DA_ID FROM (DPB_PAY A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), payments);

      DepositAccountBookerHome depositAccountBooker = WaiterFactory.
      getWaiter(DepositAccountBookerHome.class);
      boolean isDepositPayMode;

      // A line in a deposit pay mode is booked against the account of its card with ORG_PAY_VAL,
      // and the value returned in balance is stored in the line's TH_RATE.
      for(int i = 0; i < payments.recordCount(); i++) {
        Record payRec = payments.getRecord(i);

        isDepositPayMode = false;

        BigDecimal payModeID = payRec.getField("PAY_MODE_ID").getNumber();

        for(BigDecimal pmid : depPayModeIDs) {
          if(pmid.compareTo(payModeID) == 0) {
            isDepositPayMode = true;

            break;
          }
        }

        if(isDepositPayMode) {
          VariantHolder<Object> balance = new VariantHolder<Object>();

          if(!depositAccountBooker.updateBalance(shopUnitID, payRec.getField("DA_ID").getNumber(),
          depositBizUnitID, depositBizDate,
          payRec.getField("CARD_NUM").getString(), "DPB", shopID, docNum,
          BigDecimal.ZERO, null, payRec.getField("ORG_PAY_VAL").getNumber(), paySN, (VariantHolder) balance, holder)) {
            throw new Exception(holder.value);
          }

          statement.prepare("UPDATE DPB_PAY SET TH_RATE = :TH_RATE "
          + "WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM AND LINE_NUM = :LINE_NUM");
          statement.setBigDecimal("TH_RATE", (BigDecimal)balance.value);
          statement.setBigDecimal("SHOP_ID", shopID);
          statement.setString("DPB_NUM", docNum);
          statement.setBigDecimal("LINE_NUM", payments.getRecord(i).getField("LINE_NUM").getNumber());
          statement.executeUpdate();
        }
      }

      // Process EGC
      for(int i = 0; i < payments.recordCount(); i++) {
        Record payRec = payments.getRecord(i);

        // EGC pay lines: a positive amount consumes EGC, passing SWF_NUM when filled as a
        // one-element serial array; a negative amount recovers the original bill's EGC on a
        // reversal, and on a normal bill generates EGC for the negated amount, e.g. -30 generates
        // 30.
        if (payRec.getField("PAY_MODE_ID").getNumber().compareTo(egcPayModeID) == 0) {
          VariantHolder<Object> balance = new VariantHolder<Object>();

          int compareZero = payRec.getField("ORG_PAY_VAL").getNumber().compareTo(BigDecimal.ZERO);

          if(compareZero > 0) {
            if(!depositAccountBooker.consumeEgc(shopUnitID, payRec.getField("DA_ID").getNumber(),
              (payRec.getField("SWF_NUM").isNull()
                || (payRec.getField("SWF_NUM").getString().length() == 0)) ? null : new BigDecimal[] {
                new BigDecimal(payRec.getField("SWF_NUM").getString())
              }, depositBizUnitID,
              depositBizDate, payRec.getField("CARD_NUM").getString(), "DPB", shopID, docNum,
              payRec.getField("ORG_PAY_VAL").getNumber(), paySN, (VariantHolder) balance, holder))
            {
              throw new Exception(holder.value);
            }
          }
          else if(compareZero < 0) {
            if(BoolStr.getBoolean(isRev)) {
              if(!depositAccountBooker.recoverEgc(shopUnitID, payRec.getField("DA_ID").getNumber(),
                 depositBizUnitID, depositBizDate,
                 payRec.getField("CARD_NUM").getString(), "DPB", shopID, docNum, shopID, orgDpbNum,
                 (VariantHolder) balance, holder)) {
                throw new Exception(holder.value);
              }
            }
            else {
              if(!depositAccountBooker.generateEgc(shopUnitID, payRec.getField("DA_ID").getNumber(),
                 depositBizUnitID, depositBizDate, null, payRec.getField("CARD_NUM").getString(), "DPB",
                 shopID, docNum, payRec.getField("ORG_PAY_VAL").getNumber().negate(), paySN,
                 (VariantHolder) new VariantHolder<Object>(), holder))
              {
                throw new Exception(holder.value);
              }
            }
          }
        }
      }

      boolean hasVirtualBrands = BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"));
      boolean instantRating = BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_INSTANT_RATING"));

      // Process points
      PointAccountBookerHome pointAccountBooker = WaiterFactory.
      getWaiter(PointAccountBookerHome.class);

      // Point pay lines post ORG_PAY_VAL as the second amount for the card's customer, with the
      // brand passed only under brand control.
      for(int i = 0; i < payments.recordCount(); i++) {
        Record payRec = payments.getRecord(i);

        if(payRec.getField("PAY_MODE_ID").getNumber().compareTo(pointPayModeID) == 0) {
          if(!pointAccountBooker.updateBalance(shopUnitID,
            payRec.getField("CUST_ID").getNumber(), payRec.getField("OWNER_ID")
            .getNumber(), hasVirtualBrands ? brandID : null, depositBizUnitID, depositBizDate,
            payRec.getField("CARD_NUM").getString(), "DPB", shopID, docNum,
            BigDecimal.ZERO, payRec.getField("ORG_PAY_VAL").getNumber(), paySN, holder))
          {
            throw new Exception(holder.value);
          }
        }
      }

      // Update depoit account
      VariantHolder<Object> balance = new VariantHolder<Object>();

      // DEP_VAL and PAY_VAL are posted to the bill's own account, which may have just been opened;
      // on a reversal both are negative.
      if(!depositAccountBooker.updateBalance(ownerID, daID,
        depositBizUnitID, depositBizDate, payCardNum, "DPB", shopID, docNum, depVal,
        payVal, BigDecimal.ZERO, paySN, (VariantHolder) balance, holder))
      {
        throw new Exception(holder.value);
      }
      // Generate EGC
      if(egcVal != null && egcVal.compareTo(BigDecimal.ZERO) > 0
        && !BoolStr.getBoolean(isRev)) {
        // A positive EGC_VAL generates EGC with an optional expiry on a normal bill or recovers
        // the original bill's EGC on a reversal; a negative one consumes EGC, and on a reversal
        // only the first serial generated by the original bill is passed.
        balance = new VariantHolder<Object>();
        HashMap egcTerms = null;

        if(egcExpdDate != null) {
          egcTerms = new HashMap();
          egcTerms.put("EGC_EXPD_DATE", egcExpdDate);
        }

        if(!depositAccountBooker.generateEgc(ownerID, daID,
        depositBizUnitID, depositBizDate, egcTerms, payCardNum, "DPB", shopID, docNum, egcVal,
        paySN, (VariantHolder) balance, holder)) {
          throw new Exception(holder.value);
        }
      }
      // Recover EGC
      else if(egcVal != null && egcVal.compareTo(BigDecimal.ZERO) > 0
      && BoolStr.getBoolean(isRev)) {
        if(!depositAccountBooker.recoverEgc(ownerID, daID,
        depositBizUnitID, depositBizDate, payCardNum, "DPB", shopID, docNum,
        shopID, orgDpbNum, null, holder)) {
          throw new Exception(holder.value);
        }
      }
      // Consume EGC
      else if(egcVal != null && egcVal.compareTo(BigDecimal.ZERO) < 0) {
        BigDecimal[] egcSNs = null;

        if(BoolStr.getBoolean(isRev)) {
          statement.prepare("SELECT EGC_SN FROM EGC WHERE DA_ID = :DA_ID "
          + "AND PS_DOC_TYPE = :PS_DOC_TYPE AND PS_DOC_UNIT_ID = :PS_DOC_UNIT_ID AND PS_DOC_NUM = :PS_DOC_NUM");
          statement.setBigDecimal("DA_ID", daID);
          statement.setString("PS_DOC_TYPE", "DPB");
          statement.setBigDecimal("PS_DOC_UNIT_ID", shopID);
          statement.setString("PS_DOC_NUM", orgDpbNum);

          ResultSet egcRS = statement.executeQuery();

          if(egcRS.next()) {
            egcSNs = new BigDecimal[] {egcRS.getBigDecimal("EGC_SN")};
          }

          egcRS.close();
        }

        if(!depositAccountBooker.consumeEgc(ownerID, daID, egcSNs,
        depositBizUnitID, depositBizDate, payCardNum, "DPB", shopID, docNum, egcVal.negate(), paySN,
        null, holder)) {
          throw new Exception(holder.value);
        }
      }
      // Process points
      if(((pntPS != null) && (pntPS.compareTo(BigDecimal.ZERO) != 0)) &&
         (customerID != null)
      && (customerID.compareTo(Global.GLOBAL_ID) != 0)) {
        // Points stored by confirm are posted for a real customer; with CUSTOMER_INSTANT_RATING
        // on, the customer is rated again for the bill's brand at once.
        if(!pointAccountBooker.updateBalance(ownerID,
          customerID, customerUnitID, brandID, depositBizUnitID, depositBizDate,
          payCardNum, "DPB", shopID, docNum, pntPS, BigDecimal.ZERO, paySN, holder)) {
          throw new Exception(holder.value);
        }

        if(instantRating) {
          CustomerRatingHome rating = WaiterFactory.getWaiter(CustomerRatingHome.class);
          HashMap criteria = new HashMap();

          criteria.put("BRAND_ID", brandID);

          VariantHolder<Object> rated = new VariantHolder<Object>();

          if(!rating.instantRate(new Object[] {customerID, customerUnitID}, criteria, (VariantHolder) rated, holder)) {
            throw new Exception(holder.value);
          }
        }
      }

      // Cashier cash is booked only for shops with CC_ENABLED; codes in
      // CASHIER_CASH_EXCLUDED_PAY_MODES become IDs that are left out, and the rest is summed per
      // pay mode and currency, e.g. cash lines of 500 and 300 book 800.
      boolean canCreateCashBill = false;
      statement.prepare("SELECT CC_ENABLED FROM SHOP WHERE SHOP_ID = :SHOP_ID");
      statement.setBigDecimal("SHOP_ID", shopID);

      ResultSet cashBillParaRS = statement.executeQuery();

      if(cashBillParaRS.next()) {
        canCreateCashBill = BoolStr.getBoolean(cashBillParaRS.getString("CC_ENABLED"));
      }

      cashBillParaRS.close();

      if(canCreateCashBill) {
        String exemptionSQL = "";
        String exemption = sysParameter.getValue("CASHIER_CASH_EXCLUDED_PAY_MODES");

        if(exemption.length() > 0) {
          String[] payModesCodes = exemption.split(";");

          payModeArgs.value = new RecordSet[] {new RecordSet(), null};

          for(String pmCode : payModesCodes) {
            if(!paymentModeHome.get(pmCode, payModeArgs, holder)) {
              throw new Exception(holder.value);
            }

            BigDecimal pmid = ((RecordSet[]) payModeArgs.value)[0].getRecord(0).getField("PAY_MODE_ID")
              .getNumber();

            if(exemptionSQL.length() > 0) {
              exemptionSQL = exemptionSQL + ",";
            }

            exemptionSQL = exemptionSQL + pmid;
          }
        }

        CashierCashBookerHome cashierCashBooker = WaiterFactory.
        getWaiter(CashierCashBookerHome.class);

        statement.prepare("SELECT A.PAY_MODE_ID, A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM DPB_PAY A "
        + "WHERE A.SHOP_ID = :SHOP_ID AND A.DPB_NUM = :DPB_NUM "
        + ((exemptionSQL.length() > 0) ? "AND A.PAY_MODE_ID NOT IN (" + exemptionSQL + ") " : "")
        + "GROUP BY A.PAY_MODE_ID, A.CURR_ID");
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("DPB_NUM", docNum);

        rs = statement.executeQuery();

        while(rs.next()) {
          if(!cashierCashBooker.updateBalance(shopID, operatorID, rs.getBigDecimal("PAY_MODE_ID"),
            rs.getBigDecimal("CURR_ID"), rs.getBigDecimal("PAY_VAL"), holder)) {
            throw new Exception(holder.value);
          }
        }

        rs.close();
      }
      // Calculate the take-home value of the payments
      DocumentCalculator.paymentTakeHome(TxUnit.getConnection(),
                                         shopID, "DPB", "DPB_PAY",
                                         new String[] {"SHOP_ID", "DPB_NUM"},
                                         new Object[] {shopID, docNum},
                                         "PAY_TH_VAL");
      // Send SMS
      if (customerID != null &&
          customerID.compareTo(Global.GLOBAL_ID) != 0) {
        // SMS is considered only for a real customer. CUSTOMER_SMS_TRIGGER_POINTS, read for the
        // customer's owner, must list DEPOSIT; the appended ';' lets the last entry match, e.g.
        // 'SALE;DEPOSIT' becomes 'SALE;DEPOSIT;'.
        HashMap criteria = new HashMap();

        criteria.put("OWNER_ID", customerUnitID);

        String triggerPoints = sysParameter.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", criteria);
        triggerPoints = triggerPoints.toUpperCase() + ';';

        String currentProgress = "DEPOSIT";

        if (triggerPoints.indexOf(currentProgress + ';') >= 0) {
          PatternedCodeTable ways = new PatternedCodeTable(sysParameter.getValueByEnv("CUSTOMER_SMS_WAYS", criteria));
          String way = ways.get(new String[] {currentProgress}, null);

          // CUSTOMER_SMS_WAYS gives '+'-joined channels for DEPOSIT and defaults to SMS.
          if (way == null || way.length() == 0) {
            way = "SMS";
          }

          String[] alternativeWays = way.split("\\+");
          // Find mobile number
          String mobileNum = null;
          String customerNum = null;
          String customerName = null;
          BigDecimal pntAvl = null;
          BigDecimal ratingPnt = null;
          BigDecimal cusRegUnitID = null;
          String svUnitCode = null;
          String cusTelNum = null;

          StringBuffer eaList = new StringBuffer();

          statement.prepare(
            "SELECT A.SMS_ENABLED, A.REG_UNIT_ID, A.PNT_AVL, A.RATING_PNT, B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, " +
            "B.FULL_NAME AS CUST_NAME, D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM FROM ((CUST A LEFT OUTER JOIN SYS_PRSNL B ON " +
            "(A.CUST_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) " +
            "WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
          statement.setBigDecimal("CUST_ID", customerID);
          statement.setBigDecimal("OWNER_ID", customerUnitID);

          ResultSet phoneRecord = statement.executeQuery();

          if (phoneRecord.next()) {
            // The mobile number is used only when the customer has SMS_ENABLED; the other fields
            // are still read for the template.
            if(BoolStr.getBoolean(phoneRecord.getString("SMS_ENABLED"))) {
              mobileNum = phoneRecord.getString("MOBILE_NUM");
            }

            customerNum = phoneRecord.getString("CUST_NUM");
            customerName = phoneRecord.getString("CUST_NAME");
            pntAvl = phoneRecord.getBigDecimal("PNT_AVL");
            ratingPnt = phoneRecord.getBigDecimal("RATING_PNT");
            cusRegUnitID = phoneRecord.getBigDecimal("REG_UNIT_ID");
            svUnitCode = phoneRecord.getString("SV_UNIT_CODE");
            cusTelNum = phoneRecord.getString("SV_TEL_NUM");
          }

          phoneRecord.close();

          RecordSet electronicAccounts = new RecordSet();

          statement.prepare(
            "SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND " +
            "OWNER_ID = :OWNER_ID");
          statement.setBigDecimal("CUST_ID", customerID);
          statement.setBigDecimal("OWNER_ID", ownerID);

          RecordSetHelper.loadFromResultSet(statement.executeQuery(), electronicAccounts);

          int eaRow = -1;

          // Destinations are joined with ';': SMS adds the mobile number and any other way adds
          // 'WAY:id' from the customer's electronic account of that type, e.g. 'SMS+MAIL' gives
          // '<mobile>;MAIL:<id>'. Ways without an address are skipped, and nothing is queued when
          // no destination remains.
          for (String alternativeWay : alternativeWays) {
            if (alternativeWay.equals("SMS")) {
              if ((mobileNum != null) && (mobileNum.length() > 0)) {
                eaList.append( (eaList.length() > 0) ? ";" : "");
                eaList.append(mobileNum);
              }
            }
            else {
              eaRow = electronicAccounts.locate(0, "EA_TYPE", alternativeWay, 0);

              String eaID = null;

              if(eaRow >= 0) {
                eaID = electronicAccounts.getRecord(eaRow).getField("EA_ID").getString();
                eaList.append( (eaList.length() > 0) ? ";" : "");
                eaList.append(alternativeWay + ":" + eaID);
              }
            }
          }

          // Send message
          if((eaList != null) && (eaList.toString().length() > 0)) {
            // The total paid in the point pay mode on this bill fills the PNT_ENC slot of the
            // message.
            BigDecimal pointEncashVal = BigDecimal.ZERO;

            statement.prepare("SELECT SUM(ORG_PAY_VAL) AS VAL FROM DPB_PAY "
            + "WHERE SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM AND PAY_MODE_ID = :PAY_MODE_ID");
            statement.setBigDecimal("SHOP_ID", shopID);
            statement.setString("DPB_NUM", docNum);
            statement.setBigDecimal("PAY_MODE_ID", pointPayModeID);

            rs = statement.executeQuery();

            if(rs.next()) {
              pointEncashVal = rs.getBigDecimal("VAL");

              if(pointEncashVal == null) {
                pointEncashVal = BigDecimal.ZERO;
              }
            }

            rs.close();

            String senderRule = (new PatternedCodeTable(sysParameter.getValueByEnv("CUSTOMER_SMS_SENDER", criteria))).
            get(new String[] {currentProgress}, null);

            // Rules other than REG_UNIT_SA and BIZ_UNIT_SA become OWNER_SA; the sender is then the
            // shop's unit for BIZ_UNIT_SA, the customer's registration unit (or owner if none) for
            // REG_UNIT_SA, and the customer's owner otherwise.
            if((senderRule == null) || ((!senderRule.equalsIgnoreCase("REG_UNIT_SA")) &&
            (!senderRule.equalsIgnoreCase("BIZ_UNIT_SA")))) {
              senderRule = "OWNER_SA";
            }

            if(cusRegUnitID == null) {
              cusRegUnitID = customerUnitID;
            }

            BigDecimal smsSenderID = senderRule.equalsIgnoreCase("BIZ_UNIT_SA") ? shopUnitID :
              (senderRule.equalsIgnoreCase("REG_UNIT_SA") ? cusRegUnitID :
               customerUnitID);

            SmsQueueHome smsQueue = WaiterFactory.getWaiter(SmsQueueHome.class);
            HashMap recMap = new HashMap();
            VariantHolder<Object> smsId = new VariantHolder<Object>();
            HashMap<String, Object> mappings = new HashMap<String, Object>();

            mappings.put("CUST_NUM", customerNum);
            mappings.put("CUST_NAME", customerName);
            mappings.put("SV_UNIT_CODE", svUnitCode);
            mappings.put("SV_TEL_NUM", cusTelNum);
            // kk prints hours from 1 to 24, so midnight shows as 24.
            mappings.put("TX_TIME", (new SimpleDateFormat("yyyy-MM-dd kk:mm:ss")).
                         format(sysDateTime));
            mappings.put("DEP_VAL", depVal.setScale(2, BigDecimal.ROUND_HALF_UP));
            mappings.put("PNT_PS", ((pntPS == null) ? BigDecimal.ZERO :
              pntPS).setScale(2, BigDecimal.ROUND_HALF_UP));
            mappings.put("PNT_ENC",
                         ( (pointEncashVal == null) ? BigDecimal.ZERO : pointEncashVal).setScale(2, BigDecimal.ROUND_HALF_UP));
            mappings.put("PNT_AVL", pntAvl);
            mappings.put("RATING_PNT", ratingPnt);

            String smsTampletCode = WaiterFactory.getWaiter(SysCodeHome.class).
                getCodeDescription("CUST_SMS_TEMPLET",
                                   currentProgress);

            // Replace {NAME} placeholders of the template with the mapped values
            String smsTamplet = "";
            // Text between placeholders is copied unchanged and a placeholder with no mapped value
            // adds nothing, e.g. 'Hi {CUST_NUM}{X}!' with CUST_NUM 'C01' gives 'Hi C01!'.
            SymbolParser parser = new SymbolParser(smsTampletCode, '{', '}');
            int leftIndex = 0;
            Object obj;

            while(parser.find()) {
              smsTamplet = smsTamplet + smsTampletCode.substring(leftIndex,
                                                                 parser.getBeginIndex());

              obj = mappings.get(parser.getNet());

              if(obj != null) {
                smsTamplet = smsTamplet + obj;
              }

              leftIndex = parser.getEndIndex();
            }

            smsTamplet = smsTamplet + smsTampletCode.substring(leftIndex);

            recMap.put("UNIT_ID", smsSenderID);
            recMap.put("SNDR_ID", null);
            recMap.put("TO_NUM", eaList.toString());
            recMap.put("CONTENT", smsTamplet);
            smsQueue.post(recMap, smsId, holder);
          }
        }
      }
      // Audit
      Object[] auditInfo = new Object[] {shopNum, docNum};
      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      sysAudit.audit(null, "DEPOSIT_BILL_EXECUTE", auditInfo);

      // An approval-required bill adds a DEPOSIT_BILL_APPROVE audit entry next to the execute
      // entry.
      if(needApprove) {
        sysAudit.audit(null, "DEPOSIT_BILL_APPROVE", auditInfo);
      }

      WedgeManager.run(DepositBillWaiter.class.getName() + ".execute", key);

      if (record != null) {
        return WaiterFactory.getWaiter(DepositBillHome.class)
            .get(key, record, holder);
      }
      else {
        return true;
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses an effective bill: it is marked REVERSED 'T', and a mirror bill with negated amounts,
   * IS_REV 'T' and ORG_DPB_NUM pointing at it is added through add with progress 'EX', so add
   * confirms and executes it at once. reverseTxSubType receives the mirror bill's key from add.
   */
  public boolean reverse(Object key, VariantHolder<Object> record, VariantHolder<Object> reverseTxSubType,
                         VariantHolder<String> holder) throws RemoteException {
    try {
      BigDecimal shopID = (BigDecimal)((Object[]) key)[0];
      String docNum = (String)((Object[]) key)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Verify special operation
      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null, "DEPOSIT_BILL_REVERSE",
                              shopID, holder)) {
        throw new Exception(holder.value);
      }
      // Lock document
      statement.prepare("UPDATE DPB SET REVERSED = :NEW_REVERSED WHERE "
        + "SHOP_ID = :SHOP_ID AND DPB_NUM = :DPB_NUM AND REVERSED = :REVERSED "
        + "AND EFFECTIVE = :EFFECTIVE");
      statement.setBigDecimal("SHOP_ID", shopID);
      statement.setString("DPB_NUM", docNum);
      statement.setString("NEW_REVERSED", "T");
      statement.setString("REVERSED", "F");
      statement.setString("EFFECTIVE", "T");

      int updated = statement.executeUpdate();

      // Zero rows means the bill is not effective or is already reversed.
      if (updated == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_REVERSED"), DataModel
          .getDefault().getCaption("DPB"), docNum));
      }

      DepositBillHome deniesBill = WaiterFactory.
        getWaiter(DepositBillHome.class);
      VariantHolder<Object> payload = new VariantHolder<Object>();
      payload.value = new RecordSet[] {new RecordSet(),new RecordSet()};

      if (deniesBill.get(key, payload, holder)) {
        RecordSet bill = ((RecordSet[])payload.value)[0];
        RecordSet payLines = ((RecordSet[])payload.value)[1];

        // The mirror opens neither a card nor an account; PAY_TH_VAL is zeroed, and the negated
        // EGC_VAL and PNT_PS make execute take EGC and points back.
        bill.getRecord(0).getField("OPEN_CARD").setString("F");
        bill.getRecord(0).getField("OPEN_DA").setString("F");
        bill.getRecord(0).getField("DEP_VAL").setNumber(bill.getRecord(0).getField("DEP_VAL")
        .getNumber().negate());
        bill.getRecord(0).getField("PAY_VAL").setNumber(bill.getRecord(0).getField("PAY_VAL")
        .getNumber().negate());
        if(!bill.getRecord(0).getField("EGC_VAL").isNull()) {
          bill.getRecord(0).getField("EGC_VAL").setNumber(bill.getRecord(0).getField("EGC_VAL")
          .getNumber().negate());
        }

        if(!bill.getRecord(0).getField("PAY_TH_VAL").isNull()) {
          bill.getRecord(0).getField("PAY_TH_VAL").setNumber(BigDecimal.ZERO);
        }

        if(!bill.getRecord(0).getField("PNT_PS").isNull()) {
          bill.getRecord(0).getField("PNT_PS").setNumber(bill.getRecord(0).getField("PNT_PS")
          .getNumber().negate());
        }
        bill.getRecord(0).getField("REVERSED").setString("F");
        bill.getRecord(0).getField("IS_REV").setString("T");
        bill.getRecord(0).getField("ORG_DPB_NUM").setString(docNum);
        // 'EX' makes add confirm and execute the mirror, and with APV_REQD 'F' the approver checks
        // are skipped.
        bill.getRecord(0).getField("PROGRESS").setString("EX");
        bill.getRecord(0).getField("APV_REQD").setString("F");
        bill.getRecord(0).getField("APVR_ID").clear();
        bill.getRecord(0).getField("OTA_ID").clear();

        Record payLineRec = null;

        for(int i = 0; i < payLines.recordCount(); i++) {
          payLineRec = payLines.getRecord(i);
          payLineRec.getField("ORG_PAY_VAL").setNumber(payLineRec.getField("ORG_PAY_VAL")
          .getNumber().negate());
          payLineRec.getField("PAY_VAL").setNumber(payLineRec.getField("PAY_VAL")
          .getNumber().negate());
          // Each line's amounts are negated, e.g. a 1000 line becomes -1000, and its REF_NUM is
          // cleared.
          payLineRec.getField("REF_NUM").clear();
        }

        DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};

        RecordSetHelper.saveToDeltaRecordSet(bill, deltas[0]);
        // Mark the records as newly added
        deltas[0].setState(0, 1);

        // Lines are appended as clones in state 1, the newly added state that add requires for the
        // header.
        deltas[1].clear(payLines.getFormat());

        for(int i = 0; i < payLines.recordCount(); i++) {
          deltas[1].append(i, 1, (Record) payLines
            .getRecord(i).clone(), null);
        }
        // A null request makes add fetch a fresh bill number for the mirror.
        if (!deniesBill.add(null, deltas, reverseTxSubType, new VariantHolder<Object>(), holder)) {
          throw new Exception(holder.value);
        }
      }


      // The shop number for the audit comes from the unit owner table for the session owner, not
      // from the bill.
      SysUnitOwnerHome sysUnitOwner = WaiterFactory.getWaiter(SysUnitOwnerHome.class);

      BigDecimal ownerID = (BigDecimal) WaiterFactory.
          getSession().getContext().getTopic("OWNER_ID");

      String shopNum = sysUnitOwner.getNumber(shopID, ownerID);
      // Audit
      Object[] auditInfo = new Object[] {shopNum, docNum};
      SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);

      sysAudit.audit(null, "DEPOSIT_BILL_REVERSE", auditInfo);

      if (record != null) {
        return WaiterFactory.getWaiter(DepositBillHome.class)
            .get(key, record, holder);
      }
      else {
        return true;
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, holder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lists bills for the DEPOSIT_BILL_VIEW permission. Without hierID it covers bills of the
   * session's own unit, and with hierID the shops below that unit in the hierarchy. A limited
   * permission narrows this to permitted shop IDs plus the subtrees of permitted units that own
   * others in the hierarchy, and a starting date narrows DOC_DATE. Further filters come from
   * request through composeSql.
   */
  public boolean listLower(String hierID, Object request, VariantHolder<Object> lowerList,
                           VariantHolder<String> holder) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");

      VariantHolder<Object> unlimited = new VariantHolder<Object>();
      VariantHolder<Object> unitIds = new VariantHolder<Object>();
      SysUserPaHome sysUserPa = WaiterFactory
        .getWaiter(SysUserPaHome.class);

      // examine sets unlimited to a Boolean and, when limited, unitIds to the array of permitted
      // shop IDs.
      if (!sysUserPa.examine(null, "DEPOSIT_BILL_VIEW",
                              (VariantHolder) unlimited, (VariantHolder) unitIds, holder)) {
        throw new Exception(holder.value);
      }

      // lowerList.value must already hold the RecordSet to fill.
      RecordSet bills = (RecordSet) lowerList.value;
      // SQL SELECT statement query
      HashMap statementVarMap = new HashMap();

      // Maps request field names to qualified columns so filters in request are written against
      // the joined tables.
      statementVarMap.put("SHOP_ID", "A.SHOP_ID");
      statementVarMap.put("SHOP_CODE", "B.UNIT_CODE");
      statementVarMap.put("SHOP_NUM", "C.UNIT_NUM");
      statementVarMap.put("SHOP_NAME", "D.UNIT_NAME");
      statementVarMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
      statementVarMap.put("FSCL_UNIT_CODE", "N.UNIT_CODE");
      statementVarMap.put("FSCL_UNIT_NAME", "N.UNIT_NAME");
      statementVarMap.put("DPB_TYPE", "A.DPB_TYPE");
      statementVarMap.put("DPB_NUM", "A.DPB_NUM");
      statementVarMap.put("DOC_DATE", "A.DOC_DATE");
      statementVarMap.put("FSCL_DATE", "A.FSCL_DATE");
      statementVarMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      statementVarMap.put("BRAND_ID", "A.BRAND_ID");
      statementVarMap.put("UNIT_ID", "A.UNIT_ID");
      statementVarMap.put("UNIT_CODE", "B.UNIT_CODE");
      statementVarMap.put("UNIT_NAME", "B.UNIT_NAME");
      statementVarMap.put("DA_ID", "A.DA_ID");
      statementVarMap.put("DA_SN", "E.DA_SN");
      statementVarMap.put("CUST_ID", "A.CUST_ID");
      statementVarMap.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
      statementVarMap.put("CUST_NUM", "F.PRSNL_NUM");
      statementVarMap.put("CUST_CODE", "F2.PRSNL_CODE");
      statementVarMap.put("CUST_NAME", "F2.FULL_NAME");
      statementVarMap.put("DA_TYPE", "A.DA_TYPE");
      statementVarMap.put("DEP_TYPE", "A.DEP_TYPE");
      statementVarMap.put("DA_EXPD_DATE", "A.DA_EXPD_DATE");
      statementVarMap.put("EGC_EXPD_DATE", "A.EGC_EXPD_DATE");
      statementVarMap.put("OPEN_DA", "A.OPEN_DA");
      statementVarMap.put("CARD_NUM", "A.CARD_NUM");
      statementVarMap.put("OPEN_CARD", "A.OPEN_CARD");
      statementVarMap.put("DEP_VAL", "A.DEP_VAL");
      statementVarMap.put("EGC_VAL", "A.EGC_VAL");
      statementVarMap.put("PAY_VAL", "A.PAY_VAL");
      statementVarMap.put("PAY_TH_VAL", "A.PAY_TH_VAL");
      statementVarMap.put("PNT_PS", "A.PNT_PS");
      statementVarMap.put("OPR_ID", "A.OPR_ID");
      statementVarMap.put("OPR_NUM", "G.PRSNL_NUM");
      statementVarMap.put("OPR_NAME", "H.FULL_NAME");
      statementVarMap.put("OP_TIME", "A.OP_TIME");
      statementVarMap.put("APV_REQD", "A.APV_REQD");
      statementVarMap.put("APVR_ID", "A.APVR_ID");
      statementVarMap.put("APVR_NUM", "I.PRSNL_NUM");
      statementVarMap.put("APVR_NAME", "J.FULL_NAME");
      statementVarMap.put("APVR_PSWD", "M.CARD_PSWD");
      statementVarMap.put("EXTR_ID", "A.EXTR_ID");
      statementVarMap.put("EXTR_NUM", "K.PRSNL_NUM");
      statementVarMap.put("EXTR_NAME", "L.FULL_NAME");
      statementVarMap.put("EXEC_TIME", "A.EXEC_TIME");
      statementVarMap.put("EFFECTIVE", "A.EFFECTIVE");
      statementVarMap.put("PROGRESS", "A.PROGRESS");
      statementVarMap.put("CANCELLED", "A.CANCELLED");
      statementVarMap.put("CMA_UNIT_ID", "A.CMA_UNIT_ID");
      statementVarMap.put("CMA_NUM", "A.CMA_NUM");
      statementVarMap.put("REMARKS", "A.REMARKS");

      BigDecimal unitID = ((BigDecimal) WaiterFactory.getSession().
                       getContext().getTopic("OWNER_ID"));
      BigDecimal[] subordinateIDs = null;
      String hierarchy = null;
      String statementSQL = null;
      // Execute query statement
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Same select as billQuery; with hierID it also joins SYS_UNIT_HIER_DTL as Z on the shop.
      statementSQL = "SELECT A.SHOP_ID, B.UNIT_CODE AS SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, "
            + "D.UNIT_NAME AS SHOP_NAME, A.DPB_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_HIER_ID, "
            + "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.BRAND_ID, A.FSCL_UNIT_ID, "
            + "N.UNIT_CODE AS FSCL_UNIT_CODE, N.UNIT_NAME AS FSCL_UNIT_NAME, A.DPB_TYPE, "
            + "A.DA_ID, E.OWNER_ID, A.CUST_ID, A.CUST_OWNER_ID, F.PRSNL_NUM AS CUST_NUM, "
            + "F2.PRSNL_CODE AS CUST_CODE, "
            + "F2.FULL_NAME AS CUST_NAME, A.DA_TYPE, E.DA_SN, A.DEP_TYPE, "
            + "A.DA_EXPD_DATE, A.EGC_EXPD_DATE, A.OPEN_DA, A.CARD_NUM, "
            + "A.OPEN_CARD, A.DEP_VAL, A.EGC_VAL, A.PAY_VAL, "
            + "A.PAY_TH_VAL, A.PNT_PS, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
            + "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.APV_REQD, A.APVR_ID, "
            + "I.PRSNL_NUM AS APVR_NUM, J.FULL_NAME AS APVR_NAME, M.USER_PSWD AS APVR_PSWD, "
            + "A.OTA_ID, A.EXTR_ID, K.PRSNL_NUM AS EXTR_NUM, "
            + "L.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, "
            + "A.PROGRESS, A.CANCELLED, A.REVERSED, A.IS_REV, "
            + "A.ORG_DPB_NUM, A.CMA_UNIT_ID, A.CMA_NUM, A.REMARKS FROM "
            + "(((((((((((((((DPB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT N ON (A.FSCL_UNIT_ID = N.UNIT_ID)) "
            + "LEFT OUTER JOIN DA E ON (A.DA_ID = E.DA_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CUST_ID = F.PRSNL_ID AND A.CUST_OWNER_ID = F.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL F2 ON (A.CUST_ID = F2.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.APVR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL J ON (A.APVR_ID = J.PRSNL_ID))"
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.EXTR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL L ON (A.EXTR_ID = L.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_USER M ON (A.UNIT_ID = M.OWNER_ID AND A.APVR_ID = M.USER_ID AND M.USER_ID IS NULL))"
            + (hierID == null ? "" :
               " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)");
      StringBuffer buffer = new StringBuffer();
      ResultSet rs;

      // Assemble the filters by the condition section
      if(hierID == null) {
        buffer.append("A.UNIT_ID = :UNIT_ID");
      } else {
        // The session unit's path in the hierarchy is read so shops below it match by prefix: path
        // '1|5|' and unit 9 give '1|5|9|%'.
        statement.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL "
        + "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
        statement.setString("UNIT_HIER_ID", hierID);
        statement.setBigDecimal("UNIT_ID", unitID);
        rs = statement.executeQuery();

        if(rs.next()) {
          hierarchy = rs.getString("HIERARCHY");
        }

        rs.close();
        buffer.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID "
          + "AND Z.HIERARCHY LIKE :HIERARCHY");
      }
      // Permitted shop IDs are written into the SQL as literals, e.g. A.SHOP_ID IN (3,4).
      if(!((Boolean) unlimited.value).booleanValue()) {
        subordinateIDs = (BigDecimal[]) unitIds.value;

        if(buffer.length() > 0) {
          buffer.append(" AND ");
        }

        buffer.append("(");

        buffer.append("A.SHOP_ID IN (");

        for(int i = 0; i < subordinateIDs.length; i++) {
          if(i > 0) {
            buffer.append(",");
          }

          buffer.append(subordinateIDs[i]);
        }

        buffer.append(")");

        if(hierID != null) {
          StringBuffer unitSQL = new StringBuffer();

          // Each permitted unit that owns others in this hierarchy adds its subtree, e.g. unit 4
          // with path '1|' adds OR Z.HIERARCHY LIKE '1|4|%'.
          unitSQL.append("SELECT A.UNIT_ID, A.HIERARCHY ");
          unitSQL.append("FROM SYS_UNIT_HIER_DTL A ");
          unitSQL.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");

          for(int i = 0; i < subordinateIDs.length; i++) {
            if(i > 0) {
              unitSQL.append(",");
            }

            unitSQL.append(subordinateIDs[i]);
          }

          unitSQL.append(")");
          unitSQL.append(" AND EXISTS (");
          unitSQL.append("SELECT 1 FROM SYS_UNIT_HIER_DTL B ");
          unitSQL.append("WHERE A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)");

          statement.prepare(unitSQL.toString());
          statement.setString("UNIT_HIER_ID", hierID);

          RecordSet parentalUnits = new RecordSet();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), parentalUnits);
          Record unit = null;

          for(int i = 0; i < parentalUnits.recordCount(); i++) {
            unit = parentalUnits.getRecord(i);
            buffer.append(
              " OR Z.HIERARCHY LIKE '" +
              unit.getField("HIERARCHY").getString() +
              unit.getField("UNIT_ID").getNumber() + '|' + "%'");
          }
        }

        buffer.append(")");
      }

      VariantHolder<Object> startingDate = new VariantHolder<Object>();

      if(!sysUserPa.getStartingDate(null, (VariantHolder) startingDate, holder)) {
        throw new Exception(holder.value);
      }

      // The starting date is written as a yyyyMMdd literal and compared with DOC_DATE.
      if(startingDate.value != null) {
        if(buffer.length() > 0) {
          buffer.append(" AND ");
        }

        buffer.append("(A.DOC_DATE >= $STRTODATE$('" +
                      new SimpleDateFormat("yyyyMMdd").format( (
            java.util.Date) startingDate.value) + "'))");
      }

      // Parse request and prepare statement
      ProvideHelper.composeSql(statement, statementSQL,
                          buffer.toString(), "",
                          "", "DPB_NUM", request, statementVarMap);
      // Assign filters
      if(hierID == null) {
        // Parameters are bound after composeSql has prepared the full statement, since that
        // statement contains the filter placeholders.
        statement.setBigDecimal("UNIT_ID", unitID);
      } else {
        statement.setString("UNIT_HIER_ID", hierID);
        statement.setString("HIERARCHY", hierarchy + unitID + '|' + "%");
      }

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), bills);
      statement.close();

      return true;
    } catch(Exception ex) {
      // Errors return false without rollback, as the listing writes nothing.
      ExceptionFormat.format(ex, holder);

      return false;
    }
  }
}
