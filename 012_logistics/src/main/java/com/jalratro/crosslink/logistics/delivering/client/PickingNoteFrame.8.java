package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class PickingNoteFrame extends MasterDetailFrame {

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PickingNoteFrame.class.getPackage().getName() + ".Res");
    private JLabel firstLabel;
    private JLabel infoLabel;
    private JLabel labelProduct;
    private LocationInputPanel bxiLocationInputPanel;
    private JCheckBox bxiAssisCheck;
    private JCheckBox secondCheckBox;
    private JPanel firstPanel;
    private JPanel secondPanel;
    private JdbTable dataTable;
    private JLabel fourthLabel;
    private JLabel fifthLabel;
    private JdbTable bxiTable;
    private JToolBar toolBar;
    private JButton actionButton;
    private TdDataSet bxiDataSet;
    private Record currentBxiRecord = null;
    private Record recordPss = null;
    private boolean boxFilling = false;
    private String dataCollectorDocDtl = null;
    private String docBxiLocation = null;
    private Pattern barcodePattern = null;
    private boolean bulkBxiEnabled = true;
    private RecordFormat recordFormat;

    private class BxiChangeAction extends AbstractAction {

        BxiChangeAction() {
            super(DataModel.getDefault().getCaption("CHANGE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/change.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CHANGE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With nothing selected there is no row to copy from.
            if (bxiTable.getSelectedRowCount() <= 0) {
                return;
            }

            // The record format is built once from the dataset's columns and reused by later
            // changes.
            if (recordFormat == null) {
                recordFormat = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(bxiDataSet, recordFormat);
            }
            Record record = new Record(recordFormat);
            DataRow row = new DataRow(bxiDataSet);
            bxiDataSet.getDataRow(row);
            DataSetHelper.saveRowToRecord(row, record);

            // The copy keeps the product data but clears the location and resets allocated boxes
            // to 0, so the new row starts unallocated.
            record.getField("LOC_NUM").clear();
            record.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
            bxiDataSet.setBigDecimal("ACT_BOX", BigDecimal.ZERO);

            bxiDataSet.insertRow(false);

            // Only columns with calc type 0 are copied into the inserted row. WAREH_ID and
            // LOC_NAME are left out as well.
            for (int i = 0; i < bxiDataSet.getColumnCount(); i++) {
                if (bxiDataSet.getColumn(i).getCalcType() == 0) {
                    if (!bxiDataSet.getColumn(i).getColumnName().equals("WAREH_ID") && !bxiDataSet.getColumn(i).getColumnName().equals("LOC_NAME")) {
                        Variant variant = new Variant();
                        DataSetHelper.loadValueFromField(0, variant, record.getField(bxiDataSet.getColumn(i).getColumnName()));
                        bxiDataSet.setVariant(i, variant);
                    }
                }
            }
        }
    }

    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bxiDataSet.deleteAllRows();
        }
    }

    private class BxiDeleteAction extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With several rows selected, the internal row ids are collected before anything is
            // deleted. Each deletion shifts the visible row positions, so deleting by the selected
            // indices would hit the wrong rows.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] idx = bxiTable.getSelectedRows();
                long[] rowsIdx = new long[idx.length];
                for (int i = 0; i < idx.length; i++) {
                    bxiDataSet.goToRow(idx[i]);
                    rowsIdx[i] = bxiDataSet.getInternalRow();
                }
                for (long rowIdx : rowsIdx) {
                    bxiDataSet.goToInternalRow(rowIdx);
                    bxiDataSet.deleteRow();
                }
            } else {
                // With zero or one selected row, only the current row is deleted.
                bxiDataSet.deleteRow();
            }

        }
    }

    private class BxiImportFromDcAction extends AbstractAction {

        BxiImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent event) {
            // A pending edit is posted first, so rows being matched by the import include what the
            // user just typed.
            if (bxiDataSet.isEditing()) {
                bxiDataSet.post();
            }
            final boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
            // 0 = running; the processing dialog sets 2 (retry), 3 (skip) or anything else (abort)
            final ObjectHolder status = new ObjectHolder();
            status.object = 0;
            final ProcessingDialog dialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String message = null;
                    try {
                        String fileName = DataCollectorFactory.getDevice(dataCollectorDocDtl).uploadFile();
                        InputStream formatStream = ResourceLocater.loadStream(docBxiLocation + ".format");
                        FormattedData data = new FormattedData(formatStream);
                        formatStream.close();
                        FileInputStream fileStream = new FileInputStream(fileName);
                        data.load(fileStream);
                        fileStream.close();
                        final RecordSet collectedData = data.getData();
                        // With locations adopted, each record needs a location: either from a
                        // LOC_NUM column in the collected file or from the location panel. Without
                        // one the import fails before any row is touched.
                        if (locAdopted && collectedData.getFormat().getField("LOC_NUM") == null
                                && bxiLocationInputPanel.getLocationData() == null) {
                            throw new Exception(resourceBundle.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));
                        }
                        final VariantHolder errorHolder = new VariantHolder();
                        VariantHolder bxiHolder = new VariantHolder();
                        RecordSet[] bxiSets = new RecordSet[3];
                        bxiSets[0] = new TransientRecordSet();
                        bxiHolder.value = bxiSets;
                        final VariantHolder productBxiHolder = new VariantHolder();
                        RecordSet[] productBxiSets = new RecordSet[2];
                        productBxiSets[0] = new TransientRecordSet();
                        productBxiHolder.value = productBxiSets;
                        final Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                        final VariantHolder boxHolder = new VariantHolder();
                        TransientRecordSet[] boxSets = new TransientRecordSet[3];
                        boxSets[2] = new TransientRecordSet();
                        boxHolder.value = boxSets;
                        // LOC_NUM is part of the match key only when the note adopts locations.
                        // Otherwise rows at different locations could not be told apart, and
                        // location is not filled in at all.
                        final DataRow locateRow = new DataRow(bxiDataSet,
                                locAdopted ? new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR", "LOC_NUM"}
                                : new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
                        int i = 0;
                        // The loop runs until every collected record is handled or the status
                        // leaves 0. The dialog can abort between records, and the abort branch
                        // below sets it to 4.
                        while (i < collectedData.recordCount() && ((Integer) status.object).intValue() == 0) {
                            final ObjectHolder succeeded = new ObjectHolder();
                            succeeded.object = true;
                            final Record collectedRecord = collectedData.getRecord(i);
                            // Edits to bxiDataSet and the server lookups for one record run on the
                            // Swing event thread. This thread blocks until they finish, so it sees
                            // the record's outcome in succeeded before going on.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String code = collectedRecord.getField("PROD_CLS_CODE").getString();
                                        String locNum = null;
                                        if (locAdopted) {
                                            if (collectedData.getFormat().getField("LOC_NUM") != null) {
                                                locNum = collectedRecord.getField("LOC_NUM").getString();
                                            } else {
                                                locNum = bxiLocationInputPanel.getLocationData().getField("LOC_NUM")
                                                        .getString();
                                            }
                                        }
                                        BigDecimal boxCount = collectedRecord.getField("BOX").getNumber();
                                        boolean boxScanned = false;
                                        RecordSet recordSet;
                                        // a code matching the barcode pattern may be a box; otherwise look it up as a product
                                        if (barcodePattern.matcher(code).matches()
                                                && box.get(code, boxHolder, errorHolder)) {
                                            recordSet = ((RecordSet[]) boxHolder.value)[2];
                                            boxScanned = true;
                                        } else {
                                            if (!ProductBxiHelper.get(code, productBxiHolder, errorHolder)) {
                                                throw new Exception((String) errorHolder.value);
                                            }
                                            recordSet = ((RecordSet[]) productBxiHolder.value)[0];
                                        }
                                        for (int j = 0; j < recordSet.recordCount(); j++) {
                                            Record record = recordSet.getRecord(j);
                                            String prodClsCode = record.getField("PROD_CLS_CODE").getString();
                                            BigDecimal colorId = record.getField("COLOR_ID").getNumber();
                                            String edition = record.getField("EDITION").getString();
                                            String egnStr = record.getField("EGN_STR").getString();
                                            String ssn = record.getField("SAT_NUM").getString();
                                            locateRow.setString("PROD_CLS_CODE", prodClsCode);
                                            locateRow.setBigDecimal("COLOR_ID", colorId);
                                            locateRow.setString("EDITION", edition);
                                            locateRow.setString("EGN_STR", egnStr);
                                            if (locAdopted) {
                                                locateRow.setString("LOC_NUM", locNum);
                                            }
                                            // A row with the same product, color, edition, eigen
                                            // string and, when locations are adopted, the same
                                            // location gets its ACT_BOX added to. Any other
                                            // combination becomes a new row.
                                            if (bxiDataSet.locate(locateRow, 32)) {
                                                bxiDataSet.editRow();
                                                // A box code adds the box's per-item BOX count times
                                                // the scanned BOX count. For example, 6 items per
                                                // box scanned 2 times adds 12 to ACT_BOX. A product
                                                // code adds the scanned count as is.
                                                bxiDataSet.setBigDecimal("ACT_BOX",
                                                        bxiDataSet.getBigDecimal("ACT_BOX")
                                                        .add(boxScanned
                                                        ? record.getField("BOX").getNumber().multiply(boxCount) : boxCount));
                                            } else {
                                                bxiDataSet.insertRow(false);
                                                bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                                                bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                                                bxiDataSet.setString("EDITION", edition);
                                                bxiDataSet.setString("EGN_STR", egnStr);
                                                bxiDataSet.setString("SAT_NUM", ssn);
                                                if (locAdopted) {
                                                    bxiDataSet.setString("LOC_NUM", locNum);
                                                }
                                                bxiDataSet.setBigDecimal("ACT_BOX",
                                                        boxScanned ? record.getField("BOX").getNumber().multiply(boxCount)
                                                        : boxCount);
                                            }
                                            bxiDataSet.post();
                                        }
                                    } catch (Exception ex) {
                                        // This discards the row that was being inserted or edited
                                        // when the failure happened, so no half-filled row is
                                        // posted. The dialog then shows the message and asks the
                                        // user to retry, skip or abort.
                                        bxiDataSet.cancel();
                                        dialog.request(ex.getMessage());
                                        succeeded.object = false;
                                    }
                                }
                            });
                            // Only a record that went through fully moves the index on. A failed
                            // one falls through to wait for the user's choice.
                            if ((Boolean) succeeded.object) {
                                i++;
                                continue;
                            }
                            // wait for the user's answer in the processing dialog
                            synchronized (status) {
                                while (((Integer) status.object).intValue() == 0) {
                                    try {
                                        status.wait();
                                    } catch (InterruptedException ex) {
                                        break;
                                    }
                                }
                            }
                            // Retry keeps i unchanged, so the same collected record is processed
                            // again.
                            if (((Integer) status.object).intValue() == 2) {
                                status.object = 0;
                                continue;
                            }
                            // Any answer other than retry or skip ends the import. The 4 keeps the
                            // while condition false as well.
                            if (((Integer) status.object).intValue() != 3) {
                                status.object = 4;
                                break;
                            }
                            // Skip resets the status to running and moves past the failed record.
                            status.object = 0;
                            i++;
                        }
                    } catch (Exception ex) {
                        // An interruption ends the import without an error dialog. Any other
                        // exception is formatted and shown after the dialog closes.
                        if (!(ex instanceof InterruptedException)) {
                            message = ExceptionFormat.format(ex);
                        }
                    }
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                // This moves to the current row again once the import has
                                // finished. The message dialog is queued afterwards, so it appears
                                // only after the processing dialog is closed.
                                bxiDataSet.goToRow(bxiDataSet.getRow());
                            }
                        });
                    } catch (Exception ex) {}
                    if (message != null) {
                        final String errorMessage = message;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(PickingNoteFrame.this, errorMessage,
                                        PickingNoteFrame.this.getTitle(), 0);
                            }
                        });
                    }
                }
            });
            // The dialog starts the worker thread and writes the user's answers into status. That
            // is what the waiting worker reads.
            dialog.start(PickingNoteFrame.this, status, resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.isNull()) {
                return;
            }
            // Quantities are rounded half-up to the row's QTY_DIGIT scale. For example, with
            // QTY_DIGIT 2, 1.235 becomes 1.24. A null value is left as is.
            newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
                    getBigDecimal(
                    "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
        }
    }

    private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
            // Box-item columns reuse the detail dataset's listeners, so both tables check and look
            // up values the same way.
            detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Only the first selected record is used. It is also kept in recordPss, and only its
            // SPEC_NUM is returned. Cancelling the dialog returns null.
            RecordSet recordSet = SpecInProductSelectDialog.select(PickingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if (recordSet != null) {
                recordPss = recordSet.getRecord(0);
                Variant variant = new Variant(Variant.STRING);
                variant.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());
                return variant;
            } else {
                return null;
            }
        }
    }

    private class BxiDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // While boxFilling is set, product code changes skip the detail validation.
            if (boxFilling) {
                return;
            }

            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiBatchAction extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            HashMap map = new HashMap();
            // The dialog is told whether bulk box items may be chosen.
            map.put("BULK_BXI_ENABLED", bulkBxiEnabled);
            RecordSet recordSet;
            if ((recordSet = ProductBxiSelectDialog.select(PickingNoteFrame.this, null, map, true, false)) != null) {
                // An unfilled new row with no product is dropped rather than posted before the
                // selected lines are added.
                if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
                    bxiDataSet.cancel();
                } else {
                    bxiDataSet.post();
                }
                // The cursor moves to the last row before the loop inserts a row for each selected
                // record.
                bxiDataSet.last();
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    currentBxiRecord = recordSet.getRecord(i);

                    String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
                    String edition = currentBxiRecord.getField("EDITION").getString();
                    String egnStr = currentBxiRecord.getField("EGN_STR").getString();
                    String ssn = currentBxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();

                    bxiDataSet.insertRow(false);
                    currentBxiRecord = recordSet.getRecord(i);

                    bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                    bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                    bxiDataSet.setString("EDITION", edition);
                    bxiDataSet.setString("EGN_STR", egnStr);
                    // Size number comes first, then the block spec number. Only when both are
                    // empty are quantities filled from the eigen string.
                    if (ssn.length() > 0) {
                        bxiDataSet.setString("SAT_NUM", ssn);
                    } else if (blkSpecNum.length() > 0) {
                        bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    } else {
                        SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
                    }
                    detailDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ONE);
                    detailDataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
                    bxiDataSet.post();
                }
            }
        }
    }

}
