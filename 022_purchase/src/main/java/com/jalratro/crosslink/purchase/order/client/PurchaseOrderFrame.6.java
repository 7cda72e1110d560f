package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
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
import javax.swing.JToolBar;

/**
 * Purchase order frame built on the master/detail framework. The master data set holds one order
 * header, the detail data set holds its product lines, and a separate BXI data set holds box-level
 * lines shown in their own tab.
 */
public class PurchaseOrderFrame
    extends MasterDetailFrame {
  private JPanel otherTabFillerPanel2;
  private JdbTextField sloGenDescField;
  private JLabel approvalLabel2;
  private JdbTextField vdrInvdDescField;
  private JLabel vdrInvdLabel;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JdbTextField currencyField;
  private JLabel currencyLabel2;
  private JdbComboBox currencyCombo;
  private JLabel delivMthdLabel;
  private JPanel headerPanel;
  private JdbTextField execPsoNumField;
  private JLabel execPsoNumLabel;
  private JdbTextField deliveryDateField;
  private JLabel deliveryDateLabel;
  private JdbTextField remarkField;
  private JLabel remarkLabel;
  private JdbTextField contactField;
  private JLabel contactLabel;
  private JdbTextField bxiEnabledDescField;
  private JLabel approvalLabel;
  private JdbTextField addressField;
  private JLabel bxiEnabledLabel;
  private JdbLabel detailTtlMkvValue;
  private JLabel detailTtlMkvLabel;
  private JdbLabel detailTtlTaxValue;
  private JLabel delivTaxLabel;
  private JdbLabel delivValueLabel;
  private JLabel detailTtlValLabel;
  private JdbButton checkButton;
  private JdbTextField pucNumField;
  private JPanel notePanel;
  private JdbLabel bxiTtlRcvBoxValue;
  private JLabel bxiTtlRcvBoxLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel reviewerLabel;
  private JdbTextField bankField;
  private JLabel ttlRcvBoxLabel;
  private JdbTextField accountField;
  private JLabel pucNumLabel2;
  private JdbTextField rcvMkvField;
  private JLabel taxNoLabel2;
  private JdbTextField rcvTaxField;
  private JLabel signerLabel;
  private JdbTextField rcvValField;
  private JLabel currencyLabel;
  private JdbTextField buyerField;
  private JLabel buyerLabel;
  private JdbTextField delivMkvField;
  private JLabel departmentLabel;
  private JdbTextField delivTaxField;
  private JLabel delivTaxLabel3;
  private JdbTextField delivValField;
  private JdbTextField orderNoField;
  private JLabel orderNoLabel;
  private JLabel delivTaxLabel2;
  private JdbTextField docTypeField;
  private JdbTextField docNoField;
  private JdbTextField amountValue;
  private JdbTextField ttlBoxField;
  private JLabel docStatusLabel;
  private JdbTextField creatorField;
  private JLabel creatorLabel;
  private JLabel docTypeLabel;
  private JLabel ttlTaxLabel;
  private JPanel otherTabFillerPanel;
  private JLabel sumLabel;
  private JPanel basicInfoPanel;
  private JPanel detailSummarySpacer;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprCodeLabel;
  private JPanel bottomPanel;
  private JPanel progressPanel;
  private JdbLabel productNameLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem checkMenuItem2;
  private JMenuItem extOpMenuItem4;
  private JMenuItem confirmMenuItem2;
  private JMenuItem extOpMenuItem2;
  private JMenuItem extOpMenuItem1;
  private JMenuItem checkMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem importPucMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel footerInputHolder;
  private JdbTextArea remarkArea;
  private JScrollPane remarkScrollPane;
  private JPanel checkPanel;
  private JCheckBox detailCheckBox;
  private JCheckBox colorCheckBox;
  private JCheckBox checkBox;
  private JPanel bxiInputPanel;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel caLabel;
  private JLabel taxNoLabel;
  private JPanel lineCountPanel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiJdbTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiSecondButton2;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiFirstButton;
  private JToolBar bxiToolBar;
  private JPanel bxiTabPanel;
  private JLabel chkrLabel;
  private JdbLabel lineInfoValue;
  private JLabel oprLabel;
  private JdbLabel quantityValue;
  private JLabel infoLabel;
  private JdbLabel boxQtySumLabel2;
  private JLabel bxiTtlBoxLabel;
  private JdbLabel boxSumLabel;
  private JLabel detailTtlQtyLabel;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField rcvWarehNumField;
  private JPanel rcvWarehPanel;
  private JLabel rcvWarehNumLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehPanel;
  private JLabel bankLabel;
  private JLabel pucNumLabel;
  private JdbTextField docDateField2;
  private JLabel docDateLabel;
  private JdbTextField priceField;
  private JLabel noteTitle;
  private JPanel footerFillerPanel;
  private JdbLabel footerTtlValValue;
  private JLabel footerLabel;
  private JdbLabel footerTtlQtyValue;
  private JLabel footerTitleLabel;
  private StorageDataSet bxiDataSet;
  private StorageDataSet lineDataSetStore;
  private StorageDataSet classDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet codeDescDataSet;
  private StorageDataSet delivMthdCodeSet;
  private StorageDataSet editionCodeSet;
  private StorageDataSet bxiDataSet2;
  private TdDataSet detailTdDataSet;
  private TdDataSet lineDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet logDataSet;
  private CaInfoPanel caInfoPanel;
  private JCheckBox caAssisInfoCheckBox;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel boxValSumLabel;
  private JdbLabel boxValSumLabel2;
  /**
   * These actions are created at field initialisation, so they already exist when buildLayout
   * binds them to menu items.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private JPanel controlInfoPanel;

  // Defines the columns of the master, detail and BXI data sets and builds the
  // frame's panels, tabs, menus and footer.
  private void buildLayout() throws Exception {
    // These stores supply the pick lists below. They must exist before the descriptors that
    // reference them are built, because a descriptor takes the store object, not a name.
    docDataSet = new StorageDataSet();
    delivMthdCodeSet = new StorageDataSet();
    codeDescDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    editionCodeSet = new StorageDataSet();
    logDataSet = new StorageDataSet();

    bxiDataSet2 = new StorageDataSet();

    com.borland.dx.dataset.Column columnSysUnit_1 = new com.borland.dx.dataset.
        Column();

    // A visibility of 0 keeps an ID column in the row for lookups and saving while hiding it from
    // tables. Most key columns below follow this pattern, with a visible code or name column
    // beside them.
    columnSysUnit_1.setVisible(0);
    columnSysUnit_1.setModel("PUO.UNIT_ID");

    com.borland.dx.dataset.Column columnSysUnit_2 = new com.borland.dx.dataset.
        Column();

    columnSysUnit_2.setVisible(0);
    columnSysUnit_2.setModel("SYS_UNIT.UNIT_CODE");

    com.borland.dx.dataset.Column columnSysUnit_3 = new com.borland.dx.dataset.
        Column();

    columnSysUnit_3.setVisible(0);
    columnSysUnit_3.setModel("SYS_UNIT.UNIT_NAME");

    com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();

    column1.setModel("PUO.PUO_NUM");

    com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();

    column2.setModel("PSO.PSO_NUM");

    com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();

    column3.setModel("PSO.DOC_DATE");

    com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();

    column4.setModel("PUC.PUC_NUM");
    // PUC_NUM is custom-editable. The change listener reacts to typed input, and the custom edit
    // listener serves the find button bound to the same column further down. Removing either one
    // leaves the other path without a lookup.
    column4.addColumnChangeListener(new MasterDataSetPucNumColumnChangeListener());
    column4.setCustomEditable(true);
    column4.addColumnCustomEditListener(new
                                        MasterDataSetPucNumColumnCustomEditListener());

    com.borland.dx.dataset.Column columnPsc_1 = new com.borland.dx.dataset.Column();

    columnPsc_1.setModel("PSC.PSC_NUM");

    com.borland.dx.dataset.Column columnPsc_2 = new com.borland.dx.dataset.Column();

    // PSC_TYPE and the other hidden PSC flags are carried for logic elsewhere and never shown
    // directly. Some have a visible *_DESC twin resolved through a pick list.
    columnPsc_2.setVisible(0);
    columnPsc_2.setModel("PSC.PSC_TYPE");

    com.borland.dx.dataset.Column columnPsc_3 = new com.borland.dx.dataset.Column();

    columnPsc_3.setVisible(0);
    columnPsc_3.setModel("PSC.VDE_FSCL_UNIT_ID");

    com.borland.dx.dataset.Column columnPso_1 = new com.borland.dx.dataset.
        Column();

    columnPso_1.setVisible(0);
    columnPso_1.setModel("PSO.RCV_WAREH_ID");

    com.borland.dx.dataset.Column columnRcv_warech_1 = new com.borland.dx.dataset.
        Column();

    // The receiving warehouse number follows the same typed-entry plus find-button pattern as
    // PUC_NUM. Its hidden PSO.RCV_WAREH_ID column sits just above it.
    columnRcv_warech_1.setCustomEditable(true);
    columnRcv_warech_1.addColumnChangeListener(new
                                               MasterDataSetRcvWarehNumColumnChangeListener());
    columnRcv_warech_1.addColumnCustomEditListener(new
                                                   MasterDataSetRcvWarehNumColumnCustomEditListener());

    columnRcv_warech_1.setModel("RCV_WAREH.RCV_WAREH_NUM");

    com.borland.dx.dataset.Column columnRcv_warech_2 = new com.borland.dx.dataset.
        Column();

    columnRcv_warech_2.setModel("RCV_WAREH.RCV_WAREH_NAME");

    com.borland.dx.dataset.Column columnPsc_4 = new com.borland.dx.dataset.Column();

    columnPsc_4.setVisible(0);
    columnPsc_4.setModel("PSC.IS_PU_ITMD");

    com.borland.dx.dataset.Column columnPsc_5 = new com.borland.dx.dataset.Column();

    columnPsc_5.setVisible(0);
    columnPsc_5.setModel("PSC.IS_SL_ITMD");

    com.borland.dx.dataset.Column columnPsc_6 = new com.borland.dx.dataset.Column();

    columnPsc_6.setVisible(0);
    columnPsc_6.setModel("PSC.VENDER_ID");

    com.borland.dx.dataset.Column columnVender_1 = new com.borland.dx.dataset.
        Column();

    columnVender_1.setModel("VENDER.VENDER_NUM");

    com.borland.dx.dataset.Column columnVender_2 = new com.borland.dx.dataset.
        Column();

    columnVender_2.setModel("VENDER.VENDER_NAME");

    com.borland.dx.dataset.Column columnPsc_7 = new com.borland.dx.dataset.Column();

    columnPsc_7.setVisible(0);
    columnPsc_7.setModel("PSC.VDR_FSCL_UNIT_ID");

    com.borland.dx.dataset.Column columnPso_2 = new com.borland.dx.dataset.
        Column();

    columnPso_2.setVisible(0);
    columnPso_2.setModel("PSO.DELIV_WAREH_ID");

    com.borland.dx.dataset.Column columnDeliv_wareh_1 = new com.borland.dx.
        dataset.Column();

    // The delivery warehouse uses the same lookup pattern. Its field and find button are on the
    // basic info tab rather than in the master panel.
    columnDeliv_wareh_1.setCustomEditable(true);
    columnDeliv_wareh_1.addColumnChangeListener(new
                                                MasterDataSetDelivWarehNumColumnChangeListener());
    columnDeliv_wareh_1.addColumnCustomEditListener(new
        MasterDataSetDelivWarehNumColumnCustomEditListener());

    columnDeliv_wareh_1.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    com.borland.dx.dataset.Column columnDeliv_wareh_2 = new com.borland.dx.
        dataset.Column();

    columnDeliv_wareh_2.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();

    column5.setVisible(0);
    column5.setModel("PSC.VDR_INVD");

    com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();

    // This pick list resolves the hidden code column VDR_INVD to a description. It matches CODE in
    // codeDescDataSet against VDR_INVD and shows DESCRIPTION. Every *_DESC column below follows
    // the same shape with its own source column.
    column6.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"VDR_INVD"},
        "DESCRIPTION", true));
    column6.setModel("SYS_CODE_DESC.VDR_INVD_DESC");

    com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();

    column7.setVisible(0);
    column7.setModel("PSO.PUO_GEN");

    com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();

    column8.setVisible(0);
    column8.setModel("PSO.SLO_GEN");

    com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();

    column9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SLO_GEN"},
        "DESCRIPTION", true));
    column9.setModel("SYS_CODE_DESC.SLO_GEN_DESC");

    com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();

    column10.setVisible(0);
    column10.setModel("PSO.PSO_KIND");

    com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();

    // The PSO_KIND description is resolved from logDataSet, unlike most other code descriptions.
    // Its combo box on the control info tab therefore lists the rows of that store.
    column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(logDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PSO_KIND"},
        "DESCRIPTION", true));
    column11.setModel("SYS_CODE_DESC.PSO_KIND_DESC");

    com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();

    column12.setVisible(0);
    column12.setModel("PSC.RQD_CTRL");

    com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();

    column13.setVisible(0);
    column13.setModel("PSC.PLAN_CTRL");

    com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();

    column14.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PLAN_CTRL"},
        "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");

    com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();

    // A change to BXI_ENABLED is observed by a listener even though the column itself is hidden.
    // The visible side is BXI_ENABLED_DESC on the control info tab.
    column15.addColumnChangeListener(new
                                     MasterDataSetBxiEnabledColumnChangeListener());
    column15.setVisible(0);
    column15.setModel("PSC.BXI_ENABLED");

    com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();

    column16.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"},
        "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();

    column17.setVisible(0);
    column17.setModel("PSO.DELIV_MTHD");

    com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();

    // Delivery methods come from their own store, delivMthdCodeSet. The combo bound to
    // DELIV_MTHD_DESC therefore offers only that store's rows.
    column18.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        delivMthdCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DELIV_MTHD"},
        "DESCRIPTION", true));
    column18.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

    com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();

    column19.setModel("PSO.DELIV_PSTD");

    com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();

    column20.setModel("PSO.DELIV_ADDR");

    com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();

    column21.setVisible(0);
    column21.setModel("PSC.IS_SPOT");

    com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();

    column22.setVisible(0);
    column22.setModel("PSC.IS_CMS");

    com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();

    column23.setVisible(0);
    column23.setModel("PSC.SPL_ENABLED");

    com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();

    column24.setModel("PSO.TTL_QTY");

    com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();

    column25.setModel("PSO.TTL_BOX");

    com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();

    column26.setModel("PSO.TTL_VAL");

    com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();

    column27.setModel("PSO.TTL_TAX");

    com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();

    column28.setModel("PSO.TTL_MKV");

    com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();

    column29.setModel("PSO.TTL_DELIV_QTY");

    com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();

    column30.setModel("PSO.TTL_DELIV_BOX");

    com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();

    column31.setModel("PSO.TTL_DELIV_VAL");

    com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();

    column32.setModel("PSO.TTL_DELIV_TAX");

    com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();

    column33.setModel("PSO.TTL_DELIV_MKV");

    com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();

    column34.setModel("PSO.TTL_RCV_QTY");

    com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();

    column35.setModel("PSO.TTL_RCV_BOX");

    com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();

    column36.setModel("PSO.TTL_RCV_VAL");

    com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();

    column37.setModel("PSO.TTL_RCV_TAX");

    com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();

    column38.setModel("PSO.TTL_RCV_MKV");

    com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();

    column39.setVisible(0);
    column39.setModel("PSO.OPR_ID");

    com.borland.dx.dataset.Column columnOpr_1 = new com.borland.dx.dataset.Column();

    columnOpr_1.setModel("OPR.OPR_CODE");

    com.borland.dx.dataset.Column columnOpr_2 = new com.borland.dx.dataset.Column();

    columnOpr_2.setModel("OPR.OPR_NAME");

    com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();

    column40.setModel("PSO.OP_TIME");

    com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();

    column41.setVisible(0);
    column41.setModel("PUO.CHKR_ID");

    com.borland.dx.dataset.Column columnChkr_1 = new com.borland.dx.dataset.
        Column();

    columnChkr_1.setModel("CHKR.CHKR_NUM");

    com.borland.dx.dataset.Column columnChkr_2 = new com.borland.dx.dataset.
        Column();

    columnChkr_2.setModel("CHKR.CHKR_NAME");

    com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();

    column42.setModel("PUO.CHK_TIME");

    com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();

    column43.setVisible(0);
    column43.setModel("PSO.EFFECTIVE");

    com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();

    column44.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
        "DESCRIPTION", true));
    column44.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();

    column45.setVisible(0);
    column45.setModel("PSO.PROGRESS");

    com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();

    // The progress description is looked up in colorDataSet. It is shown in the footer progress
    // panel, not on a tab.
    column46.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
        "DESCRIPTION", true));
    column46.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();

    column47.setVisible(0);
    column47.setModel("PUO.SUSPENDED");

    com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();

    column48.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"},
        "DESCRIPTION", true));
    column48.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();

    column49.setVisible(0);
    column49.setModel("PSO.CANCELLED");

    com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();

    column50.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},
        "DESCRIPTION", true));
    column50.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();

    column51.setModel("PSO.REMARKS");

    com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();

    // The EXEC, ITMD, ST and END PSO numbers are read-only at column level. This holds even though
    // their text fields on the other info tab do not set editable to false.
    column52.setEditable(false);
    column52.setModel("PSO.EXEC_PSO_NUM");

    com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();

    column53.setEditable(false);
    column53.setModel("PSO.ITMD_PSO_NUM");

    com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();

    column54.setEditable(false);
    column54.setModel("PSO.ST_PSO_NUM");

    com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();

    column55.setEditable(false);
    column55.setModel("PSO.END_PSO_NUM");

    com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();

    // This column is renamed TTL_QTY_SUM so that it can sit beside the plain TTL_QTY column built
    // from the same model. Two columns with the same name cannot coexist in one data set.
    column56.setModel("PSO.TTL_QTY");
    column56.setColumnName("TTL_QTY_SUM");
    // The sum aggregate runs over TTL_QTY across the master rows, and calc type 2 marks the column
    // as aggregated. For example, rows with TTL_QTY 3 and 5 give 8, which the footer label shows.
    column56.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column56.setCalcType(2);

    com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();

    // This works like TTL_QTY_SUM but sums TTL_VAL. It feeds the footer total value label.
    column57.setModel("PSO.TTL_VAL");
    column57.setColumnName("TTL_VAL_SUM");
    column57.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    column57.setCalcType(2);

    // The array order is the column order of the data set and of any table showing it. Note that
    // column20 (DELIV_ADDR) comes after column23, and column51 (REMARKS) comes after column55,
    // rather than in creation order.
    masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                             columnSysUnit_1, columnSysUnit_2, columnSysUnit_3,
                             column1, column2, column3, column4, columnPsc_1,
                             columnPsc_2, columnPsc_3, columnPso_1,
                             columnRcv_warech_1, columnRcv_warech_2,
                             columnPsc_4, columnPsc_5, columnPsc_6,
                             columnVender_1, columnVender_2, columnPsc_7,
                             columnPso_2, columnDeliv_wareh_1,
                             columnDeliv_wareh_2, column5, column6, column7,
                             column8, column9, column10, column11, column12,
                             column13, column14, column15, column16, column17,
                             column18, column19, column21, column22, column23,
                             column20, column24, column25, column26, column27,
                             column28, column29, column30, column31, column32,
                             column33, column34, column35, column36, column37,
                             column38, column39, columnOpr_1, columnOpr_2,
                             column40, column41, columnChkr_1, columnChkr_2,
                             column42, column43, column44, column45, column46,
                             column47, column48, column49, column50, column52,
                             column53, column54, column55, column51, column56,
                             column57});
    // Opening the data set here fixes the column structure. Controls created later can then
    // resolve their column names.
    masterDataSet.open();
    // classDataSet and lineDataSetStore must exist before the detail pick lists for colour and
    // spec are built.
    classDataSet = new StorageDataSet();
    lineDataSetStore = new StorageDataSet();

    com.borland.dx.dataset.Column prodId = new com.borland.dx.dataset.Column();

    prodId.setVisible(0);
    prodId.setModel("PSO_DTL.PROD_ID");

    com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();

    // The product code has both a typed-entry listener and a custom-edit listener, in the same
    // pattern as the master lookups.
    column58.addColumnChangeListener(new
                                     DetailDataSetProdCodeColumnChangeListener());
    column58.addColumnCustomEditListener(new
                                         DetailDataSetProdCodeColumnCustomEditListener());
    column58.setCustomEditable(true);
    column58.setModel("PRODUCT.PROD_CODE");

    com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();

    // A scale of 0 keeps this ID column integral.
    column59.setScale(0);
    column59.setVisible(0);
    column59.setModel("PROD_CLS.PROD_CLS_ID");

    com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();

    column60.setCustomEditable(true);
    column60.addColumnChangeListener(new
                                     DetailDataSetProdClsCodeColumnChangeListener());
    column60.addColumnCustomEditListener(new
        DetailDataSetProdClsCodeColumnCustomEditListener());
    column60.setModel("PROD_CLS.PROD_CLS_CODE");
    column60.setVisible(0);

    com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();

    column61.setModel("PROD_CLS.PROD_NAME");
    column61.setEditable(false);

    com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();

    column62.setVisible(0);
    column62.setModel("PROD_CLS.SPEC_GRP_ID");

    com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();

    column63.setVisible(0);
    column63.setModel("PROD_CLS.QTY_DIGIT");

    com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();

    column64.addColumnChangeListener(new
                                     DetailDataSetColorIdColumnChangeListener());
    column64.setVisible(0);
    column64.setModel("PRODUCT.COLOR_ID");

    com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();

    column65.setCustomEditable(true);
    column65.addColumnCustomEditListener(new
                                         DetailDataSetColorCodeColumnCustomEditListener());

    // Calc type 3 marks the colour code as a lookup column filled through its pick list. The pick
    // list matches COLOR_ID against classDataSet and returns COLOR_CODE.
    column65.setCalcType(3);
    column65.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column65.setModel("COLOR.COLOR_CODE");
    column65.setVisible(0);

    com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();

    column66.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column66.setModel("COLOR.COLOR_NAME");
    column66.setEditable(false);

    com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();

    column67.setVisible(0);
    column67.setModel("PRODUCT.SPEC_ID");

    com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();

    // The spec code, number and name are all looked up from lineDataSetStore by SPEC_ID. Only the
    // name stays visible.
    column68.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column68.setVisible(0);
    column68.setModel("SPEC.SPEC_CODE");

    com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();

    column69.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column69.setVisible(0);
    column69.setModel("SPEC.SPEC_NUM");

    com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();

    column70.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column70.setModel("SPEC.SPEC_NAME");
    column70.setEditable(false);

    com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();

    column71.setModel("PRODUCT.EDITION");
    column71.setVisible(0);

    com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();

    column72.setModel("SYS_CODE_DESC.EDITION_DESC");
    column72.setEditable(false);
    column72.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        editionCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
        "DESCRIPTION", true));

    com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();

    column73.setVisible(0);
    column73.setModel("PSO_DTL.LINE_NUM");

    com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();

    column74.setModel("PSO_DTL.ROW_NUM");
    column74.setVisible(0);

    com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();

    // Each price, rate and quantity column has its own change listener. VAL, TAX and MKV further
    // down are read-only, so a user cannot type them directly in this grid.
    column75.addColumnChangeListener(new
                                     DetailDataSetUnitPriceColumnChangeListener());
    column75.setModel("PSO_DTL.UNIT_PRICE");

    com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();

    column76.addColumnChangeListener(new
                                     DetailDataSetDiscRateColumnChangeListener());
    column76.setModel("PSO_DTL.DISC_RATE");

    com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();

    column77.addColumnChangeListener(new
                                     DetailDataSetFnlPriceColumnChangeListener());
    column77.setModel("PSO_DTL.FNL_PRICE");

    com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();

    column78.addColumnChangeListener(new
                                     DetailDataSetTaxRateColumnChangeListener());
    column78.setModel("PSO_DTL.TAX_RATE");

    com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();

    column79.addColumnChangeListener(new
                                     DetailDataSetMkUnitPriceColumnChangeListener());
    column79.setModel("PSO_DTL.MK_UNIT_PRICE");

    com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();

    column80.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column80.setModel("PSO_DTL.QTY");

    com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();

    column81.setModel("PSO_DTL.VAL");
    column81.setEditable(false);

    com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();

    column82.setModel("PSO_DTL.TAX");
    column82.setEditable(false);

    com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();

    column83.setModel("PSO_DTL.MKV");
    column83.setEditable(false);

    com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();

    // The delivered and received amounts are read-only in the detail grid.
    column84.setEditable(false);
    column84.setModel("PSO_DTL.DELIV_QTY");

    com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();

    column85.setEditable(false);
    column85.setModel("PSO_DTL.DELIV_VAL");

    com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();

    column86.setEditable(false);
    column86.setModel("PSO_DTL.DELIV_TAX");

    com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();

    column87.setEditable(false);
    column87.setModel("PSO_DTL.DELIV_MKV");

    com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();

    column88.setEditable(false);
    column88.setModel("PSO_DTL.RCV_QTY");

    com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();

    column89.setEditable(false);
    column89.setModel("PSO_DTL.RCV_VAL");

    com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();

    column90.setEditable(false);
    column90.setModel("PSO_DTL.RCV_TAX");

    com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();

    column91.setEditable(false);
    column91.setModel("PSO_DTL.RCV_MKV");

    com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();

    column92.setModel("PSO_DTL.REMARKS");

    com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();

    // MAX_LINE_NUM holds the maximum of LINE_NUM over the detail rows. For lines 1, 2 and 7 it is
    // 7. The integer type with precision 6 and scale 0 holds values up to 999999.
    column93.setVisible(0);
    column93.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
        new com.borland.dx.dataset.MaxAggOperator()));
    column93.setCalcType(2);
    column93.setScale(0);
    column93.setPrecision(6);
    column93.setDataType(10);
    column93.setColumnName("MAX_LINE_NUM");

    com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();

    // MAX_ROW_NUM is the same aggregate applied to ROW_NUM.
    column94.setVisible(0);
    column94.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ROW_NUM",
        new com.borland.dx.dataset.MaxAggOperator()));
    column94.setCalcType(2);
    column94.setScale(0);
    column94.setPrecision(6);
    column94.setDataType(10);
    column94.setColumnName("MAX_ROW_NUM");

    com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();

    // VAL_SUM, QTY_SUM, TAX_SUM and MKV_SUM are the detail sums shown in the detail summary panel.
    // Each one is renamed to avoid clashing with its source column.
    column95.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    column95.setCalcType(2);
    column95.setModel("PSO_DTL.VAL");
    column95.setColumnName("VAL_SUM");

    com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();

    column96.setModel("PSO_DTL.QTY");
    column96.setColumnName("QTY_SUM");
    column96.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column96.setCalcType(2);

    com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();

    column97.setModel("PSO_DTL.TAX");
    column97.setColumnName("TAX_SUM");
    column97.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TAX",
        new com.borland.dx.dataset.SumAggOperator()));
    column97.setCalcType(2);

    com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();

    column98.setModel("PSO_DTL.MKV");
    column98.setColumnName("MKV_SUM");
    column98.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "MKV",
        new com.borland.dx.dataset.SumAggOperator()));
    column98.setCalcType(2);

    // This array sets the detail column order. DELIV_MKV comes before DELIV_TAX and RCV_MKV before
    // RCV_TAX, and the MAX_* aggregates sit between the RCV columns and REMARKS.
    detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                             prodId, column58, column59, column60, column61,
                             column62, column63, column64, column65, column66,
                             column67, column68, column69, column70, column71,
                             column72, column73, column74, column75, column76,
                             column77, column78, column79, column80, column81,
                             column82, column83, column84, column85, column87,
                             column86, column88, column89, column91, column90,
                             column93, column94, column92, column95, column96,
                             column97, column98});
    detailDataSet.open();
    // The navigation listener is added after open. This means opening the data set does not
    // trigger it during construction.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    bxiDataSet = new StorageDataSet();

    com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();

    column99.setVisible(0);
    column99.setModel("PRODUCT.PROD_ID");

    com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();

    column100.addColumnChangeListener(new
                                      BxiDataSetProdCodeColumnChangeListener());
    column100.setCustomEditable(true);
    column100.setModel("PRODUCT.PROD_CODE");

    com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();

    column101.setVisible(0);
    column101.setModel("PSO_BXI.PROD_CLS_ID");

    com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();

    column102.addColumnCustomEditListener(new
                                          BxiDataSetProdClsCodeColumnCustomEditListener());
    column102.addColumnChangeListener(new
                                      BxiDataSetProdClsCodeColumnChangeListener());
    column102.setCustomEditable(true);
    column102.setModel("PROD_CLS.PROD_CLS_CODE");

    com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();

    column103.setEditable(false);
    column103.setModel("PROD_CLS.PROD_NAME");

    com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();

    column104.setVisible(0);
    column104.setModel("PROD_CLS.SPEC_GRP_ID");

    com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();

    column105.setVisible(0);
    column105.setModel("PROD_CLS.QTY_DIGIT");

    com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();

    column106.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column106.setModel("PRODUCT.COLOR_ID");
    column106.setVisible(0);

    com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();

    column107.setCustomEditable(true);
    column107.addColumnCustomEditListener(new
                                          BxiDataSetColorCodeColumnCustomEditListener());

    column107.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    // Data type 16 is set explicitly on the BXI colour code, whereas the detail colour code leaves
    // it to the model.
    column107.setDataType(16);
    column107.setModel("COLOR.COLOR_CODE");

    com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();

    column108.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column108.setModel("COLOR.COLOR_NAME");
    column108.setEditable(false);

    com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();

    column109.setModel("PROD_CLS.EDITION");
    column109.setVisible(0);

    com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();

    column110.setModel("SYS_CODE_DESC.EDITION_DESC");
    column110.setEditable(false);
    column110.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        editionCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
        "DESCRIPTION", true));

    com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();

    column111.setVisible(0);
    column111.setModel("PSO_BXI.EGN_STR");

    com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();

    column112.setVisible(0);
    column112.setModel("PSO_BXI.LINE_NUM");

    com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();

    column113.addColumnChangeListener(new
                                      BxiDataSetMkUnitPriceColumnChangeListener());
    // The BXI grid reuses the PSO_DTL price, value and tax models, so its labels and formats match
    // the detail grid.
    column113.setModel("PSO_DTL.MK_UNIT_PRICE");

    com.borland.dx.dataset.Column column114 = new com.borland.dx.dataset.Column();

    column114.setVisible(0);
    column114.setModel("PSO_BXI.SAT_ID");

    com.borland.dx.dataset.Column column115 = new com.borland.dx.dataset.Column();

    column115.setModel("SAT.SAT_NUM");

    com.borland.dx.dataset.Column column116 = new com.borland.dx.dataset.Column();

    column116.setModel("SAT.SAT_NAME");
    column116.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        bxiDataSet2,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"}, new String[] {"SAT_ID"},
        "SAT_NAME", true));
    column116.setEditable(false);
    column116.setVisible(0);

    com.borland.dx.dataset.Column columnSpec_1 = new com.borland.dx.dataset.
        Column();

    columnSpec_1.setModel("SPEC.SPEC_ID");
    // These SPEC columns are renamed with a BLK_ prefix because the data set also holds SPEC_ID
    // and SPEC_NUM columns (column123 and column124) from the same models.
    columnSpec_1.setColumnName("BLK_SPEC_ID");
    columnSpec_1.setVisible(0);

    com.borland.dx.dataset.Column columnSpec_2 = new com.borland.dx.dataset.
        Column();

    columnSpec_2.setModel("SPEC.SPEC_NUM");
    columnSpec_2.setColumnName("BLK_SPEC_NUM");
    columnSpec_2.setCustomEditable(true);
    columnSpec_2.addColumnCustomEditListener(new
        BxiDataSetBlkSpecNumColumnCustomEditListener());
    columnSpec_2.setVisible(0);

    com.borland.dx.dataset.Column columnSpec_3 = new com.borland.dx.dataset.
        Column();

    columnSpec_3.setModel("SPEC.SPEC_NAME");
    columnSpec_3.setColumnName("BLK_SPEC_NAME");
    columnSpec_3.setEditable(false);
    // The BLK spec name is looked up by BLK_SPEC_ID, not by SPEC_ID, so it follows the BLK spec
    // columns only.
    columnSpec_3.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    columnSpec_3.setVisible(0);

    com.borland.dx.dataset.Column column117 = new com.borland.dx.dataset.Column();

    column117.setEditable(false);
    column117.setModel("BXI_UNIT.BXI_UNIT_CODE");

    com.borland.dx.dataset.Column column118 = new com.borland.dx.dataset.Column();

    column118.setEditable(false);
    column118.setModel("BXI_UNIT.BXI_UNIT_NAME");

    com.borland.dx.dataset.Column column119 = new com.borland.dx.dataset.Column();

    column119.setVisible(0);
    column119.setModel("PSO_BXI.UNIT_QTY");

    com.borland.dx.dataset.Column column120 = new com.borland.dx.dataset.Column();

    column120.setModel("PSO_BXI.BOX");
    // A change to the box count is observed. The quantity and value per box below are calculated
    // columns, not stored ones.
    column120.addColumnChangeListener(new
                                      BxiDataSetBoxColumnChangeListener());

    com.borland.dx.dataset.Column column121 = new com.borland.dx.dataset.Column();

    column121.setModel("PSO_DTL.QTY");
    column121.setColumnName("BOX_QTY");
    column121.setEditable(false);
    // Calc type 1 makes BOX_QTY a calculated column. It is computed per row rather than loaded,
    // and it is read-only.
    column121.setCalcType(1);

    com.borland.dx.dataset.Column column122 = new com.borland.dx.dataset.Column();

    column122.setModel("PSO_DTL.VAL");
    column122.setColumnName("BOX_VAL");
    column122.setEditable(false);
    column122.setCalcType(1);

    com.borland.dx.dataset.Column column123 = new com.borland.dx.dataset.Column();

    column123.setVisible(0);
    column123.setModel("PRODUCT.SPEC_ID");

    com.borland.dx.dataset.Column column124 = new com.borland.dx.dataset.Column();

    column124.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    // The width of 6 sets the display width of the spec number column.
    column124.setWidth(6);
    column124.setVisible(0);
    column124.setModel("SPEC.SPEC_NUM");

    com.borland.dx.dataset.Column column125 = new com.borland.dx.dataset.Column();

    column125.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column125.setModel("EGN_TBL_DTL.QTY");

    com.borland.dx.dataset.Column column126 = new com.borland.dx.dataset.Column();

    column126.setEditable(false);
    column126.setModel("PSO_DTL.VAL");

    com.borland.dx.dataset.Column column127 = new com.borland.dx.dataset.Column();

    column127.addColumnChangeListener(new
                                      BxiDataSetUnitPriceColumnChangeListener());
    column127.setModel("PSO_DTL.UNIT_PRICE");

    com.borland.dx.dataset.Column column128 = new com.borland.dx.dataset.Column();

    column128.addColumnChangeListener(new
                                      BxiDataSetDiscRateColumnChangeListener());
    column128.setModel("PSO_DTL.DISC_RATE");

    com.borland.dx.dataset.Column column129 = new com.borland.dx.dataset.Column();

    column129.addColumnChangeListener(new
                                      BxiDataSetFnlPriceColumnChangeListener());
    column129.setModel("PSO_DTL.FNL_PRICE");

    com.borland.dx.dataset.Column column130 = new com.borland.dx.dataset.Column();

    column130.setVisible(0);
    column130.setModel("PSO_DTL.TAX");

    com.borland.dx.dataset.Column column131 = new com.borland.dx.dataset.Column();

    column131.setEditable(false);
    column131.setVisible(0);
    column131.setModel("PSO_DTL.MKV");

    com.borland.dx.dataset.Column column132 = new com.borland.dx.dataset.Column();

    column132.addColumnChangeListener(new
                                      BxiDataSetTaxRateColumnChangeListener());
    column132.setModel("PSO_DTL.TAX_RATE");

    com.borland.dx.dataset.Column column133 = new com.borland.dx.dataset.Column();

    column133.setEditable(false);
    column133.setModel("PSO_BXI.DELIV_BOX");

    com.borland.dx.dataset.Column column134 = new com.borland.dx.dataset.Column();

    // DELIV_BOX_QTY and DELIV_BOX_VAL are calculated per row in the same way as BOX_QTY and
    // BOX_VAL.
    column134.setModel("PSO_DTL.DELIV_QTY");
    column134.setColumnName("DELIV_BOX_QTY");
    column134.setEditable(false);
    column134.setCalcType(1);

    com.borland.dx.dataset.Column column135 = new com.borland.dx.dataset.Column();

    column135.setModel("PSO_DTL.DELIV_VAL");
    column135.setColumnName("DELIV_BOX_VAL");
    column135.setEditable(false);
    column135.setCalcType(1);

    com.borland.dx.dataset.Column column136 = new com.borland.dx.dataset.Column();

    column136.setEditable(false);
    column136.setModel("PSO_BXI.RCV_BOX");

    com.borland.dx.dataset.Column column137 = new com.borland.dx.dataset.Column();

    column137.setModel("PSO_DTL.RCV_QTY");
    column137.setColumnName("RCV_BOX_QTY");
    column137.setEditable(false);
    column137.setCalcType(1);

    com.borland.dx.dataset.Column column138 = new com.borland.dx.dataset.Column();

    column138.setModel("PSO_DTL.RCV_VAL");
    column138.setColumnName("RCV_BOX_VAL");
    column138.setEditable(false);
    column138.setCalcType(1);

    com.borland.dx.dataset.Column column139 = new com.borland.dx.dataset.Column();

    column139.setModel("PSO_BXI.REMARKS");

    com.borland.dx.dataset.Column column140 = new com.borland.dx.dataset.Column();

    // MAX_LINE_NUM is the maximum BXI line number. It has the same name as the detail aggregate
    // but lives in a different data set.
    column140.setVisible(0);
    column140.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
        new com.borland.dx.dataset.MaxAggOperator()));
    column140.setCalcType(2);
    column140.setScale(0);
    column140.setPrecision(6);
    column140.setDataType(10);
    column140.setColumnName("MAX_LINE_NUM");

    com.borland.dx.dataset.Column column141 = new com.borland.dx.dataset.Column();

    column141.setVisible(0);
    column141.setModel("PSO_BXI.BOX");
    column141.setColumnName("BOX_SUM");
    column141.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX",
        new com.borland.dx.dataset.SumAggOperator()));
    column141.setCalcType(2);

    com.borland.dx.dataset.Column column142 = new com.borland.dx.dataset.Column();

    column142.setVisible(0);
    column142.setModel("PSO_DTL.QTY");
    column142.setColumnName("BOX_QTY_SUM");
    // BOX_QTY_SUM sums the calculated BOX_QTY over all BXI rows. For rows of 12 and 24 it is 36.
    column142.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column142.setCalcType(2);

    com.borland.dx.dataset.Column column143 = new com.borland.dx.dataset.Column();

    column143.setVisible(0);
    column143.setModel("PSO_DTL.VAL");
    column143.setColumnName("BOX_VAL_SUM");
    column143.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    column143.setCalcType(2);

    // This array sets the BXI column order. The price and rate columns come right after the unit
    // columns, ahead of SAT and the quantities.
    bxiDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                          column99, column100, column101, column102, column103,
                          column104, column105, column106, column107, column108,
                          column109, column110, column111, column112,
                          columnSpec_1, columnSpec_2, columnSpec_3, column117,
                          column118, column119, column127, column128, column129,
                          column132, column113, column114, column115, column116,
                          column123, column124, column125, column126, column130,
                          column131, column120, column121, column122, column133,
                          column134, column135, column136, column137, column138,
                          column139, column140, column141, column142, column143});
    bxiDataSet.open();
    this.setTitle(DataModel.getDefault().getCaption("PUO"));

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // Rows and columns of 5 in these layouts are spacer tracks. Components therefore sit only in
    // odd indexes, and the 0 tracks size to their content.
    gridBagLayout1.rowHeights = new int[] {5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0D);

    GridBagLayout gridBagLayout5 = new GridBagLayout();

    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout5.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout5);

    // The list table gets a preferred size of 10 row heights in each direction.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                                                 listTable.getRowHeight() * 10));
    // The detail table gets a preferred size of 30 row heights wide by 13 high.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        30, detailTable.getRowHeight() * 13));

    noteTitle = new JLabel();
    noteTitle.setText(DataModel.getDefault().getLabel("PUO.PUO_NUM"));
    masterPanel.add(noteTitle, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    priceField = new JdbTextField();
    priceField.setDataSet(masterDataSet);
    priceField.setEditable(false);
    priceField.setColumnName("PUO_NUM");
    priceField.setColumns(8);
    masterPanel.add(priceField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    pucNumLabel = new JLabel();
    pucNumLabel.setForeground(SystemColor.activeCaption);
    pucNumLabel.setText(DataModel.getDefault().getLabel("PUC.PUC_NUM"));
    masterPanel.add(pucNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    notePanel = new JPanel();
    notePanel.setLayout(new BorderLayout());
    masterPanel.add(notePanel, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    pucNumField = new JdbTextField();
    pucNumField.setColumns(8);
    pucNumField.setDataSet(masterDataSet);
    pucNumField.setColumnName("PUC_NUM");
    // The mouse listener on the PUC number field adds a mouse path alongside typed entry and the
    // find button.
    pucNumField.addMouseListener(new PscNumFieldMouseListener());
    notePanel.add(pucNumField);
    checkButton = new JdbButton();
    // The find button is bound to PUC_NUM, so its click reaches that column's custom edit
    // listener.
    checkButton.setDataSet(masterDataSet);
    checkButton.setColumnName("PUC_NUM");
    checkButton.setMargin(new Insets(0, 0, 0, 0));
    checkButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    notePanel.add(checkButton, java.awt.BorderLayout.EAST);
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("PSO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    docDateField2 = new JdbTextField();
    docDateField2.setDataSet(masterDataSet);
    docDateField2.setColumnName("DOC_DATE");
    docDateField2.setEditable(false);
    docDateField2.setColumns(8);
    masterPanel.add(docDateField2, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    contactLabel = new JLabel();
    contactLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
    masterPanel.add(contactLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    contactField = new JdbTextField();
    contactField.setColumns(8);
    contactField.setDataSet(masterDataSet);
    contactField.setColumnName("VENDER_NUM");
    contactField.setEditable(false);
    masterPanel.add(contactField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    remarkLabel = new JLabel();
    remarkLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
    masterPanel.add(remarkLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    remarkField = new JdbTextField();
    remarkField.setColumns(24);
    remarkField.setDataSet(masterDataSet);
    remarkField.setColumnName("VENDER_NAME");
    remarkField.setEditable(false);
    masterPanel.add(remarkField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NUM"));
    masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    masterPanel.add(rcvWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setColumns(8);
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);
    rcvWarehFindButton = new JdbButton();
    rcvWarehFindButton.setDataSet(masterDataSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehFindButton, java.awt.BorderLayout.EAST);
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setColumns(24);
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // These labels are bound to the detail aggregate columns. They update as detail rows change,
    // without any explicit refresh here.
    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(detailDataSet);
    boxSumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1,
        0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlValLabel = new JLabel();
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    detailSummaryExtendedPanel.add(detailTtlValLabel,
                                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    delivValueLabel = new JdbLabel();
    delivValueLabel.setDataSet(detailDataSet);
    delivValueLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(delivValueLabel, new GridBagConstraints(5, 1, 1,
        1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxLabel = new JLabel();
    delivTaxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_TAX"));
    detailSummaryExtendedPanel.add(delivTaxLabel,
                                   new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailTtlTaxValue = new JdbLabel();
    detailTtlTaxValue.setDataSet(detailDataSet);
    detailTtlTaxValue.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(detailTtlTaxValue,
                                   new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailTtlMkvLabel = new JLabel();
    detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_MKV"));
    detailSummaryExtendedPanel.add(detailTtlMkvLabel,
                                   new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailTtlMkvValue = new JdbLabel();
    detailTtlMkvValue.setDataSet(detailDataSet);
    detailTtlMkvValue.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(detailTtlMkvValue,
                                   new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailSummarySpacer = new JPanel();
    detailSummaryExtendedPanel.add(detailSummarySpacer, new GridBagConstraints(13,
        1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    // The BXI tab is added to detailPane first, so it comes before the basic, control, other and
    // remarks tabs.
    bxiTabPanel = new JPanel();
    bxiTabPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      bxiTabPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
        "TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiTabPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // Clearing the text after setAction leaves only the action's icon on the toolbar button.
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);

    bxiFirstButton = new JButton();
    bxiFirstButton.setAction(bxiBatchAction);
    bxiFirstButton.setText("");
    bxiToolBar.add(bxiFirstButton);

    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);

    bxiSecondButton2 = new JButton();
    bxiSecondButton2.setAction(bxiClearAction);
    bxiSecondButton2.setText("");
    bxiToolBar.add(bxiSecondButton2);

    bxiToolBar.addSeparator();

    checkBox = new JCheckBox();
    checkBox.addItemListener(new BxiAssisInputCheckItemListener());
    checkBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(checkBox);

    bxiTableScrollPane = new TableScrollPane();
    bxiTabPanel.add(bxiTableScrollPane);
    // The detail TD data set only gets listeners here and is not bound to a table in this method.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new
                                          DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new
        DetailTdDataSetTdKeysValidateListener());
    bxiJdbTable = new JdbTable();
    bxiJdbTable.setName("bxiTable");
    // The BXI table is bound to lineDataSet, which wraps bxiDataSet. Its column, key, load and
    // store listeners therefore sit between the grid and the stored rows.
    lineDataSet = new TdDataSet();
    lineDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    lineDataSet.addKeysValidateListener(new
                                        BxiTdDataSetTdKeysValidateListener());
    lineDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    lineDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    lineDataSet.setDataSet(bxiDataSet);
    bxiTableScrollPane.setViewportView(bxiJdbTable);
    // The BXI table gets the same preferred size as the detail table: 30 by 13 row heights.
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiJdbTable.getRowHeight() *
        30, bxiJdbTable.getRowHeight() * 13));
    bxiJdbTable.setDataSet(lineDataSet);
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiTabPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
    bxiSummaryPanel = new JPanel();

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    bxiSummaryPanel.setLayout(gridBagLayout2);
    bxiSouthPanel.add(bxiSummaryPanel, java.awt.BorderLayout.WEST);
    bxiTtlBoxLabel = new JLabel();
    bxiSummaryPanel.add(bxiTtlBoxLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_BOX"));
    boxQtySumLabel2 = new JdbLabel();
    boxQtySumLabel2.setDataSet(lineDataSet);
    bxiSummaryPanel.add(boxQtySumLabel2,
                        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // boxQtySumLabel2 has a data set but no column name here, so it shows the text set here. The
    // same applies to boxQtySumLabel and boxValSumLabel2.
    boxQtySumLabel2.setText("0");
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    bxiSummaryPanel.add(bxiTtlQtyLabel,
                        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(lineDataSet);
    bxiSummaryPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxQtySumLabel.setText("0");
    boxValSumLabel = new JLabel();
    boxValSumLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    bxiSummaryPanel.add(boxValSumLabel,
                        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxValSumLabel2 = new JdbLabel();
    boxValSumLabel2.setDataSet(lineDataSet);
    bxiSummaryPanel.add(boxValSumLabel2,
                        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxValSumLabel2.setText("0");
    infoLabel = new JLabel();
    bxiSummaryPanel.add(infoLabel,
                        new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    infoLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_BOX"));
    quantityValue = new JdbLabel();
    // The delivered and received box totals come from the master row, not from the BXI rows.
    quantityValue.setDataSet(masterDataSet);
    quantityValue.setColumnName("TTL_DELIV_BOX");
    bxiSummaryPanel.add(quantityValue,
                        new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    quantityValue.setText("0");
    bxiTtlRcvBoxLabel = new JLabel();
    bxiTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_BOX"));
    bxiSummaryPanel.add(bxiTtlRcvBoxLabel,
                        new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    bxiTtlRcvBoxValue = new JdbLabel();
    bxiTtlRcvBoxValue.setDataSet(masterDataSet);
    bxiTtlRcvBoxValue.setColumnName("TTL_RCV_BOX");
    bxiTtlRcvBoxValue.setText("0");
    bxiSummaryPanel.add(bxiTtlRcvBoxValue,
                        new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    lineCountPanel = new JPanel();

    GridBagLayout gridBagLayout3 = new GridBagLayout();

    gridBagLayout3.rowHeights = new int[] {5, 0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
    lineCountPanel.setLayout(gridBagLayout3);
    bxiSouthPanel.add(lineCountPanel, java.awt.BorderLayout.EAST);
    taxNoLabel = new JLabel();
    taxNoLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    lineCountPanel.add(taxNoLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    caLabel = new JLabel();
    // The line count label is a plain JLabel that starts at 0. Nothing in this method updates it.
    caLabel.setText("0");
    lineCountPanel.add(caLabel,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    detailToolBar.addSeparator();

    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new
                                            DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);

    colorCheckBox = new JCheckBox();
    colorCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    colorCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(colorCheckBox);

    detailCheckBox = new JCheckBox();
    detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    // Unlike the other check boxes, the spread-out box uses an action listener, so it reacts to
    // user clicks rather than every state change.
    detailCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(detailCheckBox);

    basicInfoPanel = new JPanel();

    GridBagLayout gridBagLayout6 = new GridBagLayout();

    // The basic info tab alternates 5-pixel gaps with content rows. Its content sits in rows 1 to
    // 13, and the filler in row 14 takes the extra height.
    gridBagLayout6.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
        5, 0, 5, 0, 5};
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout6);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    bankLabel = new JLabel();
    bankLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    basicInfoPanel.add(bankLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehPanel = new JPanel();
    delivWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehField = new JdbTextField();
    delivWarehField.setColumns(8);
    delivWarehField.setDataSet(masterDataSet);
    delivWarehField.setColumnName("DELIV_WAREH_NUM");
    delivWarehPanel.add(delivWarehField);
    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehPanel.add(delivWarehFindButton, java.awt.BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    basicInfoPanel.add(delivWarehNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    basicInfoPanel.add(delivWarehNameField,
                       new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    creatorLabel = new JLabel();
    creatorLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    basicInfoPanel.add(creatorLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    creatorField = new JdbTextField();
    creatorField.setColumns(8);
    creatorField.setEditable(false);
    creatorField.setDataSet(masterDataSet);
    creatorField.setColumnName("TTL_QTY");
    basicInfoPanel.add(creatorField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docStatusLabel = new JLabel();
    docStatusLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_BOX"));
    basicInfoPanel.add(docStatusLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField,
                       new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    sumLabel = new JLabel();
    sumLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    basicInfoPanel.add(sumLabel,
                       new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    amountValue = new JdbTextField();
    amountValue.setColumns(8);
    amountValue.setEditable(false);
    amountValue.setDataSet(masterDataSet);
    amountValue.setColumnName("TTL_VAL");
    basicInfoPanel.add(amountValue, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docNoField = new JdbTextField();
    docNoField.setColumns(8);
    docNoField.setEditable(false);
    docNoField.setDataSet(masterDataSet);
    docNoField.setColumnName("TTL_TAX");
    basicInfoPanel.add(docNoField,
                       new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docTypeLabel = new JLabel();
    docTypeLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_MKV"));
    basicInfoPanel.add(docTypeLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docTypeField = new JdbTextField();
    docTypeField.setColumns(8);
    docTypeField.setEditable(false);
    docTypeField.setDataSet(masterDataSet);
    docTypeField.setColumnName("TTL_MKV");
    basicInfoPanel.add(docTypeField,
                       new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    orderNoLabel = new JLabel();
    orderNoLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_QTY"));
    basicInfoPanel.add(orderNoLabel,
                       new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    orderNoField = new JdbTextField();
    orderNoField.setColumns(8);
    orderNoField.setEditable(false);
    orderNoField.setDataSet(masterDataSet);
    orderNoField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(orderNoField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    pucNumLabel2 = new JLabel();
    pucNumLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_BOX"));
    basicInfoPanel.add(pucNumLabel2,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    accountField = new JdbTextField();
    accountField.setColumns(8);
    accountField.setEditable(false);
    accountField.setDataSet(masterDataSet);
    accountField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(accountField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxLabel2 = new JLabel();
    delivTaxLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_VAL"));
    basicInfoPanel.add(delivTaxLabel2,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivValField = new JdbTextField();
    delivValField.setColumns(8);
    delivValField.setEditable(false);
    delivValField.setDataSet(masterDataSet);
    delivValField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(delivValField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxLabel3 = new JLabel();
    delivTaxLabel3.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_TAX"));
    basicInfoPanel.add(delivTaxLabel3,
                       new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxField = new JdbTextField();
    delivTaxField.setColumns(8);
    delivTaxField.setEditable(false);
    delivTaxField.setDataSet(masterDataSet);
    delivTaxField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(delivTaxField, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    departmentLabel = new JLabel();
    departmentLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_MKV"));
    basicInfoPanel.add(departmentLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivMkvField = new JdbTextField();
    delivMkvField.setColumns(8);
    delivMkvField.setEditable(false);
    delivMkvField.setDataSet(masterDataSet);
    delivMkvField.setColumnName("TTL_DELIV_MKV");
    basicInfoPanel.add(delivMkvField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    buyerLabel = new JLabel();
    buyerLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_QTY"));
    basicInfoPanel.add(buyerLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    buyerField = new JdbTextField();
    buyerField.setColumns(8);
    buyerField.setEditable(false);
    buyerField.setDataSet(masterDataSet);
    buyerField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(buyerField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvBoxLabel = new JLabel();
    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_BOX"));
    basicInfoPanel.add(ttlRcvBoxLabel,
                       new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    bankField = new JdbTextField();
    bankField.setColumns(8);
    bankField.setEditable(false);
    bankField.setDataSet(masterDataSet);
    bankField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(bankField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel = new JLabel();
    currencyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_VAL"));
    basicInfoPanel.add(currencyLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvValField = new JdbTextField();
    rcvValField.setColumns(8);
    rcvValField.setEditable(false);
    rcvValField.setDataSet(masterDataSet);
    rcvValField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(rcvValField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    signerLabel = new JLabel();
    signerLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_TAX"));
    basicInfoPanel.add(signerLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvTaxField = new JdbTextField();
    rcvTaxField.setColumns(8);
    rcvTaxField.setEditable(false);
    rcvTaxField.setDataSet(masterDataSet);
    rcvTaxField.setColumnName("TTL_RCV_TAX");
    basicInfoPanel.add(rcvTaxField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    taxNoLabel2 = new JLabel();
    taxNoLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_MKV"));
    basicInfoPanel.add(taxNoLabel2,
                       new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvMkvField = new JdbTextField();
    rcvMkvField.setColumns(8);
    rcvMkvField.setEditable(false);
    rcvMkvField.setDataSet(masterDataSet);
    rcvMkvField.setColumnName("TTL_RCV_MKV");
    basicInfoPanel.add(rcvMkvField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    reviewerLabel = new JLabel();
    reviewerLabel.setText(DataModel.getDefault().getLabel("PSO.OP_TIME"));
    basicInfoPanel.add(reviewerLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setColumns(8);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("PUO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    otherTabFillerPanel = new JPanel();
    // The filler has a y-weight of 1.0, which pushes the fields to the top of the tab.
    basicInfoPanel.add(otherTabFillerPanel, new GridBagConstraints(1, 14, 8, 1, 0.0,
        1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();

    GridBagLayout gridBagLayout7 = new GridBagLayout();

    gridBagLayout7.rowHeights = new int[] {5, 0, 5, 0, 5};
    gridBagLayout7.columnWidths = new int[] {5, 5, 0, 5, 5, 0, 5, 0, 5, 0, 5, 5};
    controlInfoPanel.setLayout(gridBagLayout7);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      controlInfoPanel, null);
    approvalLabel = new JLabel();
    approvalLabel.setText(DataModel.getDefault().getLabel("PSC.BXI_ENABLED"));
    controlInfoPanel.add(approvalLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    bxiEnabledDescField = new JdbTextField();
    bxiEnabledDescField.setColumns(8);
    bxiEnabledDescField.setDataSet(masterDataSet);
    bxiEnabledDescField.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledDescField.setEditable(false);
    controlInfoPanel.add(bxiEnabledDescField,
                         new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSO.PSO_NUM"));
    controlInfoPanel.add(bxiEnabledLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    addressField = new JdbTextField();
    addressField.setDataSet(masterDataSet);
    addressField.setColumnName("PSO_NUM");
    addressField.setEditable(false);
    addressField.setColumns(8);
    controlInfoPanel.add(addressField,
                         new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    controlSpacerPanel = new JPanel();
    controlInfoPanel.add(controlSpacerPanel, new GridBagConstraints(6, 1, 3, 1, 1.0,
        0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    vdrInvdLabel = new JLabel();
    vdrInvdLabel.setText(DataModel.getDefault().getLabel("PSC.VDR_INVD"));
    controlInfoPanel.add(vdrInvdLabel,
                         new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    vdrInvdDescField = new JdbTextField();
    vdrInvdDescField.setEditable(false);
    vdrInvdDescField.setDataSet(masterDataSet);
    vdrInvdDescField.setColumnName("VDR_INVD_DESC");
    controlInfoPanel.add(vdrInvdDescField,
                         new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    approvalLabel2 = new JLabel();
    approvalLabel2.setText(DataModel.getDefault().getLabel("PSO.SLO_GEN"));
    controlInfoPanel.add(approvalLabel2,
                         new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    sloGenDescField = new JdbTextField();
    sloGenDescField.setEditable(false);
    sloGenDescField.setDataSet(masterDataSet);
    sloGenDescField.setColumnName("SLO_GEN_DESC");
    controlInfoPanel.add(sloGenDescField,
                         new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    vendorLabel = new JLabel();
    vendorLabel.setText(DataModel.getDefault().getLabel("PSO.PSO_KIND"));
    controlInfoPanel.add(vendorLabel,
                         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    psoKindCombo = new JdbComboBox();
    // A prototype of 8 'A' characters fixes the combo's preferred width, whatever descriptions the
    // pick list holds.
    psoKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    psoKindCombo.setDataSet(masterDataSet);
    psoKindCombo.setColumnName("PSO_KIND_DESC");
    controlInfoPanel.add(psoKindCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    psoKindSpacerPanel = new JPanel();
    controlInfoPanel.add(psoKindSpacerPanel, new GridBagConstraints(6, 5, 3, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    controlFillerPanel = new JPanel();
    // This filler spans 10 columns with both weights at 1.0 and absorbs the spare space on the
    // control tab.
    controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    headerPanel = new JPanel();

    GridBagLayout gridBagLayout9 = new GridBagLayout();

    gridBagLayout9.rowHeights = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5};
    gridBagLayout9.columnWidths = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5, 5};
    headerPanel.setLayout(gridBagLayout9);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                      headerPanel, null);
    execPsoNumLabel = new JLabel();
    execPsoNumLabel.setText(DataModel.getDefault().getLabel(
        "PSO.EXEC_PSO_NUM"));
    headerPanel.add(execPsoNumLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    execPsoNumField = new JdbTextField();
    execPsoNumField.setColumns(8);
    execPsoNumField.setDataSet(masterDataSet);
    execPsoNumField.setColumnName("EXEC_PSO_NUM");
    headerPanel.add(execPsoNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    deliveryDateLabel = new JLabel();
    deliveryDateLabel.setText(DataModel.getDefault().getLabel(
        "PSO.ITMD_PSO_NUM"));
    headerPanel.add(deliveryDateLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    deliveryDateField = new JdbTextField();
    deliveryDateField.setColumns(8);
    deliveryDateField.setDataSet(masterDataSet);
    deliveryDateField.setColumnName("ITMD_PSO_NUM");
    headerPanel.add(deliveryDateField,
                    new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    paddingLabel = new JLabel();
    paddingLabel.setText(DataModel.getDefault().getLabel("PSO.ST_PSO_NUM"));
    headerPanel.add(paddingLabel,
                    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    warehouseField = new JdbTextField();
    warehouseField.setColumns(8);
    warehouseField.setDataSet(masterDataSet);
    warehouseField.setColumnName("ST_PSO_NUM");
    headerPanel.add(warehouseField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    companyLabel = new JLabel();
    companyLabel.setText(DataModel.getDefault().getLabel("PSO.END_PSO_NUM"));
    headerPanel.add(companyLabel,
                    new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    companyField = new JdbTextField();
    companyField.setColumns(8);
    companyField.setDataSet(masterDataSet);
    companyField.setColumnName("END_PSO_NUM");
    headerPanel.add(companyField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_MTHD"));
    headerPanel.add(delivMthdLabel,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    currencyCombo = new JdbComboBox();
    currencyCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    currencyCombo.setDataSet(masterDataSet);
    currencyCombo.setColumnName("DELIV_MTHD_DESC");
    headerPanel.add(currencyCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel2 = new JLabel();
    currencyLabel2.setText(DataModel.getDefault().getLabel("PSO.DELIV_PSTD"));
    headerPanel.add(currencyLabel2,
                    new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    currencyField = new JdbTextField();
    currencyField.setColumns(8);
    currencyField.setDataSet(masterDataSet);
    currencyField.setColumnName("DELIV_PSTD");
    headerPanel.add(currencyField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel2 = new JPanel();
    // This spacer takes the horizontal slack to the right of the other info fields in rows 1 to 5.
    headerPanel.add(footerFillerPanel2, new GridBagConstraints(6, 1, 3, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_ADDR"));
    headerPanel.add(delivAddrLabel,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivAddrField = new JdbTextField();
    delivAddrField.setColumns(32);
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    // The delivery address spans 7 grid columns, the full width of the field area.
    headerPanel.add(delivAddrField, new GridBagConstraints(2, 7, 7, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    otherTabFillerPanel2 = new JPanel();
    headerPanel.add(otherTabFillerPanel2, new GridBagConstraints(1, 8, 10, 1, 1.0,
        1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    checkPanel = new JPanel();
    checkPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PSO.REMARKS"), null,
                      checkPanel, null);
    remarkScrollPane = new JScrollPane();
    checkPanel.add(remarkScrollPane);
    remarkArea = new JdbTextArea();
    remarkArea.setDataSet(masterDataSet);
    remarkArea.setColumnName("REMARKS");
    remarkScrollPane.setViewportView(remarkArea);
    footerInputHolder = new JPanel();
    footerInputHolder.setLayout(new BorderLayout());
    detailFooterPanel.add(footerInputHolder, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    footerInputHolder.add(pssInfoPanel, BorderLayout.NORTH);
    // The assistance panels start hidden. Their check box listeners are the only visible toggles.
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    footerInputHolder.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanel, java.awt.BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanel.add(productBxiInputPanel, java.awt.BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);

    // The CA check box is placed at the east edge of the padding panel, which then fills the
    // toolbar control panel's cell.
    mainToolBarControlPaddingPanel.setLayout(new BorderLayout());

    caAssisInfoCheckBox = new JCheckBox();
    caAssisInfoCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
    caAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("CA"));
    mainToolBarControlPaddingPanel.add(caAssisInfoCheckBox,
                                       java.awt.BorderLayout.EAST);
    mainToolBarControlPanel.add(mainToolBarControlPaddingPanel,
                                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    completeReceiveMenuItem = new JMenuItem();
    completeReceiveMenuItem.setAction(redoAction);
    extOpMenu.add(completeReceiveMenuItem);

    extOpMenu.addSeparator();

    checkMenuItem = new JMenuItem();
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    extOpMenuItem1 = new JMenuItem();
    extOpMenuItem1.setAction(uncheckAction);
    extOpMenu.add(extOpMenuItem1);

    extOpMenu.addSeparator();

    extOpMenuItem2 = new JMenuItem();
    extOpMenuItem2.setAction(suspendAction);
    extOpMenu.add(extOpMenuItem2);

    confirmMenuItem2 = new JMenuItem();
    confirmMenuItem2.setAction(resumeAction);
    extOpMenu.add(confirmMenuItem2);

    extOpMenu.addSeparator();

    extOpMenuItem4 = new JMenuItem();
    extOpMenuItem4.setAction(abolishAction);
    extOpMenu.add(extOpMenuItem4);

    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    // This menu item is named abolishMenuItem but carries completeReceiveAction. The abolish
    // action is on extOpMenuItem4.
    abolishMenuItem.setAction(completeReceiveAction);
    extOpMenu.add(abolishMenuItem);

    checkMenuItem2 = new JMenuItem();
    checkMenuItem2.setAction(restartReceiveAction);
    extOpMenu.add(checkMenuItem2);

    extOpMenu.addSeparator();

    importPucMenuItem = new JMenuItem();
    importPucMenuItem.setAction(pucDocGenerateAction);
    // The text is set after setAction so that it replaces the action's name with the formatted
    // import caption.
    importPucMenuItem.setText(MessageFormat.format(DataModel.getDefault().
                                                   getCaption("IMPORT_OBJECT"),
                                                   DataModel.getDefault().
                                                   getCaption("PUC")));
    extOpMenu.add(importPucMenuItem);

    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, java.awt.BorderLayout.WEST);

    caInfoPanel = new CaInfoPanel();
    caInfoPanel.setVisible(false);
    formFooterPanel.add(caInfoPanel, java.awt.BorderLayout.NORTH);

    productNameLabel = new JdbLabel();
    progressPanel.add(productNameLabel);
    productNameLabel.setDataSet(masterDataSet);
    productNameLabel.setColumnName("PROGRESS_DESC");

    suspendedLabel = new JLabel();
    // The suspended and cancelled labels are added with their red text always set. Their
    // visibility is not controlled in this method.
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    progressPanel.add(suspendedLabel);

    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    progressPanel.add(cancelledLabel);

    bottomPanel = new JPanel();

    GridBagLayout gridBagLayout8 = new GridBagLayout();

    gridBagLayout8.rowHeights = new int[] {5, 0, 5};
    gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    bottomPanel.setLayout(gridBagLayout8);
    formFooterPanel.add(bottomPanel, java.awt.BorderLayout.EAST);

    oprLabel = new JLabel();
    bottomPanel.add(oprLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    bottomPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    lineInfoValue = new JdbLabel();
    bottomPanel.add(lineInfoValue, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    lineInfoValue.setDataSet(masterDataSet);
    lineInfoValue.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();
    bottomPanel.add(chkrLabel,
                    new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    JdbLabel chkrLabel1 = new JdbLabel();

    chkrLabel1.setDataSet(masterDataSet);
    chkrLabel1.setColumnName("CHKR_NUM");
    bottomPanel.add(chkrLabel1,
                    new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    chkrNameLabel = new JdbLabel();
    bottomPanel.add(chkrNameLabel,
                    new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    GridBagLayout gridBagLayout4 = new GridBagLayout();

    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout4);
    footerTitleLabel = new JLabel();
    footerTitleLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTitleLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    // The footer totals read the master aggregates TTL_QTY_SUM and TTL_VAL_SUM. The initial text
    // of 0 is replaced once the data set binds.
    footerTtlQtyValue.setDataSet(masterDataSet);
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerLabel = new JLabel();
    footerLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerFillerPanel = new JPanel();
    // The final filler has an x-weight of 1.0, which pushes the footer totals to the left.
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1,
        1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }
}
