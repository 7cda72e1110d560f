package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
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
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class InternalOrderFrame extends MasterDetailFrame {
  private JdbComboBox iboKindCombo;

  private JLabel iboKindLabel;

  private JdbTextField quantityField;

  private JdbTextField priceField;

  private JdbTextField amountField;

  private JdbTextField mkUnitPriceField;

  private JdbTextField ttlTaxField;

  private JdbTextField codeDescField;

  private JdbTextField nameField;

  private JLabel titleLabel;

  private JLabel codeLabel;

  private JLabel dateLabel;

  private JLabel ownerLabel;

  private JLabel priceLabel;

  private JLabel quantityLabel;

  private JLabel ttlQtyLabel;

  private JPanel basicInfoFillPanel;

  private JdbTextField rcvMkvField;

  private JLabel countLabel2;

  private JdbTextField reasonField;

  private JLabel remarkLabel;

  private JdbTextField rcvVal;

  private JLabel priceLabel2;

  private JdbTextField senderField;

  private JLabel senderLabel;

  private JdbTextField mkDeliveryValueField;

  private JLabel refLabel2;

  private JdbTextField ttlDelivTaxField;

  private JLabel extraLabel;

  private JdbTextField fnlPriceField;

  private JLabel itemLabel;

  private JdbTextField ttlDelivQtyField;

  private JLabel refLabel;

  private JLabel boxQtyLabel;

  private JdbLabel boxQtySumLabel;

  private JLabel ibcNumLabel;

  private JdbLabel boxValSumLabel;

  private JLabel ttlWgtLabel;

  private JdbTextField rowField;

  private JLabel ownerLabel2;

  private JdbTextField ownerField;

  private JLabel rcvWgtLabel;

  private JdbTextField rcvWgtField;

  private JPanel headerPanel;

  private JPanel footerPanel;

  private JPanel delivAddrPanel;

  private JdbButton delivAddrFindButton;

  private JdbTextField delivAddrField;

  private JLabel delivAddrLabel;

  private JdbTextField countField;

  private JLabel countLabel;

  private JLabel delivPvnLabel;

  private JdbTextField delivPvnField;

  private JLabel delivCtyLabel;

  private JdbTextField delivCtyField;

  private JLabel delivDistLabel;

  private JdbTextField delivDistField;

  private JLabel rcvrNameLabel;

  private JdbTextField rcvrNameField;

  private JLabel rcvTelNumLabel;

  private JdbTextField payField;

  private JdbComboBox delivMthdCombo;

  private JLabel delivMthdLabel;

  private JdbTextField drDiffJgdField;

  private JLabel drDiffJgdLabel;

  private JdbButton delivWarehFindButton;

  private JdbTextField delivWarehField;

  private JdbTextField delivWarehNameField;

  private JLabel delivWarehNameLabel;

  private JPanel buttonPanel3;

  private JLabel buttonLabel;

  private JMenuItem abolishMenuItem;

  private JMenuItem menuEdit;

  private JMenuItem menuDelete;

  private JMenuItem menuRefresh;

  private JMenuItem checkMenuItem;

  private JMenuItem menuPrint;

  private JMenuItem confirmMenuItem;

  private JdbTextArea memoArea;

  private JScrollPane memoScroll;

  private JPanel footerFillPanel;

  private JdbLabel footerTtlValValueLabel;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlQtyValueLabel;

  private JLabel footerTtlQtyLabel;

  private JdbTextField chkTimeField;

  private JLabel createdDateLabel;

  private JdbTextField createdDateField;

  private JLabel createdDateCaption;

  private JPanel remarksPanel;

  private JPanel basicInfoPanel;

  private JLabel lineCountValueLabel;

  private JLabel lineCountLabel;

  private JdbLabel boxSumLabel;

  private JLabel boxTtlBoxLabel;

  private JPanel gridPanel;

  private JPanel bxiTotalsPanel;

  private JdbTable bxiTable;

  private JButton bxiToolBarFourthButton;

  private JButton bxiToolBarThirdButton;

  private JButton batchButton;

  private JButton bxiToolBarSecondButton;

  private JPanel bxiFooterPanel;

  private JToolBar bxiToolBar;

  private TableScrollPane bxiTableScrollPane;

  private JPanel bxiDetailPanel;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JPanel detailFooterInputPanel;

  private JPanel bxiInputContainerPanel;

  private JLabel chkrLabel;

  private JLabel oprLabel;

  private JdbLabel chkrNameLabel;

  private JdbLabel chkrNumLabel;

  private JdbLabel oprNameLabel;

  private JdbLabel dateValueLabel;

  private JLabel cancelledLabel;

  private JLabel suspendedLabel;

  private JMenuItem extOpMenuItemTail;

  private JMenuItem extOpMenuItemLast;

  private JdbLabel progressDescLabel;

  private JPanel buttonPanel;

  private JPanel statusPanel;

  private JCheckBox spreadCheckBox;

  private JCheckBox productInputCheckBox;

  private JCheckBox assistInfoCheckBox;

  private JCheckBox bxiAssistInputCheckBox;

  private JdbTextField bxiEnabledField;

  private JLabel bxiEnabledLabel;

  private JdbTextField editionField;

  private JLabel rcvWarehNameLabel;

  private JdbButton rcvWarehFindButton;

  private JdbTextField rcvWarehNumField;

  private JPanel pickPanel;

  private JdbButton ibcNumFindButton;

  private JdbTextField ibcNumField;

  private JPanel buttonPanel2;

  private JLabel ibcNumTitleLabel;

  private JdbTextField docDateField;

  private JLabel infoLabel;

  private JdbTextField iboNumField;

  private JLabel rcvWarehNumLabel;

  private JLabel iboNumLabel;

  private JPanel detailSummaryFillPanel;

  private JdbLabel mkValueLabel;

  private JLabel detailTtlMkvLabel;

  private JdbLabel taxSumLabel;

  private JLabel detailTtlTaxLabel;

  private JdbLabel lengthValueLabel;

  private JLabel detailTtlValLabel;

  private JdbLabel qtySumLabel;

  private JLabel detailTtlQtyLabel;

  private JMenuItem importMenuItem;

  private JPanel controlInfoFillPanel;

  private JPanel controlInfoPanel;

  private JPanel attributePanel;

  private PropertyListPanel propertyListPanel;

  private JPanel propertyFillPanel;

  private StorageDataSet bxiDataSet2;

  private TdDataSet detailTdDataSet;

  private TdDataSet bxiDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet batchDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet codeDescDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  private void buildUi() throws Exception {
    // Every data set used by a pick list below is created here, before any column refers to it, so
    // each PickListDescriptor gets a live object rather than null.
    codeDescDataSet = new StorageDataSet();

    progressDataSet = new StorageDataSet();

    checkDataSet = new StorageDataSet();

    priceDataSet = new StorageDataSet();

    auxDataSet = new StorageDataSet();

    editionDataSet = new StorageDataSet();

    satDataSet = new StorageDataSet();

    // Hidden columns (setVisible(0)) stay in the data set and can be read and written; they are
    // only left out of bound tables.
    com.borland.dx.dataset.Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("IBO.UNIT_ID");

    com.borland.dx.dataset.Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_CODE");

    com.borland.dx.dataset.Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("SYS_UNIT.UNIT_NAME");

    com.borland.dx.dataset.Column column4 = new Column();
    column4.setModel("IBO.IBO_NUM");

    com.borland.dx.dataset.Column column5 = new Column();
    column5.setModel("IBO.DOC_DATE");

    com.borland.dx.dataset.Column column6 = new Column();
    column6.addColumnChangeListener(new MasterDataSetIbcNumColumnChangeListener());
    column6.addColumnCustomEditListener(new MasterDataSetIbcNumColumnCustomEditListener());
    column6.setModel("IBO.IBC_NUM");

    com.borland.dx.dataset.Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("IBO.DELIV_WAREH_ID");

    com.borland.dx.dataset.Column column8 = new Column();
    column8.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    column8.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    column8.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    com.borland.dx.dataset.Column column9 = new Column();
    column9.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    com.borland.dx.dataset.Column column10 = new Column();
    column10.setVisible(0);
    column10.setModel("IBO.RCV_WAREH_ID");

    com.borland.dx.dataset.Column column11 = new Column();
    column11.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    column11.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    column11.setModel("RCV_WAREH.RCV_WAREH_NUM");

    com.borland.dx.dataset.Column column12 = new Column();
    column12.setModel("RCV_WAREH.RCV_WAREH_NAME");

    com.borland.dx.dataset.Column column13 = new Column();
    column13.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    column13.setVisible(0);
    column13.setModel("IBC.BXI_ENABLED");

    com.borland.dx.dataset.Column column14 = new Column();
    // A pick list shows the DESCRIPTION of the lookup row whose CODE equals this row's
    // BXI_ENABLED. The lookup is shared with other *_DESC columns, so each of those needs matching
    // rows in codeDescDataSet, or its description stays blank.
    column14.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "BXI_ENABLED"}, "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    com.borland.dx.dataset.Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("IBC.DR_DIFF_JGD");

    com.borland.dx.dataset.Column column16 = new Column();
    column16.setPickList(new PickListDescriptor(checkDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "DR_DIFF_JGD"}, "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

    com.borland.dx.dataset.Column column17 = new Column();
    column17.setVisible(0);
    column17.setModel("IBC.MULTI_IMPL");

    com.borland.dx.dataset.Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("IBC.IS_SPOT");

    com.borland.dx.dataset.Column column19 = new Column();
    column19.setVisible(0);
    column19.setModel("IBC.SPL_ENABLED");

    com.borland.dx.dataset.Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("IBC.DELIV_MTHD");

    com.borland.dx.dataset.Column column21 = new Column();
    column21.setPickList(new PickListDescriptor(priceDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "DELIV_MTHD"}, "DESCRIPTION", true));
    column21.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

    com.borland.dx.dataset.Column column22 = new Column();
    column22.setModel("IBO.DELIV_PSTD");

    com.borland.dx.dataset.Column column23 = new Column();
    column23.setModel("IBO.DELIV_PVN");

    com.borland.dx.dataset.Column column24 = new Column();
    column24.setModel("IBO.DELIV_CTY");

    com.borland.dx.dataset.Column column25 = new Column();
    column25.setModel("IBO.DELIV_DIST");

    com.borland.dx.dataset.Column column26 = new Column();
    column26.setModel("IBO.DELIV_ADDR");
    column26.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());

    com.borland.dx.dataset.Column column27 = new Column();
    column27.setModel("IBO.RCVR_NAME");

    com.borland.dx.dataset.Column column28 = new Column();
    column28.setModel("IBO.RCVR_TEL_NUM");

    com.borland.dx.dataset.Column column29 = new Column();
    column29.setVisible(0);
    column29.setModel("IBC.PLAN_CTRL");

    com.borland.dx.dataset.Column column30 = new Column();
    column30.setVisible(0);
    column30.setModel("IBC.IMPL_BY_INS");

    com.borland.dx.dataset.Column column31 = new Column();
    column31.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "IMPL_BY_INS"}, "DESCRIPTION", true));
    column31.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");

    com.borland.dx.dataset.Column column32 = new Column();
    column32.setVisible(0);
    column32.setModel("IBO.IBO_KIND");

    com.borland.dx.dataset.Column column33 = new Column();
    column33.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "IBO_KIND"}, "DESCRIPTION", true));
    column33.setModel("SYS_CODE_DESC.IBO_KIND_DESC");

    com.borland.dx.dataset.Column column34 = new Column();
    column34.setModel("IBO.TTL_QTY");

    com.borland.dx.dataset.Column column35 = new Column();
    column35.setModel("IBO.TTL_BOX");

    com.borland.dx.dataset.Column column36 = new Column();
    column36.setModel("IBO.TTL_VAL");

    com.borland.dx.dataset.Column column37 = new Column();
    column37.setModel("IBO.TTL_TAX");

    com.borland.dx.dataset.Column column38 = new Column();
    column38.setModel("IBO.TTL_MKV");

    com.borland.dx.dataset.Column column39 = new Column();
    column39.setModel("IBO.TTL_WGT");

    com.borland.dx.dataset.Column column40 = new Column();
    column40.setModel("IBO.TTL_DELIV_QTY");

    com.borland.dx.dataset.Column column41 = new Column();
    column41.setModel("IBO.TTL_DELIV_BOX");

    com.borland.dx.dataset.Column column42 = new Column();
    column42.setModel("IBO.TTL_DELIV_VAL");

    com.borland.dx.dataset.Column column43 = new Column();
    column43.setModel("IBO.TTL_DELIV_TAX");

    com.borland.dx.dataset.Column column44 = new Column();
    column44.setModel("IBO.TTL_DELIV_MKV");

    com.borland.dx.dataset.Column column45 = new Column();
    column45.setModel("IBO.TTL_DELIV_WGT");

    com.borland.dx.dataset.Column column46 = new Column();
    column46.setModel("IBO.TTL_RCV_QTY");

    com.borland.dx.dataset.Column column47 = new Column();
    column47.setModel("IBO.TTL_RCV_BOX");

    com.borland.dx.dataset.Column column48 = new Column();
    column48.setModel("IBO.TTL_RCV_VAL");

    com.borland.dx.dataset.Column column49 = new Column();
    column49.setModel("IBO.TTL_RCV_TAX");

    com.borland.dx.dataset.Column column50 = new Column();
    column50.setModel("IBO.TTL_RCV_MKV");

    com.borland.dx.dataset.Column column51 = new Column();
    column51.setModel("IBO.TTL_RCV_WGT");

    com.borland.dx.dataset.Column column52 = new Column();
    column52.setVisible(0);
    column52.setModel("IBO.OPR_ID");

    com.borland.dx.dataset.Column column53 = new Column();
    column53.setModel("OPR.OPR_NUM");

    com.borland.dx.dataset.Column column54 = new Column();
    column54.setModel("OPR.OPR_NAME");

    com.borland.dx.dataset.Column column55 = new Column();
    column55.setModel("IBO.OP_TIME");

    com.borland.dx.dataset.Column column56 = new Column();
    column56.setVisible(0);
    column56.setModel("IBO.CHKR_ID");

    com.borland.dx.dataset.Column column57 = new Column();
    column57.setModel("CHKR.CHKR_NUM");

    com.borland.dx.dataset.Column column58 = new Column();
    column58.setModel("CHKR.CHKR_NAME");

    com.borland.dx.dataset.Column column59 = new Column();
    column59.setModel("IBO.CHK_TIME");

    com.borland.dx.dataset.Column column60 = new Column();
    column60.setVisible(0);
    column60.setModel("IBO.EFFECTIVE");

    com.borland.dx.dataset.Column column61 = new Column();
    column61.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "EFFECTIVE"}, "DESCRIPTION", true));
    column61.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    com.borland.dx.dataset.Column column62 = new Column();
    column62.setVisible(0);
    column62.setModel("IBO.PROGRESS");

    com.borland.dx.dataset.Column column63 = new Column();
    column63.setPickList(new PickListDescriptor(progressDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "PROGRESS"}, "DESCRIPTION", true));
    column63.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    com.borland.dx.dataset.Column column64 = new Column();
    column64.setVisible(0);
    column64.setModel("IBO.SUSPENDED");

    com.borland.dx.dataset.Column column65 = new Column();
    column65.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "SUSPENDED"}, "DESCRIPTION", true));
    column65.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    com.borland.dx.dataset.Column column66 = new Column();
    column66.setVisible(0);
    column66.setModel("IBO.CANCELLED");

    com.borland.dx.dataset.Column column67 = new Column();
    column67.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "CANCELLED"}, "DESCRIPTION", true));
    column67.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    com.borland.dx.dataset.Column column68 = new Column();
    column68.setModel("IBO.REMARKS");

    com.borland.dx.dataset.Column column69 = new Column();
    // This reuses the TTL_QTY model under a new name, so it does not clash with column34. Calc
    // type 2 pairs with the AggDescriptor to make it an aggregate: it is the sum of TTL_QTY over
    // all master rows. For example, three orders of 10, 20 and 5 give 35.
    column69.setModel("IBO.TTL_QTY");
    column69.setColumnName("TTL_QTY_SUM");
    column69.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    column69.setCalcType(2);

    com.borland.dx.dataset.Column column70 = new Column();
    // This is the sum of TTL_VAL over all master rows. It feeds footerTtlValValueLabel through the
    // name TTL_VAL_SUM.
    column70.setModel("IBO.TTL_VAL");
    column70.setColumnName("TTL_VAL_SUM");
    column70.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    column70.setCalcType(2);
    // The order of this array, not the numbering of the column variables, sets the column order in
    // the data set; column15 and column16 sit after column31 here.
    masterDataSet.setColumns(new Column[] {column1, column2, column3, column4,
        column5, column6, column7, column8, column9, column10, column11, column12,
        column13, column14, column17, column18, column19, column20, column21,
        column22, column23, column24, column25, column26, column27, column28,
        column29, column30, column31, column15, column16, column32, column33,
        column34, column35, column36, column37, column38, column39, column40,
        column41, column42, column43, column44, column45, column46, column47,
        column48, column49, column50, column51, column52, column53, column54,
        column55, column56, column57, column58, column59, column60, column61,
        column62, column63, column64, column65, column66, column67, column68,
        column69, column70});
    // The data set is opened only after setColumns, so the aggregate and pick-list columns exist
    // before any row loads.
    masterDataSet.open();
    // batchDataSet and specDataSet must exist before the detail and box color and spec pick lists
    // below are built.
    batchDataSet = new StorageDataSet();

    specDataSet = new StorageDataSet();

    com.borland.dx.dataset.Column column71 = new Column();
    column71.setVisible(0);
    column71.setModel("IBO_DTL.PROD_ID");

    com.borland.dx.dataset.Column column72 = new Column();
    // A custom-editable column raises the custom-edit listener, for example from a bound find
    // button, as well as accepting typed input.
    column72.setCustomEditable(true);
    column72.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column72.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column72.setModel("PRODUCT.PROD_CODE");

    com.borland.dx.dataset.Column column73 = new Column();
    column73.setScale(0);
    column73.setVisible(0);
    column73.setModel("PROD_CLS.PROD_CLS_ID");

    com.borland.dx.dataset.Column column74 = new Column();
    column74.setCustomEditable(true);
    column74.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column74.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column74.setVisible(0);
    column74.setModel("PROD_CLS.PROD_CLS_CODE");

    com.borland.dx.dataset.Column column75 = new Column();
    column75.setEditable(false);
    column75.setModel("PROD_CLS.PROD_NAME");

    com.borland.dx.dataset.Column column76 = new Column();
    column76.setVisible(0);
    column76.setModel("PROD_CLS.SPEC_GRP_ID");

    com.borland.dx.dataset.Column column77 = new Column();
    column77.setVisible(0);
    column77.setModel("PROD_CLS.QTY_DIGIT");

    com.borland.dx.dataset.Column column78 = new Column();
    column78.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column78.setVisible(0);
    column78.setModel("PRODUCT.COLOR_ID");

    com.borland.dx.dataset.Column column79 = new Column();
    column79.setCustomEditable(true);
    // Color codes are forced to upper case on entry, so they match COLOR_CODE in batchDataSet
    // whatever the user types.
    column79.setCharacterCase(CharacterCase.upperCase);
    column79.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Calc type 3, together with the pick list, fills this column from batchDataSet by COLOR_ID.
    // It is not stored independently.
    column79.setCalcType(3);
    column79.setPickList(new PickListDescriptor(batchDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column79.setVisible(0);
    column79.setModel("COLOR.COLOR_CODE");

    com.borland.dx.dataset.Column column80 = new Column();
    column80.setEditable(false);
    column80.setPickList(new PickListDescriptor(batchDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column80.setModel("COLOR.COLOR_NAME");

    com.borland.dx.dataset.Column column81 = new Column();
    column81.setVisible(0);
    column81.setModel("PRODUCT.SPEC_ID");

    com.borland.dx.dataset.Column column82 = new Column();
    column82.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {
            "SPEC_ID"}, "SPEC_CODE", true));
    column82.setVisible(0);
    column82.setModel("SPEC.SPEC_CODE");

    com.borland.dx.dataset.Column column83 = new Column();
    column83.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
            "SPEC_ID"}, "SPEC_NUM", true));
    column83.setVisible(0);
    column83.setModel("SPEC.SPEC_NUM");

    com.borland.dx.dataset.Column column84 = new Column();
    column84.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
            "SPEC_ID"}, "SPEC_NAME", true));
    column84.setEditable(false);
    column84.setModel("SPEC.SPEC_NAME");

    com.borland.dx.dataset.Column column85 = new Column();
    column85.setModel("PRODUCT.EDITION");
    column85.setCustomEditable(true);
    column85.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column85.setVisible(0);

    com.borland.dx.dataset.Column column86 = new Column();
    column86.setModel("SYS_CODE_DESC.EDITION_DESC");
    column86.setEditable(false);
    column86.setPickList(new PickListDescriptor(auxDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "EDITION"}, "DESCRIPTION", true));

    com.borland.dx.dataset.Column column87 = new Column();
    column87.setVisible(0);
    column87.setModel("IBO_DTL.LINE_NUM");

    com.borland.dx.dataset.Column column88 = new Column();
    column88.setModel("IBO_DTL.ROW_NUM");
    column88.setVisible(0);

    com.borland.dx.dataset.Column column89 = new Column();
    column89.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    column89.setEditable(false);
    column89.setModel("IBO_DTL.UNIT_PRICE");

    com.borland.dx.dataset.Column column90 = new Column();
    column90.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    column90.setEditable(false);
    column90.setModel("IBO_DTL.DISC_RATE");

    com.borland.dx.dataset.Column column91 = new Column();
    column91.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    column91.setEditable(false);
    column91.setModel("IBO_DTL.FNL_PRICE");

    com.borland.dx.dataset.Column column92 = new Column();
    column92.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    column92.setEditable(false);
    column92.setModel("IBO_DTL.TAX_RATE");

    com.borland.dx.dataset.Column column93 = new Column();
    column93.setEditable(false);
    column93.setModel("IBO_DTL.MK_UNIT_PRICE");

    com.borland.dx.dataset.Column column94 = new Column();
    column94.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column94.setModel("IBO_DTL.QTY");

    com.borland.dx.dataset.Column column95 = new Column();
    column95.setEditable(false);
    column95.setModel("IBO_DTL.VAL");

    com.borland.dx.dataset.Column column96 = new Column();
    column96.setEditable(false);
    column96.setModel("IBO_DTL.TAX");

    com.borland.dx.dataset.Column column97 = new Column();
    column97.setEditable(false);
    column97.setModel("IBO_DTL.MKV");

    com.borland.dx.dataset.Column column98 = new Column();
    column98.setEditable(false);
    column98.setModel("IBO_DTL.DELIV_QTY");

    com.borland.dx.dataset.Column column99 = new Column();
    column99.setEditable(false);
    column99.setModel("IBO_DTL.DELIV_VAL");

    com.borland.dx.dataset.Column column100 = new Column();
    column100.setEditable(false);
    column100.setModel("IBO_DTL.DELIV_TAX");

    com.borland.dx.dataset.Column column101 = new Column();
    column101.setEditable(false);
    column101.setModel("IBO_DTL.DELIV_MKV");

    com.borland.dx.dataset.Column column102 = new Column();
    column102.setEditable(false);
    column102.setModel("IBO_DTL.RCV_QTY");

    com.borland.dx.dataset.Column column103 = new Column();
    column103.setEditable(false);
    column103.setModel("IBO_DTL.RCV_VAL");

    com.borland.dx.dataset.Column column104 = new Column();
    column104.setEditable(false);
    column104.setModel("IBO_DTL.RCV_TAX");

    com.borland.dx.dataset.Column column105 = new Column();
    column105.setEditable(false);
    column105.setModel("IBO_DTL.RCV_MKV");

    com.borland.dx.dataset.Column column106 = new Column();
    column106.setModel("IBO_DTL.REMARKS");

    // MAX_LINE_NUM is the largest LINE_NUM across detail rows. With lines 1, 2 and 5 it is 5, even
    // after line 3 is deleted. It has scale 0 and precision 6, so it holds whole numbers of up to
    // six digits.
    com.borland.dx.dataset.Column column107 = new Column();
    column107.setVisible(0);
    column107.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    column107.setCalcType(2);
    column107.setScale(0);
    column107.setPrecision(6);
    column107.setDataType(10);
    column107.setColumnName("MAX_LINE_NUM");

    // MAX_ROW_NUM is the same maximum taken over ROW_NUM.
    com.borland.dx.dataset.Column column108 = new Column();
    column108.setVisible(0);
    column108.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column108.setCalcType(2);
    column108.setScale(0);
    column108.setPrecision(6);
    column108.setDataType(10);
    column108.setColumnName("MAX_ROW_NUM");

    // The next four aggregates feed the detail summary labels through the names QTY_SUM, VAL_SUM,
    // TAX_SUM and MKV_SUM. Renaming any of them breaks those labels.
    com.borland.dx.dataset.Column column109 = new Column();
    column109.setModel("IBO_DTL.QTY");
    column109.setColumnName("QTY_SUM");
    column109.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column109.setCalcType(2);

    com.borland.dx.dataset.Column column110 = new Column();
    column110.setModel("IBO_DTL.VAL");
    column110.setColumnName("VAL_SUM");
    column110.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    column110.setCalcType(2);

    com.borland.dx.dataset.Column column111 = new Column();
    column111.setModel("IBO_DTL.TAX");
    column111.setColumnName("TAX_SUM");
    column111.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
    column111.setCalcType(2);

    com.borland.dx.dataset.Column column112 = new Column();
    column112.setModel("IBO_DTL.MKV");
    column112.setColumnName("MKV_SUM");
    column112.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
    column112.setCalcType(2);
    // column76 is placed before column75 here, so the array order again differs from the
    // numbering.
    detailDataSet.setColumns(new Column[] {column71, column72, column73, column74,
        column76, column75, column77, column78, column79, column80, column81,
        column82, column83, column84, column85, column86, column87, column88,
        column89, column90, column91, column92, column93, column94, column95,
        column96, column97, column98, column99, column100, column101, column102,
        column103, column104, column105, column106, column107, column108,
        column109, column110, column111, column112});
    detailDataSet.open();
    // The navigation listener is attached after open, so it does not fire while the empty data set
    // is being opened.
    detailDataSet
        .addNavigationListener(new DetailDataSetNavigationListener());
    bxiDataSet2 = new StorageDataSet();

    com.borland.dx.dataset.Column column113 = new Column();
    column113.setVisible(0);
    column113.setModel("IBO_DTL.PROD_ID");

    com.borland.dx.dataset.Column column114 = new Column();
    column114.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column114.setCustomEditable(true);
    column114.setModel("PRODUCT.PROD_CODE");

    com.borland.dx.dataset.Column column115 = new Column();
    column115.setVisible(0);
    column115.setModel("IBO_BXI.PROD_CLS_ID");

    com.borland.dx.dataset.Column column116 = new Column();
    column116.setCustomEditable(true);
    column116.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column116.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column116.setModel("PROD_CLS.PROD_CLS_CODE");

    com.borland.dx.dataset.Column column117 = new Column();
    column117.setEditable(false);
    column117.setModel("PROD_CLS.PROD_NAME");

    com.borland.dx.dataset.Column column118 = new Column();
    column118.setVisible(0);
    column118.setModel("PROD_CLS.SPEC_GRP_ID");

    com.borland.dx.dataset.Column column119 = new Column();
    column119.setVisible(0);
    column119.setModel("PROD_CLS.QTY_DIGIT");

    com.borland.dx.dataset.Column column120 = new Column();
    column120.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column120.setModel("IBO_BXI.COLOR_ID");
    column120.setVisible(0);

    com.borland.dx.dataset.Column column121 = new Column();
    column121.setCustomEditable(true);
    column121.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column121.setPickList(new PickListDescriptor(batchDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column121.setModel("COLOR.COLOR_CODE");

    com.borland.dx.dataset.Column column122 = new Column();
    column122.setPickList(new PickListDescriptor(batchDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column122.setModel("COLOR.COLOR_NAME");
    column122.setEditable(false);

    com.borland.dx.dataset.Column column123 = new Column();
    column123.setModel("PRODUCT.EDITION");
    column123.setCustomEditable(true);
    column123.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column123.setVisible(0);

    com.borland.dx.dataset.Column column124 = new Column();
    column124.setModel("SYS_CODE_DESC.EDITION_DESC");
    column124.setEditable(false);
    column124.setPickList(new PickListDescriptor(auxDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
            "EDITION"}, "DESCRIPTION", true));

    com.borland.dx.dataset.Column column125 = new Column();
    column125.setVisible(0);
    column125.setModel("IBO_BXI.EGN_STR");

    com.borland.dx.dataset.Column column126 = new Column();
    column126.setVisible(0);
    column126.setModel("IBO_BXI.LINE_NUM");

    com.borland.dx.dataset.Column column127 = new Column();
    column127.setVisible(0);
    column127.setModel("IBO_BXI.SAT_ID");

    com.borland.dx.dataset.Column column128 = new Column();
    column128.setModel("SAT.SAT_NUM");

    com.borland.dx.dataset.Column column129 = new Column();
    column129.setModel("SAT.SAT_NAME");
    column129.setPickList(new PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {
            "SAT_ID"}, "SAT_NAME", true));
    column129.setEditable(false);
    column129.setVisible(0);

    com.borland.dx.dataset.Column column130 = new Column();
    column130.setModel("SPEC.SPEC_ID");
    // SPEC.SPEC_ID and SPEC.SPEC_NUM also appear in column139 and column140. The BLK_ prefix keeps
    // these column names unique within bxiDataSet2.
    column130.setColumnName("BLK_SPEC_ID");
    column130.setVisible(0);

    com.borland.dx.dataset.Column column131 = new Column();
    column131.setModel("SPEC.SPEC_NUM");
    column131.setColumnName("BLK_SPEC_NUM");
    column131.setCustomEditable(true);
    column131.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column131.setVisible(0);

    com.borland.dx.dataset.Column column132 = new Column();
    column132.setModel("SPEC.SPEC_NAME");
    column132.setColumnName("BLK_SPEC_NAME");
    column132.setEditable(false);
    // This lookup matches SPEC_ID against this row's BLK_SPEC_ID, not against the product SPEC_ID.
    column132.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {
            "BLK_SPEC_ID"}, "SPEC_NAME", true));
    column132.setVisible(0);

    com.borland.dx.dataset.Column column133 = new Column();
    column133.setEditable(false);
    column133.setModel("BXI_UNIT.BXI_UNIT_CODE");

    com.borland.dx.dataset.Column column134 = new Column();
    column134.setEditable(false);
    column134.setModel("BXI_UNIT.BXI_UNIT_NAME");

    com.borland.dx.dataset.Column column135 = new Column();
    column135.setVisible(0);
    column135.setModel("IBO_BXI.UNIT_QTY");

    com.borland.dx.dataset.Column column136 = new Column();
    column136.setModel("IBO_BXI.BOX");

    com.borland.dx.dataset.Column column137 = new Column();
    // Calc type 1 makes BOX_QTY a computed column. Its value is produced per row rather than
    // entered, which is why it is not editable.
    column137.setModel("IBO_DTL.QTY");
    column137.setColumnName("BOX_QTY");
    column137.setEditable(false);
    column137.setCalcType(1);

    com.borland.dx.dataset.Column column138 = new Column();
    column138.setModel("IBO_DTL.VAL");
    column138.setColumnName("BOX_VAL");
    column138.setEditable(false);
    column138.setCalcType(1);

    com.borland.dx.dataset.Column column139 = new Column();
    column139.setVisible(0);
    column139.setModel("PRODUCT.SPEC_ID");

    com.borland.dx.dataset.Column column140 = new Column();
    column140.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {
            "SPEC_ID"}, "SPEC_NUM", true));
    column140.setVisible(0);
    column140.setModel("SPEC.SPEC_NUM");

    com.borland.dx.dataset.Column column141 = new Column();
    column141.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column141.setModel("EGN_TBL_DTL.QTY");

    com.borland.dx.dataset.Column column142 = new Column();
    column142.setEditable(false);
    column142.setModel("IBO_DTL.VAL");

    com.borland.dx.dataset.Column column143 = new Column();
    column143.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    column143.setEditable(false);
    column143.setModel("IBO_DTL.UNIT_PRICE");

    com.borland.dx.dataset.Column column144 = new Column();
    column144.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    column144.setEditable(false);
    column144.setModel("IBO_DTL.DISC_RATE");

    com.borland.dx.dataset.Column column145 = new Column();
    column145.setEditable(false);
    column145.setModel("IBO_DTL.FNL_PRICE");

    com.borland.dx.dataset.Column column146 = new Column();
    column146.setEditable(false);
    column146.setModel("IBO_DTL.TAX");

    com.borland.dx.dataset.Column column147 = new Column();
    column147.setEditable(false);
    column147.setModel("IBO_DTL.MKV");

    com.borland.dx.dataset.Column column148 = new Column();
    column148.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    column148.setEditable(false);
    column148.setModel("IBO_DTL.TAX_RATE");

    com.borland.dx.dataset.Column column149 = new Column();
    column149.setEditable(false);
    column149.setModel("IBO_DTL.MK_UNIT_PRICE");

    com.borland.dx.dataset.Column column150 = new Column();
    column150.setEditable(false);
    column150.setModel("IBO_BXI.DELIV_BOX");

    com.borland.dx.dataset.Column column151 = new Column();
    column151.setModel("IBO_DTL.DELIV_QTY");
    column151.setColumnName("DELIV_BOX_QTY");
    column151.setEditable(false);
    column151.setCalcType(1);

    com.borland.dx.dataset.Column column152 = new Column();
    column152.setModel("IBO_DTL.DELIV_VAL");
    column152.setColumnName("DELIV_BOX_VAL");
    column152.setEditable(false);
    column152.setCalcType(1);

    com.borland.dx.dataset.Column column153 = new Column();
    column153.setEditable(false);
    column153.setModel("IBO_BXI.RCV_BOX");

    com.borland.dx.dataset.Column column154 = new Column();
    column154.setModel("IBO_DTL.RCV_QTY");
    column154.setColumnName("RCV_BOX_QTY");
    column154.setEditable(false);
    column154.setCalcType(1);

    com.borland.dx.dataset.Column column155 = new Column();
    column155.setModel("IBO_DTL.RCV_VAL");
    column155.setColumnName("RCV_BOX_VAL");
    column155.setEditable(false);
    column155.setCalcType(1);

    com.borland.dx.dataset.Column column156 = new Column();
    column156.setModel("IBO_BXI.REMARKS");

    com.borland.dx.dataset.Column column157 = new Column();
    column157.setVisible(0);
    column157.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column157.setCalcType(2);
    column157.setScale(0);
    column157.setPrecision(6);
    column157.setDataType(10);
    column157.setColumnName("MAX_LINE_NUM");

    com.borland.dx.dataset.Column column158 = new Column();
    column158.setVisible(0);
    column158.setModel("IBO_BXI.BOX");
    column158.setColumnName("BOX_SUM");
    column158.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    column158.setCalcType(2);

    com.borland.dx.dataset.Column column159 = new Column();
    column159.setVisible(0);
    column159.setModel("IBO_DTL.QTY");
    column159.setColumnName("BOX_QTY_SUM");
    // The sum runs over the computed BOX_QTY column. For example, box rows with BOX_QTY of 12 and
    // 24 give 36.
    column159.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    column159.setCalcType(2);

    com.borland.dx.dataset.Column column160 = new Column();
    column160.setVisible(0);
    column160.setModel("IBO_DTL.VAL");
    column160.setColumnName("BOX_VAL_SUM");
    column160.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    column160.setCalcType(2);
    // The array order sets the column order of the box grid. The price columns come right after
    // the edition columns, ahead of LINE_NUM.
    bxiDataSet2.setColumns(new Column[] {column113, column114, column115, column116,
        column117, column118, column119, column120, column121, column122,
        column123, column124, column143, column144, column145, column148,
        column146, column147, column149, column126, column125, column127,
        column128, column129, column135, column130, column131, column132,
        column139, column140, column133, column134, column141, column142,
        column136, column137, column138, column150, column151, column152,
        column153, column154, column155, column156, column157, column158,
        column159, column160});
    bxiDataSet2.open();

    attributeDataSet = new StorageDataSet();
    // The load listener is registered before open, so it sees every load.
    attributeDataSet
        .addLoadListener(new DocAttrDataSetLoadListener());

    com.borland.dx.dataset.Column column161 = new Column();
    column161.setModel("DOC_ATTR.ATTR_TYPE");

    com.borland.dx.dataset.Column column162 = new Column();
    column162.setModel("DOC_ATTR.ATTR_VAL");
    attributeDataSet.setColumns(new Column[] {column161, column162});
    attributeDataSet.open();
    setTitle(DataModel.getDefault().getCaption("IBO"));
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.rowHeights = new int[] {5, 0, 5};
    // In these layouts the 5-wide entries are fixed gaps between label and field pairs. The 0
    // entries size to their content.
    gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
    detailSummaryExtendedPanel.setLayout(gridBagLayout7);
    formPane.setResizeWeight(0.0D);
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(gridBagLayout2);
    // Sizes scale with the row height. With 16-pixel rows the list pane asks for 192 by 160
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight() * 10));
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout6);
    // With 16-pixel rows the detail pane asks for 512 by 208 pixels.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
        detailTable.getRowHeight() * 13));

    iboNumLabel = new JLabel();
    iboNumLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_NUM"));
    masterPanel.add(iboNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    iboNumField = new JdbTextField();
    iboNumField.setDataSet(masterDataSet);
    iboNumField.setColumnName("IBO_NUM");
    iboNumField.setEditable(false);
    iboNumField.setColumns(8);
    masterPanel.add(iboNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().getLabel("IBO.DOC_DATE"));
    masterPanel.add(infoLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ibcNumTitleLabel = new JLabel();
    ibcNumTitleLabel.setForeground(SystemColor.activeCaption);
    ibcNumTitleLabel.setText(DataModel.getDefault().getLabel("IBO.IBC_NUM"));
    masterPanel.add(ibcNumTitleLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel2 = new JPanel();
    buttonPanel2.setLayout(new BorderLayout());
    masterPanel.add(buttonPanel2, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ibcNumField = new JdbTextField();
    ibcNumField.setDataSet(masterDataSet);
    ibcNumField.setColumnName("IBC_NUM");
    ibcNumField.addMouseListener(new IbcNumMouseListener());
    ibcNumField.setColumns(8);
    buttonPanel2.add(ibcNumField, BorderLayout.CENTER);
    ibcNumFindButton = new JdbButton();
    ibcNumFindButton.setDataSet(masterDataSet);
    ibcNumFindButton.setColumnName("IBC_NUM");
    ibcNumFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png"))));
    ibcNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    buttonPanel2.add(ibcNumFindButton, BorderLayout.EAST);
    buttonLabel = new JLabel();
    buttonLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    buttonLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(buttonLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel3 = new JPanel();
    buttonPanel3.setLayout(new BorderLayout());
    masterPanel.add(buttonPanel3, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehField = new JdbTextField();
    delivWarehField.setDataSet(masterDataSet);
    delivWarehField.setColumnName("DELIV_WAREH_NUM");
    buttonPanel3.add(delivWarehField);
    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png"))));
    delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    buttonPanel3.add(delivWarehFindButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 4, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    pickPanel = new JPanel();
    pickPanel.setLayout(new BorderLayout());
    masterPanel.add(pickPanel, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    pickPanel.add(rcvWarehNumField);
    rcvWarehFindButton = new JdbButton();
    rcvWarehFindButton.setDataSet(masterDataSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png"))));
    pickPanel.add(rcvWarehFindButton, BorderLayout.EAST);
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // This field shows RCV_WAREH_NAME and is read-only.
    editionField = new JdbTextField();
    editionField.setDataSet(masterDataSet);
    editionField.setColumnName("RCV_WAREH_NAME");
    editionField.setEditable(false);
    masterPanel.add(editionField, new GridBagConstraints(5, 4, 4, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1,
        1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlValLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
    lengthValueLabel = new JdbLabel();
    lengthValueLabel.setDataSet(detailDataSet);
    lengthValueLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(lengthValueLabel, new GridBagConstraints(5,
        1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailTtlTaxLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlTaxLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));
    detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
    taxSumLabel = new JdbLabel();
    taxSumLabel.setDataSet(detailDataSet);
    taxSumLabel.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(taxSumLabel, new GridBagConstraints(8, 1, 1,
        1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlMkvLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlMkvLabel,
        new GridBagConstraints(10, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));
    detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
    mkValueLabel = new JdbLabel();
    mkValueLabel.setDataSet(detailDataSet);
    mkValueLabel.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(mkValueLabel, new GridBagConstraints(11, 1,
        1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailSummaryFillPanel = new JPanel();
    detailSummaryFillPanel.setLayout(new BorderLayout());
    detailSummaryExtendedPanel.add(detailSummaryFillPanel,
        new GridBagConstraints(12, 1, 1, 3, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();
    assistInfoCheckBox = new JCheckBox();
    assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assistInfoCheckBox);
    productInputCheckBox = new JCheckBox();
    productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(productInputCheckBox);
    spreadCheckBox = new JCheckBox();
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    spreadCheckBox
        .addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(spreadCheckBox);
    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    statusPanel.add(progressDescLabel);
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    statusPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    statusPanel.add(cancelledLabel);
    buttonPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] {5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    buttonPanel.setLayout(gridBagLayout1);
    formFooterPanel.add(buttonPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    buttonPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    dateValueLabel = new JdbLabel();
    dateValueLabel.setDataSet(masterDataSet);
    dateValueLabel.setColumnName("OPR_NUM");
    buttonPanel.add(dateValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    buttonPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel = new JLabel();
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    buttonPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    buttonPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    buttonPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailFooterInputPanel = new JPanel();
    detailFooterInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailFooterInputPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    pssInfoPanel.setVisible(false);
    detailFooterInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
    productInputPanel = new ProductInputPanel();
    productInputPanel.setVisible(false);
    detailFooterInputPanel.add(productInputPanel, BorderLayout.SOUTH);
    bxiDetailPanel = new JPanel();
    bxiDetailPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"),
        null, bxiDetailPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiDetailPanel.add(bxiToolBar, BorderLayout.NORTH);
    batchButton = new JButton();
    // setAction copies the action's name onto the button. Clearing the text afterwards leaves an
    // icon-only button, so swapping these two lines would bring the name back.
    batchButton.setAction(bxiNewAction);
    batchButton.setText("");
    bxiToolBar.add(batchButton);
    bxiToolBarSecondButton = new JButton();
    bxiToolBarSecondButton.setAction(bxiBatchAction);
    bxiToolBarSecondButton.setText("");
    bxiToolBar.add(bxiToolBarSecondButton);
    bxiToolBarThirdButton = new JButton();
    bxiToolBarThirdButton.setAction(bxiDeleteAction);
    bxiToolBarThirdButton.setText("");
    bxiToolBar.add(bxiToolBarThirdButton);
    bxiToolBarFourthButton = new JButton();
    bxiToolBarFourthButton.setAction(bxiClearAction);
    bxiToolBarFourthButton.setText("");
    bxiToolBar.add(bxiToolBarFourthButton);
    bxiToolBar.addSeparator();
    bxiAssistInputCheckBox = new JCheckBox();
    bxiAssistInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssistInputCheckBox);
    bxiTableScrollPane = new TableScrollPane();
    bxiDetailPanel.add(bxiTableScrollPane);
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    bxiDataSet = new TdDataSet();
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // bxiDataSet is a view over bxiDataSet2. The table binds to bxiDataSet, so the listeners above
    // see the edits made in the grid.
    bxiDataSet.setDataSet(bxiDataSet2);
    bxiTableScrollPane.setViewportView(bxiTable);
    // With 16-pixel rows the box grid pane asks for 512 by 208 pixels, the same as the detail
    // pane.
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiDataSet);
    bxiFooterPanel = new JPanel();
    bxiFooterPanel.setLayout(new BorderLayout());
    bxiDetailPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
    bxiTotalsPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout5.rowHeights = new int[] {5, 0, 5};
    bxiTotalsPanel.setLayout(gridBagLayout5);
    bxiFooterPanel.add(bxiTotalsPanel, BorderLayout.WEST);
    boxTtlBoxLabel = new JLabel();
    boxTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
    bxiTotalsPanel.add(boxTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(bxiDataSet);
    // The label starts at "0" so the totals area is not empty before data arrives.
    boxSumLabel.setText("0");
    bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtyLabel = new JLabel();
    boxQtyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
    bxiTotalsPanel.add(boxQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiDataSet);
    bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    ibcNumLabel = new JLabel();
    ibcNumLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
    bxiTotalsPanel.add(ibcNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bxiDataSet);
    bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");
    gridPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.columnWidths = new int[] {0, 7};
    gridPanel.setLayout(gridBagLayout4);
    bxiFooterPanel.add(gridPanel, BorderLayout.EAST);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    gridPanel.add(lineCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    lineCountValueLabel = new JLabel();
    lineCountValueLabel.setText("0");
    gridPanel.add(lineCountValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiInputContainerPanel = new JPanel();
    bxiInputContainerPanel.setLayout(new BorderLayout());
    bxiFooterPanel.add(bxiInputContainerPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    productBxiInputPanel.setVisible(false);
    bxiInputContainerPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout3);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        basicInfoPanel, null);
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    nameField = new JdbTextField();
    nameField.setEditable(false);
    nameField.setDataSet(masterDataSet);
    nameField.setColumnName("TTL_QTY");
    nameField.setColumns(8);
    basicInfoPanel.add(nameField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    dateLabel = new JLabel();
    dateLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
    basicInfoPanel.add(dateLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    amountField = new JdbTextField();
    amountField.setColumns(8);
    amountField.setEditable(false);
    amountField.setDataSet(masterDataSet);
    amountField.setColumnName("TTL_BOX");
    basicInfoPanel.add(amountField, new GridBagConstraints(5, 1, 1, 1, 1.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    quantityLabel = new JLabel();
    quantityLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
    basicInfoPanel.add(quantityLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    codeDescField = new JdbTextField();
    codeDescField.setEditable(false);
    codeDescField.setDataSet(masterDataSet);
    codeDescField.setColumnName("TTL_VAL");
    codeDescField.setColumns(8);
    basicInfoPanel.add(codeDescField, new GridBagConstraints(8, 1, 1, 1, 1.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    priceLabel = new JLabel();
    priceLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
    basicInfoPanel.add(priceLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxField = new JdbTextField();
    ttlTaxField.setEditable(false);
    ttlTaxField.setDataSet(masterDataSet);
    ttlTaxField.setColumnName("TTL_TAX");
    basicInfoPanel.add(ttlTaxField, new GridBagConstraints(2, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ownerLabel = new JLabel();
    ownerLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
    basicInfoPanel.add(ownerLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    mkUnitPriceField = new JdbTextField();
    mkUnitPriceField.setEditable(false);
    mkUnitPriceField.setDataSet(masterDataSet);
    mkUnitPriceField.setColumnName("TTL_MKV");
    basicInfoPanel.add(mkUnitPriceField, new GridBagConstraints(5, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlWgtLabel = new JLabel();
    ttlWgtLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_WGT"));
    basicInfoPanel.add(ttlWgtLabel, new GridBagConstraints(7, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rowField = new JdbTextField();
    rowField.setEditable(false);
    rowField.setDataSet(masterDataSet);
    rowField.setColumnName("TTL_WGT");
    basicInfoPanel.add(rowField, new GridBagConstraints(8, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    refLabel = new JLabel();
    basicInfoPanel.add(refLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    refLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_QTY"));
    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setEditable(false);
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_BOX"));
    basicInfoPanel.add(codeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    priceField = new JdbTextField();
    priceField.setEditable(false);
    priceField.setDataSet(masterDataSet);
    priceField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(priceField, new GridBagConstraints(5, 5, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    itemLabel = new JLabel();
    basicInfoPanel.add(itemLabel, new GridBagConstraints(7, 5, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    itemLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_VAL"));
    fnlPriceField = new JdbTextField();
    fnlPriceField.setEditable(false);
    fnlPriceField.setDataSet(masterDataSet);
    fnlPriceField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(fnlPriceField, new GridBagConstraints(8, 5, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    extraLabel = new JLabel();
    basicInfoPanel.add(extraLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    extraLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_TAX"));
    ttlDelivTaxField = new JdbTextField();
    ttlDelivTaxField.setEditable(false);
    ttlDelivTaxField.setDataSet(masterDataSet);
    ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(ttlDelivTaxField, new GridBagConstraints(2, 7, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    refLabel2 = new JLabel();
    basicInfoPanel.add(refLabel2, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    refLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_MKV"));
    mkDeliveryValueField = new JdbTextField();
    mkDeliveryValueField.setEditable(false);
    mkDeliveryValueField.setDataSet(masterDataSet);
    mkDeliveryValueField.setColumnName("TTL_DELIV_MKV");
    basicInfoPanel.add(mkDeliveryValueField, new GridBagConstraints(5, 7, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ownerLabel2 = new JLabel();
    basicInfoPanel.add(ownerLabel2, new GridBagConstraints(7, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ownerLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_WGT"));
    ownerField = new JdbTextField();
    ownerField.setEditable(false);
    ownerField.setDataSet(masterDataSet);
    ownerField.setColumnName("TTL_DELIV_WGT");
    basicInfoPanel.add(ownerField, new GridBagConstraints(9, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    senderLabel = new JLabel();
    basicInfoPanel.add(senderLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    senderLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_QTY"));
    senderField = new JdbTextField();
    senderField.setEditable(false);
    senderField.setDataSet(masterDataSet);
    senderField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(senderField, new GridBagConstraints(2, 9, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    titleLabel = new JLabel();
    titleLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_BOX"));
    basicInfoPanel.add(titleLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    quantityField = new JdbTextField();
    quantityField.setEditable(false);
    quantityField.setDataSet(masterDataSet);
    quantityField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(quantityField, new GridBagConstraints(5, 9, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    priceLabel2 = new JLabel();
    basicInfoPanel.add(priceLabel2, new GridBagConstraints(7, 9, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    priceLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_VAL"));
    rcvVal = new JdbTextField();
    rcvVal.setEditable(false);
    rcvVal.setDataSet(masterDataSet);
    rcvVal.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(rcvVal, new GridBagConstraints(8, 9, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    remarkLabel = new JLabel();
    remarkLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_TAX"));
    basicInfoPanel.add(remarkLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    reasonField = new JdbTextField();
    reasonField.setEditable(false);
    reasonField.setDataSet(masterDataSet);
    reasonField.setColumnName("TTL_RCV_TAX");
    basicInfoPanel.add(reasonField, new GridBagConstraints(2, 11, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    countLabel2 = new JLabel();
    basicInfoPanel.add(countLabel2, new GridBagConstraints(4, 11, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    countLabel2.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_MKV"));
    rcvMkvField = new JdbTextField();
    rcvMkvField.setEditable(false);
    rcvMkvField.setDataSet(masterDataSet);
    rcvMkvField.setColumnName("TTL_RCV_MKV");
    basicInfoPanel.add(rcvMkvField, new GridBagConstraints(5, 11, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    rcvWgtLabel = new JLabel();
    basicInfoPanel.add(rcvWgtLabel, new GridBagConstraints(7, 11, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvWgtLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_WGT"));
    rcvWgtField = new JdbTextField();
    rcvWgtField.setEditable(false);
    rcvWgtField.setDataSet(masterDataSet);
    rcvWgtField.setColumnName("TTL_RCV_WGT");
    basicInfoPanel.add(rcvWgtField, new GridBagConstraints(8, 11, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    createdDateCaption = new JLabel();
    createdDateCaption.setText(DataModel.getDefault().getLabel("IBO.OP_TIME"));
    basicInfoPanel.add(createdDateCaption, new GridBagConstraints(1, 13, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    createdDateField = new JdbTextField();
    createdDateField.setColumns(8);
    createdDateField.setDataSet(masterDataSet);
    createdDateField.setColumnName("OP_TIME");
    createdDateField.setEditable(false);
    basicInfoPanel.add(createdDateField, new GridBagConstraints(2, 13, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    createdDateLabel = new JLabel();
    createdDateLabel.setText(DataModel.getDefault().getLabel("IBO.CHK_TIME"));
    basicInfoPanel.add(createdDateLabel, new GridBagConstraints(4, 13, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumnName("CHK_TIME");
    chkTimeField.setEditable(false);
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicInfoFillPanel = new JPanel();
    basicInfoFillPanel.setLayout(new BorderLayout());
    // The fill panel takes all spare vertical space (weighty 1.0), which keeps the field rows
    // above packed at the top.
    basicInfoPanel.add(basicInfoFillPanel, new GridBagConstraints(1, 15, 8, 1,
        0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout9 = new GridBagLayout();
    gridBagLayout9.rowHeights = new int[] {5, 0, 5};
    gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    controlInfoPanel.setLayout(gridBagLayout9);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
        null, controlInfoPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledField = new JdbTextField();
    bxiEnabledField.setEditable(false);
    bxiEnabledField.setDataSet(masterDataSet);
    bxiEnabledField.setColumnName("BXI_ENABLED_DESC");
    controlInfoPanel.add(bxiEnabledField, new GridBagConstraints(2, 1, 1, 1,
        1.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    drDiffJgdLabel = new JLabel();
    drDiffJgdLabel.setText(DataModel.getDefault().getLabel("IBC.DR_DIFF_JGD"));
    controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    drDiffJgdField = new JdbTextField();
    drDiffJgdField.setEditable(false);
    drDiffJgdField.setDataSet(masterDataSet);
    drDiffJgdField.setColumnName("DR_DIFF_JGD_DESC");
    controlInfoPanel.add(drDiffJgdField, new GridBagConstraints(5, 1, 1, 1,
        1.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    iboKindLabel = new JLabel();
    iboKindLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_KIND"));
    controlInfoPanel.add(iboKindLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    iboKindCombo = new JdbComboBox();
    iboKindCombo.setColumnName("IBO_KIND_DESC");
    iboKindCombo.setDataSet(masterDataSet);
    // An empty prototype keeps the combo's preferred width from following its longest entry. The
    // horizontal fill then sets its width.
    iboKindCombo.setPrototypeDisplayValue("");
    controlInfoPanel.add(iboKindCombo, new GridBagConstraints(8, 1, 1, 1, 1.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    controlInfoFillPanel = new JPanel();
    controlInfoFillPanel.setLayout(new BorderLayout());
    controlInfoPanel.add(controlInfoFillPanel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 1.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerPanel = new JPanel();
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    // Weight 1.0 on columns 2, 5 and 8 shares extra width among the three field columns only.
    gridBagLayout8.columnWeights = new double[] {
        0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D};
    gridBagLayout8.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5};
    gridBagLayout8.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    footerPanel.setLayout(gridBagLayout8);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
        footerPanel, null);
    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_MTHD"));
    footerPanel.add(delivMthdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivMthdCombo = new JdbComboBox();
    // A prototype of 8 'A' characters fixes the combo's preferred width at about eight characters.
    delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    delivMthdCombo.setDataSet(masterDataSet);
    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    footerPanel.add(delivMthdCombo, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    countLabel = new JLabel();
    countLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_PSTD"));
    footerPanel.add(countLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    countField = new JdbTextField();
    countField.setColumns(8);
    countField.setDataSet(masterDataSet);
    countField.setColumnName("DELIV_PSTD");
    footerPanel.add(countField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_PVN"));
    footerPanel.add(delivPvnLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivPvnField = new JdbTextField();
    delivPvnField.setColumns(8);
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    footerPanel.add(delivPvnField, new GridBagConstraints(2, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_CTY"));
    footerPanel.add(delivCtyLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivCtyField = new JdbTextField();
    delivCtyField.setColumns(8);
    delivCtyField.setDataSet(masterDataSet);
    delivCtyField.setColumnName("DELIV_CTY");
    footerPanel.add(delivCtyField, new GridBagConstraints(5, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    delivDistLabel = new JLabel();
    delivDistLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_DIST"));
    footerPanel.add(delivDistLabel, new GridBagConstraints(7, 3, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivDistField = new JdbTextField();
    delivDistField.setColumns(8);
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    footerPanel.add(delivDistField, new GridBagConstraints(8, 3, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("IBO.DELIV_ADDR"));
    footerPanel.add(delivAddrLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D,
        0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivAddrPanel = new JPanel();
    delivAddrPanel.setLayout(new BorderLayout());
    footerPanel.add(delivAddrPanel, new GridBagConstraints(2, 5, 7, 1, 1.0D,
        0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    delivAddrField = new JdbTextField();
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrPanel.add(delivAddrField, BorderLayout.CENTER);
    delivAddrFindButton = new JdbButton();
    delivAddrFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivAddrFindButton.setIcon(new ImageIcon((getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png"))));
    delivAddrFindButton.setColumnName("DELIV_ADDR");
    delivAddrFindButton.setDataSet(masterDataSet);
    delivAddrPanel.add(delivAddrFindButton, BorderLayout.EAST);
    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel("IBO.RCVR_NAME"));
    footerPanel.add(rcvrNameLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvrNameField = new JdbTextField();
    rcvrNameField.setColumns(8);
    rcvrNameField.setDataSet(masterDataSet);
    rcvrNameField.setColumnName("RCVR_NAME");
    footerPanel.add(rcvrNameField, new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    rcvTelNumLabel = new JLabel();
    rcvTelNumLabel
        .setText(DataModel.getDefault().getLabel("IBO.RCVR_TEL_NUM"));
    footerPanel.add(rcvTelNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    payField = new JdbTextField();
    payField.setColumns(8);
    payField.setDataSet(masterDataSet);
    payField.setColumnName("RCVR_TEL_NUM");
    footerPanel.add(payField, new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    attributePanel = new JPanel();
    detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null,
        attributePanel, null);
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    gridBagLayout11.rowHeights = new int[] {5, 0, 5};
    gridBagLayout11.columnWidths = new int[] {5, 0, 5};
    attributePanel.setLayout(gridBagLayout11);
    propertyListPanel = new PropertyListPanel();
    attributePanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1,
        1.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    propertyFillPanel = new JPanel();
    attributePanel.add(propertyFillPanel, new GridBagConstraints(1, 2, 1, 1,
        1.0D, 1.0D, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    headerPanel = new JPanel();
    headerPanel.setLayout(new BorderLayout());
    footerPanel.add(headerPanel,
        new GridBagConstraints(1, 8, 1, 1, 1.0D, 1.0D,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("IBO.REMARKS"), null,
        remarksPanel, null);
    memoScroll = new JScrollPane();
    remarksPanel.add(memoScroll, BorderLayout.CENTER);
    memoArea = new JdbTextArea();
    memoArea.setDataSet(masterDataSet);
    memoArea.setColumnName("REMARKS");
    memoScroll.setViewportView(memoArea);
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(
        1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyValueLabel = new JdbLabel();
    // The label starts at "0" and later shows TTL_QTY_SUM from the master data set.
    footerTtlQtyValueLabel.setText("0");
    footerTtlQtyValueLabel.setDataSet(masterDataSet);
    footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValueLabel, new GridBagConstraints(
        2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValValueLabel = new JdbLabel();
    footerTtlValValueLabel.setText("0");
    footerTtlValValueLabel.setDataSet(masterDataSet);
    footerTtlValValueLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValueLabel,
        new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerFillPanel = new JPanel();
    footerExtendedPanel.add(footerFillPanel,
        new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction replaces the menu text with the action's name. The text shown comes from whichever
    // of setText and setAction runs last.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    menuPrint = new JMenuItem();
    menuPrint.setText(DataModel.getDefault().getCaption("REDO"));
    menuPrint.setAction(redoAction);
    extOpMenu.add(menuPrint);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    menuRefresh = new JMenuItem();
    menuRefresh.setText(DataModel.getDefault().getCaption("UNCHECK"));
    menuRefresh.setAction(uncheckAction);
    extOpMenu.add(menuRefresh);
    extOpMenu.addSeparator();
    menuDelete = new JMenuItem();
    menuDelete.setText(DataModel.getDefault().getCaption("SUSPEND"));
    menuDelete.setAction(suspendAction);
    extOpMenu.add(menuDelete);
    menuEdit = new JMenuItem();
    menuEdit.setAction(resumeAction);
    // Here setText runs after setAction, so this caption is the one displayed.
    menuEdit.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(menuEdit);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    importMenuItem = new JMenuItem();
    importMenuItem.setAction(importIbcAction);
    importMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption("IBC")));
    extOpMenu.add(importMenuItem);
    extOpMenu.addSeparator();
    extOpMenuItemTail = new JMenuItem();
    // These two items take their text only from their actions.
    extOpMenuItemTail.setAction(completeReceiveAction);
    extOpMenu.add(extOpMenuItemTail);
    extOpMenuItemLast = new JMenuItem();
    extOpMenuItemLast.setAction(restartReceiveAction);
    extOpMenu.add(extOpMenuItemLast);
  }

}
