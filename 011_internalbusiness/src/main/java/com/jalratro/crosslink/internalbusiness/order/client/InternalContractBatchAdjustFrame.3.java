package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings({ "unused", "rawtypes", "serial" })
public class InternalContractBatchAdjustFrame extends FunctionFrame {
    private JPanel mainPanel;
    private JdbLabel boxQtySumLabel;
    private JdbLabel plainLabel3;
    private JdbLabel plainLabel1;
    private JdbLabel boxValSumLabel;
    private JdbLabel bxiLabel3;
    private JdbLabel sourceCountLabel;
    private JdbTable resultTable;
    private JdbLabel bxiLabel7;
    private JdbLabel bxiLabel9;
    private JdbLabel plainLabel7;
    private JdbLabel plainLabel5;
    private JdbLabel bxiLabel11;
    private JdbLabel resultCountLabel;
    private JCheckBox option2CheckBox;
    private boolean applying = false;
    private DataSetFilterPanel filterPanel2;
    private JdbTable sourceTable;
    private JCheckBox bindingCheckBox;
    private JCheckBox bxiEnabledCheckBox;
    private JCheckBox option3CheckBox;
    private JPanel buttonPanel;
    private JLabel statusLabel;
    private JdbButton prodClsCodeFindButton;
    private JLabel statusLabel2;
    private JdbComboBox editionComboBox;
    private boolean privilegeGranted = true;
    private StorageDataSet businessTypeDataSet;
    private StorageDataSet auxStorageDataSet;
    private StorageDataSet colorCodeDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionSelectDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;
    private TdDataSet batchTdDataSet;
	private TdDataSet boxDataSet;
	private StorageDataSet resultDataSet;
	private TdDataSet resultTdDataSet;
	private TdDataSet boxDataSet2;
	private String priceSource = null;
	private boolean ignoreMissingPrice = false;
	private BigDecimal defaultTaxRate;
	private boolean fixedUnitBinding = false;
	private boolean freeBxiOwnerBinding = false;
	private boolean freeProductBxiEnabled = true;
	private String assortedUnitUnbinding = null;
	private String privilegeField;
	private String deliverWarehouseTypes;
	private String receiveWarehouseTypes;
	private boolean bxiUnitVisible = false;
	private BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");
	private int defaultDaysInFilter = -1;
	private ExecutAction executAction = new ExecutAction();
	private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();
	private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();
	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();
	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();


    // Runs the server lookups and reads system parameters; the returned array is consumed
    // positionally by applyLookupData, so index order must stay in step.
    private Object loadLookupData() throws Exception {

        final Object[] os = new Object[10];

        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        os[1] = BusinessTypeHelper.getByUserDocType(null,"IBC");
        os[3] = ColorHelper.getRecordSet();
        os[4] = SpecHelper.getRecordSet();
        os[5] = SysCodeHelper.getRecordSet("EDITION");
        os[6] = SpecHelper.getSpecValues();
        os[7] = SpecHelper.getSpecCaptions();
        os[8] = SpecHelper.getDefaultSpecNumber();
        os[9] = BrandHelper.getRecordSet();

        // Read in the parameter of default price source
        priceSource = SysParameterHelper.getValue(
                "INTERNAL_BUSINESS_PRICE_SOURCE");
        // Read in the parameter that indicate to ignore missing price
        ignoreMissingPrice = BoolStr.getBoolean(
                SysParameterHelper.getValue(
                "INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
        // Read in the parameter of product privilege validation field
        privilegeField = SysParameterHelper.getValue(
                "INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
        // Read in the parameter of default tax rate
        try {
            // A missing or non-numeric DEFAULT_TAX_RATE falls back to zero instead of failing the
            // load.
            defaultTaxRate = new BigDecimal(SysParameterHelper
                    .getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        // Read in the parameter that indicate which types of warehause can be delivered
        deliverWarehouseTypes = new PatternedCodeTable(SysParameterHelper
                .getValue("DELIVERABLE_WAREHOUSE_TYPES"))
                .get(new String[] { "IBC" }, null);
        // An empty or absent setting defaults to warehouse type "WH"; otherwise "|" separators
        // become ";", the list form passed to the filter panel.
        if (deliverWarehouseTypes == null || deliverWarehouseTypes.length() <= 0) {
            deliverWarehouseTypes = "WH";
        } else {
            deliverWarehouseTypes = deliverWarehouseTypes.replaceAll("\\|", ";");
        }
        // Read in the parameter that indicate which types of warehause can be received
        receiveWarehouseTypes = new PatternedCodeTable(SysParameterHelper
                .getValue("RECEIVABLE_WAREHOUSE_TYPES"))
                .get(new String[] { "IBC" }, null);
        if (receiveWarehouseTypes == null || receiveWarehouseTypes.length() <= 0) {
            receiveWarehouseTypes = "WH";
        } else {
            receiveWarehouseTypes = receiveWarehouseTypes.replaceAll("\\|", ";");
        }
        // Read in the parameter that indicate whether product unit is visible or not
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
                .get(new String[] { "IBC" }, null));
        // Read in the parameter of fixed or free unit binding schema
        PatternedCodeTable table = new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // The binding table is keyed by document type and a mode: "F" selects fixed unit binding
        // and "V" free binding for the owner.
        fixedUnitBinding = BoolStr.getBoolean(table.get(
                new String[] { "IBC", "F" }, null));
        freeBxiOwnerBinding = BoolStr.getBoolean(table.get(
                new String[] { "IBC", "V" }, null));
        // Read in the parameter that indicate to allow disable free product unit
        freeProductBxiEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
                "FREE_PRODUCT_BXI_ENABLED"));
        // Read in the parameter that indicate to not bind assorted unit to specific product
        assortedUnitUnbinding = SysParameterHelper.getValue(
                "ASSORTED_STOCK_UNIT_UNBINDING");
        // Read in the parameter of default days in doc filter
        try {
            // A missing or unparsable value leaves defaultDaysInFilter at -1, which
            // setDefaultDocDates treats as "set no default dates".
            defaultDaysInFilter = new Integer(SysParameterHelper.getValue(
                    "DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) { }

        // Return the data that had read in
        return os;
    }

    // Expects the array built by loadLookupData: index 2 is never filled or read, and index 3
    // (colors) feeds both colorCodeDataSet and colorDataSet, index 5 (editions) feeds both
    // editionDataSet and editionSelectDataSet.
    private void applyLookupData(final Object data) {

        final Object[] os = (Object[]) data;

        // Set the lookup data to the corresponding dataSet
        DataSetHelper.loadFromRecordSet(auxStorageDataSet,
                (RecordSet) os[0]);
        DataSetHelper.loadFromRecordSet(businessTypeDataSet,
                (RecordSet) os[1]);
        DataSetHelper.loadFromRecordSet(colorCodeDataSet,
                (RecordSet) os[3]);
        DataSetHelper.loadFromRecordSet(specDataSet,
                (RecordSet) os[4]);
        DataSetHelper.loadFromRecordSet(editionDataSet,
                (RecordSet) os[5]);
        DataSetHelper.loadFromRecordSet(colorDataSet,
                (RecordSet) os[3]);
        DataSetHelper.loadFromRecordSet(editionSelectDataSet,
                (RecordSet) os[5]);
        // Append an empty row to the Color data set
        colorDataSet.insertRow(false);
        colorDataSet.setString("COLOR_CODE", "");
        colorDataSet.post();
        // Append an empty row to the Edition data set
        editionSelectDataSet.insertRow(false);
        editionSelectDataSet.setString("CODE", "");
        editionSelectDataSet.post();

        // Set properties for Table Component
        sourceTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        sourceTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Set properties for TdDataSet Component of Batch Adjust
        batchTdDataSet.setKeyColumns(new String[] {
                "IBC_NUM",
                "PROD_CLS_CODE"
                + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=DOC_DATE;REMARKS" });
        // QTY, RCV_QTY and NEW_QTY are summed per row and stay editable.
        batchTdDataSet.setValueColumns(new String[] {
                "QTY=#S", "RCV_QTY=#S", "NEW_QTY=#S" });
        batchTdDataSet.setEnabledValueColumns(new String[] {
                "QTY", "RCV_QTY", "NEW_QTY" });
        batchTdDataSet.setExpandedKeyValues(
                (ArrayList) os[6]);
        batchTdDataSet.setExpandedKeyCaptions((HashMap) os[7]);
        batchTdDataSet.setExpandedKeyName("SPEC_NUM");
        batchTdDataSet.setDefaultExpandedKeyValue(
                (Variant) os[8]);

        // Set properties for TdDataSet Component of Box Adjust
        boxDataSet.setKeyColumns(new String[] {
                "IBC_NUM",
                "PROD_CLS_CODE"
                + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;" +
                "MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "*=BOX;RCV_BOX;NEW_BOX;BOX_QTY;BOX_VAL;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM;DOC_DATE;REMARKS"});
        boxDataSet.setValueColumns(new String[] { "QTY=#S" });
        boxDataSet.setEnabledValueColumns(new String[] { "QTY" });
        boxDataSet.setExpandedKeyValues((ArrayList) os[6]);
        boxDataSet.setExpandedKeyCaptions((HashMap) os[7]);
        boxDataSet.setExpandedKeyName("SPEC_NUM");
        boxDataSet.setDefaultExpandedKeyValue((Variant) os[8]);

        // Chain a listener computing box quantity and value onto the box data set
        try {
            // The listener already on the data set is kept and called first, so its calculated
            // fields (such as QTY$SUM, read below) are filled before BOX_QTY and BOX_VAL are
            // derived from them.
            final CalcFieldsListener oldListener =
                boxDataSet.getCalcFieldsListener();
            if (oldListener != null) {
                boxDataSet.removeCalcFieldsListener(oldListener);
            }

            boxDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                @Override
                public void calcFields(final ReadRow row, final DataRow target,
                        final boolean updating) {
                    if (oldListener != null) {
                        oldListener.calcFields(row, target, updating);
                    }

                    // A null NEW_BOX clears both derived fields, so a row with no new box count
                    // contributes nothing rather than a stale value.
                    if (row.isNull("NEW_BOX")) {
                        target.setAssignedNull("BOX_QTY");
                        target.setAssignedNull("BOX_VAL");
                    } else {
                        // BOX_QTY is new boxes times the row's summed quantity, e.g. 3 boxes of a
                        // 12-piece row give 36; BOX_VAL then prices that, e.g. 36 at 2.50 gives
                        // 90.00.
                        target.setBigDecimal("BOX_QTY", row.getBigDecimal("NEW_BOX").
                                multiply(target.getBigDecimal("QTY$SUM")));
                        target.setBigDecimal("BOX_VAL", row.getBigDecimal("FNL_PRICE").
                                multiply(target.getBigDecimal("BOX_QTY")));
                    }
                }
            });
        } catch (final Exception e) { }

        // Set columnNames in the model of StatusBarLabel
        bxiLabel3.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");
        plainLabel1.setColumnName("VAL_SUM");
        plainLabel3.setColumnName("QTY_SUM");

        // Set properties for Table Component Of Result
        resultTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        resultTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Set properties for TdDataSet Component of Batch Adjust Result
        resultTdDataSet.setKeyColumns(new String[] {
                "IBC_NUM",
                "PROD_CLS_CODE"
                + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS" });
        resultTdDataSet.setValueColumns(new String[] { "QTY=#S" });
        resultTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        resultTdDataSet.setExpandedKeyValues(
                (ArrayList) os[6]);
        resultTdDataSet.setExpandedKeyCaptions((HashMap) os[7]);
        resultTdDataSet.setExpandedKeyName("SPEC_NUM");
        resultTdDataSet.setDefaultExpandedKeyValue(
                (Variant) os[8]);

        // Set properties for TdDataSet Component of Box Adjust Result
        boxDataSet2.setKeyColumns(new String[] {
                "IBC_NUM",
                "PROD_CLS_CODE"
                + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_ID;UNIT_PRICE;"+
                "DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "*=BOX;BOX_SUM;REMARKS" });
        boxDataSet2.setValueColumns(new String[] { "QTY=#S" });
        boxDataSet2.setEnabledValueColumns(new String[] { "QTY" });
        boxDataSet2.setExpandedKeyValues((ArrayList) os[6]);
        boxDataSet2.setExpandedKeyCaptions((HashMap) os[7]);
        boxDataSet2.setExpandedKeyName("SPEC_NUM");
        boxDataSet2.setDefaultExpandedKeyValue((Variant) os[8]);

        // Set columnNames in the model of StatusBarLabel2
        bxiLabel7.setColumnName("BOX_SUM");
        plainLabel5.setColumnName("VAL_SUM");
        plainLabel7.setColumnName("QTY_SUM");

        // Set visible or invisible of bxi unit column
        if (!bxiUnitVisible) {
            boxDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            boxDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
            boxDataSet2.getColumn("BXI_UNIT_CODE").setVisible(0);
            boxDataSet2.getColumn("BXI_UNIT_NAME").setVisible(0);
        }

        // Set the bound condition for the filter panel
        final ConditionTree tree = new ConditionTree();
        // All bound conditions are ANDed: this owner's contracts that are effective, at progress
        // "CK", not suspended and not cancelled, with BXI_ENABLED matching the check box at load
        // time.
        tree.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode node = new ConditionLeafNode("UNIT_ID", 1, "=");
        node.setNumber(ownerId);
        tree.addChildLast(tree.getRoot(), node);

        node = new ConditionLeafNode("EFFECTIVE", 22, "=");
        node.setString("T");
        tree.addChildLast(tree.getRoot(), node);

        node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("CK");
        tree.addChildLast(tree.getRoot(), node);

        node = new ConditionLeafNode("SUSPENDED", 22, "=");
        node.setString("F");
        tree.addChildLast(tree.getRoot(), node);

        node = new ConditionLeafNode("CANCELLED", 22, "=");
        node.setString("F");
        tree.addChildLast(tree.getRoot(), node);

        node = new ConditionLeafNode("BXI_ENABLED", 22, "=");
        node.setString(BoolStr.getString(bxiEnabledCheckBox.isSelected()));
        tree.addChildLast(tree.getRoot(), node);

        filterPanel2.getVariables().put("BOUND", tree);
        // Only the warehouse side named by the privilege field gets the view privilege; the other
        // gets null. privilegeField must not be null here.
        filterPanel2.getVariables().put("PRIV_VDR_WAREH",
                privilegeField.equals("DELIVER") ? "INTERNAL_CONTRACT_VIEW" : null);
        filterPanel2.getVariables().put("PRIV_RCV_WAREH",
                privilegeField.equals("RECEIVER") ? "INTERNAL_CONTRACT_VIEW" : null);

        filterPanel2.getVariables().put("DELIV_WAREH_TYPES", deliverWarehouseTypes);
        filterPanel2.getVariables().put("RCV_WAREH_TYPES", receiveWarehouseTypes);
    }

    // Sets a date range covering defaultDaysInFilter days that ends today, counting today, e.g. 7
    // gives today minus 6 through today. Each bound is set only if the data set has that column.
    private void setDefaultDocDates(DataSet set) {
        if (defaultDaysInFilter > 0) {
            Calendar calendar = Calendar.getInstance();
            String key = "DOC_DATE#TO_DATE";
            if (set.hasColumn(key) != null)
                set.setDate(key, new Date(calendar.getTimeInMillis()));
            key = "DOC_DATE#FROM_DATE";
            if (set.hasColumn(key) != null) {
                calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
                set.setDate(key, new Date(calendar.getTimeInMillis()));
            }
        }
    }

    // Apply, discard, delete, clear and execute are enabled only when their table has rows. The
    // binding and option boxes are shown only when box mode is off.
    private void refreshButtonStates() {
        // Set states for buttons in MainPanel
        sourceApplyAction.setEnabled(
                sourceTable.getDataSet().getRowCount() > 0);
        sourceDiscardAction.setEnabled(
                sourceTable.getDataSet().getRowCount() > 0);
        sourceCountLabel.setText(""+sourceTable.getDataSet().getRowCount());
        bindingCheckBox.setVisible(!bxiEnabledCheckBox.isSelected());
        option2CheckBox.setVisible(!bxiEnabledCheckBox.isSelected());
        option3CheckBox.setVisible(!bxiEnabledCheckBox.isSelected());

        // Set states for buttons in MainPanel Of Result
        resultDeleteAction.setEnabled(
                resultTable.getDataSet().getRowCount() > 0);
        resultClearAction.setEnabled(
                resultTable.getDataSet().getRowCount() > 0);
        resultCountLabel.setText(""+resultTable.getDataSet().getRowCount());

        // Set states for buttons in ActionButtonPanel
        executAction.setEnabled(
        		resultTable.getDataSet().getRowCount() > 0);
    }

    // Sums box quantity and value over boxDataSet2 into bxiLabel9 and bxiLabel11; does nothing
    // unless box mode is on and the set has rows.
    private void updateTotals() {
        // Posting boxDataSet2 below can raise change events that call back here, so the applying
        // flag stops that re-entry.
        if (applying) {
            return;
        }
        if (bxiEnabledCheckBox.isSelected() && !boxDataSet2.isEmpty() && boxDataSet2.rowCount() > 0) {
            BigDecimal boxQty = BigDecimal.ZERO;
            BigDecimal boxVal = BigDecimal.ZERO;
            final RecordSet recordSet = new RecordSet();
            // Pending edits must be posted first so the saved record set holds the values the user
            // just typed.
            try {
                applying = true;
                boxDataSet2.post();
            } finally {
                applying = false;
            }
            DataSetHelper.saveToRecordSet(boxDataSet2, recordSet, true, null);
            for (int i = 0; i < recordSet.recordCount(); i ++) {
                BigDecimal unitQty = recordSet.getRecord(i).getField("UNIT_QTY").getNumber();
                BigDecimal box =  recordSet.getRecord(i).getField("BOX").getNumber();
                BigDecimal price =  recordSet.getRecord(i).getField("FNL_PRICE").getNumber();
                // Unit quantity and box count go through intValue, so fractions are dropped before
                // multiplying, e.g. 2.5 per box times 4 boxes counts as 8, not 10.
                boxQty = boxQty.add(new BigDecimal(unitQty.intValue() * box.intValue()));
                boxVal = boxVal.add(price.multiply(new BigDecimal(unitQty.intValue() * box.intValue())));
            }
            bxiLabel9.setText(boxQty + "");
            bxiLabel11.setText(boxVal + "");
        }
    }

    // Checks the batch adjust privilege for the current user and stores the result in
    // privilegeGranted.
    private void checkPrivilege() throws Exception {
        final VariantHolder holder = new VariantHolder();
        privilegeGranted = SysUserPaHelper.validate(null,
                "INTERNAL_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, holder);
    }
}
