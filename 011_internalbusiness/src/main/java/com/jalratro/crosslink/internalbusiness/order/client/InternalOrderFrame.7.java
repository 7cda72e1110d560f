package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {
    private ConfirmAction confirmAction = new ConfirmAction();

    private CheckAction checkAction = new CheckAction();

    private AbolishAction abolishAction = new AbolishAction();

    private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

    private JCheckBox productInputCheckBox;

    private JCheckBox assistInfoCheckBox;

    private JdbTable bxiTable;

    private JPanel panel;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox bxiAssistInputCheckBox;

    private StorageDataSet bxiDataSet2;


    private TdDataSet detailTdDataSet;

    private TdDataSet bxiDataSet;

    private Record bxiRecord = null;

    /**
     * Checks the user's data privilege on the warehouses of the current master row. The mode in
     * dataPrivilegeField decides whether the delivering one, the receiving one, both, or either
     * must pass. The message holder receives the reason from the last check made.
     */
    private boolean validateWarehouseAccess(String user, VariantHolder<String> message) {
        if (this.dataPrivilegeField.equals("DELIVER"))
            return SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message);
        else if (this.dataPrivilegeField.equals("RECEIVER"))
            return SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message);
        else if (this.dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
            // Both must pass; && stops at the first failure, so the message refers to the
            // warehouse that was denied.
            if (SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message) &&
                    SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message) )
                return true;
            return false;
        } else {
            // Any other mode: access to either warehouse is enough.
            if (SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message) ||
                    SysUserPaHelper.validate(null, user, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message) )
                return true;
            return false;
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runOrderAction(confirmAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runOrderAction(checkAction);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Abolishing runs only after the user picks the first option of the confirmation
            // dialog.
            if (JOptionPane.showConfirmDialog(InternalOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("IBO")),
                    getTitle(),
                    0,
                    3) !=
                        0)
                return;

            runOrderAction(abolishAction);
        }
    }

    private class CompleteReceiveAction extends AbstractAction {
        CompleteReceiveAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                        DataModel.getDefault().getCaption("RECEIVE")),
                    null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runOrderAction(completeReceiveAction);
        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When exception listeners are registered, the error is shown through them against
                // the table; otherwise it propagates to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                            .dispatch(new ExceptionEvent(bxiDataSet, bxiTable, ex));
                    return;
                }
                throw ex;
            }
        }
    }


    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (bxiTable.getSelectedRowCount() > 1) {
                // Collect internal rows first, as deleting shifts the visible row indexes.
                int[] rowIndices = bxiTable.getSelectedRows();
                long[] internalIndices = new long[rowIndices.length];
                for (int i = 0; i < rowIndices.length; i++) {
                    bxiDataSet.goToRow(rowIndices[i]);
                    internalIndices[i] = bxiDataSet.getInternalRow();
                }
                for (long rowIndex : internalIndices) {
                    bxiDataSet.goToInternalRow(rowIndex);
                    bxiDataSet.deleteRow();
                }
            } else {
                // With zero or one row selected, the current row of the dataset is deleted.
                bxiDataSet.deleteRow();
            }
        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            bxiDataSet.deleteAllRows();
        }
    }

    private Record scopeRecord = null;

    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().
                         getCaption("NEW_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> initialValues = new HashMap<String, Object>();
            initialValues.put("BULK_BXI_ENABLED", bulkBxiEnabled);
            RecordSet result = ProductBxiSelectDialog.select(InternalOrderFrame.this, null, initialValues, true, false);
            if (result == null) return;

            // A new row with no product yet is an empty placeholder and is dropped; any other
            // pending edit is posted so the inserted rows don't mix with it.
            if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
                bxiDataSet.cancel();
            } else
                bxiDataSet.post();

            // Moving to the last row makes each insertRow(false) add after the existing lines,
            // keeping the selection order.
            bxiDataSet.last();
            for (int i=0; i<result.recordCount(); i++) {
                bxiRecord = result.getRecord(i);
                String product = bxiRecord.getField("PROD_CLS_CODE").getString();
                BigDecimal color = bxiRecord.getField("COLOR_ID").getNumber();
                String edition  = bxiRecord.getField("EDITION").getString();
                String finalEigen  = bxiRecord.getField("EGN_STR").getString();
                String satNum = bxiRecord.getField("SAT_NUM").getString();
                String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

                bxiDataSet.insertRow(false);
                bxiRecord = result.getRecord(i);
                bxiDataSet.setString("PROD_CLS_CODE", product);
                bxiDataSet.setBigDecimal("COLOR_ID", color);
                bxiDataSet.setString("EDITION", edition);
                bxiDataSet.setString("EGN_STR", finalEigen);
                // Quantities come from the assortment number if present, else from the solid-spec
                // number; only when both are empty are they spread from the eigen string directly.
                if (satNum.length() > 0)
                    bxiDataSet.setString("SAT_NUM", satNum);
                else if (blkSpecNum.length() > 0)
                    bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                else
                    SpecHelper.fillInEigenString(finalEigen, bxiDataSet, "QTY", true);
                // Each selected line starts as one box.
                bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                bxiDataSet.post();
            }
        }
    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Validation of these columns is shared with the detail dataset's listener so both
            // grids apply the same rules.
            detailDataSet.getColumn("PROD_CLS_CODE").
                    getColumnChangeListener().
                        validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").
                getColumnChangeListener().
                    validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            detailDataSet.getColumn("PROD_CODE").
                getColumnChangeListener().
                    validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcAmounts(column);
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Round the quantity to the precision configured for the row.
            if (!newValue.isNull()) {
                // QTY_DIGIT gives the scale, e.g. with 2, 1.005 becomes 1.01 by half-up rounding.
                // A null quantity is left unchanged.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcAmounts(column);
        }
    }

    private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcAmounts(column);
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet result = SpecInProductSelectDialog.select(
                    InternalOrderFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"),
                    false);
            // A single-choice select is made, so only the first record is used. It is kept in
            // scopeRecord so the BLK_SPEC_NUM change handler can skip its own lookup.
            if (result != null) {
                scopeRecord = result.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(
                        result.getRecord(0).getField("SPEC_NUM").getString());
                // Returning null means the dialog was cancelled and the cell keeps its value.
                return value;
            } else {
                return null;
            }
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.
                getColumn("PROD_CLS_CODE").
                    getColumnCustomEditListener().
                        customEdit(dataSet, column);
        }
    }

    private class BxiDataSetEditionColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.
                getColumn("EDITION").
                    getColumnCustomEditListener().
                        customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.
                    getColumn("COLOR_CODE").
                        getColumnCustomEditListener().
                            customEdit(dataSet, column);
        }
    }

    private class BxiTdDataSetTdKeysValidateListener
            implements TdKeysValidateListener {
        public void validate(TdDataSet set, ReadWriteRow row) {
            detailTdDataSet.getKeysValidateListener().validate(set, row);
        }
    }

    private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent event) {
            // Events are off during the reset so listeners don't react to the rebuild; the finally
            // block turns them back on even if the reset throws.
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }

        }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int index, ReadWriteRow row) {
            // A color lookup failure leaves COLOR_CODE unset instead of stopping the row load.
            try {
                row.setString("COLOR_CODE",
                        ColorHelper.getByColorId(
                            row.getBigDecimal("COLOR_ID")).
                        getField("COLOR_CODE").getString());
            } catch (Exception e) {
            }
            String eigenStr = row.getString("EGN_STR");
            SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
            if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                // The solid-spec branch below stores EGN_STR as "<specId>=1", so the text before
                // the first "=" is the spec id. Rows with another EGN_STR shape and SAT_ID equal
                // to UNKNOWN_ID would fail to parse here.
                BigDecimal specId = new BigDecimal(eigenStr.split("=")[0]);
                row.setBigDecimal("BLK_SPEC_ID", specId);
                row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
            }
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    private String cachedNumber = null;

    private class BxiTdDataSetColumnChangeListener
            extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if (column.getColumnName().equals("SAT_NUM")) {
                // SAT_ID is cleared first so an empty SAT_NUM leaves the row with no assortment
                // link at all.
                dataSet.setAssignedNull("SAT_ID");
                if (newValue.getString().length() == 0)
                    return;
                // Choosing an assortment replaces a solid spec, so its displayed number is
                // cleared; BLK_SPEC_ID is left for the stored value to track.
                if (!dataSet.isNull("BLK_SPEC_ID"))
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
                Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
                                                            newValue.getString());
                String eigenString = satRecord.getField("EGN_STR").getString();
                SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", eigenString);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                if (newValue.isNull() || newValue.getString().length() <= 0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // UNKNOWN_ID in SAT_ID marks a solid-spec row, so clearing the spec number
                    // also drops that marker; a real assortment id is kept.
                    if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
                        dataSet.setAssignedNull("SAT_ID");
                } else {
                    // scopeRecord is set when the value came from the spec picker; only a typed
                    // number needs the lookup by product, color, "#"-prefixed spec number and
                    // edition.
                    if (scopeRecord == null) {
                        VariantHolder<Object> rs = new VariantHolder<Object>();
                        rs.value = new TransientRecordSet();
                        VariantHolder<String> error = new VariantHolder<String>();
                        try {
                            if ( !ProductHelper.getByNumber(
                                        new Object[] {dataSet.getString("PROD_CLS_CODE"),
                                    dataSet.getString("COLOR_CODE"),
                                         "#" + newValue.getString(),
                                dataSet.getString("EDITION")},
                        false, null, rs, error))
                                throw new Exception(error.value);
                            scopeRecord = ((RecordSet) rs.value).getRecord(0);
                        } catch (Exception e) {
                            // Lookup failures are rethrown as DataSetException so the dataset
                            // reports them through its usual error path and the edit is rejected.
                            throw new DataSetException(e.getMessage());
                        }
                    }
                    BigDecimal specId = scopeRecord.getField("SPEC_ID").getNumber();
                    // The record from the picker dialog is used once and cleared, so a later typed
                    // number triggers a fresh lookup instead of reusing a stale selection.
                    scopeRecord = null;
                    dataSet.setAssignedNull("SAT_NUM");
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // A solid spec is encoded as a single "<specId>=1" eigen entry, e.g. spec 42
                    // gives "42=1"; the row loader reads the id back from the text before "=".
                    // SAT_ID is set to UNKNOWN_ID to mark the row as solid-spec rather than
                    // assortment.
                    String eigenString = specId + "=1";
                    SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", eigenString);
                    dataSet.setBigDecimal("BLK_SPEC_ID", specId);
                }
            } else if (column.getColumnName().startsWith("QTY$")) {
                // Editing any QTY$ cell by hand breaks the match with the chosen assortment or
                // solid spec, so those links are cleared. Rows with no SAT_ID have nothing to
                // unlink.
                if (!dataSet.isNull("SAT_ID")) {
                    if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 ||
                        newValue.isNull() != dataSet.isNull(column.getColumnName())) {
                        dataSet.setAssignedNull("SAT_ID");
                        dataSet.setAssignedNull("SAT_NUM");
                        if (!dataSet.isNull("BLK_SPEC_ID")) {
                            dataSet.setAssignedNull("BLK_SPEC_NUM");
                        }
                    }
                }
            } else if (column.getColumnName().equals("BOX")) {
                // Negative box counts are rejected unless allowNegativeBox is set; null is
                // accepted.
                if (!newValue.isNull() && !allowNegativeBox
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("IBO_BXI.BOX"),
                            0));
            }
        }
    }

    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
            // The info panel is refreshed and given the current product only when it has just been
            // shown, so hidden panels cost nothing.
            if (pssInfoPanel.isVisible()) {
                refreshInputPanels();
                sendProductEvent();
            }
        }
    }



    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(productInputCheckBox.isSelected());
            if (productInputPanel.isVisible())
                refreshInputPanels();
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productBxiInputPanel.setVisible(bxiAssistInputCheckBox.isSelected());
            if (productBxiInputPanel.isVisible())
                refreshInputPanels();
        }
    }

    private JdbTextField delivDistField;

    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // The input panels are refreshed on navigation only while visible. The cached number is
        // cleared because it belongs to the previous master row.
        if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible())
                refreshInputPanels();
        cachedNumber = null;
    }

    private JLabel suspendedLabel;

    private String dataPrivilegeField;

    private boolean allowNegativeBox = false;
    private boolean bulkBxiEnabled = true;
}
