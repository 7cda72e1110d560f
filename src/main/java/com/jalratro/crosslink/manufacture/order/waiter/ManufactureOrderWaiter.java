/*
 * Keeps manufacturing orders, stored as an MFO header row with MFO_DTL lines keyed by unit id and
 * order number, and moves them through their life cycle for remote callers. Every public method
 * takes the key as an Object[] of {unit id, order number} and works on the TxUnit transaction
 * connection. Most report failure by filling the message holder, marking the transaction for
 * rollback and returning false. State changes are guarded by conditional UPDATE statements on
 * PROGRESS, SUSPENDED and CANCELLED, and the row count decides whether the step may go on.
 * Checking, closing, reopening and the receiving, rework and production steps keep goods-receiving
 * tasks, pending stock, the supply balance and material requirements in step through homes
 * obtained from WaiterFactory, and most steps end by reloading the order through get.
 */
package com.jalratro.crosslink.manufacture.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.manufacture.order.homeintf.ManufactureOrderHome;
import com.jalratro.crosslink.material.plan.homeintf.MaterialRequirementHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.econnect.util.WedgeManager;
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
import java.util.ResourceBundle;

/**
 * The class holds no instance state. Every call gets its collaborators from WaiterFactory,
 * including this same home for the reload at the end of a step, and shares the transaction only
 * through TxUnit.
 */
public class ManufactureOrderWaiter implements ManufactureOrderHome {

  /**
   * Resource bundle named after this package plus ".Res". Only the rework and produce methods read
   * their refusal texts from it; all other messages come from DataModel sentences.
   */
  static private final ResourceBundle messages = ResourceBundle
      .getBundle(ManufactureOrderWaiter.class.getPackage().getName() + ".Res");

  /**
   * Base header query with no WHERE clause; callers append their own condition straight after the
   * final parenthesis. All joins after SYS_UNIT are left outer joins, so an order keeps its row,
   * with null numbers and names, when its warehouse, workshop, operator, checker or demand unit
   * has no match. The receiving warehouse number is looked up through WAREH and that warehouse's
   * owner, while the demand warehouse number is looked up with the demand unit as owner.
   */
  static private final String headerQuery = "SELECT A.UNIT_ID, " + "B.UNIT_CODE, "
      + "B.UNIT_NAME, " + "A.MFO_NUM, " + "A.DOC_DATE, " + "A.MFO_TYPE, "
      + "A.RCV_WAREH_ID, " + "E.UNIT_NUM AS RCV_WAREH_NUM, "
      + "F.UNIT_NAME AS RCV_WAREH_NAME, " + "A.MF_ENABLED, " + "A.TTL_QTY, "
      + "A.TTL_VAL, " + "A.REQD_DATE, " + "A.MULTI_IMPL, " + "A.TASKS_IN_RCV, "
      + "A.WS_ID, " + "K.WS_NUM AS WS_NUM, " + "K.WS_NAME AS WS_NAME, "
      + "A.DMD_UNIT_ID, " + "M.UNIT_NUM AS DMD_UNIT_NUM, "
      + "N.UNIT_NAME AS DMD_UNIT_NAME, " + "A.DMD_WAREH_ID, "
      + "O.UNIT_NUM AS DMD_WAREH_NUM, " + "P.UNIT_NAME AS DMD_WAREH_NAME, "
      + "A.EX_MFO_NUM, " + "A.TTL_FIN_QTY, " + "A.TTL_FIN_VAL, "
      + "A.TTL_RCV_QTY, " + "A.TTL_RCV_VAL, " + "A.TTL_RWK_QTY, "
      + "A.TTL_RWK_VAL, " + "A.OPR_ID, " + "G.PRSNL_NUM AS OPR_NUM, "
      + "H.FULL_NAME AS OPR_NAME, " + "OP_TIME, " + "A.CHKR_ID, "
      + "I.PRSNL_NUM AS CHKR_NUM, " + "J.FULL_NAME AS CHKR_NAME, "
      + "CHK_TIME, " + "A.EFFECTIVE, " + "A.PROGRESS, " + "A.SUSPENDED, "
      + "A.CANCELLED, " + "A.REMARKS " + "FROM "
      + "(((((((((((((MFO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
      + "LEFT OUTER JOIN WAREH F1 ON (A.RCV_WAREH_ID = F1.WAREH_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID = E.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) "
      + "LEFT OUTER JOIN WORKSHOP K ON (A.UNIT_ID = K.UNIT_ID AND A.WS_ID = K.WS_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.DMD_UNIT_ID = M.UNIT_ID AND A.UNIT_ID = M.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT N ON (A.DMD_UNIT_ID = N.UNIT_ID )) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DMD_UNIT_ID = O.OWNER_ID AND A.DMD_WAREH_ID = O.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT P ON (A.DMD_WAREH_ID = P.UNIT_ID))";

  /**
   * Base detail query; it ends with a space so a WHERE clause can follow. The inner joins drop any
   * MFO_DTL line whose product or product class row is missing, so such lines are never returned
   * to the client.
   */
  static private final String detailQuery = "SELECT A.PROD_ID, "
      + "B.PROD_CODE, " + "C.PROD_CLS_ID, " + "C.PROD_CLS_CODE, "
      + "C.PROD_NAME, " + "C.QTY_DIGIT, " + "B.COLOR_ID, " + "B.EDITION, "
      + "C.SPEC_GRP_ID, " + "B.SPEC_ID, " + "A.LINE_NUM, " + "A.ROW_NUM, "
      + "A.UNIT_PRICE, " + "A.QTY, " + "A.VAL, " + "A.FIN_QTY, "
      + "A.FIN_VAL, " + "A.RCV_QTY, " + "A.RCV_VAL, " + "A.RWK_QTY, "
      + "A.RWK_VAL, " + "A.REMARKS " + "FROM (MFO_DTL A "
      + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
      + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) ";

  /**
   * Registers a goods-receiving task for what is still to be received on the order. The remaining
   * amount is the header total minus the received total, with a null received total taken as 0:
   * TTL_QTY 100 with TTL_RCV_QTY null gives 100, and with 30 received gives 70. The task goes to
   * the owner unit of the receiving warehouse, or to the order's own unit when there is none. A
   * missing order registers nothing. A refusal from the receiving side becomes an exception, so
   * the caller's catch rolls back.
   */
  private void registerTask(Object key, Boolean autoExec) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
    String mfoNum = (String) ((Object[]) key)[1];

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    // The outer join to WAREH yields the warehouse's owner unit as RCV_UNIT_ID. That value stays
    // null when the order names no receiving warehouse or the warehouse is not found.
    ns.prepare("SELECT " + "A.DOC_DATE, " + "A.RCV_WAREH_ID, "
        + "B.OWNER_ID AS RCV_UNIT_ID, " + "A.MULTI_IMPL, "
        + "A.TTL_QTY - $IIF$(A.TTL_RCV_QTY IS NULL, 0, A.TTL_RCV_QTY) AS TTL_QTY, "
        + "A.TTL_VAL - $IIF$(A.TTL_RCV_VAL IS NULL, 0, A.TTL_RCV_VAL) AS TTL_VAL, "
        + "A.REMARKS " + "FROM MFO A "
        + "LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) "
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");

    ns.setBigDecimal("UNIT_ID", unitId);
    ns.setString("MFO_NUM", mfoNum);

    ResultSet rs = ns.executeQuery();

    if (rs.next()) {
      HashMap initValues = new HashMap();

      initValues.put("WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
      initValues.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
      // The task is always of mode "MANF" and has no delivering unit or warehouse. The order's
      // document date, warehouse and multi-receipt flag are passed on as they are.
      initValues.put("RCV_MODE", "MANF");
      initValues.put("DELIV_UNIT_ID", null);
      initValues.put("DELIV_WAREH_ID", null);
      initValues.put("MULTI_IMPL", rs.getString("MULTI_IMPL"));
      initValues.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
      initValues.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));

      // When autoExec is null, the AUTO_EXEC key is left out of the map altogether rather than
      // stored as null. check passes null here, while reuse, stopReceive, receive and
      // reverseReceive pass false.
      if (autoExec != null) {
        initValues.put("AUTO_EXEC", BoolStr.getString(autoExec));
      }

      initValues.put("REMARKS", rs.getString("REMARKS"));

      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

      if (rcvUnitId == null) {
        rcvUnitId = unitId;// 入库仓库无归属单位时取制造单位ID
      }

      // The result set is closed before the receiving-task home is called, so the reads are
      // finished before that home runs. The statement itself is closed after the if block on both
      // paths.
      rs.close();

      GoodsReceivingTaskHome grth = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);

      VariantHolder message = new VariantHolder();

      // The task is identified by document type "MFO", the order's unit and its number. When
      // register returns false, its message becomes the text of the thrown exception.
      if (!grth.register(rcvUnitId, "MFO", unitId, mfoNum, initValues, message)) {
        throw new Exception((String) message.value);
      }
    }

    ns.close();
  }

  /**
   * Mirror of registerTask. It resolves the same receiving unit (the warehouse owner, else the
   * order's unit) and deregisters the task identified by "MFO", unit and number. A missing order
   * deregisters nothing, and a refusal is rethrown with the receiving side's message. Called by
   * uncheck, abolish, close and, for single-receipt orders, startReceive.
   */
  private void cancelTask(Object key) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
    String mfoNum = (String) ((Object[]) key)[1];

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    ns.prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID " + "FROM MFO A "
        + "LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) "
        + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");

    ns.setBigDecimal("UNIT_ID", unitId);
    ns.setString("MFO_NUM", mfoNum);

    ResultSet rs = ns.executeQuery();

    // Only the receiving unit is needed here, because deregistration is by document key and no
    // quantities are passed.
    if (rs.next()) {
      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

      if (rcvUnitId == null) {
        rcvUnitId = unitId;// 入库仓库无归属单位时取制造单位ID
      }

      rs.close();

      GoodsReceivingTaskHome grth = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);

      VariantHolder message = new VariantHolder();

      if (!grth
          .deregister(rcvUnitId, "MFO", unitId, mfoNum, message)) {
        throw new Exception((String) message.value);
      }
    }

    ns.close();
  }

  /**
   * Fills empty record sets with the column layout of the header and detail queries without
   * loading any rows. Each query runs with the always-false condition "1 = 2", so
   * loadFromResultSet sees only the result's columns. A null holder value gets two new
   * TransientRecordSets, and a null element in a supplied array skips that query. Errors are
   * reported through the message and false, with no rollback, since nothing is written.
   */
  public boolean getStructure(VariantHolder<Object> tables, VariantHolder<String> message)
      throws RemoteException {
    try {
      if (tables.value == null) {
        tables.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }

      RecordSet headerRs = ((RecordSet[]) tables.value)[0];
      RecordSet detailRs = ((RecordSet[]) tables.value)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      if (headerRs != null) {
        ns.prepare(headerQuery + " WHERE 1 = 2");

        ResultSet rs = ns.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, headerRs);
      }

      if (detailRs != null) {
        ns.prepare(detailQuery + " WHERE 1 = 2");

        ResultSet rs = ns.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, detailRs);
      }

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Loads one order by its {unit id, order number} key into tables.value[0] (header) and [1]
   * (detail). When tables is null, no rows are kept and only the existence of the header is tested
   * with rs.next(). The return value reflects the header alone: the detail query still runs when
   * the header is missing and then loads no rows. Unlike the other methods, an exception is
   * rethrown as RemoteException rather than turned into false.
   */
  public boolean get(Object key, VariantHolder<Object> tables, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String mfoNum = (String) ((Object[]) key)[1];

      // A holder with a null value gets a fresh pair of record sets; a supplied array is reused
      // and filled in place.
      if (tables != null && tables.value == null) {
        tables.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }

      RecordSet headerRs = tables != null ? ((RecordSet[]) tables.value)[0]
          : null;
      RecordSet detailRs = tables != null ? ((RecordSet[]) tables.value)[1]
          : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // prepare
      StringBuffer sql = new StringBuffer(headerQuery);
      // Appended straight after headerQuery's closing parenthesis, which SQL accepts without a
      // separating space.
      sql.append("WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");
      ns.prepare(sql.toString());
      // parameters
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs = ns.executeQuery();

      boolean result;

      // With a header set, the result is whether at least one row was loaded. Without one, the
      // cursor is advanced once to see whether a row exists.
      if (headerRs != null) {
        RecordSetHelper.loadFromResultSet(rs, headerRs);

        result = headerRs.recordCount() > 0;
      } else {
        result = rs.next();
      }

      // The detail query is first passed through DocProductClassSQLExtender with the formula
      // configured for "MFO" and the aliases C and B, which are PROD_CLS and PRODUCT in
      // detailQuery. The returned text then gets the same key condition as the header.
      if (detailRs != null) {
        // prepare
        sql = new StringBuffer(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("MFO"), detailQuery, "C;B"));

        sql.append("WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");
        ns.prepare(sql.toString());
        // parameters
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs);
      }

      // A missing order is not an exception here. The message holds the localized "does not exist"
      // sentence with the MFO caption and the number, and false is returned.
      if (!result) {
        message.value = MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("MFO"), mfoNum);
      }

      ns.close();

      return result;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists the orders of the session's unit into recordSet.value. It requires the MANUFACTURE
   * feature to be enabled and the MANUFACTURE_ORDER_VIEW permission. Rows are limited to the
   * session's OWNER_ID and, when the user has a starting date, to documents on or after it. The
   * final SQL is composed by ProvideHelper.composeSql from headerQuery, this predicate, the key
   * field MFO_NUM, boundKey and fieldMap.
   */
  public boolean list(Object boundKey, VariantHolder<Object> recordSet,
      VariantHolder<String> message) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("MANUFACTURE");
      RecordSet headerRs = (RecordSet) recordSet.value;

      // Maps each output column name to the qualified column it comes from. This is needed because
      // headerQuery renames several joined columns: RCV_WAREH_NUM is E.UNIT_NUM and OPR_NAME is
      // H.FULL_NAME.
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("MFO_NUM", "A.MFO_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("MFO_TYPE", "A.MFO_TYPE");
      fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "E.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
      fieldMap.put("WS_ID", "A.WS_ID");
      fieldMap.put("WS_NUM", "K.WS_NUM");
      fieldMap.put("WS_NAME", "K.WS_NAME");
      fieldMap.put("DMD_UNIT_ID", "A.DMD_UNIT_ID");
      fieldMap.put("DMD_UNIT_NUM", "M.UNIT_NUM");
      fieldMap.put("DMD_UNIT_NAME", "N.UNIT_NAME");
      fieldMap.put("DMD_WAREH_ID", "A.DMD_WAREH_ID");
      fieldMap.put("DMD_WAREH_NUM", "O.UNIT_NUM");
      fieldMap.put("DMD_WAREH_NAME", "P.UNIT_NAME");
      fieldMap.put("EX_MFO_NUM", "A.EX_MFO_NUM");
      fieldMap.put("MF_ENABLED", "A.MF_ENABLED");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_VAL", "A.TTL_VAL");
      fieldMap.put("REQD_DATE", "A.REQD_DATE");
      fieldMap.put("MULTI_IMPL", "A.MULTI_IMPL");
      fieldMap.put("TASKS_IN_RCV", "A.TASKS_IN_RCV");
      fieldMap.put("TTL_FIN_QTY", "A.TTL_FIN_QTY");
      fieldMap.put("TTL_FIN_VAL", "A.TTL_FIN_VAL");
      fieldMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
      fieldMap.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
      fieldMap.put("TTL_RWK_QTY", "A.TTL_RWK_QTY");
      fieldMap.put("TTL_RWK_VAL", "A.TTL_RWK_VAL");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "G.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "H.FULL_NAME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "I.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "J.FULL_NAME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("REMARKS", "A.REMARKS");

      StringBuffer predicate = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // The permission is checked against Global.UNKNOWN_ID rather than a specific order. A
      // refusal leaves its reason in message, and the catch below returns false.
      if (!suph.validate(null, "MANUFACTURE_ORDER_VIEW", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }
      // A null starting date means no lower bound on DOC_DATE; otherwise only documents dated on
      // or after it are listed.
      VariantHolder startingDate = new VariantHolder();
      if (!suph.getStartingDate(null, startingDate, message))
        throw new Exception(message.value);
      if (startingDate.value != null) {
        if (predicate.length() > 0) {
          predicate.append(" AND ");
        }
        // The date is written into the SQL text as an eight-digit year-month-day literal passed to
        // $STRTODATE$, not bound as a parameter. The SimpleDateFormat pattern and the $STRTODATE$
        // conversion must therefore agree.
        predicate
            .append("(A.DOC_DATE >= $STRTODATE$('")
            .append(new SimpleDateFormat("yyyyMMdd")
                .format((Date) startingDate.value)).append("'))");
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(ns, headerQuery, predicate.toString(), "", "",
          "MFO_NUM", boundKey, fieldMap);

      // UNIT_ID is bound only after composeSql has prepared the statement that contains the named
      // parameter. The value comes from the session, so a user sees only orders of the unit they
      // are logged into.
      ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));

      ResultSet rs = ns.executeQuery();

      RecordSetHelper.loadFromResultSet(rs, headerRs);

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Inserts a new order from changeSets, an array of two DeltaRecordSets with the header at [0]
   * and the detail at [1]. The header must be exactly one record in state 1; modify requires state
   * 2 instead. The order number comes from boundKey when it carries one, otherwise from the
   * MFO_NUM sequence of SysRefNumberHome. The new key {session OWNER_ID, number} is returned in
   * newKey, and the saved deltas are returned in changes so the client sees the values the server
   * set.
   */
  public boolean add(Object boundKey, Object changeSets, VariantHolder<Object> newKey,
      VariantHolder<Object> changes, VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) changeSets)[0];
      DeltaRecordSet deltaDetail = ((DeltaRecordSet[]) changeSets)[1];

      // Anything other than a single record in state 1 is refused with an
      // IllegalArgumentException, which the catch turns into false and a rollback.
      if (deltaHeader.recordCount() != 1
          || deltaHeader.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // The new order always belongs to the session's unit, whatever unit the client or boundKey
      // names.
      BigDecimal ownerId = (BigDecimal) (WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_ADD", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      SysRefNumberHome srnh = WaiterFactory
          .getWaiter(SysRefNumberHome.class);

      String mfoNum = null;

      // If boundKey is null or {unit, null}, the next number is drawn from SysRefNumberHome for
      // the session unit. A boundKey of {unit, "A1"} keeps "A1" as the order number.
      if (boundKey == null || ((Object[]) boundKey)[1] == null) {
        mfoNum = (String) srnh
            .fetch("MFO_NUM", ownerId, 1);
      } else {
        mfoNum = (String) ((Object[]) boundKey)[1];
      }

      newKey.value = new Object[] { ownerId, mfoNum };

      SysInformationHome sih = WaiterFactory
          .getWaiter(SysInformationHome.class);

      java.util.Date now = sih.now();

      // A blank document date defaults to the server time from SysInformationHome rather than the
      // client clock; a date the client sent is kept.
      if (deltaHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
        deltaHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // Totals start at zero, so an order saved without detail lines is stored with 0 rather than
      // whatever the client sent. When lines exist, these are replaced below by the aggregated
      // values.
      deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      deltaHeader.getNewRecord(0).getField("TASKS_IN_RCV")
          .setNumber(BigDecimal.ZERO);

      // Operator id, number and name always come from the session's USER_ID, USER_NUMBER and
      // USER_NAME topics, overriding anything the client sent. The operation time is the same
      // server time used for the date.
      deltaHeader.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "USER_ID"));
      deltaHeader.getNewRecord(0).getField("OPR_NUM").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER"));
      deltaHeader.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
      deltaHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // Every new order starts unchecked ("F"), at progress "PG", not suspended and not cancelled.
      // "PG" is the only progress that modify and confirm accept, and one of the two that remove
      // accepts.
      deltaHeader.getNewRecord(0).getField("EFFECTIVE").setString("F");
      deltaHeader.getNewRecord(0).getField("PROGRESS").setString("PG");
      deltaHeader.getNewRecord(0).getField("SUSPENDED").setString("F");
      deltaHeader.getNewRecord(0).getField("CANCELLED").setString("F");

      // One ResolveHelper writes the header. It then writes the detail lines with its table
      // switched to MFO_DTL but the same connection, option and key map.
      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MFO";
      resolveHelper.option = 1;

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", ownerId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      // Columns owned by later steps are never written from the client here: the received,
      // finished and rework totals, and the checker fields. TTL_FIN_QTY and TTL_FIN_VAL are still
      // set below from the aggregate of the lines.
      resolveHelper.omitFields = new String[] { "TTL_RCV_QTY", "TTL_RCV_VAL",
          "TTL_FIN_QTY", "TTL_FIN_VAL", "TTL_RWK_QTY", "TTL_RWK_VAL",
          "CHKR_ID", "CHK_TIME" };

      resolveHelper.save(deltaHeader);

      // With no detail records, the header keeps its zero totals and no aggregation runs.
      if (deltaDetail.recordCount() > 0) {
        resolveHelper.table = "MFO_DTL";
        resolveHelper.omitFields = new String[] { "RCV_QTY", "RCV_VAL",
            "RWK_QTY", "RWK_VAL" };

        resolveHelper.save(deltaDetail);

        // Each Aggregate pairs an MFO_DTL column with the MFO total it feeds. The values come back
        // in array order, so index 0 is TTL_QTY, 1 is TTL_VAL, 2 is TTL_FIN_QTY and 3 is
        // TTL_FIN_VAL in the assignments below.
        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "QTY",
                "TTL_QTY"),
            new ResolveHelper.Aggregate(0, "VAL",
                "TTL_VAL"),
            new ResolveHelper.Aggregate(0, "FIN_QTY",
                "TTL_FIN_QTY"),
            new ResolveHelper.Aggregate(0, "FIN_VAL",
                "TTL_FIN_VAL") };

        Object[] aggrValues = resolveHelper.aggregate(aggregates, "MFO");

        if (deltaHeader.recordCount() == 1) {
          deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) aggrValues[0]);
          deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber(
              (BigDecimal) aggrValues[1]);
          deltaHeader.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
              (BigDecimal) aggrValues[2]);
          deltaHeader.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
              (BigDecimal) aggrValues[3]);
        }
      }

      // The result has three slots. Only the header [0] and detail [1] copies are filled; the
      // third stays an empty DeltaRecordSet.
      DeltaRecordSet[] resultSet = {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()
      };

      RecordSetHelper.saveToDeltaRecordSet(deltaHeader, resultSet[0]);
      RecordSetHelper.saveToDeltaRecordSet(deltaDetail, resultSet[1]);

      changes.value = resultSet;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Marking the transaction for rollback undoes a header that was already saved when a later
      // step, such as saving the lines, fails.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates an order that is still at progress "PG", not suspended and not cancelled. newKey is
   * the key the client wants; boundKey.value holds the key currently stored, or null when it is
   * unchanged. When the two differ, changeKey renames the MFO row and its MFO_DTL lines before
   * anything else is saved. Both keys must belong to the session's unit, the header must be one
   * record in state 2, and the status columns are never taken from the client.
   */
  public boolean modify(Object newKey, Object changeSets,
      VariantHolder<Object> boundKey, VariantHolder<Object> changes, VariantHolder<String> message)
      throws RemoteException {
    try {
      DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) changeSets)[0];
      DeltaRecordSet deltaDetail = ((DeltaRecordSet[]) changeSets)[1];

      if (deltaHeader.recordCount() != 1
          || deltaHeader.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_MODIFY", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();

      // The requested key's unit must equal the session's OWNER_ID. The comparison uses
      // BigDecimal.equals, which also compares scale, so 5 and 5.00 do not match.
      if (!WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID").equals(((Object[]) newKey)[0])) {
        throw new IllegalArgumentException();
      }

      // A null bound key means the key did not change. It is set to newKey so the rest of the
      // method and the caller work with one key.
      if (boundKey.value == null) {
        boundKey.value = newKey;
      } else {
        BigDecimal unitId = (BigDecimal) ((Object[]) boundKey.value)[0];
        String mfoNum = (String) ((Object[]) boundKey.value)[1];

        // compareTo is used for the unit so that values differing only in scale count as equal.
        // Only a real change of unit or number triggers changeKey.
        if (((BigDecimal) ((Object[]) newKey)[0]).compareTo(unitId) != 0
            || !((String) ((Object[]) newKey)[1]).equals(mfoNum)) {
          resolveHelper.table = "MFO";
          resolveHelper.childTables = new String[] { "MFO_DTL" };

          // childTables is set only around changeKey, so the MFO_DTL rows are rekeyed together
          // with their header. It is then cleared so the saves below act on one table at a time.
          resolveHelper.changeKey(newKey, boundKey.value);

          resolveHelper.childTables = null;
        }
      }

      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey.value)[0];
      String mfoNum = (String) ((Object[]) boundKey.value)[1];

      // Checked again on the effective key, which after the branch above may be the bound key
      // rather than newKey.
      if (!WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // A no-op UPDATE used as a guard: it touches the row only when progress is "PG" and the
      // order is neither suspended nor cancelled, so an update count other than 1 means the order
      // may not be modified. The key rename above happens before this check; if the check fails,
      // the rollback undoes it.
      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      SysInformationHome sih = WaiterFactory
          .getWaiter(SysInformationHome.class);

      java.util.Date now = sih.now();

      if (deltaHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
        deltaHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      deltaHeader.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "USER_ID"));
      deltaHeader.getNewRecord(0).getField("OPR_NUM").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER"));
      deltaHeader.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
      deltaHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      resolveHelper.table = "MFO";
      resolveHelper.option = 1;

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      // Beyond the columns add leaves out, the effective, progress, suspended and cancelled flags
      // are omitted, so a modify cannot change the order's status.
      resolveHelper.omitFields = new String[] { "TTL_RCV_QTY", "TTL_RCV_VAL",
          "TTL_FIN_QTY", "TTL_FIN_VAL", "TTL_RWK_QTY", "TTL_RWK_VAL",
          "CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED",
          "CANCELLED" };

      resolveHelper.save(deltaHeader);

      // As in add, the lines are saved first and the header totals are then copied from the
      // aggregates. With no detail changes, the stored totals are left as they were.
      if (deltaDetail.recordCount() > 0) {
        resolveHelper.table = "MFO_DTL";
        resolveHelper.omitFields = new String[] { "RCV_QTY", "RCV_VAL",
            "RWK_QTY", "RWK_VAL" };

        resolveHelper.save(deltaDetail);

        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "QTY",
                "TTL_QTY"),
            new ResolveHelper.Aggregate(0, "VAL",
                "TTL_VAL"),
            new ResolveHelper.Aggregate(0, "FIN_QTY",
                "TTL_FIN_QTY"),
            new ResolveHelper.Aggregate(0, "FIN_VAL",
                "TTL_FIN_VAL") };

        Object[] aggrValues = resolveHelper.aggregate(aggregates, "MFO");

        if (deltaHeader.recordCount() == 1) {
          deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) aggrValues[0]);
          deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber(
              (BigDecimal) aggrValues[1]);
          deltaHeader.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
              (BigDecimal) aggrValues[2]);
          deltaHeader.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
              (BigDecimal) aggrValues[3]);
        }
      }

      DeltaRecordSet[] resultSet = {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()
      };

      RecordSetHelper.saveToDeltaRecordSet(deltaHeader, resultSet[0]);
      RecordSetHelper.saveToDeltaRecordSet(deltaDetail, resultSet[1]);

      changes.value = resultSet;

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes an order and its lines. The key's unit must be the session's unit, and the order must
   * be at progress "PG" or "CN", not suspended and not cancelled. The status guard runs before the
   * permission check, and a refused permission still leads to a rollback. The deletion is audited
   * with the session's OWNER_CODE and the order number.
   */
  public boolean remove(Object boundKey, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      if (!WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS IN (:PROG_1, :PROG_2) "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_DELETE", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      ResolveHelper resolveHelper = new ResolveHelper();

      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "MFO";
      resolveHelper.childTables = new String[] { "MFO_DTL" };

      // MFO_DTL is named as the child table for removeByKey, as it is for changeKey in modify.
      resolveHelper.removeByKey(boundKey);

      ns.close();

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_DELETE", auditParams);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves an order from progress "PG" to "CN". Afterwards, depending on parameters, it may fill
   * finished quantities from ordered ones, reject lines of the global product edition, delete
   * zero-quantity lines and reject an empty order. It then broadcasts MANUFACTURE_ORDER_CONFIRMED.
   * When recordSets is given it reloads the order through get; with a null recordSets it simply
   * returns true.
   */
  public boolean confirm(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");

      int count = ns.executeUpdate();

      // Zero rows means the order is not at "PG", or is suspended or cancelled; the progress
      // update doubles as the state check.
      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      // The permission check follows the state change. If it fails, the rollback in the catch
      // reverts the progress.
      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_CONFIRM", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      // 未启用制造时，完成数量取订单数量
      ns
          .prepare("SELECT MF_ENABLED FROM MFO WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs = ns.executeQuery();

      // The row must exist because the guarded update just changed it, so the result of next() is
      // not tested.
      rs.next();

      boolean mfEnabled = BoolStr.getBoolean(rs.getString("MF_ENABLED"));

      rs.close();

      // With MF_ENABLED "F", a line of QTY 10 and VAL 50 gets FIN_QTY 10 and FIN_VAL 50. The
      // header likewise copies TTL_QTY and TTL_VAL into its finished totals.
      if (!mfEnabled) {
        ns
            .prepare("UPDATE MFO_DTL SET FIN_QTY = QTY, FIN_VAL = VAL WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        ns.executeUpdate();

        ns
            .prepare("UPDATE MFO SET TTL_FIN_QTY = TTL_QTY, TTL_FIN_VAL = TTL_VAL WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        ns.executeUpdate();
      }

      SysParameterHome sph = WaiterFactory
          .getWaiter(SysParameterHome.class);

      // PRODUCT_GLOBAL_EDITION names one product edition, and DOC_GLOBAL_EDITION_ENABLED is a
      // pattern table looked up for document type "MFO". When an edition is named but not enabled
      // for these orders, an order containing any product of that edition cannot be confirmed.
      String globalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
      PatternedCodeTable patternedTable = new PatternedCodeTable(sph
          .getValue("DOC_GLOBAL_EDITION_ENABLED"));

      boolean globalEditionEnabled = BoolStr.getBoolean(patternedTable
          .get(new String[] { "MFO" }, null));

      if (globalEdition.length() > 0 && !globalEditionEnabled) {
        ns
            .prepare("SELECT COUNT(*) AS CNT "
                + "FROM MFO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
                + "AND B.EDITION = :EDITION");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);
        ns.setString("EDITION", globalEdition);

        ResultSet c_rs = ns.executeQuery();

        if (c_rs.next() && c_rs.getInt("CNT") > 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("MFO"), mfoNum));
        }
      }

      // Two further per-document switches, each a pattern table looked up for "MFO": one deletes
      // zero-quantity lines, the other refuses an order with no lines.
      boolean clearZeroDetailLine = BoolStr.getBoolean(new PatternedCodeTable(sph
          .getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
          .get(new String[] { "MFO" }, null));
      boolean emptyDetailCheck = BoolStr.getBoolean(new PatternedCodeTable(sph
          .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
          .get(new String[] { "MFO" }, null));

      // The zero-line deletion runs before the empty check. With both switches on, an order whose
      // lines all have QTY 0 loses them all and is then refused as empty. Two lines with QTY 0 and
      // one with QTY 5 leave one line and pass.
      if (clearZeroDetailLine) {
        ns
            .prepare("DELETE FROM MFO_DTL WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM AND QTY = 0");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        ns.executeUpdate();
      }

      if (emptyDetailCheck) {
        ns
            .prepare("SELECT COUNT(*) AS CNT FROM MFO_DTL WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        ResultSet cnt_rs = ns.executeQuery();

        // No row and a count of 0 both count as empty. The message is set before throwing, so the
        // catch formats the same text.
        if (!(cnt_rs.next() && cnt_rs.getInt("CNT") != 0)) {
          message.value = MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("MFO"), mfoNum);
          throw new Exception(message.value);
        }

        cnt_rs.close();
      }

      ns.close();

      SysMessageHome smh = WaiterFactory
          .getWaiter(SysMessageHome.class);

      // The last argument carries the key as "UNIT_ID=<id>;MFO_NUM=<number>" for receivers of the
      // broadcast.
      smh.broadcast("MANUFACTURE_ORDER_CONFIRMED", unitId, Global.UNKNOWN_ID,
          new Object[] { mfoNum }, "UNIT_ID=" + unitId + ";MFO_NUM=" + mfoNum);

      // The reload goes through the home that WaiterFactory returns rather than this instance. Its
      // result, including false for a missing order, becomes the result of confirm.
      return recordSets == null ? true
          : WaiterFactory
              .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
              message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses confirm by moving progress from "CN" back to "PG". It clears the finished quantities
   * and values to null on the header and every line, whatever MF_ENABLED says, so values confirm
   * may have copied from the ordered quantities are removed. As in confirm, the permission check
   * runs after the guarded update, and a refusal rolls it back. Ends by reloading the order.
   */
  public boolean redo(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET TTL_FIN_QTY = NULL, TTL_FIN_VAL = NULL, PROGRESS = :NEW_PROGRESS "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_REDO", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      ns
          .prepare("UPDATE MFO_DTL SET FIN_QTY = NULL, FIN_VAL = NULL "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ns.executeUpdate();

      ns.close();

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Checks a confirmed order: moves it from "CN" to "CK", marks it effective and records the
   * checker and time. It then registers the goods-receiving task, plus pending stock and supply
   * for every line's full quantity, and may generate material requirements. Finally it runs the
   * check wedge, broadcasts, audits and reloads. Any failing step throws, and the rollback in the
   * catch undoes the status change along with whatever the transaction already holds.
   */
  public boolean check(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_CHECK", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      SysInformationHome sih = WaiterFactory
          .getWaiter(SysInformationHome.class);

      java.util.Date now = sih.now();

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The checker id comes from the session's USER_ID and the time from the server clock,
      // converted to a Timestamp for binding.
      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
              + "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CK");
      ns.setString("NEW_EFFECTIVE", "T");
      ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT RCV_WAREH_ID FROM MFO  WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      BigDecimal whId = oh_rs.getBigDecimal("RCV_WAREH_ID");

      // Without a receiving warehouse, the order's unit id stands in as the warehouse id for
      // pending stock. registerTask, by contrast, uses the fallback only for the owner of the
      // warehouse.
      if (whId == null) {
        whId = unitId;
      }

      // The receiving task is registered with a null autoExec, so no AUTO_EXEC value is sent. The
      // warehouse read above is used only for stock.
      registerTask(boundKey, null);

      RecordSet supplyRs = new RecordSet();

      // Reads one row per line with its product, the product class's STK_ADOPTED flag and the full
      // ordered quantity. The same record set feeds both pending stock and the supply balance
      // below.
      ns
          .prepare("SELECT A.PROD_ID, "
              + "C.STK_ADOPTED, "
              + "A.QTY "
              + "FROM ((MFO_DTL A "
              + "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
              + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), supplyRs);

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      // Pending stock is registered under "EP" for the order in the receiving warehouse. The
      // boolean is false here, as in reuse, rework and the single-receipt branch of
      // reverseReceive. receive, reverseReceive and reverseRework pass true when they hand over
      // the lines they were given.
      if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, supplyRs,
          false, message)) {
        throw new Exception(message.value);
      }

      // 按参数自动生成物料需求
      String progress = "CN";

      // The parameter is a ";"-separated list of entries of the form DOCTYPE@TAG:TAG, each tag
      // being NAME=VALUE. Only the first entry of type "MFO" is used. Its PROGRESS tag sets the
      // progress of the generated requirements (default "CN") and its MRQ_TYPE tag, when present,
      // their type. "MFO@PROGRESS=CK:MRQ_TYPE=A" yields progress "CK" and type "A"; an empty or
      // missing parameter generates nothing.
      String autoGenerateSite = WaiterFactory
          .getWaiter(SysParameterHome.class)
          .getValue("MATERIAL_REQUISITION_AUTO_GENERATE_SITE");

      if (autoGenerateSite != null && autoGenerateSite.length() > 0) {
        String[] sites = autoGenerateSite.split(";");

        for (String site : sites) {

          String[] tagData = site.split("@");

          if (tagData[0].equals("MFO")) {
            tagData = tagData[1].split(":");
            String mrqType = null;
            progress = "CN";
            // Tags other than PROGRESS and MRQ_TYPE are ignored.
            for (String tag : tagData) {
              int idx = tag.indexOf("=");
              if (tag.substring(0, idx).equals("PROGRESS")) {
                progress = tag.substring(idx + 1, tag.length());
              } else if (tag.substring(0, idx).equals("MRQ_TYPE")) {
                mrqType = tag.substring(idx + 1, tag.length());
              }
            }

            MaterialRequirementHome homeimpl_MaterialRequisitionHome = WaiterFactory
                .getWaiter(MaterialRequirementHome.class);
            // The requirement list is requested by document (BY_DOC "T") with document type "MFO"
            // and a filter tree holding the single condition MFO_NUM equals this order. The rows
            // come back in page.value.
            HashMap unit_Id = new HashMap();

            unit_Id.put("BY_DOC", "T");
            HashMap brsw = new HashMap();
            brsw.put("DOC_TYPE", "MFO");
            VariantHolder page = new VariantHolder();
            page.value = new TransientRecordSet();
            ConditionTree conditionTree = new ConditionTree();
            ConditionJointNode root = new ConditionJointNode("AND");
            conditionTree.setRoot(root);
            ConditionLeafNode condition = new ConditionLeafNode("MFO_NUM",
                RecordFieldFormat.STRING, "=");
            condition.setString(mfoNum);
            conditionTree.addChildLast(conditionTree.getRoot(), condition);
            HashMap filter = new HashMap();
            filter.put("filter", conditionTree);
            if (!homeimpl_MaterialRequisitionHome.list(unit_Id, brsw, filter,
                page, message)) {
              throw new Exception(message.value);
            }
            RecordSet mrhdRS = (RecordSet) page.value;
            // Requirements are generated only when the list returned rows for this order. An empty
            // list generates nothing and is not an error.
            if (mrhdRS.recordCount() > 0) {
              HashMap mrqData = new HashMap();
              if (mrqType != null) {
                mrqData.put("MRQ_TYPE", mrqType);
              }
              mrqData.put("PROGRESS", progress);
              mrqData.put("DOC_TYPE", "MFO");

              if (!homeimpl_MaterialRequisitionHome.generateMrq(mrqData,
                  mrhdRS, message)) {
                throw new RemoteException(message.value);
              }
            }
            // The loop stops at the first "MFO" entry, so later "MFO" entries are never read.
            break;
          }
        }
      }

      SupplyHome supplyHome = WaiterFactory
          .getWaiter(SupplyHome.class);

      // The supply balance receives the same full line quantities as pending stock.
      if (!supplyHome.register(unitId, "MFO", mfoNum, supplyRs, message)) {
        throw new Exception(message.value);
      }

      // Runs whatever WedgeManager has registered under this class's name plus ".check", with the
      // order key. It runs inside the same transaction, after all of check's own registrations and
      // before the broadcast and audit.
      WedgeManager.run(ManufactureOrderWaiter.class.getName() + ".check", boundKey);

      SysMessageHome smh = WaiterFactory
          .getWaiter(SysMessageHome.class);

      smh.broadcast("MANUFACTURE_ORDER_CHECKED", unitId, Global.UNKNOWN_ID,
          new Object[] { mfoNum }, "UNIT_ID=" + unitId + ";MFO_NUM=" + mfoNum);

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_CHECK", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: moves progress from "CK" to "CN" and clears the effective flag and the
   * checker. It refuses when any line has been received or reworked, or finished when
   * manufacturing is enabled. It then cancels the receiving task and removes pending stock and
   * supply, and abolishes generated material requirements when the parameter holds an "MFO" entry.
   * Finally it runs the uncheck wedge, audits and reloads.
   */
  public boolean uncheck(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_UNCHECK", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
              + "CHKR_ID = NULL, CHK_TIME = NULL "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      ns.setString("NEW_EFFECTIVE", "F");

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT MF_ENABLED, RCV_WAREH_ID FROM MFO "
              + " WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      BigDecimal whId = oh_rs.getBigDecimal("RCV_WAREH_ID");
      boolean mfEnabled = BoolStr.getBoolean(oh_rs.getString("MF_ENABLED"));

      if (whId == null) {
        whId = unitId;
      }

      // Finds any line that has activity. FIN_QTY is tested only when manufacturing is enabled,
      // because otherwise confirm copied QTY into FIN_QTY and every non-zero line would block.
      // Null quantities never match, since a comparison with null is not true. With MF_ENABLED
      // "F", a line with FIN_QTY 10, RCV_QTY null and RWK_QTY 0 does not block.
      StringBuffer sb = new StringBuffer(
          "SELECT MFO_NUM FROM MFO_DTL "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND (");

      if (mfEnabled) {
        sb.append("FIN_QTY <> 0 OR ");
      }

      sb.append("RCV_QTY <> 0 OR RWK_QTY <> 0) ");

      ns.prepare(sb.toString());

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      // Finding a row after the status was already changed throws, and the rollback restores "CK"
      // and the checker.
      if (ns.executeQuery().next()) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      cancelTask(boundKey);

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      // Pending stock is deregistered from the same warehouse-or-unit id that check registered it
      // under.
      if (!sh.deregisterPending(whId, "EP", "MFO", unitId, mfoNum, message)) {
        throw new Exception(message.value);
      }

      SupplyHome supplyHome = WaiterFactory
          .getWaiter(SupplyHome.class);

      if (!supplyHome.deregister(unitId, "MFO", mfoNum, message)) {
        throw new Exception(message.value);
      }

      // 取消物料需求
      String autoGenerateSite = WaiterFactory
          .getWaiter(SysParameterHome.class)
          .getValue("MATERIAL_REQUISITION_AUTO_GENERATE_SITE");

      // Only the presence of an "MFO" entry matters here; its tags are not read. Requirements are
      // abolished by the related document "MFO", unit and number.
      if (autoGenerateSite != null && autoGenerateSite.length() > 0) {
        String[] sites = autoGenerateSite.split(";");

        for (String site : sites) {
          String[] tagData = site.split("@");

          if (tagData[0].equals("MFO")) {
            MaterialRequirementHome homeimpl_MaterialRequisitionHome = WaiterFactory
                .getWaiter(MaterialRequirementHome.class);
            if (!homeimpl_MaterialRequisitionHome.abolishMrqByRelDoc(
                "MFO", unitId, mfoNum, message)) {
              throw new Exception(message.value);
            }
            break;
          }
        }
      }

      // Wedge counterpart of the one in check, keyed by the class name plus ".uncheck".
      WedgeManager.run(ManufactureOrderWaiter.class.getName() + ".uncheck", boundKey);

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_UNCHECK", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Suspends an order at any progress other than "CL", provided it is not already suspended and
   * not cancelled. It then suspends the order's goods-receiving task at the same receiving unit
   * that registerTask uses. The permission check comes first here. Ends with an audit and a
   * reload.
   */
  public boolean suspend(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_SUSPEND", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Only the SUSPENDED flag changes. PROGRESS is only read, so the order resumes at the same
      // stage.
      ns
          .prepare("UPDATE MFO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CL");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "T");

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID "
              + "FROM MFO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs = ns.executeQuery();

      rs.next();

      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

      if (rcvUnitId == null) {
        rcvUnitId = unitId;
      }

      rs.close();

      GoodsReceivingTaskHome grth = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);

      // The receiving side is asked to suspend the task for every non-closed order, including
      // orders never checked. If it refuses, the whole suspension is rolled back.
      if (!grth.suspend(rcvUnitId, "MFO", unitId, mfoNum, null, message)) {
        throw new Exception(message.value);
      }

      ns.close();

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_SUSPEND", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Lifts a suspension at any progress, as long as the order is not cancelled, then resumes the
   * goods-receiving task at the receiving unit. The guarded update runs before the permission
   * check, and a refused permission rolls it back. Ends with an audit and a reload.
   */
  public boolean resume(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("SUSPENDED", "T");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "F");

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_RESUME", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      ns
          .prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID "
              + "FROM MFO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs = ns.executeQuery();

      rs.next();

      BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

      if (rcvUnitId == null) {
        rcvUnitId = unitId;
      }

      rs.close();

      GoodsReceivingTaskHome grth = WaiterFactory
          .getWaiter(GoodsReceivingTaskHome.class);

      if (!grth.resume(rcvUnitId, "MFO", unitId, mfoNum, message)) {
        throw new Exception(message.value);
      }

      ns.close();

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_RESUME", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Cancels an order by setting CANCELLED "T" and EFFECTIVE "F", leaving PROGRESS unchanged. An
   * order at "PG" or "CN" may always be cancelled; one at "CK" only while nothing has been
   * received, finished or reworked. For a "CK" order, the registrations made by check are undone
   * too: pending stock, supply, the receiving task and, when configured, material requirements.
   */
  public boolean abolish(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_ABOLISH", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // AND binds tighter than OR, so the parenthesis reads as: progress "CK" with all three
      // totals at 0 (null counting as 0), or progress "PG" or "CN". A "CK" order with TTL_FIN_QTY
      // 5 matches nothing and is refused; a "CN" order with any totals is accepted.
      ns
          .prepare("UPDATE MFO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND (PROGRESS = :PROG_3 AND $IIF$(TTL_RCV_QTY IS NULL, 0, TTL_RCV_QTY) = 0 "
              + "AND $IIF$(TTL_FIN_QTY IS NULL, 0, TTL_FIN_QTY) = 0  AND $IIF$(TTL_RWK_QTY IS NULL, 0 ,TTL_RWK_QTY) =  0 "
              + "OR PROGRESS IN (:PROG_1, :PROG_2)) "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("PROG_3", "CK");

      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      ns.setString("NEW_CANCELLED", "T");
      ns.setString("NEW_EFFECTIVE", "F");

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      // The cancellation leaves progress unchanged, so reading it back tells whether the order had
      // been checked and its registrations must be undone.
      ns.prepare("SELECT PROGRESS FROM MFO " + " WHERE UNIT_ID = :UNIT_ID "
          + "AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs = ns.executeQuery();

      rs.next();

      if (rs.getString("PROGRESS").equals("CK")) {
        ns.prepare("SELECT RCV_WAREH_ID FROM MFO "
            + " WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        ResultSet rs1 = ns.executeQuery();

        rs1.next();

        BigDecimal whId = rs1.getBigDecimal("RCV_WAREH_ID");

        if (whId == null) {
          whId = unitId;
        }

        // Uses the same warehouse fallback as uncheck, but here the receiving task is cancelled
        // after the stock and supply deregistration.
        StockHome sh = WaiterFactory.getWaiter(StockHome.class);

        if (!sh.deregisterPending(whId, "EP", "MFO", unitId, mfoNum, message)) {
          throw new Exception(message.value);
        }

        SupplyHome supplyHome = WaiterFactory
            .getWaiter(SupplyHome.class);

        if (!supplyHome.deregister(unitId, "MFO", mfoNum, message)) {
          throw new Exception(message.value);
        }

        cancelTask(boundKey);

        String autoGenerateSite = WaiterFactory
            .getWaiter(SysParameterHome.class)
            .getValue("MATERIAL_REQUISITION_AUTO_GENERATE_SITE");

        if (autoGenerateSite != null && autoGenerateSite.length() > 0) {
          String[] sites = autoGenerateSite.split(";");

          for (String site : sites) {
            String[] tagData = site.split("@");

            if (tagData[0].equals("MFO")) {
              MaterialRequirementHome homeimpl_MaterialRequisitionHome = WaiterFactory
                  .getWaiter(MaterialRequirementHome.class);
              if (!homeimpl_MaterialRequisitionHome.abolishMrqByRelDoc(
                  "MFO", unitId, mfoNum, message)) {
                throw new Exception(message.value);
              }
              break;
            }
          }
        }

      }

      ns.close();

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_ABOLISH", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Closes a multi-receipt order at "CK" that has no receipt in progress (TASKS_IN_RCV 0), moving
   * it to "CL". It cancels the receiving task, removes pending stock and writes the unreceived
   * differences into the supply balance. Then it broadcasts, audits and reloads.
   */
  public boolean close(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_CLOSE", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // MULTI_IMPL "T" and TASKS_IN_RCV 0 are part of the guard. An order with a receipt under
      // way, or a single-receipt order, cannot be closed.
      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND MULTI_IMPL = :MULTI_IMPL AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
              + "AND TASKS_IN_RCV = :TASKS_IN_RCV");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setBigDecimal("TASKS_IN_RCV", BigDecimal.ZERO);
      ns.setString("MULTI_IMPL", "T");
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CL");

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT RCV_WAREH_ID FROM MFO "
              + " WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs1 = ns.executeQuery();

      rs1.next();

      BigDecimal whId = rs1.getBigDecimal("RCV_WAREH_ID");

      if (whId == null) {
        whId = unitId;
      }

      cancelTask(boundKey);

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      if (!sh.deregisterPending(whId, "EP", "MFO", unitId, mfoNum, message)) {
        throw new Exception(message.value);
      }

      // 把差异写入供应协调表
      RecordSet supplyRs = new RecordSet();

      // For each line, the difference received minus ordered minus reworked (nulls counting as 0)
      // is written to the supply balance; lines with a difference of 0 are left out. QTY 100,
      // RCV_QTY 80 and RWK_QTY 5 give 80 - 100 - 5 = -25. A line of QTY 100 fully received with no
      // rework gives 0 and is skipped.
      ns
          .prepare("SELECT A.PROD_ID, "
              + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - "
              + "A.QTY - "
              + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY) AS QTY "
              + "FROM MFO_DTL A "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
              + "AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - "
              + "A.QTY - "
              + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY)) <> 0");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), supplyRs);

      SupplyHome supplyHome = WaiterFactory
          .getWaiter(SupplyHome.class);

      if (!supplyHome.register(unitId, "MFO", mfoNum, supplyRs, message)) {
        throw new Exception(message.value);
      }

      // 广播消息
      SysMessageHome smh = WaiterFactory
          .getWaiter(SysMessageHome.class);

      smh.broadcast("MANUFACTURE_ORDER_CLOSED", unitId, Global.UNKNOWN_ID,
          new Object[] { mfoNum }, "UNIT_ID=" + unitId + ";MFO_NUM=" + mfoNum);

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_CLOSE", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reopens a closed order: moves it from "CL" back to "CK" and stamps the current user and server
   * time as operator. It then re-registers pending stock and supply for what is still outstanding
   * and registers a new receiving task with AUTO_EXEC false. Ends with an audit and a reload.
   */
  public boolean reuse(Object boundKey, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      SysUserPaHome suph = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!suph.validate(null, "MANUFACTURE_ORDER_REUSE", Global.UNKNOWN_ID,
          message)) {
        throw new Exception(message.value);
      }

      SysInformationHome sih = WaiterFactory
          .getWaiter(SysInformationHome.class);

      java.util.Date now = sih.now();

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, OPR_ID = :NEW_OPR_ID, OP_TIME = :NEW_OP_TIME "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CL");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CK");
      ns.setBigDecimal("NEW_OPR_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      ns.setTimestamp("NEW_OP_TIME", new Timestamp(now.getTime()));

      int count = ns.executeUpdate();

      if (count == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT RCV_WAREH_ID FROM MFO WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet rs = ns.executeQuery();

      rs.next();

      BigDecimal whId = rs.getBigDecimal("RCV_WAREH_ID");

      if (whId == null) {
        whId = unitId;
      }

      RecordSet supplyRs = new RecordSet();

      // Outstanding per line is ordered minus received plus reworked, nulls as 0, with zero lines
      // skipped. QTY 100, RCV_QTY 80 and RWK_QTY 5 give 25, the opposite sign of the -25 that
      // close writes for the same line.
      ns
          .prepare("SELECT A.PROD_ID, "
              + "C.STK_ADOPTED, "
              + "A.QTY - "
              + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) + "
              + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY) AS QTY "
              + "FROM ((MFO_DTL A "
              + "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
              + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
              + "AND (A.QTY - "
              + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) + "
              + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY)) <> 0");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), supplyRs);

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, supplyRs,
          false, message)) {
        throw new Exception(message.value);
      }

      SupplyHome supplyHome = WaiterFactory
          .getWaiter(SupplyHome.class);

      if (!supplyHome.register(unitId, "MFO", mfoNum, supplyRs, message)) {
        throw new Exception(message.value);
      }

      // The task is registered last, after stock and supply, with AUTO_EXEC false. registerTask
      // computes the task totals itself from the header totals minus TTL_RCV_QTY and TTL_RCV_VAL.
      registerTask(boundKey, false);

      Object[] auditParams = {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), mfoNum };

      SysAuditHome sah = WaiterFactory
          .getWaiter(SysAuditHome.class);

      sah.audit(unitId, "MANUFACTURE_ORDER_REUSE", auditParams);

      return WaiterFactory
          .getWaiter(ManufactureOrderHome.class).get(boundKey, recordSets,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Marks the start of a receipt against a checked order by incrementing TASKS_IN_RCV. A
   * single-receipt order also moves from "CK" to "RG" and its pending receiving task is cancelled.
   * A multi-receipt order stays at "CK" and keeps its task. Failures come back as false with a
   * rollback.
   */
  public boolean startReceive(Object boundKey, VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // This first guard only requires the order not to be suspended; cancellation is tested by
      // the progress update further down.
      ns
          .prepare("UPDATE MFO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns.prepare("SELECT MULTI_IMPL FROM MFO "
          + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      boolean multiImpl = BoolStr.getBoolean(oh_rs.getString("MULTI_IMPL"));

      oh_rs.close();

      // TASKS_IN_RCV counts receipts under way, and close requires it to be 0. A multi-receipt
      // order with one receipt running goes to 2 and stays at "CK".
      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV =TASKS_IN_RCV + 1 "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS = :PROGRESS");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      // A single-receipt order moves to "RG", so a second startReceive finds no "CK" row and
      // fails. A multi-receipt order keeps "CK" and can start again.
      if (!multiImpl) {
        ns.setString("NEW_PROGRESS", "RG");
      } else {
        ns.setString("NEW_PROGRESS", "CK");
      }

      ns.setString("PROGRESS", "CK");

      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      // 取消生产中的收货任务
      if (!multiImpl) {
        // A single-receipt order's open task is withdrawn once receiving starts; stopReceive
        // registers it again.
        cancelTask(boundKey);
      }

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes startReceive by decrementing TASKS_IN_RCV. A single-receipt order returns from "RG" to
   * "CK" and gets a fresh receiving task. A multi-receipt order must be at "CK" and keeps its
   * existing task.
   */
  public boolean stopReceive(Object boundKey, VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns
          .prepare("UPDATE MFO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns.prepare("SELECT MULTI_IMPL FROM MFO "
          + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      boolean multiImpl = BoolStr.getBoolean(oh_rs.getString("MULTI_IMPL"));

      oh_rs.close();

      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV =TASKS_IN_RCV - 1 "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS = :PROGRESS");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ns.setString("NEW_PROGRESS", "CK");

      // The expected current progress depends on the flag: "CK" for multi-receipt and "RG" for
      // single-receipt, matching what startReceive set.
      if (multiImpl) {
        ns.setString("PROGRESS", "CK");
      } else {
        ns.setString("PROGRESS", "RG");
      }

      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns.close();

      // 新生成生产中的收货任务
      if (!multiImpl) {
        // The task is registered after the statement is closed, and only for single-receipt
        // orders, restoring the one startReceive cancelled.
        registerTask(boundKey, false);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Books a completed receipt. It writes the received quantities and values from changeSets[0]
   * onto the order's lines, updates the received totals and adjusts pending stock and supply. It
   * then decrements TASKS_IN_RCV and moves a single-receipt order from "RG" to "RD". A
   * multi-receipt order may be closed automatically when everything expected has arrived;
   * otherwise it gets a new receiving task.
   */
  public boolean receive(Object boundKey, Object changeSets,
      VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      RecordSet detailRs = ((RecordSet[]) changeSets)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 检查状态改变是否正确
      ns
          .prepare("UPDATE MFO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      // A refusal here means the order is suspended or cancelled; nothing has been written yet.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT RCV_WAREH_ID, MULTI_IMPL FROM MFO "
              + " WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      BigDecimal whId = oh_rs.getBigDecimal("RCV_WAREH_ID");

      if (whId == null) {
        whId = unitId;
      }

      boolean multiImpl = BoolStr.getBoolean(oh_rs.getString("MULTI_IMPL"));

      oh_rs.close();

      SysParameterHome sph = WaiterFactory
          .getWaiter(SysParameterHome.class);

      String globalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
      // Global-edition handling is off when no global edition is named; otherwise the pattern
      // table for "MFO" decides. The value is captured by DetailAdapter below.
      boolean globalEditionEnabled = globalEdition.length() > 0
          ? BoolStr.getBoolean(new PatternedCodeTable(sph
              .getValue("DOC_GLOBAL_EDITION_ENABLED")).get(
              new String[] { "MFO" }, null)) : false;

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "MFO_DTL";

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      HashMap initValues = new HashMap();

      // Listener for the detail fill; the helper calls beforeInsert with each record it is about
      // to insert. With global editions enabled, the record's product is accepted when the order
      // has a line of the global edition with the same product class, colour and spec. In that
      // case the line's unit price, plus zero QTY and VAL, are put into initValues and false is
      // returned to the helper. Every other case is refused with MSG_DOC_IS_NOT_SPL_ENABLED,
      // wrapped in a DataException.
      class DetailAdapter extends ResolveAdapter {
        NamedStatement ns;

        ResultSet rs;

        /**
         * Cache of the order's global-edition lines with their class, colour, spec and unit price.
         * It is loaded on the first insert and reused for the rest of this receipt.
         */
        RecordSet h_rs = null;

        /**
         * Attributes of the product currently being inserted. They are reset to null when the
         * product is not found, so the locate below then searches for nulls.
         */
        BigDecimal prodClsId = null;
        BigDecimal colorId = null;
        BigDecimal specId = null;

        /**
         * Prepares the product lookup once; each beforeInsert call only rebinds PROD_ID.
         */
        public DetailAdapter() throws Exception {
          ns = new NamedStatement(TxUnit.getConnection());
          ns
              .prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
        }

        public boolean beforeInsert(Record newRecord) throws DataException {
          try {
            // Without global editions the lookup is skipped entirely and the record falls through
            // to the refusal below.
            if (globalEditionEnabled) {
              ns.setBigDecimal("PROD_ID", newRecord.getField("PROD_ID")
                  .getNumber());

              rs = ns.executeQuery();

              if (rs.next()) {
                prodClsId = rs.getBigDecimal("PROD_CLS_ID");
                colorId = rs.getBigDecimal("COLOR_ID");
                specId = rs.getBigDecimal("SPEC_ID");
              } else {
                prodClsId = null;
                colorId = null;
                specId = null;
              }

              rs.close();

              // h_rs is built at most once per DetailAdapter, that is once per receive call. It
              // uses its own statement so the prepared product lookup in ns is not replaced.
              if (h_rs == null) {
                NamedStatement my_ns = new NamedStatement(TxUnit
                    .getConnection());

                my_ns
                    .prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE "
                        + "FROM MFO_DTL A "
                        + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
                        + "AND B.EDITION = :EDITION");

                my_ns.setBigDecimal("UNIT_ID", unitId);
                my_ns.setString("MFO_NUM", mfoNum);
                my_ns.setString("EDITION", globalEdition);

                ResultSet hh_rs = my_ns.executeQuery();

                h_rs = new RecordSet();

                RecordSetHelper.loadFromResultSet(hh_rs, h_rs);

                my_ns.close();
              }

              // locate searches from record 0 for the first line whose class, colour and spec
              // equal the product's; a negative index means none. A received product of class 7,
              // colour 2 and spec 3 matches a global-edition line with those same three ids.
              int idx = h_rs.locate(0, new String[] { "PROD_CLS_ID",
                  "COLOR_ID", "SPEC_ID" }, new Object[] { prodClsId, colorId,
                  specId }, 0);

              if (idx >= 0) {
                Record my_record = h_rs.getRecord(idx);

                // initValues is the same map handed to the helper as its initValues, so these
                // entries are the starting values of the inserted line: the matched line's price,
                // and an ordered quantity and value of 0. The entries are overwritten on each
                // match.
                initValues.put("UNIT_PRICE", my_record.getField("UNIT_PRICE")
                    .getNumber());
                initValues.put("VAL", BigDecimal.ZERO);
                initValues.put("QTY", BigDecimal.ZERO);

                return false;
              }
            }

            // Reached when global editions are off or no global-edition line matched. Any
            // exception, this one included, leaves as a DataException carrying only the message.
            throw new IllogicException(MessageFormat.format(DataModel
                .getDefault().getSentence("MSG_DOC_IS_NOT_SPL_ENABLED"),
                DataModel.getDefault().getCaption("MFO"), mfoNum));
          } catch (Exception e) {
            throw new DataException(e.getMessage());
          }
        }
      }

      resolveHelper.listener = new DetailAdapter();
      resolveHelper.initValues = initValues;
      resolveHelper.map = map;

      // Each entry pairs an MFO_DTL column with the detailRs field it is filled from, so the
      // incoming QTY and VAL land in RCV_QTY and RCV_VAL. rework and produce use the same pattern
      // for the RWK and FIN columns.
      map.put("RCV_QTY", "QTY");
      map.put("RCV_VAL", "VAL");

      resolveHelper.fillIn(detailRs, new String[] { "QTY", "VAL" }, null);

      // The helper holds this same map, so clearing it keeps the pairing from applying to the
      // aggregate call below.
      map.clear();

      ResolveHelper.Aggregate[] aggregates = {
          new ResolveHelper.Aggregate(0, "RCV_QTY",
              "TTL_RCV_QTY"),
          new ResolveHelper.Aggregate(0, "RCV_VAL",
              "TTL_RCV_VAL") };

      // Recomputes TTL_RCV_QTY and TTL_RCV_VAL on the header from the line columns just filled;
      // the returned values are not needed here.
      resolveHelper.aggregate(aggregates, "MFO");

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      // A multi-receipt order passes this receipt's lines to pending stock with the flag true. A
      // single-receipt order has finished receiving, so its pending stock is removed entirely.
      if (multiImpl) {
        if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, detailRs,
            true, message)) {
          throw new Exception(message.value);
        }
      } else {
        if (!sh.deregisterPending(whId, "EP", "MFO", unitId, mfoNum, message)) {
          throw new Exception(message.value);
        }
      }

      // 把差异写入供应协调表
      if (!multiImpl) {
        // Same difference as in close: received minus ordered minus reworked per non-zero line. It
        // is written only for single-receipt orders, which are finished after this receipt.
        RecordSet supplyRs = new RecordSet();

        ns
            .prepare("SELECT A.PROD_ID, "
                + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - "
                + "A.QTY - "
                + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY) AS QTY "
                + "FROM MFO_DTL A "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
                + "AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - "
                + "A.QTY - "
                + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY)) <> 0");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), supplyRs);

        SupplyHome supplyHome = WaiterFactory
            .getWaiter(SupplyHome.class);

        if (!supplyHome.register(unitId, "MFO", mfoNum, supplyRs, message)) {
          throw new Exception(message.value);
        }
      }

      // Ends the receipt by decrementing TASKS_IN_RCV. A single-receipt order moves from "RG" to
      // "RD", while a multi-receipt order stays at "CK". This guard does not test CANCELLED.
      ns.prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV =TASKS_IN_RCV - 1 WHERE UNIT_ID = :UNIT_ID "
          + "AND MFO_NUM = :MFO_NUM AND PROGRESS =:PROGRESS AND SUSPENDED = :SUSPENDED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      if (multiImpl) {
        ns.setString("NEW_PROGRESS", "CK");
        ns.setString("PROGRESS", "CK");
      } else {
        ns.setString("NEW_PROGRESS", "RD");
        ns.setString("PROGRESS", "RG");
      }

      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      // Auto-close is a global switch. It applies only to multi-receipt orders, and only when the
      // TASKS_IN_RCV read below is 0, meaning no other receipt is still running.
      boolean autoClose = BoolStr.getBoolean(sph
          .getValue("MFO_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"));

      boolean closed = false;

      if (autoClose && multiImpl) {
        // 查看还有没有收货中的生产物料收货任务
        ns.prepare("SELECT TASKS_IN_RCV FROM MFO "
            + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        ResultSet oh_rs2 = ns.executeQuery();

        oh_rs2.next();

        BigDecimal tasks_in_rcv = oh_rs2.getBigDecimal("TASKS_IN_RCV");

        oh_rs2.close();

        if (tasks_in_rcv.intValue() == 0) {
          int count = 0;

          // With global editions enabled, completion is judged in two steps. First, any line of a
          // product outside the global edition that is still short of its ordered quantity keeps
          // the order open.
          if (globalEditionEnabled) {
            // 有版本不相同的产品并且数量超过了收货数量
            ns
                .prepare("SELECT COUNT(*) AS CNT "
                    + "FROM MFO_DTL A "
                    + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
                    + "AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) "
                    + "AND B.EDITION <> :EDITION");

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MFO_NUM", mfoNum);
            ns.setString("EDITION", globalEdition);

            ResultSet c_rs2 = ns.executeQuery();

            if (c_rs2.next()) {
              count = c_rs2.getInt("CNT");
            }

            c_rs2.close();

            if (count == 0) {
              // 同一个（大类，颜色，规格）的产品数量超过了收货数量
              ns
                  .prepare("SELECT COUNT(*) AS CNT "
                      + "FROM ("
                      + "SELECT A.PROD_ID "
                      + "FROM ((MFO_DTL A "
                      + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                      + "INNER JOIN MFO_DTL A2 ON (A.UNIT_ID = A2.UNIT_ID AND A.MFO_NUM = A2.MFO_NUM)) "
                      + "INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) "
                      + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
                      + "AND B.EDITION = :EDITION "
                      + "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
                      + "AND B.COLOR_ID = B2.COLOR_ID "
                      + "AND B.SPEC_ID = B2.SPEC_ID "
                      + "GROUP BY A.PROD_ID, A.QTY "
                      + "HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))"
                      + ") A");

              // Second, each global-edition line is compared with the over-receipts of other
              // editions with the same class, colour and spec: the sum of RCV_QTY minus QTY over
              // lines where more was received than ordered. The line keeps the order open while
              // its QTY is larger. A global-edition line of QTY 10 against another edition's line
              // of QTY 0 and RCV_QTY 10 gives 10 > 10, false, so the order may close. With RCV_QTY
              // 6 it stays open.
              ns.setBigDecimal("UNIT_ID", unitId);
              ns.setString("MFO_NUM", mfoNum);
              ns.setString("EDITION", globalEdition);

              ResultSet c_rs21 = ns.executeQuery();

              if (c_rs21.next()) {
                count = c_rs21.getInt("CNT");
              }

              c_rs21.close();
            }
          } else {
            // Without global editions, the order is complete when no line has QTY above RCV_QTY,
            // with a null received quantity counting as 0. Lines of 10/10 and 5/7 are complete;
            // 10/9 is not.
            ns
                .prepare("SELECT COUNT(1) AS CNT "
                    + "FROM MFO_DTL "
                    + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
                    + "AND QTY > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MFO_NUM", mfoNum);

            ResultSet c_rs2 = ns.executeQuery();

            if (c_rs2.next()) {
              count = c_rs2.getInt("CNT");
            }

            c_rs2.close();
          }

          // A count of 0 from whichever branch ran means nothing more is expected.
          if (count == 0) {
            VariantHolder changes = new VariantHolder();
            changes.value = new TransientRecordSet[] {
                new TransientRecordSet(), null, null };

            // Closing goes through the home, with a holder whose first record set receives close's
            // reload. Because close cancels the receiving task, closed then prevents a new
            // registration below.
            if (!WaiterFactory
                .getWaiter(ManufactureOrderHome.class).close(boundKey,
                changes, message)) {
              throw new Exception(message.value);
            }

            closed = true;
          }
        }
      }

      // 新生成生产中的收货任务
      if (multiImpl && !closed) {
        // A multi-receipt order that stays open gets a new receiving task, with AUTO_EXEC false,
        // for what is still outstanding.
        registerTask(boundKey, false);
      }

      // 广播消息
      SysMessageHome smh = WaiterFactory
          .getWaiter(SysMessageHome.class);

      smh.broadcast("MANUFACTURE_ORDER_RECEIVED", unitId, Global.UNKNOWN_ID,
          new Object[] { mfoNum }, "UNIT_ID=" + unitId + ";MFO_NUM=" + mfoNum);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses a booked receipt by incrementing TASKS_IN_RCV. A single-receipt order returns from
   * "RD" to "RG"; a multi-receipt order must be at "CK". The lines of changeSets[0] are filled
   * into RCV_QTY and RCV_VAL, the received totals are recomputed, and pending stock and supply are
   * registered again. No DetailAdapter is set here, so no global-edition matching takes place.
   */
  public boolean reverseReceive(Object boundKey, Object changeSets,
      VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      RecordSet detailRs = ((RecordSet[]) changeSets)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 检查状态改变是否正确
      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      // This first guard only requires the order not to be suspended or cancelled; the progress
      // update below checks the stage.
      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ns
          .prepare("SELECT RCV_WAREH_ID, MULTI_IMPL FROM MFO "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      BigDecimal whId = oh_rs.getBigDecimal("RCV_WAREH_ID");

      if (whId == null) {
        whId = unitId;
      }

      boolean multiImpl = BoolStr.getBoolean(oh_rs.getString("MULTI_IMPL"));

      ns
          .prepare("UPDATE MFO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV = TASKS_IN_RCV + 1 "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS =:PROGRESS AND SUSPENDED = :SUSPENDED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      // Inverse of the transition in receive: a single-receipt order goes from "RD" back to "RG",
      // and a multi-receipt order stays at "CK".
      if (multiImpl) {
        ns.setString("NEW_PROGRESS", "CK");
        ns.setString("PROGRESS", "CK");
      } else {
        ns.setString("NEW_PROGRESS", "RG");
        ns.setString("PROGRESS", "RD");
      }

      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "MFO_DTL";

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      resolveHelper.map = map;

      map.put("RCV_QTY", "QTY");
      map.put("RCV_VAL", "VAL");

      resolveHelper.fillIn(detailRs, new String[] { "QTY", "VAL" }, null);

      map.clear();

      ResolveHelper.Aggregate[] aggregates = {
          new ResolveHelper.Aggregate(0, "RCV_QTY",
              "TTL_RCV_QTY"),
          new ResolveHelper.Aggregate(0, "RCV_VAL",
              "TTL_RCV_VAL") };

      resolveHelper.aggregate(aggregates, "MFO");

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      // A multi-receipt order hands the reversed lines to pending stock with the flag true, as
      // receive does. A single-receipt order had its pending stock removed by receive, so the full
      // ordered quantity of every line is registered again with false, as check did.
      if (multiImpl) {
        if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, detailRs,
            true, message)) {
          throw new Exception(message.value);
        }
      } else {
        RecordSet supplyRs = new RecordSet();

        ns
            .prepare("SELECT A.PROD_ID, "
                + "C.STK_ADOPTED, "
                + "A.QTY "
                + "FROM ((MFO_DTL A "
                + "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
                + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), supplyRs);

        if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, supplyRs,
            false, message)) {
          throw new Exception(message.value);
        }
      }

      // 把差异写入供应协调表
      if (!multiImpl) {
        RecordSet supplyRs = new RecordSet();

        // The supply difference is ordered plus reworked minus received, the opposite sign of the
        // one receive writes, with zero lines skipped. QTY 100, RWK_QTY 0 and RCV_QTY 80 give 20.
        ns
            .prepare("SELECT A.PROD_ID, "
                + "A.QTY + "
                + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY) - "
                + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
                + "FROM MFO_DTL A "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM "
                + "AND (A.QTY + "
                + "$IIF$(A.RWK_QTY IS NULL, 0, A.RWK_QTY) - "
                + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("MFO_NUM", mfoNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), supplyRs);

        SupplyHome supplyHome = WaiterFactory
            .getWaiter(SupplyHome.class);

        if (!supplyHome.register(unitId, "MFO", mfoNum, supplyRs, message)) {
          throw new Exception(message.value);
        }
      }

      // 新生成生产中的收货任务
      if (multiImpl) {
        // Only a multi-receipt order gets a new task here. A single-receipt order is back at "RG",
        // where its task had already been cancelled by startReceive.
        registerTask(boundKey, false);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Books rework against a checked multi-receipt order. It fills RWK_QTY and RWK_VAL from the
   * given lines and recomputes the rework totals. The same lines, unchanged, go to pending stock
   * with the flag false and to the supply balance. A single-receipt order, or any progress other
   * than "CK", is refused with the bundle's own message.
   */
  public boolean rework(Object boundKey, Object changeSets,
      VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      RecordSet detailRs = ((RecordSet[]) changeSets)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 检查状态改变是否正确
      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM AND MULTI_IMPL = :MULTI_IMPL "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("MULTI_IMPL", "T");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_DOC_CAN_NOT_BE_REWORKED"), DataModel.getDefault()
            .getCaption("MFO"), mfoNum));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "MFO_DTL";

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      resolveHelper.map = map;

      // Same column pairing as in receive, here for the rework columns.
      map.put("RWK_QTY", "QTY");
      map.put("RWK_VAL", "VAL");

      resolveHelper.fillIn(detailRs, new String[] { "QTY", "VAL" }, null);

      map.clear();

      ResolveHelper.Aggregate[] aggregates = {
          new ResolveHelper.Aggregate(0, "RWK_QTY",
              "TTL_RWK_QTY"),
          new ResolveHelper.Aggregate(0, "RWK_VAL",
              "TTL_RWK_VAL") };

      resolveHelper.aggregate(aggregates, "MFO");

      ns
          .prepare("SELECT RCV_WAREH_ID FROM MFO WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      BigDecimal whId = oh_rs.getBigDecimal("RCV_WAREH_ID");

      if (whId == null) {
        whId = unitId;
      }

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, detailRs,
          false, message)) {
        throw new Exception(message.value);
      }

      SupplyHome supplyHome = WaiterFactory
          .getWaiter(SupplyHome.class);

      // The supply balance receives the rework lines with their quantities as given; reverseRework
      // sends the same lines negated.
      if (!supplyHome.register(unitId, "MFO", mfoNum, detailRs, message)) {
        throw new Exception(message.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses rework under the same guard. It fills the rework columns from the given lines and
   * recomputes the totals. The lines go to pending stock with the flag true and to the supply
   * balance with QTY negated.
   */
  public boolean reverseRework(Object boundKey, Object changeSets,
      VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      RecordSet detailRs = ((RecordSet[]) changeSets)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 检查状态改变是否正确
      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM AND MULTI_IMPL = :MULTI_IMPL "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("MULTI_IMPL", "T");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_DOC_CAN_NOT_BE_REVERSE_REWORKED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "MFO_DTL";

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      resolveHelper.map = map;

      map.put("RWK_QTY", "QTY");
      map.put("RWK_VAL", "VAL");

      resolveHelper.fillIn(detailRs, new String[] { "QTY", "VAL" }, null);

      map.clear();

      ResolveHelper.Aggregate[] aggregates = {
          new ResolveHelper.Aggregate(0, "RWK_QTY",
              "TTL_RWK_QTY"),
          new ResolveHelper.Aggregate(0, "RWK_VAL",
              "TTL_RWK_VAL") };

      resolveHelper.aggregate(aggregates, "MFO");

      ns
          .prepare("SELECT RCV_WAREH_ID FROM MFO WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);

      ResultSet oh_rs = ns.executeQuery();

      oh_rs.next();

      BigDecimal whId = oh_rs.getBigDecimal("RCV_WAREH_ID");

      if (whId == null) {
        whId = unitId;
      }

      StockHome sh = WaiterFactory.getWaiter(StockHome.class);

      if (!sh.registerPending(whId, "EP", "MFO", unitId, mfoNum, detailRs,
          true, message)) {
        throw new Exception(message.value);
      }

      // 取负数量写入供应协调表
      RecordSet supplyRs = new RecordSet(detailRs.getFormat());

      // Each record is cloned and its QTY negated into a record set that uses detailRs's own
      // format, so a line of QTY 3 goes to supply as -3.
      for (int i = 0; i < detailRs.recordCount(); i++) {
        Record record = (Record) detailRs.getRecord(i).clone();

        record.getField("QTY").setNumber(
            record.getField("QTY").getNumber().negate());

        supplyRs.append(record);
      }

      SupplyHome supplyHome = WaiterFactory
          .getWaiter(SupplyHome.class);

      if (!supplyHome.register(unitId, "MFO", mfoNum, supplyRs, message)) {
        throw new Exception(message.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Books production against a checked order by filling FIN_QTY and FIN_VAL from the lines in
   * changeSets[0] and recomputing TTL_FIN_QTY and TTL_FIN_VAL. Unlike rework, it does not require
   * a multi-receipt order and touches neither stock nor supply.
   */
  public boolean produce(Object boundKey, Object changeSets,
      VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      RecordSet detailRs = ((RecordSet[]) changeSets)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 检查状态改变是否正确
      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_DOC_CAN_NOT_BE_PRODUCED"), DataModel.getDefault()
            .getCaption("MFO"), mfoNum));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "MFO_DTL";

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      resolveHelper.map = map;

      map.put("FIN_QTY", "QTY");
      map.put("FIN_VAL", "VAL");

      resolveHelper.fillIn(detailRs, new String[] { "QTY", "VAL" }, null);

      map.clear();

      ResolveHelper.Aggregate[] aggregates = {
          new ResolveHelper.Aggregate(0, "FIN_QTY",
              "TTL_FIN_QTY"),
          new ResolveHelper.Aggregate(0, "FIN_VAL",
              "TTL_FIN_VAL") };

      resolveHelper.aggregate(aggregates, "MFO");

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Same steps as produce, with its own refusal message. The code applies no sign change of its
   * own, so what gets undone depends entirely on the values in changeSets[0].
   */
  public boolean reverseProduce(Object boundKey, Object changeSets,
      VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) boundKey)[0];
      String mfoNum = (String) ((Object[]) boundKey)[1];

      RecordSet detailRs = ((RecordSet[]) changeSets)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 检查状态改变是否正确
      ns
          .prepare("UPDATE MFO SET PROGRESS = PROGRESS "
              + "WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("MFO_NUM", mfoNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_DOC_CAN_NOT_BE_REVERSE_PRODUCED"),
            DataModel.getDefault().getCaption("MFO"), mfoNum));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap map = new HashMap();

      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "MFO_DTL";

      HashMap keyValues = new HashMap();

      keyValues.put("UNIT_ID", unitId);
      keyValues.put("MFO_NUM", mfoNum);

      resolveHelper.foreignKeyValues = keyValues;

      resolveHelper.map = map;

      map.put("FIN_QTY", "QTY");
      map.put("FIN_VAL", "VAL");

      resolveHelper.fillIn(detailRs, new String[] { "QTY", "VAL" }, null);

      map.clear();

      ResolveHelper.Aggregate[] aggregates = {
          new ResolveHelper.Aggregate(0, "FIN_QTY",
              "TTL_FIN_QTY"),
          new ResolveHelper.Aggregate(0, "FIN_VAL",
              "TTL_FIN_VAL") };

      resolveHelper.aggregate(aggregates, "MFO");

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean enquireTodo(Object boundKey, String todoType,
      BigDecimal[] ids, VariantHolder<Integer> count, VariantHolder<String> sqlCondition,
      VariantHolder<String> message) {
    try {
      BigDecimal login_OwnerId = (BigDecimal) ((Object[]) (boundKey))[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ConditionTree my_filter = new ConditionTree();

      ConditionJointNode my_root1 = new ConditionJointNode("AND");
      my_filter.setRoot(my_root1);

      // For example, "MFO_TO_CHECK" ends with "TO_CHECK" and counts orders at "CN" that are
      // neither cancelled nor suspended.
      if (todoType.endsWith("TO_CONFIRM")) {
        ConditionLeafNode my_condition = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "=");
        my_condition.setString("PG");
        my_filter.addChildLast(my_filter.getRoot(), my_condition);
      } else if (todoType.endsWith("TO_CHECK")) {
        ConditionLeafNode my_condition = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "=");
        my_condition.setString("CN");
        my_filter.addChildLast(my_filter.getRoot(), my_condition);
      } else if (todoType.endsWith("TO_CLOSE")) {
        ConditionLeafNode my_condition = new ConditionLeafNode("MULTI_IMPL",
            RecordFieldFormat.STRING, "=");
        my_condition.setString("T");
        my_filter.addChildLast(my_filter.getRoot(), my_condition);

        my_condition = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
            "=");
        my_condition.setString("CK");
        my_filter.addChildLast(my_filter.getRoot(), my_condition);
      } else {
        ConditionLeafNode my_condition = new ConditionLeafNode("PROGRESS",
            RecordFieldFormat.STRING, "ISN");
        my_filter.addChildLast(my_filter.getRoot(), my_condition);
      }

      ConditionLeafNode my_condition = new ConditionLeafNode("CANCELLED",
          RecordFieldFormat.STRING, "=");
      my_condition.setString("F");
      my_filter.addChildLast(my_filter.getRoot(), my_condition);

      my_condition = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      my_condition.setString("F");
      my_filter.addChildLast(my_filter.getRoot(), my_condition);

      HashMap public_map = new HashMap();
      public_map.put("filter", my_filter);

      // composeSql combines the count query, the unit predicate and the condition tree passed
      // under "filter". No field map is given.
      ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM MFO",
          "UNIT_ID = :UNIT_ID", "", "", "", public_map, null);

      ns.setBigDecimal("UNIT_ID", login_OwnerId);

      ResultSet rs = ns.executeQuery();

      // An empty result counts as 0.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      } else {
        count.value = 0;
      }

      ns.close();

      // The condition tree, without the unit predicate, is returned in marshalled form in
      // sqlCondition.
      sqlCondition.value = new String(my_filter.marshal());

      return true;
    } catch (Exception e) {
      // Any failure returns false without setting message or marking a rollback.
      return false;
    }
  }
}
