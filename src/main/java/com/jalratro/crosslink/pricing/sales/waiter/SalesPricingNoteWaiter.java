/*
 * Serves a workflow document kept in SPN, with line rows in SPN_DTL and scope rows in SPN_SCP,
 * through the SalesPricingNoteHome calls. Reads (getStructure, get, list) fill RecordSets ordered
 * header, detail, scope, and add and modify take DeltaRecordSets in that same order. State moves
 * by guarded UPDATEs on PROGRESS, SUSPENDED and CANCELLED: add starts at PG, confirm goes PG to
 * CN, redo goes back to PG, check goes CN to CK, uncheck goes back, and execute goes CK to EX
 * while rewriting XPL rows and their XPL_H history. Writers report failures through err and mark
 * the TxUnit transaction for rollback.
 */
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPricingNoteHome;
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Keeps no per-call state in fields. Each method takes the TxUnit connection and builds its own
 * NamedStatement. The static SQL bases below have no WHERE clause, so each caller appends the key
 * or filter it needs. Workflow methods that receive a non-null ret end by calling get through
 * WaiterFactory, so the caller gets back the reloaded header, detail and scope after the change.
 */
public class SalesPricingNoteWaiter implements SalesPricingNoteHome {
  /**
   * Bundle named after this package plus Res. It supplies the messages this class raises itself:
   * scope required, invalid vendee in scope, and execution before the effective date. Generic
   * document messages come from DataModel sentences with the SPN caption instead.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(SalesPricingNoteWaiter.class.
      getPackage().getName()
      + ".Res");

  /**
   * Header row of SPN with its unit's code and name, plus the number and name of three people:
   * operator (E, F), checker (G, H) and extractor (C, D). The INNER JOIN drops an SPN row that has
   * no SYS_UNIT row. The person joins are LEFT OUTER, so an unset CHKR_ID or EXTR_ID yields nulls.
   * Each PRSNL_NUM is looked up with the document's own UNIT_ID as owner. The aliases A to H are
   * relied on by the WHERE clauses callers append and by the column map in list.
   */
  private static final String headerQuery = "" +
      "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SPN_NUM, A.DOC_DATE, A.XP_TYPE, " +
      "A.PRC_SCP, A.RSV_UNIT, A.UNIT_HIER_ID, A.HAND_ON, A.PRC_RSN, A.EFF_DATE, " +
      "A.EXPD_DATE, " +
      " A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, " +
      "A.CHK_TIME, A.EXTR_ID, C.PRSNL_NUM AS EXTR_NUM, D.FULL_NAME AS EXTR_NAME, " +
      "A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM " +
      "(((((((SPN A INNER JOIN SYS_UNIT B ON " +
      "(A.UNIT_ID = B.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EXTR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL D ON (A.EXTR_ID = D.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ";

  /**
   * Detail lines of SPN_DTL joined to PROD_CLS for product code, name, edition, QTY_DIGIT and
   * LST_PRICE. A line whose PROD_CLS_ID has no PROD_CLS row is dropped by the INNER JOIN. Callers
   * append a WHERE on A.UNIT_ID and A.SPN_NUM, which filters on SPN_DTL columns that are not in
   * the select list.
   */
  private static final String detailQuery = "" +
      "SELECT A.SPN_NUM, B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.EDITION, " +
      "B.QTY_DIGIT, B.LST_PRICE, A.LINE_NUM, A.PRC_PLCY, A.UNIT_PRICE, " +
      "A.DISC_RATE, A.TAX_RATE, A.FNL_PRICE, A.SPEC_OFR, A.REMARKS " +
      " FROM (SPN_DTL A INNER JOIN PROD_CLS B ON " +
      "(A.PROD_CLS_ID = B.PROD_CLS_ID)) ";

  /**
   * Scope rows of SPN_SCP with display numbers and names for both vender and vendee. The innermost
   * derived table carries the header's UNIT_HIER_ID, which picks the SYS_UNIT_HIER_DTL owner used
   * to look up the vender's UNIT_NUM. A vender equal to the document's own unit shows as '*'
   * instead. Vendee numbers are looked up with the vender as owner. The outermost alias A still
   * exposes UNIT_ID and SPN_NUM, which lets callers append WHERE A.UNIT_ID and A.SPN_NUM to the
   * finished string.
   */
  private static final String scopeQuery = "" +
      "SELECT A.VENDER_ID, $IIF$(A.VENDER_ID = A.UNIT_ID, '*', B.UNIT_NUM) AS VENDER_NUM, " +
      "C.UNIT_NAME AS VENDER_NAME, A.VENDEE_ID, D.UNIT_NUM AS VENDEE_NUM, " +
      "E.UNIT_NAME AS VENDEE_NAME FROM (((((SELECT A.UNIT_ID, A.SPN_NUM, A.UNIT_HIER_ID, " +
      "A.VENDER_ID, C.OWNER_ID AS VENDER_OWNER_ID, A.VENDEE_ID FROM (SELECT A.UNIT_ID, " +
      "A.SPN_NUM, A.UNIT_HIER_ID, B.VENDER_ID, B.VENDEE_ID FROM SPN A INNER JOIN " +
      "SPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) A " +
      "LEFT OUTER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND " +
      "A.VENDER_ID = C.UNIT_ID)) A LEFT OUTER JOIN SYS_UNIT_OWNER B ON " +
      "(A.VENDER_OWNER_ID = B.OWNER_ID AND A.VENDER_ID = B.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT C ON (A.VENDER_ID = C.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.VENDER_ID = D.OWNER_ID AND " +
      "A.VENDEE_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.VENDEE_ID = E.UNIT_ID))";

  /**
   * Fills the caller's record sets with column layouts and no rows, so a client can build empty
   * forms. param.value is a RecordSet array ordered header, detail, scope, and a null entry skips
   * that part. Failures are written to err and return false rather than raising an exception.
   */
  public boolean getStructure(VariantHolder<Object> param,
                              VariantHolder<String> err) throws RemoteException {
    try {

      // With no array supplied, three fresh TransientRecordSets are created and handed back
      // through param, so the caller receives all three layouts.
      if (param.value == null) {
        param.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      RecordSet header = ( (RecordSet[]) param.value)[0];
      RecordSet detail = ( (RecordSet[]) param.value)[1];
      RecordSet scope = ( (RecordSet[]) param.value)[2];

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      if (header != null) {
        StringBuffer query = new StringBuffer(headerQuery);
        // 1 = 2 is false for every row, so the statement returns its columns with an empty result
        // and loadFromResultSet takes only the structure. The same condition is used for detail
        // and scope.
        query.append(" WHERE 1 = 2");
        stmt.prepare(query.toString());
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), header);
      }

      if (detail != null) {
        StringBuffer query = new StringBuffer(detailQuery);
        query.append(" WHERE 1 = 2");
        stmt.prepare(query.toString());
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detail);
      }

      if (scope != null) {
        StringBuffer query = new StringBuffer(scopeQuery);
        query.append(" WHERE 1 = 2");
        stmt.prepare(query.toString());
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), scope);
      }

      stmt.close();
    }
    catch (Exception e) {
      // ExceptionFormat writes the exception text into err, so the false result carries the
      // failure back to the caller.
      ExceptionFormat.format(e, err);
      return false;
    }

    return true;
  }

  /**
   * Loads one document by its key, an Object array of UNIT_ID (BigDecimal) and SPN_NUM (String),
   * and returns whether the header exists. param may be null to test existence alone. Otherwise
   * its RecordSet array receives the header, detail and scope rows. The workflow methods call this
   * through WaiterFactory to return a refreshed document.
   */
  public boolean get(Object key, VariantHolder<Object> param, VariantHolder<String> err) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String spnNum = (String) ( (Object[]) key)[1];

      // A null param means no rows are wanted. A param whose value is null gets three new
      // TransientRecordSets, as in getStructure.
      if ( (param != null) && (param.value == null)) {
        param.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      // Each part is null when param is null, and then only the header query runs.
      RecordSet header = (param != null) ? ( (RecordSet[]) param.value)[0] :
          null;
      RecordSet detail = (param != null) ? ( (RecordSet[]) param.value)[1] :
          null;
      RecordSet scope = (param != null) ? ( (RecordSet[]) param.value)[2] : null;
      boolean ret = false;

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      StringBuffer query;

      query = new StringBuffer(headerQuery);
      query.append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", spnNum);

      // The header query runs in every case because the boolean result depends on it.
      ResultSet rst = stmt.executeQuery();
      if (header != null) {
        RecordSetHelper.loadFromResultSet(rst, header);
        // ret is true when at least one header row matched. Detail and scope are loaded
        // regardless, so a missing document leaves them empty.
        ret = header.recordCount() > 0;
      }
      else {
        // Existence test without loading: rst.next() is true if the key matched. The result set is
        // closed here since nothing else reads it.
        ret = rst.next();
        rst.close();
      }

      if (detail != null) {
        // The detail SQL is first passed through DocProductClassSQLExtender with the SPN formula
        // and the PROD_CLS alias B. The WHERE clause is then appended to the extended text.
        query = new StringBuffer(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("SPN"), detailQuery,
            "B"));
        query.append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", spnNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detail);
      }

      if (scope != null) {
        query = new StringBuffer(scopeQuery);
        query.append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", spnNum);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), scope);
      }

      stmt.close();

      // A missing document fills err from the MSG_DOC_DOES_NOT_EXIST sentence, with the SPN
      // caption and the requested number as its arguments, and false is returned.
      if (! ret) {
        err.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                         DataModel.getDefault().getCaption(
            "SPN"),
                                         spnNum);
      }

      return ret;
    }
    catch (Exception e) {
      // Unlike the other methods, a failure here is raised as a RemoteException carrying the
      // formatted text, instead of being reported through err and false.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists headers of the session's own unit into the RecordSet in param.value, applying the query
   * options in opt through ProvideHelper. The caller needs the SALES_PRICING_NOTE_VIEW permission.
   * When the user has a starting date, documents dated before it are excluded.
   */
  public boolean list(Object opt, VariantHolder<Object> param, VariantHolder<String> err) throws
      RemoteException {
    try {
      // Gives composeSql, together with opt, the aliased SQL expression behind each output column
      // of headerQuery; for example OPR_NAME comes from F.FULL_NAME. A column added to headerQuery
      // needs an entry here before opt can refer to it.
      HashMap fields = new HashMap();
      fields.put("UNIT_ID", "A.UNIT_ID");
      fields.put("UNIT_CODE", "B.UNIT_CODE");
      fields.put("UNIT_NAME", "B.UNIT_NAME");
      fields.put("SPN_NUM", "A.SPN_NUM");
      fields.put("DOC_DATE", "A.DOC_DATE");
      fields.put("XP_TYPE", "A.XP_TYPE");
      fields.put("PRC_SCP", "A.PRC_SCP");
      fields.put("RSV_UNIT", "A.RSV_UNIT");
      fields.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      fields.put("HAND_ON", "A.HAND_ON");
      fields.put("PRC_RSN", "A.PRC_RSN");
      fields.put("EFF_DATE", "A.EFF_DATE");
      fields.put("EXPD_DATE", "A.EXPD_DATE");
      fields.put("OPR_ID", "A.OPR_ID");
      fields.put("OPR_NUM", "E.PRSNL_NUM");
      fields.put("OPR_NAME", "F.FULL_NAME");
      fields.put("OP_TIME", "A.OP_TIME");
      fields.put("CHKR_ID", "A.CHKR_ID");
      fields.put("CHKR_NUM", "G.PRSNL_NUM");
      fields.put("CHKR_NAME", "H.FULL_NAME");
      fields.put("CHK_TIME", "A.CHK_TIME");
      fields.put("EXTR_ID", "A.EXTR_ID");
      fields.put("EXTR_NUM", "C.PRSNL_NUM");
      fields.put("EXTR_NAME", "D.FULL_NAME");
      fields.put("EXEC_TIME", "A.EXEC_TIME");
      fields.put("EFFECTIVE", "A.EFFECTIVE");
      fields.put("PROGRESS", "A.PROGRESS");
      fields.put("SUSPENDED", "A.SUSPENDED");
      fields.put("CANCELLED", "A.CANCELLED");
      fields.put("REMARKS", "A.REMARKS");

      // The record set comes from the caller, and this method only fills it.
      RecordSet list = (RecordSet) param.value;

      // The unit condition is the base, and the date restriction below is ANDed onto it.
      StringBuffer cond = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // Rows are limited to the OWNER_ID of the current session, not to any unit named by the
      // caller.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      // A failed permission check has already put its message in err. Throwing it sends control to
      // the catch, which formats it back into err and returns false.
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_VIEW",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      // getStartingDate may leave the value null, which means no lower bound on DOC_DATE.
      VariantHolder startingDate = new VariantHolder();
      if (! personalAuthorization.getStartingDate(null, startingDate, err)) {
        throw new Exception(err.value);
      }

      if (startingDate.value != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // cond starts with the unit condition, so this test is always true here and the date is
        // always joined with AND.
        if (cond.length() > 0) {
          cond.append(" AND ");
        }
        // The date is inlined as an eight-digit year, month, day string inside $STRTODATE$(...).
        // Because yyyyMMdd yields only digits, nothing inside the quotes needs escaping.
        cond.append("(A.DOC_DATE >= $STRTODATE$('").
            append(sdf.format( (Date) startingDate.value)).append("'))");
      }

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      // composeSql prepares stmt from headerQuery, the base condition, the caller's options and
      // the field map. The :UNIT_ID placeholder in the condition is still open afterwards.
      ProvideHelper.composeSql(stmt,
                               headerQuery,
                               cond.toString(),
                               "",
                               "",
                               "SPN_NUM",
                               opt, fields);

      // Binding goes to the statement prepared by composeSql, so it must follow that call.
      stmt.setBigDecimal("UNIT_ID", ownerId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), list);
      stmt.close();
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      return false;
    }
    return true;
  }

  /**
   * Inserts a new document from three DeltaRecordSets in parms (header, detail, scope), saved
   * under the session's OWNER_ID and a document number taken from the key or newly fetched. The
   * new key is returned in ret and the saved sets in delta, then the add wedge runs. Requires
   * SALES_PRICING_NOTE_ADD. Any failure formats err, marks rollback and returns false.
   */
  public boolean add(Object key, Object parms, VariantHolder<Object> ret,
                     VariantHolder<Object> delta, VariantHolder<String> err) throws
      RemoteException {
    try {
      DeltaRecordSet header = ( (DeltaRecordSet[]) parms)[0];
      DeltaRecordSet detail = ( (DeltaRecordSet[]) parms)[1];
      DeltaRecordSet scope = ( (DeltaRecordSet[]) parms)[2];

      // Exactly one header record is required, and its state must be 1, whereas modify demands 2.
      // Anything else raises IllegalArgumentException and the whole call fails.
      if (header.recordCount() != 1 || header.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // The unit comes from the session and key[0] is not read, so a note is always added for the
      // caller's own unit.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_ADD",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      // Generate or retrieve reference number
      String docNo;
      // A null key, or a null number in key[1], draws the next SPN_NUM reference number for this
      // unit from SysRefNumberHome. Otherwise the caller's number is used as given.
      if (key == null || ( (Object[]) key)[1] == null) {
        // Get a reference number
        SysRefNumberHome refNoHome = WaiterFactory.
            getWaiter(SysRefNumberHome.class);
        docNo = (String) refNoHome.fetch("SPN_NUM",
                                         ownerId, 1);
      }
      else {
        docNo = (String) ( (Object[]) key)[1];
      }

      // The new key has the same two-element layout of unit and number that get, modify and the
      // workflow methods expect.
      ret.value = new Object[] {
          ownerId, docNo};

      // Fill in current situation
      SysInformationHome sysInfo = WaiterFactory.
          getWaiter(SysInformationHome.class);
      // One time value from SysInformationHome is used for DOC_DATE, EFF_DATE and OP_TIME, so the
      // three agree.
      Date now = sysInfo.now();

      // -- Document date
      if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
        // DOC_DATE and EFF_DATE are defaulted to now only when the client left them empty. OP_TIME
        // and OPR_ID below are overwritten in every case with the current time and the session
        // USER_ID.
        header.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // -- Effective date
      if (header.getNewRecord(0).getField("EFF_DATE").isNull()) {
        header.getNewRecord(0).getField("EFF_DATE").setDate(now);
      }

      // -- Operation time
      header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // -- Operator id
      header.getNewRecord(0).getField("OPR_ID").setNumber( ( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID")));

      // init other fields
      header.getNewRecord(0).getField("EFFECTIVE").setString("F");
      // A new note starts in PROGRESS PG with EFFECTIVE, SUSPENDED and CANCELLED all F. That is
      // the state the guarded UPDATEs in modify and confirm look for.
      header.getNewRecord(0).getField("PROGRESS").setString("PG");
      header.getNewRecord(0).getField("SUSPENDED").setString("F");
      header.getNewRecord(0).getField("CANCELLED").setString("F");

      // Save document
      ResolveHelper resolveHelper = new ResolveHelper();
      // One ResolveHelper writes all three tables, and only its table field is switched between
      // saves.
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SPN";
      resolveHelper.option = 1;

      // UNIT_ID and SPN_NUM are supplied here so the saved rows carry the document key. The same
      // map stays in place for the SPN_DTL and SPN_SCP saves below.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("SPN_NUM", docNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      // Checker and execution columns are left out of the insert, so values a client sends for
      // them are not written. check and execute fill these columns later.
      resolveHelper.omitFields = new String[] {
          "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"
      };

      // The header is saved before its children, and detail and scope are saved only when they
      // carry records.
      resolveHelper.save(header);

      if (detail.recordCount() > 0) {
        resolveHelper.table = "SPN_DTL";
        resolveHelper.save(detail);
      }

      if (scope.recordCount() > 0) {
        resolveHelper.table = "SPN_SCP";
        resolveHelper.save(scope);
      }

      // Retrieve updates
      DeltaRecordSet[] result = {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      // The three sets, as saved, are copied into fresh DeltaRecordSets and returned through delta
      // in parms order.
      RecordSetHelper.saveToDeltaRecordSet(header, result[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
      RecordSetHelper.saveToDeltaRecordSet(scope, result[2]);
      delta.value = result;

      // Wedge
      WedgeManager.run(SalesPricingNoteWaiter.class.getName() + ".add",
                       ret.value);
    }
    catch (Exception e) {
      // The exception text goes to err, TxUnit.setRollback marks the transaction for rollback, and
      // false is returned.
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Saves edits to a note still in PG that is neither suspended nor cancelled, optionally
   * re-keying it first. key is the current key. A non-null ret.value is the wanted key, and if it
   * differs, the header and its SPN_DTL and SPN_SCP rows are re-keyed before the edits are saved
   * under it. The note must belong to the session's unit, and the caller needs
   * SALES_PRICING_NOTE_MODIFY.
   */
  public boolean modify(Object key, Object parms, VariantHolder<Object> ret,
                        VariantHolder<Object> delta, VariantHolder<String> err) throws
      RemoteException {
    try {
      DeltaRecordSet header = ( (DeltaRecordSet[]) parms)[0];
      DeltaRecordSet detail = ( (DeltaRecordSet[]) parms)[1];
      DeltaRecordSet scope = ( (DeltaRecordSet[]) parms)[2];

      // Exactly one header record in state 2 is accepted, whereas add takes state 1.
      if (header.recordCount() != 1 || header.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      NamedStatement stmt = null;
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      // Is the key changed
      if (ret.value == null) {
        // No new key was requested, so the document keeps its key and ret.value echoes it back.
        ret.value = key;
      }
      else {
        BigDecimal ownerId = (BigDecimal) ( (Object[]) ret.value) [0];
        String docNo = (String) ( (Object[]) ret.value) [1];

        // A change in either part counts. Example: key {7, N1} with ret.value {7, N2} differs in
        // number, so changeKey moves SPN and both child tables from N1 to N2. Units are compared
        // with compareTo, so 7 and 7.0 count as equal.
        if ( ( (BigDecimal) ( (Object[]) key)[0]).compareTo(ownerId) != 0
            || (! ( (String) ( (Object[]) key)[1]).equals(docNo))) {
          resolveHelper.table = "SPN";
          resolveHelper.childTables = new String[] {"SPN_DTL",
              "SPN_SCP"};
          resolveHelper.changeKey(key, ret.value);
          // childTables is cleared after the re-key, so the later saves through this same helper
          // run without it.
          resolveHelper.childTables = null;
        }
      }

      // From here on, the target key is used for the lock, the owner check and all saves.
      BigDecimal ownerId = (BigDecimal) ( (Object[]) ret.value) [0];
      String docNo = (String) ( (Object[]) ret.value) [1];

      // Locate the document
      if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
          ownerId)) {
        // The document must belong to the session's OWNER_ID. The comparison uses equals, so for
        // BigDecimal values the scale must match too. This check runs after any key change, which
        // then relies on the rollback marked in the catch.
        throw new IllegalArgumentException();
      }

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_MODIFY",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      StringBuffer stmtStr;
      /* This statement aims at securing the document in database until modifications
         are committed */
      stmtStr = new StringBuffer(
          "UPDATE SPN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(stmtStr.toString());
      stmt.setBigDecimal("UNIT_ID", ownerId);
      stmt.setString("SPN_NUM", docNo);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      // Besides holding the row, the WHERE clause is the state check. The count must be exactly 1,
      // so a note already confirmed, suspended, cancelled or missing makes modify fail with
      // MSG_DOC_CAN_NOT_BE_MODIFIED.
      if (stmt.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNo));
      }

      // Fill in current situation
      SysInformationHome sysInfo = WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sysInfo.now();

      // -- Effdate
      if (header.getNewRecord(0).getField("EFF_DATE").isNull()) {
        // Unlike add, only EFF_DATE is defaulted here, and DOC_DATE keeps what the client sends.
        // OPR_ID and OP_TIME are restamped with the current user and time.
        header.getNewRecord(0).getField("EFF_DATE").setDate(now);
      }

      // -- Operator
      header.getNewRecord(0).getField("OPR_ID").setNumber( ( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID")));

      // -- Operation time
      header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // Header save settings mirror add, with the key map built from the target key.
      resolveHelper.table = "SPN";
      resolveHelper.option = 1;

      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("SPN_NUM", docNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      // Workflow columns are omitted, so an edit cannot change PROGRESS, EFFECTIVE, SUSPENDED or
      // CANCELLED, nor the checker.
      resolveHelper.omitFields = new String[] {
          "CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"
      };

      resolveHelper.save(header);

      // Child sets without records are skipped, as in add.
      if (detail.recordCount() > 0) {
        resolveHelper.table = "SPN_DTL";
        resolveHelper.save(detail);
      }

      if (scope.recordCount() > 0) {
        resolveHelper.table = "SPN_SCP";
        resolveHelper.save(scope);
      }

      // Retrieve updates
      DeltaRecordSet[] result = {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      // Saved sets are handed back through delta in the same order as parms.
      RecordSetHelper.saveToDeltaRecordSet(header, result[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
      RecordSetHelper.saveToDeltaRecordSet(scope, result[2]);
      delta.value = result;
    }
    catch (Exception e) {
      // Errors, including a failed lock or permission check, are reported through err with the
      // transaction marked for rollback.
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Deletes a note with its SPN_DTL and SPN_SCP rows when it belongs to the session's unit, is in
   * PG or CN, and is neither suspended nor cancelled. Requires SALES_PRICING_NOTE_DELETE and
   * writes an audit entry with the unit code and number.
   */
  public boolean remove(Object key, VariantHolder<String> err) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) key)[0];
      String docNo = (String) ( (Object[]) key)[1];

      // Same owner rule as modify: the key's unit must equal the session OWNER_ID by equals.
      if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
          ownerId)) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_DELETE",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      StringBuffer stmtStr;
      /* This statement aims at securing the document in database until modifications
         are committed */
      stmtStr = new StringBuffer(
          "UPDATE SPN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(stmtStr.toString());
      stmt.setBigDecimal("UNIT_ID", ownerId);
      stmt.setString("SPN_NUM", docNo);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      // The no-op UPDATE both holds the row and checks state. PG or CN qualifies, so a CK or EX
      // note, a suspended or cancelled one, or a missing one gives a count other than 1 and
      // MSG_DOC_CAN_NOT_BE_DELETED.
      if (stmt.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNo));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SPN";
      // removeByKey runs with SPN_DTL and SPN_SCP listed as child tables of SPN, under the same
      // key.
      resolveHelper.childTables = new String[] {"SPN_DTL",
          "SPN_SCP"};

      resolveHelper.removeByKey(key);

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      // Audit arguments are the session OWNER_CODE and the document number, the same pair used by
      // the other audited transitions.
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_DELETE",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNo});
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  /**
   * Moves a note from PG to CN after validating it, and reshapes its scope rows. The order is:
   * permission, an optional empty-detail check, the state UPDATE, then scope pruning and
   * validation on the confirmed row, a broadcast, and a reload through get when ret is given. A
   * validation failure after the UPDATE relies on the rollback marked in the catch to keep the
   * note in PG.
   */
  public boolean confirm(Object key, VariantHolder<Object> ret, VariantHolder<String> err) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_CONFIRM",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      StringBuffer query;

      // Validate the document
      SysParameterHome sysPara = WaiterFactory.getWaiter(
          SysParameterHome.class);
      // DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is a PatternedCodeTable keyed by document type. Its
      // SPN entry, read as a boolean, turns on the requirement that at least one SPN_DTL line
      // exists.
      String subParm = sysPara.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED");
      if (BoolStr.getBoolean(new PatternedCodeTable(subParm).get(new String[] {
          "SPN"}, null))) {
        query = new StringBuffer(
            "SELECT COUNT(*) AS CNT FROM SPN_DTL WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", docNum);

        ResultSet rst = stmt.executeQuery();
        // No row and a zero count both fail. err is set before the throw, and the catch then
        // formats the exception into err again.
        if (! rst.next() || rst.getInt("CNT") == 0) {
          err.value = MessageFormat.
              format(DataModel.getDefault().getSentence(
              "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                     DataModel.getDefault().getCaption("SPN"),
                     docNum);
          throw new Exception(err.value);
        }
        rst.close();
      }

      query = new StringBuffer(
          "UPDATE SPN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");

      // Only a PG note that is neither suspended nor cancelled moves to CN. A zero count means the
      // note was in another state or is missing.
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // Scope settings are read back after the state change. PRC_SCP selects the scope shape,
      // UNIT_HIER_ID names the hierarchy, and HAND_ON is read as a BoolStr flag.
      query = new StringBuffer(
          "SELECT PRC_SCP, UNIT_HIER_ID, HAND_ON FROM SPN WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);

      ResultSet rst = stmt.executeQuery();
      // The UPDATE above matched this key, so a row is expected here.
      rst.next();
      String PrcScp = rst.getString("PRC_SCP");
      String unitHierId = rst.getString("UNIT_HIER_ID");
      boolean handOn = BoolStr.getBoolean(rst.getString("HAND_ON"));
      stmt.close();

      // With PRC_SCP 'D' and no hierarchy, the scope is reduced to a single row whose vender is
      // the note's own unit and whose vendee is Global.GLOBAL_ID. Example: rows (own, GLOBAL),
      // (own, 12) and (30, GLOBAL) become just (own, GLOBAL). If no such row existed, the DELETE
      // empties the scope and the INSERT below adds it.
      if (PrcScp.equals("D") &&
          (unitHierId == null || unitHierId.length() == 0)) {
        query = new StringBuffer(
            "DELETE FROM SPN_SCP WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND (VENDER_ID <> UNIT_ID OR VENDEE_ID <> :GLOBAL_ID)");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", docNum);
        stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
        stmt.executeUpdate();

        // A no-op UPDATE used as an existence test: a count of 0 means the required row is absent
        // and must be inserted.
        query = new StringBuffer(
            "UPDATE SPN_SCP SET VENDER_ID = VENDER_ID WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND VENDER_ID = UNIT_ID AND VENDEE_ID = :GLOBAL_ID");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", docNum);
        stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);

        if (stmt.executeUpdate() == 0) {
          query = new StringBuffer(
              "INSERT INTO SPN_SCP (UNIT_ID, SPN_NUM, VENDER_ID, VENDEE_ID) VALUES (:UNIT_ID, :SPN_NUM, :VENDER_ID, :GLOBAL_ID)");
          stmt.prepare(query.toString());
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("SPN_NUM", docNum);
          stmt.setBigDecimal("VENDER_ID", unitId);
          stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
          stmt.executeUpdate();
        }
      }
      else {
        // In every other case, the scope must already hold at least one row.
        query = new StringBuffer(
            "SELECT COUNT(*) AS CNT FROM SPN_SCP WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", docNum);
        stmt.executeQuery();
        RecordSet ds = new RecordSet();
        // The count is read into a RecordSet. An empty set or a CNT of 0 rejects the confirmation
        // with MSG_PRICING_SCOPE_IS_REQUIRED.
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ds);
        if (ds.recordCount() == 0 ||
            ds.getRecord(0).getField("CNT").getNumber().intValue() == 0) {
          throw new Exception(resourceBundle.getString(
              "MSG_PRICING_SCOPE_IS_REQUIRED"));
        }
      }

      // Remove scopes over limitation of hierarchy
      query = new StringBuffer("DELETE FROM SPN_SCP WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM " +
                               "AND UNIT_ID <> VENDER_ID AND NOT EXISTS " +
                               "(SELECT 1 FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND " +
                               "SYS_UNIT_HIER_DTL.UNIT_ID = SPN_SCP.VENDER_ID)");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      // Rows whose vender is the note's own unit are kept. Any other row is deleted unless its
      // vender is listed in SYS_UNIT_HIER_DTL under the note's UNIT_HIER_ID.
      stmt.setString("UNIT_HIER_ID", unitHierId);
      stmt.executeUpdate();

      // With HAND_ON set and a hierarchy named, a scope row is also removed when its vender or
      // vendee lies below another row's vendee. The test is C.HIERARCHY LIKE B.HIERARCHY +
      // B.UNIT_ID + '|%'. For example, if B.HIERARCHY is '10|' and B.UNIT_ID is 25, the pattern is
      // '10|25|%', which matches rows whose path runs through 25. unitHierId is inlined between
      // quotes.
      if (handOn && unitHierId != null && unitHierId.length() > 0) {
        query = new StringBuffer("DELETE FROM SPN_SCP WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM " +
                                 "AND EXISTS (SELECT 1 FROM ((SPN_SCP A INNER JOIN SYS_UNIT_HIER_DTL B " +
                                 "ON (B.UNIT_HIER_ID = '").append(unitHierId).
            append("' AND A.VENDEE_ID = B.UNIT_ID)) ").
            append("INNER JOIN SYS_UNIT_HIER_DTL C ").
            append("ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
            append('|').append("%')) ").
            append(
            "WHERE A.UNIT_ID = SPN_SCP.UNIT_ID AND A.SPN_NUM = SPN_SCP.SPN_NUM AND (SPN_SCP.VENDER_ID = C.UNIT_ID OR SPN_SCP.VENDEE_ID = C.UNIT_ID))");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", docNum);

        stmt.executeUpdate();
      }

      // Final validation looks up, for each scope row, the vender's VENDEE entry for that vendee
      // and its PSA row. The confirmation is rejected if a vendee's VENDEE.PSA_CTLR is set and is
      // not 'R', or if its PSA row has an SL_PRL_REF_ID different from itself. The message names
      // the first such vendee's UNIT_NUM. A vendee with no VENDEE row passes, since both tests
      // need non-null columns.
      query = new StringBuffer(
          "SELECT C.UNIT_NUM FROM (((SPN_SCP A LEFT OUTER JOIN VENDEE B ON (A.VENDER_ID = B.OWNER_ID AND A.VENDEE_ID = B.VENDEE_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.OWNER_ID AND A.VENDEE_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN PSA D ON (B.VENDEE_ID = D.VENDEE_ID AND B.OWNER_ID = D.VENDER_ID AND B.PSA_CTLR = D.PSA_CTLR)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM AND " +
          "(B.PSA_CTLR IS NOT NULL AND B.PSA_CTLR <> :PSA_CTLR OR " +
          "(D.SL_PRL_REF_ID IS NOT NULL AND D.VENDEE_ID <> D.SL_PRL_REF_ID))");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PSA_CTLR", "R");

      rst = stmt.executeQuery();
      if (rst.next()) {
        String unitNum = rst.getString("UNIT_NUM");
        throw new Exception(MessageFormat.format(resourceBundle.getString(
            "MSG_INVALID_VENDEE_IN_SCOPE"), unitNum));
      }

      SysMessageHome messageHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      // The broadcast is sent after every check has passed. The last argument carries the key as
      // text: unit 7 and number N1 give UNIT_ID=7;SPN_NUM=N1.
      messageHome.broadcast("SALES_PRICING_NOTE_CONFIRMED",
                            unitId,
                            Global.UNKNOWN_ID,
                            new Object[] {
                            docNum},
                            "UNIT_ID=" + unitId + ";SPN_NUM=" + docNum);

      rst.close();
      stmt.close();

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      // As in the other transitions, a failure is reported through err and the transaction is
      // marked for rollback.
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses confirm: a CN note that is neither suspended nor cancelled goes back to PG, where
   * modify accepts it again. Requires SALES_PRICING_NOTE_REDO. No audit entry or broadcast is
   * written.
   */
  public boolean redo(Object key, VariantHolder<Object> ret, VariantHolder<String> err) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_REDO",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PG");

      // A zero count means the note was not in CN, was suspended or cancelled, or does not exist.
      // Each of these gives MSG_DOC_CAN_NOT_BE_REDONE.
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a CN note to CK, stamping CHKR_ID with the session USER_ID and CHK_TIME with the system
   * time. It then runs the check wedge, broadcasts SALES_PRICING_NOTE_CHECKED and writes an audit
   * entry. execute accepts only CK notes, so this step must come before it.
   */
  public boolean check(Object key, VariantHolder<Object> ret,
                       VariantHolder<String> err) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_CHECK",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      // Get current time
      SysInformationHome sysInfo = WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sysInfo.now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, " +
          "CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CK");
      stmt.setBigDecimal("CHKR_ID", (BigDecimal)
                         WaiterFactory.getSession().getContext().getTopic(
          "USER_ID"));
      // The time comes from SysInformationHome and is turned into a Timestamp for the bind.
      stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

      // A zero count means the note was not in CN, was suspended or cancelled, or is missing.
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // The wedge runs after the state change and before the broadcast. An exception thrown from
      // it lands in the catch and marks rollback.
      WedgeManager.run(SalesPricingNoteWaiter.class.getName() + ".check",
                       key);

      SysMessageHome messageHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      messageHome.broadcast("SALES_PRICING_NOTE_CHECKED",
                            unitId,
                            Global.UNKNOWN_ID,
                            new Object[] {
                            docNum},
                            "UNIT_ID=" + unitId + ";SPN_NUM=" + docNum);

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_CHECK",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNum});

      stmt.close();

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);

    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: a CK note returns to CN and loses its CHKR_ID and CHK_TIME, so a later check
   * stamps them afresh. Requires SALES_PRICING_NOTE_UNCHECK and writes an audit entry.
   */
  public boolean uncheck(Object key, VariantHolder<Object> ret, VariantHolder<String> err) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_UNCHECK",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");

      // A zero count means the note was not in CK, was suspended or cancelled, or is missing.
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_UNCHECK",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNum});

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T on any note not in EX that is neither suspended nor cancelled. While it is
   * suspended, every UPDATE here that requires SUSPENDED F matches nothing, so only resume moves
   * it.
   */
  public boolean suspend(Object key, VariantHolder<Object> ret, VariantHolder<String> err) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_SUSPEND",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      // PROGRESS <> 'EX' accepts every progress value except EX, so an executed note cannot be
      // suspended.
      stmt.setString("PROGRESS", "EX");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_SUSPEND",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNum});

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED on a suspended, uncancelled note. PROGRESS is not tested, so the note returns
   * to whatever step it was in. Requires SALES_PRICING_NOTE_RESUME and writes an audit entry.
   */
  public boolean resume(Object key, VariantHolder<Object> ret, VariantHolder<String> err) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_RESUME",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("SUSPENDED", "T");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "F");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_RESUME",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNum});

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to T on a note in PG, CN or CK that is not suspended. An EX note or a suspended
   * one cannot be cancelled. Every guarded UPDATE here requires CANCELLED F, so no transition in
   * this class applies to the note afterwards.
   */
  public boolean abolish(Object key, VariantHolder<Object> ret,
                         VariantHolder<String> err) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_ABOLISH",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The three progress values are bound as separate parameters of the IN list.
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_CANCELLED", "T");

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_ABOLISH",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNum});

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Applies a CK note to the price tables. The note is first moved to EX with EFFECTIVE T, EXTR_ID
   * and EXEC_TIME. After the beforeExecute wedge and an effective-date check, current XPL rows for
   * the scope venders and detail products are archived to XPL_H and replaced. The prices are then
   * optionally handed down the unit hierarchy, and planned-cost tasks are queued. The XPL_H
   * inserts copy the EXEC_TIME written first, so the UPDATE must stay ahead of them.
   */
  public boolean execute(Object key, VariantHolder<Object> ret,
                         VariantHolder<String> err) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String docNum = (String) ( (Object[]) key)[1];

      SysUserPaHome personalAuthorization = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (! personalAuthorization.validate(null,
                                           "SALES_PRICING_NOTE_EXECUTE",
                                           Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      // Get current time
      SysInformationHome sysInfo = WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sysInfo.now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer query = new StringBuffer(
          "UPDATE SPN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, " +
          "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "EX");
      stmt.setString("NEW_EFFECTIVE", "T");
      stmt.setBigDecimal("EXTR_ID", (BigDecimal)
                         WaiterFactory.getSession().getContext().getTopic(
          "USER_ID"));
      stmt.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));

      // A zero count means the note was not in CK, or was suspended, cancelled or missing.
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
                                                 DataModel.getDefault().
            getCaption("SPN"),
                                                 docNum));
      }

      // The beforeExecute wedge sees the note already in EX, with the price tables not yet
      // touched.
      WedgeManager.run(
          "com.jalratro.crosslink.pricing.sales.waiter.SalesPricingNoteWaiter"
          + ".beforeExecute", key);

      // Quotes doubled for use inside SQL string literals
      String docNumLiteral = docNum.replace("'", "''");

      // Get parameters
      query = new StringBuffer(
          "SELECT XP_TYPE, PRC_SCP, RSV_UNIT, UNIT_HIER_ID, HAND_ON, EFF_DATE FROM SPN WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM");
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);

      // Settings come from the row just updated. XP_TYPE selects which XPL rows are replaced.
      // RSV_UNIT decides whether a 'D' scope replaces rows per vender or per vender and vendee
      // pair.
      ResultSet additionRst = stmt.executeQuery();
      additionRst.next();
      String XpType = additionRst.getString("XP_TYPE");
      String PrcScp = additionRst.getString("PRC_SCP");
      Boolean RsvUnit = BoolStr.getBoolean(additionRst.getString("RSV_UNIT"));
      String unitHierId = additionRst.getString("UNIT_HIER_ID");
      // HAND_ON counts only when a hierarchy is named. With no UNIT_HIER_ID it is forced to false,
      // whatever the column holds.
      Boolean handOn = (unitHierId == null || unitHierId.length() == 0) ? false :
          BoolStr.getBoolean(additionRst.getString("HAND_ON"));
      Date effDate = additionRst.getDate("EFF_DATE");
      additionRst.close();

      // sysInfo.date() is compared with EFF_DATE, and a note whose EFF_DATE is later cannot run.
      // Because the state UPDATE has already happened, the rollback marked in the catch is what
      // keeps the note in CK.
      Date currentDate = sysInfo.date();
      if (effDate != null && effDate.compareTo(currentDate) > 0) {
        throw new Exception(resourceBundle.getString(
            "MSG_DOC_CAN_NOTE_BE_EXECUTED_BEFORE_EFF_DATE"));
      }

      // Archive last price lists
      if (PrcScp.equals("D") && ! RsvUnit.booleanValue()) {
        // Runs when PRC_SCP is 'D' and RSV_UNIT is false. Current XPL rows with PRC_CTLR 'R' for a
        // scope vender, the note's XP_TYPE and a detail product, other than the GLOBAL_ID vendee
        // row, are copied to XPL_H. Each copy gets PRC_OPR 'D' and this note's UNIT_ID, number and
        // EXEC_TIME, before the DELETE below removes the originals.
        query = new StringBuffer(
            "INSERT INTO XPL_H (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, UNIT_ID, XPN_NUM, PRC_OPR, EXEC_TIME, PRC_PLCY, UNIT_PRICE, DISC_RATE, TAX_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) SELECT B.VENDER_ID, B.VENDEE_ID, B.PRC_CTLR, B.XP_TYPE, B.PROD_CLS_ID, A.UNIT_ID, A.SPN_NUM, 'D' AS PRC_OPR, A.EXEC_TIME, B.PRC_PLCY, B.UNIT_PRICE, B.DISC_RATE, B.TAX_RATE, B.FNL_PRICE, B.SPEC_OFR, B.EXPD_DATE FROM ((SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, B.VENDER_ID, C.PROD_CLS_ID, A.EXEC_TIME FROM ((SPN A INNER JOIN SPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) INNER JOIN SPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM))) A INNER JOIN XPL B ON (A.VENDER_ID = B.VENDER_ID AND A.XP_TYPE = B.XP_TYPE AND A.PROD_CLS_ID = B.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM AND B.VENDEE_ID <> :GLOBAL_ID AND B.PRC_CTLR = :PRC_CTLR");
        stmt.prepare(query.toString());
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SPN_NUM", docNum);
        stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
        stmt.setString("PRC_CTLR", "R");
        stmt.executeUpdate();
      }

      // Removes the XPL rows being replaced: PRC_CTLR 'R', the note's XP_TYPE, a scope vender and
      // a detail product. In the 'D' case without RSV_UNIT the vendee is not compared, so all of a
      // vender's rows for those products go. Otherwise only rows whose vendee matches a scope row
      // are removed. XpType and the unit id are inlined, and the number is inlined as
      // docNumLiteral.
      query = new StringBuffer(
          "DELETE FROM XPL WHERE PRC_CTLR = 'R' AND XP_TYPE = '").append(XpType).
          append("' AND EXISTS (").
          append("SELECT 1 FROM SPN_SCP INNER JOIN SPN_DTL ").
          append(
          "ON (SPN_SCP.UNIT_ID = SPN_DTL.UNIT_ID AND SPN_SCP.SPN_NUM = SPN_DTL.SPN_NUM) ").
          append("WHERE SPN_SCP.UNIT_ID = ").append(unitId).append(
          " AND SPN_SCP.SPN_NUM = '").append(docNumLiteral).append("' AND ").append(
          "SPN_SCP.VENDER_ID = XPL.VENDER_ID").
          append( (PrcScp.equals("D") && ! RsvUnit.booleanValue()) ? "" :
                 " AND SPN_SCP.VENDEE_ID = XPL.VENDEE_ID").
          append(" AND SPN_DTL.PROD_CLS_ID = XPL.PROD_CLS_ID)");
      stmt.prepare(query.toString());
      stmt.executeUpdate();

      // Update price list
      query = new StringBuffer(
          "INSERT INTO XPL (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, PRC_PLCY, UNIT_PRICE, DISC_RATE, TAX_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) SELECT B.VENDER_ID, B.VENDEE_ID, 'R', A.XP_TYPE, C.PROD_CLS_ID, C.PRC_PLCY, C.UNIT_PRICE, C.DISC_RATE, C.TAX_RATE, C.FNL_PRICE, C.SPEC_OFR, A.EXPD_DATE FROM ((SPN A INNER JOIN SPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) INNER JOIN SPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
      // Writes one new XPL row per scope row and detail line, with PRC_CTLR 'R', the note's
      // XP_TYPE and EXPD_DATE, and the line's prices. For example, two scope rows and three lines
      // give six rows.
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);

      stmt.executeUpdate();

      // Archive last price lists
      query = new StringBuffer(
          "INSERT INTO XPL_H (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, UNIT_ID, XPN_NUM, PRC_OPR, EXEC_TIME, PRC_PLCY, UNIT_PRICE, DISC_RATE, TAX_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) SELECT B.VENDER_ID, B.VENDEE_ID, 'R' AS PRC_CTLR, A.XP_TYPE, C.PROD_CLS_ID, A.UNIT_ID, A.SPN_NUM, 'M' AS PRC_OPR, A.EXEC_TIME, C.PRC_PLCY, C.UNIT_PRICE, C.DISC_RATE, C.TAX_RATE, C.FNL_PRICE, C.SPEC_OFR, A.EXPD_DATE FROM ((SPN A INNER JOIN SPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) INNER JOIN SPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
      // The new rows are mirrored into XPL_H with PRC_OPR 'M', this note's key and its EXEC_TIME.
      // The 'D' archive above covers replaced rows only in the 'D' case without RSV_UNIT.
      stmt.prepare(query.toString());
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("SPN_NUM", docNum);

      stmt.executeUpdate();

      // Hand on progression to down customers
      if (handOn && unitHierId != null && unitHierId.length() > 0) {
        // Archive before handing on
        query = new StringBuffer(
            "INSERT INTO XPL_H (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, UNIT_ID, XPN_NUM, PRC_OPR, EXEC_TIME, PRC_PLCY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, SPEC_OFR, EXPD_DATE) " +
            "SELECT B.VENDER_ID, B.VENDEE_ID, B.PRC_CTLR, B.XP_TYPE, B.PROD_CLS_ID, A.UNIT_ID, A.SPN_NUM, 'D' AS PRC_OPR, A.EXEC_TIME, B.PRC_PLCY, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.SPEC_OFR, B.EXPD_DATE " +
            "FROM (SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, A.EXEC_TIME, D.VENDEE_ID, D.PSA_CTLR, D.VDE_STATUS, A.PROD_CLS_ID " +
            "FROM ((((SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, A.EXEC_TIME, A.UNIT_HIER_ID, ").
            append( (PrcScp.equals("D") ? "B.VENDER_ID AS VENDEE_ID, " :
                    "B.VENDEE_ID, ")).
            append("C.PROD_CLS_ID ").append("FROM ((SPN A INNER JOIN SPN_SCP B ").
            append("ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) ").
            append("INNER JOIN SPN_DTL C ").
            append("ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM)) ").
            append("WHERE A.UNIT_ID = ").append(unitId).append(
            " AND A.SPN_NUM = '").append(docNumLiteral).append("') A ").
            append("INNER JOIN SYS_UNIT_HIER_DTL B ").
            append(
            "ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.VENDEE_ID = B.UNIT_ID)) ").
            append("INNER JOIN SYS_UNIT_HIER_DTL C ").append(
            "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND (").
            append( ( (PrcScp.equals("D")) ? "" :
                     "B.UNIT_ID = C.UNIT_ID OR ")).
            append("C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
            append('|').append(
            "%'))) ").
            append("INNER JOIN VENDEE D ").append(
            "ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.VENDEE_ID)) ").
            append(") A ").append("INNER JOIN XPL B ").append(
            "ON (A.VENDEE_ID = B.VENDER_ID AND A.PSA_CTLR = B.PRC_CTLR AND ").
            append(
            "A.XP_TYPE = B.XP_TYPE AND A.PROD_CLS_ID = B.PROD_CLS_ID) ").append(
            "WHERE A.VDE_STATUS = :VDE_STATUS AND A.PSA_CTLR = :PSA_CTLR AND ").
            append("B.VENDEE_ID <> :GLOBAL_ID");
        // The hand-on set starts from each scope row times each detail line. Its start unit is the
        // scope vender when PRC_SCP is 'D', and the scope vendee otherwise. Hierarchy rows C below
        // that unit, plus the unit itself when PRC_SCP is not 'D', are joined to VENDEE entries
        // with VDE_STATUS 'A' and PSA_CTLR 'R'. Each VENDEE.VENDEE_ID becomes a vender whose XPL
        // rows, other than the GLOBAL_ID vendee, are archived as 'D'.
        stmt.prepare(query.toString());
        stmt.setString("VDE_STATUS", "A");
        stmt.setString("PSA_CTLR", "R");
        stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
        stmt.executeUpdate();

        // Deletes the XPL rows of those venders for the note's XP_TYPE and products whose PRC_CTLR
        // equals the VENDEE entry's PSA_CTLR, across all vendees including GLOBAL_ID. The derived
        // set is rebuilt here with the same joins as the archive above, so the two must be changed
        // together.
        query = new StringBuffer("DELETE FROM XPL WHERE EXISTS (SELECT 1 FROM " +
                                 "(SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, D.VENDEE_ID, D.PSA_CTLR, D.VDE_STATUS, " +
                                 "A.PROD_CLS_ID FROM ((((SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, A.UNIT_HIER_ID, ").
            append( (PrcScp.equals("D") ? "B.VENDER_ID AS VENDEE_ID, " :
                    "B.VENDEE_ID, ")).append("C.PROD_CLS_ID ").
            append("FROM ((SPN A INNER JOIN SPN_SCP B ").append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) ").
            append("INNER JOIN SPN_DTL C ").append(
            "ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM)) ").
            append("WHERE A.UNIT_ID = ").append(unitId).append(
            " AND A.SPN_NUM = '").append(docNumLiteral).append("') A ").append(
            "INNER JOIN SYS_UNIT_HIER_DTL B ").append(
            "ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.VENDEE_ID = B.UNIT_ID)) ").
            append("INNER JOIN SYS_UNIT_HIER_DTL C ").append(
            "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND (").
            append( ( (PrcScp.equals("D")) ? "" :
                     "B.UNIT_ID = C.UNIT_ID OR ")).
            append("C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
            append(
            '|').append("%'))) ").
            append("INNER JOIN VENDEE D ").append(
            "ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.VENDEE_ID)) ").append(
            ") A ").append("WHERE A.VENDEE_ID = XPL.VENDER_ID AND ").append(
            "A.PSA_CTLR = XPL.PRC_CTLR AND A.XP_TYPE = XPL.XP_TYPE AND ").
            append("A.PROD_CLS_ID = XPL.PROD_CLS_ID AND ").append(
            "A.VDE_STATUS = '").append("A").
            append("' AND A.PSA_CTLR = '").append("R").append("'").
            append(")");
        stmt.prepare(query.toString());
        stmt.executeUpdate();

        // Hand on and update price list
        query = new StringBuffer(
            "INSERT INTO XPL (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, PRC_PLCY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, SPEC_OFR, EXPD_DATE) " +
            "SELECT A.VENDEE_ID AS VENDER_ID, ").append(Global.GLOBAL_ID).
            append(" AS VENDEE_ID, ").
            append("A.PSA_CTLR AS PRC_TRLR, A.XP_TYPE, ").
            append("A.PROD_CLS_ID, A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR, A.EXPD_DATE ").
            append("FROM (").
            append(
            "SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, D.VENDEE_ID, D.PSA_CTLR, D.VDE_STATUS, ").
            append(
            "A.PROD_CLS_ID, A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR, A.EXPD_DATE ").
            append("FROM (((").append("(").append(
            "SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, A.UNIT_HIER_ID, ").
            append( (PrcScp.equals("D") ? "B.VENDER_ID AS VENDEE_ID, " :
                    "B.VENDEE_ID, ")).
            append(
            "C.PROD_CLS_ID, C.PRC_PLCY, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.SPEC_OFR, A.EXPD_DATE ").
            append("FROM ((SPN A INNER JOIN SPN_SCP B ").append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) ").append(
            "INNER JOIN SPN_DTL C ").append(
            "ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM))").
            append("WHERE A.UNIT_ID = ").append(unitId).append(
            " AND A.SPN_NUM = '").append(docNumLiteral).append("') A ").append(
            "INNER JOIN SYS_UNIT_HIER_DTL B ").append(
            "ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.VENDEE_ID = B.UNIT_ID)) ").
            append("INNER JOIN SYS_UNIT_HIER_DTL C ").append(
            "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND (").
            append( ( (PrcScp.equals("D")) ? "" :
                     "B.UNIT_ID = C.UNIT_ID OR ")).
            append("C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
            append(
            '|').append("%'))) ").
            append("INNER JOIN VENDEE D ").append(
            "ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.VENDEE_ID))").
            append(") A ").append(
            "WHERE A.VDE_STATUS = :VDE_STATUS AND A.PSA_CTLR = :PSA_CTLR");
        // Each reached vender gets one XPL row per detail line, with vendee Global.GLOBAL_ID
        // inlined as a number, PRC_CTLR taken from the VENDEE entry, and the note's prices and
        // EXPD_DATE.
        stmt.prepare(query.toString());
        stmt.setString("VDE_STATUS", "A");
        stmt.setString("PSA_CTLR", "R");

        stmt.executeUpdate();

        // Builds history 'M' rows for the handed-on prices from the same derived set. The final
        // LEFT OUTER JOIN with B.VENDER_ID IS NULL leaves out any reached unit that is itself a
        // vender in this note's scope.
        query = new StringBuffer(
            "INSERT INTO XPL_H (VENDER_ID, VENDEE_ID, PRC_CTLR, XP_TYPE, PROD_CLS_ID, UNIT_ID, XPN_NUM, PRC_OPR, EXEC_TIME, PRC_PLCY, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, SPEC_OFR, EXPD_DATE) " +
            "SELECT A.VENDER_ID, A.VENDEE_ID, A.PRC_TRLR, A.XP_TYPE, A.PROD_CLS_ID, A.UNIT_ID, A.SPN_NUM, A.PRC_OPR, A.EXEC_TIME, A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR, A.EXPD_DATE " +
            "FROM (SELECT A.VENDEE_ID AS VENDER_ID, ").append(Global.GLOBAL_ID).
            append(" AS VENDEE_ID, ").
            append("A.PSA_CTLR AS PRC_TRLR, A.XP_TYPE, A.PROD_CLS_ID, A.UNIT_ID, A.SPN_NUM, '").append("M").append("' AS PRC_OPR, A.EXEC_TIME, ").
            append("A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR, A.EXPD_DATE ").
            append("FROM (").
            append(
            "SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, A.EXEC_TIME, D.VENDEE_ID, D.PSA_CTLR, D.VDE_STATUS, ").
            append(
            "A.PROD_CLS_ID, A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR, A.EXPD_DATE ").
            append("FROM (((").append("(").append(
            "SELECT A.UNIT_ID, A.SPN_NUM, A.XP_TYPE, A.EXEC_TIME, A.UNIT_HIER_ID, ").
            append( (PrcScp.equals("D") ? "B.VENDER_ID AS VENDEE_ID, " :
                    "B.VENDEE_ID, ")).
            append(
            "C.PROD_CLS_ID, C.PRC_PLCY, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.SPEC_OFR, A.EXPD_DATE ").
            append("FROM ((SPN A INNER JOIN SPN_SCP B ").append(
            "ON (A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM)) ").append(
            "INNER JOIN SPN_DTL C ").append(
            "ON (A.UNIT_ID = C.UNIT_ID AND A.SPN_NUM = C.SPN_NUM))").
            append("WHERE A.UNIT_ID = ").append(unitId).append(
            " AND A.SPN_NUM = '").append(docNumLiteral).append("') A ").append(
            "INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.VENDEE_ID = B.UNIT_ID)) ").
            append("INNER JOIN SYS_UNIT_HIER_DTL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND (").
            append( ( (PrcScp.equals("D")) ? "" :
                     "B.UNIT_ID = C.UNIT_ID OR ")).
            append("C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
            append(
            '|').append("%'))) ").
            append(
            "INNER JOIN VENDEE D ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.VENDEE_ID))) A ").
            append(
            "WHERE A.VDE_STATUS = :VDE_STATUS AND A.PSA_CTLR = :PSA_CTLR) A ").
            append(
            "LEFT OUTER JOIN SPN_SCP B ON(A.UNIT_ID = B.UNIT_ID AND A.SPN_NUM = B.SPN_NUM AND A.VENDER_ID = B.VENDER_ID) ").
            append("WHERE B.VENDER_ID IS NULL");
        stmt.prepare(query.toString());
        stmt.setString("VDE_STATUS", "A");
        stmt.setString("PSA_CTLR", "R");
        stmt.executeUpdate();
      }

      // Update planned cost for reversely affected vendees.

      StringBuffer subQuery = PrcScp.equals("D") ?
          new StringBuffer(
          "SELECT B.UNIT_ID AS VENDEE_ID, A.VENDER_ID FROM SPN_SCP A INNER JOIN SYS_UNIT_CLSF B ON (A.VENDER_ID = B.OWNER_ID AND B.UNIT_TYPE = 'VE') WHERE A.UNIT_ID = ").
          append(unitId).append(" AND A.SPN_NUM = '").append(docNumLiteral).append("'") :
          new StringBuffer(
          "SELECT A.VENDEE_ID, A.VENDER_ID FROM SPN_SCP A WHERE A.UNIT_ID = ").append(
          unitId).
          append(" AND A.SPN_NUM = '").append(docNumLiteral).append("'").
          append("UNION ALL ").append(
          "SELECT B.VENDEE_ID, B.VENDER_ID FROM SPN_SCP A INNER JOIN PSA B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.SL_PRL_REF_ID AND B.PSA_CTLR = 'R') WHERE A.UNIT_ID = ").
          append(unitId).
          append(" AND A.SPN_NUM = '").append(docNumLiteral).append("'");

      // subQuery lists the vendee and vender pairs considered for planned cost. With 'D', these
      // are every unit of type VE owned by a scope vender. Otherwise they are each scope pair,
      // plus PSA vendees of a scope vender whose SL_PRL_REF_ID is a scope vendee with PSA_CTLR
      // 'R'. When hand-on is active, VE units below the hierarchy start points are added by UNION
      // ALL.
      if (handOn && unitHierId != null && unitHierId.length() > 0) {
        subQuery.append("UNION ALL ");
        if (PrcScp.equals("D")) {
          // In the 'D' branch, the start points are the VE units owned by each scope vender, and
          // the pairs are their VE descendants in the named hierarchy, each with its hierarchy
          // OWNER_ID as vender.
          subQuery.
              append(
              "SELECT C.UNIT_ID AS VENDEE_ID, C.OWNER_ID AS VENDER_ID FROM (((SPN_SCP A INNER JOIN SYS_UNIT_CLSF Z ON (A.VENDER_ID = Z.OWNER_ID AND Z.UNIT_TYPE = 'VE')) INNER JOIN SYS_UNIT_HIER_DTL B ON (B.UNIT_HIER_ID = '").
              append(unitHierId).append("' AND Z.UNIT_ID = B.UNIT_ID)) ").
              append("INNER JOIN SYS_UNIT_HIER_DTL C ").
              append(
              "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
              append('|').append("%')) ").
              append("INNER JOIN SYS_UNIT_CLSF D ").
              append(
              "ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.UNIT_ID AND D.UNIT_TYPE = '").
              append("VE").append("') ").
              append("WHERE A.UNIT_ID = ").append(unitId).append(
              " AND A.SPN_NUM = '").
              append(docNumLiteral).append("'");
        }
        else {
          // In the other branch, the start points are the scope vendees themselves, and the pairs
          // are the VE units below them, each with its hierarchy OWNER_ID as vender.
          subQuery.
              append(
              "SELECT C.UNIT_ID AS VENDEE_ID, C.OWNER_ID AS VENDER_ID FROM ((SPN_SCP A INNER JOIN SYS_UNIT_HIER_DTL B ON (B.UNIT_HIER_ID = '").
              append(unitHierId).append("' AND A.VENDEE_ID = B.UNIT_ID)) ").
              append("INNER JOIN SYS_UNIT_HIER_DTL C ").
              append(
              "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '").
              append('|').append("%')) ").
              append("INNER JOIN SYS_UNIT_CLSF D ").
              append(
              "ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.UNIT_ID AND D.UNIT_TYPE = '").
              append("VE").append("') ").
              append("WHERE A.UNIT_ID = ").append(unitId).append(
              " AND A.SPN_NUM = '").
              append(docNumLiteral).append("'");
        }
      }

      // A pair is kept only when the vendee has a VENDER entry for that vender with PSA_CTLR 'R'
      // and VDR_STATUS 'A', and an AB_PF row whose COST_MODE equals the literal in this query.
      query = new StringBuffer(
          "SELECT A.VENDEE_ID, A.VENDER_ID FROM (("
          ).append(subQuery).append(
          ") A ").append("INNER JOIN VENDER B ON (A.VENDEE_ID = B.OWNER_ID AND A.VENDER_ID = B.VENDER_ID)) ").append(
          "INNER JOIN AB_PF C ON (A.VENDEE_ID = C.UNIT_ID) ").append(
          "WHERE B.PSA_CTLR = '").append("R").append("' AND B.VDR_STATUS = '").append("A").append("' AND C.COST_MODE = '").append("FIX").append("'");
      stmt.prepare(query.toString());
      RecordSet planningVendees = new RecordSet();
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), planningVendees);

      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      HashMap arguments = new HashMap();

      // One PC_SYN_TASK insert is prepared with the document fields bound once, so only
      // COST_UNIT_ID changes per row.
      query = new StringBuffer("INSERT INTO PC_SYN_TASK (DOC_TYPE, UNIT_ID, DOC_NUM, COST_UNIT_ID, SUSPENDED) VALUES (:DOC_TYPE, :UNIT_ID, :DOC_NUM, :COST_UNIT_ID, :SUSPENDED)");
      stmt.prepare(query.toString());
      stmt.setString("DOC_TYPE", "SPN");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("DOC_NUM", docNum);
      stmt.setString("SUSPENDED", "F");

      // For each kept vendee, a task row is inserted when
      // SYNCHRONIZE_PLANNED_COST_BY_PURCHASE_PRICE reads true. The parameter is fetched on each
      // pass, and when it reads false no tasks are written.
      for (int rowIdx = 0; rowIdx < planningVendees.recordCount(); ++rowIdx) {
        BigDecimal costUnitId = planningVendees.getRecord(rowIdx).getField(
            "VENDEE_ID").getNumber();
        arguments.put("OWNER_ID", costUnitId);

        if (BoolStr.getBoolean(sysParameterHome.getValueByEnv(
            "SYNCHRONIZE_PLANNED_COST_BY_PURCHASE_PRICE", null))) {
          stmt.setBigDecimal("COST_UNIT_ID", costUnitId);
          stmt.executeUpdate();
        }
      }

      SysMessageHome messageHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      // The broadcast and the audit entry follow the price changes, so both run only after every
      // table write above has succeeded.
      messageHome.broadcast("SALES_PRICING_NOTE_EXECUTED",
                            unitId,
                            Global.UNKNOWN_ID,
                            new Object[] {
                            docNum},
                            "UNIT_ID=" + unitId + ";SPN_NUM=" + docNum);

      // Log the incident
      SysAuditHome auditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      auditHome.audit(null,
                      "SALES_PRICING_NOTE_EXECUTE",
                      new Object[] {
                      WaiterFactory.getSession().getContext().getTopic(
          "OWNER_CODE"),
                      docNum});

      stmt.close();

      // Unlike beforeExecute, this wedge runs last and sees the price tables already rewritten.
      WedgeManager.run(SalesPricingNoteWaiter.class.getName() + ".execute",
                       key);

      // Get document header
      return ret == null ? true :
          WaiterFactory.getWaiter(
          SalesPricingNoteHome.class).get(key,
                                           ret, err);
    }
    catch (Exception e) {
      // A failure at any step is reported through err and the transaction is marked for rollback,
      // including after the EX update.
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts this unit's notes waiting for the to-do named by type, returning the count in cnt and
   * the condition tree in filter.value as marshalled text. The suffix of type picks the PROGRESS
   * value: TO_CONFIRM gives PG, TO_CHECK gives CN, TO_EXECUTE gives CK. Any other type uses an ISN
   * leaf with no value. Only uncancelled, unsuspended notes dated within the trace window count.
   * Any exception gives false with err untouched.
   */
  public boolean enquireTodo(Object key,
                             String type,
                             BigDecimal[] ids,
                             VariantHolder<Integer> cnt,
                             VariantHolder<String> filter,
                             VariantHolder<String> err) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ResultSet rst;
      ConditionLeafNode cln;
      ConditionJointNode jn;
      ConditionTree ct = new ConditionTree();

      // All conditions are joined under an AND root.
      jn = new ConditionJointNode("AND");
      ct.setRoot(jn);
      // The suffix is tested with endsWith, so any type ending in TO_CHECK selects PROGRESS CN,
      // whatever precedes it.
      if (type.endsWith("TO_CONFIRM")) {
        cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
                                    "=");
        cln.setString("PG");
        ct.addChildLast(ct.getRoot(), cln);
      }
      else if (type.endsWith("TO_CHECK")) {
        cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
                                    "=");
        cln.setString("CN");
        ct.addChildLast(ct.getRoot(), cln);
      }
      else if (type.endsWith("TO_EXECUTE")) {
        cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
                                    "=");
        cln.setString("CK");
        ct.addChildLast(ct.getRoot(), cln);
      }
      else {
        // The fallback leaf uses the ISN operator and is given no value.
        cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
                                    "ISN");
        ct.addChildLast(ct.getRoot(), cln);
      }

      // A cancelled doc is not a to-do.
      cln = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING,
                                  "=");
      cln.setString("F");
      ct.addChildLast(ct.getRoot(), cln);

      // A suspended doc is not a to-do.
      cln = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING,
                                  "=");
      cln.setString("F");
      ct.addChildLast(ct.getRoot(), cln);

      // Only documents of the last TODO_TRACE_DAYS days (3 by default)
      // count as to-do's.
      SysParameterHome sysParaHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      String subParm;
      Integer subParmTraceDays;
      try {
        subParm = sysParaHome.getValue("TODO_TRACE_DAYS");
        PatternedCodeTable table = new PatternedCodeTable(subParm);
        subParmTraceDays = new Integer(table.get(new String[] {"SPN"},
                                                 null));
      }
      catch (Exception ex) {
        subParmTraceDays = new Integer(3);
      }

      // Then we fill out a date enquiring condition.
      SysInformationHome sysInfo = WaiterFactory.
          getWaiter(SysInformationHome.class);
      java.util.Date now = sysInfo.now();
      Calendar cal = Calendar.getInstance();
      cal.setTime(now);
      // Example: with 3 trace days, the cutoff is the current time minus three calendar days, and
      // DOC_DATE must be strictly later than that instant.
      cal.add(Calendar.DAY_OF_MONTH, - subParmTraceDays.intValue());
      java.util.Date startDate = cal.getTime();

      cln = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE,
                                  ">");
      cln.setDate(startDate);
      ct.addChildLast(ct.getRoot(), cln);

      HashMap options = new HashMap();
      options.put("filter", ct);
      // composeSql builds the count on SPN from the unit condition and the filter tree in options.
      // No field map is given, so the leaf names PROGRESS, CANCELLED, SUSPENDED and DOC_DATE are
      // used as SPN column names as they stand.
      ProvideHelper.composeSql(stmt,
        "SELECT COUNT(*) AS CNT FROM SPN",
        "UNIT_ID = :UNIT_ID",
        "",
        "",
        "",
        options,
        null);
      stmt.setBigDecimal("UNIT_ID", unitId);
      rst = stmt.executeQuery();
      if (rst.next()) {
        // An empty result sets cnt to 0 rather than leaving it unset.
        cnt.value = new Integer(rst.getInt("CNT"));
      }
      else {
        cnt.value = new Integer(0);
      }
      stmt.close();
      // The same tree is marshalled into filter, so a caller can reuse the conditions behind the
      // count.
      filter.value = new String(ct.marshal());
      return true;
    }
    catch (Exception ex) {
    }
    // Reached only after an exception, which is discarded without touching err, cnt or filter.
    return false;
  }
}
