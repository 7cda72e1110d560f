/*
 * Serves receipt vouchers to remote callers: one header row in RCV with detail rows in RCV_DTL,
 * keyed by unit id and RCV_NUM. Callers can read, list, count pending work, add, modify and remove
 * vouchers, and move them through the PROGRESS codes PG, CN, CK and PS plus the SUSPENDED and
 * CANCELLED flags. Every state change is an UPDATE whose WHERE clause names the required prior
 * state, so a row count of zero means the voucher was not in that state and the call fails. Check
 * and uncheck accredit and revoke current-account entries per line, post and unpost move
 * current-account and cash balances, and posting or unposting a hand-entered voucher creates
 * partner documents through generateFromPartner. Most methods report failure by writing aMessage,
 * marking the transaction for rollback and returning false, and those taking aValue finish by
 * reloading the voucher through get.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.finance.config.homeintf.CurrencyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.PaymentOrderHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.ReceiptVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Other homes are reached through WaiterFactory.getWaiter, and so are this class's own operations
 * when called from inside it: the state methods reload the voucher that way, and
 * generateFromPartner adds, confirms, checks and posts generated vouchers that way.
 */
public class ReceiptVoucherWaiter implements ReceiptVoucherHome {

  /**
   * Header columns joined with the owning unit, HA_NUM from HA, the operator, checker and
   * accountant numbers and full names, and the counterpart document's unit. Every join except
   * SYS_UNIT B is a left outer join, so a voucher still appears when its HA, personnel or
   * counterpart unit row is missing. The string ends with a space, so callers append a WHERE
   * clause directly. The aliases are repeated in listMonitored's fieldMap and must change together
   * with them.
   */
  private final static String receiptHeaderSelect =
    "SELECT "
      + "A.UNIT_ID, "
      + "B.UNIT_CODE, "
      + "B.UNIT_NAME, "
      + "A.RCV_NUM, "
      + "A.DOC_DATE, "
      + "A.FSCL_DATE, "
      + "A.RCV_TYPE, "
      + "A.PAY_MTHD, "
      + "A.CF_CODE, "
      + "A.RCV_HA_ID, "
      + "C.HA_NUM AS RCV_HA_NUM, "
      + "TTL_RCV_VAL, "
      + "A.OPR_ID, "
      + "D.PRSNL_NUM AS OPR_NUM, "
      + "E.FULL_NAME AS OPR_NAME, "
      + "A.OP_TIME, "
      + "A.CHKR_ID, "
      + "F.PRSNL_NUM AS CHKR_NUM, "
      + "G.FULL_NAME AS CHKR_NAME, "
      + "A.CHK_TIME, "
      + "A.ACCK_ID, "
      + "H.PRSNL_NUM AS ACCK_NUM, "
      + "I.FULL_NAME AS ACCK_NAME, "
      + "A.POST_TIME, "
      + "A.EFFECTIVE, "
      + "A.PROGRESS, "
      + "A.SUSPENDED, "
      + "A.CANCELLED, "
      + "A.CPD_DOC_TYPE, "
      + "A.CPD_DOC_UNIT_ID, "
      + "A1.UNIT_CODE AS CPD_DOC_UNIT_CODE, "
      + "A1.UNIT_NAME AS CPD_DOC_UNIT_NAME, "
      + "A.CPD_DOC_NUM, "
      + "A.REMARKS "
      + "FROM "
      + "(((((((((RCV A "
      + "INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) "
      + "LEFT OUTER JOIN HA C ON(A.UNIT_ID = C.UNIT_ID AND A.RCV_HA_ID = C.HA_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT A1 ON (A.CPD_DOC_UNIT_ID = A1.UNIT_ID)) ";

  /**
   * Detail lines joined through CA to the current account's unit code and name. Both joins are
   * inner, so a line whose CA or SYS_UNIT row is missing is not returned. get, getStructure,
   * check, uncheck, post and unpost all append their WHERE clause straight after the trailing
   * space.
   */
  private final static String receiptDetailSelect =
    "SELECT "
      + "A.CA_ID, "
      + "B.CA_UNIT_ID, "
      + "C.UNIT_CODE AS CA_UNIT_NUM, "
      + "C.UNIT_NAME AS CA_UNIT_NAME, "
      + "A.LINE_NUM, "
      + "A.REMIT_DATE, "
      + "A.RCV_VAL, "
      + "A.ACC_RATE, "
      + "A.REMARKS "
      + "FROM ((RCV_DTL A "
      + "INNER JOIN CA B ON(A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) "
      + "INNER JOIN SYS_UNIT C ON(B.CA_UNIT_ID = C.UNIT_ID)) ";

  /**
   * Returns the column layout of header and detail without any rows. Each query runs with WHERE 1
   * = 2, which matches nothing, so loadFromResultSet takes only the columns. When aStructure.value
   * is null, two new transient sets are created and handed back through the holder. A caller may
   * instead pass its own array and leave a slot null to skip that query. Only slots 0 and 1 are
   * read, so a longer array, like the three-slot one generateFromPartner passes, keeps its extra
   * slot untouched.
   */
  public boolean getStructure(
    VariantHolder<Object> aStructure,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      if (aStructure.value == null)
        aStructure.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

      // A caller-supplied array shorter than two elements fails here with an index exception,
      // which the catch turns into a false return.
      RecordSet receiptHeaderSet = ((RecordSet[])aStructure.value)[0];
      RecordSet receiptDetailSet = ((RecordSet[])aStructure.value)[1];

      // Prepare statement:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Load empty structure for header:
      if (receiptHeaderSet != null) {
        ns.prepare(
          receiptHeaderSelect
          + " WHERE 1 = 2"
        );
        // The header and detail layouts come from the same NamedStatement, prepared again for each
        // query.
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), receiptHeaderSet);
      }
      
      // Load empty structure for detail:
      if (receiptDetailSet != null) {
        ns.prepare(
          receiptDetailSelect
          + " WHERE 1 = 2"
        );
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), receiptDetailSet);
      }

      return true;
    } catch (Exception e) {
      // Errors become text in aMessage and a false return; no rollback mark is set, because
      // nothing was written.
      ExceptionFormat.format(e, aMessage);
      return false;
    }
  }

  /**
   * Loads one voucher by the key array {unit id, RCV_NUM}. When aValue is null, only existence is
   * tested through rs.next(). Otherwise a null aValue.value is replaced by two transient sets, and
   * header and detail are filled. A missing voucher returns false with a formatted not-exists
   * message, while any exception is rethrown as RemoteException instead of being turned into
   * false. The state methods call this last so that the caller gets the refreshed voucher.
   */
  public boolean get(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Get value holders for header and detail:
      if (aValue != null && aValue.value == null)
        aValue.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
      // Either set may be null inside a caller's array, and that part is then skipped. A null
      // header set still runs the header query, because the return value depends on it.
      RecordSet receiptHeaderSet = aValue != null ? ((RecordSet[])aValue.value)[0] : null;
      RecordSet receiptDetailSet = aValue != null ? ((RecordSet[])aValue.value)[1] : null;

      // Prepare statement:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Compose and execute header query:
      boolean got;
      ns.prepare(
        receiptHeaderSelect
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ResultSet rs = ns.executeQuery();
      if (receiptHeaderSet != null) {
        RecordSetHelper.loadFromResultSet(rs, receiptHeaderSet);
        // Found means at least one header row. The detail query runs regardless, so a missing
        // voucher yields two empty sets rather than untouched ones.
        got = receiptHeaderSet.recordCount() > 0;
      } else
        got = rs.next();

      // Compose and execute detail query:
      if (receiptDetailSet != null) {
        ns.prepare(
          receiptDetailSelect
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
        );
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("RCV_NUM", rcvNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), receiptDetailSet);
      }

      // aMessage must be non-null whenever the voucher may be missing. The sentence receives the
      // RCV caption as argument 0 and the voucher number as argument 1.
      if (!got)
        aMessage.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
          DataModel.getDefault().getCaption("RCV"),
          rcvNum
        );

      return got;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(
    Object aCriteria,
    VariantHolder<Object> aResult,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    // Lists vouchers of the session's own OWNER_ID unit. Because topUnitId then equals the owner,
    // listMonitored skips its monitoring check and applies only the view permission and the
    // starting-date bound.
    return listMonitored(
      (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),
      aCriteria,
      aResult,
      aMessage
    );
  }

  /**
   * Inserts a new voucher from two deltas, header in slot 0 and detail in slot 1. aKey may be null
   * or {unit id, number}: a null unit defaults to the session owner, a null number is drawn from
   * that unit's RCV_NUM sequence, and the final key is written to aKeyOut. The server overwrites
   * operator, operation time, status flags and total, whatever the client sent. On any exception
   * the message is formatted and the transaction marked for rollback, and false is returned.
   */
  public boolean add(
    Object aKey,
    Object aDeltas,
    VariantHolder<Object> aKeyOut,
    VariantHolder<Object> aResultSets,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = aKey == null ? null : (BigDecimal)((Object[])aKey)[0];

      // Get delta record set:
      DeltaRecordSet receiptHeaderDelta = ((DeltaRecordSet[])aDeltas)[0];
      // aDeltas must be a DeltaRecordSet array of at least two elements. The header test that
      // follows rejects anything other than exactly one record in state 1, so an update or delete
      // delta cannot be routed through add.
      DeltaRecordSet receiptDetailDelta = ((DeltaRecordSet[])aDeltas)[1];

      // Only a single inserted header record is accepted:
      if (receiptHeaderDelta.recordCount() != 1
        || receiptHeaderDelta.getState(0) != 1)
        throw new IllegalArgumentException();

      // Get owner identifier:
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      // Current owner must be specified:
      if (unitId == null)
        unitId = ownerId;

      // If do not add under owner, validate the unit:
       if (unitId.compareTo(ownerId) != 0) {
           // Adding under another unit is allowed only when the owner monitors it:
           // MonitoredAccountBookHome.get with {owner, unit} must succeed, or the localized
           // MSG_ILLEGAL_UNIT text is thrown. modify, remove and listMonitored repeat the same
           // test.
           MonitoredAccountBookHome mabh = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
           VariantHolder<Object> vh = new VariantHolder<Object>();
           vh.value = new RecordSet();
           if (!mabh.get(new Object[] { ownerId, unitId }, vh, aMessage))
               throw new Exception(messageBundle.getString("MSG_ILLEGAL_UNIT"));
       }

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_ADD",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Retrieve/allocate ref numbers:
      String rcvNum;
      // A key whose second element is null is treated like a null key, and the number is fetched
      // from SysRefNumberHome for the resolved unit. A supplied number is used exactly as given.
      if (aKey == null || ((Object[])aKey)[1] == null)
        rcvNum = (String)WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(
          "RCV_NUM",
          unitId,
          1
        );
      else
        rcvNum = (String)((Object[])aKey)[1];

      // Put keys out:
      aKeyOut.value = new Object[] { unitId, rcvNum };

      // Retrieve time stamp from local system:
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

      // Fill default values:
      if (receiptHeaderDelta.getNewRecord(0).getField("DOC_DATE").isNull())
        receiptHeaderDelta.getNewRecord(0).getField("DOC_DATE").setDate(now);
      // DOC_DATE and FSCL_DATE fall back to the server's now from SysInformationHome, and only
      // when the client left them null.
      if (receiptHeaderDelta.getNewRecord(0).getField("FSCL_DATE").isNull())
        receiptHeaderDelta.getNewRecord(0).getField("FSCL_DATE").setDate(now);

      // Fill default value:
      for (int i = 0; i < receiptDetailDelta.recordCount(); i ++){
        // Every detail record's REMIT_DATE falls back to now and ACC_RATE to zero. A zero rate
        // later makes check, uncheck, abolish and post skip that line's accredit or revoke.
        if (receiptDetailDelta.getNewRecord(i).getField("REMIT_DATE").isNull())
          receiptDetailDelta.getNewRecord(i).getField("REMIT_DATE").setDate(now);
        if (receiptDetailDelta.getNewRecord(i).getField("ACC_RATE").isNull())
          receiptDetailDelta.getNewRecord(i).getField("ACC_RATE").setNumber(BigDecimal.ZERO);
      }
      // The total starts at zero and is replaced by the aggregate only when detail rows exist, so
      // a voucher without lines keeps TTL_RCV_VAL at zero.
      receiptHeaderDelta.getNewRecord(0).getField("TTL_RCV_VAL").setNumber(BigDecimal.ZERO);
      
      // Operator id, number and name come from the session topics USER_ID, USER_NUMBER and
      // USER_NAME, overriding anything in the client's header record.
      receiptHeaderDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      receiptHeaderDelta.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      receiptHeaderDelta.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      receiptHeaderDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      // A new voucher always starts with EFFECTIVE F, progress PG, not suspended and not
      // cancelled. That is the state modify and confirm require and one of the two states remove
      // accepts.
      receiptHeaderDelta.getNewRecord(0).getField("EFFECTIVE").setString("F");
      receiptHeaderDelta.getNewRecord(0).getField("PROGRESS").setString("PG");
      receiptHeaderDelta.getNewRecord(0).getField("SUSPENDED").setString("F");
      receiptHeaderDelta.getNewRecord(0).getField("CANCELLED").setString("F");

      // Prepare helper:
      ResolveHelper helper = new ResolveHelper();
      // One helper serves both tables. Its table, option, foreignKeyValues and omitFields stay set
      // between the two saves, so the detail save reuses the same key values and omitted names.
      helper.db = TxUnit.getConnection();

      // Save receipt voucher header:
      helper.table = "RCV";
      helper.option = 1;
      // The helper receives the resolved key pair, not any key the client may have put in the
      // records.
      HashMap<String, Object> fkv = new HashMap<String, Object>();
      fkv.put("UNIT_ID", unitId);
      fkv.put("RCV_NUM", rcvNum);
      helper.foreignKeyValues = fkv;
      // Checker and accountant columns are left out of the insert; only check and post set them,
      // through their own UPDATE statements.
      helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME"};
      helper.save(receiptHeaderDelta);

      // Save receipt voucher detail:
      if (receiptDetailDelta.recordCount() > 0) {
        // The header is saved first, then the detail. An empty detail delta skips both the detail
        // save and the aggregate.
        helper.table = "RCV_DTL";
        helper.save(receiptDetailDelta);

        // Aggregate/persist columns:
        ResolveHelper.Aggregate aggregates[] = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL"),
        };
        // The returned array holds one value per Aggregate entry in the same order, so index 0 is
        // the TTL_RCV_VAL computed from this voucher's RCV_VAL values.
        Object[] aggregatedValues = helper.aggregate(aggregates, "RCV");
        // Copying the aggregate into the header delta makes the returned result show the stored
        // total instead of the zero set earlier. The count test always holds after the
        // single-header check at the top.
        if (receiptHeaderDelta.recordCount() == 1)
          receiptHeaderDelta.getNewRecord(0).getField("TTL_RCV_VAL").setNumber((BigDecimal)aggregatedValues[0]);
      }

      // Put resolved record set out:
      if (aResultSets != null) {
        // Results are copied into fresh delta sets only when the caller supplies a holder;
        // generateFromPartner passes null and skips this step.
        DeltaRecordSet[] resolvedRecordSets = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet()
        };
        RecordSetHelper.saveToDeltaRecordSet(receiptHeaderDelta, resolvedRecordSets[0]);
        RecordSetHelper.saveToDeltaRecordSet(receiptDetailDelta, resolvedRecordSets[1]);
        aResultSets.value = resolvedRecordSets;
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      // The rollback mark covers everything written so far, header, detail and allocated number
      // alike, while the method itself returns false instead of throwing.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates a voucher that is still PG, not suspended and not cancelled. aKey is the current key.
   * A non-null aKeyOut.value is the wanted key; if its unit or number differs, RCV and its RCV_DTL
   * children are rekeyed first, and all later work uses the key from aKeyOut. The header delta
   * must hold exactly one record in state 2, and the detail delta carries the line changes. Unlike
   * add, aResultSets is written without a null test, so callers must pass a holder.
   */
  public boolean modify(
    Object aKey,
    Object aDeltas,
    VariantHolder<Object> aKeyOut,
    VariantHolder<Object> aResultSets,
    VariantHolder<String> aMessage
  ) throws RemoteException {
	  try {
		  // Get delta record set:
		  DeltaRecordSet receiptHeaderDelta = ((DeltaRecordSet[])aDeltas)[0];
		  DeltaRecordSet receiptDetailDelta = ((DeltaRecordSet[])aDeltas)[1];
		  
		  // Only a single updated header record is accepted:
		  if (receiptHeaderDelta.recordCount() != 1
			      || receiptHeaderDelta.getState(0) != 2)
			        throw new IllegalArgumentException();
		  
	      ResolveHelper helper = new ResolveHelper();
	      helper.db = TxUnit.getConnection();
	      // With no requested key, the old key is echoed back, so unit and number are read from
	      // aKeyOut in both cases.
	      if (aKeyOut.value == null)
	        aKeyOut.value = aKey;
	      else {
	        // Retrieve key parts:
	        BigDecimal keyOutUnitId = (BigDecimal)((Object[])aKeyOut.value)[0];
	        String keyOutDocNum = (String)((Object[])aKeyOut.value)[1];

	        // Change key if required:
	        if (
	          ((BigDecimal)((Object[])aKey)[0]).compareTo(keyOutUnitId) != 0
	            || !((String)((Object[])aKey)[1]).equals(keyOutDocNum)
	        ) {
	          // Example: aKey {10, "A1"} with aKeyOut {10, "A2"} differs in number, so RCV and
	          // RCV_DTL move to A2 before the guarded update and save below. Equal keys skip
	          // changeKey entirely.
	          helper.table = "RCV";
	          helper.childTables = new String[] { "RCV_DTL" };
	          helper.changeKey(aKey, aKeyOut.value);
	          helper.childTables = null;
	        }
	      }
		  // Retrieve key parts:
	      BigDecimal unitId = (BigDecimal)((Object[])aKeyOut.value)[0];
	      // From here on, the unit check, the state test, the key values and the save all use the
	      // possibly new key.
	      String rcvNum = (String)((Object[])aKeyOut.value)[1];
	      
	      // Get owner identifier:
	      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	      
	      // If do not modify under owner, validate the unit:
	       if (unitId.compareTo(ownerId) != 0) {
	           // The monitoring test is applied to the unit from aKeyOut, the one the voucher will
	           // be saved under.
	           MonitoredAccountBookHome mabh = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
	           VariantHolder<Object> vh = new VariantHolder<Object>();
	           vh.value = new RecordSet();
	           if (!mabh.get(new Object[] { ownerId, unitId }, vh, aMessage))
	               throw new Exception(messageBundle.getString("MSG_ILLEGAL_UNIT"));
	       }
	       
	       // Is user authorized?
	      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
	        null,
	        "RECEIPT_VOUCHER_MODIFY",
	        Global.UNKNOWN_ID,
	        aMessage
	      ))
	        throw new Exception(aMessage.value);
	      
	      // Be sure the progress has not yet become processing or finished:
	      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	      // An UPDATE that assigns PROGRESS to itself, used as a state test: it changes nothing,
	      // but its count is 1 only when the voucher exists in PG, not suspended and not
	      // cancelled. Any other count, including zero for a missing or already confirmed voucher,
	      // stops with MSG_DOC_CAN_NOT_BE_MODIFIED before any field is saved.
	      ns.prepare(
	        "UPDATE RCV SET PROGRESS = PROGRESS WHERE "
	          + "UNIT_ID = :UNIT_ID "
	          + "AND RCV_NUM = :RCV_NUM "
	          + "AND PROGRESS = :PROGRESS "
	          + "AND SUSPENDED = :SUSPENDED "
	          + "AND CANCELLED = :CANCELLED"
	      );
	      ns.setBigDecimal("UNIT_ID", unitId);
	      ns.setString("RCV_NUM", rcvNum);
	      ns.setString("PROGRESS", "PG");
	      ns.setString("SUSPENDED", "F");
	      ns.setString("CANCELLED", "F");
	      if (ns.executeUpdate() != 1)
	        throw new IllogicException(
	          MessageFormat.format(
	            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
	            DataModel.getDefault().getCaption("RCV"),
	            rcvNum
	          )
	        );

	      // Retrieve time stamp from local system:
	      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

	      // Fill default values:
	      if (receiptHeaderDelta.getNewRecord(0).getField("DOC_DATE").isNull())
	        receiptHeaderDelta.getNewRecord(0).getField("DOC_DATE").setDate(now);
	      // These are the same date defaults as in add, applied to the new-record image of the
	      // single updated header.
	      if (receiptHeaderDelta.getNewRecord(0).getField("FSCL_DATE").isNull())
	        receiptHeaderDelta.getNewRecord(0).getField("FSCL_DATE").setDate(now);

	      // Fill default value:
	      for (int i = 0; i < receiptDetailDelta.recordCount(); i ++){
	        // The REMIT_DATE and ACC_RATE defaults run over every record in the detail delta,
	        // whatever its state.
	        if (receiptDetailDelta.getNewRecord(i).getField("REMIT_DATE").isNull())
	        	receiptDetailDelta.getNewRecord(i).getField("REMIT_DATE").setDate(now);
	        if (receiptDetailDelta.getNewRecord(i).getField("ACC_RATE").isNull())
	        	receiptDetailDelta.getNewRecord(i).getField("ACC_RATE").setNumber(BigDecimal.ZERO);
	      }
      
	      // Modifying restamps operator and OP_TIME with the current user and time, so the header
	      // shows the last editor rather than the creator.
	      receiptHeaderDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
	      receiptHeaderDelta.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
	      receiptHeaderDelta.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
	      receiptHeaderDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
	      
	   // Save header:
	      helper.table = "RCV";
	      helper.option = 1;
	      HashMap<String, Object> fkv = new HashMap<String, Object>();
	      fkv.put("UNIT_ID", unitId);
	      fkv.put("RCV_NUM", rcvNum);
	      helper.foreignKeyValues = fkv;
	      // Besides the checker and accountant columns, EFFECTIVE, PROGRESS, SUSPENDED and
	      // CANCELLED are listed in omitFields. The status columns therefore stay out of this save
	      // and are changed only by the dedicated state methods.
	      helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED" };
	      helper.save(receiptHeaderDelta);
	      
	      // The total is recomputed only when the detail delta has records; a header-only modify
	      // leaves the aggregate step out.
	      if (receiptDetailDelta.recordCount() > 0) {
	          helper.table = "RCV_DTL";
	          helper.save(receiptDetailDelta);

	          // Aggregate/persist columns:
	          ResolveHelper.Aggregate aggregates[] = new ResolveHelper.Aggregate[] {
		        new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL"),
	          };
	          
	          Object[] aggregatedValues = helper.aggregate(aggregates, "RCV");
	          if (receiptHeaderDelta.recordCount() == 1)
	        	  receiptHeaderDelta.getNewRecord(0).getField("TTL_RCV_VAL").setNumber((BigDecimal)aggregatedValues[0]);
	        }

	        // Put resolved record set out:
	        DeltaRecordSet[] resolvedRecordSets = new DeltaRecordSet[] {
	          new DeltaRecordSet(),
	          new DeltaRecordSet()
	        };
	        // Unlike add, the copies are always built, and the holder is written even when the
	        // detail delta is empty.
	        RecordSetHelper.saveToDeltaRecordSet(receiptHeaderDelta, resolvedRecordSets[0]);
	        RecordSetHelper.saveToDeltaRecordSet(receiptDetailDelta, resolvedRecordSets[1]);
	        aResultSets.value = resolvedRecordSets;
	      return true;
	  } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a voucher in PG or CN that is neither suspended nor cancelled, together with its
   * detail lines. The same monitored-unit and permission checks as add come first. No
   * current-account entries are touched, since in this class they are created only from check
   * onward. The deletion is audited under RECEIPT_VOUCHER_DELETE.
   */
  public boolean remove(
    Object aKey,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];
      
      // Get owner identifier:
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      
      // If do not remove under owner, validate the unit:
       if (unitId.compareTo(ownerId) != 0) {
           MonitoredAccountBookHome mabh = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
           VariantHolder<Object> vh = new VariantHolder<Object>();
           vh.value = new RecordSet();
           if (!mabh.get(new Object[] { ownerId, unitId }, vh, aMessage))
               throw new Exception(messageBundle.getString("MSG_ILLEGAL_UNIT"));
       }

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_DELETE",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

     // Be sure it is neither processing nor finished status:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // This is the same self-assigning state test as in modify, widened to two progress codes,
      // and any count other than 1 stops the delete. Example: a voucher in CK matches neither PG
      // nor CN, updates zero rows and is kept, with MSG_DOC_CAN_NOT_BE_DELETED.
      ns.prepare(
        "UPDATE RCV SET PROGRESS = PROGRESS WHERE "
          + "UNIT_ID = :UNIT_ID "
          + "AND RCV_NUM = :RCV_NUM "
          + "AND PROGRESS IN (:PROG_1, :PROG_2) "
          + "AND SUSPENDED = :SUSPENDED "
          + "AND CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() != 1)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Remove the record by key using helper:
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();

      helper.table = "RCV";
      // RCV_DTL is named as the child table for removeByKey, the same pairing changeKey uses in
      // modify. aKey is passed on unchanged as {unit id, RCV_NUM}.
      helper.childTables = new String[] { "RCV_DTL" };
      helper.removeByKey(aKey);

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      // The audit arguments are the session's OWNER_CODE and the voucher number, not the voucher's
      // own unit, even when removing under a monitored unit.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_DELETE",
        audit
      );

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a voucher from PG to CN. When the DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED parameter
   * resolves to true for the code RCV, a voucher with no lines is refused first. It then
   * broadcasts RECEIPT_VOUCHER_CONFIRMED to the voucher's unit with a "UNIT_ID=...;RCV_NUM=..."
   * parameter string, and returns the reloaded voucher when aValue is given. Only the
   * RECEIPT_VOUCHER_CONFIRM permission is tested, with no unit-monitoring check.
   */
  public boolean confirm(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];
      
      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_CONFIRM",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      
      // The parameter value is parsed as a PatternedCodeTable and looked up with the single key
      // RCV, and BoolStr turns the found string into the on or off decision.
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      
      // Check detail record set if required:
      if (BoolStr.getBoolean(
        new PatternedCodeTable(
          sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")
        ).get(new String[] { "RCV" }, null)
      )) {
        // The lines are counted rather than loaded; no row and a count of zero both mean empty.
        ns.prepare("SELECT COUNT(*) AS CNT FROM RCV_DTL WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("RCV_NUM", rcvNum);
        ResultSet rs = ns.executeQuery();
        // Example: a voucher with no RCV_DTL rows gives CNT 0 and fails with
        // MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED. Progress stays at PG, because the progress update
        // has not run yet.
        if (!rs.next() || rs.getInt("CNT") == 0) {
          aMessage.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          );
          throw new Exception(aMessage.value);
        }
        rs.close();
      }

      // Update progress:
      ns.prepare(
        "UPDATE RCV SET PROGRESS = :NEW_PROGRESS WHERE "
          + "UNIT_ID = :UNIT_ID "
          + "AND RCV_NUM = :RCV_NUM "
          + "AND PROGRESS = :PROGRESS "
          + "AND SUSPENDED = :SUSPENDED "
          + "AND CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      // Zero rows means the voucher is missing, already past PG, suspended or cancelled, and the
      // confirm is refused.
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Broadcast message:
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
        "RECEIPT_VOUCHER_CONFIRMED",
        unitId,
        Global.UNKNOWN_ID,
        new Object[] { rcvNum },
        "UNIT_ID="
          + unitId
          + ";"
          + "RCV_NUM"
          + "="
          + rcvNum
      );

      // Put availability of result set out:
      return aValue == null ? true :
        WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
      );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses confirm, moving a voucher from CN back to PG so it can be modified or removed again.
   * Like confirm, it needs only its permission, RECEIPT_VOUCHER_REDO. It touches no accounting
   * entries and sends no broadcast or audit.
   */
  public boolean redo(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_REDO",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Update progress:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET PROGRESS = :NEW_PROGRESS WHERE "
          + "UNIT_ID = :UNIT_ID "
          + "AND RCV_NUM = :RCV_NUM "
          + "AND PROGRESS = :PROGRESS "
          + "AND SUSPENDED = :SUSPENDED "
          + "AND CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");
      // Example: a voucher already in CK does not match PROGRESS = CN, changes no row and raises
      // MSG_DOC_CAN_NOT_BE_REDONE; it has to be unchecked first.
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Put availability of result set out:
      return aValue == null ? true :
        WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
      );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a voucher from CN to CK, sets EFFECTIVE to T and records the current user and time as
   * checker. It then accredits each detail line's current account with an RI booking of the
   * rate-adjusted value. The status update runs before the bookings, so a failed accredit throws
   * after it and the rollback mark covers both. Afterwards it broadcasts RECEIPT_VOUCHER_CHECKED,
   * audits RECEIPT_VOUCHER_CHECK and returns the reloaded voucher when aValue is given.
   */
  public boolean check(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_CHECK",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Get current date:
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

      // Update progress and checker:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "PROGRESS = :NEW_PROGRESS, "
          + "EFFECTIVE = :NEW_EFFECTIVE, "
          + "CHKR_ID = :CHKR_ID, "
          + "CHK_TIME = :CHK_TIME "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "PROGRESS = :PROGRESS AND "
          + "SUSPENDED = :SUSPENDED AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CK");
      ns.setString("NEW_EFFECTIVE", "T");
      ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // CHK_TIME holds the server time from SysInformationHome as a full timestamp.
      ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );
      
      // Generate accounting entries:
      ns.prepare(
    		  receiptHeaderSelect
    		  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("RCV_NUM",rcvNum);
      // The header is read again only for FSCL_DATE, the date every entry is booked on. The
      // guarded update above has already shown that the row exists.
      ResultSet receiptHeaderRs = ns.executeQuery();
      receiptHeaderRs.next();
      java.sql.Date fiscalDate = receiptHeaderRs.getDate("FSCL_DATE");
      RecordSet receiptDetailSet = new RecordSet();
      NamedStatement receiptDetailStmt = new NamedStatement(TxUnit.getConnection());
      receiptDetailStmt.prepare(          
    		  receiptDetailSelect
    		  + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      receiptDetailStmt.setBigDecimal("UNIT_ID",unitId);
      receiptDetailStmt.setString("RCV_NUM",rcvNum);
      ResultSet receiptDetailRs = receiptDetailStmt.executeQuery();
      // receiptDetailSet is always a fresh set here, so this test always passes and every line is
      // visited.
      if (receiptDetailSet != null) {
    	  RecordSetHelper.loadFromResultSet(receiptDetailRs, receiptDetailSet);
          for (int i = 0; i <receiptDetailSet.recordCount(); i++){
            BigDecimal caId = receiptDetailSet.getRecord(i).getField("CA_ID").getNumber();
            String remarks = receiptDetailSet.getRecord(i).getField("REMARKS").getString();
            // The booked amount is RCV_VAL times ACC_RATE, rounded half up to two places. Example:
            // RCV_VAL 1234.50 and ACC_RATE 0.125 give 154.3125, booked as 154.31, while ACC_RATE 0
            // skips the line entirely.
            BigDecimal value = receiptDetailSet.getRecord(i).getField("RCV_VAL").getNumber().multiply(receiptDetailSet.getRecord(i).getField("ACC_RATE").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP);
            CurrentAccountBookerHome cabh = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);

            // accredit receives the voucher unit both as booking unit and as document unit, RCV
            // plus the number as source document, type RI, and zero followed by the value as the
            // two amounts. uncheck, abolish and post revoke using the same identifying arguments.
            if (
                    receiptDetailSet.getRecord(i).getField("ACC_RATE").getNumber().compareTo(BigDecimal.ZERO) != 0
                    && !cabh.accredit(
                            unitId,
                            caId,
                            fiscalDate,
                            "RCV",
                            unitId,
                            rcvNum,
                            "RI",
                            null,
                            BigDecimal.ZERO,
                            value,
                            remarks,
                            aMessage
                     )
                   )
                      throw new Exception(aMessage.value);
          }
        }

      // Broadcast message:
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
        "RECEIPT_VOUCHER_CHECKED",
        unitId,
        Global.UNKNOWN_ID,
        new Object[] { rcvNum },
        "UNIT_ID="
          + unitId
          + ";"
          + "RCV_NUM"
          + "="
          + rcvNum
      );

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_CHECK",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true :
        WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
      );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: the voucher goes from CK back to CN with EFFECTIVE F and the checker columns
   * cleared. The RI entry of every line with a non-zero ACC_RATE is then revoked, matching the
   * lines check accredited. Revoke is keyed by unit, account, fiscal date and the RCV document, so
   * it depends on FSCL_DATE being unchanged since check, which holds because modify only accepts
   * PG.
   */
  public boolean uncheck(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_UNCHECK",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Update progress and clear checker:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "PROGRESS = :NEW_PROGRESS, "
          + "EFFECTIVE = :NEW_EFFECTIVE, "
          + "CHKR_ID = NULL, "
          + "CHK_TIME = NULL "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "PROGRESS = :PROGRESS AND "
          + "SUSPENDED = :SUSPENDED AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      ns.setString("NEW_EFFECTIVE", "F");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );
      
      // Revoke accounting entries:
      ns.prepare(
    		  receiptHeaderSelect
    		  + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("RCV_NUM",rcvNum);
      ResultSet receiptHeaderRs = ns.executeQuery();
      receiptHeaderRs.next();
      // FSCL_DATE is taken from the stored header rather than from the caller, so the revoke names
      // the same date the accredit used.
      java.sql.Date fiscalDate = receiptHeaderRs.getDate("FSCL_DATE");
      RecordSet receiptDetailSet = new RecordSet();
      NamedStatement receiptDetailStmt = new NamedStatement(TxUnit.getConnection());
      receiptDetailStmt .prepare(          
    		  receiptDetailSelect
    		  + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      receiptDetailStmt .setBigDecimal("UNIT_ID",unitId);
      receiptDetailStmt .setString("RCV_NUM",rcvNum);
      ResultSet receiptDetailRs = receiptDetailStmt.executeQuery();
      if (receiptDetailSet != null) {
    	  RecordSetHelper.loadFromResultSet(receiptDetailRs, receiptDetailSet);
          for (int i = 0; i < receiptDetailSet.recordCount(); i ++){
            BigDecimal caId = receiptDetailSet.getRecord(i).getField("CA_ID").getNumber();
            String remarks = receiptDetailSet.getRecord(i).getField("REMARKS").getString();
            CurrentAccountBookerHome cabh = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
            // A line with ACC_RATE 0 was never accredited by check, so it is skipped here as well.
            if (
                    receiptDetailSet.getRecord(i).getField("ACC_RATE").getNumber().compareTo(BigDecimal.ZERO) != 0
                    && !cabh.revoke(
                            unitId,
                            caId,
                            fiscalDate,
                            "RCV",
                            unitId,
                            rcvNum,
                            "RI",
                            null,
                            remarks,
                            aMessage
                    )
                   )
                      throw new Exception(aMessage.value);
          }
        }
      
      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      // The audit records the session's OWNER_CODE with the voucher number under
      // RECEIPT_VOUCHER_UNCHECK.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_UNCHECK",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true :
        WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
      );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T on a voucher in any progress except PS that is neither suspended nor
   * cancelled. While it is set, every other guarded transition that tests SUSPENDED = F fails:
   * confirm, redo, check, uncheck, post, abolish, modify and remove. resume is the way back.
   */
  public boolean suspend(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_SUSPEND",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Update suspended flag if not posted:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "SUSPENDED = :NEW_SUSPENDED "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "PROGRESS <> :PROGRESS AND "
          + "SUSPENDED = :SUSPENDED AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      // Example: a voucher in CK that is not suspended matches PROGRESS <> PS and becomes
      // suspended, while a voucher in PS changes no row and fails with
      // MSG_DOC_CAN_NOT_BE_SUSPENDED.
      ns.setString("PROGRESS", "PS");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "T");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_SUSPEND",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true :
        WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
      );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED on any suspended voucher that is not cancelled, whatever its progress, and so
   * reopens the transition that progress allows.
   */
  public boolean resume(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_RESUME",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Clear suspended flag:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "SUSPENDED = :NEW_SUSPENDED "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "SUSPENDED = :SUSPENDED AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      // Requiring SUSPENDED = T makes a second resume on the same voucher fail with
      // MSG_DOC_CAN_NOT_BE_RESUMED, rather than succeed silently.
      ns.setString("SUSPENDED", "T");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_RESUME",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true
        : WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
        );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to T on a voucher in PG, CN or CK that is not suspended, then revokes the RI
   * current-account entry of each line with a non-zero ACC_RATE. No method here sets CANCELLED
   * back to F, and every other transition, resume and unpost included, requires CANCELLED = F.
   */
  public boolean abolish(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_ABOLISH",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Update cancelled flag if progress is not posted:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "CANCELLED = :NEW_CANCELLED "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND "
          + "SUSPENDED = :SUSPENDED AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("PROG_3", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_CANCELLED", "T");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );
      
      // Only FSCL_DATE is needed from the header. The detail select likewise takes just CA_ID,
      // ACC_RATE and REMARKS, since revoke takes no amount.
      ns.prepare(
    		  "SELECT "
		      + "FSCL_DATE "
		      + "FROM RCV  "
		      + "WHERE "
		      + "UNIT_ID = :UNIT_ID AND RCV_NUM = :RCV_NUM");
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("RCV_NUM",rcvNum);
      ResultSet headerRs = ns.executeQuery();
      headerRs.next();
      java.sql.Date fiscalDate = headerRs.getDate("FSCL_DATE");
      // The result set is closed before the statement is prepared again for the detail query.
      headerRs.close();
      RecordSet detailSet = new RecordSet();
      ns.prepare(
    		  "SELECT "
		      + "CA_ID, "
		      + "ACC_RATE, "
		      + "REMARKS "
		      + "FROM RCV_DTL "
		      + "WHERE "
		      + "UNIT_ID = :UNIT_ID AND RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("RCV_NUM",rcvNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailSet);
      
      // Revoke is called for every line with a non-zero ACC_RATE, whichever of PG, CN or CK the
      // voucher was in before cancelling.
      for (int i = 0; i < detailSet.recordCount(); i++){
          BigDecimal caId = detailSet.getRecord(i).getField("CA_ID").getNumber();
          String remarks = detailSet.getRecord(i).getField("REMARKS").getString();
          CurrentAccountBookerHome cabh = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
          if (
                  detailSet.getRecord(i).getField("ACC_RATE").getNumber().compareTo(BigDecimal.ZERO) != 0
                  && !cabh.revoke(
                          unitId,
                          caId,
                          fiscalDate,
                          "RCV",
                          unitId,
                          rcvNum,
                          "RI",
                          null,
                          remarks,
                          aMessage
                   )
                 )
                    throw new Exception(aMessage.value);
        }

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_ABOLISH",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true
        : WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
        );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a voucher from CK to PS with EFFECTIVE T, recording the current user and time as
   * accountant. For each line it revokes the RI accredit made at check and books the full RCV_VAL
   * through CurrentAccountBookerHome.updateBalance. When RCV_HA_ID is non-zero, the cash book gets
   * the same value in the home currency with the header's CF_CODE. It then generates partner
   * documents for hand-entered vouchers, runs the wedge, broadcasts, audits and returns the
   * reloaded voucher.
   */
  public boolean post(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_POST",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Get current date:
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

      // Update progress and accountant:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "PROGRESS = :NEW_PROGRESS, "
          + "EFFECTIVE = :NEW_EFFECTIVE, "
          + "ACCK_ID = :ACCK_ID, "
          + "POST_TIME = :POST_TIME "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "PROGRESS = :PROGRESS AND "
          + "SUSPENDED = :SUSPENDED AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PS");
      ns.setString("NEW_EFFECTIVE", "T");
      ns.setBigDecimal("ACCK_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setTimestamp("POST_TIME", new Timestamp(now.getTime()));
      // Example: a voucher still in CN fails here with MSG_DOC_CAN_NOT_BE_POST and books nothing,
      // since posting requires CK.
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Load header and detail:
      RecordSet headerSet = new RecordSet();
      RecordSet detailSet = new RecordSet();
      ns.prepare(
        receiptHeaderSelect
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), headerSet);

      ns.prepare(
        receiptDetailSelect
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailSet);
      
      // With no lines, the currency lookup and both books are skipped, but the status change still
      // stands and partner generation finds no lines to copy.
      if (detailSet.recordCount() > 0) {
    	  // The home currency is resolved once per post from HOME_CURRENCY_CODE, and CURR_ID from
    	  // its first record is used for every cash-book entry.
    	  String homeCurrencyCode = WaiterFactory.getWaiter(SysParameterHome.class).getValue("HOME_CURRENCY_CODE");
          VariantHolder<Object> currencyVh = new VariantHolder<Object>();
          currencyVh.value = new RecordSet();
          if (!WaiterFactory.getWaiter(CurrencyHome.class).get(homeCurrencyCode, currencyVh, aMessage))
            throw new Exception(aMessage.value);
          BigDecimal currId = ((RecordSet)currencyVh.value).getRecord(0).getField("CURR_ID").getNumber();
          // Record 0 is present because the guarded update proved the header exists.
          Date fiscalDate = headerSet.getRecord(0).getField("FSCL_DATE").getDate();
          String cfCode = headerSet.getRecord(0).getField("CF_CODE").getString();
          BigDecimal haId = headerSet.getRecord(0).getField("RCV_HA_ID").getNumber();
          
          CurrentAccountBookerHome cabh = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
          CashAccountBookerHome cashabh = WaiterFactory.getWaiter(CashAccountBookerHome.class);
          for (int i = 0; i < detailSet.recordCount(); i ++){
            BigDecimal caId = detailSet.getRecord(i).getField("CA_ID").getNumber();
            String remarks = detailSet.getRecord(i).getField("REMARKS").getString();
            // The full RCV_VAL is booked here, not the rate-adjusted value accredited at check.
            // Example: RCV_VAL 1234.50 at ACC_RATE 0.125 had 154.31 accredited; post revokes that
            // entry and books 1234.50.
            BigDecimal value = detailSet.getRecord(i).getField("RCV_VAL").getNumber();
        	if (
                    detailSet.getRecord(i).getField("ACC_RATE").getNumber().compareTo(BigDecimal.ZERO) != 0
                    && !cabh.revoke(
                            unitId,
                            caId,
                            fiscalDate,
                            "RCV",
                            unitId,
                            rcvNum,
                            "RI",
                            null,
                            remarks,
                            aMessage
                     )
                   )
                      throw new Exception(aMessage.value);
            // updateBalance receives zero and then the value as its two amounts, the same order
            // accredit used at check, with an empty string where check passed null.
            if (!cabh.updateBalance(unitId,
                    caId,
                    fiscalDate,
                    "RCV",
                    unitId,
                    rcvNum,
                    "RI",
                    "",
                    BigDecimal.ZERO,
                    value,
                    remarks,
                    aMessage
              ))
                 throw new Exception(aMessage.value);

            // A null or zero RCV_HA_ID books only the current account. The cash-book call takes
            // the value first and zero second, the reverse of the current-account order.
            if(haId != null && haId.compareTo(BigDecimal.ZERO) != 0){
              if (!cashabh.updateBalance(unitId,
                      haId, // ha id
                      fiscalDate,
                      "RCV",
                      unitId,
                      rcvNum,
                      currId, // currency id
                      value,
                      BigDecimal.ZERO,
                      cfCode,
                      remarks,
                      aMessage
                ))
                   throw new Exception(aMessage.value);
            }
          } 
      }
      // The statement is closed before partner generation, which opens its own. An empty
      // CPD_DOC_NUM marks a hand-entered voucher. Generated documents carry the source number
      // there, so posting them does not generate again, and the chain stops after one level. The
      // wedge then receives this class-and-method name and aKey, after the balances are booked.
      ns.close();
          
      // Generate partner documents automatically:
      if (
        headerSet.recordCount() > 0
          && headerSet.getRecord(0).getField("CPD_DOC_NUM").getString().length() == 0
      )
        generateFromPartner(unitId, rcvNum, false);

      // Invoke wedge:
      WedgeManager.run(
        "com.jalratro.crosslink.finance.currentaccounting"
          + ".waiter.ReceiptVoucherWaiter.post",
        aKey
      );

      // Broadcast message:
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
        "RECEIPT_VOUCHER_POSTED",
        unitId,
        Global.UNKNOWN_ID,
        new Object[] { rcvNum },
        "UNIT_ID="
          + unitId
          + ";"
          + "RCV_NUM"
          + "="
          + rcvNum
      );

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      // The audit runs only after generation, wedge and broadcast have succeeded; any earlier
      // failure rolls the post back and leaves no audit row.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_POST",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true
        : WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
        );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses post: the voucher goes from PS back to CK with EFFECTIVE F and the accountant
   * cleared. Each line's current account gets updateBalance with the negated RCV_VAL, and the
   * check-time RI accredit of the rate-adjusted value is booked again. The cash book gets the
   * negated value when RCV_HA_ID is set. Partner documents with negated amounts are then generated
   * for hand-entered vouchers.
   */
  public boolean unpost(
    Object aKey,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Retrieve key parts:
      BigDecimal unitId = (BigDecimal)((Object[])aKey)[0];
      String rcvNum = (String)((Object[])aKey)[1];

      // Is user authorized?
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
        null,
        "RECEIPT_VOUCHER_UNPOST",
        Global.UNKNOWN_ID,
        aMessage
      ))
        throw new Exception(aMessage.value);

      // Update progress and clear accountant:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
        "UPDATE RCV SET "
          + "PROGRESS = :NEW_PROGRESS, "
          + "EFFECTIVE = :NEW_EFFECTIVE, "
          + "ACCK_ID = NULL, "
          + "POST_TIME = NULL "
          + "WHERE "
          + "UNIT_ID = :UNIT_ID AND "
          + "RCV_NUM = :RCV_NUM AND "
          + "PROGRESS = :PROGRESS AND "
          + "CANCELLED = :CANCELLED"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      ns.setString("PROGRESS", "PS");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CK");
      ns.setString("NEW_EFFECTIVE", "F");
      // This WHERE clause has no SUSPENDED test, unlike every other guarded transition. Example: a
      // voucher in CK changes no row here and fails with MSG_DOC_CAN_NOT_BE_UNPOST.
      if (ns.executeUpdate() == 0)
        throw new IllogicException(
          MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
            DataModel.getDefault().getCaption("RCV"),
            rcvNum
          )
        );

      // Load header and detail:
      RecordSet headerSet = new RecordSet();
      RecordSet detailSet = new RecordSet();
      ns.prepare(
        receiptHeaderSelect
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), headerSet);

      ns.prepare(
        receiptDetailSelect
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("RCV_NUM", rcvNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailSet);
      
      // UNPOSTING is registered as an environment entry for the reversal and partner generation,
      // but only when no outer call has already set it.
      Object unposting = WaiterFactory.getEnv("UNPOSTING");
      try {
        if (unposting == null)
          WaiterFactory.registerEnv("UNPOSTING", Boolean.TRUE);
        
        if (detailSet.recordCount() > 0){
            String homeCurrencyCode = WaiterFactory.getWaiter(SysParameterHome.class).getValue("HOME_CURRENCY_CODE");
            VariantHolder<Object> currencyVh = new VariantHolder<Object>();
            currencyVh.value = new RecordSet();
            if (!WaiterFactory.getWaiter(CurrencyHome.class).get(homeCurrencyCode, currencyVh, aMessage))
              throw new Exception(aMessage.value);
            BigDecimal currId = ((RecordSet)currencyVh.value).getRecord(0).getField("CURR_ID").getNumber();
            Date fiscalDate = headerSet.getRecord(0).getField("FSCL_DATE").getDate();
            String cfCode = headerSet.getRecord(0).getField("CF_CODE").getString();
            BigDecimal haId = headerSet.getRecord(0).getField("RCV_HA_ID").getNumber();
            
            CurrentAccountBookerHome cabh = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
            CashAccountBookerHome cashabh = WaiterFactory.getWaiter(CashAccountBookerHome.class);
            for (int i = 0; i < detailSet.recordCount(); i ++){
              BigDecimal caId = detailSet.getRecord(i).getField("CA_ID").getNumber();
              String remarks = detailSet.getRecord(i).getField("REMARKS").getString();
              BigDecimal value = detailSet.getRecord(i).getField("RCV_VAL").getNumber();
              // Example: with RCV_VAL 1234.50 at ACC_RATE 0.125, the balance is booked with
              // -1234.50 and 154.31 is accredited again, the amount check booked before post.
              BigDecimal accValue = value.multiply(detailSet.getRecord(i).getField("ACC_RATE").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP);
              // This mirrors post's updateBalance call with the same identifying arguments and the
              // value negated.
              if (!cabh.updateBalance(unitId,
                      caId,
                      fiscalDate,
                      "RCV",
                      unitId,
                      rcvNum,
                      "RI",
                      "",
                      BigDecimal.ZERO,
                      value.negate(),
                      remarks,
                      aMessage
                ))
                   throw new Exception(aMessage.value);
              // Lines with ACC_RATE 0 get no accredit, just as check gave them none.
              if (
                      detailSet.getRecord(i).getField("ACC_RATE").getNumber().compareTo(BigDecimal.ZERO) != 0
                      && !cabh.accredit(
                              unitId,
                              caId,
                              fiscalDate,
                              "RCV",
                              unitId,
                              rcvNum,
                              "RI",
                              "",
                              BigDecimal.ZERO,
                              accValue,
                              remarks,
                              aMessage
                       )
                     )
                        throw new Exception(aMessage.value);
              // The cash-book reversal mirrors post's call, with the negated value in the first
              // amount position.
              if(haId != null && haId.compareTo(BigDecimal.ZERO) != 0){
                if (!cashabh.updateBalance(unitId,
                        haId, // ha id
                        fiscalDate,
                        "RCV",
                        unitId,
                        rcvNum,
                        currId, // currency id
                        value.negate(),
                        BigDecimal.ZERO,
                        cfCode,
                        remarks,
                        aMessage
                  ))
                     throw new Exception(aMessage.value);
              }
            } 
        }
        // The statement is closed before generateFromPartner opens its own.
        ns.close();
        
        // Generate reversing partner documents automatically:
        if (
          headerSet.recordCount() > 0
            && headerSet.getRecord(0).getField("CPD_DOC_NUM").getString().length() == 0
        ) generateFromPartner(unitId, rcvNum, true);
      } finally {
        // Only the call that registered UNPOSTING removes it. Because this is a finally block, a
        // failed unpost never leaves the entry behind for later work in the session.
        if (unposting == null)
          WaiterFactory.deregisterEnv("UNPOSTING");
      }

      // Audit:
      Object[] audit = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        rcvNum
      };
      // The audit is written after the finally block, so it records only an unpost whose bookings
      // and partner generation completed.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null,
        "RECEIPT_VOUCHER_UNPOST",
        audit
      );

      // Put availability of result set out:
      return aValue == null ? true
        : WaiterFactory.getWaiter(ReceiptVoucherHome.class).get(
          aKey,
          aValue,
          aMessage
        );
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Creates counterpart documents in the partner units for a posted or unposted voucher. For each
   * detail line it pairs the current account's unit with the voucher's unit. When the account has
   * an END_UNIT_ID, it also pairs account unit with end unit and end unit with account unit. For
   * each pair whose owner's account book has FSCL_UNIT_ID and AB_STATUS set and whose parameter is
   * on, it switches OWNER_ID to that owner, finds the pair's current account, and adds, confirms
   * and optionally checks and posts a one-line payment order or receipt voucher. reverseB negates
   * the amounts.
   */
  private void generateFromPartner(
    BigDecimal rcvUnitId,
    String rcvNum,
    boolean reverseB
  ) throws Exception {
    // Keep owner identifier:
    BigDecimal savedOwnerId =
      (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

    // Grant passkey temporarily, revoking it afterwards unless already granted:
    SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
    // The passkey is granted for the nested calls below and revoked in finally only if it was not
    // already held on entry. OWNER_ID is restored in the same finally, even when generation fails.
    boolean passkeyGranted = suph.hasPasskey();
    try {
      suph.grantPasskey();

      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      AccountBookHome abh = WaiterFactory.getWaiter(AccountBookHome.class);
      CurrentAccountHome cah = WaiterFactory.getWaiter(CurrentAccountHome.class);
      PaymentOrderHome poh = WaiterFactory.getWaiter(PaymentOrderHome.class);
      ReceiptVoucherHome rvh = WaiterFactory.getWaiter(ReceiptVoucherHome.class);

      // vh collects the error text of every nested call and is what the thrown exceptions carry.
      VariantHolder vh = new VariantHolder<Object>();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // This single pair of delta sets is filled from the scratch record sets before each nested
      // add, for payment orders and receipt vouchers alike.
      DeltaRecordSet poHeaderDelta = new DeltaRecordSet();
      DeltaRecordSet poDetailDelta = new DeltaRecordSet();

      VariantHolder<Object> poVh = new VariantHolder<Object>();
      poVh.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

      VariantHolder<Object> rvVh = new VariantHolder<Object>();
      rvVh.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

      if (!poh.getStructure(poVh, vh))
        throw new RemoteException((String)vh.value);
      // The payment order scratch sets are taken out of poVh before poVh is reused as the holder
      // for account book and current account lookups, so those later assignments do not lose them.
      RecordSet poHeaderSet = ((RecordSet[])poVh.value)[0];
      RecordSet poDetailSet = ((RecordSet[])poVh.value)[1];

      if (!rvh.getStructure(rvVh, vh))
        throw new RemoteException((String)vh.value);
      RecordSet rvHeaderSet = ((RecordSet[])rvVh.value)[0];
      RecordSet rvDetailSet = ((RecordSet[])rvVh.value)[1];

      // PAY_MTHD and FSCL_DATE of the source voucher are copied onto every generated header, so
      // each counterpart carries the same method and fiscal date.
      ns.prepare(
        "SELECT FSCL_DATE, PAY_MTHD, RCV_HA_ID FROM RCV "
          + "WHERE UNIT_ID = :UNIT_ID AND RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID", rcvUnitId);
      ns.setString("RCV_NUM", rcvNum);
      ResultSet headerRs = ns.executeQuery();
      headerRs.next();
      String payMthd = headerRs.getString("PAY_MTHD");
      java.sql.Date fiscalDate = headerRs.getDate("FSCL_DATE");
      headerRs.close();
      
      RecordSet detailSet = new RecordSet();
      // END_UNIT_ID comes from the CA row; a null value means the line yields only the first pair.
      ns.prepare(
    		  "SELECT "
			      + "B.CA_UNIT_ID, "
			      + "B.END_UNIT_ID ,"
			      + "A.RCV_VAL, "
			      + "A.ACC_RATE, "
			      + "A.REMARKS "
			      + "FROM RCV_DTL A "
			      + "INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) "
			      + "WHERE "
			      + "A.UNIT_ID = :UNIT_ID AND A.RCV_NUM = :RCV_NUM"
      );
      ns.setBigDecimal("UNIT_ID",rcvUnitId);
      ns.setString("RCV_NUM",rcvNum);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailSet);
      
      for (int i = 0; i < detailSet.recordCount(); i++){
        BigDecimal caUnitId = detailSet.getRecord(i).getField("CA_UNIT_ID").getNumber();
        BigDecimal endUnitId = null;
        // With an end unit set, the account unit's book is loaded. When it is found with an
        // AB_STATUS that is neither null nor C, the voucher's unit must monitor the account unit,
        // or the line fails with MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED.
        // A failed book lookup or status C skips that requirement.
        if (!detailSet.getRecord(i).getField("END_UNIT_ID").isNull()){
            endUnitId = detailSet.getRecord(i).getField("END_UNIT_ID").getNumber();
            VariantHolder<Object> endBookSetsVh = new VariantHolder<Object>();
            RecordSet[] endBookSets = new RecordSet[] { new RecordSet(), null, null };
            endBookSetsVh.value = endBookSets;
            MonitoredAccountBookHome mabh = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
            VariantHolder<Object> vh1 = new VariantHolder<Object>();
            vh1.value = new RecordSet();
            if (
                abh.get(caUnitId, endBookSetsVh, vh)
                && !(((RecordSet[])endBookSetsVh.value)[0].getRecord(0).getField("AB_STATUS").isNull())
                && !(((RecordSet[])endBookSetsVh.value)[0].getRecord(0).getField("AB_STATUS").getString().equals("C"))
                && !mabh.get(new Object[] { rcvUnitId, caUnitId }, vh1, vh)
               )
                throw new Exception(messageBundle.getString("MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED"));
        }
        // Owner/partner unit pairs: the current account unit, and with an end unit also both directions between them
                      
        final int TIMES = 3;
        BigDecimal ownerIds[] = new BigDecimal[TIMES];
        BigDecimal unitIdsWithEnd[] = new BigDecimal[TIMES];
        
        // Example: voucher unit 10, account unit 20 and end unit 30 give the pairs (20,10),
        // (20,30) and (30,20). With no end unit, only (20,10) is set, and slots 1 and 2 stay null
        // and are skipped.
        ownerIds[0] = caUnitId;
        unitIdsWithEnd[0] = rcvUnitId;
        if (endUnitId != null) {
          ownerIds[1] = caUnitId;
          unitIdsWithEnd[1] = endUnitId;
          ownerIds[2] = endUnitId;
          unitIdsWithEnd[2] = caUnitId;
        }

        // j also picks the document kind: slots 0 and 2 produce payment orders, slot 1 a receipt
        // voucher, each under its own auto-generate parameter.
        for(int j = 0; j < TIMES; j++){
          BigDecimal ownerId = ownerIds[j];
          BigDecimal unitId = unitIdsWithEnd[j];
          if(ownerId != null && unitId != null){
            RecordSet[] resultSets = new RecordSet[] { new RecordSet(), null, null };
            poVh.value = resultSets;
            // A failed account book lookup for the owner aborts the whole generation, and with it
            // the enclosing post or unpost, carrying the lookup's message.
            if (!abh.get(ownerId, poVh, vh))
              throw new Exception((String)vh.value);
  
            // An owner whose book lacks FSCL_UNIT_ID or AB_STATUS is skipped silently. So is a
            // pair whose parameter is off or whose current account getByUnit does not find.
            if (!((RecordSet[])poVh.value)[0].getRecord(0).getField("FSCL_UNIT_ID").isNull()
                && !((RecordSet[])poVh.value)[0].getRecord(0).getField("AB_STATUS").isNull()){
              // OWNER_ID is switched first because this class's add, called with a null key, takes
              // that topic as the new document's unit and allocates its number there; the payment
              // order is added with a null key in the same way.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
              if (
                      BoolStr.getBoolean(
                              sph.getValue(j != 1 ? "PAYMENT_ORDER_AUTO_GENERATE_FROM_PARTNER" : "RECEIPT_VOUCHER_AUTO_GENERATE_FROM_PARTNER")
                             )
                   ){
                poVh.value = new RecordSet();
                // The current account is looked up with the owner first and the partner unit
                // second, and its CA_ID becomes the single line's account.
                if (cah.getByUnit(ownerId, unitId, null, poVh, vh)){
                  BigDecimal caId = ((RecordSet)poVh.value).getRecord(0).getField("CA_ID").getNumber();
                  if (j != 1) {
                    // The generated order records CPD_DOC_TYPE PYO and the source voucher's unit
                    // and number as its counterpart document.
                    Record poHeaderRecord = poHeaderSet.append();
                    poHeaderRecord.getField("PAY_MTHD").setString(payMthd);
                    poHeaderRecord.getField("CPD_DOC_TYPE").setString("PYO");
                    poHeaderRecord.getField("CPD_DOC_UNIT_ID").setNumber(rcvUnitId);
                    poHeaderRecord.getField("CPD_DOC_NUM").setString(rcvNum);
                    poHeaderRecord.getField("FSCL_DATE").setDate(fiscalDate);
                      
                    Record poDetailRecord = poDetailSet.append();
                    poDetailRecord.getField("LINE_NUM").setNumber(BigDecimal.ONE);
                    poDetailRecord.getField("CA_ID").setNumber(caId);
                    // Example: RCV_VAL 500 gives PAY_VAL 500 when posting and -500 when unposting,
                    // so the unpost order offsets the one generated at post.
                    poDetailRecord.getField("PAY_VAL").setNumber(
                    		reverseB == false ?
                    		detailSet.getRecord(i).getField("RCV_VAL").getNumber() :
                    		detailSet.getRecord(i).getField("RCV_VAL").getNumber().negate()
                    		);
                    poDetailRecord.getField("REMARKS").setString(detailSet.getRecord(i).getField("REMARKS").getString());

                    // Posting the appended records before saving them to the delta feeds add,
                    // which accepts only exactly one header in insert state. This is why the
                    // scratch sets are cleared after each use.
                    poHeaderSet.post();
                    poDetailSet.post();
                    RecordSetHelper.saveToDeltaRecordSet(poHeaderSet, poHeaderDelta);
                    RecordSetHelper.saveToDeltaRecordSet(poDetailSet, poDetailDelta);

                    VariantHolder<Object> poKeyOut = new VariantHolder<Object>();
                    // The order is always added and confirmed. It is checked and posted too only
                    // when PAYMENT_ORDER_AUTO_POST_BY_PARTNER is on, and any false return aborts
                    // with vh's message.
                    if (
                      !poh.add(
                        null,
                        new DeltaRecordSet[] { poHeaderDelta, poDetailDelta },
                        poKeyOut,
                        null,
                        vh
                      )
                      || !poh.confirm(
                        poKeyOut.value,
                        null,
                        vh
                      )
                      || (
                        BoolStr.getBoolean(sph.getValue("PAYMENT_ORDER_AUTO_POST_BY_PARTNER"))
                        && (!poh.check(poKeyOut.value, null, vh)
                        || !poh.post(poKeyOut.value, null, vh))
                      )
                    )
                      throw new Exception((String)vh.value);
                    // Clearing the scratch sets keeps the next pair's document to one header and
                    // one line.
                    poHeaderSet.clear();
                    poDetailSet.clear();
                  } else {
                    // This branch mirrors the order branch with CPD_DOC_TYPE RCV. The line's
                    // ACC_RATE is copied, so the generated voucher's check accredits at the same
                    // rate.
                    Record rvHeaderRecord = rvHeaderSet.append();
                    rvHeaderRecord.getField("PAY_MTHD").setString(payMthd);
                    rvHeaderRecord.getField("CPD_DOC_TYPE").setString("RCV");
                    rvHeaderRecord.getField("CPD_DOC_UNIT_ID").setNumber(rcvUnitId);
                    rvHeaderRecord.getField("CPD_DOC_NUM").setString(rcvNum);
                    rvHeaderRecord.getField("FSCL_DATE").setDate(fiscalDate);
                      
                    Record rvDetailRecord = rvDetailSet.append();
                    rvDetailRecord.getField("LINE_NUM").setNumber(BigDecimal.ONE);
                    rvDetailRecord.getField("CA_ID").setNumber(caId);
                    rvDetailRecord.getField("REMARKS").setString(detailSet.getRecord(i).getField("REMARKS").getString());
                    rvDetailRecord.getField("RCV_VAL").setNumber(
                    		reverseB == false ?
                    		detailSet.getRecord(i).getField("RCV_VAL").getNumber() :
                    		detailSet.getRecord(i).getField("RCV_VAL").getNumber().negate()
                    		);
                    rvDetailRecord.getField("ACC_RATE").setNumber(detailSet.getRecord(i).getField("ACC_RATE").getNumber());
                      
                    rvHeaderRecord.post();
                    rvDetailRecord.post();

                    // The receipt voucher rows also pass through poHeaderDelta and poDetailDelta,
                    // the same delta pair the payment orders use.
                    RecordSetHelper.saveToDeltaRecordSet(rvHeaderSet, poHeaderDelta);
                    RecordSetHelper.saveToDeltaRecordSet(rvDetailSet, poDetailDelta);
                    VariantHolder<Object> rvKeyOut = new VariantHolder<Object>();
                    // The generated voucher has CPD_DOC_NUM filled, so posting it through rvh.post
                    // skips generateFromPartner and generation does not recurse.
                    if (
                      !rvh.add(
                        null,
                        new DeltaRecordSet[] { poHeaderDelta, poDetailDelta },
                        rvKeyOut,
                        null,
                        vh
                      )
                      || !rvh.confirm(
                        rvKeyOut.value,
                        null,
                        vh
                      )
                      || (
                        BoolStr.getBoolean(sph.getValue("RECEIPT_VOUCHER_AUTO_POST_BY_PARTNER"))
                        && (!rvh.check(rvKeyOut.value, null, vh)
                        || !rvh.post(rvKeyOut.value, null, vh))
                      )
                    )
                      throw new Exception((String)vh.value);
                    // Clearing the scratch sets here, as in the order branch, keeps a later slot-1
                    // pair to a single header and line.
                    rvHeaderSet.clear();
                    rvDetailSet.clear();
                  }
                }
              }
            }
          }
        }
      }
    } finally {
      // Restoring OWNER_ID after the loop undoes every switch made for the partner owners, whether
      // generation ended normally or by exception.
      if (!passkeyGranted)
        suph.revokePasskey();
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", savedOwnerId);
    }
  }
  
  /**
   * Counts the unit's vouchers waiting for a given step and returns the filter used, so a caller
   * can list the same rows. The function name's suffix picks the progress: TO_CONFIRM means PG,
   * TO_CHECK means CN, TO_POST means CK, and any other suffix adds an ISN leaf on PROGRESS with no
   * value. CANCELLED = F and SUSPENDED = F are always added. Errors return false and leave aCount,
   * aCriteria and aMessage untouched.
   */
  public boolean enquireTodo(
    Object aWaiterKey,
    String aFunction,
    BigDecimal[] aBankUnitIds,
    VariantHolder<Integer> aCount,
    VariantHolder<String> aCriteria,
    VariantHolder<String> aMessage
  ) {
    try {
      // Get unit identifier:
      BigDecimal unitId = (BigDecimal)((Object[])aWaiterKey)[1];

      // Prepare criteria:
      ConditionTree tree = new ConditionTree();
      // The unit id comes from slot 1 of aWaiterKey, not slot 0 as in a voucher key, and all
      // conditions hang under one AND root.
      tree.setRoot(new ConditionJointNode("AND"));
      // Example: a function ending in TO_CHECK yields PROGRESS = CN AND CANCELLED = F AND
      // SUSPENDED = F.
      if (aFunction.endsWith("TO_CONFIRM")) {
        ConditionLeafNode n = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        n.setString("PG");
        tree.addChildLast(tree.getRoot(), n);
      } else if (aFunction.endsWith("TO_CHECK")) {
        ConditionLeafNode n = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        n.setString("CN");
        tree.addChildLast(tree.getRoot(), n);
      } else if (aFunction.endsWith("TO_POST")) {
        ConditionLeafNode n = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        n.setString("CK");
        tree.addChildLast(tree.getRoot(), n);
      } else {
        ConditionLeafNode n = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        tree.addChildLast(tree.getRoot(), n);
      }
      ConditionLeafNode n = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      n.setString("F");
      tree.addChildLast(tree.getRoot(), n);
      n = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      n.setString("F");
      tree.addChildLast(tree.getRoot(), n);

      // Prepare filters:
      HashMap<String, Object> filter = new HashMap<String, Object>();
      // The tree travels to composeSql in a map under the key filter, while the unit condition is
      // passed as fixed SQL and bound below.
      filter.put("filter", tree);

      // Prepare statement:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM RCV", "UNIT_ID = :UNIT_ID", "", "", "", filter, null);
      ns.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = ns.executeQuery();
      // A missing row sets the count to zero rather than leaving the holder unchanged.
      if (rs.next())
        aCount.value = rs.getInt("CNT");
      else
        aCount.value = 0;
      ns.close();
      // Only the tree is marshalled, so the returned criteria leave out the unit condition, which
      // a caller reusing them must supply again.
      aCriteria.value = new String(tree.marshal());

      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Lists the voucher headers of one unit, which may be the session owner's unit or a unit the
   * owner monitors. aCriteria goes to ProvideHelper.composeSql together with fieldMap, which maps
   * each field name a caller may filter on to its alias-qualified column in receiptHeaderSelect.
   * aValue.value must already hold the RecordSet that receives the rows.
   */
  public boolean listMonitored(
    BigDecimal topUnitId,
    Object aCriteria,
    VariantHolder<Object> aValue,
    VariantHolder<String> aMessage
  ) throws RemoteException {
    try {
      // Get value holder:
      RecordSet cursor = (RecordSet)aValue.value;

      // Prepare key fields:
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      // The keys match the column labels of receiptHeaderSelect, so criteria written against a
      // loaded header set can be translated. TTL_RCV_VAL has no entry.
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("RCV_NUM", "A.RCV_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
      fieldMap.put("RCV_TYPE", "A.RCV_TYPE");
      fieldMap.put("PAY_MTHD", "A.PAY_MTHD");
      fieldMap.put("CF_CODE", "A.CF_CODE");
      fieldMap.put("RCV_HA_ID", "A.RCV_HA_ID");
      fieldMap.put("RCV_HA_NUM", "C.HA_NUM");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "D.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "E.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "F.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "G.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("ACCK_ID", "A.ACCK_ID");
      fieldMap.put("ACCK_NUM", "H.PRSNL_NUM");
      fieldMap.put("ACCK_NAME", "I.FULL_NAME");
      fieldMap.put("POST_TIME", "A.POST_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("CPD_DOC_TYPE", "A.CPD_DOC_TYPE");
      fieldMap.put("CPD_DOC_UNIT_ID", "A.CPD_DOC_UNIT_ID");
      fieldMap.put("CPD_DOC_UNIT_CODE", "A1.UNIT_CODE");
      fieldMap.put("CPD_DOC_UNIT_NAME", "A1.UNIT_NAME");
      fieldMap.put("CPD_DOC_NUM", "A.CPD_DOC_NUM");
      fieldMap.put("REMARKS", "A.REMARKS");

      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      
		// If do not list under owner, validate the unit:
	    if (topUnitId.compareTo(ownerId) != 0) {
	         // The monitoring check runs before the view permission, so an unmonitored unit fails
	         // with MSG_ILLEGAL_UNIT whether or not the user holds RECEIPT_VOUCHER_VIEW.
	         MonitoredAccountBookHome mabh = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
	         VariantHolder<Object> vh = new VariantHolder<Object>();
	         vh.value = new RecordSet();
	         if (!mabh.get(new Object[] { ownerId, topUnitId }, vh, aMessage))
	             throw new Exception(messageBundle.getString("MSG_ILLEGAL_UNIT"));
	    }
		
      // Prepare statement:
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      StringBuffer condition = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      // Is user authorized?
      SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!suph.validate(
          null,
          "RECEIPT_VOUCHER_VIEW",
          Global.UNKNOWN_ID,
          aMessage
        ))
          throw new Exception(aMessage.value);
      VariantHolder<Object> vh = new VariantHolder();
      // A non-null date from getStartingDate restricts DOC_DATE to that day or later; a null date
      // adds no bound.
      if (!suph.getStartingDate(null, (VariantHolder) vh, aMessage))
    	  throw new Exception(aMessage.value);
      if (vh.value != null) {
    	  // condition always starts with the unit test, so the AND joiner is always added before
    	  // the date bound.
    	  if (condition.length() > 0)
    		  condition.append(" AND ");
    	  // The date is written inline as eight yyyyMMdd digits wrapped in the $STRTODATE$ marker,
    	  // not bound as a parameter like UNIT_ID.
    	  condition.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date)vh.value) + "'))");
      }
      ProvideHelper.composeSql(
          ns,
          receiptHeaderSelect,
          condition.toString(),
          "",
          "",
          "RCV_NUM",
          aCriteria,
          fieldMap
      );

      // Bind variables:
      ns.setBigDecimal("UNIT_ID", topUnitId);

      // Load result:
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), cursor);

      // Both a found unit with no vouchers and a filter matching nothing return true with an empty
      // cursor.
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, aMessage);
      return false;
    }
  }

  /**
   * The bundle is loaded once, at class initialization and in the default locale, from Res in this
   * class's package. MSG_ILLEGAL_UNIT and the end-unit monitoring message come from it rather than
   * from DataModel sentences.
   */
  private final static ResourceBundle messageBundle = ResourceBundle.getBundle(
    ReceiptVoucherWaiter.class.getPackage().getName() + ".Res"
  );

}
