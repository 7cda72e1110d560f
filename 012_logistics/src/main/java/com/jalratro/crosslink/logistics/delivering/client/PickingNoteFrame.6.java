package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class PickingNoteFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private DtlSplitAction dtlSplitAction = new DtlSplitAction();
  private DtlChangeAction dtlChangeAction = new DtlChangeAction();
  private BxiSplitAction bxiSplitAction = new BxiSplitAction();
  private BxiChangeAction bxiChangeAction = new BxiChangeAction();
  private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
  private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();
  private JPanel panelHeader;
  private JPanel panelSearch;
  private JdbComboBox actStkFormCombo;
  private JLabel firstLabel;
  private JdbComboBox allocStkFormCombo;
  private JLabel labelType;
  private JLabel labelDate;
  private JdbTextField docNumberField;
  private JLabel infoLabel;
  private JdbTextField textFieldDocDate;
  private JdbTextField gdnNumField;
  private JdbButton buttonSearch;
  private JPanel panelInfo;
  private JLabel hyperlinkLabel;
  private JLabel labelDept;
  private JdbTextField textFieldDocNo;
  private JdbButton buttonPick;
  private JdbTextField textFieldSupplier;
  private JPanel panelProduct;
  private JLabel labelProduct;
  private ProductInputPanel productInputPanel;
  private JPanel inputAssistPanel;
  private LocationInputPanel adoptedLocationPanel;
  private JPanel bxiAssisPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private LocationInputPanel bxiLocationInputPanel;
  private JPanel boxAssisPanel;
  private BoxInputPanel boxInputPanel;
  private LocationInputPanel boxLocationInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel panelPss;
  private JPanel panelCheck;
  private JCheckBox bxiAssisCheck;
  private JCheckBox secondCheckBox;
  private JPanel firstPanel;
  private JdbTextArea textAreaRemark;
  private JScrollPane scrollRemark;
  private JPanel panelOther;
  private JCheckBox checkBoxUrgent;
  private JCheckBox checkBoxHold;
  private JCheckBox checkBoxFinal;
  private JPanel operatorPanel;
  private JPanel panelSummary;
  private JdbLabel labelTotalQty;
  private JdbLabel labelTotalAmt;
  private JLabel oprLabel;
  private JdbTextField textFieldCurrency;
  private JLabel labelRate;
  private JdbLabel labelWeight;
  private JLabel hiddenLabel;
  private JLabel labelCount;
  private JLabel labelExtra;
  private JPanel panelDetailTop;
  private JPanel panelDetailBottom;
  private JdbTable dataTable;
  private TableScrollPane scrollDetail;
  private JButton buttonDetailNew;
  private JButton buttonDetailDelete;
  private JToolBar toolBarDetail;
  private JPanel panelBoxTop;
  private JPanel panelBoxBottom;
  private JLabel labelBoxNo;
  private JdbLabel labelBoxQty;
  private JLabel fourthLabel;
  private JdbLabel labelBoxVolume;
  private JLabel labelBoxType;
  private JdbLabel labelBoxCode;
  private JLabel labelBoxName;
  private JdbLabel labelBoxStatus;
  private JdbLabel labelBoxRemark;
  private JLabel fifthLabel;
  private JdbLabel labelBoxOther;
  private JLabel labelBoxSum;
  private JPanel panelBoxDetail;
  private JdbLabel allocBoxSumLabel;
  private JLabel labelBxiQty;
  private JdbLabel actBoxSumLabel;
  private JLabel labelBxiLot;
  private JLabel labelBxiExpiry;
  private JdbLabel allocBoxQtySumLabel;
  private JLabel labelBxiRemark;
  private JdbLabel actBoxQtySumLabel;
  private JLabel bxiRowCountLabel;
  private JLabel labelBxiDate;
  private JPanel panelBxiTop;
  private JPanel bxiSumPanel;
  private JPanel panelBxiBottom;
  private JPanel assortedPanel;
  private JdbTable bxiTable;
  private TableScrollPane scrollBxi;
  private JButton buttonBoxNew;
  private JButton buttonBoxDelete;
  private JButton buttonBoxClear;
  private JButton buttonBoxImport;
  private JToolBar toolBarBox;
  private JdbTable boxTable;
  private TableScrollPane scrollBox;
  private JLabel boxRowCountLabel;
  private JLabel labelBxiCount;
  private JPanel panelBxiTools;
  private JPanel panelBxiBody;
  private JPanel panelBxiFooter;
  private JButton buttonBxiNew;
  private JButton buttonBxiDelete;
  private JButton buttonBxiClear;
  private JToolBar toolBar;
  private JPanel boxPanel;
  private JPanel panelUidTop;
  private JPanel panelUidBottom;
  private JPanel panelUidMiddle;
  private JLabel labelUidNo;
  private JdbTextField textFieldUidNo;
  private JLabel labelUidQty;
  private JdbTextField textFieldUidQty;
  private JLabel labelUidLocation;
  private JdbTextField textFieldUidLocation;
  private JLabel labelUidLot;
  private JdbTextField textFieldUidLot;
  private JLabel labelUidExpiry;
  private JTextField searchField;
  private JPanel panelMenu;
  private JMenuItem menuItemNew;
  private JMenuItem menuItemDelete;
  private JMenuItem menuItemClear;
  private JMenuItem menuItemImport;
  private StorageDataSet booleanCodes;
  private StorageDataSet stockFormCodes;
  private StorageDataSet stockFormSet;
  private StorageDataSet progCodes;
  private StorageDataSet uidDataSet;

  // Builds the data sets with their columns and listeners, and lays out the panels, toolbars, tabs and menus.
  private void initComponents() throws Exception {
    booleanCodes = new StorageDataSet();
    stockFormCodes = new StorageDataSet();
    stockFormSet = new StorageDataSet();
    progCodes = new StorageDataSet();
    editionCodes = new StorageDataSet();
    satDataSet = new StorageDataSet();
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("PKN.UNIT_ID");
    Column column2 = new Column();
    column2.setModel("SYS_UNIT.UNIT_CODE");
    column2.setVisible(0);
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("SYS_UNIT.UNIT_NAME");
    Column column4 = new Column();
    column4.setModel("PKN.PKN_NUM");
    Column column5 = new Column();
    column5.setModel("PKN.DOC_DATE");
    Column column6 = new Column();
    // A GDN_NUM column change fires the change listener. The custom edit listener is what the
    // search button bound to GDN_NUM (buttonSearch) triggers.
    column6.addColumnCustomEditListener(new MasterDataSetGdnNumColumnCustomEditListener());
    column6.addColumnChangeListener(new MasterDataSetGdnNumColumnChangeListener());
    column6.setModel("PKN.GDN_NUM");
    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("STB.WAREH_ID");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("WAREH.WAREH_NUM");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("WAREH.WAREH_NAME");
    Column column10 = new Column();
    column10.setModel("WAREH.UID_ADOPTED");
    column10.setVisible(0);
    Column column11 = new Column();
    column11.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    // booleanCodes is shared by four description columns (UID_ADOPTED, PICK_UID_REQD, SUSPENDED
    // and this one). Each looks up its own hidden code column by CODE and shows DESCRIPTION.
    // Changing the contents of booleanCodes changes all four.
    column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"UID_ADOPTED"}, "DESCRIPTION", true));
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("WAREH.PICK_UID_REQD");
    Column column13 = new Column();
    column13.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PICK_UID_REQD"}, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.PICK_UID_REQD_DESC");
    Column column14 = new Column();
    column14.setVisible(0);
    column14.addColumnChangeListener(new MasterDataSetAllocStkFormColumnChangeListener());
    column14.setModel("PKN.ALLOC_STK_FORM");
    Column column15 = new Column();
    // Allocated and actual stock forms are looked up in different code sets: stockFormCodes here,
    // stockFormSet for column17. Each can offer a different list.
    column15.setPickList(new com.borland.dx.dataset.PickListDescriptor(stockFormCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ALLOC_STK_FORM"}, "DESCRIPTION", true));
    column15.setModel("SYS_CODE_DESC.ALLOC_STK_FORM_DESC");
    Column column16 = new Column();
    column16.setVisible(0);
    column16.addColumnChangeListener(new MasterDataSetActStkFormColumnChangeListener());
    column16.setModel("PKN.ACT_STK_FORM");
    Column column17 = new Column();
    column17.setPickList(new com.borland.dx.dataset.PickListDescriptor(stockFormSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ACT_STK_FORM"}, "DESCRIPTION", true));
    column17.setModel("SYS_CODE_DESC.ACT_STK_FORM_DESC");
    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("STB.LOC_ADOPTED");
    Column column19 = new Column();
    column19.setVisible(0);
    column19.setModel("WAREH.AST_ADOPTED");
    Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("WAREH.BST_ADOPTED");
    Column column21 = new Column();
    column21.setModel("PKN.TTL_ALLOC_QTY");
    Column column22 = new Column();
    column22.setModel("PKN.TTL_ALLOC_BOX");
    Column column23 = new Column();
    column23.setModel("PKN.TTL_ACT_QTY");
    Column column24 = new Column();
    column24.setModel("PKN.TTL_ACT_BOX");
    Column column25 = new Column();
    column25.setVisible(0);
    column25.setModel("PKN.PICKER_ID");
    Column column26 = new Column();
    // Edits to PICKER_NUM go through these listeners. PICKER_ID and PICKER_NAME are shown but not
    // typed.
    column26.addColumnChangeListener(new MasterDataSetPickerNumColumnChangeListener());
    column26.addColumnCustomEditListener(new MasterDataSetPickerNumColumnCustomEditListener());
    column26.setModel("PICKER.PICKER_NUM");
    Column column27 = new Column();
    column27.setModel("PICKER.PICKER_NAME");
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("PKN.OPR_ID");
    Column column29 = new Column();
    column29.setModel("OPR.OPR_NUM");
    Column column30 = new Column();
    column30.setModel("OPR.OPR_NAME");
    Column column31 = new Column();
    column31.setModel("PKN.OP_TIME");
    Column column32 = new Column();
    column32.setVisible(0);
    column32.setModel("PKN.PROGRESS");
    Column column33 = new Column();
    column33.setPickList(new com.borland.dx.dataset.PickListDescriptor(progCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));
    column33.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column column34 = new Column();
    column34.setVisible(0);
    column34.setModel("PKN.SUSPENDED");
    Column column35 = new Column();
    column35.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    column35.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column column36 = new Column();
    column36.setModel("PKN.REMARKS");
    Column column37 = new Column();
    column37.setModel("PKN.TTL_ALLOC_QTY");
    // This has the same model as column21, so it is renamed. Otherwise two columns would share
    // TTL_ALLOC_QTY. The footer labels look the column up by this new name.
    column37.setColumnName("TTL_ALLOC_QTY_SUM");
    // A null grouping descriptor sums over every row of the master set. With rows of 10, 25 and 0,
    // TTL_ALLOC_QTY_SUM shows 35. The footer label labelBoxQty binds to this name.
    column37.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ALLOC_QTY"
        , new com.borland.dx.dataset.SumAggOperator()));
    column37.setCalcType(2);
    Column column38 = new Column();
    column38.setModel("PKN.TTL_ALLOC_BOX");
    // Renamed for the same reason as column37, so that it does not clash with column22 on
    // TTL_ALLOC_BOX.
    column38.setColumnName("TTL_ALLOC_BOX_SUM");
    column38.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ALLOC_BOX"
        , new com.borland.dx.dataset.SumAggOperator()));
    column38.setCalcType(2);
    Column column39 = new Column();
    column39.setModel("PKN.TTL_ACT_QTY");
    // Renamed so that it does not clash with column23. labelBoxCode binds to TTL_ACT_QTY_SUM.
    column39.setColumnName("TTL_ACT_QTY_SUM");
    column39.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ACT_QTY"
        , new com.borland.dx.dataset.SumAggOperator()));
    column39.setCalcType(2);
    Column column40 = new Column();
    column40.setModel("PKN.TTL_ACT_BOX");
    // Renamed so that it does not clash with column24. labelBoxStatus binds to TTL_ACT_BOX_SUM.
    column40.setColumnName("TTL_ACT_BOX_SUM");
    column40.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ACT_BOX"
        , new com.borland.dx.dataset.SumAggOperator()));
    column40.setCalcType(2);
    // The edit listener is attached before setColumns and open, so it sees every later edit of the
    // master row.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // The order of this array, not the order the Column objects were created, sets the column
    // order of the data set. That is why the allocation totals (column21, column22) follow GDN_NUM
    // here. Each code column also sits next to its description column.
    masterDataSet.setColumns(new Column[] {
                             column1, column2, column3, column4, column5, column6,
        column21, column22, column7, column8, column9, column10, column11, column12,
        column13, column17, column16, column15, column14, column18, column19,
        column20, column23, column24, column28, column29, column30, column31,
        column25, column26, column27, column32, column33, column34, column35,
        column36, column37, column38, column39, column40});
    // Open only after setColumns and the edit listener are in place. Columns set after opening
    // would change the structure of a live data set.
    masterDataSet.open();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    Column column41 = new Column();
    column41.setVisible(0);
    column41.setModel("PKN_DTL.PROD_ID");
    Column column42 = new Column();
    column42.setCustomEditable(true);
    column42.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column42.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column42.setModel("PRODUCT.PROD_CODE");
    Column column43 = new Column();
    column43.setVisible(0);
    column43.setModel("PROD_CLS.PROD_CLS_ID");
    Column column44 = new Column();
    column44.setCustomEditable(true);
    column44.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column44.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column44.setVisible(0);
    column44.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column45 = new Column();
    column45.setEditable(false);
    column45.setModel("PROD_CLS.PROD_NAME");
    Column column46 = new Column();
    column46.setModel("PROD_CLS.UID_ADOPTED");
    column46.setEditable(false);
    column46.setVisible(0);
    Column column47 = new Column();
    column47.setVisible(0);
    column47.setModel("PROD_CLS.SPEC_GRP_ID");
    Column column48 = new Column();
    column48.setVisible(0);
    column48.setModel("PROD_CLS.QTY_DIGIT");
    Column column49 = new Column();
    column49.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column49.setVisible(0);
    column49.setModel("PRODUCT.COLOR_ID");
    Column column50 = new Column();
    column50.setCustomEditable(true);
    column50.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column50.setVisible(0);
    // Both the color code and the color name come from colorDataSet, keyed by COLOR_ID. A COLOR_ID
    // with no match in colorDataSet leaves both blank.
    column50.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column50.setModel("COLOR.COLOR_CODE");
    Column column51 = new Column();
    column51.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column51.setModel("COLOR.COLOR_NAME");
    column51.setEditable(false);
    Column column52 = new Column();
    column52.setScale(0);
    column52.setVisible(0);
    column52.setModel("PRODUCT.SPEC_ID");
    Column column53 = new Column();
    // column53, column54 and column55 all resolve PRODUCT.SPEC_ID against specDataSet. Each pulls
    // a different display field.
    column53.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column53.setVisible(0);
    column53.setModel("SPEC.SPEC_CODE");
    Column column54 = new Column();
    column54.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column54.setWidth(6);
    column54.setVisible(0);
    column54.setModel("SPEC.SPEC_NUM");
    Column column55 = new Column();
    column55.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column55.setModel("SPEC.SPEC_NAME");
    column55.setEditable(false);
    Column column56 = new Column();
    column56.setModel("PRODUCT.EDITION");
    column56.setCustomEditable(true);
    column56.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column56.setVisible(0);
    Column column57 = new Column();
    column57.setModel("SYS_CODE_DESC.EDITION_DESC");
    column57.setEditable(false);
    // editionCodes feeds both the detail and box-item edition descriptions, keyed on EDITION.
    column57.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));
    Column column58 = new Column();
    column58.setVisible(0);
    column58.setModel("PKN_DTL.LINE_NUM");
    Column column59 = new Column();
    column59.setModel("PKN_DTL.ROW_NUM");
    column59.setVisible(0);
    Column column60 = new Column();
    column60.setEditable(false);
    column60.setModel("PKN_DTL.ALLOC_QTY");
    Column column61 = new Column();
    column61.addColumnChangeListener(new DetailDataSetActQtyColumnChangeListener());
    column61.setModel("PKN_DTL.ACT_QTY");
    Column column62 = new Column();
    column62.setVisible(0);
    column62.setModel("PKN_DTL.LOC_ID");
    Column column63 = new Column();
    column63.setCustomEditable(true);
    column63.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
    column63.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());    
    column63.setModel("WAREH_LOC.LOC_NUM");
    Column column64 = new Column();
    column64.setModel("PKN_DTL.REMARKS");
    Column column65 = new Column();
    column65.setVisible(0);
    // A max over LINE_NUM for the whole set. Lines 1, 2 and 5 give MAX_LINE_NUM = 5, and an empty
    // set has no line to take a maximum from. Scale 0 with precision 6 keeps it a whole number of
    // at most six digits, so no more than 999999.
    column65.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
                                                             new com.borland.dx.dataset.MaxAggOperator()));
    column65.setCalcType(2);
    column65.setScale(0);
    column65.setPrecision(6);
    column65.setDataType(10);
    column65.setColumnName("MAX_LINE_NUM");
    Column column66 = new Column();
    column66.setVisible(0);
    // The same maximum, over ROW_NUM. It is kept separate from MAX_LINE_NUM because the two
    // numbers are tracked independently.
    column66.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ROW_NUM",
                                                             new com.borland.dx.dataset.MaxAggOperator()));
    column66.setCalcType(2);
    column66.setScale(0);
    column66.setPrecision(6);
    column66.setDataType(10);
    column66.setColumnName("MAX_ROW_NUM");
    Column column67 = new Column();
    column67.setModel("PKN_DTL.ACT_QTY");
    column67.setColumnName("ACT_QTY_SUM");
    // Renamed from ACT_QTY so that it does not clash with column61. labelBoxOther binds to
    // ACT_QTY_SUM. Rows of 3 and 4 show 7.
    column67.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACT_QTY",
                                                             new com.borland.dx.dataset.SumAggOperator()));
    column67.setCalcType(2);
    Column column68 = new Column();
    column68.setModel("PKN_DTL.ALLOC_QTY");
    column68.setColumnName("ALLOC_QTY_SUM");
    // Renamed from ALLOC_QTY so that it does not clash with column60. labelBoxRemark binds to
    // ALLOC_QTY_SUM.
    column68.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ALLOC_QTY",
                                                             new com.borland.dx.dataset.SumAggOperator()));
    column68.setCalcType(2);
    // The aggregate columns (column65 to column68) are kept last, after every stored PKN_DTL
    // column.
    detailDataSet.setColumns(new Column[] {
                             column41, column42, column43, column44, column45, column46,
        column47, column48, column49, column50, column51, column52, column53,
        column54, column55, column56, column57, column58, column59, column60,
        column61, column62, column63, column64, column65, column66, column67,
        column68});
    detailDataSet.open();
    // The navigation listener is added after open. Moving between detail rows from here on reaches
    // it.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    bxiDataSet2 = new StorageDataSet();
    Column column69 = new Column();
    column69.setVisible(0);
    column69.setModel("PKN_DTL.PROD_ID");
    Column column70 = new Column();
    column70.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column70.setCustomEditable(true);    
    column70.setModel("PRODUCT.PROD_CODE");
    Column column71 = new Column();
    column71.setVisible(0);
    column71.setModel("PKN_BXI.PROD_CLS_ID");
    Column column72 = new Column();
    column72.setCustomEditable(true); 
    column72.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column72.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column72.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column73 = new Column();
    column73.setEditable(false);
    column73.setModel("PROD_CLS.PROD_NAME");
    Column column74 = new Column();
    column74.setModel("PROD_CLS.UID_ADOPTED");
    column74.setEditable(false);
    column74.setVisible(0);
    Column column75 = new Column();
    column75.setVisible(0);
    column75.setModel("PROD_CLS.SPEC_GRP_ID");
    Column column76 = new Column();
    column76.setVisible(0);
    column76.setModel("PROD_CLS.QTY_DIGIT");
    Column column77 = new Column();
    column77.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column77.setModel("PKN_BXI.COLOR_ID");
    column77.setVisible(0); 
    Column column78 = new Column();
    column78.setCustomEditable(true);
    column78.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column78.setVisible(0);
    column78.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column78.setModel("COLOR.COLOR_CODE");
    Column column79 = new Column();
    column79.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column79.setModel("COLOR.COLOR_NAME");
    column79.setEditable(false);
    Column column80 = new Column();
    column80.setModel("PRODUCT.EDITION");
    column80.setCustomEditable(true);
    column80.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column80.setVisible(0);
    Column column81 = new Column();
    column81.setModel("SYS_CODE_DESC.EDITION_DESC");
    column81.setEditable(false);
    column81.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));
    Column column82 = new Column();
    column82.setVisible(0);
    column82.setModel("PKN_BXI.EGN_STR");
    Column column83 = new Column();
    column83.setVisible(0);
    column83.setModel("PKN_BXI.LINE_NUM");
    Column column84 = new Column();
    column84.setVisible(0);
    column84.setModel("PKN_BXI.SAT_ID");
    Column column85 = new Column();
    column85.setModel("SAT.SAT_NUM");
    Column column86 = new Column();
    column86.setModel("SAT.SAT_NAME");
    // The SAT name is resolved from satDataSet through SAT_ID. It is read-only and hidden, so it
    // serves lookups, not editing.
    column86.setPickList(new com.borland.dx.dataset.PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"}, "SAT_NAME", true));
    column86.setEditable(false);
    column86.setVisible(0);
    Column column87 = new Column();
    column87.setModel("SPEC.SPEC_ID");
    // This is renamed to BLK_SPEC_ID so that it does not collide with column99, which also models
    // a SPEC_ID. column89's pick list writes into BLK_SPEC_ID, so the two names must stay in step.
    column87.setColumnName("BLK_SPEC_ID");
    column87.setVisible(0);
    Column column88 = new Column();
    column88.setModel("SPEC.SPEC_NUM");
    column88.setColumnName("BLK_SPEC_NUM");
    column88.setCustomEditable(true);
    column88.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column88.setVisible(0);
    Column column89 = new Column();
    column89.setModel("SPEC.SPEC_NAME");
    column89.setColumnName("BLK_SPEC_NAME");
    column89.setEditable(false);
    // The lookup matches specDataSet.SPEC_ID against BLK_SPEC_ID, not the product's SPEC_ID. The
    // displayed name therefore follows the block spec.
    column89.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    column89.setVisible(0);
    Column column90 = new Column();
    column90.setEditable(false);
    column90.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column column91 = new Column();
    column91.setEditable(false);
    column91.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column column92 = new Column();
    column92.setVisible(0);
    column92.setModel("PKN_BXI.UNIT_QTY");
    Column column93 = new Column();
    column93.setVisible(0);
    column93.setModel("PKN_BXI.LOC_ID");
    Column column94 = new Column();
    column94.setCustomEditable(true);
    column94.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
    column94.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());    
    column94.setModel("WAREH_LOC.LOC_NUM");
    Column column95 = new Column();
    column95.setEditable(false);
    column95.setModel("PKN_BXI.ALLOC_BOX");
    Column column96 = new Column();
    column96.setModel("PKN_DTL.ALLOC_QTY");
    // This reuses the PKN_DTL.ALLOC_QTY model under a box-item name, so the box-item set can carry
    // a per-row quantity beside ALLOC_BOX. column105 sums this column by the name ALLOC_BOX_QTY.
    // Renaming it would break that sum.
    column96.setColumnName("ALLOC_BOX_QTY");    
    column96.setEditable(false);    
    column96.setCalcType(1);
    Column column97 = new Column();
    column97.setModel("PKN_BXI.ACT_BOX");
    Column column98 = new Column();
    column98.setModel("PKN_DTL.ACT_QTY");
    // The actual-quantity counterpart of ALLOC_BOX_QTY. column107 sums it by the name ACT_BOX_QTY.
    column98.setColumnName("ACT_BOX_QTY");    
    column98.setEditable(false);    
    column98.setCalcType(1);
    Column column99 = new Column();
    column99.setVisible(0);
    column99.setModel("PRODUCT.SPEC_ID");
    Column column100 = new Column();
    column100.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column100.setVisible(0);
    column100.setModel("SPEC.SPEC_NUM");
    Column column101 = new Column();
    column101.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column101.setModel("EGN_TBL_DTL.QTY");
    Column column102 = new Column();
    column102.setModel("PKN_BXI.REMARKS");
    Column column103 = new Column();
    column103.setVisible(0);
    // This MAX_LINE_NUM belongs to bxiDataSet2 only. It does not see PKN_DTL or PKN_BOX line
    // numbers.
    column103.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
                                                              new com.borland.dx.dataset.MaxAggOperator()));
    column103.setCalcType(2);
    column103.setScale(0);
    column103.setPrecision(6);
    column103.setDataType(10);
    column103.setColumnName("MAX_LINE_NUM");
    Column column104 = new Column();
    column104.setVisible(0);
    column104.setModel("PKN_BXI.ALLOC_BOX");
    column104.setColumnName("ALLOC_BOX_SUM");
    // Per-set totals: ALLOC_BOX_SUM, ALLOC_BOX_QTY_SUM, ACT_BOX_SUM and ACT_BOX_QTY_SUM each add
    // one column over every box-item row. With ALLOC_BOX values 2 and 3, ALLOC_BOX_SUM is 5.
    column104.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ALLOC_BOX",
        new com.borland.dx.dataset.SumAggOperator()));
    column104.setCalcType(2);
    Column column105 = new Column();
    column105.setVisible(0);
    column105.setModel("PKN_DTL.ALLOC_QTY");
    column105.setColumnName("ALLOC_BOX_QTY_SUM");
    column105.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ALLOC_BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column105.setCalcType(2);
    Column column106 = new Column();
    column106.setVisible(0);
    column106.setModel("PKN_BXI.ACT_BOX");
    column106.setColumnName("ACT_BOX_SUM");
    column106.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACT_BOX",
                                                             new com.borland.dx.dataset.SumAggOperator()));
    column106.setCalcType(2);
    Column column107 = new Column();
    column107.setVisible(0);
    column107.setModel("PKN_DTL.ACT_QTY");
    column107.setColumnName("ACT_BOX_QTY_SUM");
    column107.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACT_BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column107.setCalcType(2);
    // column83 to column86, column92 and column82 are listed out of creation order. That is
    // deliberate: this array decides the grid order of the box-item tab.
    bxiDataSet2.setColumns(new Column[] {column69, column70, column71, column72,
                           column73, column74, column75, column76, column77, column78,
                           column79, column80, column81, column83, column84, column85,
                           column86, column92, column82, column87, column88,
                           column89, column99, column100, column90, column91,
                           column101, column93, column94, column95, column96,
                           column97, column98, column102, column103, column104,
                           column105, column106, column107});
    bxiDataSet2.open();
    boxDataSet = new StorageDataSet();
    // Edit and navigation listeners on boxDataSet are added before its columns exist, so they are
    // in place when the set opens.
    boxDataSet.addEditListener(new BoxDataSetEditListener());
    boxDataSet.addNavigationListener(new BoxDataSetNavigationListener());
    Column column108 = new Column();
    column108.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
    column108.setModel("PKN_BOX.BOX_CODE");
    Column column109 = new Column();
    column109.setVisible(0);
    column109.setModel("PKN_BOX.LOC_ID");
    Column column110 = new Column();
    column110.setCustomEditable(true);
    column110.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
    column110.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());    
    column110.setModel("WAREH_LOC.LOC_NUM");
    Column column111 = new Column();
    column111.setEditable(false);
    column111.setModel("PKN_BOX.ALLOC_BOX");
    Column column112 = new Column();
    column112.addColumnChangeListener(new BoxDataSetActBoxColumnChangeListener());
    column112.setModel("PKN_BOX.ACT_BOX");
    Column column113 = new Column();
    column113.setVisible(0);
    column113.setModel("BOX.BXI_ENABLED");
    Column column114 = new Column();
    column114.setVisible(0);
    column114.setModel("BOX.PROD_CLS_ID");
    Column column115 = new Column();
    column115.setModel("BOX.COLOR_ID");
    column115.setVisible(0);
    Column column116 = new Column();
    column116.setVisible(0);
    column116.setModel("BOX.EGN_STR");
    Column column117 = new Column();
    column117.setVisible(0);
    column117.setModel("BOX.SAT_ID");
    Column column118 = new Column();
    column118.setVisible(0);
    column118.setModel("PKN_BOX.LINE_NUM");
    Column column119 = new Column();
    column119.setVisible(0);
    // This MAX_LINE_NUM covers only the PKN_BOX rows of boxDataSet.
    column119.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
                                                              new com.borland.dx.dataset.MaxAggOperator()));
    column119.setCalcType(2);
    column119.setScale(0);
    column119.setPrecision(6);
    column119.setDataType(10);
    column119.setColumnName("MAX_LINE_NUM");
    boxDataSet.setColumns(new Column[] {column108, column109, column110, column111,
                          column112, column113, column114, column115, column116, column117,
                          column118, column119});
    boxDataSet.open();
    uidDataSet = new StorageDataSet();
    uidDataSet.addEditListener(new UidDataSetEditListener());
    // The UID set allows no insert or update. Rows can only be removed, which matches the delete
    // and clear actions that are its only toolbar buttons.
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column column120 = new Column();
    column120.setModel("PKN_UID.PROD_UID");
    Column column121 = new Column();
    column121.setModel("PKN_UID.PROD_ID");
    column121.setVisible(0);
    Column column122 = new Column();
    column122.setModel("RLB_UID.LINE_NUM");
    column122.setVisible(0);
    uidDataSet.setColumns(new Column[] {column120, column121, column122});
    uidDataSet.open();
    this.setTitle(DataModel.getDefault().getCaption("PKN"));
    formFooterPanel.setLayout(new BorderLayout());
    GridBagLayout gridBagLayout13 = new GridBagLayout();
    gridBagLayout13.rowHeights = new int[] {5, 5, 5};
    gridBagLayout13.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout13);
    formPane.setResizeWeight(0);
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    // Columns 0, 3, 6 and 9 are 5-pixel spacers. Label and field pairs go in columns 1-2, 4-5 and
    // 7-8, and the constraints below follow that grid.
    gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout11.rowHeights = new int[] {5, 5, 5, 5};
    masterPanel.setLayout(gridBagLayout11);
    // Sizes are multiples of the table row height, so the pane scales with the font: 12 rows wide
    // by 10 rows high.
    listTablePane.setPreferredSize(new Dimension(12 * listTable.getRowHeight(), 10 * listTable.getRowHeight()));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Spacer columns 0, 3, 6, 9 and 12 separate four label and value pairs. Column 12 holds
    // panelBoxBottom with weight 1.0 so that it takes the spare width.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout1);
    labelBoxNo = new JLabel();
    labelBoxNo.setText(DataModel.getDefault().getLabel("PAN.TTL_ALLOC_QTY"));
    // Anchor 10 is GridBagConstraints.CENTER and fill 0 is NONE. Anchor 17 (WEST) and fill 2
    // (HORIZONTAL) are used for master fields further down.
    footerExtendedPanel.add(labelBoxNo,
                            new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxQty = new JdbLabel();
    labelBoxQty.setDataSet(masterDataSet);
    labelBoxQty.setColumnName("TTL_ALLOC_QTY_SUM");
    // "0" is only an initial text. Once the label is bound, it shows the current aggregate.
    labelBoxQty.setText("0");
    footerExtendedPanel.add(labelBoxQty,
                            new GridBagConstraints(2, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    fourthLabel = new JLabel();
    fourthLabel.setText(DataModel.getDefault().getLabel("PAN.TTL_ALLOC_BOX"));
    footerExtendedPanel.add(fourthLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxVolume = new JdbLabel();
    labelBoxVolume.setDataSet(masterDataSet);
    labelBoxVolume.setColumnName("TTL_ALLOC_BOX_SUM");
    labelBoxVolume.setText("0");
    footerExtendedPanel.add(labelBoxVolume,
                            new GridBagConstraints(5, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxType = new JLabel();
    labelBoxType.setText(DataModel.getDefault().getLabel("STT.TTL_ACT_QTY"));
    footerExtendedPanel.add(labelBoxType,
                            new GridBagConstraints(7, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxCode = new JdbLabel();
    labelBoxCode.setDataSet(masterDataSet);
    labelBoxCode.setColumnName("TTL_ACT_QTY_SUM");
    labelBoxCode.setText("0");
    footerExtendedPanel.add(labelBoxCode,
                            new GridBagConstraints(8, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxName = new JLabel();
    labelBoxName.setText(DataModel.getDefault().getLabel("STT.TTL_ACT_BOX"));
    footerExtendedPanel.add(labelBoxName,
                            new GridBagConstraints(10, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxStatus = new JdbLabel();
    labelBoxStatus.setDataSet(masterDataSet);
    labelBoxStatus.setText("0");
    labelBoxStatus.setColumnName("TTL_ACT_BOX_SUM");
    footerExtendedPanel.add(labelBoxStatus,
                            new GridBagConstraints(11, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    panelBoxBottom = new JPanel();
    // A weighted empty panel pushes the total labels to the left.
    footerExtendedPanel.add(panelBoxBottom,
                            new GridBagConstraints(12, 0, 1, 1, 1.0, 0.0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    // 32 by 13 row heights. The box-item and UID panes use the same size; the box pane is 30 wide.
    detailTablePane.setPreferredSize(new Dimension(32 * detailTable.getRowHeight(), 13 * detailTable.getRowHeight()));
    labelDate = new JLabel();
    labelDate.setText(DataModel.getDefault().getLabel("PKN.PKN_NUM"));
    masterPanel.add(labelDate,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setDataSet(masterDataSet);
    // The document number and date are display-only. Only GDN_NUM, PICKER_NUM and the remarks in
    // the header are editable through these fields.
    docNumberField.setEditable(false);
    docNumberField.setColumnName("PKN_NUM");
    docNumberField.setColumns(8);
    masterPanel.add(docNumberField,
                    new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().getLabel("PKN.DOC_DATE"));
    masterPanel.add(infoLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldDocDate = new JdbTextField();
    textFieldDocDate.setColumns(8);
    textFieldDocDate.setDataSet(masterDataSet);
    textFieldDocDate.setColumnName("DOC_DATE");
    textFieldDocDate.setEditable(false);
    masterPanel.add(textFieldDocDate,
                    new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    hyperlinkLabel = new JLabel();
    // GDN_NUM is drawn in caption color, like the stock-form labels. gdnNumField carries a mouse
    // listener for it.
    hyperlinkLabel.setForeground(SystemColor.activeCaption);
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("PKN.GDN_NUM"));
    masterPanel.add(hyperlinkLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 3,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelInfo = new JPanel();
    panelInfo.setLayout(new BorderLayout());
    masterPanel.add(panelInfo,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    gdnNumField = new JdbTextField();
    gdnNumField.setColumns(8);
    gdnNumField.setDataSet(masterDataSet);
    gdnNumField.setColumnName("GDN_NUM");
    gdnNumField.addMouseListener(new GdnNumMouseListener());
    panelInfo.add(gdnNumField);
    buttonSearch = new JdbButton();
    buttonSearch.setDataSet(masterDataSet);
    buttonSearch.setColumnName("GDN_NUM");
    buttonSearch.setMargin(new Insets(0, 0, 0, 0));
    // The find icon is loaded from the classpath. If that resource is missing, getResource returns
    // null and the ImageIcon constructor fails.
    buttonSearch.setIcon(new ImageIcon(getClass().getClassLoader()
                                       .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    panelInfo.add(buttonSearch, BorderLayout.EAST);
    labelProduct = new JLabel();
    labelProduct.setText(DataModel.getDefault().getLabel("PICKER.PICKER_NUM"));
    masterPanel.add(labelProduct,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 3,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelProduct = new JPanel();
    panelProduct.setLayout(new BorderLayout());
    masterPanel.add(panelProduct,
                    new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelDept = new JLabel();
    labelDept.setText(DataModel.getDefault().getLabel("PICKER.PICKER_NAME"));
    masterPanel.add(labelDept,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldDocNo = new JdbTextField();
    textFieldDocNo.setDataSet(masterDataSet);
    textFieldDocNo.setColumnName("PICKER_NAME");
    textFieldDocNo.setEditable(false);
    masterPanel.add(textFieldDocNo,
                    new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldSupplier = new JdbTextField();
    textFieldSupplier.setDataSet(masterDataSet);
    textFieldSupplier.setColumnName("PICKER_NUM");
    panelProduct.add(textFieldSupplier);
    buttonPick = new JdbButton();
    buttonPick.setDataSet(masterDataSet);
    buttonPick.setColumnName("PICKER_NUM");
    buttonPick.setMargin(new Insets(0, 0, 0, 0));
    buttonPick.setIcon(new ImageIcon(getClass().getClassLoader()
                                     .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    panelProduct.add(buttonPick, BorderLayout.EAST);
    detailToolBar.addSeparator();
    buttonUidDelete = new JButton();
    buttonUidDelete.setAction(dtlSplitAction);
    // Clearing the text after setAction leaves only the action's icon on the toolbar button. Doing
    // it in the other order would let setAction restore the action's name.
    buttonUidDelete.setText("");
    detailToolBar.add(buttonUidDelete);
    actionButton = new JButton();
    actionButton.setAction(dtlChangeAction);
    actionButton.setText("");
    detailToolBar.add(actionButton);
    detailToolBar.addSeparator();
    buttonUidNew = new JButton();
    buttonUidNew.setAction(detailImportFromDcAction);
    buttonUidNew.setText("");
    detailToolBar.add(buttonUidNew);
    detailToolBar.addSeparator();
    checkBoxFinal = new JCheckBox();
    checkBoxFinal.addItemListener(new DetailAssisInfoCheckItemListener());
    checkBoxFinal.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(checkBoxFinal);
    checkBoxHold = new JCheckBox();
    checkBoxHold.addItemListener(new DetailAssisInputCheckItemListener());
    checkBoxHold.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(checkBoxHold);
    checkBoxUrgent = new JCheckBox();
    checkBoxUrgent.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    checkBoxUrgent.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(checkBoxUrgent);
    firstPanel = new JPanel();
    firstPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(firstPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    firstPanel.add(pssInfoPanel, BorderLayout.NORTH);
    // The PSS info and input-assist panels start hidden. The check boxes above carry the listeners
    // tied to them.
    pssInfoPanel.setVisible(false);
    inputAssistPanel = new JPanel();
    inputAssistPanel.setVisible(false);
    inputAssistPanel.setLayout(new BorderLayout());
    firstPanel.add(inputAssistPanel, BorderLayout.SOUTH);
    adoptedLocationPanel = new LocationInputPanel();
    adoptedLocationPanel.setVisible(false);
    inputAssistPanel.add(adoptedLocationPanel, BorderLayout.BEFORE_LINE_BEGINS);
    productInputPanel = new ProductInputPanel();
    inputAssistPanel.add(productInputPanel, BorderLayout.CENTER);
    fifthLabel = new JLabel();
    detailSummaryExtendedPanel.add(fifthLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    fifthLabel.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_QTY"));
    labelBoxRemark = new JdbLabel();
    labelBoxRemark.setDataSet(detailDataSet);
    labelBoxRemark.setColumnName("ALLOC_QTY_SUM");
    detailSummaryExtendedPanel.add(labelBoxRemark,
                                   new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    labelBoxSum = new JLabel();
    detailSummaryExtendedPanel.add(labelBoxSum,
                                   new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    labelBoxSum.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
    labelBoxOther = new JdbLabel();
    labelBoxOther.setDataSet(detailDataSet);
    labelBoxOther.setColumnName("ACT_QTY_SUM");
    detailSummaryExtendedPanel.add(labelBoxOther,
                                   new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    panelBoxDetail = new JPanel();
    detailSummaryExtendedPanel.add(panelBoxDetail,
                                   new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, 10,
                                                          0, new Insets(0, 0, 0, 0), 0, 0));
    panelSummary = new JPanel();
    formFooterPanel.add(panelSummary, BorderLayout.WEST);
    labelWeight = new JdbLabel();
    panelSummary.add(labelWeight);
    labelWeight.setDataSet(masterDataSet);
    labelWeight.setColumnName("PROGRESS_DESC");
    hiddenLabel = new JLabel();
    // This red caption text is fixed. Whether it is visible is not tied to the SUSPENDED column
    // here.
    hiddenLabel.setForeground(SystemColor.RED);
    panelSummary.add(hiddenLabel);
    hiddenLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    operatorPanel = new JPanel();
    GridBagLayout gridBagLayout12 = new GridBagLayout();
    gridBagLayout12.rowHeights = new int[] {5, 5, 5};
    gridBagLayout12.columnWidths = new int[] {5, 5, 5, 5, 5, 5};
    operatorPanel.setLayout(gridBagLayout12);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                             new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    labelTotalQty = new JdbLabel();
    labelTotalQty.setDataSet(masterDataSet);
    labelTotalQty.setColumnName("OPR_NUM");
    operatorPanel.add(labelTotalQty,
                      new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                             new Insets(0, 0, 0, 0), 0, 0));
    labelTotalAmt = new JdbLabel();
    operatorPanel.add(labelTotalAmt,
                      new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                                             new Insets(0, 0, 0, 0), 0, 0));
    labelTotalAmt.setDataSet(masterDataSet);
    labelTotalAmt.setColumnName("OPR_NAME");
    assortedPanel = new JPanel();
    assortedPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      assortedPanel, null);
    toolBarBox = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    assortedPanel.add(toolBarBox, BorderLayout.NORTH);
    buttonBoxClear = new JButton();
    // The button field names do not match their actions. The action set here decides what each
    // button does.
    buttonBoxClear.setAction(bxiNewAction);
    buttonBoxClear.setText("");
    toolBarBox.add(buttonBoxClear);
    buttonBoxImport = new JButton();
    buttonBoxImport.setAction(bxiBatchAction);
    buttonBoxImport.setText("");
    toolBarBox.add(buttonBoxImport);
    buttonBoxDelete = new JButton();
    buttonBoxDelete.setAction(bxiDeleteAction);
    buttonBoxDelete.setText("");
    toolBarBox.add(buttonBoxDelete);
    buttonBoxNew = new JButton();
    buttonBoxNew.setAction(bxiClearAction);
    buttonBoxNew.setText("");
    toolBarBox.add(buttonBoxNew);
    toolBarBox.addSeparator();
    buttonAbolish = new JButton();
    buttonAbolish.setAction(bxiSplitAction);
    buttonAbolish.setText("");
    toolBarBox.add(buttonAbolish);
    buttonBxiChange = new JButton();
    buttonBxiChange.setAction(bxiChangeAction);
    buttonBxiChange.setText("");
    toolBarBox.add(buttonBxiChange);
    toolBarBox.addSeparator();
    buttonConfirm = new JButton();
    buttonConfirm.setAction(bxiImportFromDcAction);
    buttonConfirm.setText("");
    toolBarBox.add(buttonConfirm);
    toolBarBox.addSeparator();
    bxiAssisCheck = new JCheckBox();
    bxiAssisCheck.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    toolBarBox.add(bxiAssisCheck);
    scrollBxi = new TableScrollPane();
    assortedPanel.add(scrollBxi);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    boxDataSet2 = new TdDataSet();
    // boxDataSet2 and bxiDataSet get their listeners before bxiDataSet is attached to its storage.
    // Later setDataSet and load events therefore reach them.
    boxDataSet2.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    boxDataSet2.addNavigationListener(new DetailTdDataSetNavigationListener());
    bxiDataSet = new TdDataSet();
    bxiDataSet.addNavigationListener(new BxiTdDataSetNavigationListener());
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // bxiTable and the four box-sum labels bind to the bxiDataSet wrapper, not to bxiDataSet2. Its
    // column change, key validation, load row and store listeners therefore sit between the grid
    // and the stored rows. The wrapper must point at bxiDataSet2 before any bound control reads
    // from it.
    bxiDataSet.setDataSet(bxiDataSet2);
    scrollBxi.setViewportView(bxiTable);
    scrollBxi.setPreferredSize(new Dimension(32 * bxiTable.getRowHeight(), 13 * bxiTable.getRowHeight()));
    bxiTable.setDataSet(bxiDataSet);
    panelBxiBottom = new JPanel();
    panelBxiBottom.setLayout(new BorderLayout());
    assortedPanel.add(panelBxiBottom, BorderLayout.SOUTH);
    bxiSumPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {5, 5, 5};
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiSumPanel.setLayout(gridBagLayout4);
    panelBxiBottom.add(bxiSumPanel, BorderLayout.WEST);
    labelBxiQty = new JLabel();
    bxiSumPanel.add(labelBxiQty,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelBxiQty.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_BOX"));
    allocBoxSumLabel = new JdbLabel();
    // These labels are given bxiDataSet but no column name in this method, so they show their
    // initial "0" until a column is bound.
    allocBoxSumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(allocBoxSumLabel,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocBoxSumLabel.setText("0");
    labelBxiExpiry = new JLabel();
    labelBxiExpiry.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_QTY"));
    bxiSumPanel.add(labelBxiExpiry,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocBoxQtySumLabel = new JdbLabel();
    allocBoxQtySumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(allocBoxQtySumLabel,
                    new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocBoxQtySumLabel.setText("0");
    labelBxiLot = new JLabel();
    bxiSumPanel.add(labelBxiLot,
                    new GridBagConstraints(7, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelBxiLot.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_BOX"));
    actBoxSumLabel = new JdbLabel();
    actBoxSumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(actBoxSumLabel,
                    new GridBagConstraints(8, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actBoxSumLabel.setText("0");
    labelBxiRemark = new JLabel();
    labelBxiRemark.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
    bxiSumPanel.add(labelBxiRemark,
                    new GridBagConstraints(10, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actBoxQtySumLabel = new JdbLabel();
    actBoxQtySumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(actBoxQtySumLabel,
                    new GridBagConstraints(11, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actBoxQtySumLabel.setText("0");
    panelBxiTop = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] {5, 5, 5};
    gridBagLayout5.columnWidths = new int[] {5, 5, 5, 5};
    panelBxiTop.setLayout(gridBagLayout5);
    panelBxiBottom.add(panelBxiTop, BorderLayout.EAST);
    labelBxiDate = new JLabel();
    labelBxiDate.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    panelBxiTop.add(labelBxiDate,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    bxiRowCountLabel = new JLabel();
    bxiRowCountLabel.setText("0");
    panelBxiTop.add(bxiRowCountLabel,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null,
                      boxPanel, null);
    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                getCaption("TOOL_BAR_OF"),
                                                DataModel.getDefault().getCaption("BOX")));
    boxPanel.add(toolBar, BorderLayout.PAGE_START);
    buttonBxiDelete = new JButton();
    buttonBxiDelete.setAction(boxNewAction);
    buttonBxiDelete.setText("");
    toolBar.add(buttonBxiDelete);
    buttonBxiClear = new JButton();
    buttonBxiClear.setAction(boxDeleteAction);
    buttonBxiClear.setText("");
    toolBar.add(buttonBxiClear);
    buttonBxiNew = new JButton();
    buttonBxiNew.setAction(boxClearAction);
    buttonBxiNew.setText("");
    toolBar.add(buttonBxiNew);
    toolBar.addSeparator();
    buttonRedo = new JButton();
    buttonRedo.setAction(boxImportFromDcAction);
    buttonRedo.setText("");
    toolBar.add(buttonRedo);
    toolBar.addSeparator();
    secondCheckBox = new JCheckBox();
    secondCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    secondCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    toolBar.add(secondCheckBox);
    panelBxiFooter = new JPanel();
    panelBxiFooter.setLayout(new BorderLayout());
    boxPanel.add(panelBxiFooter, BorderLayout.PAGE_END);
    panelBxiBody = new JPanel();
    panelBxiFooter.add(panelBxiBody);
    panelBxiTools = new JPanel();
    panelBxiFooter.add(panelBxiTools, BorderLayout.EAST);
    labelBxiCount = new JLabel();
    labelBxiCount.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    panelBxiTools.add(labelBxiCount);
    boxRowCountLabel = new JLabel();
    boxRowCountLabel.setText("0");
    panelBxiTools.add(boxRowCountLabel);
    scrollBox = new TableScrollPane();
    boxPanel.add(scrollBox, BorderLayout.CENTER);
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    scrollBox.setViewportView(boxTable);
    scrollBox.setPreferredSize(new Dimension(30 * boxTable.getRowHeight(), 13 * boxTable.getRowHeight()));
    panelPss = new JPanel();
    panelPss.setLayout(new BorderLayout());
    panelBxiBottom.add(panelPss, BorderLayout.NORTH);
    bxiAssisPanel = new JPanel();
    // The box-item and box assist panels also start hidden, matching bxiAssisCheck and
    // secondCheckBox, which start unchecked.
    bxiAssisPanel.setVisible(false);
    bxiAssisPanel.setLayout(new BorderLayout());
    panelPss.add(bxiAssisPanel, BorderLayout.SOUTH);
    bxiLocationInputPanel = new LocationInputPanel();
    bxiAssisPanel.add(bxiLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiAssisPanel.add(productBxiInputPanel, BorderLayout.CENTER);
    panelCheck = new JPanel();
    panelCheck.setLayout(new BorderLayout());
    panelBxiFooter.add(panelCheck, BorderLayout.NORTH);
    boxAssisPanel = new JPanel();
    boxAssisPanel.setVisible(false);
    boxAssisPanel.setLayout(new BorderLayout());
    panelCheck.add(boxAssisPanel, BorderLayout.SOUTH);
    boxLocationInputPanel = new LocationInputPanel();
    boxAssisPanel.add(boxLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
    boxInputPanel = new BoxInputPanel();
    boxAssisPanel.add(boxInputPanel, BorderLayout.CENTER);
    panelBoxTop = new JPanel();
    panelBoxTop.setLayout(new BorderLayout());
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
        "INFO_OF"), DataModel.getDefault().getCaption("UID")), null, panelBoxTop,
                      null);
    toolBarDetail = new JToolBar();
    panelBoxTop.add(toolBarDetail, BorderLayout.NORTH);
    buttonDetailDelete = new JButton();
    buttonDetailDelete.setAction(uidDeleteAction);
    buttonDetailDelete.setText("");
    toolBarDetail.add(buttonDetailDelete);
    buttonDetailNew = new JButton();
    buttonDetailNew.setAction(uidClearAction);
    buttonDetailNew.setText("");
    toolBarDetail.add(buttonDetailNew);
    scrollDetail = new TableScrollPane();
    panelBoxTop.add(scrollDetail, BorderLayout.CENTER);
    dataTable = new JdbTable();
    dataTable.setName("uidTable");
    dataTable.setDataSet(uidDataSet);
    scrollDetail.setViewportView(dataTable);
    scrollDetail.setPreferredSize(new Dimension(32 * dataTable.getRowHeight(), 13 * dataTable.getRowHeight()));
    panelDetailBottom = new JPanel();
    panelDetailBottom.setLayout(new BorderLayout());
    panelBoxTop.add(panelDetailBottom, BorderLayout.PAGE_END);
    panelDetailTop = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
    panelDetailTop.setLayout(gridBagLayout3);
    panelDetailBottom.add(panelDetailTop, BorderLayout.EAST);
    labelExtra = new JLabel();
    labelExtra.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    panelDetailTop.add(labelExtra,
                       new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                              new Insets(0, 0, 0, 0), 0, 0));
    labelCount = new JLabel();
    labelCount.setText("0");
    panelDetailTop.add(labelCount,
                       new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                              new Insets(0, 0, 0, 0), 0, 0));
    panelUidTop = new JPanel();
    GridBagLayout gridBagLayout71 = new GridBagLayout();
    gridBagLayout71.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5};
    gridBagLayout71.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    panelUidTop.setLayout(gridBagLayout71);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      panelUidTop, null);
    labelUidNo = new JLabel();
    labelUidNo.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_QTY"));
    panelUidTop.add(labelUidNo,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldUidNo = new JdbTextField();
    textFieldUidNo.setDataSet(masterDataSet);
    textFieldUidNo.setEditable(false);
    textFieldUidNo.setColumnName("TTL_ALLOC_QTY");
    panelUidTop.add(textFieldUidNo,
                    new GridBagConstraints(2, 1, 1, 1, 0.4, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelUidQty = new JLabel();
    labelUidQty.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_BOX"));
    panelUidTop.add(labelUidQty,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldUidQty = new JdbTextField();
    textFieldUidQty.setColumns(8);
    textFieldUidQty.setDataSet(masterDataSet);
    textFieldUidQty.setEditable(false);
    textFieldUidQty.setColumnName("TTL_ALLOC_BOX");
    panelUidTop.add(textFieldUidQty,
                    new GridBagConstraints(5, 1, 1, 1, 0.6, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelUidLocation = new JLabel();
    labelUidLocation.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
    panelUidTop.add(labelUidLocation,
                    new GridBagConstraints(1, 3, 1, 1, 0, 0, 17, 0, new Insets(0,
        0, 0, 0), 0, 0));
    textFieldUidLocation = new JdbTextField();
    textFieldUidLocation.setDataSet(masterDataSet);
    textFieldUidLocation.setEditable(false);
    textFieldUidLocation.setColumnName("TTL_ACT_QTY");
    panelUidTop.add(textFieldUidLocation,
                    new GridBagConstraints(2, 3, 1, 1, 0.4, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelUidLot = new JLabel();
    labelUidLot.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_BOX"));
    panelUidTop.add(labelUidLot,
                    new GridBagConstraints(4, 3, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    textFieldUidLot = new JdbTextField();
    textFieldUidLot.setDataSet(masterDataSet);
    textFieldUidLot.setEditable(false);
    textFieldUidLot.setColumnName("TTL_ACT_BOX");
    panelUidTop.add(textFieldUidLot,
                    new GridBagConstraints(5, 3, 1, 1, 0.6, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelRate = new JLabel();
    labelRate.setText(DataModel.getDefault().getLabel("PKN.OP_TIME"));
    panelUidTop.add(labelRate,
                    new GridBagConstraints(1, 5, 1, 1, 0, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    textFieldCurrency = new JdbTextField();
    textFieldCurrency.setEditable(false);
    textFieldCurrency.setDataSet(masterDataSet);
    textFieldCurrency.setColumns(12);
    textFieldCurrency.setColumnName("OP_TIME");
    panelUidTop.add(textFieldCurrency,
                    new GridBagConstraints(2, 5, 1, 1, 0, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelUidMiddle = new JPanel();
    panelUidTop.add(panelUidMiddle,
                    new GridBagConstraints(7, 1, 2, 1, 1.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelUidBottom = new JPanel();
    // The weighted empty panel in the last row (weighty 1, fill BOTH) keeps the fields pinned to
    // the top of the tab.
    panelUidTop.add(panelUidBottom,
                    new GridBagConstraints(1, 6, 5, 1, 0, 1, 10, 1,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelSearch = new JPanel();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.rowHeights = new int[] {5, 0, 5};
    gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    panelSearch.setLayout(gridBagLayout7);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      panelSearch, null);
    labelType = new JLabel();
    panelSearch.add(labelType,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelType.setForeground(SystemColor.activeCaption);
    labelType.setText(DataModel.getDefault().getLabel("PKN.ALLOC_STK_FORM"));
    allocStkFormCombo = new JdbComboBox();
    // Ten 'A' characters set the prototype width, so the combo box does not resize with its
    // current text.
    allocStkFormCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    panelSearch.add(allocStkFormCombo,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocStkFormCombo.setDataSet(masterDataSet);
    // The combo boxes bind to the description columns. Their pick lists write the chosen code back
    // into ALLOC_STK_FORM and ACT_STK_FORM, where the change listeners react.
    allocStkFormCombo.setColumnName("ALLOC_STK_FORM_DESC");
    firstLabel = new JLabel();
    panelSearch.add(firstLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    firstLabel.setForeground(SystemColor.activeCaption);
    firstLabel.setText(DataModel.getDefault().getLabel("PAN.ACT_STK_FORM"));
    actStkFormCombo = new JdbComboBox();
    actStkFormCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    panelSearch.add(actStkFormCombo,
                    new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actStkFormCombo.setDataSet(masterDataSet);
    actStkFormCombo.setColumnName("ACT_STK_FORM_DESC");
    panelHeader = new JPanel();
    panelHeader.setLayout(new BorderLayout());
    panelSearch.add(panelHeader,
                    new GridBagConstraints(6, 2, 1, 1, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    panelOther = new JPanel();
    panelOther.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PKN.REMARKS"), null,
                      panelOther, null);
    scrollRemark = new JScrollPane();
    panelOther.add(scrollRemark);
    textAreaRemark = new JdbTextArea();
    textAreaRemark.setDataSet(masterDataSet);
    textAreaRemark.setColumnName("REMARKS");
    scrollRemark.setViewportView(textAreaRemark);
    // These menu items take their labels and enablement from the actions. The field names do not
    // match the actions they hold.
    menuItemImport = new JMenuItem();
    menuItemImport.setAction(confirmAction);
    extOpMenu.add(menuItemImport);
    menuItemNew = new JMenuItem();
    menuItemNew.setAction(redoAction);
    extOpMenu.add(menuItemNew);
    menuItemClear = new JMenuItem();
    menuItemClear.setAction(suspendAction);
    extOpMenu.add(menuItemClear);
    menuItemDelete = new JMenuItem();
    menuItemDelete.setAction(resumeAction);
    extOpMenu.add(menuItemDelete);
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    gridBagLayout8.rowHeights = new int[] {0, 5};
    gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5};
    searchPanel.setLayout(gridBagLayout8);
    labelUidExpiry = new JLabel();
    labelUidExpiry.setText(DataModel.getDefault().getLabel("PKN.PKN_NUM"));
    searchPanel.add(labelUidExpiry,
                    new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    searchFieldPanel = new JPanel();
    searchFieldPanel.setLayout(new BorderLayout());
    searchPanel.add(searchFieldPanel,
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    searchField = new JTextField();
    searchField.setColumns(10);
    searchFieldPanel.add(searchField);
    buttonSuspend = new JButton();
    // This search button uses a plain action listener, not a data binding. It reads searchField
    // directly.
    buttonSuspend.addActionListener(new PknNumSearchButtonAction());
    buttonSuspend.setMargin(new Insets(0, 0, 0, 0));
    buttonSuspend.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    searchFieldPanel.add(buttonSuspend, BorderLayout.EAST);
    panelMenu = new JPanel();
    panelMenu.setLayout(new BorderLayout());
    // The weighted trailing panel keeps the search field at its 10-column width, on the left.
    searchPanel.add(panelMenu,
                    new GridBagConstraints(3, 0, 1, 1, 1.0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
  }
}
