package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RepairSettleOrderWaiter implements RepairSettleOrderHome {
  static private final ResourceBundle resources =
                                   ResourceBundle.getBundle(RepairSettleOrderWaiter.class
      .getPackage()
      .getName() + ".Res");

  /**
   * Throws when the settle order cannot be confirmed: missing header, no detail lines, or repair
   * orders whose settle state does not match the direction of the order.
   */
  private void checkConfirmable(Object mainPk,
                                VariantHolder<String> fault) throws Exception
  {
    BigDecimal unitId = (BigDecimal)((Object[])mainPk)[0];
    String rpsNum = (String)((Object[])mainPk)[1];

    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    ResultSet rs = null;
    String isRev;
    int count = 0;

    //查询必要数据
    stmt.prepare("SELECT "
                 + "A.RT_INCLD, A.DS_INCLD, A.FEE_INCLD, A.MON_INCLD, A.IS_REV"
                 + " FROM RPS A "
                 + "WHERE "
                 + "A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("RPS_NUM", rpsNum);
    rs = stmt.executeQuery();
    // A missing header means there is nothing to confirm, so it is rejected with the same message
    // as the other checks.
    if (rs.next()) {
      isRev = rs.getString("IS_REV");
    } else { //error
      throw new IllogicException(MessageFormat.format(DataModel.
          getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
          DataModel.getDefault().getCaption("RPS"), rpsNum));
    }
    rs.close();

    //单据明细不能为空
    stmt.prepare("SELECT COUNT(*) AS CNT FROM RPS_DTL A WHERE "
                 + "A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM");
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setString("RPS_NUM", rpsNum);
    rs = stmt.executeQuery();
    // An order with no detail lines is rejected; COUNT(*) always returns a row, so rs.next() is
    // true here.
    if (rs.next() && (rs.getInt("CNT") == 0)) {
      throw new IllogicException(MessageFormat.format(DataModel.
          getDefault()
          .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
          DataModel.getDefault().getCaption("RPS"), rpsNum));
    }
    rs.close();

    //如果是正冲单,则有要结算的内容
    if (!BoolStr.getBoolean(isRev)) {

      // For a forward order, count repair orders that are suspended, not in a settleable progress,
      // or have nothing left to settle; any such row blocks confirmation.
      stmt.prepare("SELECT COUNT(*) AS CNT FROM "
                   +
                   "(((RPS A INNER JOIN RPS_DTL B ON (A.UNIT_ID = B.UNIT_ID AND " +
                   "A.RPS_NUM = B.RPS_NUM)) " +
                   "INNER JOIN RPO C ON "
                   + "(B.RPO_NUM = C.RPO_NUM)) " +
                   "INNER JOIN RPO_OP D ON "
                   +
                   "(C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) "
                   + "WHERE "
                   +
                   "A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND "
                   +
                   "(C.SUSPENDED <> 'F' OR C.PROGRESS NOT IN ('JD', 'RP', 'RL', 'RI', 'ST', 'RT')" +
                   " OR (" + // 如果不是不要结算状态,则要有下列错误结果
                   // 元器件历史没结算
                   // 或都 判修/要件条码门店
                   //或都 判赔/要件返厂 结算门店/返厂 没结算
                   "(C.DS_STLD <> 'F' OR (C.JDG_RSLT = 'R' AND C.PROGRESS IN ('JD')) OR " +
                   "(C.JDG_RSLT = 'L' AND C.PROGRESS IN ('JD', 'RP', 'RL'))) AND " +
                   "(C.RT_STLD <> 'F' OR (C.JDG_RSLT = 'L' AND C.PROGRESS IN ('JD', 'RP', 'RL'))) AND " +
                   "(C.FEE_STLD <> 'F' OR (C.JDG_RSLT = 'P' AND C.PROGRESS IN ('JD'))) AND " +
                   // 手工费只有出库/退机的时候才需要结算
                   "(C.MON_STLD <> 'F' OR (C.PROGRESS NOT IN ('ST', 'RT')))" +
                   "))" +
                   " ");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RPS_NUM", rpsNum);

      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt("CNT");
      }
      rs.close();
      if (count > 0) { //error
        throw new IllogicException(MessageFormat.
            format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                   DataModel.getDefault().getCaption("RPS"), rpsNum));
      }
    } else { //如果是负冲单,则有被结算的内容

      // For a reversing order, every linked repair order must have been settled for something; one
      // that is suspended or has all four settle flags at F blocks confirmation.
      stmt.prepare("SELECT COUNT(*) AS CNT FROM "
                   +
                   "(((RPS A INNER JOIN RPS_DTL B ON (A.UNIT_ID = B.UNIT_ID AND " +
                   "A.RPS_NUM = B.RPS_NUM)) " +
                   "INNER JOIN RPO C ON "
                   + "(B.RPO_NUM = C.RPO_NUM)) " +
                   "INNER JOIN RPO_OP D ON "
                   +
                   "(C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) "
                   + "WHERE "
                   +
                   "A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND "
                   +
                   "(C.SUSPENDED <> 'F' OR (" +
                   // 要件:元器件不结算
                   "C.DS_STLD = :DS_STLD AND " +
                   // 返厂,不结算
                   "C.RT_STLD = :RT_STLD AND " +
                   //手工费不结算
                   "C.FEE_STLD = :FEE_STLD AND " +
                   //业务费不结算
                   "C.MON_STLD = :MON_STLD" +
                   "))" +
                   " ");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RPS_NUM", rpsNum);
      stmt.setString("DS_STLD", "F");
      stmt.setString("RT_STLD", "F");
      stmt.setString("FEE_STLD", "F");
      stmt.setString("MON_STLD", "F");

      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt("CNT");
      }
      rs.close();
      if (count > 0) { //error
        throw new IllogicException(MessageFormat.
            format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                   DataModel.getDefault().getCaption("RPS"), rpsNum));
      }

    }
  }

  /**
   * Builds, confirms and delivers a goods delivery note for the given lines, sourced from the
   * settle order srcDocNum; lines must carry PROD_CLS_ID and QTY, and failures are raised as
   * exceptions rather than returned.
   */
  private void generateDeliveryNote(BigDecimal srcUnitId,
                                    String srcDocNum,
                                    BigDecimal unitId,
                                    BigDecimal warehId,
                                    BigDecimal rcvUnitId,
                                    BigDecimal rcvWarehId,
                                    String delivMode,
                                    boolean negate,
                                    RecordSet lines,
                                    VariantHolder<String> fault) throws Exception
  {
    SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(
        SysUserPaHome.class);
    GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome)WaiterFactory.
        getWaiter(GoodsDeliveryNoteHome.class);

    VariantHolder outputs = new VariantHolder();

    WarehouseHome warehouseHome = (WarehouseHome)WaiterFactory
        .getWaiter(WarehouseHome.class);
    outputs.value = new RecordSet();
    // The issuing warehouse supplies the location settings copied onto the note head.
    if (!warehouseHome.get(warehId, outputs, fault)) {
      throw new Exception((String)fault.value);
    }
    Record warehRec = ( (RecordSet)outputs.value).getRecord(0);

    String locAdopted = warehRec.getField("LOC_ADOPTED").getString();
    BigDecimal delivLocId = warehRec.getField("DELIV_LOC_ID").getNumber();

    // getStructure fills four sets in order: head, items, picking details and racking details; the
    // same order is used for the delta sets saved below.
    outputs.value = new RecordSet[]
        {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
    if (!goodsDeliveryNoteHome.getStructure(outputs, fault)) {
      throw new Exception((String)fault.value);
    }
    RecordSet head = ( (RecordSet[])outputs.value)[0];
    RecordSet items = ( (RecordSet[])outputs.value)[1];
    RecordSet pickingDetails = ( (RecordSet[])outputs.value)[2];
    RecordSet rackingDetails = ( (RecordSet[])outputs.value)[3];
    Record hRec = head.append();
    hRec.getField("UNIT_ID").setNumber(unitId);
    hRec.getField("WAREH_ID").setNumber(warehId);
    hRec.getField("RCV_UNIT_ID").setNumber(rcvUnitId);
    hRec.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
    hRec.getField("LOC_ADOPTED").setString(locAdopted);
    // LOC_ID is set only when the warehouse adopts locations; otherwise it is left unset on the
    // head.
    if (BoolStr.getBoolean(locAdopted)) {
      hRec.getField("LOC_ID").setNumber(delivLocId);
    }
    hRec.getField("DELIV_MODE").setString(delivMode);
    hRec.getField("FSCL_DELIV_MODE").setString(delivMode);
    hRec.getField("SRC_DOC_TYPE").setString("RPS");
    hRec.getField("SRC_DOC_UNIT_ID").setNumber(srcUnitId);
    hRec.getField("SRC_DOC_NUM").setString(srcDocNum);
    // Picking, racking, boxing and the other optional steps are turned off, so the note can be
    // confirmed and delivered at once with empty picking and racking detail sets.
    hRec.getField("PICK_REQD").setString("F");
    hRec.getField("RCK_REQD").setString("F");
    hRec.getField("VEH_REQD").setString("F");
    hRec.getField("CNSN_REQD").setString("F");
    hRec.getField("BXI_ENABLED").setString("F");
    hRec.getField("BOX_REQD").setString("F");
    hRec.getField("BOX_SCHD").setString("F");
    hRec.getField("FSCL_DATE_APTD").setString("T");
    hRec.getField("COST_CHG").setString("F");
    hRec.getField("POST_CTRL").setString("F");
    hRec.post();

    SysParameterHome sysParameterHome =
        (SysParameterHome)WaiterFactory
        .getWaiter(SysParameterHome.class);
    Record iRec;

    PurchasePriceHome purchasePriceHome = (PurchasePriceHome)WaiterFactory.
        getWaiter(PurchasePriceHome.class);
    SalesPriceHome saleManualOrderHome = (SalesPriceHome)WaiterFactory.
        getWaiter(SalesPriceHome.class);
    StockCostHome stockCostHome = (StockCostHome)WaiterFactory.
        getWaiter(StockCostHome.class);
    ProductClassHome productClassHome = (ProductClassHome)WaiterFactory.
        getWaiter(ProductClassHome.class);
    RetailPriceHome retailPriceHome = (RetailPriceHome)WaiterFactory.
        getWaiter(RetailPriceHome.class);

    String cusRtCls = "";

    BigDecimal tpcId = null;
    BigDecimal lastProdClsId = Global.UNKNOWN_ID;

    PriceValue price = null;
    VariantHolder price2 = new VariantHolder();
    VariantHolder price3 = new VariantHolder();
    VariantHolder price4 = new VariantHolder();

    PatternedCodeTable cusRtClsTable = new PatternedCodeTable(sysParameterHome.
        getValueByEnv("REPAIR_PSC_TYPE_FORMULA", null));
    PatternedCodeTable rtcTypeCodeTable = new PatternedCodeTable(sysParameterHome.
        getValueByEnv("REPAIR_RTC_TYPE_FORMULA", null));
    // The price source depends on the delivery mode; a mode other than TRAN, PURT, SELL or RETL
    // appends no item lines, and the head is still saved.
    if (delivMode.equals("TRAN")) {
      String tpFlag = sysParameterHome.getValue("TRANSFER_PRICE_SOURCE");
      // 逐行处理
      for (int i = 0; i < lines.recordCount(); i++) {
        iRec = items.append();
        tpcId = (BigDecimal)lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        // Prices are looked up only when the product class changes from the previous line, so
        // lines of the same class reuse one price; lines sorted by class need fewer lookups.
        // lastProdClsId starts at Global.UNKNOWN_ID so the first line always triggers a lookup.
        if (!lastProdClsId.equals(tpcId)) {
          // TRANSFER_PRICE_SOURCE selects purchase, sales, unit cost or vendor list price; any
          // other value falls back to the retail price of the issuing warehouse.
          if (tpFlag.equals("PP")) { //进货价
            if (!purchasePriceHome.get(unitId, Global.GLOBAL_ID, "SP", null, tpcId,
                                       price2, fault)) {
              throw new IllogicException( (String)fault.value);
            }
            price = (PriceValue)price2.value;
          } else if (tpFlag.equals("SP")) { //销售价
            if (!saleManualOrderHome.get(unitId, Global.GLOBAL_ID, "SP", null,
                                         tpcId, price2, fault)) {
              throw new IllogicException( (String)fault.value);
            }
            price = (PriceValue)price2.value;
          } else if (tpFlag.equals("UC")) { // 单位成本
            if (!stockCostHome.getByUnit(unitId, Global.GLOBAL_ID, tpcId, price3,
                                         fault)) {
              throw new IllogicException( (String)fault.value);
            }
            // Unit cost has no discount, so unit and final price are the same cost with a rate of
            // 1.
            price = new PriceValue();
            price.unitPrice = (BigDecimal)price3.value;
            price.discountRate = BigDecimal.ONE;
            price.finalPrice = (BigDecimal)price3.value;
          } else if (tpFlag.equals("TP")) { // 厂商标准价
            // Only the first slot is filled, so the product class lookup returns its record there,
            // and LST_PRICE is read from record 0.
            RecordSet rstd[] = new RecordSet[2];
            rstd[0] = new TransientRecordSet();

            // 选择输入输出参数
            price4.value = rstd;

            if (!productClassHome.get(tpcId, price4, fault)) {
              throw new IllogicException( (String)fault.value);
            }
            price = new PriceValue();
            price.unitPrice = ( (RecordSet[])price4.value)[0].getRecord(0).
                getField("LST_PRICE").getNumber();
            price.discountRate = BigDecimal.ONE;
            price.finalPrice = price.unitPrice;
          } else { //主仓零售价
            if (!retailPriceHome.get(unitId, warehId, "PB", tpcId, price2, fault)) {
              throw new IllogicException( (String)fault.value);
            }
            price = (PriceValue)price2.value;
          }
          lastProdClsId = tpcId;
        }

        iRec.copyFrom(lines.getRecord(i), null);
        iRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));

        iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
        iRec.getField("DISC_RATE").setNumber(price.discountRate);
        iRec.getField("FNL_PRICE").setNumber(price.finalPrice);

        iRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        iRec.getField("TAX").setNumber(BigDecimal.ZERO);
        iRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        iRec.getField("COST").setNumber(BigDecimal.ZERO);
        // negate flips both expected and actual quantity, so the note reverses stock movement
        // rather than repeating it.
        if (negate) {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber());
        }
        // Line value is final price times quantity, rounded half up to 2 decimals; with negate the
        // quantity is negative, so VAL is negative too, e.g. 12.5 x -3 = -37.50.
        iRec.getField("VAL").setNumber(new
                                       BigDecimal(price.finalPrice.doubleValue() *
            iRec.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.
            ROUND_HALF_UP));
        iRec.post();
      }

    } else if (delivMode.equals("PURT")) {
      // 逐行处理
      for (int i = 0; i < lines.recordCount(); i++) {
        iRec = items.append();
        tpcId = (BigDecimal)lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        String repKind = lines.getRecord(i).getField("REP_KIND").getString();
        String trblType = lines.getRecord(i).getField("TRBL_TYPE").getString();
        // The return class comes from the formula in REPAIR_RTC_TYPE_FORMULA, keyed by repair kind
        // and trouble type, and is passed to the purchase price lookup for the receiving unit.
        cusRtCls = rtcTypeCodeTable.get(new String[] {repKind, trblType}, null);
        // This branch compares with compareTo instead of equals, so class ids that differ only in
        // BigDecimal scale count as the same class and reuse the cached price.
        if (lastProdClsId.compareTo(tpcId) != 0) {
          if (!purchasePriceHome.get(unitId,
                                     rcvUnitId,
                                     "SP",
                                     cusRtCls,
                                     tpcId,
                                     price2, fault)) {
            throw new IllogicException( (String)fault.value);
          }
          price = (PriceValue)price2.value;
          lastProdClsId = tpcId;
        }

        iRec.copyFrom(lines.getRecord(i), null);
        iRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));

        iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
        iRec.getField("DISC_RATE").setNumber(price.discountRate);
        iRec.getField("FNL_PRICE").setNumber(price.finalPrice);

        iRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        iRec.getField("TAX").setNumber(BigDecimal.ZERO);
        iRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        iRec.getField("COST").setNumber(BigDecimal.ZERO);
        if (negate) {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber());
        }
        iRec.getField("VAL").setNumber(new
                                       BigDecimal(price.finalPrice.doubleValue() *
            iRec.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.
            ROUND_HALF_UP));
        iRec.post();
      }
    } else if (delivMode.equals("SELL")) {
      // 逐行处理
      for (int i = 0; i < lines.recordCount(); i++) {
        iRec = items.append();
        tpcId = (BigDecimal)lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        String repKind = lines.getRecord(i).getField("REP_KIND").getString();
        String trblType = lines.getRecord(i).getField("TRBL_TYPE").getString();
        // The class here comes from REPAIR_PSC_TYPE_FORMULA rather than the RTC formula used for
        // PURT, and is passed to the sales price lookup for the receiving unit.
        cusRtCls = cusRtClsTable.get(new String[] {repKind, trblType}, null);
        if (!lastProdClsId.equals(tpcId)) {
          if (!saleManualOrderHome.get(unitId,
                                       rcvUnitId,
                                       "SP",
                                       cusRtCls,
                                       tpcId,
                                       price2, fault)) {
            throw new IllogicException( (String)fault.value);
          }
          price = (PriceValue)price2.value;
          lastProdClsId = tpcId;
        }

        iRec.copyFrom(lines.getRecord(i), null);
        iRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));

        iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
        iRec.getField("DISC_RATE").setNumber(price.discountRate);
        iRec.getField("FNL_PRICE").setNumber(price.finalPrice);

        iRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        iRec.getField("TAX").setNumber(BigDecimal.ZERO);
        iRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        iRec.getField("COST").setNumber(BigDecimal.ZERO);
        if (negate) {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber());
        }
        iRec.getField("VAL").setNumber(new
                                       BigDecimal(price.finalPrice.doubleValue() *
            iRec.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.
            ROUND_HALF_UP));
        iRec.post();
      }
    } else if (delivMode.equals("RETL")) {
      // 逐行处理
      for (int i = 0; i < lines.recordCount(); i++) {
        BigDecimal rplProdVal;
        iRec = items.append();
        tpcId = (BigDecimal)lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        rplProdVal = (BigDecimal)lines.getRecord(i).getField("RPL_PROD_VAL").
            getNumber();
        if (!lastProdClsId.equals(tpcId)) {
          if (!retailPriceHome.get(unitId, warehId, "PB", tpcId, price2, fault)) {
            throw new IllogicException( (String)fault.value);
          }
          price = (PriceValue)price2.value;
          lastProdClsId = tpcId;
        }

        iRec.copyFrom(lines.getRecord(i), null);
        iRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));

        // 如果有换件费,价格以换件费为准
        if (rplProdVal !=null && rplProdVal.compareTo(BigDecimal.ZERO)!=0) {
          iRec.getField("FNL_PRICE").setNumber(rplProdVal);
          if (price.unitPrice != null && price.unitPrice.compareTo(BigDecimal.ZERO)!=0) {
            iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
            iRec.getField("DISC_RATE").setNumber(new BigDecimal(rplProdVal.doubleValue()/price.unitPrice.doubleValue()));
          } else {
            iRec.getField("UNIT_PRICE").setNumber(rplProdVal);
            iRec.getField("DISC_RATE").setNumber(BigDecimal.ONE);
          }
        } else {
          iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
          iRec.getField("DISC_RATE").setNumber(price.discountRate);
          iRec.getField("FNL_PRICE").setNumber(price.finalPrice);
        }

        iRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        iRec.getField("TAX").setNumber(BigDecimal.ZERO);
        iRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        iRec.getField("COST").setNumber(BigDecimal.ZERO);
        if (negate) {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( (BigDecimal)lines.getRecord(i).
                                         getField("QTY").getNumber());
        }
        // 自己计算,如果有换件费的,就是被计算到这里
        iRec.getField("VAL").setNumber(new
                                       BigDecimal(iRec.getField("FNL_PRICE").getNumber().doubleValue() *
            iRec.getField("QTY").getNumber().doubleValue()).setScale(2,
            BigDecimal.ROUND_HALF_UP));
        iRec.post();
      }

    }

    DeltaRecordSet[] deltaRecs =
        new DeltaRecordSet[]
        {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
        new DeltaRecordSet()};
    RecordSetHelper.saveToDeltaRecordSet(head, deltaRecs[0]);
    RecordSetHelper.saveToDeltaRecordSet(items, deltaRecs[1]);
    RecordSetHelper.saveToDeltaRecordSet(pickingDetails, deltaRecs[2]);
    RecordSetHelper.saveToDeltaRecordSet(rackingDetails, deltaRecs[3]);
    VariantHolder docNum = new VariantHolder();
    //临时改变主档公司以产生有效单据号
    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
    //setup passkey
    boolean pkGranted = sysUserPaHome.hasPasskey();
    sysUserPaHome.grantPasskey();
    try {
      //发货单处理失败会抛出异常非给错误号
      if (!goodsDeliveryNoteHome.add(null, deltaRecs, docNum, null, fault) ||
          !goodsDeliveryNoteHome.confirm(docNum.value, null, fault) ||
          !goodsDeliveryNoteHome.deliver(docNum.value, null, fault)) {
        throw new Exception((String)fault.value);
      }
    } finally {
      //revoke passkey
      if (!pkGranted) {
        sysUserPaHome.revokePasskey();
      }
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          srcUnitId);
    }
  }
}
