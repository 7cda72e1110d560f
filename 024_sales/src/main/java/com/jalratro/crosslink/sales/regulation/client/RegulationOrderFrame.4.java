package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtRate;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationOrderFrame extends MasterDetailFrame {

    private JLabel infoLabel;
    private JLabel batchLabel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private TableScrollPane tableScrollPane;
    private JPanel bxiPanel;
    private JdbComboBox bxiEnabledCombo;
    private JdbButton destUnitNumButton;
    private JdbTextField destUnitNumField;
    private JPanel destUnitNumPanel;
    private JdbButton destButton;
    private JdbTextField srcUnitNumField;
    private JPanel destPanel;

    private JLabel statusLabel;
    private JLabel netValueLabel;

    private StorageDataSet rgoTypeDataSet;
    private TdDataSet bxiSelectionDataSet;
    private TdDataSet bxiDataSet;


    private boolean changed = false;
    private boolean allowMissingPrice = false;
    private BigDecimal defaultTaxRate;
    private boolean docTaxRateEditableByUnitPrice = false;
    private Record productRecord = null;
    private Record checkRecord = null;
    private Record confirmRecord = null;

    @Override
    protected void showRowStatus() {
        // 主表属性
        if (!rgoTypeChanging) {
            rgoTypeControl.load(masterDataSet.getString("RGO_TYPE"), rgoTypeDataSet);
        }
        // Source and destination fields can be edited only when the order is not derived from a
        // source document.
        boolean sdocEmpty = masterDataSet.isNull("SRC_DOC_NUM");
        srcUnitNumField.setEnabled(sdocEmpty);
        destPanel.setEnabled(sdocEmpty);  //目的单位
        destButton.setEnabled(sdocEmpty);
        destUnitNumField.setEnabled(sdocEmpty); //目的单位编号
        destUnitNumButton.setEnabled(sdocEmpty);
        destUnitNumPanel.setEnabled(sdocEmpty);

        netValueLabel.setForeground(rgoTypeControl.tranWarehReqd ? SystemColor.activeCaption : null); // 转移仓库
        batchLabel.setForeground(rgoTypeControl.delivWarehReqd ? SystemColor.activeCaption : null); //发货仓库
        infoLabel.setForeground(rgoTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null); // 收货仓库

        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && rgoTypeControl.bxiEnabledAlt);
        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && rgoTypeControl.bxiEnabledAlt);

        detailDataSet.getColumn("PU_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("PU_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("PU_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        // The tax rate stays editable unless the unit price is fixed and the tax rate follows the
        // unit price. The tax amount additionally requires the changed flag.
        detailDataSet.getColumn("PU_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);
        detailDataSet.getColumn("PU_TAX").setEditable((!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice) && changed);
        detailDataSet.getColumn("SL_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("SL_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("SL_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("SL_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);
        detailDataSet.getColumn("SL_TAX").setEditable((!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice) && changed);
        bxiDataSet.getColumn("PU_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("PU_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("PU_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("PU_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);
        bxiDataSet.getColumn("SL_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("SL_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("SL_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("SL_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);

        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
        // The extra-item tab is disabled when BXI_ENABLED is false. If that tab is showing, the
        // selection first moves to the detail tab so that a disabled tab is not left selected.
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);


        String progress = masterDataSet.getString("PROGRESS"); //单据进度
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")); //暂存
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED")); //取消
        boolean srcUnitInvd = BoolStr.getBoolean(masterDataSet.getString("SRC_UNIT_INVD")); //库存关联标记
        boolean destUnitInvd = BoolStr.getBoolean(masterDataSet.getString("DEST_UNIT_INVD")); //库存关联标记
        boolean prcAutoChk = BoolStr.getBoolean(masterDataSet.getString("PRC_AUTO_CHK")); //自动接受标记
        boolean pucAutoChk = BoolStr.getBoolean(masterDataSet.getString("PUC_AUTO_CHK")); //自动确认标记

        suspendedLabel.setVisible(suspended); //暂存
        cancelledLabel.setVisible(cancelled); //取消

        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean checkEnabled = false;
        boolean uncheckEnabled = false;
        boolean reverseTransitEnabled = false;
        boolean suspendEnabled = false;
        boolean resumeEnabled = false;
        boolean abolishEnabled = false;

        VariantHolder outPri = new VariantHolder();

        // While the document is being edited, every workflow action stays disabled.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) { //多选
                // Walking the selected rows moves the master cursor. Events are turned off and
                // masterLoading is set so the row moves don't trigger reloads or re-entry into
                // this method. The finally block restores the row, the events and the flag, even
                // if a privilege check throws.
                boolean masterLoading = this.masterLoading;
                this.masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                int row = masterDataSet.getRow();
                try {
                    confirmEnabled = redoEnabled = checkEnabled = uncheckEnabled = reverseTransitEnabled
                            = suspendEnabled = resumeEnabled = true;
                    abolishEnabled = true;
                    for (int r : listTable.getSelectedRows()) {
                        masterDataSet.goToRow(r);
                        String prog = masterDataSet.getString("PROGRESS");
                        boolean susp = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        boolean cancel = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
                        boolean srcUnitInvd1 = BoolStr.getBoolean(masterDataSet.getString("SRC_UNIT_INVD"));
                        boolean destUnitInvd1 = BoolStr.getBoolean(masterDataSet.getString("DEST_UNIT_INVD"));
                        boolean prcAutoChk1 = BoolStr.getBoolean(masterDataSet.getString("PRC_AUTO_CHK"));
                        boolean pucAutoChk1 = BoolStr.getBoolean(masterDataSet.getString("PUC_AUTO_CHK"));
                        confirmEnabled = confirmEnabled && prog.equals("PG") && !susp && !cancel
                                && validateUnitPrivilege("REGULATION_ORDER_CONFIRM", outPri);
                        redoEnabled = redoEnabled && prog.equals("CN") && !susp && !cancel
                                && validateUnitPrivilege("REGULATION_ORDER_REDO", outPri);
                        checkEnabled = checkEnabled && prog.equals("CN") && !susp && !cancel
                                && validateUnitPrivilege("REGULATION_ORDER_CHECK", outPri);
                        // Without the resetting `uncheckEnabled &&`, this takes the result of the
                        // last selected row only. The same holds for reverseTransitEnabled,
                        // suspendEnabled and abolishEnabled below. In the expression, && binds
                        // tighter than ||, so each DK/RK term is conditioned only on its own
                        // flags.
                        uncheckEnabled = (prog.equals("TK") || (!srcUnitInvd1 || prcAutoChk1)
                                && prog.equals("DK") || (!destUnitInvd1 || pucAutoChk1)
                                && prog.equals("RK") || prog.equals("CK")) && !susp && !cancel
                                && validateUnitPrivilege("REGULATION_ORDER_UNCHECK", outPri);
                        reverseTransitEnabled = (prog.equals("TR") || prog.equals("TD")) && !susp && !cancel
                                && validateUnitPrivilege("REGULATION_ORDER_REVERSE_TRANSIT", outPri);
                        suspendEnabled = !susp && !cancel && (destUnitInvd1 && !prog.equals("RD")
                                || !destUnitInvd1 || prog.equals("DD"))
                                && validateUnitPrivilege("REGULATION_ORDER_SUSPEND", outPri);
                        resumeEnabled = resumeEnabled && susp && !cancel
                                && validateUnitPrivilege("REGULATION_ORDER_RESUME", outPri);
                        abolishEnabled = !susp && !cancel && (prog.equals("PG") || prog.equals("CN")
                                || prog.equals("TK") || prog.equals("DK") || prog.equals("RK") || prog.equals("CK"))
                                && validateUnitPrivilege("REGULATION_ORDER_ABOLISH", outPri);
                    }
                } finally {
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = masterLoading;
                }
            } else { //一选
                confirmEnabled = progress.equals("PG") && !suspended && !cancelled
                        && validateUnitPrivilege("REGULATION_ORDER_CONFIRM", outPri);
                redoEnabled = progress.equals("CN") && !suspended && !cancelled
                        && validateUnitPrivilege("REGULATION_ORDER_REDO", outPri);
                checkEnabled = progress.equals("CN") && !suspended && !cancelled
                        && validateUnitPrivilege("REGULATION_ORDER_CHECK", outPri);
                uncheckEnabled = (progress.equals("TK")
                        || (!srcUnitInvd || prcAutoChk) && progress.equals("DK")
                        || (!destUnitInvd || pucAutoChk) && progress.equals("RK") || progress.equals("CK"))
                        && !suspended && !cancelled
                        && validateUnitPrivilege("REGULATION_ORDER_UNCHECK", outPri);
                reverseTransitEnabled = (progress.equals("TR") || progress.equals("TD")) && !suspended && !cancelled
                        && validateUnitPrivilege("REGULATION_ORDER_REVERSE_TRANSIT", outPri);
                suspendEnabled = !suspended && !cancelled
                        && (destUnitInvd && !progress.equals("RD") || !destUnitInvd || progress.equals("DD"))
                        && validateUnitPrivilege("REGULATION_ORDER_SUSPEND", outPri);
                resumeEnabled = suspended && !cancelled
                        && validateUnitPrivilege("REGULATION_ORDER_RESUME", outPri);
                abolishEnabled = !suspended && !cancelled
                        && (progress.equals("PG") || progress.equals("CN") || progress.equals("TK")
                        || progress.equals("DK") || progress.equals("RK") || progress.equals("CK"))
                        && validateUnitPrivilege("REGULATION_ORDER_ABOLISH", outPri);
            }
        }

        /**
         * 操作栏中所有按钮的状态在这里
         */
        confirmAction.setEnabled(!confirmEnabled);
        confirmAction.setEnabled((confirmEnabled));
        redoAction.setEnabled(!redoEnabled);
        redoAction.setEnabled(redoEnabled);
        checkAction.setEnabled(!checkEnabled);
        checkAction.setEnabled(checkEnabled);
        uncheckAction.setEnabled(!uncheckEnabled);
        uncheckAction.setEnabled(uncheckEnabled);
        reverseTransitAction.setEnabled(!reverseTransitEnabled);
        reverseTransitAction.setEnabled(reverseTransitEnabled);
        suspendAction.setEnabled(!suspendEnabled);
        suspendAction.setEnabled(suspendEnabled);
        resumeAction.setEnabled(!resumeEnabled);
        resumeAction.setEnabled(resumeEnabled);
        abolishAction.setEnabled(!abolishEnabled);
        abolishAction.setEnabled(abolishEnabled);
    }

    /**
     * A value of -1 means no default date range is applied.
     */
    private int dateRangeDays = -1;

    @Override
    protected void initializeFilter(DataSet filterDataSet) {
        // When dateRangeDays is N > 0, the filter covers N days ending today. For example, N = 7
        // sets the from date 6 days back, so 7 days are counted including today. A value of -1 or
        // 0 leaves the filter dates as they are.
        if (dateRangeDays > 0) {
            Calendar cal = Calendar.getInstance();

            String toDateColumnName = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(toDateColumnName) != null) {
                filterDataSet.setDate(toDateColumnName, new Date(cal.getTimeInMillis()));
            }

            String fromDateColumnName = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(fromDateColumnName) != null) {
                cal.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
                filterDataSet.setDate(fromDateColumnName, new Date(cal.getTimeInMillis()));
            }
        }
    }


    private RgoTypeControl rgoTypeControl = new RgoTypeControl();
    private boolean rgoTypeChanging = false;

    private BigDecimal lastSrcUnitId2 = null;
    private BigDecimal lastDestUnitId = null;
    private BigDecimal lastProdClsId = null;
    private PriceValue srcPriceValue = null;
    private String currencyCode = null;
    private PriceValue destPriceValue = null;
    private BigDecimal grossWeight = null;
    private String editionCode = null;
    private BigDecimal lastWarehouseId = null;
    private BigDecimal lastPuWarehouseId = null;
    private PriceValue puMarketPrice = null;
    private PriceValue discountPrice = null;
    private PatternedCodeTable codeTable = null;
    private String codeText = null;

    @Override
    protected void detailBatch() {
        RecordSet productRecords;
        // A row that is new and still has no product is discarded rather than posted, so an empty
        // row is not saved ahead of the batch.
        if ((productRecords = ProductSelectDialog.select(this, null, true, false)) != null) {
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }
            for (int i = 0; i < productRecords.recordCount(); i++) {
                productRecord = productRecords.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
                // Prices are filled in only when the detail table is showing the extra-item
                // selection data set. Checked exceptions are rethrown as DataSetException to fit
                // the data set API.
                if (detailTable.getDataSet() == bxiSelectionDataSet) {
                    try {
                        setPriceColumns(detailDataSet);
                    } catch (Exception e) {
                        throw new DataSetException(e.getMessage());
                    }
                }
                // Each selected product is added with quantity 1.
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    /**
     * Fills the purchase (PU_*), sales (SL_*) and market price columns of one detail row from
     * remote price services. Each lookup result is cached in fields and fetched again only when
     * its own key changes, so a batch of rows of the same product class and units costs one round
     * of remote calls. Throws when a required price is missing and allowMissingPrice is false.
     */
    private void setPriceColumns(DataSet dataSet) throws Exception {
        BigDecimal srcUnitId = masterDataSet.getBigDecimal("SRC_UNIT_ID");
        BigDecimal destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");
        BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
        VariantHolder outMsg = new VariantHolder();
        String subType = "SP";
        if (checkRecord != null) {
            subType = BoolStr.getBoolean(checkRecord.getField("IS_CMS").getString()) ? "CM"
                    : BoolStr.getBoolean(checkRecord.getField("IS_SPOT").getString()) ? "SP" : "FT";
        }

        SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SalesPrice.class);
        VariantHolder price = new VariantHolder();


        // The source price is cached on source unit, product class and rtcType. A null
        // srcPriceValue forces the first lookup. srcUnitId and prodClsId must not be null here,
        // because equals is called on them.
        if (!srcUnitId.equals(lastSrcUnitId2) || !prodClsId.equals(lastProdClsId)
                || !rgoTypeControl.rtcType.equals(editionCode) || srcPriceValue == null) {
            boolean confirmRecord1 = false;
            if (confirmRecord != null) {
                confirmRecord1 = BoolStr.getBoolean(confirmRecord.getField("IS_CMS").getString());
            }


            if (confirmRecord1) {
                price.value = new PriceValue();
                salesPrice.get(null, srcUnitId, "CM", rgoTypeControl.rtcType, prodClsId, price, outMsg);
                srcPriceValue = (PriceValue) price.value;
            } else {
                PriceValue lowestPrice = null;
                PriceValue highestPrice = null;
                // A code table entry can name one price type or a list form such as "MIN(A,B)". An
                // empty or absent entry falls back to the "SP" type.
                String rtcType = codeTable != null ? codeTable.get(new String[]{rgoTypeControl.rtcType}, null) : null;

                if (rtcType == null || rtcType.length() == 0) {
                    rtcType = "SP";
                }

                // "MIN(a,b,...)" / "MAX(a,b,...)" pick the lowest / highest final price among the listed types
                if (rtcType.startsWith("MIN")) {
                    // Takes the text between the first "(" and the first ")" and splits it on
                    // commas, so "MIN(A,B)" queries types A and B in that order. There is no
                    // trimming, so "MIN(A, B)" would pass " B" with a leading space.
                    String[] priceTypes = rtcType.substring(rtcType.indexOf("(") + 1, rtcType.indexOf(")")).split(",");
                    for (String s : priceTypes) {
                        price.value = new PriceValue();
                        salesPrice.get(null, srcUnitId, s, rgoTypeControl.rtcType, prodClsId, price, outMsg);
                        // The first result is taken even when its finalPrice is null. A later
                        // result with a non-null price then replaces it, so a priced type always
                        // wins over an unpriced one.
                        if (lowestPrice == null) {
                            lowestPrice = (PriceValue) price.value;
                        }
                        if ((((PriceValue) price.value).finalPrice != null && lowestPrice.finalPrice == null)
                                || (((PriceValue) price.value).finalPrice != null && lowestPrice.finalPrice != null
                                && ((PriceValue) price.value).finalPrice.compareTo(lowestPrice.finalPrice) < 0)) {
                            lowestPrice = (PriceValue) price.value;
                        }
                    }
                    // When every listed type has no finalPrice, this keeps the first result, and
                    // the missing-price handling below then applies to it.
                    srcPriceValue = lowestPrice;

                } else if (rtcType.startsWith("MAX")) {
                    String[] priceTypes = rtcType.substring(rtcType.indexOf("(") + 1, rtcType.indexOf(")")).split(",");
                    for (String s : priceTypes) {
                        price.value = new PriceValue();
                        salesPrice.get(null, srcUnitId, s, rgoTypeControl.rtcType, prodClsId, price, outMsg);
                        if (highestPrice == null) {
                            highestPrice = (PriceValue) price.value;
                        }
                        if ((((PriceValue) price.value).finalPrice != null && highestPrice.finalPrice == null)
                                || (((PriceValue) price.value).finalPrice != null && highestPrice.finalPrice != null
                                && ((PriceValue) price.value).finalPrice.compareTo(highestPrice.finalPrice) > 0)) {
                            highestPrice = (PriceValue) price.value;
                        }
                    }
                    srcPriceValue = highestPrice;

                } else {
                    price.value = new PriceValue();
                    salesPrice.get(null, srcUnitId, rtcType, rgoTypeControl.rtcType, prodClsId, price, outMsg);
                    srcPriceValue = (PriceValue) price.value;
                }
            }

            // A missing source price either aborts with the service message or becomes a zero
            // price. The zero price uses a discount rate of 1 (no discount) and the default tax
            // rate, so the row can still be posted.
            if (srcPriceValue.finalPrice == null) {
                if (!allowMissingPrice) {
                    throw new Exception((String) outMsg.value);
                } else {
                    srcPriceValue.prodClsId = prodClsId;
                    srcPriceValue.unitPrice = BigDecimal.ZERO;
                    srcPriceValue.discountRate = BigDecimal.ONE;
                    srcPriceValue.finalPrice = BigDecimal.ZERO;
                    srcPriceValue.taxRate = defaultTaxRate;
                }
            }
        }

        RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(RetailPrice.class);
        BigDecimal puUnitId = null;
        BigDecimal slUnitId = null;
        BigDecimal warehouseId = null;
        BigDecimal puWarehouseId = null;

        // A codeText of "E" prices the purchase side against the source unit and the receiving
        // warehouse. Any other value uses the document unit and the delivering warehouse. A null
        // warehouse maps to Global.GLOBAL_ID, which keeps the equals checks below null-safe.
        if ("E".equals(codeText)) {
            puUnitId = srcUnitId;
            slUnitId = destUnitId;
            warehouseId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID");
            puWarehouseId = warehouseId;
        } else {
            puUnitId = masterDataSet.getBigDecimal("UNIT_ID");
            slUnitId = puUnitId;
            warehouseId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID
                    : masterDataSet.getBigDecimal("DELIV_WAREH_ID");
            puWarehouseId = warehouseId;
        }


        // The purchase market price is optional. A failed lookup leaves puMarketPrice null, so
        // PU_MK_UNIT_PRICE is left untouched further down.
        if (!warehouseId.equals(lastWarehouseId) || !prodClsId.equals(lastProdClsId)
                || !rgoTypeControl.rtcType.equals(editionCode) || puMarketPrice == null) {
            price.value = new PriceValue();
            if (retailPrice.get(puUnitId, warehouseId, "PB", prodClsId, price, outMsg)) {
                puMarketPrice = (PriceValue) price.value;
            } else {
                puMarketPrice = null;
            }
        }


        // The destination price is cached on destination unit, product class and pscType. subType
        // comes from checkRecord: CM when IS_CMS is set, else SP when IS_SPOT is set, else FT.
        // With no checkRecord it defaults to SP.
        if (!destUnitId.equals(lastDestUnitId) || !prodClsId.equals(lastProdClsId)
                || !rgoTypeControl.pscType.equals(currencyCode) || destPriceValue == null) {
            price.value = new PriceValue();
            if (!salesPrice.get(null, destUnitId, subType, rgoTypeControl.pscType, prodClsId, price, outMsg)) {
                if (!allowMissingPrice) {

                    throw new Exception((String) outMsg.value);
                }
                ((PriceValue) price.value).prodClsId = prodClsId;
                ((PriceValue) price.value).unitPrice = BigDecimal.ZERO;
                ((PriceValue) price.value).discountRate = BigDecimal.ONE;
                ((PriceValue) price.value).finalPrice = BigDecimal.ZERO;
                ((PriceValue) price.value).taxRate = defaultTaxRate;
            }
            destPriceValue = (PriceValue) price.value;
        }

        // The returnable rate has no null guard in its condition, so it is refetched only on a key
        // change. Unlike the prices, a failed lookup here always throws, whatever
        // allowMissingPrice says.
        if (!destUnitId.equals(lastDestUnitId) || !prodClsId.equals(lastProdClsId)
                || !rgoTypeControl.pscType.equals(currencyCode)) {
            SalesRtRate rtRate = (SalesRtRate) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    .newStub(SalesRtRate.class);
            VariantHolder rtRateHolder = new VariantHolder();
            if (!rtRate.get(null, destUnitId, rgoTypeControl.pscType, prodClsId, rtRateHolder, outMsg)) {
                throw new Exception((String) outMsg.value);
            }
            grossWeight = (BigDecimal) rtRateHolder.value;
        }


        // The sales-side market price is keyed on the warehouse found above and is cached
        // separately from puMarketPrice, although both are "PB" lookups.
        if (!puWarehouseId.equals(lastPuWarehouseId) || !prodClsId.equals(lastProdClsId)
                || !rgoTypeControl.pscType.equals(currencyCode) || discountPrice == null) {
            price.value = new PriceValue();
            if (retailPrice.get(slUnitId, puWarehouseId, "PB", prodClsId, price, outMsg)) {
                discountPrice = (PriceValue) price.value;
            } else {
                discountPrice = null;
            }
        }


        // The cache keys are recorded only after every lookup has succeeded. If an exception is
        // thrown above, the old keys stay and the next call retries the lookups.
        lastSrcUnitId2 = srcUnitId;
        lastDestUnitId = destUnitId;
        lastProdClsId = prodClsId;
        editionCode = rgoTypeControl.rtcType;
        currencyCode = rgoTypeControl.pscType;
        lastPuWarehouseId = puWarehouseId;
        lastWarehouseId = warehouseId;

        dataSet.setBigDecimal("PU_UNIT_PRICE", srcPriceValue.unitPrice);
        dataSet.setBigDecimal("PU_DISC_RATE", srcPriceValue.discountRate);
        dataSet.setBigDecimal("PU_FNL_PRICE", srcPriceValue.finalPrice);

        dataSet.setBigDecimal("SL_UNIT_PRICE", destPriceValue.unitPrice);
        dataSet.setBigDecimal("SL_DISC_RATE", destPriceValue.discountRate);
        dataSet.setBigDecimal("SL_FNL_PRICE", destPriceValue.finalPrice);
        dataSet.setBigDecimal("SL_RTNA_RATE", grossWeight);

        if (discountPrice != null) {
            dataSet.setBigDecimal("SL_MK_UNIT_PRICE", discountPrice.finalPrice);
        }
        if (puMarketPrice != null) {
            dataSet.setBigDecimal("PU_MK_UNIT_PRICE", puMarketPrice.finalPrice);
        }
        dataSet.setBigDecimal("PU_TAX_RATE", srcPriceValue.taxRate);
        dataSet.setBigDecimal("SL_TAX_RATE", destPriceValue.taxRate);
    }

    @Override
    protected void prepareReport() {
        VariantHolder outMsg = new VariantHolder();
        // The document is registered for printing before the report is built. A refusal aborts
        // printing with the service message.
        if (!DocPrintHelper.register("RGO", this.masterDataSet.getBigDecimal("UNIT_ID")
                , this.masterDataSet.getString("RGO_NUM"), outMsg)) {
            throw new RuntimeException((String) outMsg.value);
        }
    }

    @Override
    protected Object buildReportDataSource(String reportId) {
        // The report's detailIndex property is 1-based, so 1 maps to the first detail data set. A
        // missing or non-numeric value makes parseInt throw.
        return this.detailDataSets
                .get(Integer.parseInt(ReportBuilder.getProperty("RGO", reportId, "detailIndex")) - 1);
    }


    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private ReverseTransitAction reverseTransitAction = new ReverseTransitAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
}
