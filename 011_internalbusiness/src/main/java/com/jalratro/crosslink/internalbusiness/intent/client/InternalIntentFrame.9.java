package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InternalIntentFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            InternalIntentFrame.class.getPackage().getName() + ".Res");

    private JdbTextField tfrNameField;
    private JdbTextField delivWarehNumField;
    private JMenuItem menuItem;
    private JPanel bxiDetailPanel;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel panel;
    private JCheckBox classColorCheckBox;
    private ProductBxiInputPanel productBxiInputPanel;
    private JCheckBox checkBox;
    private JdbTextField textField;
    private JLabel label;
    private JdbLabel infoLabel2;
    private PropertyListPanel propertyListPanel;
    private TdDataSet detailTdDataSet;
    private TdDataSet altDetailDataSet;
    private StorageDataSet ibiTypeDataSet;
    private StorageDataSet docAttrDataSet;

    private String deliveryMode;
    private String lastKey = null;
    private String delivWarehTypes;
    private String bxiSelectCondition = null;
    private HashMap<String, Object> bxiSelectParams = null;
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private Pattern boxCodePattern = null;
    private RecordSet docAttrRecordSet = new RecordSet();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private Record delivWarehRecord = null;
    private Record productRecord = null;

    private class DetailImportFromDcAction extends AbstractAction {

        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
                        getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            // A pending detail edit is posted first so imported quantities are merged into
            // committed rows.
            if (detailDataSet.isEditing()) {
                detailDataSet.post();
            }

            // state is shared with ProcessingDialog. 0 means keep running. The dialog sets the
            // other values handled below.
            final ObjectHolder state = new ObjectHolder();
            state.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() { // thread body
                public void run() {
                    String exceptionStr = null;
                    try {
                        String localFileName = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();

                        InputStream is = ResourceLocater.loadStream(
                                dataCollectorFormatFile + ".format");
                        FormattedData formattedData = new FormattedData(is);
                        is.close();
                        FileInputStream fis = new FileInputStream(
                                localFileName);
                        formattedData.load(fis);
                        fis.close();
                        final RecordSet recordSet = formattedData.getData();

                        final VariantHolder messageVhr = new VariantHolder();
                        final VariantHolder prodVhr = new VariantHolder();
                        prodVhr.value = new TransientRecordSet();
                        final Box box = (Box) new RMIProxy(Consumer.
                                getDefaultConsumer().getSession()).newStub(Box.
                                class);
                        final VariantHolder boxNumberVhr = new VariantHolder();
                        // Only slot 1 is read back after box.get, as the box's product lines. The
                        // other slots are passed as they are.
                        TransientRecordSet[] trss = new TransientRecordSet[3];
                        trss[1] = new TransientRecordSet();
                        boxNumberVhr.value = trss;

                        final DataRow detailDataRow = new DataRow(detailDataSet,
                                "PROD_CODE");

                        // i advances only at the bottom of the body, so a retry reprocesses the
                        // same record. The loop also stops as soon as state is no longer 0, which
                        // is how cancelling the dialog ends the import.
                        for (int i = 0; i < recordSet.recordCount() &&
                             ((Integer) state.object).intValue() == 0; ) {
                            final ObjectHolder succeeded = new ObjectHolder();
                            succeeded.object = true;

                            final Record dataRecord = recordSet.getRecord(i);
                            // All dataset access runs on the event thread. invokeAndWait makes the
                            // worker wait, so records are applied strictly in file order and
                            // succeeded is read only after the record is handled.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    boolean boxUsed = false;
                                    try {
                                        String prodCode = dataRecord.getField(
                                                "PROD_CODE").getString();
                                        BigDecimal qty = dataRecord.
                                                getField("QTY").getNumber();

                                        RecordSet prodRecordSet;
                                        // A code is looked up as a box only if it matches
                                        // boxCodePattern and the box lookup succeeds. Otherwise it
                                        // is looked up as a single product, and a failed lookup
                                        // aborts this record with the returned message.
                                        if (boxCodePattern.matcher(prodCode).
                                            matches() &&
                                            box.get(prodCode, boxNumberVhr,
                                                    messageVhr)) {
                                            prodRecordSet = ((RecordSet[]) boxNumberVhr.
                                                    value)[1];
                                            boxUsed = true;
                                        } else if (!ProductHelper.getByNumber(
                                                prodCode, false, null, prodVhr,
                                                messageVhr)) {
                                            throw new Exception(
                                                    (String) messageVhr.value);
                                        } else {
                                            prodRecordSet = (RecordSet) prodVhr.
                                                    value;
                                        }

                                        for (int j = 0;
                                             j < prodRecordSet.recordCount();
                                                 j++) {
                                            Record prodRecord = prodRecordSet.
                                                    getRecord(j);

                                            prodCode = prodRecord.getField(
                                                    "PROD_CODE").getString();

                                            detailDataRow.setString("PROD_CODE",
                                                    prodCode);
                                            // Product codes already in the detail are merged by
                                            // adding to their QTY, so each product keeps a single
                                            // row.
                                            if (detailDataSet.locate(
                                                    detailDataRow,
                                                    32)) {
                                                detailDataSet.editRow();
                                                // A box line adds its per-box quantity times the
                                                // scanned count. For example, 6 per box and a
                                                // scanned QTY of 2 add 12. A plain product adds the
                                                // scanned QTY directly.
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        detailDataSet.
                                                        getBigDecimal("QTY").
                                                        add(!boxUsed ? qty :
                                                            prodRecord.getField(
                                                                    "QTY").
                                                            getNumber().
                                                            multiply(qty)));
                                            } else {
                                                // A new row gets its price from applyPrice before
                                                // QTY is set.
                                                detailDataSet.insertRow(false);
                                                detailDataSet.setString(
                                                        "PROD_CODE", prodCode);
                                                applyPrice(detailDataSet);
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        !boxUsed ? qty :
                                                        prodRecord.getField(
                                                                "QTY").
                                                        getNumber().multiply(
                                                                qty));
                                            }
                                            detailDataSet.post();
                                        }
                                    } catch (Exception ex) {
                                        // cancel drops only the row being edited. Lines of the
                                        // same box that were already posted stay in the detail, so
                                        // retrying a box can count those lines twice.
                                        detailDataSet.cancel();
                                        dialog.request(ex.getMessage());
                                        succeeded.object = false;
                                    }
                                }
                            }); // invoke SwingUtilities.invokeAndWait

                            // On failure the worker blocks until the dialog stores the user's
                            // choice in state and notifies it. An interrupt leaves state at 0 and
                            // falls through to the abort branch, which sets it to 4.
                            if (!((Boolean) succeeded.object).booleanValue()) {
                                synchronized (state) {
                                    while (((Integer) state.object).intValue() ==
                                           0) {
                                        try {
                                            state.wait();
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }

                                // 2: retry the record, 3: skip it, otherwise abort
                                if (((Integer) state.object).intValue() == 2) {
                                    // Resetting state to 0 is required, or the loop condition
                                    // would end the import after a retry or skip.
                                    state.object = 0;
                                    continue;
                                } else if (((Integer) state.object).intValue() ==
                                           3) {
                                    state.object = 0;
                                } else {
                                    state.object = 4;
                                    break;
                                }
                            }

                            i++;
                        } // thread loop
                    } catch (Exception e) {
                        // An interrupt ends the import without an error message. Any other
                        // exception is shown after the dialog closes.
                        if (!(e instanceof InterruptedException)) {
                            exceptionStr = ExceptionFormat.format(e);
                        }
                    }

                    // cleanup
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                // Going to the current row again refreshes dependent views after
                                // bulk inserts done outside normal navigation.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    if (exceptionStr != null) {

                        final String message = exceptionStr;

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        InternalIntentFrame.this, message,
                                        InternalIntentFrame.this.getTitle(),
                                        0);
                            }
                        });
                    }
                }
            }); // thread body

            // The dialog starts the worker thread and owns the state handshake with it.
            dialog.start(InternalIntentFrame.this, state,
                         resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                         thread);
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // The pending edit must post before switching views. If it fails, the checkbox is
                // flipped back so it still matches the table in use.
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                classColorCheckBox.setSelected(!classColorCheckBox.isSelected());
                // Without registered exception listeners, the exception is rethrown to the caller
                // instead of being dispatched.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new
                            ExceptionEvent(detailDataSet, detailTable, ex));
                    return;
                } else {
                    throw ex;
                }
            }

            // When checked, the table shows the detail through detailTdDataSet and the pair is
            // registered in detailTdDataSets. Unchecking detaches it and removes the pairing.
            if (classColorCheckBox.isSelected()) {
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            pssInfoPanel.setDetailVisible(classColorCheckBox.isSelected());
            // Going to the current row again makes the newly bound view show the current position.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            showRowStatus();
            showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {
        public void navigated(NavigationEvent ne) {
            if (classColorCheckBox.isSelected()) {
                refreshTdDetail();
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        public void validate(TdDataSet ds, ReadWriteRow crv) {
            // An empty class or spec number cannot identify a product, so PROD_CODE is cleared
            // instead of looked up. An empty colour or edition is still passed to the lookup.
            if (crv.getString("PROD_CLS_CODE").length() == 0 ||
                crv.getString("SPEC_NUM").length() == 0) {
                ds.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }

            VariantHolder prodVhr = new VariantHolder();
            prodVhr.value = new TransientRecordSet();
            VariantHolder messageVhr = new VariantHolder();

            Object[] specNumExpr = new Object[] {
                    crv.getString("PROD_CLS_CODE"), crv.getString("COLOR_CODE"),
                    "#" + crv.getString("SPEC_NUM"), crv.getString("EDITION")
            };

            try {
                if (!ProductHelper.getByNumberEr(bxiSelectCondition,
                                                 bxiSelectParams, specNumExpr,
                                                 false, null, prodVhr,
                                                 messageVhr)) {
                    throw new Exception((String) messageVhr.value);
                }

                // Only the first matching product is used.
                productRecord = ((RecordSet) prodVhr.value).getRecord(0);
                ds.getDataSet().setString("PROD_CODE",
                                          productRecord.getField("PROD_CODE").
                                          getString());
            } catch (Exception e) {
                // Lookup failures are rethrown as DataSetException so the dataset rejects the key
                // entry.
                throw new DataSetException(e.getMessage());
            }
        }
    }

    private class DocAttrDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            // The loading flag is set for the whole reload and cleared in finally, even on
            // failure. Exceptions from the load are dropped, so the panel may keep its previous
            // content.
            detailLoadings.put(docAttrDataSet, true);

            try {
                // An empty attribute set loads null into the panel.
                if (docAttrDataSet.getRowCount() > 0) {
                    docAttrRecordSet.clear();
                    DataSetHelper.saveToRecordSet(docAttrDataSet,
                                                  docAttrRecordSet, true,
                                                  null);
                    propertyListPanel.load(docAttrRecordSet);
                } else {
                    propertyListPanel.load(null);
                }
            } catch (Exception ex) {
            } finally {
                detailLoadings.put(docAttrDataSet, false);
            }
        }
    }

    /**
     * Holds the per-type settings read from ibiTypeDataSet.
     */
    class IbiTypeControl {
        String ibiType;

        boolean delivWarehReqd, rcvWarehReqd, tfReqd;
        String rqdCtrl;
        boolean rqdCtrlAlt;
        boolean bxiEnabled, bxiEnabledAlt;
        String prodCatId;

        IbiTypeControl() {
            reset();
        }

        /**
         * These defaults stay in effect when load finds no row for the type.
         */
        void reset() {
            delivWarehReqd = false;
            rcvWarehReqd = false;
            rqdCtrl = "SG";
            tfReqd = false;
            rqdCtrlAlt = true;
            bxiEnabled = false;
            bxiEnabledAlt = true;
            prodCatId = "";
        }

        void load(String ibiType, DataSet ds) {
            this.ibiType = ibiType;

            // reset runs before the lookup, so an unknown type never keeps the previous type's
            // settings.
            reset();

            DataRow dr = new DataRow(ds, "IBI_TYPE");

            dr.setString("IBI_TYPE", ibiType);

            if (!ds.locate(dr, 32)) {
                return;
            }

            delivWarehReqd = BoolStr.getBoolean(ds.getString("DELIV_WAREH_REQD"));
            rcvWarehReqd = BoolStr.getBoolean(ds.getString("RCV_WAREH_REQD"));
            tfReqd = BoolStr.getBoolean(ds.getString("TF_REQD"));
            rqdCtrl = ds.getString("RQD_CTRL");
            rqdCtrlAlt = BoolStr.getBoolean(ds.getString("RQD_CTRL_ALT"));
            bxiEnabled = BoolStr.getBoolean(ds.getString("BXI_ENABLED"));
            bxiEnabledAlt = BoolStr.getBoolean(ds.getString("BXI_ENABLED_ALT"));
            prodCatId = ds.getString("PROD_CAT_ID");
        }
    }

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Only one kind of detail is kept. Turning BXI on empties the ordinary detail, and turning
         * it off empties the BXI detail.
         */
        public void changed(DataSet ds, Column col, Variant value) {
            if (BoolStr.getBoolean(value.getString())) {
                detailDataSet.deleteAllRows();
            } else {
                altDetailDataSet.deleteAllRows();
            }

            // The BXI tab is shown only when the ordinary detail tab was the one selected.
            if (BoolStr.getBoolean(value.getString()) &&
                detailPane.getSelectedComponent() == detailPanel) {
                detailPane.setSelectedComponent(bxiDetailPanel);
            }

            showRowStatus();
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant value) {
            // The warehouse scope is refreshed only while a panel that uses it is visible.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                refreshWarehouseScope();
            }
        }

        public void validate(DataSet ds, Column col, Variant value) {
            // An empty number also clears the warehouse id and name.
            if (value.getString().length() == 0) {
                value.setNull(1);

                ds.setAssignedNull("DELIV_WAREH_ID");
                ds.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                // delivWarehRecord, when set by the picker, is reused if its number matches the
                // value. Otherwise the typed number is looked up, and a failure is reported
                // against delivWarehNumField.
                if (delivWarehRecord == null ||
                    !delivWarehRecord.getField("UNIT_NUM").getString().equals(value.
                        getString())) {
                    // non-selected or changed
                    VariantHolder rsHolder = new VariantHolder();
                    rsHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                                               value.toString(),
                                               delivWarehTypes, true,
                                               InternalIntentFrame.this,
                                               rsHolder, messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        delivWarehRecord = ((RecordSet) rsHolder.value).
                                           getRecord(0);
                        // The value is replaced with the number returned by the lookup, so the
                        // stored number matches the record the id and name come from.
                        value.setString(delivWarehRecord.getField("UNIT_NUM").
                                        getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                col, delivWarehNumField);
                    }
                }

                ds.setBigDecimal("DELIV_WAREH_ID",
                                 delivWarehRecord.getField("UNIT_ID").getNumber());
                ds.setString("DELIV_WAREH_NAME",
                             delivWarehRecord.getField("UNIT_NAME").getString());
                // The picked record is cleared after use, so a later typed number is always looked
                // up again.
                delivWarehRecord = null;
            }

            // Both input panels follow DELIV_WAREH_ID, including when it was just cleared.
            productInputPanel.setUnitId(masterDataSet.getBigDecimal(
                    "DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
                    "DELIV_WAREH_ID"));
        }
    }

    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            boolean required = false;

            // A warehouse is required in the DELIVER and DELIVER AND RECEIVER modes. The last
            // argument then selects the add or modify operation by whether the row is new.
            // Otherwise an empty string is passed.
            if (deliveryMode.equals("DELIVER") ||
                deliveryMode.equals("DELIVER AND RECEIVER")) {
                required = true;
            }

            RecordSet userRs = SysOwnerUnitSelectDialog.select(InternalIntentFrame.this,
                    ds.getBigDecimal("UNIT_ID"),
                    delivWarehTypes, "WAREH_OF_DELIV_MODE", "ITOD", null, false,
                    true,
                    required ? ds.isEditingNewRow() ? "INTERNAL_INTENT_ADD" :
                    "INTERNAL_INTENT_MODIFY" : "");

            // The picked record is kept for validate to reuse. Returning null leaves the column
            // unchanged.
            if (userRs != null) {
                delivWarehRecord = userRs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(delivWarehRecord.getField("UNIT_NUM").
                                getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet ds) {
            // A new document defaults to the owner unit from the session environment.
            ds.setBigDecimal("UNIT_ID",
                             (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            ds.setString("UNIT_CODE",
                         (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            ds.setString("UNIT_NAME",
                         (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

            try {
                propertyListPanel.load(null);
            } catch (Exception ex) {
            }

            // When there is only one type, it is filled in automatically. invokeLater runs this
            // after the inserted event has returned.
            if (ibiTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ds.setString("IBI_TYPE",
                                     ibiTypeDataSet.getString("IBI_TYPE"));
                    }
                });
            }
        }
    }
}
