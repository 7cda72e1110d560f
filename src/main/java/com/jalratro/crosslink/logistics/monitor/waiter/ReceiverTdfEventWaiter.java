/*
 * Drives the lifecycle of transit-difference event rows in TRAN_DIFF_EVT. Each row is keyed by an
 * Object[] holding the receiving unit id, the receiving document type and the receiving document
 * number. Every state change is one UPDATE whose WHERE clause names the allowed prior PROGRESS
 * codes, so zero updated rows means the move is refused. On failure the error holder gets the
 * message, the transaction is marked for rollback and false is returned. process builds a goods
 * receipt note, and optionally a stock adjustment note, from the gaps in the source document's
 * quantities. reverseProcess posts the opposite quantities, and each successful step runs a
 * WedgeManager hook and reloads the row through get.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.ReceiverTdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Implements ReceiverTdfEventHome and keeps no instance state. Every method works only from its
 * arguments, the session context and the shared transaction connection that TxUnit hands out.
 */
public class ReceiverTdfEventWaiter implements ReceiverTdfEventHome {

  private static final String selectSql =
    "SELECT "
      + "A.DELIV_UNIT_ID, "
      + "A.DELIV_DOC_TYPE, "
      + "A.DELIV_DOC_NUM, "
      + "A.RCV_UNIT_ID, "
      + "A.RCV_DOC_TYPE, "
      + "A.RCV_DOC_NUM, "
      + "A.DELIV_WAREH_ID, "
      + "A.RCV_WAREH_ID, "
      + "A.TTL_DELIV_QTY, "
      + "A.TTL_RCV_QTY, "
      + "A.DR_DIFF_JGD, "
      + "A.RSP_UNIT, "
      + "A.TDF_STL_MTHD, "
      + "A.PROGRESS, "
      + "A.JOIN_TIME, "
      + "A.DELIV_CHKR_ID, "
      + "A.DELIV_CHK_TIME, "
      + "A.RCV_CHKR_ID, "
      + "A.RCV_CHK_TIME, "
      + "A.HDLR_ID, "
      + "A.HDL_TIME, "
      + "A.CLSR_ID, "
      + "A.CLS_TIME, "
      + "A.REMARKS, "
      + "B.UNIT_NAME AS DELIV_UNIT_NAME, "
      + "C.UNIT_NUM AS DELIV_UNIT_NUM, "
      + "D.UNIT_NAME AS RCV_UNIT_NAME, "
      + "E.UNIT_NUM AS RCV_UNIT_NUM, "
      + "F.UNIT_NAME AS DELIV_WAREH_NAME, "
      + "G.UNIT_NUM AS DELIV_WAREH_NUM, "
      + "H.UNIT_NAME AS RCV_WAREH_NAME, "
      + "I.UNIT_NUM AS RCV_WAREH_NUM, "
      + "J.FULL_NAME AS DELIV_CHKR_NAME, "
      + "K.PRSNL_NUM AS DELIV_CHKR_NUM, "
      + "L.FULL_NAME AS RCV_CHKR_NAME, "
      + "M.PRSNL_NUM AS RCV_CHKR_NUM, "
      + "N.FULL_NAME AS HDLR_NAME, "
      + "O.PRSNL_NUM AS HDLR_NUM, "
      + "P.FULL_NAME AS CLSR_NAME, "
      + "Q.PRSNL_NUM AS CLSR_NUM, "
      + "Z.OWNER_ID "
      + "FROM $@ACCESS@"
      + "((((((((((((((((("
      + "$(SELECT DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, "
      + "RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM, "
      + "DELIV_WAREH_ID, RCV_WAREH_ID, "
      + "TTL_DELIV_QTY, TTL_RCV_QTY, DR_DIFF_JGD, RSP_UNIT, "
      + "$IIF$(RSP_UNIT ='D', DELIV_UNIT_ID, RCV_UNIT_ID) AS UNIT_ID, "
      + "TDF_STL_MTHD, "
      + "PROGRESS, JOIN_TIME, DELIV_CHKR_ID, DELIV_CHK_TIME, RCV_CHKR_ID, "
      + "RCV_CHK_TIME, HDLR_ID, HDL_TIME, CLSR_ID, CLS_TIME, REMARKS "
      + "FROM TRAN_DIFF_EVT) A "
      + "LEFT OUTER JOIN SYS_UNIT B ON (B.UNIT_ID = A.DELIV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = A.DELIV_UNIT_ID "
      + "AND C.OWNER_ID = A.RCV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT D ON (D.UNIT_ID = A.RCV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (E.UNIT_ID = A.RCV_UNIT_ID "
      + "AND E.OWNER_ID = A.DELIV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (G.UNIT_ID = A.DELIV_WAREH_ID "
      + "AND G.OWNER_ID = A.DELIV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (I.UNIT_ID = A.RCV_WAREH_ID "
      + "AND I.OWNER_ID = A.RCV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN WAREH Z ON (Z.WAREH_ID = A.RCV_WAREH_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_PRSNL J ON (J.PRSNL_ID = A.DELIV_CHKR_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (K.PRSNL_ID = A.DELIV_CHKR_ID "
      + "AND K.OWNER_ID = A.DELIV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_PRSNL L ON (L.PRSNL_ID = A.RCV_CHKR_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (M.PRSNL_ID = A.RCV_CHKR_ID "
      + "AND M.OWNER_ID = A.RCV_UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_PRSNL N ON (N.PRSNL_ID = A.HDLR_ID)"
      + "$@ACCESS@)$ "
      +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (O.PRSNL_ID = A.HDLR_ID AND O.OWNER_ID = A.UNIT_ID)"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_PRSNL P ON (P.PRSNL_ID = A.CLSR_ID)"
      + "$@ACCESS@)$"
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER Q ON (Q.PRSNL_ID = A.CLSR_ID "
      + "AND Q.OWNER_ID = A.UNIT_ID)"
      + "$@ACCESS@)$ ";
  /**
   * Loaded once, when the class initialises, from the Res bundle in this class's package. If that
   * bundle is absent, ResourceBundle.getBundle throws MissingResourceException and the class
   * cannot load at all. Only MSG_TRANSIT_DIFFERENCE_PROCESSING is read from it, to build the
   * remarks in process and reverseProcess.
   */
  private static final ResourceBundle messages =
    ResourceBundle.getBundle(ReceiverTdfEventWaiter.class.getPackage().
    getName() + ".Res"); //$NON-NLS-1$

  /**
   * Loads one event by its three-part key. When result is given, its RecordSet is filled, and
   * success means the set holds at least one record; when result is null, only the cursor is
   * probed. A missing row is not an exception: error gets MSG_UNKNOWN_OBJECT, formatted with the
   * TRAN_DIFF_EVT caption and the document number, and false is returned, so error must be
   * non-null. Unlike the other methods, failures here propagate as RemoteException rather than as
   * a false return.
   */
  public boolean get(Object key, VariantHolder<Object> result,
                     VariantHolder<String> error) throws RemoteException {

    try {
      // The key must be an Object[] of at least three elements, in this order: BigDecimal unit id,
      // String type, String number. Any other shape throws ClassCastException or
      // ArrayIndexOutOfBoundsException, which the catch turns into a RemoteException.
      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];
      // Only a null value is replaced, so a RecordSet supplied by the caller is reused and loaded
      // in place.
      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }

      // data stays null only when no result holder was passed, and that selects the existence-only
      // path below.
      RecordSet data = result != null ? (RecordSet) result.value : null;

      // Every method opens its statement on TxUnit.getConnection(), so the reads and writes of one
      // call share the transaction that setRollback later marks.
      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // Because selectSql ends with a space, the WHERE clause joins straight onto it; the three
      // named parameters match the key fields bound below.
      ns.prepare(selectSql + "WHERE A.RCV_UNIT_ID = :RCV_UNIT_ID AND A.RCV_DOC_TYPE = :RCV_DOC_TYPE AND A.RCV_DOC_NUM = :RCV_DOC_NUM ");

      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);

      ResultSet rs = ns.executeQuery();
      boolean found;
      // Loading consumes the cursor, so found is taken from the record count rather than from
      // rs.next().
      if (data != null) {
        RecordSetHelper.loadFromResultSet(rs, data);
        found = data.recordCount() > 0;
      }
      else {
        // Without a record set, the first rs.next() alone decides existence and no row data is
        // kept.
        found = rs.next();
      }

      // MessageFormat fills the sentence's placeholders in order: first the table caption, then
      // the document number.
      if (!found) {
        error.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
          DataModel.getDefault().getCaption("TRAN_DIFF_EVT"),
          rcvDocNum);
      }

      ns.close();

      return found;
    }
    catch (Exception ex) {
      // ExceptionFormat.format turns any failure, including the casts above, into the text carried
      // by RemoteException. Every other method calls get inside its own try, so a failure here
      // also triggers their rollback.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Lists the events whose receiving warehouse belongs to the session's owner. The caller must
   * hold RECEIVER_TDF_EVENT_VIEW. result.value must already be a RecordSet, which is filled in
   * place. key goes to ProvideHelper.composeSql together with columnMap. Failures return false
   * with the message in error; nothing is written, so no rollback is requested.
   */
  public boolean list(Object key, VariantHolder<Object> result,
                      VariantHolder<String> error) {

    try {
      // validate reports a refusal through its return value and error. Throwing with that same
      // text routes it into the catch below, which keeps the message. The same gate opens judge,
      // unjudge, check, uncheck, close and unclose, each with its own permission code.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "RECEIVER_TDF_EVENT_VIEW", Global.UNKNOWN_ID, //$NON-NLS-1$
                   error)) {
        throw new Exception(error.value);
      }

      // OWNER_ID comes from the session context and is spliced into the filter as text through
      // BigDecimal.toString. If the topic is absent, the filter reads Z.OWNER_ID = null, which SQL
      // never treats as true, so the list comes back empty.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID"); //$NON-NLS-1$

      // The caller supplies the target RecordSet; unlike get, list never creates one.
      RecordSet data = (RecordSet) result.value;

      // Pairs each output column name with the aliased expression in selectSql that produces it,
      // for example DELIV_UNIT_NAME with B.UNIT_NAME and HDLR_NUM with O.PRSNL_NUM. composeSql
      // receives this map along with key.
      HashMap columnMap = new HashMap();
      columnMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_DOC_TYPE", "A.DELIV_DOC_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_DOC_NUM", "A.DELIV_DOC_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_DOC_TYPE", "A.RCV_DOC_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_DOC_NUM", "A.RCV_DOC_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DR_DIFF_JGD", "A.DR_DIFF_JGD"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RSP_UNIT", "A.RSP_UNIT"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("PROGRESS", "A.PROGRESS"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("JOIN_TIME", "A.JOIN_TIME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_CHKR_ID", "A.DELIV_CHKR_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_CHK_TIME", "A.DELIV_CHK_TIME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_CHKR_ID", "A.RCV_CHKR_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_CHK_TIME", "A.RCV_CHK_TIME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("HDLR_ID", "A.HDLR_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("HDL_TIME", "A.HDL_TIME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("CLSR_ID", "A.CLSR_ID"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("CLS_TIME", "A.CLS_TIME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("REMARKS", "A.REMARKS"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_UNIT_NAME", "B.UNIT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_UNIT_NUM", "C.UNIT_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_UNIT_NAME", " D.UNIT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_UNIT_NUM", "E.UNIT_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_WAREH_NAME", "H.UNIT_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_WAREH_NUM", "I.UNIT_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_CHKR_NAME", "J.FULL_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DELIV_CHKR_NUM", "K.PRSNL_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_CHKR_NAME", "L.FULL_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("RCV_CHKR_NUM", "M.PRSNL_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("HDLR_NAME", "N.FULL_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("HDLR_NUM", "O.PRSNL_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("CLSR_NAME", "P.FULL_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("CLSR_NUM", "Q.PRSNL_NUM"); //$NON-NLS-1$ //$NON-NLS-2$
      columnMap.put("DOC_DATE", "R.DOC_DATE"); //$NON-NLS-1$ //$NON-NLS-2$

      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // The owner filter uses alias Z, the WAREH row of the receiving warehouse, so visibility
      // follows RCV_WAREH_ID rather than either unit id. A.RCV_DOC_NUM is passed after the two
      // empty strings.
      ProvideHelper.composeSql(ns, selectSql,
                               "Z.OWNER_ID = " + ownerId + " "
                               , "", "", //$NON-NLS-1$ //$NON-NLS-2$
                               "A.RCV_DOC_NUM", //$NON-NLS-1$
                               key, columnMap);
      ResultSet rs = ns.executeQuery();

      // Loading must finish before ns.close(), because the ResultSet belongs to that statement.
      RecordSetHelper.loadFromResultSet(rs, data);
      ns.close();
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
    return true;
  }

  /**
   * Moves an event from PG to JD and records the responsible side and a remark taken from param.
   * param must be a HashMap with String values under RSP_UNIT and REMARKS. Only events whose
   * DR_DIFF_JGD is null or 'R' qualify. The RSP_UNIT stored here matters later: process,
   * reverseProcess, close and unclose all require RSP_UNIT = 'R', and selectSql derives UNIT_ID
   * from it.
   */
  public boolean judge(Object key, Object param, VariantHolder<Object> result,
                       VariantHolder<String> error) {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "RECEIVER_TDF_EVENT_JUDGE", Global.UNKNOWN_ID, //$NON-NLS-1$
                   error)) {
        throw new Exception(error.value);
      }

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];
      // param is cast without a check. Anything but a HashMap fails here, and the judgement rolls
      // back with the cast message.
      HashMap fields = (HashMap) param;

      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // Key, expected state and DR_DIFF_JGD test sit in one statement, so the state test and the
      // write happen together.
      ns.prepare(
        "UPDATE TRAN_DIFF_EVT SET " +
        " PROGRESS = :NEW_PROGRESS, " +
        " RSP_UNIT = :RSP_UNIT, " +
        " REMARKS = :REMARKS " +
        " WHERE RCV_UNIT_ID = :RCV_UNIT_ID " +
        " AND RCV_DOC_TYPE = :RCV_DOC_TYPE " +
        " AND RCV_DOC_NUM = :RCV_DOC_NUM " +
        " AND PROGRESS = :PROGRESS " +
        " AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)");
      // NEW_PROGRESS and PROGRESS are separate parameters because the same column is both written
      // and tested: PG is required and JD is written.
      ns.setString("NEW_PROGRESS", "JD");
      ns.setString("RSP_UNIT", (String) fields.get("RSP_UNIT"));
      ns.setString("REMARKS", (String) fields.get("REMARKS"));
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("DR_DIFF_JGD", "R");

      // Zero rows covers an unknown key, a state other than PG, and a DR_DIFF_JGD outside null or
      // 'R'. All three give the same judge fail message and a rollback.
      if (ns.executeUpdate() == 0) {
        throw new Exception(
          "judge fail！");
      }
      ns.close();
      // The hook name is this class's name plus the operation, for example
      // ReceiverTdfEventWaiter.judge, and the hook receives the key. It runs after the update, so
      // it sees the new state, and any exception it throws lands in the catch and rolls the
      // judgement back.
      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".judge", key); //$NON-NLS-1$

      // With a result holder, the row is reloaded through the waiter that WaiterFactory returns
      // rather than through this instance. A false from get is returned as is, without a rollback;
      // a RemoteException goes to the catch and rolls back.
      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // Marks the TxUnit transaction for rollback, so everything done on that connection in this
      // call is undone together, including nested work such as process calling close.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses judge: JD goes back to PG, with RSP_UNIT and REMARKS cleared to null, under the same
   * DR_DIFF_JGD test. It takes no param and fails with unjudge fail when the row is not in JD.
   */
  public boolean unjudge(Object key, VariantHolder<Object> result,
                         VariantHolder<String> error) {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "RECEIVER_TDF_EVENT_UNJUDGE", Global.UNKNOWN_ID, //$NON-NLS-1$
                   error)) {
        throw new Exception(error.value);
      }

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];

      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      ns.prepare(
        "UPDATE TRAN_DIFF_EVT SET " +
        " PROGRESS = :NEW_PROGRESS, " +
        " RSP_UNIT = :RSP_UNIT, " +
        " REMARKS = :REMARKS " +
        " WHERE RCV_UNIT_ID = :RCV_UNIT_ID " +
        " AND RCV_DOC_TYPE = :RCV_DOC_TYPE " +
        " AND RCV_DOC_NUM = :RCV_DOC_NUM " +
        " AND PROGRESS = :PROGRESS " +
        " AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)");
      // The parameters mirror judge with the two progress codes swapped; the null binds erase what
      // judge stored.
      ns.setString("NEW_PROGRESS", "PG");
      ns.setString("RSP_UNIT", null);
      ns.setString("REMARKS", null);
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ns.setString("PROGRESS", "JD");
      ns.setString("DR_DIFF_JGD", "R");

      if (ns.executeUpdate() == 0) {
        throw new Exception(
          "unjudge fail！");
      }
      ns.close();
      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".unjudge", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }

  }

  /**
   * Records the receiving-side check: the session's USER_ID goes into RCV_CHKR_ID, the
   * SysInformation clock into RCV_CHK_TIME, and PROGRESS advances. It reads DR_DIFF_JGD and
   * PROGRESS first because the target code depends on them, then repeats the allowed-state test
   * inside the UPDATE.
   */
  public boolean check(Object key, VariantHolder<Object> result,
                       VariantHolder<String> error) {

    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "RECEIVER_TDF_EVENT_CHECK", Global.UNKNOWN_ID, //$NON-NLS-1$
                   error)) {
        throw new Exception(error.value);
      }

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];
      // USER_ID is read from the session context, not from the key, so the checker recorded is
      // whoever makes the call.
      BigDecimal rcvChkrId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID"); //$NON-NLS-1$
      // The time comes from SysInformationHome.now() rather than the local clock and is converted
      // to java.sql.Timestamp when bound.
      Date rcvChkTime = WaiterFactory.getWaiter(
          SysInformationHome.class).now();

      String progress = ""; //$NON-NLS-1$
      String srcDelDocId = null;

      NamedStatement ns = new NamedStatement(TxUnit.
                                             getConnection());

      // This first statement only reads. Its row decides both whether the event exists and which
      // PROGRESS code the UPDATE will write.
      ns.prepare(
        "SELECT DR_DIFF_JGD, PROGRESS FROM TRAN_DIFF_EVT "
        + "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM ");
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ResultSet rs = ns.executeQuery();

      // An absent row is reported differently from a row in the wrong state. The first throws "The
      // result is not found"; the second throws MSG_DOC_CAN_NOT_BE_CHECKED.
      if (rs.next()) {
        progress = rs.getString("PROGRESS");
        String drDiffJgd = rs.getString("DR_DIFF_JGD"); //$NON-NLS-1$
        // The cursor is closed before ns is prepared again, because the same NamedStatement is
        // reused for the UPDATE.
        rs.close();

        // Allowed sources are JD with DR_DIFF_JGD null or 'R', or DK with any DR_DIFF_JGD. The new
        // code was computed from the earlier read, and this WHERE re-tests the allowed states at
        // write time.
        ns.prepare(
          "UPDATE TRAN_DIFF_EVT SET " +
          " PROGRESS = :NEW_PROGRESS," +
          " RCV_CHKR_ID = :RCV_CHKR_ID, " +
          " RCV_CHK_TIME = :RCV_CHK_TIME " +
          " WHERE RCV_UNIT_ID = :RCV_UNIT_ID " +
          " AND RCV_DOC_TYPE = :RCV_DOC_TYPE " +
          " AND RCV_DOC_NUM = :RCV_DOC_NUM " +
          " AND ((PROGRESS = :PROGRESS_JUDGED AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)) OR PROGRESS = :PROGRESS_DELIVERER_CHECKED)");
        // Worked cases: JD with DR_DIFF_JGD null becomes RK; JD with 'R' becomes CK; DK becomes
        // CK. Any other current code still gets CK computed, but the WHERE then matches nothing
        // and the check fails.
        ns.setString("NEW_PROGRESS",
                     progress.equals("JD") && drDiffJgd == null ? "RK" : "CK");
        ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
        ns.setString("RCV_DOC_TYPE", rcvDocType);
        ns.setString("RCV_DOC_NUM", rcvDocNum);
        ns.setString("PROGRESS_JUDGED", "JD");
        ns.setString("DR_DIFF_JGD", "R");
        ns.setString("PROGRESS_DELIVERER_CHECKED", "DK");
        ns.setBigDecimal("RCV_CHKR_ID", rcvChkrId);
        ns.setTimestamp("RCV_CHK_TIME",
                        new java.sql.Timestamp(rcvChkTime.getTime()));

        if (ns.executeUpdate() == 0) {
          throw new IllogicException(
            MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), rcvDocNum));
        }
      }
      else {
        throw new IllogicException("The result is not found！");
      }
      ns.close();

      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".check", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes check: RK and CK rows step back, and the receiving checker and time are cleared. The
   * step-back target is derived from the current row, the same way check derives its target.
   */
  public boolean uncheck(Object key, VariantHolder<Object> result,
                         VariantHolder<String> error) {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "RECEIVER_TDF_EVENT_UNCHECK", Global.UNKNOWN_ID, //$NON-NLS-1$
                   error)) {
        throw new Exception(error.value);
      }

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];

      String progress = ""; //$NON-NLS-1$
      String srcDelDocId = null;
      NamedStatement ns = new NamedStatement(TxUnit.
                                             getConnection());

      ns.prepare(
        "SELECT DR_DIFF_JGD, PROGRESS FROM TRAN_DIFF_EVT "
        + "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM ");
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        progress = rs.getString("PROGRESS");
        String drDiffJgd = rs.getString("DR_DIFF_JGD"); //$NON-NLS-1$
        rs.close();

        // CK counts only with DR_DIFF_JGD null or 'R'; RK counts whatever that column holds.
        ns.prepare(
          "UPDATE TRAN_DIFF_EVT SET "
          + "PROGRESS = :NEW_PROGRESS, RCV_CHKR_ID = :RCV_CHKR_ID, RCV_CHK_TIME = :RCV_CHK_TIME "
          + "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM AND "
          + "((PROGRESS = :PROGRESS_CHECKED AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)) OR "
          + "PROGRESS = :PROGRESS_RECEIVER_CHECKED)");

        // Worked cases: CK with DR_DIFF_JGD null returns to DK; CK with 'R' returns to JD, and so
        // does any RK. These invert check's moves from JD with null to RK and from JD with 'R' to
        // CK.
        ns.setString("NEW_PROGRESS",
                     progress.equals("CK") && drDiffJgd == null ? "DK" : "JD");
        ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
        ns.setString("RCV_DOC_TYPE", rcvDocType);
        ns.setString("RCV_DOC_NUM", rcvDocNum);
        ns.setString("PROGRESS_CHECKED", "CK");
        ns.setString("DR_DIFF_JGD", "R");
        ns.setString("PROGRESS_RECEIVER_CHECKED", "RK");
        // The null binds wipe the checker fields that check filled in.
        ns.setBigDecimal("RCV_CHKR_ID", null);
        ns.setTimestamp("RCV_CHK_TIME", null);

        if (ns.executeUpdate() == 0) {
          throw new IllogicException(
            MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), rcvDocNum));
        }
      }
      else {
        throw new IllogicException("The result is not found！");
      }
      ns.close();

      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".uncheck", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Settles a checked event. The row moves from CK to PR with the settlement method from param's
   * TDF_STL_MTHD and the caller as handler. Then a goods receipt note for the
   * delivered-minus-received gap is added, confirmed and received. With method AD, a stock
   * adjustment note for the opposite gap is also posted, and any method but MA closes the event
   * through close. Everything shares one transaction, so a later failure also undoes the PROGRESS
   * change. Only rows with RSP_UNIT 'R' can be processed.
   */
  public boolean process(Object key, Object param, VariantHolder<Object> result,
                         VariantHolder<String> error) {

    try {
      SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];
      // The bundle text is formatted with three arguments, in this order: the SysCode description
      // of the document type from the DOC_TYPE list, the receiving unit id, and the document
      // number. The result becomes REMARKS on every note created below.
      String remark =
        MessageFormat.
        format(messages.getString("MSG_TRANSIT_DIFFERENCE_PROCESSING"), //$NON-NLS-1$
               WaiterFactory.getWaiter(SysCodeHome.class).
               getCodeDescription("DOC_TYPE", rcvDocType), //$NON-NLS-1$
               rcvUnitId, rcvDocNum);
      HashMap fields = (HashMap) param;
      // fields must carry a String TDF_STL_MTHD. It is stored on the event and later compared with
      // AD and MA, and a null throws at those comparisons, which rolls the whole call back.
      String tdfStlMthd = (String) fields.get("TDF_STL_MTHD"); //$NON-NLS-1$
      BigDecimal hdlrId =
          (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID"); //$NON-NLS-1$
      // Handler id and time come from the session and the SysInformation clock, as they do in
      // check and close.
      Date hdlTime = WaiterFactory.getWaiter(SysInformationHome.class).now();

      NamedStatement ns = new NamedStatement(TxUnit.
                                             getConnection());

      // Requires PROGRESS CK and RSP_UNIT 'R', and writes PR together with the method, handler and
      // time in one statement.
      ns.prepare(
        "UPDATE TRAN_DIFF_EVT SET" +
        " PROGRESS = :NEW_PROGRESS," +
        " TDF_STL_MTHD = :NEW_TDF_STL_MTHD," +
        " HDLR_ID = :NEW_HDLR_ID," +
        " HDL_TIME = :NEW_HDL_TIME" +
        " WHERE RCV_UNIT_ID = :RCV_UNIT_ID " +
        " AND RCV_DOC_TYPE = :RCV_DOC_TYPE" +
        " AND RCV_DOC_NUM = :RCV_DOC_NUM" +
        " AND PROGRESS = :PROGRESS" +
        " AND RSP_UNIT = :RSP_UNIT");

      ns.setString("NEW_PROGRESS", "PR");
      ns.setString("NEW_TDF_STL_MTHD", tdfStlMthd);
      ns.setBigDecimal("NEW_HDLR_ID", hdlrId);
      ns.setTimestamp("NEW_HDL_TIME",
                      new java.sql.Timestamp(hdlTime.getTime()));

      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("RSP_UNIT", "R");

      // Zero rows means the key is unknown, PROGRESS is not CK, or RSP_UNIT is not 'R'. Nothing
      // else has been written yet at this point, and the error carries
      // MSG_DOC_CAN_NOT_BE_PROCESSED.
      int rc = ns.executeUpdate();
      if (rc == 0) {
        throw new IllogicException(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_PROCESSED"),
          DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), rcvDocNum));
      }

      ResultSet rs = null;
      // The receiving warehouse is read back after the update has proved that the row exists,
      // which is why rs.next() is not tested. RCV_WAREH_ID becomes WAREH_ID on every note created
      // below.
      ns.prepare(
        "SELECT RCV_WAREH_ID FROM TRAN_DIFF_EVT "
        + "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM");
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      rs = ns.executeQuery();

      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      rs.close();
      ns.close();

      // hadPasskey remembers whether the caller already held the passkey, so the finally block
      // revokes it only if this call granted it. The grant covers the calls into the receipt,
      // source, adjustment, warehouse, location and close waiters below.
      boolean hadPasskey = sysUserPaWaiter.hasPasskey();
      try {
        sysUserPaWaiter.grantPasskey();

        // The session OWNER_ID becomes the receipt's UNIT_ID. It is also compared with the
        // receiving warehouse id to decide LOC_ADOPTED.
        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
            getTopic("OWNER_ID");

        VariantHolder toProvide = new VariantHolder();
        // getStructure receives four empty sets. Positions 0 to 3 are then read back as header,
        // detail, box and extra.
        toProvide.value = new RecordSet[] {
            new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

        // 入库单
        GoodsReceiptNoteHome grnWaiter = WaiterFactory.getWaiter(
                                             GoodsReceiptNoteHome.class);
        // getStructure's false carries its message in error. Throwing it sends the failure to the
        // outer catch, after the finally block has revoked any passkey granted here.
        if (!grnWaiter.getStructure(toProvide, error)) {
          throw new Exception(error.value);
        }
        RecordSet grnHeader = ( (RecordSet[]) toProvide.value)[0];
        RecordSet grnDetail = ( (RecordSet[]) toProvide.value)[1];
        RecordSet grnBox = ( (RecordSet[]) toProvide.value)[2];
        RecordSet grnExtra = ( (RecordSet[]) toProvide.value)[3];

        // This map goes to copyFrom with the source header. It starts with the document date,
        // fiscal units, progress, status flags and source-document fields mapped to null. Each
        // branch below adds its own renamings, such as the receipt's DELIV_UNIT_ID read from the
        // purchase document's VENDER_ID.
        HashMap columnMap = new HashMap();
        columnMap.put("DOC_DATE", null); //$NON-NLS-1$
        columnMap.put("FSCL_UNIT_ID", null); //$NON-NLS-1$
        columnMap.put("DELIV_FSCL_UNIT_ID", null); //$NON-NLS-1$
        columnMap.put("PROGRESS", null); //$NON-NLS-1$
        columnMap.put("EFFECTIVE", null); //$NON-NLS-1$
        columnMap.put("SUSPENDED", null); //$NON-NLS-1$
        columnMap.put("CANCELLED", null); //$NON-NLS-1$
        columnMap.put("SRC_DOC_UNIT_ID", null); //$NON-NLS-1$
        columnMap.put("SRC_DOC_NUM", null); //$NON-NLS-1$

        // 源凭证
        // 凭证类型
        Object rcvDocId = new Object[] {
            rcvUnitId, rcvDocNum};
        // The source id is just unit and number; the type instead chooses the class name
        // DocIntf.getHome returns. Class.forName loads that class, and the waiter for it is cast
        // to EntityMonoReadable. A type that resolves to no such class or waiter fails here and
        // rolls the call back.
        EntityMonoReadable waiter = (EntityMonoReadable)
                                    WaiterFactory.getWaiter(
            Class.forName(DocIntf.getHome(rcvDocType)));
        // A fresh array replaces the receipt structure in toProvide, so the source document's four
        // parts do not overwrite the receipt sets already taken out above.
        toProvide.value = new RecordSet[] {
            new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
        if (!waiter.get(rcvDocId, toProvide, error)) {
          throw new Exception(error.value);
        }
        // Only the first header record is used below; detail, box and extra are walked in full.
        RecordSet srcHeader = ( (RecordSet[]) toProvide.value)[0];
        RecordSet srcDetail = ( (RecordSet[]) toProvide.value)[1];
        RecordSet srcBox = ( (RecordSet[]) toProvide.value)[2];
        RecordSet srcExtra = ( (RecordSet[]) toProvide.value)[3];

        // One header record is appended before the type branches. Each branch copies into it and
        // posts it, and the common fields after the branches post it again. A document type that
        // matches no branch leaves the header uncopied and adds no lines, so only those common
        // fields reach the note.
        Record grnHeaderRcd = grnHeader.append();
        // IS_CMS chooses the receipt modes: true gives RCV_MODE CDPU with FSCL_RCV_MODE TRAN;
        // false gives PURC for both.
        if (rcvDocType.equals("PUC")) {
          columnMap.put("BRDG_MODE", "PU_BRDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DELIV_UNIT_ID", "VENDER_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DELIV_WAREH_ID", "VDR_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          boolean isCms = BoolStr.getBoolean(srcHeader.getRecord(0).getField(
              "IS_CMS").getString());
          // copyFrom runs before RCV_MODE and FSCL_RCV_MODE are set, so the modes written next win
          // over any same-named values copied from the source.
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString(isCms ? "CDPU" : "PURC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString(isCms ? "TRAN" : //$NON-NLS-1$ //$NON-NLS-2$
              "PURC"); //$NON-NLS-1$
          grnHeaderRcd.post();
          String prcSite = srcHeader.getRecord(0).getField("PRC_SITE").
              getString();
          // In this branch, delivery-side prices are used only when PRC_SITE is DL and IMPL_BY_INS
          // is false; PUO and SRC test PRC_SITE alone. When true, the detail and box copies take
          // UNIT_PRICE, DISC_RATE and FNL_PRICE from the DELIV_ price fields.
          boolean implByIns = BoolStr.getBoolean(srcHeader.getRecord(0).getField(
              "IMPL_BY_INS").getString()); //$NON-NLS-1$
          boolean vendPrice =
              prcSite.equals("DL") && !implByIns ? true : false;
          // The header renamings are dropped before the line copies. Without vendPrice the map is
          // empty, and copyFrom gets no renamings.
          columnMap.clear();
          if (vendPrice) {
            columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            // A line's gap is DELIV_QTY minus RCV_QTY, so a short delivery gives a positive
            // receipt quantity and an over-receipt a negative one. For example, 10 delivered and 8
            // received gives 2. Equal values subtract to exactly 0.0, and that line is skipped.
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            // compareTo, unlike equals, ignores scale, so 0.0 and 0 both count as no gap.
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              // A line is appended only for a nonzero gap, so the receipt carries no zero-quantity
              // lines.
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              // QTY and EXPD_QTY both get the gap, replacing whatever the copy brought in.
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              // VAL is the copied FNL_PRICE times the gap, rounded half-up to two places; for
              // example, 56.5 × 2 gives 113.00. The product is a double, so halves are judged on
              // its binary value: 1.005 rounds to 1.00.
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              // TAX treats VAL as tax-inclusive: VAL ÷ (1 + TAX_RATE) × TAX_RATE, rounded to two
              // places. With VAL 113.00 and TAX_RATE 0.13 that is 100 × 0.13 = 13.00. A zero VAL
              // gives zero tax directly, and a negative gap gives negative VAL and TAX.
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              // MKV is MK_UNIT_PRICE times the gap, rounded the same way; in this branch the price
              // is read from the receipt line after the copy.
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(grnDetailRcd.
                  getField("MK_UNIT_PRICE").getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$

              /** Price fields starts*/
              int k = srcExtra.locate(0, "PROD_CLS_ID", srcDetail.getRecord(i).
                                      getField("PROD_CLS_ID").getNumber(), 0); //$NON-NLS-1$
              // locate looks in srcExtra for a row whose PROD_CLS_ID matches this line's. A
              // negative index means none was found, and APP_PRICE keeps whatever the copy gave
              // it. Only the PUC branches run this lookup.
              if (k >= 0) {
                grnDetailRcd.getField("APP_PRICE").setNumber(srcExtra.
                    getRecord(k).getField("APP_COST").getNumber()); //$NON-NLS-1$
              }
              grnDetailRcd.post();
              // Price fields ends
            }

          }

          columnMap.clear();
          if (vendPrice) {
            columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double qty = srcBox.getRecord(i).getField("DELIV_BOX").getDouble() -
                         srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();
            }
          }
        }
        else if (rcvDocType.equals("PUO")) { //$NON-NLS-1$
          // Same as PUC, except that vendPrice depends on PRC_SITE alone and no APP_PRICE lookup
          // is done.
          columnMap.put("BRDG_MODE", "PU_BRDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DELIV_UNIT_ID", "VENDER_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DELIV_WAREH_ID", "VDR_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          boolean isCms =
              BoolStr.getBoolean(srcHeader.getRecord(0).getField("IS_CMS").
                                 getString()); //$NON-NLS-1$
          boolean vendPrice = srcHeader.getRecord(0).getField("PRC_SITE").
                              getString().equals("DL");
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString(isCms ? "CDPU" : "PURC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString(isCms ? "TRAN" : //$NON-NLS-1$ //$NON-NLS-2$
              "PURC"); //$NON-NLS-1$
          grnHeaderRcd.post();

          columnMap.clear();
          if (vendPrice) {
            columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);

              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(grnDetailRcd.
                  getField("MK_UNIT_PRICE").getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP));

              grnDetailRcd.post();

            }
          }

          columnMap.clear();
          if (vendPrice) {
            columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();
            }

          }
        }
        else if (rcvDocType.equals("SRC")) { //$NON-NLS-1$
          // Return branch: the deliverer is VENDEE_ID with VDE_WAREH_ID, and BLDG_MODE comes from
          // SR_BLDG_MODE. IS_CMS chooses RCV_MODE CMSR or SLRT, with FSCL_RCV_MODE TRAN or SLRT.
          columnMap.put("BLDG_MODE", "SR_BLDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DELIV_UNIT_ID", "VENDEE_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DELIV_WAREH_ID", "VDE_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          boolean isCms =
              BoolStr.getBoolean(srcHeader.getRecord(0).getField("IS_CMS").
                                 getString()); //$NON-NLS-1$
          boolean vendPrice = srcHeader.getRecord(0).getField("PRC_SITE").
                              getString().equals("DL");
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString(isCms ? "CMSR" : "SLRT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString(isCms ? "TRAN" : //$NON-NLS-1$ //$NON-NLS-2$
              "SLRT"); //$NON-NLS-1$
          grnHeaderRcd.post();

          columnMap.clear();
          if (vendPrice) {
            columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(grnDetailRcd.
                  getField("MK_UNIT_PRICE").getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP));

              grnDetailRcd.post();

            }
          }

          columnMap.clear();
          if (vendPrice) {
            columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();
            }

          }
        }
        else if (rcvDocType.equals("CPE")) { //$NON-NLS-1$
          // The deliverer comes from VENDER_ID and both modes are PRES. Lines are copied without
          // renamings. VAL uses the source line's FNL_PRICE, while TAX_RATE and TAX are forced to
          // zero, so no tax split and no MKV are computed.
          columnMap.put("DELIV_UNIT_ID", "VENDER_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("PRES"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("PRES"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(
                  new BigDecimal(srcDetail.getRecord(i).getField("FNL_PRICE").
                                 getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("TAX_RATE").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$

              grnDetailRcd.post();

            }

          }

          columnMap.clear();
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();

            }

          }

        }
        else if (rcvDocType.equals("IBC")) { //$NON-NLS-1$
          // IBC, IBO, IRC and TFN take the deliverer from the source UNIT_ID and set FSCL_RCV_MODE
          // to TRAN; IBC and IBO use RCV_MODE ITOD. In these branches MKV reads MK_UNIT_PRICE from
          // the source line rather than from the copied receipt line.
          columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("ITOD"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                  getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                  setScale(2,
                           BigDecimal.ROUND_HALF_UP));

              grnDetailRcd.post();

            }

          }

          columnMap.clear();
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();

            }

          }

        }
        else if (rcvDocType.equals("IBO")) { //$NON-NLS-1$
          // Handled exactly as IBC, with RCV_MODE ITOD and no price renamings.
          columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("ITOD"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                  getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                  setScale(2,
                           BigDecimal.ROUND_HALF_UP));

              grnDetailRcd.post();

            }

          }

          columnMap.clear();
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();

            }

          }

        }
        else if (rcvDocType.equals("IRC")) { //$NON-NLS-1$
          // As IBC, but with RCV_MODE ITRT.
          columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("ITRT"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                  getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                  setScale(2,
                           BigDecimal.ROUND_HALF_UP));

              grnDetailRcd.post();

            }

          }

          columnMap.clear();
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();

            }

          }

        }
        else if (rcvDocType.equals("TFN")) { //$NON-NLS-1$
          // RCV_MODE is TRAN. SRC_DOC_UNIT_ID and SRC_DOC_NUM are put again as null, which leaves
          // the map as it already was.
          columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("SRC_DOC_UNIT_ID", null); //$NON-NLS-1$
          columnMap.put("SRC_DOC_NUM", null); //$NON-NLS-1$
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              BigDecimal val = new BigDecimal(grnDetailRcd.getField("FNL_PRICE").
                                              getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(val.compareTo(BigDecimal.
                  ZERO) == 0 ?
                                                     BigDecimal.ZERO :
                  new BigDecimal(val.doubleValue() /
                                 (1 + grnDetailRcd.getField("TAX_RATE").
                                  getDouble()) * grnDetailRcd.getField(
                      "TAX_RATE").getDouble()).setScale(2, //$NON-NLS-1$
                      BigDecimal.
                      ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                  getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                  setScale(2,
                           BigDecimal.ROUND_HALF_UP));

              grnDetailRcd.post();

            }

          }

          columnMap.clear();
          for (int i = 0; i < srcBox.recordCount(); i++) {
            double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble() -
                            srcBox.getRecord(i).getField("RCV_BOX").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record grnBoxRcd = grnBox.append();
              grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                  rcvBox)); //$NON-NLS-1$
              grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

              grnBoxRcd.post();

            }

          }

        }
        else if (rcvDocType.equals("MAV")) { //$NON-NLS-1$
          // No renamings beyond the initial map. BXI_ENABLED is F, and only detail lines are
          // built; srcBox is ignored for this type.
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("MTAV"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("MTAV"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("BXI_ENABLED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          // FNL_PRICE is filled from the source UNIT_PRICE. VAL is that price times the gap,
          // DISC_RATE is fixed at 1, and TAX_RATE and TAX are 0. For example, price 4.25 with a
          // gap of 3 gives VAL 12.75 and no tax.
          columnMap.put("FNL_PRICE", "UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(
                  new BigDecimal(srcDetail.getRecord(i).getField("UNIT_PRICE").
                                 getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("DISC_RATE").setNumber(BigDecimal.ONE); //$NON-NLS-1$
              grnDetailRcd.getField("TAX_RATE").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$

              grnDetailRcd.post();

            }

          }

        }
        else if (rcvDocType.equals("MRN")) { //$NON-NLS-1$
          // Same as MAV, with both modes MTRT.
          grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          grnHeaderRcd.getField("RCV_MODE").setString("MTRT"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_RCV_MODE").setString("MTRT"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("BXI_ENABLED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.post();

          columnMap.clear();
          columnMap.put("FNL_PRICE", "UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record grnDetailRcd = grnDetail.append();
              grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
              grnDetailRcd.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(
                  qty)); //$NON-NLS-1$
              grnDetailRcd.getField("VAL").setNumber(
                  new BigDecimal(srcDetail.getRecord(i).getField("UNIT_PRICE").
                                 getDouble() * qty).setScale(2,
                  BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$
              grnDetailRcd.getField("DISC_RATE").setNumber(BigDecimal.ONE); //$NON-NLS-1$
              grnDetailRcd.getField("TAX_RATE").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
              grnDetailRcd.getField("TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$

              grnDetailRcd.post();

            }

          }

        }
        // These settings apply whatever the branch. The note belongs to the session owner and the
        // event's receiving warehouse. BOX_REQD, BOX_SCHD, ACPT_REQD, PA_REQD, INST_STL and
        // FSCL_DATE_APTD are set to F, and SRC_DOC_TYPE to '*'.
        grnHeaderRcd.getField("UNIT_ID").setNumber(ownerId);
        grnHeaderRcd.getField("WAREH_ID").setNumber( rcvWarehId);
        grnHeaderRcd.getField("BOX_REQD").setString("F");
        grnHeaderRcd.getField("BOX_SCHD").setString("F");
        grnHeaderRcd.getField("ACPT_REQD").setString("F");
        grnHeaderRcd.getField("PA_REQD").setString("F");
        grnHeaderRcd.getField("INST_STL").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
        grnHeaderRcd.getField("FSCL_DATE_APTD").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
        grnHeaderRcd.getField("SRC_DOC_TYPE").setString("*"); //$NON-NLS-1$ //$NON-NLS-2$
        // When the warehouse id equals the owner id, LOC_ADOPTED is F and no lookup is made.
        // Otherwise the WAREH row decides, and RCV_LOC_ID becomes LOC_ID only when that row says
        // T. If no WAREH row exists, the value copied from the source header stays.
        if (rcvWarehId
            .compareTo(ownerId) == 0) {
          grnHeaderRcd.getField("LOC_ADOPTED").setString("F");
        }
        else {
          ns.prepare(
              "SELECT LOC_ADOPTED, RCV_LOC_ID, BST_ADOPTED FROM WAREH "
              + "WHERE WAREH_ID = :WAREH_ID");
          ns.setBigDecimal("WAREH_ID", rcvWarehId);
          rs = ns.executeQuery();

          if (rs.next()) {
            grnHeaderRcd.getField("LOC_ADOPTED").setString(rs.getString(
                "LOC_ADOPTED"));
            if (grnHeaderRcd.getField("LOC_ADOPTED").getString().equals("T")) {
              grnHeaderRcd.getField("LOC_ID").setNumber(rs.getBigDecimal(
                  "RCV_LOC_ID"));
            }
          }
        }
        // IS_REV is F here and in reverseProcess alike; the sign of QTY is what tells the two
        // receipts apart.
        grnHeaderRcd.getField("IS_REV").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
        grnHeaderRcd.getField("REMARKS").setString(remark); //$NON-NLS-1$
        // The header is posted again so that the common fields are part of the record turned into
        // deltas below.
        grnHeaderRcd.post();

        // Convert to deltas
        DeltaRecordSet[] toLine = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new
            DeltaRecordSet()};
        // saveToDeltaRecordSet turns the four sets into DeltaRecordSets in the same header,
        // detail, box, extra order that add receives. grnExtra passes through as getStructure left
        // it.
        RecordSetHelper.saveToDeltaRecordSet(grnHeader, toLine[0]);
        RecordSetHelper.saveToDeltaRecordSet(grnDetail, toLine[1]);
        RecordSetHelper.saveToDeltaRecordSet(grnBox, toLine[2]);
        RecordSetHelper.saveToDeltaRecordSet(grnExtra, toLine[3]);

        // Add
        VariantHolder toInfo = new VariantHolder();
        // add fills toCreated with the new note's id, which confirm and receive then use. The ||
        // chain stops at the first false and leaves its message in error for the throw, so a note
        // is never confirmed unless added, nor received unless confirmed.
        VariantHolder toCreated = new VariantHolder();
        // 新增 确认 并签收
        if (!grnWaiter.add(null, toLine, toCreated, toInfo, error) ||
            !grnWaiter.confirm(toCreated.value, null, error) ||
            !grnWaiter.receive(toCreated.value, null, error)) {
          throw new Exception(error.value);
        }
        else if ( (tdfStlMthd).equals("AD")) { //$NON-NLS-1$
          // Method AD also books the gap as a stock adjustment note, with each quantity the
          // negative of the receipt's (RCV minus DELIV). For example, 10 delivered and 8 received
          // gives receipt QTY 2 and adjustment QTY -2.
          toProvide.value = new RecordSet[] {
              new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
          StockAdjustmentNoteHome waiter2 =
              WaiterFactory.getWaiter(
                  StockAdjustmentNoteHome.class);
          if (!waiter2.getStructure(toProvide, error)) {
            throw new Exception(error.value);
          }
          RecordSet header = ( (RecordSet[]) toProvide.value)[0];
          RecordSet detail = ( (RecordSet[]) toProvide.value)[1];
          RecordSet box = ( (RecordSet[]) toProvide.value)[2];
          RecordSet extra = ( (RecordSet[]) toProvide.value)[3];

          Record headerRcd = header.append();

          columnMap.clear();
          columnMap.put("UNIT_ID", null); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("FSCL_UNIT_ID", null); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DOC_DATE", null); //$NON-NLS-1$
          columnMap.put("FSCL_DATE", null); //$NON-NLS-1$
          columnMap.put("PROGRESS", null); //$NON-NLS-1$
          columnMap.put("EFFECTIVE", null); //$NON-NLS-1$
          columnMap.put("SUSPENDED", null); //$NON-NLS-1$
          columnMap.put("CANCELLED", null); //$NON-NLS-1$
          // WAREH_ID is set before copyFrom. The map lists unit, fiscal unit, dates, progress and
          // status flags with null values; the fiscal unit and LOC_ADOPTED are then taken from the
          // warehouse record fetched below.
          headerRcd.getField("WAREH_ID").setNumber( rcvWarehId);
          headerRcd.copyFrom(srcHeader.getRecord(0), columnMap);
          WarehouseHome wareHomeWaruer = WaiterFactory.getWaiter(
                                              WarehouseHome.class);
          VariantHolder warehouseRs = new VariantHolder();
          warehouseRs.value = new RecordSet();
          // WarehouseHome.get must find the receiving warehouse. Its first record supplies
          // FSCL_UNIT_ID and LOC_ADOPTED, and LOC_ADOPTED then decides how every adjustment line
          // gets its LOC_ID.
          if (!wareHomeWaruer.get(rcvWarehId, warehouseRs, error)) {
            throw new Exception(error.value);
          }
          Record warehouseRcd = ( (RecordSet) warehouseRs.value).
                                getRecord(0);

          headerRcd.getField("FSCL_UNIT_ID").
              setNumber(warehouseRcd.getField("FSCL_UNIT_ID").getNumber());
          headerRcd.getField("LOC_ADOPTED").
              setString(warehouseRcd.getField("LOC_ADOPTED").getString());
          // SAD_TYPE is fixed at OTH, and REMARKS reuses the receipt's remark, so both notes carry
          // the same event text.
          headerRcd.getField("SAD_TYPE").setString("OTH"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          headerRcd.getField("REMARKS").setString(remark); //$NON-NLS-1$

          columnMap.clear();
          columnMap.put("UNIT_ID", null); //$NON-NLS-1$
          for (int i = 0; i < srcDetail.recordCount(); i++) {
            double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                         getDouble() -
                         srcDetail.getRecord(i).getField("DELIV_QTY").getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record detailRcd = detail.append();
              detailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
              detailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$

              // With LOC_ADOPTED T, each line takes the LOC_ID of the first location that
              // LocationHome.list returns for the warehouse, looked up again for every line.
              // Otherwise LOC_ID is Global.UNKNOWN_ID.
              if (headerRcd.getField("LOC_ADOPTED").getString().equals("T")) {
                LocationHome locHomeWaruer =
                    WaiterFactory.getWaiter(
                        LocationHome.class);
                VariantHolder location = new VariantHolder();
                location.value = new RecordSet();
                if (!locHomeWaruer.list(rcvWarehId, null, location, error)) {
                  throw new Exception(error.value);
                }
                Record locationRcd = ( (RecordSet) location.value).
                                     getRecord(0);
                detailRcd.getField("LOC_ID").
                    setNumber(locationRcd.getField("LOC_ID").getNumber()); //$NON-NLS-1$
              }
              else {
                detailRcd.getField("LOC_ID").setNumber(Global.UNKNOWN_ID); //$NON-NLS-1$
              }

              detailRcd.post();

            }

          }

          columnMap.clear();
          columnMap.put("UNIT_ID", null); //$NON-NLS-1$
          for (int i = 0; i < srcBox.recordCount(); i++) {
            // Box lines follow the same RCV-minus-DELIV sign, source-position LINE_NUM and LOC_ID
            // rule as the detail lines; no EXPD_BOX is set here.
            double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                            srcBox.getRecord(i).getField("DELIV_BOX").
                            getDouble(); //$NON-NLS-1$
            if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
              Record boxRcd = box.append();
              boxRcd.copyFrom(srcBox.getRecord(i), columnMap);
              boxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
              boxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$
              if (headerRcd.getField("LOC_ADOPTED").getString().equals("T")) {
                LocationHome locHomeWaruer =
                    WaiterFactory.getWaiter(
                        LocationHome.class);
                VariantHolder location = new VariantHolder();
                location.value = new RecordSet();
                if (!locHomeWaruer.list(rcvWarehId, null, location, error)) {
                  throw new Exception(error.value);
                }
                Record locationRcd = ( (RecordSet) location.value).
                                     getRecord(0);
                boxRcd.getField("LOC_ID").
                    setNumber(locationRcd.getField("LOC_ID").getNumber()); //$NON-NLS-1$
              }
              else {
                boxRcd.getField("LOC_ID").setNumber(Global.UNKNOWN_ID); //$NON-NLS-1$
              }

              boxRcd.post();

            }

          }

          // STK_FORM is ASSORTED when at least one box line was added and BULK otherwise, so it
          // reflects the box gaps rather than the source's box count.
          headerRcd.getField("STK_FORM").setString(box.recordCount() > 0 ? //$NON-NLS-1$
                                                   StockForm.ASSORTED :
                                                   StockForm.BULK); //$NON-NLS-1$
          headerRcd.post();

          DeltaRecordSet[] toLine1 = new DeltaRecordSet[] {
              new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new
              DeltaRecordSet()};
          // The adjustment sets become deltas in the same four-slot order before add.
          RecordSetHelper.saveToDeltaRecordSet(header, toLine1[0]);
          RecordSetHelper.saveToDeltaRecordSet(detail, toLine1[1]);
          RecordSetHelper.saveToDeltaRecordSet(box, toLine1[2]);
          RecordSetHelper.saveToDeltaRecordSet(extra, toLine1[3]);

          // Add
          VariantHolder toInfo1 = new VariantHolder();
          // The adjustment note goes through add, confirm, check and post in that order, again
          // stopping at the first false.
          VariantHolder toCreated1 = new VariantHolder();
          // 新增 确认 覆核 审核
          if (!waiter2.add(null, toLine1, toCreated1, toInfo1, error) ||
              !waiter2.confirm(toCreated1.value, null, error) ||
              !waiter2.check(toCreated1.value, null, error) ||
              !waiter2.post(toCreated1.value, null, error)) {
            throw new Exception(error.value);
          }
        }

        // 如果结算方式部位手工,关闭处理
        if (!tdfStlMthd.equals("MA")) { //$NON-NLS-1$
          // For any method but MA, the event is closed at once through close. close needs PR and
          // RSP_UNIT 'R', both just written by this call, and moves the row to CL; with MA the row
          // stays in PR. close's permission check and its own refresh of result both run while the
          // passkey is held.
          boolean ok = WaiterFactory.getWaiter(
                            ReceiverTdfEventHome.class).close(key, result,
              error);
          if (!ok) {
            throw new Exception(error.value);
          }
        }
      }
      finally {
        // Runs even when a note step throws, so a passkey granted by this call never outlives it.
        if (!hadPasskey) {
          sysUserPaWaiter.revokePasskey();
        }
      }

      ns.close();

      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".process", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  // 反处理
  public boolean reverseProcess(Object key, VariantHolder<Object> result,
                                VariantHolder<String> error) {
    // Reverses process for a PR event with RSP_UNIT 'R'. The row goes back to CK with the
    // settlement method, handler and time cleared, and opposite-signed notes are posted. With
    // method AD, an adjustment note for DELIV minus RCV comes first, then a receipt for RCV minus
    // DELIV. For example, 10 delivered and 8 received gives adjustment +2 and receipt -2,
    // mirroring process's +2 receipt and -2 adjustment.
    try {
      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];
      // Here the bundle text gets two arguments, in this order: the SysCode description of the
      // type and the document number.
      String remark =
        MessageFormat.
        format(messages.getString("MSG_TRANSIT_DIFFERENCE_PROCESSING"), //$NON-NLS-1$
               WaiterFactory.getWaiter(SysCodeHome.class).
               getCodeDescription("DOC_TYPE", rcvDocType), rcvDocNum); //$NON-NLS-1$
      SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      String tdfStlMthd = ""; //$NON-NLS-1$
      ResultSet rs = null;
      NamedStatement ns = new NamedStatement(TxUnit.
                                             getConnection());

      // Reading TDF_STL_MTHD and RCV_WAREH_ID under the state test both checks eligibility and
      // recovers what process stored. Reversal needs the method that was used and the warehouse
      // the notes went to.
      ns.prepare(
          "SELECT TDF_STL_MTHD, RCV_WAREH_ID, RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM FROM TRAN_DIFF_EVT "
          + "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM AND "
          + "PROGRESS = :PROGRESS_PROCESSED AND RSP_UNIT = :RSP_UNIT");
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ns.setString("PROGRESS_PROCESSED", "PR");
      ns.setString("RSP_UNIT", "R");
      rs = ns.executeQuery();

      if (rs.next()) {
        tdfStlMthd = rs.getString("TDF_STL_MTHD"); //$NON-NLS-1$
        BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID"); //$NON-NLS-1$

        rs.close();

        ns.prepare(
            "UPDATE TRAN_DIFF_EVT SET "
            +
            "PROGRESS = :NEW_PROGRESS, TDF_STL_MTHD = :TDF_STL_MTHD, HDLR_ID = :HDLR_ID, HDL_TIME = :HDL_TIME  "
            +
            "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM AND "
            + "PROGRESS = :PROGRESS_PROCESSED AND RSP_UNIT = :RSP_UNIT");
        // CK is the state process started from, and the nulls clear what process wrote. The state
        // test is repeated, so the update fails with MSG_DOC_CAN_NOT_BE_UNPROCESSED if the row has
        // left PR.
        ns.setString("NEW_PROGRESS", "CK");
        ns.setString("TDF_STL_MTHD", null);
        ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
        ns.setString("RCV_DOC_TYPE", rcvDocType);
        ns.setString("RCV_DOC_NUM", rcvDocNum);
        ns.setString("PROGRESS_PROCESSED", "PR");
        ns.setString("RSP_UNIT", "R");
        ns.setBigDecimal("HDLR_ID", null);
        ns.setTimestamp("HDL_TIME", null);

        if (ns.executeUpdate() == 0) {
          throw new IllogicException(
            MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_UNPROCESSED"),
                                 DataModel.getDefault().getCaption(
            "TRAN_DIFF_EVT"), rcvDocNum));
        }

        // The passkey covers only the note building; the event update above ran without it.
        boolean hadPasskey = sysUserPaWaiter.hasPasskey();
        try {
          // Read before the grant; it is used only for the receipt's UNIT_ID and the LOC_ADOPTED
          // comparison.
          BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
              getTopic("OWNER_ID");

          sysUserPaWaiter.grantPasskey();

          HashMap columnMap = new HashMap();
          VariantHolder toProvide;
          toProvide = new VariantHolder();
          Object rcvDocId = new Object[] {
              rcvUnitId, rcvDocNum};
          // The source document is fetched by unit and number, with the home chosen by type as in
          // process. Reversal therefore rebuilds its quantities from the source's current DELIV
          // and RCV values, not from the notes process created.
          EntityMonoReadable waiter = (EntityMonoReadable)
                                      WaiterFactory.getWaiter(
              Class.forName(DocIntf.getHome(rcvDocType)));
          toProvide.value = new RecordSet[] {
              new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
          if (!waiter.get(rcvDocId, toProvide, error)) {
            throw new Exception(error.value);
          }
          RecordSet srcHeader = ( (RecordSet[]) toProvide.value)[0];
          RecordSet srcDetail = ( (RecordSet[]) toProvide.value)[1];
          RecordSet srcBox = ( (RecordSet[]) toProvide.value)[2];
          RecordSet srcExtra = ( (RecordSet[]) toProvide.value)[3];

          // The adjustment uses DELIV minus RCV, the opposite of process; the header, LOC_ID and
          // STK_FORM rules are otherwise the same.
          if (tdfStlMthd.equals("AD")) { //$NON-NLS-1$
            toProvide = new VariantHolder();
            toProvide.value = new RecordSet[] {
                new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
            StockAdjustmentNoteHome waiter2 =
                WaiterFactory.getWaiter(
                    StockAdjustmentNoteHome.class);
            if (!waiter2.getStructure(toProvide, error)) {
              throw new Exception(error.value);
            }
            RecordSet header = ( (RecordSet[]) toProvide.value)[0];
            RecordSet detail = ( (RecordSet[]) toProvide.value)[1];
            RecordSet box = ( (RecordSet[]) toProvide.value)[2];
            RecordSet extra = ( (RecordSet[]) toProvide.value)[3];

            Record headerRcd = header.append();

            columnMap.clear();
            columnMap.put("UNIT_ID", null); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("FSCL_UNIT_ID", null); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DOC_DATE", null); //$NON-NLS-1$
            columnMap.put("FSCL_DATE", null); //$NON-NLS-1$
            columnMap.put("PROGRESS", null); //$NON-NLS-1$
            columnMap.put("EFFECTIVE", null); //$NON-NLS-1$
            columnMap.put("SUSPENDED", null); //$NON-NLS-1$
            columnMap.put("CANCELLED", null); //$NON-NLS-1$
            headerRcd.getField("WAREH_ID").setNumber( rcvWarehId);
            headerRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            WarehouseHome wareHomeWaruer = WaiterFactory.getWaiter(
                                                WarehouseHome.class);
            VariantHolder warehouseRs = new VariantHolder();
            warehouseRs.value = new RecordSet();
            if (!wareHomeWaruer.get(rcvWarehId, warehouseRs, error)) {
              throw new Exception(error.value);
            }
            Record warehouseRcd = ( (RecordSet) warehouseRs.value).
                                  getRecord(0);

            // As in process, the fiscal unit and LOC_ADOPTED come from the receiving warehouse
            // record, not from the source header.
            headerRcd.getField("FSCL_UNIT_ID").
                setNumber(warehouseRcd.getField("FSCL_UNIT_ID").getNumber());
            headerRcd.getField("LOC_ADOPTED").
                setString(warehouseRcd.getField("LOC_ADOPTED").getString());
            headerRcd.getField("SAD_TYPE").setString("OTH"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            headerRcd.getField("REMARKS").setString(remark); //$NON-NLS-1$

            columnMap.clear();
            columnMap.put("UNIT_ID", null); //$NON-NLS-1$
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("RCV_QTY").getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record detailRcd = detail.append();
                detailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                detailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$

                if (headerRcd.getField("LOC_ADOPTED").getString().
                    equals("T")) {
                  LocationHome locHomeWaruer =
                      WaiterFactory.getWaiter(
                          LocationHome.class);
                  VariantHolder location = new VariantHolder();
                  location.value = new RecordSet();
                  if (!locHomeWaruer.list(rcvWarehId, null, location, error)) {
                    throw new Exception(error.value);
                  }
                  Record locationRcd = ( (RecordSet) location.value).
                                       getRecord(0);
                  detailRcd.getField("LOC_ID").
                      setNumber(locationRcd.getField("LOC_ID").getNumber()); //$NON-NLS-1$
                }
                else {
                  detailRcd.getField("LOC_ID").setNumber(Global.UNKNOWN_ID); //$NON-NLS-1$
                }

                detailRcd.post();

              }

            }

            columnMap.clear();
            columnMap.put("UNIT_ID", null); //$NON-NLS-1$
            for (int i = 0; i < srcBox.recordCount(); i++) {
              // Box quantities here are also DELIV minus RCV, the reverse of the adjustment boxes
              // in process.
              double rcvBox = srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble() -
                              srcBox.getRecord(i).getField("RCV_BOX").getDouble();
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record boxRcd = box.append();
                boxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                boxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                boxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$
                if (headerRcd.getField("LOC_ADOPTED").getString().equals("T")) {
                  LocationHome locHomeWaruer =
                      WaiterFactory.getWaiter(
                          LocationHome.class);
                  VariantHolder location = new VariantHolder();
                  location.value = new RecordSet();
                  if (!locHomeWaruer.list(rcvWarehId, null, location, error)) {
                    throw new Exception(error.value);
                  }
                  Record locationRcd = ( (RecordSet) location.value).
                                       getRecord(0);
                  boxRcd.getField("LOC_ID").
                      setNumber(locationRcd.getField("LOC_ID").getNumber()); //$NON-NLS-1$
                }
                else {
                  boxRcd.getField("LOC_ID").setNumber(Global.UNKNOWN_ID); //$NON-NLS-1$
                }

                boxRcd.post();

              }

            }

            // STK_FORM again depends only on whether any box line was added.
            headerRcd.getField("STK_FORM").
                setString(box.recordCount() > 0 ? StockForm.ASSORTED :
                          StockForm.BULK);
            headerRcd.post();

            DeltaRecordSet[] toLine1 = new DeltaRecordSet[] {
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new
                DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(header, toLine1[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail, toLine1[1]);
            RecordSetHelper.saveToDeltaRecordSet(box, toLine1[2]);
            RecordSetHelper.saveToDeltaRecordSet(extra, toLine1[3]);

            // Add
            VariantHolder toInfo1 = new VariantHolder();
            VariantHolder toCreated1 = new VariantHolder();
            if (!waiter2.add(null, toLine1, toCreated1, toInfo1, error) ||
                !waiter2.confirm(toCreated1.value, null, error) ||
                !waiter2.check(toCreated1.value, null, error) ||
                !waiter2.post(toCreated1.value, null, error)) {
              throw new Exception(error.value);
            }
          }

          //Begin
          toProvide = new VariantHolder();
          // A new holder keeps the receipt structure apart from the adjustment sets built above.
          toProvide.value = new RecordSet[] {
              new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
          GoodsReceiptNoteHome grnWaiter = WaiterFactory.getWaiter(
                                               GoodsReceiptNoteHome.class);
          if (!grnWaiter.getStructure(toProvide, error)) {
            throw new Exception(error.value);
          }
          RecordSet grnHeader = ( (RecordSet[]) toProvide.value)[0];
          RecordSet grnDetail = ( (RecordSet[]) toProvide.value)[1];
          RecordSet grnBox = ( (RecordSet[]) toProvide.value)[2];
          RecordSet grnExtra = ( (RecordSet[]) toProvide.value)[3];
          Record grnHeaderRcd = grnHeader.append();
          // Besides the entries process used, this map also lists FSCL_DATE with a null value and
          // renames BLDG_MODE from PU_BLDG_MODE; the SRC branch replaces that with SR_BLDG_MODE.
          // Unlike process, this method never sets SRC_DOC_TYPE to '*'.
          columnMap.clear();
          columnMap.put("FSCL_UNIT_ID", null); //$NON-NLS-1$
          columnMap.put("SRC_DOC_UNIT_ID", null); //$NON-NLS-1$
          columnMap.put("SRC_DOC_NUM", null); //$NON-NLS-1$
          columnMap.put("BLDG_MODE", "PU_BLDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
          columnMap.put("DOC_DATE", null); //$NON-NLS-1$
          columnMap.put("FSCL_DATE", null); //$NON-NLS-1$
          columnMap.put("PROGRESS", null); //$NON-NLS-1$
          columnMap.put("EFFECTIVE", null); //$NON-NLS-1$
          columnMap.put("SUSPENDED", null); //$NON-NLS-1$
          columnMap.put("CANCELLED", null); //$NON-NLS-1$
          // The branches mirror process, but each gap is RCV minus DELIV, so every receipt line
          // carries the opposite sign of the line process created. VAL, TAX and MKV follow that
          // sign: a gap of -2 at FNL_PRICE 56.5 gives VAL -113.00, and at TAX_RATE 0.13, TAX
          // -13.00.
          if (rcvDocType.equals("PUC")) { //$NON-NLS-1$
            columnMap.put("BRDG_MODE", "PU_BRDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DELIV_UNIT_ID", "VENDER_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DELIV_WAREH_ID", "VDR_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            boolean isCms =
                BoolStr.getBoolean(srcHeader.getRecord(0).getField("IS_CMS").
                                   getString()); //$NON-NLS-1$
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString(isCms ? "CDPU" : //$NON-NLS-1$ //$NON-NLS-2$
                                                        "PURC"); //$NON-NLS-1$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString(isCms ? "TRAN" : //$NON-NLS-1$ //$NON-NLS-2$
                "PURC"); //$NON-NLS-1$
            grnHeaderRcd.post();
            String prcSite = srcHeader.getRecord(0).getField("PRC_SITE").
                getString();
            boolean implByIns =
                BoolStr.getBoolean(srcHeader.getRecord(0).getField("IMPL_BY_INS").
                                   getString()); //$NON-NLS-1$
            boolean vendPrice =
                prcSite.equals("DL") && !implByIns ? true : false;
            columnMap.clear();
            if (vendPrice) {
              columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(
                    grnDetailRcd.
                    getField("MK_UNIT_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$

                /** Price fields starts*/
                int k = srcExtra.locate(0, "PROD_CLS_ID", srcDetail.getRecord(i).
                                        getField("PROD_CLS_ID").getNumber(), 0); //$NON-NLS-1$
                if (k >= 0) {
                  grnDetailRcd.getField("APP_PRICE").
                      setNumber(srcExtra.getRecord(k).getField("APP_COST").
                                getNumber()); //$NON-NLS-1$
                }
                grnDetailRcd.post();
                //Price fields ends
              }

            }

            columnMap.clear();
            if (vendPrice) {
              columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double qty = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                           srcBox.getRecord(i).getField("DELIV_BOX").getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    qty)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }
          }
          else if (rcvDocType.equals("PUO")) { //$NON-NLS-1$
            // As PUO in process, with the gap's sign reversed.
            columnMap.put("BRDG_MODE", "PU_BRDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DELIV_UNIT_ID", "VENDER_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DELIV_WAREH_ID", "VDR_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            boolean isCms =
                BoolStr.getBoolean(srcHeader.getRecord(0).getField("IS_CMS").
                                   getString()); //$NON-NLS-1$
            boolean vendPrice = srcHeader.getRecord(0).getField("PRC_SITE").
                                getString().equals("DL");
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString(isCms ? "CDPU" : //$NON-NLS-1$ //$NON-NLS-2$
                                                        "PURC"); //$NON-NLS-1$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString(isCms ? "TRAN" : //$NON-NLS-1$ //$NON-NLS-2$
                "PURC"); //$NON-NLS-1$
            grnHeaderRcd.post();

            columnMap.clear();
            if (vendPrice) {
              columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);

                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(
                    grnDetailRcd.
                    getField("MK_UNIT_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP));

                grnDetailRcd.post();
              }

            }

            columnMap.clear();
            if (vendPrice) {
              columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                              srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }
          }
          else if (rcvDocType.equals("SRC")) { //$NON-NLS-1$
            // As SRC in process, with the gap's sign reversed; BLDG_MODE comes from SR_BLDG_MODE.
            columnMap.put("BLDG_MODE", "SR_BLDG_MODE"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DELIV_UNIT_ID", "VENDEE_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            columnMap.put("DELIV_WAREH_ID", "VDE_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            boolean isCms =
                BoolStr.getBoolean(srcHeader.getRecord(0).getField("IS_CMS").
                                   getString()); //$NON-NLS-1$
            boolean vendPrice = srcHeader.getRecord(0).getField("PRC_SITE").
                                getString().equals("DL");
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString(isCms ? "CMSR" : //$NON-NLS-1$ //$NON-NLS-2$
                                                        "SLRT"); //$NON-NLS-1$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString(isCms ? "TRAN" : //$NON-NLS-1$ //$NON-NLS-2$
                "SLRT"); //$NON-NLS-1$
            grnHeaderRcd.post();

            columnMap.clear();
            if (vendPrice) {
              columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(
                    grnDetailRcd.
                    getField("MK_UNIT_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP));

                grnDetailRcd.post();
              }

            }

            columnMap.clear();
            if (vendPrice) {
              columnMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("DISC_RATE", "DELIV_DISC_RATE"); //$NON-NLS-1$ //$NON-NLS-2$
              columnMap.put("FNL_PRICE", "DELIV_FNL_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                              srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }
          }
          else if (rcvDocType.equals("IBC")) { //$NON-NLS-1$
            // As IBC in process, with the gap's sign reversed.
            columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString("ITOD"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.post();

            columnMap.clear();
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                    getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                    setScale(2,
                             BigDecimal.ROUND_HALF_UP));

                grnDetailRcd.post();
              }

            }

            columnMap.clear();
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                              srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }

          }
          else if (rcvDocType.equals("IBO")) { //$NON-NLS-1$
            // As IBO in process, with the gap's sign reversed.
            columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString("ITOD"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.post();

            columnMap.clear();
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                    getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                    setScale(2,
                             BigDecimal.ROUND_HALF_UP));

                grnDetailRcd.post();
              }

            }

            columnMap.clear();
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                              srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }

          }
          else if (rcvDocType.equals("IRC")) { //$NON-NLS-1$
            // As IRC in process, with RCV_MODE ITRT and the gap's sign reversed.
            columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString("ITRT"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.post();

            columnMap.clear();
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                    getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                    setScale(2,
                             BigDecimal.ROUND_HALF_UP));

                grnDetailRcd.post();
              }

            }

            columnMap.clear();
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                              srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }

          }
          else if (rcvDocType.equals("TFN")) { //$NON-NLS-1$
            // As TFN in process; the shared map already carries the null source-document entries,
            // so none are added here.
            columnMap.put("DELIV_UNIT_ID", "UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString("TRAN"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.post();

            columnMap.clear();
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                BigDecimal val = new BigDecimal(grnDetailRcd.getField(
                    "FNL_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").setNumber(val); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(val.compareTo(
                    BigDecimal.ZERO) == 0 ?
                                                       BigDecimal.ZERO :
                    new BigDecimal(val.doubleValue() /
                                   (1 +
                                    grnDetailRcd.getField("TAX_RATE").
                                    getDouble()) *
                                   grnDetailRcd.getField(
                                       "TAX_RATE").getDouble()).setScale(2, BigDecimal.
                    ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("MKV").setNumber(new BigDecimal(srcDetail.
                    getRecord(i).getField("MK_UNIT_PRICE").getDouble() * qty).
                    setScale(2,
                             BigDecimal.ROUND_HALF_UP));

                grnDetailRcd.post();
              }

            }

            columnMap.clear();
            for (int i = 0; i < srcBox.recordCount(); i++) {
              double rcvBox = srcBox.getRecord(i).getField("RCV_BOX").getDouble() -
                              srcBox.getRecord(i).getField("DELIV_BOX").
                              getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(rcvBox).compareTo(BigDecimal.ZERO) != 0) {
                Record grnBoxRcd = grnBox.append();
                grnBoxRcd.copyFrom(srcBox.getRecord(i), columnMap);
                grnBoxRcd.getField("BOX").setNumber(BigDecimal.valueOf(rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(
                    rcvBox)); //$NON-NLS-1$
                grnBoxRcd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1)); //$NON-NLS-1$

                grnBoxRcd.post();
              }

            }

          }
          else if (rcvDocType.equals("MAV")) { //$NON-NLS-1$
            // As MAV in process: detail lines only, VAL at UNIT_PRICE × gap, no tax, and the gap's
            // sign reversed.
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString("MTAV"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString("MTAV"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("BXI_ENABLED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.post();

            columnMap.clear();
            columnMap.put("FNL_PRICE", "UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").
                    setNumber(new BigDecimal(srcDetail.getRecord(i).getField(
                        "UNIT_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("DISC_RATE").setNumber(BigDecimal.ONE); //$NON-NLS-1$
                grnDetailRcd.getField("TAX_RATE").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$

                grnDetailRcd.post();
              }

            }

          }
          else if (rcvDocType.equals("MRN")) { //$NON-NLS-1$
            // As MRN in process, with both modes MTRT and the gap's sign reversed.
            grnHeaderRcd.copyFrom(srcHeader.getRecord(0), columnMap);
            grnHeaderRcd.getField("RCV_MODE").setString("MTRT"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("FSCL_RCV_MODE").setString("MTRT"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.getField("BXI_ENABLED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
            grnHeaderRcd.post();

            columnMap.clear();
            columnMap.put("FNL_PRICE", "UNIT_PRICE"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 0; i < srcDetail.recordCount(); i++) {
              double qty = srcDetail.getRecord(i).getField("RCV_QTY").
                           getDouble() -
                           srcDetail.getRecord(i).getField("DELIV_QTY").
                           getDouble(); //$NON-NLS-1$
              if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
                Record grnDetailRcd = grnDetail.append();
                grnDetailRcd.copyFrom(srcDetail.getRecord(i), columnMap);
                grnDetailRcd.getField("QTY").setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("EXPD_QTY").
                    setNumber(BigDecimal.valueOf(qty)); //$NON-NLS-1$
                grnDetailRcd.getField("VAL").
                    setNumber(new BigDecimal(srcDetail.getRecord(i).getField(
                        "UNIT_PRICE").getDouble() * qty).setScale(2,
                    BigDecimal.ROUND_HALF_UP)); //$NON-NLS-1$
                grnDetailRcd.getField("DISC_RATE").setNumber(BigDecimal.ONE); //$NON-NLS-1$
                grnDetailRcd.getField("TAX_RATE").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
                grnDetailRcd.getField("TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$

                grnDetailRcd.post();
              }

            }

          }
          // Owner, warehouse and F flags match process, so the reversing receipt lands on the same
          // unit and warehouse as the original.
          grnHeaderRcd.getField("UNIT_ID").setNumber(ownerId);
          grnHeaderRcd.getField("WAREH_ID").setNumber( rcvWarehId);
          grnHeaderRcd.getField("BOX_REQD").setString("F");
          grnHeaderRcd.getField("BOX_SCHD").setString("F");
          grnHeaderRcd.getField("ACPT_REQD").setString("F");
          grnHeaderRcd.getField("PA_REQD").setString("F");
          grnHeaderRcd.getField("INST_STL").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("FSCL_DATE_APTD").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
          if (rcvWarehId
              .compareTo(ownerId) == 0) {
            grnHeaderRcd.getField("LOC_ADOPTED").setString("F");
          }
          else {
            ns.prepare(
                "SELECT LOC_ADOPTED, RCV_LOC_ID, BST_ADOPTED FROM WAREH "
                + "WHERE WAREH_ID = :WAREH_ID");
            ns.setBigDecimal("WAREH_ID", rcvWarehId);
            rs = ns.executeQuery();

            if (rs.next()) {
              grnHeaderRcd.getField("LOC_ADOPTED").setString(rs.getString(
                  "LOC_ADOPTED"));
              if (grnHeaderRcd.getField("LOC_ADOPTED").getString().equals(
                  "T")) {
                grnHeaderRcd.getField("LOC_ID").setNumber(rs.getBigDecimal(
                    "RCV_LOC_ID"));
              }
            }
          }
          grnHeaderRcd.getField("IS_REV").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
          grnHeaderRcd.getField("REMARKS").setString(remark); //$NON-NLS-1$
          grnHeaderRcd.post();

          // Convert to deltas
          DeltaRecordSet[] toLine = new DeltaRecordSet[] {
              new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new
              DeltaRecordSet()};
          RecordSetHelper.saveToDeltaRecordSet(grnHeader, toLine[0]);
          RecordSetHelper.saveToDeltaRecordSet(grnDetail, toLine[1]);
          RecordSetHelper.saveToDeltaRecordSet(grnBox, toLine[2]);
          RecordSetHelper.saveToDeltaRecordSet(grnExtra, toLine[3]);

          // Add
          VariantHolder toInfo = new VariantHolder();
          // add, confirm and receive run as in process; a false anywhere throws, and the finally
          // block below still revokes a passkey granted here.
          VariantHolder toCreated = new VariantHolder();
          // 新增 确认 并签收
          if (!grnWaiter.add(null, toLine, toCreated, toInfo, error) ||
              !grnWaiter.confirm(toCreated.value, null, error) ||
              !grnWaiter.receive(toCreated.value, null, error)) {
            throw new Exception(error.value);
          }
          //End
        }
        finally {
          if (!hadPasskey) {
            sysUserPaWaiter.revokePasskey();
          }
        }
      }
      else {
        // No PR row with RSP_UNIT 'R' exists for the key. Nothing has been changed before this
        // error.
        throw new IllogicException("The result is not found！");
      }

      ns.close();

      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() +
                       ".reverseProcess", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a processed event from PR to CL and records the caller's USER_ID and the SysInformation
   * time as closer. It requires RECEIVER_TDF_EVENT_CLOSE and RSP_UNIT 'R'. process calls it
   * through the waiter for every method but MA, so a refusal here also fails that process call and
   * rolls it back.
   */
  public boolean close(Object key, VariantHolder<Object> result,
                       VariantHolder<String> error) {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "RECEIVER_TDF_EVENT_CLOSE", Global.UNKNOWN_ID, //$NON-NLS-1$
                   error)) {
        throw new Exception(error.value);
      }

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];
      // The closer is whoever makes the call, read from the session's USER_ID; the time comes from
      // SysInformationHome.now().
      BigDecimal clsrId =
          (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID"); //$NON-NLS-1$
      Date clsTime = WaiterFactory.getWaiter(SysInformationHome.class).now();

      NamedStatement ns = new NamedStatement(TxUnit.
                                             getConnection());

      ns.prepare(
        "UPDATE TRAN_DIFF_EVT SET " +
        " PROGRESS = :NEW_PROGRESS, " +
        " CLSR_ID = :CLSR_ID, " +
        " CLS_TIME = :CLS_TIME " +
        "WHERE RCV_UNIT_ID = :RCV_UNIT_ID " +
        " AND RCV_DOC_TYPE = :RCV_DOC_TYPE " +
        " AND RCV_DOC_NUM = :RCV_DOC_NUM " +
        " AND PROGRESS = :PROGRESS " +
        " AND RSP_UNIT = :RSP_UNIT ");
      ns.setString("NEW_PROGRESS", "CL");
      ns.setBigDecimal("CLSR_ID", clsrId);
      ns.setTimestamp("CLS_TIME",
                      new java.sql.Timestamp(clsTime.getTime()));
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ns.setString("PROGRESS", "PR");
      ns.setString("RSP_UNIT", "R");

      // Zero rows covers both a wrong state and an unknown key; either way the message is
      // MSG_DOC_CAN_NOT_BE_CLOSED.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(
          MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                               DataModel.getDefault().getCaption(
          "TRAN_DIFF_EVT"), rcvDocNum));
      }

      ns.close();

      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".close", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }

  }

  /**
   * Reopens a closed event: CL goes back to PR and the closer fields are cleared. When the stored
   * method is not MA, it also calls reverseProcess on this instance, which moves the row on to CK
   * and posts opposite-signed notes. For non-MA methods unclose therefore undoes both close and
   * process; for MA it undoes only close, and process never closes MA events itself.
   */
  public boolean unclose(Object key, VariantHolder<Object> result,
                         VariantHolder<String> error) {
    try {
      SysUserPaHome sysUserPaWaiter = WaiterFactory.
          getWaiter(SysUserPaHome.class);
      if (!sysUserPaWaiter.validate(null, "RECEIVER_TDF_EVENT_UNCLOSE", //$NON-NLS-1$
                                    Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      BigDecimal rcvUnitId = (BigDecimal) ((Object[]) key)[0];
      String rcvDocType = (String) ((Object[]) key)[1];
      String rcvDocNum = (String) ((Object[]) key)[2];

      String tdfStlMthd = ""; //$NON-NLS-1$
      NamedStatement ns = new NamedStatement(TxUnit.
                                             getConnection());

      ns.prepare(
          "SELECT TDF_STL_MTHD FROM TRAN_DIFF_EVT "
          + "WHERE RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM AND "
          + "PROGRESS = :PROGRESS_CLOSED AND RSP_UNIT = :RSP_UNIT");
      ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
      ns.setString("RCV_DOC_TYPE", rcvDocType);
      ns.setString("RCV_DOC_NUM", rcvDocNum);
      ns.setString("PROGRESS_CLOSED", "CL");
      ns.setString("RSP_UNIT", "R");

      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        // trim removes any surrounding spaces from the stored method before the MA comparison; a
        // null TDF_STL_MTHD throws here, and the call rolls back.
        tdfStlMthd = rs.getString("TDF_STL_MTHD").trim(); //$NON-NLS-1$
        rs.close();

        ns.prepare(
          "UPDATE TRAN_DIFF_EVT SET " +
          "PROGRESS = :NEW_PROGRESS," +
          " CLSR_ID = :CLSR_ID," +
          " CLS_TIME = :CLS_TIME " +
          "WHERE RCV_UNIT_ID = :RCV_UNIT_ID " +
          " AND RCV_DOC_TYPE = :RCV_DOC_TYPE " +
          " AND RCV_DOC_NUM = :RCV_DOC_NUM " +
          " AND PROGRESS = :PROGRESS " +
          " AND RSP_UNIT = :RSP_UNIT ");
        ns.setString("NEW_PROGRESS", "PR");
        ns.setBigDecimal("CLSR_ID", null);
        ns.setTimestamp("CLS_TIME", null);
        ns.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
        ns.setString("RCV_DOC_TYPE", rcvDocType);
        ns.setString("RCV_DOC_NUM", rcvDocNum);
        ns.setString("PROGRESS", "CL");
        ns.setString("RSP_UNIT", "R");

        // The read and the update repeat the same CL and RSP_UNIT test; the update's row count is
        // what actually proves the transition.
        if (ns.executeUpdate() == 0) {
          throw new Exception("unclose fail！");
        }
        // The statement is closed here, before reverseProcess opens its own on the same
        // connection.
        ns.close();
      }
      else {
        throw new IllogicException("The result is not found！");
      }

      // The MA test uses the method read before the update. reverseProcess needs the row in PR,
      // which the update has just written, so these two steps cannot swap order.
      if (! (tdfStlMthd).equals("MA")) { //$NON-NLS-1$
        // The passkey is granted around reverseProcess, which has no permission check of its own.
        // Inside it, hadPasskey is true, so revocation is left to this block.
        boolean hadPasskey = sysUserPaWaiter.hasPasskey();
        try {
          sysUserPaWaiter.grantPasskey();

          // reverseProcess runs its own refresh into result and marks the rollback itself on
          // failure. Its false is rethrown, so this method reports failure with the same error
          // text.
          if (!reverseProcess(key, result, error)) {
            throw new Exception(error.value);
          }
        }
        finally {
          if (!hadPasskey) {
            sysUserPaWaiter.revokePasskey();
          }
        }
      }

      ns.close();

      // The unclose hook runs after any reversal, so it sees the row in PR for MA and in CK
      // otherwise.
      WedgeManager.run(ReceiverTdfEventWaiter.class.getName() + ".unclose", //$NON-NLS-1$
                       key);

      return result == null ? true : WaiterFactory.getWaiter(
                                          ReceiverTdfEventHome.class).
          get(key, result, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
