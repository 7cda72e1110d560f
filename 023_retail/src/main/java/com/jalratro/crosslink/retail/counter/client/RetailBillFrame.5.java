package com.jalratro.crosslink.retail.counter.client;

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
import com.jalratro.workbench.panelbase.PropertyListPanel;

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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Receipt editing frame built on the master/detail frame base. One master record row is shown with
 * its detail lines, and payment, UID, seller, customer-attribute and third-party side tables sit
 * beside it. Every widget here is bound to a data set column by name, so a column rename must be
 * matched in the widget's setColumnName call.
 */
public class RetailBillFrame extends MasterDetailFrame {
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private ReverseAction reverseAction = new ReverseAction();
    private PayNewAction payNewAction = new PayNewAction();
    private PayDeleteAction payDeleteAction = new PayDeleteAction();
    private PayClearAction payClearAction = new PayClearAction();
    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private StorageDataSet lookupDataSet;
    private JLabel uidRowCountLabel;
    private JLabel uidRowCountCaptionLabel;
    private JPanel uidCountPanel;
    private JPanel uidFooterPanel;
    private JdbTable uidTable;
    private TableScrollPane uidTablePane;
    private JButton uidClearButton;
    private JButton uidDeleteButton;
    private JToolBar uidToolBar;
    private JPanel uidPanel;
    private JdbTextField pntEncField;
    private JLabel pntEncLabel;
    private JComboBox unitHierComboBox;
    private JLabel unitHierLabel;
    private JdbTextField bkRlbNumField;
    private JLabel bkRlbNumLabel;
    private JdbTextField orgRlbNumField;
    private JLabel orgRlbNumLabel;
    private JdbTextField cuoNumField;
    private JLabel cuoNumLabel;
    private JdbTextField isRevField;
    private JLabel isRevLabel;
    private JdbTextField reversedField;
    private JLabel reversedLabel;
    private JdbTextField execTimeField;
    private JLabel execTimeLabel;
    private JdbTextField pntPsField;
    private JLabel pntPsLabel;
    private JdbTextField egcValField;
    private JLabel egcValLabel;
    private JdbTextField cardNumField;
    private JLabel cardNumLabel;
    private JdbDatePicker fsclDatePicker;
    private JLabel fsclDateLabel;
    private JdbLabel payTotalValueLabel;
    private JLabel payTotalCaptionLabel;
    private JLabel payRowCountLabel;
    private JLabel payRowCountCaptionLabel;
    private JPanel payCountPanel;
    private JPanel payTotalPanel;
    private JPanel payFooterPanel;
    private JdbTable payTable;
    private TableScrollPane payTablePane;
    private JCheckBox payAutoSetPayInfoCheck;
    private JButton payClearButton;
    private JButton payDeleteButton;
    private JButton payNewButton;
    private JToolBar payToolBar;
    private JPanel payPanel;
    private JdbLabel extrNameLabel;
    private JdbLabel extrNumLabel;
    private JdbLabel oprNumLabel;
    private JdbTextField fsclUnitCodeField;
    private JLabel fsclUnitCodeLabel;
    private JdbTextField fsclUnitNameField;
    private JLabel fsclUnitNameLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JPanel basicInfoPanel;
    private JPanel operatorPanel;
    private JPanel progressPanel;
    private JdbLabel progressLabel;
    private JMenuItem executeMenuItem;
    private JMenuItem reverseMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel assistancePanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox detailSpreadedCheck;
    private JCheckBox detailAssisInputCheck;
    private JCheckBox detailAssisInfoCheck;
    private JLabel extrCaptionLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprCaptionLabel;
    private JdbLabel detailValSumLabel;
    private JLabel detailValSumCaptionLabel;
    private JdbLabel detailQtySumLabel;
    private JLabel detailQtySumCaptionLabel;
    private JdbTextField shopNameField;
    private JLabel shopNameLabel;
    private JdbTextField shopTypeField;
    private JLabel shopTypeLabel;
    private JdbTextField locAdoptedField;
    private JLabel locAdoptedLabel;
    private JdbButton shopNumButton;
    private JdbTextField shopNumField;
    private JPanel shopNumPanel;
    private JLabel shopNumLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JdbTextField rlbNumField;
    private JLabel rlbNumLabel;
    private JPanel basicInfoFillerPanel;
    private JPanel detailSummaryFillerPanel;
    private JdbTextField ttlPayValField;
    private JdbTextField ttlValField;
    private JdbTextField ttlQtyField;
    private JLabel ttlPayValLabel;
    private JLabel ttlValLabel;
    private JLabel ttlQtyLabel;
    private JLabel rlbKindLabel;
    private JdbComboBox rlbKindComboBox;
    private StorageDataSet uidDataSet;
    private StorageDataSet sellerDataSet;
    private StorageDataSet payDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet shopTypeDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet rtModeDataSet;
    private StorageDataSet mprRsnDataSet;
    private StorageDataSet payModeDataSet;
    private StorageDataSet currencyDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet rlbKindDataSet;
    private StorageDataSet rlbAttr1DataSet;
    private StorageDataSet rlbAttr2DataSet;
    private TdDataSet detailTdDataSet;
    private JLabel slRlbNumLabel;
    private JdbTextField slRlbNumField;
    private JLabel cardPswdLabel;
    private JPasswordField cardPswdField;
    private JLabel custNumLabel;
    private JPanel custNumPanel;
    private JdbTextField custNumField;
    private JdbButton custNumButton;
    private JLabel custNameLabel;
    private JdbTextField custNameField;
    private JLabel custValdLabel;
    private JdbTextField custValdField;
    private JLabel apvReqdLabel;
    private JdbComboBox apvReqdComboBox;
    private JLabel apvrNumLabel;
    private JPanel apvrNumPanel;
    private JdbTextField apvrNumField;
    private JdbButton apvrNumButton;
    private JLabel apvrPswdLabel;
    private JPasswordField apvrPswdField;
    private JPanel footerFillerPanel;
    private JLabel counterNameLabel;

    /**
     * Builds all data sets and their columns first, then the widgets, because each data-aware
     * widget resolves its column name against an already opened data set. Moving a widget block
     * above the setColumns/open of its data set would leave it bound to a column that does not
     * exist yet.
     */
    private void jbInit() throws Exception {
        // Lookup data sets backing the pick lists below
        booleanDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        shopTypeDataSet = new StorageDataSet();
        rlbKindDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        rtModeDataSet = new StorageDataSet();
        mprRsnDataSet = new StorageDataSet();
        lookupDataSet = new StorageDataSet();
        bksModeDataSet = new StorageDataSet();
        rlbAttr1DataSet = new StorageDataSet();
        rlbAttr2DataSet = new StorageDataSet();
        detailAttr1DataSet = new StorageDataSet();
        detailAttr2DataSet = new StorageDataSet();
        // The master columns come in pairs: a hidden key column (setVisible(0)) holding the stored
        // ID or code, and a visible code, number or description column that the user reads or
        // edits. Listeners sit on the visible member of each pair.
        Column column = new Column();
        column.setModel("RLB.SHOP_ID");
        column.setVisible(0);
        Column column1 = new Column();
        column1.setModel("SHOP.SHOP_NUM");
        // The shop number is entered through a custom editor (the find button) and a change
        // listener. The hidden SHOP_ID above is not edited directly.
        column1.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
        column1.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        Column column2 = new Column();
        column2.setModel("SHOP.SHOP_NAME");
        Column column3 = new Column();
        column3.setModel("WAREH.FSCL_UNIT_ID");
        column3.setVisible(0);
        Column column4 = new Column();
        column4.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column column5 = new Column();
        column5.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column column6 = new Column();
        column6.setModel("SYS_UNIT.TEL_NUM");
        column6.setVisible(0);
        Column column7 = new Column();
        column7.setVisible(0);
        column7.setModel("SYS_UNIT.ADDRESS");
        Column column8 = new Column();
        column8.setModel("RLB.RLB_NUM");
        Column column9 = new Column();
        column9.setModel("RLB.DOC_DATE");
        Column column10 = new Column();
        column10.setModel("RLB.FSCL_DATE");
        Column column11 = new Column();
        column11.setModel("RLB.UNIT_ID");
        column11.setVisible(0);
        column11.addColumnChangeListener(new MasterDataSetUnitIdColumnChangeListener());
        Column column12 = new Column();
        column12.setModel("SYS_UNIT.UNIT_CODE");
        column12.setVisible(0);
        Column column13 = new Column();
        column13.setModel("SYS_UNIT.UNIT_NAME");
        column13.setVisible(0);
        Column column14 = new Column();
        column14.setModel("RLB.SHOP_TYPE");
        column14.setVisible(0);
        Column column15 = new Column();
        column15.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
        // The pick list looks up the hidden SHOP_TYPE value in shopTypeDataSet's CODE column and
        // shows the matching DESCRIPTION. The hidden code column and this description column must
        // both stay in the master data set for the lookup to resolve.
        column15.setPickList(new PickListDescriptor(shopTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"SHOP_TYPE"}, "DESCRIPTION", true));
        Column column16 = new Column();
        column16.setModel("WAREH.UID_ADOPTED");
        column16.setVisible(0);
        Column column17 = new Column();
        column17.setModel("RLB.LOC_ADOPTED");
        column17.setVisible(0);
        Column column18 = new Column();
        column18.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
        // booleanDataSet serves as the shared code/description lookup for every yes/no field on
        // the master and payment rows: LOC_ADOPTED, CUST_VALD, APV_REQD, EFFECTIVE, REVERSED,
        // IS_REV and CARD_VALD.
        column18.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
        Column column19 = new Column();
        column19.setModel("RLB.RLB_KIND");
        column19.setVisible(0);
        column19.addColumnChangeListener(new MasterDataSetRlbKindColumnChangeListener());
        Column column20 = new Column();
        column20.setModel("SYS_CODE_DESC.RLB_KIND_DESC");
        column20.setPickList(new PickListDescriptor(rlbKindDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_KIND"}, "DESCRIPTION", true));
        Column column21 = new Column();
        column21.setModel("RLB.CUST_ID");
        column21.setVisible(0);
        Column column22 = new Column();
        column22.setModel("CUST.CUST_CODE");
        Column column23 = new Column();
        column23.setModel("CUST.CUST_NUM");
        column23.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
        column23.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
        Column column24 = new Column();
        column24.setModel("CUST.CUST_NAME");
        Column column25 = new Column();
        column25.setModel("RLB.CUST_OWNER_ID");
        column25.setVisible(0);
        Column column26 = new Column();
        column26.setModel("CUST.PNT_AVL");
        column26.setVisible(0);
        Column column27 = new Column();
        column27.setModel("RLB.CARD_NUM");
        column27.addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
        Column column28 = new Column();
        column28.setVisible(0);
        column28.setModel("CARD.CARD_PSWD");
        Column column29 = new Column();
        column29.setModel("RLB.CUST_VALD");
        column29.setVisible(0);
        Column column30 = new Column();
        column30.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
        column30.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"CUST_VALD"}, "DESCRIPTION", true));
        Column column31 = new Column();
        column31.setModel("RLB.COUNTER_ID");
        // The counter ID cannot be typed. It is set only when a counter number is chosen through
        // the custom editor on the next column.
        column31.setEditable(false);
        column31.setVisible(0);
        Column column32 = new Column();
        column32.setModel("COUNTER.COUNTER_NUM");
        // setCustomEditable(true) routes edits of the counter number through the custom edit
        // listener instead of free text.
        column32.setCustomEditable(true);
        column32.addColumnCustomEditListener(new MasterDataSetCounterNumColumnCustomEditListener());
        column32.addColumnChangeListener(new MasterDataSetCounterNumColumnChangeListener());
        Column column33 = new Column();
        column33.setModel("COUNTER.COUNTER_NAME");
        column33.setEditable(false);
        Column column34 = new Column();
        column34.setModel("RLB.TTL_QTY");
        Column column35 = new Column();
        column35.setModel("RLB.TTL_VAL");
        Column column36 = new Column();
        column36.setModel("RLB.TTL_PAY_VAL");
        Column column37 = new Column();
        column37.setModel("RLB.PAY_TH_VAL");
        Column column38 = new Column();
        column38.setModel("RLB.PNT_ENC");
        Column column39 = new Column();
        column39.setModel("RLB.PNT_PS");
        Column column40 = new Column();
        column40.setModel("RLB.EGC_VAL");
        Column column41 = new Column();
        column41.setModel("RLB.STL_TH_VAL");
        Column column42 = new Column();
        column42.setModel("RLB.APV_REQD");
        column42.setVisible(0);
        column42.addColumnChangeListener(new MasterDataSetApvReqdColumnChangeListener());
        Column column43 = new Column();
        column43.setModel("SYS_CODE_DESC.APV_REQD_DESC");
        column43.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"APV_REQD"}, "DESCRIPTION", true));
        Column column44 = new Column();
        column44.setModel("RLB.APVR_ID");
        column44.setVisible(0);
        Column column45 = new Column();
        column45.setModel("APVR.APVR_NUM");
        column45.addColumnCustomEditListener(new MasterDataSetApvrNumColumnCustomEditListener());
        column45.addColumnChangeListener(new MasterDataSetApvrNumColumnChangeListener());
        Column column46 = new Column();
        column46.setModel("APVR.APVR_NAME");
        // Second column built on the CARD.CARD_PSWD model, renamed APVR_PSWD. Without the rename
        // it would collide with the card password column of the same model in this data set.
        // Changing either name means changing every setColumnName that uses it.
        Column column47 = new Column();
        column47.setVisible(0);
        column47.setModel("CARD.CARD_PSWD");
        column47.setColumnName("APVR_PSWD");
        Column column48 = new Column();
        column48.setModel("RLB.OTA_ID");
        column48.setVisible(0);
        Column column49 = new Column();
        column49.setModel("RLB.OPR_ID");
        column49.setVisible(0);
        Column column50 = new Column();
        column50.setModel("OPR.OPR_NUM");
        Column column51 = new Column();
        column51.setModel("OPR.OPR_NAME");
        Column column52 = new Column();
        column52.setModel("RLB.OP_TIME");
        Column column53 = new Column();
        column53.setModel("RLB.EXTR_ID");
        column53.setVisible(0);
        Column column54 = new Column();
        column54.setModel("EXTR.EXTR_NUM");
        Column column55 = new Column();
        column55.setModel("EXTR.EXTR_NAME");
        Column column56 = new Column();
        column56.setModel("RLB.EXEC_TIME");
        Column column57 = new Column();
        column57.setModel("RLB.EFFECTIVE");
        column57.setVisible(0);
        Column column58 = new Column();
        column58.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        column58.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
        Column column59 = new Column();
        column59.setModel("RLB.PROGRESS");
        column59.setVisible(0);
        Column column60 = new Column();
        column60.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        column60.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"PROGRESS"}, "DESCRIPTION", true));
        Column column61 = new Column();
        column61.setModel("RLB.REVERSED");
        column61.setVisible(0);
        Column column62 = new Column();
        column62.setModel("SYS_CODE_DESC.REVERSED_DESC");
        column62.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"REVERSED"}, "DESCRIPTION", true));
        Column column63 = new Column();
        column63.setModel("RLB.IS_REV");
        column63.setVisible(0);
        Column column64 = new Column();
        column64.setModel("SYS_CODE_DESC.IS_REV_DESC");
        column64.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"IS_REV"}, "DESCRIPTION", true));
        Column column65 = new Column();
        column65.setModel("RLB.ORG_RLB_NUM");
        Column column66 = new Column();
        column66.setModel("RLB.CUO_NUM");
        column66.setEditable(false);
        Column column67 = new Column();
        column67.setModel("RLB.SL_SHOP_ID");
        column67.setVisible(0);
        Column column68 = new Column();
        column68.setModel("SL_SHOP.SL_SHOP_CODE");
        column68.addColumnCustomEditListener(new MasterDataSetSlShopCodeColumnCustomEditListener());
        column68.addColumnChangeListener(new MasterDataSetSlShopCodeColumnChangeListener());
        Column column69 = new Column();
        column69.setModel("SL_SHOP.SL_SHOP_NAME");
        Column column70 = new Column();
        column70.setModel("RLB.SL_RLB_NUM");
        column70.addColumnChangeListener(new MasterDataSetSlRlbNumColumnChangeListener());
        Column column71 = new Column();
        column71.setModel("RLB.BK_RLB_NUM");
        column71.addColumnChangeListener(new MasterDataSetBkRlbNumColumnChangeListener());
        Column column72 = new Column();
        column72.setModel("RLB.REMARKS");
        Column column73 = new Column();
        column73.setModel("RLB.SYN_SN");
        Column column74 = new Column();
        column74.setVisible(0);
        column74.setModel("RLB.CMA_UNIT_ID");
        Column column75 = new Column();
        column75.setCustomEditable(true);
        column75.addColumnCustomEditListener(new MasterDataSetCmaNumColumnCustomEditListener());
        column75.addColumnChangeListener(new MasterDataSetCmaNumColumnChangeListener());
        column75.setModel("RLB.CMA_NUM");
        Column column76 = new Column();
        column76.setModel("RLB.AP_BAL");
        Column column77 = new Column();
        column77.setModel("RLB.AP_TH_RATE");
        Column column78 = new Column();
        column78.setModel("RLB.AP_TH_BAL");
        Column column79 = new Column();
        column79.setVisible(0);
        column79.setModel("RLB.RLB_ATTR_1");
        Column column80 = new Column();
        column80.setPickList(new PickListDescriptor(rlbAttr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_ATTR_1"}, "DESCRIPTION", true));
        column80.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
        Column column81 = new Column();
        column81.setVisible(0);
        column81.setModel("RLB.RLB_ATTR_2");
        Column column82 = new Column();
        column82.setPickList(new PickListDescriptor(rlbAttr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_ATTR_2"}, "DESCRIPTION", true));
        column82.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");
        // Each of the next three columns reuses a master model but has a distinct *_SUM name. With
        // a null group and SumAggOperator, each totals its source column over all rows of the
        // master data set. setCalcType(2) marks the column as aggregated rather than stored. The
        // footer labels read TTL_QTY_SUM, TTL_VAL_SUM and TTL_PAY_VAL_SUM from these columns.
        Column column83 = new Column();
        column83.setModel("RLB.TTL_QTY");
        column83.setColumnName("TTL_QTY_SUM");
        column83.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        column83.setCalcType(2);
        Column column84 = new Column();
        column84.setModel("RLB.TTL_VAL");
        column84.setColumnName("TTL_VAL_SUM");
        column84.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        column84.setCalcType(2);
        Column column85 = new Column();
        column85.setModel("RLB.TTL_PAY_VAL");
        column85.setColumnName("TTL_PAY_VAL_SUM");
        column85.setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
        column85.setCalcType(2);
        // The order in this array is the column order of the data set, not the order of creation.
        // column31–column33 (counter) come after column56, so the counter fields follow the
        // execution time in tables bound to the master data set.
        this.masterDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6,
                column7, column8, column9, column10, column11, column12, column13, column14, column15, column16,
                column17, column18, column19, column20, column21, column22, column23, column24, column25, column26,
                column27, column28, column29, column30, column34, column35, column36, column37, column38, column39,
                column40, column41, column42, column43, column44, column45, column46, column47, column48, column49,
                column50, column51, column52, column53, column54, column55, column56, column31, column32, column33,
                column57, column58, column59, column60, column61, column62, column63, column64, column65, column66,
                column67, column68, column69, column70, column71, column72, column73, column74, column75, column76,
                column77, column78, column79, column80, column81, column82, column83, column84, column85});
        // The edit listener is added before open(), so it is already in place for the first row
        // shown.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
        this.masterDataSet.open();
        // This local copy shadows the field of the same name. Every later
        // setDataSet(masterDataSet) in this method uses it.
        StorageDataSet masterDataSet = this.masterDataSet;
        // The detail (line) columns follow the same pattern as the master: hidden ID columns are
        // paired with custom-editable code columns, and their listeners fill in the related name
        // and ID columns.
        Column column86 = new Column();
        column86.setModel("RLB.UNIT_ID");
        column86.setVisible(0);
        Column column87 = new Column();
        column87.setModel("RLB_DTL.COUNTER_ID");
        column87.setVisible(0);
        Column column88 = new Column();
        column88.setModel("COUNTER.COUNTER_NUM");
        column88.setCustomEditable(true);
        column88.addColumnCustomEditListener(new DetailDataSetCounterNumColumnCustomEditListener());
        column88.addColumnChangeListener(new DetailDataSetCounterNumColumnChangeListener());
        Column column89 = new Column();
        column89.setModel("COUNTER.COUNTER_NAME");
        column89.setEditable(false);
        Column column90 = new Column();
        column90.setModel("RLB_DTL.PROD_ID");
        column90.setVisible(0);
        Column column91 = new Column();
        column91.setModel("PRODUCT.PROD_CODE");
        column91.setCustomEditable(true);
        column91.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        // The product code change listener is registered on the code column. The hidden PROD_ID
        // beside it is not edited directly.
        column91.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        Column column92 = new Column();
        column92.setModel("PROD_CLS.PROD_CLS_ID");
        column92.setVisible(0);
        Column column93 = new Column();
        column93.setModel("PROD_CLS.PROD_CLS_CODE");
        column93.setCustomEditable(true);
        column93.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column93.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        column93.setVisible(0);
        Column column94 = new Column();
        column94.setModel("PROD_CLS.PROD_NAME");
        column94.setEditable(false);
        Column column95 = new Column();
        column95.setModel("PROD_CLS.UID_ADOPTED");
        column95.setEditable(false);
        column95.setVisible(0);
        Column column96 = new Column();
        column96.setModel("PROD_CLS.SPEC_GRP_ID");
        column96.setVisible(0);
        Column column97 = new Column();
        column97.setModel("PROD_CLS.QTY_DIGIT");
        column97.setVisible(0);
        Column column98 = new Column();
        column98.setModel("PRODUCT.COLOR_ID");
        column98.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        column98.setVisible(0);
        Column column99 = new Column();
        column99.setModel("COLOR.COLOR_CODE");
        column99.setCustomEditable(true);
        column99.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // Color code and color name both use colorDataSet, keyed on COLOR_ID. Both resolve from
        // the one hidden COLOR_ID, so they stay consistent when the ID changes.
        column99.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        column99.setVisible(0);
        Column column100 = new Column();
        column100.setModel("COLOR.COLOR_NAME");
        column100.setEditable(false);
        column100.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column column101 = new Column();
        column101.setModel("PRODUCT.SPEC_ID");
        column101.setVisible(0);
        Column column102 = new Column();
        column102.setModel("SPEC.SPEC_CODE");
        // SPEC_CODE, SPEC_NUM and SPEC_NAME all resolve from the one hidden SPEC_ID through
        // specDataSet.
        column102.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column102.setVisible(0);
        Column column103 = new Column();
        column103.setModel("SPEC.SPEC_NUM");
        column103.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column103.setVisible(0);
        Column column104 = new Column();
        column104.setModel("SPEC.SPEC_NAME");
        column104.setEditable(false);
        column104.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        Column column105 = new Column();
        column105.setModel("PRODUCT.EDITION");
        column105.setCustomEditable(true);
        column105.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        column105.setVisible(0);
        Column column106 = new Column();
        column106.setModel("SYS_CODE_DESC.EDITION_DESC");
        column106.setEditable(false);
        column106.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        Column column107 = new Column();
        column107.setModel("RLB_DTL.LINE_NUM");
        column107.setVisible(0);
        Column column108 = new Column();
        column108.setModel("RLB_DTL.ROW_NUM");
        column108.setVisible(0);
        Column column109 = new Column();
        column109.setModel("RLB_DTL.UNIT_PRICE");
        // UNIT_PRICE, DISC_RATE, FNL_PRICE and QTY each carry their own change listener. VAL is
        // marked non-editable below, so it changes only when code sets it.
        column109.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        Column column110 = new Column();
        column110.setModel("RLB_DTL.DISC_RATE");
        column110.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        Column column111 = new Column();
        column111.setModel("RLB_DTL.FNL_PRICE");
        column111.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        Column column112 = new Column();
        column112.setModel("RLB_DTL.QTY");
        column112.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        Column column113 = new Column();
        column113.setModel("RLB_DTL.VAL");
        column113.setEditable(false);
        Column column114 = new Column();
        column114.setModel("RLB_DTL.RT_MODE");
        column114.setVisible(0);
        Column column115 = new Column();
        column115.setModel("SYS_CODE_DESC.RT_MODE_DESC");
        column115.setPickList(new PickListDescriptor(rtModeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RT_MODE"}, "DESCRIPTION", true));
        Column column116 = new Column();
        column116.setVisible(0);
        column116.setModel("RLB_DTL.TSU_UNIT_ID");
        Column column117 = new Column();
        column117.setVisible(0);
        column117.setModel("RLB_DTL.TSU_ID");
        Column column118 = new Column();
        column118.setModel("TSU.TSU_NUM");
        column118.setCustomEditable(true);
        column118.addColumnChangeListener(new DetailDataSetTsuNumColumnChangeListener());
        column118.addColumnCustomEditListener(new DetailDataSetTsuNumColumnCustomEditListener());
        Column column119 = new Column();
        column119.setModel("TSU.TSU_NAME");
        column119.setEditable(false);
        column119.setVisible(0);
        Column column120 = new Column();
        // The ORG_* price columns are hidden copies beside the editable price columns, kept in the
        // line but not shown.
        column120.setModel("RLB_DTL.ORG_UNIT_PRICE");
        column120.setVisible(0);
        Column column121 = new Column();
        column121.setModel("RLB_DTL.ORG_DISC_RATE");
        column121.setVisible(0);
        Column column122 = new Column();
        column122.setVisible(0);
        column122.setModel("RLB_DTL.ORG_FNL_PRICE");
        Column column123 = new Column();
        column123.setModel("RLB_DTL.LOC_ID");
        column123.setVisible(0);
        Column column124 = new Column();
        column124.setCustomEditable(true);
        column124.setModel("WAREH_LOC.LOC_NUM");
        column124.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
        column124.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
        Column column125 = new Column();
        column125.setModel("RLB_DTL.SELLER_ID");
        column125.setVisible(0);
        Column column126 = new Column();
        column126.setModel("SELLER.SELLER_NUM");
        column126.setCustomEditable(true);
        column126.addColumnCustomEditListener(new DetailDataSetSellerNumColumnCustomEditListener());
        column126.addColumnChangeListener(new DetailDataSetSellerNumColumnChangeListener());
        Column column127 = new Column();
        column127.setModel("SELLER.SELLER_NAME");
        column127.setEditable(false);
        Column column128 = new Column();
        column128.addColumnChangeListener(new DetailDataSetMprRsnColumnChangeListener());
        column128.setModel("RLB_DTL.MPR_RSN");
        column128.setVisible(0);
        Column column129 = new Column();
        column129.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
        column129.setPickList(new PickListDescriptor(mprRsnDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"MPR_RSN"}, "DESCRIPTION", true));
        Column column130 = new Column();
        column130.setModel("RLB_DTL.BKS_MODE");
        column130.setVisible(0);
        Column column131 = new Column();
        column131.setModel("SYS_CODE_DESC.BKS_MODE_DESC");
        column131.setPickList(new PickListDescriptor(bksModeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"BKS_MODE"}, "DESCRIPTION", true));
        Column column132 = new Column();
        column132.setModel("RLB_DTL.GROUP_ID");
        column132.setVisible(0);
        Column column133 = new Column();
        column133.setModel("RLB_DTL.REMARKS");
        Column column134 = new Column();
        column134.setVisible(0);
        column134.setModel("RLB_DTL.RLB_DTL_ATTR_1");
        Column column135 = new Column();
        column135.setPickList(new PickListDescriptor(detailAttr1DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_DTL_ATTR_1"}, "DESCRIPTION", true));
        column135.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_1_DESC");
        Column column136 = new Column();
        column136.setVisible(0);
        column136.setModel("RLB_DTL.RLB_DTL_ATTR_2");
        Column column137 = new Column();
        column137.setPickList(new PickListDescriptor(detailAttr2DataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"RLB_DTL_ATTR_2"}, "DESCRIPTION", true));
        column137.setModel("SYS_CODE_DESC.RLB_DTL_ATTR_2_DESC");
        Column column138 = new Column();
        column138.setModel("RLB_DTL.RVS_VAL");
        column138.setEditable(false);
        column138.setVisible(0);
        Column column139 = new Column();
        column139.setModel("RLB_DTL.QTY");
        column139.setColumnName("QTY_SUM");
        column139.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column139.setCalcType(2);
        Column column140 = new Column();
        column140.setModel("RLB_DTL.VAL");
        column140.setColumnName("VAL_SUM");
        column140.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column140.setCalcType(2);
        Column column141 = new Column();
        column141.setVisible(0);
        // With a null group and MaxAggOperator, MAX_LINE_NUM holds the largest LINE_NUM over all
        // detail rows. MAX_ROW_NUM below does the same for ROW_NUM. Both are hidden and exist only
        // to be read by code.
        column141.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column141.setCalcType(2);
        column141.setModel("RLB_DTL.LINE_NUM");
        column141.setColumnName("MAX_LINE_NUM");
        Column column142 = new Column();
        column142.setVisible(0);
        column142.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column142.setCalcType(2);
        column142.setModel("RLB_DTL.ROW_NUM");
        column142.setColumnName("MAX_ROW_NUM");
        // VAL_SU sums the same VAL column as VAL_SUM but is hidden. Its caption is built from the
        // ADD_UP_OF pattern with the VAL caption filled in.
        Column column143 = new Column();
        column143.setVisible(0);
        column143.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column143.setCalcType(2);
        column143.setModel("RLB_DTL.VAL");
        column143.setColumnName("VAL_SU");
        column143.setCaption(MessageFormat.format(DataModel.getDefault().getCaption("ADD_UP_OF"),
                DataModel.getDefault().getCaption("RLB_DTL.VAL")));
        // As with the master, the array order decides the column order. The TSU columns (116–119)
        // and REMARKS (133) are placed after the attribute columns, not where they were created.
        detailDataSet.setColumns(new Column[]{column86, column87, column88, column89, column90, column91, column92,
                column93, column94, column95, column96, column97, column98, column99, column100, column101, column102,
                column103, column104, column105, column106, column107, column108, column109, column110, column111,
                column112, column113, column114, column115, column120, column121, column122, column123, column124,
                column125, column126, column127, column128, column129, column130, column131, column132, column134,
                column135, column136, column137, column116, column117, column118, column119, column133, column138,
                column139, column140, column141, column142, column143});
        detailDataSet.open();
        // Unlike the master, the edit and navigation listeners on the detail data set are added
        // after open().
        detailDataSet.addEditListener(new DetailDataSetEditListener());
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        payModeDataSet = new StorageDataSet();
        currencyDataSet = new StorageDataSet();
        payDataSet = new StorageDataSet();
        Column column144 = new Column();
        column144.setModel("RLB_PAY.LINE_NUM");
        column144.setEditable(false);
        Column column145 = new Column();
        column145.setModel("RLB_PAY.PAY_MODE_ID");
        column145.setVisible(0);
        Column column146 = new Column();
        column146.setModel("PAY_MODE.PAY_MODE_NAME");
        column146.setPickList(new PickListDescriptor(payModeDataSet, new String[]{"PAY_MODE_ID"}, new String[]{"PAY_MODE_NAME"},
                new String[]{"PAY_MODE_ID"}, "PAY_MODE_NAME", true));
        Column column147 = new Column();
        column147.setModel("RLB_PAY.CURR_ID");
        column147.setVisible(0);
        // A change to CURR_ID has its own listener. ORG_PAY_VAL, EXCH_RATE and PAY_VAL below each
        // have one as well, so all three value columns can react to each other's edits.
        column147.addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());
        Column column148 = new Column();
        column148.setModel("CURR_TYPE.CURR_NAME");
        column148.setPickList(new PickListDescriptor(currencyDataSet, new String[]{"CURR_ID"}, new String[]{"CURR_NAME"},
                new String[]{"CURR_ID"}, "CURR_NAME", true));
        Column column149 = new Column();
        column149.setModel("RLB_PAY.CARD_NUM");
        column149.addColumnChangeListener(new PayDataSetCardNumColumnChangeListener());
        Column column150 = new Column();
        column150.addColumnChangeListener(new PayDataSetOrgPayValColumnChangeListener());
        column150.setModel("RLB_PAY.ORG_PAY_VAL");
        Column column151 = new Column();
        // The exchange rate column sits between the original and the converted pay value, and both
        // of its neighbours also carry change listeners.
        column151.addColumnChangeListener(new PayDataSetExchRateColumnChangeListener());
        column151.setModel("RLB_PAY.EXCH_RATE");
        Column column152 = new Column();
        column152.addColumnChangeListener(new PayDataSetPayValColumnChangeListener());
        column152.setModel("RLB_PAY.PAY_VAL");
        Column column153 = new Column();
        column153.setModel("RLB_PAY.TH_RATE");
        column153.setEditable(false);
        Column column154 = new Column();
        column154.setModel("RLB_PAY.REF_NUM");
        Column column155 = new Column();
        column155.setModel("RLB_PAY.SWF_NUM");
        Column column156 = new Column();
        column156.setModel("CARD.CARD_PSWD");
        Column column157 = new Column();
        column157.setModel("RLB_PAY.CARD_VALD");
        column157.setVisible(0);
        Column column158 = new Column();
        column158.setModel("SYS_CODE_DESC.CARD_VALD_DESC");
        column158.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"CARD_VALD"}, "DESCRIPTION", true));
        Column column159 = new Column();
        column159.setVisible(0);
        // Hidden MAX_LINE_NUM over payment rows, the same pattern as the detail data set.
        column159.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column159.setCalcType(2);
        column159.setModel("RLB_PAY.LINE_NUM");
        column159.setColumnName("MAX_LINE_NUM");
        Column column160 = new Column();
        column160.setModel("RLB_PAY.PAY_VAL");
        column160.setVisible(0);
        // PAY_VAL_SUM totals PAY_VAL over all payment rows and is hidden.
        column160.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
        column160.setCalcType(2);
        column160.setColumnName("PAY_VAL_SUM");
        // CARD_PSWD (column156) is placed after the CARD_VALD columns in the payment table, not
        // after CARD_NUM.
        payDataSet.setColumns(new Column[]{column144, column145, column146, column147, column148, column149, column150,
                column151, column152, column153, column154, column155, column157, column158, column156, column159,
                column160});
        payDataSet.open();
        uidDataSet = new StorageDataSet();
        // The UID edit listener is attached before the columns are defined or the data set is
        // opened.
        uidDataSet.addEditListener(new UidDataSetEditListener());
        Column column161 = new Column();
        column161.setModel("RLB_UID.PROD_UID");
        Column column162 = new Column();
        column162.setModel("RLB_UID.PROD_ID");
        column162.setVisible(0);
        Column column163 = new Column();
        column163.setModel("RLB_UID.LINE_NUM");
        column163.setVisible(0);
        Column column164 = new Column();
        column164.setModel("RLB_UID.QTY");
        uidDataSet.setColumns(new Column[]{column161, column162, column163, column164});
        // Rows cannot be inserted or changed here from the table. Only deletion stays enabled,
        // through the UID delete and clear actions.
        uidDataSet.setEnableInsert(false);
        uidDataSet.setEnableUpdate(false);
        uidDataSet.open();
        sellerDataSet = new StorageDataSet();
        Column column165 = new Column();
        column165.setModel("RLB_SLR.LINE_NUM");
        Column column166 = new Column();
        column166.setModel("RLB_SLR.SELLER_ID");
        Column column167 = new Column();
        column167.setModel("RLB_SLR.WEIGHT");
        sellerDataSet.setColumns(new Column[]{column165, column166, column167});
        sellerDataSet.open();
        detailTdDataSet = new TdDataSet();
        // detailTdDataSet gets only listeners here. No columns are defined for it in this method.
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        custAttrDataSet = new StorageDataSet();
        // The load listener is attached before open(), so it is in place for the first load of
        // customer attribute rows.
        custAttrDataSet.addLoadListener(new CustAttrDataSetLoadListener());
        Column column168 = new Column();
        column168.setModel("RLB_CII.ATTR_TYPE");
        Column column169 = new Column();
        column169.setModel("RLB_CII.ATTR_VAL");
        custAttrDataSet.setColumns(new Column[]{column168, column169});
        custAttrDataSet.open();
        rlbTppDataSet = new StorageDataSet();
        // Third-party rows are read-only. The table below only displays them and reacts to mouse
        // events.
        rlbTppDataSet.setEditable(false);
        Column column170 = new Column();
        column170.setModel("RLB_TPP.LINE_NUM");
        Column column171 = new Column();
        column171.setVisible(0);
        column171.setModel("RLB_TPP.TPP_UNIT_ID");
        Column column172 = new Column();
        column172.setModel("RLB_TPP.TPP_NUM");
        Column column173 = new Column();
        column173.setModel("TPP.TPP_NAME");
        rlbTppDataSet.setColumns(new Column[]{column170, column171, column172, column173});
        rlbTppDataSet.open();
        setTitle(DataModel.getDefault().getCaption("RLB"));
        GridBagLayout layout = new GridBagLayout();
        // GridBagLayout gutters: index 0 and 2 of rowHeights are 5-pixel spacer rows, so content
        // sits in row 1. For columns, indices 0, 3, 6, 9 and 12 are 5-pixel gaps, so each
        // caption/value pair occupies columns 1–2, 4–5 and so on. Zero entries size to their
        // content.
        int[] summaryRowHeights = new int[3];
        summaryRowHeights[0] = 5;
        summaryRowHeights[2] = 5;
        layout.rowHeights = summaryRowHeights;
        int[] summaryColumnWidths = new int[13];
        summaryColumnWidths[0] = 5;
        summaryColumnWidths[3] = 5;
        summaryColumnWidths[6] = 5;
        summaryColumnWidths[9] = 5;
        summaryColumnWidths[12] = 5;
        layout.columnWidths = summaryColumnWidths;
        detailSummaryExtendedPanel.setLayout(layout);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0.0);
        GridBagLayout layout1 = new GridBagLayout();
        // Every minimum here is 5. Content uses the odd columns 1, 2, 4, 5, 7, 8, which leaves
        // columns 0, 3, 6 and 9 as 5-pixel gaps.
        layout1.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        // Rows 1, 3 and 5 are 5-pixel spacers between master rows 0, 2 and 4.
        int[] masterRowHeights = new int[6];
        masterRowHeights[1] = 5;
        masterRowHeights[3] = 5;
        masterRowHeights[5] = 5;
        layout1.rowHeights = masterRowHeights;
        masterPanel.setLayout(layout1);
        // Preferred sizes are given in table rows so they scale with the font. For example, a
        // 16-pixel row height gives the list 192×160 pixels and the detail table 512×208.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
        rlbNumLabel = new JLabel();
        rlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_NUM"));
        // Constraint anchor 17 is WEST and fill 0 is NONE, so labels hug the left of their cell.
        // Fields below use anchor 10 (CENTER) with fill 2 (HORIZONTAL).
        masterPanel.add(rlbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        rlbNumField = new JdbTextField();
        rlbNumField.setDataSet(masterDataSet);
        // The bill number is display-only. It is never typed into this field.
        rlbNumField.setEditable(false);
        rlbNumField.setColumnName("RLB_NUM");
        rlbNumField.setColumns(8);
        masterPanel.add(rlbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("RLB.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(10);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("RLB.FSCL_DATE"));
        masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        fsclDatePicker = new JdbDatePicker();
        fsclDatePicker.setDataSet(masterDataSet);
        fsclDatePicker.setColumnName("FSCL_DATE");
        masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        // The activeCaption foreground marks the shop number, and later the receipt kind and
        // approval-required labels, apart from the other labels.
        shopNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(shopNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopNumPanel = new JPanel();
        shopNumPanel.setLayout(new BorderLayout());
        masterPanel.add(shopNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopNumField = new JdbTextField();
        shopNumField.setColumns(8);
        shopNumField.setDataSet(masterDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        shopNumPanel.add(shopNumField);
        shopNumButton = new JdbButton();
        shopNumButton.setDataSet(masterDataSet);
        shopNumButton.setColumnName("SHOP_NUM");
        shopNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The icon path is resolved from the class loader. If the resource is absent, getResource
        // returns null and the ImageIcon constructor fails.
        shopNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        shopNumPanel.add(shopNumButton, "East");
        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        masterPanel.add(shopNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopNameField = new JdbTextField();
        shopNameField.setDataSet(masterDataSet);
        shopNameField.setColumnName("SHOP_NAME");
        shopNameField.setEditable(false);
        masterPanel.add(shopNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopTypeLabel = new JLabel();
        shopTypeLabel.setText(DataModel.getDefault().getLabel("RLB.SHOP_TYPE"));
        masterPanel.add(shopTypeLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopTypeField = new JdbTextField();
        shopTypeField.setDataSet(masterDataSet);
        shopTypeField.setEditable(false);
        shopTypeField.setColumnName("SHOP_TYPE_DESC");
        masterPanel.add(shopTypeField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        counterNumLabel = new JLabel();
        counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));
        masterPanel.add(counterNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        counterNumPanel = new JPanel();
        counterNumPanel.setLayout(new BorderLayout());
        masterPanel.add(counterNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        counterNumField = new JdbTextField();
        counterNumField.setDataSet(masterDataSet);
        counterNumField.setColumnName("COUNTER_NUM");
        counterNumPanel.add(counterNumField);
        counterNumButton = new JdbButton();
        counterNumButton.setDataSet(masterDataSet);
        counterNumButton.setColumnName("COUNTER_NUM");
        counterNumButton.setMargin(new Insets(0, 0, 0, 0));
        counterNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        counterNumPanel.add(counterNumButton, "East");
        counterNameLabel = new JLabel();
        counterNameLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NAME"));
        masterPanel.add(counterNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        counterNameField = new JdbTextField();
        counterNameField.setDataSet(masterDataSet);
        counterNameField.setColumnName("COUNTER_NAME");
        counterNameField.setEditable(false);
        masterPanel.add(counterNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        rlbKindLabel = new JLabel();
        rlbKindLabel.setForeground(SystemColor.activeCaption);
        rlbKindLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_KIND"));
        masterPanel.add(rlbKindLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        rlbKindComboBox = new JdbComboBox();
        // The prototype value of five 'A' characters sets the combo's preferred width regardless
        // of the longest description in the list.
        rlbKindComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
        rlbKindComboBox.setDataSet(masterDataSet);
        rlbKindComboBox.setColumnName("RLB_KIND_DESC");
        masterPanel.add(rlbKindComboBox, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        detailQtySumCaptionLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailQtySumCaptionLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        detailQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        detailValSumCaptionLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailValSumCaptionLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        detailValSumCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_VAL"));
        detailValSumLabel = new JdbLabel();
        detailValSumLabel.setDataSet(detailDataSet);
        detailValSumLabel.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(detailValSumLabel,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        payPanel = new JPanel();
        payPanel.setLayout(new BorderLayout());
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("PAYMENT")), null, payPanel, null);
        payToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("PAYMENT")));
        payPanel.add(payToolBar, "North");
        payNewButton = new JButton();
        payNewButton.setAction(payNewAction);
        // setAction copies the action's name into the button text. Clearing the text afterwards
        // leaves an icon-only button, which only works in this order.
        payNewButton.setText("");
        payToolBar.add(payNewButton);
        payDeleteButton = new JButton();
        payDeleteButton.setAction(payDeleteAction);
        payDeleteButton.setText("");
        payToolBar.add(payDeleteButton);
        payClearButton = new JButton();
        payClearButton.setAction(payClearAction);
        payClearButton.setText("");
        payToolBar.add(payClearButton);
        payToolBar.addSeparator();
        payAutoSetPayInfoCheck = new JCheckBox();
        // The box is checked before its item listener is added, so this initial state fires no
        // item event.
        payAutoSetPayInfoCheck.setSelected(true);
        payAutoSetPayInfoCheck.addItemListener(new PayAutoSetPayInfoCheckItemListener());
        payAutoSetPayInfoCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("AUTO_ACTION"),
                DataModel.getDefault().getCaption("PAYMENT")));
        payToolBar.add(payAutoSetPayInfoCheck);
        payTablePane = new TableScrollPane();
        payPanel.add(payTablePane);
        payTable = new JdbTable();
        payTable.setName("payTable");
        payTable.setDataSet(payDataSet);
        payTablePane.setViewportView(payTable);
        // Sized as the detail table: 32 rows wide, 13 rows high.
        payTablePane.setPreferredSize(new Dimension(payTable.getRowHeight() * 32, payTable.getRowHeight() * 13));
        payFooterPanel = new JPanel();
        payFooterPanel.setLayout(new BorderLayout());
        payPanel.add(payFooterPanel, "South");
        payTotalPanel = new JPanel();
        GridBagLayout layout2 = new GridBagLayout();
        int[] payTotalRowHeights = new int[3];
        payTotalRowHeights[0] = 5;
        payTotalRowHeights[2] = 5;
        layout2.rowHeights = payTotalRowHeights;
        int[] payTotalColumnWidths = new int[7];
        payTotalColumnWidths[0] = 5;
        payTotalColumnWidths[3] = 5;
        payTotalColumnWidths[6] = 5;
        layout2.columnWidths = payTotalColumnWidths;
        payTotalPanel.setLayout(layout2);
        payFooterPanel.add(payTotalPanel, "West");
        payTotalCaptionLabel = new JLabel();
        payTotalPanel.add(payTotalCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        payTotalCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
        payTotalValueLabel = new JdbLabel();
        payTotalValueLabel.setDataSet(masterDataSet);
        payTotalValueLabel.setColumnName("TTL_PAY_VAL");
        payTotalPanel.add(payTotalValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        // The initial "0" shows until the bound TTL_PAY_VAL value replaces it.
        payTotalValueLabel.setText("0");
        payCountPanel = new JPanel();
        GridBagLayout layout3 = new GridBagLayout();
        int[] payCountRowHeights = new int[3];
        payCountRowHeights[0] = 5;
        payCountRowHeights[2] = 5;
        layout3.rowHeights = payCountRowHeights;
        int[] payCountColumnWidths = new int[4];
        payCountColumnWidths[0] = 5;
        payCountColumnWidths[3] = 5;
        layout3.columnWidths = payCountColumnWidths;
        payCountPanel.setLayout(layout3);
        payFooterPanel.add(payCountPanel, "East");
        payRowCountCaptionLabel = new JLabel();
        payRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        payCountPanel.add(payRowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        payRowCountLabel = new JLabel();
        payRowCountLabel.setText("0");
        payCountPanel.add(payRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();
        detailImportFromDcButton = new JButton();
        detailImportFromDcButton.setAction(detailImportFromDcAction);
        detailImportFromDcButton.setText("");
        detailToolBar.add(detailImportFromDcButton);
        detailToolBar.addSeparator();
        detailAssisInfoCheck = new JCheckBox();
        detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
        detailAssisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheck);
        detailAssisInputCheck = new JCheckBox();
        detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
        detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheck);
        detailSpreadedCheck = new JCheckBox();
        // The spread-out check uses an action listener, unlike the two item-listened checks beside
        // it. It reacts to user clicks, not to every change of selection state.
        detailSpreadedCheck.addActionListener(new DetailSpreadedCheckActionListener());
        detailSpreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(detailSpreadedCheck);
        uidPanel = new JPanel();
        uidPanel.setLayout(new BorderLayout());
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("UID")), null, uidPanel, null);
        uidToolBar = new JToolBar();
        uidPanel.add(uidToolBar, "North");
        uidDeleteButton = new JButton();
        uidDeleteButton.setAction(uidDeleteAction);
        uidDeleteButton.setText("");
        uidToolBar.add(uidDeleteButton);
        uidClearButton = new JButton();
        uidClearButton.setAction(uidClearAction);
        uidClearButton.setText("");
        uidToolBar.add(uidClearButton);
        uidTablePane = new TableScrollPane();
        uidPanel.add(uidTablePane, "Center");
        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        uidTable.setDataSet(uidDataSet);
        uidTablePane.setViewportView(uidTable);
        uidTablePane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32, uidTable.getRowHeight() * 13));
        uidFooterPanel = new JPanel();
        uidFooterPanel.setLayout(new BorderLayout());
        // "Last" is BorderLayout.PAGE_END, which is the bottom edge in a left-to-right layout.
        uidPanel.add(uidFooterPanel, "Last");
        uidCountPanel = new JPanel();
        GridBagLayout layout4 = new GridBagLayout();
        int[] uidCountRowHeights = new int[3];
        uidCountRowHeights[0] = 5;
        uidCountRowHeights[2] = 5;
        layout4.rowHeights = uidCountRowHeights;
        int[] uidCountColumnWidths = new int[4];
        uidCountColumnWidths[0] = 5;
        uidCountColumnWidths[3] = 5;
        layout4.columnWidths = uidCountColumnWidths;
        uidCountPanel.setLayout(layout4);
        uidFooterPanel.add(uidCountPanel, "East");
        uidRowCountCaptionLabel = new JLabel();
        uidRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        uidCountPanel.add(uidRowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        uidRowCountLabel = new JLabel();
        uidRowCountLabel.setText("0");
        uidCountPanel.add(uidRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        basicInfoPanel = new JPanel();
        GridBagLayout layout5 = new GridBagLayout();
        // Twenty-three 5-pixel rows. Content uses the odd rows 1 to 19, row 20 holds the filler,
        // and the even rows act as gaps.
        layout5.rowHeights = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        layout5.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        basicInfoPanel.setLayout(layout5);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        custNumLabel = new JLabel();
        basicInfoPanel.add(custNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        custNumPanel = new JPanel();
        basicInfoPanel.add(custNumPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        custNumPanel.setLayout(new BorderLayout());
        custNumField = new JdbTextField();
        custNumPanel.add(custNumField, "Center");
        custNumField.setColumnName("CUST_NUM");
        custNumField.setDataSet(masterDataSet);
        custNumField.setColumns(10);
        custNumButton = new JdbButton();
        // "After" is BorderLayout.LINE_END, so the find button sits to the trailing side of the
        // field.
        custNumPanel.add(custNumButton, "After");
        custNumButton.setColumnName("CUST_NUM");
        custNumButton.setDataSet(masterDataSet);
        custNumButton.setMargin(new Insets(0, 0, 0, 0));
        custNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        custNameLabel = new JLabel();
        basicInfoPanel.add(custNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
        custNameField = new JdbTextField();
        basicInfoPanel.add(custNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        custNameField.setEditable(false);
        custNameField.setDataSet(masterDataSet);
        custNameField.setColumnName("CUST_NAME");
        custNameField.setColumns(8);
        cmaNumLabel = new JLabel();
        cmaNumLabel.setText(DataModel.getDefault().getLabel("RLB.CMA_NUM"));
        basicInfoPanel.add(cmaNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cmaNumPanel = new JPanel();
        cmaNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(cmaNumPanel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cmaNumField = new JdbTextField();
        cmaNumField.setColumnName("CMA_NUM");
        cmaNumField.setDataSet(masterDataSet);
        cmaNumField.setColumns(10);
        cmaNumPanel.add(cmaNumField, "Center");
        cmaNumButton = new JdbButton();
        cmaNumButton.setColumnName("CMA_NUM");
        cmaNumButton.setDataSet(masterDataSet);
        cmaNumButton.setMargin(new Insets(0, 0, 0, 0));
        cmaNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        cmaNumPanel.add(cmaNumButton, "After");
        custValdLabel = new JLabel();
        custValdLabel.setText(DataModel.getDefault().getLabel("RLB.CUST_VALD"));
        basicInfoPanel.add(custValdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        custValdField = new JdbTextField();
        custValdField.setEditable(false);
        custValdField.setDataSet(masterDataSet);
        custValdField.setColumnName("CUST_VALD_DESC");
        custValdField.setColumns(8);
        basicInfoPanel.add(custValdField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel = new JLabel();
        basicInfoPanel.add(cardNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel.setText(DataModel.getDefault().getLabel("RLB.CARD_NUM"));
        cardNumField = new JdbTextField();
        basicInfoPanel.add(cardNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cardNumField.setDataSet(masterDataSet);
        cardNumField.setColumns(8);
        cardNumField.setColumnName("CARD_NUM");
        cardPswdLabel = new JLabel();
        basicInfoPanel.add(cardPswdLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cardPswdLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_PSWD"));
        // The card password label and field start hidden. Nothing in this method shows them.
        cardPswdLabel.setVisible(false);
        cardPswdField = new JPasswordField();
        basicInfoPanel.add(cardPswdField, new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cardPswdField.setVisible(false);
        apvReqdLabel = new JLabel();
        apvReqdLabel.setForeground(SystemColor.activeCaption);
        apvReqdLabel.setText(DataModel.getDefault().getLabel("RLB.APV_REQD"));
        basicInfoPanel.add(apvReqdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        apvReqdComboBox = new JdbComboBox();
        apvReqdComboBox.setDataSet(masterDataSet);
        apvReqdComboBox.setColumnName("APV_REQD_DESC");
        basicInfoPanel.add(apvReqdComboBox, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        apvrNumLabel = new JLabel();
        basicInfoPanel.add(apvrNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        apvrNumLabel.setText(DataModel.getDefault().getLabel("APVR.APVR_NUM"));
        apvrNumPanel = new JPanel();
        apvrNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(apvrNumPanel, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        apvrNumField = new JdbTextField();
        apvrNumField.setColumnName("APVR_NUM");
        apvrNumField.setDataSet(masterDataSet);
        // The approver number field, its button and the password field start disabled. Nothing in
        // this method enables them.
        apvrNumField.setEnabled(false);
        apvrNumPanel.add(apvrNumField);
        apvrNumButton = new JdbButton();
        apvrNumButton.setColumnName("APVR_NUM");
        apvrNumButton.setDataSet(masterDataSet);
        apvrNumButton.setEnabled(false);
        apvrNumButton.setMargin(new Insets(0, 0, 0, 0));
        apvrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        apvrNumPanel.add(apvrNumButton, "After");
        apvrPswdLabel = new JLabel();
        apvrPswdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("PASSWORD_OF"),
                DataModel.getDefault().getCaption("APPROVE")));
        basicInfoPanel.add(apvrPswdLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        apvrPswdField = new JPasswordField();
        apvrPswdField.setEnabled(false);
        basicInfoPanel.add(apvrPswdField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        orgRlbNumLabel = new JLabel();
        orgRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.ORG_RLB_NUM"));
        basicInfoPanel.add(orgRlbNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        orgRlbNumField = new JdbTextField();
        orgRlbNumField.setEditable(false);
        orgRlbNumField.setDataSet(masterDataSet);
        orgRlbNumField.setColumnName("ORG_RLB_NUM");
        basicInfoPanel.add(orgRlbNumField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        bkRlbNumLabel = new JLabel();
        bkRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.BK_RLB_NUM"));
        // The back-bill fields take the right-hand column 7–8 of row 7, while the CUO fields added
        // after them take the middle column 4–5. Insertion order does not decide their position.
        basicInfoPanel.add(bkRlbNumLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        bkRlbNumField = new JdbTextField();
        bkRlbNumField.setDataSet(masterDataSet);
        bkRlbNumField.setColumnName("BK_RLB_NUM");
        basicInfoPanel.add(bkRlbNumField, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cuoNumLabel = new JLabel();
        cuoNumLabel.setText(DataModel.getDefault().getLabel("RLB.CUO_NUM"));
        basicInfoPanel.add(cuoNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cuoNumField = new JdbTextField();
        cuoNumField.setEditable(false);
        cuoNumField.setDataSet(masterDataSet);
        cuoNumField.setColumnName("CUO_NUM");
        basicInfoPanel.add(cuoNumField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        slShopCodeLabel = new JLabel();
        slShopCodeLabel.setText(DataModel.getDefault().getLabel("SL_SHOP.SL_SHOP_CODE"));
        basicInfoPanel.add(slShopCodeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        slShopCodePanel = new JPanel();
        slShopCodePanel.setLayout(new BorderLayout());
        basicInfoPanel.add(slShopCodePanel, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        slShopCodeField = new JdbTextField();
        slShopCodeField.setColumns(8);
        slShopCodeField.setDataSet(masterDataSet);
        slShopCodeField.setColumnName("SL_SHOP_CODE");
        slShopCodePanel.add(slShopCodeField);
        slShopCodeButton = new JdbButton();
        slShopCodeButton.setDataSet(masterDataSet);
        slShopCodeButton.setColumnName("SL_SHOP_CODE");
        slShopCodeButton.setMargin(new Insets(0, 0, 0, 0));
        slShopCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        slShopCodePanel.add(slShopCodeButton, "East");
        slShopNameLabel = new JLabel();
        slShopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        basicInfoPanel.add(slShopNameLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        slShopNameField = new JdbTextField();
        slShopNameField.setDataSet(masterDataSet);
        slShopNameField.setColumnName("SL_SHOP_NAME");
        slShopNameField.setEditable(false);
        basicInfoPanel.add(slShopNameField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        slRlbNumLabel = new JLabel();
        slRlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.SL_RLB_NUM"));
        basicInfoPanel.add(slRlbNumLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        slRlbNumField = new JdbTextField();
        slRlbNumField.setDataSet(masterDataSet);
        slRlbNumField.setColumnName("SL_RLB_NUM");
        basicInfoPanel.add(slRlbNumField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        ttlQtyField.setEditable(false);
        ttlQtyField.setColumns(8);
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel = new JLabel();
        ttlValLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_VAL"));
        basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlValField = new JdbTextField();
        ttlValField.setDataSet(masterDataSet);
        ttlValField.setColumnName("TTL_VAL");
        ttlValField.setEditable(false);
        ttlValField.setColumns(8);
        basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ttlPayValLabel = new JLabel();
        ttlPayValLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
        basicInfoPanel.add(ttlPayValLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlPayValField = new JdbTextField();
        ttlPayValField.setDataSet(masterDataSet);
        ttlPayValField.setColumnName("TTL_PAY_VAL");
        ttlPayValField.setEditable(false);
        ttlPayValField.setColumns(8);
        basicInfoPanel.add(ttlPayValField, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        pntEncLabel = new JLabel();
        pntEncLabel.setText(DataModel.getDefault().getLabel("RLB.PNT_ENC"));
        basicInfoPanel.add(pntEncLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        pntEncField = new JdbTextField();
        pntEncField.setDataSet(masterDataSet);
        pntEncField.setEditable(false);
        pntEncField.setColumnName("PNT_ENC");
        basicInfoPanel.add(pntEncField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        pntPsLabel = new JLabel();
        pntPsLabel.setText(DataModel.getDefault().getLabel("RLB.PNT_PS"));
        basicInfoPanel.add(pntPsLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        pntPsField = new JdbTextField();
        pntPsField.setDataSet(masterDataSet);
        pntPsField.setColumnName("PNT_PS");
        pntPsField.setEditable(false);
        basicInfoPanel.add(pntPsField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        egcValLabel = new JLabel();
        egcValLabel.setText(DataModel.getDefault().getLabel("RLB.EGC_VAL"));
        basicInfoPanel.add(egcValLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        egcValField = new JdbTextField();
        egcValField.setDataSet(masterDataSet);
        egcValField.setColumnName("EGC_VAL");
        egcValField.setEditable(false);
        basicInfoPanel.add(egcValField, new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        locAdoptedLabel = new JLabel();
        locAdoptedLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.LOC_ADOPTED_DESC"));
        basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        locAdoptedField = new JdbTextField();
        locAdoptedField.setDataSet(masterDataSet);
        locAdoptedField.setEditable(false);
        locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
        basicInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        reversedLabel = new JLabel();
        reversedLabel.setText(DataModel.getDefault().getLabel("RLB.REVERSED"));
        basicInfoPanel.add(reversedLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        reversedField = new JdbTextField();
        reversedField.setEditable(false);
        reversedField.setDataSet(masterDataSet);
        reversedField.setColumnName("REVERSED_DESC");
        basicInfoPanel.add(reversedField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        isRevLabel = new JLabel();
        isRevLabel.setText(DataModel.getDefault().getLabel("RLB.IS_REV"));
        basicInfoPanel.add(isRevLabel, new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        isRevField = new JdbTextField();
        isRevField.setEditable(false);
        isRevField.setDataSet(masterDataSet);
        isRevField.setColumnName("IS_REV_DESC");
        basicInfoPanel.add(isRevField, new GridBagConstraints(8, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitCodeLabel = new JLabel();
        fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
        basicInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitCodeField = new JdbTextField();
        fsclUnitCodeField.setDataSet(masterDataSet);
        fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
        fsclUnitCodeField.setEditable(false);
        basicInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitNameLabel = new JLabel();
        fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
        basicInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitNameField = new JdbTextField();
        fsclUnitNameField.setEditable(false);
        fsclUnitNameField.setDataSet(masterDataSet);
        fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
        // gridwidth 4 lets the fiscal unit name span columns 5 to 8 across the gap column 6.
        basicInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 17, 4, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("RLB.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        opTimeField.setColumns(10);
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        execTimeLabel = new JLabel();
        execTimeLabel.setText(DataModel.getDefault().getLabel("RLB.EXEC_TIME"));
        basicInfoPanel.add(execTimeLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        execTimeField = new JdbTextField();
        execTimeField.setEditable(false);
        execTimeField.setDataSet(masterDataSet);
        execTimeField.setColumnName("EXEC_TIME");
        execTimeField.setColumns(10);
        basicInfoPanel.add(execTimeField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        basicInfoFillerPanel = new JPanel();
        // The filler spans all nine columns with weighty 1.0, which takes up the spare height and
        // keeps the rows above pinned to the top.
        basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 20, 9, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        extendPropertyPanel = new JPanel();
        GridBagLayout layout6 = new GridBagLayout();
        int[] extendRowHeights = new int[4];
        extendRowHeights[0] = 5;
        extendRowHeights[3] = 5;
        layout6.rowHeights = extendRowHeights;
        int[] extendColumnWidths = new int[7];
        extendColumnWidths[0] = 5;
        extendColumnWidths[6] = 5;
        layout6.columnWidths = extendColumnWidths;
        extendPropertyPanel.setLayout(layout6);
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
                DataModel.getDefault().getCaption("EXTEND")), null, extendPropertyPanel, null);
        rlbAttr1Label = new JLabel();
        // Both extended attribute labels and combos start hidden. Nothing in this method shows
        // them.
        rlbAttr1Label.setVisible(false);
        rlbAttr1Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_1"));
        extendPropertyPanel.add(rlbAttr1Label, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        rlbAttr1ComboBox = new JdbComboBox();
        rlbAttr1ComboBox.setVisible(false);
        rlbAttr1ComboBox.setDataSet(masterDataSet);
        rlbAttr1ComboBox.setColumnName("RLB_ATTR_1_DESC");
        extendPropertyPanel.add(rlbAttr1ComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        rlbAttr2Label = new JLabel();
        rlbAttr2Label.setVisible(false);
        rlbAttr2Label.setText(DataModel.getDefault().getLabel("RLB.RLB_ATTR_2"));
        extendPropertyPanel.add(rlbAttr2Label, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        rlbAttr2ComboBox = new JdbComboBox();
        rlbAttr2ComboBox.setVisible(false);
        rlbAttr2ComboBox.setDataSet(masterDataSet);
        rlbAttr2ComboBox.setColumnName("RLB_ATTR_2_DESC");
        extendPropertyPanel.add(rlbAttr2ComboBox, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        extendFillerPanel = new JPanel();
        // weighty 1.0 on the filler pushes the attribute row to the top of the tab.
        extendPropertyPanel.add(extendFillerPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        custIifPanel = new JPanel();
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
                DataModel.getDefault().getCaption("CUST_IIF_DEF")), null, custIifPanel, null);
        GridBagLayout layout7 = new GridBagLayout();
        int[] custIifRowHeights = new int[3];
        custIifRowHeights[0] = 5;
        custIifRowHeights[2] = 5;
        layout7.rowHeights = custIifRowHeights;
        int[] custIifColumnWidths = new int[3];
        custIifColumnWidths[0] = 5;
        custIifColumnWidths[2] = 5;
        layout7.columnWidths = custIifColumnWidths;
        custIifPanel.setLayout(layout7);
        custIifPropertyPanel = new PropertyListPanel();
        // The property list stretches horizontally (weightx 1.0, fill BOTH) but takes no spare
        // height. The filler below absorbs the height.
        custIifPanel.add(custIifPropertyPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        custIifFillerPanel = new JPanel();
        custIifPanel.add(custIifFillerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        rlbTppPanel = new JPanel();
        rlbTppPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("RLB_TPP"), null, rlbTppPanel, null);
        rlbTppTablePane = new TableScrollPane();
        rlbTppPanel.add(rlbTppTablePane, "Center");
        rlbTppTable = new JdbTable();
        rlbTppTable.addMouseListener(new RlbTppTableMouseListener());
        rlbTppTable.setName("rlbTppTable");
        rlbTppTable.setDataSet(rlbTppDataSet);
        rlbTppTablePane.setViewportView(rlbTppTable);
        rlbTppTablePane.setPreferredSize(new Dimension(rlbTppTable.getRowHeight() * 32, rlbTppTable.getRowHeight() * 15));
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("RLB.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        assistancePanel = new JPanel();
        assistancePanel.setLayout(new BorderLayout());
        detailFooterPanel.add(assistancePanel, "North");
        pssInfoPanel = new PssInfoPanel();
        assistancePanel.add(pssInfoPanel, "North");
        // Both assistance panels start hidden. The assistance-info and assistance-input check
        // boxes carry the listeners for them.
        pssInfoPanel.setVisible(false);
        productInputPanel = new ProductInputPanel();
        assistancePanel.add(productInputPanel, "South");
        productInputPanel.setVisible(false);
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction runs after setText, so the action's name replaces the caption text when the
        // action defines one. For execute and reverse the order is the other way round, and the
        // caption set afterwards wins.
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        executeMenuItem = new JMenuItem();
        // Here the caption is set after the action, so the RUN caption replaces the action's name.
        executeMenuItem.setAction(executeAction);
        executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
        extOpMenu.add(executeMenuItem);
        reverseMenuItem = new JMenuItem();
        reverseMenuItem.setAction(reverseAction);
        reverseMenuItem.setText(DataModel.getDefault().getCaption("REVERSE"));
        extOpMenu.add(reverseMenuItem);
        progressPanel = new JPanel();
        formFooterPanel.add(progressPanel, "West");
        progressLabel = new JdbLabel();
        progressPanel.add(progressLabel);
        progressLabel.setDataSet(masterDataSet);
        progressLabel.setColumnName("PROGRESS_DESC");
        operatorPanel = new JPanel();
        GridBagLayout layout8 = new GridBagLayout();
        int[] operatorRowHeights = new int[3];
        operatorRowHeights[0] = 5;
        operatorRowHeights[2] = 5;
        layout8.rowHeights = operatorRowHeights;
        int[] operatorColumnWidths = new int[11];
        operatorColumnWidths[0] = 5;
        operatorColumnWidths[3] = 5;
        operatorColumnWidths[5] = 5;
        operatorColumnWidths[8] = 5;
        operatorColumnWidths[10] = 5;
        layout8.columnWidths = operatorColumnWidths;
        operatorPanel.setLayout(layout8);
        formFooterPanel.add(operatorPanel, "East");
        oprCaptionLabel = new JLabel();
        operatorPanel.add(oprCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        extrCaptionLabel = new JLabel();
        operatorPanel.add(extrCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        extrCaptionLabel.setText(DataModel.getDefault().getLabel("EXTR"));
        extrNumLabel = new JdbLabel();
        extrNumLabel.setDataSet(masterDataSet);
        extrNumLabel.setColumnName("EXTR_NUM");
        operatorPanel.add(extrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        extrNameLabel = new JdbLabel();
        operatorPanel.add(extrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        extrNameLabel.setDataSet(masterDataSet);
        extrNameLabel.setColumnName("EXTR_NAME");
        detailSummaryFillerPanel = new JPanel();
        detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        // The approval password controls were added disabled above and are hidden here as well.
        apvrPswdLabel.setVisible(false);
        apvrPswdField.setVisible(false);
        mainToolBar.addSeparator();
        unitHierLabel = new JLabel();
        mainToolBar.add(unitHierLabel);
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        unitHierComboBox = new JComboBox<>();
        // A twelve-character prototype fixes the hierarchy combo's width in the toolbar.
        unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
        unitHierComboBox.addItemListener(new UnitHierComboItemListener());
        mainToolBar.add(unitHierComboBox);
        GridBagLayout layout9 = new GridBagLayout();
        // Columns 0, 3, 6 and 9 are 5-pixel gaps. The three total pairs sit at 1–2, 4–5 and 7–8,
        // and a filler with weightx 1.0 goes in column 9.
        int[] footerColumnWidths = new int[10];
        footerColumnWidths[0] = 5;
        footerColumnWidths[3] = 5;
        footerColumnWidths[6] = 5;
        footerColumnWidths[9] = 5;
        layout9.columnWidths = footerColumnWidths;
        footerExtendedPanel.setLayout(layout9);
        ttlQtySumCaptionLabel = new JLabel();
        ttlQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(ttlQtySumCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtySumLabel = new JdbLabel();
        // The "0" shows until the bound aggregate column supplies a value.
        ttlQtySumLabel.setText("0");
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlValSumCaptionLabel = new JLabel();
        ttlValSumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(ttlValSumCaptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlValSumLabel = new JdbLabel();
        ttlValSumLabel.setText("0");
        ttlValSumLabel.setDataSet(masterDataSet);
        ttlValSumLabel.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlPayValSumCaptionLabel = new JLabel();
        ttlPayValSumCaptionLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
        footerExtendedPanel.add(ttlPayValSumCaptionLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        ttlPayValSumLabel = new JdbLabel();
        ttlPayValSumLabel.setText("0");
        ttlPayValSumLabel.setDataSet(masterDataSet);
        ttlPayValSumLabel.setColumnName("TTL_PAY_VAL_SUM");
        footerExtendedPanel.add(ttlPayValSumLabel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        footerFillerPanel = new JPanel();
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    }
}
