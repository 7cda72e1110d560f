package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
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
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CustomerOrderFrame extends MasterDetailFrame {

    private EnableAutoAdmAction enableAutoAdmAction = new EnableAutoAdmAction();
    private DisableAutoAdmAction disableAutoAdmAction = new DisableAutoAdmAction();
    private Record cardRecord = null;
    private boolean autoFilling = false;
    private Record currentRecord = null;
    private Record customerRecord;
    private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
        getEnv("OWNER_ID");
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
        CustomerOrderFrame.class.getPackage().getName() + ".Res");
    private PssInfoPanel pssInfoPanel;
    private JCheckBox checkBox1;
    private JdbLabel dbLabel2;
    private JdbComboBox comboBox2;
    private JdbComboBox comboBox3;
    private JLabel statusLabel;
    private JLabel custNameLabel;
    private JLabel feeLabel;
    private JLabel amountLabel;
    private JdbTextField custNumField;
    private JLabel cardNumLabel;
    private StorageDataSet auxDataSet;
    private TdDataSet detailTdDataSet;

    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private Pattern boxCodePattern = null;
    private String lastFilter = "";

    private class DetailImportFromDcAction extends AbstractAction {

    	DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                         .getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("IMPORT"));
        }
    	
        public void actionPerformed(ActionEvent e) {
            // An unposted detail edit is saved first so that imported rows add to settled
            // quantities.
            if (detailDataSet.isEditing()) {
                detailDataSet.post();
            }

            final ObjectHolder stopFlag = new ObjectHolder();
            // Shared with the processing dialog. 0 means keep going. Other values are set by the
            // dialog, and the worker reads 2 as Retry, 3 as Ignore and anything else as Cancel.
            stopFlag.object = new Integer(0);

            final ProcessingDialog dialog = new ProcessingDialog();

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;

                    try {
                        // Uploads the collector data to a local file, then parses it with the
                        // format description named by the collector format file setting.
                        String fileName = DataCollectorFactory.getDevice(
                            dataCollectorDevice).uploadFile();

                        InputStream inputStream = ResourceLocater.loadStream(
                            dataCollectorFormatFile + ".format");
                        FormattedData formattedData = new FormattedData(inputStream);
                        inputStream.close();

                        FileInputStream fileInputStream = new FileInputStream(fileName);
                        formattedData.load(fileInputStream);
                        fileInputStream.close();

                        // 得到从DC批量导入的数据
                        final RecordSet recordSet = formattedData.getData();

                        final VariantHolder errorHolder = new VariantHolder();

                        final VariantHolder variantHolder = new VariantHolder();
                        variantHolder.value = new TransientRecordSet();
                        final Box boxStub = (Box)new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession()).
                            newStub(Box.class);
                        final VariantHolder box_VariantHolder = new VariantHolder();
                        // Only slot 1 of this array is read after a box lookup.
                        box_VariantHolder.value = new TransientRecordSet[3];
                        ((TransientRecordSet[])box_VariantHolder.value)[
                            1] = new TransientRecordSet();

                        // A one-column key row used to look up existing detail rows by product
                        // code.
                        final DataRow dataRow = new DataRow(detailDataSet,
                            "PROD_CODE");
                        // The index only advances on success or on Ignore, so a failed record is
                        // tried again after Retry instead of being skipped.
                        for (int i = 0; i < recordSet.recordCount(); ) {
                        	
                        	// A nonzero flag set from the processing dialog ends the loop before
                        	// the next record is read.
                        	if (((Integer) stopFlag.object).intValue() != 0) {
                                break;
                            }

                            final ObjectHolder succeededHolder = new
                                ObjectHolder();
                            succeededHolder.object = new Boolean(true);

                            final Record record = recordSet.getRecord(i);

                            // Each record's detail edits run on the Swing event thread, and the
                            // worker thread waits for them to finish before checking the outcome.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodCode = record.getField(
                                            "PROD_CODE").getString();
                                        BigDecimal qty = record.getField("QTY").
                                            getNumber();
                                        RecordSet innerSet = null;

                                        boolean isBox = false;
                                        // A code is handled as a box only if it matches the box
                                        // pattern and the box lookup succeeds. Otherwise it falls
                                        // back to a single-product lookup, and a failed lookup
                                        // becomes the error shown in the dialog.
                                        if (boxCodePattern.matcher(prodCode).
                                            matches() && boxStub.get(prodCode,
                                                box_VariantHolder,
                                                errorHolder)) { //箱码
                                            // The box lookup fills slot 1 of the holder array with
                                            // the box contents, one record per product with its
                                            // own QTY.
                                            innerSet = ((TransientRecordSet[])
                                                box_VariantHolder.value)
                                                [1];
                                            isBox = true;
                                        } else { //单品
                                            if (ProductHelper.getByNumber(
                                                prodCode, false, null,
                                                variantHolder, errorHolder)) {
                                                innerSet = (RecordSet)
                                                    variantHolder.value;
                                            } else {
                                                throw new Exception(
                                                    (String) errorHolder.value);
                                            }
                                        }

                                        // 循环明细
                                        for (int j = 0;
                                             j < innerSet.
                                             recordCount(); j++) {
                                            Record innerRecord = innerSet.
                                                getRecord(j);
                                            String innerProdCode =
                                                innerRecord.
                                                getField("PROD_CODE").
                                                getString();

                                            dataRow.setString("PROD_CODE",
                                                              innerProdCode);
                                            // Rows already in the detail for this product code
                                            // have their quantity increased, so the same product
                                            // never gets a second row.
                                            if (detailDataSet.locate(dataRow,
                                                    32)) { //已存在, 累加
                                                detailDataSet.editRow();
                                                BigDecimal qtyOld =
                                                    detailDataSet.
                                                    getBigDecimal("QTY");

                                                // For a box, each content quantity is multiplied by
                                                // the scanned quantity. For example, 6 per box with
                                                // 2 boxes scanned adds 12, while a single product
                                                // adds the scanned quantity as it is.
                                                detailDataSet.setBigDecimal(
                                                    "QTY",
                                                    qtyOld.add(isBox ?
                                                               innerRecord.
                                                               getField(
                                                                   "QTY").
                                                               getNumber().
                                                               multiply(qty) :
                                                               qty));
                                            } else { //不存在, 插入
                                                // Insertion may be turned off on the dataset. It is
                                                // forced on just for this row and restored in the
                                                // finally block, even when pricing or setting fields
                                                // throws.
                                                boolean enableInsert =
                                                    detailDataSet.
                                                    isEnableInsert();

                                                try {
                                                    detailDataSet.
                                                        setEnableInsert(true);
                                                    detailDataSet.insertRow(
                                                        false);
                                                    detailDataSet.setString(
                                                        "PROD_CODE",
                                                        innerProdCode);
                                                    // The price is applied after PROD_CODE is set and
                                                    // before QTY.
                                                    applyPrice(detailDataSet);
                                                    detailDataSet.
                                                        setBigDecimal("QTY",
                                                        isBox ? innerRecord.
                                                        getField("QTY").
                                                        getNumber().multiply(qty) : qty);
                                                } finally {
                                                    detailDataSet.
                                                        setEnableInsert(
                                                            enableInsert);
                                                }
                                            }

                                            // Each product row is posted on its own, so rows
                                            // earlier in the same box stay posted if a later one
                                            // fails.
                                            detailDataSet.post();
                                        }
                                    } catch (Exception exception) {
                                        // Cancel drops only the row still being edited. The
                                        // failure message goes to the dialog, which decides
                                        // whether to retry, ignore or cancel.
                                        detailDataSet.cancel();
                                        dialog.request(exception.getMessage());
                                        succeededHolder.object = new Boolean(
                                            false);
                                    }
                                }
                            });

                            if (((Boolean) succeededHolder.object).
                                booleanValue()) {
                                i++;
                            } else {
                                // After a failure the worker blocks here until the dialog sets a
                                // nonzero flag and notifies. An interrupt leaves the flag as it is
                                // and falls through to the cancel branch.
                                synchronized (stopFlag) {
                                    while (((Integer) stopFlag.object).
                                           intValue() == 0) {
                                        try {
                                            stopFlag.wait();
                                        } catch (InterruptedException ex) {
                                            break;
                                        }
                                    }
                                }

                                if (((Integer) stopFlag.object).intValue() ==
                                    2) { // Retry
                                    stopFlag.object = new Integer(0);
                                } else if (((Integer) stopFlag.object).
                                           intValue() == 3) { // Ignore
                                    stopFlag.object = new Integer(0);
                                    i++;
                                } else { // Cancel
                                    // The flag is set to 4 so the outer check stops the loop.
                                    stopFlag.object = new Integer(4);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // An interrupt is not shown to the user as an error.
                        if (!(ex instanceof InterruptedException)) {
                            errorMessage = ExceptionFormat.format(ex);
                        }
                    }

                    try {
                        // The dialog is always closed, even after an error. Moving to the current
                        // row again refreshes views that depend on the selected detail row.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception ex) {
                        // Errors while closing are ignored so the error message below is still
                        // shown.
                        ;
                    }

                    if (errorMessage != null) {
                        final String message = errorMessage;
                        // invokeLater lets the worker thread end without waiting for the user to
                        // close the message box.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                    CustomerOrderFrame.this,
                                    message,
                                    CustomerOrderFrame.this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            // The dialog starts the worker thread and owns stopFlag while the import runs.
            dialog.start(CustomerOrderFrame.this, stopFlag, resourceBundle.
                         getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The pending edit must post before the table switches datasets. If posting fails, the
            // checkbox is set back so it matches the view still in use.
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                checkBox1.setSelected(!checkBox1.isSelected());
                // A registered exception listener reports the error. Without one, the exception is
                // rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().
                        dispatch(new ExceptionEvent(detailDataSet, detailTable,
                        ex));
                    return;
                }
                throw ex;
            }

            // Checked means the table shows the spread view over the detail. Unchecked means the
            // plain detail is shown and the spread view is detached. The detailTdDataSets map is
            // kept in step with the choice.
            if (checkBox1.isSelected()) {
                detailTdDataSet.
                    setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.
                    setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            pssInfoPanel.setDetailVisible(checkBox1.isSelected());
            // Moving to the current row again after the switch refreshes row-dependent displays.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().
                                             getRow());
            showRowStatus();
            showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
        NavigationListener {
        public void navigated(NavigationEvent e) {
            // Selection events go out only while the spread view is active.
            if (checkBox1.isSelected()) {
                sendSelectedEvent();
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
        TdKeysValidateListener {
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            // PROD_CODE is cleared until both the product class and the spec number are filled in,
            // so it never keeps a code for an incomplete key.
            if (row.getString("PROD_CLS_CODE").length() == 0 ||
                row.getString("SPEC_NUM").length() == 0) {
                dataSet.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }

            VariantHolder variantHolder = new VariantHolder();
            variantHolder.value = new TransientRecordSet();
            VariantHolder errorHolder = new VariantHolder();

            try {
                if (ProductHelper.getByNumber(
                    new Object[] {
                    row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"),
                    "#" + row.getString("SPEC_NUM"), row.getString("EDITION")},
                    false, null, variantHolder, errorHolder)) {
                    currentRecord = ( (RecordSet) variantHolder.value).
                        getRecord(0);
                    dataSet.getDataSet().setString("PROD_CODE",
                                                   currentRecord.getField(
                        "PROD_CODE").getString());
                } else {
                    throw new Exception( (String) errorHolder.value);
                }
            } catch (Exception e) {
                // Lookup failures become DataSetException so the dataset rejects the key change.
                throw new DataSetException(e.getMessage());
            }
        }
    }

    private class DisableAutoAdmAction extends AbstractAction {

        DisableAutoAdmAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "DISABLE_FUNCTION"), new Object[] {
                DataModel.getDefault().getCaption("CUO.AUTO_ADM")}), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(disableAutoAdmAction);
        }
    }

    private class DocViewerRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Switching the document view clears both the master and detail data before the
                // status is shown again.
                CustomerOrderFrame.this.masterDataSet.empty();
                CustomerOrderFrame.this.detailDataSet.empty();
                showStatus();
                showRowStatus();
            }
        }
    }

    private class EnableAutoAdmAction extends AbstractAction {

    	EnableAutoAdmAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "ENABLE_FUNCTION"), new Object[] {
                DataModel.getDefault().getCaption("CUO.AUTO_ADM")}), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(enableAutoAdmAction);
        }
    }

    private class MasterDataSetAddressColumnCustAddrEditListener implements ColumnCustomEditListener {
        public Variant customEdit(final DataSet dataSet, Column column) {
            // Pairs of dataset column and address part, separated by semicolons, tell the editor
            // which columns to read and write.
            String fields =
                "CUST_PSTD:POSTCODE;CUST_PVN:PROVINCE;CUST_CTY:CITY;CUST_DIST:DISTRICT;CUST_ADDR:ADDRESS";

            HashMap inputs = AddressEditor.getAddress(dataSet, fields);

            HashMap outputs = AddressEditor.defaultEditor.edit(CustomerOrderFrame.
                this,
                "CUO.CUST_ADDR", inputs);

            // Null means the editor was cancelled, so the column is left unchanged.
            if (outputs != null) {
                AddressEditor.setAddress(dataSet, fields, outputs);
                Variant variant = new Variant();
                // The returned value is the column's own value after setAddress has written all
                // the address columns.
                variant.setString(dataSet.getString(column.getColumnName()));
                return variant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetCardNumColumnChangeListener extends
        ColumnChangeAdapter {
        public void validate(final DataSet dataSet,
                             Column column, Variant newValue) {
            final Column custNumCol = column;

            // Changes made while customer fields are filled from a card are skipped here, so that
            // filling does not start another lookup.
            if (autoFilling) {
                return;
            }

            // Empty text is stored as null rather than as an empty string.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                return;
            } else {
                Card cardStub = (Card) new RMIProxy(Consumer.getDefaultConsumer().
                                                    getSession()).
                                newStub(Card.class);

                VariantHolder variantHolder = new VariantHolder();
                variantHolder.value = new TransientRecordSet();

                String cardNum = newValue.getString();
                VariantHolder errorHolder = new VariantHolder();

                try {
                    if (cardStub.checkUsable(cardNum, variantHolder, errorHolder)) {
                        CustomerOrderFrame.this.cardRecord = ( (RecordSet)
                            variantHolder.value).
                            getRecord(0);
                        // A card the check reports as usable is still rejected unless its status
                        // is "A".
                        if (!CustomerOrderFrame.this.cardRecord.getField(
                            "CARD_STATUS").getString()
                            .equals("A")) {
                            CustomerOrderFrame.this.cardRecord = null;
                            throw new Exception(MessageFormat.format(DataModel.
                                getDefault().getSentence(
                                "MSG_OBJECT_IS_NOT_VALID"),
                                new Object[] {DataModel.getDefault().getCaption(
                                "CARD"), newValue.getString()}));
                        }
                        // autoFilling stops the customer-number and mobile-number validators from
                        // running again while fields are copied from the card.
                        autoFilling = true;
                        try {
                            dataSet.setBigDecimal("CUST_ID",
                                CustomerOrderFrame.this.cardRecord.getField("CUST_ID").
                                                  getNumber());
                            dataSet.setBigDecimal("CUST_OWNER_ID",
                                CustomerOrderFrame.this.cardRecord.getField("OWNER_ID").
                                                  getNumber());
                            dataSet.setString("CUST_NUM",
                                CustomerOrderFrame.this.cardRecord.getField("CUST_NUM").
                                              getString());
                            dataSet.setString("CUST_NAME",
                                CustomerOrderFrame.this.cardRecord.getField("CUST_NAME").
                                              getString());
                        } finally {
                            autoFilling = false;
                        }
                    } else {
                        throw new Exception((String) errorHolder.value);
                    }
                } catch (Exception e) {
                    // Every failure is reported against the customer number field passed here.
                    throw new DataAwareException(1004,
                                                 e.getMessage(), custNumCol,
                        custNumField);
                } finally {
                    // The card record is only needed during this validation and is cleared on
                    // every path.
                    CustomerOrderFrame.this.cardRecord = null;
                }
            }
        }
    }

    private class MasterDataSetColumnFreePstgChangeListener extends
        ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column,
                            Variant changedTo) {
            // Only the value "T" counts as free postage. Null or any other value does not. The
            // freight is cleared only when postage is free.
            boolean freePstg = !changedTo.isNull() &&
                changedTo.getString().equals("T");

            if (freePstg) {
                dataSet.setAssignedNull("FREIGHT");
            }

            refreshDeliveryFields();
        }
    }

    private class MasterDataSetCustMblNumColumnChangeListener extends
        ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant newValue) {
            // The mobile number is checked only when it is typed, non-empty, and a filter pattern
            // is set. The whole value must match.
            if (!autoFilling && newValue.getString().length() != 0 && lastFilter.length()!=0) {
                Pattern pattern = Pattern.compile(lastFilter);
                Matcher matcher = pattern.matcher(newValue.getString());
                if (!matcher.matches()) {
                    throw new DataSetException(DataModel.getDefault().
                        getSentence("MSG_INVALID_MOBILE_NUMBER"));
                }
            }
        }
    }

    private class MasterDataSetCustNumColumnChangeListener extends
        ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant newValue) {
            if (autoFilling) {
                return;
            }

            // Clearing the customer number also clears every copied customer field, so no details
            // from the previous customer remain.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("CUST_ID");
                dataSet.setAssignedNull("CUST_OWNER_ID");
                dataSet.setAssignedNull("CUST_NAME");
                dataSet.setAssignedNull("CUST_PSTD");
                dataSet.setAssignedNull("CUST_PVN");
                dataSet.setAssignedNull("CUST_CTY");
                dataSet.setAssignedNull("CUST_DIST");
                dataSet.setAssignedNull("CUST_ADDR");
                dataSet.setAssignedNull("CUST_COM");
                dataSet.setAssignedNull("CUST_TEL_NUM");
                dataSet.setAssignedNull("CUST_MBL_NUM");
            } else {
                // A record already chosen in the select dialog with the same number is reused
                // without a server call. Any other number is looked up under this frame's owner
                // id.
                if (customerRecord == null ||
                    !customerRecord.getField("CUST_NUM").getString().equals(
                    newValue.getString())) {
                    Customer customerStub = (Customer) new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(Customer.class);

                    VariantHolder customerHolder = new VariantHolder();
                    // The customer lookup fills slot 0 of the holder array with the customer's
                    // main record.
                    customerHolder.value = new RecordSet[4];
                    ( (RecordSet[]) customerHolder.value)[0] = new
                        TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    try {
                        if (customerStub.get(new Object[] {
                                             newValue.getString(), ownerId},
                                             customerHolder, errorHolder)) {
                            customerRecord = ( (RecordSet[]) customerHolder.value)[
                                0].getRecord(0);
                        } else {
                            throw new Exception( (String) errorHolder.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column, custNumField);
                    }
                }

                dataSet.setBigDecimal("CUST_ID",
                                      customerRecord.getField("CUST_ID").getNumber());
                dataSet.setBigDecimal("CUST_OWNER_ID",
                                      customerRecord.getField("OWNER_ID").getNumber());
                dataSet.setString("CUST_NAME",
                                  customerRecord.getField("CUST_NAME").getString());
                dataSet.setString("CUST_PSTD",
                                  customerRecord.getField("POSTCODE").getString());
                dataSet.setString("CUST_PVN",
                                  customerRecord.getField("PROVINCE").getString());
                dataSet.setString("CUST_CTY", customerRecord.
                                  getField("CITY").getString());
                dataSet.setString("CUST_DIST", customerRecord.
                                  getField("DISTRICT").getString());
                dataSet.setString("CUST_ADDR",
                                  customerRecord.getField("ADDRESS").getString());
                dataSet.setString("CUST_COM", customerRecord.
                                  getField("COMPANY").getString());
                dataSet.setString("CUST_TEL_NUM",
                                  customerRecord.getField("OFFICE_NUM").getString());
                dataSet.setString("CUST_MBL_NUM",
                                  customerRecord.getField("MOBILE_NUM").getString());

                // The record is used once. Clearing it makes the next typed number go to the
                // server again.
                customerRecord = null;
            }

            showStatus();
        }
    }

    private class MasterDataSetCustNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(final DataSet dataSet, Column column) {
            RecordSet customerSet = CustomerSelectDialog.select(
                CustomerOrderFrame.this, null, false, false);

            if (customerSet != null) {
                // The chosen record is kept so that the customer-number validator, running on the
                // returned number, can skip the server lookup.
                customerRecord = customerSet.getRecord(0);
                Variant col = new Variant(Variant.STRING);
                col.setString(customerRecord.getField("CUST_NUM").getString());
                return col;
            } else {
                return null;
            }
        }
    }

}
