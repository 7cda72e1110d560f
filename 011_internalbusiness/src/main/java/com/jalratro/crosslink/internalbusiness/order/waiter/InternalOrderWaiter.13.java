package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class InternalOrderWaiter implements InternalOrderHome {
  private static final ResourceBundle res =
      ResourceBundle.getBundle(InternalOrderWaiter.class.getPackage().getName()
                               + ".Res");

  // Document Methods:

  public boolean completeReceive(Object keys, VariantHolder<Object> output,
                                 VariantHolder<String> errmsg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])keys)[0];
      String iboNum = (String)((Object[])keys)[1];

      // Update ibo progress into 'complete receiving'
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND IBO_KIND = :IBO_KIND AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("IBO_KIND", "T");
      stmt.setString("NEW_PROGRESS", "RD"); //receiving is done
      stmt.setString("PROGRESS", "DD"); //delivering is done
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");
      stmt.setString("SUSPENDED", "F");

      // The update doubles as the state check: zero rows means the order is not a live, effective,
      // unsuspended transfer order of kind T still in progress DD. Stopping here leaves all later
      // stock and contract steps untouched.
      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat
                                   .format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
            new Object[] {DataModel.getDefault().getCaption("IBO"), iboNum}));

      //Init some variable
      stmt.prepare(
          "SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.SPL_ENABLED FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet rs = stmt.executeQuery();
      // The order row is expected to exist, because the update above just matched it. The inner
      // join also needs a matching IBC row, otherwise reading the first column fails.
      rs.next();
      String iboNum2 = rs.getString("IBC_NUM");
      boolean gbxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal deliverWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      String iboKind = rs.getString("IBO_KIND");

      // A missing warehouse falls back to the unit itself, so the stock calls always get a
      // non-null warehouse id.
      if (receiveWarehId == null) {
        receiveWarehId = unitId;
      }
      if (deliverWarehId == null) {
        deliverWarehId = unitId;
      }
      rs.close();

      //delete TDF_TASK
      deregisterReceivingTask(keys);

      // deregister pending stock task here
      if (iboKind.equals("T")) { //for internal movement order
        // BXI_ENABLED selects whether pending stock is tracked by assorted boxes or by single
        // products. The deregister call must use the same store the task was registered in.
        if (gbxiEnable) { //end register assorted stock task
          AssortedStockHome assortedStock = (AssortedStockHome)WaiterFactory.
              getWaiter(AssortedStockHome.class);

          // Pending tasks are keyed by receiving warehouse, the code "IT" and the document
          // reference (IBO, unit, number). restartReceive registers them under the same key.
          if (!assortedStock.
              deregisterPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
                                errmsg))
            throw new Exception(errmsg.value);
        }
        else { //end register stock task
          StockHome stock = (StockHome)WaiterFactory.getWaiter(StockHome.class);

          if (!stock.
              deregisterPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
                                errmsg))
            throw new Exception(errmsg.value);
        }
      }

      InternalContractHome internalContractHome = (InternalContractHome)
          WaiterFactory.getWaiter(InternalContractHome.class);

      RecordSet sproucts = new RecordSet();
      // Remaining quantity is ordered minus received, with a null RCV_QTY counted as 0. For
      // example, QTY 10 with RCV_QTY null gives 10, and with RCV_QTY 10 the row is left out.
      stmt.prepare(
          "SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY FROM ((IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND A.QTY <> $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sproucts);

      RecordSet sbxis = new RecordSet();
      // Same rule for boxes: for example, BOX 5 with RCV_BOX 2 gives QTY 3. Lines that are fully
      // received give 0 and are filtered out.
      stmt.prepare(
          "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sbxis);

      RecordSet[] sdetailList = {sproucts, sbxis};
      // Allocation is posted only when some product line still has an open quantity. The box list
      // is passed along with it but does not decide on its own whether to post. stopAdmeasure
      // below runs either way.
      if (sproucts.recordCount() > 0) {

        // The third argument is true here and false in restartReceive. It is the only flag that
        // differs between finishing and reopening receipt for the same remaining quantities.
        if (!internalContractHome.
            postAdmeasure(new Object[] {unitId, iboNum2}, sdetailList, true,
                          false, true, errmsg))
          throw new Exception(errmsg.value);
      }

      if (!internalContractHome.
          stopAdmeasure(new Object[] {unitId, iboNum2}, false, errmsg))
        throw new Exception(errmsg.value);

      //if any detail's delivered and received quantities differ, register a TDF event so this document is checked later
      stmt.prepare(
          "SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.TTL_DELIV_QTY, A.TTL_RCV_QTY, C.DR_DIFF_JGD FROM ((IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)) INNER JOIN IBC C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet diffRecord = null;
      diffRecord = stmt.executeQuery();
      // Only the first mismatching row is read. The values taken from it are order-level (IBO and
      // IBC columns), so every joined row carries the same ones and one event per order is enough.
      if (diffRecord.next()) {
        TdfEventHome tdfEvent = (TdfEventHome)WaiterFactory.getWaiter(TdfEventHome.class);
        Object[] eventDocRef =
            new Object[] {unitId, "IBO", iboNum, unitId, "IBO", iboNum};
        HashMap eventParams = new HashMap();
        BigDecimal diffDeliverWarehId = diffRecord.getBigDecimal("DELIV_WAREH_ID");
        BigDecimal diffReceiveWarehId = diffRecord.getBigDecimal("RCV_WAREH_ID");
        BigDecimal diffTtlDeliverQty = diffRecord.getBigDecimal("TTL_DELIV_QTY");
        BigDecimal diffTtlReceiveQty = diffRecord.getBigDecimal("TTL_RCV_QTY");
        String diffDrDiffJgd = diffRecord.getString("DR_DIFF_JGD");
        // The result set is closed before register is called, so nothing is still open on it while
        // another waiter runs.
        diffRecord.close();

        eventParams.put("DR_DIFF_JGD", diffDrDiffJgd);
        eventParams.put("DELIV_WAREH_ID", diffDeliverWarehId);
        eventParams.put("RCV_WAREH_ID", diffReceiveWarehId);
        eventParams.put("TTL_DELIV_QTY", diffTtlDeliverQty);
        eventParams.put("TTL_RCV_QTY", diffTtlReceiveQty);

        if (! (tdfEvent.register(eventDocRef, eventParams, errmsg)))
          throw new Exception(errmsg.value);
      }

      // Null output means the caller only wants the success flag. Otherwise the order is re-read
      // through the InternalOrderHome waiter so the caller sees the state after this transaction's
      // changes.
      return output==null?true:
          ( (InternalOrderHome) WaiterFactory.getWaiter(InternalOrderHome.class)).
          get(keys, output, errmsg);
    }
    catch (Exception x) {
      ExceptionFormat.format(x, errmsg);

      // Every failure, whether thrown here or reported by another waiter through errmsg, marks the
      // whole transaction for rollback. The progress update and any task changes already made are
      // then undone together.
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean restartReceive(Object keys, VariantHolder<Object> output,
                                VariantHolder<String> errmsg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])keys)[0];
      String iboNum = (String)((Object[])keys)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      stmt.setString("NEW_PROGRESS", "DD"); //delivering is done
      stmt.setString("PROGRESS", "RD"); //receiving is done
      stmt.setString("CANCELLED", "F");
      stmt.setString("EFFECTIVE", "T");
      stmt.setString("SUSPENDED", "F");

      // Zero rows means the order is not in progress RD or is cancelled, ineffective or suspended.
      // Unlike completeReceive, this update does not filter on IBO_KIND, so any kind may be
      // reopened.
      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat
                                   .format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
            new Object[] {DataModel.getDefault().getCaption("IBO"), iboNum}));

      //Init some variable
      stmt.prepare(
          "SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.SPL_ENABLED FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      boolean gbxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal deliverWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      String iboKind2 = rs.getString("IBC_NUM");
      String iboKind = rs.getString("IBO_KIND");

      if (receiveWarehId == null) {
        receiveWarehId = unitId;
      }
      if (deliverWarehId == null) {
        deliverWarehId = unitId;
      }
      rs.close();

      //delete TDF_TASK BECAUSE OF additional DOCUMENT CHECK
      TdfEventHome tdfEvent = (TdfEventHome)WaiterFactory.getWaiter(TdfEventHome.class);
      // The event is keyed with the order referencing itself, which is the same reference
      // completeReceive registers it under. Removing it here keeps a stale difference check from
      // surviving the reopen.
      Object[] eventDocRef =
          new Object[] {unitId, "IBO", iboNum, unitId, "IBO", iboNum};
      if (! (tdfEvent.deregister(eventDocRef, errmsg)))
        throw new Exception(errmsg.value);
      stmt.close();

      InternalContractHome internalContractHome = (InternalContractHome)
          WaiterFactory.getWaiter(InternalContractHome.class);

      RecordSet sproucts = new RecordSet();
      stmt.prepare(
          "SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY FROM ((IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND A.QTY <> $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sproucts);

      RecordSet sbxis = new RecordSet();
      stmt.prepare(
          "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sbxis);

      RecordSet[] sdetailList = {sproucts, sbxis};
      if (sproucts.recordCount() > 0) {
        if (!internalContractHome.
            postAdmeasure(new Object[] {unitId, iboKind2}, sdetailList, false,
                          false, true, errmsg))
          throw new Exception(errmsg.value);
      }

      // Allocation is reopened only after the remaining quantities are posted, mirroring
      // completeReceive, which posts them and then stops allocation.
      if (!internalContractHome.
          startAdmeasure(new Object[] {unitId, iboKind2}, false, errmsg))
        throw new Exception(errmsg.value);

      // register task stock

      if (iboKind.equals("T")) { //for internal movement order
        // The pending quantity is delivered minus received, with nulls counted as 0. For example,
        // delivered 8 and received 3 registers 5 as still in transit to the receiving warehouse.
        if (gbxiEnable) { //register assorted stock task
          stmt.
              prepare(
              "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
              "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)-$IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX) AS QTY " +
              "FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("IBO_NUM", iboNum);

          // This reloads sbxis, which was filled above by the open-box query and passed to
          // postAdmeasure, with the delivered-minus-received box quantities.
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sbxis);

          AssortedStockHome assortedStock = (AssortedStockHome)WaiterFactory.
              getWaiter(AssortedStockHome.class);
          if (!assortedStock.
              registerPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
                              sbxis, false, errmsg))
            throw new Exception(errmsg.value);

        }
        else { //register stock task
          RecordSet sstocks = new RecordSet();
          // Unlike the queries above, this one does not filter out zero rows, so lines that are
          // fully received are registered with quantity 0.
          stmt.
              prepare(
              "SELECT A.PROD_ID, C.STK_ADOPTED, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)-$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY " +
              "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) " +
              "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM ");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("IBO_NUM", iboNum);

          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sstocks);

          StockHome stock = (StockHome)WaiterFactory.getWaiter(StockHome.class);

          if (!stock.
              registerPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
                              sstocks, false, errmsg))
            throw new Exception(errmsg.value);

        }
      }

      // Runs after all task changes so the document check sees the reopened state. An exception
      // from it is caught below and rolls everything back.
      checkDocumentWithFlag(keys, Boolean.valueOf(false));

      return output==null?true:
          ( (InternalOrderHome) WaiterFactory.getWaiter(InternalOrderHome.class)).
          get(keys, output, errmsg);
    }
    catch (Exception x) {
      // A failure in any waiter call rolls back the progress change back to DD along with any
      // pending tasks already registered.
      ExceptionFormat.format(x, errmsg);

      TxUnit.setRollback();

      return false;
    }
  }
}
