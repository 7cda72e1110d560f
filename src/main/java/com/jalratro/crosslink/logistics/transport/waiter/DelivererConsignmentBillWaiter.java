/*
 * Serves the bill records in table DCS, with child rows in DCS_CSB and DCS_BOX, as the server side
 * of DelivererConsignmentBillHome: it reads their layout and data into record sets, lists them
 * under permission filters, saves client deltas and moves a bill through its PROGRESS states.
 * Reads and saves exchange arrays of three record sets in a fixed order: the main DCS row, then
 * the DCS_CSB rows, then the DCS_BOX rows. Each state change first runs a guarded UPDATE whose
 * WHERE clause names the required current state. It then checks the user's permission against the
 * bill's DELIV_UNIT_ID, and then broadcasts or audits. Any failure is formatted into errorHolder
 * and TxUnit.setRollback is called, so earlier writes are left for the transaction to discard.
 * Progress runs PG, CN, CK, RD; redo, uncheck and reverseReceive each step back one state,
 * SUSPENDED = T blocks everything but resume, and CANCELLED = T blocks every change.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentBillHome;
import com.jalratro.crosslink.logistics.transport.homeintf.DelivererConsignmentBillHome;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state. Every method takes its connection from TxUnit.getConnection() and
 * session values such as OWNER_ID and USER_ID from WaiterFactory.getSession(), so results depend
 * on the surrounding transaction and session. Keys are always Object[] pairs of a BigDecimal unit
 * id and a String bill number.
 */
public class DelivererConsignmentBillWaiter
    implements DelivererConsignmentBillHome {
  /**
   * Base query for the main bill, with no WHERE clause so that each caller appends its own. Only
   * the bill's own unit B is an inner join, so a DCS row whose UNIT_ID has no SYS_UNIT row is
   * never returned. Every other reference is a left outer join, so a null warehouse, deliverer,
   * forwarder or person still yields the row, with null codes and names. The *_OWNER joins take
   * the bill's UNIT_ID as owner, except C, which uses the owner recorded in WAREH.
   */
  private final static String DELIVERER_BILL_SQL =
      "SELECT A.UNIT_ID,  B.UNIT_CODE AS UNIT_CODE, B.UNIT_NAME AS UNIT_NAME, " +
      "A.DCS_NUM, A.DOC_DATE, A.FSCL_DATE, " +
      "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, " +
      " A.DCS_SRC, A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, E.UNIT_NAME AS FSCL_UNIT_NAME, " +
      "A.DELIV_UNIT_ID, G.UNIT_CODE AS DELIV_UNIT_CODE, F.UNIT_NUM AS DELIV_UNIT_NUM, G.UNIT_NAME AS DELIV_UNIT_NAME, " +
      "A.DELIV_FSCL_UNIT_ID, H.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, H.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
      "A.FWDR_ID, I.UNIT_NUM AS FWDR_NUM, J.UNIT_NAME AS FWDR_NAME, A.FWDR_CSB_NUM, A.DELIV_MTHD, A.UNIT_FRT, " +
      "A.WEIGHT, A.PACK_QTY, A.VOLUME, A.FREIGHT, " +
      "A.RCV_TIME, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, OP_TIME, " +
      "A.CHKR_ID, O.PRSNL_NUM AS CHKR_NUM, P.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
      "A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
      "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
      "A.REMARKS, A.DELIV_WAREH_ID, Q.UNIT_CODE AS DELIV_WAREH_CODE, Q.UNIT_NAME AS DELIV_WAREH_NAME " +
      "FROM (((((((((((((((((DCS A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.DELIV_UNIT_ID = F.UNIT_ID AND A.UNIT_ID = F.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_UNIT_ID = G.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_FSCL_UNIT_ID = H.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.FWDR_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.CHKR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL P ON (A.CHKR_ID = P.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT Q ON (A.DELIV_WAREH_ID = Q.UNIT_ID)) ";

  /**
   * Child query for the consignment bills linked in DCS_CSB, with the deliverer's code and name.
   * CSB B is joined but none of its columns are selected, and the string ends without WHERE, so
   * callers append the bill-key condition.
   */
  private final static String CSB_SQL =
      "SELECT A.CSB_NUM, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, " +
      "C.UNIT_NAME AS DELIV_UNIT_NAME " +
      "FROM ((DCS_CSB A " +
      "LEFT OUTER JOIN CSB B ON (A.UNIT_ID = B.UNIT_ID AND A.CSB_NUM = B.CSB_NUM)) " +
      "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID))";

  /**
   * Child query for the box codes in DCS_BOX, enriched from BOX; a box code with no BOX row still
   * appears, with null detail columns.
   */
  private final static String BOX_SQL =
      "SELECT A.BOX_CODE, B.BXI_ENABLED, B.PROD_CLS_ID, " +
      "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID " +
      "FROM (DCS_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))";

  /**
   * Fills the three record sets with the column layout of the main, consignment and box queries,
   * without any rows. When resultHolder.value is null it first allocates three TransientRecordSet
   * objects. A caller may instead pass its own array and leave an entry null to skip that query.
   * Errors go to errorHolder and the method returns false.
   */
  public boolean getStructure(VariantHolder<Object> resultHolder,
                              VariantHolder<String> errorHolder) {
    try {
      if (resultHolder.value == null) {
        resultHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      // The positions are fixed: 0 is the main bill, 1 the consignment rows and 2 the box rows.
      // get, add and modify use the same order.
      RecordSet rs = ( (RecordSet[]) resultHolder.value)[0];
      RecordSet csbR = ( (RecordSet[]) resultHolder.value)[1];
      RecordSet boxR = ( (RecordSet[]) resultHolder.value)[2];
      NamedStatement sta = new NamedStatement(TxUnit.getConnection());
      if (rs != null) {               //单\主表
        // The always-false condition 1 = 2 returns zero rows, so loadFromResultSet receives only
        // the result set's columns.
        sta.prepare(DELIVERER_BILL_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(sta.executeQuery(), rs);
      }

      if (csbR != null) {                //明细表
        sta.prepare(CSB_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(sta.executeQuery(), csbR);
      }

      if (boxR != null) {      //明细表
        sta.prepare(BOX_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(sta.executeQuery(), boxR);
      }

      sta.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Loads one bill into the three record sets. With a null resultHolder no set is filled and the
   * method only reports whether the DCS row exists. Unlike the other methods, failures are thrown
   * as RemoteException instead of being returned as false. A missing bill is not an exception: it
   * returns false with a formatted message in errorHolder, so errorHolder must be non-null for
   * that case.
   */
  public boolean get(Object key, VariantHolder<Object> resultHolder,
                     VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // key must be an Object[] with the BigDecimal unit id first and the bill number second; any
      // other shape fails with ClassCastException, which is rethrown as RemoteException.
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      if (resultHolder != null) {
        if (resultHolder.value == null) {
          resultHolder.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet()
          };
        }
      }

      // Each target set is null when resultHolder is null; otherwise it is the caller's entry,
      // which may itself be null to skip that query.
      RecordSet mainR = (resultHolder == null) ? null :
          ( (RecordSet[]) resultHolder.value)[0];
      RecordSet csbR = (resultHolder == null) ? null :
          ( (RecordSet[]) resultHolder.value)[1];
      RecordSet boxR = (resultHolder == null) ? null :
          ( (RecordSet[]) resultHolder.value)[2];
      boolean success;

      NamedStatement tmpNs = new NamedStatement(TxUnit.getConnection());

      //单\主表
      tmpNs.prepare(DELIVERER_BILL_SQL +
                    " WHERE A.UNIT_ID = :UNIT_ID AND A.DCS_NUM = :DCS_NUM");

      tmpNs.setBigDecimal("UNIT_ID", unitId);
      tmpNs.setString("DCS_NUM", dcsNum);

      ResultSet rs = tmpNs.executeQuery();
      // Existence is judged from the rows loaded into mainR or, when no main set is wanted, from
      // rs.next() alone.
      if (mainR != null) {
        RecordSetHelper.loadFromResultSet(rs, mainR);
        success = (mainR.recordCount() > 0);
      }
      else {
        success = rs.next(); //若返回主表的结果记录集格为空，则直接判断数据库内是否存在此单。
      }

      //从表
      if (csbR != null) {
        // Child rows are loaded whether or not the main bill was found; for a missing bill they
        // simply come back empty.
        tmpNs.prepare(
            CSB_SQL + "WHERE A.UNIT_ID = :UNIT_ID AND A.DCS_NUM = :DCS_NUM");
        tmpNs.setBigDecimal("UNIT_ID", unitId);
        tmpNs.setString("DCS_NUM", dcsNum);

        RecordSetHelper.loadFromResultSet(tmpNs.executeQuery(), csbR);
      }

      if (boxR != null) {
        tmpNs.prepare(
            BOX_SQL + "WHERE A.UNIT_ID = :UNIT_ID AND A.DCS_NUM = :DCS_NUM");
        tmpNs.setBigDecimal("UNIT_ID", unitId);
        tmpNs.setString("DCS_NUM", dcsNum);

        RecordSetHelper.loadFromResultSet(tmpNs.executeQuery(), boxR);
      }

      // For a bill D001 that is not found, errorHolder gets MSG_DOC_DOES_NOT_EXIST filled with the
      // DCS caption and D001.
      if (!success) {
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum});
      }

      return success;
    }
    catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists the bills of the session's OWNER_ID into the single RecordSet held in result.value,
   * which must already be a RecordSet. The WHERE clause is built in layers: the owner condition,
   * then a permission filter from SysUserPaHome.examine, then a starting-date floor from
   * getStartingDate. ProvideHelper.composeSql then merges it with listCriteria. Any failure,
   * including a refused examine, goes to errorHolder and returns false.
   */
  public boolean list(Object listCriteria, VariantHolder<Object> result,
                      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      RecordSet rs = (RecordSet) result.value;
      // Maps the names a caller may use in listCriteria to the qualified columns of
      // DELIVERER_BILL_SQL, so a criterion on WAREH_NAME is written against D.UNIT_NAME. Keep it
      // in step with the aliases in that query.
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");

      fieldMap.put("WAREH_ID", "A.WAREH_ID");
      fieldMap.put("WAREH_NUM", "C.UNIT_NUM");
      fieldMap.put("WAREH_NAME", "D.UNIT_NAME");
      fieldMap.put("DCS_SRC", "A.DCS_SRC");
      fieldMap.put("DCS_NUM", "A.DCS_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");

      fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
      fieldMap.put("FSCL_UNIT_CODE", "E.UNIT_CODE");
      fieldMap.put("FSCL_UNIT_NAME", "E.UNIT_NAME");
      fieldMap.put("DELIV_FSCL_UNIT_ID", "A.DELIV_FSCL_UNIT_ID");
      fieldMap.put("DELIV_FSCL_UNIT_CODE", "H.UNIT_CODE");
      fieldMap.put("DELIV_FSCL_UNIT_NAME", "H.UNIT_NAME");

      fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_CODE", "Q.UNIT_CODE");
      fieldMap.put("DELIV_WAREH_NAME", "Q.UNIT_NAME");

      fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
      fieldMap.put("DELIV_UNIT_CODE", "G.UNIT_CODE");
      fieldMap.put("DELIV_UNIT_NUM", " F.UNIT_NUM");
      fieldMap.put("DELIV_UNIT_NAME", "G.UNIT_NAME");

      fieldMap.put("FWDR_ID", "A.FWDR_ID");
      fieldMap.put("FWDR_NUM", "I.UNIT_NUM");
      fieldMap.put("FWDR_NAME", "J.UNIT_NAME");
      //单号
      fieldMap.put("FWDR_CSB_NUM", "A.FWDR_CSB_NUM");
      fieldMap.put("DELIV_MTHD", "A.DELIV_MTHD");

      fieldMap.put("UNIT_FRT", "A.UNIT_FRT");
      fieldMap.put("WEIGHT", "A.WEIGHT");
      fieldMap.put("PACK_QTY", "A.PACK_QTY");
      fieldMap.put("VOLUME", "A.VOLUME");
      fieldMap.put("FREIGHT", "A.FREIGHT");
      fieldMap.put("RCV_TIME", "A.RCV_TIME");

      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("OPR_NUM", "K.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "L.FULL_NAME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "O.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "P.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("EXTR_ID", "A.EXTR_ID");
      fieldMap.put("EXTR_NUM", "M.PRSNL_NUM");
      fieldMap.put("EXTR_NAME", "N.FULL_NAME");
      fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");

      fieldMap.put("REMARKS", "A.REMARKS");

      // The system parameter TRANSPORT_DATA_PRIVILEGE_FIELD selects which bill column the user's
      // assigned ids restrict; an empty value falls back to WAREHOUSE.
      String dataPrivilegeField =
          WaiterFactory.getWaiter(SysParameterHome.class).
          getValue("TRANSPORT_DATA_PRIVILEGE_FIELD");
      if (dataPrivilegeField.length() == 0) {
        dataPrivilegeField = "WAREHOUSE";
      }

      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      // Starts with the owner condition, so the later length checks are always true and every
      // added filter is joined with AND.
      StringBuffer xWhere = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      VariantHolder flagHolder = new VariantHolder();
      VariantHolder objectsHolder = new VariantHolder();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // examine reports in flagHolder whether the user may see all bills and, when not, puts the
      // assigned ids in objectsHolder; a false return aborts the listing with its message.
      if (!userPaHome.examine(null, "DELIVERER_CONSIGNMENT_BILL_VIEW",
                              flagHolder, objectsHolder, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      if (! ( (Boolean) flagHolder.value)) { //不可以查看所有单据
        BigDecimal[] assignedIds = (BigDecimal[]) objectsHolder.value;
        if (xWhere.length() > 0) {
          xWhere.append(" AND ");
        }
        // Joins the ids with commas and no spaces; ids 3 and 7 give 3,7.
        StringBuffer assignedIdsStr = new StringBuffer();
        for (int i = 0; i < assignedIds.length; i++) {
          if (i > 0) {
            assignedIdsStr.append(",");
          }
          assignedIdsStr.append(assignedIds[i]);
        }
        // The whole privilege test is bracketed so that the OR in the default branch cannot escape
        // the AND chain. For ids 3 and 7, CPD_UNIT gives (A.DELIV_UNIT_ID IN (3,7)) and WAREHOUSE
        // gives (A.WAREH_ID IN (3,7)). CPD_UNIT AND WAREHOUSE requires both columns to be in the
        // list. Any other value accepts a bill matching either column.
        xWhere.append("(");
        if (dataPrivilegeField.equals("CPD_UNIT")) {
          xWhere.append("A.DELIV_UNIT_ID IN (");
          xWhere.append(assignedIdsStr + ")");
        }
        else if (dataPrivilegeField.equals("WAREHOUSE")) {
          xWhere.append("A.WAREH_ID IN (");
          xWhere.append(assignedIdsStr + ")");
        }
        else if (dataPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
          xWhere.append("A.DELIV_UNIT_ID IN (");
          xWhere.append(assignedIdsStr + ") ");
          xWhere.append("AND A.WAREH_ID IN (");
          xWhere.append(assignedIdsStr + ")");
        }
        else { //default
          xWhere.append("A.DELIV_UNIT_ID IN (");
          xWhere.append(assignedIdsStr + ") ");
          xWhere.append("OR A.WAREH_ID IN (");
          xWhere.append(assignedIdsStr + ")");
        }
        xWhere.append(")");
      }

      // When getStartingDate leaves null in dateHolder, no date floor is applied. Otherwise only
      // bills whose DOC_DATE is on or after that day are listed, with the day written into the SQL
      // as an eight-digit yyyyMMdd string.
      VariantHolder dateHolder = new VariantHolder();
      if (!userPaHome.getStartingDate(null, dateHolder, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      if (dateHolder.value != null) {
        if (xWhere.length() > 0) {
          xWhere.append(" AND ");
        }
        xWhere.append("(A.DOC_DATE >= $STRTODATE$('").append(new
            SimpleDateFormat("yyyyMMdd").format( (Date) dateHolder.value)).append(
            "'))");
      }

      // composeSql assembles the final statement into stat from the base query, the WHERE clause
      // built above, listCriteria and fieldMap, and also receives DCS_NUM. The :UNIT_ID
      // placeholder is still unbound afterwards and is set next.
      ProvideHelper.composeSql(stat, DELIVERER_BILL_SQL, xWhere.toString(),
                               "", "", "DCS_NUM", listCriteria, fieldMap);

      // UNIT_ID comes from the session, not from listCriteria, so a caller sees only the bills of
      // its own owner unit.
      stat.setBigDecimal("UNIT_ID",
                         (BigDecimal) WaiterFactory.getSession()
                         .getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Inserts a new bill from delta, an array of three DeltaRecordSet objects in the order main,
   * consignments, boxes. The bill number is taken from key[1] when given and drawn from
   * SysRefNumberHome otherwise; the final key {ownerId, dcsNum} is returned through key2. The main
   * record gets default dates, the session user as operator and the starting flags before saving.
   * The saved deltas are copied back through result when it is non-null.
   */
  public boolean add(Object key, Object delta, VariantHolder<Object> key2,
                     VariantHolder<Object> result,
                     VariantHolder<String> errorHolder) {
    try {
      DeltaRecordSet mainDr = ( (DeltaRecordSet[]) delta)[0];
      DeltaRecordSet csbDr = ( (DeltaRecordSet[]) delta)[1];
      DeltaRecordSet boxDr = ( (DeltaRecordSet[]) delta)[2];

      // Exactly one main record is required, and its state must be 1. No records, two records, or
      // one record in another state are rejected before anything is written.
      if (mainDr.recordCount() != 1 || mainDr.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      BigDecimal ownerId;
      String dcsNum;

      // Permission is checked against the incoming record's deliverer unit before any number is
      // drawn or any row is written.
      BigDecimal delivUnitId = mainDr.getNewRecord(0).getField("DELIV_UNIT_ID").
          getNumber(); //送货单位
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_ADD",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // The owner always comes from the session, never from key[0], so a bill is created under the
      // caller's own unit.
      ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // SEMI-AUTOMATIC NUMBER BEGINS
      if ( (key == null) ||
          (((Object[])key)[1] == null) ||
          (((Object[])key)[1].toString().length() == 0)) {
        // A null key, a null key[1] or an empty key[1] triggers automatic numbering; any other
        // value is used verbatim as the bill number.
        dcsNum = (String) WaiterFactory.getWaiter(
                               SysRefNumberHome.class).
            fetch("DCS_NUM", ownerId, 1);
      }
      else {
        dcsNum = (String) ((Object[]) key)[1];
      }
      // key2.value is set before any save, so a call that fails later still leaves this key in it.
      key2.value = new Object[] {ownerId, dcsNum};
      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();

      // DCS_SRC decides below which child set is saved. A null DCS_SRC makes the later equals call
      // throw, so the whole add fails in the catch.
      String dcsSrc = mainDr.getNewRecord(0).getField("DCS_SRC").getString();
      // STANDARD OPERATION BEGINS
      if (mainDr.getNewRecord(0).getField("DOC_DATE").isNull()) {
        // Dates the client left empty default to the server's current time from
        // SysInformationHome; dates already supplied are kept.
        mainDr.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      if (mainDr.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        mainDr.getNewRecord(0).getField("FSCL_DATE").setDate(now);
      }

      // The operator id, number, name and time are always overwritten from the session and the
      // clock, whatever the client sent.
      mainDr.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mainDr.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      mainDr.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mainDr.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // A new bill always starts as not effective, PG, not suspended and not cancelled. The guards
      // in confirm, remove, modify, suspend and abolish match these exact values.
      mainDr.getNewRecord(0).getField("EFFECTIVE").setString("F");
      mainDr.getNewRecord(0).getField("PROGRESS").setString("PG");
      mainDr.getNewRecord(0).getField("SUSPENDED").setString("F");
      mainDr.getNewRecord(0).getField("CANCELLED").setString("F");

      // One ResolveHelper serves the main and child saves; only table changes between them, so
      // option, foreignKeyValues and omitFields set here apply to all three.
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "DCS"; //单主表
      helper.option = 1;

      HashMap hm = new HashMap();
      // The resolved UNIT_ID and DCS_NUM are set once as foreignKeyValues and are used by every
      // save below, including the generated number.
      hm.put("UNIT_ID", ownerId);
      hm.put("DCS_NUM", dcsNum);
      helper.foreignKeyValues = hm;

      // Checker and executor columns are left out on insert; check fills CHKR_ID and CHK_TIME
      // later.
      helper.omitFields = new String[] {
          "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};
      helper.save(mainDr); //delivererbill
      // Only the child set that matches DCS_SRC is written: consignment rows for CSB and box rows
      // for BOX. The other set is not saved, though it is still copied into the result below.
      if (dcsSrc.equals("CSB") && (csbDr.recordCount() > 0)) {
        helper.table = "DCS_CSB";
        helper.save(csbDr); //deliverercsb
      }
      if (dcsSrc.equals("BOX") && (boxDr.recordCount() > 0)) {
        helper.table = "DCS_BOX";
        helper.save(boxDr); //delivererbox
      }

      // The result mirrors all three incoming deltas after the saves, in the same order.
      DeltaRecordSet[] resultDelta = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mainDr, resultDelta[0]);
      RecordSetHelper.saveToDeltaRecordSet(csbDr, resultDelta[1]);
      RecordSetHelper.saveToDeltaRecordSet(boxDr, resultDelta[2]);

      if (result != null) {
        result.value = resultDelta;
      }

      return true;
    }
    catch (Exception e) {
      // Every failure path calls TxUnit.setRollback, so rows saved before the error are left for
      // the transaction to discard.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves edits to a bill that is still PG, optionally moving it to another key first. delta has
   * the same three-set layout as in add, but the main set must hold one record in state 2. When
   * key2.value is null it is set to key. Otherwise, if key2.value differs from key in owner or
   * number, changeKey rekeys DCS together with DCS_CSB and DCS_BOX, and everything after that
   * works on key2.value.
   */
  public boolean modify(Object key, Object delta, VariantHolder<Object> key2,
                        VariantHolder<Object> result, VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      ResolveHelper helper;
      DeltaRecordSet mainDr = ( (DeltaRecordSet[]) delta)[0];
      DeltaRecordSet csbDr = ( (DeltaRecordSet[]) delta)[1];
      DeltaRecordSet boxDr = ( (DeltaRecordSet[]) delta)[2];

      if (mainDr.recordCount() != 1 || mainDr.getState(0) != 2) {
        throw new IllegalArgumentException();
      }
      helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      if (key2.value == null) {
        key2.value = key;
      }
      else { //CHANGE KEY BEGINS
        // Owner ids are compared with compareTo, so 5 and 5.0 count as equal and do not trigger a
        // rekey.
        BigDecimal oldOwnerId = (BigDecimal) ( (Object[]) key2.value)[0];
        String oldDcsNum = (String) ( (Object[]) key2.value)[1];
        if ( ( (BigDecimal) ( (Object[]) key)[0]).compareTo(oldOwnerId) != 0 ||
            ! ( (String) ( (Object[]) key)[1]).equals(oldDcsNum)) {
          helper.table = "DCS";
          helper.childTables = new String[] {
              "DCS_CSB", "DCS_BOX"};
          helper.changeKey(key, key2.value);
          // childTables is reset right after changeKey so it is not left set on the helper for the
          // saves below.
          helper.childTables = null;
        }
      } //CHANGE KEY  END

      Object[] arKey2 = (Object[]) key2.value;
      BigDecimal ownerId;
      String dcsNum;

      ownerId = (BigDecimal) arKey2[0];
      dcsNum = (String) arKey2[1];

      // The bill's owner after any rekey must equal the session's OWNER_ID. Otherwise the call
      // fails, and a rekey already done is left to the rollback requested in the catch.
      if (! (WaiterFactory.getSession()
             .getContext().getTopic("OWNER_ID").equals(ownerId))) {
        throw new IllegalArgumentException();
      }

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      //修改单据状态:null-UPDATE标志更新
      sta.prepare("UPDATE DCS SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                  "AND DCS_NUM = :DCS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // Setting PROGRESS to itself changes no data; it only makes the affected-row count a test,
      // which is 1 only when the bill exists and is PG, not suspended and not cancelled.
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "PG"); //Preparing
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");
      if (sta.executeUpdate() != 1) { //修改不成功,单据不存在或状态不对
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      BigDecimal mainDelivUnitId = mainDr.getNewRecord(0).getField(
          "DELIV_UNIT_ID").getNumber(); //送货单位
      BigDecimal oldMainDelivUnitId = mainDr.getOldRecord(0).getField(
          "DELIV_UNIT_ID").getNumber(); //原送货单位
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // The new deliverer must pass the MODIFY permission. When the deliverer changed, the
      // previous one must pass it too, so a bill cannot be moved into or out of a unit the user
      // does not hold.
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_MODIFY",
                               mainDelivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      if (!mainDelivUnitId.equals(oldMainDelivUnitId) &&
          !userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_MODIFY",
                               oldMainDelivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      // Same defaults as in add: empty dates become the current time, and the operator fields are
      // rewritten from the session, so the last editor is recorded as operator.
      if (mainDr.getNewRecord(0).getField("DOC_DATE").isNull()) {
        mainDr.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      if (mainDr.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        mainDr.getNewRecord(0).getField("FSCL_DATE").setDate(now);
      }

      mainDr.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mainDr.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      mainDr.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mainDr.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      helper.table = "DCS";
      helper.option = 1;

      HashMap hm = new HashMap();

      hm.put("UNIT_ID", ownerId);
      hm.put("DCS_NUM", dcsNum);

      helper.foreignKeyValues = hm;
      // Besides the checker and executor columns, the four status flags are omitted, so an edit
      // never changes EFFECTIVE, PROGRESS, SUSPENDED or CANCELLED; those move only through the
      // transition methods.
      helper.omitFields = new String[] {
          "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME", "EFFECTIVE", "PROGRESS",
          "SUSPENDED", "CANCELLED"};

      helper.save(mainDr); //单主表
      // Unlike add, a child set is saved whenever it holds records, regardless of DCS_SRC.
      if (csbDr.recordCount() > 0) {
        helper.table = "DCS_CSB"; //单从表
        helper.save(csbDr);
      }
      if (boxDr.recordCount() > 0) {
        helper.table = "DCS_BOX"; //单从表
        helper.save(boxDr);
      }

      DeltaRecordSet[] resultDelta = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mainDr, resultDelta[0]);
      RecordSetHelper.saveToDeltaRecordSet(csbDr, resultDelta[1]);
      RecordSetHelper.saveToDeltaRecordSet(boxDr, resultDelta[2]);

      if (result != null) {
        result.value = resultDelta;
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a bill together with its DCS_CSB and DCS_BOX rows. This is allowed only for the
   * session's own owner, while progress is PG or CN and the bill is neither suspended nor
   * cancelled. The guarded update runs before the permission check, and a refusal leaves that
   * update to the rollback. A successful delete is audited.
   */
  public boolean remove(Object key, VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId;
      String dcsNum;

      ownerId = (BigDecimal) ( (Object[]) key)[0];
      dcsNum = (String) ( (Object[]) key)[1];

      if (! (WaiterFactory.getSession()
             .getContext().getTopic("OWNER_ID").equals(ownerId))) {
        // Keys belonging to other owners are refused before any SQL runs.
        throw new IllegalArgumentException();
      }

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      //修改单据状态:null-UPDATE标志更新
      sta.prepare("UPDATE DCS SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                  "AND DCS_NUM = :DCS_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      // Either PG or CN is accepted through the two placeholders of the IN list; a row count other
      // than 1 means the bill is missing or in another state.
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROG_1", "PG"); //Preparing
      sta.setString("PROG_2", "CN"); //Confirmed
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");
      if (sta.executeUpdate() != 1) { //修改不成功,单据不存在或状态不对
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      // The deliverer unit is read after the guard has shown that the row exists, so permission is
      // judged on the stored value, not on anything the caller sent.
      sta.prepare(
          "SELECT DELIV_UNIT_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_DELETE",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      helper.table = "DCS";
      // The child tables are listed here so that removeByKey covers the consignment and box rows
      // along with the main row.
      helper.childTables = new String[] {
          "DCS_CSB", "DCS_BOX"};
      helper.removeByKey(key);
      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      // The audit stores the session's OWNER_CODE rather than the numeric owner id, next to the
      // bill number.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          ownerId, "DELIVERER_CONSIGNMENT_BILL_DELETE", objs);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a bill from PG to CN and then fills its fiscal units. FSCL_UNIT_ID comes from the source
   * warehouse, or from the owner company when the bill has no warehouse. DELIV_FSCL_UNIT_ID comes
   * from the delivery warehouse, or from the deliverer company when there is none. A message is
   * broadcast, and when result is non-null the bill is reloaded into it.
   */
  public boolean confirm(Object key, VariantHolder<Object> result,
                         VariantHolder<String> errorHolder) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
        "AND DCS_NUM = :DCS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "PG"); //Preparing
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_PROGRESS", "CN"); //Confirmed

      // Zero rows means the bill is missing, not PG, suspended or cancelled.
      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      BigDecimal warehId = null;
      BigDecimal delivUnitId = null;
      BigDecimal delivWarehId = null;
      BigDecimal fsclUnitId; //载入财务单位ID
      BigDecimal delivFsclUnitId; //送货财务单位ID

      // These three ids decide which home supplies each fiscal unit below; they are read only
      // after the update has shown that the row exists.
      sta.prepare(
          "SELECT WAREH_ID, DELIV_UNIT_ID, DELIV_WAREH_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      warehId = rs.getBigDecimal("WAREH_ID");
      delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_CONFIRM",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // One holder is reused for every lookup. recordSet.clear() empties the set the holder still
      // refers to before the next lookup reuses it.
      VariantHolder vh = new VariantHolder();
      vh.value = new RecordSet();
      fsclUnitId = null;
      delivFsclUnitId = null;
      WarehouseHome warehouseHome = WaiterFactory.getWaiter(
          WarehouseHome.class);
      CompanyHome companyHome = WaiterFactory.getWaiter(
          CompanyHome.class);

      RecordSet recordSet = new RecordSet();

      // A null WAREH_ID sends the lookup to the owner company itself, keyed by unitId; otherwise
      // it goes to the source warehouse. In either case FSCL_UNIT_ID is copied only when not null,
      // so fsclUnitId can stay null.
      if (warehId == null) { //表示该单来源于外部
        if (!companyHome.get(unitId, vh, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        recordSet = (RecordSet) vh.value;
        if (!recordSet.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
          fsclUnitId = recordSet.getRecord(0).getField("FSCL_UNIT_ID").getNumber();
        }
        recordSet.clear();
      }
      else if (warehId != null) { //表示该单来源于内部
        if (!warehouseHome.get(warehId, vh, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        recordSet = (RecordSet) vh.value;
        if (!recordSet.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
          fsclUnitId = recordSet.getRecord(0).getField("FSCL_UNIT_ID").
              getNumber();
        }
        recordSet.clear();
      }

      // A delivery warehouse takes precedence: a bill with both DELIV_WAREH_ID and DELIV_UNIT_ID
      // takes the warehouse's fiscal unit. With neither set, no lookup runs and DELIV_FSCL_UNIT_ID
      // is written as null.
      if (delivWarehId == null) {
        if (delivUnitId != null) { //表示该单直送单位
          if (!companyHome.get(delivUnitId, vh, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
          recordSet = (RecordSet) vh.value;
          if (!recordSet.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
            delivFsclUnitId = recordSet.getRecord(0).getField("FSCL_UNIT_ID").
                getNumber();
          }
        }
      }
      else if (delivWarehId != null) { //表示该单直送仓库
        if (!warehouseHome.get(delivWarehId, vh, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        recordSet = (RecordSet) vh.value;
        if (!recordSet.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
          delivFsclUnitId = recordSet.getRecord(0).getField("FSCL_UNIT_ID").
              getNumber();
        }
      }

      // STANDARD OPERATION BEGINS
      SysInformationHome sih = WaiterFactory.getWaiter(
          SysInformationHome.class);

      // The $IIF$ expression keeps an existing FSCL_DATE and fills an empty one with today's date
      // from SysInformationHome.date(). Both fiscal unit ids are always overwritten, possibly with
      // null.
      sta.prepare(
          "UPDATE DCS SET FSCL_DATE = " +
          "$IIF$(FSCL_DATE IS NULL, :FSCL_DATE, FSCL_DATE)," +
          " FSCL_UNIT_ID = :FSCL_UNIT_ID, DELIV_FSCL_UNIT_ID = :DELIV_FSCL_UNIT_ID" +
          " WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM ");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setDate("FSCL_DATE", new java.sql.Date(sih.date().getTime()));
      sta.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
      sta.setBigDecimal("DELIV_FSCL_UNIT_ID", delivFsclUnitId);

      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      // SEND MESSAGE
      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
          "DELIVERER_CONSIGNMENT_BILL_CONFIRMED", unitId, warehId,
          new Object[] {dcsNum},
          "UNIT_ID=" + unitId + ";DCS_NUM=" + dcsNum);

      // The broadcast above carries the bill number and a parameter string; for unit 5 and bill
      // D001 that string is UNIT_ID=5;DCS_NUM=D001. The reload goes through the home obtained from
      // WaiterFactory, and a false result from get becomes the return value.
      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Steps a bill back from CN to PG so that it can be modified again. It checks the REDO
   * permission on the deliverer unit, produces no message or audit, and reloads the bill into
   * result when result is non-null.
   */
  public boolean redo(Object key, VariantHolder<Object> result,
                      VariantHolder<String> errorHolder) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
        "AND DCS_NUM = :DCS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "CN"); //Confirmed
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_PROGRESS", "PG"); //Prepare

      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      // As in the other transitions, permission is checked only after the state update, on the
      // stored DELIV_UNIT_ID; a refusal throws and the catch requests rollback of that update.
      sta.prepare(
          "SELECT DELIV_UNIT_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_REDO",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a bill from CN to CK and stamps the session user as checker, with the current time, in
   * one update. It then validates the CHECK permission, broadcasts a message addressed with the
   * source warehouse and writes an audit entry.
   */
  public boolean check(Object key, VariantHolder<Object> result,
                       VariantHolder<String> errorHolder) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                  "WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM " +
                  "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "CN"); //Confirmed
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_PROGRESS", "CK"); //Checked
      sta.setBigDecimal("CHKR_ID", (BigDecimal)
                        WaiterFactory.getSession().getContext().getTopic(
          "USER_ID"));
      // CHK_TIME keeps the full time of day from SysInformationHome.now(), whereas confirm writes
      // FSCL_DATE as a date only.
      sta.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      // WAREH_ID is read here only to address the broadcast; it is null for a bill without a
      // source warehouse.
      sta.prepare(
          "SELECT DELIV_UNIT_ID, WAREH_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_CHECK",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
          "DELIVERER_CONSIGNMENT_BILL_CHECKED", unitId, warehId,
          new Object[] {dcsNum},
          ("UNIT_ID=" + unitId + ";DCS_NUM=" + dcsNum));

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "DELIVERER_CONSIGNMENT_BILL_CHECK", objs);

      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check, moving CK back to CN. It clears CHKR_ID and CHK_TIME so that a later check
   * stamps them afresh; the change is audited but not broadcast.
   */
  public boolean uncheck(Object key, VariantHolder<Object> result,
                         VariantHolder<String> errorHolder) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare(
          "UPDATE DCS SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL " +
          "WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM " +
          "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "CK"); //Checked
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_PROGRESS", "CN"); //Confirm

      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      sta.prepare(
          "SELECT DELIV_UNIT_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_UNCHECK",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "DELIVERER_CONSIGNMENT_BILL_UNCHECK", objs);

      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a checked bill to RD and sets EFFECTIVE to T, the only place a bill becomes effective.
   * When DCS_SRC is CSB, every consignment bill linked in DCS_CSB is then marked arrived through
   * ConsignmentBillHome.arrive, and the first refusal aborts the whole receipt.
   */
  public boolean receive(Object key, VariantHolder<Object> result,
                         VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET PROGRESS = :NEW_PROGRESS, " +
                  "EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM " +
                  "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "CK"); //Checked
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_PROGRESS", "RD"); //Received
      sta.setString("NEW_EFFECTIVE", "T");

      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DCS_CANNOT_RECEIVE"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      sta.prepare(
          "SELECT DELIV_UNIT_ID, WAREH_ID, DCS_SRC FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      String transType = rs.getString("DCS_SRC");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_RECEIVE",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
          "DELIVERER_CONSIGNMENT_BILL_RECEIVED", unitId, warehId,
          new Object[] {dcsNum},
          ("UNIT_ID=" + unitId + ";DCS_NUM=" + dcsNum));

      // Each consignment bill is addressed by the deliverer unit and number stored in its DCS_CSB
      // row, not by this bill's owner; a row holding 8 and C17 calls arrive with {8, C17}.
      if (transType.equals("CSB")) {
        sta.prepare(
            "SELECT DELIV_UNIT_ID, CSB_NUM FROM DCS_CSB WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM ");
        sta.setBigDecimal("UNIT_ID", unitId);
        sta.setString("DCS_NUM", dcsNum);
        rs = sta.executeQuery();

        ConsignmentBillHome csbHome =
            WaiterFactory.getWaiter(
            ConsignmentBillHome.class);
        BigDecimal delivUnitId2 = null;
        String csbNum = null;
        // A bill with no DCS_CSB rows passes through the loop without any call and is still
        // received.
        while (rs.next()) {
          delivUnitId2 = rs.getBigDecimal("DELIV_UNIT_ID");
          csbNum = rs.getString("CSB_NUM");

          if (!csbHome.arrive(new Object[] {delivUnitId2, csbNum}, null,
                              errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
      }

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "DELIVERER_CONSIGNMENT_BILL_RECEIVE", objs);

      // Unlike confirm, check and the others, the reload here also needs result.value to be
      // non-null; an empty holder simply gets true.
      return (result == null || result.value == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Undoes receive, moving RD back to CK and resetting EFFECTIVE to F. For CSB bills it then calls
   * reverseArrive on every linked consignment bill, keyed the same way as in receive. An audit
   * entry is written but nothing is broadcast.
   */
  public boolean reverseReceive(Object key, VariantHolder<Object> result,
                                VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET PROGRESS = :NEW_PROGRESS, " +
                  "EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM " +
                  "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROGRESS", "RD"); //Received
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_PROGRESS", "CK"); //Checked
      sta.setString("NEW_EFFECTIVE", "F");

      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DCS_CANNOT_UNRECEIVE"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      sta.prepare(
          "SELECT DELIV_UNIT_ID, DCS_SRC FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", unitId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      String transType = rs.getString("DCS_SRC");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_UNRECEIVE",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      if (transType.equals("CSB")) {
        sta.prepare(
            "SELECT DELIV_UNIT_ID, CSB_NUM FROM DCS_CSB WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM ");
        sta.setBigDecimal("UNIT_ID", unitId);
        sta.setString("DCS_NUM", dcsNum);
        rs = sta.executeQuery();

        ConsignmentBillHome csbHome =
            WaiterFactory.getWaiter(
            ConsignmentBillHome.class);
        BigDecimal delivUnitId2 = null;
        String csbNum = null;
        while (rs.next()) {
          delivUnitId2 = rs.getBigDecimal("DELIV_UNIT_ID");
          csbNum = rs.getString("CSB_NUM");

          if (!csbHome.reverseArrive(new Object[] {delivUnitId2, csbNum}, null,
                                     errorHolder)) {
            throw new Exception(errorHolder.value);
          }
        }
      }

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "DELIVERER_CONSIGNMENT_BILL_UNRECEIVE", objs);

      return (result == null || result.value == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T at any progress, as long as the bill is neither suspended nor cancelled
   * already. While the bill is suspended, every guard requiring SUSPENDED = F refuses it. The
   * SUSPEND permission is checked on the deliverer unit after the update, and the action is
   * audited.
   */
  public boolean suspend(Object key, VariantHolder<Object> result,
                         VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal ownerId;
      String dcsNum;

      ownerId = (BigDecimal) ( (Object[]) key)[0];
      dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
                  "AND DCS_NUM = :DCS_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");
      sta.setString("NEW_SUSPENDED", "T"); //Suspend
      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      sta.prepare(
          "SELECT DELIV_UNIT_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_SUSPEND",
                               delivUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          ownerId, "DELIVERER_CONSIGNMENT_BILL_SUSPEND", objs);

      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED back to F. Only a suspended, uncancelled bill qualifies, and progress is
   * untouched, so the bill continues from the state it had.
   */
  public boolean resume(Object key, VariantHolder<Object> result,
                        VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal ownerId;
      String dcsNum;

      ownerId = (BigDecimal) ( (Object[]) key)[0];
      dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare("UPDATE DCS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
                  "AND DCS_NUM = :DCS_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("SUSPENDED", "T"); //Suspend
      sta.setString("CANCELLED", "F");
      sta.setString("NEW_SUSPENDED", "F"); //Resume
      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      sta.prepare(
          "SELECT DELIV_UNIT_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_RESUME", delivUnitId,
                               errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          ownerId, "CONSIGNMENT_BILL_RESUME", objs);

      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to T for a bill that is PG, CN or CK and not suspended. A received RD bill must
   * first go back through reverseReceive. Once the bill is cancelled, every guard in this class,
   * resume's included, rejects it.
   */
  public boolean abolish(Object key, VariantHolder<Object> result,
                         VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      BigDecimal ownerId;
      String dcsNum;

      ownerId = (BigDecimal) ( (Object[]) key)[0];
      dcsNum = (String) ( (Object[]) key)[1];

      NamedStatement sta = new NamedStatement(TxUnit.getConnection());

      sta.prepare(
          "UPDATE DCS SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID " +
          "AND DCS_NUM = :DCS_NUM AND PROGRESS IN (:PROG_1, :PROG_2,:PROG_3) " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      sta.setString("PROG_1", "PG"); //Prepare
      sta.setString("PROG_2", "CN"); //Confirmed
      sta.setString("PROG_3", "CK"); //Checked
      sta.setString("SUSPENDED", "F");
      sta.setString("CANCELLED", "F");

      sta.setString("NEW_CANCELLED", "T"); //Abolish

      // A suspended CK bill, for instance, updates zero rows here and gets
      // MSG_DOC_CAN_NOT_BE_ABOLISHED with the DCS caption and its number.
      if (sta.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            new Object[] {DataModel.getDefault().getCaption("DCS"), dcsNum}));
      }

      sta.prepare(
          "SELECT DELIV_UNIT_ID FROM DCS WHERE UNIT_ID = :UNIT_ID AND DCS_NUM = :DCS_NUM");
      sta.setBigDecimal("UNIT_ID", ownerId);
      sta.setString("DCS_NUM", dcsNum);
      ResultSet rs = sta.executeQuery();
      rs.next();
      BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
      rs.close();
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "DELIVERER_CONSIGNMENT_BILL_ABOLISH", delivUnitId,
                               errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      //记录操作日志
      Object[] objs = new Object[] {
          WaiterFactory.getSession()
          .getContext().getTopic("OWNER_CODE"), dcsNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          ownerId, "CONSIGNMENT_BILL_ABOLISH", objs);

      return (result == null) ? true :
          WaiterFactory.getWaiter(
           DelivererConsignmentBillHome.class).get(key, result, errorHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
