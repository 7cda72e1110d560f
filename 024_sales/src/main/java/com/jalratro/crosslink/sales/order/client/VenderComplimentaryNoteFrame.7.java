package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {
    private JLabel memoLabel;
    private JdbTable bxiTable;
    private JLabel statusLabel;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private ProductBxiInputPanel bxiInputPanel;
    private JCheckBox bxiAssisInputCheckBox;
    private StorageDataSet drDiffJgdDataSet;
    private TdDataSet alternateDataSet;

    private boolean allowNegativeQty = false;
    private boolean bulkBxiEnabled = true;
    private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private Record selectedRecord = null;
    private Record recordH = null;
    private Record currentBxiRecord = null;

    private AbolishAction abolishAction = new AbolishAction();

    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // The unit scope is refreshed after navigation only while a panel that uses it is shown.
        if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible()) {
            this.syncUnitScope();
        }
    }



    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
                "VENDEE_NUM", "VDE_FSCL_UNIT_CODE", "VDR_FSCL_UNIT_CODE",
                "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {
                    public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                        Object picked = null;
                        String name = item.name;
                        RecordSet units;

                        // Each condition opens the unit or personnel picker that fits it. With one
                        // pick the value is a single string; with several it is a String array. A
                        // cancelled dialog leaves the condition untouched and returns false.
                        if (name.equals("VDE_FSCL_UNIT_CODE")
                                || name.equals("VDR_FSCL_UNIT_CODE")) {
                            units = SysOwnerUnitSelectDialog
                                    .select(VenderComplimentaryNoteFrame.this, ownerId, null, null, true,
                                            true);
                            if (units != null) {
                                int recordCount = units.recordCount();
                                if (recordCount > 1) {
                                    String[] ss = new String[recordCount];
                                    for (int i = 0; i < recordCount; i++) {
                                        ss[i] = units.getRecord(i).getField("UNIT_CODE").getString();
                                    }
                                    picked = ss;
                                } else {
                                    picked = units.getRecord(0).getField("UNIT_CODE").getString();
                                }
                            }
                        } else if (name.equals("VENDEE_NUM")) {
                            // 客户号
                            units = SysOwnerUnitSelectDialog.select(
                                    VenderComplimentaryNoteFrame.this,
                                    ownerId,
                                    "VE", null, true, true);
                            if (units != null) {
                                int recordCount = units.recordCount();
                                if (recordCount > 1) {
                                    String[] ss = new String[recordCount];
                                    for (int i = 0; i < recordCount; i++) {
                                        ss[i] = units.getRecord(i).getField("UNIT_NUM").getString();
                                    }
                                    picked = ss;
                                } else {
                                    picked = units.getRecord(0).getField("UNIT_NUM").getString();
                                }
                            }
                        } else if (name.equals("RCV_WAREH_NUM") || name.equals("DELIV_WAREH_NUM")) {
                            units = SysOwnerUnitSelectDialog.select(
                                    VenderComplimentaryNoteFrame.this,
                                    ownerId,
                                    "WH", null, true, true);
                            if (units != null) {
                                int recordCount = units.recordCount();
                                if (recordCount > 1) {
                                    String[] ss = new String[recordCount];
                                    for (int i = 0; i < recordCount; i++) {
                                        ss[i] = units.getRecord(i).getField("UNIT_NUM").getString();
                                    }
                                    picked = ss;
                                } else {
                                    picked = units.getRecord(0).getField("UNIT_NUM").getString();
                                }
                            }
                        } else if (name.equals("OPR_CODE") || name.equals("CHKR_NUM")) {
                            // Operator conditions take the personnel code and checker conditions
                            // take the personnel number.
                            RecordSet prsnls = SysOwnerPersonnelSelectDialog.select(
                                    VenderComplimentaryNoteFrame.this,
                                    ownerId,
                                    "US", null, true, true);
                            if (prsnls != null) {
                                int recordCount = prsnls.recordCount();
                                if (recordCount > 1) {
                                    String[] ss = new String[recordCount];
                                    for (int i = 0; i < recordCount; i++) {
                                        ss[i] = (name.equals("OPR_CODE") ?
                                                prsnls.getRecord(i).getField("PRSNL_CODE").getString() :
                                                prsnls.getRecord(i).getField("PRSNL_NUM").getString());
                                    }
                                    picked = ss;
                                } else {
                                    picked = (name.equals("OPR_CODE") ?
                                            prsnls.getRecord(0).getField("PRSNL_CODE").getString() :
                                            prsnls.getRecord(0).getField("PRSNL_NUM").getString());
                                }
                            }
                        }
                        if (picked != null) {
                            holder.value = picked;
                        }
                        return picked != null;
                    }
                });
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent event) {
            // Abolishing goes ahead only when the user confirms; any other answer stops here.
            if (JOptionPane
                    .showConfirmDialog(
                            VenderComplimentaryNoteFrame.this,
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
                                    .getCaption("CPR")),
                            getTitle(),
                            0, 3) != 0) {
                return;
            }
            executeAction(abolishAction);
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The assisted input panel follows the check box, and its unit scope is refreshed when
            // it becomes visible.
            bxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
            if (bxiInputPanel.isVisible()) {
                syncUnitScope();
            }
        }
    }

    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "batchDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            // The selection dialog is limited by the bulkBxiEnabled flag, which is true by
            // default.
            Map conditions = new HashMap();

            conditions.put("BULK_BXI_ENABLED",
                    bulkBxiEnabled);

            RecordSet records = ProductBxiSelectDialog.select(
                    VenderComplimentaryNoteFrame.this, null, conditions, true, false);
            if (records != null) {
                // An unfinished new row with no product class is dropped rather than posted, so
                // the batch does not leave an empty line; any other pending edit is posted before
                // the batch rows are appended at the end.
                if (alternateDataSet.isEditingNewRow()
                        && alternateDataSet.isNull("PROD_CLS_ID")) {
                    alternateDataSet.cancel();
                } else {
                    alternateDataSet.post();
                }
                alternateDataSet.last();
                for (int i = 0; i < records.recordCount(); ++i) {
                        currentBxiRecord = records.getRecord(i);
                        String prod_cls_code = currentBxiRecord.getField("PROD_CLS_CODE").getString();
                        BigDecimal color_id = currentBxiRecord.getField("COLOR_ID").getNumber();
                        String edition = currentBxiRecord.getField("EDITION").getString();
                        String egn_str = currentBxiRecord.getField("EGN_STR").getString();
                        String sat_num = currentBxiRecord.getField("SAT_NUM").getString();
                        String box_spec = currentBxiRecord.getField("BLK_SPEC_NUM").getString();

                        alternateDataSet.insertRow(false);

                        currentBxiRecord = records.getRecord(i);
                        alternateDataSet.setString("PROD_CLS_CODE", prod_cls_code);
                        alternateDataSet.setBigDecimal("COLOR_ID", color_id);
                        alternateDataSet.setString("EDITION", edition);
                        alternateDataSet.setString("EGN_STR", egn_str);
                        // The quantities of each new row come from the set number when one is
                        // given, else from the block spec number, else straight from the eigen
                        // string; the column validators above fill the quantities for the first
                        // two cases.
                        if (sat_num.length() > 0) {
                            alternateDataSet.setString("SAT_NUM", sat_num);
                        } else if (box_spec.length() > 0) {
                            alternateDataSet.setString("BLK_SPEC_NUM", box_spec);
                        } else {
                            SpecHelper.fillInEigenString(egn_str, alternateDataSet, "QTY",
                                    true);
                        }
                        // Every row added by the batch starts at one box.
                        alternateDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                        alternateDataSet.post();

                    }

                }
        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "clearDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            alternateDataSet.deleteAllRows();
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * The spec picker's first record is kept in recordH so the BLK_SPEC_NUM validator can use
         * it without a second lookup; returning null leaves the cell unchanged.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet specs = SpecInProductSelectDialog.select(
                    VenderComplimentaryNoteFrame.this, dataSet
                            .getBigDecimal("PROD_CLS_ID"), false);
            if (specs != null) {
                recordH = specs.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(specs.getRecord(0).getField("SPEC_NUM")
                        .getString());
                return variant;
            }
            return null;
        }
    }

    /**
     * The color, color id, edition and product code handlers of the alternate data set reuse the
     * handlers of the matching detailDataSet columns, so both grids behave the same.
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID")
                    .getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }
    private class BxiDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcPrice(column);
        }
    }
    private class BxiDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }
    private class BxiDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * A final price change recomputes the price first and then the line value.
         */
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcPrice(column);
            recalcValue(column);
        }
    }
    private class BxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }
    private class BxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }
    private class BxiDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcValue(column);
        }

        /**
         * Quantities are rounded half up to the number of decimals in the row's QTY_DIGIT; for
         * example 2.345 with QTY_DIGIT 2 becomes 2.35. Null is left as it is.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class BxiDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcPrice(column);
        }
    }
    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "deleteDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            // With several rows selected, internal row ids are collected first and rows deleted by
            // id afterwards, because deleting by position would shift the positions of the rows
            // still to be deleted.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] rows = bxiTable.getSelectedRows();
                long[] rowIds = new long[rows.length];
                for(int i = 0; i < rows.length; ++i){
                    alternateDataSet.goToRow(rows[i]);
                    rowIds[i] = alternateDataSet.getInternalRow();
                }
                for(long rowId: rowIds){
                    alternateDataSet.goToInternalRow(rowId);
                    alternateDataSet.deleteRow();
                }
            } else {
                // With one or no row selected, the current row of alternateDataSet is deleted.
                alternateDataSet.deleteRow();
            }
        }
    }
    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "addDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            try {
                alternateDataSet.insertRow(false);
            } catch (DataSetException e) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(alternateDataSet, bxiTable, e));
                } else {
                    throw e;
                }
            }
        }
    }
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Any SAT_NUM edit first drops the old SAT_ID; an empty number leaves the line with no
            // set. A non-empty number replaces the quantities from the set's eigen string.
            if (column.getColumnName().equals("SAT_NUM")) {
                dataSet.setAssignedNull("SAT_ID");
                if (newValue.getString().length() == 0) {
                    return;
                }
                // The block spec number is cleared only when a block spec id is present, so
                // choosing a set removes any block spec.
                if (!dataSet.isNull("BLK_SPEC_ID")) {
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
                }
                Record record = SatHelper.getBySatNumber(dataSet
                        .getString("SPEC_GRP_ID"), newValue.getString());
                SpecHelper.fillInEigenString(record.getField("EGN_STR")
                        .getString(), dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", record.getField("SAT_ID")
                        .getNumber());
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                // A non-empty block spec number resolves to one spec and becomes a single-size
                // line: the eigen string is "<specId>=1", for example spec 12 gives "12=1",
                // filling quantity 1 for that spec. SAT_ID is set to Global.UNKNOWN_ID to mark
                // that the line is driven by a block spec rather than a set.
                if (!newValue.isNull() && newValue.getString().length() > 0) {
                    // recordH is filled by the block spec picker dialog just before this
                    // validation runs; when the number was typed instead, the spec is looked up by
                    // product class, color, "#"-prefixed spec number and edition.
                    if (recordH == null) {
                        VariantHolder recordHolder = new VariantHolder();
                        recordHolder.value = new TransientRecordSet();
                        VariantHolder errorHolder = new VariantHolder();
                        try {
                            if (!ProductHelper.getByNumber(new Object[] {
                                            dataSet.getString("PROD_CLS_CODE"),
                                            dataSet.getString("COLOR_CODE"),
                                            "#" + newValue.getString(),
                                            dataSet.getString("EDITION") }, false,
                                    null, recordHolder, errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }
                            recordH = ((RecordSet) recordHolder.value).getRecord(0);
                        } catch (Exception e) {
                            throw new DataSetException(e.getMessage());
                        }
                    }
                    BigDecimal specId = recordH.getField("SPEC_ID").getNumber();
                    // recordH is cleared right after use so a later typed value does not reuse a
                    // spec picked for another row.
                    recordH = null;
                    // SAT_NUM and BLK_SPEC_ID are cleared before refilling quantities so the line
                    // never holds both a set and a block spec.
                    dataSet.setAssignedNull("SAT_NUM");
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    String egnStr = specId + "=1";
                    SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", egnStr);
                    dataSet.setBigDecimal("BLK_SPEC_ID", specId);
                } else {
                    // Clearing the block spec number also drops SAT_ID, but only when it holds the
                    // UNKNOWN_ID marker set above; a real set id is kept.
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    if (dataSet.getBigDecimal("SAT_ID").compareTo(
                                    Global.UNKNOWN_ID) == 0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                }
            } else if (column.getColumnName().startsWith("QTY$")) {
                // A quantity column change only matters while a set (SAT_ID) is assigned; any real
                // change to a QTY$ column breaks the match with that set, so the set id and number
                // are cleared, and a block spec number is cleared too when a block spec is
                // present.
                if (!dataSet.isNull("SAT_ID")
                        && (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column
                                .getColumnName())) != 0
                        || newValue.isNull() != dataSet.isNull(column
                                .getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");
                    if (!dataSet.isNull("BLK_SPEC_ID")) {
                        dataSet.setAssignedNull("BLK_SPEC_NUM");
                    }
                }
            } else if (column.getColumnName().equals("BOX")) {
                // BOX must not be negative unless allowNegativeQty is set; null passes.
                if (!newValue.isNull() && !allowNegativeQty
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("CPN_BXI.BOX"), 0));
                }
            }
        }
    }
  }
