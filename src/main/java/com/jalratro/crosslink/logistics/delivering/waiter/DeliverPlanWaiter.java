/*
 * Serves the DLP document and its four child tables (DLP_DTL, DLP_DTL_ALLOC, DLP_BXI,
 * DLP_BXI_ALLOC) through the DeliverPlanHome operations: empty structures, read by key, filtered
 * listing, add, modify and remove. Every method uses the connection from TxUnit and passes record
 * sets in a five-slot array with the header first. Writes stamp the operator and time and run the
 * SysUserPaHome DELIVERING_ALLOCATE validation for the plan's warehouse. They mark the transaction
 * for rollback on failure. listRequirement finds open source-document quantities that can be
 * allocated to the plan's lines. generate turns a fully allocated plan into follow-up documents
 * and delivery tasks per source document, then removes the plan.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.DeliverPlanHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DeliverPlanWaiter implements DeliverPlanHome {

 /**
  * Message bundle named after this class's package plus ".Res"; generate reads its fully-allocated
  * message pattern from it. The lookup runs once when the class is initialised, so a missing
  * bundle fails class initialisation rather than a single call.
  */
 private static final ResourceBundle messages
   = ResourceBundle.getBundle(DeliverPlanWaiter.class.getPackage().getName()
     + ".Res");

 /**
  * Header select with no WHERE clause; each caller appends its own condition. Warehouse, operator
  * and receiving-unit numbers come from owner tables joined on the plan's UNIT_ID (on RCV_UNIT_ID
  * for D), so they are the numbers as that owner sees them. Only SYS_UNIT A1 is an inner join. A
  * plan whose UNIT_ID has no SYS_UNIT row is never returned, while missing warehouses or operators
  * only leave null names.
  */
 private static final String headerQuery
   = "SELECT A.UNIT_ID, A1.UNIT_CODE, A1.UNIT_NAME, "
   + "A.DLP_NUM, A.WAREH_ID, A2.UNIT_NUM AS WAREH_NUM, A3.UNIT_NAME AS WAREH_NAME, "
   + "A.RCV_UNIT_ID, A6.UNIT_CODE AS RCV_UNIT_CODE, A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A6.UNIT_NAME AS RCV_UNIT_NAME, "
   + "A7.UNIT_NUM AS RCV_UNIT_NUM, A.BXI_ENABLED, "
   + "A.OPR_ID, A4.PRSNL_NUM AS OPR_NUM, A5.FULL_NAME AS OPR_NAME, A.OP_TIME, "
   + "A.REMARKS FROM (((((((((DLP A "
   + "INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) "
   + "LEFT OUTER JOIN SYS_UNIT_OWNER A2 ON (A.WAREH_ID = A2.UNIT_ID AND A.UNIT_ID = A2.OWNER_ID)) "
   + "LEFT OUTER JOIN SYS_UNIT A3 ON (A.WAREH_ID = A3.UNIT_ID)) "
   + "LEFT OUTER JOIN SYS_PRSNL_OWNER A4 ON (A.OPR_ID = A4.PRSNL_ID AND A.UNIT_ID = A4.OWNER_ID)) "
   + "LEFT OUTER JOIN SYS_PRSNL A5 ON (A.OPR_ID = A5.PRSNL_ID))" + "LEFT OUTER JOIN SYS_UNIT A6 ON (A.RCV_UNIT_ID = A6.UNIT_ID))" + "LEFT OUTER JOIN SYS_UNIT_OWNER A7 ON (A.UNIT_ID = A7.OWNER_ID AND A.RCV_UNIT_ID = A7.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.RCV_UNIT_ID = D.OWNER_ID AND A.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID))";
 
 /**
  * Plan lines with product data and stock. The inner subquery copies the header's WAREH_ID onto
  * each DLP_DTL row, so WAREH_STK is joined for the plan's own warehouse. QTY_ACBL is on hand
  * minus committed: 50 on hand and 12 committed give 38, and it is null when the product has no
  * stock row there. Callers filter on A.UNIT_ID and A.DLP_NUM, which then name the subquery's
  * columns.
  */
 private static final String detailQuery
   = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, "
   + "C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.DELIV_QTY, "
   + "A.ALLOC_QTY, A.REMARKS, D.STK_ON_HAND, D.QTY_CMTD, (D.STK_ON_HAND - D.QTY_CMTD) AS QTY_ACBL "
   + "FROM (((("
   + "SELECT A.WAREH_ID,  B.* FROM DLP A INNER JOIN DLP_DTL B ON(A.UNIT_ID = B.UNIT_ID AND A.DLP_NUM = B.DLP_NUM)"
   + ") A "
   + "LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
   + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
   + "LEFT OUTER JOIN WAREH_STK D ON (A.WAREH_ID = D.WAREH_ID AND A.PROD_ID = D.PROD_ID))";

  /**
   * BXI counterpart of detailQuery. Lines are keyed by product class, colour, edition and EGN_STR
   * instead of a product id, and quantities are DELIV_BOX and ALLOC_BOX. Stock comes from
   * WAREH_AST, matched on those four keys plus the plan's warehouse. SAT supplies SAT_NUM for the
   * line's SAT_ID.
   */
  private static final String bxiDetailQuery
    = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, "
    + "B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, A.DELIV_BOX, A.ALLOC_BOX, "
    + "A.REMARKS, E.STK_ON_HAND, E.QTY_CMTD, (E.STK_ON_HAND - E.QTY_CMTD) AS QTY_ACBL "
    + "FROM (((("
    + "SELECT A.WAREH_ID,  B.* FROM DLP A INNER JOIN DLP_BXI B ON(A.UNIT_ID = B.UNIT_ID AND A.DLP_NUM = B.DLP_NUM)"
    + ") A "
    + "LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
    + "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) "
    + "LEFT OUTER JOIN WAREH_AST E"
    + " ON (A.WAREH_ID = E.WAREH_ID AND A.PROD_CLS_ID = E.PROD_CLS_ID AND A.COLOR_ID = E.COLOR_ID AND A.EDITION = E.EDITION AND A.EGN_STR = E.EGN_STR)" + ")";

 /**
  * Allocation rows: how much of each product is drawn from which source document (type, unit,
  * number). No header join is made, so callers must filter on A.UNIT_ID and A.DLP_NUM of
  * DLP_DTL_ALLOC itself.
  */
 private static final String detailAllocQuery
   = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, "
   + "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, "
   + "A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, QTY "
   + "FROM ((DLP_DTL_ALLOC A "
   + "LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
   + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

 /**
  * Allocation rows of BXI plans, counted in boxes per class, colour, edition, EGN_STR and source
  * document; like detailAllocQuery, callers filter on A.UNIT_ID and A.DLP_NUM.
  */
 private static final String bxiAllocQuery
   = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, "
   + "B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, "
   + "A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.BOX "
   + "FROM (DLP_BXI_ALLOC A "
   + "LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))";

 public DeliverPlanWaiter() {
  super();
 }

 /**
  * Fills record sets with column layouts only, so clients can prepare data with the fields these
  * queries return. Appending WHERE 1 = 2 makes every query return no rows while still describing
  * its columns. A caller may pass its own array and set any slot to null to skip that query. In
  * this method slot 2 gets the bxiDetailQuery layout and slot 3 the detailAllocQuery layout.
  * Errors are reported through errorMessage and a false return instead of being thrown.
  */
 @Override
 public boolean getStructure(VariantHolder<Object> structures, VariantHolder<String> errorMessage) {
  try {
   if (structures.value == null)
    structures.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
   RecordSet headerRecordSet = ((RecordSet[]) structures.value)[0];
   RecordSet detailRecordSet = ((RecordSet[]) structures.value)[1];
   RecordSet bxiDetailRecordSet = ((RecordSet[]) structures.value)[2];
   RecordSet allocRecordSet = ((RecordSet[]) structures.value)[3];
   RecordSet bxiAllocRecordSet = ((RecordSet[]) structures.value)[4];
   // One NamedStatement is re-prepared for each query in turn and closed after the last one.
   NamedStatement statement = new NamedStatement(TxUnit.getConnection());
   if (headerRecordSet != null) {
    statement.prepare(headerQuery + " WHERE 1 = 2");
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), headerRecordSet);
   }
   if (detailRecordSet != null) {
    statement.prepare(detailQuery + " WHERE 1 = 2");
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSet);
   }
   if (bxiDetailRecordSet != null) {
    statement.prepare(bxiDetailQuery + " WHERE 1 = 2");
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiDetailRecordSet);
   }
   if (allocRecordSet != null) {
    statement.prepare(detailAllocQuery + " WHERE 1 = 2");
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), allocRecordSet);
   }
   if (bxiAllocRecordSet != null) {
    statement.prepare(bxiAllocQuery + " WHERE 1 = 2");
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiAllocRecordSet);
   }
   statement.close();
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   return false;
  }
 }

 /**
  * Loads one plan by its (UNIT_ID, DLP_NUM) key. The header query runs first and decides whether
  * the plan exists; the child queries run only when it does, each bound to the same key. In this
  * method the slots are header, DLP_DTL lines, DLP_DTL_ALLOC rows, DLP_BXI lines and DLP_BXI_ALLOC
  * rows. When result is null nothing is loaded and the call only tests existence. Unexpected
  * errors are rethrown as RemoteException rather than returned as false.
  */
 @Override
 public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage)
   throws RemoteException {
  try {
   // The key must be an Object[] with the BigDecimal unit id first and the plan number second; any
   // other shape raises a ClassCastException that surfaces as a RemoteException.
   BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
   String dlpNum = (String) ((Object[]) key)[1];
   if (result != null)
    if (result.value == null)
     result.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
   RecordSet headerRecordSet = result != null ? ((RecordSet[]) result.value)[0] : null;
   RecordSet detailRecordSet = result != null ? ((RecordSet[]) result.value)[1] : null;
   RecordSet allocRecordSet = result != null ? ((RecordSet[]) result.value)[2] : null;
   RecordSet bxiDetailRecordSet = result != null ? ((RecordSet[]) result.value)[3] : null;
   RecordSet bxiAllocRecordSet = result != null ? ((RecordSet[]) result.value)[4] : null;
   boolean found = false;
   NamedStatement statement = new NamedStatement(TxUnit.getConnection());
   statement.prepare(headerQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM");
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   ResultSet rs = statement.executeQuery();
   // With a header target, the rows are loaded and existence is judged by the record count;
   // without one, the first row is only probed with rs.next().
   if (headerRecordSet != null) {
    RecordSetHelper.loadFromResultSet(rs, headerRecordSet);
    found = headerRecordSet.recordCount() > 0;
   } else
    found = rs.next();
   if (found && (detailRecordSet != null)) {
    statement.prepare(detailQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("DLP_NUM", dlpNum);
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSet);
   }
   if (found && (allocRecordSet != null)) {
    statement.prepare(detailAllocQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("DLP_NUM", dlpNum);
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), allocRecordSet);
   }
   if (found && (bxiDetailRecordSet != null)) {
    statement.prepare(bxiDetailQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("DLP_NUM", dlpNum);
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiDetailRecordSet);
   }
   if (found && (bxiAllocRecordSet != null)) {
    statement.prepare(bxiAllocQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM");
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.setString("DLP_NUM", dlpNum);
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiAllocRecordSet);
   }
   statement.close();
   // A missing plan is not an exception. The "does not exist" sentence, filled with the DLP
   // caption and the plan number, goes into errorMessage, and false is returned.
   if (!found)
    errorMessage.value
      = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
              DataModel.getDefault().getCaption("DLP"), dlpNum);
   return found;
  } catch (Exception x) {
   throw new RemoteException(ExceptionFormat.format(x));
  }
 }

 /**
  * Lists plan headers of the session's own unit. OWNER_ID from the session context is bound to
  * :UNIT_ID, so param cannot widen the list to another unit. fieldMap maps client field names to
  * qualified columns of headerQuery so that composeSql can relate the names used in param to those
  * columns. The receiving-unit columns are not in the map. result.value must already hold the
  * RecordSet to fill.
  */
 @Override
 public boolean list(Object param, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
  try {
   RecordSet rs = (RecordSet) result.value;
   HashMap fieldMap = new HashMap();
   fieldMap.put("UNIT_ID", "A.UNIT_ID");
   fieldMap.put("UNIT_CODE", "A1.UNIT_CODE");
   fieldMap.put("UNIT_NAME", "A1.UNIT_NAME");
   fieldMap.put("DLP_NUM", "A.DLP_NUM");
   fieldMap.put("WAREH_ID", "A.WAREH_ID");
   fieldMap.put("WAREH_NUM", "A2.UNIT_NUM");
   fieldMap.put("WAREH_NAME", "A3.UNIT_NAME");
   fieldMap.put("BXI_ENABLED", "A.BXI_ENABLED");
   fieldMap.put("OPR_ID", "A.OPR_ID");
   fieldMap.put("OPR_NUM", "A4.PRSNL_NUM");
   fieldMap.put("OPR_NAME", "A5.FULL_NAME");
   fieldMap.put("OP_TIME", "A.OP_TIME");
   fieldMap.put("REMARKS", "A.REMARKS");
   BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
   NamedStatement statement = new NamedStatement(TxUnit.getConnection());
   ProvideHelper.composeSql(statement, headerQuery, "A.UNIT_ID = :UNIT_ID", "", "", "DLP_NUM", param, fieldMap);
   statement.setBigDecimal("UNIT_ID", unitId);
   RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   return false;
  }
 }

 /**
  * Creates a new plan from client deltas. The DELIVERING_ALLOCATE validation runs before a number
  * is drawn. The number comes from SysRefNumberHome under the session's OWNER_ID. The header is
  * saved before any child table, and every save carries UNIT_ID and DLP_NUM in foreignKeyValues.
  * Any failure formats the message into errorMessage and marks the TxUnit transaction for
  * rollback.
  */
 @Override
 public boolean add(Object key, Object delta, VariantHolder<Object> validKey, VariantHolder<Object> valueDelta, VariantHolder<String> errorMessage) {
  try {
   DeltaRecordSet headerDeltaRecordSet = ((DeltaRecordSet[]) delta)[0];
   DeltaRecordSet detailDeltaRecordSet = ((DeltaRecordSet[]) delta)[1];
   DeltaRecordSet allocDeltaRecordSet = ((DeltaRecordSet[]) delta)[2];
   DeltaRecordSet bxiDetailDeltaRecordSet = ((DeltaRecordSet[]) delta)[3];
   DeltaRecordSet bxiAllocDeltaRecordSet = ((DeltaRecordSet[]) delta)[4];
   // Exactly one header row is accepted and its state must be 1. modify requires state 2 with the
   // same check, so a delta prepared for one operation is refused by the other.
   if (headerDeltaRecordSet.recordCount() != 1
     || headerDeltaRecordSet.getState(0) != 1) {
    throw new IllegalArgumentException();
   }
   // Validation uses the WAREH_ID the client put in the new header row. On refusal, the text
   // validate left in errorMessage becomes the exception message.
   boolean allowed = WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERING_ALLOCATE", headerDeltaRecordSet.getNewRecord(0).getField("WAREH_ID").getNumber(), errorMessage);
   if (!allowed)
    throw new Exception(errorMessage.value);
   BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
   // The plan number is drawn here and the client's key argument is ignored, so validKey returns
   // (unitId, dlpNum) to tell the client the real key.
   String dlpNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("DLP_NUM", unitId, 1);
   validKey.value = new Object[]{unitId, dlpNum};
   Date opTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
   // Operator and time are set on the server from the session USER_ID and SysInformationHome.now,
   // overwriting whatever the client sent.
   headerDeltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
   headerDeltaRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);
   ResolveHelper rh = new ResolveHelper();
   rh.db = TxUnit.getConnection();
   rh.table = "DLP";
   // The same rh instance keeps foreignKeyValues for every child save below. Each child save
   // clears childTables, which are listed only for the header save with option 1.
   rh.childTables = new String[]{"DLP_DTL", "DLP_DTL_ALLOC", "DLP_BXI", "DLP_BXI_ALLOC"};
   rh.option = 1;
   HashMap foreignKeyValues = new HashMap();
   foreignKeyValues.put("UNIT_ID", unitId);
   foreignKeyValues.put("DLP_NUM", dlpNum);
   rh.foreignKeyValues = foreignKeyValues;
   rh.save(headerDeltaRecordSet);
   // Child deltas are optional: a null or empty set skips its table entirely.
   if (detailDeltaRecordSet != null && detailDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_DTL";
    rh.childTables = null;
    rh.save(detailDeltaRecordSet);
   }
   if (allocDeltaRecordSet != null && allocDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_DTL_ALLOC";
    rh.childTables = null;
    rh.save(allocDeltaRecordSet);
   }
   if (bxiDetailDeltaRecordSet != null && bxiDetailDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_BXI";
    rh.childTables = null;
    // BXI tables are saved with the EigenStringHome resolve listener attached. It is cleared right
    // after, so it never applies to a later save on rh.
    EigenStringHome home = WaiterFactory.getWaiter(EigenStringHome.class);
    rh.listener = home.getResolveListener();
    rh.save(bxiDetailDeltaRecordSet);
    rh.listener = null;
   }
   if (bxiAllocDeltaRecordSet != null && bxiAllocDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_BXI_ALLOC";
    rh.childTables = null;
    EigenStringHome home = WaiterFactory.getWaiter(EigenStringHome.class);
    rh.listener = home.getResolveListener();
    rh.save(bxiAllocDeltaRecordSet);
    rh.listener = null;
   }
   // The echoed array has seven slots, but only 0 to 4 are filled. Slots 0 to 2 always hold a
   // DeltaRecordSet, empty when that input was null. Slots 3 and 4 stay null when their input was
   // null. The copies include the OPR_ID and OP_TIME set on the header above.
   DeltaRecordSet[] result = new DeltaRecordSet[7];
   result[0] = new DeltaRecordSet();
   result[1] = new DeltaRecordSet();
   result[2] = new DeltaRecordSet();
   RecordSetHelper.saveToDeltaRecordSet(headerDeltaRecordSet, result[0]);
   if (detailDeltaRecordSet != null) {
    result[1] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(detailDeltaRecordSet, result[1]);
   }
   if (allocDeltaRecordSet != null) {
    result[2] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(allocDeltaRecordSet, result[2]);
   }
   if (bxiDetailDeltaRecordSet != null) {
    result[3] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(bxiDetailDeltaRecordSet, result[3]);
   }
   if (bxiAllocDeltaRecordSet != null) {
    result[4] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(bxiAllocDeltaRecordSet, result[4]);
   }
   valueDelta.value = result;
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   TxUnit.setRollback();
   return false;
  }
 }

 /**
  * Updates an existing plan under the key given. The flow matches add except that no number is
  * drawn and the key is echoed as validKey. The key's unit must equal the session's OWNER_ID.
  * Validation uses the WAREH_ID in the new header row, that is, the warehouse as edited by the
  * client.
  */
 @Override
 public boolean modify(Object key, Object delta, VariantHolder<Object> validKey, VariantHolder<Object> valueDelta, VariantHolder<String> errorMessage) {
  try {
   BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
   String dlpNum = (String) ((Object[]) key)[1];
   DeltaRecordSet headerDeltaRecordSet = ((DeltaRecordSet[]) delta)[0];
   DeltaRecordSet detailDeltaRecordSet = ((DeltaRecordSet[]) delta)[1];
   DeltaRecordSet allocDeltaRecordSet = ((DeltaRecordSet[]) delta)[2];
   DeltaRecordSet bxiDetailDeltaRecordSet = ((DeltaRecordSet[]) delta)[3];
   DeltaRecordSet bxiAllocDeltaRecordSet = ((DeltaRecordSet[]) delta)[4];
   if (headerDeltaRecordSet.recordCount() != 1
     || headerDeltaRecordSet.getState(0) != 2) {
    throw new IllegalArgumentException();
   }
   boolean allowed = WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERING_ALLOCATE", headerDeltaRecordSet.getNewRecord(0).getField("WAREH_ID").getNumber(), errorMessage);
   if (!allowed)
    throw new Exception(errorMessage.value);
   validKey.value = key;
   // equals is called on the session topic, so a null OWNER_ID in the context ends in an exception
   // reported as a failed modify. When the topic is a BigDecimal, as add assumes, equals also
   // compares scale, so 5 and 5.0 are different units.
   if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
    throw new IllegalArgumentException();
   Date opTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
   headerDeltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
   headerDeltaRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);
   ResolveHelper rh = new ResolveHelper();
   rh.db = TxUnit.getConnection();
   rh.table = "DLP";
   rh.childTables = new String[]{"DLP_DTL", "DLP_DTL_ALLOC", "DLP_BXI", "DLP_BXI_ALLOC"};
   rh.option = 1;
   HashMap foreignKeyValues = new HashMap();
   foreignKeyValues.put("UNIT_ID", unitId);
   foreignKeyValues.put("DLP_NUM", dlpNum);
   rh.foreignKeyValues = foreignKeyValues;
   rh.save(headerDeltaRecordSet);
   if (detailDeltaRecordSet != null && detailDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_DTL";
    rh.childTables = null;
    rh.save(detailDeltaRecordSet);
   }
   if (allocDeltaRecordSet != null && allocDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_DTL_ALLOC";
    rh.childTables = null;
    rh.save(allocDeltaRecordSet);
   }
   if (bxiDetailDeltaRecordSet != null && bxiDetailDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_BXI";
    rh.childTables = null;
    EigenStringHome home = WaiterFactory.getWaiter(EigenStringHome.class);
    rh.listener = home.getResolveListener();
    rh.save(bxiDetailDeltaRecordSet);
    rh.listener = null;
   }
   if (bxiAllocDeltaRecordSet != null && bxiAllocDeltaRecordSet.recordCount() > 0) {
    rh.table = "DLP_BXI_ALLOC";
    rh.childTables = null;
    EigenStringHome home = WaiterFactory.getWaiter(EigenStringHome.class);
    rh.listener = home.getResolveListener();
    rh.save(bxiAllocDeltaRecordSet);
    rh.listener = null;
   }
   DeltaRecordSet[] result = new DeltaRecordSet[7];
   result[0] = new DeltaRecordSet();
   result[1] = new DeltaRecordSet();
   result[2] = new DeltaRecordSet();
   RecordSetHelper.saveToDeltaRecordSet(headerDeltaRecordSet, result[0]);
   if (detailDeltaRecordSet != null) {
    result[1] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(detailDeltaRecordSet, result[1]);
   }
   if (allocDeltaRecordSet != null) {
    result[2] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(allocDeltaRecordSet, result[2]);
   }
   if (bxiDetailDeltaRecordSet != null) {
    result[3] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(bxiDetailDeltaRecordSet, result[3]);
   }
   if (bxiAllocDeltaRecordSet != null) {
    result[4] = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(bxiAllocDeltaRecordSet, result[4]);
   }
   valueDelta.value = result;
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   TxUnit.setRollback();
   return false;
  }
 }

 /**
  * Deletes a plan with its child rows. The owner check comes first. The stored WAREH_ID is then
  * read from DLP, so validation uses the warehouse actually saved rather than a client value. A
  * missing plan is reported with the same "does not exist" sentence as get. removeByKey deletes by
  * the raw key with the four child tables listed.
  */
 @Override
 public boolean remove(Object key, VariantHolder<String> errorMessage) {
  try {
   BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
   String dlpNum = (String) ((Object[]) key)[1];
   if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
    throw new IllegalArgumentException();
   }
   NamedStatement statement = new NamedStatement(TxUnit.getConnection());
   statement.prepare("SELECT WAREH_ID FROM DLP WHERE UNIT_ID = :UNIT_ID AND DLP_NUM = :DLP_NUM");
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   ResultSet rs = statement.executeQuery();
   if (!rs.next())
    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
     DataModel.getDefault().getCaption("DLP"), dlpNum));
   BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
   rs.close();
   statement.close();
   boolean allowed = WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERING_ALLOCATE", warehId, errorMessage);
   if (!allowed)
    throw new Exception(errorMessage.value);
   ResolveHelper rh = new ResolveHelper();
   rh.db = TxUnit.getConnection();
   rh.table = "DLP";
   rh.childTables = new String[]{"DLP_DTL", "DLP_DTL_ALLOC", "DLP_BXI", "DLP_BXI_ALLOC"};
   rh.removeByKey(key);
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   TxUnit.setRollback();
   return false;
  }
 }

 /**
  * Turns a fully allocated plan into downstream documents, then deletes the plan. It refuses if
  * any DLP_DTL line's DELIV_QTY differs from ALLOC_QTY, then reads the header and validates. Then,
  * per distinct source document in the allocation table, it loads the allocated quantities and may
  * create an intermediate document from the source. When PROGRESS is given it generates a delivery
  * task and advances it. Task numbers are returned in generatedDocNums, and the plan is removed
  * last.
  */
 @Override
 public boolean generate(Object key, Object param, VariantHolder<Object> generatedDocNums, VariantHolder<String> errorMessage) {
  try {
   HashMap paramMap = (HashMap) param;
   BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
   String dlpNum = (String) ((Object[]) key)[1];
   // PROGRESS may be absent or empty. Source documents are then still converted, but no delivery
   // task is generated and generatedDocNums gets an empty list.
   String progress = (String) paramMap.get("PROGRESS");
   NamedStatement statement = new NamedStatement(TxUnit.getConnection());
   // Only DLP_DTL lines are compared by this query; DLP_BXI lines do not take part in the
   // fully-allocated test.
   statement.prepare("SELECT B.PROD_CODE FROM DLP_DTL A "
     + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
     + "WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM AND A.DELIV_QTY <> A.ALLOC_QTY");
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   ResultSet rs = statement.executeQuery();
   ArrayList prodCodes = new ArrayList();
   // One product can appear on several mismatching lines, so codes are de-duplicated with a
   // contains check before the message is built.
   while (rs.next()) {
    String prodCode = rs.getString("PROD_CODE");
    if (!prodCodes.contains(prodCode))
     prodCodes.add(prodCode);
   }
   rs.close();
   // The sorted codes are listed ten per line: a line separator goes before codes 0, 10, 20 and so
   // on, and ", " before all others. With twelve codes that gives a newline, codes 1 to 10 joined
   // by commas, another newline, then codes 11 and 12.
   if (prodCodes != null && prodCodes.size() > 0) {
    StringBuffer sb = new StringBuffer(messages.getString("MSG_DELIVER_PLAN_MUST_BE_FULLY_ALLOCATED"));
    String[] codes = (String[]) prodCodes.toArray(new String[0]);
    Arrays.sort(codes);
    for (int i = 0; i < codes.length; i++) {
     if ((i % 10) == 0)
      sb.append(System.getProperty("line.separator"));
     if ((i % 10) != 0)
      sb.append(", ");
     sb.append(codes[i]);
    }
    // The assembled text is used as a MessageFormat pattern whose two arguments are the DLP
    // caption and the plan number.
    throw new IllogicException(MessageFormat.format(sb.toString(), DataModel.getDefault().getCaption("DLP"), dlpNum));
   }
   // WAREH_ID from the header is used for validation and as the delivering warehouse of new
   // documents and tasks. RCV_WAREH_ID becomes their receiving warehouse when set. BXI_ENABLED
   // chooses between the DLP_DTL_ALLOC and DLP_BXI_ALLOC tables for the rest of the method.
   statement.prepare("SELECT WAREH_ID, BXI_ENABLED, RCV_UNIT_ID, RCV_WAREH_ID FROM DLP WHERE UNIT_ID = :UNIT_ID AND DLP_NUM = :DLP_NUM");
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   rs = statement.executeQuery();
   if (!rs.next())
    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
     DataModel.getDefault().getCaption("DLP"), dlpNum));
   BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
   BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
   boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
   rs.close();
   boolean allowed = WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERING_ALLOCATE", warehId, errorMessage);
   if (!allowed)
    throw new Exception(errorMessage.value);
   // The downstream homes are looked up once, before the loop, and reused for every source
   // document.
   GoodsDeliveryNoteHome gDNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
   GoodsDeliveryTaskHome gDTaskHome = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
   SalesOrderHome salesOrderHome = WaiterFactory.getWaiter(SalesOrderHome.class);
   InternalOrderHome internalOrderHome = WaiterFactory.getWaiter(InternalOrderHome.class);
   PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
   // Each distinct (type, unit, number) source document becomes one pass of the loop. The ORDER BY
   // fixes the processing order and therefore the order of the returned task numbers.
   statement.prepare("SELECT DISTINCT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM "
     + (bxiEnabled ? "DLP_BXI_ALLOC " : "DLP_DTL_ALLOC ")
     + "WHERE UNIT_ID = :UNIT_ID AND DLP_NUM = :DLP_NUM "
     + "ORDER BY SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM");
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   RecordSet rsA = new RecordSet();
   RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsA);
   ArrayList generates = new ArrayList();
   for (int i = 0; i < rsA.recordCount(); i++) {
    String srcDocType = rsA.getRecord(i).getField("SRC_DOC_TYPE").getString();
    BigDecimal srcDocUnitId = rsA.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber();
    String srcDocNum = rsA.getRecord(i).getField("SRC_DOC_NUM").getString();
    RecordSet detailRecordSetA = new RecordSet();
    RecordSet bxiDetailRecordSetA = new RecordSet();
    // BXI plans load two sets. One holds the box rows as allocated, with BOX renamed QTY. The
    // other is a per-product expansion: each box row is joined to EGN_TBL_DTL by EGN_STR, then to
    // PRODUCT by class, colour, edition and spec. Example: 3 boxes of an EGN_STR whose table rows
    // hold 4 of spec S and 2 of spec M give product rows with QTY 12 and 6.
    if (bxiEnabled) {
     statement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, BOX AS QTY FROM DLP_BXI_ALLOC "
       + "WHERE UNIT_ID = :UNIT_ID AND DLP_NUM = :DLP_NUM "
       + "AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
     statement.setBigDecimal("UNIT_ID", unitId);
     statement.setString("DLP_NUM", dlpNum);
     statement.setString("SRC_DOC_TYPE", srcDocType);
     statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
     statement.setString("SRC_DOC_NUM", srcDocNum);
     RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiDetailRecordSetA);
     statement.prepare("SELECT B.PROD_ID, A.QTY FROM ("
       + "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, B.QTY * A.BOX AS QTY "
       + "FROM (DLP_BXI_ALLOC A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
       + "WHERE A.UNIT_ID = :UNIT_ID AND A.DLP_NUM = :DLP_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM"
       + ") A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)");
     statement.setBigDecimal("UNIT_ID", unitId);
     statement.setString("DLP_NUM", dlpNum);
     statement.setString("SRC_DOC_TYPE", srcDocType);
     statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
     statement.setString("SRC_DOC_NUM", srcDocNum);
     RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSetA);
    } else {
     // Non-BXI plans have product rows only, so bxiDetailRecordSetA stays empty and every BXI loop
     // below does nothing.
     statement.prepare("SELECT PROD_ID, QTY FROM DLP_DTL_ALLOC "
       + "WHERE UNIT_ID = :UNIT_ID AND DLP_NUM = :DLP_NUM "
       + "AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
     statement.setBigDecimal("UNIT_ID", unitId);
     statement.setString("DLP_NUM", dlpNum);
     statement.setString("SRC_DOC_TYPE", srcDocType);
     statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
     statement.setString("SRC_DOC_NUM", srcDocNum);
     RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSetA);
    }
    Object[] docKey = new Object[]{srcDocUnitId, srcDocNum};
    // The home for the source type is found by class name through DocIntf.getHome and called as an
    // EntityMonoReadable. This code reads the source's header, detail and BXI detail from slots 0,
    // 1 and 2 of the four-slot array.
    EntityMonoReadable docSrvr = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(srcDocType)));
    VariantHolder docResult = new VariantHolder();
    docResult.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
    if (!docSrvr.get(docKey, docResult, errorMessage))
     throw new Exception(errorMessage.value);
    RecordSet headerRecSet = ((RecordSet[]) docResult.value)[0];
    RecordSet detailRecSet = ((RecordSet[]) docResult.value)[1];
    RecordSet bxiDetailRecSet = ((RecordSet[]) docResult.value)[2];
    // XOR is true when exactly one of plan and source document is BXI-enabled. That mix is refused
    // with a message naming the form the source must have.
    if (bxiEnabled ^ BoolStr.getBoolean(headerRecSet.getRecord(0).getField("BXI_ENABLED").getString())) {
     throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(bxiEnabled ? "MSG_DOC_MUST_BE_BXI_ENABLED" : "MSG_DOC_MUST_NOT_BE_BXI_ENABLED"),
       DataModel.getDefault().getCaption("DLP"), dlpNum));
    }
    // An SLC whose PSC has IMPL_BY_INS set is first converted into a SalesOrderHome document built
    // from the SLC's data, which is added, confirmed and checked. The rest of the pass then uses
    // that document, type SLO, as the source. Without IMPL_BY_INS the SLC itself stays the source.
    if (srcDocType.equals("SLC")) { // 产生销售订单
     statement.prepare("SELECT B.IMPL_BY_INS FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
     statement.setBigDecimal("UNIT_ID", srcDocUnitId);
     statement.setString("SLC_NUM", srcDocNum);
     rs = statement.executeQuery();
     rs.next();
     boolean implByIns = BoolStr.getBoolean(rs.getString("IMPL_BY_INS"));
     rs.close();
     if (implByIns) {
      docResult.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
      if (!salesOrderHome.getStructure(docResult, errorMessage))
       throw new Exception(errorMessage.value);
      RecordSet headerRS = ((RecordSet[]) docResult.value)[0];
      RecordSet detailRS = ((RecordSet[]) docResult.value)[1];
      RecordSet bxiDetailRS = ((RecordSet[]) docResult.value)[2];
      // The map passed to copyFrom pairs field names across the two document types, such as
      // RCV_WAREH_ID with VDE_WAREH_ID and DELIV_WAREH_ID with VDR_WAREH_ID. It also lists the
      // date and status fields with null values. The same map is reused for the detail and BXI
      // rows.
      HashMap detailFieldMap = new HashMap();
      detailFieldMap.put("RCV_WAREH_ID", "VDE_WAREH_ID");
      detailFieldMap.put("DELIV_WAREH_ID", "VDR_WAREH_ID");
      detailFieldMap.put("DOC_DATE", null);
      detailFieldMap.put("PROGRESS", null);
      detailFieldMap.put("EFFECTIVE", null);
      detailFieldMap.put("SUSPENDED", null);
      detailFieldMap.put("CANCELLED", null);
      Record headerRec = headerRS.append();
      headerRec.copyFrom(headerRecSet.getRecord(0), detailFieldMap);
      // After copying, the header is tied to the contract by PSC_NUM, given PSO_KIND T, owned by
      // the plan's unit and set to deliver from the plan's warehouse. The receiving warehouse is
      // overridden only when the plan names one; otherwise the copied value stays.
      headerRec.getField("PSC_NUM").setString(headerRecSet.getRecord(0).getField("PSC_NUM").getString());
      headerRec.getField("PSO_KIND").setString("T");
      headerRec.getField("UNIT_ID").setNumber(unitId);
      headerRec.getField("DELIV_WAREH_ID").setNumber(warehId);
      if (rcvWarehId != null) {
       headerRec.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
      }
      headerRec.post();
      // Only allocated products that also appear on the source detail are copied. Zero quantities
      // and products locate cannot find are skipped without error.
      for (int ii = 0; ii < detailRecordSetA.recordCount(); ii++) {
       BigDecimal qty = detailRecordSetA.getRecord(ii).getField("QTY").getNumber();
       if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
       int detailLocateAtHeader = detailRecSet.locate(0, new String[]{"PROD_ID"},
         new Object[]{detailRecordSetA.getRecord(ii).getField("PROD_ID").getNumber()}, 0);
       if (detailLocateAtHeader >= 0) {
        Record detailRec = detailRS.append();
        detailRec.copyFrom(detailRecSet.getRecord(detailLocateAtHeader), detailFieldMap);
        detailRec.getField("QTY").setNumber(qty);
        // Amounts are recomputed for the allocated quantity in double arithmetic, rounded half-up
        // to two places. VAL is FNL_PRICE times QTY, TAX is the tax-inclusive share VAL / (1 +
        // TAX_RATE) × TAX_RATE, and MKV is MK_UNIT_PRICE times QTY. Example: price 11.70, qty 10
        // and rate 0.17 give VAL 117.00 and TAX 17.00.
        detailRec.getField("VAL").setNumber(new BigDecimal(detailRec.getField("FNL_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        detailRec.getField("TAX").setNumber(new BigDecimal(detailRec.getField("VAL").getDouble() / (1.00 + detailRec.getField("TAX_RATE").getDouble()) * detailRec.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
        detailRec.getField("MKV").setNumber(new BigDecimal(detailRec.getField("MK_UNIT_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        detailRec.post();
       }
      }
      for (int ii = 0; ii < bxiDetailRecordSetA.recordCount(); ii++) {
       BigDecimal prodClsId = bxiDetailRecordSetA.getRecord(ii).getField("PROD_CLS_ID").getNumber();
       BigDecimal colorId = bxiDetailRecordSetA.getRecord(ii).getField("COLOR_ID").getNumber();
       String edition = bxiDetailRecordSetA.getRecord(ii).getField("EDITION").getString();
       String egnStr = bxiDetailRecordSetA.getRecord(ii).getField("EGN_STR").getString();
       BigDecimal qty = bxiDetailRecordSetA.getRecord(ii).getField("QTY").getNumber(); //BOX
       if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
       int detailLocateAtHeader = bxiDetailRecSet.locate(0,
         new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
         new Object[]{prodClsId, colorId, edition, egnStr}, 0);
       if (detailLocateAtHeader >= 0) {
        Record detailRec = bxiDetailRS.append();
        detailRec.copyFrom(bxiDetailRecSet.getRecord(detailLocateAtHeader), detailFieldMap);
        detailRec.getField("BOX").setNumber(qty);
        // LINE_NUM is the row's position in the allocation set plus one, so skipped rows leave
        // gaps. With three rows where the second has zero boxes, the lines are numbered 1 and 3.
        detailRec.getField("LINE_NUM").setNumber(new BigDecimal(ii + 1));
        detailRec.post();
       }
      }
      DeltaRecordSet[] saveData = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(headerRS, saveData[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailRS, saveData[1]);
      RecordSetHelper.saveToDeltaRecordSet(bxiDetailRS, saveData[2]);
      VariantHolder newKey = new VariantHolder();
      VariantHolder nullBean = new VariantHolder();
      // add, confirm and check run in turn and stop at the first failure, whose errorMessage
      // becomes the exception text. newKey holds the new document's (unit, number) key, used by
      // the two later calls and below.
      if (!salesOrderHome.add(null, saveData, newKey, nullBean, errorMessage)
        || !salesOrderHome.confirm(newKey.value, null, errorMessage)
        || !salesOrderHome.check(newKey.value, null, errorMessage)) {
       throw new Exception(errorMessage.value);
      }
      srcDocType = "SLO";
      srcDocUnitId = (BigDecimal) ((Object[]) newKey.value)[0];
      srcDocNum = (String) ((Object[]) newKey.value)[1];
      docResult.value = new RecordSet();
      // GoodsDeliveryTaskHome.get is asked for the new document under the plan's unit. If it
      // returns false, the rest of this pass, including task generation, is skipped for this
      // source document.
      boolean exists = gDTaskHome.get(new Object[]{unitId, srcDocType, srcDocUnitId, srcDocNum}, docResult, errorMessage);
      if (!exists) continue;
     }
    }
    // An IBC with IMPL_BY_INS set follows the same pattern through InternalOrderHome, producing an
    // IBO with IBO_KIND T. The flag is read from the IBC row itself rather than from a linked
    // contract.
    if (srcDocType.equals("IBC")) { // 产生内部调拨订单
     statement.prepare("SELECT A.IMPL_BY_INS FROM IBC A WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :IBC_NUM");
     statement.setBigDecimal("UNIT_ID", srcDocUnitId);
     statement.setString("IBC_NUM", srcDocNum);
     rs = statement.executeQuery();
     rs.next();
     boolean implByIns = BoolStr.getBoolean(rs.getString("IMPL_BY_INS"));
     rs.close();
     if (implByIns) {
      docResult.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
      if (!internalOrderHome.getStructure(docResult, errorMessage))
       throw new Exception(errorMessage.value);
      RecordSet headerRS = ((RecordSet[]) docResult.value)[0];
      RecordSet detailRS = ((RecordSet[]) docResult.value)[1];
      RecordSet bxiDetailRS = ((RecordSet[]) docResult.value)[2];
      // Unlike the SLC branch, no field pairs are renamed here; only the date and status fields
      // are listed for copyFrom.
      HashMap dtlFieldMap = new HashMap();
      dtlFieldMap.put("DOC_DATE", null);
      dtlFieldMap.put("PROGRESS", null);
      dtlFieldMap.put("EFFECTIVE", null);
      dtlFieldMap.put("SUSPENDED", null);
      dtlFieldMap.put("CANCELLED", null);
      Record headerRec = headerRS.append();
      headerRec.copyFrom(headerRecSet.getRecord(0), dtlFieldMap);
      headerRec.getField("IBC_NUM").setString(headerRecSet.getRecord(0).getField("IBC_NUM").getString());
      headerRec.getField("UNIT_ID").setNumber(unitId);
      headerRec.getField("IBO_KIND").setString("T");
      headerRec.getField("DELIV_WAREH_ID").setNumber(warehId);
      if (rcvWarehId != null) {
       headerRec.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
      }
      headerRec.post();
      for (int ii = 0; ii < detailRecordSetA.recordCount(); ii++) {
       BigDecimal qty = detailRecordSetA.getRecord(ii).getField("QTY").getNumber();
       if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
       int detailLocateAtHeader = detailRecSet.locate(0, new String[]{"PROD_ID"},
         new Object[]{detailRecordSetA.getRecord(ii).getField("PROD_ID").getNumber()}, 0);
       if (detailLocateAtHeader >= 0) {
        Record detailRec = detailRS.append();
        detailRec.copyFrom(detailRecSet.getRecord(detailLocateAtHeader), dtlFieldMap);
        detailRec.getField("QTY").setNumber(qty);
        detailRec.getField("VAL").setNumber(new BigDecimal(detailRec.getField("FNL_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        detailRec.getField("TAX").setNumber(new BigDecimal(detailRec.getField("VAL").getDouble() / (1.00 + detailRec.getField("TAX_RATE").getDouble()) * detailRec.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
        detailRec.getField("MKV").setNumber(new BigDecimal(detailRec.getField("MK_UNIT_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        detailRec.post();
       }
      }
      for (int ii = 0; ii < bxiDetailRecordSetA.recordCount(); ii++) {
       BigDecimal prodClsId = bxiDetailRecordSetA.getRecord(ii).getField("PROD_CLS_ID").getNumber();
       BigDecimal colorId = bxiDetailRecordSetA.getRecord(ii).getField("COLOR_ID").getNumber();
       String edition = bxiDetailRecordSetA.getRecord(ii).getField("EDITION").getString();
       String egnStr = bxiDetailRecordSetA.getRecord(ii).getField("EGN_STR").getString();
       BigDecimal qty = bxiDetailRecordSetA.getRecord(ii).getField("QTY").getNumber(); //BOX
       if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
       int detailLocateAtHeader = bxiDetailRecSet.locate(0,
         new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
         new Object[]{prodClsId, colorId, edition, egnStr}, 0);
       if (detailLocateAtHeader >= 0) {
        Record detailRec = bxiDetailRS.append();
        detailRec.copyFrom(bxiDetailRecSet.getRecord(detailLocateAtHeader), dtlFieldMap);
        detailRec.getField("BOX").setNumber(qty);
        detailRec.getField("LINE_NUM").setNumber(new BigDecimal(ii + 1));
        detailRec.post();
       }
      }
      DeltaRecordSet[] saveData = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(headerRS, saveData[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailRS, saveData[1]);
      RecordSetHelper.saveToDeltaRecordSet(bxiDetailRS, saveData[2]);
      VariantHolder newKey = new VariantHolder();
      VariantHolder nullBean = new VariantHolder();
      if (!internalOrderHome.add(null, saveData, newKey, nullBean, errorMessage)
        || !internalOrderHome.confirm(newKey.value, null, errorMessage)
        || !internalOrderHome.check(newKey.value, null, errorMessage)) {
       throw new Exception(errorMessage.value);
      }
      srcDocType = "IBO";
      srcDocUnitId = (BigDecimal) ((Object[]) newKey.value)[0];
      srcDocNum = (String) ((Object[]) newKey.value)[1];
      docResult.value = new RecordSet();
      boolean exists = gDTaskHome.get(new Object[]{unitId, srcDocType, srcDocUnitId, srcDocNum}, docResult, errorMessage);
      if (!exists) continue;
     }
    }
    // A PUC source is always converted, with no IMPL_BY_INS test, into a
    // PurchaseReturnContractHome document, type PRC, built from the PUC's data. The plan's
    // warehouse becomes VDE_WAREH_ID, and its receiving warehouse, when present, becomes
    // VDR_WAREH_ID. A fixed set of T/F flags is written before the header is posted.
    if (srcDocType.equals("PUC")) { // 产生采购退货合同
     docResult.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
     if (!purchaseReturnContractHome.getStructure(docResult, errorMessage))
      throw new Exception(errorMessage.value);
     RecordSet headerRS = ((RecordSet[]) docResult.value)[0];
     RecordSet detailRS = ((RecordSet[]) docResult.value)[1];
     RecordSet bxiDetailRS = ((RecordSet[]) docResult.value)[2];
     HashMap dtlFieldMap = new HashMap();
     dtlFieldMap.put("DOC_DATE", null);
     dtlFieldMap.put("PROGRESS", null);
     dtlFieldMap.put("EFFECTIVE", null);
     dtlFieldMap.put("SUSPENDED", null);
     dtlFieldMap.put("CANCELLED", null);
     Record headerRec = headerRS.append();
     headerRec.copyFrom(headerRecSet.getRecord(0), dtlFieldMap);
     headerRec.getField("UNIT_ID").setNumber(unitId);
     headerRec.getField("VDE_WAREH_ID").setNumber(warehId);
     if (rcvWarehId != null) {
      headerRec.getField("VDR_WAREH_ID").setNumber(rcvWarehId);
     }
     headerRec.getField("PR_BRDG_MODE").setString("D");
     headerRec.getField("AC_REQD").setString("F");
     headerRec.getField("AC_BND").setString("F");
     headerRec.getField("SR_FWDD").setString("F");
     headerRec.getField("SRC_AUTO_GEN").setString("T");
     headerRec.getField("SRC_AUTO_CHK").setString("T");
     headerRec.getField("IS_PR_ITMD").setString("F");
     headerRec.getField("IS_SR_ITMD").setString("F");
     headerRec.getField("PSC_REQD").setString("F");
     headerRec.getField("RTNA_INVD").setString("F");
     headerRec.getField("ACC_ENABLED").setString("F");
     headerRec.getField("MULTI_IMPL").setString("F");
     headerRec.post();
     // 价税计算
     PurchasePriceHome purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
     Object priceArray = null;
     PriceValue priceValue = new PriceValue();
     // VENDER_ID of the new header is passed to the price lookup as currId, and the IS_CMS flag
     // selects the price kind CM or SP.
     BigDecimal currId = headerRS.getRecord(0).getField("VENDER_ID").getNumber();
     String kind = BoolStr.getBoolean(headerRS.getRecord(0).getField("IS_CMS").getString()) ? "CM" : "SP";
     // The product-class lookup is prepared once and only rebound inside the loop, so statement
     // must not be re-prepared for anything else before this loop ends.
     statement.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
     for (int ii = 0; ii < detailRecordSetA.recordCount(); ii++) {
      BigDecimal qty = detailRecordSetA.getRecord(ii).getField("QTY").getNumber();
      if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
      int detailLocateAtHeader = detailRecSet.locate(0, new String[]{"PROD_ID"},
        new Object[]{detailRecordSetA.getRecord(ii).getField("PROD_ID").getNumber()}, 0);
      if (detailLocateAtHeader >= 0) {
       Record detailRec = detailRS.append();
       detailRec.copyFrom(detailRecSet.getRecord(detailLocateAtHeader), dtlFieldMap);
       detailRec.getField("QTY").setNumber(qty);
       // VAL, TAX and MKV are computed from the prices copied from the source line, as in the SLC
       // branch. UNIT_PRICE, DISC_RATE, FNL_PRICE and TAX_RATE are set afterwards from the
       // purchase price lookup.
       detailRec.getField("VAL").setNumber(new BigDecimal(detailRec.getField("FNL_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
       detailRec.getField("TAX").setNumber(new BigDecimal(detailRec.getField("VAL").getDouble() / (1.00 + detailRec.getField("TAX_RATE").getDouble()) * detailRec.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
       detailRec.getField("MKV").setNumber(new BigDecimal(detailRec.getField("MK_UNIT_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
       detailRec.post();
       VariantHolder priceArrayHolder = new VariantHolder();
       priceArrayHolder.value = new PriceValue();
       statement.setBigDecimal("PROD_ID", detailRec.getField("PROD_ID").getNumber());
       rs = statement.executeQuery();
       rs.next();
       BigDecimal prodClsId = rs.getBigDecimal("PROD_CLS_ID");
       rs.close();
       // After the first fetch, a price is fetched again only when the product class differs from
       // the last one fetched. For classes A, A, B, A, the second A reuses the first result, while
       // B and the final A are fetched. The lookup takes the plan's unit, currId, kind and class
       // and returns a PriceValue in the holder.
       if (priceValue == null
         || !prodClsId.equals(priceValue.prodClsId)) {
        if (!purchasePriceHome.get(unitId, currId, kind, null, prodClsId,
          priceArrayHolder, errorMessage)) {
         throw new Exception(errorMessage.value);
        }
        priceValue = (PriceValue) priceArrayHolder.value;
       }
       detailRec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
       detailRec.getField("DISC_RATE").setNumber(priceValue.discountRate);
       detailRec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
       detailRec.getField("TAX_RATE").setNumber(priceValue.taxRate);
      }
     }
     for (int ii = 0; ii < bxiDetailRecordSetA.recordCount(); ii++) {
      BigDecimal prodClsId = bxiDetailRecordSetA.getRecord(ii).getField("PROD_CLS_ID").getNumber();
      BigDecimal colorId = bxiDetailRecordSetA.getRecord(ii).getField("COLOR_ID").getNumber();
      String edition = bxiDetailRecordSetA.getRecord(ii).getField("EDITION").getString();
      String egnStr = bxiDetailRecordSetA.getRecord(ii).getField("EGN_STR").getString();
      BigDecimal qty = bxiDetailRecordSetA.getRecord(ii).getField("QTY").getNumber(); //BOX
      if (qty.compareTo(BigDecimal.ZERO) == 0) continue;
      int detailLocateAtHeader = bxiDetailRecSet.locate(0,
        new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
        new Object[]{prodClsId, colorId, edition, egnStr}, 0);
      if (detailLocateAtHeader >= 0) {
       Record detailRec = bxiDetailRS.append();
       detailRec.copyFrom(bxiDetailRecSet.getRecord(detailLocateAtHeader), dtlFieldMap);
       detailRec.getField("BOX").setNumber(qty);
       detailRec.getField("LINE_NUM").setNumber(new BigDecimal(ii + 1));
       detailRec.post();
      }
     }
     DeltaRecordSet[] saveData = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
     RecordSetHelper.saveToDeltaRecordSet(headerRS, saveData[0]);
     RecordSetHelper.saveToDeltaRecordSet(detailRS, saveData[1]);
     RecordSetHelper.saveToDeltaRecordSet(bxiDetailRS, saveData[2]);
     VariantHolder newKey = new VariantHolder();
     VariantHolder nullBean = new VariantHolder();
     if (!purchaseReturnContractHome.add(null, saveData, newKey, nullBean, errorMessage)
       || !purchaseReturnContractHome.confirm(newKey.value, null, errorMessage)
       || !purchaseReturnContractHome.check(newKey.value, null, errorMessage)) {
      throw new Exception(errorMessage.value);
     }
     // From here on the new PRC is the source document. As in the other branches, a false get on
     // GoodsDeliveryTaskHome skips task generation for it.
     srcDocType = "PRC";
     srcDocUnitId = (BigDecimal) ((Object[]) newKey.value)[0];
     srcDocNum = (String) ((Object[]) newKey.value)[1];
     docResult.value = new RecordSet();
     boolean exists = gDTaskHome.get(new Object[]{unitId, srcDocType, srcDocUnitId, srcDocNum}, docResult, errorMessage);
     if (!exists) continue;
    }
    // genParam hands the allocation rows straight to GoodsDeliveryTaskHome.generate: DTL always,
    // BXI only for BXI plans, with the plan's warehouse, AUTO_EXEC F and GEN_DTL T. For converted
    // sources the task is generated against the new SLO, IBO or PRC, not the original document.
    if (progress != null && progress.length() > 0) {//产生发货备货任务
     HashMap genParam = new HashMap();
     genParam.put("WAREH_ID", warehId);
     genParam.put("AUTO_EXEC", "F");
     genParam.put("GEN_DTL", "T");
     genParam.put("DTL", detailRecordSetA);
     if (bxiEnabled) {
      genParam.put("BXI", bxiDetailRecordSetA);
     }
     VariantHolder newKey = new VariantHolder();
     boolean result = gDTaskHome.generate(srcDocType, srcDocUnitId, srcDocNum, genParam, newKey, errorMessage);
     if (!result) throw new Exception(errorMessage.value);
     // generate may return either a full key array or only a number; a bare number is paired with
     // the plan's unit to form the key.
     Object[] gDTaskKey;
     if (newKey.value.getClass().isArray())
      gDTaskKey = (Object[]) newKey.value;
     else
      gDTaskKey = new Object[]{unitId, (String) newKey.value};
     // PROGRESS CN confirms the generated task through GoodsDeliveryNoteHome; DD confirms and then
     // delivers it. Any other non-empty value leaves the task as generated.
     if (progress.equals("CN")
       || progress.equals("DD")) {
      if (!gDNoteHome.confirm(gDTaskKey, null, errorMessage)) throw new Exception(errorMessage.value);
     }
     if (progress.equals("DD")) {
      if (!gDNoteHome.deliver(gDTaskKey, null, errorMessage)) throw new Exception(errorMessage.value);
     }
     // Only the number part of each task key is collected for the caller.
     generates.add((String) gDTaskKey[1]);
    }
   }
   generatedDocNums.value = generates;
   // The plan is deleted through the DeliverPlanHome waiter, so remove's owner check and
   // validation run again. A key from another unit makes generate fail at this last step.
   DeliverPlanHome deliverPlanHome = WaiterFactory.getWaiter(DeliverPlanHome.class);
   boolean exists = deliverPlanHome.remove(key, errorMessage);
   if (!exists)
    throw new Exception(errorMessage.value);
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   return false;
  }
 }

 /**
  * Lists open quantities in source documents that match the plan's lines, for allocation. The plan
  * header decides BXI mode and the warehouse to validate. One SELECT per enabled source type is
  * joined by UNION ALL into subquery B, which is inner-joined to the plan's lines. The result is
  * limited to sources that deliver from the plan's warehouse and go to its receiving unit, when
  * these are set. result.value must hold the RecordSet to fill.
  */
 @Override
 public boolean listRequirement(Object key, Object filter, Object param, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
  try {
   BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
   String dlpNum = (String) ((Object[]) key)[1];
   RecordSet rs = (RecordSet) result.value;
   boolean slc_enabled = false;
   boolean slo_enabled = false;
   boolean prc_enabled = false;
   boolean ibc_enabled = false;
   boolean ibo_enabled = false;
   boolean irc_enabled = false;
   boolean puc_enabled = false;
   // A non-null filter must hold a Boolean under each of the seven keys, since a missing key
   // unboxes null and fails the call. A null filter disables every source type, which leads to the
   // empty query built below.
   if (filter != null) {
    HashMap filterMap = (HashMap) filter;
    slc_enabled = ((Boolean) filterMap.get("SLC")).booleanValue();
    slo_enabled = ((Boolean) filterMap.get("SLO")).booleanValue();
    prc_enabled = ((Boolean) filterMap.get("PRC")).booleanValue();
    ibc_enabled = ((Boolean) filterMap.get("IBC")).booleanValue();
    ibo_enabled = ((Boolean) filterMap.get("IBO")).booleanValue();
    irc_enabled = ((Boolean) filterMap.get("IRC")).booleanValue();
    puc_enabled = ((Boolean) filterMap.get("PUC")).booleanValue();
   }
   NamedStatement statement = new NamedStatement(TxUnit.getConnection());
   boolean bxiEnabled = false;
   BigDecimal warehId = null;
   statement.prepare("SELECT WAREH_ID, BXI_ENABLED FROM DLP WHERE UNIT_ID = :UNIT_ID AND DLP_NUM = :DLP_NUM");
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   ResultSet rsA = statement.executeQuery();
   // If the plan is not found, BXI stays off and warehId stays null, and that null is what the
   // validation receives.
   if (rsA.next()) {
    bxiEnabled = BoolStr.getBoolean(rsA.getString("BXI_ENABLED"));
    warehId = rsA.getBigDecimal("WAREH_ID");
   }
   rsA.close();
   boolean allowed = WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERING_ALLOCATE", warehId, errorMessage);
   if (!allowed)
    throw new Exception(errorMessage.value);
   String state = "";
   String sqlA = "";
   // fieldMap gives composeSql names for columns of the plan lines (A), the source subquery (B),
   // products (C) and classes (D). The entries added next depend on BXI mode because the line keys
   // differ.
   HashMap fieldMap = new HashMap();
   fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
   fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
   fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
   fieldMap.put("DOC_DATE", "B.DOC_DATE");
   fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
   fieldMap.put("PROD_NAME", "D.PROD_NAME");
   fieldMap.put("QTY_DIGIT", "D.QTY_DIGIT");
   fieldMap.put("SPEC_GRP_ID", "D.SPEC_GRP_ID");
   if (!bxiEnabled) {
    fieldMap.put("PROD_ID", "A.PROD_ID");
    fieldMap.put("PROD_CODE", "C.PROD_CODE");
    fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
    fieldMap.put("COLOR_ID", "C.COLOR_ID");
    fieldMap.put("EDITION", "C.EDITION");
    fieldMap.put("SPEC_ID", "C.SPEC_ID");
    fieldMap.put("QTY", "B.QTY");
    if (slc_enabled) {//销售订货合同
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // Every union member must produce the same columns in the same order: source unit, number and
     // type, delivering warehouse, receiving unit with number and name, document date, receiving
     // warehouse with number and name, required date, product and open QTY. For SLC the open
     // quantity is contract quantity minus delivered plus RS_QTY, nulls counting as 0; for
     // example, 100 − 60 + 5 = 45. A line REQD_DATE takes precedence over the header's.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SLC_NUM AS SRC_DOC_NUM, 'SLC' AS SRC_DOC_TYPE, "
       + "B.VDR_WAREH_ID AS DELIV_WAREH_ID, B.VENDEE_ID AS RCV_UNIT_ID, "
       + "F.UNIT_NUM AS RCV_UNIT_NUM, E.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.VDE_WAREH_ID AS RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, $IIF$(C.REQD_DATE IS NULL, B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
       + "C.PROD_ID, "
       + "(C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) + $IIF$(C.RS_QTY IS NULL, 0, C.RS_QTY)) AS QTY "
       + "FROM ((((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
       + "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT E ON (B.VENDEE_ID = E.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VENDER_ID = F.OWNER_ID AND B.VENDEE_ID = F.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND B.BXI_ENABLED = 'F' "
       + "AND (C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) + $IIF$(C.RS_QTY IS NULL, 0, C.RS_QTY)) > 0 ";
    }
    if (slo_enabled) {//销售订单
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // SLO rows take the receiving unit from the linked PSC's VENDEE_ID and use DOC_DATE as
     // required date. The open quantity is ordered minus delivered: 40 − 15 = 25.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SLO_NUM AS SRC_DOC_NUM, 'SLO' AS SRC_DOC_TYPE, "
       + "B.DELIV_WAREH_ID, F.VENDEE_ID AS RCV_UNIT_ID, "
       + "H.UNIT_NUM AS RCV_UNIT_NUM, G.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, B.DOC_DATE AS REQD_DATE, "
       + "C.PROD_ID, "
       + "(C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) AS QTY "
       + "FROM (((((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) "
       + "INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM)) "
       + "INNER JOIN PSC F ON (B.PSC_NUM = F.PSC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT G ON (F.VENDEE_ID = G.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.VENDER_ID = H.OWNER_ID AND F.VENDEE_ID = H.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND F.BXI_ENABLED = 'F' "
       + "AND (C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) > 0";
    }
    if (prc_enabled) {//采购退货合同
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // PRC rows swap the sales roles: the receiving unit is the contract's VENDER_ID, and goods
     // leave from VDE_WAREH_ID for VDR_WAREH_ID.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PRC_NUM AS SRC_DOC_NUM, 'PRC' AS SRC_DOC_TYPE, "
       + "B.VDE_WAREH_ID AS DELIV_WAREH_ID, B.VENDER_ID AS RCV_UNIT_ID, "
       + "F.UNIT_NUM AS RCV_UNIT_NUM, E.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.VDR_WAREH_ID AS RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, B.DOC_DATE AS REQD_DATE, "
       + "C.PROD_ID, "
       + "(C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) AS QTY "
       + "FROM ((((((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
       + "INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT E ON (B.VENDER_ID = E.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VENDEE_ID = F.OWNER_ID AND B.VENDER_ID = F.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDER_ID = V.OWNER_ID AND B.VDR_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDR_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND B.BXI_ENABLED = 'F' "
       + "AND (C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) > 0";
    }
    if (ibc_enabled) {//内部调拨协议
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // IBC rows add RD_QTY back to the open quantity, as SLC adds RS_QTY. They name the IBC's own
     // unit as receiving unit, with its UNIT_CODE as number.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.IBC_NUM AS SRC_DOC_NUM, 'IBC' AS SRC_DOC_TYPE, "
       + "A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID, "
       + "D.UNIT_CODE AS RCV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, A.DOC_DATE, "
       + "A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, $IIF$(B.REQD_DATE IS NULL, A.REQD_DATE, B.REQD_DATE) AS REQD_DATE, "
       + "B.PROD_ID, "
       + "(B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) + $IIF$(B.RD_QTY IS NULL, 0, B.RD_QTY)) AS QTY "
       + "FROM ((((IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.PROGRESS = 'CK' AND A.BXI_ENABLED = 'F' "
       + "AND (B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) + $IIF$(B.RD_QTY IS NULL, 0, B.RD_QTY)) > 0 ";
    }
    if (ibo_enabled) {//内部调拨订单
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // IBO rows take the receiving warehouse from the linked IBC. SUSPENDED is tested on the IBO,
     // while EFFECTIVE, CANCELLED, PROGRESS and BXI_ENABLED are tested on the IBC.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.IBO_NUM AS SRC_DOC_NUM, 'IBO' AS SRC_DOC_TYPE, "
       + "A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID, "
       + "G.UNIT_CODE AS RCV_UNIT_NUM, G.UNIT_NAME AS RCV_UNIT_NAME, A.DOC_DATE, "
       + "B.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, A.DOC_DATE AS REQD_DATE, "
       + "C.PROD_ID, "
       + "(C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) AS QTY "
       + "FROM (((((IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) "
       + "INNER JOIN IBO_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.IBO_NUM = C.IBO_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND B.BXI_ENABLED = 'F' "
       + "AND (C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) > 0";
    }
    if (irc_enabled) {//内部调拨退货协议
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // IRC rows use IBC's column layout, but their open quantity is simply ordered minus
     // delivered, with no added-back term.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.IRC_NUM AS SRC_DOC_NUM, 'IRC' AS SRC_DOC_TYPE, "
       + "A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID, "
       + "D.UNIT_CODE AS RCV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, A.DOC_DATE, "
       + "A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, A.DOC_DATE AS REQD_DATE, "
       + "B.PROD_ID, "
       + "(B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)) AS QTY "
       + "FROM ((((IRC A INNER JOIN IRC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IRC_NUM = B.IRC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.PROGRESS = 'CK' AND A.BXI_ENABLED = 'F' "
       + "AND (B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)) > 0 ";
    }
    if (puc_enabled) {//采购让价协议
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // PUC rows count received minus RP_QTY: 30 received and 10 in RP_QTY leave 20. Contracts in
     // progress CK or RD both qualify.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUC_NUM AS SRC_DOC_NUM, 'PUC' AS SRC_DOC_TYPE, "
       + "B.VDE_WAREH_ID AS DELIV_WAREH_ID, B.VENDER_ID AS RCV_UNIT_ID, "
       + "F.UNIT_NUM AS RCV_UNIT_NUM, E.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.VDR_WAREH_ID AS RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, $IIF$(C.REQD_DATE IS NULL, B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
       + "C.PROD_ID, "
       + "($IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) - $IIF$(C.RP_QTY IS NULL, 0, C.RP_QTY)) AS QTY "
       + "FROM ((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
       + "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT E ON (B.VENDER_ID = E.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VENDEE_ID = F.OWNER_ID AND B.VENDER_ID = F.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDER_ID = V.OWNER_ID AND B.VDR_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDR_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS IN ('CK', 'RD') AND B.BXI_ENABLED = 'F' "
       + "AND $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) - $IIF$(C.RP_QTY IS NULL, 0, C.RP_QTY) > 0 ";
    }
    // With no type enabled, a query over DLP_DTL_ALLOC and SYS_UNIT with WHERE 1 = 2 supplies the
    // union's columns with no rows, so the outer SELECT still has a valid B.
    if (sqlA.length() == 0) {
     sqlA = "SELECT "
       + "A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.SRC_DOC_TYPE, "
       + "B.UNIT_ID AS DELIV_WAREH_ID, B.UNIT_ID AS RCV_UNIT_ID, "
       + "B.UNIT_CODE AS RCV_UNIT_NUM, B.UNIT_NAME AS RCV_UNIT_NAME, $DATE$() AS DOC_DATE, "
       + "B.UNIT_ID AS RCV_WAREH_ID, B.UNIT_CODE AS RCV_WAREH_NUM, B.UNIT_NAME AS RCV_WAREH_NAME, $DATE$() AS REQD_DATE, "
       + "A.PROD_ID, "
       + "A.QTY "
       + "FROM DLP_DTL_ALLOC A, SYS_UNIT B WHERE 1 = 2";
    }
    // Source rows join plan lines on product and on the source unit equalling the line's unit, so
    // only documents of the plan's own unit are offered. M, the plan header, is what the WHERE
    // clause passed to composeSql filters on.
    state = "SELECT "
      + "B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.SRC_DOC_TYPE, B.RCV_UNIT_ID, "
      + "B.RCV_UNIT_NUM, B.RCV_UNIT_NAME, B.DOC_DATE, B.REQD_DATE, "
      + "A.PROD_ID, B.RCV_WAREH_ID, B.RCV_WAREH_NUM, B.RCV_WAREH_NAME, "
      + "C.PROD_CODE, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, "
      + "C.SPEC_ID, B.QTY "
      + "FROM $@ACCESS@(((($DLP M INNER JOIN DLP_DTL A ON (M.UNIT_ID = A.UNIT_ID AND M.DLP_NUM = A.DLP_NUM)$@ACCESS@)"
      + "$ INNER JOIN (" + sqlA + ") B ON (A.UNIT_ID = B.SRC_DOC_UNIT_ID AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ "
      + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)$@ACCESS@)$ "
      + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ ";
   } else {
    // In BXI mode the line key is class, colour, edition and EGN_STR and quantities are boxes.
    // Each union member below therefore selects those keys, SAT_ID and a BOX column instead of
    // PROD_ID and QTY.
    fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
    fieldMap.put("COLOR_ID", "A.COLOR_ID");
    fieldMap.put("EDITION", "A.EDITION");
    fieldMap.put("EGN_STR", "A.EGN_STR");
    fieldMap.put("BOX", "B.BOX");
    if (slc_enabled) {//销售订货合同
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // The SLC rules apply to PSC_BXI boxes: ordered boxes minus delivered plus RS_BOX, such as 20
     // − 8 + 1 = 13, for BXI-enabled contracts only.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SLC_NUM AS SRC_DOC_NUM, 'SLC' AS SRC_DOC_TYPE, "
       + "B.VDR_WAREH_ID AS DELIV_WAREH_ID, B.VENDEE_ID AS RCV_UNIT_ID, "
       + "F.UNIT_NUM AS RCV_UNIT_NUM, E.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.VDE_WAREH_ID AS RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, $IIF$(C.REQD_DATE IS NULL, B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "(C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) + $IIF$(C.RS_BOX IS NULL, 0, C.RS_BOX)) AS BOX "
       + "FROM ((((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
       + "INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT E ON (B.VENDEE_ID = E.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VENDER_ID = F.OWNER_ID AND B.VENDEE_ID = F.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND B.BXI_ENABLED = 'T' "
       + "AND (C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) + $IIF$(C.RS_BOX IS NULL, 0, C.RS_BOX)) > 0";
    }
    if (slo_enabled) {//销售订单
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SLO_NUM AS SRC_DOC_NUM, 'SLO' AS SRC_DOC_TYPE, "
       + "B.DELIV_WAREH_ID, F.VENDEE_ID AS RCV_UNIT_ID, "
       + "H.UNIT_NUM AS RCV_UNIT_NUM, G.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, B.DOC_DATE AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "(C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) AS BOX "
       + "FROM (((((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) "
       + "INNER JOIN PSO_BXI C ON (B.PSO_NUM = C.PSO_NUM)) "
       + "INNER JOIN PSC F ON (B.PSC_NUM = F.PSC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT G ON (F.VENDEE_ID = G.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.VENDER_ID = H.OWNER_ID AND F.VENDEE_ID = H.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND F.BXI_ENABLED = 'T' "
       + "AND (C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) > 0";
    }
    if (prc_enabled) {//采购退货合同
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PRC_NUM AS SRC_DOC_NUM, 'PRC' AS SRC_DOC_TYPE, "
       + "B.VDE_WAREH_ID AS DELIV_WAREH_ID, B.VENDER_ID AS RCV_UNIT_ID, "
       + "F.UNIT_NUM AS RCV_UNIT_NUM, E.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.VDR_WAREH_ID AS RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, B.DOC_DATE AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "(C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) AS BOX "
       + "FROM ((((((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
       + "INNER JOIN RTC_BXI C ON (B.RTC_NUM = C.RTC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT E ON (B.VENDER_ID = E.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VENDEE_ID = F.OWNER_ID AND B.VENDER_ID = F.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDER_ID = V.OWNER_ID AND B.VDR_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDR_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS = 'CK' AND B.BXI_ENABLED = 'T' "
       + "AND (C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) > 0";
    }
    if (ibc_enabled) {//内部调拨协议
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // BXI IBC rows read boxes straight from IBC_BXI, with no IBC_DTL join, and add RD_BOX back.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.IBC_NUM AS SRC_DOC_NUM, 'IBC' AS SRC_DOC_TYPE, "
       + "A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID, "
       + "D.UNIT_CODE AS RCV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, A.DOC_DATE, "
       + "A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, $IIF$(C.REQD_DATE IS NULL, A.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "(C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) + $IIF$(C.RD_BOX IS NULL, 0, C.RD_BOX)) AS BOX "
       + "FROM ((((IBC A INNER JOIN IBC_BXI C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.PROGRESS = 'CK' AND A.BXI_ENABLED = 'T' "
       + "AND (C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) + $IIF$(C.RD_BOX IS NULL, 0, C.RD_BOX)) > 0";
    }
    if (ibo_enabled) {//内部调拨订单
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // In BXI IBO rows, SUSPENDED, EFFECTIVE, CANCELLED and PROGRESS are tested on the IBO itself;
     // only BXI_ENABLED comes from the linked IBC.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.IBO_NUM AS SRC_DOC_NUM, 'IBO' AS SRC_DOC_TYPE, "
       + "A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID, "
       + "D.UNIT_CODE AS RCV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, A.DOC_DATE, "
       + "B.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, A.DOC_DATE AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "(C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) AS BOX "
       + "FROM (((((IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) "
       + "INNER JOIN IBO_BXI C ON (A.UNIT_ID = C.UNIT_ID AND A.IBO_NUM = C.IBO_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.PROGRESS = 'CK' AND B.BXI_ENABLED = 'T' "
       + "AND (C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) > 0";
    }
    if (irc_enabled) {//内部调拨退货协议
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.IRC_NUM AS SRC_DOC_NUM, 'IRC' AS SRC_DOC_TYPE, "
       + "A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID, "
       + "D.UNIT_CODE AS RCV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, A.DOC_DATE, "
       + "A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, A.DOC_DATE AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "(C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) AS BOX "
       + "FROM ((((IRC A INNER JOIN IRC_BXI C ON (A.UNIT_ID = C.UNIT_ID AND A.IRC_NUM = C.IRC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.RCV_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND A.PROGRESS = 'CK' AND A.BXI_ENABLED = 'T' "
       + "AND (C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX)) > 0";
    }
    if (puc_enabled) {//采购让价协议
     if (sqlA.length() > 0) sqlA += " UNION ALL ";
     // BXI PUC rows count received boxes minus RP_BOX, for contracts in progress CK or RD.
     sqlA += "SELECT "
       + "A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUC_NUM AS SRC_DOC_NUM, 'PUC' AS SRC_DOC_TYPE, "
       + "B.VDE_WAREH_ID AS DELIV_WAREH_ID, B.VENDER_ID AS RCV_UNIT_ID, "
       + "F.UNIT_NUM AS RCV_UNIT_NUM, E.UNIT_NAME AS RCV_UNIT_NAME, B.DOC_DATE, "
       + "B.VDR_WAREH_ID AS RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, $IIF$(C.REQD_DATE IS NULL, B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
       + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, "
       + "($IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) - $IIF$(C.RP_BOX IS NULL, 0, C.RP_BOX)) AS BOX "
       + "FROM ((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
       + "INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) "
       + "LEFT OUTER JOIN SYS_UNIT E ON (B.VENDER_ID = E.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VENDEE_ID = F.OWNER_ID AND B.VENDER_ID = F.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDER_ID = V.OWNER_ID AND B.VDR_WAREH_ID = V.UNIT_ID)) "
       + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDR_WAREH_ID = W.UNIT_ID)) "
       + "WHERE A.SUSPENDED = 'F' "
       + "AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS IN ('CK','RD') AND B.BXI_ENABLED = 'T' "
       + "AND $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) - $IIF$(C.RP_BOX IS NULL, 0, C.RP_BOX) > 0 ";
    }
    // This empty query also joins SAT to supply a SAT_ID column; WHERE 1 = 2 keeps it without
    // rows.
    if (sqlA.length() == 0) {
     sqlA = "SELECT "
       + "A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.SRC_DOC_TYPE, "
       + "C.UNIT_ID AS DELIV_WAREH_ID, C.UNIT_ID AS RCV_UNIT_ID, "
       + "C.UNIT_CODE AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME, $DATE$() AS DOC_DATE, "
       + "C.UNIT_ID AS RCV_WAREH_ID, C.UNIT_CODE AS RCV_WAREH_NUM, C.UNIT_NAME AS RCV_WAREH_NAME, $DATE$() AS REQD_DATE, "
       + "A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SAT_ID, A.EGN_STR, "
       + "A.BOX "
       + "FROM DLP_BXI_ALLOC A, SAT B, SYS_UNIT C WHERE 1 = 2";
    }
    // BXI lines match source rows on unit, class, colour, edition and EGN_STR. SAT_ID is taken
    // from the plan line, not from the source.
    state = "SELECT "
      + "B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.SRC_DOC_TYPE, B.RCV_UNIT_ID, "
      + "B.RCV_UNIT_NUM, B.RCV_UNIT_NAME, B.DOC_DATE, B.REQD_DATE, "
      + "A.PROD_CLS_ID, B.RCV_WAREH_ID, B.RCV_WAREH_NUM, B.RCV_WAREH_NAME, "
      + "D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, A.COLOR_ID, A.EDITION, D.SPEC_GRP_ID, "
      + "A.SAT_ID, A.EGN_STR, B.BOX "
      + "FROM $@ACCESS@((($DLP M INNER JOIN DLP_BXI A ON (M.UNIT_ID = A.UNIT_ID AND M.DLP_NUM = A.DLP_NUM)$@ACCESS@)"
      + "$ INNER JOIN (" + sqlA + ") B "
      + "ON (A.UNIT_ID = B.SRC_DOC_UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND "
      + "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ "
      + "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$";
   }
   // The fixed condition binds the plan key. A source row passes when its delivering warehouse is
   // null or equals the plan's WAREH_ID. It must also match the plan's RCV_UNIT_ID, unless that is
   // null. Rows are ordered by product key, then required date, document date, type and number, so
   // each product's earliest required dates come first.
   ProvideHelper.composeSql(statement, state,
     "M.UNIT_ID = :UNIT_ID AND M.DLP_NUM = :DLP_NUM "
     + "AND (B.DELIV_WAREH_ID IS NULL OR M.WAREH_ID = B.DELIV_WAREH_ID) "
     + "AND (M.RCV_UNIT_ID IS NULL OR M.RCV_UNIT_ID = B.RCV_UNIT_ID)",
     "",
     "",
     (bxiEnabled ? "D.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR" : "C.PROD_CODE")
     + ", B.REQD_DATE, B.DOC_DATE, B.SRC_DOC_TYPE, B.SRC_DOC_NUM", param, fieldMap);
   statement.setBigDecimal("UNIT_ID", unitId);
   statement.setString("DLP_NUM", dlpNum);
   RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
   statement.close();
   return true;
  } catch (Exception x) {
   ExceptionFormat.format(x, errorMessage);
   // A failure here marks the TxUnit transaction for rollback as well, just as the write methods
   // do.
   TxUnit.setRollback();
   return false;
  }
 }
}
