package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.beans.Beans;
import java.text.MessageFormat;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * 收银台框架
 */
public class CounterFrame extends FunctionFrame {
  private CloseAction closeAction = new CloseAction();
  private FunctionAction functionAction = new FunctionAction();
  private SettleAction settleAction = new SettleAction();
  private PrepayAction prepayAction = new PrepayAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private DiscardAction discardAction = new DiscardAction();
  private ReverseAction reverseAction = new ReverseAction();
  private ReprintAction reprintAction = new ReprintAction();
  private ReprintLastAction reprintLastAction = new ReprintLastAction();
  private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
  private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();
  private HomeAction homeAction = new HomeAction();
  private DetailPriceAction detailPriceAction = new DetailPriceAction();
  private TotalValueAction totalValueAction = new TotalValueAction();
  private DetailValueAdjustAction detailValueAdjustAction =
    new DetailValueAdjustAction();
  private DetailSellerChangeAction detailSellerChangeAction =
    new DetailSellerChangeAction();
  private TotalValueAdjustAction totalValueAdjustAction =
    new TotalValueAdjustAction();
  private RemarkAction remarkAction = new RemarkAction();
  private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();
  private ResetAction resetAction = new ResetAction();
  private DeleteDetailAction deleteDetailAction = new DeleteDetailAction();
  private ClearDetailAction clearDetailAction = new ClearDetailAction();
  private SellingAction sellingAction = new SellingAction();
  private ReturningAction returningAction = new ReturningAction();
  private BookingAction bookingAction = new BookingAction();
  private DeliveringAction deliveringAction = new DeliveringAction();
  private UnbookingAction unbookingAction = new UnbookingAction();
  private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
  private VipSwitchAction vipSwitchAction = new VipSwitchAction();
  private PolicySwitchAction policySwitchAction = new PolicySwitchAction();
  private GiftingSwitchAction giftingSwitchAction = new GiftingSwitchAction();
  private HintSwitchAction hintSwitchAction = new HintSwitchAction();
  private PromotionPolicyAction promotionPolicyAction =
    new PromotionPolicyAction();
  private ActivatePolicyAction activatePolicyAction =
    new ActivatePolicyAction();
  private OtaApplyAction otaApplyAction = new OtaApplyAction();
  private OtaSelectAction otaSelectAction = new OtaSelectAction();
  private CustomerCsLogAction customerCsLogAction = new CustomerCsLogAction();
  private CustomerOrderAction customerOrderAction = new CustomerOrderAction();

  private StorageDataSet discountSet;
  private StorageDataSet paymentSet;
  private StorageDataSet bksModeDataSet;
  private StorageDataSet cashierSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet payDataSet;
  private StorageDataSet billHeaderSet;
  private StorageDataSet uidDataSet;
  private StorageDataSet detailSet;
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;
  private StorageDataSet payModeDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet rlbTppDataSet;
  private StorageDataSet attributeDataSet; // attribute set
  private StorageDataSet attr1DataSet;
  private StorageDataSet attr2DataSet;
  private StorageDataSet detailAttr1DataSet;
  private StorageDataSet bookingSet;

  private JLabel markDateDiffLabel;

  private JPanel mainPanel;
  private JPanel statusPanel;
  private JdbTextField customerCodeField;
  private JLabel counterLabel;
  private JPanel bkRlbNumPanel;
  private JPanel leftPanel;
  private JPanel refNonePanel;
  private JPanel cardContainer;
  private JRadioButtonMenuItem sellingModeItem;
  private JRadioButtonMenuItem deliveringRadioMenuItem;
  private JRadioButton cashRadio;
  private JRadioButton deliveryRadio;
  private JRadioButtonMenuItem bookingMenuItem;
  private JRadioButton bookingRadio;
  private JMenu functionMenu;
  private JMenuItem editHomeMenuItem;
  private JdbTextField bkRlbNumField;
  private JLabel barcodeLabel;
  private JCheckBox hintCheckBox;
  private JPanel promptFillerPanel;
  private JLabel hintLabel;
  private JButton customerButton;
  private JButton cancelButton;
  private JButton clearButton2;
  private JPanel hintPanel;
  private KeypadPanel keypadPanel;
  private JdbTextField quantityField;
  private JLabel quantityLabel;
  private JLabel amountLabel;
  private JCheckBox optionCheckBox1;
  private JCheckBox locLockedCheckBox;
  private JCheckBox counterCheck;
  private JdbTextField priceField;
  private JPanel remarkPanel;

  private ButtonGroup modeGroup = new ButtonGroup();
  private JRadioButtonMenuItem returnMenuItem;
  private JRadioButtonMenuItem sellingMenuItem;
  private JCheckBoxMenuItem giftingCheckBoxMenuItem;
  private JCheckBoxMenuItem policyCheckBoxMenuItem;
  private JCheckBoxMenuItem giftMenuItem;
  private JMenu businessMenu;
  private JMenu statusMenu;
  private JMenu editMenu;
  private JMenuItem clearDetailMenuItem;
  private JMenuItem menuItem;
  private JMenuItem resetMenuItem;
  private JMenuItem anchorMenuItem;
  private JMenuItem activatePolicyMenuItem;
  private JMenuItem otaApplyMenuItem;
  private JMenuItem discardMenuItem;
  private JMenuItem csLogMenuItem;
  private JMenuItem cancelMenuItem;
  private JMenuItem detailRemarkMenuItem;
  private JMenuItem readCustomerMenuItem;
  private String currentMode;

  private void jbInit() throws Exception {
    // Every lookup set used by a pick list below is created here first, because each
    // PickListDescriptor is handed the set object itself. Creating a set after its descriptor, or
    // replacing it later, leaves that pick list bound to a different object from the one the frame
    // fills.
    colorDataSet = new StorageDataSet();
    cashierSet = new StorageDataSet();
    paymentSet = new StorageDataSet();
    discountSet = new StorageDataSet();
    bksModeDataSet = new StorageDataSet();
    payModeDataSet = new StorageDataSet();
    currencyDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    avlTppDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();
    billHeaderSet = new StorageDataSet();
    tppStatusDataSet = new StorageDataSet();
    tppProdClsDataSet = new StorageDataSet();
    masterDataSet = new StorageDataSet();
    detailDataSet = new StorageDataSet();
    payDataSet = new StorageDataSet();
    uidDataSet = new StorageDataSet();
    attr1DataSet = new StorageDataSet();
    attr2DataSet = new StorageDataSet();
    detailAttr1DataSet = new StorageDataSet();
    bookingSet = new StorageDataSet();
    // These columns build avlTppDataSet. Each column takes its type from a data model name, and
    // its column name defaults to the part after the dot, so "TPP.TPP_NUM" becomes "TPP_NUM".
    Column column = new Column();
    column.setModel("TPP.RETAILER_ID");
    Column column1 = new Column();
    column1.setModel("TPP.TPP_NUM");
    Column column2 = new Column();
    column2.setModel("TPP.TPP_NAME");
    Column column3 = new Column();
    column3.setModel("TPP_DTL.TPP_TYPE");
    Column column4 = new Column();
    column4.setModel("TPP_DTL.TPP_KIND");
    Column column5 = new Column();
    column5.setModel("TPP_DTL.TPP_PROP");
    Column column6 = new Column();
    column6.setModel("TPP.BRAND_ID");
    Column column7 = new Column();
    column7.setModel("TPP.CUST_SCP");
    Column column8 = new Column();
    column8.setModel("TPP.CUST_LMT");
    Column column9 = new Column();
    column9.setModel("TPP.CUST_GR_TIMES");
    Column column10 = new Column();
    column10.setModel("TPP_CGD.CUST_GRD");
    Column column11 = new Column();
    column11.setModel("TPP.ACT_FML");
    Column column12 = new Column();
    column12.setModel("TPP.FROM_TIME");
    Column column13 = new Column();
    column13.setModel("TPP.TO_TIME");
    Column column14 = new Column();
    column14.setModel("TPP_DTL.PROD_CLS_QTY");
    Column column15 = new Column();
    column15.setModel("TPP_DTL.PROD_CODE");
    Column column16 = new Column();
    column16.setModel("TPP_DTL.PROD_CODE_DESC");
    Column column17 = new Column();
    column17.setModel("TPP_DTL.PU_QTY");
    Column column18 = new Column();
    column18.setModel("TPP_DTL.PU_VAL");
    Column column19 = new Column();
    column19.setModel("TPP_DTL.PS_INCLD");
    Column column20 = new Column();
    column20.setModel("TPL.SPEC_OFR");
    Column column21 = new Column();
    column21.setModel("TPP_DTL.DR_LM");
    Column column22 = new Column();
    column22.setModel("TPP_DTL.EX_PROD_CODE");
    Column column23 = new Column();
    column23.setModel("TPP_DTL.EX_PROD_CODE_DESC");
    Column column24 = new Column();
    column24.setModel("TPP_DTL.ADT_VAL");
    Column column25 = new Column();
    column25.setModel("TPP_DTL.ADT_DISC_RATE");
    Column column26 = new Column();
    column26.setModel("TPP_DTL.DISC_RATE");
    Column column27 = new Column();
    column27.setModel("TPP_DTL.PRSV_DISC");
    Column column28 = new Column();
    column28.setModel("TPP_DTL.PS_QTY");
    Column column29 = new Column();
    column29.setModel("TPP_DTL.PS_VAL");
    Column column30 = new Column();
    column30.setModel("TPP_DTL.PS_CB");
    Column column31 = new Column();
    column31.setModel("TPP_DTL.PS_WAY");
    Column column32 = new Column();
    column32.setModel("TPP_DTL.PS_CODE");
    Column column33 = new Column();
    column33.setModel("TPP_DTL.PS_CODE_DESC");
    Column column34 = new Column();
    column34.setModel("TPP_DTL.BD_PRC");
    Column column35 = new Column();
    column35.setModel("TPP_DTL.PS_PRC");
    Column column36 = new Column();
    column36.setModel("TPP_DTL.PS_PRC_CTRL");
    Column column37 = new Column();
    column37.setModel("TPP_DTL.VALID");
    // The order of this array is the column order of avlTppDataSet. tppStatusDataSet below copies
    // the set by index, so adding or reordering a column here shifts every later column in
    // tppStatusDataSet too.
    avlTppDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6, column7,
        column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18,
        column19, column20, column21, column22, column23, column24, column25, column27, column26, column28,
        column29, column30, column31, column32, column33, column34, column35, column36, column37});
    // The set is opened before the row filter listener is added, so the listener applies only from
    // this point on.
    avlTppDataSet.open();
    avlTppDataSet.addRowFilterListener(new AvlTppDataSetRowFilterListener());
    // These columns hold progress for each policy. They exist only in tppStatusDataSet and are not
    // part of avlTppDataSet.
    Column column38 = new Column();
    column38.setModel("TPP_DTL.PLCY_ID");
    Column column39 = new Column();
    column39.setModel("TPP_DTL.CUR_PU_QTY");
    Column column40 = new Column();
    column40.setModel("TPP_DTL.CUR_PU_VAL");
    Column column41 = new Column();
    column41.setModel("TPP_DTL.CUR_BASE_PRC");
    Column column42 = new Column();
    column42.setModel("TPP_DTL.TIMES");
    Column column43 = new Column();
    column43.setModel("TPP_DTL.MAX_PS_QTY");
    Column column44 = new Column();
    column44.setModel("TPP_DTL.CUR_PS_QTY");
    Column column45 = new Column();
    column45.setModel("TPP_DTL.MAX_PS_VAL");
    Column column46 = new Column();
    column46.setModel("TPP_DTL.CUR_PS_VAL");
    Column column47 = new Column();
    // MAX_PLCY_ID is an aggregate over PLCY_ID. It reads the column named "PLCY_ID" in the same
    // set, so column38 must stay in the same array.
    column47.setAgg(new AggDescriptor(null, "PLCY_ID", new MaxAggOperator()));
    column47.setCalcType(2);
    column47.setModel("TPP_DTL.PLCY_ID");
    column47.setColumnName("MAX_PLCY_ID");
    Column[] policyColumns = {column39, column40, column41, column42, column43, column44, column45, column46,
        column38, column47};
    // the available TPP columns, then the policy progress columns, then the detail group id
    Column[] allColumns = new Column[avlTppDataSet.getColumnCount() + policyColumns.length + 1];
    for (int i = 0; i < avlTppDataSet.columnCount(); i++) {
      // The columns are cloned because one Column object cannot belong to two open data sets.
      // Passing the originals here would take them away from avlTppDataSet.
      allColumns[i] = avlTppDataSet.getColumn(i).cloneColumn();
    }
    for (int i = 0; i < policyColumns.length; i++) {
      // Policy columns start right after the copied columns. In the example above, they fill
      // indexes 38 to 47.
      allColumns[avlTppDataSet.getColumnCount() + i] = policyColumns[i];
    }
    // The last slot is filled here, after both loops, so it never overlaps a copied column or a
    // policy column.
    allColumns[allColumns.length - 1] = new Column("RLB_DTL.GROUP_ID");
    tppStatusDataSet.setColumns(allColumns);
    tppStatusDataSet.open();
    // This set reuses five avlTpp columns, found by name and cloned for the same reason as above,
    // and adds product class fields. A column name that does not exist in avlTppDataSet fails
    // here, when the frame is built.
    tppProdClsDataSet.setColumns(new Column[]{avlTppDataSet.getColumn("PROD_CODE").cloneColumn(),
        avlTppDataSet.getColumn("EX_PROD_CODE").cloneColumn(),
        avlTppDataSet.getColumn("PROD_CLS_QTY").cloneColumn(), avlTppDataSet.getColumn("DR_LM").cloneColumn(),
        avlTppDataSet.getColumn("SPEC_OFR").cloneColumn(), new Column("PROD_CLS.PROD_CLS_CODE"),
        new Column("PROD_CLS.PROD_NAME"), new Column("PROD_CLS.PROD_CAT_ID"), new Column("PROD_CLS.BRAND_ID"),
        new Column("BRAND.MAIN_BRAND_ID"), new Column("PROD_CLS.GENDER"), new Column("PROD_CLS.YEAR_VAL"),
        new Column("PROD_CLS.SEASON"), new Column("PROD_CLS.MKT_SORT"), new Column("PROD_CLS.MKT_TYPE")});
    tppProdClsDataSet.open();
    // These columns build masterDataSet, which holds one bill header row. The text fields further
    // down bind to these columns by name.
    Column column48 = new Column();
    column48.setModel("RLB.SHOP_ID");
    Column column49 = new Column();
    column49.setModel("SHOP.SHOP_NUM");
    Column column50 = new Column();
    column50.setModel("SHOP.SHOP_NAME");
    Column column51 = new Column();
    column51.setModel("SYS_UNIT.TEL_NUM");
    Column column52 = new Column();
    column52.setModel("SYS_UNIT.ADDRESS");
    Column column53 = new Column();
    column53.setModel("RLB.RLB_NUM");
    Column column54 = new Column();
    column54.setModel("RLB.DOC_DATE");
    Column column55 = new Column();
    column55.setModel("RLB.FSCL_DATE");
    Column column56 = new Column();
    column56.setModel("RLB.UNIT_ID");
    Column column57 = new Column();
    column57.setModel("SYS_UNIT.UNIT_CODE");
    Column column58 = new Column();
    column58.setModel("SYS_UNIT.UNIT_NAME");
    Column column59 = new Column();
    column59.setModel("RLB.SHOP_TYPE");
    Column column60 = new Column();
    column60.setModel("RLB.COUNTER_ID");
    Column column61 = new Column();
    column61.setModel("RLB.LOC_ADOPTED");
    Column column62 = new Column();
    column62.setModel("RLB.RLB_KIND");
    Column column63 = new Column();
    column63.setModel("RLB.CUST_ID");
    Column column64 = new Column();
    column64.setModel("RLB.CUST_OWNER_ID");
    Column column65 = new Column();
    column65.setModel("CUST.CUST_CODE");
    Column column66 = new Column();
    column66.setModel("CUST.CUST_NUM");
    Column column67 = new Column();
    // Several columns reuse the type of another model column and take a new name, such as
    // CUST.DISC_RATE becoming VIP_DISC_RATE. The model sets the type and setColumnName sets the
    // key that the rest of the frame uses.
    column67.setModel("CUST.CUST_NAME");
    // These columns have no model, so their type and length are set by hand. The precision is the
    // length of the text: 10 for the type, 50 for its description, and 1 for the mode.
    Column column68 = new Column();
    column68.setModel("CUST.CUST_GRD");
    Column column69 = new Column();
    column69.setModel("CUST.DISC_RATE");
    column69.setColumnName("VIP_DISC_RATE");
    Column column70 = new Column();
    column70.setColumnName("REL_CUST_TYPE");
    column70.setDataType(16);
    column70.setPrecision(10);
    Column column71 = new Column();
    column71.setColumnName("REL_CUST_TYPE_DESC");
    column71.setDataType(16);
    column71.setPrecision(50);
    Column column72 = new Column();
    column72.setModel("CUST.DISC_RATE");
    column72.setColumnName("REL_VIP_DISC_RATE");
    Column column73 = new Column();
    column73.setColumnName("REL_VIP_DISC_MODE");
    column73.setDataType(16);
    column73.setPrecision(1);
    Column column74 = new Column();
    column74.setModel("CUST.DISC_RATE");
    column74.setColumnName("EXT_VIP_DISC_RATE");
    Column column75 = new Column();
    column75.setModel("CUST.PNT_AVL");
    Column column76 = new Column();
    column76.setModel("RLB.CARD_NUM");
    Column column77 = new Column();
    column77.setModel("CARD.CARD_PSWD");
    Column column78 = new Column();
    column78.setModel("CARD.DA_ID");
    Column column79 = new Column();
    column79.setModel("RLB.CUST_VALD");
    Column column80 = new Column();
    column80.setModel("RLB.SL_SHOP_ID");
    Column column81 = new Column();
    column81.setModel("RLB.TTL_QTY");
    Column column82 = new Column();
    column82.setModel("RLB.TTL_VAL");
    Column column83 = new Column();
    column83.setModel("RLB.TTL_VAL");
    column83.setColumnName("TTL_ADJ_VAL");
    Column column84 = new Column();
    column84.setModel("RLB.TTL_PAY_VAL");
    Column column85 = new Column();
    column85.setModel("RLB.PNT_PS");
    Column column86 = new Column();
    column86.setModel("RLB.EGC_VAL");
    Column column87 = new Column();
    column87.setModel("RLB.APV_REQD");
    Column column88 = new Column();
    column88.setModel("RLB.APVR_ID");
    Column column89 = new Column();
    column89.setModel("APVR.APVR_NUM");
    Column column90 = new Column();
    column90.setModel("APVR.APVR_NAME");
    Column column91 = new Column();
    column91.setModel("CARD.CARD_PSWD");
    column91.setColumnName("APVR_PSWD");
    Column column92 = new Column();
    column92.setModel("RLB.OTA_ID");
    Column column93 = new Column();
    column93.setModel("RLB.OPR_ID");
    Column column94 = new Column();
    column94.setModel("OPR.OPR_NUM");
    Column column95 = new Column();
    column95.setModel("OPR.OPR_NAME");
    Column column96 = new Column();
    column96.setModel("RLB.OP_TIME");
    Column column97 = new Column();
    column97.setModel("RLB.EXTR_ID");
    Column column98 = new Column();
    column98.setModel("EXTR.EXTR_NUM");
    Column column99 = new Column();
    column99.setModel("EXTR.EXTR_NAME");
    Column column100 = new Column();
    column100.setModel("RLB.EXEC_TIME");
    Column column101 = new Column();
    column101.setModel("RLB.EFFECTIVE");
    Column column102 = new Column();
    column102.setModel("RLB.PROGRESS");
    Column column103 = new Column();
    column103.setModel("RLB.REVERSED");
    Column column104 = new Column();
    column104.setModel("RLB.IS_REV");
    Column column105 = new Column();
    column105.setModel("RLB.ORG_RLB_NUM");
    Column column106 = new Column();
    column106.setModel("RLB.CUO_NUM");
    Column column107 = new Column();
    column107.setModel("RLB.SL_RLB_NUM");
    Column column108 = new Column();
    column108.setModel("RLB.BK_RLB_NUM");
    Column column109 = new Column();
    column109.setModel("RLB.REMARKS");
    Column column110 = new Column();
    column110.setModel("RLB.SYN_SN");
    Column column111 = new Column();
    column111.setVisible(0);
    column111.setModel("RLB.CMA_UNIT_ID");
    Column column112 = new Column();
    column112.setCustomEditable(true);
    column112.setModel("RLB.CMA_NUM");
    Column column113 = new Column();
    column113.setVisible(0);
    column113.setModel("RLB.RLB_ATTR_1");
    Column column114 = new Column();
    // The description column is a pick list over attr1DataSet. It matches CODE to RLB_ATTR_1 and
    // shows DESCRIPTION, so the hidden code column must stay in the same set.
    column114.setPickList(new PickListDescriptor(attr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_ATTR_1"}, "DESCRIPTION", true));
    column114.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
    Column column115 = new Column();
    column115.setVisible(0);
    column115.setModel("RLB.RLB_ATTR_2");
    Column column116 = new Column();
    column116.setPickList(new PickListDescriptor(attr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_ATTR_2"}, "DESCRIPTION", true));
    column116.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");
    // All of these total and payment amounts reuse the type of RLB.TTL_VAL, so they share its
    // precision and scale. The summary and payment fields bind to these names.
    Column column117 = new Column();
    column117.setModel("RLB.TTL_VAL");
    column117.setColumnName("TTL_LST_VAL");
    Column column118 = new Column();
    column118.setModel("RLB.TTL_VAL");
    column118.setColumnName("TTL_COM_DISC_VAL");
    Column column119 = new Column();
    column119.setModel("RLB.TTL_VAL");
    column119.setColumnName("TTL_SGL_DISC_VAL");
    Column column120 = new Column();
    column120.setModel("RLB.TTL_VAL");
    column120.setColumnName("TTL_VIP_DISC_VAL");
    Column column121 = new Column();
    column121.setModel("RLB.TTL_VAL");
    column121.setColumnName("TTL_WHL_DISC_VAL");
    Column column122 = new Column();
    column122.setModel("RLB.TTL_VAL");
    column122.setColumnName("ADV_PAY_VAL");
    Column column123 = new Column();
    column123.setModel("RLB.TTL_VAL");
    column123.setColumnName("DDT_PAY_VAL");
    Column column124 = new Column();
    column124.setModel("RLB.TTL_VAL");
    column124.setColumnName("CHANGE");
    Column column125 = new Column();
    column125.setDataType(16);
    column125.setScale(20);
    column125.setColumnName("DATE_TYPE");
    Column column126 = new Column();
    column126.setModel("CUO.RCC_ID");
    Column column127 = new Column();
    column127.setModel("CUO.REQD_DATE");
    Column column128 = new Column();
    column128.setModel("CUO.EXPD_DATE");
    Column column129 = new Column();
    column129.setModel("CUO.ALLOC_INVD");
    Column column130 = new Column();
    column130.setModel("CUO.DELIV_WAY");
    Column column131 = new Column();
    column131.setModel("CUO.RTN_WAY");
    Column column132 = new Column();
    column132.setModel("CUO.FCH_UNIT_ID");
    Column column133 = new Column();
    column133.setModel("CUO.FCH_SHOP_ID");
    Column column134 = new Column();
    column134.setModel("CUO.FWDR_ID");
    Column column135 = new Column();
    column135.setModel("CUO.STL_WAY");
    Column column136 = new Column();
    column136.setModel("CUO.CIV_REQD");
    Column column137 = new Column();
    column137.setModel("CUO.CIV_TITLE");
    Column column138 = new Column();
    column138.setModel("CUO.CIV_CNT");
    Column column139 = new Column();
    column139.setModel("CUO.FREE_PSTG");
    Column column140 = new Column();
    column140.setModel("CUO.FREIGHT");
    Column column141 = new Column();
    column141.setModel("CUO.REMARKS");
    column141.setColumnName("CUO_REMARKS");
    Column column142 = new Column();
    column142.setModel("CUO.SLR_MSG");
    Column column143 = new Column();
    column143.setModel("CUO.BYR_MSG");
    Column column144 = new Column();
    column144.setModel("CUO.CUST_PSTD");
    Column column145 = new Column();
    column145.setModel("CUO.CUST_PVN");
    Column column146 = new Column();
    column146.setModel("CUO.CUST_CTY");
    Column column147 = new Column();
    column147.setModel("CUO.CUST_DIST");
    Column column148 = new Column();
    column148.setModel("CUO.CUST_ADDR");
    Column column149 = new Column();
    column149.setModel("CUO.CUST_COM");
    Column column150 = new Column();
    column150.setModel("CUO.CUST_NAME");
    column150.setColumnName("CUO_CUST_NAME");
    Column column151 = new Column();
    column151.setModel("CUO.CUST_TEL_NUM");
    Column column152 = new Column();
    column152.setModel("CUO.CUST_MBL_NUM");
    masterDataSet.setColumns(new Column[]{column48, column49, column50, column51, column52, column53, column54,
        column55, column56, column57, column58, column59, column60, column61, column62, column63, column64,
        column65, column66, column67, column68, column69, column70, column71, column72, column73, column74,
        column75, column76, column77, column78, column79, column80, column81, column82, column83, column84,
        column85, column86, column87, column88, column89, column90, column91, column92, column93, column94,
        column95, column96, column97, column98, column99, column100, column101, column102, column103, column104,
        column105, column106, column107, column108, column109, column110, column111, column112, column113,
        column114, column115, column116, column117, column118, column119, column120, column121, column122,
        column123, column124, column125, column126, column63, column65, column127, column128, column129,
        column130, column131, column132, column133, column134, column144, column145, column146, column147,
        column148, column149, column150, column151, column152, column135, column136, column137, column138,
        column139, column140, column141, column142, column143});
    masterDataSet.open();
    // These columns build detailDataSet, with one row per bill line. Hidden columns carry ids and
    // codes that the visible description columns and the pick lists depend on.
    Column column153 = new Column();
    column153.setVisible(0);
    column153.setModel("RLB_DTL.PROD_ID");
    Column column154 = new Column();
    column154.setModel("PRODUCT.PROD_CODE");
    Column column155 = new Column();
    column155.setModel("PROD_CLS.PROD_CLS_ID");
    column155.setVisible(0);
    Column column156 = new Column();
    column156.setVisible(0);
    column156.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column157 = new Column();
    column157.setModel("PROD_CLS.PROD_NAME");
    Column column158 = new Column();
    column158.setModel("PROD_CLS.UID_ADOPTED");
    column158.setVisible(0);
    Column column159 = new Column();
    column159.setModel("PROD_CLS.SPEC_GRP_ID");
    column159.setVisible(0);
    Column column160 = new Column();
    column160.setModel("PROD_CLS.QTY_DIGIT");
    column160.setVisible(0);
    Column column161 = new Column();
    column161.setVisible(0);
    column161.setModel("PROD_CLS.BRAND_ID");
    Column column162 = new Column();
    column162.setPickList(new PickListDescriptor(brandDataSet, new String[]{"BRAND_ID"}, new String[]{"BRAND_NAME"},
        new String[]{"BRAND_ID"}, "BRAND_NAME", true));
    column162.setModel("BRAND.BRAND_NAME");
    Column column163 = new Column();
    column163.setVisible(0);
    column163.setModel("PROD_CLS.BRAND_ID");
    column163.setColumnName("MAIN_BRAND_ID");
    Column column164 = new Column();
    column164.setVisible(0);
    column164.setModel("SHOP.BRAND_ID");
    column164.setColumnName("SHOP_BRAND_ID");
    Column column165 = new Column();
    column165.setVisible(0);
    column165.setModel("PROD_CLS.PROD_CAT_ID");
    Column column166 = new Column();
    column166.setVisible(0);
    column166.setModel("PROD_CLS.GENDER");
    Column column167 = new Column();
    column167.setVisible(0);
    column167.setModel("PROD_CLS.YEAR_VAL");
    Column column168 = new Column();
    column168.setVisible(0);
    column168.setModel("PROD_CLS.SEASON");
    Column column169 = new Column();
    column169.setVisible(0);
    column169.setModel("PROD_CLS.MKT_SORT");
    Column column170 = new Column();
    column170.setVisible(0);
    column170.setModel("PROD_CLS.MKT_TYPE");
    Column column171 = new Column();
    column171.setModel("PRODUCT.COLOR_ID");
    column171.setVisible(0);
    Column column172 = new Column();
    column172.setModel("COLOR.COLOR_CODE");
    column172.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    Column column173 = new Column();
    column173.setModel("COLOR.COLOR_NAME");
    column173.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    Column column174 = new Column();
    column174.setModel("PRODUCT.SPEC_ID");
    column174.setVisible(0);
    Column column175 = new Column();
    column175.setModel("SPEC.SPEC_CODE");
    // The spec columns look up their values in cashierSet by SPEC_ID.
    column175.setPickList(new PickListDescriptor(cashierSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
        new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    column175.setVisible(0);
    Column column176 = new Column();
    column176.setModel("SPEC.SPEC_NUM");
    column176.setPickList(new PickListDescriptor(cashierSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    column176.setVisible(0);
    Column column177 = new Column();
    column177.setModel("SPEC.SPEC_NAME");
    column177.setPickList(new PickListDescriptor(cashierSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    Column column178 = new Column();
    column178.setModel("PRODUCT.EDITION");
    column178.setVisible(0);
    Column column179 = new Column();
    column179.setModel("SYS_CODE_DESC.EDITION_DESC");
    column179.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));
    Column column180 = new Column();
    column180.setModel("RLB_DTL.LINE_NUM");
    column180.setVisible(0);
    Column column181 = new Column();
    column181.setModel("RLB_DTL.ROW_NUM");
    column181.setVisible(0);
    Column column182 = new Column();
    column182.setModel("PROD_CLS.LST_PRICE");
    Column column183 = new Column();
    column183.setModel("RLB_DTL.UNIT_PRICE");
    Column column184 = new Column();
    column184.setModel("RLB_DTL.DISC_RATE");
    Column column185 = new Column();
    column185.setModel("RLB_DTL.FNL_PRICE");
    Column column186 = new Column();
    column186.setModel("TPL.SPEC_OFR");
    column186.setVisible(0);
    Column column187 = new Column();
    column187.setModel("RLB_DTL.QTY");
    // Changes to quantity go to DetailDataSetQtyColumnChangeListener.
    column187.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column column188 = new Column();
    column188.setModel("RLB_DTL.VAL");
    Column column189 = new Column();
    column189.setModel("RLB_DTL.RT_MODE");
    column189.setVisible(0);
    Column column190 = new Column();
    column190.setModel("SYS_CODE_DESC.RT_MODE_DESC");
    column190.setPickList(new PickListDescriptor(paymentSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RT_MODE"}, "DESCRIPTION", true));
    Column column191 = new Column();
    column191.setVisible(0);
    column191.setModel("RLB_DTL.TSU_UNIT_ID");
    Column column192 = new Column();
    column192.setVisible(0);
    column192.setModel("RLB_DTL.TSU_ID");
    Column column193 = new Column();
    column193.setModel("TSU.TSU_NUM");
    Column column194 = new Column();
    column194.setModel("TSU.TSU_NAME");
    Column column195 = new Column();
    column195.setVisible(0);
    column195.setModel("RLB_DTL.COUNTER_ID");
    Column column196 = new Column();
    column196.setModel("COUNTER.COUNTER_NUM");
    Column column197 = new Column();
    column197.setModel("COUNTER.COUNTER_NAME");
    Column column198 = new Column();
    column198.setModel("RLB_DTL.LOC_ID");
    column198.setVisible(0);
    Column column199 = new Column();
    column199.setModel("WAREH_LOC.LOC_NUM");
    Column column200 = new Column();
    column200.setModel("RLB_DTL.SELLER_ID");
    column200.setVisible(0);
    Column column201 = new Column();
    column201.setModel("SELLER.SELLER_NUM");
    Column column202 = new Column();
    column202.setModel("SELLER.SELLER_NAME");
    Column column203 = new Column();
    column203.setModel("RLB_DTL.MPR_RSN");
    column203.setVisible(0);
    Column column204 = new Column();
    column204.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
    column204.setPickList(new PickListDescriptor(discountSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"MPR_RSN"}, "DESCRIPTION", true));
    Column column205 = new Column();
    column205.setModel("RLB_DTL.BKS_MODE");
    column205.setVisible(0);
    Column column206 = new Column();
    column206.setModel("SYS_CODE_DESC.BKS_MODE_DESC");
    column206.setPickList(new PickListDescriptor(bksModeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"BKS_MODE"}, "DESCRIPTION", true));
    Column column207 = new Column();
    // GROUP_ID and LINKS share one model. LINKS is a second column with the same type under
    // another name.
    column207.setModel("RLB_DTL.GROUP_ID");
    column207.setVisible(0);
    Column column208 = new Column();
    column208.setModel("RLB_DTL.GROUP_ID");
    column208.setColumnName("LINKS");
    column208.setVisible(0);
    Column column209 = new Column();
    column209.setModel("RLB_DTL.REMARKS");
    Column column210 = new Column();
    column210.setVisible(0);
    column210.setModel("RLB_DTL.RLB_DTL_ATTR_1");
    Column column211 = new Column();
    column211.setPickList(new PickListDescriptor(detailAttr1DataSet, new String[]{"CODE"},
        new String[]{"DESCRIPTION"}, new String[]{"RLB_DTL_ATTR_1"}, "DESCRIPTION", true));
    column211.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_1_DESC");
    Column column212 = new Column();
    column212.setVisible(0);
    column212.setModel("RLB_DTL.RLB_DTL_ATTR_2");
    Column column213 = new Column();
    column213.setPickList(new PickListDescriptor(bookingSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"RLB_DTL_ATTR_2"}, "DESCRIPTION", true));
    column213.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_2_DESC");
    Column column214 = new Column();
    column214.setModel("RLB_DTL.ORG_UNIT_PRICE");
    Column column215 = new Column();
    column215.setModel("RLB_DTL.ORG_DISC_RATE");
    Column column216 = new Column();
    column216.setModel("RLB_DTL.ORG_FNL_PRICE");
    // LST_VAL, ORG_VAL, SGL_VAL, VIP_VAL and WHL_VAL are hidden value columns. The *_ADD_UP
    // aggregates below sum them by name, so each one must stay in the set while its aggregate is
    // there.
    Column column217 = new Column();
    column217.setVisible(0);
    column217.setModel("RLB_DTL.VAL");
    column217.setColumnName("LST_VAL");
    Column column218 = new Column();
    column218.setVisible(0);
    column218.setModel("RLB_DTL.VAL");
    column218.setColumnName("ORG_VAL");
    Column column219 = new Column();
    column219.setModel("RLB_DTL.SGL_DISC_RATE");
    Column column220 = new Column();
    column220.setVisible(0);
    column220.setModel("RLB_DTL.VAL");
    column220.setColumnName("SGL_VAL");
    Column column221 = new Column();
    column221.setModel("RLB_DTL.VIP_DISC_RATE");
    Column column222 = new Column();
    column222.setVisible(0);
    column222.setModel("RLB_DTL.VAL");
    column222.setColumnName("VIP_VAL");
    Column column223 = new Column();
    column223.setModel("RLB_DTL.WHL_DISC_RATE");
    Column column224 = new Column();
    column224.setVisible(0);
    column224.setModel("RLB_DTL.VAL");
    column224.setColumnName("WHL_VAL");
    Column column225 = new Column();
    column225.setVisible(0);
    // The MAX_* columns give the highest line, row and group number over the whole set, because
    // the group list is null. Rows that are added can take the next number from them. On an empty
    // set they have no row value to read.
    column225.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column225.setCalcType(2);
    column225.setModel("RLB_DTL.LINE_NUM");
    column225.setColumnName("MAX_LINE_NUM");
    Column column226 = new Column();
    column226.setVisible(0);
    column226.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column226.setCalcType(2);
    column226.setModel("RLB_DTL.ROW_NUM");
    column226.setColumnName("MAX_ROW_NUM");
    Column column227 = new Column();
    column227.setVisible(0);
    column227.setAgg(new AggDescriptor(null, "GROUP_ID", new MaxAggOperator()));
    column227.setCalcType(2);
    column227.setModel("RLB_DTL.GROUP_ID");
    column227.setColumnName("MAX_GROUP_ID");
    Column column228 = new Column();
    column228.setVisible(0);
    // The *_ADD_UP columns are sums over the whole set. For example, lines with QTY 2 and 3 give
    // QTY_ADD_UP 5.
    column228.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column228.setCalcType(2);
    column228.setModel("RLB_DTL.QTY");
    column228.setColumnName("QTY_ADD_UP");
    Column column229 = new Column();
    column229.setVisible(0);
    column229.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    column229.setCalcType(2);
    column229.setModel("RLB_DTL.VAL");
    column229.setColumnName("VAL_ADD_UP");
    Column column230 = new Column();
    column230.setVisible(0);
    column230.setAgg(new AggDescriptor(null, "LST_VAL", new SumAggOperator()));
    column230.setCalcType(2);
    column230.setModel("RLB_DTL.VAL");
    column230.setColumnName("LST_VAL_ADD_UP");
    Column column231 = new Column();
    column231.setVisible(0);
    column231.setAgg(new AggDescriptor(null, "ORG_VAL", new SumAggOperator()));
    column231.setCalcType(2);
    column231.setModel("RLB_DTL.VAL");
    column231.setColumnName("ORG_VAL_ADD_UP");
    Column column232 = new Column();
    column232.setVisible(0);
    column232.setAgg(new AggDescriptor(null, "SGL_VAL", new SumAggOperator()));
    column232.setCalcType(2);
    column232.setModel("RLB_DTL.VAL");
    column232.setColumnName("SGL_VAL_ADD_UP");
    Column column233 = new Column();
    column233.setVisible(0);
    column233.setAgg(new AggDescriptor(null, "VIP_VAL", new SumAggOperator()));
    column233.setCalcType(2);
    column233.setModel("RLB_DTL.VAL");
    column233.setColumnName("VIP_VAL_ADD_UP");
    Column column234 = new Column();
    column234.setVisible(0);
    column234.setAgg(new AggDescriptor(null, "WHL_VAL", new SumAggOperator()));
    column234.setCalcType(2);
    column234.setModel("RLB_DTL.VAL");
    column234.setColumnName("WHL_VAL_ADD_UP");
    // This array sets the column order shown in detailTable, which differs from the order the
    // columns were created in above.
    detailDataSet.setColumns(new Column[]{column153, column154, column155, column156, column157, column158,
        column159, column160, column161, column162, column163, column164, column165, column166, column167,
        column168, column169, column170, column171, column172, column173, column174, column175, column176,
        column177, column178, column179, column180, column181, column182, column183, column184, column185,
        column186, column187, column188, column189, column190, column195, column196, column197, column198,
        column199, column200, column201, column202, column191, column192, column193, column194, column203,
        column204, column205, column206, column207, column208, column209, column210, column211, column212,
        column213, column217, column218, column220, column222, column224, column214, column215, column216,
        column221, column219, column223, column225, column226, column227, column228, column229, column230,
        column231, column232, column233, column234});
    detailDataSet.open();
    // The navigation listener is added after open, so it reacts only to moves the user makes after
    // the frame is built.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // These columns build payDataSet, with one row per payment line. The pay mode columns all look
    // up payModeDataSet by PAY_MODE_ID.
    Column column235 = new Column();
    column235.setModel("RLB_PAY.LINE_NUM");
    column235.setVisible(0);
    Column column236 = new Column();
    column236.setModel("RLB_PAY.PAY_MODE_ID");
    column236.setVisible(0);
    Column column237 = new Column();
    column237.setModel("PAY_MODE.PAY_MODE_CODE");
    column237.setVisible(0);
    column237.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
        new String[]{"PAY_MODE_CODE"}, new String[]{"PAY_MODE_ID"}, "PAY_MODE_CODE", true));
    Column column238 = new Column();
    column238.setModel("PAY_MODE.PAY_MODE_NAME");
    column238.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
        new String[]{"PAY_MODE_NAME"}, new String[]{"PAY_MODE_ID"}, "PAY_MODE_NAME", true));
    column238.setCaption(DataModel.getDefault().getCaption("PAY_MODE"));
    Column column239 = new Column();
    column239.setModel("PAY_MODE.EX_PMTD");
    column239.setVisible(0);
    column239.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
        new String[]{"EX_PMTD"}, new String[]{"PAY_MODE_ID"}, "EX_PMTD", true));
    Column column240 = new Column();
    column240.setModel("PAY_MODE.GIVE_CHG");
    column240.setVisible(0);
    column240.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"},
        new String[]{"GIVE_CHG"}, new String[]{"PAY_MODE_ID"}, "GIVE_CHG", true));
    Column column241 = new Column();
    column241.setModel("CURR_TYPE.CURR_ID");
    column241.setVisible(0);
    Column column242 = new Column();
    column242.setModel("CURR_TYPE.CURR_NAME");
    column242.setPickList(new PickListDescriptor(currencyDataSet, new String[]{"CURR_ID"},
        new String[]{"CURR_NAME"}, new String[]{"CURR_ID"}, "CURR_NAME", true));
    column242.setCaption(DataModel.getDefault().getCaption("CURR_TYPE"));
    Column column243 = new Column();
    column243.setModel("RLB_PAY.CARD_NUM");
    Column column244 = new Column();
    column244.setVisible(0);
    column244.setModel("CARD.CARD_PSWD");
    Column column245 = new Column();
    column245.setModel("RLB_PAY.ORG_PAY_VAL");
    Column column246 = new Column();
    column246.setModel("RLB_PAY.EXCH_RATE");
    Column column247 = new Column();
    column247.setModel("RLB_PAY.PAY_VAL");
    Column column248 = new Column();
    column248.setModel("RLB_PAY.REF_NUM");
    Column column249 = new Column();
    column249.setModel("RLB_PAY.SWF_NUM");
    Column column250 = new Column();
    column250.setModel("RLB_PAY.CARD_VALD");
    column250.setVisible(0);
    Column column251 = new Column();
    column251.setVisible(0);
    // MAX_LINE_NUM gives the highest payment line number.
    column251.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column251.setCalcType(2);
    column251.setModel("RLB_PAY.LINE_NUM");
    column251.setColumnName("MAX_LINE_NUM");
    payDataSet.setColumns(new Column[]{column235, column236, column237, column238, column239, column240,
        column241, column242, column243, column244, column245, column246, column247, column248, column249,
        column250, column251});
    payDataSet.open();
    // This replaces the empty set created at the top of the method with a copy of the payDataSet
    // columns. It must come after payDataSet.setColumns, or the copy has no columns.
    billHeaderSet = payDataSet.cloneDataSetStructure();
    billHeaderSet.open();
    Column column252 = new Column();
    column252.setModel("RLB_UID.PROD_UID");
    Column column253 = new Column();
    column253.setModel("RLB_UID.PROD_ID");
    column253.setVisible(0);
    Column column254 = new Column();
    column254.setModel("RLB_UID.QTY");
    Column column255 = new Column();
    column255.setModel("RLB_UID.LINE_NUM");
    uidDataSet.setColumns(new Column[]{column252, column253, column254, column255});
    uidDataSet.open();
    // detailSet holds the seller weights for each line, keyed by LINE_NUM.
    detailSet = new StorageDataSet();
    Column column256 = new Column();
    column256.setModel("RLB_SLR.LINE_NUM");
    Column column257 = new Column();
    column257.setModel("RLB_SLR.SELLER_ID");
    Column column258 = new Column();
    column258.setModel("RLB_SLR.WEIGHT");
    detailSet.setColumns(new Column[]{column256, column257, column258});
    detailSet.open();
    // inputDataSet holds one row that backs the counter, location and seller input fields. The
    // number columns check entries through their custom edit and change listeners.
    inputDataSet = new StorageDataSet();
    Column column259 = new Column();
    column259.setModel("SHOP.OWNER_ID");
    Column column260 = new Column();
    column260.setModel("RLB_DTL.COUNTER_ID");
    Column column261 = new Column();
    column261.setModel("COUNTER.COUNTER_NUM");
    column261.addColumnCustomEditListener(new InputDataSetCounterNumColumnCustomEditListener());
    column261.addColumnChangeListener(new InputDataSetCounterNumColumnChangeListener());
    Column column262 = new Column();
    column262.setModel("COUNTER.COUNTER_NAME");
    Column column263 = new Column();
    column263.setModel("RLB_DTL.LOC_ID");
    column263.setVisible(0);
    Column column264 = new Column();
    column264.setModel("WAREH_LOC.LOC_NUM");
    column264.addColumnCustomEditListener(new InputDataSetLocNumColumnCustomEditListener());
    column264.addColumnChangeListener(new InputDataSetLocNumColumnChangeListener());
    Column column265 = new Column();
    column265.setModel("RLB_DTL.SELLER_ID");
    Column column266 = new Column();
    column266.setModel("SELLER.SELLER_NUM");
    column266.addColumnCustomEditListener(new InputDataSetSellerNumColumnCustomEditListener());
    column266.addColumnChangeListener(new InputDataSetSellerNumColumnChangeListener());
    Column column267 = new Column();
    column267.setModel("SELLER.SELLER_NAME");
    inputDataSet.setColumns(new Column[]{column259, column260, column261, column262, column263, column264,
        column265, column266, column267});
    inputDataSet.open();
    attributeDataSet = new StorageDataSet();
    Column column268 = new Column();
    column268.setModel("RLB_CII.ATTR_TYPE");
    Column column269 = new Column();
    column269.setModel("RLB_CII.ATTR_VAL");
    attributeDataSet.setColumns(new Column[]{column268, column269});
    attributeDataSet.open();
    rlbTppDataSet = new StorageDataSet();
    Column column270 = new Column();
    column270.setModel("RLB_TPP.LINE_NUM");
    Column column271 = new Column();
    column271.setVisible(0);
    column271.setModel("RLB_TPP.TPP_UNIT_ID");
    Column column272 = new Column();
    column272.setModel("RLB_TPP.TPP_NUM");
    Column column273 = new Column();
    column273.setModel("TPP.TPP_NAME");
    Column column274 = new Column();
    column274.setModel("RLB_TPP.ACT_CODE");
    rlbTppDataSet.setColumns(new Column[]{column270, column271, column272, column273, column274});
    rlbTppDataSet.open();
    setClosable(true);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setTitle(DataModel.getDefault().getCaption("CASH_DESK"));
    // 0 is DO_NOTHING_ON_CLOSE, so the window does not close on its own. Closing is left to
    // ThisInternalFrameListener and closeAction.
    setDefaultCloseOperation(0);
    addInternalFrameListener(new ThisInternalFrameListener());
    toolBarPanel = new JPanel();
    toolBarPanel.setLayout(new BorderLayout());
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    toolBarPanel.add(toolBar, "Center");
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    toolBar.add(closeButton);
    // The text is cleared after setAction, because setAction copies the action's name onto the
    // button. Clearing it first would be undone, and the buttons would show both icon and text.
    closeButton.setText("");
    toolBar.addSeparator();
    settleButton = new JButton();
    settleButton.setAction(settleAction);
    toolBar.add(settleButton);
    settleButton.setText("");
    toolBar.addSeparator();
    clearButton2 = new JButton();
    clearButton2.setAction(suspendAction);
    clearButton2.setText("");
    toolBar.add(clearButton2);
    cancelButton = new JButton();
    cancelButton.setAction(resumeAction);
    cancelButton.setText("");
    toolBar.add(cancelButton);
    toolBar.addSeparator();
    customerButton = new JButton();
    customerButton.setAction(readCustomerAction);
    customerButton.setText("");
    toolBar.add(customerButton);
    resetButton = new JButton();
    resetButton.setAction(resetAction);
    resetButton.setText("");
    toolBar.add(resetButton);
    toolBar.addSeparator();
    functionButton = new JButton();
    functionButton.setAction(functionAction);
    toolBar.add(functionButton);
    functionButton.setText("");
    functionPopupMenu = new JPopupMenu();
    // The popup is attached to the function button, and the items below share their actions with
    // the toolbar buttons. Because they share one action, enabling or disabling that action
    // changes both places.
    attachPopupMenu(functionButton, functionPopupMenu);
    settleMenuItem = new JMenuItem();
    settleMenuItem.setAction(settleAction);
    functionPopupMenu.add(settleMenuItem);
    prepayMenuItem = new JMenuItem();
    prepayMenuItem.setAction(prepayAction);
    functionPopupMenu.add(prepayMenuItem);
    functionPopupMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setAction(suspendAction);
    functionPopupMenu.add(suspendMenuItem);
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    functionPopupMenu.add(resumeMenuItem);
    discardBillMenuItem = new JMenuItem();
    discardBillMenuItem.setAction(discardAction);
    functionPopupMenu.add(discardBillMenuItem);
    functionPopupMenu.addSeparator();
    reverseMenuItem = new JMenuItem();
    reverseMenuItem.setAction(reverseAction);
    functionPopupMenu.add(reverseMenuItem);
    reprintMenuItem = new JMenuItem();
    reprintMenuItem.setAction(reprintAction);
    functionPopupMenu.add(reprintMenuItem);
    reprintLastMenuItem = new JMenuItem();
    reprintLastMenuItem.setAction(reprintLastAction);
    functionPopupMenu.add(reprintLastMenuItem);
    functionPopupMenu.addSeparator();
    custReadMenuItem = new JMenuItem();
    custReadMenuItem.setAction(readCustomerAction);
    functionPopupMenu.add(custReadMenuItem);
    clearCustomerMenuItem = new JMenuItem();
    clearCustomerMenuItem.setAction(clearCustomerAction);
    functionPopupMenu.add(clearCustomerMenuItem);
    csLogMenuItem = new JMenuItem();
    csLogMenuItem.setAction(customerCsLogAction);
    functionPopupMenu.add(csLogMenuItem);
    functionPopupMenu.addSeparator();
    cancelMenuItem = new JMenuItem();
    cancelMenuItem.setAction(customerOrderAction);
    functionPopupMenu.add(cancelMenuItem);
    functionPopupMenu.addSeparator();
    anchorMenuItem = new JMenuItem();
    anchorMenuItem.setAction(promotionPolicyAction);
    functionPopupMenu.add(anchorMenuItem);
    activatePolicyMenuItem = new JMenuItem();
    activatePolicyMenuItem.setAction(activatePolicyAction);
    functionPopupMenu.add(activatePolicyMenuItem);
    functionPopupMenu.addSeparator();
    otaApplyMenuItem = new JMenuItem();
    otaApplyMenuItem.setAction(otaApplyAction);
    functionPopupMenu.add(otaApplyMenuItem);
    discardMenuItem = new JMenuItem();
    discardMenuItem.setAction(otaSelectAction);
    functionPopupMenu.add(discardMenuItem);
    functionPopupMenu.addSeparator();
    editMenu = new JMenu();
    editMenu.setText(DataModel.getDefault().getCaption("EDIT"));
    functionPopupMenu.add(editMenu);
    editHomeMenuItem = new JMenuItem();
    editHomeMenuItem.setAction(homeAction);
    editMenu.add(editHomeMenuItem);
    detailPriceMenuItem = new JMenuItem();
    detailPriceMenuItem.setAction(detailPriceAction);
    editMenu.add(detailPriceMenuItem);
    detailValueAdjustMenuItem = new JMenuItem();
    detailValueAdjustMenuItem.setAction(detailValueAdjustAction);
    editMenu.add(detailValueAdjustMenuItem);
    detailRemarkMenuItem = new JMenuItem();
    detailRemarkMenuItem.setAction(detailRemarkAction);
    editMenu.add(detailRemarkMenuItem);
    detailSellerChangeMenuItem = new JMenuItem();
    detailSellerChangeMenuItem.setAction(detailSellerChangeAction);
    editMenu.add(detailSellerChangeMenuItem);
    totalValueMenuItem = new JMenuItem();
    totalValueMenuItem.setAction(totalValueAction);
    editMenu.add(totalValueMenuItem);
    totalValueAdjustMenuItem = new JMenuItem();
    totalValueAdjustMenuItem.setAction(totalValueAdjustAction);
    editMenu.add(totalValueAdjustMenuItem);
    readCustomerMenuItem = new JMenuItem();
    readCustomerMenuItem.setAction(remarkAction);
    editMenu.add(readCustomerMenuItem);
    editMenu.addSeparator();
    resetMenuItem = new JMenuItem();
    resetMenuItem.setAction(resetAction);
    editMenu.add(resetMenuItem);
    menuItem = new JMenuItem();
    menuItem.setAction(deleteDetailAction);
    editMenu.add(menuItem);
    clearDetailMenuItem = new JMenuItem();
    clearDetailMenuItem.setAction(clearDetailAction);
    editMenu.add(clearDetailMenuItem);
    functionPopupMenu.addSeparator();
    statusMenu = new JMenu();
    statusMenu.setText(DataModel.getDefault().getCaption("STATUS"));
    functionPopupMenu.add(statusMenu);
    businessMenu = new JMenu();
    businessMenu.setText(DataModel.getDefault().getCaption("BUSINESS"));
    statusMenu.add(businessMenu);
    // All five business modes are in one ButtonGroup, so only one can be selected at a time.
    // Selling is selected by default, which matches sellingRadio in the business panel.
    sellingMenuItem = new JRadioButtonMenuItem();
    modeGroup.add(sellingMenuItem);
    sellingMenuItem.setSelected(true);
    sellingMenuItem.setAction(sellingAction);
    businessMenu.add(sellingMenuItem);
    returnMenuItem = new JRadioButtonMenuItem();
    modeGroup.add(returnMenuItem);
    returnMenuItem.setAction(returningAction);
    businessMenu.add(returnMenuItem);
    bookingMenuItem = new JRadioButtonMenuItem();
    modeGroup.add(bookingMenuItem);
    bookingMenuItem.setAction(bookingAction);
    businessMenu.add(bookingMenuItem);
    deliveringRadioMenuItem = new JRadioButtonMenuItem();
    modeGroup.add(deliveringRadioMenuItem);
    deliveringRadioMenuItem.setAction(deliveringAction);
    businessMenu.add(deliveringRadioMenuItem);
    sellingModeItem = new JRadioButtonMenuItem();
    modeGroup.add(sellingModeItem);
    sellingModeItem.setAction(unbookingAction);
    businessMenu.add(sellingModeItem);
    giftMenuItem = new JCheckBoxMenuItem();
    // The status items start with the same states as the status panel checkboxes: print, policy
    // and gifting are on, and VIP is off.
    giftMenuItem.setState(true);
    giftMenuItem.setAction(printSwitchAction);
    statusMenu.add(giftMenuItem);
    vipCheckBoxMenuItem = new JCheckBoxMenuItem();
    vipCheckBoxMenuItem.setAction(vipSwitchAction);
    statusMenu.add(vipCheckBoxMenuItem);
    policyCheckBoxMenuItem = new JCheckBoxMenuItem();
    policyCheckBoxMenuItem.setSelected(true);
    policyCheckBoxMenuItem.setAction(policySwitchAction);
    statusMenu.add(policyCheckBoxMenuItem);
    giftingCheckBoxMenuItem = new JCheckBoxMenuItem();
    giftingCheckBoxMenuItem.setSelected(true);
    giftingCheckBoxMenuItem.setAction(giftingSwitchAction);
    statusMenu.add(giftingCheckBoxMenuItem);
    functionPopupMenu.addSeparator();
    functionMenu = new JMenu();
    functionMenu.setText(DataModel.getDefault().getCaption("TOOL"));
    functionPopupMenu.add(functionMenu);
    toolBarFillerPanel = new JPanel();
    toolBar.add(toolBarFillerPanel);
    hintCheckBox = new JCheckBox();
    toolBar.add(hintCheckBox);
    hintCheckBox.setSelected(true);
    hintCheckBox.setAction(hintSwitchAction);
    overviewPanel = new JPanel();
    overviewPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OVERVIEW"), 0, 0, null, null));
    // In GridBagLayout, an entry of 0 in rowHeights or columnWidths lets that track size to its
    // content. The entries of 5 are 5 pixel gaps between the label and field columns.
    GridBagLayout layout = new GridBagLayout();
    int[] overviewRowHeights = new int[2];
    overviewRowHeights[1] = 5;
    layout.rowHeights = overviewRowHeights;
    int[] overviewColumnWidths = new int[14];
    overviewColumnWidths[0] = 5;
    overviewColumnWidths[3] = 5;
    overviewColumnWidths[6] = 5;
    overviewColumnWidths[9] = 5;
    overviewColumnWidths[11] = 5;
    overviewColumnWidths[13] = 5;
    layout.columnWidths = overviewColumnWidths;
    overviewPanel.setLayout(layout);
    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    // 17 is WEST and 10 is CENTER. A fill of 2 is HORIZONTAL and 0 is NONE. Labels stay at their
    // own size, and fields with weight 1.0 share the spare width.
    overviewPanel.add(shopNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopNumField = new JTextField();
    shopNumField.setEditable(false);
    shopNumField.setColumns(8);
    overviewPanel.add(shopNumField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    overviewPanel.add(shopNameLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopNameField = new JTextField();
    shopNameField.setEditable(false);
    shopNameField.setColumns(16);
    overviewPanel.add(shopNameField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("RLB.FSCL_DATE"));
    overviewPanel.add(fsclDateLabel,
        new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateField = new JTextField();
    fsclDateField.setEditable(false);
    fsclDateField.setColumns(10);
    overviewPanel.add(fsclDateField,
        new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    markDateDiffLabel = new JLabel();
    markDateDiffLabel.setForeground(SystemColor.RED);
    // The date difference mark stays hidden until code elsewhere in the frame shows it.
    markDateDiffLabel.setVisible(false);
    markDateDiffLabel.setText(resources.getString("MARK_DATE_DIFF"));
    overviewPanel.add(markDateDiffLabel,
        new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    overviewFillerPanel = new JPanel();
    overviewFillerPanel.setLayout(new BorderLayout());
    overviewPanel.add(overviewFillerPanel,
        new GridBagConstraints(11, 0, 1, 2, 2.0, 1.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cardContainer = new JPanel();
    // The card container shows one reference panel at a time. Each card is added under its
    // component name, so switching cards depends on the names set here.
    cardContainer.setLayout(new CardLayout());
    overviewPanel.add(cardContainer,
        new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    refNonePanel = new JPanel();
    refNonePanel.setLayout(new BorderLayout());
    refNonePanel.setName("refNonePanel");
    cardContainer.add(refNonePanel, refNonePanel.getName());
    leftPanel = new JPanel();
    leftPanel.setLayout(new GridBagLayout());
    leftPanel.setName("orgRlbNumPanel");
    cardContainer.add(leftPanel, leftPanel.getName());
    counterLabel = new JLabel();
    counterLabel.setText(DataModel.getDefault().getLabel("RLB.SL_RLB_NUM"));
    leftPanel.add(counterLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    customerCodeField = new JdbTextField();
    customerCodeField.setDataSet(masterDataSet);
    customerCodeField.setEditable(false);
    customerCodeField.setColumns(10);
    customerCodeField.setColumnName("SL_RLB_NUM");
    customerCodeField.addMouseListener(new SlRlbNumFieldMouseListener());
    leftPanel.add(customerCodeField,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bkRlbNumPanel = new JPanel();
    GridBagLayout layout1 = new GridBagLayout();
    bkRlbNumPanel.setLayout(layout1);
    bkRlbNumPanel.setName("bkRlbNumPanel");
    cardContainer.add(bkRlbNumPanel, bkRlbNumPanel.getName());
    barcodeLabel = new JLabel();
    bkRlbNumPanel.add(barcodeLabel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    barcodeLabel.setText(DataModel.getDefault().getLabel("RLB.BK_RLB_NUM"));
    bkRlbNumField = new JdbTextField();
    bkRlbNumPanel.add(bkRlbNumField,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bkRlbNumField.setEditable(false);
    bkRlbNumField.setColumnName("BK_RLB_NUM");
    bkRlbNumField.addMouseListener(new BkRlbNumFieldMouseListener());
    bkRlbNumField.setDataSet(masterDataSet);
    bkRlbNumField.setColumns(10);
    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), 0, 0, null, null));
    detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());
    detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DETAIL"), 0, 0, null, null));
    detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("DETAIL")));
    detailPanel.add(detailToolBar, "First");
    deleteDetailButton = new JButton();
    deleteDetailButton.setAction(deleteDetailAction);
    deleteDetailButton.setText("");
    detailToolBar.add(deleteDetailButton);
    clearDetailButton = new JButton();
    clearDetailButton.setAction(clearDetailAction);
    clearDetailButton.setText("");
    detailToolBar.add(clearDetailButton);
    detailScrollPane = new TableScrollPane();
    detailPanel.add(detailScrollPane);
    detailTable = new JdbTable();
    detailTable.setName("detailTable");
    detailTable.setEditable(false);
    detailTable.setDataSet(detailDataSet);
    detailScrollPane.setViewportView(detailTable);
    // The preferred size is 40 rows wide and 5 rows high. With a row height of 16, that is 640 by
    // 80 pixels.
    detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 40, detailTable.getRowHeight() * 5));
    hintPanel = new JPanel();
    GridBagLayout layout2 = new GridBagLayout();
    int[] promptColumnWidths = new int[3];
    promptColumnWidths[0] = 5;
    promptColumnWidths[2] = 5;
    layout2.columnWidths = promptColumnWidths;
    hintPanel.setLayout(layout2);
    hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), 0, 0, null, null));
    hintLabel = new JLabel();
    hintPanel.add(hintLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 5));
    promptFillerPanel = new JPanel();
    hintPanel.add(promptFillerPanel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    tppPanel = new JPanel();
    GridBagLayout layout3 = new GridBagLayout();
    int[] tppColumnWidths = new int[3];
    tppColumnWidths[0] = 5;
    tppColumnWidths[2] = 5;
    layout3.columnWidths = tppColumnWidths;
    int[] tppRowHeights = new int[2];
    tppRowHeights[1] = 5;
    layout3.rowHeights = tppRowHeights;
    tppPanel.setLayout(layout3);
    tppPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("TPP"), 0, 0, null, null));
    tppScrollPane = new JScrollPane();
    tppScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    tppPanel.add(tppScrollPane, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    tppTextArea = new JTextArea();
    tppTextArea.setBackground(tppPanel.getBackground());
    tppTextArea.setEditable(false);
    tppTextArea.setRows(3);
    tppScrollPane.setViewportView(tppTextArea);
    customerPanel = new JPanel();
    GridBagLayout layout4 = new GridBagLayout();
    int[] customerColumnWidths = new int[4];
    customerColumnWidths[0] = 5;
    customerColumnWidths[3] = 5;
    layout4.columnWidths = customerColumnWidths;
    int[] customerRowHeights = new int[6];
    customerRowHeights[1] = 5;
    customerRowHeights[3] = 5;
    customerRowHeights[5] = 5;
    layout4.rowHeights = customerRowHeights;
    customerPanel.setLayout(layout4);
    customerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CUST"), 0, 0, null, null));
    customerLabel1 = new JLabel();
    customerPanel.add(customerLabel1,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    customerField1 = new JTextField();
    customerField1.setEditable(false);
    customerField1.setColumns(10);
    customerPanel.add(customerField1,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    customerLabel2 = new JLabel();
    customerPanel.add(customerLabel2,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    customerField2 = new JTextField();
    customerField2.setEditable(false);
    customerPanel.add(customerField2,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    customerLabel3 = new JLabel();
    customerPanel.add(customerLabel3,
        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    customerField3 = new JTextField();
    customerField3.setEditable(false);
    customerPanel.add(customerField3,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    customerFillerPanel = new JPanel();
    customerPanel.add(customerFillerPanel,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    customerFillerPanel.setLayout(new BorderLayout(0, 0));
    summaryPanel = new JPanel();
    GridBagLayout layout5 = new GridBagLayout();
    int[] summaryColumnWidths = new int[7];
    summaryColumnWidths[0] = 5;
    summaryColumnWidths[3] = 5;
    summaryColumnWidths[6] = 5;
    layout5.columnWidths = summaryColumnWidths;
    int[] summaryRowHeights = new int[6];
    summaryRowHeights[1] = 5;
    summaryRowHeights[3] = 5;
    summaryRowHeights[5] = 5;
    layout5.rowHeights = summaryRowHeights;
    summaryPanel.setLayout(layout5);
    summaryPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUMMARY"), 0, 0, null, null));
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
    summaryPanel.add(ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setHorizontalAlignment(4);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(10);
    summaryPanel.add(ttlQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlLstValLabel = new JLabel();
    ttlLstValLabel.setText(resources.getString("LBL_TTL_LST_VAL"));
    summaryPanel.add(ttlLstValLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlLstValField = new JdbTextField();
    ttlLstValField.setHorizontalAlignment(4);
    ttlLstValField.setColumnName("TTL_LST_VAL");
    ttlLstValField.setDataSet(masterDataSet);
    ttlLstValField.setEditable(false);
    ttlLstValField.setColumns(10);
    summaryPanel.add(ttlLstValField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    quantityLabel = new JLabel();
    quantityLabel.setText(resources.getString("LBL_TTL_COM_DISC_VAL"));
    summaryPanel.add(quantityLabel,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    quantityField = new JdbTextField();
    quantityField.setHorizontalAlignment(4);
    quantityField.setDataSet(masterDataSet);
    quantityField.setEditable(false);
    quantityField.setColumnName("TTL_COM_DISC_VAL");
    summaryPanel.add(quantityField,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlVipDiscValLabel = new JLabel();
    ttlVipDiscValLabel.setText(resources.getString("LBL_TTL_VIP_DISC_VAL"));
    summaryPanel.add(ttlVipDiscValLabel,
        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlVipDiscValField = new JdbTextField();
    ttlVipDiscValField.setHorizontalAlignment(4);
    ttlVipDiscValField.setColumnName("TTL_VIP_DISC_VAL");
    ttlVipDiscValField.setDataSet(masterDataSet);
    ttlVipDiscValField.setEditable(false);
    summaryPanel.add(ttlVipDiscValField,
        new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlSglDiscValLabel = new JLabel();
    ttlSglDiscValLabel.setText(resources.getString("LBL_TTL_SGL_DISC_VAL"));
    summaryPanel.add(ttlSglDiscValLabel,
        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlSglDiscValField = new JdbTextField();
    ttlSglDiscValField.setHorizontalAlignment(4);
    ttlSglDiscValField.setColumnName("TTL_SGL_DISC_VAL");
    ttlSglDiscValField.setDataSet(masterDataSet);
    ttlSglDiscValField.setEditable(false);
    summaryPanel.add(ttlSglDiscValField,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlWhlDiscValLabel = new JLabel();
    ttlWhlDiscValLabel.setText(resources.getString("LBL_TTL_WHL_DISC_VAL"));
    summaryPanel.add(ttlWhlDiscValLabel,
        new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlWhlDiscValField = new JdbTextField();
    ttlWhlDiscValField.setHorizontalAlignment(4);
    ttlWhlDiscValField.setDataSet(masterDataSet);
    ttlWhlDiscValField.setColumnName("TTL_WHL_DISC_VAL");
    ttlWhlDiscValField.setEditable(false);
    summaryPanel.add(ttlWhlDiscValField,
        new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    summaryFillerPanel = new JPanel();
    summaryPanel.add(summaryFillerPanel,
        new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    summaryFillerPanel.setLayout(new BorderLayout(0, 0));
    paymentPanel = new JPanel();
    GridBagLayout layout6 = new GridBagLayout();
    int[] paymentRowHeights = new int[4];
    paymentRowHeights[1] = 5;
    paymentRowHeights[3] = 5;
    layout6.rowHeights = paymentRowHeights;
    int[] paymentColumnWidths = new int[7];
    paymentColumnWidths[0] = 5;
    paymentColumnWidths[6] = 5;
    layout6.columnWidths = paymentColumnWidths;
    paymentPanel.setLayout(layout6);
    paymentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PAYMENT"), 0, 0, null, null));
    amountLabel = new JLabel();
    amountLabel.setText(resources.getString("LBL_TTL_PAY_VAL"));
    paymentPanel.add(amountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
    ttlPayValField = new JdbTextField();
    ttlPayValField.setDataSet(masterDataSet);
    ttlPayValField.setColumnName("TTL_PAY_VAL");
    ttlPayValField.setForeground(SystemColor.textHighlight);
    ttlPayValField.setColumns(10);
    ttlPayValField.setHorizontalAlignment(4);
    Font font = ttlPayValField.getFont();
    // Style 1 is bold, at three times the base size. A 12 point font becomes 36 points. The
    // advance and deduct fields below use twice the size.
    ttlPayValField.setFont(new Font(font.getName(), 1, font.getSize() * 3));
    ttlPayValField.setBorder(new EmptyBorder(0, 0, 0, 0));
    ttlPayValField.setEditable(false);
    paymentPanel.add(ttlPayValField,
        new GridBagConstraints(2, 0, 4, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    advPayValLabel = new JLabel();
    paymentPanel.add(advPayValLabel,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    advPayValLabel.setText(resources.getString("LBL_ADV_PAY_VAL"));
    advPayValField = new JdbTextField();
    Font font1 = advPayValField.getFont();
    advPayValField.setFont(new Font(font1.getName(), 1, font1.getSize() * 2));
    advPayValField.setHorizontalAlignment(4);
    advPayValField.setForeground(SystemColor.textHighlight);
    advPayValField.setBorder(new EmptyBorder(0, 0, 0, 0));
    paymentPanel.add(advPayValField,
        new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    advPayValField.setColumnName("ADV_PAY_VAL");
    advPayValField.setDataSet(masterDataSet);
    advPayValField.setEditable(false);
    paymentSpacerPanel = new JPanel();
    paymentPanel.add(paymentSpacerPanel,
        new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 5, 0));
    paymentSpacerPanel.setLayout(new BorderLayout(0, 0));
    ddtPayValLabel = new JLabel();
    ddtPayValLabel.setText(resources.getString("LBL_DDT_PAY_VAL"));
    paymentPanel.add(ddtPayValLabel,
        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ddtPayValField = new JdbTextField();
    Font font2 = ddtPayValField.getFont();
    ddtPayValField.setFont(new Font(font2.getName(), 1, font2.getSize() * 2));
    ddtPayValField.setHorizontalAlignment(4);
    ddtPayValField.setForeground(SystemColor.textHighlight);
    ddtPayValField.setBorder(new EmptyBorder(0, 0, 0, 0));
    paymentPanel.add(ddtPayValField,
        new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ddtPayValField.setColumnName("DDT_PAY_VAL");
    ddtPayValField.setDataSet(masterDataSet);
    ddtPayValField.setEditable(false);
    paymentFillerPanel = new JPanel();
    paymentPanel.add(paymentFillerPanel,
        new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    paymentFillerPanel.setLayout(new BorderLayout(0, 0));
    businessPanel = new JPanel();
    GridBagLayout layout7 = new GridBagLayout();
    int[] businessColumnWidths = new int[7];
    businessColumnWidths[0] = 5;
    businessColumnWidths[6] = 5;
    layout7.columnWidths = businessColumnWidths;
    businessPanel.setLayout(layout7);
    businessPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("BUSINESS"), 0, 0, null, null));
    sellingRadio = new JRadioButton();
    sellingRadio.setAction(sellingAction);
    sellingRadio.setSelected(true);
    businessGroup.add(sellingRadio);
    businessPanel.add(sellingRadio,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    returningRadio = new JRadioButton();
    returningRadio.setAction(returningAction);
    businessGroup.add(returningRadio);
    businessPanel.add(returningRadio,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    bookingRadio = new JRadioButton();
    businessGroup.add(bookingRadio);
    bookingRadio.setAction(bookingAction);
    businessPanel.add(bookingRadio,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    deliveryRadio = new JRadioButton();
    businessGroup.add(deliveryRadio);
    deliveryRadio.setAction(deliveringAction);
    businessPanel.add(deliveryRadio,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    cashRadio = new JRadioButton();
    businessGroup.add(cashRadio);
    cashRadio.setAction(unbookingAction);
    businessPanel.add(cashRadio, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    businessFillerPanel = new JPanel();
    businessFillerPanel.setLayout(new BorderLayout());
    businessPanel.add(businessFillerPanel,
        new GridBagConstraints(6, 0, 1, 2, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    statusPanel = new JPanel();
    GridBagLayout layout8 = new GridBagLayout();
    int[] statusColumnWidths = new int[6];
    statusColumnWidths[0] = 5;
    statusColumnWidths[5] = 5;
    layout8.columnWidths = statusColumnWidths;
    statusPanel.setLayout(layout8);
    statusPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("STATUS"), 0, 0, null, null));
    printCheckBox = new JCheckBox();
    statusPanel.add(printCheckBox,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    printCheckBox.setSelected(true);
    printCheckBox.setAction(printSwitchAction);
    vipCheckBox = new JCheckBox();
    vipCheckBox.setAction(vipSwitchAction);
    statusPanel.add(vipCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    policyCheckBox = new JCheckBox();
    statusPanel.add(policyCheckBox,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    policyCheckBox.setSelected(true);
    policyCheckBox.setAction(policySwitchAction);
    giftingCheckBox = new JCheckBox();
    statusPanel.add(giftingCheckBox,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    giftingCheckBox.setSelected(true);
    giftingCheckBox.setAction(giftingSwitchAction);
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    statusPanel.add(mainPanel, new GridBagConstraints(5, 0, 1, 2, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    remarkPanel = new JPanel();
    // The remarks panel is hidden when the program runs but stays visible in the GUI designer.
    if (!Beans.isDesignTime()) {
      remarkPanel.setVisible(false);
    }
    remarkPanel.setName("remarksPanel");
    GridBagLayout layout9 = new GridBagLayout();
    int[] remarksColumnWidths = new int[3];
    remarksColumnWidths[0] = 5;
    remarksColumnWidths[2] = 5;
    layout9.columnWidths = remarksColumnWidths;
    int[] remarksRowHeights = new int[2];
    remarksRowHeights[1] = 5;
    layout9.rowHeights = remarksRowHeights;
    remarkPanel.setLayout(layout9);
    remarkPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RLB.REMARKS"), 0, 0, null, null));
    priceField = new JdbTextField();
    priceField.setBorder(new EmptyBorder(0, 0, 0, 0));
    priceField.setEditable(false);
    priceField.setColumnName("REMARKS");
    priceField.setDataSet(masterDataSet);
    remarkPanel.add(priceField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    inputSidePanel = new JPanel();
    inputSidePanel.setLayout(new BorderLayout());
    inputPanel = new JPanel();
    GridBagLayout layout10 = new GridBagLayout();
    int[] inputColumnWidths = new int[6];
    inputColumnWidths[5] = 5;
    layout10.columnWidths = inputColumnWidths;
    int[] inputRowHeights = new int[2];
    inputRowHeights[1] = 5;
    layout10.rowHeights = inputRowHeights;
    inputPanel.setLayout(layout10);
    inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), 0, 0, null, null));
    rlbAttrPanel = new JPanel();
    // The attribute panels start hidden and are shown only when code elsewhere makes them visible.
    rlbAttrPanel.setVisible(false);
    GridBagLayout layout11 = new GridBagLayout();
    int[] rlbAttrColumnWidths = new int[7];
    rlbAttrColumnWidths[0] = 5;
    layout11.columnWidths = rlbAttrColumnWidths;
    rlbAttrPanel.setLayout(layout11);
    inputPanel.add(rlbAttrPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rlbAttr1Label = new JLabel();
    rlbAttr1Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_1"));
    rlbAttrPanel.add(rlbAttr1Label,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rlbAttr1ComboBox = new JdbComboBox();
    rlbAttr1ComboBox.setDataSet(masterDataSet);
    rlbAttr1ComboBox.setColumnName("RLB_ATTR_1_DESC");
    rlbAttr1ComboBox.setPrototypeDisplayValue("");
    rlbAttr1ComboBox.setNextFocusOnEnter(false);
    rlbAttr1ComboBox.addKeyListener(new EnterEventKeyAdapter());
    rlbAttrPanel.add(rlbAttr1ComboBox,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rlbAttrSpacerPanel = new JPanel();
    rlbAttrSpacerPanel.setPreferredSize(new Dimension(5, 0));
    rlbAttrPanel.add(rlbAttrSpacerPanel,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    rlbAttrSpacerPanel.setLayout(new BorderLayout(0, 0));
    rlbAttr2Label = new JLabel();
    rlbAttr2Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_2"));
    rlbAttrPanel.add(rlbAttr2Label,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rlbAttr2ComboBox = new JdbComboBox();
    rlbAttr2ComboBox.setDataSet(masterDataSet);
    rlbAttr2ComboBox.setColumnName("RLB_ATTR_2_DESC");
    rlbAttr2ComboBox.setPrototypeDisplayValue("");
    rlbAttr2ComboBox.setNextFocusOnEnter(false);
    rlbAttr2ComboBox.addKeyListener(new EnterEventKeyAdapter());
    rlbAttrPanel.add(rlbAttr2ComboBox,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    counterInputPanel = new JPanel();
    GridBagLayout layout12 = new GridBagLayout();
    int[] counterColumnWidths = new int[7];
    counterColumnWidths[0] = 5;
    counterColumnWidths[4] = 5;
    layout12.columnWidths = counterColumnWidths;
    counterInputPanel.setLayout(layout12);
    inputPanel.add(counterInputPanel,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    counterNumLabel = new JLabel();
    counterInputPanel.add(counterNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER"));
    counterNumInputField = new JdbTextField();
    counterNumInputField.addFocusListener(new CounterNumInputFieldFocusListener());
    counterNumInputField.setNextFocusOnEnter(false);
    counterNumInputField.setDataSet(inputDataSet);
    counterNumInputField.setColumnName("COUNTER_NUM");
    counterNumInputField.addKeyListener(new EnterEventKeyAdapter());
    counterInputPanel.add(counterNumInputField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // The document converts typed text to upper case, so codes are matched in upper case. A limit
    // of -1 means the length is not limited here.
    counterNumInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    counterNumButton = new JdbButton();
    counterNumButton.setDataSet(inputDataSet);
    counterNumButton.setColumnName("COUNTER_NUM");
    counterInputPanel.add(counterNumButton,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
    counterNumButton.setMargin(new Insets(0, 0, 0, 0));
    counterNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    counterNameField = new JdbTextField();
    counterNameField.setEditable(false);
    counterNameField.setDataSet(inputDataSet);
    counterNameField.setColumnName("COUNTER_NAME");
    counterInputPanel.add(counterNameField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    counterCheck = new JCheckBox();
    counterInputPanel.add(counterCheck,
        new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    counterCheck.setText(DataModel.getDefault().getCaption("LOCKED"));
    counterCheck.addItemListener(new CounterLockedCheckItemListener());
    locInputPanel = new JPanel();
    GridBagLayout layout13 = new GridBagLayout();
    int[] locColumnWidths = new int[5];
    locColumnWidths[0] = 5;
    layout13.columnWidths = locColumnWidths;
    locInputPanel.setLayout(layout13);
    inputPanel.add(locInputPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    locNumLabel = new JLabel();
    locInputPanel.add(locNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC"));
    locNumInputField = new JdbTextField();
    locNumInputField.addFocusListener(new LocNumInputFieldFocusListener());
    locNumInputField.setNextFocusOnEnter(false);
    locNumInputField.setDataSet(inputDataSet);
    locNumInputField.setColumnName("LOC_NUM");
    locNumInputField.addKeyListener(new EnterEventKeyAdapter());
    locInputPanel.add(locNumInputField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    locNumInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    locNumButton = new JdbButton();
    locNumButton.setDataSet(inputDataSet);
    locNumButton.setColumnName("LOC_NUM");
    locInputPanel.add(locNumButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
    locNumButton.setMargin(new Insets(0, 0, 0, 0));
    locNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    locLockedCheckBox = new JCheckBox();
    locLockedCheckBox.setText(DataModel.getDefault().getCaption("LOCKED"));
    locInputPanel.add(locLockedCheckBox,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    locLockedCheckBox.addItemListener(new LocLockedCheckItemListener());
    sellerInputPanel = new JPanel();
    GridBagLayout layout14 = new GridBagLayout();
    int[] sellerColumnWidths = new int[7];
    sellerColumnWidths[0] = 5;
    sellerColumnWidths[4] = 5;
    layout14.columnWidths = sellerColumnWidths;
    sellerInputPanel.setLayout(layout14);
    inputPanel.add(sellerInputPanel,
        new GridBagConstraints(3, 0, 1, 1, 1.5, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    sellerNumLabel = new JLabel();
    sellerInputPanel.add(sellerNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    sellerNumLabel.setText(DataModel.getDefault().getLabel("SELLER"));
    sellerNumInputField = new JdbTextField();
    sellerNumInputField.addFocusListener(new SellerNumInputFieldFocusListener());
    sellerNumInputField.setNextFocusOnEnter(false);
    sellerNumInputField.setDataSet(inputDataSet);
    sellerNumInputField.setColumnName("SELLER_NUM");
    sellerNumInputField.addKeyListener(new EnterEventKeyAdapter());
    sellerInputPanel.add(sellerNumInputField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    sellerNumInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    sellerNumButton = new JdbButton();
    sellerNumButton.setDataSet(inputDataSet);
    sellerNumButton.setColumnName("SELLER_NUM");
    sellerInputPanel.add(sellerNumButton,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
    sellerNumButton.setMargin(new Insets(0, 0, 0, 0));
    sellerNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    sellerNameField = new JdbTextField();
    sellerNameField.setEditable(false);
    sellerNameField.setDataSet(inputDataSet);
    sellerNameField.setColumnName("SELLER_NAME");
    sellerInputPanel.add(sellerNameField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    optionCheckBox1 = new JCheckBox();
    optionCheckBox1.setText(DataModel.getDefault().getCaption("LOCKED"));
    sellerInputPanel.add(optionCheckBox1,
        new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    optionCheckBox1.addItemListener(new SellerLockedCheckItemListener());
    rlbDtlAttrPanel = new JPanel();
    rlbDtlAttrPanel.setVisible(false);
    GridBagLayout layout15 = new GridBagLayout();
    int[] rlbDtlAttrColumnWidths = new int[7];
    rlbDtlAttrColumnWidths[0] = 5;
    layout15.columnWidths = rlbDtlAttrColumnWidths;
    rlbDtlAttrPanel.setLayout(layout15);
    inputPanel.add(rlbDtlAttrPanel,
        new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rlbDtlAttr1Label = new JLabel();
    rlbDtlAttr1Label.setText(DataModel.getDefault().getLabel("RLB_DTL.RLB_DTL_ATTR_1"));
    rlbDtlAttrPanel.add(rlbDtlAttr1Label,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rlbDtlAttr1ComboBox = new JComboBox<>();
    rlbDtlAttr1ComboBox.setPrototypeDisplayValue("");
    rlbDtlAttr1ComboBox.addKeyListener(new EnterEventKeyAdapter());
    rlbDtlAttrPanel.add(rlbDtlAttr1ComboBox,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rlbDtlAttrSpacerPanel = new JPanel();
    rlbDtlAttrSpacerPanel.setPreferredSize(new Dimension(5, 0));
    rlbDtlAttrPanel.add(rlbDtlAttrSpacerPanel,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    rlbDtlAttrSpacerPanel.setLayout(new BorderLayout(0, 0));
    rlbDtlAttr2Label = new JLabel();
    rlbDtlAttr2Label.setText(DataModel.getDefault().getLabel("RLB_DTL.RLB_DTL_ATTR_2"));
    rlbDtlAttrPanel.add(rlbDtlAttr2Label,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rlbDtlAttr2ComboBox = new JComboBox<>();
    rlbDtlAttr2ComboBox.setPrototypeDisplayValue("");
    rlbDtlAttr2ComboBox.addKeyListener(new EnterEventKeyAdapter());
    rlbDtlAttrPanel.add(rlbDtlAttr2ComboBox,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bksModeInputPanel = new JPanel();
    GridBagLayout layout16 = new GridBagLayout();
    int[] bksModeColumnWidths = new int[3];
    bksModeColumnWidths[2] = 5;
    layout16.columnWidths = bksModeColumnWidths;
    bksModeInputPanel.setLayout(layout16);
    inputPanel.add(bksModeInputPanel,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bksModeLabel = new JLabel();
    bksModeInputPanel.add(bksModeLabel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    bksModeLabel.setText(DataModel.getDefault().getLabel("SUP"));
    bksModeInputComboBox = new JComboBox<>();
    bksModeInputComboBox.setPrototypeDisplayValue("");
    bksModeInputComboBox.addKeyListener(new EnterEventKeyAdapter());
    bksModeInputComboBox.addActionListener(new BksModeInputActionListner());
    bksModeInputPanel.add(bksModeInputComboBox,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    prodCodeInputPanel = new JPanel();
    GridBagLayout layout17 = new GridBagLayout();
    int[] prodCodeColumnWidths = new int[4];
    prodCodeColumnWidths[0] = 5;
    layout17.columnWidths = prodCodeColumnWidths;
    prodCodeInputPanel.setLayout(layout17);
    inputPanel.add(prodCodeInputPanel,
        new GridBagConstraints(6, 0, 1, 1, 2.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    prodCodeLabel = new JLabel();
    prodCodeInputPanel.add(prodCodeLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT"));
    prodCodeInputField = new JTextField();
    prodCodeInputField.addFocusListener(new ProdCodeInputFieldFocusListener());
    prodCodeInputField.addKeyListener(new ProdCodeInputFieldKeyAdapter());
    prodCodeInputPanel.add(prodCodeInputField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    prodCodeInputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    prodCodeInputButton = new JButton();
    prodCodeInputButton.addActionListener(new ProdCodeInputButtonActionListener());
    prodCodeInputPanel.add(prodCodeInputButton,
        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 3, new Insets(0, 0, 0, 0), 0, 0));
    prodCodeInputButton.setMargin(new Insets(0, 0, 0, 0));
    prodCodeInputButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    inputFillerPanel = new JPanel();
    inputFillerPanel.setLayout(new BorderLayout(0, 0));
    inputPanel.add(inputFillerPanel,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    copyrightPanel = new JPanel();
    copyrightPanel.setLayout(new BorderLayout());
    copyrightLabel = new JLabel();
    copyrightLabel.addMouseListener(new CopyrightLabelMouseListener());
    copyrightLabel.setHorizontalAlignment(0);
    copyrightLabel.setForeground(SystemColor.textHighlight);
    copyrightPanel.add(copyrightLabel, "Center");
    // At design time, a fixed grid places every panel so the designer can show them. When the
    // program runs, buildLayout arranges the panels instead, so this grid has no effect on the
    // running layout.
    if (Beans.isDesignTime()) {
      // fixed grid used by the GUI designer only
      GridBagLayout layout18 = new GridBagLayout();
      getContentPane().setLayout(layout18);
      getContentPane().add(toolBarPanel,
          new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(overviewPanel,
          new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(keypadPanel,
          new GridBagConstraints(4, 1, 1, 7, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(detailPanel,
          new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(hintPanel,
          new GridBagConstraints(3, 1, 1, 7, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(tppPanel,
          new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(customerPanel,
          new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(summaryPanel,
          new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(paymentPanel,
          new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(businessPanel,
          new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(statusPanel,
          new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(remarkPanel,
          new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(inputSidePanel,
          new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(inputPanel,
          new GridBagConstraints(1, 7, 2, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      getContentPane().add(copyrightPanel,
          new GridBagConstraints(0, 7, 5, 1, 0.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    } else {
      buildLayout();
    }
  }

  private static void attachPopupMenu(Component component, JPopupMenu popupMenu) {}
}
