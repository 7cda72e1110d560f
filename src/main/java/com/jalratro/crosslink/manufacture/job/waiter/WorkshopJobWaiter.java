/*
 * Serves workshop job documents, each stored as one WSJ header row plus WSJ_DTL item rows. It
 * covers reads, listing, creation, editing, deletion and a set of status transitions. A document
 * is keyed by an Object[] of the unit id and the WSJ_NUM string; reads fill a two-element
 * RecordSet array (header, items) and writes take a matching DeltaRecordSet array. Every status
 * change is one conditional UPDATE on PROGRESS, SUSPENDED and CANCELLED: confirm moves PG to CN
 * and redo moves it back, check moves CN to CK and uncheck moves it back, while suspend, resume
 * and abolish flip the flag columns. All work runs on the TxUnit connection, and write methods
 * report failure through the message holder and mark the transaction for rollback, so any earlier
 * UPDATE in the same call is undone.
 */
package com.jalratro.crosslink.manufacture.job.waiter;

import com.jalratro.crosslink.manufacture.job.homeintf.WorkshopJobHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Methods return false with a formatted message for expected failures, except get, which wraps any
 * exception in a RemoteException. Several methods read the document back through the
 * WorkshopJobHome obtained from WaiterFactory after changing it, so the caller receives the stored
 * state in the result holder.
 */
public class WorkshopJobWaiter
  implements WorkshopJobHome
{
  /**
   * Header SELECT: WSJ is inner-joined to SYS_UNIT and outer-joined to the workshop, the WPC and
   * the two personnel lookups, so a header row is returned even when its workshop, WPC, operator
   * or checker has no match. The same text is written inline in getStructure, get and list, so a
   * column change must be made in each copy.
   */
  private static final String headerQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.WSJ_NUM, A.DOC_DATE, A.MFO_NUM, A.WS_ID, C.WS_NUM, C.WS_NAME, A.WPC_ID, D.WPC_NUM, D.WPC_NAME, A.TTL_FIN_QTY, A.TTL_WST_QTY, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((WSJ A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WORKSHOP C ON (A.UNIT_ID = C.UNIT_ID AND A.WS_ID = C.WS_ID)) LEFT OUTER JOIN WPC D ON (A.UNIT_ID = D.UNIT_ID AND A.WPC_ID = D.WPC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ";
  /**
   * Item SELECT with inner joins to PRODUCT and PROD_CLS, so an item whose product or product
   * class is missing is not returned. The same text is written inline in getStructure and get.
   */
  private static final String detailQuery = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.FIN_QTY, A.WST_QTY, A.REMARKS FROM (WSJ_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) ";

  /**
   * Returns empty header and item record sets that carry only the column layout of the two
   * queries, for a caller that builds a new document before add.
   */
  public boolean getStructure(VariantHolder<Object> dataSets, VariantHolder<String> message) throws RemoteException {
    // A null holder gets two fresh transient sets; a supplied array may hold null in either slot,
    // and that query is then skipped.
    try { if (dataSets.value == null)
        dataSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
      RecordSet masterSet = ((RecordSet[])dataSets.value)[0];
      RecordSet detailSet = ((RecordSet[])dataSets.value)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // "1 = 2" never holds, so each query returns no rows and only supplies the result columns.
      String headerWhere = "1 = 2";
      if (masterSet != null) {
        ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.WSJ_NUM, A.DOC_DATE, A.MFO_NUM, A.WS_ID, C.WS_NUM, C.WS_NAME, A.WPC_ID, D.WPC_NUM, D.WPC_NAME, A.TTL_FIN_QTY, A.TTL_WST_QTY, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((WSJ A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WORKSHOP C ON (A.UNIT_ID = C.UNIT_ID AND A.WS_ID = C.WS_ID)) LEFT OUTER JOIN WPC D ON (A.UNIT_ID = D.UNIT_ID AND A.WPC_ID = D.WPC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID))  WHERE " + headerWhere);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), masterSet);
      }
      if (detailSet != null) {
        ns.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.FIN_QTY, A.WST_QTY, A.REMARKS FROM (WSJ_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)  WHERE " + headerWhere);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailSet);
      }
      // On failure the exception text goes into message and false is returned; no rollback is
      // marked because nothing was written.
      return true; } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * Loads one document by its two-part key and returns whether the header row exists. With a null
   * dataSets only existence is tested; otherwise the header and item sets are filled, and they are
   * created first when the holder is empty.
   */
  public boolean get(Object key, VariantHolder<Object> dataSets, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      if (dataSets != null &&
        dataSets.value == null)
        dataSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
      // With a null holder both sets stay null, so only the header query runs.
      RecordSet masterSet = (dataSets != null) ? ((RecordSet[])dataSets.value)[0] : null;
      RecordSet detailSet = (dataSets != null) ? ((RecordSet[])dataSets.value)[1] : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      boolean exists = false;
      ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.WSJ_NUM, A.DOC_DATE, A.MFO_NUM, A.WS_ID, C.WS_NUM, C.WS_NAME, A.WPC_ID, D.WPC_NUM, D.WPC_NAME, A.TTL_FIN_QTY, A.TTL_WST_QTY, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((WSJ A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WORKSHOP C ON (A.UNIT_ID = C.UNIT_ID AND A.WS_ID = C.WS_ID)) LEFT OUTER JOIN WPC D ON (A.UNIT_ID = D.UNIT_ID AND A.WPC_ID = D.WPC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.WSJ_NUM = :WSJ_NUM");
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      // The same statement object is reused for the item query below, so the header result set is
      // consumed before ns is prepared again.
      ResultSet rs = ns.executeQuery();
      if (masterSet != null) {
        RecordSetHelper.loadFromResultSet(rs, masterSet);
        // When a header set is supplied, existence is judged by the loaded row count; otherwise
        // rs.next() tests for one row without loading it.
        exists = (masterSet.recordCount() > 0);
      } else {
        exists = rs.next();
      }
      if (detailSet != null) {
        // The item query is passed through DocProductClassSQLExtender with the WSJ formula and the
        // alias list "C;B", and the WHERE clause is appended afterwards. Items are loaded even
        // when the header is missing, which gives an empty item set in that case.
        String str = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("WSJ"), "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.FIN_QTY, A.WST_QTY, A.REMARKS FROM (WSJ_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) ", "C;B");
        str = str + "WHERE A.UNIT_ID = :UNIT_ID AND A.WSJ_NUM = :WSJ_NUM";
        ns.prepare(str);
        ns.setBigDecimal("UNIT_ID", UNIT_ID);
        ns.setString("WSJ_NUM", WSJ_NUM);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailSet);
      }
      // The message is set only for a missing document; the caption of WSJ and the number fill the
      // sentence's two placeholders.
      if (!exists)
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM });
      // Unlike the other methods, any failure here is rethrown as a RemoteException rather than
      // returned as false.
      return exists; } catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Lists the header rows the current user may see in the session's unit, starting from startKey,
   * into the RecordSet held in dataSets.value. Filters for unit rights and the user's starting
   * date are added to the base condition before ProvideHelper composes the final statement.
   */
  public boolean list(Object startKey, VariantHolder<Object> dataSets, VariantHolder<String> message) throws RemoteException {
    try { AttributeJudger.checkEnabled("MANUFACTURE");
      RecordSet recordSet = (RecordSet)dataSets.value;
      // Maps each result column name to the qualified expression behind it, so composeSql can turn
      // names the caller uses, such as WSJ_NUM for the start key, into SQL on the joined tables. A
      // column added to the query needs an entry here.
      HashMap fieldMap = new HashMap();
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("WSJ_NUM", "A.WSJ_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("MFO_NUM", "A.MFO_NUM");
      fieldMap.put("WS_ID", "A.WS_ID");
      fieldMap.put("WS_NUM", "C.WS_NUM");
      fieldMap.put("WS_NAME", "C.WS_NAME");
      fieldMap.put("WPC_ID", "A.WPC_ID");
      fieldMap.put("WPC_NUM", "D.WPC_NUM");
      fieldMap.put("WPC_NAME", "D.WPC_NAME");
      fieldMap.put("TTL_FIN_QTY", "A.TTL_FIN_QTY");
      fieldMap.put("TTL_WST_QTY", "A.TTL_WST_QTY");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "E.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "F.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "G.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "H.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("REMARKS", "A.REMARKS");
      // The buffer always starts with the unit condition, so the length checks below are true and
      // each later filter is joined with " AND ".
      StringBuffer encConds = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      VariantHolder<Boolean> allUnitsHolder = new VariantHolder();
      VariantHolder<BigDecimal[]> explicitUnitsHolder = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // examine fills allUnitsHolder and explicitUnitsHolder for the WORKSHOP_JOB_VIEW right; a
      // false return aborts with the message it set.
      if (!sysUserPaHome.examine(null, "WORKSHOP_JOB_VIEW", allUnitsHolder, explicitUnitsHolder, message))
        throw new Exception(message.value);
      // Without rights over all units, the permitted unit ids are written into the SQL as
      // literals. For units 3 and 7 the condition becomes "A.UNIT_ID = :UNIT_ID AND (A.UNIT_ID IN
      // (3,7))", so the session unit is listed only when it is among them.
      if (!allUnitsHolder.value.booleanValue()) {
        BigDecimal[] explicitUnits = explicitUnitsHolder.value;
        if (encConds.length() > 0) {
          encConds.append(" AND ");
        }

        encConds.append("(A.UNIT_ID IN (");
        for (int i = 0; i < explicitUnits.length; i++) {
          if (i > 0) {
            encConds.append(",");
          }
          encConds.append(explicitUnits[i]);
        }
        encConds.append("))");
      }
      VariantHolder<Date> startingHolder = new VariantHolder();
      if (!sysUserPaHome.getStartingDate(null, startingHolder, message))
        throw new Exception(message.value);
      // A null starting date adds no date filter; otherwise the date is written as an eight-digit
      // yyyyMMdd string inside the $STRTODATE$ token, which keeps only documents dated on or after
      // it.
      if (startingHolder.value != null) {
        if (encConds.length() > 0) {
          encConds.append(" AND ");
        }

        encConds.append("(A.DOC_DATE >= $STRTODATE$('" + (new SimpleDateFormat("yyyyMMdd")).format(startingHolder.value) + "'))");
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The header SELECT is combined with the conditions, the two empty strings, WSJ_NUM,
      // startKey and the field map; the :UNIT_ID parameter in the conditions is bound afterwards.
      ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.WSJ_NUM, A.DOC_DATE, A.MFO_NUM, A.WS_ID, C.WS_NUM, C.WS_NAME, A.WPC_ID, D.WPC_NUM, D.WPC_NAME, A.TTL_FIN_QTY, A.TTL_WST_QTY, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((WSJ A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WORKSHOP C ON (A.UNIT_ID = C.UNIT_ID AND A.WS_ID = C.WS_ID)) LEFT OUTER JOIN WPC D ON (A.UNIT_ID = D.UNIT_ID AND A.WPC_ID = D.WPC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ", encConds
          .toString(), "", "", "WSJ_NUM", startKey, fieldMap);
      // The unit comes from the session's OWNER_ID topic and not from any argument, so a user only
      // lists documents of the unit the session belongs to.
      ns.setBigDecimal("UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSet);
      return true; } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * Creates a document from a delta array. Slot 0 must hold exactly one header record in state 1,
   * and slot 1 holds the item records. The new key goes into key.value, and the stored header and
   * items, with the server-set fields filled in, are returned in updated.value.
   */
  public boolean add(Object context, Object delta, VariantHolder<Object> key, VariantHolder<Object> updated, VariantHolder<String> message) throws RemoteException {
    // The casts throw for any other shape of delta array, and the catch turns that into a false
    // return with rollback.
    try { BigDecimal UNIT_ID, FIN_QTY, WST_QTY; DeltaRecordSet mastDelta = ((DeltaRecordSet[])delta)[0];
      DeltaRecordSet itemDelta = ((DeltaRecordSet[])delta)[1];
      // Any other shape of header delta is refused before anything is written.
      if (mastDelta.recordCount() != 1 || mastDelta.getState(0) != 1)
        throw new IllegalArgumentException();
      // The unit always comes from the session, so a client cannot create a document for another
      // unit.
      UNIT_ID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The right is checked before a number is requested, so a refused call never reaches the
      // number fetch.
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_ADD", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      SysInformationHome sysInformationHome = null;
      // A document number given in the context is used; otherwise a new one is fetched.
      String docId = (context != null && ((Object[])context)[1] != null) ? (String)((Object[])context)[1] : (String)WaiterFactory.getWaiter(SysRefNumberHome.class)
        .fetch("WSJ_NUM", UNIT_ID, 1);
      // The key is published before saving; on a later failure the method returns false, but the
      // holder still carries this key.
      key.value = new Object[] { UNIT_ID, docId };
      sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date now = sysInformationHome.now();
      // A client-supplied document date is kept; only an empty one defaults to the server time
      // from SysInformationHome.
      if (mastDelta.getNewRecord(0).getField("DOC_DATE").isNull())
        mastDelta.getNewRecord(0).getField("DOC_DATE").setDate(now);
      // Totals start at zero and are overwritten below only when items are saved. The operator
      // fields and status flags are set by the server whatever the client sent, so a new document
      // starts at PROGRESS PG and is not effective, not suspended and not cancelled.
      mastDelta.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(BigDecimal.ZERO);
      mastDelta.getNewRecord(0).getField("TTL_WST_QTY").setNumber(BigDecimal.ZERO);
      mastDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mastDelta.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      mastDelta.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mastDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      mastDelta.getNewRecord(0).getField("EFFECTIVE").setString("F");
      mastDelta.getNewRecord(0).getField("PROGRESS").setString("PG");
      mastDelta.getNewRecord(0).getField("SUSPENDED").setString("F");
      mastDelta.getNewRecord(0).getField("CANCELLED").setString("F");
      // One helper writes both the header and the items. Its foreignKeyValues map of UNIT_ID and
      // WSJ_NUM stays set when the table switches to WSJ_DTL, which is how both tables get the new
      // key.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "WSJ";
      rh.option = 1;
      HashMap mastKeyMap = new HashMap();
      mastKeyMap.put("UNIT_ID", UNIT_ID);
      mastKeyMap.put("WSJ_NUM", docId);
      rh.foreignKeyValues = mastKeyMap;
      // The checker columns are left out of the insert; only check writes them and only uncheck
      // clears them.
      rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
      rh.save(mastDelta);
      if (itemDelta.recordCount() > 0) {
        rh.table = "WSJ_DTL";
        rh.save(itemDelta);
        // After the items are saved, aggregate sums FIN_QTY and WST_QTY into TTL_FIN_QTY and
        // TTL_WST_QTY of WSJ and returns the sums. For example, two items with FIN_QTY 5 and 3
        // give TTL_FIN_QTY 8.
        ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[2];
        aggs[0] = new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY");
        aggs[1] = new ResolveHelper.Aggregate(0, "WST_QTY", "TTL_WST_QTY");
        Object[] sums = rh.aggregate(aggs, "WSJ");
        FIN_QTY = (BigDecimal)sums[0];
        WST_QTY = (BigDecimal)sums[1];
        // The sums are copied into the delta so the returned header matches the stored totals; the
        // record count here is one because of the check at the start.
        if (mastDelta.recordCount() == 1) {
          mastDelta.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(FIN_QTY);
          mastDelta.getNewRecord(0).getField("TTL_WST_QTY").setNumber(WST_QTY);
        }
      }
      // Slot 0 receives the header and slot 1 the items; the third output delta stays empty.
      DeltaRecordSet[] outDeltas = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(mastDelta, outDeltas[0]);
      RecordSetHelper.saveToDeltaRecordSet(itemDelta, outDeltas[1]);
      updated.value = outDeltas;
      return true; } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marks the whole transaction for rollback, which undoes the header insert, the item inserts
      // and the total update together.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves changes to an existing document. Slot 0 of delta must hold exactly one header record in
   * state 2, and slot 1 holds the changed items. context holds the old key and key.value the
   * wanted key, which may rename the document.
   */
  public boolean modify(Object context, Object delta, VariantHolder<Object> key, VariantHolder<Object> updated, VariantHolder<String> message) throws RemoteException {
    try { DeltaRecordSet mastDelta = ((DeltaRecordSet[])delta)[0];
      DeltaRecordSet itemDelta = ((DeltaRecordSet[])delta)[1];
      if (mastDelta.recordCount() != 1 || mastDelta.getState(0) != 2)
        throw new IllegalArgumentException();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_MODIFY", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      // The unit in the old key must be the session unit, so a document of another unit cannot be
      // changed through this call.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(((Object[])context)[0]))
        throw new IllegalArgumentException();
      // With no key given, the document keeps its old key. Otherwise a differing unit or number
      // triggers changeKey, which moves the header and its WSJ_DTL rows from the old key to the
      // new one.
      if (key.value == null) {
        key.value = context;
      } else {
        BigDecimal UNIT_ID = (BigDecimal)((Object[])key.value)[0];
        String WSJ_NUM = (String)((Object[])key.value)[1];
        if (((BigDecimal)((Object[])context)[0]).compareTo(UNIT_ID) != 0 ||
          !((String)((Object[])context)[1]).equals(WSJ_NUM)) {
          rh.table = "WSJ";
          rh.childTables = new String[] { "WSJ_DTL" };
          rh.changeKey(context, key.value);
          // childTables is cleared again so the later saves on this helper each work on one table
          // only.
          rh.childTables = null;
        }
      }
      // From here on, key.value is the document's key, whether that is the old key or the renamed
      // one.
      BigDecimal UNIT_ID = (BigDecimal)((Object[])key.value)[0];
      String WSJ_NUM = (String)((Object[])key.value)[1];
      // The unit of the resulting key must also match the session, so a rename cannot move the
      // document to another unit.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
        throw new IllegalArgumentException();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // No-op update that only matches while the document is still editable.
      String sql = "UPDATE WSJ SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      // The guard runs after any key change, so a document that is no longer editable fails here
      // and the rollback also undoes the rename. Exactly one row must match.
      if (ns.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), new Object[] { DataModel
              .getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date now = sysInformationHome.now();
      // As in add, an empty document date defaults to now, and the operator fields and operation
      // time are set to the current user whatever the delta carried.
      if (mastDelta.getNewRecord(0).getField("DOC_DATE").isNull())
        mastDelta.getNewRecord(0).getField("DOC_DATE").setDate(now);
      mastDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mastDelta.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      mastDelta.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mastDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      rh.table = "WSJ";
      rh.option = 1;
      HashMap mastKeyMap = new HashMap();
      mastKeyMap.put("UNIT_ID", UNIT_ID);
      mastKeyMap.put("WSJ_NUM", WSJ_NUM);
      rh.foreignKeyValues = mastKeyMap;
      // The status and checker columns are left out of the update, so the status changes only
      // through the dedicated transition methods.
      rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED" };
      rh.save(mastDelta);
      // Totals are recomputed from the stored items only when items changed; without item changes
      // this step is skipped.
      if (itemDelta.recordCount() > 0) {
        rh.table = "WSJ_DTL";
        rh.save(itemDelta);
        ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[2];
        aggs[0] = new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY");
        aggs[1] = new ResolveHelper.Aggregate(0, "WST_QTY", "TTL_WST_QTY");
        Object[] sums = rh.aggregate(aggs, "WSJ");
        BigDecimal FIN_QTY = (BigDecimal)sums[0];
        BigDecimal WST_QTY = (BigDecimal)sums[1];
        mastDelta.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(FIN_QTY);
        mastDelta.getNewRecord(0).getField("TTL_WST_QTY").setNumber(WST_QTY);
      }
      DeltaRecordSet[] outDeltas = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(mastDelta, outDeltas[0]);
      RecordSetHelper.saveToDeltaRecordSet(itemDelta, outDeltas[1]);
      updated.value = outDeltas;
      return true; } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a document and its items, then writes an audit entry. The key is an Object[] of unit
   * id and WSJ_NUM, and its unit must match the session unit.
   */
  public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
        throw new IllegalArgumentException();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // No-op update that only matches while the document may still be deleted.
      String sql = "UPDATE WSJ SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      // The guard accepts PG or CN, whereas modify needs PG. Any count other than one row aborts
      // before the right is checked.
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() != 1)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The right is checked after the guard; a refusal throws, and the rollback undoes the guard
      // UPDATE.
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_DELETE", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "WSJ";
      // removeByKey deletes the header and, through childTables, the WSJ_DTL rows with the same
      // key.
      rh.childTables = new String[] { "WSJ_DTL" };
      rh.removeByKey(key);
      // The audit hint pairs the session's OWNER_CODE with the document number.
      Object[] auditHint = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), WSJ_NUM };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(UNIT_ID, "WORKSHOP_JOB_DELETE", auditHint);
      return true; } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a document from PG to CN and then checks the right. When a global edition is configured,
   * it also requires that no item uses that edition, then broadcasts WORKSHOP_JOB_CONFIRMED. When
   * result is non-null, the updated document is read back into it.
   */
  public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The status change is made first, conditioned on the current state. A zero count means the
      // document is missing, not at PG, suspended or cancelled. If a later step fails it throws,
      // and the rollback restores PG.
      String sql = "UPDATE WSJ SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_CONFIRM", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String glbEdtn = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
      // An empty parameter value skips the edition check. Otherwise the items whose product
      // EDITION equals the parameter are counted, and one or more such items refuse the
      // confirmation.
      if (glbEdtn.length() > 0) {
        sql = "SELECT COUNT(*) AS CNT FROM WSJ_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.WSJ_NUM = :WSJ_NUM AND B.EDITION = :EDITION";
        ns.prepare(sql);
        ns.setBigDecimal("UNIT_ID", UNIT_ID);
        ns.setString("WSJ_NUM", WSJ_NUM);
        ns.setString("EDITION", glbEdtn);
        ResultSet rs = ns.executeQuery();
        if (rs.next() && rs.getInt("CNT") > 0)
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"), new Object[] { DataModel
                .getDefault().getCaption("WSJ"), WSJ_NUM }));
      }
      // The statement is closed before the calls into other waiters; ns is not used after this
      // point.
      ns.close();
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
      // The last argument packs the key as "UNIT_ID=<id>;WSJ_NUM=<number>", for example
      // "UNIT_ID=5;WSJ_NUM=A1" for unit 5 and number A1.
      sysMessageHome.broadcast("WORKSHOP_JOB_CONFIRMED", UNIT_ID, Global.UNKNOWN_ID, new Object[] { WSJ_NUM }, "UNIT_ID=" + UNIT_ID + ";WSJ_NUM=" + WSJ_NUM);
      // A null result holder skips the read-back and reports success.
      if (result == null)
        return true;
      // The boolean from the read-back through the waiter becomes this method's return value.
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a confirmed document from CN back to PG so it can be edited again, then checks the right
   * and optionally reads the document back.
   */
  public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String sql = "UPDATE WSJ SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");
      // Zero rows means the document is missing, not at CN, suspended or cancelled.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // A refused right throws, and the rollback puts the status back to CN.
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_REDO", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      if (result == null)
        return true;
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a document from CN to CK, marks it effective and records the current user and server
   * time as checker. It then checks the right, broadcasts WORKSHOP_JOB_CHECKED and writes an audit
   * entry.
   */
  public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date current = sysInformationHome.now();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String sql = "UPDATE WSJ SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CK");
      ns.setString("NEW_EFFECTIVE", "T");
      ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // The time comes from SysInformationHome, like the times set by add and modify.
      ns.setTimestamp("CHK_TIME", new Timestamp(current.getTime()));
      // Zero rows means the document is missing, not at CN, suspended or cancelled.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_CHECK", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
      // The broadcast and the audit run after the right check, so they occur only for a permitted
      // change.
      sysMessageHome.broadcast("WORKSHOP_JOB_CHECKED", UNIT_ID, Global.UNKNOWN_ID, new Object[] { WSJ_NUM }, "UNIT_ID=" + UNIT_ID + ";WSJ_NUM=" + WSJ_NUM);
      Object[] auditHint = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), WSJ_NUM };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(UNIT_ID, "WORKSHOP_JOB_CHECK", auditHint);
      if (result == null)
        return true;
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: moves CK back to CN, clears the effective flag and both checker columns, then
   * writes an audit entry.
   */
  public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      // Unlike the other transitions, the right is checked before the UPDATE, so a refused user
      // never changes the row.
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_UNCHECK", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String sql = "UPDATE WSJ SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      ns.setString("NEW_EFFECTIVE", "F");
      // Zero rows means the document is missing, not at CK, suspended or cancelled.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      Object[] auditHint = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), WSJ_NUM };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(UNIT_ID, "WORKSHOP_JOB_UNCHECK", auditHint);
      if (result == null)
        return true;
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T at any PROGRESS value, provided the document is neither suspended nor
   * cancelled. While it is suspended, the guards in modify, remove and every progress transition
   * match no row, which blocks them until resume.
   */
  public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String sql = "UPDATE WSJ SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "T");
      // Zero rows means the document is missing, already suspended or cancelled.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_SUSPEND", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      Object[] auditHint = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), WSJ_NUM };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(UNIT_ID, "WORKSHOP_JOB_SUSPEND", auditHint);
      if (result == null)
        return true;
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED back to F. Only a suspended document that is not cancelled matches, so resuming
   * an active document fails with the resume message.
   */
  public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String sql = "UPDATE WSJ SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("SUSPENDED", "T");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_RESUME", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      Object[] auditHint = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), WSJ_NUM };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(UNIT_ID, "WORKSHOP_JOB_RESUME", auditHint);
      if (result == null)
        return true;
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Cancels a document at PG, CN or CK that is neither suspended nor cancelled, and clears its
   * effective flag. Afterwards no guard in this class matches it, since all of them require
   * CANCELLED F.
   */
  public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
      String WSJ_NUM = (String)((Object[])key)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String sql = "UPDATE WSJ SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND WSJ_NUM = :WSJ_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED";
      ns.prepare(sql);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ns.setString("WSJ_NUM", WSJ_NUM);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("PROG_3", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_CANCELLED", "T");
      ns.setString("NEW_EFFECTIVE", "F");
      // Zero rows means the document is missing, at another PROGRESS value, suspended or already
      // cancelled.
      if (ns.executeUpdate() == 0)
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), new Object[] { DataModel.getDefault().getCaption("WSJ"), WSJ_NUM }));
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "WORKSHOP_JOB_ABOLISH", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      Object[] auditHint = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), WSJ_NUM };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(UNIT_ID, "WORKSHOP_JOB_ABOLISH", auditHint);
      if (result == null)
        return true;
      WorkshopJobHome worj = WaiterFactory.getWaiter(WorkshopJobHome.class);
      return worj.get(key, result, message); } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean enquireTodo(Object context, String todo, BigDecimal[] units, VariantHolder<Integer> result, VariantHolder<String> filter, VariantHolder<String> message) {
    try { BigDecimal UNIT_ID = (BigDecimal)((Object[])context)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      String cond1 = "UNIT_ID = :UNIT_ID";
      String cond2 = "";
      String cond3 = "";
      ConditionTree cdt = new ConditionTree();
      ConditionJointNode topNode = new ConditionJointNode("AND");
      cdt.setRoot(topNode);
      if (todo.endsWith("TO_CONFIRM")) {
        ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        cln.setString("PG");
        cdt.addChildLast(cdt.getRoot(), cln);
      } else if (todo.endsWith("TO_CHECK")) {
        ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        cln.setString("CN");
        cdt.addChildLast(cdt.getRoot(), cln);
      } else {
        ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        cdt.addChildLast(cdt.getRoot(), cln);
      }
      // Suspended and cancelled documents are never counted, since the transition guards would
      // refuse to act on them.
      ConditionLeafNode cln1 = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      cln1.setString("F");
      cdt.addChildLast(cdt.getRoot(), cln1);
      ConditionLeafNode cln2 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      cln2.setString("F");
      cdt.addChildLast(cdt.getRoot(), cln2);
      HashMap conds = new HashMap();
      conds.put("filter", cdt);
      // The tree is passed under the "filter" key and is added to the UNIT_ID condition when
      // composeSql builds the statement.
      ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM WSJ", cond1, cond2, cond3, "", conds, null);
      ns.setBigDecimal("UNIT_ID", UNIT_ID);
      ResultSet rs = ns.executeQuery();
      // COUNT(*) yields one row; the else branch gives 0 if none comes back.
      if (rs.next()) {
        result.value = Integer.valueOf(rs.getInt("CNT"));
      } else {
        result.value = Integer.valueOf(0);
      }  ns.close();
      // The same tree is marshalled into filter, so the caller can fetch the counted documents
      // with identical conditions.
      filter.value = new String(cdt.marshal());
      // On any failure false is returned, and message, result and filter keep whatever they held
      // before the failing step.
      return true; } catch (Exception e) {
      return false;
    }
  }
}
