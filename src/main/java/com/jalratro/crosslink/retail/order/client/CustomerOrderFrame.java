package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.ExternalSystemCustomer;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.RetailCircleFrame;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class CustomerOrderFrame extends MasterDetailFrame {
    // Widgets the layout code builds and uses; their declarations were missing.
    private JLabel clsTimeLabel;
    private JPanel custPanel;
    private JLabel fsclUnitCodeLabel;
    private JLabel baseCuoNumLabel;
    private JdbLabel oprNumLabel;
    private JLabel ttlValSumLabel;

    private class AdjustHistoryAction extends AbstractAction {
        AdjustHistoryAction() {
            super(DataModel.getDefault().getCaption("HISTORY"), null);
        }

        public void actionPerformed(ActionEvent event) {
            // Lists the orders whose BASE_CUO_NUM equals the current order's CUO_NUM, that is, the
            // adjustment orders based on it.
            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode node = new ConditionLeafNode("BASE_CUO_NUM", RecordFieldFormat.STRING, "=");
            node.setString(CustomerOrderFrame.this.masterDataSet.getString("CUO_NUM"));
            tree.addChildLast(tree.getRoot(), node);
            DocHelper.show(CustomerOrderFrame.this, "CUO", tree);
        }
    }

    private class BaseCuoNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            // Opening needs a double click, a loaded master row and a non-null base number; any of
            // these missing does nothing.
            if (evt.getClickCount() >= 2 && masterDataSet.rowCount() > 0
                    && !masterDataSet.isNull("BASE_CUO_NUM")) {
                DocHelper.showByKey(CustomerOrderFrame.this, "CUO",
                        masterDataSet.getString("BASE_CUO_NUM"));
            }
        }
    }

    private class CuoMiscFeeDataSetEditListener extends com.borland.dx.dataset.EditAdapter {
        @Override
        public void modifying(DataSet dataSet) {
            setInletModified(true);
            showInletStatus();
        }

        @Override
        public void inserted(DataSet dataSet) {
            // New fee lines are numbered one past MAX_LINE_NUM; a null MAX_LINE_NUM makes this
            // call fail.
            dataSet.setBigDecimal("LINE_NUM",
                    dataSet.getBigDecimal("MAX_LINE_NUM").add(
                            java.math.BigDecimal.ONE));
            setInletModified(true);
            showInletStatus();
        }

        @Override
        public void deleted(DataSet dataSet) {
            setInletModified(true);
            showInletStatus();
        }
    }

    private class CuoMiscFeeBean implements RecordSetReader, DeltaRecordSetWriter {
        @Override
        public RecordSet read() throws com.jalratro.econnect.session.RemoteException {
            com.jalratro.econnect.dataformat.VariantHolder rs = new com.jalratro.econnect.dataformat.VariantHolder();

            rs.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

            com.jalratro.econnect.dataformat.VariantHolder errorCode = new com.jalratro.econnect.dataformat.VariantHolder();

            // listMiscFee signals failure with a false result and puts the message in errorCode,
            // which is rethrown as a RemoteException.
            if (!new com.jalratro.econnect.rmi.RMIProxy(
                    com.jalratro.econnect.client.Consumer.getDefaultConsumer()
                            .getSession()).newStub(CustomerOrder.class).listMiscFee(
                    masterDataSet.getString("CUO_NUM"), rs, errorCode)) {
                throw new com.jalratro.econnect.session.RemoteException(
                        (String) errorCode.value);
            }
            return (RecordSet) rs.value;
        }

        @Override
        public DeltaRecordSet write(DeltaRecordSet rs) throws com.jalratro.econnect.session.RemoteException {
            com.jalratro.econnect.dataformat.VariantHolder result = new com.jalratro.econnect.dataformat.VariantHolder();

            com.jalratro.econnect.dataformat.VariantHolder errorCode = new com.jalratro.econnect.dataformat.VariantHolder();
            String cuoNum = masterDataSet.getString("CUO_NUM");

            // The fee delta is sent under the current CUO_NUM, and the server's reconciled delta
            // is returned so the dataset can take on any values it assigns.
            if (!new com.jalratro.econnect.rmi.RMIProxy(
                    com.jalratro.econnect.client.Consumer.getDefaultConsumer()
                            .getSession()).newStub(CustomerOrder.class).flushMiscFee(
                    cuoNum, rs, result, errorCode)) {
                throw new com.jalratro.econnect.session.RemoteException(
                        (String) errorCode.value);
            }

            return (DeltaRecordSet) result.value;
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(confirmAction);
        }
    }

    private class DisableAutoAdmAction
            extends AbstractAction {

        DisableAutoAdmAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "DISABLE_FUNCTION"), DataModel.getDefault().getCaption(
                            "CUO.AUTO_ADM")), null);
            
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

    private class EnableAutoAdmAction
            extends AbstractAction {

        EnableAutoAdmAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "ENABLE_FUNCTION"), DataModel.getDefault().getCaption(
                            "CUO.AUTO_ADM")), null);
        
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
                newValue.setNull(Variant.ASSIGNED_NULL);
                return;
            } else {
                Card cardStub = new RMIProxy(Consumer.getDefaultConsumer().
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
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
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
                newValue.setNull(Variant.ASSIGNED_NULL);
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
                    Customer customerStub = new RMIProxy(Consumer.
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
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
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

    private class CuoMiscFeeCancelButtonAction extends AbstractAction {
        CuoMiscFeeCancelButtonAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon",
                        new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent event) {
            // cancel drops the edit in progress, and reset throws away all unsaved fee changes.
            // The inlet is then marked unmodified so the frame no longer treats the fee panel as
            // dirty.
            CustomerOrderFrame.this.miscFeeDataSet.cancel();
            CustomerOrderFrame.this.miscFeeDataSet.reset();
            CustomerOrderFrame.this.setInletModified(false);
        }
    }

    private class CuoMiscFeeClearButtonAction extends AbstractAction {
        CuoMiscFeeClearButtonAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon",
                        new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR"));
        }

        /**
         * Clearing does nothing while the fee data set is closed; otherwise it deletes every row,
         * and the deletions stay pending until they are saved.
         */
        public void actionPerformed(ActionEvent event) {
            if (!CustomerOrderFrame.this.miscFeeDataSet.isOpen()) {
                return;
            }
            CustomerOrderFrame.this.miscFeeDataSet.deleteAllRows();
        }
    }

    private class DetailAdjustPreviewActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    VariantHolder vh = new VariantHolder();
                    // The call fills slot 1 with the base order's detail, so that slot is created
                    // here before the call.
                    TransientRecordSet[] rs = new TransientRecordSet[2];
                    rs[1] = new TransientRecordSet();
                    vh.value = rs;
                    VariantHolder errorCode = new VariantHolder();
                    if (!new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                                    .newStub(CustomerOrder.class).get(
                                            masterDataSet.getString("BASE_CUO_NUM"), vh, errorCode)) {
                                        throw new RuntimeException(
                                        (String) errorCode.value);
                                    }

                                    RecordSet detailRecordSet = ((RecordSet[]) vh.value)[1];

                                    RecordSet newDetailRecordSet = new RecordSet();

                                    // Any pending detail edit is posted before the snapshot so
                                    // that the dialog compares against what is on screen.
                                    detailDataSet.post();
                                    DataSetHelper.saveToRecordSet(detailDataSet, newDetailRecordSet,
                                            true, null);

                                    // Row 0 holds the base order's detail and row 1 the current
                                    // detail; the second slot of each pair stays null.
                                    RecordSet[][] result = new RecordSet[2][];

                                    result[0] = new RecordSet[] {
                                            detailRecordSet, null
                                    };

                                    result[1] = new RecordSet[] {
                                            newDetailRecordSet, null
                                    };

                                    return result;
                }
            });

            worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object obj) {
                    // The hook clears itself first so that later runs of the shared worker do not
                    // apply this preview's result again.
                    worker.setHook(null);

                    RecordSet[][] result = (RecordSet[][]) obj;

                    HashMap map = new HashMap();
                    map.put("editable", Boolean.valueOf(detailTable.isEditable()));

                    DeltaRecordSet previewed = DocAdjustedPreviewDialog.preview(
                            getTopLevelAncestor(), map, result[0], result[1]);

                    // A cancelled preview (null) or one with no changes leaves the detail rows
                    // untouched.
                    if (previewed == null || previewed.recordCount() == 0) {
                        return;
                    }

                    DataRow previewedRow = new DataRow(detailDataSet, "PROD_ID");

                    for (int i = 0; i < previewed.recordCount(); i++) {
                        // Each previewed record carries a change state: 1 and 2 add the new
                        // quantity, 3 subtracts it, and 2 also subtracts the old quantity on the
                        // second pass.
                        int status = previewed.getState(i);

                        // Pass 0 applies the new record's quantity, pass 1 takes back the old one of a changed record
                        for (int j = 0; j < 2; j++) {
                            BigDecimal qty = BigDecimal.ZERO;

                            if (j == 0 && (status == 1
                                    || status == 2)) {
                                qty = previewed.getNewRecord(i).getField("QTY")
                                        .getNumber();
                            } else if (j == 0 && status == 3) {
                                qty = previewed.getNewRecord(i).getField("QTY")
                                        .getNumber().negate();
                            } else if (j == 1 && status == 2) {
                                qty = previewed.getOldRecord(i).getField("QTY")
                                        .getNumber().negate();
                            }

                            // A zero delta is skipped so that no empty detail row is inserted for
                            // a product that has no net change.
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }

                            Record record = j == 0 ? previewed.getNewRecord(i) : previewed
                                    .getOldRecord(i);

                                            previewedRow.setBigDecimal("PROD_ID", record.getField(
                                                    "PROD_ID").getNumber());
                                            // Detail rows are merged by PROD_ID alone, so several
                                            // previewed records with one product add into a single
                                            // row.
                                            if (detailDataSet.locate(previewedRow, Locate.FIRST)) {
                                                detailDataSet.editRow();
                                            } else {
                                                detailDataSet.insertRow(false);

                                                detailDataSet.setString("PROD_CODE", record.getField(
                                                        "PROD_CODE").getString());

                                                // Prices are only filled in when the table shows
                                                // detailTdDataSet, so rows added under another view
                                                // keep the prices they were given.
                                                if (detailTable.getDataSet() == detailTdDataSet) {
                                                    try {
                                                        applyPrice(detailDataSet);
                                                    } catch (Exception e) {
                                                        // The price failure is rethrown as a
                                                        // DataSetException, the exception type the dataset
                                                        // layer raises.
                                                        throw new DataSetException(e
                                                                .getMessage());
                                                    }
                                                }
                                            }

                                            // REMARKS come only from the new record, so the second
                                            // pass never writes an old record's remarks over a
                                            // row.
                                            if (j == 0) {
                                                detailDataSet.setString("REMARKS", record.getField(
                                                        "REMARKS").getString());
                                            }

                                            detailDataSet.setBigDecimal("QTY", detailDataSet
                                                    .getBigDecimal("QTY").add(qty));

                                            // A row whose running quantity reaches exactly zero is
                                            // deleted rather than posted, so an addition fully
                                            // cancelled by a removal leaves no line.
                                            if (detailDataSet.getBigDecimal("QTY").compareTo(
                                                    BigDecimal.ZERO) == 0) {
                                                detailDataSet.deleteRow();
                                            } else {
                                                detailDataSet.post();
                                            }
                        }
                    }

                    // Going to the current row again refreshes the table's position after the
                    // merges; it is skipped on an empty set, where there is no row to go to.
                    if (detailTable.getDataSet().getRowCount() > 0) {
                        detailTable.getDataSet().goToRow(
                                detailTable.getDataSet().getRow());
                    }
                }
            });

            worker.start();
        }
    }

    private class CuoMiscFeeDeleteButtonAction extends AbstractAction {
        CuoMiscFeeDeleteButtonAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon",
                        new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
                putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE"));
            }
        }

        public void actionPerformed(ActionEvent event) {
            if (!CustomerOrderFrame.this.miscFeeDataSet.isOpen()) {
                return;
            }
            CustomerOrderFrame.this.miscFeeDataSet.deleteRow();
        }
    }

    private class CuoMiscFeeNewButtonAction extends AbstractAction {
        CuoMiscFeeNewButtonAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon",
                        new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
                putValue("ShortDescription", DataModel.getDefault().getCaption("NEW"));
            }
        }

        public void actionPerformed(ActionEvent event) {
            // The inlet is marked modified before the open check, so it is flagged even when no
            // row can be inserted because the data set is closed.
            CustomerOrderFrame.this.setInletModified(true);
            if (!CustomerOrderFrame.this.miscFeeDataSet.isOpen()) {
                return;
            }
            CustomerOrderFrame.this.miscFeeDataSet.insertRow(false);
        }
    }

    private class CuoMiscFeeSaveButtonAction extends AbstractAction {
        CuoMiscFeeSaveButtonAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon",
                        new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/saveDetail.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent event) {
            // Saves the pending fee changes through the fee data set, which is backed by provider
            // and resolver on feeBean.
            CustomerOrderFrame.this.miscFeeDataSet.saveChanges();
        }
    }

    private class CuoMiscFeeDataSetStoreListener implements StoreListener {

        @Override
        public void dataStored(StoreEvent evt) {
            setInletModified(false);
        }
    }

    private class CuoMiscFeeDataSetStoreLoadListener implements LoadListener {
        @Override
        public void dataLoaded(LoadEvent evt) {
            setInletModified(false);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(redoAction);
        }
    }

    private class ResumeAction
            extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault()
                    .getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(resumeAction);
        }
    }

    private class ReuseAction
            extends AbstractAction {

        ReuseAction() {
            super(DataModel.getDefault()
                    .getCaption("REUSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(reuseAction);
        }
    }

    /**
     * Each action passes itself to runAction, which handles the work for that action.
     */
    private class SubmitAction
            extends AbstractAction {

        SubmitAction() {
            super(DataModel.getDefault()
                    .getCaption("SUBMIT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(submitAction);
        }
    }

    private class SuspendAction
            extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault()
                    .getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(suspendAction);
        }
    }

    private class MasterDataSetRccIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant var)
                throws Exception, DataSetException {
            // A shop already chosen must stay a member of the retail circle: a null circle clears
            // SHOP_NUM, and a circle the shop does not belong to also clears it. Nothing is
            // checked while SHOP_NUM is null.
            if (!ds.isNull("SHOP_NUM")) {
                if (var.isNull()) {
                    ds.setAssignedNull("SHOP_NUM");
                } else {
                    RetailCircle circleProxy = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
                    VariantHolder vh = new VariantHolder();

                    if (!circleProxy.isShopMember(var.getString(),
                            ds.getBigDecimal("SHOP_ID"), vh)) {
                        ds.setAssignedNull("SHOP_NUM");
                    }
                }
            }
        }
    }

    private class MasterDataSetRccIdColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            // Returns the first chosen circle's RCC_ID, or null when the picker is cancelled,
            // which leaves the value unchanged.
            RecordSet rs = new RetailCircleFrame().select(
                    CustomerOrderFrame.this, null, false);

            if (rs != null) {
                Variant var = new Variant(Variant.STRING);
                var.setString(rs.getRecord(0).getField("RCC_ID").getString());

                return var;
            }

            return null;
        }
    }

    private class MasterDataSetShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value)
                throws Exception {
            if (ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            // Changing the shop may clear the detail rows; if the user declines, the value is
            // reset to the current SHOP_NUM and the change is dropped.
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "SHOP.SHOP_NUM"))) {
                value.setString(ds.getString("SHOP_NUM"));
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("SHOP_ID");
                ds.setAssignedNull("SHOP_NAME");
            } else {
                String shopNum = value.getString();

                try {
                    VariantHolder ei = new VariantHolder();

                    // Reuses the picker's record only while its UNIT_NUM equals the typed number;
                    // otherwise it looks the shop up under the order's UNIT_ID and normalises the
                    // text.
                    if (shopRec == null
                            || !shopRec.getField("UNIT_NUM").getString()
                                    .equals(shopNum)) {
                        VariantHolder vh = new VariantHolder();
                        vh.value = new TransientRecordSet();

                        if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                                shopNum, "SH", true, CustomerOrderFrame.this,
                                vh, ei)) {
                            throw new Exception((String) ei.value);
                        }

                        shopRec = ((RecordSet) vh.value).getRecord(0);
                        value.setString(shopRec.getField("UNIT_NUM")
                                .getString());
                    }

                    RetailCircle rclGroupProxy = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
                    // Shops are checked against the current retail circle after lookup; a
                    // non-member is reverted to the previous SHOP_NUM before the error.
                    if (!rclGroupProxy.isShopMember(ds.getString("RCC_ID"),
                            shopRec.getField("UNIT_ID").getNumber(), ei)) {
                        shopRec = null;
                        value.setString(ds.getString("SHOP_NUM"));
                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_INVALID_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "SHOP.SHOP_NUM"), shopNum));
                    }

                    ds.setBigDecimal("SHOP_ID", shopRec.getField("UNIT_ID")
                            .getNumber());
                    ds.setString("SHOP_NAME", shopRec.getField("UNIT_NAME")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
                            e.getMessage(), column, shopNumField);
                }
            }

            // Reached on every path that does not throw, including the empty-value path, so a
            // cached pick never outlives one validation.
            shopRec = null;
        }
    }

    private class MasterDataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            // Picking a shop needs a retail circle, as the change listener demands the same.
            if (ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CustomerOrderFrame.this, ds.getBigDecimal("UNIT_ID"), "SH",
                    null, false, true, "CUSTOMER_ORDER_ADD");

            if (rs != null) {
                // Kept so the change listener can use this record without a second lookup.
                shopRec = rs.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(shopRec.getField("UNIT_NUM").getString());

                return var;
            }

            return null;
        }
    }

    private class MiscFeeButtonAction extends AbstractAction {

        MiscFeeButtonAction() {
            super(resourceBundle.getString("MISC_FEE"), null);

            // The icon is loaded only at run time, so design-time tools need not resolve the
            // resource.
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/parameter.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, resourceBundle
                    .getString("MISC_FEE"));
        }

        public void actionPerformed(ActionEvent e) {

            // The right pane is detached first, and attached again only while the inlet panel is
            // shown, so hiding the fee panel leaves no stale component.
            contentPane.setRightComponent(null);

            if (miscFeeButton.isSelected()) {
                inletPanel.setVisible(true);
                cardLayout.show(inletPanel, "cuoMiscFeePanel");
                contentPane.setRightComponent(inletPanel);
            } else {
                inletPanel.setVisible(false);
            }

            if (inletPanel.isVisible()) {
                contentPane.setRightComponent(inletPanel);
            }

            // Sizes are reset and the frame repacked so the split matches whether the inlet panel
            // is shown.
            mainPane.resetToPreferredSizes();

            showInletStatus();

            pack();
        }
    }

    /**
     * 表格中点击此处可以取得单据的内码，需要实现鼠标事件对此列的监听
     */
    private class SrcDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // 1.获取鼠标点击的次数，如果是双击的可以做某些事。
            if (e.getClickCount() < 2) {
                return;
            }
            // 2.获取单据内码和类型业务类型
            if (CustomerOrderFrame.this.masterDataSet.getRowCount() > 0) {
                // Opens the source document by its type, unit id and number only when the current
                // order has a source number; single clicks and empty grids do nothing.
                if (!CustomerOrderFrame.this.masterDataSet
                        .isNull("SRC_DOC_NUM")) {
                    DocHelper.showByKey(CustomerOrderFrame.this,
                            CustomerOrderFrame.this.masterDataSet
                                    .getString("SRC_DOC_TYPE"),
                            new Object[] {
                                    CustomerOrderFrame.this.masterDataSet
                                            .getBigDecimal("SRC_DOC_UNIT_ID"),
                                    CustomerOrderFrame.this.masterDataSet
                                            .getString("SRC_DOC_NUM") });
                }
            }
        }
    }

    // Runs the remote CustomerOrder operation matching the action on the
    // selected rows and reloads them with the returned records.
    private void runAction(final Action action) {
        final int[] selectedRows = this.listTable.getSelectedRows();
        // Internal row of the current record, restored in both finally blocks so the user's cursor
        // ends where it started even if a remote call fails partway.
        final long savedRow = this.masterDataSet.getInternalRow();
        final long[] rowKeys;

        // Only a multi-row selection gets a key array; a single selection leaves rowKeys null, and
        // both the worker and the hook branch on that null to choose the single-call or per-row
        // path.
        if (selectedRows.length > 1) {
            rowKeys = new long[selectedRows.length];
        } else {
            rowKeys = null;
        }

        // The remote work runs in the worker; the hook below runs afterwards with its return
        // value, an Object[] of per-row results for a multi-row selection or a single record-set
        // array otherwise.
        this.worker.setWorker(new WireWorker.Worker() {

            public Object work()
                    throws Throwable {
                String methodName = "";

                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof SubmitAction) {
                    methodName = "submit";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                } else if (action instanceof CloseAction) {
                    methodName = "close";
                } else if (action instanceof ReuseAction) {
                    methodName = "reuse";
                } else if (action instanceof EnableAutoAdmAction) {
                    methodName = "enableAutoAdmeasure";    	
                } else if (action instanceof DisableAutoAdmAction) {
                    methodName = "disableAutoAdmeasure";
                }

                // The action's class picks a method name on CustomerOrder, and every such method
                // must take (Object key, VariantHolder result, VariantHolder error) and return
                // Boolean. An action outside the chain leaves the name empty, so getMethod throws
                // NoSuchMethodException.
                Method method = CustomerOrder.class.getMethod(methodName,
                        new Class[] {Object.class, VariantHolder.class,
                                VariantHolder.class});
                VariantHolder errorHolder = new VariantHolder();
                VariantHolder resultHolder = new VariantHolder();
                CustomerOrder orderStub = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(CustomerOrder.class);

                if (rowKeys != null) {
                    Object[] results;
                    // Saves masterLoading and mutes dataset events while the cursor walks the
                    // selected rows, so the moves do not fire master-change handling; the finally
                    // block puts both back.
                    boolean masterLoading = CustomerOrderFrame.this.masterLoading;
                    CustomerOrderFrame.this.masterLoading = true;
                    CustomerOrderFrame.this.masterDataSet
                            .enableDataSetEvents(false);
                    results = new Object[rowKeys.length];

                    try {
                        for (int i = 0; i < rowKeys.length;
                                i++) {
                            // Each selected view row is visited so buildKey() reads that record,
                            // and its internal row is kept for the hook. View positions can change
                            // once the data reloads, but internal rows stay fixed.
                            CustomerOrderFrame.this.masterDataSet
                                    .goToRow(selectedRows[i]);
                            rowKeys[i] = CustomerOrderFrame.this.masterDataSet
                                    .getInternalRow();

                            // A fresh five-slot array with only slot 0 filled is handed to each
                            // call, so one row's returned records never carry over into the next
                            // row's result.
                            TransientRecordSet[] sets = new TransientRecordSet[5];
                            sets[0] = new TransientRecordSet();
                            resultHolder.value = sets;

                            // A false return stops the loop at the first failing row and raises
                            // the server's message. Rows already processed have changed on the
                            // server, but none of them is reloaded, because the hook only runs on
                            // success.
                            if (!((Boolean) method.invoke(orderStub,
                                    new Object[] {
                                            CustomerOrderFrame.this.buildKey(),
                                            resultHolder, errorHolder}))
                                    .booleanValue()) {
                                throw new RemoteException(
                                        (String) errorHolder.value);
                            }

                            // results[i] lines up with rowKeys[i] and selectedRows[i]; the hook
                            // depends on this shared order to put each result back into the right
                            // record.
                            results[i] = resultHolder.value;
                        }
                    } finally {
                        CustomerOrderFrame.this.masterDataSet
                                .goToInternalRow(savedRow);
                        CustomerOrderFrame.this.masterLoading = masterLoading;
                        CustomerOrderFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }

                    return results;
                } else {
                    TransientRecordSet[] sets = new TransientRecordSet[5];
                    sets[0] = new TransientRecordSet();
                    resultHolder.value = sets;

                    if (!((Boolean) method.invoke(orderStub, new Object[] {
                            CustomerOrderFrame.this.buildKey(), resultHolder,
                            errorHolder}))
                            .booleanValue()) {
                        throw new RemoteException((String) errorHolder.value);
                    }

                    return resultHolder.value;
                }
            }
        });

        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // Clears itself first so a later worker run started from this frame does not
                // invoke this reload hook again.
                CustomerOrderFrame.this.worker.setHook(null);

                if (rowKeys != null) {
                    boolean masterLoading = CustomerOrderFrame.this.masterLoading;
                    CustomerOrderFrame.this.masterLoading = true;
                    CustomerOrderFrame.this.masterDataSet
                            .enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowKeys.length;
                                i++) {
                            // Goes back by internal row rather than by selection index, and loads
                            // each returned entity into the record it was produced for, with the
                            // same event muting as during the calls.
                            CustomerOrderFrame.this.masterDataSet
                                    .goToInternalRow(rowKeys[i]);
                            CustomerOrderFrame.this.loadEntity(
                                    ((RecordSet[]) ((Object[]) result)[i])
                                    );
                        }
                    } finally {
                        CustomerOrderFrame.this.masterDataSet
                                .goToInternalRow(savedRow);
                        CustomerOrderFrame.this.masterLoading = masterLoading;
                        CustomerOrderFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }
                } else {
                    CustomerOrderFrame.this.loadEntity(((RecordSet[]) result));
                }

                // Refreshes the status display once, after all rows are reloaded and the cursor is
                // back on the saved row.
                CustomerOrderFrame.this.showStatus();
            }
        });

        this.worker.start();
    }

    protected void prepareConditions() {
        // Attaches one picker to the listed condition items. Personnel items take PRSNL_NUM, shop
        // takes UNIT_NUM, and customer and card take their own number fields.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
            "SHOP_NUM", "CUST_NUM", "CARD_NUM", "OPR_NUM", "SMTR_NUM",
            "CLSR_NUM"}, new ConditionValuePickable() {
                public boolean pick(ConditionItem item,
                        VariantHolder<Object> result) {
                    // Returns false without touching the result when the dialog is cancelled (null
                    // record set), so the condition keeps its old value.
                    String itemName = item.name;
                    RecordSet populatedSysOwnerUnits;
                    RecordSet populatedSysOwnerPersonnels;
                    Object pickedValue = null;

                    // The operator, submitter and closer conditions all pick from the same owner
                    // personnel list of kind "US".
                    if (itemName.equals("OPR_NUM") ||
                            itemName.equals("SMTR_NUM") ||
                            itemName.equals("CLSR_NUM")) {
                        populatedSysOwnerPersonnels = SysOwnerPersonnelSelectDialog.
                                select(CustomerOrderFrame.this, ownerId,
                                "US", null, true, false);

                        if (populatedSysOwnerPersonnels != null) {
                            // Several picked records give a String[] of numbers. Otherwise record
                            // 0 is read, which assumes a non-null set from the dialog has at least
                            // one record.
                            if (populatedSysOwnerPersonnels.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerPersonnels.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerPersonnels.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerPersonnels.
                                            getRecord(i).getField("PRSNL_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerPersonnels.getRecord(0).getField(
                                        "PRSNL_NUM").getString();
                            }
                        }
                    }

                    else if (itemName.equals("SHOP_NUM")) {
                        // Shops are picked as owner units of kind "SH", under the
                        // CUSTOMER_ORDER_ADD key passed to the dialog.
                        populatedSysOwnerUnits = SysOwnerUnitSelectDialog.select(CustomerOrderFrame.this,
                                ownerId, "SH", null, true, true,
                                "CUSTOMER_ORDER_ADD");

                        if (populatedSysOwnerUnits != null) {
                            if (populatedSysOwnerUnits.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerUnits.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerUnits.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerUnits.
                                            getRecord(i).getField("UNIT_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerUnits.getRecord(0).getField(
                                        "UNIT_NUM").getString();
                            }
                        }
                    }else if (itemName.equals("CUST_NUM")) {
                        // The unit variable is reused here to hold the customer selection; the
                        // field read is CUST_NUM.
                        populatedSysOwnerUnits = CustomerSelectDialog.select(CustomerOrderFrame.this,
                                null, true, false);

                        if (populatedSysOwnerUnits != null) {
                            if (populatedSysOwnerUnits.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerUnits.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerUnits.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerUnits.
                                            getRecord(i).getField("CUST_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerUnits.getRecord(0).getField(
                                        "CUST_NUM").getString();
                            }
                        }
                    }else if (itemName.equals("CARD_NUM")) {
                        // The unit variable is reused again for the card selection, read by
                        // CARD_NUM.
                        populatedSysOwnerUnits = CardSelectDialog.select(CustomerOrderFrame.this,
                                null, false, false);

                        if (populatedSysOwnerUnits != null) {
                            if (populatedSysOwnerUnits.recordCount() > 1) {
                                pickedValue = new String[populatedSysOwnerUnits.
                                        recordCount()];

                                for (int i = 0;
                                        i < populatedSysOwnerUnits.recordCount();
                                        i++) {
                                    ((String[]) pickedValue)[i] = populatedSysOwnerUnits.
                                            getRecord(i).getField("CARD_NUM").
                                            getString();
                                }
                            } else {
                                pickedValue = populatedSysOwnerUnits.getRecord(0).getField(
                                        "CARD_NUM").getString();
                            }
                        }
                    }
                    // A single value is stored as a String and several as a String[], so consumers
                    // of the condition must accept either form.
                    if (pickedValue != null) {
                        result.value = pickedValue;
                    }

                    return pickedValue != null;
                }
            }
                                                              );
    }

    private AdjustAction adjustAction = new AdjustAction();
    private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
    private CuoMiscFeeSaveButtonAction saveFeeAction = new CuoMiscFeeSaveButtonAction();
    private CuoMiscFeeCancelButtonAction cancelFeeAction = new CuoMiscFeeCancelButtonAction();
    private CuoMiscFeeNewButtonAction newFeeAction = new CuoMiscFeeNewButtonAction();
    private CuoMiscFeeDeleteButtonAction deleteFeeAction = new CuoMiscFeeDeleteButtonAction();
    private CuoMiscFeeClearButtonAction clearFeeAction = new CuoMiscFeeClearButtonAction();
    private MiscFeeButtonAction miscFeeAction = new MiscFeeButtonAction();
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SubmitAction submitAction = new SubmitAction();
    private CloseAction closeAction = new CloseAction();
    private ReuseAction reuseAction = new ReuseAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private EnableAutoAdmAction enableAutoAdmAction = new EnableAutoAdmAction();
    private DisableAutoAdmAction disableAutoAdmAction = new DisableAutoAdmAction();
    private AbolishAction abolishAction = new AbolishAction();
    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();
    private Record cardRecord = null;
    private Record fwdrRecord = null;
    private boolean autoFilling = false;

    private Record shopRec = null;
    private Record currentRecord = null;
    private Record colorRecord = null;
    private Record edition = null;
    private Record productClass = null;
    private Record classRecord = null;
    private Record fchShopRecord = null;
    private Record lastRecord = null;
    private Record customerRecord;
    private BigDecimal lastShopId = null;
    private BigDecimal discountRate = null;
    private PriceValue priceValue = null;
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private boolean adjusting = false; //负数出货标识 false 不能为负数
    private String headerAttributes = ""; //客户订单主表扩展字段
    private String detailAttributes = ""; //客户订单明细扩展字段
    private boolean addressManualEditingDisabled = false; //禁止手工编辑送货地址信息
    /**
     * The bundle is loaded from Res in this class's package.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(String.valueOf(CustomerOrderFrame.class.getPackage().getName()) + ".Res");
    private JPanel topPanel;
    private JPanel bottomPanel;
    private JdbLabel statusLabel2;
    private JMenuItem menuItem1;
    private JMenuItem menuItem2;
    private JMenuItem menuItem3;
    private JLabel accumulativeLabel;

    private JLabel suspendedLabel;
    private JLabel label2;
    private JLabel closedLabel;
    private JMenuItem menuItem4;
    private JMenuItem menuItem5;
    private JMenuItem menuItem6;
    private JMenuItem menuItem7;
    private JMenuItem menuItem8;
    private JMenuItem menuItem9;
    private JMenuItem menuItem10;
    private JMenuItem menuItem11;
    private JMenuItem menuItem12;
    private JLabel label4;
    private JRadioButton listModeRadio;
    private JRadioButton alternateRadio;
    private ProductInputPanel productInputPanel;

    private class DetailAssisInfoCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent evt) {
            pssInfoPanel.setVisible(pssInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                reloadUnitScope();
                sendSelectedEvent();
            }
        }
    }

    private class DetailAssisInputCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent evt) {
            productInputPanel.setVisible(productInputCheckBox.isSelected());
            if (productInputPanel.isVisible()) {
                reloadUnitScope();
            }

        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) throws com.jalratro.econnect.session.RemoteException {
            // This runs only when a color is being set and neither currentRecord nor productClass
            // is set; a color chosen in the dialog arrives in colorRecord, otherwise the color is
            // looked up by class and color id.
            if (currentRecord == null && productClass == null && !newValue.isNull()) {
                if (colorRecord == null) {
                    // A lookup without a product class cannot run, so the class code is reported
                    // as a required column.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
                    }

                    VariantHolder vh = new VariantHolder();
                    VariantHolder errorCode = new VariantHolder();

                    if (!ProductColorHelper.get(
                            new Object[] {
                                    dataSet.getBigDecimal("PROD_CLS_ID"),
                                    newValue.getBigDecimal()
                            }, vh, errorCode)) {
                        throw new RuntimeException((String) errorCode.value);
                    }

                    // Only the first matching color record is used.
                    colorRecord = ((RecordSet) vh.value).getRecord(0);
                }

                try {
                    // Product class details are copied from the color only when no class has been
                    // entered yet, so an existing class is never replaced.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
                                "PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
                                "PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
                                .getString());
                        dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID")
                                .getString());
                        dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
                                "QTY_DIGIT").getNumber());
                    }

                    // EDITION is copied only for a single-edition product whose edition is set and
                    // differs from the row's; otherwise it is left as it is.
                    String edition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION")
                            .getString())
                            || colorRecord.getField("EDITION").isNull()
                            || colorRecord.getField("EDITION").getString().equals(
                                    dataSet.getString("EDITION")) ? null : colorRecord.getField(
                                    "EDITION").getString();

                    if (edition != null) {
                        dataSet.setString("EDITION", edition);
                    }
                } finally {
                    // colorRecord is cleared even on failure, so a dialog choice is never reused
                    // by a later edit.
                    colorRecord = null;
                }
            }
        }

    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet colorRecordSet;

            // Without a product class any color can be picked; with one, the choice is limited to
            // that class's colors.
            if (dataSet.isNull("PROD_CLS_ID")) {
                colorRecordSet = ProductColorSelectDialog.select(
                        CustomerOrderFrame.this, null, false, false);
            } else {
                colorRecordSet = ColorInProductSelectDialog.select(
                        CustomerOrderFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false);
            }

            if (colorRecordSet != null) {
                // The picked record is kept for the validate listener, which then does not look it
                // up again.
                colorRecord = colorRecordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(colorRecord.getField("COLOR_CODE").getString());

                return value;
            } else {
                return null;
            }
        }
    }
    private PssInfoPanel pssInfoPanel;
    private JPanel panel3;
    private JCheckBox checkBox1;
    private JCheckBox productInputCheckBox;

    private JCheckBox pssInfoCheckBox;

    private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcPrices(column);
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // A discount rate is clamped to the range 0 to 1, for example -0.2 becomes 0 and 1.5
            // becomes 1; null is allowed as it is.
            if (newValue.isNull()) {
                return;
            } else if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                newValue.setBigDecimal(BigDecimal.ZERO);
            } else if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                newValue.setBigDecimal(BigDecimal.ONE);
            }
        }
    }
    private JCheckBox checkBox3;
    private JButton baseCuoButton;

    private JdbButton shopNumQueryButton;
    private JdbLabel dbLabel1;
    private JLabel label5;
    private JdbLabel dbLabel2;
    private JLabel initValLabel;
    private JdbLabel dbLabel3;
    private JLabel label7;
    private JdbTextField textField1;
    private JLabel label8;
    private JdbButton dbButton1;
    private JdbTextField shopNumField;

    private JdbTextField fwdrField;

    private JdbComboBox deliveryComboBox;

    private JdbButton fchShopNumQueryButton;
    private JPanel panel4;
    private JLabel label9;
    private JdbTextField textField3;
    private JLabel label10;
    private JdbDatePicker datePicker1;
    private JLabel label11;
    private JdbTextField docNumberField;
    private JLabel label12;
    private JPanel panel5;
    private JPanel panel6;
    private JLabel exSysIdLabel;
    private JdbComboBox comboBox1;
    private JLabel exCuoNumLabel;
    private JdbTextField textField5;
    private JLabel label15;
    private JdbTextField textField6;
    private JdbComboBox comboBox2;
    private JLabel label16;
    private JLabel exCustCodeLabel;
    private JdbTextField textField7;
    private JdbDatePicker datePicker2;
    private JLabel label18;
    private JdbDatePicker datePicker3;
    private JLabel expdDateLabel;
    private JdbComboBox comboBox3;
    private JLabel label20;
    private JdbComboBox comboBox4;
    private JLabel delivWayLabel;
    private JLabel label22;
    private JdbComboBox comboBox5;
    private JdbComboBox comboBox6;
    private JLabel label23;
    private JdbTextField textField8;
    private JLabel label24;
    private JdbButton dbButton2;
    private JdbTextField docNumField;
    private JPanel panel7;
    private JLabel fwdrLabel;
    private JdbTextField textField10;
    private JLabel label26;
    private JdbButton dbButton3;
    private JdbTextField fchShopNumField;
    private JPanel panel8;
    private JLabel fchShopLabel;

    private JLabel stlWayLabel;
    private JLabel label3;
    private JdbComboBox comboBox7;
    private JLabel label29;
    private JdbComboBox comboBox8;
    private JLabel civTitleLabel;
    private JdbTextField srcDocNumField;
    private JLabel civCntLabel;
    private JdbTextField customerField;

    private JdbTextField ttlInitQtyField;
    private JdbTextField textField4;
    private JLabel label32;
    private JdbTextField textField15;
    private JLabel statusLabel;

    private JdbComboBox shopCombo;
    private JdbTextField textField16;
    private JLabel label34;
    private JdbTextField textField17;
    private JLabel label35;
    private JdbTextField textField18;
    private JLabel custNameLabel;
    private JdbTextField textField19;
    private JLabel label37;
    private JdbTextField textField20;
    private JLabel label38;
    private JdbTextField textField21;
    private JLabel label39;
    private JdbTextField textField22;
    private JLabel label40;
    private JdbTextField textField23;

    // Builds the data set columns, panels, menus and tool bars of the frame.
    private void initComponents() throws Exception {
        // These lookup data sets are created before any column refers to them, because the pick lists
        // below hold the instances. Replacing one after this point would leave its pick list on the
        // old, empty data set.
        booleanDataSet = new StorageDataSet();
        dataSet4 = new StorageDataSet();
        auxDataSet = new StorageDataSet();
        dataSet5 = new StorageDataSet();
        circleDataSet = new StorageDataSet();
        dataSet10 = new StorageDataSet();
        dataSet2 = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        dataSet1 = new StorageDataSet();
        dataSet9 = new StorageDataSet();
        attr1DataSet = new StorageDataSet();
        attr2DataSet = new StorageDataSet();
        dataSet11 = new StorageDataSet();
        dataSet12 = new StorageDataSet();
        dataSet13 = new StorageDataSet();
        inletDataSet = miscFeeDataSet = new StorageDataSet();
        dataSet14 = new StorageDataSet();

        // Master columns come in pairs. A hidden key or code column (setVisible(0)) holds the stored
        // value, and a visible name or description column shows it. Column names are taken from the
        // model path after the dot, so "CUO.SHOP_ID" becomes SHOP_ID.
        Column column = new Column();
        column.setModel("CUO.CUO_NUM");
        Column column1 = new Column();
        column1.setModel("CUO.DOC_DATE");
        Column column2 = new Column();
        column2.setModel("CUO.FSCL_DATE");
        Column column3 = new Column();
        column3.setModel("CUO.UNIT_ID");
        column3.setVisible(0);
        Column column4 = new Column();
        column4.setModel("SYS_UNIT.UNIT_CODE");
        column4.setVisible(0);
        Column column5 = new Column();
        column5.setModel("SYS_UNIT.UNIT_NAME");
        column5.setVisible(0);
        Column column6 = new Column();
        column6.setModel("CUO.SHOP_ID");
        column6.setVisible(0);
        Column column7 = new Column();
        column7.setModel("SHOP.SHOP_NUM");
        // The custom edit listener backs the look-up button bound to SHOP_NUM. The change listener
        // reacts to a typed or picked shop number.
        column7.addColumnCustomEditListener(new  MasterDataSetShopNumColumnCustomEditListener());
        column7.addColumnChangeListener(new  MasterDataSetShopNumColumnChangeListener());
        Column column8 = new Column();
        column8.setModel("SHOP.SHOP_NAME");
        Column column9 = new Column();
        column9.setModel("CUO.RCC_ID");
        column9.addColumnCustomEditListener(new  MasterDataSetRccIdColumnCustomEditListener());
        column9.addColumnChangeListener(new MasterDataSetRccIdColumnChangeListener());
        column9.setVisible(0);
        Column column10 = new Column();
        // The pick list shows RCC_NAME from circleDataSet and writes the chosen row's RCC_ID into this
        // row's RCC_ID. The final true enforces the lookup, so the name must exist in circleDataSet.
        column10.setPickList(new PickListDescriptor(circleDataSet,
                                                                                                new String[] {"RCC_ID"},
                                                                                                new String[] {"RCC_NAME"},
                                                                                                new String[] {"RCC_ID"},
                                                                                                "RCC_NAME", true));
        column10.setModel("RCC.RCC_NAME");
        Column column11 = new Column();
        column11.setModel("CUO.FSCL_UNIT_ID");
        column11.setVisible(0);
        Column column12 = new Column();
        column12.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column column13 = new Column();
        column13.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column column14 = new Column();
        column14.setModel("CUO.EX_SYS_ID");
        column14.setVisible(0);
        Column column15 = new Column();
        // Here dataSet9's CODE is copied into EX_SYS_ID and DESCRIPTION is what the combo shows. The
        // same CODE/DESCRIPTION pattern is used for every SYS_CODE_DESC column below.
        column15.setPickList(new PickListDescriptor(dataSet9,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"EX_SYS_ID"},
                                                                                                "DESCRIPTION", true));
        column15.setModel("SYS_CODE_DESC.EX_SYS_DESC");
        Column column16 = new Column();
        column16.setModel("CUO.EX_CUO_NUM");
        Column column17 = new Column();
        column17.setModel("CUO.EX_CUST_CODE");
        column17.addColumnChangeListener(new MasterDataSetExCustCodeColumnChangeListener());
        Column column18 = new Column();
    
        // This stays hidden. Only its description column, column19, is shown, and column19 is
        // read-only, so the source document type cannot be picked here.
        column18.setVisible(0);
        column18.setModel("CUO.SRC_DOC_TYPE");
        Column column19 = new Column();
        column19.setPickList(new PickListDescriptor(dataSet13,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"SRC_DOC_TYPE"},
                                                                                                "DESCRIPTION", true));
        column19.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        column19.setEditable(false);
        Column column20 = new Column();
        column20.setVisible(0);
        column20.setModel("CUO.SRC_DOC_UNIT_ID");
        Column column21 = new Column();
        column21.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
        column21.setVisible(0);
        Column column22 = new Column();
        column22.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
        column22.setVisible(0);
        Column column23 = new Column();
        column23.setModel("CUO.SRC_DOC_NUM");
        // The source document number is read-only in the data set. The field bound to it only gets a
        // mouse listener, not editing.
        column23.setEditable(false);
        Column column24 = new Column();
        column24.setModel("CUO.CUST_ID");
        column24.setVisible(0);
        Column column25 = new Column();
        column25.setModel("CUST.CUST_CODE");
        Column column26 = new Column();
        column26.setModel("CUST.CUST_NUM");
        column26.addColumnCustomEditListener(new  MasterDataSetCustNumColumnCustomEditListener());
        column26.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
        Column column27 = new Column();
        column27.setModel("CUO.CUST_OWNER_ID");
        column27.setVisible(0);
        Column column28 = new Column();
        column28.setModel("CUO.CARD_NUM");
        // The card password column is hidden. The password field on the customer tab is not bound to
        // it and starts invisible.
        column28.addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
        Column column29 = new Column();
        column29.setVisible(0);
        column29.setModel("CARD.CARD_PSWD");
        Column column30 = new Column();
        column30.setModel("CUO.CUST_VALD");
        column30.setVisible(0);
        Column column31 = new Column();
        column31.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
        // booleanDataSet is shared by every yes/no column: CUST_VALD, ALLOC_INVD, CIV_REQD, FREE_PSTG,
        // EFFECTIVE, SUSPENDED, CANCELLED, CLOSED and AUTO_ADM. Changing its rows changes all of them.
        column31.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"CUST_VALD"},
                                                                                                "DESCRIPTION", true));
        Column column32 = new Column();
        column32.setModel("CUO.REQD_DATE");
        Column column33 = new Column();
        column33.setModel("CUO.EXPD_DATE");
        Column column34 = new Column();
        column34.setModel("CUO.ALLOC_INVD");
        column34.setVisible(0);
        Column column35 = new Column();
        column35.setModel("SYS_CODE_DESC.ALLOC_INVD_DESC");
        column35.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"ALLOC_INVD"},
                                                                                                "DESCRIPTION", true));
        Column column36 = new Column();
        column36.setModel("CUO.DELIV_WAY");
        column36.addColumnChangeListener(new MasterDataSetDelivWayColumnChangeListener());
        column36.setVisible(0);
        Column column37 = new Column();
        column37.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
        column37.setPickList(new PickListDescriptor(auxDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"DELIV_WAY"},
                                                                                                "DESCRIPTION", true));
        Column column38 = new Column();
        column38.setModel("CUO.RTN_WAY");
        column38.setVisible(0);
        Column column39 = new Column();
        column39.setModel("SYS_CODE_DESC.RTN_WAY_DESC");
        column39.setPickList(new PickListDescriptor(dataSet5,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"RTN_WAY"},
                                                                                                "DESCRIPTION", true));
        Column column40 = new Column();
        column40.setVisible(0);
        column40.setModel("CUO.FCH_UNIT_ID");
        Column column41 = new Column();
        column41.setVisible(0);
        column41.setModel("CUO.FCH_SHOP_ID");
        Column column42 = new Column();
        column42.addColumnCustomEditListener(new MasterDataSetFchShopNumColumnCustomEditListener());
        column42.addColumnChangeListener(new  MasterDataSetFchShopNumColumnChangeListener());
        column42.setModel("FCH_SHOP.FCH_SHOP_NUM");
        Column column43 = new Column();
        column43.setModel("FCH_SHOP.FCH_SHOP_NAME");
        Column column44 = new Column();
        column44.setVisible(0);
        column44.setModel("CUO.FWDR_ID");
        Column column45 = new Column();
        column45.addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
        column45.addColumnChangeListener(new  MasterDataSetFwdrNumColumnChangeListener());
        column45.setModel("FORWARDER.FWDR_NUM");
        Column column46 = new Column();
        column46.setModel("FORWARDER.FWDR_NAME");
        Column column47 = new Column();
        column47.setModel("CUO.CUST_PSTD");
        Column column48 = new Column();
        column48.setModel("CUO.CUST_PVN");
        Column column49 = new Column();
        column49.setModel("CUO.CUST_CTY");
        Column column50 = new Column();
        column50.setModel("CUO.CUST_DIST");
        Column column51 = new Column();
        column51.addColumnCustomEditListener(new MasterDataSetAddressColumnCustAddrEditListener());
        // Marking the address custom-editable lets the button beside the address field open the editor
        // registered on the line above. Plain typing still goes straight into the column.
        column51.setCustomEditable(true);
        column51.setModel("CUO.CUST_ADDR");
        Column column52 = new Column();
        column52.setModel("CUO.CUST_COM");
        Column column53 = new Column();
        column53.setModel("CUO.CUST_NAME");
        Column column54 = new Column();
        column54.setModel("CUO.CUST_TEL_NUM");
        column54.addColumnChangeListener(new MasterDataSetCustTelNumColumnChangeListener());
        Column column55 = new Column();
        column55.setModel("CUO.CUST_MBL_NUM");
        column55.addColumnChangeListener(new MasterDataSetCustMblNumColumnChangeListener());
        Column column56 = new Column();
        column56.setModel("CUO.STL_WAY");
        column56.setVisible(0);
        Column column57 = new Column();
        column57.setModel("SYS_CODE_DESC.STL_WAY_DESC");
        column57.setPickList(new PickListDescriptor(dataSet10,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"STL_WAY"},
                                                                                                "DESCRIPTION", true));
        Column column58 = new Column();
        column58.setModel("CUO.CIV_REQD");
        column58.setVisible(0);
        Column column59 = new Column();
        column59.setModel("SYS_CODE_DESC.CIV_REQD_DESC");
        column59.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"CIV_REQD"},
                                                                                                "DESCRIPTION", true));
        Column column60 = new Column();
        column60.setModel("CUO.CIV_TITLE");
        Column column61 = new Column();
        column61.setModel("CUO.CIV_CNT");
        Column column62 = new Column();
        column62.setModel("CUO.TTL_INIT_QTY");
        Column column63 = new Column();
        column63.setModel("CUO.TTL_INIT_VAL");
        Column column64 = new Column();
        column64.setModel("CUO.TTL_QTY");
        Column column65 = new Column();
        column65.setModel("CUO.TTL_VAL");
        Column column66 = new Column();
        column66.setModel("CUO.TTL_DELIV_QTY");
        Column column67 = new Column();
        column67.setModel("CUO.TTL_DELIV_VAL");
        Column column68 = new Column();
        column68.setModel("CUO.TTL_RTN_QTY");
        Column column69 = new Column();
        column69.setModel("CUO.TTL_RTN_VAL");
        Column column70 = new Column();
        column70.setModel("CUO.TTL_RPL_QTY");
        Column column71 = new Column();
        column71.setModel("CUO.TTL_RPL_VAL");
        Column column72 = new Column();
        column72.setModel("CUO.TTL_MISC_FEE");
        Column column73 = new Column();
        column73.setModel("CUO.TTL_PAY_VAL");
        Column column74 = new Column();
        column74.setModel("CUO.PAY_TH_VAL");
        Column column75 = new Column();
        column75.setModel("CUO.FREE_PSTG");
        // A change to the free-postage flag is handled by this listener. The visible FREE_PSTG_DESC
        // combo writes FREE_PSTG through its pick list, which fires it.
        column75.addColumnChangeListener(new MasterDataSetColumnFreePstgChangeListener());
        column75.setVisible(0);
        
        Column column76 = new Column();
        column76.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
        column76.setPickList(new PickListDescriptor(booleanDataSet,
                        new String[] {"CODE"},
                        new String[] {"DESCRIPTION"},
                        new String[] {"FREE_PSTG"},
                        "DESCRIPTION", true));
    
        Column column77 = new Column();
        column77.setModel("CUO.FREIGHT");
        Column column78 = new Column();
        column78.setModel("CUO.OPR_ID");
        column78.setVisible(0);
        Column column79 = new Column();
        column79.setModel("OPR.OPR_NUM");
        Column column80 = new Column();
        column80.setModel("OPR.OPR_NAME");
        Column column81 = new Column();
        column81.setModel("CUO.OP_TIME");
        Column column82 = new Column();
        column82.setModel("CUO.SMTR_ID");
        column82.setVisible(0);
        Column column83 = new Column();
        column83.setModel("SMTR.SMTR_NUM");
        Column column84 = new Column();
        column84.setModel("SMTR.SMTR_NAME");
        Column column85 = new Column();
        column85.setModel("CUO.SMT_TIME");
        Column column86 = new Column();
        column86.setModel("CUO.CLSR_ID");
        column86.setVisible(0);
        Column column87 = new Column();
        column87.setModel("CLSR.CLSR_NUM");
        Column column88 = new Column();
        column88.setModel("CLSR.CLSR_NAME");
        Column column89 = new Column();
        column89.setModel("CUO.CLS_TIME");
        Column column90 = new Column();
        column90.setModel("CUO.EFFECTIVE");
        column90.setVisible(0);
        Column column91 = new Column();
        column91.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        column91.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"EFFECTIVE"},
                                                                                                "DESCRIPTION", true));
        Column column92 = new Column();
        column92.setModel("CUO.PROGRESS");
        column92.setVisible(0);
        Column column93 = new Column();
        column93.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column93.setPickList(new PickListDescriptor(dataSet4,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"PROGRESS"},
                                                                                                "DESCRIPTION", true));
        Column column94 = new Column();
        column94.setVisible(0);
        column94.setModel("CUO.SUSPENDED");
        Column column95 = new Column();
        column95.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"SUSPENDED"},
                                                                                                "DESCRIPTION", true));
        column95.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        Column column96 = new Column();
        column96.setVisible(0);
        column96.setModel("CUO.CANCELLED");
        Column column97 = new Column();
        column97.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"CANCELLED"},
                                                                                                "DESCRIPTION", true));
        column97.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        Column column98 = new Column();
        column98.setVisible(0);
        column98.setModel("CUO.CLOSED");
        Column column99 = new Column();
        column99.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                new String[] {"CODE"},
                                                                                                new String[] {"DESCRIPTION"},
                                                                                                new String[] {"CLOSED"},
                                                                                                "DESCRIPTION", true));
        column99.setModel("SYS_CODE_DESC.CLOSED_DESC");
        Column column100 = new Column();
        column100.setVisible(0);
        column100.setModel("CUO.AUTO_ADM");
        Column column101 = new Column();
        column101.setPickList(new PickListDescriptor(booleanDataSet,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"AUTO_ADM"},
                                                                                                 "DESCRIPTION", true));
        column101.setModel("SYS_CODE_DESC.AUTO_ADM_DESC");
        // Auto-admission state, count and last time are read-only here. They are switched only through
        // the enable and disable actions in the operations menu.
        column101.setEditable(false);
        Column column102 = new Column();
        column102.setModel("CUO.ADM_TIMES");
        column102.setEditable(false);
        Column column103 = new Column();
        column103.setModel("CUO.LAST_ADM_TIME");
        column103.setEditable(false);
        Column column104 = new Column();
        column104.setModel("CUO.AP_BAL");
        Column column105 = new Column();
        column105.setModel("CUO.AP_TH_RATE");
        Column column106 = new Column();
        column106.setModel("CUO.AP_TH_BAL");
        Column column107 = new Column();
        column107.setModel("CUO.CPO_NUM");
        column107.setEditable(false);
        Column column108 = new Column();
        column108.setModel("CUO.REMARKS");
        Column column109 = new Column();
        column109.setModel("CUO.SLR_MSG");
        Column column110 = new Column();
        column110.setModel("CUO.BYR_MSG");
        Column column111 = new Column();
        column111.setModel("CUO.BASE_CUO_NUM");
        column111.setEditable(false);
        Column column112 = new Column();
        column112.setVisible(0);
        column112.setModel("CUO.CUO_ATTR_1");
        Column column113 = new Column();
        column113.setPickList(new PickListDescriptor(attr1DataSet,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"CUO_ATTR_1"},
                                                                                                 "DESCRIPTION", true));
        column113.setModel("SYS_CODE_DESC.CUO_ATTR_1_DESC");
        Column column114 = new Column();
        column114.setVisible(0);
        column114.setModel("CUO.CUO_ATTR_2");
        Column column115 = new Column();
        column115.setPickList(new PickListDescriptor(attr2DataSet,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"CUO_ATTR_2"},
                                                                                                 "DESCRIPTION", true));
        column115.setModel("SYS_CODE_DESC.CUO_ATTR_2_DESC");
        Column column116 = new Column();
        column116.setModel("CUO.TTL_QTY");
        // This column reuses the TTL_QTY model but gets its own name, so it does not clash with the
        // real TTL_QTY column. setCalcType(2) together with setAgg makes it an aggregate, and the null
        // group list sums over every row. For rows with TTL_QTY 3, 4 and 5 the value is 12.
        column116.setColumnName("TTL_QTY_SUM");
        column116.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        column116.setCalcType(2);
        Column column117 = new Column();
        column117.setModel("CUO.TTL_VAL");
        // This is the same pattern as TTL_QTY_SUM, applied to TTL_VAL. The footer label TTL_VAL_SUM
        // shows this total across all listed orders.
        column117.setColumnName("TTL_VAL_SUM");
        column117.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        column117.setCalcType(2);
        Column column118 = new Column();
        column118.setModel("CUO.TTL_PAY_VAL");
        // This sums TTL_PAY_VAL over all master rows for the footer. With no rows the footer label
        // keeps the "0" set on it.
        column118.setColumnName("TTL_PAY_VAL_SUM");
        column118.setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
        column118.setCalcType(2);

        // The order of this array is the column order of the data set and so the default column order
        // of the list table. It is deliberately not numeric: the operator, submitter and closer
        // columns (78–89) follow column31, and FREE_PSTG, its description and FREIGHT (75–77) come
        // before the fee and payment totals (72–74). Moving entries reorders the table.
        masterDataSet.setColumns(new Column[] {  column,
                                                         column1,
                                                         column2,
                                                         column3,
                                                         column4,
                                                         column5,
                                                         column6,
                                                         column7,
                                                         column8,
                                                         column9,
                                                         column10,
                                                         column11,
                                                         column12,
                                                         column13,
                                                         column14,
                                                         column15,
                                                         column16,
                                                         column17,
                                                         column18,
                                                         column19,
                                                         column20,
                                                         column21,
                                                         column22,
                                                         column23,
                                                         column24,
                                                         column25,
                                                         column26,
                                                         column27,
                                                         column28,
                                                         column29,
                                                         column30,
                                                         column31,
                                                         column78,
                                                         column79,
                                                         column80,
                                                         column81,
                                                         column82,
                                                         column83,
                                                         column84,
                                                         column85,
                                                         column86,
                                                         column87,
                                                         column88,
                                                         column89,
                                                         column32,
                                                         column33,
                                                         column34,
                                                         column35,
                                                         column36,
                                                         column37,
                                                         column38,
                                                         column39,
                                                         column40,
                                                         column41,
                                                         column42,
                                                         column43,
                                                         column44,
                                                         column45,
                                                         column46,
                                                         column47,
                                                         column48,
                                                         column49,
                                                         column50,
                                                         column51,
                                                         column52,
                                                         column53,
                                                         column54,
                                                         column55,
                                                         column56,
                                                         column57,
                                                         column58,
                                                         column59,
                                                         column60,
                                                         column61,
                                                         column62,
                                                         column63,
                                                         column64,
                                                         column65,
                                                         column66,
                                                         column67,
                                                         column68,
                                                         column69,
                                                         column70,
                                                         column71,
                                                         column75,
                                                         column76,
                                                         column77,
                                                         column72,
                                                         column73,
                                                         column74,
                                                         column90,
                                                         column91,
                                                         column92,
                                                         column93,
                                                         column94,
                                                         column95,
                                                         column96,
                                                         column97,
                                                         column98,
                                                         column99,
                                                         column100,
                                                         column101,
                                                         column102,
                                                         column103,
                                                         column104,
                                                         column105,
                                                         column106,
                                                         column107,
                                                         column108,
                                                         column109,
                                                         column110,
                                                         column111,
                                                         column112,
                                                         column113,
                                                         column114,
                                                         column115,
                                                         column116,
                                                         column117,
                                                         column118});
        // The master data set is opened only after all columns, listeners and pick lists are attached.
        // Columns set on an open data set would need a restructure.
        masterDataSet.open();
        // This local shadows the field with the same object. Every setDataSet(masterDataSet) below
        // therefore binds to the frame's master data set.
        StorageDataSet masterDataSet = this.masterDataSet;
        Column column119 = new Column();
        column119.setModel("CUO_DTL.PROD_ID");
        column119.setVisible(0);
        Column column120 = new Column();
        column120.setModel("CUO_DTL.EX_PROD_CODE");
        Column column121 = new Column();
        column121.setModel("PRODUCT.PROD_CODE");
        // The product code is custom-editable so a look-up can fill it. The change listener reacts to
        // the entered code.
        column121.setCustomEditable(true);
        column121.addColumnCustomEditListener(new  DetailDataSetProdCodeColumnCustomEditListener());
        column121.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

        Column column122 = new Column();
        column122.setModel("PROD_CLS.PROD_CLS_ID");
        column122.setVisible(0);
        Column column123 = new Column();
        column123.setModel("PROD_CLS.PROD_CLS_CODE");
        column123.setCustomEditable(true);
        column123.addColumnCustomEditListener(new  DetailDataSetProdClsCodeColumnCustomEditListener());
        column123.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        // The class code is hidden but keeps its look-up and change listeners, so it can still be set
        // from code or from the assistance panels.
        column123.setVisible(0);
        Column column124 = new Column();
        column124.setModel("PROD_CLS.PROD_NAME");
        column124.setEditable(false);

        Column column125 = new Column();
        column125.setModel("PROD_CLS.SPEC_GRP_ID");
        column125.setVisible(0);
        Column column126 = new Column();
        column126.setModel("PROD_CLS.QTY_DIGIT");
        column126.setVisible(0);
        Column column127 = new Column();
        column127.setModel("PRODUCT.COLOR_ID");
        column127.addColumnChangeListener(new  DetailDataSetColorIdColumnChangeListener());
        column127.setVisible(0);
        Column column128 = new Column();
        column128.setModel("COLOR.COLOR_CODE");
        column128.setCustomEditable(true);
        column128.addColumnCustomEditListener(new  DetailDataSetColorCodeColumnCustomEditListener());
        // Color code and color name both use colorDataSet keyed on COLOR_ID. Picking either writes
        // COLOR_ID, and the COLOR_ID change listener then runs.
        column128.setPickList(new PickListDescriptor(colorDataSet,
                                                                                                 new String[] {"COLOR_ID"},
                                                                                                 new String[] {"COLOR_CODE"},
                                                                                                 new String[] {"COLOR_ID"},
                                                                                                 "COLOR_CODE", true));
        column128.setVisible(0);
        Column column129 = new Column();
        column129.setModel("COLOR.COLOR_NAME");
        column129.setEditable(false);
        column129.setPickList(new PickListDescriptor(colorDataSet,
                                                                                                 new String[] {"COLOR_ID"},
                                                                                                 new String[] {"COLOR_NAME"},
                                                                                                 new String[] {"COLOR_ID"},
                                                                                                 "COLOR_NAME", true));     
        Column column130 = new Column();
        column130.setModel("PRODUCT.SPEC_ID");
        column130.setVisible(0);
        Column column131 = new Column();
        column131.setModel("SPEC.SPEC_CODE");
        // SPEC_CODE, SPEC_NUM and SPEC_NAME all look up dataSet1 through SPEC_ID. They stay consistent
        // because they share one key.
        column131.setPickList(new PickListDescriptor(dataSet1,
                                                                                                 new String[] {"SPEC_ID"},
                                                                                                 new String[] {"SPEC_CODE"},
                                                                                                 new String[] {"SPEC_ID"},
                                                                                                 "SPEC_CODE", true));

        column131.setVisible(0);
        Column column132 = new Column();
        column132.setModel("SPEC.SPEC_NUM");
        column132.setPickList(new PickListDescriptor(dataSet1,
                                                                                                 new String[] {"SPEC_ID"},
                                                                                                 new String[] {"SPEC_NUM"},
                                                                                                 new String[] {"SPEC_ID"},
                                                                                                 "SPEC_NUM", true));

        column132.setVisible(0);
        Column column133 = new Column();
        column133.setModel("SPEC.SPEC_NAME");
        column133.setEditable(false);
        column133.setPickList(new PickListDescriptor(dataSet1,
                                                                                                 new String[] {"SPEC_ID"},
                                                                                                 new String[] {"SPEC_NAME"},
                                                                                                 new String[] {"SPEC_ID"},
                                                                                                 "SPEC_NAME", true));     
        Column column134 = new Column();
        column134.setModel("PRODUCT.EDITION");
        column134.setCustomEditable(true);
        column134.addColumnCustomEditListener(new  DetailDataSetEditionColumnCustomEditListener());

        column134.setVisible(0);
        Column column135 = new Column();
        column135.setModel("SYS_CODE_DESC.EDITION_DESC");
        column135.setEditable(false);
        column135.setPickList(new PickListDescriptor(dataSet2,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"EDITION"},
                                                                                                 "DESCRIPTION", true));   
        Column column136 = new Column();
        column136.setModel("CUO_DTL.LINE_NUM");
        column136.setVisible(0);
        Column column137 = new Column();
        column137.setModel("CUO_DTL.ROW_NUM");
        column137.setVisible(0);
        Column column138 = new Column();
        column138.setModel("CUO_DTL.INIT_UNIT_PRICE");
        column138.setEditable(false);
        Column column139 = new Column();
        column139.setModel("CUO_DTL.INIT_DISC_RATE");
        column139.setEditable(false);
        Column column140 = new Column();
        column140.setModel("CUO_DTL.INIT_FNL_PRICE");
        column140.setEditable(false);
        Column column141 = new Column();
        column141.setModel("CUO_DTL.INIT_QTY");
        column141.setEditable(false);
        Column column142 = new Column();
        column142.setModel("CUO_DTL.INIT_VAL");
        column142.setEditable(false);
        Column column143 = new Column();
        column143.setModel("CUO_DTL.UNIT_PRICE");
        // Unit price, discount rate, final price and quantity each have a change listener. Value (VAL)
        // is read-only, so it changes only through these listeners.
        column143.addColumnChangeListener(new  DetailDataSetUnitPriceColumnChangeListener());
        Column column144 = new Column();
        column144.setModel("CUO_DTL.DISC_RATE");
        column144.addColumnChangeListener(new  DetailDataSetDiscRateColumnChangeListener());
        Column column145 = new Column();
        column145.setModel("CUO_DTL.FNL_PRICE");
        column145.addColumnChangeListener(new  DetailDataSetFnlPriceColumnChangeListener());
        Column column146 = new Column();
        column146.setModel("CUO_DTL.QTY");
        column146.addColumnChangeListener(new  DetailDataSetQtyColumnChangeListener());
        Column column147 = new Column();
        column147.setModel("CUO_DTL.VAL");
        // Delivered, returned and replaced quantities and values are read-only in the detail. They are
        // tracked by the business, not typed here.
        column147.setEditable(false);
        Column column148 = new Column();
        column148.setEditable(false);
        column148.setModel("CUO_DTL.DELIV_QTY");
        Column column149 = new Column();
        column149.setEditable(false);
        column149.setModel("CUO_DTL.DELIV_VAL");
        Column column150 = new Column();
        column150.setEditable(false);
        column150.setModel("CUO_DTL.RTN_QTY");
        Column column151 = new Column();
        column151.setEditable(false);
        column151.setModel("CUO_DTL.RTN_VAL");
        Column column152 = new Column();
        column152.setEditable(false);
        column152.setModel("CUO_DTL.RPL_QTY");
        Column column153 = new Column();
        column153.setEditable(false);
        column153.setModel("CUO_DTL.RPL_VAL");
        Column column154 = new Column();
        column154.setModel("CUO_DTL.SELLER_ID");
        column154.setVisible(0);
        Column column155 = new Column();
        column155.setModel("SELLER.SELLER_NUM");
        column155.setCustomEditable(true);
        column155.addColumnCustomEditListener(new DetailDataSetSellerNumColumnCustomEditListener());
        column155.addColumnChangeListener(new  DetailDataSetSellerNumColumnChangeListener());
        Column column156 = new Column();
        column156.setModel("SELLER.SELLER_NAME");
        column156.setEditable(false);
        Column column157 = new Column();
        column157.setModel("CUO_DTL.REMARKS");
        Column column158 = new Column();
        column158.setVisible(0);
        column158.setModel("CUO_DTL.CUO_DTL_ATTR_1");
        Column column159 = new Column();
        column159.setPickList(new PickListDescriptor(dataSet11,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"CUO_DTL_ATTR_1"},
                                                                                                 "DESCRIPTION", true));
        column159.setModel("SYS_CODE_DESC.CUO_DTL_ATTR_1_DESC");
        Column column160 = new Column();
        column160.setVisible(0);
        column160.setModel("CUO_DTL.CUO_DTL_ATTR_2");
        Column column161 = new Column();
        column161.setPickList(new PickListDescriptor(dataSet12,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"CUO_DTL_ATTR_2"},
                                                                                                 "DESCRIPTION", true));
        column161.setModel("SYS_CODE_DESC.CUO_DTL_ATTR_2_DESC");
        Column column162 = new Column();
        column162.setModel("CUO_DTL.QTY");
        // QTY_SUM is the total of QTY over all detail rows. It is bound to the detail summary label,
        // so with rows of quantity 2 and 3 the label shows 5.
        column162.setColumnName("QTY_SUM");
        column162.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column162.setCalcType(2);
        Column column163 = new Column();
        column163.setModel("CUO_DTL.VAL");
        column163.setColumnName("VAL_SUM");
        column163.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column163.setCalcType(2);
        Column column164 = new Column();
        column164.setVisible(0);
        // This holds the largest LINE_NUM among detail rows. For rows numbered 1, 2 and 5 it is 5, not
        // the row count of 3.
        column164.setAgg(new AggDescriptor(null, "LINE_NUM",  new MaxAggOperator()));
        column164.setCalcType(2);
        column164.setModel("CUO_DTL.LINE_NUM");
        column164.setColumnName("MAX_LINE_NUM");
        Column column165 = new Column();
        column165.setVisible(0);
        // This holds the largest ROW_NUM in the same way, kept separately from LINE_NUM.
        column165.setAgg(new AggDescriptor(null, "ROW_NUM",  new MaxAggOperator()));
        column165.setCalcType(2);
        column165.setModel("CUO_DTL.ROW_NUM");
        column165.setColumnName("MAX_ROW_NUM");
        // Array order sets the detail column order. EX_PROD_CODE (120) and REMARKS sit after the
        // attributes, and the INIT_* columns (138–142) come last, after the aggregates.
        detailDataSet.setColumns(new Column[]{column119,
                                                         column121,
                                                         column122,
                                                         column123,
                                                         column124,
                                                         column125,
                                                         column126,
                                                         column127,
                                                         column128,
                                                         column129,
                                                         column130,
                                                         column131,
                                                         column132,
                                                         column133,
                                                         column134,
                                                         column135,
                                                         column136,
                                                         column137,
                                                         column143,
                                                         column144,
                                                         column145,
                                                         column146,
                                                         column147,
                                                         column148,
                                                         column149,
                                                         column150,
                                                         column151,
                                                         column152,
                                                         column153,
                                                         column154,
                                                         column155,
                                                         column156,
                                                         column158,
                                                         column159,
                                                         column160,
                                                         column161,
                                                         column120,
                                                         column157,
                                                         column162,
                                                         column163,
                                                         column164,
                                                         column165,
                                                         column138,
                                                         column139,
                                                         column140,
                                                         column141,
                                                         column142});
        // The detail data set is opened after its columns are complete. The navigation listener is
        // added after opening, so the opening itself does not trigger it.
        detailDataSet.open();
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        // The TdDataSet is created after the detail data set opens. Its navigation and key-validation
        // listeners are separate from the detail listeners.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addNavigationListener(
                new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener()); 
        
        Column column166 = new Column();
        column166.setVisible(0);
        column166.setModel("CUO_MISC_FEE.LINE_NUM");
        Column column167 = new Column();
        column167.setVisible(0);
        column167.setModel("CUO_MISC_FEE.FEE_ITEM");
        Column column168 = new Column();
        column168.setPickList(new PickListDescriptor(dataSet14,
                                                                                                 new String[] {"CODE"},
                                                                                                 new String[] {"DESCRIPTION"},
                                                                                                 new String[] {"FEE_ITEM"},
                                                                                                 "DESCRIPTION", true));
        column168.setModel("SYS_CODE_DESC.FEE_ITEM_DESC");
        Column column169 = new Column();
        column169.setModel("CUO_MISC_FEE.MISC_FEE");
        Column column170 = new Column();
        column170.setVisible(0);
        column170.setModel("CUO_MISC_FEE.OPR_ID");
        Column column171 = new Column();
        column171.setVisible(0);
        column171.setModel("OPR.OPR_NUM");
        Column column172 = new Column();
        column172.setVisible(0);
        column172.setModel("OPR.OPR_NAME");
        Column column173 = new Column();
        column173.setVisible(0);
        column173.setModel("CUO_MISC_FEE.OP_TIME");
        Column column174 = new Column();
        column174.setModel("OPR.REMARKS");
        Column column175 = new Column();
        column175.setVisible(0);
        // This is MAX_LINE_NUM for misc-fee rows, the largest fee LINE_NUM. It uses the same name as
        // in the detail data set, but each data set keeps its own.
        column175.setAgg(new AggDescriptor(null, "LINE_NUM",  new MaxAggOperator()));
        column175.setCalcType(2);
        column175.setModel("CUO_MISC_FEE.LINE_NUM");
        column175.setColumnName("MAX_LINE_NUM");
    
    
        // The fee operator columns are hidden, while OPR.REMARKS stays visible in the fee table.
        miscFeeDataSet.setColumns(new Column[]{column166,
                        column167,
                        column168,
                        column169,
                        column170,
                        column171,
                        column172,
                        column173,
                        column174,
                        column175});
        // Store, load, provider, resolver and edit listeners are all attached before open(). This way
        // the first load already runs through the provider and the load listener.
        miscFeeDataSet.addStoreListener(new CuoMiscFeeDataSetStoreListener());
        miscFeeDataSet.addLoadListener(new CuoMiscFeeDataSetStoreLoadListener());
        miscFeeDataSet.setProvider(recordSetProvider);
        miscFeeDataSet.setResolver(resolver);
        miscFeeDataSet.addEditListener(new  CuoMiscFeeDataSetEditListener());
        miscFeeDataSet.open();

        setTitle(DataModel.getDefault().getCaption("CUO"));

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // The 5-pixel entries are spacer rows and columns. Components sit at the 0-width indices
        // between them: columns 1–2, 4–5, 7–8 and 10–11 on row 1.
        gridBagLayout1.rowHeights = new int[] {5, 0, 5};
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailSummaryExtendedPanel.setLayout(gridBagLayout1);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0.0);
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        gridBagLayout2.rowHeights = new int[] {0, 5, 0, 5};
        masterPanel.setLayout(gridBagLayout2);
        // Sizes are scaled by row height so they follow the font. With a 20-pixel row the list table
        // gets 240×200 and the detail table 640×260.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.
                getRowHeight() * 32,
                                                                                                     detailTable.getRowHeight() *
                                                                                                     13));
        label12 = new JLabel();
        label12.setText(DataModel.getDefault().getLabel("CUO.CUO_NUM"));
        masterPanel.add(label12, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        docNumberField = new JdbTextField();
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setEditable(false);
        docNumberField.setColumnName("CUO_NUM");
        docNumberField.setColumns(8);
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label10 = new JLabel();
        label10.setText(DataModel.getDefault().getLabel("CUO.DOC_DATE"));
        masterPanel.add(label10, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField3 = new JdbTextField();
        textField3.setDataSet(masterDataSet);
        textField3.setColumnName("DOC_DATE");
        textField3.setEditable(false);
        textField3.setColumns(10);
        masterPanel.add(textField3, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label11 = new JLabel();
        label11.setText(DataModel.getDefault().getLabel("CDO.FSCL_DATE"));
        masterPanel.add(label11, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        datePicker1 = new JdbDatePicker();
        datePicker1.setDataSet(masterDataSet);
        datePicker1.setColumnName("FSCL_DATE");
        masterPanel.add(datePicker1, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label9 = new JLabel();
        label9.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        // The activeCaption color marks labels set apart from the rest, here SHOP_NUM. It is also used
        // on RCC, ALLOC_INVD, CIV_REQD, FREE_PSTG and AUTO_ADM.
        label9.setForeground(SystemColor.activeCaption);
        masterPanel.add(label9,
                                        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                                                                     GridBagConstraints.WEST,
                                                                                     GridBagConstraints.NONE,
                                                                                     new Insets(0, 0, 0, 0), 0, 0));
        panel4 = new JPanel();
        panel4.setLayout(new BorderLayout());
        // The shop number field and its look-up button share one BorderLayout panel, so they fill a
        // single grid cell as one unit.
        masterPanel.add(panel4, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        shopNumField = new JdbTextField();
        shopNumField.setColumns(8);
        shopNumField.setDataSet(masterDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        panel4.add(shopNumField);
        shopNumQueryButton = dbButton1 = new JdbButton();
        // The button is bound to SHOP_NUM. Pressing it invokes the column's custom edit listener set
        // on column7.
        dbButton1.setDataSet(masterDataSet);
        dbButton1.setColumnName("SHOP_NUM");
        dbButton1.setMargin(new Insets(0, 0, 0, 0));
        dbButton1.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        panel4.add(dbButton1, BorderLayout.EAST);
        label8 = new JLabel();
        label8.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        masterPanel.add(label8,
                                        new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
                                                                                     GridBagConstraints.WEST,
                                                                                     GridBagConstraints.NONE,
                                                                                     new Insets(0, 0, 0, 0), 0, 0));
        textField1 = new JdbTextField();
        textField1.setDataSet(masterDataSet);
        textField1.setColumnName("SHOP_NAME");
        textField1.setEditable(false);
        masterPanel.add(textField1, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel = new JLabel();
        cardNumLabel.setForeground(SystemColor.activeCaption);
        cardNumLabel.setText(DataModel.getDefault().getLabel("RCC"));
        masterPanel.add(cardNumLabel,
                                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                                                     GridBagConstraints.WEST,
                                                                                     GridBagConstraints.NONE,
                                                                                     new Insets(0, 0, 0, 0), 0, 0));
        shopCombo = rccIdComboBox = comboBox10 = new JdbComboBox();
        // A prototype of five 'A' characters fixes the combo's preferred width instead of sizing it to
        // the longest RCC name.
        comboBox10.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
        comboBox10.setDataSet(masterDataSet);
        comboBox10.setColumnName("RCC_NAME");
        masterPanel.add(comboBox10, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label7 = new JLabel();
        detailSummaryExtendedPanel.add(label7,
                                                                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        label7.setText(DataModel.getDefault().getLabel("CUO.TTL_QTY"));
        dbLabel3 = new JdbLabel();
        dbLabel3.setDataSet(detailDataSet);
        dbLabel3.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(dbLabel3,
                                                                     new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        initValLabel = new JLabel();
        detailSummaryExtendedPanel.add(initValLabel,
                                                                     new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        initValLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_VAL"));
        dbLabel2 = new JdbLabel();
        dbLabel2.setDataSet(detailDataSet);
        dbLabel2.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(dbLabel2,
                                                                     new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();
        button2 = new JButton();
        button2.setAction(detailImportAction);
        // The text is cleared after setAction, because setAction copies the action's name onto the
        // button. This leaves an icon-only tool button.
        button2.setText("");
        detailToolBar.add(button2);
    
        detailToolBar.addSeparator();
        baseCuoButton = new JButton();
        baseCuoButton.setIcon(new ImageIcon(getClass().getClassLoader().
                getResource(
                "com/jalratro/workbench/resources/buttons/adjust.png")));
        baseCuoButton.setToolTipText(DataModel.getDefault().getCaption("PREVIEW"));
        baseCuoButton.addActionListener(new DetailAdjustPreviewActionListener());
        detailToolBar.add(baseCuoButton);
        detailToolBar.addSeparator();
        pssInfoCheckBox = checkBox3 = new JCheckBox();
        checkBox3.addItemListener(new DetailAssisInfoCheckItemListener());
        checkBox3.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(checkBox3);
        productInputCheckBox = new JCheckBox();
        productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(productInputCheckBox);
        checkBox1 = new JCheckBox();
        // The spread-out box uses an action listener rather than an item listener, so only user clicks
        // trigger it and programmatic setSelected calls do not.
        checkBox1.addActionListener(new DetailSpreadedCheckActionListener());
        checkBox1.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(checkBox1);
        freightPanel = new JPanel();
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        // The layout has 31 rows: fields on odd rows 1–29 and spacers between. Row 30 is added later
        // for the filler panel.
        gridBagLayout3.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        freightPanel.setLayout(gridBagLayout3);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                                            freightPanel, null);
        exSysIdLabel = new JLabel();
        freightPanel.add(exSysIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        exSysIdLabel.setText(DataModel.getDefault().getLabel("EX_SYS"));
        comboBox1 = new JdbComboBox();
        comboBox1.setDataSet(masterDataSet);
        comboBox1.setColumnName("EX_SYS_DESC");
        freightPanel.add(comboBox1, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        exCuoNumLabel = new JLabel();
        freightPanel.add(exCuoNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        exCuoNumLabel.setText(DataModel.getDefault().getLabel("CUO.EX_CUO_NUM"));
        textField5 = new JdbTextField();
        freightPanel.add(textField5, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        textField5.setDataSet(masterDataSet);
        textField5.setColumnName("EX_CUO_NUM");
        textField5.setColumns(8);
        exCustCodeLabel = new JLabel();
        exCustCodeLabel.setText(DataModel.getDefault().getLabel(
                "CUO.EX_CUST_CODE"));
        freightPanel.add(exCustCodeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField7 = new JdbTextField();
        textField7.setColumnName("EX_CUST_CODE");
        textField7.setDataSet(masterDataSet);
        textField7.setColumns(10);
        freightPanel.add(textField7, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label16 = new JLabel();
        label16.setText(DataModel.getDefault().getLabel("CUO.SRC_DOC_TYPE"));
        freightPanel.add(label16, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        comboBox2 = new JdbComboBox();
        comboBox2.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                8));
        comboBox2.setDataSet(masterDataSet);
        comboBox2.setColumnName("SRC_DOC_TYPE_DESC");
        freightPanel.add(comboBox2, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        hyperlinkLabel = label15 = new JLabel();
        label15.setText(DataModel.getDefault().getLabel("CUO.SRC_DOC_NUM"));
        freightPanel.add(label15, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField6 = new JdbTextField();
        textField6.setColumns(8);
        textField6.setDataSet(masterDataSet);
        textField6.setColumnName("SRC_DOC_NUM");
        textField6.addMouseListener(new SrcDocNumMouseListener());
        freightPanel.add(textField6, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label18 = new JLabel();
        label18.setText(DataModel.getDefault().getLabel("CUO.REQD_DATE"));
        freightPanel.add(label18, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        datePicker2 = new JdbDatePicker();
        datePicker2.setDataSet(masterDataSet);
        datePicker2.setColumnName("REQD_DATE");
        freightPanel.add(datePicker2, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        expdDateLabel = new JLabel();
        expdDateLabel.setText(DataModel.getDefault().getLabel("CUO.EXPD_DATE"));
        freightPanel.add(expdDateLabel, new GridBagConstraints(4, 5, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        datePicker3 = new JdbDatePicker();
        datePicker3.setDataSet(masterDataSet);
        datePicker3.setColumnName("EXPD_DATE");
        freightPanel.add(datePicker3, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label20 = new JLabel();
        label20.setForeground(SystemColor.activeCaption);
        label20.setText(DataModel.getDefault().getLabel("CUO.ALLOC_INVD"));
        freightPanel.add(label20,
                                         new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                                                                        GridBagConstraints.WEST,
                                                                                        GridBagConstraints.NONE,
                                                                                        new Insets(0, 0, 0, 0), 0, 0));
        comboBox3 = new JdbComboBox();
        comboBox3.setDataSet(masterDataSet);
        comboBox3.setColumnName("ALLOC_INVD_DESC");
        freightPanel.add(comboBox3, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivWayLabel = new JLabel();
        delivWayLabel.setText(DataModel.getDefault().getLabel("CUO.DELIV_WAY"));
        freightPanel.add(delivWayLabel, new GridBagConstraints(4, 7, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        comboBox4 = new JdbComboBox();
        comboBox4.setDataSet(masterDataSet);
        comboBox4.setColumnName("DELIV_WAY_DESC");
        freightPanel.add(comboBox4, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label22 = new JLabel();
        label22.setText(DataModel.getDefault().getLabel("CUO.RTN_WAY"));
        freightPanel.add(label22, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        comboBox5 = new JdbComboBox();
        comboBox5.setDataSet(masterDataSet);
        comboBox5.setColumnName("RTN_WAY_DESC");
        freightPanel.add(comboBox5, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fchShopLabel = new JLabel();
        fchShopLabel.setText(DataModel.getDefault().getLabel(
                "FCH_SHOP.FCH_SHOP_NUM"));
        freightPanel.add(fchShopLabel, new GridBagConstraints(1, 9, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        panel8 = new JPanel();
        panel8.setLayout(new BorderLayout());
        freightPanel.add(panel8, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fchShopNumField = new JdbTextField();
        fchShopNumField.setColumns(15);
        fchShopNumField.setDataSet(masterDataSet);
        fchShopNumField.setColumnName("FCH_SHOP_NUM");
        panel8.add(fchShopNumField);
        fchShopNumQueryButton = dbButton3 = new JdbButton();
        dbButton3.setMargin(new Insets(0, 0, 0, 0));
        dbButton3.setColumnName("FCH_SHOP_NUM");
        dbButton3.setDataSet(masterDataSet);
        dbButton3.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        panel8.add(dbButton3, BorderLayout.EAST);
        label26 = new JLabel();
        label26.setText(DataModel.getDefault().getLabel("FCH_SHOP.FCH_SHOP_NAME"));
        freightPanel.add(label26, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField10 = new JdbTextField();
        textField10.setColumns(15);
        textField10.setEditable(false);
        textField10.setDataSet(masterDataSet);
        textField10.setColumnName("FCH_SHOP_NAME");
        // The width of 4 spans columns 5–8, so the name field covers the remaining label/field pair on
        // this row.
        freightPanel.add(textField10, new GridBagConstraints(5, 9, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrLabel = new JLabel();
        fwdrLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
        freightPanel.add(fwdrLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        panel7 = new JPanel();
        panel7.setLayout(new BorderLayout());
        freightPanel.add(panel7, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrField = docNumField = new JdbTextField();
        docNumField.setColumns(15);
        docNumField.setDataSet(masterDataSet);
        docNumField.setColumnName("FWDR_NUM");
        panel7.add(docNumField);
        dbButton2 = new JdbButton();
        dbButton2.setMargin(new Insets(0, 0, 0, 0));
        dbButton2.setColumnName("FWDR_NUM");
        dbButton2.setDataSet(masterDataSet);
        dbButton2.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        panel7.add(dbButton2, BorderLayout.EAST);
        label24 = new JLabel();
        label24.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
        freightPanel.add(label24, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField8 = new JdbTextField();
        textField8.setColumns(15);
        textField8.setEditable(false);
        textField8.setDataSet(masterDataSet);
        textField8.setColumnName("FWDR_NAME");
        freightPanel.add(textField8, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        stlWayLabel = new JLabel();
        stlWayLabel.setText(DataModel.getDefault().getLabel("CUO.STL_WAY"));
        freightPanel.add(stlWayLabel, new GridBagConstraints(7, 11, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        comboBox7 = new JdbComboBox();
        comboBox7.setDataSet(masterDataSet);
        comboBox7.setColumnName("STL_WAY_DESC");
        freightPanel.add(comboBox7, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label29 = new JLabel();
        label29.setForeground(SystemColor.activeCaption);
        label29.setText(DataModel.getDefault().getLabel("CUO.CIV_REQD"));
        freightPanel.add(label29,
                                         new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                                                                        GridBagConstraints.WEST,
                                                                                        GridBagConstraints.NONE,
                                                                                        new Insets(0, 0, 0, 0), 0, 0));
        comboBox8 = new JdbComboBox();
        comboBox8.setDataSet(masterDataSet);
        comboBox8.setColumnName("CIV_REQD_DESC");
        freightPanel.add(comboBox8, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        civTitleLabel = new JLabel();
        freightPanel.add(civTitleLabel, new GridBagConstraints(4, 13, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        civTitleLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_TITLE"));
        srcDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        srcDocNumField.setColumnName("CIV_TITLE");
        // CIV_TITLE is held by the field named srcDocNumField. The name does not match the bound
        // column, so go by setColumnName.
        freightPanel.add(srcDocNumField, new GridBagConstraints(5, 13, 4, 1, 0.0,
                0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        civCntLabel = new JLabel();
        freightPanel.add(civCntLabel, new GridBagConstraints(1, 15, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        civCntLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_CNT"));
        customerField = new JdbTextField();
        customerField.setDataSet(masterDataSet);
        customerField.setColumnName("CIV_CNT");
        // The invoice count field spans 7 columns, which takes the whole row.
        freightPanel.add(customerField, new GridBagConstraints(2, 15, 7, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label32 = new JLabel();
        label32.setText(DataModel.getDefault().getLabel("CUO.TTL_INIT_QTY"));
        freightPanel.add(label32, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ttlInitQtyField = new JdbTextField();
        ttlInitQtyField.setDataSet(masterDataSet);
        ttlInitQtyField.setEditable(false);
        ttlInitQtyField.setColumnName("TTL_INIT_QTY");
        freightPanel.add(ttlInitQtyField, new GridBagConstraints(2, 17, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        statusLabel = new JLabel();
        statusLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_INIT_VAL"));
        freightPanel.add(statusLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField15 = new JdbTextField();
        textField15.setDataSet(masterDataSet);
        textField15.setColumnName("TTL_INIT_VAL");
        textField15.setEditable(false);
        freightPanel.add(textField15, new GridBagConstraints(5, 17, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label40 = new JLabel();
        label40.setText(DataModel.getDefault().getLabel("CUO.TTL_QTY"));
        freightPanel.add(label40, new GridBagConstraints(7, 17, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField22 = new JdbTextField();
        textField22.setDataSet(masterDataSet);
        textField22.setColumnName("TTL_QTY");
        textField22.setEditable(false);
        textField22.setColumns(8);
        freightPanel.add(textField22, new GridBagConstraints(8, 17, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label41 = new JLabel();
        label41.setText(DataModel.getDefault().getLabel("CUO.TTL_VAL"));
        freightPanel.add(label41, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField23 = new JdbTextField();
        textField23.setDataSet(masterDataSet);
        textField23.setColumnName("TTL_VAL");
        textField23.setEditable(false);
        textField23.setColumns(8);
        freightPanel.add(textField23, new GridBagConstraints(2, 19, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label34 = new JLabel();
        label34.setText(DataModel.getDefault().getLabel("CUO.TTL_DELIV_QTY"));
        freightPanel.add(label34, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField16 = new JdbTextField();
        textField16.setEditable(false);
        textField16.setDataSet(masterDataSet);
        textField16.setColumnName("TTL_DELIV_QTY");
        freightPanel.add(textField16, new GridBagConstraints(5, 19, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label35 = new JLabel();
        label35.setText(DataModel.getDefault().getLabel("CUO.TTL_DELIV_VAL"));
        freightPanel.add(label35, new GridBagConstraints(7, 19, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField17 = new JdbTextField();
        textField17.setDataSet(masterDataSet);
        textField17.setColumnName("TTL_DELIV_VAL");
        textField17.setEditable(false);
        freightPanel.add(textField17, new GridBagConstraints(8, 19, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label38 = new JLabel();
        label38.setText(DataModel.getDefault().getLabel("CUO.TTL_RTN_QTY"));
        freightPanel.add(label38, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField20 = new JdbTextField();
        textField20.setDataSet(masterDataSet);
        textField20.setColumnName("TTL_RTN_QTY");
        textField20.setEditable(false);
        freightPanel.add(textField20, new GridBagConstraints(2, 21, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label39 = new JLabel();
        label39.setText(DataModel.getDefault().getLabel("CUO.TTL_RTN_VAL"));
        freightPanel.add(label39, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField21 = new JdbTextField();
        textField21.setDataSet(masterDataSet);
        textField21.setColumnName("TTL_RTN_VAL");
        textField21.setEditable(false);
        freightPanel.add(textField21, new GridBagConstraints(5, 21, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custNameLabel = new JLabel();
        custNameLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_RPL_QTY"));
        freightPanel.add(custNameLabel, new GridBagConstraints(7, 21, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField18 = new JdbTextField();
        textField18.setDataSet(masterDataSet);
        textField18.setEditable(false);
        textField18.setColumnName("TTL_RPL_QTY");
        freightPanel.add(textField18, new GridBagConstraints(8, 21, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label37 = new JLabel();
        label37.setText(DataModel.getDefault().getLabel("CUO.TTL_RPL_VAL"));
        freightPanel.add(label37, new GridBagConstraints(1, 23, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField19 = new JdbTextField();
        textField19.setDataSet(masterDataSet);
        textField19.setColumnName("TTL_RPL_VAL");
        textField19.setEditable(false);
        freightPanel.add(textField19, new GridBagConstraints(2, 23, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label23 = new JLabel();
        label23.setForeground(SystemColor.activeCaption);
        label23.setText(DataModel.getDefault().getLabel("CUO.FREE_PSTG"));
        freightPanel.add(label23,
                                         new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0,
                                                                                        GridBagConstraints.WEST,
                                                                                        GridBagConstraints.NONE,
                                                                                        new Insets(0, 0, 0, 0), 0, 0));
        deliveryComboBox = comboBox6 = new JdbComboBox();
        comboBox6.setDataSet(masterDataSet);
        comboBox6.setColumnName("FREE_PSTG_DESC");
        freightPanel.add(comboBox6, new GridBagConstraints(2, 25, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        freightLabel = new JLabel();
        freightLabel.setText(DataModel.getDefault().getLabel("CUO.FREIGHT"));
        freightPanel.add(freightLabel, new GridBagConstraints(4, 25, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        freightField = new JdbTextField();
        freightField.setDataSet(masterDataSet);
        freightField.setColumnName("FREIGHT");
        freightPanel.add(freightField, new GridBagConstraints(5, 25, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        feeLabel = new JLabel();
        feeLabel.setText(DataModel.getDefault().getLabel("CUO.CPO_NUM"));
        freightPanel.add(feeLabel, new GridBagConstraints(7, 25, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField25 = new JdbTextField();
        textField25.setDataSet(masterDataSet);
        textField25.setColumnName("CPO_NUM");
        textField25.setEditable(false);
        freightPanel.add(textField25, new GridBagConstraints(8, 25, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // TTL_PAY_VAL and TTL_MISC_FEE are placed on row 23 next to TTL_RPL_VAL, although they are
        // added after the row-25 components.
        label47 = new JLabel();
        label47.setText(DataModel.getDefault().getLabel("CUO.TTL_PAY_VAL"));
        freightPanel.add(label47, new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField26 = new JdbTextField();
        textField26.setDataSet(masterDataSet);
        textField26.setColumnName("TTL_PAY_VAL");
        textField26.setEditable(false);
        textField26.setColumns(8);
        freightPanel.add(textField26, new GridBagConstraints(5, 23, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label69 = new JLabel();
        label69.setText(DataModel.getDefault().getLabel("CUO.TTL_MISC_FEE"));
        freightPanel.add(label69, new GridBagConstraints(7, 23, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField47 = new JdbTextField();
        textField47.setDataSet(masterDataSet);
        textField47.setColumnName("TTL_MISC_FEE");
        textField47.setEditable(false);
        textField47.setColumns(8);
        freightPanel.add(textField47, new GridBagConstraints(8, 23, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label55 = new JLabel();
        label55.setText(DataModel.getDefault().getLabel("CUO.OP_TIME"));
        freightPanel.add(label55, new GridBagConstraints(1, 27, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField34 = new JdbTextField();
        textField34.setDataSet(masterDataSet);
        textField34.setColumnName("OP_TIME");
        textField34.setEditable(false);
        textField34.setColumns(10);
        freightPanel.add(textField34, new GridBagConstraints(2, 27, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label45 = new JLabel();
        label45.setText(DataModel.getDefault().getLabel("CUO.SMT_TIME"));
        freightPanel.add(label45, new GridBagConstraints(4, 27, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField27 = new JdbTextField();
        textField27.setEditable(false);
        textField27.setDataSet(masterDataSet);
        textField27.setColumnName("SMT_TIME");
        textField27.setColumns(10);
        freightPanel.add(textField27, new GridBagConstraints(5, 27, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        clsTimeLabel = new JLabel();
        clsTimeLabel.setText(DataModel.getDefault().getLabel("CUO.CLS_TIME"));
        freightPanel.add(clsTimeLabel, new GridBagConstraints(7, 27, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField28 = new JdbTextField();
        textField28.setEditable(false);
        textField28.setDataSet(masterDataSet);
        textField28.setColumnName("CLS_TIME");
        textField28.setColumns(10);
        freightPanel.add(textField28, new GridBagConstraints(8, 27, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel5 = new JPanel();
        // This empty panel has weighty 1.0 on row 30 and takes all the extra height, which keeps the
        // fields packed at the top of the tab.
        freightPanel.add(panel5, new GridBagConstraints(1, 30, 9, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        custPanel = new JPanel();
        GridBagLayout gridBagLayout4 = new GridBagLayout();
        gridBagLayout4.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        gridBagLayout4.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        custPanel.setLayout(gridBagLayout4);
        detailPane.addTab(DataModel.getDefault().getCaption("CUST"), null,
                                            custPanel, null);
        custIdLabel = new JLabel();
        custPanel.add(custIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        custIdLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        panel16 = new JPanel();
        custPanel.add(panel16, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        panel16.setLayout(new BorderLayout());
        custNumField = new JdbTextField();
        panel16.add(custNumField, BorderLayout.CENTER);
        custNumField.setColumnName("CUST_NUM");
        custNumField.setDataSet(masterDataSet);
        custNumField.setColumns(10);
        dbButton4 = new JdbButton();
        // AFTER_LINE_ENDS places the button at the trailing edge, which is the right side in
        // left-to-right layouts. It is the same spot as EAST used elsewhere.
        panel16.add(dbButton4, BorderLayout.AFTER_LINE_ENDS);
        dbButton4.setColumnName("CUST_NUM");
        dbButton4.setDataSet(masterDataSet);
        dbButton4.setMargin(new Insets(0, 0, 0, 0));
        dbButton4.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        custNameLabel2 = new JLabel();
        custPanel.add(custNameLabel2, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        custNameLabel2.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
        contactField = new JdbTextField();
        custPanel.add(contactField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        contactField.setDataSet(masterDataSet);
        contactField.setColumnName("CUST_NAME");
        contactField.setColumns(8);
        label60 = new JLabel();
        label60.setText(DataModel.getDefault().getLabel("CUO.CUST_VALD"));
        custPanel.add(label60, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField38 = new JdbTextField();
        textField38.setEditable(false);
        textField38.setDataSet(masterDataSet);
        textField38.setColumnName("CUST_VALD_DESC");
        textField38.setColumns(8);
        custPanel.add(textField38, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel2 = new JLabel();
        custPanel.add(cardNumLabel2, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel2.setText(DataModel.getDefault().getLabel("CUO.CARD_NUM"));
        textField35 = new JdbTextField();
        custPanel.add(textField35, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        textField35.setDataSet(masterDataSet);
        textField35.setColumns(8);
        textField35.setColumnName("CARD_NUM");
        cardPasswordLabel = new JLabel();
        custPanel.add(cardPasswordLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        cardPasswordLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_PSWD"));
    
        // The card password label and field are created hidden. The field is a plain JPasswordField
        // not bound to any column, so nothing it holds reaches the data set by binding.
        cardPasswordLabel.setVisible(false);
    
        cardPasswordField = new JPasswordField();
        custPanel.add(cardPasswordField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        cardPasswordField.setVisible(false);
    
        custPstdLabel = new JLabel();
        custPstdLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_PSTD"));
        custPanel.add(custPstdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        custPstdField = new JdbTextField();
        custPstdField.setColumns(10);
        custPstdField.setDataSet(masterDataSet);
        custPstdField.setColumnName("CUST_PSTD");
        custPanel.add(custPstdField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custPvnLabel = new JLabel();
        custPvnLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_PVN"));
        custPanel.add(custPvnLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        custPvnField = new JdbTextField();
        custPvnField.setDataSet(masterDataSet);
        custPvnField.setColumnName("CUST_PVN");
        custPanel.add(custPvnField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custCtyLabel = new JLabel();
        custCtyLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_CTY"));
        custPanel.add(custCtyLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        custCtyField = new JdbTextField();
        custCtyField.setDataSet(masterDataSet);
        custCtyField.setColumnName("CUST_CTY");
        custPanel.add(custCtyField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custDistLabel = new JLabel();
        custDistLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_DIST"));
        custPanel.add(custDistLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        custDistField = new JdbTextField();
        custDistField.setDataSet(masterDataSet);
        custDistField.setColumnName("CUST_DIST");
        custPanel.add(custDistField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custAddrLabel = new JLabel();
        custAddrLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_ADDR"));
        custPanel.add(custAddrLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        panel17 = new JPanel();
        panel17.setLayout(new BorderLayout());
        custPanel.add(panel17, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custAddrField = new JdbTextField();
        custAddrField.setColumns(10);
        custAddrField.setDataSet(masterDataSet);
        custAddrField.setColumnName("CUST_ADDR");
        panel17.add(custAddrField);
        // Despite the name clearButton, this is the address look-up button bound to CUST_ADDR. It
        // triggers the address custom editor on column51.
        clearButton = new JdbButton();
        clearButton.setDataSet(masterDataSet);
        clearButton.setColumnName("CUST_ADDR");
        clearButton.setMargin(new Insets(0, 0, 0, 0));
        clearButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        panel17.add(clearButton, BorderLayout.EAST);
        custComLabel = new JLabel();
        custComLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_COM"));
        custPanel.add(custComLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // balanceField is bound to CUST_COM and amountField to CUST_TEL_NUM. The bound column, not the
        // field name, decides the content.
        balanceField = new JdbTextField();
        balanceField.setColumns(10);
        balanceField.setDataSet(masterDataSet);
        balanceField.setColumnName("CUST_COM");
        custPanel.add(balanceField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custTelNumLabel = new JLabel();
        custTelNumLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_TEL_NUM"));
        custPanel.add(custTelNumLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        amountField = new JdbTextField();
        amountField.setColumns(10);
        amountField.setDataSet(masterDataSet);
        amountField.setColumnName("CUST_TEL_NUM");
        custPanel.add(amountField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        custMblNumLabel = new JLabel();
        custMblNumLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_MBL_NUM"));
        custPanel.add(custMblNumLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField45 = new JdbTextField();
        textField45.setColumns(10);
        textField45.setDataSet(masterDataSet);
        textField45.setColumnName("CUST_MBL_NUM");
        custPanel.add(textField45,
                                    new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                                                                 GridBagConstraints.CENTER,
                                                                                 GridBagConstraints.HORIZONTAL,
                                                                                 new Insets(0, 0, 0, 0), 0, 0));
        panel18 = new JPanel();
        custPanel.add(panel18, new GridBagConstraints(1, 10, 5, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        attributePanel = new JPanel();
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        gridBagLayout5.rowHeights = new int[] {5, 0, 0, 5};
        gridBagLayout5.columnWidths = new int[] {5, 0, 0, 0, 0, 0, 5};
        attributePanel.setLayout(gridBagLayout5);
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), DataModel.getDefault().getCaption("EXTEND")),
                                            null,
                                            attributePanel, null);
        attr1Label = new JLabel();
        // Both extended attribute labels and combos start hidden. They stay hidden unless code
        // elsewhere shows them.
        attr1Label.setVisible(false);
        attr1Label.setText(DataModel.getDefault().getLabel("CUO.CUO_ATTR_1"));
        attributePanel.add(attr1Label, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        attr1ComboBox = new JdbComboBox();
        attr1ComboBox.setVisible(false);
        attr1ComboBox.setDataSet(masterDataSet);
        attr1ComboBox.setColumnName("CUO_ATTR_1_DESC");
        attributePanel.add(attr1ComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0,
                0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        attr2Label = new JLabel();
        attr2Label.setVisible(false);
        attr2Label.setText(DataModel.getDefault().getLabel("CUO.CUO_ATTR_2"));
        attributePanel.add(attr2Label, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        attr2ComboBox = new JdbComboBox();
        attr2ComboBox.setVisible(false);
        attr2ComboBox.setDataSet(masterDataSet);
        attr2ComboBox.setColumnName("CUO_ATTR_2_DESC");
        attributePanel.add(attr2ComboBox, new GridBagConstraints(5, 1, 1, 1, 1.0,
                0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel21 = new JPanel();
        attributePanel.add(panel21, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        panel9 = new JPanel();
        panel9.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("CUO.SLR_MSG"), null,
                panel9, null);
        scrollPane1 = new JScrollPane();
        panel9.add(scrollPane1);
        addressArea = new JdbTextArea();
        addressArea.setDataSet(masterDataSet);
        addressArea.setColumnName("SLR_MSG");
        scrollPane1.setViewportView(addressArea);
        panel10 = new JPanel();
        panel10.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("CUO.BYR_MSG"), null,
                panel10, null);
        scrollPane2 = new JScrollPane();
        panel10.add(scrollPane2);
        noteArea = new JdbTextArea();
        noteArea.setDataSet(masterDataSet);
        noteArea.setColumnName("BYR_MSG");
        scrollPane2.setViewportView(noteArea);
        panel12 = new JPanel();
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 0, 0, 5};
        panel12.setLayout(gridBagLayout6);
        detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                                            panel12, null);
        fsclUnitCodeLabel = new JLabel();
        fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
                "FSCL_UNIT.FSCL_UNIT_CODE"));
        panel12.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField30 = new JdbTextField();
        textField30.setEditable(false);
        textField30.setDataSet(masterDataSet);
        textField30.setColumnName("FSCL_UNIT_CODE");
        panel12.add(textField30, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label49 = new JLabel();
        label49.setText(DataModel.getDefault().getLabel(
                "FSCL_UNIT.FSCL_UNIT_NAME"));
        panel12.add(label49, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField29 = new JdbTextField();
        textField29.setEditable(false);
        textField29.setDataSet(masterDataSet);
        textField29.setColumnName("FSCL_UNIT_NAME");
        panel12.add(textField29, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label51 = new JLabel();
        label51.setForeground(SystemColor.activeCaption);
        label51.setText(DataModel.getDefault().getLabel("CUO.AUTO_ADM"));
        panel12.add(label51,
                                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.NONE,
                                                                             new Insets(0, 0, 0, 0), 0, 0));
        comboBox9 = new JdbComboBox();
        comboBox9.setDataSet(masterDataSet);
        comboBox9.setColumnName("AUTO_ADM_DESC");
        panel12.add(comboBox9, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        amountLabel = new JLabel();
        amountLabel.setText(DataModel.getDefault().getLabel("CUO.ADM_TIMES"));
        panel12.add(amountLabel,
                                new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.NONE,
                                                                             new Insets(0, 0, 0, 0), 0, 0));
        textField31 = new JdbTextField();
        textField31.setDataSet(masterDataSet);
        textField31.setColumnName("ADM_TIMES");
        // ADM_TIMES and LAST_ADM_TIME fields are editable as components, but their columns are
        // read-only, so they cannot be changed through them.
        panel12.add(textField31, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        label53 = new JLabel();
        label53.setText(DataModel.getDefault().getLabel("CUO.LAST_ADM_TIME"));
        panel12.add(label53,
                                new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.NONE,
                                                                             new Insets(0, 0, 0, 0), 0, 0));
        textField32 = new JdbTextField();
        textField32.setDataSet(masterDataSet);
        textField32.setColumnName("LAST_ADM_TIME");
        panel12.add(textField32, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        baseCuoNumLabel = new JLabel();
        baseCuoNumLabel.setText(DataModel.getDefault().getLabel("CUO.BASE_CUO_NUM"));
        panel12.add(baseCuoNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        textField33 = new JdbTextField();
        textField33.setDataSet(masterDataSet);
        textField33.setColumnName("BASE_CUO_NUM");
        // The base order number is read-only. Only the mouse listener acts on it.
        textField33.addMouseListener(new BaseCuoNumFieldMouseListener());
        panel12.add(textField33, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel11 = new JPanel();
        panel11.setLayout(new BorderLayout());
        panel12.add(panel11, new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel13 = new JPanel();
        panel13.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("CUO.REMARKS"), null,
                panel13, null);
        scrollPane3 = new JScrollPane();
        panel13.add(scrollPane3);
        memoArea = new JdbTextArea();
        memoArea.setDataSet(masterDataSet);
        memoArea.setColumnName("REMARKS");
        scrollPane3.setViewportView(memoArea);
        panel3 = new JPanel();
        panel3.setLayout(new BorderLayout());
        detailFooterPanel.add(panel3, BorderLayout.NORTH);
        pssInfoPanel = new PssInfoPanel();
        panel3.add(pssInfoPanel, BorderLayout.NORTH);
        // The assistance info and product input panels start hidden. The two tool-bar check boxes
        // toggle them through their item listeners.
        pssInfoPanel.setVisible(false);
        productInputPanel = new ProductInputPanel();
        panel3.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);
        mainToolBar.addSeparator();
        miscFeeButton = new JToggleButton();
        // The misc-fee toggle is icon-only for the same reason as the other tool buttons. Its action
        // swaps the inlet panel card.
        miscFeeButton.setAction(miscFeeAction);
        miscFeeButton.setText("");
        mainToolBar.add(miscFeeButton);
        mainToolBar.addSeparator();
        label4 = new JLabel();
        label4.setText(DataModel.getDefault().getLabel("DOC_VIEWER"));
        mainToolBar.add(label4);
        listModeRadio = new JRadioButton();
        listModeRadio.addItemListener(new DocViewerRadioItemListener());
        // Both radios are in buttonGroup, so exactly one viewer mode is selected at a time. They share
        // one listener class, and selecting one fires events for both.
        buttonGroup.add(listModeRadio);
        listModeRadio.setText(resourceBundle.getString("TAKER"));
        mainToolBar.add(listModeRadio);
        alternateRadio = new JRadioButton();
        alternateRadio.addItemListener(new DocViewerRadioItemListener());
        buttonGroup.add(alternateRadio);
        alternateRadio.setText(resourceBundle.getString("FECHER"));
        mainToolBar.add(alternateRadio);
        menuItem3 = new JMenuItem();
        menuItem3.setText(DataModel.getDefault().getCaption("CONFIRM"));
        menuItem3.setAction(confirmAction);
        extOpMenu.add(menuItem3);
        menuItem2 = new JMenuItem();
        menuItem2.setText(DataModel.getDefault().getCaption("REDO"));
        menuItem2.setAction(redoAction);
        extOpMenu.add(menuItem2);
        extOpMenu.addSeparator();
        menuItem1 = new JMenuItem();
        menuItem1.setAction(submitAction);
        menuItem1.setText(DataModel.getDefault().getCaption("SUBMIT"));
        extOpMenu.add(menuItem1);
        extOpMenu.addSeparator();
        menuItem8 = new JMenuItem();
        menuItem8.setText(DataModel.getDefault().getCaption("CLOSE"));
        menuItem8.setAction(closeAction);
        extOpMenu.add(menuItem8);
        menuItem7 = new JMenuItem();
        menuItem7.setAction(reuseAction);
        menuItem7.setText(DataModel.getDefault().getCaption("REUSE"));
        extOpMenu.add(menuItem7);
        extOpMenu.addSeparator();
        menuItem6 = new JMenuItem();
        menuItem6.setText(DataModel.getDefault().getCaption("SUSPEND"));
        menuItem6.setAction(suspendAction);
        extOpMenu.add(menuItem6);
        menuItem5 = new JMenuItem();
        menuItem5.setAction(resumeAction);
        menuItem5.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(menuItem5);
        extOpMenu.addSeparator();
        menuItem9 = new JMenuItem();
        menuItem9.setText(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("CUO.AUTO_ADM")));
        menuItem9.setAction(enableAutoAdmAction);
        extOpMenu.add(menuItem9);
        menuItem10 = new JMenuItem();
        menuItem10.setAction(disableAutoAdmAction);
        menuItem10.setText(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("CUO.AUTO_ADM")));
        extOpMenu.add(menuItem10);
        extOpMenu.addSeparator();
        menuItem4 = new JMenuItem();
        menuItem4.setAction(abolishAction);
        menuItem4.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(menuItem4);
        extOpMenu.addSeparator();
        menuItem11 = new JMenuItem();
        menuItem11.setAction(adjustAction);
        menuItem11.setText(DataModel.getDefault().getCaption("ADJUST"));
        extOpMenu.add(menuItem11);
        menuItem12 = new JMenuItem();
        menuItem12.setAction(adjustHistoryAction);
        menuItem12.setText(DataModel.getDefault().getCaption("HISTORY"));
        extOpMenu.add(menuItem12);
        // The inlet panel is a CardLayout keyed by component name. The fee panel is added under
        // "cuoMiscFeePanel", so any show() call must use that exact name.
        cardLayout = new CardLayout();
        inletPanel.setLayout(cardLayout);
        panel22 = new JPanel();
        panel22.setBorder(new TitledBorder(null,
                                                                             resourceBundle.getString("MISC_FEE"), 0,
                0, null, null));
        panel22.setLayout(new BorderLayout());
        panel22.setName("cuoMiscFeePanel");
        inletPanel.add(panel22, panel22.getName());
        panel23 = new JPanel();
        panel22.add(panel23, BorderLayout.SOUTH);
        GridBagLayout gridBagLayout7 = new GridBagLayout();
        gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5};
        gridBagLayout7.rowHeights = new int[] {5, 0, 5};
        panel23.setLayout(gridBagLayout7);
        panel24 = new JPanel();
        panel23.add(panel24, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        label75 = new JLabel();
        label75.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        panel23.add(label75, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        countLabel = new JLabel();
        // The line count starts at "0" as plain text. It is not bound to a data set, so something must
        // set it after each fee load or change.
        countLabel.setText("0");
        panel23.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), resourceBundle.getString("MISC_FEE")));        
        panel22.add(toolBar, BorderLayout.NORTH);
        button5 = new JButton();
        // The fee tool bar buttons are ordered new, save, cancel, then delete and clear after a
        // separator. Each is icon-only because the text is cleared after setAction.
        button5.setAction(newFeeAction);
        button5.setText("");
        toolBar.add(button5);
        saveInletButton = button3 = new JButton();
        button3.setAction(saveFeeAction);
        button3.setText("");
        toolBar.add(button3);
        cancelInletButton = button4 = new JButton();
        button4.setAction(cancelFeeAction);
        button4.setText("");
        toolBar.add(button4);
        toolBar.addSeparator();
        removeInletButton = button6 = new JButton();
        button6.setAction(deleteFeeAction);
        button6.setText("");
        toolBar.add(button6);
        clearInletButton = button7 = new JButton();
        button7.setAction(clearFeeAction);
        button7.setText("");
        toolBar.add(button7);
        inletScrollPane = new TableScrollPane();
        panel22.add(inletScrollPane, BorderLayout.CENTER);
        // The table is named so it can be located by name. It shows miscFeeDataSet, so its columns
        // follow that data set's order.
        itemTable = new JdbTable();
        itemTable.setName("cuoMiscFeeTable");
        itemTable.setDataSet(miscFeeDataSet);
        inletScrollPane.setViewportView(itemTable);
        inletScrollPane.setPreferredSize(new Dimension(itemTable.getRowHeight() * 10,
                                                                                                     itemTable.getRowHeight() * 15));
        bottomPanel = new JPanel();
        formFooterPanel.add(bottomPanel, BorderLayout.WEST);
        statusLabel2 = new JdbLabel();
        bottomPanel.add(statusLabel2);
        statusLabel2.setDataSet(masterDataSet);
        // The bottom panel shows the progress description followed by the suspended, closed and
        // cancelled captions in red. These labels are always added, so their visibility has to be
        // managed elsewhere.
        statusLabel2.setColumnName("PROGRESS_DESC");
        suspendedLabel = label2 = new JLabel();
        label2.setForeground(SystemColor.RED);
        label2.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        bottomPanel.add(label2);
        closedLabel = new JLabel();
        closedLabel.setForeground(SystemColor.RED);
        closedLabel.setText(DataModel.getDefault().getCaption("CLOSE"));
        bottomPanel.add(closedLabel);
        accumulativeLabel = new JLabel();
        accumulativeLabel.setForeground(SystemColor.RED);
        accumulativeLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        bottomPanel.add(accumulativeLabel);
        topPanel = new JPanel();
        GridBagLayout gridBagLayout8 = new GridBagLayout();
        gridBagLayout8.rowHeights = new int[] {5, 0, 5};
        gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        topPanel.setLayout(gridBagLayout8);
        formFooterPanel.add(topPanel, BorderLayout.EAST);
        label5 = new JLabel();
        topPanel.add(label5, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        label5.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        topPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        dbLabel1 = new JdbLabel();
        topPanel.add(dbLabel1, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        dbLabel1.setDataSet(masterDataSet);
        dbLabel1.setColumnName("OPR_NAME");
        label46 = new JLabel();
        topPanel.add(label46, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        label46.setText(DataModel.getDefault().getLabel("SMTR"));
        dbLabel5 = new JdbLabel();
        dbLabel5.setDataSet(masterDataSet);
        dbLabel5.setColumnName("SMTR_NUM");
        topPanel.add(dbLabel5, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        dbLabel4 = new JdbLabel();
        topPanel.add(dbLabel4, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        dbLabel4.setDataSet(masterDataSet);
        dbLabel4.setColumnName("SMTR_NAME");
        label48 = new JLabel();
        topPanel.add(label48, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        label48.setText(DataModel.getDefault().getLabel("CLSR"));
        dbLabel7 = new JdbLabel();
        dbLabel7.setDataSet(masterDataSet);
        dbLabel7.setColumnName("CLSR_NUM");
        topPanel.add(dbLabel7, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        dbLabel6 = new JdbLabel();
        topPanel.add(dbLabel6, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        dbLabel6.setDataSet(masterDataSet);
        dbLabel6.setColumnName("CLSR_NAME");
        panel6 = new JPanel();
        detailSummaryExtendedPanel.add(panel6, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
        GridBagLayout gridBagLayout9 = new GridBagLayout();
        gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(gridBagLayout9);
        label70 = new JLabel();
        label70.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(label70,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.NONE,
                                                             new Insets(0, 0, 0, 0), 0, 0));
        dbLabel10 = new JdbLabel();
        // "0" is a placeholder until the aggregate column provides a value.
        dbLabel10.setText("0");
        dbLabel10.setDataSet(masterDataSet);
        dbLabel10.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(dbLabel10, new
                GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0, 0));
        ttlValSumLabel = new JLabel();
        ttlValSumLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(ttlValSumLabel,
                new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.NONE,
                                                             new Insets(0, 0, 0, 0), 0, 0));
        dbLabel9 = new JdbLabel();
        dbLabel9.setText("0");
        dbLabel9.setDataSet(masterDataSet);
        dbLabel9.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(dbLabel9, new
                GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0, 0));
        label71 = new JLabel();
        label71.setText(DataModel.getDefault().getLabel("CUO.TTL_PAY_VAL"));
        footerExtendedPanel.add(label71,
                new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.NONE,
                                                             new Insets(0, 0, 0, 0), 0, 0));
        dbLabel11 = new JdbLabel();
        dbLabel11.setText("0");
        dbLabel11.setDataSet(masterDataSet);
        dbLabel11.setColumnName("TTL_PAY_VAL_SUM");
        footerExtendedPanel.add(dbLabel11, new
                GridBagConstraints(8, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0, 0));
        panel19 = new JPanel();
        footerExtendedPanel.add(panel19,
                new GridBagConstraints(9, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.NONE,
                                                             new Insets(0, 0, 0, 0), 0, 0));
    }
    private JLabel label41;
    private JLabel freightLabel;
    private JdbTextField freightField;
    private JLabel feeLabel;
    private JdbTextField textField25;
    private JdbTextField textField26;
    private JLabel label44;
    private JdbTextField textField27;
    private JLabel label45;
    private JLabel label46;
    private JdbLabel dbLabel4;
    private JdbLabel dbLabel5;
    private JdbTextField textField28;
    private JLabel label47;
    private JLabel label48;
    private JdbLabel dbLabel6;
    private JdbLabel dbLabel7;
    private JdbTextArea addressArea;
    private JScrollPane scrollPane1;
    private JPanel panel9;
    private JdbTextArea noteArea;
    private JScrollPane scrollPane2;
    private JPanel panel10;
    private JPanel panel11;
    private JPanel panel12;
    private JdbTextField textField29;
    private JdbTextField textField30;
    private JLabel label49;
    private JLabel label50;
    private JdbComboBox comboBox9;
    private JLabel label51;
    private JdbTextField textField31;
    private JLabel amountLabel;
    private JdbTextField textField32;
    private JLabel label53;
    private JLabel hyperlinkLabel;
    private JdbTextField textField33;
    private JdbTextArea memoArea;
    private JScrollPane scrollPane3;
    private JPanel panel13;
    private JdbLabel dbLabel8;
    private JdbTextField textField34;
    private JLabel label55;
    private JPanel freightPanel;
    private JPanel panel15;
    private JdbTextField textField35;
    private JLabel cardNumLabel2;
    private JLabel cardPasswordLabel;
    private JPasswordField cardPasswordField;

    private JdbComboBox rccIdComboBox;
    private JLabel custIdLabel;
    private JPanel panel16;
    private JdbTextField custNumField;
    private JdbButton dbButton4;
    private JLabel custNameLabel2;
    private JdbTextField contactField;
    private JLabel label60;
    private JdbTextField textField38;
    private JdbTextField custAddrField;
    private JLabel custAddrLabel;
    private JPanel panel17;
    private JdbButton clearButton;
    private JdbTextField custPstdField;
    private JLabel custPstdLabel;
    private JLabel custPvnLabel;
    private JdbTextField custPvnField;

    private JdbTextField miscField;
    private JLabel custCtyLabel;
    private JdbTextField custCtyField;
    private JLabel custDistLabel;
    private JdbTextField custDistField;
    private JdbTextField amountField;
    private JLabel custTelNumLabel;
    private JdbTextField textField45;
    private JLabel custMblNumLabel;
    private JdbTextField balanceField;
    private JLabel custComLabel;
    private JPanel panel18;
    private JPanel panel19;
    private JdbLabel dbLabel9;
    private JLabel label69;
    private JdbLabel dbLabel10;
    private JLabel label70;
    private JdbLabel dbLabel11;
    private JLabel label71;
    private JLabel cardNumLabel;
    private JdbComboBox comboBox10;
    private JPanel attributePanel;
    private JLabel attr1Label;
    private JdbComboBox attr1ComboBox;
    private JLabel attr2Label;
    private JdbComboBox attr2ComboBox;
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private JPanel panel21;
    private JButton button2;
    private JToggleButton miscFeeButton;
    private CardLayout cardLayout;
    private JPanel panel22;
    private JPanel panel23;
    private JPanel panel24;
    private JLabel label75;
    private JLabel countLabel;

    private JButton saveInletButton;

    private JButton cancelInletButton;
    private JToolBar toolBar;
    private JButton button3;
    private JButton button4;
    private TableScrollPane inletScrollPane;

    private StorageDataSet inletDataSet;
    private JdbTable itemTable;
    private JLabel label77;
    private JdbTextField textField47;
    private StorageDataSet dataSet1;
    private StorageDataSet dataSet2;
    private StorageDataSet colorDataSet;
    private StorageDataSet dataSet4;
    private StorageDataSet dataSet5;
    private StorageDataSet circleDataSet;

    // Regular expression that customer phone numbers must match; empty means no check
    private String telNumPattern = "";

    private class MasterDataSetCustTelNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value) {
            // Skipped while fields are filled by code, for an empty value, and when no pattern is
            // set. A non-empty value must match the whole pattern, not just a part of it.
            if (!autoFilling && value.getString().length() != 0
                    && telNumPattern.length() != 0) {
                if (!Pattern.compile(telNumPattern).matcher(value.getString())
                        .matches()) {
                    throw new DataSetException(DataModel.getDefault()
                            .getSentence("MSG_INVALID_PHONE_NUMBER"));
                }
            }
        }
    }

    private class MasterDataSetFchShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            // Every franchise shop pick needs a retail circle first; without one focus moves to
            // the circle combo and the edit is refused.
            if (ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            String shopHierId = null;
            DataRow dr = new DataRow(circleDataSet, "RCC_ID");
            dr.setString("RCC_ID", ds.getString("RCC_ID"));

            // The circle's UNIT_HIER_ID, when set, limits the choice to shops in that hierarchy;
            // otherwise any shop of the order's UNIT_ID may be picked.
            if (circleDataSet.locate(dr, Locate.FIRST)) {
                shopHierId = circleDataSet.getString("UNIT_HIER_ID");
            }

            BigDecimal ownerId = ds.getBigDecimal("UNIT_ID");
            RecordSet rs = null;

            if (shopHierId != null && shopHierId.length() != 0) {
                rs = SysHierarchyUnitSelectDialog
                        .select(CustomerOrderFrame.this, ownerId, shopHierId,
                                new String[] { "VE", "SH" },
                                new String[] { "SH" }, false,
                                "CUSTOMER_ORDER_ADD");

            } else {
                rs = SysOwnerUnitSelectDialog.select(CustomerOrderFrame.this,
                        ownerId, "SH", null, false, true, "CUSTOMER_ORDER_ADD");
            }

            // Only the first selected record is used. It is kept in fchShopRecord so the change
            // listener can skip the second lookup when the number is unchanged.
            if (rs != null && rs.recordCount() > 0) {
                fchShopRecord = rs.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(fchShopRecord.getField("UNIT_NUM").getString());

                return var;
            }

            return null;
        }

    }

    private class MasterDataSetFchShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value)
                throws Exception {
            // Values written by code while autoFilling is set skip all lookups and checks.
            if (autoFilling) {
                return;
            }

            if ((ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0)) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            // An empty number is stored as null and also clears the franchise unit, shop id and
            // name, so no stale ids remain.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("FCH_UNIT_ID");
                ds.setAssignedNull("FCH_SHOP_ID");
                ds.setAssignedNull("FCH_SHOP_NAME");
            } else {
                String shopHierId = null;
                DataRow dr = new DataRow(circleDataSet, "RCC_ID");
                dr.setString("RCC_ID", ds.getString("RCC_ID"));

                if (circleDataSet.locate(dr, Locate.FIRST)) {
                    shopHierId = circleDataSet.getString("UNIT_HIER_ID");
                }

                String fchShopNum = value.getString();

                try {
                    VariantHolder ei = new VariantHolder();

                    // The record cached by the picker is reused only while its UNIT_NUM still
                    // equals the typed text; any mismatch, or no cached record, forces a fresh
                    // server lookup, so a stale pick can never be applied to a different number.
                    if (fchShopRecord == null
                            || !fchShopRecord.getField("UNIT_NUM").getString()
                                    .equals(fchShopNum)) {
                        VariantHolder vh = new VariantHolder();
                        vh.value = new TransientRecordSet();

                        if (shopHierId != null && shopHierId.length() != 0) {

                            SysUnitHierarchy sysUnitHierarchyProxy = new RMIProxy(
                                    Consumer.getDefaultConsumer()
                                            .getSession())
                                    .newStub(SysUnitHierarchy.class);

                            if (!sysUnitHierarchyProxy.getNode(shopHierId,
                                    masterDataSet.getBigDecimal("UNIT_ID"),
                                    value.getString(), new String[] { "SH" },
                                    vh, ei)) {
                                throw new Exception((String) ei.value);
                            }

                            // Only the hierarchy branch leaves value untouched; the owner-unit
                            // branch below rewrites value to the looked-up UNIT_NUM, so typed
                            // input is normalised to the stored number only in that branch.
                            fchShopRecord = ((RecordSet) vh.value).getRecord(0);
                        } else {

                            if (!SysUnitHelper.get(
                                    masterDataSet.getBigDecimal("UNIT_ID"),
                                    value.toString(), "SH", true,
                                    CustomerOrderFrame.this, vh, ei)) {
                                throw new Exception((String) ei.value);
                            }

                            fchShopRecord = ((RecordSet) vh.value).getRecord(0);

                            value.setString(fchShopRecord.getField("UNIT_NUM")
                                    .getString());
                        }

                    }

                    RetailCircle rclGroupProxy = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
                    if (!rclGroupProxy.isShopMember(ds.getString("RCC_ID"),
                            fchShopRecord.getField("UNIT_ID").getNumber(), ei)) {
                        // On a non-member shop the cached record is dropped and the value is reset
                        // to the column's current FCH_SHOP_NUM, so the edit is reverted before the
                        // error is raised.
                        fchShopRecord = null;
                        value.setString(ds.getString("FCH_SHOP_NUM"));
                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_INVALID_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "FCH_SHOP.FCH_SHOP_NUM"), fchShopNum));
                    }

                    // With a shop hierarchy the franchise shop may belong to another owner, so
                    // FCH_UNIT_ID takes the found unit's OWNER_ID; without one the shop was looked
                    // up under this order's UNIT_ID, which is reused.
                    ds.setBigDecimal("FCH_UNIT_ID",
                            shopHierId != null && shopHierId.length() != 0 ? fchShopRecord
                                    .getField("OWNER_ID").getNumber()
                                    : masterDataSet.getBigDecimal("UNIT_ID"));
                    ds.setBigDecimal("FCH_SHOP_ID", fchShopRecord.getField(
                            "UNIT_ID").getNumber());
                    ds.setString("FCH_SHOP_NAME", fchShopRecord.getField(
                            "UNIT_NAME").getString());
                } catch (Exception e) {
                    // Every lookup or membership failure is rethrown as a DataAwareException tied
                    // to this column and fchShopNumField, carrying the original message.
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
                            e.getMessage(), column, fchShopNumField);
                }

                // Clear the cached pick after a successful apply so the next edit always looks the
                // number up again unless the picker sets it anew.
                fchShopRecord = null;
            }
        }
    }

    private class MasterDataSetFwdrNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CustomerOrderFrame.this, ownerId, "FW", null, false, true,
                    "CUSTOMER_ORDER_ADD");

            // Unlike the shop picker, only null is tested here, so an empty result set would fail
            // at getRecord(0).
            if (rs != null) {
                fwdrRecord = rs.getRecord(0);
                Variant var = new Variant(Variant.STRING);
                var.setString(fwdrRecord.getField("UNIT_NUM").getString());

                return var;
            }

            return null;
        }
    }

    private class MasterDataSetFwdrNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value) {
            if (autoFilling) {
                return;
            }

            // An empty forwarder number is stored as null and also clears FWDR_ID and FWDR_NAME.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("FWDR_ID");
                ds.setAssignedNull("FWDR_NAME");
            } else {

                // Skips the server lookup when the number came from the picker and was not changed
                // afterwards.
                if (fwdrRecord == null
                        || !fwdrRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    VariantHolder vh = new VariantHolder();
                    vh.value = new TransientRecordSet();
                    VariantHolder ei = new VariantHolder();

                    try {
                        // Forwarders are looked up under the session's OWNER_ID, not the order's
                        // UNIT_ID.
                        if (!SysUnitHelper.get(ownerId, value.toString(), "FW",
                                true, CustomerOrderFrame.this, vh, ei)) {
                            throw new Exception((String) ei.value);
                        }

                        fwdrRecord = ((RecordSet) vh.value).getRecord(0);
                        value.setString(fwdrRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                e.getMessage(), column, fwdrField);
                    }
                }

                ds.setBigDecimal("FWDR_ID", fwdrRecord.getField("UNIT_ID")
                        .getNumber());
                ds.setString("FWDR_NAME", fwdrRecord.getField("UNIT_NAME")
                        .getString());

                // Cleared after use so a later typed number is never matched against an old picker
                // result.
                fwdrRecord = null;
            }
        }
    }

    private class MasterDataSetExCustCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value)
                throws Exception, DataSetException {
            // An empty external code is stored as null, with no lookup.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
            } else {

                if (!ds.isNull("EX_SYS_ID")) {
                    ExternalSystemCustomer execProxy = new RMIProxy(
                            Consumer.getDefaultConsumer()
                                    .getSession()).newStub(ExternalSystemCustomer.class);

                    VariantHolder holder = new VariantHolder();
                    holder.value = new RecordSet();

                    VariantHolder ei = new VariantHolder();

                    try {
                        // Runs only when an external system is set. An external code that resolves
                        // to a customer fills CUST_NUM; a failed lookup is only printed, so the
                        // typed code is still accepted.
                        if (execProxy.get(new Object[] {
                                ds.getString("EX_SYS_ID"), value.getString() },
                                holder, ei)) {
                            Record extCustRec = ((RecordSet) holder.value)
                                    .getRecord(0);

                            Customer custProxy = new RMIProxy(
                                    Consumer.getDefaultConsumer()
                                            .getSession()).newStub(Customer.class);

                            VariantHolder custHolder = new VariantHolder();
                            // The customer call expects an array of four record sets; only slot 0
                            // is prepared and read here.
                            RecordSet[] custSets = new RecordSet[4];
                            custSets[0] = new TransientRecordSet();
                            custHolder.value = custSets;

                            if (custProxy
                                    .get(new Object[] {
                                            extCustRec.getField("CUST_ID")
                                                    .getNumber(),
                                            extCustRec.getField("CUST_OWNER_ID")
                                                    .getNumber() }, custHolder, ei)) {
                                customerRecord = ((RecordSet[]) custHolder.value)[0]
                                        .getRecord(0);

                                ds.setString("CUST_NUM", customerRecord.getField("CUST_NUM").getString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    private class MasterDataSetDelivWayColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet ds, Column column, Variant value) {
            // Delivery way "S" forces free postage. Any other way, including null, clears the
            // franchise shop number, which is relevant only to "S".
            if (!value.isNull() && value.getString().equals("S")) {
                ds.setString("FREE_PSTG", "T");
            } else {

                if (!ds.isNull("FCH_SHOP_NUM")) {
                    ds.setAssignedNull("FCH_SHOP_NUM");
                }

            }

            // Runs after either branch so the delivery fields always match the new delivery way.
            refreshDeliveryFields();
        }

    }
    private StorageDataSet auxDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet dataSet9;
    private StorageDataSet dataSet10;
    private StorageDataSet attr1DataSet;
    private StorageDataSet attr2DataSet;

    private class AbolishAction
            extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault()
                    .getCaption("ABOLISH"), null);
        }

        /**
         * Asks for confirmation first. Option type 0 gives yes/no buttons and 3 is the question
         * message type; anything other than the first button (0) cancels the abolish.
         */
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(CustomerOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                            .getDefault().getCaption("CUO")),
                    CustomerOrderFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            CustomerOrderFrame.this.runAction(abolishAction);
        }
    }

    private class CloseAction
            extends AbstractAction {

        CloseAction() {
            super(DataModel.getDefault()
                    .getCaption("CLOSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            CustomerOrderFrame.this.runAction(closeAction);
        }
    }

    private class AdjustAction extends javax.swing.AbstractAction {
        AdjustAction() {
            super(DataModel.getDefault().getCaption("ADJUST"), null);

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DataRow row = new DataRow(masterDataSet);

            masterDataSet.getDataRow(listTable.getSelectedRow(), row);

            RecordFormat format = new RecordFormat("@");

            DataSetHelper.saveMetaToRecordFormat(masterDataSet, format);

            Record record = new Record(format);

            DataSetHelper.saveRowToRecord(row, record);

            // The selected row is copied into a Record before the new button is pressed, because
            // pressing it moves the master dataset onto a fresh row.
            newButton.doClick();

            // Clear following fields
            HashMap map = new HashMap();
            // These totals, numbers, operator stamps and progress fields are cleared so the
            // adjustment starts as a new document and only the order content is copied from the
            // selected one.
            String[] autoFillFields = {
                    "CUO_NUM",
                    "DOC_DATE",
                    "SRC_DOC_TYPE",
                    "SRC_DOC_UNIT_ID",
                    "SRC_DOC_NUM",
                    "TTL_INIT_QTY",
                    "TTL_INIT_VAL",
                    "TTL_QTY",
                    "TTL_VAL",
                    "TTL_DELIV_QTY",
                    "TTL_DELIV_VAL",
                    "TTL_RTN_QTY",
                    "TTL_RTN_VAL",
                    "TTL_RPL_QTY",
                    "TTL_RPL_VAL",
                    "TTL_MISC_FEE",
                    "TTL_PAY_VAL",
                    "PAY_TH_VAL",
                    "PNT_PS",
                    "EGC_VAL",
                    "OPR_ID",
                    "OP_TIME",
                    "SMTR_ID",
                    "SMT_TIME",
                    "EFFECTIVE",
                    "PROGRESS",
                    "CPO_NUM",
                    "AUTO_ADM",
                    "ADM_TIMES",
                    "LAST_ADM_TIME",
                    "AP_BAL",
                    "AP_TH_RATE",
                    "AP_TH_BAL"
            };

            for (String fieldName : autoFillFields) {
                map.put(fieldName, null);
            }

            DataSetHelper.loadRowFromRecord(masterDataSet, record, true, map);
            // The new order points back at the selected order through BASE_CUO_NUM, which the
            // history action and the double-click link follow.
            masterDataSet.setString("BASE_CUO_NUM", record.getField("CUO_NUM").getString());

            disableDataAwareComponents();
        }
    }
    private TdDataSet detailTdDataSet;
    private StorageDataSet dataSet12;
    private StorageDataSet dataSet13;
    private StorageDataSet dataSet11;
    private StorageDataSet miscFeeDataSet;
    private StorageDataSet dataSet14;
    private boolean freezeAtWrong;
    private String selectedNumber = null;
    private String cuoNum;
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private String boxCodeMatchingRule = null;
    private Pattern boxCodePattern = null;
    private String statusCode;
    /**
     * -1 marks a date range that is not set.
     */
    private int dateRangeDays = -1;
    // Semicolon-separated names of master columns that must be filled in
    private String mandatoryFields;
    private boolean canAdjust = false;
    private boolean canViewAlias;
    private boolean autoAdm;

    private JButton removeInletButton;

    private JButton clearInletButton;

    /**
     * Syncs the delivery and freight widgets with the current master row. Every editable flag also
     * requires masterDataSet.isEnableUpdate(), so a read-only row keeps all of them locked whatever
     * DELIV_WAY or FREE_PSTG holds.
     */
    private void refreshDeliveryFields() {
        // DELIV_WAY "S" enables the pickup shop fields and disables the delivery combo. Any other
        // value, an empty one included, does the reverse.
        boolean isSelfDeliv = masterDataSet.getString("DELIV_WAY").equals("S");

        fchShopNumField.setEditable(masterDataSet.isEnableUpdate() && isSelfDeliv);
        fchShopNumQueryButton.setEnabled(masterDataSet.isEnableUpdate() && isSelfDeliv);
        fchShopLabel.setForeground(isSelfDeliv?SystemColor.activeCaption:null);
        deliveryComboBox.setEnabled(masterDataSet.isEnableUpdate() && !isSelfDeliv);

        // With FREE_PSTG true the freight amount stays read-only. validateMaster also clears FREIGHT
        // in that case, so an entered value would not survive saving.
        freightField.setEditable(masterDataSet.isEnableUpdate() &&
                !BoolStr.getBoolean(masterDataSet.getString("FREE_PSTG")));
        freightLabel.setForeground(
                BoolStr.getBoolean(masterDataSet.getString("FREE_PSTG"))?null:
                SystemColor.activeCaption);
    }

    /**
     * Recomputes which document actions are enabled for the list selection. The row widgets for shop
     * and RCC_ID are editable only while a new row is being entered, because they identify the
     * order.
     */
    protected void showRowStatus() {
        if (masterDataSet.isEditingNewRow()) {
            shopNumField.setEditable(true);
            shopNumQueryButton.setEnabled(true);
            rccIdComboBox.setEnabled(true);
        }
        else {
            shopNumField.setEditable(false);
            shopNumQueryButton.setEnabled(false);
            rccIdComboBox.setEnabled(false);
        }

        refreshDeliveryFields();

        String progress = masterDataSet.getString("PROGRESS");
        boolean isSuspended = BoolStr.getBoolean(
                masterDataSet.getString("SUSPENDED"));
        boolean isCancelled = BoolStr.getBoolean(
                masterDataSet.getString("CANCELLED"));
        boolean isClosed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
        boolean isAutoAdm = BoolStr.getBoolean(masterDataSet.getString("AUTO_ADM"));
        boolean hasBase = !masterDataSet.isNull("BASE_CUO_NUM");
        boolean isEffective = BoolStr.getBoolean(
                masterDataSet.getString("EFFECTIVE"));

        suspendedLabel.setVisible(isSuspended); //SUSPENDED
        accumulativeLabel.setVisible(isCancelled); //CANCELLED
        closedLabel.setVisible(isClosed); //CLOSED

        boolean allowConfirmAll = false;
        boolean allowRedoAll = false;
        boolean allowSubmitAll = false;
        boolean allowSuspendAll = false;
        boolean allowResumeAll = false;
        boolean allowAbolishAll = false;
        boolean allowCloseAll = false;
        boolean allowReuseAll = false;
        boolean allowEnableAutoAdm = false;
        boolean allowDisableAutoAdm = false;
        boolean allowAdjust = false;
        boolean allowAdjustHistory = false;

        // Actions stay disabled when the list view is not active, nothing is selected, or there are
        // unsaved edits, since every flag below starts false.
        if (listModeRadio.isSelected() && listTable.getSelectedRowCount() > 0) {
            VariantHolder<String> reason = new VariantHolder<String>();

            if (!isModified()) {
                if (listTable.getSelectedRowCount() > 1) {
                    // For a multi-row selection the dataset cursor visits each selected row. Events are
                    // switched off and masterLoading is set so that these moves do not fire row-change
                    // handling or recursive status refreshes.
                    boolean loading = this.masterLoading;
                    this.masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    // The current row is saved here and restored in the finally block, so the user's cursor
                    // position survives even if a permission check throws.
                    int row = masterDataSet.getRow();

                    try {
                        int rows[] = listTable.getSelectedRows();

                        // Each flag starts true and is ANDed over every row, so an action is offered only when
                        // it is allowed for all selected orders. For example, selecting one "PG" order and one
                        // "CN" order disables both Confirm and Submit.
                        allowConfirmAll = true;
                        allowRedoAll = true;
                        allowSubmitAll = true;
                        allowCloseAll = true;
                        allowReuseAll = true;
                        allowSuspendAll = true;
                        allowResumeAll = true;
                        allowAbolishAll = true;
                        allowEnableAutoAdm = true;
                        allowDisableAutoAdm = true;

                        // The rows[] indexes come from listTable and are used directly as dataset row numbers.
                        // This assumes the table view and masterDataSet share the same ordering.
                        for (int i = 0; i < rows.length; ++i) {
                            masterDataSet.goToRow(rows[i]);

                            String _progress = masterDataSet.getString("PROGRESS");
                            boolean _isSuspended = BoolStr.getBoolean(
                                    masterDataSet.getString("SUSPENDED"));
                            boolean _isCancelled = BoolStr.getBoolean(
                                    masterDataSet.getString("CANCELLED"));
                            boolean _isClosed = BoolStr.getBoolean(
                                    masterDataSet.getString("CLOSED"));
                            boolean _isAutoAdm = BoolStr.getBoolean(
                                    masterDataSet.getString("AUTO_ADM"));
                            // A source document number that is null or blank means the order was entered by
                            // hand. Only such orders can be confirmed here.
                            boolean _isBlankSrc = masterDataSet.isNull("SRC_DOC_NUM") ||
                                (masterDataSet.getString("SRC_DOC_NUM").trim().length() == 0);
                            boolean _hasBase = !masterDataSet.isNull("BASE_CUO_NUM");

                            // Permission is checked per row against that row's SHOP_ID. Because &&
                            // short-circuits, once a flag turns false the remaining rows skip the permission
                            // lookup.
                            allowConfirmAll =
                                    allowConfirmAll &&
                                    _isBlankSrc &&
                                    _progress.equals("PG") &&
                                    !_isSuspended && !_isCancelled &&
                                    validateUserPa("CUSTOMER_ORDER_CONFIRM",
                                    masterDataSet.getBigDecimal("SHOP_ID"), reason);
                            allowRedoAll = allowRedoAll &&
                                    _progress.equals("CN") &&
                                    !_isCancelled && !_isSuspended &&
                                    validateUserPa("CUSTOMER_ORDER_REDO",
                                    masterDataSet.getBigDecimal("SHOP_ID"), reason);
                            allowSubmitAll =
                                    allowSubmitAll &&
                                    _progress.equals("CN") &&
                                    !_isCancelled && !_isSuspended &&
                                    validateUserPa("CUSTOMER_ORDER_SUBMIT",
                                    masterDataSet.getBigDecimal("SHOP_ID"), reason);
                            // Close and Reuse have no permission check of their own and depend only on document
                            // state.
                            allowCloseAll = allowCloseAll && !_hasBase &&
                                    (_progress.equals("SB") || _progress.equals("AD")) &&
                                    !_isCancelled && !_isSuspended && !_isClosed;
                            allowReuseAll = allowReuseAll && _isClosed &&
                                    !_isCancelled && !_isSuspended && !_hasBase;
                            allowSuspendAll =
                                    allowSuspendAll && !_isSuspended && !_isCancelled &&
                                    !_isClosed && !_hasBase &&
                                    validateUserPa("CUSTOMER_ORDER_SUSPEND",
                                    masterDataSet.getBigDecimal("SHOP_ID"), reason);
                            allowResumeAll =
                                    allowResumeAll && _isSuspended && !_isCancelled &&
                                    !_hasBase &&
                                    validateUserPa("CUSTOMER_ORDER_RESUME",
                                    masterDataSet.getBigDecimal("SHOP_ID"), reason);
                            allowAbolishAll =
                                    allowAbolishAll &&
                                    !_hasBase &&
                                    !_isSuspended && !_isCancelled &&
                                    (_progress.equals("PG") || _progress.equals("CN") ||
                                    _progress.equals("SB")) &&
                                    validateUserPa("CUSTOMER_ORDER_ABOLISH",
                                    masterDataSet.getBigDecimal("SHOP_ID"), reason);

                            // The auto-adm toggles use the frame-wide canModify instead of a per-shop
                            // permission.
                            allowEnableAutoAdm =
                                    allowEnableAutoAdm &&
                                    !_isAutoAdm &&
                                    !_isSuspended && !_isCancelled && !_isClosed &&
                                    (_progress.equals("PG") || _progress.equals("CN") ||
                                    _progress.equals("SB")) && canModify;

                            allowDisableAutoAdm =
                                    allowDisableAutoAdm &&
                                    _isAutoAdm &&
                                    !_isSuspended && !_isCancelled && !_isClosed &&
                                    (_progress.equals("PG") || _progress.equals("CN") ||
                                    _progress.equals("SB")) && canModify;
                        }

                        // Price adjustment always applies to one order only. allowAdjustHistory uses hasBase,
                        // read before the loop from the originally current row, not from the whole selection.
                        allowAdjust = false;
                        allowAdjustHistory = !hasBase;
                    }
                    finally {
                        masterDataSet.goToRow(row);
                        masterDataSet.enableDataSetEvents(true);
                        this.masterLoading = loading;
                    }
                }
                else {
                    // For a single selected row the same rules are applied to the current row directly,
                    // without moving the cursor.
                    allowConfirmAll = progress.equals("PG") &&
                            (masterDataSet.isNull("SRC_DOC_NUM") ||
                             (masterDataSet.getString("SRC_DOC_NUM").trim().length() == 0)) &&
                            !isSuspended && !isCancelled &&
                            validateUserPa("CUSTOMER_ORDER_CONFIRM",
                            masterDataSet.getBigDecimal("SHOP_ID"), reason);
                    allowRedoAll = progress.equals("CN") &&
                            !isCancelled && !isSuspended &&
                            validateUserPa("CUSTOMER_ORDER_REDO",
                            masterDataSet.getBigDecimal("SHOP_ID"), reason);
                    allowSubmitAll = (progress.equals("CN")) &&
                            !isCancelled && !isSuspended &&
                            validateUserPa("CUSTOMER_ORDER_SUBMIT",
                            masterDataSet.getBigDecimal("SHOP_ID"), reason);
                    allowCloseAll = (progress.equals("SB") || progress.equals("AD")) &&
                            !isCancelled && !isSuspended && !isClosed && !hasBase;
                    allowReuseAll = isClosed && !isCancelled && !isSuspended && !hasBase;
                    allowSuspendAll = !isSuspended && !isCancelled && !isClosed &&
                            !hasBase &&
                            validateUserPa("CUSTOMER_ORDER_SUSPEND",
                            masterDataSet.getBigDecimal("SHOP_ID"), reason);
                    allowResumeAll = isSuspended && !isCancelled && !hasBase &&
                            validateUserPa("CUSTOMER_ORDER_RESUME",
                            masterDataSet.getBigDecimal("SHOP_ID"), reason);
                    allowAbolishAll = !isSuspended && !isCancelled &&
                            (progress.equals("PG") || progress.equals("CN") ||
                            progress.equals("SB")) &&
                            !hasBase &&
                            validateUserPa("CUSTOMER_ORDER_ABOLISH",
                            masterDataSet.getBigDecimal("SHOP_ID"), reason);
                    allowEnableAutoAdm =
                            !isAutoAdm &&
                            !isSuspended && !isCancelled && !isClosed &&
                            (progress.equals("PG") || progress.equals("CN") ||
                            progress.equals("SB")) && canModify;

                    allowDisableAutoAdm =
                            isAutoAdm &&
                            !isSuspended && !isCancelled && !isClosed &&
                            (progress.equals("PG") || progress.equals("CN") ||
                            progress.equals("SB")) && canModify;

                    // Adjust is possible only on an effective, active order with no base order, and only
                    // when canAdjust is set.
                    allowAdjust = canAdjust && isEffective && !isSuspended &&
                            !isCancelled && !isClosed && !hasBase;

                    allowAdjustHistory = !hasBase;
                }
            }
        }

        // Each action is set to the opposite state first and then to the real one, so setEnabled
        // always fires a property change even if the value has not changed.
        this.confirmAction.setEnabled(!allowConfirmAll);
        this.confirmAction.setEnabled(allowConfirmAll);
        this.redoAction.setEnabled(!allowRedoAll);
        this.redoAction.setEnabled(allowRedoAll);
        this.submitAction.setEnabled(!allowSubmitAll);
        this.submitAction.setEnabled(allowSubmitAll);
        this.closeAction.setEnabled(!allowCloseAll);
        this.closeAction.setEnabled(allowCloseAll);
        this.reuseAction.setEnabled(!allowReuseAll);
        this.reuseAction.setEnabled(allowReuseAll);
        this.suspendAction.setEnabled(!allowSuspendAll);
        this.suspendAction.setEnabled(allowSuspendAll);
        this.resumeAction.setEnabled(!allowResumeAll);
        this.resumeAction.setEnabled(allowResumeAll);
        this.abolishAction.setEnabled(!allowAbolishAll);
        this.abolishAction.setEnabled(allowAbolishAll);
        this.enableAutoAdmAction.setEnabled(!allowEnableAutoAdm);
        this.enableAutoAdmAction.setEnabled(allowEnableAutoAdm);
        this.disableAutoAdmAction.setEnabled(!allowDisableAutoAdm);
        this.disableAutoAdmAction.setEnabled(allowDisableAutoAdm);
        this.adjustAction.setEnabled(allowAdjust);
        this.adjustHistoryAction.setEnabled(allowAdjustHistory);

        this.baseCuoButton.setEnabled(hasBase);

        // An order that is still confirmable but derives from a base order has its data-aware editors
        // disabled.
        if (allowConfirmAll && hasBase) {
            disableDataAwareComponents();
        }
    }

    protected boolean listInlet() {
        inletDataSet.refresh();

        return true;
    }

    protected void clearInlet() {
        inletDataSet.empty();
    }

    /**
     * The cleaner removes itself and then refreshes the status once the worker finishes. Returning
     * false tells the caller that the flush is not complete synchronously.
     */
    public boolean flushInlet() {
        worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
        });

        inletDataSet.saveChanges();

        return false;
    }

    public void showInletStatus() {
        // While the master has unsaved edits, or the user cannot modify, all inlet editing buttons are
        // disabled and the method returns early. In that case the misc fee action and the count label
        // are not updated.
        if (isModified() || !canModify) {
            saveInletButton.setEnabled(false);
            cancelInletButton.setEnabled(false);
            removeInletButton.setEnabled(false);
            clearInletButton.setEnabled(false);

            return;
        }

        saveInletButton.setEnabled(isInletModified());
        cancelInletButton.setEnabled(isInletModified());
        removeInletButton.setEnabled(inletDataSet.rowCount() > 0);
        clearInletButton.setEnabled(inletDataSet.rowCount() > 0);
        miscFeeAction.setEnabled(canViewAlias && !isInletModified());
        inletScrollPane.setEnabled(!isModified() && autoAdm);
        countLabel.setText(Integer.toString(inletDataSet.getRowCount()));
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        if (!masterDataSet.isEditingNewRow()) {
            if (masterDataSet.isEmpty()) {
                this.confirmAction.setEnabled(false);
                this.redoAction.setEnabled(false);
                this.submitAction.setEnabled(false);
                this.suspendAction.setEnabled(false);
                this.enableAutoAdmAction.setEnabled(false);
                this.disableAutoAdmAction.setEnabled(false);
                this.resumeAction.setEnabled(false);
                this.abolishAction.setEnabled(false);
                this.closeAction.setEnabled(false);
                this.reuseAction.setEnabled(false);
                this.adjustAction.setEnabled(false);
                this.adjustHistoryAction.setEnabled(false);

                baseCuoButton.setEnabled(false);
            }
        }

        listModeRadio.setEnabled(!isModified());
        alternateRadio.setEnabled(!isModified());

        // This local canModify shadows the field. The card password is shown only for rows the user
        // can change, including a new row.
        boolean canModify = canModifyRow() || masterDataSet.isEditingNewRow();

        cardPasswordLabel.setVisible(canModify);
        cardPasswordField.setVisible(canModify);

        miscFeeAction.setEnabled(!masterDataSet.isEmpty() && !isModified() &&
                canViewAlias);
    }

    /**
     * Every required-column failure first switches to the detail tab, so the editor that
     * ColumnRequiredException focuses is visible.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row,
            ReadRow oldRow) throws Exception {
        if (row.getString("PROD_CODE").length() == 0) {
            if (detailPane.getSelectedComponent() != detailPanel) {
                detailPane.setSelectedComponent(detailPanel);
            }

            throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                    detailTable);
        }

        if (row.isNull("UNIT_PRICE")) {
            if (detailPane.getSelectedComponent() != detailPanel) {
                detailPane.setSelectedComponent(detailPanel);
            }

            throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                    detailTable);
        }

        if (row.isNull("DISC_RATE")) {
            if (detailPane.getSelectedComponent() != detailPanel) {
                detailPane.setSelectedComponent(detailPanel);
            }

            throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                    detailTable);
        }

        if (row.isNull("QTY")) {
            if (detailPane.getSelectedComponent() != detailPanel) {
                detailPane.setSelectedComponent(detailPanel);
            }

            throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
        }

        // New lines get MAX_LINE_NUM + 1, taken from the dataset's current row. For example, a maximum
        // of 7 gives the next line 8. ROW_NUM is numbered the same way on its own counter.
        if (row.isNull("LINE_NUM")) {
            row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").
                    add(new BigDecimal(1)));
        }

        if (row.isNull("ROW_NUM")) {
            row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").
                add(BigDecimal.ONE));
        }

        // The price is validated before the INIT_* snapshot, so the initial values record an already
        // checked price, discount, quantity and value.
        DocChecker.validatePrice(row, null);

        row.setBigDecimal("INIT_UNIT_PRICE", row.getBigDecimal("UNIT_PRICE"));
        row.setBigDecimal("INIT_DISC_RATE", row.getBigDecimal("DISC_RATE"));
        row.setBigDecimal("INIT_FNL_PRICE", row.getBigDecimal("FNL_PRICE"));
        row.setBigDecimal("INIT_QTY", row.getBigDecimal("QTY"));
        row.setBigDecimal("INIT_VAL", row.getBigDecimal("VAL"));
    }

    protected void prepareReport() {
        VariantHolder<String> error = new VariantHolder<String>();

        if (!DocPrintHelper.register("CUO", Global.GLOBAL_ID,
                masterDataSet.getString("CUO_NUM"), error)) {
            throw new RuntimeException(error.value);
        }
    }

    /**
     * "detailIndex" in the report setting is 1-based. A value of 1 selects detailDataSets.get(0). A
     * missing or non-numeric value throws NumberFormatException.
     */
    protected Object buildReportDataSource(String setting) {
        return detailDataSets.get(
                Integer.parseInt(ReportBuilder.getProperty(
                        "CUO", setting, "detailIndex")) - 1
        );
    }

    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        if (row.getString("SHOP_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
                shopNumField);
        }

        if (row.getString("RCC_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RCC_ID"), rccIdComboBox);
        }

        // Missing flags default to "T". ALLOC_INVD is tested as an empty string, but CIV_REQD and
        // FREE_PSTG are tested as null.
        if (row.getString("ALLOC_INVD").length() == 0) {
            row.setString("ALLOC_INVD", "T");
        }

        if (row.isNull("CIV_REQD")) {
            row.setString("CIV_REQD", "T");
        }

        if (row.isNull("FREE_PSTG")) {
            row.setString("FREE_PSTG", "T");
        }

        // Free postage forces FREIGHT to null. Otherwise a freight amount is required, and the freight
        // tab is shown before the error is thrown.
        if (row.getString("FREE_PSTG").equals("T")) {
            row.setAssignedNull("FREIGHT");
        }
        else if (row.isNull("FREIGHT")) {
            if (detailPane.getSelectedComponent() != freightPanel) {
                detailPane.setSelectedComponent(freightPanel);
            }

            throw new ColumnRequiredException(row.getColumn("FREIGHT"), freightField);
        }

        // Self-pickup with no pickup shop defaults the pickup shop to the order's own shop.
        // autoFilling is set so column-change handlers can tell this copy apart from user input, and
        // the finally block makes sure it is reset.
        if (!row.isNull("DELIV_WAY") && row.getString("DELIV_WAY").equals("S") &&
                row.isNull("FCH_SHOP_NUM")) {
            if (detailPane.getSelectedComponent() != freightPanel) {
                detailPane.setSelectedComponent(freightPanel);
            }

            try {
                autoFilling = true;
                row.setBigDecimal("FCH_UNIT_ID", row.getBigDecimal("UNIT_ID"));
                row.setBigDecimal("FCH_SHOP_ID", row.getBigDecimal("SHOP_ID"));
                row.setString("FCH_SHOP_NUM", row.getString("SHOP_NUM"));
                row.setString("FCH_SHOP_NAME", row.getString("SHOP_NAME"));
            }
            finally {
                autoFilling = false;
            }
        }

        // The password field content is copied into CARD_PSWD on every validation, trimmed, and an
        // empty field gives "".
        row.setString("CARD_PSWD", String.valueOf(cardPasswordField.getPassword()).
                trim());

        if ((mandatoryFields == null) || (mandatoryFields.length() <= 0)) {
            return;
        }

        // Names that are empty or unknown to masterDataSet are skipped. The value is read from
        // masterDataSet, not from row, and for string columns a value of only blanks counts as
        // missing.
        for (String fieldName : mandatoryFields.split(";")) {
            if ((fieldName.length() == 0) ||
                    (masterDataSet.hasColumn(fieldName) == null)) {
                continue;
            }

            if (masterDataSet.isNull(fieldName)    ||
                    (masterDataSet.getColumn(fieldName).getDataType() ==
                            Variant.STRING &&
                            masterDataSet.getString(fieldName).trim().equals(""))) {
                Component component = null;

                // This finds the bound editor for the missing column, then selects the detail tab that
                // contains it, so the error can focus it. If no editor matches, the exception carries a
                // null component.
                for (DataSetAware key :
                        (Set<DataSetAware>) (Set) masterComponents.keySet()) {
                    if (key instanceof ColumnAware &&
                            ((ColumnAware) key).getColumnName() != null &&
                            ((ColumnAware) key).getColumnName().equals(fieldName) &&
                            key instanceof Component) {
                        component = (Component) key;

                        break;
                    }
                }

                if (component != null) {
                    for (Component _component : detailPane.getComponents()) {
                        if (_component instanceof Container &&
                                ((Container) _component).isAncestorOf(component)) {
                            detailPane.setSelectedComponent(_component);

                            break;
                        }
                    }
                }

                throw new ColumnRequiredException(
                        row.getColumn(fieldName), component);
            }
        }
    }

    private boolean validateUserPa(String paName, BigDecimal shopId,
            VariantHolder<String> reason) {
        return SysUserPaHelper.validate(null, paName, shopId, reason);
    }

    /**
     * VAL = FNL_PRICE * QTY, computed through double. For example, 19.9 * 3 can produce a long
     * binary fraction instead of exactly 59.7. VAL becomes null if either input is null.
     */
    private void updateValue(Column column) {
        DataSet dataSet = column.getDataSet();

        if (!dataSet.isNull("FNL_PRICE") && !dataSet.isNull("QTY")) {
            dataSet.setBigDecimal("VAL",
                    new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue()
                    * dataSet.getBigDecimal("QTY").doubleValue()));
        }
        else {
            dataSet.setAssignedNull("VAL");
        }
    }

    protected void initializeFilter(DataSet filterDataSet) {
        // A non-positive range leaves the filter dates untouched; the default of -1 never sets
        // them.
        if (dateRangeDays > 0) {
            Calendar c = Calendar.getInstance();
            String columnName = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(columnName) != null) {
                filterDataSet.setDate(columnName, new Date(c
                        .getTimeInMillis()));
            }
            // TO_DATE must be written before the calendar is shifted, because both dates come from
            // the same Calendar instance.
            columnName = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(columnName) != null) {
                // The range counts today, so 7 days gives FROM_DATE six days back; with TO_DATE
                // absent the shift still yields today minus (days - 1).
                c.add(Calendar.DATE, -(dateRangeDays - 1));
                filterDataSet.setDate(columnName, new Date(c
                        .getTimeInMillis()));
            }
        }
    }

    protected boolean canDeleteRow() {
        if (alternateRadio.isSelected())
            return false;

        String progress = masterDataSet.getString("PROGRESS");

        boolean srcDocIsNull = (masterDataSet.isNull("SRC_DOC_NUM") || masterDataSet
                .getString("SRC_DOC_NUM").trim().length() == 0);

        // Deletion allows progress PG or CN, unlike modification, which allows only PG. A row that
        // came from a source document, or is suspended or cancelled, can never be deleted.
        if (!(progress.equals("PG") || progress.equals("CN")) || !srcDocIsNull ||
                BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")) ||
                BoolStr.getBoolean(masterDataSet.getString("CANCELLED")))
            return false;

        return true;
    }

    @Override
    protected boolean canModifyRow() {
        if (alternateRadio.isSelected())
            return false;

        String progress = masterDataSet.getString("PROGRESS");

        boolean srcDocIsNull = (masterDataSet.isNull("SRC_DOC_NUM") || masterDataSet
                .getString("SRC_DOC_NUM").trim().length() == 0);

        // Only PG rows with no source document that are neither suspended nor cancelled can be
        // edited.
        if (!progress.equals("PG") || !srcDocIsNull ||
                BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")) ||
                BoolStr.getBoolean(masterDataSet.getString("CANCELLED")))
            return false;

        return true;
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder msg = new VariantHolder();

        // The same message holder is reused for every check, so it keeps only the text from the
        // last validation.
        canView = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_VIEW",
                Global.UNKNOWN_ID, msg);

        canInsert = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_ADD",
                Global.UNKNOWN_ID, msg);

        canModify = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_MODIFY",
                Global.UNKNOWN_ID, msg);

        canDelete = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_DELETE",
                Global.UNKNOWN_ID, msg);

        canAdjust = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_ADJUST",
                Global.UNKNOWN_ID, msg);

        // Alias visibility follows the view privilege exactly.
        canViewAlias = canView;

        autoAdm = SysUserPaHelper.validate(null,
                "CUSTOMER_ORDER_MISC_FEE_REGISTER", Global.UNKNOWN_ID, msg);
    }

    /**
     * Asks whether the detail rows may be cleared because the given property
     * changed; clears them when confirmed.
     *
     * @param param name of the changed property
     * @return false if the user declined
     */
    private boolean confirmClearDetail(String param) {
        if (detailDataSet.getRowCount() > 0) {
            // Any answer other than 0 counts as a refusal, and the detail rows are kept.
            if (JOptionPane.showConfirmDialog(
                    this,
                    MessageFormat.format(
                            DataModel
                                    .getDefault()
                                    .getSentence(
                                            "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                            new Object[] { param }), getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                return false;
            else {
                // Rows are cleared only after confirmation, and the status display is refreshed to
                // match the emptied detail.
                detailDataSet.deleteAllRows();
                showStatus();
            }
        }
        return true;
    }

    private void reloadUnitScope() {
        // A master row without a unit falls back to the owner from the consumer environment.
        BigDecimal unitId = masterDataSet.isNull("UNIT_ID") ? ownerId
                : masterDataSet.getBigDecimal("UNIT_ID");
        // Order matters: the info panel scope is rebuilt and refreshed before the product panel
        // copies it. Otherwise the product panel would take the previous unit's scope.
        pssInfoPanel.clearUnitScope();
        pssInfoPanel.addCompany(unitId);
        pssInfoPanel.addWarehouses(unitId);
        pssInfoPanel.refreshUnitScope();
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
    }

    protected void detailBatch() {
        RecordSet rs = null;

        if ((rs = ProductSelectDialog.select(this, null, true, false)) == null)
            return;
        else {
            // A new row still lacking a product is discarded rather than posted, so a blank line
            // is not saved ahead of the selected products. Any other pending edit is posted first.
            if (detailDataSet.isEditingNewRow() &&
                    detailDataSet.isNull("PROD_ID"))
                detailDataSet.cancel();
            else
                detailDataSet.post();

            for (int i = 0; i < rs.recordCount(); i++) {
                // The selected record is kept in a field, so after the loop it holds the last
                // product chosen.
                currentRecord = rs.getRecord(i);
                detailDataSet.insertRow(false);

                detailDataSet.setString("PROD_CODE", currentRecord.getField(
                        "PROD_CODE").getString());

                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                // Prices are filled in only while the table shows detailTdDataSet; otherwise rows
                // get just a code and a quantity of one.
                if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                        applyPrice(detailDataSet);
                    } catch (Exception e) {
                        // Only the message is carried over; the original exception type and stack
                        // are not kept.
                        throw new RuntimeException(e.getMessage());
                    }
                }

                detailDataSet.post();
            }
        }
    }

    private void applyPrice(DataSet dataSet) throws Exception {
        // Every insert calls this, so the cached price is reused across rows that share a shop and
        // class.
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
        BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

        // Only query the price service when shop or product class changed
        if (!shopId.equals(lastShopId) || !prodClsId.equals(discountRate)) {
            // lastShopId starts as null, so the first call always reaches the price service.
            RetailPrice rp = new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(RetailPrice.class);
            VariantHolder vh = new VariantHolder();
            vh.value = new PriceValue();
            VariantHolder message = new VariantHolder();

            // A failed lookup throws before the cache keys change, so the next call retries the
            // service.
            if (!rp.get(unitId, shopId, "PB", prodClsId, vh, message))
                throw new Exception((String) message.value);

            priceValue = (PriceValue) vh.value;
        }

        // The keys are stored after each successful call; discountRate holds the product class id
        // used for the last lookup, not a rate.
        lastShopId = shopId;
        discountRate = prodClsId;

        // All three prices come from one PriceValue, so the unit, discount and final prices always
        // stay consistent with each other.
        dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
        dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
        dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
    }

    private void disableDataAwareComponents() {
        HashMap<Component, Object> nonDataAwareComponents = new HashMap<Component, Object>();
        // The master component map is cloned so that removing entries here leaves the frame's own
        // map intact.
        HashMap invisibleComponents = (HashMap) masterComponents
                .clone();
        Component[] components = { datePicker2, datePicker3, docNumField,
                dbButton2, custPstdField, custPvnField, balanceField,
                custCtyField, custAddrField, clearButton, custDistField,
                contactField, amountField, textField45, comboBox7, comboBox8,
                srcDocNumField, customerField, comboBox6, freightField,
                memoArea, noteArea, addressArea };
        // The listed components are left out of the map and therefore keep their current enabled
        // state; every other master component is disabled.
        for (int i = 0; i < components.length; i++) {
            invisibleComponents.remove(components[i]);
        }
        DataSetHelper.enableDataAwareComponents(invisibleComponents, false);
    }
    private String phoneNumPattern = "";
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
                        final Box boxStub = new RMIProxy(Consumer.getDefaultConsumer().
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
                        final int[] postedCount = new int[1];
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
                                        for (int j = postedCount[0];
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
                                                    Locate.FIRST)) { //已存在, 累加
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
                                            postedCount[0]++;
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
                                postedCount[0] = 0;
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
                                    postedCount[0] = 0;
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

    protected void prepared(Object data) {
        // The slots here must match the array built in prepareData; slot 12 is never filled there
        // and is not read here.
        Object[] array = (Object[]) data;

        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) array[0]);
        RecordSet cuoProgRs = (RecordSet) array[1];
        DataSetHelper.loadFromRecordSet(dataSet4, cuoProgRs);
        DataSetHelper.loadFromRecordSet(circleDataSet, (RecordSet) array[2]);
        DataSetHelper.loadFromRecordSet(dataSet2, (RecordSet) array[3]);
        DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) array[4]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) array[5]);
        DataSetHelper.loadFromRecordSet(dataSet1, (RecordSet) array[6]);
        DataSetHelper.loadFromRecordSet(dataSet5, (RecordSet) array[10]);
        DataSetHelper.loadFromRecordSet(dataSet10, (RecordSet) array[11]);
        DataSetHelper.loadFromRecordSet(attr1DataSet, (RecordSet) array[13]);
        DataSetHelper
                .loadFromRecordSet(attr2DataSet, (RecordSet) array[14]);
        DataSetHelper.loadFromRecordSet(dataSet11, (RecordSet) array[15]);
        DataSetHelper.loadFromRecordSet(dataSet12, (RecordSet) array[16]);
        DataSetHelper.loadFromRecordSet(dataSet9, (RecordSet) array[17]);
        DataSetHelper.loadFromRecordSet(dataSet14, (RecordSet) array[19]);

        // A row with an empty CODE is appended after loading so the list offers a blank choice.
        dataSet9.insertRow(false);
        dataSet9.setString("CODE", "");
        dataSet9.post();

        RecordSet rs = (RecordSet) array[18];
        // The record set is cloned before rows are removed, so the one returned by SysCodeHelper
        // is left intact.
        rs = (RecordSet) rs.clone();

        // Walks backwards so that deleting row i does not shift the rows still to be visited; only
        // records whose CODE is "RLB" remain.
        for (int i = rs.recordCount() - 1; i >= 0; i--) {
            String codeV = rs.getRecord(i).getField("CODE").getString();
            if (!codeV.toString().equals("RLB")) {
                rs.delete(i);
            }
        }
        DataSetHelper.loadFromRecordSet(dataSet13, rs);

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        StringBuffer defaultBuffer = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");

        // May append further product-class column names to defaultBuffer, which is why the key
        // column string is built only after this call.
        DocProductClassColumnsExtender.extend(cuoNum, detailDataSet,
                defaultBuffer, null);

        detailTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + defaultBuffer.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM;EX_PROD_CODE" });

        detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S" });
        detailTdDataSet
                .setEnabledValueColumns(new String[] { "QTY", "VAL" });
        detailTdDataSet.setExpandedKeyValues((ArrayList) array[7]);
        detailTdDataSet.setExpandedKeyCaptions((HashMap) array[8]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant) array[9]);

        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("DEFAULT_SPREADED"))) {
            checkBox1.doClick();
        }

        boolean attr1Defined = false;
        boolean attr2Defined = false;
        if (detailAttributes.length() > 0) {
            // Entries are separated by ";". A bare name counts as defined; a "name=flag" entry
            // counts only when the flag is A or D (either case), otherwise it is blanked and
            // matches nothing.
            for (String key : detailAttributes.split(";")) {
                String [] flag=key.split("=");
                if(flag.length>1){
                    key=flag[1].equalsIgnoreCase("A")||flag[1].equalsIgnoreCase("D")?flag[0]:"";
                }
                if (key.equals("CUO_DTL_ATTR_1"))
                    attr1Defined = true;
                else if (key.equals("CUO_DTL_ATTR_2"))
                    attr2Defined = true;
            }
        }
        // The description columns are shown only for attributes listed in the parameter.
        detailDataSet.getColumn("CUO_DTL_ATTR_1_DESC").setVisible(
                attr1Defined?1:0);
        detailDataSet.getColumn("CUO_DTL_ATTR_2_DESC").setVisible(
                attr2Defined?1:0);

        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            productInputCheckBox.doClick();
        }
        productInputPanel.setFreezeAtWrong(freezeAtWrong);

        attr1Defined = false;
        attr2Defined = false;
        if (headerAttributes.length() > 0) {
            for (String key : headerAttributes.split(";")) {

                /*** 形如 字段=A 或 字段=D 的项取字段名，其他标记的项忽略 **/
                String [] flag=key.split("=");
                if(flag.length>1){
                    key=flag[1].equalsIgnoreCase("A")||flag[1].equalsIgnoreCase("D")?flag[0]:"";
                }

                if (key.equals("CUO_ATTR_1"))
                    attr1Defined = true;
                else if (key.equals("CUO_ATTR_2"))
                    attr2Defined = true;
            }
            // The attribute tab is removed when neither header attribute is defined, and also when
            // the parameter is empty.
            if (!attr1Defined && !attr2Defined) {
                detailPane.removeTabAt(detailPane
                        .indexOfComponent(attributePanel));
            }

            attr1Label.setVisible(attr1Defined);
            attr1ComboBox.setVisible(attr1Defined);

            attr2Label.setVisible(attr2Defined);
            attr2ComboBox.setVisible(attr2Defined);
        } else {
            detailPane.removeTabAt(detailPane
                    .indexOfComponent(attributePanel));
        }

        productInputPanel.setStockLimit(statusCode);

        label2.setVisible(false);
        accumulativeLabel.setVisible(false);
        closedLabel.setVisible(false);
        productInputPanel.setOverwrite(false);
        productInputPanel.setOverwriteVisible(false);
        productInputPanel.setAccumulative(true);
        productInputPanel.setAccumulativeVisible(false);

        /**************是否启用列表/碎货模式**********/
        listModeRadio.setSelected(!isSelecting());
        label4.setVisible(!isSelecting());
        alternateRadio.setVisible(!isSelecting());
        listModeRadio.setVisible(!isSelecting());

        recordSetProvider.setEnabled(true);

        // When manual address editing is disabled, these fields are marked non-editable in
        // masterComponents.
        if (addressManualEditingDisabled) {
            for (DataSetAware field : new DataSetAware[] {custPstdField,
                    custPvnField, custCtyField, custDistField, custAddrField}) {
                masterComponents.put(field, false);
            }
        }

        // Labels of fields named in CUO_MANDATORY_FIELDS (";"-separated) are highlighted; empty
        // entries and names with no label here are skipped.
        if (mandatoryFields != null && mandatoryFields.length() > 0) {
            Object[][] headerLabels = { { "EX_SYS_ID", exSysIdLabel },
                    { "EX_CUO_NUM", exCuoNumLabel },
                    { "EX_CUST_CODE", exCustCodeLabel },
                    { "CUST_ID", custIdLabel },
                    { "CARD_NUM", cardNumLabel2 },
                    { "EXPD_DATE", expdDateLabel }, { "REQD_DATE", label18 },
                    { "DELIV_WAY", delivWayLabel }, { "RTN_WAY", label22 },
                    { "FCH_SHOP_ID", fchShopLabel },
                    { "FWDR_ID", fwdrLabel }, { "CIV_CNT", civCntLabel },
                    { "STL_WAY", stlWayLabel },
                    { "CIV_TITLE", civTitleLabel },
                    { "CUST_PSTD", custPstdLabel },
                    { "CUST_PVN", custPvnLabel },
                    { "CUST_ADDR", custAddrLabel },
                    { "CUST_COM", custComLabel },
                    { "CUST_CTY", custCtyLabel },
                    { "CUST_DIST", custDistLabel },
                    { "CUST_NAME", custNameLabel2 },
                    { "CUST_TEL_NUM", custTelNumLabel },
                    { "CUST_MBL_NUM", custMblNumLabel } };

            Map<String, JLabel> labelMap = new HashMap();
            for (int i = 0; i < headerLabels.length; i++) {
                labelMap.put(headerLabels[i][0].toString(),
                        (JLabel) headerLabels[i][1]);
            }

            for (String field : mandatoryFields.split(";"))
                if (field.length() != 0 && labelMap.containsKey(field))
                    labelMap.get(field).setForeground(SystemColor.activeCaption);
        }

        dataSetFilterPanel.getVariables().put("PRIV_CUSTOMER_ORDER",
                "CUSTOMER_ORDER_VIEW");

        boolean controlPrice = BoolStr.getBoolean(SysParameterHelper
                .getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
        VariantHolder keyPatterns = new VariantHolder();

        // Price columns and totals are hidden only when price-view control is on and the user
        // lacks DOC_RETAIL_PRICE_VIEW.
        if (controlPrice
                && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW",
                        Global.UNKNOWN_ID, keyPatterns)) {
            detailDataSet.getColumn("INIT_UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("INIT_DISC_RATE").setVisible(0);
            detailDataSet.getColumn("INIT_FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("INIT_VAL").setVisible(0);
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("DELIV_VAL").setVisible(0);
            detailDataSet.getColumn("RTN_VAL").setVisible(0);
            detailDataSet.getColumn("RPL_VAL").setVisible(0);
			
            label69.setVisible(false);
            dbLabel9.setVisible(false);
            label71.setVisible(false);
            dbLabel11.setVisible(false);
            initValLabel.setVisible(false);
            dbLabel2.setVisible(false);

            masterDataSet.getColumn("TTL_VAL").setVisible(0);

            // Unbinding the text field keeps the hidden total from still being shown through the
            // field.
            textField23.setColumnName(null);

            masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
            textField17.setColumnName(null);

            masterDataSet.getColumn("TTL_RTN_VAL").setVisible(0);
            textField21.setColumnName(null);

            masterDataSet.getColumn("TTL_INIT_VAL").setVisible(0);
            textField15.setColumnName(null);

            masterDataSet.getColumn("TTL_RPL_VAL").setVisible(0);
            textField19.setColumnName(null);
			
            // TTL_PAY_VAL is hidden, but textField19 is cleared again here and no field is unbound
            // for this column.
            masterDataSet.getColumn("TTL_PAY_VAL").setVisible(0);
            textField19.setColumnName(null);


            masterDataSet.getColumn("TTL_MISC_FEE").setVisible(0);
            textField47.setColumnName(null);

        }
    }

    // Gathers code tables and parameters before the UI is set up; the returned array is passed to
    // prepared(), which reads it by the same slot indexes.
    protected Object prepareData() throws Exception {
        entityClass = CustomerOrder.class;
        keyColumns = new String[] { "CUO_NUM" };
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID" });

        RecordSet booleanRs = SysCodeHelper.getRecordSet("BOOLEAN");
        RecordSet cuoProgRs = SysCodeHelper.getRecordSet("CUO_PROG");
        RecordSet joinedRecordSet = RetailCircleHelper.getJoinedRecordSet();
        RecordSet editionRs = SysCodeHelper.getRecordSet("EDITION");
        RecordSet cuoDelivWayRs = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
        RecordSet colorRecordSet = ColorHelper.getRecordSet();
        RecordSet specRs = SpecHelper.getRecordSet();

        ArrayList specValues = SpecHelper.getSpecValues();
        HashMap specCaptions = SpecHelper.getSpecCaptions();

        Variant defaultSpecNumber = SpecHelper.getDefaultSpecNumber();
        RecordSet cuoRtnWayRs = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
        RecordSet cuoStlWayRs = SysCodeHelper.getRecordSet("CUO_STL_WAY");

        RecordSet attr1DataSet = SysCodeHelper.getRecordSet("CUO_ATTR_1");
        RecordSet attr2DataSet = SysCodeHelper.getRecordSet("CUO_ATTR_2");
        RecordSet detailAttr1DataSet = SysCodeHelper
                .getRecordSet("CUO_DTL_ATTR_1");
        RecordSet detailAttr2DataSet = SysCodeHelper
                .getRecordSet("CUO_DTL_ATTR_2");
        RecordSet exSysIdDataSet = SysCodeHelper.getRecordSet("EX_SYS_ID");
        RecordSet docTypeRs = SysCodeHelper.getRecordSet("DOC_TYPE");

        RecordSet miscFeeRs = SysCodeHelper.getRecordSet("CUO_MISC_FEE_ITEM");

        // Several parameters are pattern tables looked up with the key "CUO" for this document
        // type, or "DOC_DTL" for the data collector settings.
        adjusting = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
                .get(new String[] { "CUO" }, null));
        headerAttributes = SysParameterHelper
                .getValue("CUSTOMER_ORDER_ATTRIBUTES");
        detailAttributes = SysParameterHelper
                .getValue("CUSTOMER_ORDER_DETAIL_ATTRIBUTES");

        masterComponents.put(docNumberField, BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE")).get(
                        new String[] { "CUO" }, null)));

        cuoNum = DocProductClassColumnsExtender.getFormula("CUO");

        freezeAtWrong = BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "CUO" }, null));

        dataCollectorDevice = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {
                "DOC_DTL" }, null);
        dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {
                "DOC_DTL" }, null);

        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // Pattern.compile throws if the parameter is null or not a valid regular expression, which
        // aborts the whole preparation.
        boxCodePattern = Pattern.compile(boxCodeMatchingRule);
        Object[] array = new Object[20];
        array[0] = booleanRs;
        array[1] = cuoProgRs;
        array[2] = joinedRecordSet;
        array[3] = editionRs;
        array[4] = cuoDelivWayRs;
        array[5] = colorRecordSet;
        array[6] = specRs;
        array[7] = specValues;
        array[8] = specCaptions;
        array[9] = defaultSpecNumber;
        array[10] = cuoRtnWayRs;
        array[11] = cuoStlWayRs;
        array[13] = attr1DataSet;
        array[14] = attr2DataSet;
        array[15] = detailAttr1DataSet;
        array[16] = detailAttr2DataSet;
        array[17] = exSysIdDataSet;
        array[18] = docTypeRs;
        array[19] = miscFeeRs;

        mandatoryFields = SysParameterHelper.getValue("CUO_MANDATORY_FIELDS");

        statusCode = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
                new String[] { "CUO" }, null);

        phoneNumPattern = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");
        // lastFilter is filled from the mobile phone number matching rule.
        lastFilter = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");

        addressManualEditingDisabled = BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
                        .get(new String[] { "CUO" }, null));

        // A missing or non-numeric parameter is ignored, leaving dateRangeDays at -1.
        try {
            dateRangeDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }

        return array;
    }

    /**
     * 根据被修改的列重新计算单价、折扣率和成交价，计算期间不再重入。
     *
     * @param column
     *            被修改的列
     */
    private void recalcPrices(Column column) {
        // Guard against re-entry: the setters below fire column-change events that call back into
        // this method, so a non-null marker means a recalculation is already running and the
        // nested call must do nothing.
        if (selectedNumber != null)
            return;

        // The changed column's name doubles as the re-entry marker; it decides which branch runs
        // and is cleared in the finally block even if a setter throws.
        selectedNumber = column.getColumnName();
        try {
            DataSet dataSet = column.getDataSet();
            if (selectedNumber.equals("UNIT_PRICE")
                    || selectedNumber.equals("DISC_RATE")) {
                // If either factor is missing the final price cannot be derived, so it is set to
                // assigned-null rather than left holding a stale value.
                if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
                    dataSet.setAssignedNull("FNL_PRICE");
                } else {
                    // Final price is unit price times discount rate, e.g. 200 × 0.85 gives 170.
                    // The product is computed in double, so the result can carry binary fraction
                    // digits.
                    dataSet
                            .setBigDecimal("FNL_PRICE", new BigDecimal(dataSet
                                    .getBigDecimal("UNIT_PRICE").doubleValue()
                                    * dataSet.getBigDecimal("DISC_RATE")
                                            .doubleValue()));
                }
            } else {
                // Editing the final price works backwards: a null final price clears both unit
                // price and discount rate.
                if (dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("UNIT_PRICE");
                    dataSet.setAssignedNull("DISC_RATE");
                } else if (dataSet.isNull("UNIT_PRICE")
                        || dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
                    dataSet.setBigDecimal("UNIT_PRICE", dataSet
                            .getBigDecimal("FNL_PRICE"));
                    dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
                } else {
                    // A final price above the unit price is capped at the unit price, so the
                    // derived rate never exceeds 1.
                    if (dataSet.getBigDecimal("FNL_PRICE").compareTo(
                            dataSet.getBigDecimal("UNIT_PRICE")) > 0) {
                        dataSet.setBigDecimal("FNL_PRICE", dataSet
                                .getBigDecimal("UNIT_PRICE"));
                    }

                    // Discount rate is final over unit price, rounded half-up to two places, e.g.
                    // 170 / 200 gives 0.85 and 100 / 300 gives 0.33.
                    dataSet
                            .setBigDecimal("DISC_RATE", new BigDecimal(
                                    dataSet.getBigDecimal("FNL_PRICE")
                                            .doubleValue()
                                            / dataSet
                                                    .getBigDecimal("UNIT_PRICE")
                                                    .doubleValue()).setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                }
            }
        } finally {
            selectedNumber = null;
        }
    }

    private void sendSelectedEvent() {
        // The selection is sent only when checkBox3 is checked. When checkBox1 (the spread view)
        // is checked, the context is class, color and edition from the spread dataset; otherwise
        // it is the product ID of the current detail row.
        if (checkBox3.isSelected()) {
            HashMap context = new HashMap();
            if (checkBox1.isSelected()) {
                context.put("PROD_CLS_ID", detailTdDataSet
                        .getBigDecimal("PROD_CLS_ID"));
                context
                        .put("COLOR_ID", detailTdDataSet
                                .getBigDecimal("COLOR_ID"));
                context.put("EDITION", detailTdDataSet.getString("EDITION"));
            } else {
                context.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(context);
        }
    }

    @Override
    protected void showDetailStatus() {
        super.showDetailStatus();
        // Import is enabled only when new detail rows can be added and both data collector device
        // and format file are non-empty.
        boolean enabled = detailNewAction.isEnabled() && dataCollectorDevice != null
                && dataCollectorDevice.length() > 0
                && dataCollectorFormatFile != null
                && dataCollectorFormatFile.length() > 0;
        // Setting the opposite value first makes the next call a real change, so listeners get a
        // property change event even when the state has not changed.
        detailImportAction.setEnabled(!enabled);
        detailImportAction.setEnabled(enabled);
    }
    private CuoMiscFeeBean feeBean = new CuoMiscFeeBean();

    private RecordSetProvider recordSetProvider = new RecordSetProvider(feeBean,worker);
    /**
     * The provider and resolver share feeBean and worker, so loading and saving misc fees go
     * through the same bean.
     */
    private RecordSetProvider provider = new RecordSetProvider(this.feeBean, this.worker);
    private DeltaRecordSetResolver resolver = new DeltaRecordSetResolver(this.feeBean, this.worker);
    private JButton button5;
    private JButton button6;
    private JButton button7;

    public CustomerOrderFrame() {
        setBounds(0, 0, 800, 660);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        UIHelper.enableHyperlink(this.hyperlinkLabel, true);
        // Adds the entered products as detail rows, adding to the quantity of an existing row when accumulating.
        this.productInputPanel.listener = new ProductInputListener() {
            @Override
            public void input(RecordSet recordSet) {
                // Input is taken only when the detail table can be edited or the panel's UID mode
                // is open; at any other time the entered records are dropped without notice.
                if (CustomerOrderFrame.this.detailTable.isEditable() || CustomerOrderFrame.this.productInputPanel.isUIDOpen()) {
                    // Any pending edit in the detail row is posted first, so locate and insertRow
                    // work against committed rows and a half-edited row is not lost or moved by
                    // the navigation that follows.
                    CustomerOrderFrame.this.detailDataSet.post();
                    DataRow keyValues = new DataRow(CustomerOrderFrame.this.detailDataSet, "PROD_CODE");
                    boolean isAccumulative = CustomerOrderFrame.this.productInputPanel.isAccumulative();
                    // Each incoming record is handled by itself. A record set that holds the same
                    // product twice adds both quantities to one row when accumulating, and makes
                    // two rows when not.
                    for (int i = 0; i < recordSet.recordCount(); i++) {
                        CustomerOrderFrame.this.currentRecord = recordSet.getRecord(i);
                        String string = CustomerOrderFrame.this.currentRecord.getField("PROD_CODE").getString();
                        BigDecimal number = CustomerOrderFrame.this.currentRecord.getField("QTY").getNumber();
                        boolean located = false;
                        if (isAccumulative) {
                            keyValues.setString("PROD_CODE", string);
                            // Passing 32 to locate looks up the first row whose PROD_CODE matches;
                            // when accumulating, the entered quantity is added to that row rather
                            // than creating a duplicate line for the same product.
                            if (CustomerOrderFrame.this.detailDataSet.locate(keyValues, Locate.FIRST)) {
                                located = true;
                                CustomerOrderFrame.this.detailDataSet.editRow();
                                CustomerOrderFrame.this.detailDataSet.setBigDecimal("QTY", CustomerOrderFrame.this.detailDataSet.getBigDecimal("QTY").add(number));
                                CustomerOrderFrame.this.detailDataSet.post();
                                // currentRecord is cleared once the quantity has been merged, so
                                // no later code takes this record to be the row just inserted.
                                CustomerOrderFrame.this.currentRecord = null;
                                // Going back to the current row after the post keeps the cursor
                                // and the bound table on the row that was just changed.
                                CustomerOrderFrame.this.detailDataSet.goToRow(CustomerOrderFrame.this.detailDataSet.getRow());
                            }
                        }
                        if (!located) {
                            BigDecimal[] classPrices = null;
                            // Prices are copied from the current row of the class-level view only
                            // when the table is showing detailTdDataSet and the incoming product
                            // has the same PROD_CLS_ID. That way the new row takes the unit price,
                            // discount rate and final price already set for that class. For any
                            // other class, or in the plain list view, classPrices stays null.
                            if (CustomerOrderFrame.this.detailTable.getDataSet() == CustomerOrderFrame.this.detailTdDataSet && CustomerOrderFrame.this.detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(CustomerOrderFrame.this.currentRecord.getField("PROD_CLS_ID").getNumber())) {
                                classPrices = new BigDecimal[]{CustomerOrderFrame.this.detailTdDataSet.getBigDecimal("UNIT_PRICE"), CustomerOrderFrame.this.detailTdDataSet.getBigDecimal("DISC_RATE"), CustomerOrderFrame.this.detailTdDataSet.getBigDecimal("FNL_PRICE")};
                            }
                            BigDecimal[] prices = classPrices;
                            // The detail data set may have inserts turned off (for example by
                            // status). Inserts are enabled here just long enough for scanned
                            // products to be added, and the finally block puts the old setting
                            // back, even when pricing throws.
                            boolean isEnableInsert = CustomerOrderFrame.this.detailDataSet.isEnableInsert();
                            if (!isEnableInsert) {
                                CustomerOrderFrame.this.detailDataSet.setEnableInsert(true);
                            }
                            try {
                                CustomerOrderFrame.this.detailDataSet.insertRow(false);
                                // currentRecord is set again after insertRow, because row-insert
                                // handling may read it to fill the new row from the entered
                                // product.
                                CustomerOrderFrame.this.currentRecord = recordSet.getRecord(i);
                                CustomerOrderFrame.this.detailDataSet.setString("PROD_CODE", string);
                                if (prices != null) {
                                    CustomerOrderFrame.this.detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
                                    CustomerOrderFrame.this.detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
                                    CustomerOrderFrame.this.detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
                                } else if (CustomerOrderFrame.this.detailTable.getDataSet() == CustomerOrderFrame.this.detailTdDataSet) {
                                    try {
                                        CustomerOrderFrame.this.applyPrice(CustomerOrderFrame.this.detailDataSet);
                                    } catch (Exception e) {
                                        throw new DataSetException(e.getMessage());
                                    }
                                }
                                // QTY is set after the prices and just before post, so the row is
                                // posted once with the product, prices and quantity all in place.
                                CustomerOrderFrame.this.detailDataSet.setBigDecimal("QTY", number);
                                CustomerOrderFrame.this.detailDataSet.post();
                            } finally {
                                if (!isEnableInsert) {
                                    CustomerOrderFrame.this.detailDataSet.setEnableInsert(false);
                                }
                            }
                        }
                    }
                }
            }
        };
        // UID input starts closed and not UID-only, so the editability check above decides at
        // first whether input is accepted.
        this.productInputPanel.setUIDOpen(false);
        this.productInputPanel.setUIDOnly(false);
    }

    /**
     * A new order is always created in list mode. Switching here first, via doClick so the radio's
     * listeners fire, makes the filter and view match the order being inserted.
     */
    protected boolean beforeInsert() {
        if (!this.listModeRadio.isSelected()) {
            this.listModeRadio.doClick();
        }
        return true;
    }

    /**
     * The owning unit from the consumer environment is stamped on every new order. buildFilter's
     * list-mode condition matches on that same UNIT_ID, so the new order stays visible.
     */
    protected void afterInsert() {
        this.masterDataSet.setBigDecimal("UNIT_ID", this.ownerId);
        this.masterDataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
        this.masterDataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
        // Each attribute defaults to the first code in its list, but only when its combo is shown
        // and the list is not empty; otherwise CUO_ATTR_1 or CUO_ATTR_2 is left unset.
        if (this.attr1ComboBox.isVisible() && this.attr1DataSet.getRowCount() > 0) {
            Variant variant = new Variant();
            this.attr1DataSet.getVariant("CODE", 0, variant);
            this.masterDataSet.setString("CUO_ATTR_1", variant.getString());
        }
        if (this.attr2ComboBox.isVisible() && this.attr2DataSet.getRowCount() > 0) {
            Variant variant = new Variant();
            this.attr2DataSet.getVariant("CODE", 0, variant);
            this.masterDataSet.setString("CUO_ATTR_2", variant.getString());
        }
    }

    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // The unit scope is reloaded only when one of the product panels is showing, which avoids
        // the reload for layouts that don't use them.
        if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible()) {
            reloadUnitScope();
        }
    }

    /**
     * The filter built from the filter panel is narrowed to the current owner. List mode matches
     * orders by UNIT_ID and alternate mode by FCH_UNIT_ID, both equal to ownerId.
     */
    protected void buildFilter() throws ParseException {
        this.dataSetFilterPanel.buildFilterTree(this.filterTree);
        // No owner condition is added while selecting, or when neither mode radio is selected, so
        // the filter panel's conditions are then used unchanged.
        if (isSelecting() || !(this.listModeRadio.isSelected() || this.alternateRadio.isSelected())) {
            return;
        }
        // The condition is appended under the existing root, so it is combined with the user's
        // conditions by whatever joint that root uses.
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(this.listModeRadio.isSelected() ? "UNIT_ID" : "FCH_UNIT_ID", RecordFieldFormat.NUMBER, "=");
        conditionLeafNode.setNumber(this.ownerId);
        this.filterTree.addChildLast(this.filterTree.getRoot(), conditionLeafNode);
    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Editions can only be chosen within a product class, so the picker is not opened until
            // PROD_CLS_ID is set.
            if (dataSet.isNull("PROD_CLS_ID")) {
                return null;
            }

            RecordSet rs = EditionInProductSelectDialog.select(
                    CustomerOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);

            if (rs != null) {
                CustomerOrderFrame.this.edition = rs.getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(CustomerOrderFrame.this.edition.getField("EDITION")
                        .getString());

                return v;
            }

            return null;
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet rs;

            if ((rs = ProductSelectDialog.select(CustomerOrderFrame.this, null,
                    false, false)) != null) {
                CustomerOrderFrame.this.currentRecord = rs.getRecord(0);

                com.borland.dx.dataset.Variant v = new com.borland.dx.dataset.Variant(16);

                v.setString(CustomerOrderFrame.this.currentRecord.getField("PROD_CODE")
                        .getString());

                return v;
            }

            return null;
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) {
            recalcPrices(column);
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) {
            // The sign check is skipped while adjusting is set or the new value is null. calcValue still
            // runs in every case.
            if (!newValue.isNull() && !CustomerOrderFrame.this.adjusting) {
                // Negative quantities are only allowed on orders based on another order
                if (CustomerOrderFrame.this.masterDataSet.isNull("BASE_CUO_NUM")
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption("CUO_DTL.QTY"), Integer
                                            .valueOf(0)));
                }
            }

            updateValue(column);
        }

        /**
         * validate runs before changed. A zero quantity is rejected here. Any other value is rounded
         * half-up to the row's QTY_DIGIT scale, so changed() sees the rounded value. Example: with
         * QTY_DIGIT 2, 1.005 becomes 1.01.
         */
        public void validate(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) {
            if (newValue.isNull()) {
                return;
            }

            if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                throw new DataSetException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                DataModel.getDefault().getCaption("CUO_DTL.QTY"),
                                BigDecimal.ZERO.toString()));
            }

            // QTY_DIGIT must be non-null here. It is set from the product record when the product code
            // is validated, and it is cleared again when the code is emptied.
            newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                    dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                    BigDecimal.ROUND_HALF_UP));
        }
    }

    private class DetailDataSetNavigationListener implements NavigationListener {

        public void navigated(NavigationEvent e) {
            // A row change raises the selected event only when checkBox1 is unchecked.
            if (!CustomerOrderFrame.this.checkBox1.isSelected()) {
                sendSelectedEvent();
            }
        }
    }

    private class DetailDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * recalcPrices runs before calcValue, so the line value is computed from the price figures
         * after they are updated.
         */
        public void changed(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) {
            recalcPrices(column);
            updateValue(column);
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) throws Exception {
            String prod_code = newValue.getString();

            // autoFilling stays true while the product's columns are copied in, so the seller-number
            // validator returns at once for any change fired during this fill.
            autoFilling = true;

            try {
                // An empty code clears every product-derived column, including the extended class columns,
                // so no stale product data remains on the row.
                if (prod_code.length() == 0) {
                    dataSet.setAssignedNull("PROD_ID");
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_CLS_CODE");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("SPEC_ID");
                    dataSet.setAssignedNull("EDITION");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    dataSet.setAssignedNull("UNIT_PRICE");
                    dataSet.setAssignedNull("DISC_RATE");
                } else {
                    // The server lookup is skipped only when the picked record's PROD_CODE equals the typed
                    // code exactly. Otherwise the typed code is resolved through ProductHelper, and the
                    // canonical code from the result replaces the typed value.
                    if (CustomerOrderFrame.this.currentRecord == null
                            || !CustomerOrderFrame.this.currentRecord.getField("PROD_CODE")
                                    .getString().equals(prod_code)) {
                        VariantHolder p = new VariantHolder();

                        p.value = new TransientRecordSet();

                        VariantHolder m = new VariantHolder();

                        if (!ProductHelper.getByNumber(prod_code, true,
                                CustomerOrderFrame.this, p, m)) {
                            throw new Exception((String) m.value);
                        }

                        CustomerOrderFrame.this.currentRecord = ((RecordSet) p.value)
                                .getRecord(0);
                        newValue.setString(CustomerOrderFrame.this.currentRecord.getField(
                                "PROD_CODE").getString());
                    }

                    dataSet.setBigDecimal("PROD_ID",
                            CustomerOrderFrame.this.currentRecord.getField("PROD_ID")
                                    .getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                            CustomerOrderFrame.this.currentRecord
                                    .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                            CustomerOrderFrame.this.currentRecord
                                    .getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                            CustomerOrderFrame.this.currentRecord.getField("PROD_NAME")
                                    .getString());
                    dataSet.setString("SPEC_GRP_ID",
                            CustomerOrderFrame.this.currentRecord
                                    .getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                            CustomerOrderFrame.this.currentRecord.getField("QTY_DIGIT")
                                    .getNumber());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet,
                            CustomerOrderFrame.this.currentRecord);
                    dataSet.setBigDecimal("COLOR_ID",
                            CustomerOrderFrame.this.currentRecord.getField("COLOR_ID")
                                    .getNumber());
                    dataSet.setBigDecimal("SPEC_ID",
                            CustomerOrderFrame.this.currentRecord.getField("SPEC_ID")
                                    .getNumber());
                    dataSet.setString("EDITION",
                            CustomerOrderFrame.this.currentRecord.getField("EDITION")
                                    .getString());

                    // Prices are applied here only when the detail table is showing detailDataSet itself.
                    // When the same listener runs on another data set, the product fields are still copied
                    // but pricing is skipped.
                    if (dataSet == CustomerOrderFrame.this.detailDataSet
                            && CustomerOrderFrame.this.detailTable.getDataSet() == CustomerOrderFrame.this.detailDataSet) {
                        applyPrice(dataSet);
                    }
                }
            } finally {
                autoFilling = false;
                // currentRecord is cleared on every exit, including when the lookup throws. A product
                // picked in the dialog is therefore used for one validation only, and any later typed code
                // is looked up again.
                CustomerOrderFrame.this.currentRecord = null;
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet rs;

            if ((rs = ProductClassSelectDialog.select(CustomerOrderFrame.this, null,
                    false, false)) != null) {
                CustomerOrderFrame.this.productClass = rs.getRecord(0);

                com.borland.dx.dataset.Variant v = new com.borland.dx.dataset.Variant(16);

                v.setString(CustomerOrderFrame.this.productClass.getField(
                        "PROD_CLS_CODE").getString());

                return v;
            }

            return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) throws Exception {
            // A class code is resolved only when neither a product nor a color record is pending. While
            // a product code is being applied, this validator leaves the class-derived columns to that
            // step.
            if (CustomerOrderFrame.this.currentRecord == null
                    && CustomerOrderFrame.this.colorRecord == null) {
                String prod_cls_code = newValue.getString();

                if (prod_cls_code.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    if (CustomerOrderFrame.this.productClass == null) {
                        VariantHolder p = new VariantHolder();

                        // The class lookup takes an array of two result sets. Only the first is created and
                        // read here.
                        TransientRecordSet[] sets = new TransientRecordSet[2];
                        sets[0] = new TransientRecordSet();
                        p.value = sets;

                        VariantHolder m = new VariantHolder();

                        if (!ProductClassHelper.get(prod_cls_code, true,
                                CustomerOrderFrame.this, p, m)) {
                            throw new Exception((String) m.value);
                        }

                        CustomerOrderFrame.this.productClass = ((RecordSet[]) p.value)[0]
                                .getRecord(0);
                        newValue.setString(CustomerOrderFrame.this.productClass.getField(
                                "PROD_CLS_CODE").getString());
                    }

                    try {
                        dataSet.setBigDecimal("PROD_CLS_ID",
                                CustomerOrderFrame.this.productClass.getField("PROD_CLS_ID")
                                        .getNumber());
                        dataSet.setString("PROD_NAME",
                                CustomerOrderFrame.this.productClass.getField("PROD_NAME")
                                        .getString());
                        applyPrice(dataSet);
                        dataSet.setString("SPEC_GRP_ID",
                                CustomerOrderFrame.this.productClass.getField("SPEC_GRP_ID")
                                        .getString());
                        dataSet.setBigDecimal("QTY_DIGIT",
                                CustomerOrderFrame.this.productClass.getField("QTY_DIGIT")
                                        .getNumber());
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                CustomerOrderFrame.this.cuoNum, (StorageDataSet) dataSet,
                                CustomerOrderFrame.this.productClass);

                        // Only fill in color / edition when the class has a single fixed one
                        java.math.BigDecimal color_id = !BoolStr
                                .getBoolean(CustomerOrderFrame.this.productClass.getField(
                                        "MULTI_COLOR").getString())
                                && !CustomerOrderFrame.this.productClass.getField("COLOR_ID")
                                        .isNull() ? CustomerOrderFrame.this.productClass.getField(
                                "COLOR_ID").getNumber() : null;
                        String edition = !BoolStr
                                .getBoolean(CustomerOrderFrame.this.productClass.getField(
                                        "MULTI_EDITION").getString())
                                && !CustomerOrderFrame.this.productClass.getField("EDITION")
                                        .isNull() ? CustomerOrderFrame.this.productClass.getField(
                                "EDITION").getString() : null;

                        if (color_id != null) {
                            dataSet.setBigDecimal("COLOR_ID", color_id);
                        }

                        if (edition != null) {
                            dataSet.setString("EDITION", edition);
                        }
                    } finally {
                        // productClass is always cleared, even when filling fails, so a class picked in the
                        // dialog is never reused for a later edit.
                        CustomerOrderFrame.this.productClass = null;
                    }
                }
            }
        }
    }

    private class DetailDataSetSellerNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
                Column column) {
            java.math.BigDecimal param_shop_id = CustomerOrderFrame.this.masterDataSet
                    .getBigDecimal("SHOP_ID");

            // A null SHOP_ID and a SHOP_ID of zero are both treated as "no shop". The seller columns are
            // cleared and focus goes to the shop number field instead of opening the employee picker.
            if (param_shop_id == null || param_shop_id.intValue() == 0) {
                dataSet.setAssignedNull("SELLER_ID");
                dataSet.setAssignedNull("SELLER_NAME");
                JOptionPane.showMessageDialog(CustomerOrderFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                                "SHOP.SHOP_NUM")), CustomerOrderFrame.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);

                CustomerOrderFrame.this.shopNumField.requestFocusInWindow();

                return null;
            }

            RecordSet empl_rs;

            if ((empl_rs = ShopEmployeeSelectDialog.select(CustomerOrderFrame.this,
                    null, param_shop_id, null, false, true)) != null) {
                CustomerOrderFrame.this.lastRecord = empl_rs.getRecord(0);

                com.borland.dx.dataset.Variant newValue = new com.borland.dx.dataset.Variant(16);

                newValue.setString(CustomerOrderFrame.this.lastRecord.getField(
                        "EMPL_NUM").getString());

                return newValue;
            }

            return null;
        }
    }

    private class DetailDataSetSellerNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                com.borland.dx.dataset.Variant newValue) throws Exception {
            // Seller codes are not resolved while the master row is loading or product columns are being
            // auto-filled. This keeps the stored SELLER_ID and SELLER_NAME from being overwritten by a
            // lookup.
            if (CustomerOrderFrame.this.masterLoading || CustomerOrderFrame.this.autoFilling) {
                return;
            }

            String seller_num = newValue.getString();

            if (seller_num.length() == 0) {
                dataSet.setAssignedNull("SELLER_ID");
                dataSet.setAssignedNull("SELLER_NAME");
            } else {
                java.math.BigDecimal shop_id = CustomerOrderFrame.this.masterDataSet
                        .getBigDecimal("SHOP_ID");

                // An employee chosen in the dialog is reused only if its EMPL_NUM matches the typed
                // number. Otherwise the seller is fetched from the server for the current shop, and a
                // failed lookup throws with the server's message.
                if (CustomerOrderFrame.this.lastRecord == null
                        || !CustomerOrderFrame.this.lastRecord.getField("EMPL_NUM")
                                .getString().equals(seller_num)) {
                    VariantHolder p = new VariantHolder();
                    VariantHolder m = new VariantHolder();

                    p.value = new TransientRecordSet();
                    if (!new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession())
                            .newStub(ShopSeller.class)
                            .get(shop_id, newValue.getString(), p, m)) {
                        throw new Exception((String) m.value);
                    }

                    CustomerOrderFrame.this.lastRecord = ((RecordSet) p.value)
                            .getRecord(0);
                }

                dataSet.setBigDecimal("SELLER_ID",
                        CustomerOrderFrame.this.lastRecord.getField(
                                "EMPL_ID").getNumber());
                dataSet.setString("SELLER_NAME",
                        CustomerOrderFrame.this.lastRecord.getField("EMPL_NAME").getString());

                // lastRecord is cleared only on success. If the lookup throws, a record picked in the
                // dialog remains set for the next attempt.
                CustomerOrderFrame.this.lastRecord = null;
            }
        }
    }
}
