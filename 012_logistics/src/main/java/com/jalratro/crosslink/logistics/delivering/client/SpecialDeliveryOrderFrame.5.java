package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Title: 专项物流发货单客户端</p>
 */

public class SpecialDeliveryOrderFrame
        extends MasterDetailFrame {

    private String docProductClassFormula;
    private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();
    private RecordSet attrRecords = new RecordSet();

    private boolean bindOwnerOnSat = false;
    private boolean bindOwnerOnFree = false;
    private boolean docBxiUnitVisible = false;
    private boolean autoCalc = true;
    private boolean autoRefresh = true;
    private String bxiDisplayMode = "";

    protected Object prepareData() throws Exception {
        entityClass = SpecialDeliveryOrder.class;

        // A master record is identified by unit plus SDO number; detail rows are keyed by
        // PROD_CODE, and bulk rows by class, colour, edition and EGN_STR.
        keyColumns = new String[] {"UNIT_ID", "SDO_NUM"};
        detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
        detailKeyColumns.put(bulkDataSet,
                             new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION",
                             "EGN_STR"});

        try {
            // If the parameter is missing or not an integer, the field keeps its initial -1.
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
                    "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        }
        catch (Exception ex) {
        }

        // The order of this array is a contract with prepared(), which reads each entry back by
        // index (0 BOOLEAN codes through 12 SDO attribute definitions). Inserting or reordering an
        // entry means renumbering every fetched[n] there.
        Object[] fetched = new Object[] {
                SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("SDO_PROG"),
                SysCodeHelper.getRecordSet("DELIV_RSN"),
                SysCodeHelper.getRecordSet("DOC_TYPE"),
                ColorHelper.getRecordSet(),
                SpecHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("DELIV_MODE"),
                SpecHelper.getSpecValues(),
                SpecHelper.getSpecCaptions(),
                SpecHelper.getDefaultSpecNumber(),
                SysCodeHelper.getRecordSet("EDITION"),
                SatHelper.getRecordSet(),
                DocAttributeDefinitionHelper.getRecordSet("SDO")
        };

        pendingMessage = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"SDO"}, null);
        lastSavedKey = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"SDO"}, null);
        productInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] {"SDO"}, null));
        productBxiLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] {"SDO"}, null));
        PatternedCodeTable bindingTable = new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // The binding table is looked up per document type with a second key, "F" for sat and "V"
        // for free bulk input.
        bindOwnerOnSat = BoolStr.getBoolean(bindingTable.get(new String[] {"SDO", "F"}, null));
        bindOwnerOnFree = BoolStr.getBoolean(bindingTable.get(new String[] {"SDO", "V"}, null));
        docBxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
                .get(new String[] {"SDO"}, null));
        autoCalc = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
                .get(new String[] {"SDO"}, null));
        autoRefresh = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
                .get(new String[] {"SDO"}, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"SDO"}, null);
        // Normalised to an empty string so the later equalsIgnoreCase calls never run on null.
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }
        // The document number field is editable only when DOC_NUMBER_EDITABLE resolves to true for
        // SDO.
        masterComponents.put(docNumberField,
                             BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
                .get(new String[] {"SDO"}, null)));
        docProductClassFormula = DocProductClassColumnsExtender.getFormula("SDO");
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        try {
            // A missing or unparsable tax rate falls back to zero rather than failing preparation.
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        }
        catch (Exception ex) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        delivMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "PSS_WAREHOUSE_SCOPE")).get(new String[] {"SDO"}, null);
        // Both null and an empty parameter value fall back to scope "C".
        if (delivMode == null || delivMode.length() == 0) {
            delivMode = "C";
        }

        return fetched;
    }

    protected void prepared(Object result) {
        // Indexes into this array must match the order built in prepareData(); entries 7 to 9 are
        // spec values, captions and default spec number, and both TD data sets use them.
        Object[] fetched = (Object[]) result;

        DataSetHelper.loadFromRecordSet(batchDataSet,
                                        (RecordSet) fetched[0]);
        DataSetHelper.loadFromRecordSet(progDataSet,
                                        (RecordSet) fetched[1]);
        DataSetHelper.loadFromRecordSet(delivReasonDataSet,
                                        (RecordSet) fetched[2]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet,
                                        (RecordSet) fetched[3]);
        DataSetHelper.loadFromRecordSet(colorDataSet,
                                        (RecordSet) fetched[4]);
        DataSetHelper.loadFromRecordSet(specDataSet,
                                        (RecordSet) fetched[5]);
        DataSetHelper.loadFromRecordSet(satDataSet,
                                        (RecordSet) fetched[11]);

        RecordSet attrDef = (RecordSet) fetched[12];
        try {
            // A failure to build the attribute panel is ignored, and the frame still opens with
            // whatever the panel holds.
            propertyListPanel.build(attrDef);
        } catch (Exception e) {}

        //如果附表为空, remove panel
        if (attrDef.recordCount() == 0) {
            // The attribute tab stays only when at least one SDO attribute is defined.
            detailPane.removeTabAt(detailPane.indexOfComponent(attrPanel));
        }

        DataSetHelper.saveToRecordSet(docAttrDataSet, attrRecords, true, null);

        // Only direct children and components one JPanel level down are collected; deeper nesting
        // is not scanned.
        for (int i = 0; i < propertyListPanel.getComponentCount(); i++) {
            if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
                dataAwareComponents.add(
                        (DataSetAware) propertyListPanel.getComponent(i));
            }
            else if (propertyListPanel.getComponent(i) instanceof JPanel) {
                JPanel panel = (JPanel) propertyListPanel.getComponent(i);
                for (int j = 0; j < panel.getComponentCount(); j++) {
                    if (panel.getComponent(j) instanceof DataSetAware) {
                        dataAwareComponents.add(
                                (DataSetAware) panel.getComponent(j));
                    }
                }
            }
        }

        // Only the OTHR, DISL and DIPR delivery modes are offered
        RecordSet delivModeCodes = (RecordSet) ( (RecordSet) fetched[6]).clone();
        int counts = delivModeCodes.recordCount();
        if (counts > 0) {
            // Walks from the last record down so each delete only shifts records already visited.
            // With 5 codes, deleting index 3 leaves indexes 0 to 2 unchanged for the next steps.
            for (int i = (counts - 1); i >= 0; i--) {
                String code = delivModeCodes.getRecord(i).getField("CODE").getString();
                if (!code.equals("OTHR") && !code.equals("DISL") && !code.equals("DIPR")) {
                    delivModeCodes.delete(i);
                }
            }
        }
        DataSetHelper.loadFromRecordSet(delivModeCodeDataSet, delivModeCodes);

        StringBuffer detailDSInitVal = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE");
        // Must run before setKeyColumns below: extend may append the formula's product class
        // columns to detailDSInitVal, and the PROD_CLS_CODE key spec is built from its final text.
        DocProductClassColumnsExtender.extend(docProductClassFormula,
                                              detailDataSet, detailDSInitVal,
                                              null);

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.
                                            getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        detailTdDataSet.setKeyColumns(new String[] {
                                      "PROD_CLS_CODE:*=" +
                                      detailDSInitVal.toString(),
                                      "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;" +
                                      "SPEC_CODE;SPEC_NAME",
                                      "EDITION:#*=EDITION_DESC",
                                      "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});

        detailTdDataSet.setValueColumns(new String[] {
                                        "QTY=#S",
                                        "VAL=S", "TAX=S",
                                        "DELIV_QTY=#S",
                                        "DELIV_VAL=S", "DELIV_TAX=S"
        });
        detailTdDataSet.setEnabledValueColumns(new String[] {
                                               "QTY",
                                               "VAL", "TAX"});

        detailTdDataSet.setExpandedKeyValues(
                (ArrayList) fetched[7]);
        detailTdDataSet.setExpandedKeyCaptions(
                (HashMap) fetched[8]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue(
                (Variant) fetched[9]);

        bxiDataSet.getColumn("QTY").setReadOnly(!autoCalc);
        StringBuffer bxiDSInitVal = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;BXI_UNIT_CODE;BXI_UNIT_NAME");
        // Same ordering rule as for the detail set. bxiDSInitVal must be complete before it is
        // embedded in the bulk key columns.
        DocProductClassColumnsExtender.extend(docProductClassFormula,
                                              bxiDataSet,
                                              bxiDSInitVal, null);

        if (autoRefresh) {
            bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }

        // SAT_NAME is shown only for display modes N or B, in any letter case.
        boolean e = bxiDisplayMode.equalsIgnoreCase("N") ||
                    bxiDisplayMode.equalsIgnoreCase("B");
        if (e) {
            bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }
        // This value of e is used again further down. It decides whether the bulk QTY value column
        // gets the "#" flag, so this line must stay ahead of setValueColumns.
        e = autoCalc || !bxiDisplayMode.equalsIgnoreCase("N");
        productBxiInputPanel.setBxiDetailVisible(e);

        bulkDataSet.setKeyColumns(new String[] {
                                  "PROD_CLS_CODE:*=" + bxiDSInitVal.toString(),
                                  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                  "EDITION:#*=EDITION_DESC",
                                  "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                                  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                                  "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"});
        bulkDataSet.setValueColumns(new String[] {
                                    "QTY=" + (e ? "#" : "") + "S"});
        bulkDataSet.setEnabledValueColumns(new String[] {
                                           "QTY"});

        bulkDataSet.setExpandedKeyValues(
                (ArrayList) fetched[7]);
        bulkDataSet.setExpandedKeyCaptions(
                (HashMap) fetched[8]);
        bulkDataSet.setExpandedKeyName("SPEC_NUM");
        bulkDataSet.setDefaultExpandedKeyValue(
                (Variant) fetched[9]);

        // Any listener already on bulkDataSet is removed and re-added inside the new one, so it
        // still runs first and only once per row. Any exception during this setup is ignored, and
        // the set keeps whatever listener state it had reached.
        try {
            // 对盒规版，盒数量和金额使用计算项；原有的计算监听仍先执行
            CalcFieldsListener previousListener = bulkDataSet.
                    getCalcFieldsListener();
            if (previousListener != null) {
                bulkDataSet.removeCalcFieldsListener(previousListener);
            }
            bulkDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow origin, DataRow cur,
                                       boolean isPosted) {
                    if (previousListener != null) {
                        previousListener.calcFields(origin, cur, isPosted);
                    }
                    // A null BOX clears both derived fields rather than leaving stale values. With
                    // BOX 3, QTY$SUM 12 and FNL_PRICE 10, BOX_QTY is 36 and BOX_VAL is 360.
                    if (origin.isNull("BOX")) {
                        cur.setAssignedNull("BOX_QTY");
                        cur.setAssignedNull("BOX_VAL");
                    }
                    else {
                        cur.setBigDecimal("BOX_QTY",
                                              origin.getBigDecimal("BOX").
                                              multiply(cur.getBigDecimal(
                                "QTY$SUM")));
                        // BOX_VAL is read back from cur, so it depends on BOX_QTY having been set
                        // on the line above.
                        cur.setBigDecimal("BOX_VAL",
                                              origin.getBigDecimal(
                                "FNL_PRICE").multiply(cur.getBigDecimal(
                                "BOX_QTY")));
                    }
                    // Delivered boxes follow the same rule, using DELIV_BOX in place of BOX with
                    // the same QTY$SUM and FNL_PRICE.
                    if (origin.isNull("DELIV_BOX")) {
                        cur.setAssignedNull("DELIV_BOX_QTY");
                        cur.setAssignedNull("DELIV_BOX_VAL");
                    }
                    else {
                        cur.setBigDecimal("DELIV_BOX_QTY",
                                              origin.getBigDecimal("DELIV_BOX").
                                              multiply(cur.getBigDecimal(
                                "QTY$SUM")));
                        cur.setBigDecimal("DELIV_BOX_VAL",
                                              origin.getBigDecimal(
                                "FNL_PRICE").multiply(cur.getBigDecimal(
                                "DELIV_BOX_QTY")));
                    }
                }
            });
        } catch (Exception ex) {}

        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");

        bxiDataSet.getColumn("QTY").setReadOnly(false);

        DataSetHelper.loadFromRecordSet(editionCodeDataSet,
                                        (RecordSet) fetched[10]);

        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);

        // 权限管制
        boolean a = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
        VariantHolder h = new VariantHolder();
        // Prices are hidden only when the control parameter is on and the user lacks
        // DOC_LOGISTICS_PRICE_VIEW. Without the control parameter, everyone sees prices.
        if (a && !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW", Global.UNKNOWN_ID, h)) {
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("TAX_RATE").setVisible(0);
            detailDataSet.getColumn("TAX").setVisible(0);
            detailDataSet.getColumn("DELIV_VAL").setVisible(0);
            detailDataSet.getColumn("DELIV_TAX").setVisible(0);
            summaryTtlValLabel.setVisible(false);
            summaryTtlValValue.setVisible(false);
            dueLabel.setVisible(false);
            delivValLabel.setVisible(false);

            bulkDataSet.getColumn("UNIT_PRICE").setVisible(0);
            bulkDataSet.getColumn("DISC_RATE").setVisible(0);
            bulkDataSet.getColumn("FNL_PRICE").setVisible(0);
            bulkDataSet.getColumn("BOX_VAL").setVisible(0);
            bulkDataSet.getColumn("TAX_RATE").setVisible(0);
            bulkDataSet.getColumn("DELIV_BOX_VAL").setVisible(0);
            boxValLabel.setVisible(false);
            boxValSumLabel.setVisible(false);

            masterDataSet.getColumn("TTL_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_TAX").setVisible(0);
            masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
            footerTtlValLabel.setVisible(false);
            footerTtlValValue.setVisible(false);
            // Clearing the column name unbinds these fields, so they stop showing the total values
            // and do not just hide a label.
            masterTtlValField.setColumnName(null);
            ttlTaxField.setColumnName(null);
            ttlDelivValField.setColumnName(null);
            ttlDelivTaxField.setColumnName(null);
        }

        // doClick fires the box's listeners as a user click would and toggles from its current
        // state, so the default-on parameters depend on the boxes starting unselected.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            autoConfirmCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            assisInputCheck.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisCheckBox.doClick();
        }

        productInputPanel.setStockLimit(pendingMessage);
        productBxiInputPanel.setStockLimit(lastSavedKey);
        productInputPanel.setFreezeAtWrong(productInputLockedAtWrongFormula);
        productBxiInputPanel.setFreezeAtWrong(productBxiLockedAtWrongFormula);
        // BXI unit columns stay visible only when DOC_BXI_UNIT_VISIBLE is set for SDO.
        if (!docBxiUnitVisible) {
            bulkDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bulkDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    /**
     * Nothing is sent unless the PSS info box is selected. In spread mode the constraints are
     * class, colour and edition from the TD row; otherwise the single PROD_ID of the current
     * detail row is sent.
     */
    private void sendPssEvent(){
        if (assisInfoCheck.isSelected()) {
            HashMap constraints = new HashMap();
            if (autoConfirmCheckBox.isSelected()) {
                constraints.put("PROD_CLS_ID",
                                detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
                constraints.put("COLOR_ID",
                                detailTdDataSet.getBigDecimal("COLOR_ID"));
                constraints.put("EDITION",
                                detailTdDataSet.getString("EDITION"));
            }
            else {
                constraints.put("PROD_ID",
                                detailDataSet.getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(constraints);
        }
    }

    private JdbTextField docNumberField;
    private String pendingMessage, lastSavedKey;
    private boolean productInputLockedAtWrongFormula,
                    productBxiLockedAtWrongFormula;
    private JCheckBox assisInfoCheck;
    private JCheckBox assisInputCheck;
    private JCheckBox autoConfirmCheckBox;
    private JCheckBox bxiAssisCheckBox;
    private JdbTable bxiTable;
    private JLabel bxiTtlBoxLabel;
    private JdbLabel boxSumLabel;
    private PssInfoPanel pssInfoPanel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private String assortedStockUnitUnbinding = null;

    private JdbTextField masterTtlValField;
    private JdbTextField ttlDelivValField;
    private JLabel summaryTtlValLabel;
    private JdbLabel summaryTtlValValue;
    private JdbLabel boxQtySumLabel;
    private JLabel boxValLabel;
    private JdbLabel boxValSumLabel;
    private JLabel suspendedLabel;
    private JLabel cancelledLabel;
    private JdbLabel footerTtlValValue;
    private JLabel footerTtlValLabel;
    // 附表
    private JPanel attrPanel;
    private PropertyListPanel propertyListPanel;
    private JdbTextField ttlTaxField;
    private JdbTextField ttlDelivTaxField;
    private JLabel dueLabel;
    private JdbLabel delivValLabel;
    private StorageDataSet batchDataSet;
    private StorageDataSet progDataSet;
    private StorageDataSet delivReasonDataSet;
    private StorageDataSet docTypeDataSet;
    private StorageDataSet delivModeCodeDataSet;
    private StorageDataSet editionCodeDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet bulkDataSet;
    private StorageDataSet docAttrDataSet;

    private BigDecimal defaultTaxRate;
    private String delivMode = "";
    private int defaultDaysInDocFilter = -1;
}
