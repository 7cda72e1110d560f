package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stock adjustment note editor. Besides the master and detail sets it keeps a box grid
 * (boxDataSet) and a box-item grid (bxiDataSet), and changes made there are turned into detail
 * lines through BoxHelper.
 */
public class StockAdjustmentNoteFrame extends MasterDetailFrame {
    private TdDataSet bxiDataSet;
    private RecordSet boxDetailSet = null;
    private Record boxRecord = null;
    private boolean filling = false;
    private Record boxRecord2 = null;
    private boolean bulkBxiEnabled = true;
    private int boxColumnIndex = -1;
    private AbolishAction abolishAction = new AbolishAction();
    private JdbTable boxTable;
    private JdbTable bxiTable;
    private JLabel infoLabel;
    private StorageDataSet boxDataSet;
    private StorageDataSet auxDataSet;
    private JPanel buttonPanel;
    private JCheckBox bxiAssisCheck;
    private JPanel boxAssisPanel;
    private JCheckBox autoCheckBox;
    private Record productClassRecord = null;

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // 0 = yes/no buttons, 3 = question message; a result other than 0 (yes) cancels
            if (JOptionPane.showConfirmDialog(
                    StockAdjustmentNoteFrame.this,
                    MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("SAN")),
                    StockAdjustmentNoteFrame.this.getTitle(),
                    0,
                    3) != 0) {
                return;
            }

            // The user confirmed, so the abolish is passed to the frame's common action runner.
            runAction(abolishAction);
        }
    }

    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The box input panel is shown exactly while the auto checkbox is selected.
            boxAssisPanel.setVisible(autoCheckBox.isSelected());
        }
    }

    private class BoxClearAction extends AbstractAction {
        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            // Icons are loaded only at run time, so designers can build the action without the
            // resource on the class path.
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Clears every box row at once, without a per-row confirmation.
            boxDataSet.deleteAllRows();
        }
    }

    private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // An empty code is stored as null, and every column copied from the box is cleared
            // with it, so no stale class, color or size data stays on the row.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("EGN_STR");
            } else {
                try {
                    Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                    VariantHolder dataHolder = new VariantHolder();
                    dataHolder.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(), null};
                    VariantHolder errorHolder = new VariantHolder();

                    if (!box.get(newValue.getString(), dataHolder, errorHolder)) {
                        throw new RemoteException((String) errorHolder.value);
                    }

                    // The stub fills the holder's array with the header at index 0 and the box
                    // contents at index 1. Only the first header record is used, so a code must
                    // resolve to exactly one box.
                    boxRecord = ((RecordSet[]) dataHolder.value)[0].getRecord(0);
                    boxDetailSet = ((RecordSet[]) dataHolder.value)[1];
                    // On an assorted-boxed note, a box without box items is rejected before any
                    // column of the row is changed.
                    if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED_BOXED)
                            && !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").toString())) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"), DataModel.getDefault().getCaption("BOX"), newValue.getString(), DataModel.getDefault().getCaption("ASSORTED_BOX")));
                    }

                    dataSet.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());
                    dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
                    // SAT_ID is copied only when the box has one. Otherwise the row keeps its
                    // previous SAT_ID rather than being cleared.
                    if (!boxRecord.getField("SAT_ID").isNull()) {
                        dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
                    }

                    dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
                } finally {

                    // This runs in finally so that it also happens when the lookup or the type
                    // check throws. boxRecord is kept only while the row's BXI_ENABLED is true, so
                    // code reading boxRecord can treat non-null as "current box has box items".
                    if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                        boxRecord = null;
                    }

                }

            }

        }
    }

    private class BoxDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            BigDecimal box = newValue.getBigDecimal();
            // BOX holds only +1 or -1, the direction of a whole box. Any other value, such as 3 or
            // 0, is overwritten with 1. newValue.getBigDecimal() must not be null here.
            if (box.compareTo(BigDecimal.ONE) == 0
                    || box.compareTo(BigDecimal.ONE.negate()) == 0) {
                return;
            } else {
                dataSet.setBigDecimal(column.getColumnName(), BigDecimal.ONE);
            }
        }
    }

    private class BoxDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // A row that was never posted has added nothing to the other sets, so deleting it
            // needs no follow-up.
            if (dataSet.isEditingNewRow()) {
                return;
            }

            // Rows without a box code or without BOX are skipped. For a posted box row, deletion
            // fills in lines on the box-item and detail sets for the same location (LOC_ID,
            // LOC_NUM). popup is true only when BOX is +1.
            if (dataSet.getString("BOX_CODE").length() > 0) {
                BigDecimal box = dataSet.getBigDecimal("BOX");
                if (box == null) {
                    return;
                }

                boolean popup = false;
                if (box.compareTo(BigDecimal.ONE) == 0) {
                    popup = true;
                }

                String[] masterLinkedFields = new String[]{"LOC_ID", "LOC_NUM"};
                Object[] masterLinkedValues = new Object[]{dataSet.getBigDecimal("LOC_ID"), dataSet.getString("LOC_NUM")};
                String[] calculatedFields = null;
                String[] lookupFields = null;
                // Box-item lines are filled only for boxes that carry box items. Detail lines are
                // filled for every box.
                if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                    BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), popup, bxiDataSet, "BOX", new String[]{"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"}, masterLinkedFields, masterLinkedValues, null, lookupFields);
                }

                BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), popup, detailDataSet, "QTY", new String[]{"PROD_ID", "LOC_ID"}, masterLinkedFields, masterLinkedValues, null, calculatedFields);
            }

        }
    }

    private class BoxDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BoxDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BoxDeleteAction extends AbstractAction {
        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {

            if (boxTable.getSelectedRowCount() > 1) {

                // Selected view rows are turned into internal row ids first, because each delete
                // moves later rows up. Deleting by view index would then hit the wrong rows.
                int[] rows = boxTable.getSelectedRows();
                long[] iRows = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    boxDataSet.goToRow(rows[i]);
                    iRows[i] = boxDataSet.getInternalRow();
                }

                // The second pass deletes by internal id. The ids stay valid while other rows are
                // removed.
                long[] internalRows = iRows;
                int count = iRows.length;

                for (int j = 0; j < count; ++j) {
                    long iRow = internalRows[j];
                    boxDataSet.goToInternalRow(iRow);
                    boxDataSet.deleteRow();
                }
            } else {
                // With zero or one row selected, the current row is deleted.
                boxDataSet.deleteRow();
            }
        }
    }

    private class BoxNewAction extends AbstractAction {
        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // Insert errors go to the global DataSetException listeners, which normally show a
                // message against the grid. The exception is rethrown only when no listener is
                // registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(boxDataSet, boxTable, ex));
                } else {
                    throw ex;
                }
            }

        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            buttonPanel.setVisible(bxiAssisCheck.isSelected());
            // The box-item helper buttons are refreshed only when they become visible. Hiding them
            // does no work.
            if (buttonPanel.isVisible()) {
                refreshBxiAssis();
            }

        }
    }

    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {

            HashMap args = new HashMap();
            // Tells the selection dialog whether bulk box items are allowed. The flag starts as
            // true.
            args.put("BULK_BXI_ENABLED", Boolean.valueOf(bulkBxiEnabled));
            RecordSet recordset;
            if ((recordset = ProductBxiSelectDialog.select(StockAdjustmentNoteFrame.this, null, args, true, false)) != null) {
                // A pending new row with no product class is thrown away instead of being posted,
                // so the batch does not leave a blank line. Any other pending edit is posted
                // before new lines are added.
                if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
                    bxiDataSet.cancel();
                } else {
                    bxiDataSet.post();
                }

                // Moving to the last row first makes each inserted line go after the existing
                // ones.
                bxiDataSet.last();

                // One box-item line is added and posted per selected record. Each line's fields
                // are read before insertRow, because the insert can change the current state of
                // the set.
                for (int i = 0; i < recordset.recordCount(); ++i) {
                    productClassRecord = recordset.getRecord(i);
                    String prodClsCode = productClassRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = productClassRecord.getField("COLOR_ID").getNumber();
                    String edition = productClassRecord.getField("EDITION").getString();
                    String eigens = productClassRecord.getField("EGN_STR").getString();
                    String satNums = productClassRecord.getField("SAT_NUM").getString();
                    String blkSpecNubm = productClassRecord.getField("BLK_SPEC_NUM").getString();
                    bxiDataSet.insertRow(false);
                    productClassRecord = recordset.getRecord(i);
                    bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                    bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                    bxiDataSet.setString("EDITION", edition);
                    bxiDataSet.setString("EGN_STR", eigens);
                    // Quantities come from the first source that is present: SAT_NUM, then
                    // BLK_SPEC_NUM, and otherwise the eigen string, which SpecHelper spreads into
                    // QTY columns.
                    if (satNums.length() > 0) {
                        bxiDataSet.setString("SAT_NUM", satNums);
                    } else if (blkSpecNubm.length() > 0) {
                        bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNubm);
                    } else {
                        SpecHelper.fillInEigenString(eigens, bxiDataSet, "QTY", true);
                    }

                    // Every batch-added line counts as one box with direction +1.
                    bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    bxiDataSet.post();
                }

            }
        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Clears every box-item row at once, without a per-row confirmation.
            bxiDataSet.deleteAllRows();
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // The chosen spec is also kept in boxRecord2. The returned value carries only
            // SPEC_NUM. A cancelled dialog returns null.
            RecordSet recordset = SpecInProductSelectDialog.select(StockAdjustmentNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if (recordset != null) {
                boxRecord2 = recordset.getRecord(0);
                Variant newValue = new Variant(16);
                newValue.setString(recordset.getRecord(0).getField("SPEC_NUM").getString());
                return newValue;
            } else {
                return null;
            }
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * The box-item grid reuses the detail set's column listeners, so a product class code here is
     * checked the same way as on a detail line. The other delegating listeners work the same way
     * for their columns.
     */
    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // While filling is set, product codes are written without the detail set's
            // product-code validation.
            if (filling) {
                return;
            }

            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // The quantity is rounded to the row's QTY_DIGIT decimals, using rounding mode 4,
                // which is BigDecimal HALF_UP. With QTY_DIGIT 2, 2.345 becomes 2.35 and 2.344
                // becomes 2.34. QTY_DIGIT must be non-null on the row.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
            }

        }
    }

    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Multi-row delete works like the box grid: view rows are mapped to internal ids
            // first, then deleted by id.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] rows = bxiTable.getSelectedRows();
                long[] iRows = new long[rows.length];

                for (int i = 0; i < rows.length; ++i) {
                    bxiDataSet.goToRow(rows[i]);
                    iRows[i] = bxiDataSet.getInternalRow();
                }

                long[] internalRows = iRows;
                int count = iRows.length;

                for (int j = 0; j < count; ++j) {
                    long iRow = internalRows[j];
                    bxiDataSet.goToInternalRow(iRow);
                    bxiDataSet.deleteRow();
                }
            } else {
                bxiDataSet.deleteRow();
            }

        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(bxiDataSet, bxiTable, ex));
                } else {
                    throw ex;
                }
            }

        }
    }
}
