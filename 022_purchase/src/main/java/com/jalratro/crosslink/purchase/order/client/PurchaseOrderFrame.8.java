package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTable;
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
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
    private JLabel captionLabel;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox colorCheckBox;
    private JCheckBox detailAssisInfoCheckBox;
    private JdbTable bxiJdbTable;
    private JLabel statusLabel;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet tdDataSet;
    private CaInfoPanel caInfoPanel;
    private JCheckBox caAssisInfoCheckBox;
    private boolean allowNegative = false;
    private Record colorRecord = null;
    private Record selectedSpecRecord = null;
    private ConfirmAction confirmAction = new ConfirmAction();
    private CheckAction checkAction = new CheckAction();
    private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
    private JPanel bxiPanel;

    private class DetailAssisInfoCheckItemListener implements ItemListener{
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(
                    detailAssisInfoCheckBox.isSelected());
            // The panel is refreshed only when it becomes visible. Hiding it does no work.
            if (pssInfoPanel.isVisible()){
            	refreshProductAssistant();
                sendProductEvent();
            }
        }
    }

    private class DetailAssisInputCheckItemListener implements ItemListener{
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(colorCheckBox.isSelected());
            if (productInputPanel.isVisible()){
            	refreshProductAssistant();
            }
        }
    }

    private class CaAssisInfoCheckItemListener implements ItemListener{
        public void itemStateChanged(ItemEvent e) {
            caInfoPanel.setVisible(
                    caAssisInfoCheckBox.isSelected());
            if (caInfoPanel.isVisible()){
                sendCaInfoEvent();
            }
        }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements
                                                        ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            // Without a product class any color may be picked. Otherwise the choice is limited to
            // that class's colors.
            if (dataSet.isNull("PROD_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(
                                   PurchaseOrderFrame.this, null, false, false);
            } else {
                recordSet = ColorInProductSelectDialog.select(
                        PurchaseOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            }

            if (recordSet != null) {
                // Only the first selected record is used. It is kept in colorRecord, and COLOR_ID
                // is set here while the returned variant sets COLOR_CODE.
                colorRecord = recordSet.getRecord(0);

                Variant assignVariant = new Variant(16);
                assignVariant.setString(colorRecord.getField("COLOR_CODE").
                                        getString());
                dataSet.setBigDecimal("COLOR_ID", colorRecord.getField("COLOR_ID").getNumber());
                return assignVariant;
            }
            return null;
        }
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
            // The box-detail key check reuses the detail data set's key validation.
            detailTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
        }
    }

    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant assignedVariant) {
            if (column.getColumnName().equals("SAT_NUM")) {
                // Any edit to SAT_NUM first drops the old assortment id, so a blank entry leaves
                // the row with no assortment.
                dataSet.setAssignedNull("SAT_ID");
                if (assignedVariant.getString().length() == 0)
                    return;

                // Picking an assortment replaces a block spec. Clearing BLK_SPEC_NUM runs this
                // listener's BLK_SPEC_NUM branch, which nulls BLK_SPEC_ID.
                if (!dataSet.isNull("BLK_SPEC_ID"))
                    dataSet.setAssignedNull("BLK_SPEC_NUM");

                // This assumes the number exists in the row's spec group. The returned record is
                // used without a null check.
                Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), assignedVariant.getString());
                String eigenString = satRecord.getField("EGN_STR").getString();

                // The eigen string spreads quantities into the QTY$ columns. SAT_ID is set after
                // this, so the QTY$ branch sees SAT_ID still null and does not undo the
                // assortment.
                SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", eigenString);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                if (assignedVariant.isNull() || assignedVariant.getString().length() == 0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // SAT_ID is cleared only when it holds the block-spec marker. A real
                    // assortment on the row is kept when the block spec number is blanked.
                    if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
                        dataSet.setAssignedNull("SAT_ID");
                } else {
                    // Typed in directly rather than picked from the dialog: look the spec up by number
                    if (selectedSpecRecord == null) {
                          VariantHolder varRecordSet = new VariantHolder();
                          varRecordSet.value = new TransientRecordSet();
                          VariantHolder varInfo = new VariantHolder();
                          try {
                              if (!ProductHelper.getByNumber(new Object[] {
                                      dataSet.getString("PROD_CLS_CODE"),
                                      dataSet.getString("COLOR_CODE"), "#" + assignedVariant.getString(), dataSet.getString("EDITION") }, false, null, varRecordSet, varInfo)) {
                                  throw new Exception((String) varInfo.value);
                              }
                              selectedSpecRecord = ((RecordSet) varRecordSet.
                                                    value).
                                                   getRecord(0);
                          } catch (Exception ex) {
                              throw new DataSetException(ex.getMessage());
                          }
                    }
                    BigDecimal blkSpecId = selectedSpecRecord.getField("SPEC_ID").
                        getNumber();
                    // The picked record is used once and then dropped. Otherwise a later typed
                    // entry would reuse a stale dialog choice instead of looking the number up.
                    selectedSpecRecord = null;
                    // SAT_NUM and BLK_SPEC_ID are nulled before the quantities are refilled. The
                    // QTY$ branch of this listener then sees a null SAT_ID and does not clear the
                    // new assortment. BLK_SPEC_ID is set again last.
                    dataSet.setAssignedNull("SAT_NUM");
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // A block spec becomes a one-entry eigen string of the spec id with quantity
                    // 1, e.g. spec id 42 gives "42=1". The load-row listener later reads the id
                    // back by splitting on "=".
                    String eigenString = blkSpecId + "=1";
                    SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
                    // Global.UNKNOWN_ID in SAT_ID marks a row as block-spec based rather than
                    // assortment based. The load-row listener and the BLK_SPEC_NUM clear branch
                    // both test for this marker.
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", eigenString);
                    dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
                }
            } else if (column.getColumnName().startsWith("QTY$") && !dataSet.isNull("SAT_ID") && (assignedVariant.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 || assignedVariant.isNull() != dataSet.isNull(column.getColumnName()))) {
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("SAT_NUM");
                if (!dataSet.isNull("BLK_SPEC_ID"))
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
        }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int rowIndex, ReadWriteRow readWriteRow) {
            try {
                // A missing or unknown color leaves COLOR_CODE unset. Any exception from the
                // lookup is dropped, so the row still loads.
                readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception ex) {
            }
            // EGN_STR is kept before filling the quantities, because the block spec id is parsed
            // from its first "=" part.
            String egnStr = readWriteRow.getString("EGN_STR");
            SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"), readWriteRow, "QTY", true);
            if (readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                // For block-spec rows the eigen string is expected to be "<specId>=<qty>". The
                // text before the first "=" must parse as a number.
                BigDecimal blkSpecId = new BigDecimal(egnStr.split("=") [0]);
                readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
                readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
            } else {
                readWriteRow.setAssignedNull("BLK_SPEC_ID");
                readWriteRow.setAssignedNull("BLK_SPEC_NUM");
            }
            // Data-set events are turned off around reset so listeners do not fire while the
            // box-detail set is rebuilt. The finally block turns them back on even if reset
            // throws.
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent storeEvent) {
            // This is the same event-suppressed reset as after a row load, done here after a
            // store.
            bxiDataSet.enableDataSetEvents(false);
            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            recordSet = SpecInProductSelectDialog.select(PurchaseOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if (recordSet != null) {
                // The chosen spec is kept so the BLK_SPEC_NUM change listener can use it without a
                // second lookup. That listener clears it after use.
                selectedSpecRecord = recordSet.getRecord(0);

                Variant assignedVariant = new Variant(16);
                assignedVariant.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());
                return assignedVariant;
            } else {
                return null;
            }
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant assignedVariant) throws Exception {
            // The box-detail PROD_CODE check reuses the detail data set's listener, so both sets
            // apply the same rules.
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, assignedVariant);
        }
    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant assignedVariant) throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, assignedVariant);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant assignedVariant) throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, assignedVariant);
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant assignedVariant) {
            if (!assignedVariant.isNull()) {
                // The quantity is rounded half-up to the row's QTY_DIGIT places before the
                // positive check. For example, 0.004 at 2 digits becomes 0.00 and is rejected.
                assignedVariant.setBigDecimal(assignedVariant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
                if (assignedVariant.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), DataModel.getDefault().getCaption("PSO_DTL.QTY"), Integer.valueOf(0)));
            }
        }

        public void changed(DataSet dataSet, Column column, Variant variant) {
            recalcAmounts(column);
        }
    }

    private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
            recalcAmounts(column);
        }
    }

    private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
            syncPriceColumns(column);
        }
    }

    private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
            syncPriceColumns(column);
        }
    }

    /**
     * A final-price change syncs the related price columns first and then recomputes the amounts
     * from the synced values.
     */
    private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
            syncPriceColumns(column);
            recalcAmounts(column);
        }
    }

    private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
            recalcAmounts(column);
        }
    }

    private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant assignedVariant) {
            // Negative box counts are rejected unless allowNegative is set. Null and zero always
            // pass.
            if (!assignedVariant.isNull() && !allowNegative && assignedVariant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption("PSO_BXI.BOX"), new Integer(0)));
        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            try {
                // A failure is passed to the registered data-set exception listeners, with the box
                // table as the source. It is rethrown only when no listener is registered.
                tdDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(tdDataSet, bxiJdbTable, ex));
                else
                    throw ex;
            }
        }
    }

    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // With several rows selected, each view index is turned into an internal row id before
            // any delete. Deleting shifts the view indexes, so the ids are used to reach each row.
            if (bxiJdbTable.getSelectedRowCount() > 1) {
                int[] selectedRows = bxiJdbTable.getSelectedRows();
                // Collect internal rows first, since deleting shifts the visible row indexes
                long[] internalRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    tdDataSet.goToRow(selectedRows[i]);
                    internalRows[i] = tdDataSet.getInternalRow();
                }

                for (long internalRow : internalRows) {
                    tdDataSet.goToInternalRow(internalRow);
                    tdDataSet.deleteRow();
                }
            } else {
                // With one row or none selected, the current row of tdDataSet is deleted.
                tdDataSet.deleteRow();
            }

        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            tdDataSet.deleteAllRows();
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The action object itself is passed so executeBillAction can tell which bill action
            // ran.
            executeBillAction(checkAction);
        }
    }

    private class CompleteReceiveAction extends AbstractAction {
        CompleteReceiveAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                    DataModel.getDefault().getCaption("RECEIVE")), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            executeBillAction(completeReceiveAction);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            executeBillAction(confirmAction);
        }
    }
}
