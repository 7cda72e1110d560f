package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.ResourceBundle;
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
import javax.swing.border.TitledBorder;

public class CustomerOrderFrame extends MasterDetailFrame {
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
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle(
      CustomerOrderFrame.class.getPackage().getName() + ".Res");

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
  private JLabel stlWayLabel;
  private JdbComboBox comboBox7;
  private JLabel label29;
  private JdbComboBox comboBox8;
  private JLabel civTitleLabel;
  private JdbTextField srcDocNumField;
  private JLabel civCntLabel;
  private JdbTextField customerField;
  private JdbTextField ttlInitQtyField;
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
    miscFeeDataSet = new StorageDataSet();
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
    miscFeeDataSet.setResolver(deltaResolver);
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
    dbButton1 = new JdbButton();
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
    comboBox10 = new JdbComboBox();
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
    checkBox3 = new JCheckBox();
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
    label15 = new JLabel();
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
    dbButton3 = new JdbButton();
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
    docNumField = new JdbTextField();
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
    comboBox6 = new JdbComboBox();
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
    button3 = new JButton();
    button3.setAction(saveFeeAction);
    button3.setText("");
    toolBar.add(button3);
    button4 = new JButton();
    button4.setAction(cancelFeeAction);
    button4.setText("");
    toolBar.add(button4);
    toolBar.addSeparator();
    button6 = new JButton();
    button6.setAction(deleteFeeAction);
    button6.setText("");
    toolBar.add(button6);
    button7 = new JButton();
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
    label2 = new JLabel();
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
}
