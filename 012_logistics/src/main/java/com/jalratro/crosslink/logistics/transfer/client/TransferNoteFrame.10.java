package com.jalratro.crosslink.logistics.transfer.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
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
import com.jalratro.crosslink.clientutil.AddressEditor;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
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
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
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
 * 调拨单
 */
public class TransferNoteFrame extends MasterDetailFrame {
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(TransferNoteFrame.class.getPackage().getName() + ".Res");

    // / ////////////////////////////////////////////////////////////////////////
    // / Fields

    private JdbTextField chkTimeField;

    private JdbTextField delivWarehNumField;
    private JdbTextField rcvWarehNumField;

    private JCheckBox bxiCheck;
    private JCheckBox bxiAssisInputCheck;

    private PssInfoPanel pssInfoPanel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel panel;

    private JPanel bxiPanel;

    private JCheckBox autoRefreshCheckBox;

    private JPanel auxPanel;
    private JLabel statusLabel;
    private JLabel boxValLabel;

    private PropertyListPanel propertyListPanel;

    private TdDataSet bxiDetailDataSet;
    private TdDataSet batchDataSet;
    private StorageDataSet attrDataSet;

    /**
     * 发货仓库校验时查得的单位记录
     */
    private Record delivWarehRecord = null;

    private String bxiCode = null;

    private Record productRecord = null;

    private String currentColumnName = null;

    private String bxiSerial = null;

    private Pattern boxCodeMatchingPattern = null;

    /**
     * 查询发货仓库时使用的单位类型，以分号分隔
     */
    private String delivWarehTypes;

    private PatternedCodeTable codeTable = null;
    private RecordSet attrRecords = new RecordSet();

    // / ////////////////////////////////////////////////////////////////////////
    // / Actions

    private BxiClearAction bxiClearAction = new BxiClearAction();

    // / ////////////////////////////////////////////////////////////////////////
    // / Inner Classes

    private class DetailImportFromDcAction extends AbstractAction {
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(
                        AbstractAction.SMALL_ICON,
                        new ImageIcon(this.getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/import.png")));
            }

            this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
                    .getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (TransferNoteFrame.this.detailDataSet.isEditing()) {
                TransferNoteFrame.this.detailDataSet.post();
            }

            // The worker thread and the ProcessingDialog share status: 0 means keep going, 2 retry
            // the current record, 3 skip it; any other value stops the loop, and the loop leaves
            // it at 4.
            final ObjectHolder status = new ObjectHolder();
            status.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMsg = null;

                    try {
                        // 上传文件(传输文件到本机)
                        String filePath = DataCollectorFactory.getDevice(
                                TransferNoteFrame.this.bxiCode).uploadFile();

                        // 导入文件
                        InputStream in = ResourceLocater
                                .loadStream(TransferNoteFrame.this.bxiSerial
                                        + ".format");
                        FormattedData fd = new FormattedData(in);
                        in.close();

                        in = new FileInputStream(filePath);
                        fd.load(in);
                        in.close();

                        RecordSet rs = fd.getData();

                        // 按文件汇集单据体资料
                        VariantHolder err = new VariantHolder();
                        VariantHolder result1 = new VariantHolder();
                        result1.value = new TransientRecordSet();
                        Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer()
                                .getSession()).newStub(Box.class);
                        VariantHolder result2 = new VariantHolder();
                        result2.value = new TransientRecordSet[3];
                        ((TransientRecordSet[]) result2.value)[1] = new TransientRecordSet();

                        DataRow key = new DataRow(
                                TransferNoteFrame.this.detailDataSet,
                                "PROD_CODE");

                        for (int seq = 0; (seq < rs.recordCount())
                                && (((Integer) status.object).intValue() == 0);) {
                            // done is set to false by the event-thread code when a record fails,
                            // which tells the worker to wait for the user's choice.
                            final ObjectHolder done = new ObjectHolder();
                            done.object = true;
                            final Record record = rs.getRecord(seq);

                            // Each record is applied on the event thread and waited for, because
                            // detailDataSet is a Swing-bound data set; the worker thread only
                            // reads the file and loops.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String productCode = record.getField(
                                                "PROD_CODE").getString();
                                        BigDecimal qty = record.getField("QTY")
                                                .getNumber();
                                        RecordSet rs;
                                        RecordSet prod_rs;
                                        boolean isBoxRs;
                                        // A code counts as a box only if it matches
                                        // boxCodeMatchingPattern and the Box service also finds
                                        // it; a pattern match that Box rejects falls through to a
                                        // normal product lookup.
                                        if (TransferNoteFrame.this.boxCodeMatchingPattern
                                                .matcher(productCode).matches()
                                                && box.get(productCode, result2,
                                                        err)) { // 盒条码
                                            isBoxRs = true;
                                            // 要查询图盒主档
                                            rs = ((RecordSet[]) result2.value)[1];
                                            prod_rs = rs;
                                        } else { // 普通产品
                                            isBoxRs = false;
                                            if (ProductHelper.getByNumber(
                                                    productCode, false, null,
                                                    result1, err)) {
                                                rs = (RecordSet) result1.value;
                                                prod_rs = rs;
                                            } else {
                                                throw new Exception(
                                                        (String) err.value);
                                            }
                                        }

                                        // rs and prod_rs are the same record set on both branches,
                                        // so r and prod_r are always the same row.
                                        for (int i = 0; i < rs.recordCount(); i++) {
                                            Record r = rs.getRecord(i);
                                            Record prod_r = prod_rs.getRecord(i);

                                            productCode = r
                                                    .getField("PROD_CODE")
                                                    .getString();

                                            key.setString("PROD_CODE",
                                                    productCode);
                                            // An existing detail row for the product gets the
                                            // quantity added to it, so repeated codes in the file
                                            // add up instead of making duplicate rows.
                                            if (TransferNoteFrame.this.detailDataSet
                                                    .locate(key, 32)) {
                                                TransferNoteFrame.this.detailDataSet
                                                        .editRow();
                                                // For a box line the added amount is the per-box QTY
                                                // times the file QTY; for example 6 per box and a
                                                // file QTY of 3 adds 18.
                                                TransferNoteFrame.this.detailDataSet
                                                        .setBigDecimal(
                                                                "QTY",
                                                                TransferNoteFrame.this.detailDataSet
                                                                        .getBigDecimal(
                                                                                "QTY")
                                                                        .add(
                                                                                isBoxRs ? prod_r
                                                                                        .getField(
                                                                                                "QTY")
                                                                                        .getNumber()
                                                                                        .multiply(
                                                                                                qty)
                                                                                        : qty));
                                            } else {
                                                TransferNoteFrame.this.detailDataSet
                                                        .insertRow(false);
                                                TransferNoteFrame.this.detailDataSet
                                                        .setString("PROD_CODE",
                                                                productCode);
                                                // The price is loaded after PROD_CODE is set and
                                                // before QTY, so the lookup sees the product of the
                                                // new row.
                                                TransferNoteFrame.this.loadPrice(TransferNoteFrame.this.detailDataSet);
                                                TransferNoteFrame.this.detailDataSet
                                                        .setBigDecimal(
                                                                "QTY",
                                                                isBoxRs ? prod_r
                                                                        .getField(
                                                                                "QTY")
                                                                        .getNumber()
                                                                        .multiply(
                                                                                qty)
                                                                        : qty);
                                            }
                                            TransferNoteFrame.this.detailDataSet
                                                    .post();
                                        }
                                    } catch (Exception e) {
                                        // Cancel drops the half-edited row of the failing record,
                                        // so Retry starts again from a clean row and Ignore leaves
                                        // nothing behind.
                                        TransferNoteFrame.this.detailDataSet
                                                .cancel();
                                        dialog.request(e.getMessage());
                                        done.object = false;
                                    }
                                }
                            });

                            // On failure the worker blocks until the dialog sets status to
                            // something other than 0; an interrupt ends the wait early and falls
                            // through to stop.
                            if (!((Boolean) done.object).booleanValue()) { // Error.
                                synchronized (status) {
                                    while (((Integer) status.object)
                                            .intValue() == 0) {
                                        try {
                                            status.wait();
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }
                                // Retry resets status and goes round again without advancing seq,
                                // so the same record is tried once more.
                                if (((Integer) status.object).intValue() == 2) { // Retry.
                                    status.object = 0;
                                    continue;
                                }
                                // Ignore resets status and advances seq past the failing record.
                                if (((Integer) status.object).intValue() == 3) { // Ignore.
                                    status.object = 0;
                                    seq++;
                                    continue;
                                }
                                status.object = 4;
                                break;
                            }
                            seq++;
                        }
                    } catch (Exception e) {
                        // An InterruptedException here means the user cancelled the import, so no
                        // error is shown for it.
                        if (!(e instanceof InterruptedException)) {
                            errorMsg = ExceptionFormat.format(e);
                        }
                    }

                    try {
                        // goToRow on the current row makes the bound views refresh after the bulk
                        // edits.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                TransferNoteFrame.this.detailDataSet
                                        .goToRow(TransferNoteFrame.this.detailDataSet
                                                .getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    if (errorMsg != null) {
                        final String errorText = errorMsg;
                        // The error is shown with invokeLater after the dialog has closed, so the
                        // message is not hidden behind it.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        TransferNoteFrame.this, errorText,
                                        TransferNoteFrame.this.getTitle(),
                                        0);
                            }
                        });
                    }
                }
            });

            // dialog.start runs the thread and writes the user's answers into status.
            dialog.start(TransferNoteFrame.this, status, bundle
                    .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // Pending edits are posted before the detail table is rebound; if the post fails,
                // the checkbox is flipped back so it still matches the table's binding.
                TransferNoteFrame.this.detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                TransferNoteFrame.this.autoRefreshCheckBox
                        .setSelected(!TransferNoteFrame.this.autoRefreshCheckBox
                                .isSelected());
                // When DataSetException has registered listeners, the error goes to them; with
                // none, it is rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(
                                    TransferNoteFrame.this.detailDataSet,
                                    TransferNoteFrame.this.detailTable, ex));
                    return;
                } else {
                    throw ex;
                }
            }

            // When selected, the table shows the cross-tab batchDataSet over the detail rows, and
            // it is registered in detailTdDataSets; when not selected, the table goes back to the
            // plain rows and the registration is removed.
            if (TransferNoteFrame.this.autoRefreshCheckBox.isSelected()) {
                TransferNoteFrame.this.batchDataSet
                        .setDataSet(TransferNoteFrame.this.detailDataSet);
                TransferNoteFrame.this.detailTable
                        .setDataSet(TransferNoteFrame.this.batchDataSet);
                TransferNoteFrame.this.detailTdDataSets.put(
                        TransferNoteFrame.this.detailDataSet,
                        TransferNoteFrame.this.batchDataSet);
            } else {
                TransferNoteFrame.this.batchDataSet.setDataSet(null);
                TransferNoteFrame.this.detailTable
                        .setDataSet(TransferNoteFrame.this.detailDataSet);
                TransferNoteFrame.this.detailTdDataSets
                        .remove(TransferNoteFrame.this.detailDataSet);
            }

            TransferNoteFrame.this.pssInfoPanel
                    .setDetailVisible(TransferNoteFrame.this.autoRefreshCheckBox
                            .isSelected());

            // Moving to the current row again makes the newly bound table and the info panels
            // refresh.
            TransferNoteFrame.this.detailTable.getDataSet()
                    .goToRow(
                            TransferNoteFrame.this.detailTable.getDataSet()
                                    .getRow());
            TransferNoteFrame.this.showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {
        public void navigated(NavigationEvent e) {
            // The spread detail is refreshed on each move only while the cross-tab view is on.
            if (TransferNoteFrame.this.autoRefreshCheckBox.isSelected()) {
                TransferNoteFrame.this.updateSpreadedDetail();
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        public void validate(TdDataSet
                tdDataSet, ReadWriteRow dest) {
            // With no class code or no size number, no product can be resolved, so PROD_CODE is
            // cleared instead of raising an error.
            if (dest.getString("PROD_CLS_CODE").length() == 0
                    || dest.getString("SPEC_NUM").length() == 0) {
                tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
            } else {
                VariantHolder result1 = new VariantHolder();
                result1.value = new TransientRecordSet();
                VariantHolder err = new VariantHolder();

                try {
                    // The size number gets a "#" in front when it is passed to the product lookup.
                    if (ProductHelper
                            .getByNumber(
                                    new Object[] {
                                            dest.getString("PROD_CLS_CODE"),
                                            dest.getString("COLOR_CODE"),
                                            "#" + dest.getString("SPEC_NUM"),
                                            dest.getString("EDITION") }, false,
                                    null, result1, err)) {
                        TransferNoteFrame.this.productRecord = ((RecordSet) result1.value)
                                .getRecord(0);
                        tdDataSet
                                .getDataSet()
                                .setString(
                                        "PROD_CODE",
                                        TransferNoteFrame.this.productRecord
                                                .getField("PROD_CODE")
                                                .getString());
                    } else {
                        throw new Exception((String) err.value);
                    }
                } catch (Exception e) {
                    // Lookup failures come back as DataSetException, so the cross-tab edit is
                    // rejected with the message from the lookup.
                    throw new DataSetException(e.getMessage());
                }
            }
        }
    }

    private class DocAttrDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            // The loading flag is raised during the fill and always cleared in finally, even if
            // the load fails.
            TransferNoteFrame.this.detailLoadings
                    .put(TransferNoteFrame.this.attrDataSet, Boolean.TRUE);
            try {
                // An empty attribute set loads the property panel with null, which clears it
                // instead of leaving the attributes of the previous note.
                if (TransferNoteFrame.this.attrDataSet.getRowCount() > 0) {
                    TransferNoteFrame.this.attrRecords.clear();
                    DataSetHelper.saveToRecordSet(
                            TransferNoteFrame.this.attrDataSet,
                            TransferNoteFrame.this.attrRecords, true, null);
                    TransferNoteFrame.this.propertyListPanel
                            .load(TransferNoteFrame.this.attrRecords);
                } else {
                    TransferNoteFrame.this.propertyListPanel.load(null);
                }
            } catch (Exception ex) {
            } finally {
                TransferNoteFrame.this.detailLoadings
                        .put(TransferNoteFrame.this.attrDataSet, Boolean.FALSE);
            }
        }
    }

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldVal) {
            // Switching from bxi to plain mode drops the plain detail rows; switching back drops
            // the bxi rows. The visible tab moves to the one that still applies.
            if (BoolStr.getBoolean(oldVal.getString()) == true) {
                TransferNoteFrame.this.detailDataSet.deleteAllRows();
                if (TransferNoteFrame.this.detailPane.getSelectedComponent() ==
                        TransferNoteFrame.this.detailPanel) {
                    TransferNoteFrame.this.detailPane.setSelectedComponent(
                            TransferNoteFrame.this.bxiPanel);
                }
            } else {
                TransferNoteFrame.this.bxiDetailDataSet.deleteAllRows();
                if (TransferNoteFrame.this.detailPane.getSelectedComponent() ==
                        TransferNoteFrame.this.bxiPanel) {
                    TransferNoteFrame.this.detailPane.setSelectedComponent(
                            TransferNoteFrame.this.detailPanel);
                }
            }
            showRowStatus();
        }
    }

    private class MasterDataSetDelivAddrColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
           String partyType=null; // "WH"表示仓库，“VE”；
           BigDecimal rcvPartyId=null;
           // The receiving warehouse wins over the receiving unit when both are set.
           if (!dataSet.isNull("RCV_WAREH_ID")) {
               partyType = "WH";
               rcvPartyId=dataSet.getBigDecimal("RCV_WAREH_ID");
           } else if(!dataSet.isNull("RCV_UNIT_ID") ) {
               partyType = "VE";
               rcvPartyId=dataSet.getBigDecimal("RCV_UNIT_ID");
           }
           boolean bPartyHasAddress;
           // Without a receiver, or when the code table says its type has no stored addresses, the
           // free-form address editor is used.
           if (partyType == null)
               bPartyHasAddress=false;
           else {
               bPartyHasAddress = BoolStr
                       .getBoolean(TransferNoteFrame.this.codeTable
                                   .get(new String[] { partyType}, null));
           }

            // Each pair maps a note column to an address key, written as column:key and separated
            // by semicolons.
            String fieldPairStr = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;"
                + "DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;"
                + "RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";

            Variant newVal = new Variant();

            if (bPartyHasAddress == true) {
                HashMap address = SysUnitAddressDialog.select(
                    TransferNoteFrame.this, "TFN.DELIV_ADDR",
                    rcvPartyId);
                // A null address means the user cancelled; returning null leaves the column
                // unchanged.
                if (address == null) {
                    return null;
                }

                SysUnitAddressDialog.setAddress(dataSet, fieldPairStr, address);
            } else {
                HashMap address = AddressEditor.defaultEditor.edit(
                    TransferNoteFrame.this, "TFN.DELIV_ADDR", AddressEditor
                        .getAddress(dataSet, fieldPairStr));
                if (address == null) {
                    return null;
                }

                AddressEditor.setAddress(dataSet, fieldPairStr, address);
            }

            // The return value is read back from the column that the address helper has just
            // filled.
            newVal.setString(dataSet.getString(column.getColumnName()));
            return newVal;
        }
    }

    private class MasterDataSetDelivWarehIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldVal) {
            TransferNoteFrame.this.delivWarehIdChanged();
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldVal) {
            if (TransferNoteFrame.this.pssInfoPanel.isVisible()
                    || TransferNoteFrame.this.productInputPanel.isVisible()) {
                TransferNoteFrame.this.refreshInputPanels();
            }
        }

        public void validate(DataSet dataSet, Column column, Variant newVal)
                throws Exception {
            // If the user declines to clear the details, the old number is put back and nothing
            // else changes.
            if (TransferNoteFrame.this.confirmClearDetails(DataModel.getDefault().getCaption(
                "DELIV_WAREH.DELIV_WAREH_NUM")) == false) {
                newVal.setString(dataSet.getString("DELIV_WAREH_NUM"));
                return;
            }

            // An empty number counts as null, and it clears every delivery field that was derived
            // from the warehouse.
            if (newVal.isNull() || newVal.getString().length() == 0) {
                newVal.setNull(1);

                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
                dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID");
                dataSet.setAssignedNull("DELIV_FSCL_UNIT_CODE");
                dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME");
                dataSet.setAssignedNull("DELIV_UNIT_ID");
                dataSet.setAssignedNull("DELIV_UNIT_CODE");
                dataSet.setAssignedNull("DELIV_UNIT_NAME");
                return;
            } else {
                // 判断 仓库 ！= 收货仓库；
                String rcvWarehNum = dataSet.getString("RCV_WAREH_NUM");
                // The delivering warehouse must differ from the receiving one.
                if (newVal.getString().equals(rcvWarehNum))
                    throw new Exception(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                      DataModel.getDefault().
                                      getCaption("DELIV_WAREH.DELIV_WAREH_NUM"),
                                      DataModel.getDefault().
                                      getCaption("RCV_WAREH.RCV_WAREH_NUM")
                                      ));

                String unitHierId = dataSet.getString("UNIT_HIER_ID");

                VariantHolder result = new VariantHolder();
                VariantHolder err = new VariantHolder();

                // The unit lookup is skipped when delivWarehRecord already holds a record for this
                // number.
                if ((TransferNoteFrame.this.delivWarehRecord == null)
                        || !TransferNoteFrame.this.delivWarehRecord.getField(
                                "UNIT_NUM").getString()
                                .equals(newVal.getString())) {
                    result.value = new TransientRecordSet();

                    try {
                        result.value = new TransientRecordSet();
                        // With no unit hierarchy, the warehouse is searched by unit and type, and
                        // the number is replaced by the canonical UNIT_NUM. With a hierarchy, the
                        // semicolon-separated delivWarehTypes list is split and the node lookup is
                        // used.
                        if (unitHierId == null || unitHierId.length() == 0) {
                            if (SysUnitHelper.get(dataSet
                                    .getBigDecimal("UNIT_ID"), newVal
                                    .toString(),
                                    TransferNoteFrame.this.delivWarehTypes, true,
                                    TransferNoteFrame.this, result, err)) {
                                TransferNoteFrame.this.delivWarehRecord = ((RecordSet) result.value)
                                        .getRecord(0);
                                newVal.setString(TransferNoteFrame.this.delivWarehRecord
                                        .getField("UNIT_NUM").getString());
                            } else {
                                throw new Exception((String) err.value);
                            }
                        } else {
                            SysUnitHierarchy unitHierarchy = (SysUnitHierarchy) new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession())
                                    .newStub(SysUnitHierarchy.class);
                            if (unitHierarchy
                                    .getNode(
                                            unitHierId,
                                            dataSet.getBigDecimal("UNIT_ID"),
                                            newVal.getString(),
                                            TransferNoteFrame.this.delivWarehTypes
                                                    .split(";"), result, err)) {
                                TransferNoteFrame.this.delivWarehRecord = ((RecordSet) result.value)
                                        .getRecord(0);
                            } else {
                                throw new Exception((String) err.value);
                            }
                        }
                    } catch (Exception e) {
                        // The error is tied to the column and to delivWarehNumField, which is what
                        // code 1004 is passed with.
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column,
                                TransferNoteFrame.this.delivWarehNumField);
                    }
                }

                Warehouse warehouse = (Warehouse) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(Warehouse.class);
                result.value = new TransientRecordSet();
                if (!warehouse
                        .get(TransferNoteFrame.this.delivWarehRecord.getField(
                                "UNIT_ID").getNumber(), result, err)) {
                    throw new Exception((String) err.value);
                }

                Record warehouseRecord = ((RecordSet) result.value)
                        .getRecord(0);

                // The fiscal unit fields are copied only when the warehouse has one; otherwise
                // their earlier values remain.
                if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
                    dataSet.setBigDecimal("DELIV_FSCL_UNIT_ID",
                            warehouseRecord.getField("FSCL_UNIT_ID")
                                    .getNumber());
                    dataSet.setString("DELIV_FSCL_UNIT_CODE",
                            warehouseRecord.getField("FSCL_UNIT_CODE")
                                    .getString());
                    dataSet.setString("DELIV_FSCL_UNIT_NAME",
                            warehouseRecord.getField("FSCL_UNIT_NAME")
                                    .getString());
                }

                dataSet.setBigDecimal("DELIV_UNIT_ID", warehouseRecord
                        .getField("OWNER_ID").getNumber());
                dataSet.setString("DELIV_UNIT_CODE", warehouseRecord.getField(
                        "OWNER_CODE").getString());
                dataSet.setString("DELIV_UNIT_NAME", warehouseRecord.getField(
                        "OWNER_NAME").getString());

                dataSet.setBigDecimal("DELIV_WAREH_ID",
                        TransferNoteFrame.this.delivWarehRecord.getField(
                                "UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME",
                        TransferNoteFrame.this.delivWarehRecord.getField(
                                "UNIT_NAME").getString());
                // The cached record is cleared once it has been used, so the next validation looks
                // the unit up again.
                TransferNoteFrame.this.delivWarehRecord = null;
                // The input panels are given the new warehouse id so their lookups go against this
                // warehouse.
                TransferNoteFrame.this.productInputPanel
                        .setUnitId(TransferNoteFrame.this.masterDataSet
                                .getBigDecimal("DELIV_WAREH_ID"));
                TransferNoteFrame.this.productBxiInputPanel
                        .setUnitId(TransferNoteFrame.this.masterDataSet
                                .getBigDecimal("DELIV_WAREH_ID"));
                return;
            }
        }
    }
}
