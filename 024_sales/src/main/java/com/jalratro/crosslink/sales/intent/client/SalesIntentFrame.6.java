package com.jalratro.crosslink.sales.intent.client;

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

public class SalesIntentFrame extends MasterDetailFrame {
    private JdbTextField sliAutoChkField;
    private JLabel sliAutoChkLabel;
    private JdbTextField sliAutoGenDescField;
    private JLabel sliAutoGenLabel;
    private JdbLabel boxSumLabel;
    private JLabel bxiBoxLabel;
    private JLabel rowCountValueLabel;
    private JLabel remarkLabel;
    private JPanel leftPanel;
    private JPanel centerPanel;
    private JPanel bxiFooterPanel;
    private JdbTable bxiTable;
    private TableScrollPane tableScrollPane;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JdbTextField ttlTaxField;
    private JLabel ttlTaxLabel;
    private JdbDatePicker reqdDatePicker;
    private JLabel reqdDateLabel;
    private JdbTextField amountTextField;
    private JLabel amountLabel;
    private JdbButton selectButton;
    private JdbTextField tfrNumField;
    private JPanel namePanel;
    private JLabel nameLabel;
    private JdbComboBox bxiEnabledCombo;
    private JLabel bxiEnabledLabel;
    private JdbComboBox rqdCtrlCombo;
    private JLabel rqdCtrlLabel;
    private JdbTextField codeTextField;
    private JLabel codeLabel;
    private JdbButton lookupButton;
    private JdbTextField vendeeNumField;
    private JPanel quantityPanel;
    private JLabel quantityLabel;
    private JdbTextField priceTextField;
    private JLabel priceLabel;
    private JdbLabel totalLabel;
    private JdbLabel oprCodeLabel;
    private JPanel buttonPanel;
    private JPanel bottomPanel;
    private JdbLabel currencyLabel;
    private JLabel cancelLabel;
    private JLabel suspendLabel;
    private JMenuItem abolishMenuItem;
    private JMenuItem transferToPuiMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel inputPanelHolder;
    private JdbTextArea remarkTextArea;
    private JScrollPane remarkScrollPane;
    private JPanel checkPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox assistInputCheckBox;
    private JCheckBox assistInfoCheckBox;
    private JLabel checkLabel;
    private JdbLabel checkValueLabel;
    private JLabel oprLabel;
    private JdbLabel detailMkvSumLabel;
    private JLabel detailTtlMkvLabel;
    private JdbLabel detailTaxSumLabel;
    private JLabel detailTtlTaxLabel;
    private JdbLabel infoLabel;
    private JLabel detailTtlValLabel;
    private JdbLabel detailQtySumLabel;
    private JLabel detailTtlQtyLabel;
    private JdbComboBox sliTypeCombo;
    private JLabel sliTypeLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JdbTextField sliNumField;
    private JLabel sliNumLabel;
    private JPanel basicInfoPanel;
    private JPanel detailSummaryFillerPanel;
    private JdbTextField chkTimeField;
    private JLabel chkTimeLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JdbTextField ttlMkvField;
    private JdbTextField ttlBoxField;
    private JdbTextField ttlValField;
    private JdbTextField ttlQtyField;
    private JLabel ttlMkvLabel;
    private JLabel ttlBoxLabel;
    private JLabel ttlValLabel;
    private JLabel ttlQtyLabel;
    private JLabel puiGenLabel;
    private JdbTextField puiGenField;
    private JdbTextField puiAutoChkField;
    private JLabel puiAutoChkLabel;
    private JdbTextField puiAutoGenField;
    private JLabel puiAutoGenLabel;
    private JPanel basicInfoFillerPanel;
    private JLabel vdeInvdLabel;
    private JdbTextField rcvWarehNameField;
    private JLabel rcvWarehNameLabel;
    private JdbButton rcvWarehButton;
    private JdbTextField rcvWarehNumField;
    private JPanel rcvWarehPanel;
    private JLabel rcvWarehNumLabel;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehNameLabel;
    private JdbButton delivWarehButton;
    private JdbTextField delivWarehNumField;
    private JPanel delivWarehPanel;
    private JLabel delivWarehNumLabel;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet sliTypeDataSet;
    private StorageDataSet rqdCtrlDataSet;
    private StorageDataSet srcDocTypeDataSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private TdDataSet bxiTdDataSet;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel bxiInputPanelHolder;
    private JCheckBox autoCheckBox;
    private JdbTextField vdeInvdField;
    private JPanel footerFillerPanel;
    private JdbLabel footerTtlValSumLabel;
    private JLabel footerTtlValLabel;
    private JdbLabel footerTtlQtySumLabel;
    private JLabel footerTtlQtyLabel;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet ordTypeDataSet;
    private StorageDataSet prodCatDataSet;
    private JPanel controlInfoPanel;
    private JPanel controlInfoFillerPanel;
    private JPanel otherInfoPanel;
    private JPanel otherInfoFillerPanel;
    private JLabel ordTypeLabel;
    private JdbComboBox ordTypeCombo;
    private JdbTextField prodCatNameField;
    private JLabel prodCatNameLabel;
    private JdbButton prodCatButton;
    private JdbTextField prodCatIdField;
    private JPanel prodCatPanel;
    private JLabel prodCatIdLabel;
    private JLabel tranUnitNumLabel;
    private JPanel tranUnitPanel;
    private JdbTextField tranUnitNumField;
    private JdbButton tranUnitButton;
    private JLabel tranUnitNameLabel;
    private JdbTextField tranUnitNameField;
    private JdbTextField srcDocUnitNameField;
    private JdbTextField srcDocUnitCodeField;
    private JLabel srcDocUnitNameLabel;
    private JLabel srcDocUnitCodeLabel;
    private JdbTextField srcDocNumField;
    private JdbButton srcDocNumButton;
    private JPanel srcDocNumPanel;
    private JLabel srcDocNumLabel;
    private JLabel bxiTtlValLabel;

    // Builds the data set columns and lays out the master, detail, BXI and footer areas.
    private void buildLayout() throws Exception {
        // These code tables are created empty here and used as pick-list sources by the master and
        // detail columns below. The pick lists only store references to them, so they must exist
        // before any column refers to them.
        rqdCtrlDataSet = new StorageDataSet();
        sliTypeDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        srcDocTypeDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        ordTypeDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        // Each master column takes its type and caption from a model key "TABLE.FIELD" in the
        // shared DataModel. Its column name becomes the part after the dot unless setColumnName
        // overrides it. Widgets further down bind by that short name, for example "SLI_NUM".
        Column masterColumn0 = new Column();
        // A hidden ID column. It still travels with the row but does not appear in the list table.
        masterColumn0.setVisible(0);
        masterColumn0.setModel("SLI.UNIT_ID");

        Column masterColumn1 = new Column();
        masterColumn1.setVisible(0);
        masterColumn1.setModel("SYS_UNIT.UNIT_CODE");

        Column masterColumn2 = new Column();
        masterColumn2.setVisible(0);
        masterColumn2.setModel("SYS_UNIT.UNIT_NAME");

        Column masterColumn3 = new Column();
        masterColumn3.setModel("SLI.SLI_NUM");

        Column masterColumn4 = new Column();
        masterColumn4.setModel("PSI.DOC_DATE");

        // The change listener on SLI_TYPE is attached before the data set is opened, so it fires
        // for every later edit of this field.
        Column masterColumn5 = new Column();
        masterColumn5.addColumnChangeListener(new MasterDataSetSliTypeColumnChangeListener());
        masterColumn5.setVisible(0);
        masterColumn5.setModel("SLI.SLI_TYPE");

        // The SLI_TYPE_DESC pick list looks up DESCRIPTION in sliTypeDataSet where SLI_TYPE
        // matches this row's SLI_TYPE. Picking a description writes SLI_TYPE back, which then
        // triggers the SLI_TYPE listener above. The final true makes it a lookup-only display of
        // the code table's text.
        Column masterColumn6 = new Column();
        masterColumn6.setPickList(new PickListDescriptor(
                                  sliTypeDataSet,
                                  new String[] {"SLI_TYPE"},
                                  new String[] {"DESCRIPTION"},
                                  new String[] {"SLI_TYPE"}, "DESCRIPTION", true));
        masterColumn6.setModel("SLI_TYPE.SLI_TYPE_DESC");

        Column masterColumn7 = new Column();
        masterColumn7.setVisible(0);
        masterColumn7.setModel("PSI.PSI_TYPE");

        Column masterColumn8 = new Column();
        masterColumn8.setModel("SLI.PSI_NUM");

        Column masterColumn9 = new Column();
        masterColumn9.setVisible(0);
        masterColumn9.setModel("PSI.VENDEE_ID");

        Column masterColumn10 = new Column();
        masterColumn10.setVisible(0);
        masterColumn10.setModel("PSI.VENDEE_ID");

        // Vendee number is custom-editable: its edit listener opens a chooser instead of free
        // typing, and its change listener reacts to the chosen number. The hidden VENDEE_ID
        // columns go with it.
        Column masterColumn11 = new Column();
        masterColumn11.setCustomEditable(true);
        masterColumn11.setModel("VENDEE.VENDEE_NUM");
        masterColumn11.addColumnCustomEditListener(new MasterDataSetVendeeNumColumnCustomEditListener());
        masterColumn11.addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());

        Column masterColumn12 = new Column();
        masterColumn12.setModel("VENDEE.VENDEE_NAME");

        Column masterColumn13 = new Column();
        masterColumn13.setVisible(0);
        masterColumn13.setModel("PSI.VDE_INVD");

        // The many *_DESC columns on booleanDataSet all share one CODE/DESCRIPTION table. Each one
        // maps its own hidden flag column (here VDE_INVD) to the CODE key. A new yes/no flag only
        // needs another such pair, with no new code table.
        Column masterColumn14 = new Column();
        masterColumn14.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"VDE_INVD"}, "DESCRIPTION", true));
        masterColumn14.setModel("SYS_CODE_DESC.VDE_INVD_DESC");

        Column masterColumn15 = new Column();
        masterColumn15.setVisible(0);
        masterColumn15.setModel("PSI.RCV_WAREH_ID");

        // The receiving warehouse number has a custom-edit listener and a change listener, like
        // the delivering warehouse and transfer-unit numbers. The warehouse name beside it is a
        // plain display column filled when the number changes.
        Column masterColumn16 = new Column();
        masterColumn16.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        masterColumn16.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
        masterColumn16.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column masterColumn17 = new Column();
        masterColumn17.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column masterColumn18 = new Column();
        masterColumn18.setVisible(0);
        masterColumn18.setModel("PSI.PUI_AUTO_GEN");

        Column masterColumn19 = new Column();
        masterColumn19.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"PUI_AUTO_GEN"}, "DESCRIPTION", true));
        masterColumn19.setModel("SYS_CODE_DESC.PUI_AUTO_GEN_DESC");

        Column masterColumn20 = new Column();
        masterColumn20.setVisible(0);
        masterColumn20.setModel("PSI.PUI_AUTO_CHK");

        Column masterColumn21 = new Column();
        masterColumn21.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"PUI_AUTO_CHK"}, "DESCRIPTION", true));
        masterColumn21.setModel("SYS_CODE_DESC.PUI_AUTO_CHK_DESC");

        Column masterColumn22 = new Column();
        masterColumn22.setVisible(0);
        masterColumn22.setModel("PSI.SLI_GEN");

        Column masterColumn23 = new Column();
        masterColumn23.setVisible(0);
        masterColumn23.setModel("PSI.PUI_GEN");

        Column masterColumn24 = new Column();
        masterColumn24.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"PUI_GEN"}, "DESCRIPTION", true));
        masterColumn24.setModel("SYS_CODE_DESC.PUI_GEN_DESC");

        Column masterColumn25 = new Column();
        masterColumn25.setVisible(0);
        masterColumn25.setModel("PSI.DELIV_WAREH_ID");

        Column masterColumn26 = new Column();
        masterColumn26.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        masterColumn26.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        masterColumn26.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column masterColumn27 = new Column();
        masterColumn27.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        // TRAN_UNIT_ID comes from PSC rather than PSI and is not hidden, unlike most other ID
        // columns in this set.
        Column masterColumn28 = new Column();
        masterColumn28.setModel("PSC.TRAN_UNIT_ID");

        Column masterColumn29 = new Column();
        masterColumn29.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
        masterColumn29.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
        masterColumn29.setCustomEditable(true);
        masterColumn29.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column masterColumn30 = new Column();
        masterColumn30.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column masterColumn31 = new Column();
        masterColumn31.setVisible(0);
        masterColumn31.setModel("PSI.SLI_AUTO_GEN");

        Column masterColumn32 = new Column();
        masterColumn32.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"SLI_AUTO_GEN"}, "DESCRIPTION", true));
        masterColumn32.setModel("SYS_CODE_DESC.SLI_AUTO_GEN_DESC");

        Column masterColumn33 = new Column();
        masterColumn33.setVisible(0);
        masterColumn33.setModel("PSI.SLI_AUTO_CHK");

        Column masterColumn34 = new Column();
        masterColumn34.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"SLI_AUTO_CHK"}, "DESCRIPTION", true));
        // This column is both a pick list and calc type 3. It is the lookup kind, so its value
        // comes from booleanDataSet rather than from stored data.
        masterColumn34.setCalcType(3);
        masterColumn34.setModel("SYS_CODE_DESC.SLI_AUTO_CHK_DESC");

        Column masterColumn35 = new Column();
        masterColumn35.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
        masterColumn35.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
        masterColumn35.setModel("PSI.TFR_NUM");

        Column masterColumn36 = new Column();
        masterColumn36.setModel("TFR.TFR_NAME");

        // The RQD_CTRL change listener reacts to the required-date control code. The combo in the
        // control tab edits RQD_CTRL_DESC, and the pick list writes the chosen code back here.
        Column masterColumn37 = new Column();
        masterColumn37.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
        masterColumn37.setVisible(0);
        masterColumn37.setModel("PSI.RQD_CTRL");

        Column masterColumn38 = new Column();
        masterColumn38.setPickList(new PickListDescriptor(
                                   rqdCtrlDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"RQD_CTRL"}, "DESCRIPTION", true));
        masterColumn38.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

        Column masterColumn39 = new Column();
        masterColumn39.setModel("PSI.REQD_DATE");

        Column masterColumn40 = new Column();
        masterColumn40.setVisible(0);
        masterColumn40.setModel("PSI.SRC_DOC_TYPE");

        Column masterColumn41 = new Column();
        masterColumn41.setPickList(new PickListDescriptor(
                                   srcDocTypeDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"SRC_DOC_TYPE"}, "DESCRIPTION", true));
        masterColumn41.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column masterColumn42 = new Column();
        masterColumn42.setVisible(0);
        masterColumn42.setModel("PSI.SRC_DOC_UNIT_ID");

        Column masterColumn43 = new Column();
        masterColumn43.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

        Column masterColumn44 = new Column();
        masterColumn44.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column masterColumn45 = new Column();
        masterColumn45.setModel("PSI.SRC_DOC_NUM");

        // The product category ID has its own custom-edit and change listeners. PROD_CAT_NAME
        // below is a lookup on prodCatDataSet keyed by this same ID.
        Column masterColumn46 = new Column();
        masterColumn46.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
        masterColumn46.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
        masterColumn46.setModel("PSC.PROD_CAT_ID");

        Column masterColumn47 = new Column();
        // Lookup calc type: the category name shown is read from prodCatDataSet and is not stored
        // on the row.
        masterColumn47.setCalcType(3);
        masterColumn47.setPickList(new PickListDescriptor(
                                   prodCatDataSet,
                                   new String[] {"PROD_CAT_ID"},
                                   new String[] {"PROD_CAT_NAME"},
                                   new String[] {"PROD_CAT_ID"}, "PROD_CAT_NAME", true));
        masterColumn47.setModel("PROD_CAT.PROD_CAT_NAME");

        Column masterColumn48 = new Column();
        masterColumn48.setModel("PSC.ORD_TYPE");
        masterColumn48.setVisible(0);

        Column masterColumn49 = new Column();
        masterColumn49.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
        masterColumn49.setPickList(new PickListDescriptor(
                                   ordTypeDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"ORD_TYPE"}, "DESCRIPTION", true));

        Column masterColumn50 = new Column();
        masterColumn50.setModel("PSI.TTL_QTY");

        Column masterColumn51 = new Column();
        masterColumn51.setModel("PSI.TTL_BOX");

        Column masterColumn52 = new Column();
        masterColumn52.setModel("PSI.TTL_VAL");

        Column masterColumn53 = new Column();
        masterColumn53.setModel("PSI.TTL_TAX");

        Column masterColumn54 = new Column();
        masterColumn54.setModel("PSI.TTL_MKV");

        Column masterColumn55 = new Column();
        masterColumn55.setVisible(0);
        masterColumn55.setModel("PSI.OPR_ID");

        Column masterColumn56 = new Column();
        masterColumn56.setModel("OPR.OPR_CODE");

        Column masterColumn57 = new Column();
        masterColumn57.setModel("OPR.OPR_NAME");

        Column masterColumn58 = new Column();
        masterColumn58.setModel("PSI.OP_TIME");

        Column masterColumn59 = new Column();
        masterColumn59.setVisible(0);
        masterColumn59.setModel("SLI.CHKR_ID");

        Column masterColumn60 = new Column();
        masterColumn60.setModel("CHKR.CHKR_NUM");

        Column masterColumn61 = new Column();
        masterColumn61.setModel("CHKR.CHKR_NAME");

        Column masterColumn62 = new Column();
        masterColumn62.setModel("SLI.CHK_TIME");

        Column masterColumn63 = new Column();
        masterColumn63.setVisible(0);
        masterColumn63.setModel("PSI.EFFECTIVE");

        Column masterColumn64 = new Column();
        masterColumn64.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
        masterColumn64.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column masterColumn65 = new Column();
        masterColumn65.setVisible(0);
        masterColumn65.setModel("PSI.PROGRESS");

        Column masterColumn66 = new Column();
        masterColumn66.setPickList(new PickListDescriptor(
                                   progressDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"PROGRESS"}, "DESCRIPTION", true));
        masterColumn66.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column masterColumn67 = new Column();
        masterColumn67.setVisible(0);
        masterColumn67.setModel("SLI.SUSPENDED");

        Column masterColumn68 = new Column();
        masterColumn68.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"SUSPENDED"}, "DESCRIPTION", true));
        masterColumn68.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column masterColumn69 = new Column();
        masterColumn69.setVisible(0);
        masterColumn69.setModel("PSI.CANCELLED");

        Column masterColumn70 = new Column();
        masterColumn70.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"CANCELLED"}, "DESCRIPTION", true));
        masterColumn70.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        // Toggling BXI_ENABLED fires this listener. The BXI tab and its actions depend on this
        // flag, so the listener must stay attached before open().
        Column masterColumn71 = new Column();
        masterColumn71.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        masterColumn71.setVisible(0);
        masterColumn71.setModel("PSI.BXI_ENABLED");

        Column masterColumn72 = new Column();
        masterColumn72.setPickList(new PickListDescriptor(
                                   booleanDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
        masterColumn72.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        // The starting and ending document numbers are read-only. Their values come from
        // elsewhere, and they are only shown here.
        Column masterColumn73 = new Column();
        masterColumn73.setEditable(false);
        masterColumn73.setModel("PSI.ST_PSI_NUM");

        Column masterColumn74 = new Column();
        masterColumn74.setVisible(0);
        masterColumn74.setModel("PSC.ST_UNIT_ID");

        Column masterColumn75 = new Column();
        masterColumn75.setModel("ST_UNIT.ST_UNIT_NUM");

        Column masterColumn76 = new Column();
        masterColumn76.setModel("ST_UNIT.ST_UNIT_NAME");

        Column masterColumn77 = new Column();
        masterColumn77.setVisible(0);
        masterColumn77.setModel("PSC.ST_WAREH_ID");

        Column masterColumn78 = new Column();
        masterColumn78.setModel("ST_WAREH.ST_WAREH_NUM");

        Column masterColumn79 = new Column();
        masterColumn79.setModel("ST_WAREH.ST_WAREH_NAME");

        Column masterColumn80 = new Column();
        masterColumn80.setEditable(false);
        masterColumn80.setModel("PSI.END_PSI_NUM");

        Column masterColumn81 = new Column();
        masterColumn81.setModel("PSI.REMARKS");

        // The aggregate columns reuse the model of the field they total, so they inherit its type
        // and scale, but they get a distinct name. TTL_QTY_SUM adds up TTL_QTY over all master
        // rows, with a null group meaning "whole data set". For example, three rows with
        // quantities 10, 5 and 7 give 22. The footer label reads this column.
        Column masterColumn82 = new Column();
        masterColumn82.setModel("PSI.TTL_QTY");
        masterColumn82.setColumnName("TTL_QTY_SUM");
        masterColumn82.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        // Calc type 2 is the aggregate kind, so the value is kept up to date as rows change and is
        // never entered.
        masterColumn82.setCalcType(2);

        Column masterColumn83 = new Column();
        masterColumn83.setModel("PSI.TTL_VAL");
        masterColumn83.setColumnName("TTL_VAL_SUM");
        masterColumn83.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        masterColumn83.setCalcType(2);

        // The order here sets the physical column order of the master data set, and it is not the
        // order of declaration. The warehouse and transfer-unit columns come before the vendee
        // columns. Code that reads columns by index would depend on this order; code that reads by
        // name would not. Every column built above must appear here exactly once, or it is left
        // out of the set.
        masterDataSet.setColumns(new Column[] {
                masterColumn0, masterColumn1, masterColumn2, masterColumn3, masterColumn4,
                masterColumn5, masterColumn6, masterColumn7, masterColumn8,
                masterColumn25, masterColumn26, masterColumn27, masterColumn28, masterColumn29, masterColumn30,
                masterColumn18, masterColumn19, masterColumn20, masterColumn21,
                masterColumn9, masterColumn10, masterColumn11, masterColumn12,
                masterColumn15, masterColumn16, masterColumn17,
                masterColumn13, masterColumn14,
                masterColumn31, masterColumn32, masterColumn22, masterColumn23, masterColumn24,
                masterColumn33, masterColumn34,
                masterColumn35, masterColumn36,
                masterColumn37, masterColumn38,
                masterColumn39, masterColumn40,
                masterColumn41, masterColumn42, masterColumn43, masterColumn44,
                masterColumn45, masterColumn46, masterColumn47, masterColumn48,
                masterColumn49, masterColumn50, masterColumn51, masterColumn52, masterColumn53,
                masterColumn54, masterColumn55, masterColumn56, masterColumn57, masterColumn58,
                masterColumn59, masterColumn60, masterColumn61, masterColumn62, masterColumn63,
                masterColumn64, masterColumn65, masterColumn66, masterColumn67, masterColumn68,
                masterColumn69, masterColumn70, masterColumn71, masterColumn72, masterColumn73,
                masterColumn74, masterColumn75, masterColumn76,
                masterColumn77, masterColumn78, masterColumn79,
                masterColumn80, masterColumn81,
                masterColumn82,
                masterColumn83});
        // The master set is opened before the detail columns are built. Pick lists in the detail
        // set use code tables only, not the master, so this order carries no dependency the other
        // way.
        masterDataSet.open();

        // The color and spec tables are shared by the detail and BXI sets. Both sets' code/name
        // pick lists read from the same instances, so reloading one table changes the lookups in
        // both grids.
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        Column detailColumn84 = new Column();
        detailColumn84.setVisible(0);
        detailColumn84.setModel("PSI_DTL.PROD_ID");

        // Changing PROD_CODE fires this listener. Its custom-edit listener gives a product
        // chooser. The hidden PROD_ID, class and spec columns on the row are the ones the product
        // code fills in.
        Column detailColumn85 = new Column();
        detailColumn85.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        detailColumn85.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        detailColumn85.setCustomEditable(true);
        detailColumn85.setModel("PRODUCT.PROD_CODE");

        Column detailColumn86 = new Column();
        detailColumn86.setVisible(0);
        detailColumn86.setModel("PROD_CLS.PROD_CLS_ID");

        // The class code is hidden but still custom-editable and listened to. It can be set from
        // code or from the assist panels even though the grid does not show it.
        Column detailColumn87 = new Column();
        detailColumn87.setCustomEditable(true);
        detailColumn87.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        detailColumn87.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailColumn87.setVisible(0);
        detailColumn87.setModel("PROD_CLS.PROD_CLS_CODE");

        Column detailColumn88 = new Column();
        detailColumn88.setEditable(false);
        detailColumn88.setModel("PROD_CLS.PROD_NAME");

        Column detailColumn89 = new Column();
        detailColumn89.setVisible(0);
        detailColumn89.setModel("PROD_CLS.SPEC_GRP_ID");

        Column detailColumn90 = new Column();
        detailColumn90.setVisible(0);
        detailColumn90.setModel("PROD_CLS.QTY_DIGIT");

        // COLOR_ID drives both the color code and the color name lookups below. Its change
        // listener runs whenever a color is chosen, through the pick list or directly.
        Column detailColumn91 = new Column();
        detailColumn91.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        detailColumn91.setVisible(0);
        detailColumn91.setModel("COLOR.COLOR_ID");

        // The color code is both a pick list and custom-editable. The edit listener supplies the
        // chooser, and the pick list turns the chosen COLOR_CODE back into COLOR_ID.
        Column detailColumn92 = new Column();
        detailColumn92.setCustomEditable(true);
        detailColumn92.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        detailColumn92.setPickList(new PickListDescriptor(
                                   colorDataSet,
                                   new String[] {"COLOR_ID"},
                                   new String[] {"COLOR_CODE"},
                                   new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        detailColumn92.setVisible(0);
        detailColumn92.setModel("COLOR.COLOR_CODE");

        // The color name is lookup-only and read-only. It always follows COLOR_ID.
        Column detailColumn93 = new Column();
        detailColumn93.setEditable(false);
        detailColumn93.setPickList(new PickListDescriptor(
                                   colorDataSet,
                                   new String[] {"COLOR_ID"},
                                   new String[] {"COLOR_NAME"},
                                   new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        detailColumn93.setModel("COLOR.COLOR_NAME");

        Column detailColumn94 = new Column();
        detailColumn94.setVisible(0);
        detailColumn94.setModel("PRODUCT.SPEC_ID");

        // The spec code, number and name are three views on specDataSet keyed by the hidden
        // SPEC_ID. Only the name is shown by default.
        Column detailColumn95 = new Column();
        detailColumn95.setPickList(new PickListDescriptor(
                                   specDataSet,
                                   new String[] {"SPEC_ID"},
                                   new String[] {"SPEC_CODE"},
                                   new String[] {"SPEC_ID"},
                                   "SPEC_CODE", true));
        detailColumn95.setVisible(0);
        detailColumn95.setModel("SPEC.SPEC_CODE");

        Column detailColumn96 = new Column();
        detailColumn96.setPickList(new PickListDescriptor(
                                   specDataSet,
                                   new String[] {"SPEC_ID"},
                                   new String[] {"SPEC_NUM"},
                                   new String[] {"SPEC_ID"},
                                   "SPEC_NUM", true));
        detailColumn96.setVisible(0);
        detailColumn96.setModel("SPEC.SPEC_NUM");

        Column detailColumn97 = new Column();
        detailColumn97.setEditable(false);
        detailColumn97.setPickList(new PickListDescriptor(
                                   specDataSet,
                                   new String[] {"SPEC_ID"},
                                   new String[] {"SPEC_NAME"},
                                   new String[] {"SPEC_ID"},
                                   "SPEC_NAME", true));
        detailColumn97.setModel("SPEC.SPEC_NAME");

        // The edition code is hidden and custom-edited. EDITION_DESC right after it is the
        // read-only text looked up from editionDataSet.
        Column detailColumn98 = new Column();
        detailColumn98.setModel("PRODUCT.EDITION");
        detailColumn98.setCustomEditable(true);
        detailColumn98.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        detailColumn98.setVisible(0);
        Column detailColumn99 = new Column();
        detailColumn99.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailColumn99.setEditable(false);
        detailColumn99.setPickList(new PickListDescriptor(
                                   editionDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"EDITION"}, "DESCRIPTION", true));

        Column detailColumn100 = new Column();
        detailColumn100.setVisible(0);
        detailColumn100.setModel("PSI_DTL.LINE_NUM");

        // LINE_NUM and ROW_NUM are hidden sequence fields. MAX_LINE_NUM and MAX_ROW_NUM further
        // down aggregate them so the next number can be taken as max + 1. For example, lines 1, 2
        // and 5 give a maximum of 5, so the next line gets 6.
        Column detailColumn101 = new Column();
        detailColumn101.setVisible(0);
        detailColumn101.setModel("PSI_DTL.ROW_NUM");

        Column detailColumn102 = new Column();
        detailColumn102.setModel("PSI_DTL.REQD_DATE");

        // The price-related change listeners (unit price, discount rate, final price, tax rate,
        // market unit price, quantity) are each attached to their own column. Editing any one of
        // them recomputes the linked values. The computed VAL, TAX and MKV columns are read-only
        // so they can only change through these listeners.
        Column detailColumn103 = new Column();
        detailColumn103.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        detailColumn103.setModel("PSI_DTL.UNIT_PRICE");

        Column detailColumn104 = new Column();
        detailColumn104.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        detailColumn104.setModel("PSI_DTL.DISC_RATE");

        Column detailColumn105 = new Column();
        detailColumn105.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        detailColumn105.setModel("PSI_DTL.FNL_PRICE");

        Column detailColumn106 = new Column();
        detailColumn106.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        detailColumn106.setModel("PSI_DTL.TAX_RATE");

        Column detailColumn107 = new Column();
        detailColumn107.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
        detailColumn107.setModel("PSI_DTL.MK_UNIT_PRICE");

        Column detailColumn108 = new Column();
        detailColumn108.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        detailColumn108.setModel("PSI_DTL.QTY");

        Column detailColumn109 = new Column();
        detailColumn109.setEditable(false);
        detailColumn109.setModel("PSI_DTL.VAL");

        // TAX is read-only yet still has a change listener. It fires when the pricing listeners
        // write a new tax, not when a user types one.
        Column detailColumn110 = new Column();
        detailColumn110.setEditable(false);
        detailColumn110.setModel("PSI_DTL.TAX");
        detailColumn110.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
        Column detailColumn111 = new Column();
        detailColumn111.setEditable(false);
        detailColumn111.setModel("PSI_DTL.MKV");

        Column detailColumn112 = new Column();
        detailColumn112.setModel("PSI_DTL.REMARKS");

        // Hidden helper with no model: an aggregate of the largest LINE_NUM, typed explicitly with
        // precision 6 and scale 0 because it has no model to inherit a type from.
        Column detailColumn113 = new Column();
        detailColumn113.setVisible(0);
        detailColumn113.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        detailColumn113.setCalcType(2);
        detailColumn113.setScale(0);
        detailColumn113.setPrecision(6);
        detailColumn113.setDataType(10);
        detailColumn113.setColumnName("MAX_LINE_NUM");

        Column detailColumn114 = new Column();
        detailColumn114.setVisible(0);
        detailColumn114.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        detailColumn114.setCalcType(2);
        detailColumn114.setScale(0);
        detailColumn114.setPrecision(6);
        detailColumn114.setDataType(10);
        detailColumn114.setColumnName("MAX_ROW_NUM");

        // These four aggregates feed the detail summary labels by name: QTY_SUM, VAL_SUM, TAX_SUM
        // and MKV_SUM. Renaming any of them breaks its JdbLabel binding.
        Column detailColumn115 = new Column();
        detailColumn115.setModel("PSI_DTL.QTY");
        detailColumn115.setColumnName("QTY_SUM");
        detailColumn115.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailColumn115.setCalcType(2);
        Column detailColumn116 = new Column();
        detailColumn116.setModel("PSI_DTL.VAL");
        detailColumn116.setColumnName("VAL_SUM");
        detailColumn116.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        detailColumn116.setCalcType(2);
        Column detailColumn117 = new Column();
        detailColumn117.setModel("PSI_DTL.TAX");
        detailColumn117.setColumnName("TAX_SUM");
        detailColumn117.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        detailColumn117.setCalcType(2);
        Column detailColumn118 = new Column();
        detailColumn118.setModel("PSI_DTL.MKV");
        detailColumn118.setColumnName("MKV_SUM");
        detailColumn118.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
        detailColumn118.setCalcType(2);
        detailDataSet.setColumns(new Column[] {detailColumn84, detailColumn85,
                 detailColumn86, detailColumn87, detailColumn88, detailColumn89, detailColumn90,
                 detailColumn91, detailColumn92, detailColumn93, detailColumn94, detailColumn95,
                 detailColumn96, detailColumn97, detailColumn98, detailColumn99, detailColumn100,
                 detailColumn101, detailColumn102, detailColumn103, detailColumn104, detailColumn105,
                 detailColumn106, detailColumn107, detailColumn108, detailColumn109,
                 detailColumn110, detailColumn111, detailColumn112,
                 detailColumn113,
                 detailColumn114,
                 detailColumn115,
                 detailColumn116,
                 detailColumn117,
                 detailColumn118
                 });
        // The navigation listener is added after open(), so opening the set does not fire it. It
        // only sees later row moves.
        detailDataSet.open();
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        // The BXI set is its own storage set with no master link of its own. The grid shows it
        // through bxiTdDataSet further down, not directly.
        bxiDataSet = new StorageDataSet();
        Column bxiColumn119 = new Column();
        bxiColumn119.setVisible(0);
        bxiColumn119.setModel("PRODUCT.PROD_ID");

        Column bxiColumn120 = new Column();
        bxiColumn120.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiColumn120.setModel("PRODUCT.PROD_CODE");

        Column bxiColumn121 = new Column();
        bxiColumn121.setVisible(0);
        bxiColumn121.setModel("PSI_BXI.PROD_CLS_ID");

        Column bxiColumn122 = new Column();
        bxiColumn122.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiColumn122.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiColumn122.setCustomEditable(true);
        bxiColumn122.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxiColumn123 = new Column();
        bxiColumn123.setEditable(false);
        bxiColumn123.setModel("PROD_CLS.PROD_NAME");

        Column bxiColumn124 = new Column();
        bxiColumn124.setVisible(0);
        bxiColumn124.setModel("PROD_CLS.SPEC_GRP_ID");

        Column bxiColumn125 = new Column();
        bxiColumn125.setVisible(0);
        bxiColumn125.setModel("PROD_CLS.QTY_DIGIT");

        Column bxiColumn126 = new Column();
        bxiColumn126.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColumn126.setVisible(0);
        bxiColumn126.setModel("PSI_BXI.COLOR_ID");

        Column bxiColumn127 = new Column();
        bxiColumn127.setCustomEditable(true);
        bxiColumn127.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColumn127.setVisible(0);
        bxiColumn127.setPickList(new PickListDescriptor(
                                   colorDataSet,
                                   new String[] {"COLOR_ID"},
                                   new String[] {"COLOR_CODE"},
                                   new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        bxiColumn127.setModel("COLOR.COLOR_CODE");

        Column bxiColumn128 = new Column();
        bxiColumn128.setPickList(new PickListDescriptor(
                                   colorDataSet,
                                   new String[] {"COLOR_ID"},
                                   new String[] {"COLOR_NAME"},
                                   new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        bxiColumn128.setModel("COLOR.COLOR_NAME");
        bxiColumn128.setEditable(false);

        Column bxiColumn129 = new Column();
        bxiColumn129.setModel("PROD_CLS.EDITION");
        bxiColumn129.setCustomEditable(true);
        bxiColumn129.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        bxiColumn129.setVisible(0);
        Column bxiColumn130 = new Column();
        bxiColumn130.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiColumn130.setEditable(false);
        bxiColumn130.setPickList(new PickListDescriptor(
                                   editionDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"EDITION"}, "DESCRIPTION", true));

        Column bxiColumn131 = new Column();
        bxiColumn131.setVisible(0);
        bxiColumn131.setModel("PSI_BXI.EGN_STR");

        Column bxiColumn132 = new Column();
        bxiColumn132.setVisible(0);
        bxiColumn132.setModel("PSI_BXI.LINE_NUM");

        Column bxiColumn133 = new Column();
        bxiColumn133.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        bxiColumn133.setModel("PSI_DTL.MK_UNIT_PRICE");

        Column bxiColumn134 = new Column();
        bxiColumn134.setVisible(0);
        bxiColumn134.setModel("PSI_BXI.SAT_ID");

        Column bxiColumn135 = new Column();
        bxiColumn135.setModel("SAT.SAT_NUM");

        Column bxiColumn136 = new Column();
        bxiColumn136.setModel("SAT.SAT_NAME");
        bxiColumn136.setPickList(new PickListDescriptor(
                satDataSet,
                new String[] {"SAT_ID"},
                new String[] {"SAT_NAME"},
                new String[] {"SAT_ID"}, "SAT_NAME", true));

        bxiColumn136.setEditable(false);
        bxiColumn136.setVisible(0);

        Column bxiColumn137 = new Column();
        // The BLK_SPEC_* columns share the SPEC models but are renamed so they do not clash with
        // PRODUCT.SPEC_ID and SPEC.SPEC_NUM in the same set. The BLK_SPEC_NAME lookup is therefore
        // keyed by BLK_SPEC_ID, not SPEC_ID.
        bxiColumn137.setModel("SPEC.SPEC_ID");
        bxiColumn137.setColumnName("BLK_SPEC_ID");
        bxiColumn137.setVisible(0);

        Column bxiColumn138 = new Column();
        bxiColumn138.setModel("SPEC.SPEC_NUM");
        bxiColumn138.setColumnName("BLK_SPEC_NUM");
        bxiColumn138.setCustomEditable(true);
        bxiColumn138.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiColumn138.setVisible(0);

        Column bxiColumn139 = new Column();
        bxiColumn139.setModel("SPEC.SPEC_NAME");
        bxiColumn139.setColumnName("BLK_SPEC_NAME");
        bxiColumn139.setEditable(false);
        bxiColumn139.setPickList(new PickListDescriptor(
                                 specDataSet,
                                 new String[] {"SPEC_ID"},
                                 new String[] {"SPEC_NAME"},
                                 new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
        bxiColumn139.setVisible(0);

        Column bxiColumn145 = new Column();
        bxiColumn145.setEditable(false);
        bxiColumn145.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column bxiColumn146 = new Column();
        bxiColumn146.setEditable(false);
        bxiColumn146.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column bxiColumn147 = new Column();
        bxiColumn147.setVisible(0);
        bxiColumn147.setModel("PSI_BXI.UNIT_QTY");

        Column bxiColumn148 = new Column();
        bxiColumn148.setModel("PSI_BXI.REQD_DATE");

        Column bxiColumn149 = new Column();
        bxiColumn149.setModel("PSI_BXI.BOX");

        // BOX_QTY and BOX_VAL are calculated columns (calc type 1), worked out per row and not
        // stored. They are what the BOX_QTY_SUM and BOX_VAL_SUM aggregates below add up. For
        // example, rows with 12 and 24 give 36.
        Column bxiColumn150 = new Column();
        bxiColumn150.setModel("PSI_DTL.QTY");
        bxiColumn150.setColumnName("BOX_QTY");
        bxiColumn150.setEditable(false);
        bxiColumn150.setCalcType(1);

        Column bxiColumn151 = new Column();
        bxiColumn151.setModel("PSI_DTL.VAL");
        bxiColumn151.setColumnName("BOX_VAL");
        bxiColumn151.setEditable(false);
        bxiColumn151.setCalcType(1);

        Column bxiColumn152 = new Column();
        bxiColumn152.setVisible(0);
        bxiColumn152.setModel("PRODUCT.SPEC_ID");

        Column bxiColumn153 = new Column();
        bxiColumn153.setPickList(new PickListDescriptor(
                                   specDataSet,
                                   new String[] {"SPEC_ID"},
                                   new String[] {"SPEC_NUM"},
                                   new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        bxiColumn153.setVisible(0);
        bxiColumn153.setModel("SPEC.SPEC_NUM");

        // The quantity column takes its model from EGN_TBL_DTL, not PSI_DTL as its neighbours do.
        // Its change listener recomputes the row's derived values when the quantity changes.
        Column bxiColumn154 = new Column();
        bxiColumn154.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiColumn154.setModel("EGN_TBL_DTL.QTY");

        Column bxiColumn155 = new Column();
        bxiColumn155.setEditable(false);
        bxiColumn155.setModel("PSI_DTL.VAL");

        Column bxiColumn156 = new Column();
        bxiColumn156.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
        bxiColumn156.setModel("PSI_DTL.UNIT_PRICE");

        Column bxiColumn157 = new Column();
        bxiColumn157.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        bxiColumn157.setModel("PSI_DTL.DISC_RATE");

        Column bxiColumn158 = new Column();
        bxiColumn158.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        bxiColumn158.setModel("PSI_DTL.FNL_PRICE");

        Column bxiColumn159 = new Column();
        bxiColumn159.setEditable(false);
        bxiColumn159.setModel("PSI_DTL.TAX");

        Column bxiColumn160 = new Column();
        bxiColumn160.setEditable(false);
        bxiColumn160.setModel("PSI_DTL.MKV");

        Column bxiColumn161 = new Column();
        bxiColumn161.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        bxiColumn161.setModel("PSI_DTL.TAX_RATE");

        Column bxiColumn162 = new Column();
        bxiColumn162.setModel("PSI_BXI.REMARKS");

        // MAX_LINE_NUM in the BXI set serves the same purpose as the detail one: the next BXI line
        // number is the current maximum + 1.
        Column bxiColumn163 = new Column();
        bxiColumn163.setVisible(0);
        bxiColumn163.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiColumn163.setCalcType(2);
        bxiColumn163.setScale(0);
        bxiColumn163.setPrecision(6);
        bxiColumn163.setDataType(10);
        bxiColumn163.setColumnName("MAX_LINE_NUM");
        Column bxiColumn164 = new Column();
        bxiColumn164.setVisible(0);
        bxiColumn164.setModel("PSI_BXI.BOX");
        bxiColumn164.setColumnName("BOX_SUM");
        bxiColumn164.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        bxiColumn164.setCalcType(2);

        Column bxiColumn165 = new Column();
        bxiColumn165.setVisible(0);
        bxiColumn165.setModel("PSI_DTL.QTY");
        bxiColumn165.setColumnName("BOX_QTY_SUM");
        bxiColumn165.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        bxiColumn165.setCalcType(2);
        Column bxiColumn166 = new Column();
        bxiColumn166.setVisible(0);
        bxiColumn166.setModel("PSI_DTL.VAL");
        bxiColumn166.setColumnName("BOX_VAL_SUM");
        bxiColumn166.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        bxiColumn166.setCalcType(2);

        // The BXI physical order differs from declaration order: the pricing columns come before
        // the SAT and quantity columns. Every BXI column above must be listed here to exist in the
        // set.
        bxiDataSet.setColumns(new Column[] {bxiColumn119, bxiColumn120,
                bxiColumn121, bxiColumn122, bxiColumn123, bxiColumn124, bxiColumn125,
                bxiColumn126, bxiColumn127, bxiColumn128, bxiColumn129, bxiColumn130,
                bxiColumn131, bxiColumn132, bxiColumn133, bxiColumn137,
                bxiColumn138, bxiColumn139, bxiColumn145, bxiColumn146, bxiColumn147, bxiColumn156,
                bxiColumn157, bxiColumn158, bxiColumn161,
                bxiColumn148,
                bxiColumn134,
                bxiColumn135,
                bxiColumn136,
                bxiColumn152, bxiColumn153,
                bxiColumn154,
                bxiColumn155,
                bxiColumn159, bxiColumn160,
                bxiColumn149, bxiColumn150, bxiColumn151,
                bxiColumn162,
                bxiColumn163, bxiColumn164, bxiColumn165, bxiColumn166
                });

        bxiDataSet.open();

        setTitle(DataModel.getDefault().getCaption("SLI"));
        // Preferred sizes are counted in table row heights so they scale with the font. With a
        // 16-pixel row, the list pane asks for 192 x 160 and the detail pane for 512 x 208.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable
                .getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
                detailTable.getRowHeight() * 13));
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // In these GridBag layouts the 5-pixel entries in rowHeights and columnWidths are fixed
        // gutters. The 0 entries are content cells sized by their components. That is why
        // components sit only in odd rows and in columns 1-2, 4-5, 7-8 and so on.
        gridBagLayout1.rowHeights = new int[] {5, 0, 5};
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
        detailSummaryExtendedPanel.setLayout(gridBagLayout1);
        formFooterPanel.setLayout(new BorderLayout());
        // A weight of 0 gives all extra height to the lower part of the split pane when the frame
        // grows.
        formPane.setResizeWeight(0.0);

        GridBagLayout masterPanelGridBagLayout = new GridBagLayout();
        masterPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        masterPanelGridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
        masterPanel.setLayout(masterPanelGridBagLayout);

        sliNumLabel = new JLabel();
        sliNumLabel.setText(DataModel.getDefault().getLabel("SLI.SLI_NUM"));
        // The master panel puts a label in column 1, 4 or 7 and its field in the next column.
        // Fields get weight 1.0 so the three field columns share the extra width. Rows 0, 2, 4 and
        // 6 hold content; rows 1, 3, 5 and 7 are gutters.
        masterPanel.add(sliNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliNumField = new JdbTextField();
        sliNumField.setDataSet(masterDataSet);
        sliNumField.setEditable(false);
        sliNumField.setColumnName("SLI_NUM");
        sliNumField.setColumns(8);
        masterPanel.add(sliNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("PSI.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setColumns(8);
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliTypeLabel = new JLabel();
        sliTypeLabel.setForeground(SystemColor.activeCaption);
        sliTypeLabel.setText(DataModel.getDefault().getLabel("SLI.SLI_TYPE"));
        masterPanel.add(sliTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliTypeCombo = new JdbComboBox();
        sliTypeCombo.setDataSet(masterDataSet);
        sliTypeCombo.setColumnName("SLI_TYPE_DESC");
        // The prototype of eight 'A' characters fixes the combo width so it does not resize with
        // the selected text.
        sliTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(sliTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        quantityLabel = new JLabel();
        quantityLabel.setForeground(SystemColor.activeCaption);
        quantityLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
        masterPanel.add(quantityLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Number field plus find button share one grid cell through a BorderLayout panel. The
        // field stretches and the button keeps its natural size on the east.
        quantityPanel = new JPanel();
        quantityPanel.setLayout(new BorderLayout());
        masterPanel.add(quantityPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        vendeeNumField = new JdbTextField();
        vendeeNumField.setDataSet(masterDataSet);
        vendeeNumField.setColumnName("VENDEE_NUM");
        vendeeNumField.setColumns(8);
        quantityPanel.add(vendeeNumField, BorderLayout.CENTER);

        lookupButton = new JdbButton();
        // The button is bound to the same data set and column as the field beside it. This lets it
        // start that column's custom edit, which is the chooser given by the column's edit
        // listener.
        lookupButton.setDataSet(masterDataSet);
        lookupButton.setColumnName("VENDEE_NUM");
        lookupButton.setMargin(new Insets(0, 0, 0, 0));
        lookupButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        quantityPanel.add(lookupButton, BorderLayout.EAST);

        codeLabel = new JLabel();
        codeLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
        masterPanel.add(codeLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        codeTextField = new JdbTextField();
        codeTextField.setColumns(16);
        codeTextField.setEditable(false);
        codeTextField.setDataSet(masterDataSet);
        codeTextField.setColumnName("VENDEE_NAME");
        // A grid width of 4 spans the name field across columns 5-8, so it covers the third
        // label/field pair of the row.
        masterPanel.add(codeTextField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumLabel = new JLabel();
        delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        masterPanel.add(delivWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setDataSet(masterDataSet);
        delivWarehNumField.setColumns(8);
        delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        delivWarehPanel.add(delivWarehNumField);
        delivWarehButton = new JdbButton();
        delivWarehButton.setDataSet(masterDataSet);
        delivWarehButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehPanel.add(delivWarehButton, BorderLayout.EAST);
        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setColumns(16);
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);
        masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        nameLabel = new JLabel();
        nameLabel.setText(DataModel.getDefault().getLabel("PSI.TFR_NUM"));
        masterPanel.add(nameLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        namePanel = new JPanel();
        namePanel.setLayout(new BorderLayout());
        masterPanel.add(namePanel, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumField = new JdbTextField();
        tfrNumField.setColumns(8);
        tfrNumField.setDataSet(masterDataSet);
        tfrNumField.setColumnName("TFR_NUM");
        namePanel.add(tfrNumField, BorderLayout.CENTER);

        selectButton = new JdbButton();
        selectButton.setDataSet(masterDataSet);
        selectButton.setColumnName("TFR_NUM");
        selectButton.setMargin(new Insets(0, 0, 0, 0));
        selectButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        namePanel.add(selectButton, BorderLayout.EAST);

        amountLabel = new JLabel();
        amountLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        masterPanel.add(amountLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        amountTextField = new JdbTextField();
        amountTextField.setColumns(8);
        amountTextField.setEditable(false);
        amountTextField.setDataSet(masterDataSet);
        amountTextField.setColumnName("TFR_NAME");
        masterPanel.add(amountTextField, new GridBagConstraints(5, 6, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));

        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlValLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailTtlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));

        infoLabel = new JdbLabel();
        infoLabel.setDataSet(detailDataSet);
        infoLabel.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(infoLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlTaxLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));

        detailTaxSumLabel = new JdbLabel();
        detailTaxSumLabel.setDataSet(detailDataSet);
        detailTaxSumLabel.setColumnName("TAX_SUM");
        detailSummaryExtendedPanel.add(detailTaxSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlMkvLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlMkvLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));

        detailMkvSumLabel = new JdbLabel();
        detailMkvSumLabel.setDataSet(detailDataSet);
        detailMkvSumLabel.setColumnName("MKV_SUM");
        detailSummaryExtendedPanel.add(detailMkvSumLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();
        detailImportButton = new JButton();
        // The action supplies icon, tooltip and enabled state. Clearing the text afterwards leaves
        // an icon-only toolbar button. The same pattern is used for the BXI buttons.
        detailImportButton.setAction(detailImportFromDcAction);
        detailImportButton.setText("");
        detailToolBar.add(detailImportButton);
        detailToolBar.addSeparator();

        // The two assist check boxes only show or hide the PssInfoPanel and ProductInputPanel
        // added to the detail footer further down. Both panels start hidden.
        assistInfoCheckBox = new JCheckBox();
        assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assistInfoCheckBox);

        assistInputCheckBox = new JCheckBox();
        assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assistInputCheckBox);

        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadCheckBox);

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);
        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiBatchAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);
        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);
        bxiClearButton = new JButton();
        bxiClearButton.setAction(bxiClearAction);
        bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);
        bxiToolBar.addSeparator();
        autoCheckBox = new JCheckBox();
        autoCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        autoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(autoCheckBox);

        tableScrollPane = new TableScrollPane();
        bxiPanel.add(tableScrollPane);
        // detailTdDataSet is made here with its listeners, but it is not bound to a data set or a
        // table in this method.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        // bxiTdDataSet wraps bxiDataSet for the grid. Its listeners react to edits, loaded rows
        // and stores on the wrapped view. setDataSet comes last, after every listener is in place.
        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        bxiTdDataSet.setDataSet(bxiDataSet);

        tableScrollPane.setViewportView(bxiTable);
        // Sized in grid rows like the detail pane: 32 row heights wide and 13 high.
        tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                bxiTable.getRowHeight() * 13));
        bxiTable.setDataSet(bxiTdDataSet);

        bxiFooterPanel = new JPanel();
        bxiFooterPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);

        centerPanel = new JPanel();
        GridBagLayout centerPanelGridBagLayout = new GridBagLayout();
        centerPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
        centerPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        centerPanel.setLayout(centerPanelGridBagLayout);
        bxiFooterPanel.add(centerPanel, BorderLayout.WEST);

        bxiBoxLabel = new JLabel();
        centerPanel.add(bxiBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiBoxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
        // The BXI footer labels start at "0" and are bound only to bxiTdDataSet with no column.
        // Their text stays as set until other code updates it.
        boxSumLabel = new JdbLabel();
        boxSumLabel.setDataSet(bxiTdDataSet);
        centerPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxSumLabel.setText("0");
        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        centerPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiQtySumLabel = new JdbLabel();
        bxiQtySumLabel.setDataSet(bxiTdDataSet);
        centerPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiQtySumLabel.setText("0");
        bxiTtlValLabel = new JLabel();
        bxiTtlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        centerPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiValSumLabel = new JdbLabel();
        bxiValSumLabel.setDataSet(bxiTdDataSet);
        centerPanel.add(bxiValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiValSumLabel.setText("0");

        leftPanel = new JPanel();
        GridBagLayout leftPanelGridBagLayout = new GridBagLayout();
        leftPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
        leftPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
        leftPanel.setLayout(leftPanelGridBagLayout);
        // Despite its name, this panel is placed on the east side of the BXI footer; the totals
        // panel is on the west.
        bxiFooterPanel.add(leftPanel, BorderLayout.EAST);

        remarkLabel = new JLabel();
        remarkLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        leftPanel.add(remarkLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rowCountValueLabel = new JLabel();
        rowCountValueLabel.setText("0");
        leftPanel.add(rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();
        GridBagLayout basicInfoPanelGridBagLayout = new GridBagLayout();
        // Eight content rows alternate with gutters. The filler in row 14 with weight 1.0 in both
        // directions takes the spare space, so the fields stay packed at the top.
        basicInfoPanelGridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicInfoPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        basicInfoPanel.setLayout(basicInfoPanelGridBagLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

        rcvWarehNumLabel = new JLabel();
        rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehPanel = new JPanel();
        rcvWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(rcvWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNumField = new JdbTextField();
        rcvWarehNumField.setColumns(8);
        rcvWarehNumField.setDataSet(masterDataSet);
        rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
        rcvWarehPanel.add(rcvWarehNumField);
        rcvWarehButton = new JdbButton();
        rcvWarehButton.setDataSet(masterDataSet);
        rcvWarehButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rcvWarehPanel.add(rcvWarehButton, BorderLayout.EAST);
        rcvWarehNameLabel = new JLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setColumns(24);
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);
        basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumLabel = new JLabel();
        tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        basicInfoPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tranUnitPanel = new JPanel();
        tranUnitPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(tranUnitPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        tranUnitNumField = new JdbTextField();
        tranUnitPanel.add(tranUnitNumField);
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        tranUnitButton = new JdbButton();
        tranUnitButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        tranUnitButton.setDataSet(masterDataSet);
        tranUnitButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitPanel.add(tranUnitButton, BorderLayout.EAST);
        tranUnitNameLabel = new JLabel();
        tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
        basicInfoPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tranUnitNameField = new JdbTextField();
        tranUnitNameField.setEditable(false);
        tranUnitNameField.setDataSet(masterDataSet);
        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
        basicInfoPanel.add(tranUnitNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitCodeLabel = new JLabel();
        srcDocUnitCodeLabel.setText(DataModel.getDefault().getLabel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE"));
        basicInfoPanel.add(srcDocUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        srcDocUnitCodeField = new JdbTextField();
        srcDocUnitCodeField.setColumns(8);
        srcDocUnitCodeField.setEditable(false);
        srcDocUnitCodeField.setDataSet(masterDataSet);
        srcDocUnitCodeField.setColumnName("SRC_DOC_UNIT_CODE");
        basicInfoPanel.add(srcDocUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitNameLabel = new JLabel();
        srcDocUnitNameLabel.setText(DataModel.getDefault().getLabel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME"));
        basicInfoPanel.add(srcDocUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        srcDocUnitNameField = new JdbTextField();
        srcDocUnitNameField.setColumns(24);
        srcDocUnitNameField.setEditable(false);
        srcDocUnitNameField.setDataSet(masterDataSet);
        srcDocUnitNameField.setColumnName("SRC_DOC_UNIT_NAME");
        basicInfoPanel.add(srcDocUnitNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeLabel = new JLabel();
        srcDocTypeLabel.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_TYPE"));
        basicInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCombo = new JdbComboBox();
        srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        // The source document type and number are shown disabled or read-only. The number field
        // has its own mouse listener for any action on it.
        srcDocTypeCombo.setEnabled(false);
        srcDocTypeCombo.setDataSet(masterDataSet);
        srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
        basicInfoPanel.add(srcDocTypeCombo,
                new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumLabel = new JLabel();
        srcDocNumLabel.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_NUM"));
        basicInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        srcDocNumPanel = new JPanel();
        srcDocNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        srcDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        srcDocNumField.setColumnName("SRC_DOC_NUM");
        srcDocNumField.setEditable(false);
        srcDocNumPanel.add(srcDocNumField);
        srcDocNumField.addMouseListener(new SliDocNumMouseListener());
        srcDocNumButton = new JdbButton();
        srcDocNumButton.setDataSet(masterDataSet);
        srcDocNumButton.setColumnName("SRC_DOC_NUM");
        srcDocNumButton.setEnabled(false);
        srcDocNumButton.setMargin(new Insets(0, 0, 0, 0));
        srcDocNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        srcDocNumPanel.add(srcDocNumButton, BorderLayout.EAST);

        reqdDateLabel = new JLabel();
        reqdDateLabel.setText(DataModel.getDefault().getLabel("PSI.REQD_DATE"));
        basicInfoPanel.add(reqdDateLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        reqdDatePicker = new JdbDatePicker();
        reqdDatePicker.setDataSet(masterDataSet);
        reqdDatePicker.setColumnName("REQD_DATE");
        ((JTextField) reqdDatePicker.getTextEditor()).setColumns(8);
        basicInfoPanel.add(reqdDatePicker, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        ttlQtyField.setEditable(false);
        ttlQtyField.setColumns(8);

        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlBoxField = new JdbTextField();
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");
        ttlBoxField.setEditable(false);
        ttlBoxField.setColumns(8);
        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlValLabel = new JLabel();
        ttlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        basicInfoPanel.add(ttlValLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlValField = new JdbTextField();
        ttlValField.setColumns(8);
        ttlValField.setDataSet(masterDataSet);
        ttlValField.setColumnName("TTL_VAL");
        ttlValField.setEditable(false);
        basicInfoPanel.add(ttlValField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlTaxLabel = new JLabel();
        ttlTaxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));
        basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlTaxField = new JdbTextField();
        ttlTaxField.setColumns(8);
        ttlTaxField.setEditable(false);
        ttlTaxField.setDataSet(masterDataSet);
        ttlTaxField.setColumnName("TTL_TAX");
        basicInfoPanel.add(ttlTaxField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        ttlMkvLabel = new JLabel();
        ttlMkvLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));
        basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlMkvField = new JdbTextField();
        ttlMkvField.setColumns(8);
        ttlMkvField.setDataSet(masterDataSet);
        ttlMkvField.setColumnName("TTL_MKV");
        ttlMkvField.setEditable(false);
        basicInfoPanel.add(ttlMkvField, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("PSI.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setEditable(false);
        opTimeField.setColumns(8);
        opTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("SLI.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setColumns(8);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoFillerPanel = new JPanel();
        basicInfoPanel.add(basicInfoFillerPanel,
                new GridBagConstraints(1, 14, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        controlInfoPanel = new JPanel();
        GridBagLayout controlInfoPanelGridBagLayout = new GridBagLayout();
        // Every row and column minimum here is 5. Content cells grow past that to fit their
        // components.
        controlInfoPanelGridBagLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5};
        controlInfoPanelGridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        controlInfoPanel.setLayout(controlInfoPanelGridBagLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

        vdeInvdLabel = new JLabel();
        vdeInvdLabel.setForeground(SystemColor.activeCaption);
        vdeInvdLabel.setText(DataModel.getDefault().getLabel("PSI.VDE_INVD"));
        controlInfoPanel.add(vdeInvdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        vdeInvdField = new JdbTextField();
        vdeInvdField.setColumns(8);
        vdeInvdField.setEditable(false);
        vdeInvdField.setDataSet(masterDataSet);
        vdeInvdField.setColumnName("VDE_INVD_DESC");
        controlInfoPanel.add(vdeInvdField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        rqdCtrlLabel = new JLabel();
        rqdCtrlLabel.setForeground(SystemColor.activeCaption);
        rqdCtrlLabel.setText(DataModel.getDefault().getLabel("PSI.RQD_CTRL"));
        controlInfoPanel.add(rqdCtrlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rqdCtrlCombo = new JdbComboBox();
        rqdCtrlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        rqdCtrlCombo.setDataSet(masterDataSet);
        rqdCtrlCombo.setColumnName("RQD_CTRL_DESC");
        controlInfoPanel.add(rqdCtrlCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSI.BXI_ENABLED"));
        controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        priceLabel = new JLabel();
        priceLabel.setText(DataModel.getDefault().getLabel("PSI.PSI_NUM"));
        controlInfoPanel.add(priceLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        priceTextField = new JdbTextField();
        priceTextField.setColumns(8);
        priceTextField.setDataSet(masterDataSet);
        priceTextField.setEditable(false);
        priceTextField.setColumnName("PSI_NUM");
        controlInfoPanel.add(priceTextField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        puiAutoGenLabel = new JLabel();
        puiAutoGenLabel.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_GEN"));
        controlInfoPanel.add(puiAutoGenLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        puiAutoGenField = new JdbTextField();
        puiAutoGenField.setColumns(8);
        puiAutoGenField.setDataSet(masterDataSet);
        puiAutoGenField.setColumnName("PUI_AUTO_GEN_DESC");
        puiAutoGenField.setEditable(false);
        controlInfoPanel.add(puiAutoGenField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        puiAutoChkLabel = new JLabel();
        puiAutoChkLabel.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_CHK"));
        controlInfoPanel.add(puiAutoChkLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoChkField = new JdbTextField();
        puiAutoChkField.setColumns(8);
        puiAutoChkField.setDataSet(masterDataSet);
        puiAutoChkField.setColumnName("PUI_AUTO_CHK_DESC");
        puiAutoChkField.setEditable(false);
        controlInfoPanel.add(puiAutoChkField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        puiGenLabel = new JLabel();
        puiGenLabel.setText(DataModel.getDefault().getLabel("PSI.PUI_GEN"));
        controlInfoPanel.add(puiGenLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiGenField = new JdbTextField();
        puiGenField.setColumns(8);
        puiGenField.setEditable(false);
        puiGenField.setDataSet(masterDataSet);
        puiGenField.setColumnName("PUI_GEN_DESC");
        controlInfoPanel.add(puiGenField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        sliAutoGenLabel = new JLabel();
        sliAutoGenLabel.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_GEN"));
        controlInfoPanel.add(sliAutoGenLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoGenDescField = new JdbTextField();
        sliAutoGenDescField.setColumns(8);
        sliAutoGenDescField.setEditable(false);
        sliAutoGenDescField.setDataSet(masterDataSet);
        sliAutoGenDescField.setColumnName("SLI_AUTO_GEN_DESC");
        controlInfoPanel.add(sliAutoGenDescField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        sliAutoChkLabel = new JLabel();
        sliAutoChkLabel.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_CHK"));
        controlInfoPanel.add(sliAutoChkLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoChkField = new JdbTextField();
        sliAutoChkField.setColumns(8);
        sliAutoChkField.setEditable(false);
        sliAutoChkField.setDataSet(masterDataSet);
        sliAutoChkField.setColumnName("SLI_AUTO_CHK_DESC");
        controlInfoPanel.add(sliAutoChkField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        controlInfoFillerPanel = new JPanel();
        // The filler in row 6 spans 10 columns and takes all spare space, which pushes the three
        // control rows to the top.
        controlInfoPanel.add(controlInfoFillerPanel,
                new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        otherInfoPanel = new JPanel();
        GridBagLayout otherInfoPanelGridBagLayout = new GridBagLayout();
        otherInfoPanelGridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        otherInfoPanelGridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        otherInfoPanel.setLayout(otherInfoPanelGridBagLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

        prodCatIdLabel = new JLabel();
        prodCatIdLabel.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
        otherInfoPanel.add(prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        prodCatPanel = new JPanel();
        prodCatPanel.setLayout(new BorderLayout());
        // The product category uses the same field-plus-find-button pattern as the master panel.
        // Its button is bound to PROD_CAT_ID so it opens that column's custom edit.
        otherInfoPanel.add(prodCatPanel,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        prodCatIdField = new JdbTextField();
        prodCatIdField.setDataSet(masterDataSet);
        prodCatIdField.setColumnName("PROD_CAT_ID");
        prodCatPanel.add(prodCatIdField, BorderLayout.CENTER);
        prodCatButton = new JdbButton();
        prodCatButton.setMargin(new Insets(0, 0, 0, 0));
        prodCatButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        prodCatButton.setDataSet(masterDataSet);
        prodCatButton.setColumnName("PROD_CAT_ID");
        prodCatPanel.add(prodCatButton, BorderLayout.EAST);
        prodCatNameLabel = new JLabel();
        prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
        otherInfoPanel.add(prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        prodCatNameField = new JdbTextField();
        prodCatNameField.setEditable(false);
        prodCatNameField.setDataSet(masterDataSet);
        prodCatNameField.setColumnName("PROD_CAT_NAME");
        otherInfoPanel.add(prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ordTypeLabel = new JLabel();
        ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
        otherInfoPanel.add(ordTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ordTypeCombo = new JdbComboBox();
        ordTypeCombo.setDataSet(masterDataSet);
        ordTypeCombo.setColumnName("ORD_TYPE_DESC");
        otherInfoPanel.add(ordTypeCombo,
                new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stPscNumLabel = new JLabel();
        stPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.ST_PSC_NUM"));
        otherInfoPanel.add(stPscNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stPsiNumField = new JdbTextField();
        stPsiNumField.setColumns(8);
        stPsiNumField.setDataSet(masterDataSet);
        stPsiNumField.setColumnName("ST_PSI_NUM");
        otherInfoPanel.add(stPsiNumField,
                new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNumLabel = new JLabel();
        stUnitNumLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
        otherInfoPanel.add(stUnitNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stUnitNumLabel = new JLabel();
        stUnitNumLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
        otherInfoPanel.add(stUnitNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stUnitNumField = new JdbTextField();
        stUnitNumField.setColumns(8);
        stUnitNumField.setDataSet(masterDataSet);
        stUnitNumField.setEditable(false);
        stUnitNumField.setColumnName("ST_UNIT_NUM");
        otherInfoPanel.add(stUnitNumField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameLabel = new JLabel();
        stUnitNameLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
        otherInfoPanel.add(stUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stUnitNameField = new JdbTextField();
        stUnitNameField.setDataSet(masterDataSet);
        stUnitNameField.setColumnName("ST_UNIT_NAME");
        stUnitNameField.setEditable(false);
        otherInfoPanel.add(stUnitNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumLabel = new JLabel();
        stWarehNumLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
        otherInfoPanel.add(stWarehNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stWarehNumField = new JdbTextField();
        stWarehNumField.setDataSet(masterDataSet);
        stWarehNumField.setColumnName("ST_WAREH_NUM");
        stWarehNumField.setEditable(false);
        otherInfoPanel.add(stWarehNumField,
                new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameLabel = new JLabel();
        stWarehNameLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
        otherInfoPanel.add(stWarehNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stWarehNameField = new JdbTextField();
        stWarehNameField.setDataSet(masterDataSet);
        stWarehNameField.setColumnName("ST_WAREH_NAME");
        stWarehNameField.setEditable(false);
        otherInfoPanel.add(stWarehNameField,
                new GridBagConstraints(5, 7, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endUnitNumLabel = new JLabel();
        endUnitNumLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
        otherInfoPanel.add(endUnitNumLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endUnitNumField = new JdbTextField();
        endUnitNumField.setDataSet(masterDataSet);
        endUnitNumField.setColumnName("END_UNIT_NUM");
        endUnitNumField.setEditable(false);
        otherInfoPanel.add(endUnitNumField,
                new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endUnitNameLabel = new JLabel();
        endUnitNameLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
        otherInfoPanel.add(endUnitNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endUnitNameField = new JdbTextField();
        endUnitNameField.setDataSet(masterDataSet);
        endUnitNameField.setColumnName("END_UNIT_NAME");
        endUnitNameField.setEditable(false);
        otherInfoPanel.add(endUnitNameField,
                new GridBagConstraints(5, 11, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNumLabel = new JLabel();
        endWarehNumLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
        otherInfoPanel.add(endWarehNumLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endWarehNumField = new JdbTextField();
        endWarehNumField.setDataSet(masterDataSet);
        endWarehNumField.setColumnName("END_WAREH_NUM");
        endWarehNumField.setEditable(false);
        otherInfoPanel.add(endWarehNumField,
                new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endWarehNameLabel = new JLabel();
        endWarehNameLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
        otherInfoPanel.add(endWarehNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endWarehNameField = new JdbTextField();
        endWarehNameField.setDataSet(masterDataSet);
        endWarehNameField.setColumnName("END_WAREH_NAME");
        endWarehNameField.setEditable(false);
        otherInfoPanel.add(endWarehNameField,
                new GridBagConstraints(5, 13, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumLabel = new JLabel();
        endPsiNumLabel.setText(DataModel.getDefault().getLabel("PSI.END_PSI_NUM"));
        otherInfoPanel.add(endPsiNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumLabel = new JLabel();
        endPsiNumLabel.setText(DataModel.getDefault().getLabel("PSI.END_PSI_NUM"));
        otherInfoPanel.add(endPsiNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumField = new JdbTextField();
        endPsiNumField.setColumns(8);
        endPsiNumField.setDataSet(masterDataSet);
        endPsiNumField.setColumnName("END_PSI_NUM");
        otherInfoPanel.add(endPsiNumField,
                new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        otherInfoFillerPanel = new JPanel();
        // The filler in row 14 takes the remaining height of the other-info tab.
        otherInfoPanel.add(otherInfoFillerPanel,
                new GridBagConstraints(1, 14, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        checkPanel = new JPanel();
        checkPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("PSI.REMARKS"), null,
                checkPanel, null);

        remarkScrollPane = new JScrollPane();
        checkPanel.add(remarkScrollPane);
        remarkTextArea = new JdbTextArea();
        remarkTextArea.setDataSet(masterDataSet);
        remarkTextArea.setColumnName("REMARKS");
        remarkScrollPane.setViewportView(remarkTextArea);

        inputPanelHolder = new JPanel();
        inputPanelHolder.setLayout(new BorderLayout());
        // The input holder is placed at the north of the detail footer, with the info panel above
        // the product input panel. Both start hidden until their check boxes are ticked.
        detailFooterPanel.add(inputPanelHolder, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        inputPanelHolder.add(pssInfoPanel, BorderLayout.NORTH);
        pssInfoPanel.setVisible(false);

        productInputPanel = new ProductInputPanel();
        inputPanelHolder.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);
        bxiInputPanelHolder = new JPanel();
        bxiInputPanelHolder.setLayout(new BorderLayout());
        // The BXI assist input panel sits above the BXI totals and is hidden until the BXI assist
        // check box is ticked.
        bxiFooterPanel.add(bxiInputPanelHolder, BorderLayout.NORTH);
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputPanelHolder.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction replaces the text set just before with the action's own name. For suspend,
        // abolish and transfer the caption is set after the action, so the caption set here is
        // what remains.
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);
        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);
        extOpMenu.addSeparator();
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        extOpMenu.addSeparator();
        transferToPuiMenuItem = new JMenuItem();
        transferToPuiMenuItem.setAction(turnToPurchaseAction);
        // The caption comes from a "TRANSFER_TO" pattern filled with the PUI caption through
        // MessageFormat, so the pattern's {0} takes the target name.
        transferToPuiMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("TRANSFER_TO"),
                DataModel.getDefault().getCaption("PUI")));
        extOpMenu.add(transferToPuiMenuItem);

        bottomPanel = new JPanel();
        formFooterPanel.add(bottomPanel, BorderLayout.WEST);

        // This label shows PROGRESS_DESC, the lookup of PROGRESS in progressDataSet, in the bottom
        // status area.
        currencyLabel = new JdbLabel();
        bottomPanel.add(currencyLabel);
        currencyLabel.setDataSet(masterDataSet);
        currencyLabel.setColumnName("PROGRESS_DESC");

        // The suspend and cancel markers are red static texts. They show whenever the bottom panel
        // is visible, because nothing here ties them to the SUSPENDED or CANCELLED flags.
        suspendLabel = new JLabel();
        suspendLabel.setForeground(SystemColor.RED);
        bottomPanel.add(suspendLabel);
        suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelLabel = new JLabel();
        cancelLabel.setForeground(SystemColor.RED);
        bottomPanel.add(cancelLabel);
        cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

        buttonPanel = new JPanel();
        GridBagLayout buttonPanelGridBagLayout = new GridBagLayout();
        buttonPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
        // Operator and checker each take a label, code and name cell. The 5-pixel columns between
        // the groups keep them apart.
        buttonPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        buttonPanel.setLayout(buttonPanelGridBagLayout);
        formFooterPanel.add(buttonPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        buttonPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(masterDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        buttonPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        checkValueLabel = new JdbLabel();
        buttonPanel.add(checkValueLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        checkValueLabel.setDataSet(masterDataSet);
        checkValueLabel.setColumnName("OPR_NAME");

        checkLabel = new JLabel();
        buttonPanel.add(checkLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        checkLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        JdbLabel chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        buttonPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalLabel = new JdbLabel();
        buttonPanel.add(totalLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        totalLabel.setDataSet(masterDataSet);
        totalLabel.setColumnName("CHKR_NAME");

        detailSummaryFillerPanel = new JPanel();
        // This filler is placed at column 11 with weight 1.0, the same cell as the MKV sum label.
        detailSummaryExtendedPanel.add(detailSummaryFillerPanel, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        GridBagLayout footerExtendedPanelGridBagLayout = new GridBagLayout();
        footerExtendedPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(footerExtendedPanelGridBagLayout);

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The footer totals start at "0" and then follow TTL_QTY_SUM and TTL_VAL_SUM, the
        // aggregates over all master rows, not over the current row.
        footerTtlQtySumLabel = new JdbLabel();
        footerTtlQtySumLabel.setText("0");
        footerTtlQtySumLabel.setDataSet(masterDataSet);
        footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValLabel = new JLabel();
        footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValSumLabel = new JdbLabel();
        footerTtlValSumLabel.setText("0");
        footerTtlValSumLabel.setDataSet(masterDataSet);
        footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerFillerPanel = new JPanel();
        // A filler with weight 1.0 in the last column takes the extra width, so the footer totals
        // stay on the left.
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
}
