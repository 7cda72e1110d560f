package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InternalReturnContractFrame extends MasterDetailFrame {

    private static ResourceBundle resourceBundle =
        ResourceBundle.getBundle(InternalReturnContractFrame.class.
                                 getPackage().getName() + ".Res");

    private JLabel infoLabel;

    private JdbTextField chkTimeField;

    private JCheckBox bxiAssisInputCheck;

	private PssInfoPanel pssInfoPanel;

    private JPanel detailFooterNorthPanel;

    private JCheckBox spreadCheckBox;

    private JdbButton actionButton;

    private JdbTextField ibcNumField;

    private JdbTextField rcvWarehNumField;

    private TdDataSet productDataSet;

    private StorageDataSet storageDataSet;

    private String currentColumn = null;

    private ConditionTree conditionTree = new ConditionTree();

    /**
     * Holds four running totals.
     */
    private BigDecimal[] amounts = new BigDecimal[4];

    private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private Pattern boxCodePattern = null;

    private boolean allowNegativeQty = false;

    private String bxiSelectFilter = null;

    private HashMap<String, Object> bxiSelectParams = null;

    private String classColumnsFormula;

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private Record currentRecord = null;

    /**
     * Fills or clears product fields on a detail row when its PROD_CODE is validated.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends
                                                           ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            String prodCode = newValue.getString();

            // Clearing the code clears every product-derived column, including the class-extended
            // ones, so no stale product data stays on the row.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");

                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        classColumnsFormula, (StorageDataSet) dataSet);

                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");

            } else { // prodCode.length() != 0
                // A record set by the edit dialog or by the size-grid key listener is reused only
                // when its code equals the typed value; any other value triggers a fresh lookup by
                // number.
                if (currentRecord == null
                    || !currentRecord.getField("PROD_CODE").getString().equals(
                        prodCode)) {
                    VariantHolder product = new VariantHolder();

                    product.value = new TransientRecordSet();

                    VariantHolder hintMessage = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                        InternalReturnContractFrame.this, product,
                        hintMessage)) {
                        throw new Exception((String) hintMessage.value);
                    }

                    currentRecord = ((RecordSet) product.value).getRecord(0);
                    // The value is replaced with the code stored on the product record, so the
                    // column holds that form rather than the text as typed.
                    newValue.setString(currentRecord.getField("PROD_CODE").
                                       getString());
                }

                String prodCatId = masterDataSet.getString("PROD_CAT_ID");

                // The product's category must start with the master's category, so a master
                // category "01" accepts products in "0102" but rejects "02". An empty master
                // category accepts any product.
                if (prodCatId.length() != 0
                    && !currentRecord.getField("PROD_CAT_ID").getString().
                    startsWith(prodCatId)) {
                    throw new Exception(
                            MessageFormat.format(
                                    resourceBundle.getString(
                                            "MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
                                    prodCode, prodCatId));
                }

                // When the master names a contract, contract prices are filled in before the
                // product fields are copied.
                if (masterDataSet.getString("IBC_NUM").length() > 0) {
                    fillPricesFromContract(prodCode, false, dataSet);
                }

                dataSet.setBigDecimal("PROD_ID",
                                      currentRecord.getField("PROD_ID").
                                      getNumber());
                dataSet.setBigDecimal("PROD_CLS_ID",
                                      currentRecord.getField("PROD_CLS_ID").
                                      getNumber());
                dataSet.setString("PROD_CLS_CODE",
                                  currentRecord.getField("PROD_CLS_CODE").
                                  getString());
                dataSet.setString("PROD_NAME",
                                  currentRecord.getField("PROD_NAME").getString());
                dataSet.setBigDecimal("QTY_DIGIT",
                                      currentRecord.getField("QTY_DIGIT").
                                      getNumber());
                dataSet.setString("SPEC_GRP_ID",
                                  currentRecord.getField("SPEC_GRP_ID").
                                  getString());

                DocProductClassColumnsExtender.fillInExtendedColumnValues(
                        classColumnsFormula, (StorageDataSet) dataSet,
                        currentRecord);

                dataSet.setBigDecimal("COLOR_ID",
                                      currentRecord.getField("COLOR_ID").
                                      getNumber());
                dataSet.setBigDecimal("SPEC_ID",
                                      currentRecord.getField("SPEC_ID").
                                      getNumber());
                dataSet.setString("EDITION",
                                  currentRecord.getField("EDITION").getString());

                // List pricing is applied only without a contract and only when the plain detail
                // grid is shown; validations run through the spread grid or on other data sets
                // keep their prices.
                if (masterDataSet.getString("IBC_NUM").length() == 0 &&
                    dataSet == detailDataSet &&
                    detailTable.getDataSet() == detailDataSet) {
                    applyPrice(dataSet);
                }

                // The cached record is cleared after every successful lookup, so the next
                // validation of any row queries the product again unless the edit dialog sets a
                // fresh record first.
                currentRecord = null;
            }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
                                                                ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedProduct;

            if ((selectedProduct = ProductSelectDialog.select(
                    InternalReturnContractFrame.this, bxiSelectFilter,
                    bxiSelectParams, conditionTree, null, false, false)) != null) {
                // The chosen record is kept so that the validation that follows can skip a second
                // lookup of the same code.
                currentRecord = selectedProduct.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(currentRecord.getField("PROD_CODE").
                                   getString());
                return newValue;
            } else { // selectedProduct == null
                return null;
            }
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
                                                       ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // The quantity is rounded half-up to the product's QTY_DIGIT scale before the sign
                // check. With QTY_DIGIT = 0, an entry of 2.5 becomes 3 and 2.4 becomes 2.
                // QTY_DIGIT must already be set, which the product code validation takes care of.
                BigDecimal qty = newValue.getBigDecimal().setScale(dataSet.
                        getBigDecimal("QTY_DIGIT").intValue(),
                        RoundingMode.HALF_UP);

                newValue.setBigDecimal(qty);

                // Negative quantities are rejected unless allowNegativeQty is set; zero is always
                // accepted.
                if (!allowNegativeQty && qty.compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption(
                                            "IRC_DTL.QTY"),
                                    0));
                }
            }
        }
    }

    private class DetailDataSetTaxColumnChangeListener extends
                                                       ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            if (newValue.isNull()) {
                // A cleared tax becomes zero only when both value and rate are present; otherwise
                // it stays null.
                if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
                    newValue.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (newValue.getBigDecimal().abs().
                       compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
                newValue.setBigDecimal(new BigDecimal(
                                            dataSet.getBigDecimal("VAL").
                                            doubleValue() / 2));
            }
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends
                                                           ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            recalcAmounts(column);
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            updatePrices(column);
        }
    }

    private class DetailImportFromDcAction extends AbstractAction {

        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/import.png")));
            }

            putValue(AbstractAction.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            // A pending edit is posted first so imported quantities add to committed rows and do
            // not mix with an unfinished one.
            if (detailDataSet.isEditing()) {
                detailDataSet.post();
            }

            final ObjectHolder state = new ObjectHolder();

            // state is shared with the processing dialog: 0 means keep going, and the loop below
            // runs only while it stays 0.
            state.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();

            Thread thread = new Thread(new Runnable() {

                public void run() {
                    String errMsg = null;

                    try {
                        String fileName = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();
                        InputStream formatFileStream = ResourceLocater.
                                loadStream(dataCollectorFormatFile + ".format");
                        FormattedData fd = new FormattedData(formatFileStream);

                        formatFileStream.close();

                        FileInputStream txtFileStream = new FileInputStream(
                                fileName);

                        fd.load(txtFileStream);
                        txtFileStream.close();

                        final RecordSet rs = fd.getData();

                        final VariantHolder hintMessage = new VariantHolder();
                        final VariantHolder product = new VariantHolder();

                        product.value = new TransientRecordSet();

                        final Box box = (Box) (new RMIProxy(Consumer.getDefaultConsumer().
                                                      getSession()).newStub(Box.
                                class));
                        final VariantHolder boxHolder = new VariantHolder();

                        // Box lookups return three record sets; slot 1 holds the box contents used
                        // as the product list.
                        boxHolder.value = new TransientRecordSet[] {null,
                                                                   new TransientRecordSet(), null};

                        final DataRow locateHelper = new DataRow(
                                detailDataSet, "PROD_CODE");

                        // Work runs on a background thread, while each record's data-set changes
                        // run on the event thread through invokeAndWait, so the grid is never
                        // changed off that thread.
                        for (int i = 0;
                                     i < rs.recordCount()
                             && ((Integer) state.object).intValue() == 0; i++) {
                            final ObjectHolder succeed = new ObjectHolder();

                            succeed.object = true;

                            final Record r = rs.getRecord(i);

                            SwingUtilities.invokeAndWait(new Runnable() {

                                        public void run() {
                                            try {
                                                String prodCode = r.getField(
                                                        "PROD_CODE").getString();
                                                BigDecimal qty = r.getField(
                                                        "QTY").getNumber();
                                                boolean isBox = false;
                                                RecordSet products = null;

                                                // A code is treated as a box only if it matches
                                                // boxCodePattern and the box service finds it;
                                                // otherwise it must resolve as a product, or the
                                                // record fails.
                                                if (boxCodePattern.
                                                    matcher(prodCode).
                                                    matches() &&
                                                    box.get(prodCode, boxHolder,
                                                        hintMessage)) {

                                                    products = ((RecordSet[]) boxHolder.
                                                            value)[1];
                                                    isBox = true;
                                                } else {
                                                    if (!ProductHelper.
                                                        getByNumber(prodCode,
                                                            false, null,
                                                            product,
                                                            hintMessage)) {
                                                        throw new Exception(
                                                                (String) hintMessage.
                                                                value);
                                                    }

                                                    products = (RecordSet) product.
                                                            value;
                                                }

                                                for (int i = 0;
                                                             i < products.
                                                             recordCount();
                                                             i++) {
                                                    Record prod =
                                                            products.
                                                            getRecord(i);
                                                    String prodCode2 =
                                                            prod.getField(
                                                                    "PROD_CODE").
                                                            getString();

                                                    locateHelper.
                                                            setString("PROD_CODE",
                                                                 prodCode2);

                                                    // When the product already has a row, its quantity
                                                    // is increased rather than a second row being added.
                                                    // A box line contributes content quantity times
                                                    // scanned quantity, so 2 boxes of 6 add 12.
                                                    if (detailDataSet.
                                                        locate(locateHelper,
                                                               32)) {
                                                        detailDataSet.
                                                                editRow();
                                                        detailDataSet.
                                                                setBigDecimal(
                                                                        "QTY",
                                                                        detailDataSet.
                                                                        getBigDecimal(
                                                                                "QTY").
                                                                        add(isBox ?
                                                                        prod.
                                                                        getField(
                                                                                "QTY").
                                                                        getNumber().
                                                                        multiply(
                                                                                qty) :
                                                                        qty));
                                                    } else {
                                                        // For a new row the code is set before applyPrice,
                                                        // because the code validation fills the product
                                                        // fields that pricing reads. The quantity is set
                                                        // last.
                                                        detailDataSet.
                                                                insertRow(false);
                                                        detailDataSet.
                                                                setString(
                                                                        "PROD_CODE",
                                                                        prodCode2);
                                                        applyPrice(
                                                                detailDataSet);
                                                        detailDataSet.
                                                                setBigDecimal(
                                                                        "QTY",
                                                                        isBox ?
                                                                        prod.
                                                                        getField(
                                                                                "QTY").
                                                                        getNumber().
                                                                        multiply(
                                                                                qty) :
                                                                        qty);
                                                    }

                                                    detailDataSet.post();
                                                }
                                            } catch (Exception e) {
                                                // On failure the pending row edit is dropped and the
                                                // message goes to the dialog. The worker then waits
                                                // for the user's choice.
                                                detailDataSet.cancel();
                                                dialog.request(e.getMessage());
                                                succeed.object = false;
                                            }
                                        }
                            });

                            if (((Boolean) succeed.object).booleanValue()) {
                                continue;
                            }

                            // The worker blocks until the dialog changes state from 0. An
                            // interrupt leaves the wait with the state still 0, which the branch
                            // below turns into a cancel.
                            synchronized (state) {
                                while (((Integer) state.object).intValue() == 0) {
                                    try {
                                        state.wait();
                                    } catch (InterruptedException ex) {
                                        break;
                                    }
                                }
                            }

                            // 2: retry the same record, 3: skip it, otherwise cancel
                            if (((Integer) state.object).intValue() == 2) {
                                state.object = 0;
                                // Decrementing i makes the loop's i++ revisit the same record.
                                i--;
                            } else if (((Integer) state.object).intValue() == 3) {
                                state.object = 0;
                            } else {
                                // Any other answer sets state 4, which is nonzero, so the loop
                                // ends.
                                state.object = 4;
                            }
                        }
                    } catch (Exception e) {
                        // An interrupt ends the import without an error message; other failures
                        // are formatted and shown after the dialog closes.
                        if (!(e instanceof InterruptedException)) {
                            errMsg = ExceptionFormat.format(e);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                dialog.close();
                                // Moving to the current row again refreshes the bound controls
                                // after the bulk changes.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {}

                    if (errMsg != null) {
                        final String msg = errMsg;

                        // The message is shown with invokeLater, after the dialog has closed, so
                        // it does not block the worker.
                        SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    JOptionPane.showMessageDialog(
                                            InternalReturnContractFrame.this,
                                            msg, getTitle(),
                                            0);
                                }
                        });
                    }
                }
            });

            dialog.start(InternalReturnContractFrame.this, state,
                         resourceBundle.getString(
                    "MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The current grid's edit is posted before the view is switched. If the post fails,
            // the checkbox is reverted and the view stays unchanged.
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

                // Registered exception listeners receive the failure; with none, it is rethrown to
                // the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, ex));
                } else {
                    throw ex;
                }

                return;
            }

            if (spreadCheckBox.isSelected()) {
                // When spread, the grid shows the size-grid view over the detail rows, and the
                // pair is registered so the frame treats it as the detail's grid view.
                productDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(productDataSet);
                detailTdDataSets.put(detailDataSet, productDataSet);
            } else { // !spreadCheckBox.isSelected()
                productDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

            showRowStatus();
            showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {

        public void navigated(NavigationEvent e) {
            // Scope events follow navigation only in the spread view, where the grid's current row
            // comes from the grid data set.
            if (spreadCheckBox.isSelected()) {
                sendScopeEvent();
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        public void validate(final TdDataSet dataSet1, ReadWriteRow newRow) {
            // Without both a class code and a size number no product can be identified, so the
            // detail's product code is cleared.
            if (newRow.getString("PROD_CLS_CODE").length() == 0 ||
                newRow.getString("SPEC_NUM").length() == 0) {
                dataSet1.getDataSet().setAssignedNull("PROD_CODE");
            } else {

                VariantHolder product = new VariantHolder();

                product.value = new TransientRecordSet();

                VariantHolder hintMessage = new VariantHolder();
                Object[] objs = new Object[4];

                objs[0] = newRow.getString("PROD_CLS_CODE");
                objs[1] = newRow.getString("COLOR_CODE");
                // The size number is passed with a leading '#' in the third key slot.
                objs[2] = '#' + newRow.getString("SPEC_NUM");
                objs[3] = newRow.getString("EDITION");

                try {
                    if (!ProductHelper.getByNumber(objs, false, null, product,
                            hintMessage)) {
                        throw new Exception((String) hintMessage.value);
                    }

                    // The record is kept so that the PROD_CODE validation triggered by the next
                    // line reuses it instead of looking it up again.
                    currentRecord = ((RecordSet) product.value).getRecord(0);
                    dataSet1.getDataSet().setString("PROD_CODE",
                                                    currentRecord.getField(
                            "PROD_CODE").getString());
                } catch (Exception ex) {
                    // Lookup failures are rethrown as DataSetException so the data set reports
                    // them like other validation errors.
                    throw new DataSetException(ex.getMessage());
                }
            }
        }
    }

    private class IbcNumMouseListener
        extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a double click opens the linked contract, and only when there is a master row
            // and the number field is not blank.
            if (e.getClickCount() >= 2) {
                if (masterDataSet.getRowCount() > 0 &&
                    ibcNumField.getText().trim().length() > 0) {
                    // The contract is opened by key, built from the session's OWNER_ID and the
                    // number in the field.
                    DocHelper.showByKey(InternalReturnContractFrame.this, "IBC",
                                        new Object[] {
                                        (BigDecimal)
                                        Consumer.getDefaultConsumer().
                                        getEnv("OWNER_ID"),
                                        ibcNumField.getText()});
                }
            }
        }
    }

}
