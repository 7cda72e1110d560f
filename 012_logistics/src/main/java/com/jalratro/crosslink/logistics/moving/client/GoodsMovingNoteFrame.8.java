package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoodsMovingNoteFrame extends MasterDetailFrame {
    private JdbButton clearButton;
    private JdbTable bxiTable;
    private JButton addButton;
    private JButton bxiDeleteButton;
    private JButton bxiBatchButton;
    private JdbTable boxTable;
    private JButton boxClearButton;
    private JButton boxBatchButton;
    private JButton boxDeleteButton;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet boxDataSet;
    private TdDataSet bxiDataSet;
    private Record currentBxiRecord = null;
    private Record fromLocRecord = null;
    private Record toLocRecord = null;
    private Record specRecord = null;
    private boolean boxFilling = false;
    private boolean bulkBxiEnabled = true;
    private JPanel contentPanel;
    private JCheckBox bxiAssisCheck;

    private class BoxDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // The deleted box's source and target location id and number are passed as key columns
            // with their current values, so only lines with the same locations are changed.
            String[] keys = {"FROM_LOC_ID", "FROM_LOC_NUM", "TO_LOC_ID", "TO_LOC_NUM"};
            Object[] initialValues = {dataSet.getBigDecimal("FROM_LOC_ID"), dataSet.getString("FROM_LOC_NUM"),
                    dataSet.getBigDecimal("TO_LOC_ID"), dataSet.getString("TO_LOC_NUM")};

            // The bxi lines are adjusted only when the box row has BXI_ENABLED set; detail lines
            // are always adjusted on deletion.
            if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true, bxiDataSet, "ACT_BOX",
                        new String[]{"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "FROM_LOC_ID", "TO_LOC_ID"},
                        keys, initialValues, null);
            // Detail lines are matched on product and both location ids and adjusted through
            // ACT_QTY.
            BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true, detailDataSet, "ACT_QTY",
                    new String[]{"PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"}, keys, initialValues, null);
        }
    }

    private class BoxDataSetNavigationListener implements NavigationListener {

        public void navigated(NavigationEvent event) {
            showDetailStatus();
            // A row with ALLOC_BOX above zero has its box code locked and cannot be deleted or
            // cleared. Otherwise, delete is re-enabled only while batch entry is enabled, which
            // ties deletion to the frame's editable state.
            if (boxDataSet.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
                boxDataSet.getColumn("BOX_CODE").setEditable(false);
                boxDeleteButton.setEnabled(false);
                boxClearButton.setEnabled(false);
            } else {
                boxDataSet.getColumn("BOX_CODE").setEditable(true);
                if (boxBatchButton.isEnabled())
                    boxDeleteButton.setEnabled(true);
            }
        }
    }

    private class BoxDataSetToLocNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            // An empty string turns the value into null and clears both target location columns,
            // so a blank entry removes the location instead of being looked up.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("TO_LOC_ID");
                dataSet.setAssignedNull("TO_LOC_NUM");
            } else {
                // The server lookup is skipped when the number equals the record the picker just
                // stored in toLocRecord, which saves a round trip after customEdit.
                if (toLocRecord == null || !toLocRecord.getField("LOC_NUM").getString().equals(value.getString())) {
                    Location obj = (Location) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The location is resolved within the master warehouse; if get returns
                        // false, its error message is rethrown as a DataAwareException tied to
                        // this column and table.
                        if (obj.get(masterDataSet.getBigDecimal("WAREH_ID"), value.getString(), records, errMsg))
                            toLocRecord = ((RecordSet) records.value).getRecord(0);
                        else
                            throw new java.lang.Exception((String) errMsg.value);
                    } catch (java.lang.Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, boxTable);
                    }
                }

                dataSet.setBigDecimal("TO_LOC_ID", toLocRecord.getField("LOC_ID").getNumber());
                dataSet.setString("TO_LOC_NUM", toLocRecord.getField("LOC_NUM").getString());
                // The cached location is cleared once it has been copied, so a stale picker choice
                // cannot match a later value by chance; the next value typed is looked up on the
                // server again.
                toLocRecord = null;
            }
        }
    }

    private class BoxDataSetToLocNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet locRecords;

            if ((locRecords = LocationSelectDialog.select(GoodsMovingNoteFrame.this, masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
                // The picked location is cached so the following validate can skip the server
                // lookup for the same number.
                toLocRecord = locRecords.getRecord(0);
                Variant var = new Variant(16);
                var.setString(locRecords.getRecord(0).getField("LOC_NUM").getString());
                return var;
            } else
                return null;
        }
    }

    private class BoxDeleteAction extends AbstractAction {

        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            // Icons load only at run time; a design-time builder would not have the resource path.
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (boxTable.getSelectedRowCount() > 1) {
                int[] selection = boxTable.getSelectedRows();
                // Selected view rows are first turned into internal row ids, because each
                // deleteRow shifts the positions of the rows after it; deleting straight by view
                // index would then hit the wrong rows.
                long[] loc = new long[selection.length];

                for (int i = 0; i < selection.length; ++i) {
                    boxDataSet.goToRow(selection[i]);
                    loc[i] = boxDataSet.getInternalRow();
                }

                // Second pass: each deletion jumps to its stored internal row, so the result does
                // not depend on the order in which rows disappear.
                for (long element : loc) {
                    boxDataSet.goToInternalRow(element);
                    boxDataSet.deleteRow();
                }
            } else
                boxDataSet.deleteRow();
        }
    }

    private class BoxNewAction extends AbstractAction {

        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // Insert failures go to the registered DataSetException listeners if there are
                // any, and are rethrown only when none exist.
                boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(boxDataSet, boxTable, ex));
                else
                    throw ex;
            }
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // The assist-input panel is shown only while the check box is ticked.
            contentPanel.setVisible(bxiAssisCheck.isSelected());
        }
    }

    private class BxiBatchAction extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            RecordSet bxiRecords;
            HashMap entryMap = new HashMap();
            // The dialog is told whether bulk bxi entry is allowed.
            entryMap.put("BULK_BXI_ENABLED", bulkBxiEnabled);

            if ((bxiRecords = ProductBxiSelectDialog.select(GoodsMovingNoteFrame.this, null, entryMap, true, false)) != null) {
                // 如果明细数据集处于插入模式而且有一行是空的 那么取消掉
                if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID"))
                    bxiDataSet.cancel();
                else
                    bxiDataSet.post();
                // Moving to the last row makes each insertRow(false) add after it, which keeps the
                // picked order.
                bxiDataSet.last();

                for (int i = 0; i < bxiRecords.recordCount(); ++i) {
                    // 为每一条记录新建一行并填入数据
                    currentBxiRecord = bxiRecords.getRecord(i);
                    String code = currentBxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal color = currentBxiRecord.getField("COLOR_ID").getNumber();
                    String edition = currentBxiRecord.getField("EDITION").getString();
                    String spec = currentBxiRecord.getField("EGN_STR").getString();
                    String satNum = currentBxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
                    // Field values are read before insertRow, and currentBxiRecord is set again
                    // afterward. This is presumably so column listeners fired by the set calls see
                    // the record for this line.
                    bxiDataSet.insertRow(false);
                    currentBxiRecord = bxiRecords.getRecord(i);
                    bxiDataSet.setString("PROD_CLS_CODE", code);
                    bxiDataSet.setBigDecimal("COLOR_ID", color);
                    bxiDataSet.setString("EDITION", edition);
                    bxiDataSet.setString("EGN_STR", spec);
                    // Quantities come from SAT_NUM if present, else BLK_SPEC_NUM, else from the
                    // eigen string spread over QTY columns.
                    if (satNum.length() > 0)
                        bxiDataSet.setString("SAT_NUM", satNum);
                    else if (blkSpecNum.length() > 0)
                        bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    else
                        SpecHelper.fillInEigenString(spec, bxiDataSet, "QTY", true);
                    // Each picked line starts with one allocated and one actual box.
                    bxiDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ONE);
                    bxiDataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
                    bxiDataSet.post();
                }
            }
        }
    }

    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Every bxi row is removed at once, with no confirmation step.
            bxiDataSet.deleteAllRows();
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet sourceSpecRecords;

            if ((sourceSpecRecords = SpecInProductSelectDialog.select(GoodsMovingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
                // The picked spec is kept in specRecord for later use by the column's validation.
                specRecord = sourceSpecRecords.getRecord(0);
                Variant var = new Variant(16);
                var.setString(sourceSpecRecords.getRecord(0).getField("SPEC_NUM").getString());
                return var;
            } else
                return null;
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Color and edition editing on bxi lines reuse the detail set's editors, so both sets
            // share one lookup.
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, value);
        }
    }

    private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetFromLocNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            // An empty entry clears the source id and number together, so the two stay consistent.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("FROM_LOC_ID");
                dataSet.setAssignedNull("FROM_LOC_NUM");
            } else {
                // This is the same lookup as the target-location listener, but for the source side
                // and reported against bxiTable.
                if (fromLocRecord == null || !fromLocRecord.getField("LOC_NUM").getString().equals(value.getString())) {
                    Location obj = (Location) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errMsg = new VariantHolder();

                    try {
                        if (obj.get(masterDataSet.getBigDecimal("WAREH_ID"), value.getString(), records, errMsg))
                            fromLocRecord = ((RecordSet) records.value).getRecord(0);
                        else
                            throw new java.lang.Exception((String) errMsg.value);
                    } catch (java.lang.Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, bxiTable);
                    }
                }

                dataSet.setBigDecimal("FROM_LOC_ID", fromLocRecord.getField("LOC_ID").getNumber());
                dataSet.setString("FROM_LOC_NUM", fromLocRecord.getField("LOC_NUM").getString());
                // Clearing the cache after use makes the next validate look the number up again
                // unless the picker sets it first.
                fromLocRecord = null;
            }
        }
    }

    private class BxiDataSetFromLocNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet locRecords;

            if ((locRecords = LocationSelectDialog.select(GoodsMovingNoteFrame.this, masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
                // The cache is set for the source-side validate in the same way.
                fromLocRecord = locRecords.getRecord(0);
                Variant var = new Variant(16);
                var.setString(locRecords.getRecord(0).getField("LOC_NUM").getString());
                return var;
            } else
                return null;
        }
    }

    private class BxiDataSetNavigationListener implements NavigationListener {

        public void navigated(NavigationEvent event) {
            // Lines that already have allocated boxes keep their product, color and location
            // columns locked and their delete and add buttons disabled.
            if (bxiDataSet2.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
                bxiDataSet2.getColumn("PROD_ID").setEditable(false);
                bxiDataSet2.getColumn("PROD_CODE").setEditable(false);
                bxiDataSet2.getColumn("PROD_CLS_CODE").setEditable(false);
                bxiDataSet2.getColumn("COLOR_CODE").setEditable(false);
                bxiDataSet2.getColumn("FROM_LOC_NUM").setEditable(false);
                bxiDataSet2.getColumn("TO_LOC_NUM").setEditable(false);
                bxiDeleteButton.setEnabled(false);
                addButton.setEnabled(false);
            } else {
                bxiDataSet2.getColumn("PROD_ID").setEditable(true);
                bxiDataSet2.getColumn("PROD_CODE").setEditable(true);
                bxiDataSet2.getColumn("PROD_CLS_CODE").setEditable(true);
                bxiDataSet2.getColumn("COLOR_CODE").setEditable(true);
                bxiDataSet2.getColumn("FROM_LOC_NUM").setEditable(true);
                bxiDataSet2.getColumn("TO_LOC_NUM").setEditable(true);
                // Delete follows the batch button's enabled state, so a read-only frame keeps it
                // off even when ALLOC_BOX is zero.
                if (bxiBatchButton.isEnabled())
                    bxiDeleteButton.setEnabled(true);
            }
        }
    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws java.lang.Exception {
            // While boxes are filling the bxi set, the shared product-class check is skipped; the
            // fill supplies the values itself.
            if (boxFilling) return;
            // The check is handed to the detail set's listener so both sets apply the same
            // product-class rules.
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, value);
        }
    }
}
