/*
 * Stores repair settlement orders, which are RPS headers with RPS_DTL lines naming repair orders,
 * and moves them through progress PG, CN, CK and EX. Each workflow method runs a guarded UPDATE
 * whose WHERE clause names the required progress, suspended and cancelled state, then validates a
 * permission. On any exception it writes the message to its holder and marks the transaction for
 * rollback. execute marks the order executed and updates the linked repair orders. It then chains
 * generateDeliveryNote and postSettlementReceipts along the unit hierarchy, creates retail bills
 * and posts current-account vouchers. Every generated document briefly switches the session
 * OWNER_ID and grants a passkey, and a finally block undoes both.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Timestamp;
import java.util.ArrayList;

// Workflow actions that change a repair settlement order's progress, such as modify,
// remove, confirm, redo, check, uncheck and suspend, together with their status checks.
public class RepairSettleOrderWaiter implements RepairSettleOrderHome {

  /**
   * Message texts for an unset default transit or repair holding warehouse come from the Res
   * bundle in this class's own package. The bundle is loaded once, when the class is initialized,
   * so a missing bundle fails class initialization rather than a single call.
   */
  private static final ResourceBundle resources = ResourceBundle.getBundle(
    RepairSettleOrderWaiter.class.getPackage().getName() + ".Res");

  /**
   * Throws when the settle order cannot be confirmed: missing header, no detail lines, or repair
   * orders whose settle state does not match the direction of the order.
   */
  private void checkConfirmable(Object mainPk,
                                VariantHolder<String> fault) throws Exception
  {
    // mainPk is the key array {unit id, order number}, the same shape the public actions receive.
    // Any other shape fails these casts, and the exception reaches the caller unchanged because
    // this method catches nothing.
    BigDecimal unitId = (BigDecimal)((Object[])mainPk)[0];
    String rpsNum = (String)((Object[])mainPk)[1];

    // One statement on the transaction's connection is prepared three times in turn, once per
    // check. Each result set is closed before the next prepare, so the queries never overlap on
    // the statement.
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    ResultSet rs = null;
    String isRev;
    // count stays 0 unless the state query returns a row. A missing result therefore never blocks
    // confirmation on its own; only a positive count does.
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
      // IS_REV decides which of the two state queries below runs. A forward order must still have
      // something left to settle on each repair order, while a reversing order must have something
      // already settled to undo.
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
    // This count looks only at the settlement order's own detail lines. The repair orders those
    // lines name are examined by the state queries further down, not here.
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
      // RPO_OP is inner-joined on each repair order's LAST_STEP_NUM, so a repair order without a
      // step row for its last step drops out of the count and cannot block. A repair order whose
      // four settle flags all hold a value other than 'F' passes every group test inside the final
      // parentheses, so it is counted and blocks confirmation.
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RPS_NUM", rpsNum);

      rs = stmt.executeQuery();
      if (rs.next()) {
        // COUNT(*) without GROUP BY yields exactly one row, so this branch runs whenever the query
        // succeeds and count takes the real number of blocking repair orders.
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
      // The reversing query keeps the same inner join to the last RPO_OP step, so here too a
      // repair order lacking that step row is not counted and cannot block the reversal.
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
    // The passkey manager is fetched first because the final add, confirm and deliver calls run
    // under a passkey granted through it and revoked in the finally block at the end.
    SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
        SysUserPaHome.class);
    GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory.
        getWaiter(GoodsDeliveryNoteHome.class);

    // outputs is reused. It first carries the warehouse record set and is then overwritten with
    // the four structure sets, so the warehouse values must be read before that overwrite, as they
    // are.
    VariantHolder outputs = new VariantHolder();

    WarehouseHome warehouseHome = WaiterFactory
        .getWaiter(WarehouseHome.class);
    outputs.value = new RecordSet();
    // The issuing warehouse supplies the location settings copied onto the note head.
    if (!warehouseHome.get(warehId, outputs, fault)) {
      throw new Exception(fault.value);
    }
    Record warehRec = ( (RecordSet)outputs.value).getRecord(0);

    String locAdopted = warehRec.getField("LOC_ADOPTED").getString();
    // DELIV_LOC_ID is the warehouse's delivery location. It is read unconditionally but copied to
    // the head only on the branch below where the warehouse adopts locations.
    BigDecimal delivLocId = warehRec.getField("DELIV_LOC_ID").getNumber();

    // getStructure fills four sets in order: head, items, picking details and racking details; the
    // same order is used for the delta sets saved below.
    outputs.value = new RecordSet[]
        {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
    if (!goodsDeliveryNoteHome.getStructure(outputs, fault)) {
      throw new Exception(fault.value);
    }
    RecordSet head = ( (RecordSet[])outputs.value)[0];
    RecordSet items = ( (RecordSet[])outputs.value)[1];
    RecordSet pickingDetails = ( (RecordSet[])outputs.value)[2];
    RecordSet rackingDetails = ( (RecordSet[])outputs.value)[3];
    // head.append adds the note's single header row. It is filled field by field and committed
    // into the set by post before any item line is built.
    Record hRec = head.append();
    hRec.getField("UNIT_ID").setNumber(unitId);
    hRec.getField("WAREH_ID").setNumber(warehId);
    // rcvUnitId and rcvWarehId may be null, as in the RETL calls from execute, which leave the
    // receiving side of the note empty.
    hRec.getField("RCV_UNIT_ID").setNumber(rcvUnitId);
    hRec.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
    hRec.getField("LOC_ADOPTED").setString(locAdopted);
    // LOC_ID is set only when the warehouse adopts locations; otherwise it is left unset on the
    // head.
    if (BoolStr.getBoolean(locAdopted)) {
      hRec.getField("LOC_ID").setNumber(delivLocId);
    }
    // delivMode fills both the stock and the fiscal delivery mode. The same value also selects
    // which of the pricing branches below builds the item lines.
    hRec.getField("DELIV_MODE").setString(delivMode);
    hRec.getField("FSCL_DELIV_MODE").setString(delivMode);
    hRec.getField("SRC_DOC_TYPE").setString("RPS");
    // SRC_DOC_UNIT_ID is srcUnitId, the settlement order's unit, not the issuing unitId. Notes
    // issued by intermediate units along a hierarchy path therefore all point back to one
    // settlement order.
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
        WaiterFactory
        .getWaiter(SysParameterHome.class);
    Record iRec;

    // All five price sources are fetched on every call. Each line uses only one of them, chosen by
    // the delivery mode and, for TRAN, by the transfer price parameter.
    PurchasePriceHome purchasePriceHome = WaiterFactory.
        getWaiter(PurchasePriceHome.class);
    SalesPriceHome saleManualOrderHome = WaiterFactory.
        getWaiter(SalesPriceHome.class);
    StockCostHome stockCostHome = WaiterFactory.
        getWaiter(StockCostHome.class);
    ProductClassHome productClassHome = WaiterFactory.
        getWaiter(ProductClassHome.class);
    RetailPriceHome retailPriceHome = WaiterFactory.
        getWaiter(RetailPriceHome.class);

    // cusRtCls is recomputed for every line in the PURT and SELL branches from that line's
    // REP_KIND and TRBL_TYPE. The TRAN and RETL branches never use it.
    String cusRtCls = "";

    BigDecimal tpcId = null;
    BigDecimal lastProdClsId = Global.UNKNOWN_ID;

    PriceValue price = null;
    // The three holders carry different result types. price2 receives PriceValue objects, price3 a
    // plain BigDecimal unit cost, and price4 the product class record sets. Each lookup overwrites
    // its holder.
    VariantHolder price2 = new VariantHolder();
    VariantHolder price3 = new VariantHolder();
    VariantHolder price4 = new VariantHolder();

    // Both formula tables are built from their system parameters on every call, with getValueByEnv
    // given no extra parameters. The PSC table serves SELL pricing and the RTC table serves PURT
    // pricing.
    PatternedCodeTable cusRtClsTable = new PatternedCodeTable(sysParameterHome.
        getValueByEnv("REPAIR_PSC_TYPE_FORMULA", null));
    PatternedCodeTable rtcTypeCodeTable = new PatternedCodeTable(sysParameterHome.
        getValueByEnv("REPAIR_RTC_TYPE_FORMULA", null));
    // The price source depends on the delivery mode; a mode other than TRAN, PURT, SELL or RETL
    // appends no item lines, and the head is still saved.
    if (delivMode.equals("TRAN")) {
      // The transfer price source is read once per note, so every TRAN line of one note is priced
      // from the same source even if the parameter changes during the call.
      String tpFlag = sysParameterHome.getValue("TRANSFER_PRICE_SOURCE");
      // 逐行处理
      for (int i = 0; i < lines.recordCount(); i++) {
        // Each source line yields exactly one item line. The record is appended before its price
        // is known and filled in after the cache check below.
        iRec = items.append();
        tpcId = lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        // Prices are looked up only when the product class changes from the previous line, so
        // lines of the same class reuse one price; lines sorted by class need fewer lookups.
        // lastProdClsId starts at Global.UNKNOWN_ID so the first line always triggers a lookup.
        if (!lastProdClsId.equals(tpcId)) {
          // TRANSFER_PRICE_SOURCE selects purchase, sales, unit cost or vendor list price; any
          // other value falls back to the retail price of the issuing warehouse.
          if (tpFlag.equals("PP")) { //进货价
            // Purchase and sales prices here are asked for this unit against Global.GLOBAL_ID,
            // with type SP and no price class. The PURT and SELL branches instead name the
            // receiving unit and a mapped class.
            if (!purchasePriceHome.get(unitId, Global.GLOBAL_ID, "SP", null, tpcId,
                                       price2, fault)) {
              throw new IllogicException(fault.value);
            }
            price = (PriceValue)price2.value;
          } else if (tpFlag.equals("SP")) { //销售价
            if (!saleManualOrderHome.get(unitId, Global.GLOBAL_ID, "SP", null,
                                         tpcId, price2, fault)) {
              throw new IllogicException(fault.value);
            }
            price = (PriceValue)price2.value;
          } else if (tpFlag.equals("UC")) { // 单位成本
            // Stock cost is read per unit across all warehouses with Global.GLOBAL_ID. price3 then
            // holds a BigDecimal rather than a PriceValue, so a PriceValue is built from it below.
            if (!stockCostHome.getByUnit(unitId, Global.GLOBAL_ID, tpcId, price3,
                                         fault)) {
              throw new IllogicException(fault.value);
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
              throw new IllogicException(fault.value);
            }
            price = new PriceValue();
            price.unitPrice = ( (RecordSet[])price4.value)[0].getRecord(0).
                getField("LST_PRICE").getNumber();
            price.discountRate = BigDecimal.ONE;
            price.finalPrice = price.unitPrice;
          } else { //主仓零售价
            // The fallback uses the issuing warehouse's retail price of type PB. The RETL branch
            // uses the same lookup.
            if (!retailPriceHome.get(unitId, warehId, "PB", tpcId, price2, fault)) {
              throw new IllogicException(fault.value);
            }
            price = (PriceValue)price2.value;
          }
          lastProdClsId = tpcId;
        }

        // copyFrom copies the source line's matching fields first. The sets after it then override
        // LINE_NUM, prices, tax, cost and quantities, so those values come from this method rather
        // than the source row.
        iRec.copyFrom(lines.getRecord(i), null);
        // Line numbers follow the loop position starting at 1; for example, the third source line
        // becomes LINE_NUM 3 regardless of its order in the source set.
        iRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));

        iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
        iRec.getField("DISC_RATE").setNumber(price.discountRate);
        iRec.getField("FNL_PRICE").setNumber(price.finalPrice);

        // Tax and cost fields are set to zero on every generated line, so only prices, quantities
        // and the computed value differ between lines.
        iRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        iRec.getField("TAX").setNumber(BigDecimal.ZERO);
        iRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        iRec.getField("COST").setNumber(BigDecimal.ZERO);
        // negate flips both expected and actual quantity, so the note reverses stock movement
        // rather than repeating it.
        if (negate) {
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
                                         getField("QTY").getNumber());
        }
        // Line value is final price times quantity, rounded half up to 2 decimals; with negate the
        // quantity is negative, so VAL is negative too, e.g. 12.5 x -3 = -37.50.
        iRec.getField("VAL").setNumber(new
                                       BigDecimal(price.finalPrice.doubleValue() *
            iRec.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.
            ROUND_HALF_UP));
        // post commits the line into items, and the next iteration appends a fresh record. The
        // price cache variables carry over between iterations.
        iRec.post();
      }

    } else if (delivMode.equals("PURT")) {
      // 逐行处理
      for (int i = 0; i < lines.recordCount(); i++) {
        iRec = items.append();
        tpcId = lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        // PURT and SELL need REP_KIND and TRBL_TYPE in the source lines. Every execute query whose
        // result is passed to these two modes selects both columns.
        String repKind = lines.getRecord(i).getField("REP_KIND").getString();
        String trblType = lines.getRecord(i).getField("TRBL_TYPE").getString();
        // The return class comes from the formula in REPAIR_RTC_TYPE_FORMULA, keyed by repair kind
        // and trouble type, and is passed to the purchase price lookup for the receiving unit.
        cusRtCls = rtcTypeCodeTable.get(new String[] {repKind, trblType}, null);
        // This branch compares with compareTo instead of equals, so class ids that differ only in
        // BigDecimal scale count as the same class and reuse the cached price.
        if (lastProdClsId.compareTo(tpcId) != 0) {
          // The receiving unit rcvUnitId and the mapped class cusRtCls are both passed, so the
          // price depends on the destination. The same product class can therefore price
          // differently on successive hops of one chain.
          if (!purchasePriceHome.get(unitId,
                                     rcvUnitId,
                                     "SP",
                                     cusRtCls,
                                     tpcId,
                                     price2, fault)) {
            throw new IllogicException(fault.value);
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
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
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
        tpcId = lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        String repKind = lines.getRecord(i).getField("REP_KIND").getString();
        String trblType = lines.getRecord(i).getField("TRBL_TYPE").getString();
        // The class here comes from REPAIR_PSC_TYPE_FORMULA rather than the RTC formula used for
        // PURT, and is passed to the sales price lookup for the receiving unit.
        cusRtCls = cusRtClsTable.get(new String[] {repKind, trblType}, null);
        // The cache test uses equals here, so class ids equal in value but different in scale,
        // such as 5 and 5.0, cause a fresh lookup. The PURT branch uses compareTo instead.
        if (!lastProdClsId.equals(tpcId)) {
          // The sales price is taken for the receiving unit with the PSC class, mirroring the PURT
          // lookup on the sales side.
          if (!saleManualOrderHome.get(unitId,
                                       rcvUnitId,
                                       "SP",
                                       cusRtCls,
                                       tpcId,
                                       price2, fault)) {
            throw new IllogicException(fault.value);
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
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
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
        // rplProdVal is the line's replacement value. The RETL detail queries in execute select
        // and group by RPL_PROD_VAL so that it reaches this branch.
        BigDecimal rplProdVal;
        iRec = items.append();
        tpcId = lines.getRecord(i).getField("PROD_CLS_ID").
            getNumber();
        rplProdVal = lines.getRecord(i).getField("RPL_PROD_VAL").
            getNumber();
        if (!lastProdClsId.equals(tpcId)) {
          // This is the retail base price of type PB for the issuing warehouse, cached per product
          // class like the other branches.
          if (!retailPriceHome.get(unitId, warehId, "PB", tpcId, price2, fault)) {
            throw new IllogicException(fault.value);
          }
          price = (PriceValue)price2.value;
          lastProdClsId = tpcId;
        }

        iRec.copyFrom(lines.getRecord(i), null);
        iRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));

        // 如果有换件费,价格以换件费为准
        if (rplProdVal !=null && rplProdVal.compareTo(BigDecimal.ZERO)!=0) {
          // A non-zero replacement value becomes FNL_PRICE directly. The retail price then only
          // decides UNIT_PRICE and the discount rate shown beside it.
          iRec.getField("FNL_PRICE").setNumber(rplProdVal);
          if (price.unitPrice != null && price.unitPrice.compareTo(BigDecimal.ZERO)!=0) {
            iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
            // The rate is computed in double and is not rounded. For example, 80 over a unit price
            // of 100 stores the full binary expansion of 0.8 rather than exactly 0.8.
            iRec.getField("DISC_RATE").setNumber(new BigDecimal(rplProdVal.doubleValue()/price.unitPrice.doubleValue()));
          } else {
            // Without a usable base price, the replacement value is also used as the unit price
            // with a rate of 1, which avoids dividing by zero or by null.
            iRec.getField("UNIT_PRICE").setNumber(rplProdVal);
            iRec.getField("DISC_RATE").setNumber(BigDecimal.ONE);
          }
        } else {
          // Without a replacement value the line takes the retail PriceValue unchanged, exactly as
          // the TRAN fallback would.
          iRec.getField("UNIT_PRICE").setNumber(price.unitPrice);
          iRec.getField("DISC_RATE").setNumber(price.discountRate);
          iRec.getField("FNL_PRICE").setNumber(price.finalPrice);
        }

        iRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        iRec.getField("TAX").setNumber(BigDecimal.ZERO);
        iRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        iRec.getField("COST").setNumber(BigDecimal.ZERO);
        if (negate) {
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber().
                                              negate());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
                                         getField("QTY").getNumber().negate());
        } else {
          iRec.getField("EXPD_QTY").setNumber( lines.getRecord(i).
                                              getField("QTY").getNumber());
          iRec.getField("QTY").setNumber( lines.getRecord(i).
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

    // The four delta sets follow the structure order of head, items, picking and racking. Picking
    // and racking are saved empty, matching the head flags that turn those steps off.
    DeltaRecordSet[] deltaRecs =
        new DeltaRecordSet[]
        {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
        new DeltaRecordSet()};
    RecordSetHelper.saveToDeltaRecordSet(head, deltaRecs[0]);
    RecordSetHelper.saveToDeltaRecordSet(items, deltaRecs[1]);
    RecordSetHelper.saveToDeltaRecordSet(pickingDetails, deltaRecs[2]);
    RecordSetHelper.saveToDeltaRecordSet(rackingDetails, deltaRecs[3]);
    // docNum receives the generated note key from add and is then passed to confirm and deliver,
    // so all three calls act on the same note.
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
        // Any failing step throws with that step's message. A note already added before a failed
        // confirm or deliver is not removed here, but execute's catch then marks the whole
        // transaction for rollback.
        throw new Exception(fault.value);
      }
    } finally {
      //revoke passkey
      if (!pkGranted) {
        sysUserPaHome.revokePasskey();
      }
      // OWNER_ID is restored to srcUnitId rather than to a value saved earlier. execute passes the
      // settlement order's unit in this position on every call.
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          srcUnitId);
    }
  }

  /**
   * This holds the same SELECT text as detailQuery below: the repair order number and remarks from
   * RPS_DTL, with no filter of its own.
   */
  private static final String DETAIL_REMARKS_QUERY = "SELECT A.RPO_NUM, A.REMARKS FROM RPS_DTL A ";

  /**
   * Executes a repair settle order: marks it as executed, updates the linked repair
   * orders and posts the stock, retail bill and current account entries.
   *
   * @return true表示成功执行，false表示执行失败
   */
  public boolean execute(
      Object input,
      VariantHolder<Object> output,
      VariantHolder<String> error
  ) throws RemoteException {
    try {

      // input is an array: [0] is the unit id and [1] is the settle order number. The same
      // array is passed to the extensions and to the read-back at the end.
      Object args[] = (Object[])input;
      // Both key parts are read through casts, so an input of another shape fails here, before any
      // update is made.
      final BigDecimal unitId = (BigDecimal)args[0];
      final String rpsNum = (String)args[1];
      // The caller's OWNER_ID is saved so that every temporary switch to another unit can
      // restore it.
      final BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // statement is re-prepared for each query in turn. The other named statements created
      // further down keep one prepared text while their loop runs, and statement is used for other
      // queries inside some of those loops.
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());
      // One server time is used for both the execution stamp and every operation step, so
      // all of them carry the same time.
      final Date txTime =
          WaiterFactory.getWaiter(
                SysInformationHome.class).now();
      // userPaHome serves both the execute permission check here and the temporary passkey grants
      // around every retail bill and voucher generated below.
      final SysUserPaHome userPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      // The caller must hold REPAIR_SETTLE_ORDER_EXECUTE. A refusal throws with the
      // validator's message before anything is written.
      if (!userPaHome
          .validate(
              null,
              "REPAIR_SETTLE_ORDER_EXECUTE",
              Global.UNKNOWN_ID,
              error
          )
      ) {
        throw new Exception(error.value);
      }
      statement
          .prepare(
              "UPDATE RPS " +
              "SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME " +
              "WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS " +
              "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
          );
      // EX and EFFECTIVE 'T' are written in the same statement as the executor id and the single
      // txTime, so the state change and its stamp cannot diverge.
      statement.setString("NEW_PROGRESS", "EX");
      statement.setString("NEW_EFFECTIVE", "T");
      statement.setBigDecimal(
          "EXTR_ID",
          (BigDecimal)WaiterFactory.getSession().getContext().
              getTopic("USER_ID")
      );
      statement.setTimestamp("EXEC_TIME", new Timestamp(txTime.getTime()));
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("RPS_NUM", rpsNum);
      // The guard requires progress CK, so only a checked order can be executed. An order still at
      // PG or CN updates zero rows.
      statement.setString("PROGRESS", "CK");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      // The conditional update doubles as the state check. It matches only an order of this
      // unit and number that is at progress CK and neither suspended nor cancelled, and it
      // moves that order to EX and effective. Zero rows means the order is in any other
      // state or does not exist, and the whole transaction is rolled back.
      if (statement.executeUpdate() == 0) {
        throw
            new IllogicException(
                MessageFormat
                    .format(
                        DataModel
                            .getDefault()
                            .getSentence(
                                "MSG_DOC_CAN_NOT_BE_EXECUTED"
                            ),
                        DataModel
                            .getDefault()
                            .getCaption(
                                "RPS"
                            ),
                        rpsNum
                    )
            );
      }
      // Each linked repair order is rewritten with its own DOC_DATE. No value changes, but
      // the rows are written within this transaction before they are read and updated below.
      statement.prepare(
          "UPDATE RPO SET " +
          "DOC_DATE = DOC_DATE " +
          "WHERE EXISTS " +
          "(SELECT 1 " +
          "FROM RPS_DTL A " +
          "WHERE " +
          "A.UNIT_ID = :UNIT_ID " +
          "AND A.RPS_NUM = :RPS_NUM " +
          "AND A.RPO_NUM = RPO.RPO_NUM)"
      );
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("RPS_NUM", rpsNum);
      statement.executeUpdate();
      // The include and reversal flags are read after the guard update. They are therefore the
      // values of the order that was just moved to EX in this transaction.
      statement.prepare(
          "SELECT A.UNIT_HIER_ID, A.DS_INCLD, A.RT_INCLD, " +
          "A.FEE_INCLD, A.MON_INCLD, A.IS_REV " +
          "FROM RPS A " +
          "WHERE " +
          "A.UNIT_ID = :UNIT_ID " +
          "AND A.RPS_NUM = :RPS_NUM"
      );
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("RPS_NUM", rpsNum);
      ResultSet rs = statement.executeQuery();
      Object[] outputs = null;
      // The flags are kept as strings and interpreted with BoolStr.getBoolean at each test, so
      // every branch below reads the same raw values.
      String _UNIT_HIER_ID = "";
      String _DS_INCLD = "";
      String _RT_INCLD = "";
      String _FEE_INCLD = "";
      String _MON_INCLD = "";
      String _IS_REV = "";
      // The row is present, because the guarded update above has just matched this order.
      rs.next();
      _UNIT_HIER_ID = rs.getString("UNIT_HIER_ID");
      _DS_INCLD = rs.getString("DS_INCLD");
      _RT_INCLD = rs.getString("RT_INCLD");
      _FEE_INCLD = rs.getString("FEE_INCLD");
      _MON_INCLD = rs.getString("MON_INCLD");
      _IS_REV = rs.getString("IS_REV");
      rs.close();
      // checkConfirmable runs again on the same key. It reports failure only by throwing, never
      // through error, so a blocked order ends in this method's catch and rolls back the EX update
      // made above.
      this.checkConfirmable(input, error);
      // Any column whose group is not included is set to itself. This keeps the same
      // statement shape and leaves that settled flag untouched.
      statement
          .prepare(
              "UPDATE RPO SET " +
              (BoolStr.getBoolean(_DS_INCLD) ? 
                  "DS_STLD = :DS_STLD, " : "DS_STLD = DS_STLD, "
              ) +
              (BoolStr.getBoolean(_RT_INCLD) ? 
                  "RT_STLD = :RT_STLD, " : "RT_STLD = RT_STLD, "
              ) +
              (BoolStr.getBoolean(_FEE_INCLD) ? 
                  "FEE_STLD = :FEE_STLD, " : "FEE_STLD = FEE_STLD, "
              ) +
              (BoolStr.getBoolean(_MON_INCLD) ? 
                  "MON_STLD = :MON_STLD" : "MON_STLD = MON_STLD"
              ) + " " +
              "WHERE " +
              "EXISTS (SELECT 1 " +
              "FROM RPS_DTL " +
              "WHERE " +
              "UNIT_ID = :UNIT_ID " +
              "AND RPS_NUM = :RPS_NUM " +
              "AND RPO.RPO_NUM = RPO_NUM)"
          );
      // Only the parameters that appear in the built SQL are bound below. An excluded group has no
      // named parameter at all, which is why each binding sits inside its include test.
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("RPS_NUM", rpsNum);
      // When not reversing, the settled flag takes the include flag's value, which is true
      // here. A reversal clears it to "F". The same rule applies to each of the four groups
      // below.
      if (BoolStr.getBoolean(_DS_INCLD)) {
        if (!BoolStr.getBoolean(_IS_REV)) {
          statement.setString("DS_STLD", _DS_INCLD);
        } else {
          statement.setString("DS_STLD", "F");
        }
      }
      if (BoolStr.getBoolean(_RT_INCLD)) {
        if (!BoolStr.getBoolean(_IS_REV)) {
          statement.setString("RT_STLD", _RT_INCLD);
        } else {
          statement.setString("RT_STLD", "F");
        }
      }
      if (BoolStr.getBoolean(_FEE_INCLD)) {
        if (!BoolStr.getBoolean(_IS_REV)) {
          statement.setString("FEE_STLD", _FEE_INCLD);
        } else {
          statement.setString("FEE_STLD", "F");
        }
      }
      if (BoolStr.getBoolean(_MON_INCLD)) {
        if (!BoolStr.getBoolean(_IS_REV)) {
          statement.setString("MON_STLD", _MON_INCLD);
        } else {
          statement.setString("MON_STLD", "F");
        }
      }
      // One statement updates every repair order linked to this settlement order. The per-order
      // step rows are added next.
      statement.executeUpdate();
      // Each linked repair order's last step and its operating unit and warehouse are loaded
      // once, before any new steps are added.
      RecordSet rpsDetailRs = new RecordSet();
      statement.prepare(
          "SELECT B.RPO_NUM, C.JDG_RSLT, C.PROGRESS, C.REP_PROD_ID, " +
          "C.RPL_PROD_ID, C.LAST_STEP_NUM, D.OP_UNIT_ID, D.OP_WAREH_ID " +
          "FROM (((RPS A " +
          "INNER JOIN RPS_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RPS_NUM = B.RPS_NUM)) " +
          "INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) " +
          "LEFT OUTER JOIN RPO_OP D ON (C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM"
      );
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("RPS_NUM", rpsNum);
      // The linked orders are loaded completely before the loop, so the step inserts and
      // LAST_STEP_NUM updates below do not disturb the rows being iterated.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rpsDetailRs);
      // Two extra statements stay prepared for the whole loop. B inserts the new step row and C
      // advances LAST_STEP_NUM, each executed once per repair order.
      NamedStatement nameStatementB =
          new NamedStatement(TxUnit.getConnection());
      NamedStatement nameStatementC =
          new NamedStatement(TxUnit.getConnection());
      nameStatementB
        .prepare(
          "INSERT INTO RPO_OP(RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, " +
          "RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, " +
          "PROD_ID, REL_DOC_TYPE, REL_DOC_UNIT_ID, " +
          "REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS) " +
          "VALUES(:RPO_NUM, :STEP_NUM, :OP_UNIT_ID, :OP_WAREH_ID, :RPO_OP, :IS_REV, " +
          ":CPD_UNIT_ID, :CPD_WAREH_ID, :PROD_ID, :REL_DOC_TYPE, :REL_DOC_UNIT_ID, " +
          ":REL_DOC_NUM, :OPR_ID, :OP_TIME, :REMARKS)"
        );
      nameStatementC
        .prepare(
          "UPDATE RPO " +
          "SET LAST_STEP_NUM = :LAST_STEP_NUM " +
          "WHERE RPO_NUM = :RPO_NUM"
        );
      // One PS operation step is appended per repair order of this settle order. The new
      // step number is LAST_STEP_NUM + 1, for example 3 becomes 4, and the order is then
      // advanced to that step. LAST_STEP_NUM must not be null, because the add would fail
      // and roll everything back.
      for (int i = 0; i < rpsDetailRs.recordCount(); i++) {
        String rpoNum =
            rpsDetailRs.getRecord(i).getField("RPO_NUM").getString();
        BigDecimal repProdId = 
            rpsDetailRs.getRecord(i).getField("REP_PROD_ID").getNumber();
        BigDecimal lastStepNum = 
            rpsDetailRs.getRecord(i).getField("LAST_STEP_NUM").getNumber();
        BigDecimal opUnitId = 
            rpsDetailRs.getRecord(i).getField("OP_UNIT_ID").getNumber();
        BigDecimal opWarehId = 
            rpsDetailRs.getRecord(i).getField("OP_WAREH_ID").getNumber();
        // The warehouse and unit of the new step come from the order's current last step
        // through the left join, so they are null when no step row matches.
        nameStatementB.setString("RPO_NUM", rpoNum);
        nameStatementB.setBigDecimal(
            "STEP_NUM",
            lastStepNum.add(BigDecimal.ONE)
        );
        nameStatementB.setBigDecimal("OP_UNIT_ID", opUnitId);
        nameStatementB.setBigDecimal("OP_WAREH_ID", opWarehId);
        nameStatementB.setString("RPO_OP", "PS");
        // The step records the settle order's own reversal flag, so a reversal appears as
        // a reversed PS step rather than a removed one.
        nameStatementB.setString("IS_REV", _IS_REV);
        // A PS step has no counterpart unit or warehouse, so both are bound as null.
        nameStatementB.setBigDecimal("CPD_UNIT_ID", null);
        nameStatementB.setBigDecimal("CPD_WAREH_ID", null);
        // PROD_ID records the repaired product of the repair order, not its replacement.
        nameStatementB.setBigDecimal("PROD_ID", repProdId);
        // The related document is the settlement order itself, identified by type RPS, its unit
        // and its number.
        nameStatementB.setString("REL_DOC_TYPE", "RPS");
        nameStatementB.setBigDecimal("REL_DOC_UNIT_ID", unitId);
        nameStatementB.setString("REL_DOC_NUM", rpsNum);
        nameStatementB.setBigDecimal(
            "OPR_ID",
            (BigDecimal)WaiterFactory.getSession().getContext().
                getTopic("USER_ID")
        );
        nameStatementB.setTimestamp(
            "OP_TIME", 
            new Timestamp(txTime.getTime())
        );
        nameStatementB.setString("REMARKS", null);
        nameStatementB.executeUpdate();
        // The same incremented number is written back, so LAST_STEP_NUM equals the step just
        // inserted. For example, 3 becomes 4 in both rows.
        nameStatementC
          .setBigDecimal("LAST_STEP_NUM", lastStepNum.add(BigDecimal.ONE));
        nameStatementC.setString("RPO_NUM", rpoNum);
        nameStatementC.executeUpdate();
      }
      // Both statements are closed after the loop; the later flows use statement and
      // nameStatementD instead.
      nameStatementB.close();
      nameStatementC.close();
      // Parameter values read by environment use OWNER_ID from this map. It is cleared and
      // refilled for each unit checked.
      SysParameterHome stationHome = WaiterFactory.getWaiter(SysParameterHome.class);
      // voucherInfo is shared by every voucher built in the fee and money sections and is
      // reassigned to fresh record sets before each getStructure call.
      VariantHolder voucherInfo = new VariantHolder();
      // nameStatementD is re-prepared for each flow below with that flow's detail query. It is
      // executed once per group row while statement runs the group and hierarchy queries.
      NamedStatement nameStatementD =
          new NamedStatement(TxUnit.getConnection());
      int ii = 0;
      HashMap parameters = new HashMap();
      // parameters starts with the settlement order's unit. It is later cleared and refilled with
      // whichever unit a stock-management test concerns, so each unit's own setting is read.
      parameters.put("OWNER_ID", unitId);
      CompanyHome companyHome = WaiterFactory.getWaiter(CompanyHome.class);
      VariantHolder companyRs = new VariantHolder();
      // companyRs starts as an empty record set and is passed to every company lookup below. Some
      // lookups reset it to a fresh set first.
      companyRs.value = new RecordSet();
      // Not reversing: goods move out along the chain first, delivery note before receipt,
      // then the retail notes and bills are generated. The else branch handles reversal with
      // the same flows taken in the opposite direction.
      if (!BoolStr.getBoolean(_IS_REV)) {
        if (BoolStr.getBoolean(_RT_INCLD)) {
          // Repaired or replaced items (R, L) of kind C that have a return warehouse.
          // Each distinct return warehouse gets one RTRT receipt covering the counts
          // grouped by product.
          RecordSet etruRs = new RecordSet();
          // WAREH E supplies each return warehouse's owner as RT_UNIT_ID, and the join to RPS C
          // ties rows to this order's header. DISTINCT leaves one row per return warehouse and
          // owner, and each row becomes one receipt.
          statement
            .prepare(
              "SELECT " +
              "DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
              "AND B.RT_WAREH_ID IS NOT NULL "
            );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "R");
          statement.setString("JDG_RSLT2", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              etruRs
          );
          // This groups by product class, product and REP_PROD_VAL, so equal products with
          // different values become separate lines. QTY counts repair orders, one unit each, in
          // the group.
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
              "COUNT(B.REP_PROD_ID) AS QTY, B.REP_PROD_VAL " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
              "AND B.RT_WAREH_ID = :RT_WAREH_ID " +
              "GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_PROD_VAL"
          );
          // The fixed parameters are bound once before the loop; only RT_WAREH_ID changes per
          // group row.
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "R");
          nameStatementD.setString("JDG_RSLT2", "L");
          // One receipt per distinct return warehouse. Its quantities are the repaired
          // products counted per product class, product and product value.
          for (int i = 0; i < etruRs.recordCount(); i++) {
            BigDecimal rtWarehId 
                = etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal rtUnitId 
                = etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            // The receipt goes into the return warehouse with no delivering unit or warehouse. Its
            // RTRT lines are priced from the retail base price, or from REP_PROD_VAL when that is
            // non-zero.
            this.postSettlementReceipts(
                unitId,
                rpsNum,
                rtUnitId,
                rtWarehId,
                null,
                null,
                "RTRT",
                BoolStr.getBoolean(_IS_REV),
                qtyRs,
                error
            );
          }
        }
        // Goods of kind C move from the return warehouse to the reclaim warehouse. Both
        // warehouses must be set, and one row is processed per distinct pair.
        if (BoolStr.getBoolean(_DS_INCLD)) {
          RecordSet etruRsB = new RecordSet();
          statement
            .prepare(
              "SELECT " +
              "DISTINCT B.RT_WAREH_ID, B.RCL_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, " +
              "F.OWNER_ID AS RCL_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
              "AND B.RT_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL "
            );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "R");
          statement.setString("JDG_RSLT2", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              etruRsB
          );
          // This detail adds REP_KIND and TRBL_TYPE because the PURT notes and SLRT receipts built
          // from it map both through the formula tables to choose a price class.
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
              "COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND " +
              "B.RT_WAREH_ID = :RT_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID " +
              "GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "R");
          nameStatementD.setString("JDG_RSLT2", "L");
          for (int i = 0; i < etruRsB.recordCount(); i++) {
            BigDecimal rtWarehId 
                = etruRsB.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal rclWarehId 
                = etruRsB.getRecord(i).getField("RCL_WAREH_ID").getNumber();
            BigDecimal rtUnitId 
                = etruRsB.getRecord(i).getField("RT_UNIT_ID").getNumber();
            BigDecimal rclUnitId 
                = etruRsB.getRecord(i).getField("RCL_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            // When the two warehouses belong to different units, goods travel along
            // the unit hierarchy through each intermediate unit. Each unit on the path
            // sends a delivery note and receives through a receipt. When both belong
            // to the same unit, a local transfer is used instead.
            if ((rtUnitId == null || rclUnitId == null) || 
                rtUnitId.compareTo(rclUnitId) != 0
            ) {
              // Both units' hierarchy paths are read within the order's own UNIT_HIER_ID. A unit
              // with no row there keeps an empty path, and an empty hierB makes the whole of hierA
              // the remainder to split.
              statement.prepare(
                  "SELECT UNIT_HIER_ID, HIERARCHY " +
                  "FROM SYS_UNIT_HIER_DTL " +
                  "WHERE UNIT_ID = :UNIT_ID " +
                  "AND UNIT_HIER_ID = :UNIT_HIER_ID"
              );
              statement.setBigDecimal("UNIT_ID", rtUnitId);
              statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              // Only UNIT_ID is rebound for the second lookup; UNIT_HIER_ID keeps the value bound
              // before the first execution.
              statement.setBigDecimal("UNIT_ID", rclUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              // intermediate units between the two units in the hierarchy
              ArrayList tunList = new ArrayList();
              // hierB is expected to be a prefix of hierA, so what remains is the
              // path below the reclaim unit. For example, a reclaim path "1|5|" and
              // a return path "1|5|8|12" leave "8|12". Walking it backwards gives
              // [12, 8], with the reclaim unit itself dropped. A trailing empty
              // piece or a non-numeric piece makes new BigDecimal throw, and the
              // whole order rolls back.
              String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
              for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
                if (rclUnitId.compareTo(
                    new BigDecimal(dsModifyingUnitValues[j])) != 0
                  ) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              // The first hop goes into the default transit warehouse of the first
              // intermediate unit. A missing value or a zero stops execution with
              // the company code in the message.
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The first delivery goes from the return side to the first
              // intermediate unit, or straight to the reclaim warehouse when the
              // path is empty.
              this
                .generateDeliveryNote(
                  unitId,
                  rpsNum,
                  rtUnitId,
                  rtWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rclUnitId,
                  tunList.size() > 0 ? outTranWarehId : rclWarehId,
                  "PURT",
                  BoolStr.getBoolean(_IS_REV),
                  qtyRs,
                  error
                );
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              // For each intermediate unit, the receipt is booked from the previous
              // hop and then the delivery note is sent onward. inUnitId and
              // inWarehId carry the previous sender, so index 0 receives from the
              // return unit.
              for (int j = 0; j < tunList.size(); j++) {
                // Each intermediate unit's default transit warehouse is where it receives from the
                // previous hop and where its onward note leaves from. A null or zero value stops
                // execution with that company's code.
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }	
                BigDecimal inTranWarehId = null;
                // Every hop except the last also reads a transit warehouse and uses it as the
                // receiving warehouse of the note sent to tunList.get(j + 1). The last hop sends
                // to the reclaim warehouse instead.
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                // Each hop is a pair: an SLRT receipt into the intermediate unit's transit
                // warehouse, then a PURT note onward. Both are built from the same qtyRs lines, so
                // quantities match along the chain.
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == 0 ? rtUnitId : inUnitId,
                    j == 0 ? rtWarehId : inWarehId,
                    "SLRT",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == tunList.size() - 1 ? rclUnitId : (BigDecimal)tunList.get(j + 1),
                    j == tunList.size() - 1 ? rclWarehId : inTranWarehId,
                    "PURT",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                // The current unit and its transit warehouse become the sender for the next hop's
                // receipt and, after the loop, for the final receipt at the reclaim unit.
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              ii = 0;
              parameters.clear();
              // The stock-management parameter is read with OWNER_ID set to the reclaim unit, so
              // the receiving unit's own setting decides where the last receipt lands.
              parameters.put("OWNER_ID", rclUnitId);
              // With repair stock management on for the reclaim unit, the final
              // receipt goes into its default repair holding warehouse instead of
              // the reclaim warehouse. That warehouse must be set and non-zero.
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal rhdWarehId = null;
              if (isStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(rclUnitId, companyRs, error))
                  throw new Exception(error.value);

                RecordSet companyRsVal = (RecordSet)companyRs.value;
                rhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The final receipt at the reclaim unit comes from the last
              // intermediate unit, or directly from the return side when there were
              // no intermediates.
              this
                .postSettlementReceipts(
                  unitId,
                  rpsNum,
                  rclUnitId,
                  isStockMgmt ? rhdWarehId : rclWarehId,
                  tunList.size() > 0 ? inUnitId : rtUnitId,
                  tunList.size() > 0 ? inWarehId : rtWarehId,
                  "SLRT",
                  BoolStr.getBoolean(_IS_REV),
                  qtyRs,
                  error
                );
            } else {
              // Both ends share one unit, so only that unit's stock-management setting is
              // consulted and no hierarchy path is needed.
              parameters.clear();
              parameters.put("OWNER_ID", rtUnitId);
              // Same unit on both ends. With stock management on, goods are
              // transferred into the repair holding warehouse. Otherwise a transfer
              // is made only when the two warehouses differ.
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              if (isStockMgmt) {
                if (!companyHome.get(rtUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal rhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                // A TRAN note from the return warehouse into the repair holding warehouse. It is
                // paired below with a TRAN receipt on the same unit, so stock leaves one warehouse
                // and enters the other.
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    rtUnitId,
                    rtWarehId,
                    rtUnitId,
                    rhdWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                // The receipt mirrors the note: it is received into the holding warehouse with the
                // return warehouse of the same unit as the sender.
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    rtUnitId,
                    rhdWarehId,
                    rtUnitId,
                    rtWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
              }
              // Without stock management, a local TRAN pair is made only when the
              // warehouses differ. Identical warehouses need no movement.
              if (!isStockMgmt && rtWarehId.compareTo(rclWarehId) != 0) {
                // The local TRAN pair moves goods from the return warehouse to the reclaim
                // warehouse, a note out and a receipt in, both within the return unit.
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    rtUnitId,
                    rtWarehId,
                    rtUnitId,
                    rclWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    rtUnitId,
                    rclWarehId,
                    rtUnitId,
                    rtWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
              }
            }
          }
          RecordSet c1tRs = new RecordSet();
          statement
            .prepare(
              "SELECT " +
              "B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, " +
              "F.OWNER_ID AS RCL_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
              "AND B.REG_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL " +
              "GROUP BY B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID"
          );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "I");
          statement.setString("JDG_RSLT1", "R");
          statement.setString("JDG_RSLT2", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              c1tRs
          );
          // IS_CMS is a grouping key here too, so orders that differ only in IS_CMS get separate
          // notes and receipts even between the same two warehouses.
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
              "COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND " +
              "B.REG_WAREH_ID = :REG_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID AND " +
              "B.IS_CMS = :IS_CMS " +
              "GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "I");
          nameStatementD.setString("JDG_RSLT1", "R");
          nameStatementD.setString("JDG_RSLT2", "L");
          int ik = 0;
          for (int i = 0; i < c1tRs.recordCount(); i++) {
            BigDecimal regWarehId 
                = c1tRs.getRecord(i).getField("REG_WAREH_ID").getNumber();
            BigDecimal rclWarehId 
                = c1tRs.getRecord(i).getField("RCL_WAREH_ID").getNumber();
            BigDecimal regUnitId 
                = c1tRs.getRecord(i).getField("REG_UNIT_ID").getNumber();
            BigDecimal rclUnitId 
                = c1tRs.getRecord(i).getField("RCL_UNIT_ID").getNumber();
            String isCms = c1tRs.getRecord(i).getField("IS_CMS").getString();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
            nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
            nameStatementD.setString("IS_CMS", isCms);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            // A missing owner on either side counts as different units and sends the group through
            // the hierarchy path rather than the local transfer.
            if ((regUnitId == null || rclUnitId == null) || 
                regUnitId.compareTo(rclUnitId) != 0
            ) {
              statement.prepare(
                  "SELECT UNIT_HIER_ID, HIERARCHY " +
                  "FROM SYS_UNIT_HIER_DTL " +
                  "WHERE UNIT_ID = :UNIT_ID " +
                  "AND UNIT_HIER_ID = :UNIT_HIER_ID"
              );
              statement.setBigDecimal("UNIT_ID", regUnitId);
              statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", rclUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              // The remainder of the registration unit's path after the reclaim unit's path is
              // walked backwards, as in the kind C flow, from the end of the string toward the
              // reclaim unit.
              String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
              for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
                if (rclUnitId.compareTo(
                    new BigDecimal(dsModifyingUnitValues[j])) != 0
                  ) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              ik = 0;
              parameters.clear();
              parameters.put("OWNER_ID", regUnitId);
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal warehId = null;
              // With stock management at the registration unit, goods leave from its
              // repair holding warehouse instead of the registration warehouse.
              if (isStockMgmt) {
                if (!companyHome.get(regUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal rhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                warehId = rhdWarehId;
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The first note leaves from the holding warehouse when the registration unit
              // manages repair stock, and otherwise from the registration warehouse. It goes to
              // the first intermediate unit's transit warehouse, or straight to the reclaim
              // warehouse when the path is empty.
              this
                .generateDeliveryNote(
                  unitId,
                  rpsNum,
                  regUnitId,
                  isStockMgmt ? warehId : regWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rclUnitId,
                  tunList.size() > 0 ? outTranWarehId : rclWarehId,
                  "PURT",
                  BoolStr.getBoolean(_IS_REV),
                  qtyRs,
                  error
                );
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }	
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                // This is the same hop pair as the kind C flow: an SLRT receipt into the
                // intermediate unit, then a PURT note toward the next unit or the reclaim
                // warehouse.
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == 0 ? regUnitId : inUnitId,
                    j == 0 ? regWarehId : inWarehId,
                    "SLRT",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == tunList.size() - 1 ? rclUnitId : (BigDecimal)tunList.get(j + 1),
                    j == tunList.size() - 1 ? rclWarehId : inTranWarehId,
                    "PURT",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              ik = 0;
              parameters.clear();
              parameters.put("OWNER_ID", rclUnitId);
              // The reclaim side has its own stock-management test, read under the reclaim unit's
              // OWNER_ID and independent of the registration unit's setting.
              boolean isRclStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal rhdWarehId = null;
              if (isRclStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(rclUnitId, companyRs, error))
                  throw new Exception(error.value);

                RecordSet companyRsVal = (RecordSet)companyRs.value;
                rhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The last receipt lands in the reclaim unit's holding warehouse or its reclaim
              // warehouse. It comes from the last intermediate unit, or from the registration side
              // when there were none.
              this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    rclUnitId,
                    isRclStockMgmt ? rhdWarehId : rclWarehId,
                    tunList.size() > 0 ? inUnitId : regUnitId,
                    tunList.size() > 0 ? inWarehId : regWarehId,
                    "SLRT",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", regUnitId);
              // Same unit: a local transfer is made only without stock management
              // and only when the warehouses differ.
              if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
                  && regWarehId.compareTo(rclWarehId) != 0) {
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    regUnitId,
                    regWarehId,
                    rclUnitId,
                    rclWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                    .postSettlementReceipts(
                        unitId,
                        rpsNum,
                        rclUnitId,
                        rclWarehId,
                        regUnitId,
                        regWarehId,
                        "TRAN",
                        BoolStr.getBoolean(_IS_REV),
                        qtyRs,
                        error
                      );
              }
            }
          }
          // Replaced items (L) of kind C: the replacement product travels from the
          // issuing warehouse back to the return side. Quantities count RPL_PROD_ID
          // instead of the repaired product.
          RecordSet c3tRs = new RecordSet();
          // STL_WAREH_ID and its owner are selected as well, because both the sending warehouse
          // and the final receipt depend on whether settlement happens at the issuing unit or at
          // the return unit.
          statement
            .prepare(
              "SELECT DISTINCT " +
              "B.RT_WAREH_ID, B.RIS_WAREH_ID, B.STL_WAREH_ID, " +
              "E.OWNER_ID AS RT_UNIT_ID, " +
              "F.OWNER_ID AS RIS_UNIT_ID, G.OWNER_ID AS STL_UNIT_ID " +
              "FROM (((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH G ON (B.STL_WAREH_ID = G.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
              "AND B.RT_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL "
            );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
                c3tRs
          );
          // PRODUCT is joined on RPL_PROD_ID, so the class, product and count all belong to the
          // replacement product rather than the repaired one.
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
              "COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
              "AND B.RT_WAREH_ID = :RT_WAREH_ID " +
              "AND B.RIS_WAREH_ID = :RIS_WAREH_ID " +
              "GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "L");
          int iklm = 0;
          for (int i = 0; i < c3tRs.recordCount(); i++){
            BigDecimal rtWarehId 
                = c3tRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal risWarehId	
                = c3tRs.getRecord(i).getField("RIS_WAREH_ID").getNumber();
            BigDecimal stlWarehId	
                = c3tRs.getRecord(i).getField("STL_WAREH_ID").getNumber();
            BigDecimal rtUnitId 
                = c3tRs.getRecord(i).getField("RT_UNIT_ID").getNumber();							
            BigDecimal risUnitId 
                = c3tRs.getRecord(i).getField("RIS_UNIT_ID").getNumber();
            BigDecimal stlUnitId 
                = c3tRs.getRecord(i).getField("STL_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            if ((rtUnitId == null || risUnitId == null) || 
                rtUnitId.compareTo(risUnitId) != 0
            ) {
              // Unlike most flows, this lookup is not limited to the order's UNIT_HIER_ID. The
              // first row returned for each unit supplies its path.
              statement.prepare(
                  "SELECT UNIT_HIER_ID, HIERARCHY " +
                  "FROM SYS_UNIT_HIER_DTL " +
                  "WHERE UNIT_ID = :UNIT_ID"
              );
              statement.setBigDecimal("UNIT_ID", rtUnitId);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", risUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
              // This path is read forward, so the order of the intermediate units is
              // the reverse of the repaired-goods flows above.
              for (int j = 0; j < dsModifyingUnitValues.length; j++) {
                if (risUnitId.compareTo(
                    new BigDecimal(dsModifyingUnitValues[j])) != 0
                  ) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              iklm = 0;
              parameters.clear();
              parameters.put("OWNER_ID", risUnitId);
              // Stock management is tested for the issuing unit, which decides whether the
              // replacement leaves from a repair holding warehouse.
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal risRhdWarehId = null;
              if (isStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(risUnitId, companyRs, error))
                  throw new Exception(error.value);

                RecordSet companyRsVal = (RecordSet)companyRs.value;
                risRhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (risRhdWarehId == null || risRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The sender's warehouse depends on stock management at the issuing
              // unit. With it on, the settlement warehouse is used when the
              // settlement unit is the issuing unit, and the repair holding
              // warehouse otherwise. With it off, the issuing warehouse is used.
              this
                .generateDeliveryNote(
                  unitId,
                  rpsNum,
                  risUnitId,
                  isStockMgmt ? (stlUnitId.compareTo(risUnitId) == 0 ? stlWarehId : risRhdWarehId) : risWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rtUnitId,
                  tunList.size() > 0 ? outTranWarehId : rtWarehId,
                  "SELL",
                  BoolStr.getBoolean(_IS_REV),
                  qtyRs,
                  error
                );
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                // Index 0 receives from the issuing unit. When stock management is
                // on there, the warehouse is the repair holding one, matching the
                // warehouse the first note was sent from.
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == 0 ? risUnitId : inUnitId,
                    j == 0 ? (isStockMgmt ? risRhdWarehId : risWarehId) : inWarehId,
                    "PURC",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == tunList.size() - 1 ? rtUnitId : (BigDecimal)tunList.get(j + 1),
                    j == tunList.size() - 1 ? rtWarehId : inTranWarehId,
                    "SELL",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              iklm = 0;
              parameters.clear();
              parameters.put("OWNER_ID", rtUnitId);
              // The return unit's own setting is tested separately, under its own OWNER_ID, to
              // decide how the receiving end books the goods.
              boolean isRtStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              // With stock management at the return unit and settlement at that same
              // unit, goods are received into the repair holding warehouse. They are
              // then moved by transfer from the settlement warehouse to the return
              // warehouse, but only when the two differ.
              if (isRtStockMgmt && stlUnitId.compareTo(rtUnitId) == 0) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(rtUnitId, companyRs, error))
                  throw new Exception(error.value);

                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal rhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    rtUnitId,
                    rhdWarehId,
                    tunList.size() > 0 ? inUnitId : risUnitId,
                    tunList.size() > 0 ? inWarehId : risWarehId,
                    "PURC",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                if (stlWarehId.compareTo(rtWarehId) != 0) {
                  this
                    .generateDeliveryNote(
                      unitId,
                      rpsNum,
                      rtUnitId,
                      stlWarehId,
                      rtUnitId,
                      rtWarehId,
                      "TRAN",
                      BoolStr.getBoolean(_IS_REV),
                      qtyRs,
                      error
                    );
                  this
                    .postSettlementReceipts(
                      unitId,
                      rpsNum,
                      rtUnitId,
                      rtWarehId,
                      rtUnitId,
                      stlWarehId,
                      "TRAN",
                      BoolStr.getBoolean(_IS_REV),
                      qtyRs,
                      error
                    );
                }
              }
              // In every other case the receipt goes straight into the return
              // warehouse.
              if (!isRtStockMgmt || stlUnitId.compareTo(rtUnitId) != 0) {
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    rtUnitId,
                    rtWarehId,
                    tunList.size() > 0 ? inUnitId : risUnitId,
                    tunList.size() > 0 ? inWarehId : risWarehId,
                    "PURC",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
              }
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", rtUnitId);
              if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
                  && rtWarehId.compareTo(risWarehId) != 0) {
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    risUnitId,
                    risWarehId,
                    rtUnitId,
                    rtWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                    .postSettlementReceipts(
                        unitId,
                        rpsNum,
                        rtUnitId,
                        rtWarehId,
                        rtUnitId,
                        risWarehId,
                        "TRAN",
                        BoolStr.getBoolean(_IS_REV),
                        qtyRs,
                        error
                      );
              }
            }
          }
          // Replaced items of kind I: the replacement moves from the issuing warehouse
          // back to the registration warehouse.
          RecordSet c4tRs = new RecordSet();
          statement
            .prepare(
              "SELECT " +
              "B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, " +
              "F.OWNER_ID AS RIS_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
              "AND B.REG_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL " +
              "GROUP BY B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID"
          );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "I");
          statement.setString("JDG_RSLT1", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              c4tRs
          );
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
              "COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
              "AND B.REG_WAREH_ID = :REG_WAREH_ID AND B.RIS_WAREH_ID = :RIS_WAREH_ID " +
              "AND B.IS_CMS = :IS_CMS " +
              "GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "I");
          nameStatementD.setString("JDG_RSLT1", "L");
          int iklmn = 0;
          for (int i = 0; i < c4tRs.recordCount(); i++) {
            BigDecimal regWarehId 
                = c4tRs.getRecord(i).getField("REG_WAREH_ID").getNumber();
            BigDecimal risWarehId 
                = c4tRs.getRecord(i).getField("RIS_WAREH_ID").getNumber();
            BigDecimal regUnitId 
                = c4tRs.getRecord(i).getField("REG_UNIT_ID").getNumber();
            BigDecimal risUnitId 
                = c4tRs.getRecord(i).getField("RIS_UNIT_ID").getNumber();
            String isCms = c4tRs.getRecord(i).getField("IS_CMS").getString();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
            nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
            nameStatementD.setString("IS_CMS", isCms);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            // Here the registration unit's path is expected to extend the issuing
            // unit's path, so the substring is taken from hierB using hierA's length.
            if (regUnitId.compareTo(risUnitId) != 0) {
              statement.prepare(
                  "SELECT UNIT_HIER_ID, HIERARCHY " +
                  "FROM SYS_UNIT_HIER_DTL " +
                  "WHERE UNIT_ID = :UNIT_ID " +
                  "AND UNIT_HIER_ID = :UNIT_HIER_ID"
              );
              statement.setBigDecimal("UNIT_ID", risUnitId);
              statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", regUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              String[] dsModifyingUnitValues = hierB.substring(hierA.length()).split("\\|");
              // The remainder is walked forward, so tunList keeps the order in which units appear
              // in the path string, minus the issuing unit.
              for (int j = 0; j < dsModifyingUnitValues.length; j++) {
                if (risUnitId.compareTo(
                    new BigDecimal(dsModifyingUnitValues[j])) != 0
                  ) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              iklmn = 0;
              parameters.clear();
              parameters.put("OWNER_ID", risUnitId);
              // Only the issuing unit's stock-management setting is read here. The registration
              // end always receives straight into the registration warehouse.
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal risRhdWarehId = null;
              if (isStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(risUnitId, companyRs, error))
                  throw new Exception(error.value);

                RecordSet companyRsVal = (RecordSet)companyRs.value;
                risRhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (risRhdWarehId == null || risRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The first SELL note leaves the issuing unit from its holding warehouse when it
              // manages repair stock, otherwise from the issuing warehouse, toward the first hop
              // or the registration warehouse.
              this
                .generateDeliveryNote(
                  unitId,
                  rpsNum,
                  risUnitId,
                  isStockMgmt ? risRhdWarehId : risWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : regUnitId,
                  tunList.size() > 0 ? outTranWarehId : regWarehId,
                  "SELL",
                  BoolStr.getBoolean(_IS_REV),
                  qtyRs,
                  error
                );
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                // Each intermediate unit receives with PURC and sends on with SELL, the opposite
                // pairing from the repaired-goods flows, which use SLRT and PURT.
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == 0 ? risUnitId : inUnitId,
                    j == 0 ? (isStockMgmt ? risRhdWarehId : risWarehId) : inWarehId,
                    "PURC",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == tunList.size() - 1 ? regUnitId : (BigDecimal)tunList.get(j + 1),
                    j == tunList.size() - 1 ? regWarehId : inTranWarehId,
                    "SELL",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              // The final receipt at the registration unit uses the last hop's unit
              // and warehouse. With no intermediate units, it uses the issuing side.
              this
                .postSettlementReceipts(
                  unitId,
                  rpsNum,
                  regUnitId,
                  regWarehId,
                  tunList.size() > 0 ? inUnitId : risUnitId,
                  tunList.size() > 0 ? inWarehId : (isStockMgmt ? risRhdWarehId : risWarehId),
                  "PURC",
                  BoolStr.getBoolean(_IS_REV),
                  qtyRs,
                  error
                );
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", regUnitId);
              if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
                  && regWarehId.compareTo(risWarehId) != 0) {
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    risUnitId,
                    risWarehId,
                    regUnitId,
                    regWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    regUnitId,
                    regWarehId,
                    regUnitId,
                    risWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    qtyRs,
                    error
                  );
              }
            }
          }
        }
        // Replaced items of kind C get a RETL delivery note per return warehouse, with no
        // counterpart unit or warehouse.
        if (BoolStr.getBoolean(_RT_INCLD)) {
          RecordSet etruRs = new RecordSet();
          // Only kind C replacement orders, result L, with a return warehouse are selected, one
          // row per return warehouse and its owner.
          statement
            .prepare(
              "SELECT " +
              "DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
              "AND B.RT_WAREH_ID IS NOT NULL "
            );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              etruRs
          );
          // RPL_PROD_VAL is selected and grouped because the RETL branch of generateDeliveryNote
          // prices each line from it whenever it is non-zero.
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
              "COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
              "AND B.RT_WAREH_ID = :RT_WAREH_ID " +
              "GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "L");
          for (int i = 0; i < etruRs.recordCount(); i++) {
            BigDecimal rtWarehId 
                = etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal rtUnitId 
                = etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            // The RETL note has no receiving unit or warehouse. Each line's value follows either
            // the replacement value or the retail base price of the return warehouse.
            this
              .generateDeliveryNote(
                unitId,
                rpsNum,
                rtUnitId,
                rtWarehId,
                null,
                null,
                "RETL",
                BoolStr.getBoolean(_IS_REV),
                qtyRs,
                error
              );
          }
          // Retail bills are created only when the REPAIR_RETAIL_BILL_GENERATE parameter
          // is true. One bill is made per repair order that has a return warehouse.
          if (BoolStr.getBoolean(stationHome.getValue("REPAIR_RETAIL_BILL_GENERATE"))) {
            // Each kind C repair order with result R or L and a return warehouse gets its own
            // bill. PRODUCT is joined on the repaired product to supply the class used for
            // pricing.
            RecordSet retailRs = new RecordSet();
            statement
              .prepare(
                "SELECT " +
                "A.RPO_NUM, B.REG_WAREH_ID, B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, " +
                "B.REP_PROD_ID, B.RPL_PROD_ID, G.PROD_CLS_ID, B.JDG_RSLT " +
                "FROM (((((RPS_DTL A " +
                "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
                "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
                "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
                "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
                "INNER JOIN PRODUCT G ON (B.REP_PROD_ID = G.PROD_ID))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
                "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
                "AND B.RT_WAREH_ID IS NOT NULL "
              );
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RPS_NUM", rpsNum);
            statement.setString("REP_KIND", "C");
            statement.setString("JDG_RSLT1", "R");
            statement.setString("JDG_RSLT2", "L");
            RecordSetHelper.loadFromResultSet(
                statement.executeQuery(),
                retailRs
            );
            RetailBillHome retailBillHome = WaiterFactory.getWaiter(RetailBillHome.class);
            VariantHolder structure = new VariantHolder();
            // The structure array has seven slots, but only the first three get record sets before
            // getStructure. The header and detail are then taken from slots 0 and 1.
            RecordSet[] structureSets = new RecordSet[7];
            structureSets[0] = new RecordSet();
            structureSets[1] = new RecordSet();
            structureSets[2] = new RecordSet();
            structure.value = structureSets;
            if (!retailBillHome.getStructure(
                structure,
                error)
               ) {
              throw new Exception(error.value);
            }
            RecordSet retailBillForm = ((RecordSet[])structure.value)[0];
            RecordSet retailBillFormB = ((RecordSet[])structure.value)[1];
            // statement now holds the STL_RLB_NUM update and runs once per bill at the end of the
            // loop; nothing else uses statement inside the loop.
            statement
              .prepare(
                "UPDATE RPO SET " +
                "STL_RLB_NUM = :RLB_NUM " +
                "WHERE RPO_NUM = :RPO_NUM"
              );
            // A separate statement sets each new bill's status, because statement is kept for the
            // repair order link written right after it.
            NamedStatement nameStatementE = 
                new NamedStatement(TxUnit.getConnection());
            nameStatementE
              .prepare(
                "UPDATE RLB A SET " +
                "A.PROGRESS = :PROGRESS, A.EFFECTIVE = :EFFECTIVE, " +
                "A.REVERSED = :REVERSED " +
                "WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM"
            );
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            // The price cache is local to the bill loop and keyed by the repaired product's class.
            // Rows of the same class in a row reuse one lookup.
            BigDecimal lastProdClsId = Global.UNKNOWN_ID;
            PriceValue priceInfo = null;
            VariantHolder priceInfoRs = new VariantHolder();
            for (int i = 0; i < retailRs.recordCount(); i++) {
              BigDecimal rtUnitId 
                  = retailRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
              BigDecimal rtWarehId 
                  = retailRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
              String jdgRslt = retailRs.getRecord(i).getField("JDG_RSLT").getString();
              // The header and detail sets are cleared for every bill, so each add
              // carries exactly one header row and only this bill's lines.
              retailBillForm.clear();
              retailBillFormB.clear();
              Record retailBillRecord = retailBillForm.append();
              // The bill is raised with the return warehouse as its shop, owned by the return
              // unit, which is also the OWNER_ID used when it is added.
              retailBillRecord.getField("SHOP_ID").setNumber(rtWarehId);
              retailBillRecord.getField("UNIT_ID").setNumber(rtUnitId);
              // Header values: shop type SS, no locations, kind S, customer validated, no
              // approval, not yet effective, progress PS and not reversed, with BK_RLB_NUM set to
              // the literal RPO. The status is then changed directly after the add.
              retailBillRecord.getField("SHOP_TYPE").setString("SS");
              retailBillRecord.getField("LOC_ADOPTED").setString("F");
              retailBillRecord.getField("RLB_KIND").setString("S");
              retailBillRecord.getField("CUST_VALD").setString("T");
              retailBillRecord.getField("APV_REQD").setString("F");
              retailBillRecord.getField("EFFECTIVE").setString("F");
              retailBillRecord.getField("PROGRESS").setString("PS");
              retailBillRecord.getField("REVERSED").setString("F");
              retailBillRecord.getField("IS_REV").setString("F");
              retailBillRecord.getField("BK_RLB_NUM").setString("RPO");
              retailBillRecord.post();
              Record retailBillRecordB = retailBillFormB.append();
              BigDecimal curProdClsid = retailRs.getRecord(i).getField("PROD_CLS_ID").getNumber();
              // The price is looked up again only when the product class changes
              // from the previous row. It is cached for consecutive rows of the same
              // class. UNKNOWN_ID as the start value forces the first lookup.
              if (!lastProdClsId.equals(curProdClsid)) {
                if (!retailPriceHome
                    .get(
                      rtUnitId,
                      rtWarehId,
                      "PB",
                      curProdClsid,
                      priceInfoRs,
                      error)
                     ) {
                  throw new IllogicException(error.value);
                }
                priceInfo = (PriceValue)priceInfoRs.value;
                lastProdClsId = curProdClsid;
              }
              retailBillRecordB.getField("LINE_NUM").setNumber(new BigDecimal((i + 1)));
              retailBillRecordB.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("REP_PROD_ID").getNumber());
              retailBillRecordB.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
              retailBillRecordB.getField("DISC_RATE").setNumber(priceInfo.discountRate);
              retailBillRecordB.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
              // When not reversing, the repaired product is a return line with
              // quantity -1. A reversal turns it into +1.
              if (BoolStr.getBoolean(_IS_REV)) {
                retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE);
              } else {
                retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE.negate());
              }
              // The value is the final price times the quantity, rounded half-up to
              // 2 places. For example, 99.90 × -1 gives -99.90.
              retailBillRecordB.getField("VAL").setNumber(
                  new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordB.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
              );
              retailBillRecordB.getField("RT_MODE").setString("NM");
              // The original-price and group fields are set to Global.UNKNOWN_ID rather than left
              // null, on this line and on any replacement line.
              retailBillRecordB.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.post();
              // A replacement adds a second line for the replacement product. It has
              // the opposite quantity sign to the first line and uses the same price
              // lookup.
              if (jdgRslt != null && jdgRslt.equals("L")) {
                Record retailBillRecordC = retailBillFormB.append();
                retailBillRecordC.getField("LINE_NUM").setNumber(new BigDecimal((i + 2)));
                retailBillRecordC.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("RPL_PROD_ID").getNumber());
                retailBillRecordC.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
                retailBillRecordC.getField("DISC_RATE").setNumber(priceInfo.discountRate);
                retailBillRecordC.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
                if (BoolStr.getBoolean(_IS_REV)) {
                  retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE.negate());
                } else {
                  retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE);
                }
                retailBillRecordC.getField("VAL").setNumber(
                    new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordC.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
                );
                retailBillRecordC.getField("RT_MODE").setString("NM");
                retailBillRecordC.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.post();
              }
              // Seven delta slots are allocated, matching the structure array, but only the header
              // and detail are saved into them. Slot 2 is created empty and the rest stay null.
              DeltaRecordSet[] deltaRecordSet =
                new DeltaRecordSet[7];
              deltaRecordSet[0] = new DeltaRecordSet();
              deltaRecordSet[1] = new DeltaRecordSet();
              deltaRecordSet[2] = new DeltaRecordSet();
              RecordSetHelper.saveToDeltaRecordSet(
                  retailBillForm,
                  deltaRecordSet[0]
                   );
              RecordSetHelper.saveToDeltaRecordSet(
                  retailBillFormB,
                  deltaRecordSet[1]
                   );
              // addRsA receives the new bill's key and is read below. addRsB is passed as the
              // second output of add.
              VariantHolder addRsA = new VariantHolder();
              VariantHolder addRsB = new VariantHolder();
              // The bill is added under the return unit's OWNER_ID with a temporary
              // passkey. The finally block restores the caller's OWNER_ID and
              // revokes the passkey only if it was not held before.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rtUnitId);
              boolean hasPasskey = userPaHome.hasPasskey();
              userPaHome.grantPasskey();
              try {
                if (!retailBillHome
                    .add(
                      null,
                      deltaRecordSet,
                      addRsA,
                      addRsB,
                      error
                       )
                   ) {
                  throw new Exception(error.value);
                }
              } finally {
                if (!hasPasskey) {
                  userPaHome.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
              }
              // The add result holds the new bill's shop id at [0] and its number at
              // [1]. These feed the status update and the link written back to the
              // repair order.
              BigDecimal newShopId = (BigDecimal)((Object[])addRsA.value)[0];
              String newRlbNum = (String)((Object[])addRsA.value)[1];
              // The generated bill is marked PS, effective and reversed directly,
              // and its number is stored on the order as STL_RLB_NUM.
              nameStatementE.setString("PROGRESS", "PS");
              nameStatementE.setString("EFFECTIVE", "T");
              nameStatementE.setString("REVERSED", "T");
              nameStatementE.setBigDecimal("SHOP_ID", newShopId);
              nameStatementE.setString("RLB_NUM", newRlbNum);
              nameStatementE.executeUpdate();
              statement.setString("RLB_NUM", newRlbNum);
              statement.setString("RPO_NUM", retailRs.getRecord(i).getField("RPO_NUM").getString());
              statement.executeUpdate();
            }
            nameStatementE.close();
          }
        }
      } else {
        // Reversal: the replacement-only RETL notes and the retail bills are produced
        // first, before the stock chains are undone.
        if (BoolStr.getBoolean(_RT_INCLD)) {
          // In reversal the RETL notes are built exactly as in the forward branch. Because negate
          // is now true, their quantities and values come out negative.
          RecordSet etruRs = new RecordSet();
          statement
            .prepare(
              "SELECT " +
              "DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
              "AND B.RT_WAREH_ID IS NOT NULL "
            );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              etruRs
          );
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
              "COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
              "AND B.RT_WAREH_ID = :RT_WAREH_ID " +
              "GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "L");
          for (int i = 0; i < etruRs.recordCount(); i++) {
            BigDecimal rtWarehId 
                = etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal rtUnitId 
                = etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            this
              .generateDeliveryNote(
                unitId,
                rpsNum,
                rtUnitId,
                rtWarehId,
                null,
                null,
                "RETL",
                BoolStr.getBoolean(_IS_REV),
                qtyRs,
                error
              );
          }
          // In the forward branch _IS_REV is false, so its bills carry -1 for the repaired product
          // and +1 for a replacement. Here it is true, so the same code produces +1 and -1.
          if (BoolStr.getBoolean(stationHome.getValue("REPAIR_RETAIL_BILL_GENERATE"))) {
            RecordSet retailRs = new RecordSet();
            statement
              .prepare(
                "SELECT " +
                "A.RPO_NUM, B.REG_WAREH_ID, B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, " +
                "B.REP_PROD_ID, B.RPL_PROD_ID, G.PROD_CLS_ID, B.JDG_RSLT " +
                "FROM (((((RPS_DTL A " +
                "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
                "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
                "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
                "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
                "INNER JOIN PRODUCT G ON (B.REP_PROD_ID = G.PROD_ID))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
                "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
                "AND B.RT_WAREH_ID IS NOT NULL "
              );
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RPS_NUM", rpsNum);
            statement.setString("REP_KIND", "C");
            statement.setString("JDG_RSLT1", "R");
            statement.setString("JDG_RSLT2", "L");
            RecordSetHelper.loadFromResultSet(
                statement.executeQuery(),
                retailRs
            );
            RetailBillHome retailBillHome = WaiterFactory.getWaiter(RetailBillHome.class);
            VariantHolder structure = new VariantHolder();
            RecordSet[] structureSets = new RecordSet[7];
            structureSets[0] = new RecordSet();
            structureSets[1] = new RecordSet();
            structureSets[2] = new RecordSet();
            structure.value = structureSets;
            if (!retailBillHome.getStructure(
                structure,
                error)
               ) {
              throw new Exception(error.value);
            }
            RecordSet retailBillForm = ((RecordSet[])structure.value)[0];
            RecordSet retailBillFormB = ((RecordSet[])structure.value)[1];
            statement
              .prepare(
                "UPDATE RPO SET " +
                "STL_RLB_NUM = :RLB_NUM " +
                "WHERE RPO_NUM = :RPO_NUM"
              );
            NamedStatement nameStatementE = 
                new NamedStatement(TxUnit.getConnection());
            nameStatementE
              .prepare(
                "UPDATE RLB A SET " +
                "A.PROGRESS = :PROGRESS, A.EFFECTIVE = :EFFECTIVE, " +
                "A.REVERSED = :REVERSED " +
                "WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM"
            );
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            BigDecimal lastProdClsId = Global.UNKNOWN_ID;
            PriceValue priceInfo = null;
            VariantHolder priceInfoRs = new VariantHolder();
            for (int i = 0; i < retailRs.recordCount(); i++) {
              BigDecimal rtUnitId 
                  = retailRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
              BigDecimal rtWarehId 
                  = retailRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
              String jdgRslt = retailRs.getRecord(i).getField("JDG_RSLT").getString();
              retailBillForm.clear();
              Record retailBillRecord = retailBillForm.append();
              retailBillRecord.getField("SHOP_ID").setNumber(rtWarehId);
              retailBillRecord.getField("UNIT_ID").setNumber(rtUnitId);
              retailBillRecord.getField("SHOP_TYPE").setString("SS");
              retailBillRecord.getField("LOC_ADOPTED").setString("F");
              retailBillRecord.getField("RLB_KIND").setString("S");
              retailBillRecord.getField("CUST_VALD").setString("T");
              retailBillRecord.getField("APV_REQD").setString("F");
              retailBillRecord.getField("EFFECTIVE").setString("F");
              retailBillRecord.getField("PROGRESS").setString("PS");
              retailBillRecord.getField("REVERSED").setString("F");
              retailBillRecord.getField("IS_REV").setString("F");
              retailBillRecord.getField("BK_RLB_NUM").setString("RPO");
              retailBillRecord.post();
              Record retailBillRecordB = retailBillFormB.append();
              BigDecimal curProdClsid = retailRs.getRecord(i).getField("PROD_CLS_ID").getNumber();
              if (!lastProdClsId.equals(curProdClsid)) {
                if (!retailPriceHome
                    .get(
                      rtUnitId,
                      rtWarehId,
                      "PB",
                      curProdClsid,
                      priceInfoRs,
                      error)
                     ) {
                  throw new IllogicException(error.value);
                }
                priceInfo = (PriceValue)priceInfoRs.value;
                lastProdClsId = curProdClsid;
              }
              retailBillRecordB.getField("LINE_NUM").setNumber(new BigDecimal((i + 1)));
              retailBillRecordB.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("REP_PROD_ID").getNumber());
              retailBillRecordB.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
              retailBillRecordB.getField("DISC_RATE").setNumber(priceInfo.discountRate);
              retailBillRecordB.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
              if (BoolStr.getBoolean(_IS_REV)) {
                retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE);
              } else {
                retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE.negate());
              }
              retailBillRecordB.getField("VAL").setNumber(
                  new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordB.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
              );
              retailBillRecordB.getField("RT_MODE").setString("NM");
              retailBillRecordB.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
              retailBillRecordB.post();
              if (jdgRslt != null && jdgRslt.equals("L")) {
                Record retailBillRecordC = retailBillFormB.append();
                retailBillRecordC.getField("LINE_NUM").setNumber(new BigDecimal((i + 2)));
                retailBillRecordC.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("RPL_PROD_ID").getNumber());
                retailBillRecordC.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
                retailBillRecordC.getField("DISC_RATE").setNumber(priceInfo.discountRate);
                retailBillRecordC.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
                if (BoolStr.getBoolean(_IS_REV)) {
                  retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE.negate());
                } else {
                  retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE);
                }
                retailBillRecordC.getField("VAL").setNumber(
                    new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordC.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
                );
                retailBillRecordC.getField("RT_MODE").setString("NM");
                retailBillRecordC.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
                retailBillRecordC.post();
              }
              DeltaRecordSet[] deltaRecordSet =
                new DeltaRecordSet[7];
              deltaRecordSet[0] = new DeltaRecordSet();
              deltaRecordSet[1] = new DeltaRecordSet();
              deltaRecordSet[2] = new DeltaRecordSet();
              RecordSetHelper.saveToDeltaRecordSet(
                  retailBillForm,
                  deltaRecordSet[0]
                   );
              RecordSetHelper.saveToDeltaRecordSet(
                  retailBillFormB,
                  deltaRecordSet[1]
                   );
              VariantHolder addRsA = new VariantHolder();
              VariantHolder addRsB = new VariantHolder();
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID", rtUnitId);
              boolean hasPasskey = userPaHome.hasPasskey();
              userPaHome.grantPasskey();
              try {
                if (!retailBillHome
                    .add(
                      null,
                      deltaRecordSet,
                      addRsA,
                      addRsB,
                      error
                       )
                   ) {
                  throw new Exception(error.value);
                }
              } finally {
                if (!hasPasskey) {
                  userPaHome.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID", ownerId);
              }
              BigDecimal newShopId = (BigDecimal)((Object[])addRsA.value)[0];
              String newRlbNum = (String)((Object[])addRsA.value)[1];
              nameStatementE.setString("PROGRESS", "PS");
              nameStatementE.setString("EFFECTIVE", "T");
              nameStatementE.setString("REVERSED", "T");
              nameStatementE.setBigDecimal("SHOP_ID", newShopId);
              nameStatementE.setString("RLB_NUM", newRlbNum);
              nameStatementE.executeUpdate();
              statement.setString("RLB_NUM", newRlbNum);
              statement.setString("RPO_NUM", retailRs.getRecord(i).getField("RPO_NUM").getString());
              statement.executeUpdate();
            }
            nameStatementE.close();
          }
        }
        if (BoolStr.getBoolean(_DS_INCLD)) {
          RecordSet etruRsB = new RecordSet();
          statement
            .prepare(
              "SELECT " +
              "B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, " +
              "F.OWNER_ID AS RIS_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
              "AND B.REG_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL " +
              "GROUP BY B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID"
          );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "I");
          statement.setString("JDG_RSLT1", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              etruRsB
          );
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
              "COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
              "AND B.REG_WAREH_ID = :REG_WAREH_ID AND B.RIS_WAREH_ID = :RIS_WAREH_ID " +
              "AND B.IS_CMS = :IS_CMS " +
              "GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "I");
          nameStatementD.setString("JDG_RSLT1", "L");
          int ik = 0;
          for (int i = 0; i < etruRsB.recordCount(); i++) {
            BigDecimal regWarehId 
                = etruRsB.getRecord(i).getField("REG_WAREH_ID").getNumber();
            BigDecimal risWarehId 
                = etruRsB.getRecord(i).getField("RIS_WAREH_ID").getNumber();
            BigDecimal regUnitId 
                = etruRsB.getRecord(i).getField("REG_UNIT_ID").getNumber();
            BigDecimal risUnitId 
                = etruRsB.getRecord(i).getField("RIS_UNIT_ID").getNumber();
            String isCms = etruRsB.getRecord(i).getField("IS_CMS").getString();
            // This detail set is named c1tRs here, but it holds the replacement-product quantities
            // for the current group.
            RecordSet c1tRs = new RecordSet();
            nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
            nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
            nameStatementD.setString("IS_CMS", isCms);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                c1tRs
            );
            if (regUnitId.compareTo(risUnitId) != 0) {
              statement.prepare(
                  "SELECT UNIT_HIER_ID, HIERARCHY " +
                  "FROM SYS_UNIT_HIER_DTL " +
                  "WHERE UNIT_ID = :UNIT_ID " +
                  "AND UNIT_HIER_ID = :UNIT_HIER_ID"
              );
              statement.setBigDecimal("UNIT_ID", risUnitId);
              statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", regUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              String[] dsModifyingUnitValues = hierB.substring(hierA.length()).split("\\|");
              // The path is walked backwards here, the opposite order from the
              // forward move, so hops run from the registration side toward the
              // issuing side.
              for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
                if (risUnitId.compareTo(
                    new BigDecimal(dsModifyingUnitValues[j])) != 0
                  ) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              ik = 0;
              parameters.clear();
              parameters.put("OWNER_ID", risUnitId);
              // The issuing unit's stock-management setting decides whether the last note of this
              // reversed chain leaves from its repair holding warehouse.
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal rhdWarehId = null;
              if (isStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(risUnitId, companyRs, error))
                  throw new Exception(error.value);

                RecordSet companyRsVal = (RecordSet)companyRs.value;
                rhdWarehId =
                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The first posting is a receipt at the registration unit from the
              // first intermediate unit, or from the issuing unit when there are
              // none.
              this
                .postSettlementReceipts(
                  unitId,
                  rpsNum,
                  regUnitId,
                  regWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : risUnitId,
                  tunList.size() > 0 ? outTranWarehId : risWarehId,
                  "PURC",
                  BoolStr.getBoolean(_IS_REV),
                  c1tRs,
                  error
                );
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                // Inside this loop the delivery note is generated before the receipt, the opposite
                // of the forward loop's receipt-then-note order.
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == 0 ? regUnitId : (BigDecimal)tunList.get(j + 1),
                    j == 0 ? regWarehId : inTranWarehId,
                    "SELL",
                    BoolStr.getBoolean(_IS_REV),
                    c1tRs,
                    error
                  );
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    (BigDecimal)tunList.get(j),
                    outTunWarehId,
                    j == tunList.size() - 1 ? risUnitId : inUnitId,
                    j == tunList.size() - 1 ? (isStockMgmt ? rhdWarehId : risWarehId) : inWarehId,
                    "PURC",
                    BoolStr.getBoolean(_IS_REV),
                    c1tRs,
                    error
                  );
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              // The last note leaves the issuing unit. When stock management is on
              // there, it leaves from the repair holding warehouse.
              this
                .generateDeliveryNote(
                  unitId,
                  rpsNum,
                  risUnitId,
                  isStockMgmt ? rhdWarehId : risWarehId,
                  tunList.size() > 0 ? inUnitId : regUnitId,
                  tunList.size() > 0 ? inWarehId : regWarehId,
                  "SELL",
                  BoolStr.getBoolean(_IS_REV),
                  c1tRs,
                  error
                );
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", regUnitId);
              if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
                  && regWarehId.compareTo(risWarehId) != 0) {
                // In the same-unit case the receipt is also posted before the note, the reverse of
                // the forward order, and both carry negated quantities.
                this
                  .postSettlementReceipts(
                    unitId,
                    rpsNum,
                    regUnitId,
                    regWarehId,
                    regUnitId,
                    risWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    c1tRs,
                    error
                  );
                this
                  .generateDeliveryNote(
                    unitId,
                    rpsNum,
                    risUnitId,
                    risWarehId,
                    regUnitId,
                    regWarehId,
                    "TRAN",
                    BoolStr.getBoolean(_IS_REV),
                    c1tRs,
                    error
                  );
              }
            }
          }
          // Reversal of the kind C replacement flow. With stock management and
          // settlement at the return unit, the transfer undo comes before the receipt
          // into the holding warehouse.
          RecordSet c3tRs = new RecordSet();
          statement.prepare("SELECT DISTINCT B.RT_WAREH_ID, B.RIS_WAREH_ID, B.STL_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, F.OWNER_ID AS RIS_UNIT_ID, G.OWNER_ID AS STL_UNIT_ID FROM (((((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) LEFT OUTER JOIN WAREH G ON (B.STL_WAREH_ID = G.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 AND B.RT_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL ");
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "L");
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), c3tRs);
          // This is the same replacement-product detail as the forward kind C flow, grouped by
          // class, product, kind and trouble type.
          nameStatementD.prepare("SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 AND B.RT_WAREH_ID = :RT_WAREH_ID AND B.RIS_WAREH_ID = :RIS_WAREH_ID GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE");
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "L");
          int iklm = 0;
          for (int i = 0; i < c3tRs.recordCount(); i++) {
            BigDecimal rtWarehId = c3tRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal risWarehId = c3tRs.getRecord(i).getField("RIS_WAREH_ID").getNumber();
            BigDecimal stlWarehId = c3tRs.getRecord(i).getField("STL_WAREH_ID").getNumber();
            BigDecimal rtUnitId = c3tRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
            BigDecimal risUnitId = c3tRs.getRecord(i).getField("RIS_UNIT_ID").getNumber();
            BigDecimal stlUnitId = c3tRs.getRecord(i).getField("STL_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
            RecordSetHelper.loadFromResultSet(nameStatementD.executeQuery(), qtyRs);
            if ((rtUnitId == null || risUnitId == null) || 
                rtUnitId.compareTo(risUnitId) != 0
            ) {
              // Like its forward counterpart, this path lookup filters by unit only and takes the
              // first row returned.
              statement.prepare("SELECT UNIT_HIER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID");
              statement.setBigDecimal("UNIT_ID", rtUnitId);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", risUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
              // Here the remainder is walked backwards, opposite to the forward walk of this flow,
              // so tunList is in the reverse order.
              for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
                if (risUnitId.compareTo(new BigDecimal(dsModifyingUnitValues[j])) != 0) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              iklm = 0;
              parameters.clear();
              parameters.put("OWNER_ID", risUnitId);
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal risRhdWarehId = null;
              if (isStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(risUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                risRhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (risRhdWarehId == null || risRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              iklm = 0;
              parameters.clear();
              parameters.put("OWNER_ID", rtUnitId);
              // The return unit's setting is read after the issuing unit's, each under its own
              // OWNER_ID, because the two ends can differ.
              boolean isRtStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              if (isRtStockMgmt && stlUnitId.compareTo(rtUnitId) == 0) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(rtUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal rhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                if (stlWarehId.compareTo(rtWarehId) != 0) {
                  // The TRAN pair names the same warehouses as in the forward branch, but the
                  // receipt is posted first and both quantities are negated.
                  this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, stlWarehId, "TRAN",
                      BoolStr.getBoolean(_IS_REV), qtyRs, error);
                  this.generateDeliveryNote(unitId, rpsNum, rtUnitId, stlWarehId, rtUnitId, rtWarehId, "TRAN",
                      BoolStr.getBoolean(_IS_REV), qtyRs, error);
                }
                // The receipt into the holding warehouse names tunList.get(0) and its transit
                // warehouse as the sender, or the issuing side when the path is empty.
                this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rhdWarehId,
                    tunList.size() > 0 ? (BigDecimal)tunList.get(0) : risUnitId,
                    tunList.size() > 0 ? outTranWarehId : risWarehId, "PURC",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
              }
              if (!isRtStockMgmt || stlUnitId.compareTo(rtUnitId) != 0) {
                this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rtWarehId,
                    tunList.size() > 0 ? (BigDecimal)tunList.get(0) : risUnitId,
                    tunList.size() > 0 ? outTranWarehId : risWarehId, "PURC",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
              }
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                // For j equal to 0 the note is addressed to the return side; later hops address
                // tunList.get(j + 1) and its transit warehouse.
                this.generateDeliveryNote(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
                    j == 0 ? rtUnitId : (BigDecimal)tunList.get(j + 1), j == 0 ? rtWarehId : inTranWarehId,
                    "SELL", BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.postSettlementReceipts(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
                    j == tunList.size() - 1 ? risUnitId : inUnitId,
                    j == tunList.size() - 1 ? (isStockMgmt ? risRhdWarehId : risWarehId) : inWarehId, "PURC",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              // The final SELL note leaves the issuing unit from the warehouse chosen by the same
              // rule as in the forward flow's first note.
              this.generateDeliveryNote(unitId, rpsNum, risUnitId,
                  isStockMgmt ? (stlUnitId.compareTo(risUnitId) == 0 ? stlWarehId : risRhdWarehId) : risWarehId,
                  tunList.size() > 0 ? inUnitId : rtUnitId, tunList.size() > 0 ? inWarehId : rtWarehId, "SELL",
                  BoolStr.getBoolean(_IS_REV), qtyRs, error);
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", rtUnitId);
              if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
                  && rtWarehId.compareTo(risWarehId) != 0) {
                this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, risWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.generateDeliveryNote(unitId, rpsNum, risUnitId, risWarehId, rtUnitId, rtWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
              }
            }
          }
          RecordSet c4tRs = new RecordSet();
          statement.prepare("SELECT B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, F.OWNER_ID AS RCL_UNIT_ID FROM ((((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.REG_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL GROUP BY B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID");
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "I");
          statement.setString("JDG_RSLT1", "R");
          statement.setString("JDG_RSLT2", "L");
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), c4tRs);
          nameStatementD.prepare("SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.REG_WAREH_ID = :REG_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID AND B.IS_CMS = :IS_CMS GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE");
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "I");
          nameStatementD.setString("JDG_RSLT1", "R");
          nameStatementD.setString("JDG_RSLT2", "L");
          int iklmn = 0;
          for (int i = 0; i < c4tRs.recordCount(); i++) {
            BigDecimal regWarehId = c4tRs.getRecord(i).getField("REG_WAREH_ID").getNumber();
            BigDecimal rclWarehId = c4tRs.getRecord(i).getField("RCL_WAREH_ID").getNumber();
            BigDecimal regUnitId = c4tRs.getRecord(i).getField("REG_UNIT_ID").getNumber();
            BigDecimal rclUnitId = c4tRs.getRecord(i).getField("RCL_UNIT_ID").getNumber();
            String isCms = c4tRs.getRecord(i).getField("IS_CMS").getString();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
            nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
            nameStatementD.setString("IS_CMS", isCms);
            RecordSetHelper.loadFromResultSet(nameStatementD.executeQuery(), qtyRs);
            if ((regUnitId == null || rclUnitId == null) || regUnitId.compareTo(rclUnitId) != 0) {
              statement.prepare("SELECT UNIT_HIER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
              statement.setBigDecimal("UNIT_ID", regUnitId);
              statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", rclUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
              // Here the remainder is walked forward, opposite to the forward flow's backward walk
              // over the same two paths.
              for (int j = 0; j < dsModifyingUnitValues.length; j++) {
                if (rclUnitId.compareTo(new BigDecimal(dsModifyingUnitValues[j])) != 0) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              iklmn = 0;
              parameters.clear();
              parameters.put("OWNER_ID", regUnitId);
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal regRhdWarehId = null;
              if (isStockMgmt) {
                if (!companyHome.get(regUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                regRhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (regRhdWarehId == null || regRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              iklmn = 0;
              parameters.clear();
              parameters.put("OWNER_ID", rclUnitId);
              boolean isRclStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal rclRhdWarehId = null;
              if (isRclStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(rclUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                rclRhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rclRhdWarehId == null || rclRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The first reversed posting is the SLRT receipt at the reclaim end. It comes from
              // the first intermediate unit's transit warehouse, or directly from registration
              // when the path is empty.
              this.postSettlementReceipts(unitId, rpsNum, rclUnitId, isRclStockMgmt ? rclRhdWarehId : rclWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : regUnitId,
                  tunList.size() > 0 ? outTranWarehId : regWarehId, "SLRT",
                  BoolStr.getBoolean(_IS_REV), qtyRs, error);
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                this.generateDeliveryNote(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
                    j == 0 ? rclUnitId : (BigDecimal)tunList.get(j + 1), j == 0 ? rclWarehId : inTranWarehId,
                    "PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.postSettlementReceipts(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
                    j == tunList.size() - 1 ? regUnitId : (BigDecimal)tunList.get(j + 1),
                    j == tunList.size() - 1 ? regWarehId : inTranWarehId, "SLRT",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              // The final PURT note leaves the registration unit from its holding warehouse when
              // it manages repair stock, and otherwise from the registration warehouse.
              this.generateDeliveryNote(unitId, rpsNum, regUnitId, isStockMgmt ? regRhdWarehId : regWarehId,
                  tunList.size() > 0 ? inUnitId : rclUnitId, tunList.size() > 0 ? inWarehId : rclWarehId,
                  "PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", regUnitId);
              if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
                  && regWarehId.compareTo(rclWarehId) != 0) {
                this.postSettlementReceipts(unitId, rpsNum, rclUnitId, rclWarehId, regUnitId, regWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.generateDeliveryNote(unitId, rpsNum, regUnitId, regWarehId, rclUnitId, rclWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
              }
            }
          }
          // Reversal of the kind C repaired-goods flow from return to reclaim.
          RecordSet c5tRs = new RecordSet();
          statement.prepare("SELECT DISTINCT B.RT_WAREH_ID, B.RCL_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, F.OWNER_ID AS RCL_UNIT_ID FROM ((((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.RT_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL ");
          // This reverses the kind C repaired-goods move from return to reclaim. As in the forward
          // flow, both warehouses must be set for a repair order to be included.
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "R");
          statement.setString("JDG_RSLT2", "L");
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), c5tRs);
          nameStatementD.prepare("SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.RT_WAREH_ID = :RT_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE");
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "R");
          nameStatementD.setString("JDG_RSLT2", "L");
          int iklmno = 0;
          for (int i = 0; i < c5tRs.recordCount(); i++) {
            BigDecimal rtWarehId = c5tRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal rclWarehId = c5tRs.getRecord(i).getField("RCL_WAREH_ID").getNumber();
            BigDecimal rtUnitId = c5tRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
            BigDecimal rclUnitId = c5tRs.getRecord(i).getField("RCL_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
            RecordSetHelper.loadFromResultSet(nameStatementD.executeQuery(), qtyRs);
            if ((rtUnitId == null || rclUnitId == null) || rtUnitId.compareTo(rclUnitId) != 0) {
              statement.prepare("SELECT UNIT_HIER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
              statement.setBigDecimal("UNIT_ID", rtUnitId);
              statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
              ResultSet nameRsB = statement.executeQuery();
              String hierA = "";
              if (nameRsB.next()) {
                hierA = nameRsB.getString("HIERARCHY");
              }
              nameRsB.close();
              statement.setBigDecimal("UNIT_ID", rclUnitId);
              ResultSet nameRsC = statement.executeQuery();
              String hierB = "";
              if (nameRsC.next()) {
                hierB = nameRsC.getString("HIERARCHY");
              }
              nameRsC.close();
              ArrayList tunList = new ArrayList();
              // With the example paths, reclaim "1|5|" and return "1|5|8|12", the remainder "8|12"
              // walked forward gives [8, 12]. The first receipt at the reclaim end then names unit
              // 8.
              String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
              for (int j = 0; j < dsModifyingUnitValues.length; j++) {
                if (rclUnitId.compareTo(new BigDecimal(dsModifyingUnitValues[j])) != 0) {
                  tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
                }
              }
              BigDecimal outTranWarehId = null;
              if (tunList.size() > 0) {
                if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              iklmno = 0;
              parameters.clear();
              parameters.put("OWNER_ID", rclUnitId);
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              BigDecimal rhdWarehId = null;
              if (isStockMgmt) {
                companyRs.value = new RecordSet();
                if (!companyHome.get(rclUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                rhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
              }
              // The reclaim end's receipt goes into its holding warehouse when the reclaim unit
              // manages repair stock, and into the reclaim warehouse otherwise.
              this.postSettlementReceipts(unitId, rpsNum, rclUnitId, isStockMgmt ? rhdWarehId : rclWarehId,
                  tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rtUnitId,
                  tunList.size() > 0 ? outTranWarehId : rtWarehId, "SLRT",
                  BoolStr.getBoolean(_IS_REV), qtyRs, error);
              BigDecimal inUnitId = null;
              BigDecimal inWarehId = null;
              for (int j = 0; j < tunList.size(); j++) {
                if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                BigDecimal inTranWarehId = null;
                if (j < tunList.size() - 1) {
                  if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
                    throw new Exception(error.value);
                  RecordSet companyRsVal2 = (RecordSet)companyRs.value;
                  inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
                  if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
                    throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
                        companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
                  }
                }
                this.generateDeliveryNote(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
                    j == 0 ? rclUnitId : (BigDecimal)tunList.get(j + 1), j == 0 ? rclWarehId : inTranWarehId,
                    "PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.postSettlementReceipts(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
                    j == tunList.size() - 1 ? rtUnitId : inUnitId,
                    j == tunList.size() - 1 ? rtWarehId : inWarehId, "SLRT",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                inUnitId = (BigDecimal)tunList.get(j);
                inWarehId = outTunWarehId;
              }
              // The last PURT note leaves the return warehouse for the last intermediate unit, or
              // for the reclaim side when the path is empty.
              this.generateDeliveryNote(unitId, rpsNum, rtUnitId, rtWarehId,
                  tunList.size() > 0 ? inUnitId : rclUnitId, tunList.size() > 0 ? inWarehId : rclWarehId,
                  "PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
            } else {
              parameters.clear();
              parameters.put("OWNER_ID", rtUnitId);
              // Same unit on both ends: with stock management the holding-warehouse TRAN pair is
              // undone. Otherwise only a pair of differing warehouses is undone.
              boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
              if (isStockMgmt) {
                if (!companyHome.get(rtUnitId, companyRs, error))
                  throw new Exception(error.value);
                RecordSet companyRsVal = (RecordSet)companyRs.value;
                BigDecimal rhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                  throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
                      companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rhdWarehId, rtUnitId, rtWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.generateDeliveryNote(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, rhdWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
              }
              // Without stock management, a transfer is undone only when the two
              // warehouses differ.
              if (!isStockMgmt && rtWarehId.compareTo(rclWarehId) != 0) {
                this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rclWarehId, rtUnitId, rtWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
                this.generateDeliveryNote(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, rclWarehId, "TRAN",
                    BoolStr.getBoolean(_IS_REV), qtyRs, error);
              }
            }
          }
        }
        // Reversal of the RTRT receipts for repaired and replaced items of kind C. The
        // receipt takes the reversal flag.
        if (BoolStr.getBoolean(_RT_INCLD)) {
          RecordSet etruRs = new RecordSet();
          statement
            .prepare(
              "SELECT " +
              "DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
              "FROM ((((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
              "LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
              "LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
              "AND B.RT_WAREH_ID IS NOT NULL "
            );
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("RPS_NUM", rpsNum);
          statement.setString("REP_KIND", "C");
          statement.setString("JDG_RSLT1", "R");
          statement.setString("JDG_RSLT2", "L");
          RecordSetHelper.loadFromResultSet(
              statement.executeQuery(),
              etruRs
          );
          // The grouping matches the forward RTRT detail, including REP_PROD_VAL, so the reversed
          // lines are grouped the same way as the forward receipt's lines.
          nameStatementD
            .prepare(
              "SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
              "COUNT(B.REP_PROD_ID) AS QTY, B.REP_PROD_VAL " +
              "FROM (((RPS_DTL A " +
              "INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
              "INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
              "INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
              "B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
              "AND B.RT_WAREH_ID = :RT_WAREH_ID " +
              "GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_PROD_VAL"
          );
          nameStatementD.setBigDecimal("UNIT_ID", unitId);
          nameStatementD.setString("RPS_NUM", rpsNum);
          nameStatementD.setString("REP_KIND", "C");
          nameStatementD.setString("JDG_RSLT1", "R");
          nameStatementD.setString("JDG_RSLT2", "L");
          for (int i = 0; i < etruRs.recordCount(); i++) {
            BigDecimal rtWarehId 
                = etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
            BigDecimal rtUnitId 
                = etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
            RecordSet qtyRs = new RecordSet();
            nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
            RecordSetHelper.loadFromResultSet(
                nameStatementD.executeQuery(),
                qtyRs
            );
            // reverse is true here, so every line's expected and actual quantity is negated and
            // its value turns negative.
            this.postSettlementReceipts(
                unitId,
                rpsNum,
                rtUnitId,
                rtWarehId,
                null,
                null,
                "RTRT",
                BoolStr.getBoolean(_IS_REV),
                qtyRs,
                error
            );
          }
        }
      }
      // Fees are settled between fiscal units when the unit that charged the fee differs
      // from the repairing fiscal unit. Only orders with result P and a non-zero fee count.
      if (BoolStr.getBoolean(_FEE_INCLD)) {
        // The top unit is the hierarchy entry with no owner. If none is found, UNKNOWN_ID
        // stays, which excludes no unit in the query below.
        BigDecimal hqUnitId = Global.UNKNOWN_ID;
        // The top unit is read as a row of this hierarchy with no owner, and only the first such
        // row is used.
        statement
            .prepare(
                "SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL " +
                "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL"
            );
        statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
        ResultSet unitRs = statement.executeQuery();
        if (unitRs.next()) {
          hqUnitId = unitRs.getBigDecimal("UNIT_ID");
        }
        unitRs.close();
        // the document number is embedded as a literal, so its quotes are doubled
        String quotedRpsNum = rpsNum.replace("'", "''");
        // The charging side's fiscal unit, or the warehouse owner when no fiscal unit is
        // set, is credited the fee. The repairing fiscal unit gets the negative fee in the
        // second query, so each order nets to zero over the union.
        String nameStringB =
            "SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM(B.REP_FEE) AS VAL " +
            "FROM ((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
            "INNER JOIN WAREH C ON ($IIF$(B.REP_KIND = 'C', B.RT_WAREH_ID,  B.REG_WAREH_ID) = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
            "AND B.JDG_RSLT IN ('" + "P" + "') AND B.REP_FEE <> 0 AND ($IIF$(B.REP_KIND = '" + "C" +
            "', $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID),  B.REG_FSCL_UNIT_ID) <> B.REP_FSCL_UNIT_ID) " +
            "GROUP BY B.REG_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
        // This half is grouped by REP_FSCL_UNIT_ID alone, while the first half groups by
        // registration warehouse and fiscal unit. One unit may therefore appear in several rows
        // before the outer sum merges them.
        String nameStringC =
            "SELECT B.REP_FSCL_UNIT_ID AS UNIT_ID, SUM(-B.REP_FEE) AS VAL " +
            "FROM ((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
            "INNER JOIN WAREH C ON ($IIF$(B.REP_KIND = 'C', B.RT_WAREH_ID,  B.REG_WAREH_ID) = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
            "AND B.JDG_RSLT IN ('" + "P" + "') AND B.REP_FEE <> 0 AND ($IIF$(B.REP_KIND = '" + "C" +
            "', $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID),  B.REG_FSCL_UNIT_ID) <> B.REP_FSCL_UNIT_ID) " +
            "GROUP BY B.REP_FSCL_UNIT_ID";
        // The union is summed per unit and the top unit is dropped. Rows that net to zero
        // are removed, and the deepest hierarchy paths come first.
        statement
            .prepare(
                "SELECT A.UNIT_ID, SUM(A.VAL) AS VAL, B.OWNER_ID, B.HIERARCHY " +
                "FROM (" + nameStringB + " " +
                "UNION ALL " + nameStringC + ") " +
                "A LEFT OUTER JOIN SYS_UNIT_HIER_DTL B ON " +
                "(A.UNIT_ID = B.UNIT_ID AND B.UNIT_HIER_ID = :UNIT_HIER_ID) " +
                "WHERE A.UNIT_ID <> :HQ_ID " +
                "GROUP BY A.UNIT_ID, B.OWNER_ID, B.HIERARCHY " +
                "HAVING SUM(A.VAL) <> 0 " +
                "ORDER BY B.HIERARCHY DESC"
            );
        // UNIT_HIER_ID ties the outer hierarchy join to the order's hierarchy. HQ_ID removes the
        // top unit from the rows, so it takes part only as an owner.
        statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
        statement.setBigDecimal("HQ_ID", hqUnitId);
        RecordSet c2tRs = new RecordSet();
        RecordSetHelper
          .loadFromResultSet(statement.executeQuery(), c2tRs);
        statement
          .prepare(
              "SELECT OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL " +
              "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"
          );
        statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
        // roll each unit's amount up into its owner unit's row
        for (int i = 0; i < c2tRs.recordCount(); i++) {
          // For example, if unit 12 is owned by 8 with VAL 30 and no later row exists for 8, a row
          // for unit 8 with VAL 30 is inserted. When the loop reaches it, the amount moves up
          // again unless 8's owner is the top unit.
          Record currentRecord = c2tRs.getRecord(i);
          // A null OWNER_ID, meaning no owner in this hierarchy, is replaced by the top unit
          // below. Every row then has an owner for the voucher pair.
          BigDecimal rtOwnerId = 
              !currentRecord.getField("OWNER_ID").isNull() ?
                  currentRecord.getField("OWNER_ID").getNumber() : null;
          BigDecimal rtVal = 
              c2tRs.getRecord(i).getField("VAL").getNumber();
          // Amounts stop rolling at the top unit. A row whose owner is the top keeps its value,
          // and the top unit itself never becomes a row here.
          if (rtOwnerId != null && rtOwnerId.compareTo(hqUnitId) != 0) {
            // The search starts at i + 1 because the owner must come later in the
            // descending hierarchy order. A match found at or before i would already
            // have been processed and would not roll up any further.
            int _targetIndex = c2tRs.locate(i + 1, "UNIT_ID", rtOwnerId, 0);
            if (_targetIndex < 0) {
              for (int k = i + 1; k < c2tRs.recordCount(); k++) {
                // The insert point is the first later row whose owner differs from
                // this one. This keeps the new owner row after all of its
                // siblings, so their amounts are added to it before the new row is
                // itself rolled up.
                if (rtOwnerId.compareTo(c2tRs.getRecord(k).getField("OWNER_ID").getNumber()
                    ) != 0
                     ) {
                  _targetIndex = k;
                  break;
                }
              }
              // When no later row has a different owner, the new row goes at the end
              // of the set so that it is still visited by this loop.
              if (_targetIndex < 0) {
                _targetIndex = c2tRs.recordCount();
              }
              // The inserted owner row needs its own owner and path from the hierarchy. If none is
              // found both stay null, and the loop later gives the row the top unit as owner.
              statement.setBigDecimal("UNIT_ID", rtOwnerId);
              ResultSet nameRs = statement.executeQuery();
              BigDecimal newRtOwnerId = null;
              String newRtHierarchy = null;
              if (nameRs.next()) {
                newRtOwnerId = nameRs.getBigDecimal("OWNER_ID");
                newRtHierarchy = nameRs.getString("HIERARCHY");
              }
              nameRs.close();
              // The insert position is always after i, so the growing set is still covered by the
              // loop condition and the new row is rolled up in turn.
              Record newRecord = c2tRs.insert(_targetIndex);
              newRecord.getField("UNIT_ID").setNumber(rtOwnerId);
              newRecord.getField("OWNER_ID").setNumber(newRtOwnerId);
              newRecord.getField("HIERARCHY").setString(newRtHierarchy);
              newRecord.getField("VAL").setNumber(rtVal);
              newRecord.post();
            } else {
              Record c2tRecord = c2tRs.getRecord(_targetIndex);
              // An owner already present later in the set absorbs this unit's amount; for example,
              // an owner VAL of -10 plus 30 gives 20.
              c2tRecord.getField("VAL").setNumber(c2tRecord.getField("VAL").getNumber().add(rtVal));
            }
          } else if (rtOwnerId == null) {
            currentRecord.getField("OWNER_ID").setNumber(hqUnitId);
          }
        }
        AccountBookHome accountBook =
            WaiterFactory.getWaiter(AccountBookHome.class);
        VariantHolder abInfo = new VariantHolder();
        CurrentAccountHome currentAccount =
              WaiterFactory.getWaiter(CurrentAccountHome.class);
        VariantHolder accountInfo = new VariantHolder();
        CurrentAccountVoucherHome currentAccountVoucher =
              WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
        // Each remaining row posts a voucher pair between the unit and its owner for the unit's
        // rolled amount, in the rolled order of the set.
        for (int i = 0; i < c2tRs.recordCount(); i++) {
          BigDecimal rtUnitId = c2tRs.getRecord(i).getField("UNIT_ID").getNumber();
          BigDecimal rtOwnerId = c2tRs.getRecord(i).getField("OWNER_ID").getNumber();
          BigDecimal rtVal = c2tRs.getRecord(i).getField("VAL").getNumber();
          // A rolled-up value of zero posts nothing. Amounts that cancel out between
          // siblings therefore create no vouchers.
          if (rtVal.compareTo(BigDecimal.ZERO) != 0) {
            // The account book lookup takes a three-slot array with only slot 0 created, and
            // AB_STATUS is read from the first record of that slot.
            RecordSet[] abSets = new RecordSet[3];
            abSets[0] = new RecordSet();
            abInfo.value = abSets;
            if (!accountBook.get(rtUnitId, abInfo, error)) {
              throw new Exception(error.value);
            }
            Record abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
            BigDecimal _ahtAccountId = null;
            // The unit side is posted only when the unit's account book has a status
            // and that status is not "C". Otherwise the unit-side voucher is skipped,
            // but the owner side below is still considered.
            if (!abRecord.getField("AB_STATUS").isNull()
                && !abRecord.getField("AB_STATUS").getString().equals("C")
                 ) {
              accountInfo.value = new RecordSet();
              // The unit's current account with its owner is looked up, and only CA_ID of the
              // first record is used on the voucher line.
              if (!currentAccount.getByUnit(rtUnitId, rtOwnerId, null, accountInfo, error)) {
                throw new Exception(error.value);
              }
              _ahtAccountId =
                  ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
              voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
              if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
                // A failed getStructure throws RemoteException rather than Exception, and the
                // method's catch handles both the same way.
                throw new RemoteException(error.value);
              }
              RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
              RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
              Record voucherRecord = voucherForm.append();
              // Header values: balance form BL, not a memo, and transaction kind OO for the unit
              // side. The counterpart document fields are filled with # and *, with no counterpart
              // unit.
              voucherRecord.getField("CA_VAL_FORM").setString("BL");
              voucherRecord.getField("IS_MEMO").setString("F");
              voucherRecord.getField("CA_TX_KIND").setString("OO");
              voucherRecord.getField("CPD_DOC_TYPE").setString("#");
              voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
              voucherRecord.getField("CPD_DOC_NUM").setString("*");
              voucherRecord.post();
              Record voucherRecordB = voucherBody.append();
              voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
              voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
              // Sign rule for the unit side (OO). When not reversing, a positive
              // value credits it and a negative value debits its absolute amount: 50
              // gives CR 50, and -20 gives DB 20. A reversal keeps the same column
              // choice but with the opposite sign: 50 gives CR -50, and -20 gives DB
              // -20.
              if (BoolStr.getBoolean(_IS_REV)) {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal);
                } else {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
                }
              } else {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
                } else {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal);
                }
              }
              voucherRecordB.post();
              DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
              RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
              RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
              // The voucher is added under the unit's own OWNER_ID with a temporary
              // passkey. The finally block revokes the passkey only if it was not
              // held before and always restores the caller's OWNER_ID, even when
              // posting fails.
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID", rtUnitId);
              boolean hasPasskey = userPaHome.hasPasskey();
              userPaHome.grantPasskey();
              try {
                VariantHolder tempAddInfo = new VariantHolder();
                // The voucher goes through add, confirm, check and post in that
                // order. The || chain stops at the first step that fails, and
                // error then holds that step's message for the exception.
                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
                    || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.check(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
                  throw new Exception(error.value);
                }
              } finally {
                if (!hasPasskey) {
                  userPaHome.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", ownerId);
              }
            }
            // The owner side is the mirror entry (OI) on the owner's account with this
            // unit. It is posted whenever the owner's book is open, whether or not the
            // unit side was posted.
            RecordSet[] ownerAbSets = new RecordSet[3];
            ownerAbSets[0] = new RecordSet();
            abInfo.value = ownerAbSets;
            if (!accountBook.get(rtOwnerId, abInfo, error)) {
              throw new Exception(error.value);
            }
            abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
            if (!abRecord.getField("AB_STATUS").isNull()
                && !abRecord.getField("AB_STATUS").getString().equals("C")
                 ) {
              accountInfo.value = new RecordSet();
              // The owner's account is the one it keeps with this unit, so the arguments are
              // swapped compared with the unit-side lookup.
              if (!currentAccount.getByUnit(rtOwnerId, rtUnitId, null, accountInfo, error)) {
                throw new Exception(error.value);
              }
              _ahtAccountId =
                  ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
              voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
              if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
                throw new RemoteException(error.value);
              }
              RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
              RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
              Record voucherRecord = voucherForm.append();
              voucherRecord.getField("CA_VAL_FORM").setString("BL");
              voucherRecord.getField("IS_MEMO").setString("F");
              voucherRecord.getField("CA_TX_KIND").setString("OI");
              voucherRecord.getField("CPD_DOC_TYPE").setString("#");
              voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
              voucherRecord.getField("CPD_DOC_NUM").setString("*");
              voucherRecord.post();
              Record voucherRecordB = voucherBody.append();
              voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
              voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
              // The owner's side uses the opposite columns from the unit's side.
              // When not reversing, 50 gives DB 50 here against CR 50 on the unit,
              // so the pair balances.
              if (BoolStr.getBoolean(_IS_REV)) {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal);
                } else {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
                }
              } else {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
                } else {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal);
                }
              }
              voucherRecordB.post();
              DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
              RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
              RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
              // Posted under the owner's OWNER_ID, with the same passkey and
              // OWNER_ID restore as the unit-side voucher.
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID", rtOwnerId);
              boolean hasPasskey = userPaHome.hasPasskey();
              userPaHome.grantPasskey();
              try {
                VariantHolder tempAddInfo = new VariantHolder();
                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
                    || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.check(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
                  throw new Exception(error.value);
                }
              } finally {
                if (!hasPasskey) {
                  userPaHome.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", ownerId);
              }
            }
          }
        }
      }
      // Cross-unit money settlement for kind C orders. Registration collects the amount paid
      // in advance, the return unit gives back fee plus value difference, and the settlement
      // warehouse's unit receives STL_VAL.
      if (BoolStr.getBoolean(_MON_INCLD)) {
        // This is the same top-unit lookup as the fee section. It is repeated because hqUnitId
        // there is scoped to that block.
        BigDecimal hqUnitId = Global.UNKNOWN_ID;
        statement
            .prepare(
                "SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL " +
                "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL"
            );
        statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
        ResultSet unitRs = statement.executeQuery();
        if (unitRs.next()) {
          hqUnitId = unitRs.getBigDecimal("UNIT_ID");
        }
        unitRs.close();
        // the document number is embedded as a literal, so its quotes are doubled
        String quotedRpsNum = rpsNum.replace("'", "''");
        // A repair order counts only when it has an advance or a settlement value, and only when
        // its registration, return and settlement fiscal units are not all the same. A null
        // PAID_IN_ADV counts as zero.
        String nameStringB =
            "SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM($IIF$(B.PAID_IN_ADV IS NULL, 0, B.PAID_IN_ADV)) AS VAL " +
            "FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
            "INNER JOIN WAREH C ON (B.REG_WAREH_ID = C.WAREH_ID)) " +
            "INNER JOIN WAREH D ON (B.RT_WAREH_ID = D.WAREH_ID)) " +
            "WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
            "AND B.REP_KIND = '" + "C" + "' AND (B.PAID_IN_ADV <> 0 OR B.STL_VAL <> 0) AND " +
            "(B.REG_FSCL_UNIT_ID <> $IIF$(D.FSCL_UNIT_ID IS NULL, D.OWNER_ID, D.FSCL_UNIT_ID) " +
            "OR B.REG_FSCL_UNIT_ID <> B.STL_FSCL_UNIT_ID " +
            "OR $IIF$(D.FSCL_UNIT_ID IS NULL, D.OWNER_ID, D.FSCL_UNIT_ID) <> B.STL_FSCL_UNIT_ID) " +
            "GROUP BY B.REG_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
        // The return side carries minus the repair fee minus VAL_DIFF; for example, a fee of 20
        // and a difference of 5 give -25 for that return unit.
        String nameStringC =
            "SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM((-B.REP_FEE) + (-B.VAL_DIFF)) AS VAL " +
            "FROM ((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
            "INNER JOIN WAREH C ON (B.RT_WAREH_ID = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
            "AND B.REP_KIND = '" + "C" + "' AND (B.PAID_IN_ADV <> 0 OR B.STL_VAL <> 0) AND " +
            "(B.REG_FSCL_UNIT_ID <> $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) " +
            "OR B.REG_FSCL_UNIT_ID <> B.STL_FSCL_UNIT_ID " +
            "OR $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) <> B.STL_FSCL_UNIT_ID) " +
            "GROUP BY B.RT_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
        // The settlement warehouse's unit gets STL_VAL. In this part alias C is the settlement
        // warehouse and D the return warehouse.
        String nameStringD =
            "SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM(B.STL_VAL) AS VAL " +
            "FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
            "INNER JOIN WAREH C ON (B.STL_WAREH_ID = C.WAREH_ID)) " +
            "INNER JOIN WAREH D ON (B.RT_WAREH_ID = D.WAREH_ID)) " +
            "WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
            "AND B.REP_KIND = '" + "C" + "' AND (B.PAID_IN_ADV <> 0 OR B.STL_VAL <> 0) " +
            "AND (B.REG_FSCL_UNIT_ID <> $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) " +
            "OR B.REG_FSCL_UNIT_ID <> B.STL_FSCL_UNIT_ID " +
            "OR $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) <> B.STL_FSCL_UNIT_ID) " +
            "GROUP BY B.STL_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
        // The three parts are summed per unit, with the top unit and zero totals dropped.
        // Deepest hierarchy paths come first for the roll-up.
        statement
            .prepare(
                "SELECT A.UNIT_ID, SUM(A.VAL) AS VAL, B.OWNER_ID, B.HIERARCHY " +
                "FROM (" + nameStringB + " " +
                "UNION ALL " + nameStringC + " " +
                "UNION ALL " + nameStringD + ") " +
                "A LEFT OUTER JOIN SYS_UNIT_HIER_DTL B ON " +
                "(A.UNIT_ID = B.UNIT_ID AND B.UNIT_HIER_ID = :UNIT_HIER_ID) " +
                "WHERE A.UNIT_ID <> :HQ_ID " +
                "GROUP BY A.UNIT_ID, B.OWNER_ID, B.HIERARCHY " +
                "HAVING SUM(A.VAL) <> 0 " +
                "ORDER BY B.HIERARCHY DESC"
            );
        statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
        statement.setBigDecimal("HQ_ID", hqUnitId);
        RecordSet c2tRs = new RecordSet();
        RecordSetHelper
          .loadFromResultSet(statement.executeQuery(), c2tRs);
        statement
          .prepare(
              "SELECT OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL " +
              "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"
          );
        statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
        // roll each unit's amount up into its owner unit's row
        for (int i = 0; i < c2tRs.recordCount(); i++) {
          Record currentRecord = c2tRs.getRecord(i);
          BigDecimal rtOwnerId = 
              !currentRecord.getField("OWNER_ID").isNull() ?
                  currentRecord.getField("OWNER_ID").getNumber() : null;
          BigDecimal rtVal = 
              c2tRs.getRecord(i).getField("VAL").getNumber();
          // This is the same roll-up as in the fee section: amounts climb to each owner until the
          // owner is the top unit.
          if (rtOwnerId != null && rtOwnerId.compareTo(hqUnitId) != 0) {
            int _targetIndex = c2tRs.locate(i + 1, "UNIT_ID", rtOwnerId, 0);
            if (_targetIndex < 0) {
              for (int k = i + 1; k < c2tRs.recordCount(); k++) {
                if (rtOwnerId.compareTo(c2tRs.getRecord(k).getField("OWNER_ID").getNumber()
                    ) != 0
                     ) {
                  _targetIndex = k;
                  break;
                }
              }
              if (_targetIndex < 0) {
                _targetIndex = c2tRs.recordCount();
              }
              statement.setBigDecimal("UNIT_ID", rtOwnerId);
              ResultSet nameRs = statement.executeQuery();
              BigDecimal newRtOwnerId = null;
              String newRtHierarchy = null;
              if (nameRs.next()) {
                newRtOwnerId = nameRs.getBigDecimal("OWNER_ID");
                newRtHierarchy = nameRs.getString("HIERARCHY");
              }
              nameRs.close();
              Record newRecord = c2tRs.insert(_targetIndex);
              newRecord.getField("UNIT_ID").setNumber(rtOwnerId);
              newRecord.getField("OWNER_ID").setNumber(newRtOwnerId);
              newRecord.getField("HIERARCHY").setString(newRtHierarchy);
              newRecord.getField("VAL").setNumber(rtVal);
              newRecord.post();
            } else {
              Record c2tRecord = c2tRs.getRecord(_targetIndex);
              c2tRecord.getField("VAL").setNumber(c2tRecord.getField("VAL").getNumber().add(rtVal));
            }
          } else if (rtOwnerId == null) {
            currentRecord.getField("OWNER_ID").setNumber(hqUnitId);
          }
        }
        AccountBookHome accountBook =
            WaiterFactory.getWaiter(AccountBookHome.class);
        VariantHolder abInfo = new VariantHolder();
        CurrentAccountHome currentAccount =
              WaiterFactory.getWaiter(CurrentAccountHome.class);
        VariantHolder accountInfo = new VariantHolder();
        CurrentAccountVoucherHome currentAccountVoucher =
              WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
        // Vouchers follow the fee section's pattern: OO on the unit's account with its owner, and
        // OI on the owner's account with the unit.
        for (int i = 0; i < c2tRs.recordCount(); i++) {
          BigDecimal rtUnitId = c2tRs.getRecord(i).getField("UNIT_ID").getNumber();
          BigDecimal rtOwnerId = c2tRs.getRecord(i).getField("OWNER_ID").getNumber();
          BigDecimal rtVal = c2tRs.getRecord(i).getField("VAL").getNumber();
          if (rtVal.compareTo(BigDecimal.ZERO) != 0) {
            RecordSet[] abSets = new RecordSet[3];
            abSets[0] = new RecordSet();
            abInfo.value = abSets;
            if (!accountBook.get(rtUnitId, abInfo, error)) {
              throw new Exception(error.value);
            }
            Record abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
            BigDecimal _ahtAccountId = null;
            if (!abRecord.getField("AB_STATUS").isNull()
                && !abRecord.getField("AB_STATUS").getString().equals("C")
                 ) {
              accountInfo.value = new RecordSet();
              if (!currentAccount.getByUnit(rtUnitId, rtOwnerId, null, accountInfo, error)) {
                throw new Exception(error.value);
              }
              _ahtAccountId =
                  ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
              voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
              if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
                throw new RemoteException(error.value);
              }
              RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
              RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
              Record voucherRecord = voucherForm.append();
              voucherRecord.getField("CA_VAL_FORM").setString("BL");
              voucherRecord.getField("IS_MEMO").setString("F");
              voucherRecord.getField("CA_TX_KIND").setString("OO");
              voucherRecord.getField("CPD_DOC_TYPE").setString("#");
              voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
              voucherRecord.getField("CPD_DOC_NUM").setString("*");
              voucherRecord.post();
              Record voucherRecordB = voucherBody.append();
              voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
              voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
              // Same sign rule as the fee vouchers. When not reversing, positive
              // values are credited and negative values debited by their absolute
              // amount on the unit side. A reversal keeps the columns but flips the
              // sign.
              if (BoolStr.getBoolean(_IS_REV)) {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal);
                } else {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
                }
              } else {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
                } else {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal);
                }
              }
              voucherRecordB.post();
              DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
              RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
              RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
              // The voucher is posted under the unit's OWNER_ID, and the finally block restores
              // the caller's saved ownerId.
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID", rtUnitId);
              boolean hasPasskey = userPaHome.hasPasskey();
              userPaHome.grantPasskey();
              try {
                VariantHolder tempAddInfo = new VariantHolder();
                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
                    || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.check(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
                  throw new Exception(error.value);
                }
              } finally {
                if (!hasPasskey) {
                  userPaHome.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", ownerId);
              }
            }
            RecordSet[] ownerAbSets = new RecordSet[3];
            ownerAbSets[0] = new RecordSet();
            abInfo.value = ownerAbSets;
            if (!accountBook.get(rtOwnerId, abInfo, error)) {
              throw new Exception(error.value);
            }
            abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
            if (!abRecord.getField("AB_STATUS").isNull()
                && !abRecord.getField("AB_STATUS").getString().equals("C")
                 ) {
              accountInfo.value = new RecordSet();
              if (!currentAccount.getByUnit(rtOwnerId, rtUnitId, null, accountInfo, error)) {
                throw new Exception(error.value);
              }
              _ahtAccountId =
                  ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
              voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
              if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
                throw new RemoteException(error.value);
              }
              RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
              RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
              Record voucherRecord = voucherForm.append();
              voucherRecord.getField("CA_VAL_FORM").setString("BL");
              voucherRecord.getField("IS_MEMO").setString("F");
              voucherRecord.getField("CA_TX_KIND").setString("OI");
              voucherRecord.getField("CPD_DOC_TYPE").setString("#");
              voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
              voucherRecord.getField("CPD_DOC_NUM").setString("*");
              voucherRecord.post();
              Record voucherRecordB = voucherBody.append();
              voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
              voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
              // The owner side mirrors the unit side with the columns swapped, so
              // each pair of vouchers balances.
              if (BoolStr.getBoolean(_IS_REV)) {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal);
                } else {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
                }
              } else {
                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
                  voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
                } else {
                  voucherRecordB.getField("DB_VAL").setNumber(rtVal);
                }
              }
              voucherRecordB.post();
              DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
              RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
              RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
              WaiterFactory.getSession().getContext()
                  .registerTopic("OWNER_ID", rtOwnerId);
              boolean hasPasskey = userPaHome.hasPasskey();
              userPaHome.grantPasskey();
              try {
                VariantHolder tempAddInfo = new VariantHolder();
                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
                    || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.check(tempAddInfo.value, null, error)
                    || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
                  throw new Exception(error.value);
                }
              } finally {
                if (!hasPasskey) {
                  userPaHome.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", ownerId);
              }
            }
          }
        }
      }
      // Registered extensions run only after every posting has succeeded, inside the same
      // transaction.
      WedgeManager.run(RepairSettleOrderWaiter.class.getName() + ".execute", input);
      // With no output holder the call simply reports success. Otherwise the order is read
      // back through the home interface and that read decides the result.
      return
        output == null ? true
            : WaiterFactory.getWaiter(
                RepairSettleOrderHome.class
            ).get(input, output, error);
    } catch (Exception e) {
      // Any failure at any step, including a rejected guard update or a missing warehouse
      // setting, rolls back the entire transaction and returns false with the message in
      // error.
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves edits to an order that is still in progress PG. The header delta must hold one modified
   * record, and the key may be changed. Workflow fields are left out of the save, and the saved
   * deltas are returned through output.
   */
  public boolean modify(Object input,
              Object keyOfInput,
              VariantHolder<Object> keyOfOutput,
              VariantHolder<Object> output,
              VariantHolder<String> param) throws RemoteException {
    // The resolver writes on the transaction's connection, so the rollback marked in the catch
    // also covers a key change or a save already made.
    ResolveHelper rh = null;
    NamedStatement st = null;
    try {
      // keyOfInput holds two delta sets: index 0 is the order header and index 1 its detail
      // lines.
      DeltaRecordSet rpsDocDr = ( (DeltaRecordSet[]) keyOfInput)[0];
      DeltaRecordSet rpsDtlDr = ( (DeltaRecordSet[]) keyOfInput)[1];

      // The header must hold exactly one record, in state 2. Any other input is rejected
      // before the database is touched.
      if (rpsDocDr.recordCount() != 1
        || rpsDocDr.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();

      // A null keyOfOutput means the key is unchanged, so input serves as the key from here
      // on.
      if (keyOfOutput.value == null) {
        keyOfOutput.value = input;
      } else {
        // A non-null keyOfOutput is the key the caller wants the order saved under. It is compared
        // part by part with the current key in input.
        BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfOutput.value)[0];
        String rpsNum = (String) ( (Object[]) keyOfOutput.value)[1];

        // The key was changed: move the order and its details to the new key first.
        if (((BigDecimal) ( (Object[]) input)[0]).compareTo(unitId) != 0 ||
          ! ( (String) ( (Object[]) input)[1]).equals(rpsNum)) {
          rh.table = "RPS";
          rh.childTables = new String[] {
            "RPS_DTL"
          };
          // changeKey moves the header and its RPS_DTL rows from input to the key in
          // keyOfOutput.
          rh.changeKey(input, keyOfOutput.value);
          // The child tables are cleared so the later saves apply to one table at a
          // time.
          rh.childTables = null;
        }
      }

      // From here on keyOfOutput.value is the key, whether it was copied from input or supplied by
      // the caller.
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfOutput.value)[0];
      String rpsNum = (String) ( (Object[]) keyOfOutput.value)[1];

      // The key used from here on must belong to the session's owner unit. This runs after
      // any key change, so it is the new key that is tested.
      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      // Permission is validated after any key change, so a refusal relies on the rollback in the
      // catch to undo that change.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_MODIFY", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      st = new NamedStatement(TxUnit.getConnection());
      // This no-op update changes nothing but locks the row and tells whether the order is
      // still in progress "PG", unsuspended and uncancelled. A row count other than 1 means
      // the order is missing or in the wrong state.
      st.prepare(
        "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "PG");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      if (st.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      // One server time fills both a missing DOC_DATE and OP_TIME, so the two agree when the date
      // was left empty.
      Date now = WaiterFactory.getWaiter(
        SysInformationHome.class).
        now();

      // A blank document date defaults to the current system time. A date the client
      // supplied is kept.
      if (rpsDocDr.getNewRecord(0).getField("DOC_DATE").isNull()) {
        rpsDocDr.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // Operator fields always come from the session, overwriting whatever the client sent.
      rpsDocDr.getNewRecord(0).getField("OPR_ID").setNumber( (
        BigDecimal)
        WaiterFactory.getSession().getContext().
        getTopic("USER_ID"));
      rpsDocDr.getNewRecord(0).getField("OPR_NUM").setString( (
        String)
        WaiterFactory.getSession().getContext().
        getTopic("USER_NUMBER"));
      rpsDocDr.getNewRecord(0).getField("OPR_NAME").setString( (
        String)
        WaiterFactory.getSession().getContext().
        getTopic("USER_NAME"));
      rpsDocDr.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      rh.table = "RPS";

      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object> ();

      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("RPS_NUM", rpsNum);

      // foreignKeyValues pins UNIT_ID and RPS_NUM on saved rows to the resolved key, so
      // records cannot be saved under another order.
      rh.option = 1;
      rh.foreignKeyValues = foreignKeyValues;
      // Checker, executor and workflow flags are left out of the save, so only the workflow
      // actions can change them.
      rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID",
        "EXEC_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
        "CANCELLED"};
      // Only header fields outside omitFields are written, so PROGRESS and the other workflow
      // columns keep their stored values.
      rh.save(rpsDocDr);

      // Detail rows are saved only when there are changes. The same map is refilled with the
      // same key for them.
      if (rpsDtlDr.recordCount() > 0) {
        rh.table = "RPS_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("UNIT_ID", unitId);
        foreignKeyValues.put("RPS_NUM", rpsNum);
        rh.save(rpsDtlDr);
      }

      // The output mirrors the input layout, header first and details second, both taken
      // from the saved delta sets.
      DeltaRecordSet[] resultValue = new DeltaRecordSet[2];

      resultValue[0] = new DeltaRecordSet();
      resultValue[1] = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(rpsDocDr, resultValue[0]);
      RecordSetHelper.saveToDeltaRecordSet(rpsDtlDr, resultValue[1]);
      // The output deltas are copies of the inputs after the server-side changes, such as the
      // operator fields and the default date.
      output.value = resultValue;

      return true;

    } catch (Exception e) {
      // param carries the error text back to the caller in place of the exception.
      ExceptionFormat.format(e, param);

      // Marking rollback discards the guard locks and any updates already made in this call.
      TxUnit.setRollback();

      return false;
    }

  }

  /**
   * Deletes an order at progress PG or CN that is neither suspended nor cancelled. It checks the
   * owner, the state guard and the permission, then records an audit entry.
   */
  public boolean remove(Object keyOfInput,
              VariantHolder<String> param) throws RemoteException {
    NamedStatement st = null;
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
      String rpsNum = (String) ( (Object[]) keyOfInput)[1];

      // The order must belong to the session's owner unit. A mismatch throws before any statement
      // runs.
      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      st = new NamedStatement(TxUnit.getConnection());
      // This is the same no-op locking update, but deletion is allowed from either "PG" or
      // "CN".
      st.prepare(
        "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS1", "PG");
      st.setString("PROGRESS2", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      // A row count other than exactly 1 blocks deletion, including when the order is
      // suspended or cancelled.
      if (st.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      // The state guard runs before the permission check here, so the row is already locked when
      // permission is refused.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_DELETE", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      // A fresh resolver on the transaction's connection performs the delete, so the rollback in
      // the catch covers it as well.
      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();

      rh.table = "RPS";
      // The order is removed by its key alone, with no child tables set on the helper.
      rh.removeByKey(keyOfInput);

      // Audit entries carry the owner code and the order number.
      Object[] auditParam = new Object[] {
        WaiterFactory.getSession().getContext().getTopic(
            "OWNER_CODE"),
        rpsNum};

      SysAuditHome auditHome = WaiterFactory.
                   getWaiter(SysAuditHome.class);

      // The audit is written inside the same transaction, so a later failure rolls it back
      // as well.
      auditHome.audit(null, "REPAIR_SETTLE_ORDER_DELETE",
              auditParam);

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, param);

      TxUnit.setRollback();

      return false;
    }

  }

  /**
   * Moves an order from PG to CN after the state guard and permission check. It then re-checks the
   * order with checkConfirmable, runs the confirm hooks and broadcasts
   * REPAIR_SETTLE_ORDER_CONFIRMED.
   */
  public boolean confirm(Object keyOfInput,
               VariantHolder<Object> keyOfOutput,
               VariantHolder<String> param) throws RemoteException {
    NamedStatement st = null;
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
      String rpsNum = (String) ( (Object[]) keyOfInput)[1];

      // The key's unit must equal the session OWNER_ID, compared with equals, before any statement
      // is prepared.
      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      st = new NamedStatement(TxUnit.getConnection());
      // This no-op update locks the row and proves it is in "PG" before the permission
      // check. If the row is missing, the caller gets the state message rather than a
      // permission error.
      st.prepare(
        "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "PG");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_CONFIRM", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      // The transition repeats the full WHERE clause, so it only moves an order that is
      // still "PG" to "CN". A zero count here is also reported as not confirmable.
      st.prepare(
        "UPDATE RPS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "PG");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      st.setString("NEW_PROGRESS", "CN");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      // This runs after the progress has become "CN". If it throws, the catch block rolls
      // the transition back.
      checkConfirmable(keyOfInput, param);
      // The hook name is built from the class name plus a suffix, so hooks must be
      // registered under exactly this string.
      WedgeManager.run(RepairSettleOrderWaiter.class.getName() +
               ".comfirm", keyOfInput);

      SysMessageHome messageHome = WaiterFactory.
                     getWaiter(SysMessageHome.class);

      // The broadcast's last argument is a key string of the form
      // "UNIT_ID=<unit>;RPS_NUM=<number>", for example "UNIT_ID=12;RPS_NUM=R001".
      messageHome.broadcast("REPAIR_SETTLE_ORDER_CONFIRMED", unitId,
                  null, new Object[] {rpsNum},
                  "UNIT_ID=" + unitId + ";RPS_NUM=" +
                  rpsNum);

      // A null keyOfOutput means the caller wants no reload. Otherwise the saved order is
      // read back through the home's get, and its result becomes the return value.
      return (keyOfOutput == null) ? true :
        WaiterFactory.getWaiter(
        RepairSettleOrderHome.class).get(
          keyOfInput, keyOfOutput, param);

    } catch (Exception e) {
      ExceptionFormat.format(e, param);

      TxUnit.setRollback();

      return false;
    }

  }

  /**
   * Moves a confirmed order from CN back to PG so it can be edited again. This method runs no
   * hook, broadcast or audit.
   */
  public boolean redo(Object keyOfInput,
            VariantHolder<Object> keyOfOutput,
            VariantHolder<String> param) throws RemoteException {
    NamedStatement st = null;
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
      String rpsNum = (String) ( (Object[]) keyOfInput)[1];

      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      st = new NamedStatement(TxUnit.getConnection());
      // The redo guard requires progress "CN", the state that confirm produces.
      st.prepare(
        "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_REDO", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      // This moves the order from "CN" back to "PG" so it can be modified again. The WHERE
      // clause repeats the state conditions so a concurrent change is not overwritten.
      st.prepare(
        "UPDATE RPS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      st.setString("NEW_PROGRESS", "PG");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      return (keyOfOutput == null) ? true :
        WaiterFactory.getWaiter(
        RepairSettleOrderHome.class).get(
          keyOfInput, keyOfOutput, param);

    } catch (Exception e) {
      ExceptionFormat.format(e, param);

      TxUnit.setRollback();

      return false;
    }

  }

  /**
   * Moves an order from CN to CK, makes it effective and records the checker. It then runs the
   * check hooks, broadcasts REPAIR_SETTLE_ORDER_CHECKED and writes an audit entry.
   */
  public boolean check(Object keyOfInput,
             VariantHolder<Object> keyOfOutput,
             VariantHolder<String> param) throws RemoteException {
    NamedStatement st = null;
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
      String rpsNum = (String) ( (Object[]) keyOfInput)[1];

      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      // The check time is read once, before the updates, so CHK_TIME holds this value.
      Date newCheckTime = WaiterFactory.getWaiter(
        SysInformationHome.class).now();

      st = new NamedStatement(TxUnit.getConnection());
      st.prepare(
        "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_CHECK", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      // Checking moves "CN" to "CK", sets EFFECTIVE to 'T' and records the session user and
      // time as checker. The guard update above has already locked the row and confirmed
      // that state.
      st.prepare(
        "UPDATE RPS SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("NEW_PROGRESS", "CK");
      st.setString("NEW_EFFECTIVE", "T");
      st.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().
               getContext().getTopic("USER_ID"));
      st.setTimestamp("CHK_TIME", new Timestamp(newCheckTime.getTime()));
      st.setString("PROGRESS", "CN");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      // The row count of this update is not read. The guard earlier in this transaction has
      // already matched the same WHERE clause.
      st.executeUpdate();

      // Hooks and the broadcast run only after the row has been updated, so they see the
      // order as checked.
      WedgeManager.run(RepairSettleOrderWaiter.class.getName() +
               ".check", keyOfInput);

      SysMessageHome messageHome = WaiterFactory.
                     getWaiter(SysMessageHome.class);

      messageHome.broadcast("REPAIR_SETTLE_ORDER_CHECKED", unitId,
                  null, new Object[] {rpsNum},
                  "UNIT_ID=" + unitId + ";RPS_NUM=" +
                  rpsNum);

      // Audit entries use the session's OWNER_CODE and the order number, the same pair that remove
      // and uncheck record.
      Object[] auditParam = new Object[] {
        WaiterFactory.getSession().getContext().getTopic(
            "OWNER_CODE"),
        rpsNum};

      SysAuditHome auditHome = WaiterFactory.
                   getWaiter(SysAuditHome.class);

      auditHome.audit(null, "REPAIR_SETTLE_ORDER_CHECK",
              auditParam);

      return (keyOfOutput == null) ? true :
        WaiterFactory.getWaiter(
        RepairSettleOrderHome.class).get(
          keyOfInput, keyOfOutput, param);

    } catch (Exception e) {
      ExceptionFormat.format(e, param);

      TxUnit.setRollback();

      return false;
    }

  }

  /**
   * Moves a checked order from CK back to CN, clears EFFECTIVE and the checker fields, and writes
   * an audit entry.
   */
  public boolean uncheck(Object keyOfInput,
               VariantHolder<Object> keyOfOutput,
               VariantHolder<String> param) throws RemoteException {
    NamedStatement st = null;
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
      String rpsNum = (String) ( (Object[]) keyOfInput)[1];

      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      st = new NamedStatement(TxUnit.getConnection());
      // Unchecking is only allowed from "CK".
      st.prepare(
        "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "CK");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_UNCHECK", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      // Unchecking restores "CN", clears EFFECTIVE to 'F' and nulls the checker fields that
      // check set.
      st.prepare(
        "UPDATE RPS SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setString("NEW_PROGRESS", "CN");
      st.setString("NEW_EFFECTIVE", "F");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("PROGRESS", "CK");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");
      // As in check, the count is not read, because the guard above has already matched the same
      // row in this transaction.
      st.executeUpdate();

      Object[] auditParam = new Object[] {
        WaiterFactory.getSession().getContext().getTopic(
            "OWNER_CODE"),
        rpsNum};

      SysAuditHome auditHome = WaiterFactory.
                   getWaiter(SysAuditHome.class);

      auditHome.audit(null, "REPAIR_SETTLE_ORDER_UNCHECK",
              auditParam);

      return (keyOfOutput == null) ? true :
        WaiterFactory.getWaiter(
        RepairSettleOrderHome.class).get(
          keyOfInput, keyOfOutput, param);

    } catch (Exception e) {
      ExceptionFormat.format(e, param);

      TxUnit.setRollback();

      return false;
    }

  }

  /**
   * Sets SUSPENDED to 'T' on any unsuspended, uncancelled order of the caller's unit. Permission
   * is validated and the action audited afterwards.
   */
  public boolean suspend(Object keyOfInput,
               VariantHolder<Object> keyOfOutput,
               VariantHolder<String> param) throws RemoteException {
    NamedStatement st = null;
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
      String rpsNum = (String) ( (Object[]) keyOfInput)[1];

      if (!WaiterFactory.getSession().getContext().getTopic(
        "OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      st = new NamedStatement(TxUnit.getConnection());
      // Here the guard and the change are one statement. Any unsuspended, uncancelled order
      // is suspended whatever its progress, and a zero count means it was already suspended,
      // cancelled or missing.
      st.prepare(
        "UPDATE RPS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("RPS_NUM", rpsNum);
      st.setString("NEW_SUSPENDED", "T");
      st.setString("SUSPENDED", "F");
      st.setString("CANCELLED", "F");

      if (st.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.
                       format(DataModel.getDefault().
          getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                          DataModel.getDefault().
                          getCaption("RPS"), rpsNum));
      }

      // Because the suspend flag is already written when this check runs, a refused
      // permission relies on the rollback in the catch block to undo it.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
        validate(null, "REPAIR_SETTLE_ORDER_SUSPEND", Global.UNKNOWN_ID, param)) {
        throw new Exception(
          param.
          value);
      }

      Object[] auditParam = new Object[] {
        WaiterFactory.getSession().getContext().getTopic(
            "OWNER_CODE"),
        rpsNum};

      SysAuditHome auditHome = WaiterFactory.
                   getWaiter(SysAuditHome.class);

      auditHome.audit(null, "REPAIR_SETTLE_ORDER_SUSPEND",
              auditParam);

      return (keyOfOutput == null) ? true :
        WaiterFactory.getWaiter(
        RepairSettleOrderHome.class).get(
          keyOfInput, keyOfOutput, param);

    } catch (Exception e) {
      ExceptionFormat.format(e, param);

      TxUnit.setRollback();

      return false;
    }

  }
  /**
   * Header query shared by getStructure, get and list. RPS A is inner-joined to SYS_UNIT for the
   * unit code and name. It is outer-joined twice per role to personnel tables for the operator,
   * checker and executor numbers and names, so orders with unset people still appear.
   */
  private static final String headerSql =
    "SELECT "
      + "A.UNIT_ID, "
      + "B.UNIT_CODE, "
      + "B.UNIT_NAME, "
      + "A.RPS_NUM, "
      + "A.DOC_DATE, "
      + "A.UNIT_HIER_ID, "
      + "A.DS_INCLD, "
      + "A.RT_INCLD, "
      + "A.FEE_INCLD, "
      + "A.MON_INCLD, "
      + "A.IS_REV, "
      + "A.TTL_DOC, "
      + "A.OPR_ID, "
      + "I.PRSNL_NUM AS OPR_NUM, "
      + "J.FULL_NAME AS OPR_NAME, "
      + "A.OP_TIME, "
      + "A.CHKR_ID, "
      + "K.PRSNL_NUM AS CHKR_NUM, "
      + "L.FULL_NAME AS CHKR_NAME, "
      + "A.CHK_TIME, "
      + "A.EXTR_ID, "
      + "M.PRSNL_NUM AS EXTR_NUM, "
      + "N.FULL_NAME AS EXTR_NAME, "
      + "A.EXEC_TIME, "
      + "A.EFFECTIVE, "
      + "A.PROGRESS, "
      + "A.SUSPENDED, "
      + "A.CANCELLED, "
      + "A.REMARKS "
    + "FROM "
      + "(((((((RPS A "
        + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.EXTR_ID = M.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";
  /**
   * Detail query over RPS_DTL A. get widens it with product class columns before adding its WHERE
   * clause, and getStructure appends a filter that matches no rows.
   */
  private static final String detailQuery =
    "SELECT "
      + "A.RPO_NUM, "
      + "A.REMARKS "
    + "FROM RPS_DTL A ";

  /**
   * 对非正常维修产品生成结算收货
   * 
   * @param unitId
   *            所有者机构内码
   * @param warehId
   *            机构仓库内码
   * @param delivUnitId
   *            客体机构内码
   * @param delivWarehId
   *            客体机构仓库内码
   */
  private void postSettlementReceipts(BigDecimal srcDocUnitId, String srcDocNum,
      BigDecimal unitId, BigDecimal warehId, BigDecimal delivUnitId,
      BigDecimal delivWarehId, String rcvMode, boolean reverse,
      RecordSet detailRecordSet, VariantHolder<String> msgHolder)
      throws Exception {
    // 判断是否需要解除口令限制
    SysUserPaHome sysuserPaMgr = WaiterFactory
        .getWaiter(SysUserPaHome.class);
    // The receipt home builds, confirms and receives the note, and the passkey manager fetched
    // above wraps those three calls.
    GoodsReceiptNoteHome grnHome = WaiterFactory
        .getWaiter(GoodsReceiptNoteHome.class);
    // tmpHolder is reused: first for the warehouse record set, then for the four receipt structure
    // sets. The warehouse values are read before it is overwritten.
    VariantHolder tmpHolder = new VariantHolder();
    WarehouseHome warehHome = WaiterFactory
        .getWaiter(WarehouseHome.class);

    tmpHolder.value = new RecordSet();
    if (!warehHome.get(warehId, tmpHolder, msgHolder)) {
      throw new Exception(msgHolder.value);
    }
    // Only the first record is read, so warehId must identify an existing warehouse.
    Record warehRecord = ((RecordSet) tmpHolder.value).getRecord(0);

    String locAdopted = warehRecord.getField("LOC_ADOPTED").getString();
    // RCV_LOC_ID is the warehouse's receiving location. It is read unconditionally but used only
    // when locations are adopted.
    BigDecimal rcvLocId = warehRecord.getField("RCV_LOC_ID").getNumber();

    // getStructure fills four empty sets in this fixed order; the same order is used for the
    // four deltas passed to add.
    tmpHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(),
        new RecordSet(), new RecordSet() };
    if (!grnHome.getStructure(tmpHolder, msgHolder)) {
      throw new Exception(msgHolder.value);
    }
    RecordSet grnM = ((RecordSet[]) tmpHolder.value)[0]; // 主
    RecordSet grnD = ((RecordSet[]) tmpHolder.value)[1]; // 明细
    RecordSet grnE1 = ((RecordSet[]) tmpHolder.value)[2]; // 扩展1
    RecordSet grnE2 = ((RecordSet[]) tmpHolder.value)[3]; // 扩展2

    Record grnMRecord = grnM.append();
    grnMRecord.getField("UNIT_ID").setNumber(unitId);
    grnMRecord.getField("WAREH_ID").setNumber(warehId);
    // delivUnitId and delivWarehId may be null, as in the RTRT calls from execute, which name no
    // deliverer.
    grnMRecord.getField("DELIV_UNIT_ID").setNumber(delivUnitId);
    grnMRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
    grnMRecord.getField("LOC_ADOPTED").setString(locAdopted);
    // The receiving location is set only when the warehouse uses locations; otherwise LOC_ID
    // is left unset.
    if (BoolStr.getBoolean(locAdopted)) {
      grnMRecord.getField("LOC_ID").setNumber(rcvLocId);
    }
    grnMRecord.getField("RCV_MODE").setString(rcvMode);
    grnMRecord.getField("FSCL_RCV_MODE").setString(rcvMode);
    grnMRecord.getField("SRC_DOC_TYPE").setString("RPS");
    // The source fields point back to the settlement order through srcDocUnitId and srcDocNum, not
    // to the receiving unit.
    grnMRecord.getField("SRC_DOC_UNIT_ID").setNumber(srcDocUnitId);
    grnMRecord.getField("SRC_DOC_NUM").setString(srcDocNum);
    grnMRecord.getField("ACPT_REQD").setString("F");
    grnMRecord.getField("PA_REQD").setString("F");
    grnMRecord.getField("BXI_ENABLED").setString("F");
    grnMRecord.getField("BOX_REQD").setString("F");
    grnMRecord.getField("BOX_SCHD").setString("F");
    grnMRecord.getField("FSCL_DATE_APTD").setString("T");
    grnMRecord.getField("COST_CHG").setString("F");
    // Fixed flags for this receipt: no acceptance, passkey, box or cost-change steps. The
    // fiscal date is applied, and FSCL_RCV_MODE mirrors RCV_MODE.
    grnMRecord.getField("POST_CTRL").setString("F"); // 不需要同步
    grnMRecord.post();

    // The price homes are fetched on every call, although one receipt mode uses only a few of
    // them.
    SysParameterHome sysPHome = WaiterFactory
        .getWaiter(SysParameterHome.class);
    PurchasePriceHome ppHome = WaiterFactory
        .getWaiter(PurchasePriceHome.class);
    SalesPriceHome spHome = WaiterFactory
        .getWaiter(SalesPriceHome.class);
    StockCostHome scHome = WaiterFactory
        .getWaiter(StockCostHome.class);
    ProductClassHome pcHome = WaiterFactory
        .getWaiter(ProductClassHome.class);
    RetailPriceHome rpHome = WaiterFactory
        .getWaiter(RetailPriceHome.class);

    // Each note and receipt pair shares one table across the two helpers. RTC serves PURT notes
    // and SLRT receipts, while PSC serves SELL notes and PURC receipts.
    PatternedCodeTable pscCodeTable = new PatternedCodeTable(sysPHome
        .getValueByEnv("REPAIR_PSC_TYPE_FORMULA", null));
    PatternedCodeTable rtcCodeTable = new PatternedCodeTable(sysPHome
        .getValueByEnv("REPAIR_RTC_TYPE_FORMULA", null));

    // 根据设置的转移单价来源设置
    BigDecimal prodClsId, lastProdClsId;
    // Seeded with Global.UNKNOWN_ID so the first detail row never matches and always triggers
    // a price lookup; priceValue stays null until that lookup runs.
    prodClsId = lastProdClsId = Global.UNKNOWN_ID;
    PriceValue priceValue = null;
    // priceHolder carries PriceValue results, unitCostHolder a BigDecimal cost and pcHolder the
    // product class record sets.
    VariantHolder priceHolder = new VariantHolder();
    VariantHolder unitCostHolder = new VariantHolder();
    VariantHolder pcHolder = new VariantHolder();

    // The receipt mode picks the pricing rule for each line: TRAN follows
    // TRANSFER_PRICE_SOURCE, RTRT uses the retail base price or the repair product value, SLRT
    // uses sales price and PURC uses purchase price. For any other mode no detail lines are
    // added, but the header is still saved and received.
    if (rcvMode.equals("TRAN")) { // 转移
      // The transfer price source is read once per receipt, so every TRAN line of this receipt
      // uses the same source.
      final String TRANS_PRICE_SOURCE = sysPHome
          .getValue("TRANSFER_PRICE_SOURCE");
      // 从RPS_DTL生成GRN_DTL
      final String TN_CONST = "PB"; // 默认取目前使用的是零售价格类型
      for (int i = 0; i < detailRecordSet.recordCount(); i++) {
        // 复制明细字段内容
        Record grnDRecord = grnD.append();
        prodClsId = detailRecordSet.getRecord(i).getField("PROD_CLS_ID")
            .getNumber();
        // Prices are looked up only when the product class differs from the previous row,
        // so rows of one class must be adjacent to reuse a price; an unsorted detail set
        // still gets correct prices but repeats the lookups. The first row always differs
        // because lastProdClsId starts at Global.UNKNOWN_ID.
        if (!lastProdClsId.equals(prodClsId)) {
          if (TRANS_PRICE_SOURCE.equals("PP")) { // 使用采购价格
            // Purchase and sales prices use this unit against Global.GLOBAL_ID with type SP and no
            // class, matching the TRAN branch of generateDeliveryNote.
            if (!ppHome.get(unitId, Global.GLOBAL_ID,
                "SP", null, // 不判断转换时间
                prodClsId, priceHolder, msgHolder)) {
              throw new IllogicException(msgHolder.value);
            }
            priceValue = (PriceValue) priceHolder.value;
          } else if (TRANS_PRICE_SOURCE.equals("SP")) { // 使用销售价格
            if (!spHome.get(unitId, Global.GLOBAL_ID, "SP",
                null, // 不判断转换时间
                prodClsId, priceHolder, msgHolder)) {
              throw new IllogicException(msgHolder.value);
            }
            priceValue = (PriceValue) priceHolder.value;
          } else if (TRANS_PRICE_SOURCE.equals("UC")) { // 使用平均成本
            // Cost is taken per unit across all warehouses (GLOBAL_ID), and the
            // average cost is used as both unit and final price with no discount.
            if (!scHome.getByUnit(unitId, Global.GLOBAL_ID, // 不分仓管理成本
                prodClsId, unitCostHolder, msgHolder)) {
              throw new IllogicException(msgHolder.value);
            }
            priceValue = new PriceValue();
            priceValue.unitPrice = (BigDecimal) unitCostHolder.value;
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = (BigDecimal) unitCostHolder.value;
          } else if (TRANS_PRICE_SOURCE.equals("TP")) { // 使用掛牌价格
            // The second slot is left null, so only the product class header set is
            // filled; LST_PRICE of its first record becomes the price.
            pcHolder.value = new RecordSet[] { new TransientRecordSet(), null };
            if (!pcHome.get(prodClsId, pcHolder, msgHolder)) {
              throw new IllogicException(msgHolder.value);
            }
            priceValue = new PriceValue();
            priceValue.unitPrice = ((RecordSet[]) pcHolder.value)[0]
                .getRecord(0).getField("LST_PRICE").getNumber();
            priceValue.discountRate = BigDecimal.ONE;
            priceValue.finalPrice = priceValue.unitPrice;
          } else {
            // 使用通用类型，默认取目前使用的是零售价格类型
            if (!rpHome.get(unitId, warehId, TN_CONST,
                prodClsId,
                priceHolder, msgHolder)) {
              throw new IllogicException(msgHolder.value);
            }
            priceValue = (PriceValue) priceHolder.value;
          }
          lastProdClsId = prodClsId;
        }
        // copyFrom runs before the explicit sets that follow, so the line number, prices,
        // tax, cost and quantities always override whatever the detail row carried under
        // the same names.
        grnDRecord.copyFrom(detailRecordSet.getRecord(i), null);
        // Line numbers come from the loop position, 1-based, not from the source row, so
        // they stay contiguous in detail order.
        grnDRecord.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
        grnDRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
        grnDRecord.getField("DISC_RATE").setNumber(priceValue.discountRate);
        grnDRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
        grnDRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("TAX").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("COST").setNumber(BigDecimal.ZERO);
        // When reverse is true, both expected and actual quantities are negated so the
        // receipt offsets an earlier one; the price fields keep their sign.
        if (reverse) {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
        } else {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
        }

        // Value is final price times quantity computed in double and then rounded half-up
        // to 2 places, e.g. 12.345 × 3 = 37.035 gives 37.04 (subject to double error).
        // With reverse set the quantity is negative, so the value is negative too.
        grnDRecord.getField("VAL").setNumber(
            new BigDecimal(priceValue.finalPrice.doubleValue()
                * grnDRecord.getField("QTY").getNumber().doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP));
        grnDRecord.post();
      }
    } else if (rcvMode.equals("RTRT")) { // 零售退货
      // 从RPS_DTL生成GRN_DTL
      final String TN_CONST = "PB"; // 默认取目前使用的是零售价格类型
      for (int i = 0; i < detailRecordSet.recordCount(); i++) {
        // 复制明细字段内容
        Record grnDRecord = grnD.append();
        prodClsId = detailRecordSet.getRecord(i).getField("PROD_CLS_ID")
            .getNumber();
        // REP_PROD_VAL is read from the detail row. The RTRT detail queries in execute select this
        // column and group by it.
        BigDecimal repProdVal = detailRecordSet.getRecord(i).getField(
            "REP_PROD_VAL").getNumber();// 代维修产品产值
        // This is the retail base price of the receiving warehouse, cached per product class like
        // the other modes.
        if (!lastProdClsId.equals(prodClsId)) {
          // 使用零售基准价格
          if (!rpHome.get(unitId, warehId, TN_CONST,
              prodClsId,
              priceHolder, msgHolder)) {
            throw new IllogicException(msgHolder.value);
          }
          priceValue = (PriceValue) priceHolder.value;

          lastProdClsId = prodClsId;
        }
        grnDRecord.copyFrom(detailRecordSet.getRecord(i), null);
        grnDRecord.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
        // 代维修产品产值非空且非零时，以其作为成交价
        if (repProdVal == null || repProdVal.compareTo(BigDecimal.ZERO) == 0) { // 如果没有制定标准单价
          grnDRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
          grnDRecord.getField("DISC_RATE").setNumber(
              priceValue.discountRate);
          grnDRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
        } else {
          // The value is converted to double only for the rate division below; FNL_PRICE keeps the
          // exact BigDecimal.
          double price = repProdVal.doubleValue();
          grnDRecord.getField("FNL_PRICE").setNumber(repProdVal);
          // With no usable base price the discount cannot be derived, so the repair
          // product value is used as the unit price with a discount rate of 1 rather
          // than dividing by zero.
          if (priceValue.unitPrice == null
              || priceValue.unitPrice.compareTo(BigDecimal.ZERO) == 0) {
            grnDRecord.getField("UNIT_PRICE").setNumber(repProdVal);
            grnDRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
          } else {
            grnDRecord.getField("UNIT_PRICE").setNumber(
                priceValue.unitPrice);
            // The rate is the repair value over the base unit price and is not rounded; for
            // example, 75 over 100 gives 0.75.
            grnDRecord.getField("DISC_RATE").setNumber(
                new BigDecimal(price / priceValue.unitPrice.doubleValue()));
          }

        }

        grnDRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("TAX").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("COST").setNumber(BigDecimal.ZERO);
        if (reverse) {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
        } else {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
        }

        // VAL reads FNL_PRICE back from the line, so it reflects the repair value when one was
        // used; for example, 75 × 2 = 150.00.
        grnDRecord.getField("VAL").setNumber(
            new BigDecimal(grnDRecord.getField("FNL_PRICE").getNumber()
                .doubleValue()
                * grnDRecord.getField("QTY").getNumber().doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP));
        grnDRecord.post();
      }

    } else if (rcvMode.equals("SLRT")) { // 销售退货
      // 从RPS_DTL生成GRN_DTL
      for (int i = 0; i < detailRecordSet.recordCount(); i++) {
        // 复制明细字段内容
        Record grnDRecord = grnD.append();
        prodClsId = detailRecordSet.getRecord(i).getField("PROD_CLS_ID")
            .getNumber();

        String repKind = detailRecordSet.getRecord(i).getField("REP_KIND")
            .getString();
        String trblType = detailRecordSet.getRecord(i).getField("TRBL_TYPE")
            .getString();
        // The return price type is looked up by repair kind and trouble type through
        // REPAIR_RTC_TYPE_FORMULA. The lookup runs on every row, but it is used only when
        // the product class changes, so a later row of the same class keeps the earlier
        // row's price even if its kind or trouble type differs.
        String tn = rtcCodeTable.get(new String[] { repKind, trblType },
            null);
        // Sales-return prices come from this unit's sales list toward the delivering unit
        // delivUnitId. The cache test uses equals, so ids equal in value but not in scale cause a
        // fresh lookup.
        if (!lastProdClsId.equals(prodClsId)) {
          // 使用配置的单据编码来获取批发价格
          if (!spHome.get(unitId, delivUnitId, "SP",
              tn,
              prodClsId, priceHolder, msgHolder)) {
            throw new IllogicException(msgHolder.value);
          }
          priceValue = (PriceValue) priceHolder.value;

          lastProdClsId = prodClsId;
        }
        grnDRecord.copyFrom(detailRecordSet.getRecord(i), null);

        grnDRecord.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
        grnDRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
        grnDRecord.getField("DISC_RATE").setNumber(priceValue.discountRate);
        grnDRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
        grnDRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("TAX").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("COST").setNumber(BigDecimal.ZERO);
        if (reverse) {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
        } else {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
        }

        grnDRecord.getField("VAL").setNumber(
            new BigDecimal(priceValue.finalPrice.doubleValue()
                * grnDRecord.getField("QTY").getNumber().doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP));
        grnDRecord.post();
      }
    } else if (rcvMode.equals("PURC")) { // 采购
      // 从RPS_DTL生成GRN_DTL
      for (int i = 0; i < detailRecordSet.recordCount(); i++) {
        // 复制明细字段内容
        Record grnDRecord = grnD.append();
        prodClsId = detailRecordSet.getRecord(i).getField("PROD_CLS_ID")
            .getNumber();

        String repKind = detailRecordSet.getRecord(i).getField("REP_KIND")
            .getString();
        String trblType = detailRecordSet.getRecord(i).getField("TRBL_TYPE")
            .getString();
        // Same as for sales returns, but through REPAIR_PSC_TYPE_FORMULA and the purchase
        // price; the price is again cached per product class, not per mapped type.
        String tn = pscCodeTable.get(new String[] { repKind, trblType },
            null);

        // PURC compares with compareTo, so ids equal in value share the cached price. Prices come
        // from the purchase list toward delivUnitId.
        if (lastProdClsId.compareTo(prodClsId) != 0) {
          // 使用配置的单据编码来获取采购价格
          if (!ppHome.get(unitId, delivUnitId, "SP",
              tn,
              prodClsId, priceHolder, msgHolder)) {
            throw new IllogicException(msgHolder.value);
          }
          priceValue = (PriceValue) priceHolder.value;

          lastProdClsId = prodClsId;
        }
        grnDRecord.copyFrom(detailRecordSet.getRecord(i), null);
        grnDRecord.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
        grnDRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
        grnDRecord.getField("DISC_RATE").setNumber(priceValue.discountRate);
        grnDRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
        grnDRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("TAX").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
        grnDRecord.getField("COST").setNumber(BigDecimal.ZERO);
        if (reverse) {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber().negate());
        } else {
          grnDRecord.getField("EXPD_QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
          grnDRecord.getField("QTY").setNumber(
              detailRecordSet.getRecord(i).getField("QTY")
                  .getNumber());
        }
        grnDRecord.getField("VAL").setNumber(
            new BigDecimal(priceValue.finalPrice.doubleValue()
                * grnDRecord.getField("QTY").getNumber().doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP));
        grnDRecord.post();
      }
    }

    DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(),
        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

    // Extension sets 1 and 2 are passed through empty in the delta, only to keep the four-part
    // structure that add expects.
    RecordSetHelper.saveToDeltaRecordSet(grnM, delta[0]);
    RecordSetHelper.saveToDeltaRecordSet(grnD, delta[1]);
    RecordSetHelper.saveToDeltaRecordSet(grnE1, delta[2]);
    RecordSetHelper.saveToDeltaRecordSet(grnE2, delta[3]);

    VariantHolder totValHolder = new VariantHolder();
    // grnIdHolder receives the new receipt's key from add and is passed to confirm and receive.
    // totValHolder takes add's other output.
    VariantHolder grnIdHolder = new VariantHolder();
    // 设置目标所属机构
    WaiterFactory.getSession().getContext().registerTopic(
        "OWNER_ID", unitId);
    boolean hadPa = sysuserPaMgr.hasPasskey();

    // Grants the passkey only for the add, confirm and receive calls below; the finally block
    // revokes it only if the user did not already hold one, so a passkey held before this call
    // survives it.
    sysuserPaMgr.grantPasskey();
    try {
      // Add, confirm and receive run in that order against the generated receipt id; a
      // failure at any step throws, and any earlier step is not undone here.
      if (!grnHome.add(null, delta, // 不指定单号，由系统生成
          grnIdHolder, // 单据内码
          totValHolder, msgHolder)) {
        throw new Exception(msgHolder.value);
      }
      if (!grnHome.confirm(grnIdHolder.value, null, msgHolder)) {
        throw new Exception(msgHolder.value);
      }

      if (!grnHome.receive(grnIdHolder.value, null, msgHolder)) {
        throw new Exception(msgHolder.value);
      }
    } finally {
      if (!hadPa) {
        sysuserPaMgr.revokePasskey();
      }
      // 恢复所属机构
      WaiterFactory.getSession().getContext().registerTopic(
          "OWNER_ID", srcDocUnitId);
    }
  }

  /**
   * Returns empty header and detail record sets shaped by headerSql and detailQuery. A caller may
   * instead pass its own two-slot array to be filled.
   */
  public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> msg)
      throws RemoteException {
    try {
      // When the caller passes no holder contents, two empty sets are created: index 0 is the
      // header, index 1 is the detail. Callers rely on this order.
      if (data.value == null)
        data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

      RecordSet header = ((RecordSet[])data.value)[0];
      RecordSet detail = ((RecordSet[])data.value)[1];

      // Both shape queries run on the transaction's connection through one statement, prepared
      // twice.
      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // Appending an always-false predicate returns no rows, so only the column metadata is loaded
      // and the header takes the query's shape without reading the table.
      ns.prepare(headerSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), header);

      ns.prepare(detailQuery + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detail);

      return true;

    } catch (Exception e) {
      // No rollback is marked on failure here, because this method writes nothing.
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

  /**
   * Reads one order by the key {unit id, number}. The header goes into slot 0 and, when requested,
   * the widened detail into slot 1. The return value says whether the header exists.
   */
  public boolean get(
    Object key,
    VariantHolder<Object> data,
    VariantHolder<String> msg)
      throws RemoteException {
    try {
      // The key must be an Object array holding the unit id at index 0 and the document number at
      // index 1; any other shape fails the cast and is reported through msg.
      BigDecimal oid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];
      RecordSet header = null;
      RecordSet detail = null;

      // A null data holder means the caller only wants to know whether the document exists, so no
      // records are loaded and found comes from rs.next().
      if (data != null && data.value == null)
        data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
      if (data != null) {
        header = ((RecordSet[])data.value)[0];
        detail = ((RecordSet[])data.value)[1];
      }

      boolean found = false;
      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // The header filter names the order by unit and number, and the detail query below repeats
      // the same filter under its own alias.
      ns.prepare(headerSql + " WHERE A.UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM");
      ns.setBigDecimal("UNIT_ID", oid);
      ns.setString("RPS_NUM", num);

      ResultSet rs = ns.executeQuery();

      if (header != null) {

        RecordSetHelper.loadFromResultSet(rs, header);
        // found depends on the loaded header count, so any positive count counts as found.
        found = header.recordCount() > 0;
      }
      else {
        found = rs.next();
      }

      if (detail != null) {
        // The detail query is widened with product class columns for the "RTO" formula under alias
        // "C" before the filter is appended, so the WHERE clause must come after the extension.
        ns.prepare(DocProductClassSQLExtender.extend(
          DocProductClassSQLExtender.getFormula("RTO"), detailQuery, "C") +
          " WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM");
        ns.setBigDecimal("UNIT_ID", oid);
        ns.setString("RPS_NUM", num);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                          detail);
      }
      // A missing header still returns false with a formatted message even if detail rows were
      // loaded.
      if (!found) msg.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), num);

      ns.close();

      return found;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

  /**
   * Lists orders of the session's owner unit, filtered by the caller's options and the user's
   * starting date, into the caller's record set.
   */
  public boolean list(
    Object options,
    VariantHolder<Object> data,
    VariantHolder<String> msg)
      throws RemoteException {
    try {
      AttributeJudger.checkEnabled("RETAIL.REPAIR");
      // data.value must already hold a RecordSet. The rows are loaded into it rather than into a
      // new set.
      RecordSet rs = (RecordSet)data.value;
      HashMap fieldMap = new HashMap();

      // fieldMap translates the caller's field names in options into qualified columns, so filters
      // and sorts can name joined fields such as OPR_NUM.
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("RPS_NUM", "A.RPS_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      fieldMap.put("DS_INCLD", "A.DS_INCLD");
      fieldMap.put("RT_INCLD", "A.RT_INCLD");
      fieldMap.put("FEE_INCLD", "A.FEE_INCLD");
      fieldMap.put("MON_INCLD", "A.MON_INCLD");
      fieldMap.put("IS_REV", "A.IS_REV");
      fieldMap.put("TTL_DOC", "A.TTL_DOC");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "I.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "J.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "L.FULL_NAME");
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

      // The condition always starts with the unit filter, so the length check before appending "
      // AND " is always true here.
      StringBuffer condBuf = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // oid is the session owner. It both scopes the rows and is the unit the view permission is
      // validated for.
      BigDecimal oid = (BigDecimal)WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");

      SysUserPaHome sah = WaiterFactory.getWaiter(
        SysUserPaHome.class);

      // Viewing is checked against the session owner; a failed check is turned into an exception
      // so the catch block reports the message.
      if (!sah.validate(null, "REPAIR_SETTLE_ORDER_VIEW", oid, msg)) {
        throw new Exception(msg.value);
      }
      VariantHolder stdt = new VariantHolder();
      // getStartingDate may leave no date, in which case only the unit filter applies.
      if (!sah.getStartingDate(null, stdt, msg)) {
        throw new Exception(msg.value);
      }
      // A starting date restricts the list to documents dated on or after it; for example 2 March
      // 2024 becomes '20240302', which is passed through the $STRTODATE$ placeholder.
      if (stdt.value != null) {
        if (condBuf.length() > 0) {
          condBuf.append(" AND ");
        }
        condBuf.append(
          "(A.DOC_DATE >= $STRTODATE$('" +
          new SimpleDateFormat("yyyyMMdd").
          format( (Date)stdt.value) + "'))");
      }

      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // Results are ordered by A.RPS_NUM; fieldMap turns the caller's field names in options into
      // qualified columns from the joined tables.
      ProvideHelper.composeSql(ns, headerSql,
                               condBuf.toString(), "",
                               "", "A.RPS_NUM", options,
                               fieldMap);
      // Only UNIT_ID is bound here; the starting date is embedded as a literal in the condition.
      ns.setBigDecimal("UNIT_ID", oid);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

  /**
   * Inserts a new order for the session's owner unit. It validates the one-row header, checks
   * permission and picks or generates the number. It then fills server-side fields, saves header
   * and detail, and returns the key and the saved deltas.
   */
  public boolean add(
    Object key,
    Object data,
    VariantHolder<Object> res,
    VariantHolder<Object> recs,
    VariantHolder<String> msg)
      throws RemoteException {
    try {

      // data is a two-slot DeltaRecordSet array, with the header first and the detail second, the
      // same layout modify receives.
      DeltaRecordSet header =
        ((DeltaRecordSet[])data)[0];
      DeltaRecordSet detail =
        ((DeltaRecordSet[])data)[1];

      // Exactly one header row in the inserted state (1) is required; anything else is rejected
      // before any numbering or writes happen.
      if (header.recordCount() != 1
          || header.getState(0) != 1) {
        throw new IllegalArgumentException();
      }
      // The owner unit becomes the new order's UNIT_ID through foreignKeyValues, whatever the
      // client put in the header.
      BigDecimal oid = (BigDecimal)WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");

      SysUserPaHome sah = WaiterFactory.getWaiter(
        SysUserPaHome.class);

      // Adding is checked against Global.UNKNOWN_ID rather than the owner, unlike listing.
      if (!sah.validate(null, "REPAIR_SETTLE_ORDER_ADD", Global.UNKNOWN_ID, msg)) {
        throw new Exception(msg.value);
      }
      String num = null;

      // A number supplied in key[1] is used as is; otherwise one is fetched from the "RPS_NUM"
      // sequence for the owner, which consumes it even if the save later fails.
      if (key != null && ((Object[])key)[1] != null) {
        num = (String)((Object[])key)[1];
      }
      else {
        SysRefNumberHome srh = WaiterFactory.getWaiter(
          SysRefNumberHome.class);
        num = (String)srh.fetch("RPS_NUM", oid, 1);

      }
      // The new key is returned as {owner id, number}, the same shape get() expects.
      res.value = new Object[] {oid, num};
      Date currTime = WaiterFactory.getWaiter(
        SysInformationHome.class).now();

      // The document date is filled with the server time only when the client left it empty.
      if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
        header.getNewRecord(0).getField("DOC_DATE").setDate(currTime);
      }

      // Operator fields come from the session, overriding anything the client sent, and the new
      // document starts not effective, not suspended, not cancelled, with progress "PG".
      header.getNewRecord(0).getField("OPR_ID").setNumber(
        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      header.getNewRecord(0).getField("OPR_NUM").setString(
        (String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      header.getNewRecord(0).getField("OPR_NAME").setString(
        (String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      header.getNewRecord(0).getField("OP_TIME").setTimestamp(currTime);
      header.getNewRecord(0).getField("EFFECTIVE").setString("F");
      header.getNewRecord(0).getField("SUSPENDED").setString("F");
      header.getNewRecord(0).getField("PROGRESS").setString("PG");
      header.getNewRecord(0).getField("CANCELLED").setString("F");

      // The resolver writes on the transaction's connection with option 1, as modify does, so the
      // rollback in the catch covers both saves.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      HashMap fieldValueMap = new HashMap();

      fieldValueMap.put("UNIT_ID", oid);
      fieldValueMap.put("RPS_NUM", num);

      rh.foreignKeyValues = fieldValueMap;
      rh.table = "RPS";
      rh.option = 1;
      // Checker and executor fields are left out of the insert because they belong to later steps.
      rh.omitFields = new String[] {
        "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};

      rh.save(header);

      // The same helper is reused for the detail table; the foreign key map is refilled so every
      // detail row gets the header's unit id and number.
      if (detail.recordCount() > 0) {
        rh.table = "RPS_DTL";
        fieldValueMap.clear();
        fieldValueMap.put("UNIT_ID", oid);
        fieldValueMap.put("RPS_NUM", num);
        rh.foreignKeyValues = fieldValueMap;

        rh.save(detail);
      }

      // The saved header and detail are copied into fresh delta sets so the caller receives the
      // values set on the server, such as the operator and status fields.
      DeltaRecordSet[] dataDrs = new DeltaRecordSet[] {
        new DeltaRecordSet(), new DeltaRecordSet() };

      RecordSetHelper.saveToDeltaRecordSet(header, dataDrs[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, dataDrs[1]);

      // recs receives the saved copies, while res already holds the key set earlier.
      recs.value = dataDrs;

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Clears SUSPENDED on a suspended order of any progress, then checks permission and writes an
   * audit entry before reloading the order on request.
   */
  public boolean resume(Object args, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      // args must be an Object[] holding the unit id as BigDecimal and the order number as
      // String; anything else ends in the catch and returns false.
      BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
      String rpsNum = (String) ((Object[]) args)[1];

      // All statements run on the transaction's connection, so TxUnit.setRollback() in the
      // catch also undoes any update made before the failure.
      NamedStatement nst = new NamedStatement(TxUnit.getConnection());

      // The SUSPENDED = 'T' condition makes the update act as its own check: an order that
      // is not suspended, or does not exist, updates zero rows.
      nst
          .prepare("UPDATE RPS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND SUSPENDED = :SUSPENDED");		
      nst.setBigDecimal("UNIT_ID", unitId);
      nst.setString("RPS_NUM", rpsNum);
      nst.setString("SUSPENDED", "T");
      nst.setString("NEW_SUSPENDED", "F");
      int r = nst.executeUpdate();
      if (r == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("RPS"), rpsNum));
      }

      // Permission is checked after the row update, so a denied user's change is undone by
      // the rollback in the catch.
      if (!WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "REPAIR_SETTLE_ORDER_RESUME", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }

      // Audit arguments are the session's OWNER_CODE and the order number, as in suspend.
      Object[] auditArgs = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), rpsNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "REPAIR_SETTLE_ORDER_RESUME", auditArgs);

      // With a null result holder the call only reports success; otherwise the refreshed
      // order is loaded back through get().
      return result == null ? true : WaiterFactory
          .getWaiter(RepairSettleOrderHome.class).get(args, result,
          message);
    } catch (Exception e) {
      // Errors are never rethrown: the text goes into message and the caller sees false.
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Abolishes an order that is in progress PG or CN, not suspended and not yet cancelled, by
   * setting CANCELLED to 'T'.
   */
  public boolean abolish(Object args, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
      String rpsNum = (String) ((Object[]) args)[1];

      // The statement is prepared twice: first for the locking guard, then for the cancelling
      // update with the same conditions.
      NamedStatement nst = new NamedStatement(TxUnit.getConnection());

      // Locks the order row and checks that it can still be abolished
      nst
          .prepare("UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      nst.setBigDecimal("UNIT_ID", unitId);
      nst.setString("RPS_NUM", rpsNum);
      nst.setString("PROGRESS1", "PG");
      nst.setString("PROGRESS2", "CN");
      nst.setString("SUSPENDED", "F");
      nst.setString("CANCELLED", "F");
      // r counts the guarded rows. Zero means the order is missing, in a progress other than PG or
      // CN, suspended, or already cancelled.
      int r = nst.executeUpdate();
      if (r == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("RPS"), rpsNum));
      }

      // Permission is validated after the lock, so a refused caller's lock is released by the
      // rollback in the catch.
      if (!WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "REPAIR_SETTLE_ORDER_ABOLISH", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      // The conditions from the locking statement are repeated, so the cancel still updates
      // nothing if the row no longer qualifies.
      nst
          .prepare("UPDATE RPS SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      nst.setString("NEW_CANCELLED", "T");
      nst.setBigDecimal("UNIT_ID", unitId);
      nst.setString("RPS_NUM", rpsNum);
      nst.setString("PROG_1", "PG");
      nst.setString("PROG_2", "CN");
      nst.setString("SUSPENDED", "F");
      nst.setString("CANCELLED", "F");
      r = nst.executeUpdate();
      if (r == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("RPS"), rpsNum));
      }

      Object[] auditArgs = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), rpsNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "REPAIR_SETTLE_ORDER_ABOLISH", auditArgs);

      return result == null ? true : WaiterFactory
          .getWaiter(RepairSettleOrderHome.class).get(args, result,
          message);
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      TxUnit.setRollback();

      return false;
    }
  }

}
