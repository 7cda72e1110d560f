package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;

public class RepairSettleOrderWaiter implements RepairSettleOrderHome {
    private static final String detailQuery = "SELECT A.RPO_NUM"
            + ", A.REMARKS"
            + " FROM RPS_DTL A ";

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
        SysUserPaHome sysuserPaMgr = (SysUserPaHome) WaiterFactory
                .getWaiter(SysUserPaHome.class);
        GoodsReceiptNoteHome grnHome = (GoodsReceiptNoteHome) WaiterFactory
                .getWaiter(GoodsReceiptNoteHome.class);
        VariantHolder tmpHolder = new VariantHolder();
        WarehouseHome warehHome = (WarehouseHome) WaiterFactory
                .getWaiter(WarehouseHome.class);

        tmpHolder.value = new RecordSet();
        if (!warehHome.get(warehId, tmpHolder, msgHolder)) {
            throw new Exception((String) msgHolder.value);
        }
        // Only the first record is read, so warehId must identify an existing warehouse.
        Record warehRecord = ((RecordSet) tmpHolder.value).getRecord(0);

        String locAdopted = warehRecord.getField("LOC_ADOPTED").getString();
        BigDecimal rcvLocId = warehRecord.getField("RCV_LOC_ID").getNumber();

        // getStructure fills four empty sets in this fixed order; the same order is used for the
        // four deltas passed to add.
        tmpHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(),
                new RecordSet(), new RecordSet() };
        if (!grnHome.getStructure(tmpHolder, msgHolder)) {
            throw new Exception((String) msgHolder.value);
        }
        RecordSet grnM = ((RecordSet[]) tmpHolder.value)[0]; // 主
        RecordSet grnD = ((RecordSet[]) tmpHolder.value)[1]; // 明细
        RecordSet grnE1 = ((RecordSet[]) tmpHolder.value)[2]; // 扩展1
        RecordSet grnE2 = ((RecordSet[]) tmpHolder.value)[3]; // 扩展2

        Record grnMRecord = grnM.append();
        grnMRecord.getField("UNIT_ID").setNumber(unitId);
        grnMRecord.getField("WAREH_ID").setNumber(warehId);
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

        SysParameterHome sysPHome = (SysParameterHome) WaiterFactory
                .getWaiter(SysParameterHome.class);
        PurchasePriceHome ppHome = (PurchasePriceHome) WaiterFactory
                .getWaiter(PurchasePriceHome.class);
        SalesPriceHome spHome = (SalesPriceHome) WaiterFactory
                .getWaiter(SalesPriceHome.class);
        StockCostHome scHome = (StockCostHome) WaiterFactory
                .getWaiter(StockCostHome.class);
        ProductClassHome pcHome = (ProductClassHome) WaiterFactory
                .getWaiter(ProductClassHome.class);
        RetailPriceHome rpHome = (RetailPriceHome) WaiterFactory
                .getWaiter(RetailPriceHome.class);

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
        VariantHolder priceHolder = new VariantHolder();
        VariantHolder unitCostHolder = new VariantHolder();
        VariantHolder pcHolder = new VariantHolder();

        // The receipt mode picks the pricing rule for each line: TRAN follows
        // TRANSFER_PRICE_SOURCE, RTRT uses the retail base price or the repair product value, SLRT
        // uses sales price and PURC uses purchase price. For any other mode no detail lines are
        // added, but the header is still saved and received.
        if (rcvMode.equals("TRAN")) { // 转移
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
                        if (!ppHome.get(unitId, Global.GLOBAL_ID,
                                "SP", null, // 不判断转换时间
                                prodClsId, priceHolder, msgHolder)) {
                            throw new IllogicException((String) msgHolder.value);
                        }
                        priceValue = (PriceValue) priceHolder.value;
                    } else if (TRANS_PRICE_SOURCE.equals("SP")) { // 使用销售价格
                        if (!spHome.get(unitId, Global.GLOBAL_ID, "SP",
                                null, // 不判断转换时间
                                prodClsId, priceHolder, msgHolder)) {
                            throw new IllogicException((String) msgHolder.value);
                        }
                        priceValue = (PriceValue) priceHolder.value;
                    } else if (TRANS_PRICE_SOURCE.equals("UC")) { // 使用平均成本
                        // Cost is taken per unit across all warehouses (GLOBAL_ID), and the
                        // average cost is used as both unit and final price with no discount.
                        if (!scHome.getByUnit(unitId, Global.GLOBAL_ID, // 不分仓管理成本
                                prodClsId, unitCostHolder, msgHolder)) {
                            throw new IllogicException((String) msgHolder.value);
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
                            throw new IllogicException((String) msgHolder.value);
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
                            throw new IllogicException((String) msgHolder.value);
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
                BigDecimal repProdVal = detailRecordSet.getRecord(i).getField(
                        "REP_PROD_VAL").getNumber();// 代维修产品产值
                if (!lastProdClsId.equals(prodClsId)) {
                    // 使用零售基准价格
                    if (!rpHome.get(unitId, warehId, TN_CONST,
                            prodClsId,
                            priceHolder, msgHolder)) {
                        throw new IllogicException((String) msgHolder.value);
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
                if (!lastProdClsId.equals(prodClsId)) {
                    // 使用配置的单据编码来获取批发价格
                    if (!spHome.get(unitId, delivUnitId, "SP",
                            tn,
                            prodClsId, priceHolder, msgHolder)) {
                        throw new IllogicException((String) msgHolder.value);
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

                if (lastProdClsId.compareTo(prodClsId) != 0) {
                    // 使用配置的单据编码来获取采购价格
                    if (!ppHome.get(unitId, delivUnitId, "SP",
                            tn,
                            prodClsId, priceHolder, msgHolder)) {
                        throw new IllogicException((String) msgHolder.value);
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
                throw new Exception((String) msgHolder.value);
            }
            if (!grnHome.confirm(grnIdHolder.value, null, msgHolder)) {
                throw new Exception((String) msgHolder.value);
            }

            if (!grnHome.receive(grnIdHolder.value, null, msgHolder)) {
                throw new Exception((String) msgHolder.value);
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
}
