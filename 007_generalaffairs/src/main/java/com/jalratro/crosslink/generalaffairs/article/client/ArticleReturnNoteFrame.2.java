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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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

public class ArticleReturnNoteFrame extends MasterDetailFrame {
    private BxiNewAction newAction = new BxiNewAction();
    private BxiBatchAction batchAction = new BxiBatchAction();
    private BxiDeleteAction deleteAction = new BxiDeleteAction();
    private BxiClearAction clearAction = new BxiClearAction();

    private boolean negativeQtyAllowed = false;
    private String productClassFormula;
    private PriceValue priceValue = null;

    private JLabel hiddenLabel1;
    private JLabel hiddenLabel2;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox productInputCheckBox;
    private JCheckBox productBxiInputCheckBox;
    private JLabel detailRowCountLabel;
    private JdbTable secondaryTable;
    private JdbLabel unitPriceLabel;
    private JLabel unitPriceTitleLabel;
    private JdbLabel boxSumLabel;
    private JLabel label;
    private JdbTextField docNumberField;
    private JdbTextField totalRcvValField;
    private JdbTextField totalValField;
    private JdbLabel valLabel;
    private JLabel valTitleLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel bottomLabel;
    private JdbLabel boxValSumLabel;
    private StorageDataSet bxiDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet progDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet businessTypeDataSet;
    private TdDataSet bxiDetailDataSet;
    private TdDataSet expandableDataSet;
    private StorageDataSet reasonDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;

    private boolean sdmrEnabled = false;
    private int defaultDaysInDocFilter = -1;
    private String privilegeField = "";
    private String priceSource = "";
    private boolean priceAbsentable = false;
    private String receivableWarehouseTypes;
    private boolean productInputFrozenAtWrong;
    private boolean bxiInputFrozenAtWrong;
    private boolean bindingF = false;
    private boolean bindingV = false;
    private boolean bxiUnitVisible = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkProductBxiEnabled = true;
    private String bxiDisplayMode = "";
    private String stockLimit;
    private String bxiStockLimit;

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(bxiDetailDataSet);
        detailNewActions.put(bxiDetailDataSet, newAction);
        detailBatchActions.put(bxiDetailDataSet, batchAction);
        detailDeleteActions.put(bxiDetailDataSet, deleteAction);
        detailClearActions.put(bxiDetailDataSet, clearAction);
        detailRowCountLabels.put(bxiDetailDataSet, detailRowCountLabel);
    }

    @Override
    protected Object prepareData() throws Exception {
        entityClass = ArticleReturnNote.class;

        keyColumns = new String[]{"UNIT_ID", "ARN_NUM"};

        detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
        detailKeyColumns.put(bxiDetailDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

        // If the parameter is missing or not a number, the value stays -1.
        try {
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        // These two values are upper-cased so that the comparisons below ignore the case of the
        // parameter.
        privilegeField = SysParameterHelper.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();
        priceSource = SysParameterHelper.getValue("GENERAL_AFFAIRS_PRICE_SOURCE").toUpperCase();

        // The slot order is the contract with prepared(). Slots 5 to 7 feed the spec expansion of
        // both grids, and the rest load the lookup data sets.
        Object[] os = new Object[11];
        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        os[1] = SysCodeHelper.getRecordSet("ARN_PROG");
        os[2] = BusinessTypeHelper.getByUserDocType(null, "ARN");
        os[3] = ColorHelper.getRecordSet();
        os[4] = SpecHelper.getRecordSet();
        os[5] = SpecHelper.getSpecValues();
        os[6] = SpecHelper.getSpecCaptions();
        os[7] = SpecHelper.getDefaultSpecNumber();
        os[8] = SysCodeHelper.getRecordSet("ARN_RSN");
        os[9] = SysCodeHelper.getRecordSet("EDITION");
        os[10] = SatHelper.getRecordSet();

        sdmrEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("ARTICLE_RETURN_NOTE_SDMR_ENABLED"));

        // Every per-document setting looks up the "ARN" entry in its patterned parameter table.
        negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[]{"ARN"}, null));
        priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("GENERAL_AFFAIRS_PRICE_ABSENTABLE"));

        stockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[]{"ARN"}, null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[]{"ARN"}, null);
        receivableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[]{"ARN"}, null);
        // The parameter separates types with "|", and the value is rewritten to use ";". When it
        // is empty or missing, only "WH" is used.
        if ((receivableWarehouseTypes != null) && (receivableWarehouseTypes.length() > 0)) {
            receivableWarehouseTypes = receivableWarehouseTypes.replaceAll("\\|", ";");
        } else {
            receivableWarehouseTypes = "WH";
        }
        productInputFrozenAtWrong = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))).get(new String[]{"ARN"}, null));
        bxiInputFrozenAtWrong = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))).get(new String[]{"ARN"}, null));

        PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // Box-unit binding is read separately for the "F" and "V" sub-keys of ARN.
        bindingF = BoolStr.getBoolean(table.get(new String[]{"ARN", "F"}, null));
        bindingV = BoolStr.getBoolean(table.get(new String[]{"ARN", "V"}, null));

        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[]{"ARN"}, null));
        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[]{"ARN"}, null));
        bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[]{"ARN"}, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[]{"ARN"}, null);
        // An unset mode becomes "" so the equalsIgnoreCase calls in prepared() never run on null.
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }

        // Whether the document number field can be edited follows the DOC_NUMBER_EDITABLE entry
        // for ARN.
        masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[]{"ARN"}, null)));

        productClassFormula = DocProductClassColumnsExtender.getFormula("ARN");

        return os;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void prepared(Object o) {
        // This receives the array built by prepareData(), with the same slot order.
        Object[] os = (Object[]) o;

        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) os[0]);
        DataSetHelper.loadFromRecordSet(progDataSet, (RecordSet) os[1]);
        DataSetHelper.loadFromRecordSet(businessTypeDataSet, (RecordSet) os[2]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) os[3]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) os[4]);
        DataSetHelper.loadFromRecordSet(reasonDataSet, (RecordSet) os[8]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) os[9]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) os[10]);

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        secondaryTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        secondaryTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        secondaryTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        secondaryTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // The extender appends product-class columns to this list before it becomes the
        // PROD_CLS_CODE key spec.
        StringBuffer buffer = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
        DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, buffer, null);

        if (bulkProductBxiEnabled) {
            bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }
        // Display modes "N" and "B" both show the assortment name, compared without regard to
        // case.
        boolean bool = (bxiDisplayMode.equalsIgnoreCase("N")) || (bxiDisplayMode.equalsIgnoreCase("B"));
        if (bool) {
            bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }

        // bool2 is false only when free box entry is disabled and the display mode is "N".
        boolean bool2 = (freeProductBxiEnabled) || (!bxiDisplayMode.equalsIgnoreCase("N"));
        //构建expandableDataSet
        expandableDataSet.setKeyColumns(new String[]{
            "PROD_CLS_CODE:*=" + buffer.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
        // Only QTY and VAL can be edited. The received amounts are summed but read-only.
        expandableDataSet.setValueColumns(new String[]{"QTY=#S", "VAL=S", "RCV_QTY=#S", "RCV_VAL=S"});
        expandableDataSet.setEnabledValueColumns(new String[]{"QTY", "VAL"});
        expandableDataSet.setExpandedKeyValues((ArrayList) os[5]);
        expandableDataSet.setExpandedKeyCaptions((HashMap) os[6]);
        expandableDataSet.setExpandedKeyName("SPEC_NUM");
        expandableDataSet.setDefaultExpandedKeyValue((Variant) os[7]);

        bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
        //bxiDetailDataSet
        StringBuffer buffer1 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(productClassFormula, bxiDataSet, buffer1, null);

        productBxiInputPanel.setBxiDetailVisible(bool2);
        // Box rows are also keyed by EGN_STR, which carries the assortment and bulk-spec
        // attributes, matching the detail key columns set in prepareData().
        bxiDetailDataSet.setKeyColumns(new String[]{
            "PROD_CLS_CODE:*=" + buffer1.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"});
        // Marking QTY with "#" happens only when bool2 holds, that is, when free box entry is
        // enabled or the display mode is not "N". The value columns of the box grid depend on the
        // same switch that shows the box detail in the input panel.
        bxiDetailDataSet.setValueColumns(new String[]{"QTY=" + (bool2 ? "#" : "") + "S"});
        bxiDetailDataSet.setEnabledValueColumns(new String[]{"QTY"});
        bxiDetailDataSet.setExpandedKeyValues((ArrayList) os[5]);
        bxiDetailDataSet.setExpandedKeyCaptions((HashMap) os[6]);
        bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
        bxiDetailDataSet.setDefaultExpandedKeyValue((Variant) os[7]);
        // Chain the existing calc listener and add the box quantity/value columns
        final CalcFieldsListener previous;
        try {
            previous = bxiDetailDataSet.getCalcFieldsListener();
            if (previous != null) {
                bxiDetailDataSet.removeCalcFieldsListener(previous);
            }
            bxiDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow readRow, DataRow calculatedRow, boolean state) {
                    // The earlier listener runs before the box columns are set, because BOX_QTY
                    // reads QTY$SUM from the calculated row and that value has to be filled in
                    // already.
                    if (previous != null) {
                        previous.calcFields(readRow, calculatedRow, state);
                    }

                    // A null box count makes both derived columns null instead of zero, so an
                    // empty box field stays blank and is not shown as a zero amount.
                    if (readRow.isNull("BOX")) {
                        calculatedRow.setAssignedNull("BOX_QTY");
                        calculatedRow.setAssignedNull("BOX_VAL");
                    } else {
                        // The box quantity is the box count times the summed quantity on the row,
                        // and the box value is the final price times that box quantity. For
                        // example, 3 boxes of 12 pieces give 36, and at a final price of 2.50 that
                        // is 90.00.
                        calculatedRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal("BOX").multiply(calculatedRow.getBigDecimal("QTY$SUM")));
                        calculatedRow.setBigDecimal("BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calculatedRow.getBigDecimal("BOX_QTY")));
                    }

                    // The received-box columns follow the same rule as the issued ones: null when
                    // RCV_BOX is null, otherwise count times QTY$SUM times FNL_PRICE.
                    if (readRow.isNull("RCV_BOX")) {
                        calculatedRow.setAssignedNull("RCV_BOX_QTY");
                        calculatedRow.setAssignedNull("RCV_BOX_VAL");
                    } else {
                        calculatedRow.setBigDecimal("RCV_BOX_QTY", readRow.getBigDecimal("RCV_BOX").multiply(calculatedRow.getBigDecimal("QTY$SUM")));
                        calculatedRow.setBigDecimal("RCV_BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calculatedRow.getBigDecimal("RCV_BOX_QTY")));
                    }
                }
            });
        } catch (Exception e) {
        }
        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");

        // This sets QTY back to editable and overrides the read-only flag set from
        // freeProductBxiEnabled above.
        bxiDataSet.getColumn("QTY").setReadOnly(false);
        hiddenLabel2.setVisible(false);
        hiddenLabel1.setVisible(false);

        boolean bool1 = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
        VariantHolder holder = new VariantHolder();
        // The price and value columns are hidden only when the cost-view control is on and the
        // user lacks DOC_STOCK_COST_VIEW. Clearing the total fields' column names unbinds them, so
        // the values cannot be seen there either.
        if ((bool1) && (!SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, holder))) {
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("RCV_VAL").setVisible(0);
            unitPriceTitleLabel.setVisible(false);
            unitPriceLabel.setVisible(false);

            bxiDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            bxiDetailDataSet.getColumn("DISC_RATE").setVisible(0);
            bxiDetailDataSet.getColumn("FNL_PRICE").setVisible(0);

            masterDataSet.getColumn("TTL_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
            valTitleLabel.setVisible(false);
            valLabel.setVisible(false);
            totalValField.setColumnName(null);
            totalRcvValField.setColumnName(null);
        }

        // doClick fires the same handlers as a user click, so the panel visibility follows from
        // those handlers.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            spreadCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            productInputCheckBox.doClick();
        }
        if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            productBxiInputCheckBox.doClick();
        }

        // "DEPARTMENT AND WAREHOUSE" turns on both privilege variables. Any other value of the
        // parameter leaves the variable null.
        dataSetFilterPanel.getVariables().
                put("PRIV_DEPT", (privilegeField.equals("DEPARTMENT")) || (privilegeField.equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_RETURN_NOTE_VIEW" : null);
        dataSetFilterPanel.getVariables().
                put("PRIV_RCV_WAREH", (privilegeField.equals("WAREHOUSE")) || (privilegeField.equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_RETURN_NOTE_VIEW" : null);

        productInputPanel.setStockLimit(stockLimit);
        productBxiInputPanel.setStockLimit(bxiStockLimit);

        productInputPanel.setFreezeAtWrong(productInputFrozenAtWrong);
        productBxiInputPanel.setFreezeAtWrong(bxiInputFrozenAtWrong);

        if (!bxiUnitVisible) {
            bxiDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    @Override
    protected void prepareConditions() {
        // One picker serves department, warehouse, operator and checker conditions.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[]{"DEPT_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"},
                new ConditionValuePickable() {

            public boolean pick(ConditionItem condition, VariantHolder<Object> value) {
                RecordSet recordSet = null;
                Object object = null;

                if ((condition.name.equals("DEPT_NUM")) || (condition.name.equals("RCV_WAREH_NUM"))) {
                    // Departments are filtered by the view privilege and warehouses are not.
                    recordSet = SysOwnerUnitSelectDialog.select(ArticleReturnNoteFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), condition.name.equals("DEPT_NUM") ? "DP" : "WH", null, true, true,
                            condition.name.equals("DEPT_NUM") ? "ARTICLE_RETURN_NOTE_VIEW" : null);
                    if (recordSet != null) {
                        // Picking several records gives an array of numbers, and picking one gives
                        // a single string.
                        if (recordSet.recordCount() > 1) {
                            object = new String[recordSet.recordCount()];

                            for (int loop = 0; loop < recordSet.recordCount(); ++loop) {
                                ((String[]) object)[loop] = recordSet.getRecord(loop).getField("UNIT_NUM").getString();
                            }
                        } else {
                            object = recordSet.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                } else if ((condition.name.equals("OPR_NUM")) || (condition.name.equals("CHKR_NUM"))) {
                    recordSet = SysOwnerPersonnelSelectDialog.select(ArticleReturnNoteFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);
                    if (recordSet != null) {
                        if (recordSet.recordCount() > 1) {
                            object = new String[recordSet.recordCount()];

                            for (int loop = 0; loop < recordSet.recordCount(); ++loop) {
                                ((String[]) object)[loop] = recordSet.getRecord(loop).getField("PRSNL_NUM").getString();
                            }
                        } else {
                            object = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }

                // A cancelled dialog leaves the condition unchanged and returns false.
                if (object != null) {
                    value.value = object;
                }

                return object != null;
            }
        });
    }

}
