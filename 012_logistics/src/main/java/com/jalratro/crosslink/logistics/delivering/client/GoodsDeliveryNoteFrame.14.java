package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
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
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Title: Goods Delivery Note Frame
 * </p>
 * <p>
 * Description: Goods Delivery Note Frame
 * </p>
 * 
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
         *      set, Column column, Variant variant)
         */
        public void changed(final DataSet set, final Column column, final Variant variant) {
            recalculateAmounts(column);
        }

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
         *      set, Column column, Variant variant)
         */
        public void validate(final DataSet set, final Column column, final Variant variant) {
            if (!variant.isNull()) {
                // Negative quantities are refused unless allowNegativeBox is set; the message
                // names the STB_DTL.QTY caption and the lower limit 0.
                if (!allowNegativeBox &&
                    (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
                    throw new DataSetException(MessageFormat
                        .format(DataModel.getDefault().getSentence(
                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            new Object[] { DataModel.getDefault().getCaption("STB_DTL.QTY"),
                                Integer.valueOf(0) }));
                }

                // The quantity is rounded half up to the product's QTY_DIGIT places; for example,
                // with QTY_DIGIT 0 a value of 2.5 becomes 3. QTY_DIGIT must be present here, since
                // it is read unconditionally.
                variant.setBigDecimal(variant.getBigDecimal().setScale(
                    set.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
         *      set, Column column, Variant variant)
         */
        public void changed(final DataSet set, final Column column, final Variant variant) {
            recalcPrices(column);
        }
    }

    private class DetailDataSetValColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
         *      set, Column column, Variant variant)
         */
        public void changed(final DataSet set, final Column column, final Variant variant) {
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
         *      set, Column column, Variant variant)
         */
        public void changed(final DataSet set, final Column column, final Variant variant) {
            recalculateAmounts(column);
        }
    }

    private class DetailDataSetTaxColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(DataSet
         *      set, Column column, Variant variant)
         */
        public void changed(final DataSet set, final Column column, final Variant variant) {
            recalculateAmounts(column);
        }

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
         *      set, Column column, Variant variant)
         */
        public void validate(final DataSet set, final Column column, final Variant variant)
            throws Exception, DataSetException {
            if (variant.isNull()) {
                // An empty tax becomes zero only when both VAL and TAX_RATE are present; otherwise
                // it stays null.
                if (!set.isNull("VAL") && !set.isNull("TAX_RATE")) {
                    variant.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (variant.getBigDecimal().abs().compareTo(set.getBigDecimal("VAL").abs()) >= 0) {
                // A tax whose magnitude is equal to or greater than VAL is replaced by half of
                // VAL; for example, VAL 100 with tax 120 becomes 50. The division goes through
                // double, so the scale is not kept.
                variant.setBigDecimal(new BigDecimal(set.getBigDecimal("VAL").doubleValue() / 2));
            }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
        ColumnCustomEditListener {

        /**
         * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(DataSet
         *      dataSet, Column column)
         */
        public Variant customEdit(final DataSet dataSet, final Column column) {
            final RecordSet recordSet = ProductSelectDialog.select(GoodsDeliveryNoteFrame.this,
                null, false, false);

            if (recordSet != null) {
                // The chosen record is kept so that the PROD_CODE validate step uses it directly
                // instead of looking the code up again.
                productRecord = recordSet.getRecord(0);

                final Variant result = new Variant(Variant.STRING);

                result.setString(recordSet.getRecord(0).getField("PROD_CODE").getString());

                return result;
            }

            return null;
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
         *      set, Column column, Variant variant)
         */
        public void validate(final DataSet set, final Column column, final Variant variant)
            throws Exception {
            final String prodCode = variant.getString();

            // An empty code clears every column derived from the product; the barcode columns
            // exist only on detailDataSet, so they are cleared only there.
            if (prodCode.length() == 0) {
                set.setAssignedNull("PROD_ID");
                set.setAssignedNull("PROD_CLS_ID");
                set.setAssignedNull("PROD_CLS_CODE");
                set.setAssignedNull("PROD_NAME");
                set.setAssignedNull("UID_ADOPTED");
                set.setAssignedNull("SPEC_GRP_ID");
                set.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(docClassId,
                    (StorageDataSet) set);
                set.setAssignedNull("COLOR_ID");
                set.setAssignedNull("SPEC_ID");
                set.setAssignedNull("EDITION");

                if (set == detailDataSet) {
                    set.setAssignedNull("INNER_BC");
                    set.setAssignedNull("INTL_BC");
                }
            } else if (deleteSuppressed) {
                applyPrices(set, false, prodCode);
            } else {
                // A typed code, unlike one picked in the dialog, is resolved through
                // ProductHelper, and the variant is replaced with the canonical PROD_CODE it
                // returns.
                if (productRecord == null) {
                    /*
                     * Set the product record as it is captured by ProductHelper.
                     */
                    final VariantHolder productRecordSet = new VariantHolder();

                    productRecordSet.value = new TransientRecordSet();

                    final VariantHolder errorMessage = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true, GoodsDeliveryNoteFrame.this,
                        productRecordSet, errorMessage)) {
                        throw new Exception((String) errorMessage.value);
                    }

                    productRecord = ((RecordSet) productRecordSet.value).getRecord(0);
                    variant.setString(productRecord.getField("PROD_CODE").getString());
                }

                try {
                    set.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID").getNumber());
                    set.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID")
                        .getNumber());
                    set.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE")
                        .getString());
                    set.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
                    set.setString("UID_ADOPTED", productRecord.getField("UID_ADOPTED").getString());
                    set
                        .setBigDecimal("QTY_DIGIT", productRecord.getField("QTY_DIGIT").getNumber());

                    // Sets the specification group ID.
                    set.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID").getString());

                    // Extended columns
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(docClassId,
                        (StorageDataSet) set, productRecord);

                    set.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID").getNumber());
                    set.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID").getNumber());
                    set.setString("EDITION", productRecord.getField("EDITION").getString());

                    if (set == detailDataSet) {
                        set.setString("INNER_BC", productRecord.getField("INNER_BC").getString());
                        set.setString("INTL_BC", productRecord.getField("INTL_BC").getString());
                    }

                    applyPrices(set, false, variant.getString());
                } finally {
                    productRecord = null;
                }
            }
        }

        // End of validate().
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
        ColumnCustomEditListener {

        /**
         * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(DataSet
         *      dataSet, Column column)
         */
        public Variant customEdit(final DataSet dataSet, final Column column) {
            final RecordSet recordSet = ProductClassSelectDialog.select(GoodsDeliveryNoteFrame.this,
                null, false, false);

            if (recordSet != null) {
                // Kept for the PROD_CLS_CODE validate step, which otherwise looks the class up by
                // code.
                currentBxiRecord = recordSet.getRecord(0);

                final Variant productClsCode = new Variant(Variant.STRING);

                productClsCode.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());

                return productClsCode;
            }

            return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(DataSet
         *      set, Column column, Variant variant)
         */
        public void validate(final DataSet set, final Column column, final Variant variant)
            throws Exception {
            final String prodClsCode = variant.getString();

            // While deleteSuppressed is set, prices are applied only when UNIT_PRICE is still
            // empty; nothing else is touched.
            if (deleteSuppressed && set.isNull("UNIT_PRICE")) {
                applyPrices(set, true, prodClsCode);
            } else {
                // Class columns are filled only when no product or color record is pending, so a
                // product pick that sets the class code does not overwrite product data.
                if ((productRecord == null) && (colorRecord == null) && !deleteSuppressed) {
                    if (prodClsCode.length() == 0) {
                        set.setAssignedNull("PROD_CLS_ID");
                        set.setAssignedNull("PROD_NAME");
                        set.setAssignedNull("UID_ADOPTED");
                        set.setAssignedNull("SPEC_GRP_ID");
                        set.setAssignedNull("QTY_DIGIT");
                        DocProductClassColumnsExtender.clearExtendedColumnValues(docClassId,
                            (StorageDataSet) set);
                        set.setAssignedNull("COLOR_ID");
                        set.setAssignedNull("EDITION");

                        return;
                    } else if (currentBxiRecord == null) {
                        /*
                         * Set the product class record as it is captured by
                         * ProductClassHelper.
                         */
                        final VariantHolder bxiInfo = new VariantHolder();

                        bxiInfo.value =
                            new TransientRecordSet[] { new TransientRecordSet(), null };

                        final VariantHolder errorMessage = new VariantHolder();

                        if (!ProductClassHelper.get(prodClsCode, true, GoodsDeliveryNoteFrame.this,
                            bxiInfo, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        currentBxiRecord = (((RecordSet[]) bxiInfo.value)[0]).getRecord(0);
                        variant.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
                    }

                    try {
                        set.setBigDecimal("PROD_CLS_ID", currentBxiRecord.getField("PROD_CLS_ID")
                            .getNumber());
                        // Prices are applied right after PROD_CLS_ID is set, before the remaining
                        // class columns.
                        applyPrices(set, true, variant.getString());
                        set.setString("PROD_NAME", currentBxiRecord.getField("PROD_NAME")
                            .getString());
                        set.setString("UID_ADOPTED", currentBxiRecord.getField("UID_ADOPTED")
                            .getString());
                        set.setString("SPEC_GRP_ID", currentBxiRecord.getField("SPEC_GRP_ID")
                            .getString());
                        set.setBigDecimal("QTY_DIGIT", currentBxiRecord.getField("QTY_DIGIT")
                            .getNumber());
                        // Extended columns
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(docClassId,
                            (StorageDataSet) set, currentBxiRecord);

                        // A class flagged MULTI_COLOR or MULTI_EDITION gives no single value; in
                        // that case, or when the value is null, the current COLOR_ID or EDITION is
                        // left unchanged instead of being cleared.
                        BigDecimal colorId =
                            BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString())
                                ? null
                                : (currentBxiRecord.getField("COLOR_ID").isNull()
                                    ? null
                                    : currentBxiRecord.getField("COLOR_ID").getNumber());
                        String edition =
                            BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION")
                                .getString())
                                ? null
                                : (currentBxiRecord.getField("EDITION").isNull()
                                    ? null
                                    : currentBxiRecord.getField("EDITION").getString());

                        if (colorId != null) {
                            set.setBigDecimal("COLOR_ID", colorId);
                        }

                        if (edition != null) {
                            set.setString("EDITION", edition);
                        }
                    } finally {
                        currentBxiRecord = null;
                    }
                }
            }
        }

        // End of validate().
    }

    private class DetailDataSetNavigationListener implements NavigationListener {

        /**
         * @see com.borland.dx.dataset.NavigationListener#navigated(NavigationEvent
         *      event)
         */
        public void navigated(final NavigationEvent event) {
            // Product information is shown on row change only when the spread view is off.
            if (!detailSpreadCheckBox.isSelected()) {
                notifyPssInfo();
            }

            // The detail status is shown for documents whose master has UID_ADOPTED set, or
            // whenever detailStatusEnabled is on.
            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || detailStatusEnabled) {
                showDetailStatus();
            }
        }
    }

    private class DetailImportFromDcAction extends AbstractAction {

        /**
         * Constructor.
         */
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            // The icon is not loaded in a visual designer, where the resource may not be
            // reachable.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/import.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                .getCaption("IMPORT"));
        }

        /**
         * Overrides
         * javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(final ActionEvent event) {
            // Posts any pending edit first so that the imported rows do not merge with a
            // half-edited row.
            if (detailDataSet.isEditing()) {
                detailDataSet.post();
            }

            final ProcessingDialog pd = new ProcessingDialog();
            final ObjectHolder operationStatus = new ObjectHolder();

            // Status 0 means keep running; the worker thread and the processing dialog share this
            // holder.
            operationStatus.object = 0;

            // The import runs off the event dispatch thread so that the processing dialog stays
            // responsive; pd.start receives this thread along with the shared status.
            final Thread thread = new Thread(new Runnable() {
                /**
                 * Overrides java.lang.Runnable#run()
                 */
                public void run() {
                    String errorMessage = null;

                    try {
                        // Gets the upload file name.
                        final String fileName =
                            DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();
                        // Prepares the uploaded file format.
                        final InputStream in =
                            ResourceLocater.loadStream(dataCollectorFormatDtl + ".format");
                        final FormattedData formattedData = new FormattedData(in);

                        // The format stream is closed as soon as the format has been parsed;
                        // neither stream is closed if an earlier step throws.
                        in.close();
                        // Opens the uploaded file.
                        final FileInputStream fileInputStream = new FileInputStream(fileName);

                        formattedData.load(fileInputStream);
                        fileInputStream.close();

                        final RecordSet recordSet = formattedData.getData();
                        final VariantHolder errorMessageHolder = new VariantHolder();
                        final VariantHolder prodRecordSet = new VariantHolder();

                        prodRecordSet.value = new TransientRecordSet();
                        final Box box =
                            (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                .newStub(Box.class);
                        final VariantHolder bxiInfo = new VariantHolder();

                        bxiInfo.value =
                            new TransientRecordSet[] { null, new TransientRecordSet(), null };

                        // A single-column key row used by locate to find an existing detail line
                        // with the same PROD_CODE.
                        final DataRow refRow = new DataRow(detailDataSet, "PROD_CODE");

                        // Compose data set for GoodsDeliveryNote.DTL.
                        recordSetIterator: for (int i = 0; (i < recordSet.recordCount())
                            && ((Integer) operationStatus.object).intValue() == 0;) {
                            final ObjectHolder holder = new ObjectHolder();

                            holder.object = Boolean.TRUE;

                            final Record recordFromDc = recordSet.getRecord(i);

                            // Data set edits run on the event dispatch thread, and invokeAndWait
                            // keeps the worker in step so holder is read only after the row has
                            // been handled.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                /**
                                 * Overrides java.lang.Runnable#run()
                                 */
                                public void run() {
                                    try {
                                        final String inputCode =
                                            recordFromDc.getField("PROD_CODE").getString();
                                        final BigDecimal inputQty =
                                            recordFromDc.getField("QTY").getNumber();
                                        RecordSet inputRecordSet = null;
                                        boolean isBox = false;

                                        // A code is treated as a box only when it matches
                                        // boxCodePattern and the box lookup succeeds; any other
                                        // code falls back to a product lookup, whose failure
                                        // aborts this record.
                                        if (boxCodePattern.matcher(inputCode).matches()
                                            && box.get(inputCode, bxiInfo, errorMessageHolder)) {
                                            inputRecordSet = ((RecordSet[]) bxiInfo.value)[1];
                                            isBox = true;
                                        } else {
                                            if (ProductHelper.getByNumber(inputCode, false,
                                                null, prodRecordSet, errorMessageHolder)) {
                                                inputRecordSet = (RecordSet) prodRecordSet.value;
                                            } else {
                                                throw new Exception(
                                                    (String) errorMessageHolder.value);
                                            }
                                        }

                                        for (int j = 0; j < inputRecordSet.recordCount(); j++) {
                                            final Record record = inputRecordSet.getRecord(j);
                                            final String code =
                                                record.getField("PROD_CODE").getString();

                                            refRow.setString("PROD_CODE", code);

                                            // A detail row with the same PROD_CODE is reused: the
                                            // quantity is added to it instead of inserting a
                                            // duplicate line.
                                            if (detailDataSet.locate(refRow, 32)) {
                                                /*
                                                 * Product duplicated.
                                                 */
                                                detailDataSet.editRow();
                                                // For a box, each contained product's QTY is
                                                // multiplied by the scanned quantity; for example, a
                                                // box holding 6 of a product scanned with quantity 2
                                                // adds 12. A plain product adds the scanned quantity
                                                // as is.
                                                detailDataSet
                                                    .setBigDecimal(
                                                        "QTY",
                                                        detailDataSet
                                                            .getBigDecimal("QTY")
                                                            .add(
                                                                isBox
                                                                    ? record
                                                                        .getField("QTY")
                                                                        .getNumber()
                                                                        .multiply(inputQty)
                                                                    : inputQty));
                                            } else {
                                                detailDataSet.insertRow(false);
                                                detailDataSet.setString("PROD_CODE", code);
                                                applyPrices(detailDataSet, false, code);
                                                detailDataSet.setBigDecimal("QTY",
                                                    isBox
                                                        ? (record.getField("QTY").getNumber()
                                                            .multiply(inputQty))
                                                        : inputQty);
                                            }
                                            detailDataSet.post();
                                        }
                                    } catch (Exception ex) {
                                        // Any failure cancels the row being edited, shows the
                                        // message in the processing dialog and marks the record as
                                        // failed, so the worker thread waits for the user's
                                        // choice.
                                        detailDataSet.cancel();
                                        pd.request(ex.getMessage());
                                        holder.object = Boolean.FALSE;
                                    }
                                }
                            });

                            // On success the index advances; a failed record leaves i unchanged so
                            // that a retry reads the same record again.
                            if (((Boolean) holder.object).booleanValue()) {
                                i++;

                                continue;
                            }

                            // Blocks until the processing dialog sets a nonzero status through
                            // operationStatus; an interrupt ends the wait with the status as it
                            // stands.
                            synchronized (operationStatus) {
                                while (((Integer) operationStatus.object).intValue() == 0) {
                                    try {
                                        operationStatus.wait();
                                    } catch (final InterruptedException ex) {
                                        break;
                                    }
                                }
                            }

                            // 2: retry the record, 3: skip it, otherwise stop.
                            if (((Integer) operationStatus.object).intValue() == 2) {
                                operationStatus.object = 0;
                            } else if (((Integer) operationStatus.object).intValue() == 3) {
                                operationStatus.object = 0;
                                ++i;
                            } else {
                                // Any other status stops the import; status 4 is left set for the
                                // dialog to read.
                                operationStatus.object = 4;

                                break recordSetIterator;
                            }
                        } // End of the for loop: recordSetIterator.
                    } catch (Exception ex) {
                        // An interrupt gives no error dialog; other failures are formatted and
                        // shown after the dialog is closed.
                        if (!(ex instanceof InterruptedException)) {
                            errorMessage = ExceptionFormat.format(ex);
                        }
                    }

                    try {
                        // The dialog is closed and the current row is refreshed on the event
                        // dispatch thread, whatever the outcome of the import.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            /**
                             * Overrides java.lang.Runnable#run()
                             */
                            public void run() {
                                pd.close();
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (final Exception e) {
                    }

                    if (errorMessage != null) {
                        final String errorText = errorMessage;

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                                    errorText, getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                } // End of run().
            });

            pd.start(GoodsDeliveryNoteFrame.this, operationStatus, resourceBundle
                .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    /**
     * Resource bundle.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GoodsDeliveryNoteFrame.class
        .getPackage().getName()
        + ".Res");

    /**
     * Codes that match this pattern are first tried as box codes during import.
     */
    private Pattern boxCodePattern = null;

    private boolean allowNegativeBox = false;

    private boolean detailStatusEnabled = true;

    private String dataCollectorFormatDtl = null;

    private String dataCollectorDevice = null;

    private Record productRecord = null;

    private Record currentBxiRecord = null;

    private Record colorRecord = null;

    private boolean deleteSuppressed = false;

    private String currentCode = null;

    private JCheckBox detailSpreadCheckBox;

    private JdbTextField ftchNumField;

    private JdbTextField boxCodeField;

    private JLabel statusLabel;

    private JLabel infoLabel;

    private JLabel countLabel;

    private JPanel bottomPanel;

    private JPanel detailPanel;

    private UIDClearAction uidClearAction = new UIDClearAction();

    private String docClassId;
}
