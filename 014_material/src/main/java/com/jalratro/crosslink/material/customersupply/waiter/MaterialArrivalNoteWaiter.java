package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
  /**
   * Messages come from the requisition waiter's package bundle, not from this package.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(MaterialRequisitionWaiter.class.getPackage().getName() + ".Res");

  /**
   * The header joins MAV with its MTU document. Warehouse, delivering-unit and person lookups are
   * outer joins so a note with missing references still returns a row.
   */
  private static final String headerQuery
      = "SELECT A.UNIT_ID, "
      + "C.UNIT_CODE, "
      + "C.UNIT_NAME, "
      + "A.MAV_NUM, "
      + "A.MTU_NUM, "
      + "B.DOC_DATE, "
      + "A.MAV_TYPE, "
      + "B.MTU_TYPE, "
      + "A.REL_DOC_TYPE, "
      + "A.REL_DOC_UNIT_ID, "
      + "A.REL_DOC_NUM, "
      + "B.RCV_WAREH_ID, "
      + "D.UNIT_NUM AS RCV_WAREH_NUM, "
      + "E.UNIT_NAME AS RCV_WAREH_NAME, "
      + "B.MAV_AUTO_GEN, "
      + "B.MAV_AUTO_CHK, "
      + "B.EP_CLS_ID,F.PROD_CLS_CODE AS EP_CLS_CODE, "
      + "F.PROD_NAME AS EP_NAME, "
      + "B.DELIV_UNIT_ID, "
      + "G.UNIT_NUM AS DELIV_UNIT_NUM, "
      + "H.UNIT_NAME AS DELIV_UNIT_NAME, "
      + "B.DELIV_WAREH_ID, "
      + "I.UNIT_NUM AS DELIV_WAREH_NUM, "
      + "J.UNIT_NAME AS DELIV_WAREH_NAME, "
      + "B.DELIV_UNIT_INVD, "
      + "B.MRQ_AUTO_GEN, "
      + "B.MRQ_GEN, "
      + "B.MRQ_AUTO_CHK, "
      + "B.TTL_QTY, "
      + "B.TTL_VAL, "
      + "B.TTL_DELIV_QTY, "
      + "B.TTL_DELIV_VAL, "
      + "B.TTL_RCV_QTY, "
      + "B.TTL_RCV_VAL, "
      + "B.OPR_ID, "
      + "L.PRSNL_CODE AS OPR_CODE, "
      + "L.FULL_NAME AS OPR_NAME, "
      + "B.OP_TIME, "
      + "A.CHKR_ID, "
      + "M.PRSNL_NUM AS CHKR_NUM, "
      + "N.FULL_NAME AS CHKR_NAME, "
      + "A.CHK_TIME, "
      + "B.EFFECTIVE, "
      + "B.PROGRESS, "
      + "A.SUSPENDED, "
      + "B.CANCELLED, "
      + "B.REMARKS "
      + "FROM (((((((((((((("
      + "MAV A "
      + "INNER JOIN "
      + "MTU B "
      + "ON (A.MTU_NUM = B.MTU_NUM)) "
      + "INNER JOIN "
      + "SYS_UNIT C "
      + "ON (A.UNIT_ID = C.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "WAREH E1 "
      + "ON (B.RCV_WAREH_ID = E1.WAREH_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT_OWNER D "
      + "ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT E "
      + "ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "PROD_CLS F "
      + "ON (B.EP_CLS_ID = F.PROD_CLS_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT_OWNER G "
      + "ON (B.RCV_UNIT_ID = G.OWNER_ID AND B.DELIV_UNIT_ID = G.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT H "
      + "ON (B.DELIV_UNIT_ID = H.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "WAREH J1 "
      + "ON (B.DELIV_WAREH_ID = J1.WAREH_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT_OWNER I "
      + "ON (J1.OWNER_ID = I.OWNER_ID AND J1.WAREH_ID = I.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_UNIT J "
      + "ON (B.DELIV_WAREH_ID = J.UNIT_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_PRSNL L "
      + "ON (B.OPR_ID = L.PRSNL_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_PRSNL_OWNER M "
      + "ON (A.UNIT_ID = M.OWNER_ID AND A.CHKR_ID = M.PRSNL_ID)) "
      + "LEFT OUTER JOIN "
      + "SYS_PRSNL N "
      + "ON (A.CHKR_ID = N.PRSNL_ID)) ";

  /**
   * Detail lines are stored against the MTU document, and are reached through the note's MTU_NUM.
   */
  private static final String detailQuery
      = "SELECT B.PROD_ID, "
      + "C.PROD_CODE, "
      + "D.PROD_CLS_ID, "
      + "D.PROD_CLS_CODE, "
      + "D.PROD_NAME, "
      + "D.QTY_DIGIT, "
      + "C.COLOR_ID, "
      + "C.EDITION, "
      + "D.SPEC_GRP_ID, "
      + "C.SPEC_ID, "
      + "B.LINE_NUM, "
      + "B.ROW_NUM, "
      + "B.UNIT_PRICE, "
      + "B.QTY, "
      + "B.VAL, "
      + "B.DELIV_QTY, "
      + "B.DELIV_VAL, "
      + "B.RCV_QTY, "
      + "B.RCV_VAL, "
      + "B.REMARKS "
      + "FROM ((("
      + "MAV A "
      + "INNER JOIN "
      + "MTU_DTL B "
      + "ON (A.MTU_NUM = B.MTU_NUM)) "
      + "INNER JOIN "
      + "PRODUCT C "
      + "ON (B.PROD_ID = C.PROD_ID)) "
      + "INNER JOIN "
      + "PROD_CLS D "
      + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";


  /**
   * Abolishes a customer-supplied material arrival note given a key of {unit ID, note number}.
   * Returns false with the message in errorHelper on any failure, after marking the transaction
   * for rollback.
   */
  private boolean abolish2(Object key,
                           VariantHolder<String> errorHelper) {
    try {
      BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
      String mavNum = (String) ((Object[]) key)[1];
      NamedStatement namedStatement
          = new NamedStatement(TxUnit.getConnection());
      // Touches the note only when it is not suspended; no row updated means it cannot be abolished
      namedStatement.prepare("UPDATE MAV "
                             + "SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM "
                             + "AND SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitID);
      namedStatement.setString("MAV_NUM", mavNum);
      namedStatement.setString("SUSPENDED", "F");
      // Zero rows means the note is missing or already suspended; the exception is caught below,
      // so the caller gets false and the transaction is rolled back.
      if (namedStatement.executeUpdate() == 0) {
		throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                				  DataModel.getDefault().getCaption("MAV"),
                				  mavNum));
	  }
      namedStatement.prepare("SELECT B.RCV_WAREH_ID FROM (MAV A"
                             + "  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))"
                             + "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitID);
      namedStatement.setString("MAV_NUM", mavNum);
      ResultSet rs = namedStatement.executeQuery();
      rs.next();
      // The note was matched by the update above, so this row is expected to exist and the result
      // of next() is not checked.
      BigDecimal warehID = rs.getBigDecimal("RCV_WAREH_ID");
      // A note with no receiving warehouse falls back to its own unit as the stock location, so
      // the pending entry is cleared against the unit itself.
      if (warehID == null) {
        warehID = unitID;
      }
      rs.close();
      StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
      // Undo order is stock pending entry, then supply balance, then the goods-receiving task; a
      // failure at any step throws and rolls back the whole transaction, including the touch
      // above.
      if (!stockHome.deregisterPending(warehID, "EP", "MAV", unitID, mavNum, errorHelper)) {
        throw new Exception(errorHelper.value);
      }
      SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(
          SupplyHome.class);
      if (!supplyHome.deregister(unitID, "MAV", mavNum,
                                 errorHelper)) {
        throw new Exception(errorHelper.value);
      }
      deregisterTask(key);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHelper);
      TxUnit.setRollback();
    }
    return false;
  }

  /**
   * Registers a goods-receiving task for the note in the current transaction. Failures are thrown
   * so the caller decides on rollback.
   */
  private void registerTask(Object key, Boolean autoExecute) throws Exception {
    BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
    String mavNum = (String) ( (Object[]) key)[1];

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    namedStatement.prepare("SELECT B.DOC_DATE, B.DELIV_UNIT_INVD, B.RCV_WAREH_ID, "
                           + "C.OWNER_ID AS RCV_UNIT_ID, "
                           + "B.DELIV_UNIT_ID, "
                           + "B.DELIV_WAREH_ID, "
                           + "B.TTL_QTY, "
                           + "B.TTL_VAL, "
                           + "$IIF$(B.TTL_DELIV_QTY IS NULL, 0, B.TTL_DELIV_QTY) AS TTL_DELIV_QTY, "
                           + "$IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS TTL_DELIV_VAL, "
                           + "$IIF$(B.TTL_RCV_QTY IS NULL, 0, B.TTL_RCV_QTY) AS TTL_RCV_QTY, "
                           + "$IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS TTL_RCV_VAL, "
                           + "B.REMARKS "
                           + "FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) "
                           + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) "
                           + "WHERE A.UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");

    namedStatement.setBigDecimal("UNIT_ID", unitID);
    namedStatement.setString("MAV_NUM", mavNum);

    ResultSet resultSet = namedStatement.executeQuery();
    // If no note matches the key, no task is registered and no error is raised.
    if (resultSet.next()) {
      HashMap<String, Object> taskData = new HashMap<String, Object> ();
      taskData.put("WAREH_ID", resultSet.getBigDecimal("RCV_WAREH_ID"));
      taskData.put("TASK_DOC_DATE", resultSet.getDate("DOC_DATE"));
      taskData.put("RCV_MODE", "MTAV");
      taskData.put("DELIV_UNIT_ID", resultSet.getBigDecimal("DELIV_UNIT_ID"));
      taskData.put("DELIV_WAREH_ID", resultSet.getBigDecimal("DELIV_WAREH_ID"));
      taskData.put("MULTI_IMPL", "F");

      BigDecimal qty;
      BigDecimal val;

      // When the delivering unit has invoiced, the open amount is based on the delivered totals;
      // otherwise it is based on the note's own totals.
      if (BoolStr.getBoolean(resultSet.getString("DELIV_UNIT_INVD"))) {
        qty = resultSet.getBigDecimal("TTL_DELIV_QTY");
        val = resultSet.getBigDecimal("TTL_DELIV_VAL");
      }
      else {
        qty = resultSet.getBigDecimal("TTL_QTY");
        val = resultSet.getBigDecimal("TTL_VAL");
      }

      BigDecimal rcvQty = resultSet.getBigDecimal("TTL_RCV_QTY");
      BigDecimal rcvVal = resultSet.getBigDecimal("TTL_RCV_VAL");

      // The task carries only what is still to be received, e.g. a total of 100 with 30 already
      // received gives 70; the query maps null received and delivered totals to 0 so the
      // subtraction has a value.
      taskData.put("TTL_QTY", qty.subtract(rcvQty));
      taskData.put("TTL_VAL", val.subtract(rcvVal));

      // A null flag leaves AUTO_EXEC out of the task data entirely, rather than writing a false
      // value.
      if (autoExecute != null) {
        taskData.put("AUTO_EXEC", BoolStr.getString(autoExecute));
      }

      taskData.put("REMARKS", resultSet.getString("REMARKS"));

      // The task is filed under the owner of the receiving warehouse; with no warehouse or no
      // owner it is filed under the note's own unit, matching the lookup in deregisterTask.
      BigDecimal ownerID = resultSet.getBigDecimal("RCV_UNIT_ID");
      if (ownerID == null) {
        ownerID = unitID;
      }
      resultSet.close();

      GoodsReceivingTaskHome goodsReceivingTaskHome = (GoodsReceivingTaskHome)
          WaiterFactory.getWaiter(
              GoodsReceivingTaskHome.class);
      VariantHolder result = new VariantHolder();
      if (!goodsReceivingTaskHome.register(
          ownerID, "MAV", unitID,
          mavNum, taskData, result)) {
        throw new Exception( (String) result.value);
      }
    }

    namedStatement.close();
  }

  /**
   * Removes the goods-receiving task created by registerTask for the same key.
   */
  private void deregisterTask(Object key) throws Exception{
    BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
    String mavNum = (String) ( (Object[]) key)[1];

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
    namedStatement.prepare("SELECT C.OWNER_ID AS RCV_UNIT_ID "
                           + "FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) "
                           + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) "
                           + "WHERE A.UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
    namedStatement.setBigDecimal("UNIT_ID", unitID);
    namedStatement.setString("MAV_NUM", mavNum);
    ResultSet resultSet = namedStatement.executeQuery();
    // As with registration, a missing note is silently skipped, and the owner lookup must match
    // registerTask so the same task is removed.
    if (resultSet.next()) {
      BigDecimal ownerID = resultSet.getBigDecimal("RCV_UNIT_ID");
      if (ownerID == null) {
        ownerID = unitID;
      }
      resultSet.close();

      GoodsReceivingTaskHome goodsReceivingTaskHome = (GoodsReceivingTaskHome)
          WaiterFactory.getWaiter(
              GoodsReceivingTaskHome.class);

      VariantHolder result = new VariantHolder();
      if (!goodsReceivingTaskHome.deregister(ownerID, "MAV",
                                             unitID, mavNum, result)) {
        throw new Exception( (String) result.value);
      }
    }
    namedStatement.close();
  }

  /**
   * Fills the header and detail record sets with column layouts only. A null holder value gets two
   * fresh sets, while a null entry inside a supplied array is skipped.
   */
  public boolean getStructure(VariantHolder<Object> structureHelper,
                              VariantHolder<String> errorHelper) throws RemoteException {
    try {
      if (structureHelper.value == null) {
        RecordSet[] structureHelperx = {
            new TransientRecordSet(),
            new TransientRecordSet()};
        structureHelper.value=structureHelperx;
      }
      RecordSet header = ( (RecordSet[]) structureHelper.value)[0];
      RecordSet detail = ( (RecordSet[]) structureHelper.value)[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (header != null) {
        // The always-false condition returns no rows, so only the column metadata is loaded.
        namedStatement.prepare(headerQuery + " WHERE 1 = 2");
        ResultSet resultSet = namedStatement.executeQuery();
        RecordSetHelper.loadFromResultSet(resultSet, header);
      }

      if (detail != null) {
        namedStatement.prepare(detailQuery + " WHERE 1 = 2");
        ResultSet resultSet = namedStatement.executeQuery();
        RecordSetHelper.loadFromResultSet(resultSet, detail);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHelper);
    }
    return false;
  }
}
