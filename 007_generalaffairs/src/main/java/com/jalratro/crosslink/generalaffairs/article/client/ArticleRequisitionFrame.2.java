package com.jalratro.crosslink.generalaffairs.article.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ArticleRequisitionFrame extends MasterDetailFrame {
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private boolean negativeQtyAllowed = false;
    private String productClassFormula;
    private JLabel spreadHintLabel;
    private JLabel rowCountHintLabel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox productInputCheckBox;
    private JCheckBox linkCheckBox;
    private JCheckBox bxiInputCheckBox;
    private JLabel detailRowCountLabel;
    private JdbTable productTable;
    private JdbLabel valueLabel;
    private JLabel valueCaptionLabel;
    private JdbLabel boxSumLabel;
    private JdbTextField docNumberField;
    private JdbTextField ttlValField;
    private JdbTextField ttlDelivValField;
    private JdbLabel ttlDelivValLabel;
    private JLabel ttlValLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel remainingLabel;
    private JdbLabel boxValSumLabel;
    private StorageDataSet lineDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet progDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet businessTypeDataSet;
    private TdDataSet boxDetailDataSet;
    private TdDataSet productSummaryDataSet;
    private StorageDataSet reasonDataSet;
    private StorageDataSet satDataSet;
    private int defaultDaysInDocFilter = -1;
    private String dataPrivilegeField = "";
    private String priceSource = "";
    private boolean priceAbsentable = false;
    private String deliverableWarehouseTypes;
    private String productInputStockLimit;
    private String bxiStockLimit;
    private boolean productInputFreezeAtWrong;
    private boolean bxiFreezeAtWrong;
    private boolean unitBindingFlagF = false;
    private boolean unitBindingFlagV = false;
    private boolean bxiUnitVisible = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkProductBxiEnabled = true;
    private String bxiDisplayMode = "";
    private String detailDisplayModeWhenBxi;

    private void syncWarehouseScope() {
        // The scope is built only once, on first use. It covers the login owner company and its
        // warehouses, and the same scope object is handed to both input panels so that all three
        // panels work from one set of units.
        if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
            BigDecimal companyId =
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

            pssInfoPanel.clearUnitScope();
            pssInfoPanel.addCompany(companyId);
            pssInfoPanel.addWarehouses(companyId);
            pssInfoPanel.refreshUnitScope();
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();
            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();
        }

        // A current row exists either when the master set has rows or when a new row is being
        // entered. The warehouse ID is pushed to all three panels only when it is set, so a blank
        // warehouse leaves each panel's previous unit ID in place.
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                && !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
    }

    private void sendProductLink() {
        if (linkCheckBox.isSelected()) {
            HashMap linkHashMap = new HashMap();

            // In spread mode the link is keyed by product class, color and edition taken from the
            // summary row. Otherwise it is keyed by the single PROD_ID of the current detail row.
            if (spreadCheckBox.isSelected()) {
                linkHashMap.put("PROD_CLS_ID",
                                productSummaryDataSet.getBigDecimal("PROD_CLS_ID"));
                linkHashMap.put("COLOR_ID",
                                productSummaryDataSet.getBigDecimal("COLOR_ID"));
                linkHashMap.put("EDITION",
                                productSummaryDataSet.getString("EDITION"));
            } else {
                linkHashMap.put("PROD_ID",
                                detailDataSet.getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(linkHashMap);
        }
    }

    @Override
    protected void linkDetailDataSets() {
        // The box set is added after the base detail sets, and its new, batch, delete and clear
        // actions and its row-count label are registered under it so the frame treats it like any
        // other detail set.
        super.linkDetailDataSets();
        detailDataSets.add(boxDetailDataSet);
        detailNewActions.put(boxDetailDataSet, bxiNewAction);
        detailBatchActions.put(boxDetailDataSet, bxiBatchAction);
        detailDeleteActions.put(boxDetailDataSet, bxiDeleteAction);
        detailClearActions.put(boxDetailDataSet, bxiClearAction);
        detailRowCountLabels.put(boxDetailDataSet, detailRowCountLabel);
    }

    protected Object prepareData() throws Exception {
        entityClass = ArticleRequisition.class;
        keyColumns = new String[] {
            "UNIT_ID", "ARQ_NUM"};
        detailKeyColumns.put(detailDataSet, new String[] {
            "PROD_CODE"});
        detailKeyColumns.put(boxDetailDataSet, new String[] {
            "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

        // If the parameter is missing or not an integer, the exception is dropped and the filter
        // days keep their default of -1.
        try {
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
                        "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception ex) {
        }

        // The value is upper-cased here so that the privilege comparisons in prepared() work
        // whatever case the setting uses.
        dataPrivilegeField =
            SysParameterHelper.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").
            toUpperCase();
        priceSource =
                SysParameterHelper.getValue("GENERAL_AFFAIRS_PRICE_SOURCE").
                toUpperCase();

        // Slot order is a contract with prepared(). Slots 0–4 and 8–10 load lookup data sets,
        // while slots 5–7 feed the expanded spec keys of both the summary and the box data sets.
        Object[] ret = new Object[11];

        ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        ret[1] = SysCodeHelper.getRecordSet("ARQ_PROG");
        ret[2] = BusinessTypeHelper.getByUserDocType(null, "ARQ");
        ret[3] = ColorHelper.getRecordSet();
        ret[4] = SpecHelper.getRecordSet();
        ret[5] = SpecHelper.getSpecValues();
        ret[6] = SpecHelper.getSpecCaptions();
        ret[7] = SpecHelper.getDefaultSpecNumber();
        ret[8] = SysCodeHelper.getRecordSet("ARQ_RSN");
        ret[9] = SysCodeHelper.getRecordSet("EDITION");
        ret[10] = SatHelper.getRecordSet();
        // Per-document settings are looked up in PatternedCodeTable under the "ARQ" key; the box
        // unit binding below also adds a second "F" or "V" key.
        negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
                                                get(new String[] {
                                                "ARQ"
                }, null));

        priceAbsentable =
            BoolStr.getBoolean(SysParameterHelper.getValue(
                "GENERAL_AFFAIRS_PRICE_ABSENTABLE"));

        deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.
                getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {
                "ARQ"
        }, null);

        // A missing or empty setting falls back to the single type "WH". A list such as "WH|SH" is
        // rewritten with semicolons as "WH;SH".
        if (deliverableWarehouseTypes == null ||
            deliverableWarehouseTypes.length() <= 0) {
            deliverableWarehouseTypes = "WH";
        } else {
            deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll(
                    "\\|", ";");
        }

        productInputStockLimit = new PatternedCodeTable(SysParameterHelper.
                getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
                "ARQ"
        }, null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
                "ARQ"
        }, null);
        productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue(
                        "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new
                String[] {"ARQ"}, null));
        bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue(
                        "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new
                String[] {"ARQ"}, null));

        PatternedCodeTable bxiUnitBiningFlag =
            new PatternedCodeTable(SysParameterHelper.getValue(
                    "DOC_BXI_UNIT_BINDING"));

        unitBindingFlagF = BoolStr.getBoolean(bxiUnitBiningFlag.get(new String[] {
                "ARQ", "F"
        }, null));
        unitBindingFlagV = BoolStr.getBoolean(bxiUnitBiningFlag.get(new String[] {
                "ARQ", "V"
        }, null));
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
                "ARQ"
        }, null));

        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {
                "ARQ"
        }, null));
        bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
                "ARQ"
        }, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
                "ARQ"
        }, null);

        // A missing display mode becomes an empty string so the equalsIgnoreCase checks in
        // prepared() cannot hit null; an empty mode matches neither "N" nor "B".
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }

        detailDisplayModeWhenBxi = new PatternedCodeTable(SysParameterHelper.
                getValue("DOC_DETAIL_DISPLAY_MODE_WHEN_BXI_ENABLED"))
                .get(new String[] {"ARQ"}, null);

        // A missing value is normalised to an empty string, the same as the box display mode.
        if (detailDisplayModeWhenBxi == null) {
            detailDisplayModeWhenBxi = "";
        }

        masterComponents.put(docNumberField,
                             Boolean.valueOf(BoolStr.getBoolean(
                                     new PatternedCodeTable(SysParameterHelper.
                getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
                "ARQ"
        }, null))));
        productClassFormula = DocProductClassColumnsExtender.getFormula("ARQ");

        return ret;
    }

    protected void prepared(Object result) {
        Object[] ret = (Object[]) result;

        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) ret[0]);
        DataSetHelper.loadFromRecordSet(progDataSet, (RecordSet) ret[1]);
        DataSetHelper.loadFromRecordSet(businessTypeDataSet, (RecordSet) ret[2]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) ret[3]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) ret[4]);
        DataSetHelper.loadFromRecordSet(reasonDataSet, (RecordSet) ret[8]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) ret[9]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) ret[10]);

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.
                                            getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        productTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        productTable.setHeaderFixedLineCount(SpecHelper.
                                             getSpecHeaderFixedLineCount());
        productTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        productTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        StringBuffer columnNames = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");

        // The extender may append product-class columns to columnNames. The extended list then
        // becomes the attribute columns of the PROD_CLS_CODE key.
        DocProductClassColumnsExtender.extend(productClassFormula,
                                              detailDataSet,
                                              columnNames, null);
        // The summary groups rows by product class, color, edition and spec number, and sums the
        // quantity and value columns; only QTY and VAL are editable.
        productSummaryDataSet.setKeyColumns(new String[] {
                                            "PROD_CLS_CODE:*=" +
                                            columnNames.toString(),
                                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                            "EDITION:#*=EDITION_DESC",
                                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                            "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
        productSummaryDataSet.setValueColumns(new String[] {
                                              "QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S"});
        productSummaryDataSet.setEnabledValueColumns(new String[] {
                "QTY", "VAL"});
        productSummaryDataSet.setExpandedKeyValues((ArrayList) ret[5]);
        productSummaryDataSet.setExpandedKeyCaptions((HashMap) ret[6]);
        productSummaryDataSet.setExpandedKeyName("SPEC_NUM");
        productSummaryDataSet.setDefaultExpandedKeyValue((Variant) ret[7]);

        lineDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
        columnNames = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

        // The line key list also carries the box unit code and name, which the summary key list
        // does not.
        DocProductClassColumnsExtender.extend(productClassFormula, lineDataSet,
                                              columnNames, null);

        // Here the flag only decides whether SAT_NAME is shown, which happens for display modes
        // "N" and "B", compared case-insensitively.
        boolean bxiDetailShown =
                bxiDisplayMode.equalsIgnoreCase("N") ||
                bxiDisplayMode.equalsIgnoreCase("B");

        if (bxiDetailShown) {
            lineDataSet.getColumn("SAT_NAME").setVisible(1);
        }

        // This reuses the flag with a different rule. Box detail stays shown unless free-product
        // box input is off and the display mode is "N". For example, mode "N" with free input off
        // gives false, while mode "B" gives true.
        bxiDetailShown = freeProductBxiEnabled ||
                         !bxiDisplayMode.equalsIgnoreCase("N");

        if (bulkProductBxiEnabled) {
            lineDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            lineDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }

        productBxiInputPanel.setBxiDetailVisible(bxiDetailShown);
        boxDetailDataSet.setKeyColumns(new String[] {
                                       "PROD_CLS_CODE:*=" +
                                       columnNames.toString(),
                                       "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                       "EDITION:#*=EDITION_DESC",
                                       "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                                       "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                                       "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"});
        // QTY gets the "#" flag only when box detail is shown, so the value column is either
        // "QTY=#S" or "QTY=S".
        boxDetailDataSet.setValueColumns(new String[] {
                                         "QTY=" + (bxiDetailShown ? "#" : "") + "S"});
        boxDetailDataSet.setEnabledValueColumns(new String[] {
                "QTY"});
        boxDetailDataSet.setExpandedKeyValues((ArrayList) ret[5]);
        boxDetailDataSet.setExpandedKeyCaptions((HashMap) ret[6]);
        boxDetailDataSet.setExpandedKeyName("SPEC_NUM");
        boxDetailDataSet.setDefaultExpandedKeyValue((Variant) ret[7]);

        // Any exception while installing the listener is swallowed, and the box set then keeps
        // whatever calc listener it already had.
        try {
            final CalcFieldsListener previousListener =
                    boxDetailDataSet.getCalcFieldsListener();

            // The existing calc listener is detached here and called from the new one. This keeps
            // its fields computed without registering it twice.
            if (previousListener != null) {
                boxDetailDataSet.removeCalcFieldsListener(previousListener);
            }

            // Chains the previous listener, then derives box quantities and values.
            boxDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                // The previous listener runs first, so any fields it computes, such as QTY$SUM,
                // are already in calculateRow before the box figures below read them.
                public void calcFields(ReadRow dataRow, DataRow calculateRow,
                                       boolean isInsert) {
                    if (previousListener != null) {
                        previousListener.calcFields(dataRow, calculateRow,
                                                    isInsert);
                    }

                    // A null BOX clears both derived fields instead of leaving stale values.
                    // Otherwise BOX_QTY = BOX × QTY$SUM and BOX_VAL = FNL_PRICE × BOX_QTY. For
                    // example, BOX 3 with QTY$SUM 12 gives 36, and at FNL_PRICE 2.50 that gives
                    // 90.00.
                    if (dataRow.isNull("BOX")) {
                        calculateRow.setAssignedNull("BOX_QTY");
                        calculateRow.setAssignedNull("BOX_VAL");
                    } else {
                        calculateRow.setBigDecimal("BOX_QTY",
                                                   dataRow.getBigDecimal(
                                "BOX").multiply(calculateRow.getBigDecimal(
                                "QTY$SUM")));
                        calculateRow.setBigDecimal("BOX_VAL",
                                                   dataRow.getBigDecimal(
                                "FNL_PRICE").multiply(calculateRow.
                                getBigDecimal("BOX_QTY")));
                    }

                    // The delivered side follows the same rule, driven by DELIV_BOX. For example,
                    // DELIV_BOX 2 with QTY$SUM 12 gives 24, and at FNL_PRICE 2.50 that gives
                    // 60.00.
                    if (dataRow.isNull("DELIV_BOX")) {
                        calculateRow.setAssignedNull("DELIV_BOX_QTY");
                        calculateRow.setAssignedNull("DELIV_BOX_VAL");
                    } else {
                        calculateRow.setBigDecimal("DELIV_BOX_QTY",
                                                   dataRow.getBigDecimal(
                                "DELIV_BOX").multiply(calculateRow.
                                getBigDecimal("QTY$SUM")));
                        calculateRow.setBigDecimal("DELIV_BOX_VAL",
                                                   dataRow.getBigDecimal(
                                "FNL_PRICE").multiply(calculateRow.
                                getBigDecimal("DELIV_BOX_QTY")));
                    }
                }
            });
        } catch (Exception ex) {
        }

        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");

        lineDataSet.getColumn("QTY").setReadOnly(false);
        rowCountHintLabel.setVisible(false);
        spreadHintLabel.setVisible(false);

        boolean stockCostViewControl =
                BoolStr.getBoolean(SysParameterHelper.getValue(
                        "DOC_STOCK_COST_VIEW_CONTROL"));
        VariantHolder constraintHolder = new VariantHolder();

        // Cost columns are hidden only when the control parameter is on and the user fails the
        // DOC_STOCK_COST_VIEW privilege check. When the control is off, prices stay visible to
        // everyone.
        if (stockCostViewControl &&
            !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW",
                                      Global.UNKNOWN_ID, constraintHolder)) {
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("DELIV_VAL").setVisible(0);
            valueCaptionLabel.setVisible(false);
            valueLabel.setVisible(false);

            boxDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            boxDetailDataSet.getColumn("DISC_RATE").setVisible(0);
            boxDetailDataSet.getColumn("FNL_PRICE").setVisible(0);
            masterDataSet.getColumn("TTL_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);

            ttlValLabel.setVisible(false);
            ttlDelivValLabel.setVisible(false);
            // Unbinding the total fields keeps them from displaying the hidden totals even though
            // the fields themselves remain on the form.
            ttlDelivValField.setColumnName(null);
            ttlValField.setColumnName(null);
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "DEFAULT_SPREADED"))) {
            // doClick fires the checkbox's listeners exactly as a user click would, so the
            // defaults go through the same toggle logic.
            spreadCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            productInputCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiInputCheckBox.doClick();
        }

        // "DEPARTMENT AND WAREHOUSE" enables both the department and the delivery-warehouse
        // privilege variables. Any other value leaves the matching variable null.
        dataSetFilterPanel.getVariables().put("PRIV_DEPT",
                dataPrivilegeField.equals("DEPARTMENT") ||
                dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE") ?
                "ARTICLE_REQUISITION_VIEW" : null);
        dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH",
                dataPrivilegeField.equals("WAREHOUSE") ||
                dataPrivilegeField.equals("DEPARTMENT AND WAREHOUSE") ?
                "ARTICLE_REQUISITION_VIEW" : null);
        productInputPanel.setStockLimit(productInputStockLimit);
        productBxiInputPanel.setStockLimit(bxiStockLimit);
        productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
        productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

        // The box unit columns are hidden unless DOC_BXI_UNIT_VISIBLE is set for ARQ.
        if (!bxiUnitVisible) {
            boxDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            boxDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }
}
