/*
 * Serves bills stored as one header row in CAB plus detail rows in CAB_DTL, keyed by a unit id and
 * a bill number. Reads hand back a RecordSet pair ordered header then detail, while add and modify
 * take a DeltaRecordSet pair in the same order. A bill's state lives in PROGRESS, SUSPENDED and
 * CANCELLED: add starts it at PG, confirm moves it to CN, check to CK and post to PS, with redo
 * and uncheck stepping back. Each state change checks a permission code, then runs a guarded
 * UPDATE whose row count proves the prior state. All work shares the TxUnit connection, and
 * failures mark the transaction for rollback.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostAdjustmentBillHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.util.DateUtilities;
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

public class StockCostAdjustmentBillWaiter implements StockCostAdjustmentBillHome {
  /**
   * Header query, with the WHERE clause appended by each caller. It joins the unit row and, for
   * the operator, checker and poster, the person number held for this unit and the full name. The
   * left outer joins still return a header whose checker or poster is unset. The inner join to
   * SYS_UNIT drops any bill without a unit row. The string ends in a space, so callers can append
   * a WHERE clause directly.
   */
  private final static String HEADER_SQL = "SELECT A.UNIT_ID, B.UNIT_CODE, "
      + "B.UNIT_NAME, A.CAB_NUM, A.DOC_DATE, A.FSCL_DATE, A.CAD_TYPE, "
      + "A.COST_GRP_ID, A.TTL_QTY, A.TTL_MARG,  A.OPR_ID, "
      + "D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, "
      + "A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME "
      + "AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, H.PRSNL_NUM AS ACCK_NUM, "
      + "I.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, "
      + "A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
      + "FROM (((((((CAB A "
      + "INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) ";

  /**
   * Detail query: each line joined to its product class for code and name. It ends in a closing
   * parenthesis with no trailing space, and get runs it through DocProductClassSQLExtender with
   * alias B before adding its condition.
   */
  private final static String DETAIL_SQL = "SELECT A.LINE_NUM, "
      + "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, A.ORG_UNIT_COST, A.CUR_UNIT_COST,"
      + " A.QTY, A.MARG, A.REMARKS "
      + "FROM (CAB_DTL A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID))";

  /**
   * Fills the header and detail record sets with the columns of HEADER_SQL and DETAIL_SQL but no
   * rows. Errors are reported through message and a false return rather than thrown.
   */
  @Override
  public boolean getStructure(VariantHolder<Object> results,
      VariantHolder<String> message) throws RemoteException {
    try {
      // A caller may pass its own array. A null slot in that array skips the matching query, so
      // only one of the two structures can be requested.
      if (results.value == null) {
        results.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet headerRS = ((RecordSet[]) results.value)[0];
      RecordSet detailRS = ((RecordSet[]) results.value)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (headerRS != null) {
        // The condition is never true, so the result set has no rows and only its column layout
        // reaches the record set.
        stmt.prepare(StockCostAdjustmentBillWaiter.HEADER_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), headerRS);
      }

      if (detailRS != null) {
        stmt.prepare(StockCostAdjustmentBillWaiter.DETAIL_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
      }

      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Loads one bill by key, an Object[] of unit id (BigDecimal) then bill number (String). It
   * returns true if the header exists. When the header is missing it returns false and puts a
   * formatted "does not exist" sentence in message.
   */
  @Override
  public boolean get(Object key, VariantHolder<Object> results,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal pUID = (BigDecimal) ((Object[]) key)[0];
      String pCabNum = (String) ((Object[]) key)[1];

      // A null results holder turns this into an existence check: no record sets are created and
      // the detail query is skipped.
      if (results != null && results.value == null) {
        results.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet headerRS = results != null ? ((RecordSet[]) results.value)[0]
          : null;
      RecordSet detailRS = results != null ? ((RecordSet[]) results.value)[1]
          : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // HEADER_SQL already ends in a space, so the WHERE clause can follow without one.
      stmt.prepare(StockCostAdjustmentBillWaiter.HEADER_SQL
          + "WHERE A.UNIT_ID = :UNIT_ID AND A.CAB_NUM = :CAB_NUM");
      stmt.setBigDecimal("UNIT_ID", pUID);
      stmt.setString("CAB_NUM", pCabNum);
      ResultSet hrs = stmt.executeQuery();
      boolean exists;

      // With a header set, existence is its record count after loading. Without one, the cursor is
      // advanced once, and any row means the bill exists.
      if (headerRS != null) {
        RecordSetHelper.loadFromResultSet(hrs, headerRS);
        exists = headerRS.recordCount() > 0;
      } else
        exists = hrs.next();

      if (detailRS != null) {
        // The same unit and bill number filter the detail lines. The unit and bill number
        // parameters are bound again because prepare replaces the previous statement.
        stmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("CAB"),
            StockCostAdjustmentBillWaiter.DETAIL_SQL, "B")
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.CAB_NUM = :CAB_NUM");
        stmt.setBigDecimal("UNIT_ID", pUID);
        stmt.setString("CAB_NUM", pCabNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
      }

      stmt.close();

      // The message is set only on a miss. The boolean result tells the caller which case it got.
      if (!exists) {
        message.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("CAB"), pCabNum);
      }
      return exists;
    } catch (Exception e) {
      // Unlike the other methods here, failures are rethrown as RemoteException instead of being
      // returned as false.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists headers of the session's unit into the RecordSet already held in results.value, filtered
   * by the caller's key. Bills dated before the user's starting date are excluded when one is set.
   * It returns false with message set when permission, the starting date lookup or the query
   * fails.
   */
  @Override
  public boolean list(Object key, VariantHolder<Object> results,
      VariantHolder<String> message) throws RemoteException {
    try {
      // results.value must already hold a RecordSet; this method neither creates nor replaces it.
      RecordSet recordSet = (RecordSet) results.value;

      // Maps each header field name to the qualified column in HEADER_SQL. ProvideHelper can then
      // turn conditions written against field names into SQL on the joined tables.
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("CAB_NUM", "A.CAB_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
      fieldMap.put("CAD_TYPE", "A.CAD_TYPE");
      fieldMap.put("COST_GRP_ID", "A.COST_GRP_ID");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_MARG", "A.TTL_MARG");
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
      fieldMap.put("REMARKS", "A.REMARKS");

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Listing is always limited to the unit held as OWNER_ID in the session context.
      StringBuffer wherePredicate = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // The view permission is checked for the session's unit, and a denial becomes an exception
      // carrying the message filled by validate.
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_VIEW",
          OWNER_ID, message)) {
        throw new Exception(message.value);
      }

      // 日期拦截
      VariantHolder startingDate = new VariantHolder();
      // The starting date lookup may leave the value null, meaning no date cut-off applies.
      if (!sysUserPaHome.getStartingDate(null, startingDate, message)) {
        throw new Exception(message.value);
      }
      if (startingDate.value != null) {
        // The predicate already holds the unit condition, so the AND is always added.
        if (wherePredicate.length() > 0) {
          wherePredicate.append(" AND ");
        }
        // The date is rendered as eight digits, year, month and day, inside the $STRTODATE$
        // function marker used in this SQL. The bill date must be on or after it.
        wherePredicate
            .append("(A.DOC_DATE >= $STRTODATE$('")
            .append(new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value))
            .append("'))");
      }

      // ProvideHelper builds the final statement from the base query, this predicate and the
      // caller's key. It uses fieldMap to resolve field names, and CAB_NUM is passed as a column
      // argument.
      ProvideHelper.composeSql(stmt, HEADER_SQL, wherePredicate.toString(), "",
          "", "CAB_NUM", key, fieldMap);

      // UNIT_ID is bound only after composeSql has prepared the statement that declares the
      // parameter.
      stmt.setBigDecimal("UNIT_ID", OWNER_ID);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Creates a bill for the session's unit. It takes a bill number from preferredKey[1] or from the
   * reference number series, fills server-side defaults and saves header then detail lines. It
   * returns the key in resultKey and copies of the saved rows in results. Any failure marks the
   * transaction for rollback, so a half-written bill does not remain.
   */
  @Override
  public boolean add(Object preferredKey, Object updates,
      VariantHolder<Object> resultKey, VariantHolder<Object> results,
      VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet headerDRS = ((DeltaRecordSet[]) updates)[0];
      DeltaRecordSet detailDRS = ((DeltaRecordSet[]) updates)[1];

      // 表头须为单条新增记录
      if (headerDRS.recordCount() != 1
          || headerDRS.getState(0) != 1)
        throw new IllegalArgumentException();

      BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_ADD",
          OWNER_ID, message)) {
        throw new Exception(message.value);
      }

      // 档案号生成
      BigDecimal UNIT_ID;
      String CAB_NUM = null;
      VariantHolder<Object> variantHolder = null;

      // With no preferred key, or no number in its second slot, the next number is fetched from
      // the CAB_NUM series of this unit, one at a time.
      if (preferredKey == null || ((Object[]) preferredKey)[1] == null) {
        SysRefNumberHome sysRefNumberHome = WaiterFactory
            .getWaiter(SysRefNumberHome.class);
        CAB_NUM = (String) sysRefNumberHome.fetch("CAB_NUM", OWNER_ID, 1);
      } else
        CAB_NUM = (String) ((Object[]) preferredKey)[1];

      // The unit is always the session owner; preferredKey[0] is never read.
      UNIT_ID = OWNER_ID;
      // The key is published before saving, so the caller knows which bill was attempted even if
      // the save fails.
      resultKey.value = new Object[] { UNIT_ID, CAB_NUM };

      // 其它字段的处理
      SysInformationHome sysinfoHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      // One timestamp serves all defaults below, so DOC_DATE, FSCL_DATE and OP_TIME agree.
      Date now = sysinfoHome.now();

      // Client-supplied dates are kept; only null dates default to the current server time.
      if (headerDRS.getNewRecord(0).getField("DOC_DATE").isNull())
        headerDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
      if (headerDRS.getNewRecord(0).getField("FSCL_DATE").isNull())
        headerDRS.getNewRecord(0).getField("FSCL_DATE").setDate(now);
      // Null cost, quantity and margin on any detail line become zero, so no line is stored with a
      // null amount.
      for (int i = 0; i < detailDRS.recordCount(); i++) {
        if(detailDRS.getNewRecord(i).getField("ORG_UNIT_COST").isNull()) {
          detailDRS.getNewRecord(i).getField("ORG_UNIT_COST").setNumber(BigDecimal.ZERO);
        }
        if(detailDRS.getNewRecord(i).getField("QTY").isNull()) {
          detailDRS.getNewRecord(i).getField("QTY").setNumber(BigDecimal.ZERO);
        }
        if(detailDRS.getNewRecord(i).getField("MARG").isNull()) {
          detailDRS.getNewRecord(i).getField("MARG").setNumber(BigDecimal.ZERO);
        }
      }
      // Totals are zeroed whatever the client sent. post recomputes them from the detail lines.
      headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      headerDRS.getNewRecord(0).getField("TTL_MARG").setNumber(BigDecimal.ZERO);
      // The operator is always the session user, taken from the USER_ID, USER_NUMBER and USER_NAME
      // topics and not from the client.
      headerDRS.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID"));
      headerDRS.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext()
          .getTopic("USER_NUMBER"));
      headerDRS.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext()
          .getTopic("USER_NAME"));
      headerDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      // Every new bill starts not effective, at progress PG, not suspended and not cancelled.
      // Those are the only values modify and remove will accept.
      headerDRS.getNewRecord(0).getField("EFFECTIVE").setString("F");
      headerDRS.getNewRecord(0).getField("PROGRESS").setString("PG");
      headerDRS.getNewRecord(0).getField("SUSPENDED").setString("F");
      headerDRS.getNewRecord(0).getField("CANCELLED").setString("F");

      // 资料保存
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "CAB";

      resolveHelper.option = 1;

      // The resolved unit and bill number are handed to the helper as key values for both the
      // header and the detail save.
      HashMap<String, Object> fkvs = new HashMap<String, Object>();
      fkvs.put("UNIT_ID", UNIT_ID);
      fkvs.put("CAB_NUM", CAB_NUM);

      resolveHelper.foreignKeyValues = fkvs;
      // Checker, check time, poster and post time are left out of the insert. Only check and post
      // set them, via their own UPDATEs.
      resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
          "ACCK_ID", "POST_TIME" };
      resolveHelper.save(headerDRS);

      // The detail save runs only when lines exist, reusing the helper with only the table
      // switched.
      if (detailDRS.recordCount() > 0) {
        resolveHelper.table = "CAB_DTL";
        resolveHelper.save(detailDRS);
      }

      // 副本传送
      DeltaRecordSet[] drsa = new DeltaRecordSet[] { new DeltaRecordSet(),
          new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(headerDRS, drsa[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailDRS, drsa[1]);

      if (results != null)
        results.value = drsa;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates a bill's header and detail lines. It can also move the bill to a new number when
   * resultKey holds one that differs from key. Only bills at progress PG, not suspended and not
   * cancelled, of the session's unit, can be modified.
   */
  @Override
  public boolean modify(Object key, Object updates,
      VariantHolder<Object> resultKey, VariantHolder<Object> results,
      VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet headerDRS = ((DeltaRecordSet[]) updates)[0];
      DeltaRecordSet detailDRS = ((DeltaRecordSet[]) updates)[1];

      // 表头须为单条修改记录
      if (headerDRS.recordCount() != 1
          || headerDRS.getState(0) != 2)
        throw new IllegalArgumentException();

      // 修改档案号的处理
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      // A null resultKey means the key stays the same, and it is filled with key so the code below
      // can read one place.
      if (resultKey.value == null)
        resultKey.value = key;
      else {
        BigDecimal OWNER_ID0 = (BigDecimal) ((Object[]) resultKey.value)[0];
        String CAB_NUM0 = (String) ((Object[]) resultKey.value)[1];
        // The unit is compared by numeric value, so 5 and 5.0 count as equal. A key change is
        // triggered if either the unit or the number differs.
        if (((BigDecimal) ((Object[]) key)[0]).compareTo(OWNER_ID0) != 0
            || !((String) ((Object[]) key)[1]).equals(CAB_NUM0)) {
          resolveHelper.table = "CAB";
          resolveHelper.childTables = new String[] { "CAB_DTL" };
          // changeKey moves the bill from key to resultKey.value with CAB_DTL named as a child
          // table. If a later step throws, the catch marks the transaction for rollback, and this
          // change goes with it.
          resolveHelper.changeKey(key, resultKey.value);
          // childTables is cleared so the saves below run with no child tables configured.
          resolveHelper.childTables = null;
        }
      }

      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) resultKey.value)[0];
      String CAB_NUM = (String) ((Object[]) resultKey.value)[1];
      BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // BigDecimal.equals also compares scale, so the session owner and the key's unit must match
      // in value and scale.
      if (!OWNER_ID.equals(UNIT_ID))
        throw new IllegalArgumentException();

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_MODIFY",
          OWNER_ID, message)) {
        throw new Exception(message.value);
      }

      // 锁定并校验进度
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // This update changes nothing. Its row count of exactly one proves the bill exists at PG,
      // not suspended and not cancelled. In common databases it also holds the row lock until the
      // transaction ends, so a concurrent state change waits.
      stmt.prepare("UPDATE CAB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      // Zero rows covers both a missing bill and a bill in any other state; both yield the "can
      // not be modified" sentence.
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
            .getDefault().getCaption("CAB"), CAB_NUM));
      }

      // 其它字段的处理
      SysInformationHome sysinfoHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      Date now = sysinfoHome.now();

      // Same null defaults as add, so a modified bill never gains null dates or null line amounts.
      if (headerDRS.getNewRecord(0).getField("DOC_DATE").isNull())
        headerDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
      if (headerDRS.getNewRecord(0).getField("FSCL_DATE").isNull())
        headerDRS.getNewRecord(0).getField("FSCL_DATE").setDate(now);
      for (int i = 0; i < detailDRS.recordCount(); i++) {
        if(detailDRS.getNewRecord(i).getField("ORG_UNIT_COST").isNull()) {
          detailDRS.getNewRecord(i).getField("ORG_UNIT_COST").setNumber(BigDecimal.ZERO);
        }
        if(detailDRS.getNewRecord(i).getField("QTY").isNull()) {
          detailDRS.getNewRecord(i).getField("QTY").setNumber(BigDecimal.ZERO);
        }
        if(detailDRS.getNewRecord(i).getField("MARG").isNull()) {
          detailDRS.getNewRecord(i).getField("MARG").setNumber(BigDecimal.ZERO);
        }
      }
      // The operator and OP_TIME are overwritten with the current user and time on every
      // modification.
      headerDRS.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID"));
      headerDRS.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext()
          .getTopic("USER_NUMBER"));
      headerDRS.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext()
          .getTopic("USER_NAME"));
      headerDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // 资料存储
      resolveHelper.table = "CAB";
      resolveHelper.option = 1;

      HashMap<String, Object> fkvs = new HashMap<String, Object>();
      fkvs.put("UNIT_ID", UNIT_ID);
      fkvs.put("CAB_NUM", CAB_NUM);

      resolveHelper.foreignKeyValues = fkvs;
      // In addition to the fields add omits, the four state columns are omitted. A client
      // therefore cannot change EFFECTIVE, PROGRESS, SUSPENDED or CANCELLED through modify.
      resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
          "ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED",
          "CANCELLED" };
      resolveHelper.save(headerDRS);

      if (detailDRS.recordCount() > 0) {
        resolveHelper.table = "CAB_DTL";
        resolveHelper.save(detailDRS);
      }

      // 副本传送
      DeltaRecordSet[] drsa = new DeltaRecordSet[] { new DeltaRecordSet(),
          new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(headerDRS, drsa[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailDRS, drsa[1]);
      // results is used without a null check here, so callers of modify must pass a holder.
      results.value = drsa;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a bill and its detail lines after an ownership check, a permission check and a state
   * guard, then writes an audit entry. Failures roll back and return false with message set.
   */
  @Override
  public boolean remove(Object key, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // Only bills of the session's unit can be deleted, and the same equals rule as in modify
      // applies to scale.
      if (!OWNER_ID.equals(UNIT_ID))
        throw new IllegalArgumentException();

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_DELETE",
          OWNER_ID, message)) {
        throw new Exception(message.value);
      }

      // 锁定并校验进度
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Deletion is allowed at progress PG or CN only, and only if the bill is neither suspended
      // nor cancelled. Exactly one row must match.
      stmt.prepare("UPDATE CAB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
            .getDefault().getCaption("CAB"), CAB_NUM));
      }

      // 资料删除
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "CAB";
      // CAB_DTL is named as the child table so the helper's removal covers the detail lines under
      // the same key.
      resolveHelper.childTables = new String[] { "CAB_DTL" };
      resolveHelper.removeByKey(key);

      // 审计
      Object[] bindVars = { WaiterFactory.getSession().getContext()
          .getTopic("OWNER_CODE"), CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_DELETE", bindVars);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a bill from PG to CN. When the system parameter turns the empty-bill check on for CAB,
   * it first refuses bills with no detail lines. It broadcasts a confirmed message and, when
   * result is given, reloads the bill into it.
   */
  @Override
  public boolean confirm(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // Permission is validated for the unit in the key, not the session's unit.
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_CONFIRM",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 如果开启了“确认时空单据校验”, 则确认时检查单据是否存在明细
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      // The parameter value is parsed as a PatternedCodeTable and looked up with the code CAB.
      // BoolStr turns the match into the on/off switch for the empty-detail check.
      if (BoolStr
          .getBoolean(new PatternedCodeTable(
              sysParameterHome
                  .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
              .get(new String[] { "CAB" }, null))) {
        stmt.prepare("SELECT COUNT(*) AS CNT FROM CAB_DTL WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM");
        stmt.setBigDecimal("UNIT_ID", UNIT_ID);
        stmt.setString("CAB_NUM", CAB_NUM);

        ResultSet rs = stmt.executeQuery();
        // A missing count row and a count of zero are both treated as an empty bill. The sentence
        // is placed in message before throwing, and the catch formats the exception into message.
        if (!rs.next() || rs.getInt("CNT") == 0) {
          message.value = MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("CAB"), CAB_NUM);
          throw new Exception(message.value);
        }
        rs.close();
      }

      // 更新进度
      stmt.prepare("UPDATE CAB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
            .getDefault().getCaption("CAB"), CAB_NUM));
      }

      // 通告
      SysMessageHome sysMessageHome = WaiterFactory
          .getWaiter(SysMessageHome.class);
      // The broadcast carries the unit twice, the bill number as its argument and a
      // "UNIT_ID=…;CAB_NUM=…" string, for example "UNIT_ID=7;CAB_NUM=A1".
      sysMessageHome.broadcast("STOCK_COST_ADJUSTMENT_BILL_CONFIRMED",
          UNIT_ID, UNIT_ID, new Object[] { CAB_NUM }, "UNIT_ID=" + UNIT_ID
          + ";" + "CAB_NUM=" + CAB_NUM);

      stmt.close();

      // A null result skips the reload and returns true. Otherwise the answer is that of get
      // through the waiter factory, which refills result with the bill's new state.
      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Steps a confirmed bill back from CN to PG, so modify and confirm accept it again. It requires
   * the bill to be neither suspended nor cancelled.
   */
  @Override
  public boolean redo(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_REDO",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      // The guarded update uses the same pattern as confirm with the progress values swapped: it
      // matches CN and writes PG.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PG");

      // A zero row count means the bill is missing, not at CN, suspended or cancelled.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
            .getCaption("CAB"), CAB_NUM));
      }

      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a bill from CN to CK and records the current user and time as checker. It then
   * broadcasts, audits and optionally reloads the bill into result.
   */
  @Override
  public boolean check(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome
          .validate(null, "STOCK_COST_ADJUSTMENT_BILL_CHECK", UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      SysInformationHome sysinfoHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      // The check time comes from SysInformationHome's clock and is converted to a Timestamp for
      // the update.
      Date now = sysinfoHome.now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CK");
      // The checker is the session user and can never be supplied by the caller. These are the
      // columns add and modify leave out of their saves.
      stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      // Zero rows means the bill was not at CN, or was suspended, cancelled or missing.
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
            .getCaption("CAB"), CAB_NUM));
      }

      // 通告
      SysMessageHome sysMessageHome = WaiterFactory
          .getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("STOCK_COST_ADJUSTMENT_BILL_CHECKED", UNIT_ID,
          UNIT_ID, new Object[] { CAB_NUM }, "UNIT_ID=" + UNIT_ID + ";"
              + "CAB_NUM=" + CAB_NUM);

      // 审计
      Object[] bindVars = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_CHECK", bindVars);

      stmt.close();

      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Steps a checked bill from CK back to CN and clears the checker and check time, so the bill
   * looks as it did after confirm.
   */
  @Override
  public boolean uncheck(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_UNCHECK",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // Both checker columns are set to NULL in the same statement that changes progress, so the
      // two never disagree.
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
            .getDefault().getCaption("CAB"), CAB_NUM));
      }

      // 审计
      Object[] bindVars = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_UNCHECK", bindVars);

      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T on a bill that is not posted, not already suspended and not cancelled.
   * Every state change except resume then refuses the bill, because they all require SUSPENDED F.
   */
  @Override
  public boolean suspend(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_SUSPEND",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // The only progress excluded is PS, so bills at PG, CN or CK can be suspended.
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "PS");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
            .getDefault().getCaption("CAB"), CAB_NUM));
      }

      // 审计
      Object[] bindVars = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_SUSPEND", bindVars);

      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED on a suspended, not cancelled bill whatever its progress, returning it to the
   * state it had before suspend.
   */
  @Override
  public boolean resume(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_RESUME",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // There is no progress condition here; a suspended bill at any progress can be resumed.
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("SUSPENDED", "T");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "F");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault()
            .getCaption("CAB"), CAB_NUM));
      }

      // 审计
      Object[] bindVars = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_RESUME", bindVars);

      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to T on a bill at PG, CN or CK that is not suspended. Every later state change
   * and delete then fails, since all of them require CANCELLED F.
   */
  @Override
  public boolean abolish(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_ABOLISH",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // Posted bills (PS) are excluded by the progress list, and suspended bills by the SUSPENDED
      // condition.
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_CANCELLED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
            .getDefault().getCaption("CAB"), CAB_NUM));
      }

      // 审计
      Object[] bindVars = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_ABOLISH", bindVars);

      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Posts a checked bill. It sets progress PS and EFFECTIVE T and records the poster, then settles
   * the fiscal date from the unit's account book and current fiscal period. It runs registered
   * extensions, passes the detail lines to stock costing, writes the lines' values back and
   * recomputes header totals. It then broadcasts and audits. Any failure rolls everything back,
   * including the progress change.
   */
  @Override
  public boolean post(Object key, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
      String CAB_NUM = (String) ((Object[]) key)[1];

      // 权限验证
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "STOCK_COST_ADJUSTMENT_BILL_POST",
          UNIT_ID, message)) {
        throw new Exception(message.value);
      }

      SysInformationHome sysinfoHome = WaiterFactory
          .getWaiter(SysInformationHome.class);
      // One timestamp serves as the post time and as the fallback fiscal date below.
      Date now = sysinfoHome.now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 更新进度
      stmt.prepare("UPDATE CAB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
          + " ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME "
          + "WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // The guard requires CK, not suspended and not cancelled, and the update records the session
      // user as poster in the same statement.
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PS");
      stmt.setString("NEW_EFFECTIVE", "T");
      stmt.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      stmt.setTimestamp("POST_TIME", new Timestamp(now.getTime()));

      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_POST"), DataModel.getDefault()
            .getCaption("CAB"), CAB_NUM));
      }

      // 查询出记帐日期和成本组ID
      String SQL = "SELECT FSCL_DATE, COST_GRP_ID FROM CAB WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM ";
      // The fiscal date and cost group are read after the update, from the row the guard has just
      // proved exists.
      stmt.prepare(SQL);
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      ResultSet rs = stmt.executeQuery();
      // The row is known to exist because the update matched it, so the result of next is not
      // tested.
      rs.next();
      BigDecimal COST_GRP_ID = rs.getBigDecimal("COST_GRP_ID");
      Date FSCL_DATE = rs.getDate("FSCL_DATE");
      rs.close();

      // 获取单位的账簿资料
      AccountBookHome accountBookHome = WaiterFactory
          .getWaiter(AccountBookHome.class);
      // The account book lookup receives a three-slot array with only the first slot filled; the
      // unit's book is read from that first set.
      VariantHolder vhf = new VariantHolder();
      RecordSet[] bookRS = new RecordSet[3];
      bookRS[0] = new RecordSet();
      vhf.value = bookRS;
      if (!accountBookHome.get(UNIT_ID, vhf, message)) {
        throw new Exception(message.value);
      }
      // Only the first book record is used, for its cost mode and current fiscal year and period.
      Record rd = ((RecordSet[]) vhf.value)[0].getRecord(0);

      String COST_MODE = rd.getField("COST_MODE").getString();
      BigDecimal CUR_FSCL_YEAR = rd.getField("CUR_FSCL_YEAR").getNumber();
      BigDecimal CUR_FSCL_PERD = rd.getField("CUR_FSCL_PERD").getNumber();

      // 查看当期会计期间的开始日期
      FiscalPeriodHome fiscalPeriodHome = WaiterFactory
          .getWaiter(FiscalPeriodHome.class);
      // The holder is reused for the fiscal period lookup, now holding a single RecordSet keyed by
      // year and period.
      vhf.value = new RecordSet();
      if (!fiscalPeriodHome.get(new Object[] { CUR_FSCL_YEAR, CUR_FSCL_PERD },
          vhf, message)) {
        throw new Exception(message.value);
      }
      Date FROM_DATE = ((RecordSet) vhf.value).getRecord(0).getField("FROM_DATE").getDate();

      // 设置记帐日期
      if (COST_MODE.equals("PWM")) {
        // In PWM cost mode the bill's own fiscal date is discarded. The start of the current
        // fiscal period is used, or the date part of now when the period has no start date.
        if (FROM_DATE != null) {
          FSCL_DATE = FROM_DATE;
        } else {
          FSCL_DATE = DateUtilities.getDateSection(now);
        }
      }

      // In other modes the bill's stored fiscal date stands, and only a null one falls back to the
      // date part of now.
      if (FSCL_DATE == null) {
        FSCL_DATE = DateUtilities.getDateSection(now);
      }

      stmt.prepare("UPDATE CAB SET FSCL_DATE = :FSCL_DATE "
          + " WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM");
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      // The chosen date is stored as a java.sql.Date, so only the date part is written.
      stmt.setDate("FSCL_DATE", new java.sql.Date(FSCL_DATE.getTime()));
      stmt.executeUpdate();

      // Extensions registered under this class name plus ".post" run with the bill key after
      // progress and fiscal date are written, so they read the posted state.
      stmt.close();

      // 运行过账扩展
      WedgeManager
          .run(
              StockCostAdjustmentBillWaiter.class.getName() + ".post",
              key);

      // 生成成本调整
      SQL = "SELECT PROD_CLS_ID, ORG_UNIT_COST, CUR_UNIT_COST, QTY, MARG FROM CAB_DTL WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM ";
      // The lines are loaded into a RecordSet that is handed to stock costing and then read back
      // to update CAB_DTL.
      stmt.prepare(SQL);
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      RecordSet rcs = new RecordSet();
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcs);

      StockCostingHome stockCostingHome = WaiterFactory
          .getWaiter(StockCostingHome.class);
      // The adjustment is made for the unit and the bill's cost group, tagged with the CAB code
      // and bill number. A false return becomes an exception carrying its message, which rolls
      // back the whole post.
      if (!stockCostingHome.adjust(UNIT_ID, COST_GRP_ID, "CAB", CAB_NUM,
          rcs, message)) {
        throw new Exception(message.value);
      }

      String _orgUnitCost;
      String _curUnitCost;
      String _qty;
      String _marg;

      NamedStatement dtlStmt = new NamedStatement(TxUnit.getConnection());
      // Cost, quantity and margin are written back from the record set after adjust. Rows are
      // matched by unit, bill number and product class.
      dtlStmt.prepare("UPDATE CAB_DTL SET ORG_UNIT_COST = :ORG_UNIT_COST,"
          + " QTY = :QTY,"
          + " MARG = :MARG WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM AND PROD_CLS_ID = :PROD_CLS_ID");
      // Unit and bill number are bound once; each loop pass only rebinds the line values.
      dtlStmt.setBigDecimal("UNIT_ID", UNIT_ID);
      dtlStmt.setString("CAB_NUM", CAB_NUM);

      _orgUnitCost = null;
      _curUnitCost = null;
      _qty = null;
      _marg = null;

      BigDecimal TTL_QTY = BigDecimal.ZERO;
      BigDecimal TTL_MARG = BigDecimal.ZERO;

      // Each line is written back and its quantity and margin are added to the running totals.
      for (int i = 0; i < rcs.recordCount(); i++) {
        BigDecimal PROD_CLS_ID;
        BigDecimal ORG_UNIT_COST;
        BigDecimal QTY;
        BigDecimal MARG;

        PROD_CLS_ID = rcs.getRecord(i).getField("PROD_CLS_ID").getNumber();
        ORG_UNIT_COST = rcs.getRecord(i).getField("ORG_UNIT_COST").getNumber();
        QTY = rcs.getRecord(i).getField("QTY").getNumber();
        MARG = rcs.getRecord(i).getField("MARG").getNumber();
        
        dtlStmt.setBigDecimal("PROD_CLS_ID", PROD_CLS_ID);
        dtlStmt.setBigDecimal("ORG_UNIT_COST", ORG_UNIT_COST);
        dtlStmt.setBigDecimal("QTY", QTY);
        dtlStmt.setBigDecimal("MARG", MARG);
        dtlStmt.executeUpdate();
        
        // Null amounts are skipped rather than failing. For example, quantities 3, null and 2 give
        // a TTL_QTY of 5.
        if(QTY != null) TTL_QTY = TTL_QTY.add(QTY);
        if(MARG != null) TTL_MARG = TTL_MARG.add(MARG);        
      }
      dtlStmt.close();

      SQL = "UPDATE CAB SET TTL_QTY = :TTL_QTY, TTL_MARG = :TTL_MARG WHERE UNIT_ID = :UNIT_ID AND CAB_NUM = :CAB_NUM";
      // The recomputed totals replace the zeros that add stored in the header.
      stmt.prepare(SQL);
      stmt.setBigDecimal("UNIT_ID", UNIT_ID);
      stmt.setString("CAB_NUM", CAB_NUM);
      stmt.setBigDecimal("TTL_QTY", TTL_QTY);
      stmt.setBigDecimal("TTL_MARG", TTL_MARG);
      stmt.executeUpdate();

      // 通告
      SysMessageHome sysMessageHome = WaiterFactory
          .getWaiter(SysMessageHome.class);
      // The posted message uses the same broadcast layout as confirm and check.
      sysMessageHome.broadcast("STOCK_COST_ADJUSTMENT_BILL_POSTED", UNIT_ID,
          UNIT_ID, new Object[] { CAB_NUM }, "UNIT_ID=" + UNIT_ID + ";"
              + "CAB_NUM=" + CAB_NUM);

      // 审计
      Object[] bindVars = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          CAB_NUM };
      SysAuditHome SysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      SysAuditHome.audit(null, "STOCK_COST_ADJUSTMENT_BILL_POST", bindVars);

      stmt.close();

      // As in the other state changes, result is refilled from get only when a holder is passed.
      return result == null
          || WaiterFactory
              .getWaiter(StockCostAdjustmentBillHome.class).get(key, result,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts the bills of one unit that are waiting for the step named by the caption's suffix,
   * excluding suspended and cancelled bills. It returns the count and the serialized condition
   * tree as the filter. Any exception yields false without touching message.
   */
  @Override
  public boolean enquireTodo(Object key, String caption, BigDecimal[] ids,
      VariantHolder<Integer> count, VariantHolder<String> filter,
      VariantHolder<String> message) {
    try {
      // The unit is read from the second element of the key, not the first as in the other
      // methods.
      BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Composes the query condition.
      ConditionJointNode rootNode;
      ConditionLeafNode leafNode;

      ConditionTree conditionTree = new ConditionTree();
      rootNode = new ConditionJointNode("AND");
      conditionTree.setRoot(rootNode);

      // The suffix selects the progress to count: TO_CONFIRM counts PG, TO_CHECK counts CN and
      // TO_POST counts CK.
      if (caption.endsWith("TO_CONFIRM")) {
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        leafNode.setString("PG");
        conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
      } else if (caption.endsWith("TO_CHECK")) {
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        leafNode.setString("CN");
        conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
      } else if (caption.endsWith("TO_POST")) {
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        leafNode.setString("CK");
        conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
      } else {
        // Any other caption uses the ISN operator on PROGRESS with no value set.
        leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
      }

      // The cancelled and suspended conditions are AND-ed under the same root as the progress
      // condition.
      leafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      leafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      leafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      HashMap<String, ConditionTree> directiveMap = new HashMap<String, ConditionTree>();
      directiveMap.put("filter", conditionTree);

      // The tree is passed under the "filter" directive, so ProvideHelper applies it on top of the
      // unit predicate in the count query.
      ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM CAB",
          "UNIT_ID = :UNIT_ID", "", "", "", directiveMap, null); // Apply the
                                                                 // condition
                                                                 // tree.

      stmt.setBigDecimal("UNIT_ID", UNIT_ID);

      ResultSet rs = stmt.executeQuery();
      // A count query always yields a row, but zero is still used when none comes back.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      } else {
        count.value = 0;
      }
      stmt.close();

      // The same tree that produced the count is returned in marshalled form, so a later listing
      // can reuse the filter.
      filter.value = new String(conditionTree.marshal());
      return true;
    } catch (Exception e) {
      // Unlike the other methods, errors are not formatted into message; only false is returned.
      return false;
    }
  }
}
