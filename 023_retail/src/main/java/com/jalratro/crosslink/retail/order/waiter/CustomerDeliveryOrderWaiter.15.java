package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderAcceptHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerReturnOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Waiter for customer delivery orders; the shown logic reverses a delivery by chaining a return
 * order, scattered receipt, and either a stock adjustment or an onward goods delivery.
 */
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
  private static final ResourceBundle messages =
      ResourceBundle.getBundle(CustomerDeliveryOrderWaiter.class.getPackage().getName() + ".Res");

  /**
   * 根据客户送货单生成客户退货单，确认、校核后通过散单接收自动收货。退货类别为“O”时，另外生成、确认、校核并过账库存调整单；退货类别为“L”且送货单带有 CRR 单号时，另外生成、确认并交货货物送货单。
   *
   * @param cdoNum 客户送货单号码
   * @param returnInfo 退货信息（HashMap），为空时从已有的客户退货单中读取
   * @param negate 是否要将货物数量及金额取负
   * @exception Exception 如果执行过程中出现异常
   */
  private void returnDeliveredGoods(String cdoNum, Object returnInfo, boolean negate)
      throws Exception {
    BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

    stmt.prepare(
        "SELECT"
            + " A.CUO_NUM, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.CRR_NUM, A.TTL_DELIV_QTY"
            + " FROM"
            + " ((CDO A"
            + " INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM))"
            + " LEFT OUTER JOIN RCC C ON (B.RCC_ID = C.RCC_ID))"
            + " WHERE"
            + " A.CDO_NUM = :CDO_NUM");

    stmt.setString("CDO_NUM", cdoNum);

    ResultSet stmtRS = stmt.executeQuery();

    stmtRS.next();

    String cuoNum = stmtRS.getString("CUO_NUM");
    BigDecimal delivUnitID = stmtRS.getBigDecimal("DELIV_UNIT_ID");
    BigDecimal delivWarehID = stmtRS.getBigDecimal("DELIV_WAREH_ID");
    BigDecimal ttlDelivQty = stmtRS.getBigDecimal("TTL_DELIV_QTY");
    String crrNum = stmtRS.getString("CRR_NUM");

    stmtRS.close();

    String newRtnKind;
    String newRtnRsn;
    String newRtnDesc;
    String newRemarks;
    String rplMark;

    // With no return info, the reason fields are copied from an earlier return order for the same
    // delivery that is in progress "RD", returned by way "F" or "R", of kind "L" or "O", and whose
    // received total equals the delivered total. If several groups match, whichever row the
    // database returns first is used.
    if (returnInfo == null) {
      stmt.prepare(
          "SELECT"
              + " MAX(A.DOC_DATE), A.RTN_KIND, A.RTN_RSN, A.RTN_DESC, A.REMARKS, B.RPL_MARK"
              + " FROM"
              + " (CRO A"
              + " INNER JOIN CRO_DTL B ON"
              + " (A.CRO_NUM = B.CRO_NUM))"
              + " WHERE"
              + " A.CDO_NUM = :CDO_NUM AND"
              + " A.RTN_WAY IN (:RTN_WAY1, :RTN_WAY2) AND"
              + " A.PROGRESS = :PROGRESS AND"
              + " A.RTN_KIND IN (:RTN_KIND1, :RTN_KIND2) AND"
              + " A.TTL_RCV_QTY = :TTL_RCV_QTY"
              + " GROUP BY A.RTN_KIND, A.RTN_RSN, A.RTN_DESC, A.REMARKS, B.RPL_MARK");

      stmt.setString("CDO_NUM", cdoNum);
      stmt.setString("RTN_WAY1", "F");
      stmt.setString("RTN_WAY2", "R");
      stmt.setString("PROGRESS", "RD");
      stmt.setString("RTN_KIND1", "L");
      stmt.setString("RTN_KIND2", "O");
      // Matching on TTL_RCV_QTY = TTL_DELIV_QTY restricts reuse to a return that received the
      // whole delivered quantity, e.g. 12 delivered and 12 received.
      stmt.setBigDecimal("TTL_RCV_QTY", ttlDelivQty);

      stmtRS = stmt.executeQuery();

      // Only this branch reports a missing source; the first query assumes the delivery order
      // exists and reads its row unchecked.
      if (!stmtRS.next()) {
        throw new IllogicException(
            MessageFormat.format(
                messages.getString("MSG_RELAVANT_CRO_NOT_FOUND"),
                DataModel.getDefault().getCaption("CDO"),
                cdoNum));
      }

      newRtnKind = stmtRS.getString("RTN_KIND");
      newRtnRsn = stmtRS.getString("RTN_RSN");
      newRtnDesc = stmtRS.getString("RTN_DESC");
      newRemarks = stmtRS.getString("REMARKS");
      rplMark = stmtRS.getString("RPL_MARK");

      stmtRS.close();
    } else {
      // A non-null returnInfo must be a HashMap; RTN_KIND in it must be non-null, since it is
      // compared with equals further down.
      HashMap hashMap = (HashMap) returnInfo;

      newRtnKind = (String) hashMap.get("RTN_KIND");
      newRtnRsn = (String) hashMap.get("RTN_RSN");
      newRtnDesc = hashMap.get("RTN_DESC") == null ? null : (String) hashMap.get("RTN_DESC");
      newRemarks = hashMap.get("REMARKS") == null ? null : (String) hashMap.get("REMARKS");
      rplMark = (String) hashMap.get("RPL_MARK");
    }

    SysUserPaHome sysUserPaHome =
        (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
    boolean hasPasskey = sysUserPaHome.hasPasskey();

    try {
      // The passkey is granted before any document operation so the add, confirm, check, accept,
      // post and deliver calls below run with it.
      sysUserPaHome.grantPasskey();

      CustomerReturnOrderHome customerReturnOrderHome =
          (CustomerReturnOrderHome) WaiterFactory.getWaiter(CustomerReturnOrderHome.class);
      VariantHolder errStruct = new VariantHolder();
      VariantHolder errMsg = new VariantHolder();

      // Three transient record sets are passed in and replaced by the return order's head, body
      // and reference-document structures.
      errStruct.value =
          new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

      if (!customerReturnOrderHome.getStructure(errStruct, errMsg)) {
        throw new Exception((String) errMsg.value);
      }

      RecordSet mHead = ((RecordSet[]) errStruct.value)[0];
      RecordSet mBody = ((RecordSet[]) errStruct.value)[1];
      RecordSet refDocRecs = ((RecordSet[]) errStruct.value)[2];
      Record head = mHead.append();

      head.getField("CUO_NUM").setString(cuoNum);
      head.getField("RCV_UNIT_ID").setNumber(delivUnitID);
      head.getField("RCV_WAREH_ID").setNumber(delivWarehID);
      head.getField("REG_UNIT_ID").setNumber(delivUnitID);
      head.getField("REG_WAREH_ID").setNumber(delivWarehID);
      head.getField("CDO_NUM").setString(cdoNum);
      head.getField("RTN_WAY").setString("R");
      head.getField("RTN_KIND").setString(newRtnKind);
      head.getField("RTN_RSN").setString(newRtnRsn);
      head.getField("RTN_DESC").setString(newRtnDesc);
      head.getField("REMARKS").setString(newRemarks);

      head.post();

      RecordSet deliveredGoods = new RecordSet();

      stmt.prepare(
          "SELECT"
              + " PROD_ID, LINE_NUM, ROW_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE,"
              + " DELIV_QTY AS QTY, DELIV_VAL AS VAL"
              + " FROM CDO_DTL"
              + " WHERE"
              + " CDO_NUM = :CDO_NUM AND DELIV_QTY <> 0");

      stmt.setString("CDO_NUM", cdoNum);

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), deliveredGoods);

      for (int i = 0; i < deliveredGoods.recordCount(); i++) {
        BigDecimal qty = deliveredGoods.getRecord(i).getField("QTY").getNumber();
        BigDecimal val = deliveredGoods.getRecord(i).getField("VAL").getNumber();

        // When negate is set the return and the forwarded delivery carry opposite signs to the
        // original, e.g. 5 units worth 100 become -5 and -100.
        if (negate) {
          qty = qty.negate();
          val = val.negate();
        }

        Record body = mBody.append();

        body.copyFrom(deliveredGoods.getRecord(i), null);

        body.getField("RPL_MARK").setString(rplMark);
        body.getField("QTY").setNumber(qty);
        body.getField("VAL").setNumber(val);

        body.post();
      }

      DeltaRecordSet[] delArray =
          new DeltaRecordSet[] {
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet()
          };

      RecordSetHelper.saveToDeltaRecordSet(mHead, delArray[0]);
      RecordSetHelper.saveToDeltaRecordSet(mBody, delArray[1]);
      RecordSetHelper.saveToDeltaRecordSet(refDocRecs, delArray[2]);

      VariantHolder keysHolder = new VariantHolder();

      // Short-circuit order matters: confirm and check run only when add succeeded and filled
      // keysHolder with the new return order number, and errMsg then holds the first failure.
      if (!customerReturnOrderHome.add(null, delArray, keysHolder, null, errMsg)
          || !customerReturnOrderHome.confirm(keysHolder.value, null, errMsg)
          || !customerReturnOrderHome.check(keysHolder.value, null, errMsg)) {
        throw new Exception((String) errMsg.value);
      }

      String croNum = (String) keysHolder.value;

      stmt.prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");

      stmt.setBigDecimal("WAREH_ID", delivWarehID);

      stmtRS = stmt.executeQuery();

      if (!stmtRS.next()) {
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getCaption("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("WAREH"),
                delivWarehID));
      }

      String locAdopted = stmtRS.getString("LOC_ADOPTED");
      BigDecimal rcvLocID;

      // The receiving location applies only to warehouses that use locations; otherwise the global
      // ID stands for no specific location.
      if (BoolStr.getBoolean(locAdopted)) {
        rcvLocID = stmtRS.getBigDecimal("RCV_LOC_ID");
      } else {
        rcvLocID = Global.GLOBAL_ID;
      }

      stmtRS.close();

      ScatteredOrderAcceptHome scatteredOrderAcceptHome =
          (ScatteredOrderAcceptHome) WaiterFactory.getWaiter(ScatteredOrderAcceptHome.class);
      HashMap options = new HashMap();

      // AUTO_RCV "T" has the scattered receipt take the goods in right away instead of leaving a
      // pending receipt.
      options.put("AUTO_RCV", "T");

      // The return order's head, body and reference sets are passed on as the receipt's source
      // data, so they must not be replaced before this call.
      if (!scatteredOrderAcceptHome.accept(
          new Object[] {"CRO", Global.GLOBAL_ID, croNum},
          options,
          new RecordSet[] {mHead, mBody, refDocRecs},
          errMsg)) {
        throw new Exception((String) errMsg.value);
      }

      // Kind "O" books the received goods back out through an "OTH" stock adjustment that is
      // added, confirmed, checked and posted; kind "L" forwards them to the CRR's unit only when
      // the delivery order carries a CRR number. Any other kind stops after the receipt.
      if (newRtnKind.equals("O")) {
        StockAdjustmentNoteHome stockAdjustmentNoteHome =
            (StockAdjustmentNoteHome) WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);

        // The adjustment structure is fetched into five fresh sets; the head, body and reference
        // variables are reused, so the return order's sets are no longer reachable after this
        // point.
        errStruct.value =
            new RecordSet[] {
              new RecordSet(),
              new RecordSet(),
              new RecordSet(),
              new RecordSet(),
              new RecordSet()
            };

        if (!stockAdjustmentNoteHome.getStructure(errStruct, errMsg)) {
          throw new Exception((String) errMsg.value);
        }

        mHead = ((RecordSet[]) errStruct.value)[0];
        mBody = ((RecordSet[]) errStruct.value)[1];
        refDocRecs = ((RecordSet[]) errStruct.value)[2];

        // The fourth set of the adjustment structure is saved as the fourth delta.
        RecordSet billButtTrlRecs = ((RecordSet[]) errStruct.value)[3];

        head = mHead.append();

        head.getField("WAREH_ID").setNumber(delivWarehID);
        head.getField("STK_FORM").setString(StockForm.BULK);
        head.getField("SAD_TYPE").setString("OTH");
        head.getField("LOC_ADOPTED").setString(locAdopted);

        head.post();

        for (int i = 0; i < deliveredGoods.recordCount(); i++) {
          BigDecimal qty = deliveredGoods.getRecord(i).getField("QTY").getNumber();

          // Sign is the opposite of the return order's: with negate false the adjustment quantity
          // is negated, so the adjustment counters the stock that the automatic receipt just
          // brought in.
          if (!negate) {
            qty = qty.negate();
          }

          Record body = mBody.append();

          body.copyFrom(deliveredGoods.getRecord(i), null);

          body.getField("LOC_ID").setNumber(rcvLocID);
          body.getField("QTY").setNumber(qty);

          body.post();
        }

        delArray =
            new DeltaRecordSet[] {
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet()
            };

        RecordSetHelper.saveToDeltaRecordSet(mHead, delArray[0]);
        RecordSetHelper.saveToDeltaRecordSet(mBody, delArray[1]);
        RecordSetHelper.saveToDeltaRecordSet(refDocRecs, delArray[2]);
        RecordSetHelper.saveToDeltaRecordSet(billButtTrlRecs, delArray[3]);

        keysHolder = new VariantHolder();

        if (!stockAdjustmentNoteHome.add(null, delArray, keysHolder, new VariantHolder(), errMsg)
            || !stockAdjustmentNoteHome.confirm(keysHolder.value, null, errMsg)
            || !stockAdjustmentNoteHome.check(keysHolder.value, null, errMsg)
            || !stockAdjustmentNoteHome.post(keysHolder.value, null, errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else if (newRtnKind.equals("L") && (crrNum != null)) {
        stmt.prepare("SELECT UNIT_ID, WAREH_ID, FSCL_UNIT_ID FROM CRR WHERE CRR_NUM = :CRR_NUM");

        stmt.setString("CRR_NUM", crrNum);

        stmtRS = stmt.executeQuery();

        // The CRR row is read without a check, so a CRR number with no CRR record fails when its
        // fields are read.
        stmtRS.next();

        BigDecimal rcvUnitID = stmtRS.getBigDecimal("UNIT_ID");
        BigDecimal rcvWarehID = stmtRS.getBigDecimal("WAREH_ID");

        stmtRS.close();

        GoodsDeliveryNoteHome goodsDeliveryNoteHome =
            (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

        errStruct.value =
            new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

        if (!goodsDeliveryNoteHome.getStructure(errStruct, errMsg)) {
          throw new Exception((String) errMsg.value);
        }

        mHead = ((RecordSet[]) errStruct.value)[0];
        mBody = ((RecordSet[]) errStruct.value)[1];
        refDocRecs = ((RecordSet[]) errStruct.value)[2];

        RecordSet billLoadRecs = ((RecordSet[]) errStruct.value)[3];

        head = mHead.append();

        // The delivering unit is the session owner from the context topic OWNER_ID, while the
        // goods leave from the warehouse of the original delivery.
        head.getField("UNIT_ID").setNumber(ownerID);
        head.getField("WAREH_ID").setNumber(delivWarehID);
        head.getField("RCV_UNIT_ID").setNumber(rcvUnitID);
        head.getField("RCV_WAREH_ID").setNumber(rcvWarehID);
        // Mode "DISL" with bridge mode "D", source type "*" and all picking, racking, vehicle,
        // consignment and box steps off let this note go straight from added to delivered.
        head.getField("DELIV_MODE").setString("DISL");
        head.getField("BRDG_MODE").setString("D");
        head.getField("SRC_DOC_TYPE").setString("*");
        head.getField("LOC_ADOPTED").setString(locAdopted);

        if (BoolStr.getBoolean(locAdopted)) {
          head.getField("LOC_ID").setNumber(rcvLocID);
        }

        head.getField("PICK_REQD").setString("F");
        head.getField("RCK_REQD").setString("F");
        head.getField("VEH_REQD").setString("F");
        head.getField("CNSN_REQD").setString("F");
        head.getField("BXI_ENABLED").setString("F");
        head.getField("BOX_REQD").setString("F");
        head.getField("BOX_SCHD").setString("F");
        head.getField("FSCL_DATE_APTD").setString("T");
        head.getField("COST_CHG").setString("F");
        head.getField("POST_CTRL").setString("F");

        head.post();

        for (int i = 0; i < deliveredGoods.recordCount(); i++) {
          BigDecimal qty = deliveredGoods.getRecord(i).getField("QTY").getNumber();
          BigDecimal val = deliveredGoods.getRecord(i).getField("VAL").getNumber();

          if (negate) {
            qty = qty.negate();
            val = val.negate();
          }

          Record body = mBody.append();

          body.copyFrom(deliveredGoods.getRecord(i), null);

          body.getField("QTY").setNumber(qty);
          body.getField("VAL").setNumber(val);
          // Expected quantity equals the shipped one, and tax is zeroed because the values are
          // copied unchanged from the delivery lines.
          body.getField("EXPD_QTY").setNumber(qty);
          body.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
          body.getField("TAX").setNumber(BigDecimal.ZERO);

          body.post();
        }

        delArray =
            new DeltaRecordSet[] {
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet()
            };

        RecordSetHelper.saveToDeltaRecordSet(mHead, delArray[0]);
        RecordSetHelper.saveToDeltaRecordSet(mBody, delArray[1]);
        RecordSetHelper.saveToDeltaRecordSet(refDocRecs, delArray[2]);
        RecordSetHelper.saveToDeltaRecordSet(billLoadRecs, delArray[3]);

        keysHolder = new VariantHolder();

        // Delivered directly after confirm; no check step runs for the goods delivery note.
        if (!goodsDeliveryNoteHome.add(null, delArray, keysHolder, null, errMsg)
            || !goodsDeliveryNoteHome.confirm(keysHolder.value, null, errMsg)
            || !goodsDeliveryNoteHome.deliver(keysHolder.value, null, errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      }
    } finally {
      // Revoke only a passkey this method granted itself; a caller that already held one keeps it.
      // Running in finally means a failure in any step below still restores the caller's state.
      if (!hasPasskey) {
        sysUserPaHome.revokePasskey();
      }
    }

    // The statement is closed only on success; an exception from above leaves it to the
    // connection's own cleanup.
    stmt.close();
  }
}
