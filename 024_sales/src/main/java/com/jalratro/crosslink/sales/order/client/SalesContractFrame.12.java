package com.jalratro.crosslink.sales.order.client;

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
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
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

/**
 * 销售合同框架
 */
@SuppressWarnings("serial")
public class SalesContractFrame extends MasterDetailFrame {

    private JdbTextField contractNoField;

    private JdbTextField nameField;

    private JdbTextField amountField;

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // oldValue holds the flag before the change. Turning it off discards the box lines
            // (bxiDataSet); turning it on discards the ordinary detail lines, so only one of the
            // two kinds is ever kept.
            if (BoolStr.getBoolean(oldValue.getString())) {
                detailDataSet.deleteAllRows();
            } else {
                bxiDataSet.deleteAllRows();
            }

            // When the flag was on and the detail tab is showing, the view moves to the box tab.
            if (BoolStr.getBoolean(oldValue.getString())
                    && detailPane.getSelectedComponent() == detailPanel) {
                detailPane.setSelectedComponent(bxiPanel);
            }

            // Lets bulk updates skip the status refresh.
            if (suppressStatus) {
                return;
            }

            showRowStatus();
        }
    }

    private PssInfoPanel pssInfoPanel;

    private JCheckBox autoRefreshCheckBox;

    private JPanel buttonPanel;

    private JLabel hintLabel;

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        @Override
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            // Both the class code and the spec number are needed to resolve a product. If either
            // is empty, PROD_CODE is cleared instead.
            if (row.getString("PROD_CLS_CODE").length() != 0
                    && row.getString("SPEC_NUM").length() != 0) {
                VariantHolder recordSetVH = new VariantHolder();
                recordSetVH.value = new TransientRecordSet();
                VariantHolder diagnosticsVH = new VariantHolder();
                try {
                    if (!ProductHelper
                            .getByNumber(
                                    new Object[] {
                                            row.getString("PROD_CLS_CODE"),
                                            row.getString("COLOR_CODE"),
                                            "#" + row.getString("SPEC_NUM"),
                                            row.getString("EDITION") },
                                    false, null, recordSetVH, diagnosticsVH)) {
                        throw new Exception((String) diagnosticsVH.value);
                    }

                    // Keeps the first matching product so later steps can read its fields without
                    // another lookup.
                    currentProdRecord = ((RecordSet) recordSetVH.value)
                            .getRecord(0);

                    dataSet.getDataSet().setString(
                            "PROD_CODE",
                            currentProdRecord.getField("PROD_CODE").getString());
                } catch (Exception ex) {
                    // Rethrown as a DataSetException so the failed lookup is reported through the
                    // dataset's validation path.
                    throw new DataSetException(ex.getMessage());
                }
            } else {
                dataSet.getDataSet().setAssignedNull("PROD_CODE");
            }
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {

        @Override
        public void navigated(NavigationEvent e) {
            // The PSS panel follows the selected detail row only while auto refresh is checked.
            if (autoRefreshCheckBox.isSelected()) {
                sendPssEvent();
            }
        }
    }

    private ConditionTree conditionTree = new ConditionTree();

    private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private Pattern boxCodePattern = null;

    private boolean boxNegativeAllowed = false;

    private class DetailSpreadedCheckActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The current row must post before the detail view is switched. If it fails, the
            // checkbox goes back to its previous state so it keeps matching the view actually
            // shown.
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                autoRefreshCheckBox
                        .setSelected(!autoRefreshCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, ex));
                    return;
                } else {
                    throw ex;
                }
            }

            // While checked, the table shows the detail lines through productDataSet, and that
            // pairing is registered in detailTdDataSets. Unchecking shows the raw detail set and
            // removes the registration.
            if (autoRefreshCheckBox.isSelected()) {
                productDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(productDataSet);
                detailTdDataSets.put(detailDataSet, productDataSet);
            } else {
                productDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            pssInfoPanel.setDetailVisible(autoRefreshCheckBox.isSelected());

            // Goes to the current row again so the table and the PSS panel pick up the swapped
            // data set.
            detailTable.getDataSet().goToRow(
                    detailTable.getDataSet().getRow());
            showRowStatus();
            showDetailStatus();
        }

    }

    private String currentKey = null;

    private PatternedCodeTable patternedCodeTable = null;

    private boolean attr1Enabled = false;

    private boolean attr2Enabled = false;

    private BigDecimal cachedRefId = Global.UNKNOWN_ID;

    private class DetailImportFromDcAction extends AbstractAction {
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/import.png")));

            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Posts any pending edit first so the import's locate, insert and post calls do not
            // run against an unposted row.
            if (detailDataSet.isEditing()) {
                detailDataSet.post();
            }

            // Shared between this worker and the processing dialog. 0 means keep going, and the
            // worker waits on this object for the dialog to set 2 (retry), 3 (skip) or another
            // value (stop). The loop always ends with 4 written here once it stops early.
            final ObjectHolder state = new ObjectHolder();
            state.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();

            // Runs off the event thread so the processing dialog stays responsive; every change to
            // detailDataSet is pushed back onto the event thread with invokeAndWait.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String message = null;

                    try {
                        String dataFile = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();

                        InputStream formattedDataStream = ResourceLocater
                                .loadStream(dataCollectorFormatFile + ".format");
                        FormattedData formattedData = new FormattedData(
                                formattedDataStream);
                        formattedDataStream.close();

                        FileInputStream stream = new FileInputStream(dataFile);
                        formattedData.load(stream);
                        stream.close();

                        RecordSet rs = formattedData.getData();
                        final VariantHolder executeResultVH = new VariantHolder();
                        final VariantHolder recordSetVH = new VariantHolder();
                        recordSetVH.value = new TransientRecordSet();
                        final Box boxIntf = (Box) new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(Box.class);

                        final VariantHolder boxSetsVH = new VariantHolder();
                        // Slot 1 receives the box's item lines from boxIntf.get; slots 0 and 2 are
                        // left null.
                        boxSetsVH.value = new TransientRecordSet[] {
                                null,
                                new TransientRecordSet(),
                                null };

                        // Key row used with locate to find an existing detail line for the same
                        // product, so repeated codes add to one line instead of creating
                        // duplicates.
                        final DataRow key = new DataRow(detailDataSet,
                                "PROD_CODE");
                        int i = 0;
                        // Checks the shared state on each pass so a stop requested through the
                        // dialog ends the import before the next record is read.
                        while (i < rs.recordCount()
                                && ((Integer) state.object).intValue() == 0) {
                            // Set to FALSE by the event-thread task when the record fails. The
                            // worker reads it only after invokeAndWait returns, so the value is
                            // already final.
                            final ObjectHolder itemOK = new ObjectHolder();
                            itemOK.object = Boolean.TRUE;

                            final Record r = rs.getRecord(i);
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String prodNum = r.getField("PROD_CODE")
                                                .getString();

                                        // Set only when the scanned code is a box. In that case
                                        // each child quantity is multiplied by the scanned
                                        // quantity; otherwise the scanned quantity is used as is.
                                        // Example: a box holding 3 of an item scanned with QTY 2
                                        // adds 6.
                                        boolean expand = false;
                                        BigDecimal factor = r.getField("QTY")
                                                .getNumber();
                                        RecordSet children = null;

                                        // A code that matches the box pattern but is not found as
                                        // a box falls through to an ordinary product lookup.
                                        if (boxCodePattern.matcher(prodNum)
                                                .matches()
                                                && boxIntf.get(prodNum,
                                                        boxSetsVH,
                                                        executeResultVH)) {
                                            expand = true;
                                            children = ((RecordSet[]) boxSetsVH.value)[1];
                                        } else if (ProductHelper.getByNumber(
                                                prodNum, false, null,
                                                recordSetVH, executeResultVH)) {
                                            children = (RecordSet) recordSetVH.value;
                                        } else {
                                            throw new Exception(
                                                    (String) executeResultVH.value);
                                        }

                                        for (int i = 0; i < children
                                                .recordCount(); i++) {
                                            Record rChild = children
                                                    .getRecord(i);
                                            String productCode = rChild
                                                    .getField("PROD_CODE")
                                                    .getString();
                                            key.setString("PROD_CODE",
                                                    productCode);
                                            // If the product already has a line, its QTY is
                                            // increased. Otherwise a new line is inserted, priced
                                            // through loadPricing and given the quantity.
                                            if (detailDataSet.locate(key, 32)) {
                                                detailDataSet.editRow();
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        detailDataSet
                                                                .getBigDecimal(
                                                                        "QTY")
                                                                .add(expand ? rChild
                                                                        .getField(
                                                                                "QTY")
                                                                        .getNumber()
                                                                        .multiply(
                                                                                factor)
                                                                        : factor));
                                            } else {
                                                detailDataSet
                                                        .insertRow(false);
                                                detailDataSet.setString(
                                                        "PROD_CODE",
                                                        productCode);
                                                loadPricing(detailDataSet);
                                                detailDataSet.setBigDecimal(
                                                        "QTY",
                                                        expand ? rChild
                                                                .getField(
                                                                        "QTY")
                                                                .getNumber()
                                                                .multiply(
                                                                        factor)
                                                                : factor);
                                            }
                                            detailDataSet.post();
                                        }
                                    } catch (Exception ex) {
                                        // Drops the half-edited row so a failed record leaves no
                                        // partial line behind. The error text goes to the dialog,
                                        // which then asks how to continue.
                                        detailDataSet.cancel();
                                        dialog.request(ex.getMessage());
                                        itemOK.object = Boolean.FALSE;
                                    }
                                }
                            });

                            if (((Boolean) itemOK.object).booleanValue()) {
                                i++;
                                continue;
                            }

                            // Waits only after a failure, until the dialog answers the message
                            // passed to dialog.request. An interrupt leaves the wait without
                            // changing the state, so a 0 falls through to the stop branch.
                            synchronized (state) {
                                while (((Integer) state.object)
                                        .intValue() == 0) {
                                    try {
                                        state.wait();
                                    } catch (InterruptedException ex) {
                                        break;
                                    }
                                }
                            }

                            // 2 retries the record, 3 skips it, anything else stops the import
                            if (((Integer) state.object).intValue() == 2) {
                                // Resets the state to 0 without moving i, so the same record is
                                // processed again on the next pass.
                                state.object = 0;
                                continue;
                            } else if (((Integer) state.object)
                                    .intValue() == 3) {
                                state.object = 0;
                                i++;
                                continue;
                            } else {
                                // Marks the import as stopped so the outer loop condition cannot
                                // restart it.
                                state.object = 4;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // An interrupt ends the import without an error popup; any other failure
                        // is shown once the dialog has closed.
                        if (!(ex instanceof InterruptedException)) {
                            message = ExceptionFormat.format(ex);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                dialog.close();
                                // Re-navigates to the current row so views and status that follow
                                // navigation are refreshed after bulk inserts.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception ie) {
                    }

                    if (message != null) {
                        final String message1 = message;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        SalesContractFrame.this, message1,
                                        getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            dialog.start(SalesContractFrame.this, state,
                    resources.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                    thread);
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_NAME"));

            // New contracts start in progress state "PG".
            dataSet.setString("PROGRESS", "PG");

            // Clears attribute rows left over from the previous contract and resets cachedRefId,
            // so those rows are reloaded for the new one.
            if (attr1Enabled) {
                attr1DataSet.deleteAllRows();
                cachedRefId = Global.UNKNOWN_ID;
            }

            if (attr2Enabled) {
                attr2DataSet.deleteAllRows();
                cachedRefId = Global.UNKNOWN_ID;
            }

            // When only one SLC type exists it is filled in automatically. This is deferred with
            // invokeLater so it runs after the insert has completed.
            if (slcTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dataSet.setString("SLC_TYPE",
                                slcTypeDataSet.getString("SLC_TYPE"));
                    }
                });
            }
        }
    }

    /**
     * Taken once from the session environment when the frame is built, and used as UNIT_ID for
     * every new contract.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private StorageDataSet slcTypeDataSet;

    private class MasterDataSetDelivAddrColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal sAddrID = null;
            String sAddrType = null;
            // The address source is picked in priority order: end warehouse, end unit, vendee
            // warehouse, vendee. Only the code table's answer for the source type decides between
            // choosing a stored unit address and editing one freely.
            if (!dataSet.isNull("END_WAREH_ID")) {
                sAddrType = "WH";
                sAddrID = dataSet.getBigDecimal("END_WAREH_ID");
            } else if (!dataSet.isNull("END_UNIT_ID")) {
                sAddrType = "VE";
                sAddrID = dataSet.getBigDecimal("END_UNIT_ID");
            } else if (!dataSet.isNull("VDE_WAREH_ID")) {
                sAddrType = "WH";
                sAddrID = dataSet.getBigDecimal("VDE_WAREH_ID");
            } else if (!dataSet.isNull("VENDEE_ID")) {
                sAddrType = "VE";
                sAddrID = dataSet.getBigDecimal("VENDEE_ID");
            }
            boolean isWarehouse = sAddrType == null ? false : BoolStr
                    .getBoolean(patternedCodeTable.get(
                            new String[] { sAddrType }, null));
            // Each pair maps a dataset column to an address key, in the form column:key, separated
            // by semicolons.
            String fieldList = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;DELIV_DIST:DISTRICT;"
                    + "DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
            Variant i = new Variant();
            if (isWarehouse) {
                HashMap addr = SysUnitAddressDialog.select(
                        SalesContractFrame.this, "PSC.DELIV_ADDR", sAddrID);
                if (addr != null) {
                    SysUnitAddressDialog.setAddress(dataSet, fieldList, addr);
                } else {
                    // Returning null when the dialog is cancelled leaves the column unchanged.
                    return null;
                }
            } else {
                HashMap addr = AddressEditor.defaultEditor.edit(
                        SalesContractFrame.this, "PSC.DELIV_ADDR",
                        AddressEditor.getAddress(dataSet, fieldList));
                if (addr != null) {
                    AddressEditor.setAddress(dataSet, fieldList, addr);
                } else {
                    return null;
                }
            }
            // The setAddress call has already written the column, so its value is read back from
            // the dataset and returned as the edit result.
            i.setString(dataSet.getString(column.getColumnName()));
            return i;
        }

    }

    private TdDataSet productDataSet;

    private TdDataSet bxiDataSet;

    private StorageDataSet attr1DataSet;

    private StorageDataSet attr2DataSet;

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            calcPriceFields(column);
        }
    }

    private class DetailDataSetTaxColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            calcAmountFields(column);
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            // An empty tax becomes zero only when both VAL and TAX_RATE are set.
            if (newValue.isNull()) {
                if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
                    newValue.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (newValue.getBigDecimal().abs()
                    .compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
                newValue.setBigDecimal(new BigDecimal(dataSet.getBigDecimal(
                        "VAL").doubleValue() / 2d));
            }
        }

    }

    private class DetailDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            calcAmountFields(column);
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            calcAmountFields(column);
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // Rounds half up to the row's QTY_DIGIT scale. Example: 2.345 with 2 digits
                // becomes 2.35.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));

                // A negative quantity is rejected unless negatives are allowed or the contract is
                // based on another document (BASE_PSC_NUM set).
                if (!boxNegativeAllowed
                        && masterDataSet.isNull("BASE_PSC_NUM")
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("PSC_DTL.QTY"),
                            Integer.valueOf(0)));
                }
            }
        }
    }

    private Record currentProdRecord = null;

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet pdtClsSet;

            if ((pdtClsSet = ProductSelectDialog.select(
                    SalesContractFrame.this, conditionTree, false, false)) != null) {
                // Keeps the selected product record so later steps can read its fields. Only the
                // first selected row is used.
                currentProdRecord = pdtClsSet.getRecord(0);
                Variant prodCode = new Variant(Variant.STRING);
                prodCode.setString(currentProdRecord.getField("PROD_CODE")
                        .getString());
                return prodCode;
            } else {
                return null;
            }
        }
    }

    private class JoinPurchaseAction extends AbstractAction {
        JoinPurchaseAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "JOIN_TO"), DataModel.getDefault().getCaption("PURCHASE")), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Both purchase actions go through runContractAction, passing their own instance.
            runContractAction(joinPurchaseAction);
        }
    }

    private class FinishPurchaseAction extends AbstractAction {
        FinishPurchaseAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "FINISH_ACTION"), DataModel.getDefault().getCaption(
                    "PURCHASE")), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runContractAction(finishPurchaseAction);
        }
    }

    private static ResourceBundle resources = ResourceBundle
            .getBundle(SalesContractFrame.class.getPackage().getName()
                    + ".Res");

    private boolean suppressStatus = false;

    private String cachedSrcDocNum = null;

    private JPanel basePanel;

    private JPanel bxiPanel;

    private JPanel extraPanel;

    private JdbTextField codeField;

    private JoinPurchaseAction joinPurchaseAction = new JoinPurchaseAction();

    private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();
}
