/*
 * Serves a ROQ document to remote callers: a ROQ header row with ROQ_DTL detail lines and ROQ_BXI
 * lines. The readers fill three record sets in the order header, details, BXIs, and add and modify
 * take delta record sets in that same order and return changes. Workflow methods first run a no-op
 * guarded UPDATE whose row count shows whether the note is in the required PROGRESS, SUSPENDED and
 * CANCELLED state. They then check a permission, apply the change, and may broadcast, audit and
 * reload through get. Progress moves PG to CN to CK to CL, and redo, uncheck and reuse step back.
 * Failures return false with text in voMessage, and writers also mark the transaction unit for
 * rollback.
 */
package com.jalratro.crosslink.purchase.regulation.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOqNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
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
 * Every method runs on the connection from TxUnit.getConnection() and gets its collaborators
 * through WaiterFactory, so all of them share the caller's transaction and session context. The
 * class keeps no mutable state; its only fields are the three constant query texts at the end.
 */
public class RegulationOqNoteWaiter implements RegulationOqNoteHome {

  /**
   * Fills the three record sets with column definitions but no rows, so a client can build an
   * empty note with the same layout that get returns. voRecordSet.value may be null, in which case
   * a new array is created and handed back through the holder.
   */
  public boolean getStructure(VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      // Only a null value is replaced. An array supplied by the caller must already hold at least
      // three RecordSet entries, or the casts and indexing below fail into the catch.
      if (voRecordSet.value == null) {
        voRecordSet.value = new RecordSet[] { new TransientRecordSet(), 
                                              new TransientRecordSet(),
                                              new TransientRecordSet() };
      }

      // Index 0 is the header, 1 the details and 2 the BXI lines; get, add and modify use the same
      // order.
      RecordSet rsHeader = ((RecordSet[])voRecordSet.value)[0];
      RecordSet rsDetails = ((RecordSet[])voRecordSet.value)[1];
      RecordSet rsBxis = ((RecordSet[])voRecordSet.value)[2];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Header
      ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "+
                 "A.ROQ_NUM, A.DOC_DATE, "+
                 "A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME, A.ROQ_TYPE, "+
                 "A.EFF_DATE, A.EXPD_DATE, A.BXI_ENABLED, "+
                 "A.TTL_QTY, A.TTL_BOX, A.TTL_FRZ_QTY, A.TTL_FRZ_BOX, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "+
                 "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, "+
                 "A.CHKR_ID, "+
                 " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, "+
                 "A.CHK_TIME, A.OP_TIME, "+
                 "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "+
                 "FROM (((((((ROQ A "+
                 "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "+
                 "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID)) "+
                 "LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "+
                 " WHERE 1 = 2");
      // The condition 1 = 2 is never true, so the query returns no rows and loadFromResultSet
      // receives only the result metadata, which defines the header columns.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsHeader);

      // Details
      ns.prepare("SELECT A.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, "+
                 "C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, A.LINE_NUM, A.ROW_NUM, "+
                 "A.FRZ_QTY, A.QTY, A.ALLOC_QTY, A.REMARKS "+
                 "FROM ((ROQ_DTL A "+
                 "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "+
                 "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"+
                 " WHERE 1 = 2");
      // Same empty-result technique for the detail columns, whose select list matches detailQuery.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsDetails);

      // BXIs
      ns.prepare(bxiQuery +
                 " WHERE 1 = 2");
      // The BXI layout is taken from bxiQuery itself, so it follows any change to that constant.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsBxis);

      return true;
    }
    catch (Exception e) {
      // Any failure, including a cast failure on a malformed holder, becomes text in voMessage and
      // a false result instead of an exception thrown to the caller.
      ExceptionFormat.format(e, voMessage);
      return false;
    }
  }

  /**
   * Loads one note by key, an Object[] of {UNIT_ID as BigDecimal, ROQ_NUM as String}. Returns true
   * only when the header row exists; a missing note gives false with MSG_UNKNOWN_OBJECT in
   * voMessage rather than an exception. Passing a null voRecordSet turns the call into a pure
   * existence test.
   */
  public boolean get(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // When voRecordSet is null no record sets are created and the three targets below stay null,
      // so only the header query runs.
      if (voRecordSet != null && voRecordSet.value == null) {
        voRecordSet.value = new RecordSet[] { new TransientRecordSet(),
                                              new TransientRecordSet(),
                                              new TransientRecordSet() };
      }

      RecordSet rsHeader = voRecordSet != null ? ((RecordSet[])voRecordSet.value)[0] : null;
      RecordSet rsDetails = voRecordSet != null ? ((RecordSet[])voRecordSet.value)[1] : null;
      RecordSet rsBxis = voRecordSet != null ? ((RecordSet[])voRecordSet.value)[2] : null;

      boolean blRet = false;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Header
      ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "+
                 "A.ROQ_NUM, A.DOC_DATE, "+
                 "A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME, A.ROQ_TYPE, "+
                 "A.EFF_DATE, A.EXPD_DATE, A.BXI_ENABLED, "+
                 "A.TTL_QTY, A.TTL_BOX, A.TTL_FRZ_QTY, A.TTL_FRZ_BOX, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "+
                 "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, "+
                 "A.CHKR_ID, "+
                 " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, "+
                 "A.CHK_TIME, A.OP_TIME, "+
                 "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "+
                 "FROM (((((((ROQ A "+
                 "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "+
                 "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID)) "+
                 "LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "+
                 " WHERE A.UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);

      // The header query runs in both modes because its result decides the return value.
      ResultSet rs = ns.executeQuery();

      // With a target record set the rows are loaded and counted, so a key matching no row gives a
      // count of 0 and false. Without a target, rs.next() alone tells whether a row exists.
      if (rsHeader != null) {
        RecordSetHelper.loadFromResultSet(rs, rsHeader);
        blRet = rsHeader.recordCount() > 0;
      }
      else
        blRet = rs.next();

      // The detail query goes through DocProductClassSQLExtender with the "ROQ" formula. "D" is
      // the alias that detailQuery gives PROD_CLS.
      if (rsDetails != null) {
        // Details
        ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("ROQ"),
                                                     detailQuery, "D") +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM");
        ns.setBigDecimal("UNIT_ID", itUnitId);
        ns.setString("ROQ_NUM", svRoqNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsDetails);
      }

      // The alias here is "C" because bxiQuery joins PROD_CLS as C. Parameters are bound again
      // after each prepare, as everywhere in this class.
      if (rsBxis != null) {
        // BXIs
        ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("ROQ"),
                                                     bxiQuery, "C") +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM");
        ns.setBigDecimal("UNIT_ID", itUnitId);
        ns.setString("ROQ_NUM", svRoqNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsBxis);
      }

      // The message is set only after all loads, so for an unknown key the details and BXIs are
      // still loaded, and empty.
      if (!blRet) {
        voMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] { svRoqNum });
      }

      ns.close();

      return blRet;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      return false;
    }
  }

  /**
   * Lists the header rows of the session owner's notes into the single RecordSet in
   * voRecordSet.value, not the three-element array the other readers use. The client's filter
   * expression may narrow the result further.
   */
  public boolean list(Object voFilterExpression, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage)  throws RemoteException {
    try {
      // Runs before the permission and date lookups, so anything it raises stops the listing
      // before any query.
      AttributeJudger.checkEnabled("PURCHASE.REGULATION");

      RecordSet rsList = (RecordSet)voRecordSet.value;
      // Maps each column name a client filter may use to the qualified SQL expression behind it,
      // including joined columns such as OPR_NAME to J.FULL_NAME and DELIV_WAREH_NUM to
      // C.UNIT_NUM.
      HashMap map = new HashMap();

      map.put("UNIT_ID", "A.UNIT_ID");
      map.put("UNIT_CODE", "B.UNIT_CODE");
      map.put("UNIT_NAME", "B.UNIT_NAME");
      map.put("ROQ_NUM", "A.ROQ_NUM");
      map.put("DOC_DATE", "A.DOC_DATE");
      map.put("ROQ_TYPE", "A.ROQ_TYPE");
      map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      map.put("DELIV_WAREH_NUM", "C.UNIT_NUM");
      map.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
      map.put("EFF_DATE", "A.EFF_DATE");
      map.put("EXPD_DATE", "A.EXPD_DATE");
      map.put("BXI_ENABLED", "A.BXI_ENABLED");
      map.put("TTL_QTY", "A.TTL_QTY");
      map.put("TTL_BOX", "A.TTL_BOX");
      map.put("TTL_FRZ_QTY", "A.TTL_FRZ_QTY");
      map.put("TTL_FRZ_BOX", "A.TTL_FRZ_BOX");
      map.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
      map.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
      map.put("OPR_ID", "A.OPR_ID");
      map.put("OPR_NUM", "I.PRSNL_NUM");
      map.put("OPR_NAME", "J.FULL_NAME");
      map.put("OP_TIME", "A.OP_TIME");
      map.put("EFFECTIVE", "A.EFFECTIVE");
      map.put("PROGRESS", "A.PROGRESS");
      map.put("CANCELLED", "A.CANCELLED");
      map.put("REMARKS", "A.REMARKS");
      map.put("CHKR_ID", "A.CHKR_ID");
      map.put("CHKR_NUM", "K.PRSNL_NUM");
      map.put("CHKR_NAME", "L.FULL_NAME");
      map.put("CHK_TIME", "A.CHK_TIME");
      map.put("SUSPENDED", "A.SUSPENDED");

      // This fixed part of the filter limits rows to the owner's unit; the date clause below is
      // appended to it.
      StringBuffer sbFilter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // The owner id comes from the session context, not from the client; the cast requires a
      // BigDecimal there.
      BigDecimal itUnitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

      // The writing methods validate against Global.UNKNOWN_ID, but the view permission is checked
      // for the owner's unit id. On refusal, the Exception carries whatever text validate left in
      // voMessage.
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_VIEW", itUnitId, voMessage))
        throw new Exception(voMessage.value);

      // A user may have a starting date. When one is returned, notes whose DOC_DATE is before it
      // are excluded.
      VariantHolder voStartingDate = new VariantHolder();
      if (!sysUserPaHome.getStartingDate(null, voStartingDate, voMessage))
        throw new Exception(voMessage.value);

      if (voStartingDate.value != null) {
        // The unit condition is always present at this point, so the date clause is always joined
        // with AND.
        if (sbFilter.length() > 0)
          sbFilter.append(" AND ");
        // The date is rendered as an eight-digit yyyyMMdd literal inside the $STRTODATE$ token. It
        // is written into the SQL text, not bound as a parameter.
        sbFilter.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date)voStartingDate.value) + "'))");
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // composeSql builds the statement on ns from the base select, the fixed filter, the two
      // empty strings as they stand, "A.ROQ_NUM", the client's filter expression and the column
      // map.
      ProvideHelper.composeSql(ns,
                               "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "+
                               "A.ROQ_NUM, A.DOC_DATE, "+
                               "A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME, A.ROQ_TYPE, "+
                               "A.EFF_DATE, A.EXPD_DATE, A.BXI_ENABLED, "+
                               "A.TTL_QTY, A.TTL_BOX, A.TTL_FRZ_QTY, A.TTL_FRZ_BOX, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "+
                               "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, "+
                               "A.CHKR_ID, "+
                               " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, "+
                               "A.CHK_TIME, A.OP_TIME, "+
                               "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "+
                               "FROM (((((((ROQ A "+
                               "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "+
                               "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID)) "+
                               "LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID)) "+
                               "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "+
                               "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "+
                               "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "+
                               "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) ",
                               sbFilter.toString(), "", "", "A.ROQ_NUM", voFilterExpression, map);

      // Only UNIT_ID is bound. It must be set after composeSql has prepared the statement that
      // names :UNIT_ID.
      ns.setBigDecimal("UNIT_ID", itUnitId);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsList);

      ns.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      return false;
    }
  }

  /**
   * Inserts a new note from voData, an array of three DeltaRecordSets (header, details, BXIs). The
   * header receives a number, a default date, zeroed totals, operator fields and initial status
   * before it is saved. Child rows are saved after it, and their aggregates are copied back into
   * the header record. The new key {unit id, ROQ number} is returned in voKey, and the header and
   * detail changes in voChanges.
   */
  public boolean add(Object voOpLog, Object voData, VariantHolder<Object> voKey, VariantHolder<Object> voChanges, VariantHolder<String> voMessage) throws RemoteException {
    try {
      DeltaRecordSet rsHeader = ((DeltaRecordSet[])voData)[0];
      DeltaRecordSet rsDetails = ((DeltaRecordSet[])voData)[1];
      DeltaRecordSet rsBxis = ((DeltaRecordSet[])voData)[2];

      // Exactly one header record with state code 1 is accepted. An empty header, a multi-row
      // header or any other state throws IllegalArgumentException before any database work.
      if (rsHeader.recordCount() != 1 ||
          rsHeader.getState(0) != 1)
        throw new IllegalArgumentException();

      // Get owner id
      BigDecimal itUnitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Writing permissions in this class are checked against Global.UNKNOWN_ID rather than a unit
      // id; the unit itself comes only from the session.
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_ADD", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      // Get ROQ number
      String svRoqNum = null;
      // When voOpLog is an Object[] whose second element is set, that value is used as the ROQ
      // number. Otherwise a new number is fetched from SysRefNumberHome under "ROQ_NUM". A
      // non-null voOpLog that is not an Object[] fails the cast.
      if (voOpLog == null || ((Object[])voOpLog)[1] == null) {
        SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
        svRoqNum = (String)sysRefNumberHome.fetch("ROQ_NUM", Global.GLOBAL_ID, 1);
      }
      else
        svRoqNum = (String)((Object[])voOpLog)[1];

      // The key is published before anything is saved, so voKey is set even when add later returns
      // false.
      voKey.value = new Object[] { itUnitId, svRoqNum };

      // Get sysdate
      Date dt = WaiterFactory.getWaiter(SysInformationHome.class).now();

      // Default document date
      if (rsHeader.getNewRecord(0).getField("DOC_DATE").isNull())
        rsHeader.getNewRecord(0).getField("DOC_DATE").setDate(dt);

      // Fill calced fields
      rsHeader.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      // All six totals start at zero, so a note saved without details or BXIs keeps zeros instead
      // of nulls. The blocks below overwrite the quantity trio or the box trio when those children
      // exist.
      rsHeader.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      rsHeader.getNewRecord(0).getField("TTL_FRZ_QTY").setNumber(BigDecimal.ZERO);
      rsHeader.getNewRecord(0).getField("TTL_FRZ_BOX").setNumber(BigDecimal.ZERO);
      rsHeader.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(BigDecimal.ZERO);
      rsHeader.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(BigDecimal.ZERO);

      // Fill operator fields
      rsHeader.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // Operator id, number and name are always overwritten from the session, so they name the
      // calling user whatever the client sent.
      rsHeader.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      rsHeader.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      // OP_TIME and a defaulted DOC_DATE both come from the single SysInformationHome.now() call
      // above.
      rsHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(dt);

      // Fill status
      rsHeader.getNewRecord(0).getField("EFFECTIVE").setString("F");
      // A new note starts not effective, not suspended and not cancelled, at progress PG. PG is
      // the only progress from which modify and confirm proceed.
      rsHeader.getNewRecord(0).getField("SUSPENDED").setString("F");
      rsHeader.getNewRecord(0).getField("PROGRESS").setString("PG");
      rsHeader.getNewRecord(0).getField("CANCELLED").setString("F");

      // One ResolveHelper is reused for the header and both child tables. table, foreignKeyValues,
      // option, omitFields and listener carry over between saves unless reset, so each block sets
      // the fields it needs.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();

      HashMap map = new HashMap();
      map.put("UNIT_ID", itUnitId);
      map.put("ROQ_NUM", svRoqNum);
      // The key pair reaches the helper as foreignKeyValues for the header save and again for each
      // child table.
      rh.foreignKeyValues = map;

      // Save header
      rh.table = "ROQ";
      // option is set to 1 once and stays in force for the child saves.
      rh.option = 1;
      // CHKR_ID and CHK_TIME are left out of the header save; only check sets them and uncheck
      // clears them.
      rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
      // The header is saved before any child rows that carry its key.
      rh.save(rsHeader);

      // Save details
      if (rsDetails.recordCount() > 0) {
        rh.table = "ROQ_DTL";

        // The same HashMap instance is cleared and refilled with the same two values, so
        // rh.foreignKeyValues keeps holding this note's key.
        map.clear();
        map.put("UNIT_ID", itUnitId);
        map.put("ROQ_NUM", svRoqNum);
        rh.foreignKeyValues = map;

        rh.save(rsDetails);

        // Fill total summaries
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"), // QTY
          new ResolveHelper.Aggregate(0, "FRZ_QTY", "TTL_FRZ_QTY"), // FRZ_QTY
          new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY"), // ALLOC_QTY
        };
        // rh.aggregate returns one value per Aggregate in array order: index 0 for QTY, 1 for
        // FRZ_QTY, 2 for ALLOC_QTY. Each value is cast to BigDecimal and written into the header
        // record, so the returned change set carries it.
        Object[] ovaAggregates = rh.aggregate(aggregates, "ROQ");
        if (rsHeader.recordCount() == 1) {
          rsHeader.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)ovaAggregates[0]);
          rsHeader.getNewRecord(0).getField("TTL_FRZ_QTY").setNumber((BigDecimal)ovaAggregates[1]);
          rsHeader.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal)ovaAggregates[2]);
        }
      }

      // Save bxis
      if (rsBxis.recordCount() > 0) {
        rh.table = "ROQ_BXI";

        map.clear();
        map.put("UNIT_ID", itUnitId);
        map.put("ROQ_NUM", svRoqNum);
        rh.foreignKeyValues = map;

        // The EigenStringHome resolve listener applies only to the BXI save; it is cleared right
        // after, so no later save through this helper uses it.
        rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();

        rh.save(rsBxis);

        rh.listener = null;

        // Fill total summaries
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX"), // BOX
          new ResolveHelper.Aggregate(0, "FRZ_BOX", "TTL_FRZ_BOX"), // FRZ_BOX
          new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX"), // ALLOC_BOX
        };
        // Same index order as for the details: 0 BOX, 1 FRZ_BOX, 2 ALLOC_BOX, each written to the
        // matching TTL_*_BOX header field.
        Object[] ovaAggregates = rh.aggregate(aggregates, "ROQ");
        if (rsHeader.recordCount() == 1) {
          rsHeader.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)ovaAggregates[0]);
          rsHeader.getNewRecord(0).getField("TTL_FRZ_BOX").setNumber((BigDecimal)ovaAggregates[1]);
          rsHeader.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal)ovaAggregates[2]);
        }
      }

      // The change set always has three slots, but only the header and details are copied into it;
      // the BXI slot stays a new, empty DeltaRecordSet.
      DeltaRecordSet[] drsA = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(rsHeader, drsA[0]);
      RecordSetHelper.saveToDeltaRecordSet(rsDetails, drsA[1]);
      voChanges.value = drsA;

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      // Marks the enclosing transaction unit for rollback, which covers the rows this call has
      // already saved; false and voMessage carry the error to the caller.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates an existing note from the same three DeltaRecordSets that add takes. voOpLog holds a
   * key pair and voKey may hold a second one; when they differ, the note is re-keyed from the
   * voOpLog pair to the voKey pair. After owner, permission and status checks, the header is
   * rewritten without its status columns, the children are saved, and the totals are refreshed.
   */
  public boolean modify(Object voOpLog, Object voData, VariantHolder<Object> voKey, VariantHolder<Object> voChanges, VariantHolder<String> voMessage) throws RemoteException {
    try {
      DeltaRecordSet rsHeader = ((DeltaRecordSet[])voData)[0];
      DeltaRecordSet rsDetails = ((DeltaRecordSet[])voData)[1];
      DeltaRecordSet rsBxis = ((DeltaRecordSet[])voData)[2];

      // Exactly one header record with state code 2 is accepted; any other shape throws
      // IllegalArgumentException before anything is written.
      if (rsHeader.recordCount() != 1 ||
          rsHeader.getState(0) != 2)
        throw new IllegalArgumentException();

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();

      // With no key in voKey, the voOpLog pair becomes the key and is handed back through voKey.
      // Otherwise units are compared with compareTo, so 5 and 5.0 count as equal, while ROQ
      // numbers must match exactly.
      if (voKey.value == null)
        voKey.value = voOpLog;
      else if (((BigDecimal)((Object[])voOpLog)[0]).compareTo((BigDecimal)((Object[])voKey.value)[0]) != 0 ||
               !((String)((Object[])voOpLog)[1]).equals((String)((Object[])voKey.value)[1])) {

        // childTables is set to ROQ_DTL and ROQ_BXI only around changeKey and reset to null
        // afterwards, so the saves below see no child tables. The key change runs before the
        // owner, permission and status checks, and a failure in any of them reaches the catch,
        // which marks rollback.
        rh.table = "ROQ";
        rh.childTables = new String[] { "ROQ_DTL", "ROQ_BXI" };
        rh.changeKey(voOpLog, voKey.value);
        rh.childTables = null;
      }

      // From here on the key comes from voKey, which is the new key when one was given.
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey.value)[0];
      String svRoqNum = (String)((Object[])voKey.value)[1];

      // Validate owner
      Object itOwnerId = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // The note's unit must equal the session's OWNER_ID. This uses equals, so for BigDecimal
      // values the scale must match as well (5 and 5.0 differ), unlike the compareTo above. A null
      // OWNER_ID throws NullPointerException, which also ends in the catch.
      if (!itOwnerId.equals(itUnitId))
        throw new IllegalArgumentException();

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_MODIFY", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      // Validate document status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Only progressing, not suspended and not cancelled document can be modified.
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      String susMsg = null;
      // SET SUSPENDED = SUSPENDED changes no data; the UPDATE acts as a conditional test whose
      // affected-row count is 1 only when the row exists at PG, not suspended and not cancelled.
      // On databases that lock updated rows, the UPDATE also holds that row for the rest of this
      // transaction.
      if (ns.executeUpdate() != 1) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), new Object[] {
                                      DataModel.getDefault().getCaption("ROQ"), 
                                      svRoqNum });
        throw new IllogicException(susMsg);
      }

      // Get sysdate
      Date dt = WaiterFactory.getWaiter(SysInformationHome.class).now();

      // Default document date
      if (rsHeader.getNewRecord(0).getField("DOC_DATE").isNull())
        rsHeader.getNewRecord(0).getField("DOC_DATE").setDate(dt);

      // Fill operator fields
      rsHeader.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // Operator fields are overwritten on every modify, so OPR_ID and OP_TIME record the last
      // edit.
      rsHeader.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      rsHeader.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      rsHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(dt);

      // Save header
      rh.table = "ROQ";

      HashMap map = new HashMap();
      map.put("UNIT_ID", itUnitId);
      map.put("ROQ_NUM", svRoqNum);
      // Besides the checker fields, the status columns are omitted, so this save never writes
      // PROGRESS, EFFECTIVE, SUSPENDED or CANCELLED; only the workflow methods change them.
      rh.option = 1;
      rh.foreignKeyValues = map;
      rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED" };
      // Unlike add, the totals are not zeroed first, so when a child record set is empty the
      // header keeps whatever TTL values it carries.
      rh.save(rsHeader);

      // Save details
      if (rsDetails.recordCount() > 0) {
        rh.table = "ROQ_DTL";

        map.clear();
        map.put("UNIT_ID", itUnitId);
        map.put("ROQ_NUM", svRoqNum);
        rh.foreignKeyValues = map;

        rh.save(rsDetails);

        // Fill total summaries
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"), // QTY
          new ResolveHelper.Aggregate(0, "FRZ_QTY", "TTL_FRZ_QTY"), // FRZ_QTY
          new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY"), // ALLOC_QTY
        };
        // Totals come back in the same index order as in add and are written only into the header
        // record, whose row was saved above.
        Object[] ovaAggregates = rh.aggregate(aggregates, "ROQ");
        if (rsHeader.recordCount() == 1) {
          rsHeader.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)ovaAggregates[0]);
          rsHeader.getNewRecord(0).getField("TTL_FRZ_QTY").setNumber((BigDecimal)ovaAggregates[1]);
          rsHeader.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal)ovaAggregates[2]);
        }
      }

      // Save bxis
      if (rsBxis.recordCount() > 0) {
        rh.table = "ROQ_BXI";

        map.clear();
        map.put("UNIT_ID", itUnitId);
        map.put("ROQ_NUM", svRoqNum);
        rh.foreignKeyValues = map;

        // Same listener rule as in add: the listener is set only around the BXI save.
        rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();

        rh.save(rsBxis);

        rh.listener = null;

        // Fill total summaries
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX"), // BOX
          new ResolveHelper.Aggregate(0, "FRZ_BOX", "TTL_FRZ_BOX"), // FRZ_BOX
          new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX"), // ALLOC_BOX
        };
        Object[] ovaAggregates = rh.aggregate(aggregates, "ROQ");
        if (rsHeader.recordCount() == 1) {
          rsHeader.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)ovaAggregates[0]);
          rsHeader.getNewRecord(0).getField("TTL_FRZ_BOX").setNumber((BigDecimal)ovaAggregates[1]);
          rsHeader.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal)ovaAggregates[2]);
        }
      }

      // As in add, the BXI slot of the returned change set stays empty.
      DeltaRecordSet[] drsA = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(rsHeader, drsA[0]);
      RecordSetHelper.saveToDeltaRecordSet(rsDetails, drsA[1]);
      voChanges.value = drsA;

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a note. The status test allows PG or CN, not suspended and not cancelled, and must
   * touch exactly one row. The delete permission is checked next, then the row is removed by key
   * and an audit entry is written.
   */
  public boolean remove(Object voKey, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Validate document status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Progressing or confirmed, not suspended and not cancelled document can be deleted.
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS IN(:PROGRESS1, :PROGRESS2)"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS1", "PG");
      ns.setString("PROGRESS2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      String susMsg = null;
      // Requiring exactly 1 also rejects a key that matches no row; that case reports
      // MSG_DOC_CAN_NOT_BE_DELETED rather than an unknown-object message.
      if (ns.executeUpdate() != 1) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), new Object[] {
                                      DataModel.getDefault().getCaption("ROQ"), 
                                      svRoqNum });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The permission check follows the status test, so a note in the wrong state reports the
      // state message even to a user who lacks the permission.
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_DELETE", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "ROQ";
      // removeByKey receives voKey as passed in, the same {unit id, number} array unpacked above.
      rh.removeByKey(voKey);

      // The audit arguments are the session OWNER_CODE and the ROQ number, the same pair used by
      // every audit call in this class.
      Object ovaArgs[] = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        svRoqNum
      };

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REGULATION_OQ_NOTE_DELETE", ovaArgs);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a note from PG to CN. System parameters may first remove zero lines and then require at
   * least one detail line. When BXI_ENABLED is set, the BXI lines are checked against the details
   * after the progress change. On success REGULATION_OQ_NOTE_CONFIRMED is broadcast and, if
   * voRecordSet is given, the note is reloaded into it.
   */
  public boolean confirm(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Validate document progress status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      String susMsg = null;
      // Only a count of 0 fails here; any nonzero count passes.
      if (ns.executeUpdate() == 0) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), new Object[] {
                                      DataModel.getDefault().getCaption("ROQ"), 
                                      svRoqNum });
        throw new IllogicException(susMsg);
      }

      // Fetched before the permission check but used only after it.
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_CONFIRM", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      // Check if BXI enabled
      ns.prepare("SELECT BXI_ENABLED FROM ROQ WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);

      ResultSet rs = ns.executeQuery();

      // If no row is returned, the flag stays "F" and the BXI check below is skipped.
      String svBxiEnabled = "F";
      if (rs.next())
        svBxiEnabled = rs.getString("BXI_ENABLED");
      rs.close();

      // Get option values
      PatternedCodeTable codeTable = new PatternedCodeTable(sysParameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
      // The parameter value is parsed as a PatternedCodeTable and looked up with the single key
      // "ROQ" and a null second argument; BoolStr turns the entry into a boolean.
      boolean blClearZeroDetailLine = BoolStr.getBoolean(codeTable.get(new String[] { "ROQ" }, null));

      codeTable = new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      // Same lookup for the empty-detail check.
      boolean blEmptyDetailCheck = BoolStr.getBoolean(codeTable.get(new String[] { "ROQ" }, null));

      // Clear zero detail line
      if (blClearZeroDetailLine) {
        // Zero-quantity detail lines and zero-box BXI lines are deleted inside this transaction,
        // so a later failure in confirm marks them for rollback along with the rest.
        ns.prepare("DELETE FROM ROQ_DTL WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND QTY = 0");
        ns.setBigDecimal("UNIT_ID", itUnitId);
        ns.setString("ROQ_NUM", svRoqNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM ROQ_BXI WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND BOX = 0");
        ns.setBigDecimal("UNIT_ID", itUnitId);
        ns.setString("ROQ_NUM", svRoqNum);
        ns.executeUpdate();
      }

      // Check empty detail line
      if (blEmptyDetailCheck) {
        // The count runs after the zero-line deletion, and that order matters. With both options
        // on, a note whose three detail lines all have QTY 0 loses all three, counts 0 and cannot
        // be confirmed.
        ns.prepare("SELECT COUNT(*) AS CNT FROM ROQ_DTL WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM");
        ns.setBigDecimal("UNIT_ID", itUnitId);
        ns.setString("ROQ_NUM", svRoqNum);

        rs = ns.executeQuery();

        int iCnt = 0;
        if (rs.next())
          iCnt = rs.getInt("CNT");
        rs.close();

        // BXI lines are not counted, so a note with BXI lines but no detail lines fails this
        // check.
        if (iCnt <= 0) {
          voMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), new Object[] {
                                                 DataModel.getDefault().getCaption("ROQ"), 
                                                 svRoqNum });
          // voMessage is filled before the throw; the catch then formats the exception into
          // voMessage again.
          throw new Exception(voMessage.value);
        }
      }

      // Confirm
      ns.prepare("UPDATE ROQ SET PROGRESS = :NEW_PROGRESS" +
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");

      // The progress change repeats the full state condition, so a row that changed since the
      // first test updates 0 rows and fails. Afterwards, and only when the BXI_ENABLED flag read
      // earlier is true, DocumentChecker compares ROQ_BXI BOX against ROQ_DTL QTY for this
      // ROQ_NUM. If the checker throws, the catch marks the unit for rollback, which also covers
      // the progress change.
      if (ns.executeUpdate() == 0) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), new Object[] {
                                      DataModel.getDefault().getCaption("ROQ"), 
                                      svRoqNum });
        throw new IllogicException(susMsg);
      }

      // Check BXI
      if (BoolStr.getBoolean(svBxiEnabled))
        DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(), 
                                              "ROQ_BXI", "ROQ_DTL", 
                                              new String[] { "ROQ_NUM" }, new Object[] { svRoqNum }, 
                                              new String[] { "BOX" }, 
                                              new String[] { "QTY" });

      // Send Message
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
      // The last argument is a key-value string built from the note's key; for example, unit 12
      // and number R001 give "UNIT_ID=12;ROQ_NUM=R001".
      sysMessageHome.broadcast("REGULATION_OQ_NOTE_CONFIRMED", itUnitId, null, new Object[] { svRoqNum },
                               "UNIT_ID=" + itUnitId + ";" +
                               "ROQ_NUM=" + svRoqNum);

      // The reload goes through a waiter obtained from WaiterFactory rather than a direct call on
      // this object, and its boolean becomes the return value.
      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses confirm by moving a CN note that is neither suspended nor cancelled back to PG. Zero
   * lines that confirm deleted stay deleted.
   */
  public boolean redo(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Validate document progress status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      String susMsg = null;
      // Same no-op UPDATE test as in modify, here requiring CN.
      if (ns.executeUpdate() == 0) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"), 
                                      svRoqNum });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_REDO", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      ns.prepare("UPDATE ROQ SET PROGRESS = :NEW_PROGRESS"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");

      // The full condition is repeated in the real change; no broadcast or audit follows a redo.
      if (ns.executeUpdate() == 0) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum });
        throw new IllogicException(susMsg);
      }

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a CN note to CK, marks it effective and records the calling user and the server time as
   * checker. It then broadcasts REGULATION_OQ_NOTE_CHECKED, writes an audit entry and may reload
   * the note.
   */
  public boolean check(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // The server time is read before anything else and reused as CHK_TIME.
      Date dt = WaiterFactory.getWaiter(SysInformationHome.class). now();

      // Validate document progress status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      String susMsg = null;
      if (ns.executeUpdate() == 0) {
        susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_CHECK", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      ns.prepare("UPDATE ROQ SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("NEW_PROGRESS", "CK");
      ns.setString("NEW_EFFECTIVE", "T");
      // CHKR_ID comes from the session's USER_ID, never from client data.
      ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // The java.util.Date is turned into a java.sql.Timestamp with the same millisecond value.
      ns.setTimestamp("CHK_TIME", new Timestamp(dt.getTime()));
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      // The row count of this update is not read; the state test above guards it.
      ns.executeUpdate();

      // Send Message
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("REGULATION_OQ_NOTE_CHECKED", itUnitId, null, new Object[] { svRoqNum },
                               "UNIT_ID=" + itUnitId + ";" +
                               "ROQ_NUM=" + svRoqNum);

      Object ovaArgs[] = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        svRoqNum
      };

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REGULATION_OQ_NOTE_CHECK", ovaArgs);

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a CK note back to CN, but only when no detail line has a nonzero FRZ_QTY or ALLOC_QTY
   * and no BXI line has a nonzero FRZ_BOX or ALLOC_BOX. EFFECTIVE is reset to F, the checker
   * fields are cleared, and an audit entry is written.
   */
  public boolean uncheck(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Validate document progress status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      // Zero rows means the note is missing, not at CK, suspended or cancelled; the same message
      // covers every case.
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_UNCHECK", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      // Check frozen or allocated quantities
      ns.prepare("SELECT COUNT(A.ROQ_NUM) AS CNT"+
                 " FROM ((ROQ A"+
                 " LEFT OUTER JOIN ROQ_DTL B ON(A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM))"+
                 " LEFT OUTER JOIN ROQ_BXI C ON(A.UNIT_ID = C.UNIT_ID AND A.ROQ_NUM = C.ROQ_NUM))"+
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM"+
                 " AND (B.FRZ_QTY <> 0 OR B.ALLOC_QTY <> 0 OR C.FRZ_BOX <> 0 OR C.ALLOC_BOX <> 0)");
      // The two left joins pair every detail line with every BXI line, so 2 detail lines and 3 BXI
      // lines give 6 joined rows; only whether the count is above zero matters. For a note without
      // children the B and C columns are null, no comparison is true, and the count is 0.
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);

      ResultSet rs = ns.executeQuery();

      int iCnt = 0;
      if (rs.next())
        iCnt = rs.getInt("CNT");

      // Any frozen or allocated amount blocks unchecking, with the same message as a wrong state.
      if (iCnt > 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // CHKR_ID and CHK_TIME are set to NULL in SQL, undoing what check wrote.
      ns.prepare("UPDATE ROQ SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setString("NEW_PROGRESS", "CN");
      ns.setString("NEW_EFFECTIVE", "F");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.executeUpdate();

      Object ovaArgs[] = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        svRoqNum
      };

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REGULATION_OQ_NOTE_UNCHECK", ovaArgs);

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T in a single guarded UPDATE. Any progress except CL is allowed, provided
   * the note is not already suspended or cancelled. Permission is checked after the flag is
   * written, and a refusal ends in the catch, which marks rollback.
   */
  public boolean suspend(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Suspend
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = :NEW_SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS <> :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("NEW_SUSPENDED", "T");
      ns.setString("PROGRESS", "CL");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      // A count of 0 covers a missing row, a CL progress, a note already suspended and a cancelled
      // one alike.
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_SUSPEND", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      Object ovaArgs[] = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        svRoqNum
      };

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REGULATION_OQ_NOTE_SUSPEND", ovaArgs);

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED on any note where it is T; neither progress nor CANCELLED is part of the
   * condition. As in suspend, permission is checked after the update.
   */
  public boolean resume(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Resume
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = :NEW_SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("SUSPENDED", "T");
      ns.setString("NEW_SUSPENDED", "F");
      // Zero rows means the note is missing or not suspended.
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_RESUME", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      Object ovaArgs[] = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        svRoqNum
      };

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REGULATION_OQ_NOTE_RESUME", ovaArgs);

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to T on a PG or CN note that is neither suspended nor cancelled. A separate
   * state test and the abolish permission check come first, and an audit entry follows.
   */
  public boolean abolish(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) throws RemoteException {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Validate document status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS IN(:PROGRESS1, :PROGRESS2)"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS1", "PG");
      ns.setString("PROGRESS2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      // The first test uses the same state condition as remove, but any nonzero count passes.
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_ABOLISH", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      // The cancel repeats the state condition under the parameter names PROG_1 and PROG_2, which
      // must match the names bound below.
      ns.prepare("UPDATE ROQ SET CANCELLED = :NEW_CANCELLED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS IN (:PROG_1, :PROG_2)"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setString("NEW_CANCELLED", "T");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      Object ovaArgs[] = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        svRoqNum
      };

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REGULATION_OQ_NOTE_ABOLISH", ovaArgs);

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a CL note back to CK. It declares no RemoteException and neither broadcasts nor audits.
   */
  public boolean reuse(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      // Validate document status
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      // Only a CL note that is neither suspended nor cancelled passes.
      ns.setString("PROGRESS", "CL");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_REUSE", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      ns.prepare("UPDATE ROQ SET PROGRESS = :NEW_PROGRESS"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      // NEW_PROGRESS CK returns the note to the state that close required.
      ns.setString("NEW_PROGRESS", "CK");

      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("CANCELLED", "F");
      ns.setString("PROGRESS", "CL");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a CK note to CL through a separate state test, the close permission check and a guarded
   * update, then broadcasts REGULATION_OQ_NOTE_CLOSED. No audit entry is written.
   */
  public boolean close(Object voKey, VariantHolder<Object> voRecordSet, VariantHolder<String> voMessage) {
    try {
      BigDecimal itUnitId = (BigDecimal)((Object[])voKey)[0];
      String svRoqNum = (String)((Object[])voKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE ROQ SET SUSPENDED = SUSPENDED"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      // Only CK notes can be closed; once closed, a note can leave CL only through reuse.
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Validate permission
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "REGULATION_OQ_NOTE_CLOSE", Global.UNKNOWN_ID, voMessage))
        throw new Exception(voMessage.value);

      ns.prepare("UPDATE ROQ SET PROGRESS = :NEW_PROGRESS"+
                 " WHERE UNIT_ID = :UNIT_ID"+
                 " AND ROQ_NUM = :ROQ_NUM"+
                 " AND PROGRESS = :PROGRESS"+
                 " AND SUSPENDED = :SUSPENDED"+
                 " AND CANCELLED = :CANCELLED");
      ns.setString("NEW_PROGRESS", "CL");

      ns.setBigDecimal("UNIT_ID", itUnitId);
      ns.setString("ROQ_NUM", svRoqNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0) {
        String susMsg = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), new Object[]{
                                      DataModel.getDefault().getCaption("ROQ"),
                                      svRoqNum
        });
        throw new IllogicException(susMsg);
      }

      // Send Message
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
      // Same key-value string layout as the confirm and check broadcasts.
      sysMessageHome.broadcast("REGULATION_OQ_NOTE_CLOSED", itUnitId, null, new Object[] { svRoqNum },
                               "UNIT_ID=" + itUnitId + ";" +
                               "ROQ_NUM=" + svRoqNum);

      return voRecordSet == null ? true : WaiterFactory.getWaiter(RegulationOqNoteHome.class).get(voKey, voRecordSet, voMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The unit join is INNER, so a ROQ row without a matching SYS_UNIT row is not returned. The
   * warehouse and the two person lookups are LEFT OUTER joins, which leave their number and name
   * columns null when there is no match. SYS_UNIT_OWNER and SYS_PRSNL_OWNER are matched with the
   * note's UNIT_ID as owner.
   */
  private final static String headerQuery = 
    "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "+
    "A.ROQ_NUM, A.DOC_DATE, "+
    "A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME, A.ROQ_TYPE, "+
    "A.EFF_DATE, A.EXPD_DATE, A.BXI_ENABLED, "+
    "A.TTL_QTY, A.TTL_BOX, A.TTL_FRZ_QTY, A.TTL_FRZ_BOX, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "+
    "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, "+
    "A.CHKR_ID, "+
    " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, "+
    "A.CHK_TIME, A.OP_TIME, "+
    "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "+
    "FROM (((((((ROQ A "+
    "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "+
    "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID)) "+
    "LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID)) "+
    "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "+
    "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "+
    "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "+
    "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) ";

  /**
   * Both product joins are INNER, so a detail line whose PRODUCT or PROD_CLS row is missing is
   * left out. PROD_CLS is aliased D, the alias get passes to the SQL extender.
   */
  private final static String detailQuery = 
      "SELECT A.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, "+
      "C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, A.LINE_NUM, A.ROW_NUM, "+
      "A.FRZ_QTY, A.QTY, A.ALLOC_QTY, A.REMARKS "+
      "FROM ((ROQ_DTL A "+
      "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "+
      "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

  /**
   * Selects BXI lines with their product class and optional SAT and manufacturer lookups. The G
   * join reads a unit id from EGN_STR: when an '@' is present, the text after it is converted to a
   * number and matched with SYS_UNIT, so "X@17" joins unit 17. Without an '@', the join value is
   * NULL and BXI_UNIT_CODE and BXI_UNIT_NAME stay null. PROD_CLS is aliased C, the alias get
   * passes to the extender.
   */
  private final static String bxiQuery = 
      "SELECT A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, "+
      " C.MFR_ID, F.UNIT_CODE AS MFR_CODE, F.UNIT_NAME AS MFR_NAME, "+
      " A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, A.SAT_ID, E.SAT_NUM, A.UNIT_QTY, "+
      "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "+
      "A.BOX, A.FRZ_BOX, A.ALLOC_BOX, A.REMARKS "+
      "FROM ((((ROQ_BXI A "+
      "INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) "+
      "LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) "+
      "LEFT OUTER JOIN SYS_UNIT F ON (C.MFR_ID = F.UNIT_ID)) "+
      " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";
}
