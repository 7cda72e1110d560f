package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

// Purchase intent window: loads its data sets, configures the detail tables and visibility
// of columns, applies privilege checks, and enables or disables the action buttons by status.
public class PurchaseIntentFrame extends MasterDetailFrame {
    private com.borland.dx.dataset.TdDataSet detailTableDataSet;
    private com.borland.dx.dataset.TdDataSet bxiDataSet;
    private com.borland.dx.dataset.StorageDataSet bxiDataSet2;
    private com.borland.dx.dataset.StorageDataSet progressDataSet;
    private com.borland.dx.dataset.StorageDataSet rqdCtrlDataSet;
    private com.borland.dx.dataset.StorageDataSet puiTypeDataSet;
    private com.borland.dx.dataset.StorageDataSet colorDataSet;
    private com.borland.dx.dataset.StorageDataSet specDataSet;
    private com.borland.dx.dataset.StorageDataSet editionDataSet;
    private com.borland.dx.dataset.StorageDataSet srcDocTypeDataSet;
    private com.borland.dx.dataset.StorageDataSet prodCatDataSet;
    private com.borland.dx.dataset.StorageDataSet ordTypeDataSet;
    private com.borland.dx.dataset.StorageDataSet satDataSet;

    private JCheckBox detailCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox bxiAssisInputCheckBox;

    private JdbTable auxTable;

    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;

    private JLabel suspendCaption;
    private JLabel cancelCaption;
    private JLabel auxCaption;

    private JdbLabel boxSumLabel;
    private JdbLabel bxiQtyValue;
    private JdbLabel bxiValValue;

    

    private StorageDataSet prodClassDataSet;
    private JdbLabel valSumValue;
    private JLabel summaryValCaption;
    private JdbTextField basicTtlValField;
    private JdbTextField basicTtlMkvField;
    private JdbLabel footerValSumValue;
    private JLabel footerValCaption;
	private JdbTextField basicTtlTaxField;

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private TurnToSalesAction turnToSalesAction = new TurnToSalesAction();

    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

    private String extenderContext;
    private String productInputStockLimit;
    private String bxiInputStockLimit;
    protected void prepared(Object anObject) {
        // Indices of parts are positional and must match what the loader produces: 0-5 and 10-14
        // fill the lookup sets, 7-9 carry the expanded-key values, captions and default key value.
        // Index 6 is never read here.
        Object[] parts = (Object[])anObject;

        // 装载数据
        DataSetHelper.loadFromRecordSet(
                this.prodClassDataSet, (RecordSet)parts[0]);
        DataSetHelper.loadFromRecordSet(
                this.progressDataSet, (RecordSet)parts[1]);
        DataSetHelper.loadFromRecordSet(
                this.rqdCtrlDataSet, (RecordSet)parts[2]);
        DataSetHelper.loadFromRecordSet(
                this.puiTypeDataSet, (RecordSet)parts[3]);
        DataSetHelper.loadFromRecordSet(
                this.colorDataSet, (RecordSet)parts[4]);
        DataSetHelper.loadFromRecordSet(
                this.specDataSet, (RecordSet)parts[5]);
        DataSetHelper.loadFromRecordSet(
                this.editionDataSet, (RecordSet)parts[10]);
        DataSetHelper.loadFromRecordSet(
                this.srcDocTypeDataSet, (RecordSet)parts[11]);
        DataSetHelper.loadFromRecordSet(
                this.prodCatDataSet, (RecordSet)parts[12]);
        DataSetHelper.loadFromRecordSet(
                this.ordTypeDataSet, (RecordSet)parts[13]);
		DataSetHelper.loadFromRecordSet(
                this.satDataSet, (RecordSet)parts[14]);

        // Columns that ride along with the product class key. The same string is passed to the
        // extender, which may append to it, and then reused in the key definition below, so the
        // extend call must stay before setKeyColumns.
        StringBuffer containingColumnNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
        DocProductClassColumnsExtender.extend(
                this.extenderContext, this.detailDataSet, containingColumnNames,
                null);
        this.detailTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());

        this.detailTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());

        this.detailTable.setHeaderGroupMap(
                SpecHelper.getSpecGroupMap());

        this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        this.auxTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());

        this.auxTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());

        this.auxTable.setHeaderGroupMap(
                SpecHelper.getSpecGroupMap());

        this.auxTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Each entry is a key column followed by the columns that depend on it. SPEC_NUM is the
        // key that gets expanded into one value column per spec, matching setExpandedKeyName
        // below.
        this.detailTableDataSet.setKeyColumns(new String[] {
                            "PROD_CLS_CODE:*=" + containingColumnNames,
                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                            "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
        });
        this.detailTableDataSet.setValueColumns(new String[] {
                            "QTY=#S",
                            "VAL=S",
							"TAX=S",
                            "MKV=S"
        });
        this.detailTableDataSet.setEnabledValueColumns(new String[] {
                            "QTY", 
                            "VAL",
							"TAX",
							"MKV"
        });

        // The detail set and the bxi set share the same expanded key values, captions and default,
        // so both grids show the same spec columns.
        this.detailTableDataSet.setExpandedKeyValues(
                (ArrayList)parts[7]);

        this.detailTableDataSet.setExpandedKeyCaptions(
                (HashMap)parts[8]);

        this.detailTableDataSet.setExpandedKeyName("SPEC_NUM");

        this.detailTableDataSet.setDefaultExpandedKeyValue(
                (Variant)parts[9]);

        // This read-only setting is overridden unconditionally further down, where QTY is made
        // writable again.
        this.bxiDataSet2.getColumn("QTY").setReadOnly(
                !this.freeProductBxiEnabled);
        // The bxi grid carries the same columns as the detail grid plus the bxi unit code and
        // name.
        containingColumnNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;"
        + "UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;"
        + "BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(
                this.extenderContext, this.bxiDataSet2, containingColumnNames,
                null);
        if(this.bulkBxiEnabled) {
            this.bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);

            this.bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);

            this.productBxiInputPanel.setBulkBxiEnabled(true);
        }
        // SAT_NAME is shown only when the display mode is N or B, case-insensitive. With the
        // default empty mode it stays hidden.
        boolean satEnabled =
                this.bxiDisplayMode.equalsIgnoreCase("N")
                || this.bxiDisplayMode.equalsIgnoreCase("B");
        if(satEnabled)
            this.bxiDataSet2.getColumn("SAT_NAME").setVisible(1);

        // Also controls whether the bxi detail part of the input panel is shown, further down.
        // With the default empty mode this is true even when free bxi is off.
        boolean disqtyable =
                this.freeProductBxiEnabled
                || !this.bxiDisplayMode.equalsIgnoreCase("N");
        this.bxiDataSet.setKeyColumns(new String[] {
                            "PROD_CLS_CODE:*=" + containingColumnNames,
                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC",
                            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
                            + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                            "*=BOX;BOX_QTY;BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;"
                            + "BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
        });
        // The "#" flag is added only when disqtyable holds. For example, this yields "QTY=#S" when
        // it holds and "QTY=S" when it does not.
        this.bxiDataSet.setValueColumns(new String[] {
                "QTY=" + (disqtyable ? "#" : "") + "S"
        });
        this.bxiDataSet.setEnabledValueColumns(new String[] {
                            "QTY"
        });

        this.bxiDataSet.setExpandedKeyValues(
                (ArrayList)parts[7]);

        this.bxiDataSet.setExpandedKeyCaptions(
                (HashMap)parts[8]);

        this.bxiDataSet.setExpandedKeyName("SPEC_NUM");

        this.bxiDataSet.setDefaultExpandedKeyValue(
                (Variant)parts[9]);
        try {
            // Any existing calc listener is chained instead of replaced, so its fields are
            // computed first. The order matters because QTY$SUM, read below, may come from it.
            final CalcFieldsListener prevListener = 
                    this.bxiDataSet.getCalcFieldsListener();
            if(prevListener != null) {
                this.bxiDataSet.removeCalcFieldsListener(prevListener);
            }
            this.bxiDataSet.addCalcFieldsListener(
                    new CalcFieldsListener() {
                        public void calcFields(ReadRow baseDataSetRow,
                                DataRow calcFieldsRow,
                                boolean needToCalcReadOnlyColumns) {
                            if(prevListener != null) {
                                prevListener.calcFields(baseDataSetRow,
                                        calcFieldsRow,
                                        needToCalcReadOnlyColumns);
                            }
                            // A null BOX gives null box totals rather than zero. Otherwise BOX_QTY
                            // = BOX × QTY$SUM and BOX_VAL = FNL_PRICE × BOX_QTY. For example, 3
                            // boxes × 12 per box gives 36, and 36 × 5.00 gives 180.00. BOX_QTY
                            // must be set before BOX_VAL reads it.
                            if(baseDataSetRow.isNull("BOX")) {
                                calcFieldsRow.setAssignedNull("BOX_QTY");
                                calcFieldsRow.setAssignedNull("BOX_VAL");
                            } else {
                                // A null FNL_PRICE or QTY$SUM will make the multiply throw.
                                calcFieldsRow.setBigDecimal("BOX_QTY",
                                        baseDataSetRow.getBigDecimal("BOX").
                                        multiply(calcFieldsRow.getBigDecimal(
                                                "QTY$SUM")));
                                calcFieldsRow.setBigDecimal("BOX_VAL",
                                        baseDataSetRow.getBigDecimal(
                                                "FNL_PRICE").multiply(
                                        calcFieldsRow.getBigDecimal("BOX_QTY")));
                            }
                        }
                    });
        } catch(Exception ex) {
        }
        // The footer labels are bound to aggregate columns declared as keys on bxiDataSet.
        this.boxSumLabel.setColumnName("BOX_SUM");
        this.bxiQtyValue.setColumnName("BOX_QTY_SUM");
        this.bxiValValue.setColumnName("BOX_VAL_SUM");
        this.bxiDataSet2.getColumn("QTY").setReadOnly(false);
        this.suspendCaption.setVisible(false);
        this.cancelCaption.setVisible(false);

        // 检查价格查看权限
        boolean needInspect = BoolStr.getBoolean( 
                SysParameterHelper.getValue(
                        "DOC_PURCHASE_PRICE_VIEW_CONTROL"));
        VariantHolder failReason = new VariantHolder();
        if(needInspect 
                && !SysUserPaHelper.validate(null, 
                "DOC_PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, failReason)) {
            this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
            this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            this.detailDataSet.getColumn("VAL").setVisible(0);
            this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
            this.detailDataSet.getColumn("MKV").setVisible(0);
			this.detailDataSet.getColumn("TAX").setVisible(0);
			this.detailDataSet.getColumn("TAX_RATE").setVisible(0);


            this.summaryValCaption.setVisible(false);
            this.valSumValue.setVisible(false);

            this.bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
            this.bxiDataSet.getColumn("DISC_RATE").setVisible(0);
            this.bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
            this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

            this.footerValCaption.setVisible(false);
            this.footerValSumValue.setVisible(false);

            this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
            this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
            // Unbinding the total fields keeps them from showing master totals even though the
            // fields stay on screen.
            this.basicTtlValField.setColumnName(null);
            this.basicTtlMkvField.setColumnName(null);
			this.basicTtlTaxField.setColumnName(null);
        }
        // doClick toggles the boxes and fires their listeners as a user click would. This assumes
        // each box starts unchecked, so calling it twice would undo the effect.
        if(BoolStr.getBoolean(
                SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            this.detailCheckBox.doClick();
        }
        if(BoolStr.getBoolean(
                SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            this.assisInputCheckBox.doClick();
        }
        if(BoolStr.getBoolean(
                SysParameterHelper.getValue(
                        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            this.bxiAssisInputCheckBox.doClick();
        }

        // This must run after disqtyable is computed above; it mirrors the "#" flag given to the
        // bxi QTY column.
        this.productBxiInputPanel.setBxiDetailVisible(disqtyable);

        this.productInputPanel.setStockLimit(this.productInputStockLimit);

        this.productBxiInputPanel.setStockLimit(this.bxiInputStockLimit);

        this.productInputPanel.setFreezeAtWrong(this.productInputLocked);

        this.productBxiInputPanel.setFreezeAtWrong(this.bxiInputLocked);

        if(!this.bxiUnitVisible) {
            this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
        
        // This only ever makes TAX editable; it never turns editing off.
        if(this.taxDirectlyEditable) {
        	this.detailDataSet.getColumn("TAX").setEditable(true);
        }
    }

    protected void initializeFilter(DataSet filterDataSet) {
        // This applies only to a positive day count; the default of -1 leaves the filter
        // untouched. The range includes today, so with 7 days FROM_DATE is today minus 6. Each
        // date is set only if the filter has that column. The FROM date is shifted after TO is
        // set, because both share the same Calendar.
        if(defaultDaysInDocFilter > 0) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            String matcher = "DOC_DATE#TO_DATE";
            if(filterDataSet.hasColumn(matcher) != null)
                filterDataSet.setDate(matcher, new java.sql.Date(day.
                        getTimeInMillis()));
            matcher = "DOC_DATE#FROM_DATE";
            if(filterDataSet.hasColumn(matcher) != null) {
                day.add(Calendar.DATE, - (defaultDaysInDocFilter - 1));
                filterDataSet.setDate(matcher, new java.sql.Date(day.
                        getTimeInMillis()));
            }
        }
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder failReason = new VariantHolder();
        // All checks run with Global.UNKNOWN_ID, meaning the privilege is checked independent of
        // any particular record. failReason is overwritten by each call, so only the last reason
        // is kept.
        this.canView = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_VIEW", Global.UNKNOWN_ID, failReason);
        this.canInsert = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_ADD", Global.UNKNOWN_ID, failReason);
        this.canModify = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_MODIFY", Global.UNKNOWN_ID, failReason);
        this.canDelete = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_DELETE", Global.UNKNOWN_ID, failReason);

        // Whether the user may add a sales intent decides if turning the document into a sales
        // intent is offered.
        this.endPsiEnabled = SysUserPaHelper.validate(null,
                "SALES_INTENT_ADD", Global.UNKNOWN_ID, failReason);
    }
    
    private boolean checkDataPrivilege(String anOperation, VariantHolder<String> failReason) {
        // Privilege is checked against vender, warehouse, both (AND), or otherwise either one
        // (OR); this includes the default empty setting. A null id is checked as
        // Global.UNKNOWN_ID. The comparisons are exact and case-sensitive.
        if(this.dataPrivilegeField.equals("VENDER")) {
            return SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("VENDER_ID"), failReason);
        } else if(this.dataPrivilegeField.equals("WAREHOUSE")) {
            return SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID"), failReason);
        } else if(this.dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
            return SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("VENDER_ID"), failReason)
                    && SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID"), failReason);
        } else {
            // With OR, a failure on vender followed by success on warehouse still returns true,
            // but failReason keeps the first call's reason.
            if(SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("VENDER_ID"), failReason)
                    || SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID"), failReason))
                return true;
            else
                return false;
        }
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // With no rows and no new row being edited, there is no document to act on, so every
        // workflow action is disabled.
        if(!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.checkAction.setEnabled(false);
            this.uncheckAction.setEnabled(false);
            this.suspendAction.setEnabled(false);
            this.resumeAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
            this.turnToSalesAction.setEnabled(false);
        }
    }

    @Override
    protected void showDetailStatus() {
        // When the master has bxi enabled, the plain detail grid is made read-only and entry goes
        // through the bxi grid. This flag must be set before super.showDetailStatus applies it.
        boolean adjustable = BoolStr.getBoolean(
                this.masterDataSet.getString("BXI_ENABLED"));
        this.detailEditables.put(detailDataSet, adjustable ? false : true);
        super.showDetailStatus();
        // Import from a data collector needs the new-detail action to be enabled and both a device
        // and a format file that are non-null and non-empty.
        boolean enableImportFromDc = detailNewAction.isEnabled()
                && this.dataCollectorDevice != null
                && this.dataCollectorDevice.length() > 0
                && this.dataCollectorFormatFile != null
                && this.dataCollectorFormatFile.length() > 0;
        // The final state is the one set on the next line.
        this.detailImportFromDcAction.setEnabled(!enableImportFromDc);
        this.detailImportFromDcAction.setEnabled(enableImportFromDc);
    }

    private boolean productInputLocked;

    private boolean bxiInputLocked;

    private boolean bxiUnitVisible = false;

    private boolean freeProductBxiEnabled = true;

    private boolean bulkBxiEnabled = true;

    private String bxiDisplayMode = "";

    private boolean taxDirectlyEditable = false;

	private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private int defaultDaysInDocFilter = -1;

    private String dataPrivilegeField = "";

    private boolean endPsiEnabled = false;

   
    @Override
    protected boolean canModifyRow() {

        // A document can be modified only while in progress PG and neither suspended nor
        // cancelled. A null PROGRESS would throw here.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(
                masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(
                masterDataSet.getString("CANCELLED"));
        if(progress.equals("PG")
                && !suspended
                && !cancelled
                ) {
            return true;
        } else {
            return false;
        }
    }
    protected boolean canDeleteRow() {

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(
                masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(
                masterDataSet.getString("CANCELLED"));
        // Deletion additionally allows progress CN, under the same suspended and cancelled
        // conditions as modification.
        if((progress.equals("PG") || progress.equals("CN"))
                && !suspended
                && !cancelled
                ) {
            return true;
        } else {
            return false;
        }
    }  
}
