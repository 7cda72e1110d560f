package com.jalratro.crosslink.sales.order.client;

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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();

    protected void prepared(Object result) {
        // The result array is read by fixed position: 0 to 6 and 10 to 11 are record sets, 7 is
        // the list of expanded key values, 8 the caption map and 9 the default expanded key. The
        // order must match whatever produces it.
        Object[] results = (Object[]) result;
        DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) results[0]);
        DataSetHelper.loadFromRecordSet(editionDataSet2,
                (RecordSet) results[1]);
        DataSetHelper
                .loadFromRecordSet(cprTypeDataSet, (RecordSet) results[2]);
        DataSetHelper
                .loadFromRecordSet(drDiffJgdDataSet, (RecordSet) results[3]);
        DataSetHelper.loadFromRecordSet(codeSet, (RecordSet) results[4]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) results[5]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) results[6]);
        DataSetHelper.loadFromRecordSet(editionDataSet,
                (RecordSet) results[10]);
        DataSetHelper.loadFromRecordSet(blockSpecDataSet,
                (RecordSet) results[11]);
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // The column list is handed to the extender before it is used as the product key, so
        // columns it appends become part of the PROD_CLS_CODE key of detailTdDataSet.
        StringBuffer sb = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
        DocProductClassColumnsExtender.extend(docProductClass, detailDataSet,
                sb, null);
        detailTdDataSet
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=" + sb.toString(),
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
        detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
                "DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=S", "RCV_VAL=S" });
        detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
        // Both tabular data sets share the same expanded key values, captions and default, so spec
        // columns line up between detail and box views.
        detailTdDataSet.setExpandedKeyValues((ArrayList) results[7]);
        detailTdDataSet.setExpandedKeyCaptions((HashMap) results[8]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant) results[9]);

        // This read-only setting is overridden further down, where QTY on bxiDataSet is made
        // editable unconditionally.
        bxiDataSet.getColumn("QTY").setReadOnly(!flagT);
        sb = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(docProductClass, bxiDataSet,
                sb, null);
        if (bulkBxiEnabled) {
            bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            bxiInputPanel.setBulkBxiEnabled(true);
        }
        if (blockMode.equalsIgnoreCase("N")
                || blockMode.equalsIgnoreCase("B")) {
            bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }
        // Quantity is shown with the "#" prefix when flagT is set or the block mode is anything
        // other than "N"; the same flag decides whether the box input panel shows its detail.
        boolean f = flagT || !blockMode.equalsIgnoreCase("N");
        alternateDataSet
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=" + sb.toString(),
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                        "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
        alternateDataSet.setValueColumns(new String[] { "QTY=" + (f ? "#" : "")
                + "S" });
        alternateDataSet.setEnabledValueColumns(new String[] { "QTY" });
        alternateDataSet.setExpandedKeyValues((ArrayList) results[7]);
        alternateDataSet.setExpandedKeyCaptions((HashMap) results[8]);
        alternateDataSet.setExpandedKeyName("SPEC_NUM");
        alternateDataSet.setDefaultExpandedKeyValue((Variant) results[9]);
        // Any exception while wiring the listener is swallowed, so the frame still opens without
        // the derived box columns.
        try {
            // The listener already on alternateDataSet is kept and called first, so its calculated
            // fields (QTY$SUM is read below) are filled before the box values are derived from
            // them; dropping the chain would leave QTY$SUM unset here.
            final CalcFieldsListener previousListener = alternateDataSet
                    .getCalcFieldsListener();
            if (previousListener != null) {
                alternateDataSet.removeCalcFieldsListener(previousListener);
            }
            alternateDataSet.addCalcFieldsListener(new CalcFieldsListener() {

                public void calcFields(ReadRow row, DataRow calcRow,
                        boolean afterRefresh) {
                    if (previousListener != null) {
                        previousListener.calcFields(row, calcRow, afterRefresh);
                    }
                    // A null BOX clears both box quantity and box value instead of leaving stale
                    // numbers from a previous row. Example: BOX 3, QTY$SUM 12 and FNL_PRICE 5 give
                    // BOX_QTY 36 and BOX_VAL 180.
                    if (row.isNull("BOX")) {
                        calcRow.setAssignedNull("BOX_QTY");
                        calcRow.setAssignedNull("BOX_VAL");
                    } else {
                        calcRow.setBigDecimal("BOX_QTY", row
                                .getBigDecimal("BOX").multiply(
                                        calcRow.getBigDecimal("QTY$SUM")));
                        // BOX_VAL is computed from the BOX_QTY just written to calcRow, so this
                        // line must stay after the BOX_QTY assignment.
                        calcRow.setBigDecimal("BOX_VAL", row
                                .getBigDecimal("FNL_PRICE").multiply(
                                        calcRow.getBigDecimal("BOX_QTY")));
                    }
                    // Delivered boxes follow the same rule as ordered boxes: null clears both
                    // fields, otherwise DELIV_BOX times QTY$SUM, then times FNL_PRICE.
                    if (row.isNull("DELIV_BOX")) {
                        calcRow.setAssignedNull("DELIV_BOX_QTY");
                        calcRow.setAssignedNull("DELIV_BOX_VAL");
                    } else {
                        calcRow.setBigDecimal("DELIV_BOX_QTY", row
                                .getBigDecimal("DELIV_BOX").multiply(
                                        calcRow.getBigDecimal("QTY$SUM")));
                        calcRow.setBigDecimal("DELIV_BOX_VAL", row
                                .getBigDecimal("FNL_PRICE").multiply(
                                        calcRow.getBigDecimal("DELIV_BOX_QTY")));
                    }
                }
            });
        } catch (Exception e) {
        }

        boxSumLabel.setColumnName("BOX_SUM");
        amountValueLabel.setColumnName("BOX_QTY_SUM");
        amountLabel2.setColumnName("BOX_VAL_SUM");

        // Runs after the flagT-based setting above, so QTY on bxiDataSet always ends up editable.
        bxiDataSet.getColumn("QTY").setReadOnly(false);
        statusLabel.setVisible(false);
        cancelledLabel.setVisible(false);
        // 阅读敏感数据授权
        boolean flag = BoolStr.getBoolean(SysParameterHelper
                .getValue("DOC_SALES_PRICE_VIEW_CONTROL"));
        VariantHolder holder = new VariantHolder();

        // Prices and values are hidden only when the price-view control parameter is on and the
        // user lacks the DOC_SALES_PRICE_VIEW privilege; with the parameter off everyone sees
        // them.
        if (flag
                && !SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW",
                Global.UNKNOWN_ID, holder)) {

            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);// 单价
            detailDataSet.getColumn("DISC_RATE").setVisible(0);// 折扣率
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);// 折扣后价
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("DELIV_VAL").setVisible(0);
            detailDataSet.getColumn("RCV_VAL").setVisible(0);
            batchLabel.setVisible(false);
            authValueLabel.setVisible(false);

            alternateDataSet.getColumn("UNIT_PRICE").setVisible(0);// 单价
            alternateDataSet.getColumn("DISC_RATE").setVisible(0);// 折扣率
            alternateDataSet.getColumn("FNL_PRICE").setVisible(0);// 折扣后价

            masterDataSet.getColumn("TTL_VAL").setVisible(0);// 金额和
            masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);// 金额和
            masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);// 金额和
            footCaption.setVisible(false);
            footValueLabel.setVisible(false);

            // Clearing the column names unbinds these fields so they show no value rather than
            // just hiding them.
            taxField.setColumnName(null);
            dateField.setColumnName(null);
            totalDelivValueField.setColumnName(null);

        }

        // doClick fires the checkbox handlers as if the user clicked, so each default is applied
        // by toggling from the initial state.
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("DEFAULT_SPREADED"))) {
            classColorCheckBox.doClick();
        }

        if (BoolStr
                .getBoolean(SysParameterHelper
                        .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            detailAssisInputCheckBox.doClick();
        }

        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisInputCheckBox.doClick();
        }

        priceSource = SysParameterHelper
                .getValue("VENDER_COMPLIMENTARY_PRICE_SOURCE");

        bxiInputPanel.setBxiDetailVisible(f);
        productInputPanel.setStockLimit(productInputStockLimit);
        bxiInputPanel.setStockLimit(bxiInputStockLimit);
        productInputPanel.setFreezeAtWrong(this.editable);
        bxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);

        if (!bxiColumnsVisible) {
            alternateDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            alternateDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
        dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
                delivUnitType);
        // Marking these components false in masterComponents keeps the address and contact fields
        // out of manual editing.
        if (addressManualEditingDisabled) {
            for (DataSetAware c : new DataSetAware[] { delivPstdField,
                    delivPvnField, delivCtyField, contactField, codeField }) {
                masterComponents.put(c, false);
            }
        }
    }

    /**
     * When box entry is enabled, detail rows are rebuilt from alternateDataSet before saving,
     * matched on product class, color, spec and edition. Always returns true, so saving is never
     * blocked here.
     */
    protected boolean beforeSave() {
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            boolean newFlag = true;
            // 判断是 新增 还是 修改
            if ((masterDataSet.getStatus() & 2) != 0) {
                DataRow oldRow = new DataRow(masterDataSet);
                masterDataSet.getOriginalRow(masterDataSet, oldRow);
                newFlag = BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"));
            }

            if (newFlag) {
                detailDataSet.reset();
            } else {
                detailDataSet.deleteAllRows();
            }

            DataSetHelper
                    .mergeTdDeltaToDataSet(alternateDataSet,
                            new String[] { "QTY" }, new String[] { "BOX" },
                            detailDataSet, new String[] { "PROD_CLS_ID",
                                    "COLOR_ID", "SPEC_ID", "EDITION" },
                            new String[] { "PROD_ID", "PROD_CODE" },
                            new String[] { "QTY" });
        }
        return true;
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_VIEW",
                Global.UNKNOWN_ID, holder);
        canInsert = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD",
                Global.UNKNOWN_ID, holder);
        canModify = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY",
                Global.UNKNOWN_ID, holder);
        canDelete = SysUserPaHelper.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE",
                Global.UNKNOWN_ID, holder);
    }

    /**
     * Checks a privilege against the party on the master row, using Global.UNKNOWN_ID when the id
     * column is null. "VENDEE AND WAREHOUSE" requires both checks; any unrecognised partyType,
     * including the empty default, accepts either one.
     */
    private boolean validatePartyPrivilege(String privilege,
            VariantHolder<String> holder) {
        if (partyType.equals("VENDEE")) {
            return SysUserPaHelper.validate(null, privilege,
                    masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
                            : masterDataSet.getBigDecimal("VENDEE_ID"), holder);
        } else if (partyType.equals("WAREHOUSE")) {
            return SysUserPaHelper.validate(
                    null,
                    privilege,
                    masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                            : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
                    holder);
        } else if (partyType.equals("VENDEE AND WAREHOUSE")) {
            return SysUserPaHelper
                    .validate(null, privilege,
                            masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
                                    : masterDataSet.getBigDecimal("VENDEE_ID"),
                            holder)
                    && SysUserPaHelper
                            .validate(
                                    null,
                                    privilege,
                                    masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                                            : masterDataSet
                                                    .getBigDecimal("DELIV_WAREH_ID"),
                                    holder);
        } else {
            return SysUserPaHelper
                    .validate(null, privilege,
                            masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID
                                    : masterDataSet.getBigDecimal("VENDEE_ID"),
                            holder)
                    || SysUserPaHelper
                            .validate(
                                    null,
                                    privilege,
                                    masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                                            : masterDataSet
                                                    .getBigDecimal("DELIV_WAREH_ID"),
                                    holder);
        }
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // With no current row and no new row being edited, every document workflow action is
        // disabled.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
        }

    }
    private boolean bxiColumnsVisible = false;

    /**
     * Only rows in progress "PG" that are neither suspended nor cancelled can be modified.
     */
    @Override
    protected boolean canModifyRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
        if (progress.equals("PG") && !suspended && !cancelled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletion also allows progress "CN", unlike modification, but still excludes suspended or
     * cancelled rows.
     */
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
        if ((progress.equals("PG") || progress.equals("CN"))
                && !suspended
                && !cancelled) {
            return true;
        } else {
            return false;
        }
    }

    private JdbTextField dateField;
    private JdbTextField totalDelivValueField;
    private JdbTextField taxField;
    private JdbTextField codeField;
    private JdbTextField delivPstdField;
    private JdbTextField delivPvnField;
    private JdbTextField delivCtyField;
    private JdbTextField contactField;

    private JdbLabel boxSumLabel;
    private JdbTable bxiTable;
    private JLabel cancelledLabel;
    private JLabel statusLabel;
    private boolean addressManualEditingDisabled = false;
    private String partyType = "";
    private Record selectedRecord = null;

    // 自定义组件
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel bxiInputPanel;
    private JCheckBox classColorCheckBox;
    private JCheckBox detailAssisInputCheckBox;
    private JCheckBox bxiAssisInputCheckBox;

    private JdbLabel authValueLabel;
    private JLabel batchLabel;
    private JdbLabel footValueLabel;
    private JLabel footCaption;
    private JdbLabel amountValueLabel;
    private JLabel amountLabel;
    private JdbLabel amountLabel2;
    private String priceSource = "";

    // 数据集
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet2;
    private StorageDataSet drDiffJgdDataSet;
    private StorageDataSet codeDataSet;
    private StorageDataSet cprTypeDataSet;
    private StorageDataSet codeSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet alternateDataSet;
    private TdDataSet detailTdDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet blockSpecDataSet;

    // 仓库范围
    private String delivUnitType;
    private boolean editable;
    private boolean bxiFreezeAtWrong;
    private boolean flagT = true;
    private boolean bulkBxiEnabled = true;
    private String blockMode = "";
    private String productInputStockLimit;
    private String bxiInputStockLimit;

    private String docProductClass;

}
