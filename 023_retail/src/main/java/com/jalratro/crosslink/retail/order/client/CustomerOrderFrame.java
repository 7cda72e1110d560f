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

public class CustomerOrderFrame extends MasterDetailFrame {

    private class AdjustHistoryAction extends AbstractAction {
        AdjustHistoryAction() {
            super(DataModel.getDefault().getCaption("HISTORY"), null);
        }

        public void actionPerformed(ActionEvent event) {
            // Lists the orders whose BASE_CUO_NUM equals the current order's CUO_NUM, that is, the
            // adjustment orders based on it.
            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode node = new ConditionLeafNode("BASE_CUO_NUM", 22, "=");
            node.setString(CustomerOrderFrame.this.masterDataSet.getString("CUO_NUM"));
            tree.addChildLast(tree.getRoot(), node);
            DocHelper.show(CustomerOrderFrame.this, "CUO", tree);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent event) {
            CustomerOrderFrame.this.performAction(CustomerOrderFrame.this.confirmAction);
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

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent event) {
            CustomerOrderFrame.this.performAction(CustomerOrderFrame.this.redoAction);
        }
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
    private boolean adjusting = false;
    private String headerAttributes = "";
    private String detailAttributes = "";
    private boolean addressManualEditingDisabled = false;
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
    private PssInfoPanel pssInfoPanel;
    private JPanel panel3;
    private JCheckBox checkBox1;
    private JCheckBox productInputCheckBox;
    private JCheckBox checkBox3;
    private JButton baseCuoButton;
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
    private JLabel label3;
    private JdbComboBox comboBox7;
    private JLabel label29;
    private JdbComboBox comboBox8;
    private JLabel civTitleLabel;
    private JdbTextField srcDocNumField;
    private JLabel civCntLabel;
    private JdbTextField customerField;
    private JdbTextField textField4;
    private JLabel label32;
    private JdbTextField textField15;
    private JLabel statusLabel;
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
    private JToolBar toolBar;
    private JButton button3;
    private JButton button4;
    private TableScrollPane inletScrollPane;
    private JdbTable itemTable;
    private JLabel label77;
    private JdbTextField textField47;
    private StorageDataSet dataSet1;
    private StorageDataSet dataSet2;
    private StorageDataSet colorDataSet;
    private StorageDataSet dataSet4;
    private StorageDataSet dataSet5;
    private StorageDataSet circleDataSet;
    private StorageDataSet auxDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet dataSet9;
    private StorageDataSet dataSet10;
    private StorageDataSet attr1DataSet;
    private StorageDataSet attr2DataSet;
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
    private String mandatoryFields;
    private boolean canAdjust = false;
    private boolean canViewAlias;
    private boolean autoAdm;
    private String phoneNumPattern = "";
    private String lastFilter = "";
    private CuoMiscFeeBean feeBean = new CuoMiscFeeBean();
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
            initUi();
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
                            if (CustomerOrderFrame.this.detailDataSet.locate(keyValues, 32)) {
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
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode(this.listModeRadio.isSelected() ? "UNIT_ID" : "FCH_UNIT_ID", 1, "=");
        conditionLeafNode.setNumber(this.ownerId);
        this.filterTree.addChildLast(this.filterTree.getRoot(), conditionLeafNode);
    }
}
