package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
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
import javax.swing.JToolBar;

public class RegulationOrderFrame extends MasterDetailFrame{
  private JdbTextField destFsclUnitNameField;
  private JLabel destFsclUnitNameLabel;
  private JdbTextField destFsclUnitCodeField;
  private JLabel destFsclUnitCodeLabel;
  private JdbTextField srcFsclUnitNameField;
  private JLabel srcFsclUnitNameLabel;
  private JdbTextField carrierField;
  private JLabel carrierLabel;
  private JdbLabel rcvBoxLabelValue;
  private JLabel rcvBoxLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField expiryDateField;
  private JLabel expiryDateLabel;
  private JdbTextField portField;
  private JLabel portLabel;
  private JdbTextField ratioField;
  private JLabel ratioLabel;
  private JdbTextField remarkTwoField;
  private JLabel remarkTwoLabel;
  private JdbTextField amountField;
  private JLabel rcvTaxLabel;
  private JdbTextField rcvValField;
  private JLabel rcvValLabel;
  private JdbTextField quantityField;
  private JLabel quantityLabel;
  private JdbTextField ttlDelivMkvField;
  private JLabel ttlDelivMkvLabel;
  private JdbTextField ttlDelivTaxField;
  private JLabel ttlDelivTaxLabel;
  private JdbTextField ttlDelivValField;
  private JdbTextField noteField;
  private JLabel noteLabel;
  private JLabel ttlDelivValLabel;
  private JdbTextField ttlDestMkvField;
  private JLabel ttlDestMkvLabel;
  private JdbTextField ttlDestTaxField;
  private JdbTextField refTwoField;
  private JLabel refTwoLabel;
  private JdbTextField sealField;
  private JdbTextField ttlSrcTaxField;
  private JdbTextField ttlSrcValField;
  private JdbTextField billField;
  private JLabel billLabel;
  private JdbTextField officeField;
  private JLabel officeLabel;
  private JLabel regDateLabel;
  private JLabel ttlDestTaxLabel;
  private JLabel codeLabel;
  private JPanel basicSpacerPanel;
  private JLabel panelLabel;
  private JPanel basicInfoPanel;
  private JPanel otherSpacerPanel;
  private JdbComboBox drDiffJgdCombo;
  private JLabel drDiffJgdLabel;
  private JdbTextField fsclUnitNameField;
  private JLabel fsclUnitNameLabel;
  private JdbTextField areaField;
  private JLabel areaLabel;
  private JdbComboBox pucAutoChkCombo;
  private JLabel pucAutoChkLabel;
  private JdbComboBox prcAutoChkCombo;
  private JLabel prcAutoChkLabel;
  private JdbComboBox payCombo;
  private JLabel payLabel;
  private JdbComboBox kindCombo;
  private JLabel kindLabel;
  private JdbTextField destUnitInvdField;
  private JLabel destUnitInvdLabel;
  private JdbTextField destField;
  private JLabel destLabel;
  private JdbTextField agentField;
  private JLabel agentLabel;
  private JdbButton agentButton;
  private JdbTextField rcvWarehNumField;
  private JPanel infoPanel;
  private JLabel infoLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehNumButton;
  private JdbTextField delivWarehNumField;
  private JPanel batchPanel;
  private JLabel batchLabel;
  private JPanel bottomPanel;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JPanel detailPanel2;
  private JPanel oprChkrPanel;
  private JPanel statusPanel;
  private JdbLabel footerLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem importMenuItem;
  private JMenuItem exportMenuItem;
  private JMenuItem importMenuItem2;
  private JMenuItem deleteMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem reverseMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailPanel;
  private JdbTextArea commentArea;
  private JScrollPane commentScrollPane;
  private JPanel commentPanel;
  private JCheckBox byClassCheck;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JLabel lineCountValue;
  private JLabel lineCountLabel;
  private JPanel bxiLineCountPanel;
  private JPanel totalsPanel;
  private JPanel bxiPanel2;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;
  private JButton bxiToolButtonFour;
  private JButton bxiToolButtonThree;
  private JButton bxiToolButtonOne;
  private JButton bxiToolButtonTwo;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel priceValueLabel;
  private JLabel amountCaption;
  private JdbLabel amountValueLabel;
  private JLabel taxLabel;
  private JdbLabel taxValueLabel;
  private JLabel ttlQtyLabelTmp;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JdbTextField destUnitNameField2;
  private JLabel destUnitNameLabel;
  private JdbButton destUnitNumButton;
  private JdbTextField destUnitNumField;
  private JPanel destUnitNumPanel;
  private JLabel destUnitNumLabel;
  private JdbTextField destUnitNameField;
  private JLabel serialLabel;
  private JdbButton destButton;
  private JdbTextField srcUnitNumField;
  private JPanel destPanel;
  private JLabel modelLabel;
  private JdbComboBox rgoTypeCombo;
  private JLabel modelComboLabel;
  private JdbTextField colorField;
  private JLabel statusLabel;
  private JdbTextField docNumberField;
  private JLabel rgoNumLabel;
  private JdbTextField srcDocNumField;
  private JPanel panel;
  private JdbButton sizeButton;
  private JLabel editionLabel;
  private JdbComboBox srcDocTypeCombo;
  private JLabel grossLabel;
  private JPanel footerSpacerPanel;
  private JdbLabel grossValueLabel;
  private JLabel netLabel;
  private JPanel controlInfoPanel;
  private JPanel controlSpacerPanel;
  private JLabel netValueLabel;
  private JPanel countPanel;
  private JdbTextField tranWarehNumField;
  private JdbButton countButton;

  private void buildUi() throws Exception {
    // Local copies shadow the inherited fields so the many column and binding calls below read
    // shorter. Both datasets are supplied by the master/detail base frame and must already exist
    // when this runs.
    StorageDataSet masterDataSet = this.masterDataSet;
    StorageDataSet detailDataSet = this.detailDataSet;

    // The lookup datasets are created before any column. Each PickListDescriptor below takes a
    // reference to one of them, so creating them later would leave the descriptors pointing at
    // null or at stale instances.
    rgoTypeDataSet = new StorageDataSet();
    sysCodeDataSet = new StorageDataSet();
    attachDataSet = new StorageDataSet();
    modelDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    codeDataSet = new StorageDataSet();
    extraDataSet = new StorageDataSet();

    // The master columns come in groups: a hidden id stored on the RGO row, then the code/number
    // and name joined in from the referenced table. Only the id group persists the choice. The
    // visible code and name are there for display and lookup.
    Column unitIdColumn = new Column();
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("RGO.UNIT_ID");

    Column unitCodeColumn = new Column();
    unitCodeColumn.setVisible(0);
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    Column unitNameColumn = new Column();
    unitNameColumn.setVisible(0);
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    Column rgoNumColumn = new Column();
    rgoNumColumn.setModel("RGO.RGO_NUM");

    Column docDateColumn = new Column();
    docDateColumn.setModel("RGO.DOC_DATE");

    Column rgoTypeIdColumn = new Column();
    // Changing the order type fires this listener. Anything the type drives is recomputed there,
    // not in this builder.
    rgoTypeIdColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetRgoTypeColumnChangeListener());
    rgoTypeIdColumn.setVisible(0);
    rgoTypeIdColumn.setModel("RGO.RGO_TYPE");

    Column rgoTypeDescColumn = new Column();
    // The description is resolved by matching this row's RGO_TYPE against RGO_TYPE in
    // rgoTypeDataSet and showing its DESCRIPTION. Editing the description writes the matched key
    // back into RGO_TYPE.
    rgoTypeDescColumn.setPickList(new PickListDescriptor(rgoTypeDataSet,
        new String[]{"RGO_TYPE"}, new String[]{"DESCRIPTION"},
        new String[]{"RGO_TYPE"}, "DESCRIPTION", true));
    rgoTypeDescColumn.setModel("RGO_TYPE.RGO_TYPE_DESC");

    Column fsclUnitIdColumn = new Column();
    fsclUnitIdColumn.setVisible(0);
    fsclUnitIdColumn.setModel("RGO.FSCL_UNIT_ID");

    Column fsclUnitCodeColumn = new Column();
    fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

    Column fsclUnitNameColumn = new Column();
    fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

    Column tranWarehIdColumn = new Column();
    tranWarehIdColumn.setVisible(0);
    tranWarehIdColumn.setModel("RGO.TRAN_WAREH_ID");

    Column tranWarehNumColumn = new Column();
    // Custom-editable means the field's lookup button opens the custom edit listener's picker
    // instead of plain text entry. The change listener then fills the hidden id and name from the
    // typed or picked number.
    tranWarehNumColumn.setCustomEditable(true);
    tranWarehNumColumn.addColumnChangeListener(new MasterDataSetTranWarehNumColumnChangeListener());
    tranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetTranWarehNumColumnCustomEditListener());
    tranWarehNumColumn.setModel("TRAN_WAREH.TRAN_WAREH_NUM");

    Column tranWarehNameColumn = new Column();
    tranWarehNameColumn.setModel("TRAN_WAREH.TRAN_WAREH_NAME");

    Column srcUnitIdColumn = new Column();
    srcUnitIdColumn.setVisible(0);
    srcUnitIdColumn.setModel("RGO.SRC_UNIT_ID");

    // Unlike the warehouse number columns, this one adds a custom edit listener without calling
    // setCustomEditable(true). Its find button depends on the custom edit listener being attached
    // here.
    Column srcUnitNumColumn = new Column();
    srcUnitNumColumn.addColumnChangeListener(new MasterDataSetSrcUnitNumColumnChangeListener());
    srcUnitNumColumn.addColumnCustomEditListener(new MasterDataSetSrcUnitNumColumnCustomEditListener());
    srcUnitNumColumn.setModel("SRC_UNIT.SRC_UNIT_NUM");
    Column srcUnitNameColumn = new Column();
    srcUnitNameColumn.setModel("SRC_UNIT.SRC_UNIT_NAME");

    Column srcFsclUnitIdColumn = new Column();
    srcFsclUnitIdColumn.setVisible(0);
    srcFsclUnitIdColumn.setModel("RGO.SRC_FSCL_UNIT_ID");

    Column srcFsclUnitCodeColumn = new Column();
    srcFsclUnitCodeColumn.setModel("SRC_FSCL_UNIT.SRC_FSCL_UNIT_CODE");

    Column srcFsclUnitNameColumn = new Column();
    srcFsclUnitNameColumn.setModel("SRC_FSCL_UNIT.SRC_FSCL_UNIT_NAME");

    Column delivWarehIdColumn = new Column();
    delivWarehIdColumn.setVisible(0);
    delivWarehIdColumn.setModel("RGO.DELIV_WAREH_ID");

    Column delivWarehNumColumn = new Column();
    delivWarehNumColumn.setCustomEditable(true);
    delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column delivWarehNameColumn = new Column();
    delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column srcUnitInvdColumn = new Column();
    srcUnitInvdColumn.setVisible(0);
    srcUnitInvdColumn.setModel("RGO.SRC_UNIT_INVD");

    Column srcUnitInvdDescColumn = new Column();
    // All the yes/no style flags share sysCodeDataSet as their lookup. The third array names the
    // local key column, so each description column is tied to its own flag column while matching
    // on the shared CODE.
    srcUnitInvdDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"SRC_UNIT_INVD"}, "DESCRIPTION", true));
    srcUnitInvdDescColumn.setModel("SYS_CODE_DESC.SRC_UNIT_INVD_DESC");

    Column prcAutoGenColumn = new Column();
    prcAutoGenColumn.setVisible(0);
    prcAutoGenColumn.setModel("RGO.PRC_AUTO_GEN");

    Column prcAutoGenDescColumn = new Column();
    prcAutoGenDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"PRC_AUTO_GEN"}, "DESCRIPTION", true));
    prcAutoGenDescColumn.setModel("SYS_CODE_DESC.PRC_AUTO_GEN_DESC");

    Column prcAutoChkColumn = new Column();
    prcAutoChkColumn.setVisible(0);
    prcAutoChkColumn.setModel("RGO.PRC_AUTO_CHK");

    Column prcAutoChkDescColumn = new Column();
    prcAutoChkDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"PRC_AUTO_CHK"}, "DESCRIPTION", true));
    prcAutoChkDescColumn.setModel("SYS_CODE_DESC.PRC_AUTO_CHK_DESC");

    Column destUnitIdColumn = new Column();
    destUnitIdColumn.setVisible(0);
    destUnitIdColumn.setModel("RGO.DEST_UNIT_ID");

    Column destUnitNumColumn = new Column();
    destUnitNumColumn.addColumnChangeListener(new MasterDataSetDestUnitNumColumnChangeListener());
    destUnitNumColumn.addColumnCustomEditListener(new MasterDataSetDestUnitNumColumnCustomEditListener());
    destUnitNumColumn.setModel("DEST_UNIT.DEST_UNIT_NUM");

    Column destUnitNameColumn = new Column();
    destUnitNameColumn.setModel("DEST_UNIT.DEST_UNIT_NAME");

    Column destFsclUnitIdColumn = new Column();
    destFsclUnitIdColumn.setVisible(0);
    destFsclUnitIdColumn.setModel("RGO.DEST_FSCL_UNIT_ID");

    Column destFsclUnitCodeColumn = new Column();
    destFsclUnitCodeColumn.setModel(
      "DEST_FSCL_UNIT.DEST_FSCL_UNIT_CODE");

    Column destFsclUnitNameColumn = new Column();
    destFsclUnitNameColumn.setModel(
      "DEST_FSCL_UNIT.DEST_FSCL_UNIT_NAME");

    Column rcvWarehIdColumn = new Column();
    rcvWarehIdColumn.setVisible(0);
    rcvWarehIdColumn.setModel("RGO.RCV_WAREH_ID");

    Column rcvWarehNumColumn = new Column();
    rcvWarehNumColumn.setCustomEditable(true);
    rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column rcvWarehNameColumn = new Column();
    rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column destUnitInvdColumn = new Column();
    destUnitInvdColumn.setVisible(0);
    destUnitInvdColumn.setModel("RGO.DEST_UNIT_INVD");

    Column destUnitInvdDescColumn = new Column();
    destUnitInvdDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DEST_UNIT_INVD"}, "DESCRIPTION", true));
    destUnitInvdDescColumn.setModel("SYS_CODE_DESC.DEST_UNIT_INVD_DESC");

    Column pucAutoGenColumn = new Column();
    pucAutoGenColumn.setVisible(0);
    pucAutoGenColumn.setModel("RGO.PUC_AUTO_GEN");

    Column pucAutoGenDescColumn = new Column();
    pucAutoGenDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"PUC_AUTO_GEN"}, "DESCRIPTION", true));
    pucAutoGenDescColumn.setModel("SYS_CODE_DESC.PUC_AUTO_GEN_DESC");

    Column pucAutoChkColumn = new Column();
    pucAutoChkColumn.setVisible(0);
    pucAutoChkColumn.setModel("RGO.PUC_AUTO_CHK");

    Column pucAutoChkDescColumn = new Column();
    pucAutoChkDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"PUC_AUTO_CHK"}, "DESCRIPTION", true));
    pucAutoChkDescColumn.setModel("SYS_CODE_DESC.PUC_AUTO_CHK_DESC");

    Column drDiffJgdColumn = new Column();
    drDiffJgdColumn.setVisible(0);
    drDiffJgdColumn.setModel("RGO.DR_DIFF_JGD");

    Column drDiffJgdDescColumn = new Column();
    // DR_DIFF_JGD is looked up in attachDataSet rather than sysCodeDataSet, so its code list is
    // loaded separately from the other flags.
    drDiffJgdDescColumn.setPickList(new PickListDescriptor(attachDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DR_DIFF_JGD"}, "DESCRIPTION", true));
    // This description column uses a different calc type from the plain lookup descriptions. Keep
    // it in step with bxiEnabledDescColumn, which is set up the same way.
    drDiffJgdDescColumn.setCalcType(3);
    drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

    Column bxiEnabledColumn = new Column();
    // BXI_ENABLED decides whether the box-entry tab is in use. Its change listener is where the
    // detail and box data are reconciled when the flag flips.
    bxiEnabledColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetBxiEnabledColumnChangeListener());
    bxiEnabledColumn.setVisible(0);
    bxiEnabledColumn.setModel("RGO.BXI_ENABLED");

    Column bxiEnabledDescColumn = new Column();
    bxiEnabledDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
    bxiEnabledDescColumn.setCalcType(3);
    bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column srcDocTypeColumn = new Column();
    srcDocTypeColumn.setVisible(0);
    // The source document type listener runs before the number is looked up. Changing the type can
    // therefore invalidate an already entered SRC_DOC_NUM.
    srcDocTypeColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetSrcDocTypeColumnListener());
    srcDocTypeColumn.setModel("RGO.SRC_DOC_TYPE");

    Column srcDocTypeDescColumn = new Column();
    // The source document type reads its codes from codeDataSet, not sysCodeDataSet, so the lists
    // can differ.
    srcDocTypeDescColumn.setPickList(new PickListDescriptor(codeDataSet,
      new String[]{"CODE"}, new String[]{"DESCRIPTION"},
      new String[]{"SRC_DOC_TYPE"}, "DESCRIPTION", true));
    srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

    Column srcDocUnitIdColumn = new Column();
    srcDocUnitIdColumn.setVisible(0);
    srcDocUnitIdColumn.setModel("RGO.SRC_DOC_UNIT_ID");

    Column srcDocUnitCodeColumn = new Column();
    srcDocUnitCodeColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

    Column srcDocUnitNameColumn = new Column();
    srcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

    Column srcDocNumColumn = new Column();
    srcDocNumColumn.setModel("RGO.SRC_DOC_NUM");
    // The source document number has both a picker and a change listener. The picker fills the
    // number, and the change listener then pulls in the source unit id, code and name columns.
    srcDocNumColumn.addColumnCustomEditListener(new RegulationOrderFrame. MasterDataSetSrcDocNumColumnCustomEditListener());
    srcDocNumColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetSrcDocNumColumnChangeListener());

    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("RGO.TTL_QTY");

    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("RGO.TTL_BOX");

    Column ttlSrcValColumn = new Column();
    ttlSrcValColumn.setModel("RGO.TTL_SRC_VAL");

    Column ttlSrcTaxColumn = new Column();
    ttlSrcTaxColumn.setModel("RGO.TTL_SRC_TAX");

    Column ttlSrcMkvColumn = new Column();
    ttlSrcMkvColumn.setModel("RGO.TTL_SRC_MKV");

    Column ttlDestValColumn = new Column();
    ttlDestValColumn.setModel("RGO.TTL_DEST_VAL");

    Column ttlDestTaxColumn = new Column();
    ttlDestTaxColumn.setModel("RGO.TTL_DEST_TAX");

    Column ttlDestMkvColumn = new Column();
    ttlDestMkvColumn.setModel("RGO.TTL_DEST_MKV");

    Column ttlDelivQtyColumn = new Column();
    ttlDelivQtyColumn.setModel("RGO.TTL_DELIV_QTY");

    Column ttlDelivBoxColumn = new Column();
    ttlDelivBoxColumn.setModel("RGO.TTL_DELIV_BOX");

    Column ttlDelivValColumn = new Column();
    ttlDelivValColumn.setModel("RGO.TTL_DELIV_VAL");

    Column ttlDelivTaxColumn = new Column();
    ttlDelivTaxColumn.setModel("RGO.TTL_DELIV_TAX");

    Column ttlDelivMkvColumn = new Column();
    ttlDelivMkvColumn.setModel("RGO.TTL_DELIV_MKV");

    Column ttlRcvQtyColumn = new Column();
    ttlRcvQtyColumn.setModel("RGO.TTL_RCV_QTY");

    Column ttlRcvBoxColumn = new Column();
    ttlRcvBoxColumn.setModel("RGO.TTL_RCV_BOX");

    Column ttlRcvValColumn = new Column();
    ttlRcvValColumn.setModel("RGO.TTL_RCV_VAL");

    Column ttlRcvTaxColumn = new Column();
    ttlRcvTaxColumn.setModel("RGO.TTL_RCV_TAX");

    Column ttlRcvMkvColumn = new Column();
    ttlRcvMkvColumn.setModel("RGO.TTL_RCV_MKV");

    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("RGO.OPR_ID");

    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");

    Column opTimeColumn = new Column();
    opTimeColumn.setModel("RGO.OP_TIME");

    Column chkrIdColumn = new Column();
    chkrIdColumn.setVisible(0);
    chkrIdColumn.setModel("RGO.CHKR_ID");

    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");

    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");

    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("RGO.CHK_TIME");

    Column effectiveColumn = new Column();
    effectiveColumn.setVisible(0);
    effectiveColumn.setModel("RGO.EFFECTIVE");

    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
                                                           "EFFECTIVE"},
                                     "DESCRIPTION", true));
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column progressColumn = new Column();
    progressColumn.setVisible(0);
    progressColumn.setModel("RGO.PROGRESS");

    Column progressDescColumn = new Column();
    // Progress descriptions are looked up in modelDataSet. The footer label at the bottom of the
    // form shows PROGRESS_DESC, so it stays blank until that dataset holds the codes.
    progressDescColumn.setPickList(new PickListDescriptor(modelDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"PROGRESS"}, "DESCRIPTION", true));
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column suspendedColumn = new Column();
    suspendedColumn.setVisible(0);
    suspendedColumn.setModel("RGO.SUSPENDED");

    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column cancelledColumn = new Column();
    cancelledColumn.setVisible(0);
    cancelledColumn.setModel("RGO.CANCELLED");

    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"CANCELLED"}, "DESCRIPTION", true));
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column remarksColumn = new Column();
    remarksColumn.setModel("RGO.REMARKS");

    // Aggregate over all master rows. It sums TTL_QTY across every loaded order, not just the
    // current one, and feeds the footer label bound to TTL_QTY_SUM. The column name is renamed so
    // it does not clash with the real TTL_QTY column of the same model. For example, three loaded
    // orders of 10, 5 and 0 show 15.
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("RGO.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    ttlQtySumColumn.setAgg(new AggDescriptor((String)null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);

    // The order of this array is the column order of the dataset. Every column referenced by name
    // later (bindings, picklist keys, aggregates) must be in this list, or the name lookup fails
    // when the control binds.
    masterDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn,
                             unitNameColumn, rgoNumColumn,
                             docDateColumn, rgoTypeIdColumn, rgoTypeDescColumn,
                             fsclUnitIdColumn, fsclUnitCodeColumn,
                             fsclUnitNameColumn, tranWarehIdColumn,
                             tranWarehNumColumn, tranWarehNameColumn,
                             srcUnitIdColumn, srcUnitNumColumn,
                             srcUnitNameColumn, srcFsclUnitIdColumn,
                             srcFsclUnitCodeColumn, srcFsclUnitNameColumn,
                             delivWarehIdColumn, delivWarehNumColumn,
                             delivWarehNameColumn, srcUnitInvdColumn,
                             srcUnitInvdDescColumn, prcAutoGenColumn,
                             prcAutoGenDescColumn, prcAutoChkColumn,
                             prcAutoChkDescColumn, destUnitIdColumn,
                             destUnitNumColumn, destUnitNameColumn,
                             destFsclUnitIdColumn, destFsclUnitCodeColumn,
                             destFsclUnitNameColumn, rcvWarehIdColumn,
                             rcvWarehNumColumn, rcvWarehNameColumn,
                             destUnitInvdColumn, destUnitInvdDescColumn,
                             pucAutoGenColumn, pucAutoGenDescColumn,
                             pucAutoChkColumn, pucAutoChkDescColumn,
                             drDiffJgdColumn, drDiffJgdDescColumn,
                             bxiEnabledColumn, bxiEnabledDescColumn,
                             srcDocTypeColumn, srcDocTypeDescColumn,
                             srcDocUnitIdColumn, srcDocUnitCodeColumn,
                             srcDocUnitNameColumn, srcDocNumColumn,
                             ttlQtyColumn, ttlBoxColumn,
                             ttlSrcValColumn, ttlSrcTaxColumn,
                             ttlSrcMkvColumn, ttlDestValColumn, ttlDestTaxColumn,
                             ttlDestMkvColumn, ttlDelivQtyColumn,
                             ttlDelivBoxColumn, ttlDelivValColumn,
                             ttlDelivTaxColumn, ttlDelivMkvColumn,
                             ttlRcvQtyColumn, ttlRcvBoxColumn, ttlRcvValColumn,
                             ttlRcvTaxColumn, ttlRcvMkvColumn, oprIdColumn,
                             oprNumColumn, oprNameColumn, opTimeColumn,
                             chkrIdColumn, chkrNumColumn, chkrNameColumn,
                             chkTimeColumn, effectiveColumn, effectiveDescColumn,
                             progressColumn, progressDescColumn, suspendedColumn,
                             suspendedDescColumn, cancelledColumn,
                             cancelledDescColumn, remarksColumn,
                             ttlQtySumColumn});
    // The master dataset must be open before the detail columns are built. The detail picklists
    // and aggregates are then resolved against open structures.
    masterDataSet.open();

    // lineDataSet and lotDataSet are created here because the color and spec picklists just below
    // reference them. They hold the color and spec choices for the current product, matched by
    // COLOR_ID and SPEC_ID.
    lineDataSet = new StorageDataSet();
    lotDataSet = new StorageDataSet();

    Column prodIdColumn = new Column();
    prodIdColumn.setVisible(0);
    prodIdColumn.setModel("RGO_DTL.PROD_ID");

    Column prodCodeColumn = new Column();
    // The product code listener resolves PROD_ID, class, color, spec and edition from the code.
    // This is why those columns stay hidden and are only filled indirectly.
    prodCodeColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetProdCodeColumnChangeListener());
    prodCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetProdCodeColumnCustomEditListener());
    prodCodeColumn.setCustomEditable(true);
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCodeColumn = new Column();
    prodClsCodeColumn.setCustomEditable(true);
    prodClsCodeColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetProdClsCodeColumnChangeListener());
    prodClsCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetProdClsCodeColumnCustomEditListener());
    // The class code is hidden in the detail grid but still custom-editable. Its listeners serve
    // the spread-by-class mode toggled by byClassCheck, where class, not product, is what gets
    // entered.
    prodClsCodeColumn.setVisible(0);
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodNameColumn = new Column();
    prodNameColumn.setEditable(false);
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column qtyDigitColumn = new Column();
    qtyDigitColumn.setVisible(0);
    qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column colorIdColumn = new Column();
    // Setting COLOR_ID drives the change listener. The color code and name are lookups on
    // lineDataSet, so they only show text once that dataset holds the color rows for the current
    // product.
    colorIdColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetColorIdColumnChangeListener());
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PRODUCT.COLOR_ID");

    Column colorCodeColumn = new Column();
    colorCodeColumn.setCustomEditable(true);
    colorCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetColorCodeColumnCustomEditListener());
    colorCodeColumn.setPickList(new PickListDescriptor(lineDataSet,
      new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
      new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    colorCodeColumn.setVisible(0);
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column colorNameColumn = new Column();
    colorNameColumn.setEditable(false);
    colorNameColumn.setPickList(new PickListDescriptor(lineDataSet,
      new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
      new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("PRODUCT.SPEC_ID");

    Column specCodeColumn = new Column();
    // Spec code, number and name all look up in lotDataSet by SPEC_ID. A SPEC_ID missing from
    // lotDataSet shows blank in all three.
    specCodeColumn.setPickList(new PickListDescriptor(lotDataSet,
      new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
      new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(lotDataSet,
      new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
      new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");

    Column specNameColumn = new Column();
    specNameColumn.setEditable(false);
    specNameColumn.setPickList(new PickListDescriptor(lotDataSet,
      new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
      new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    Column editionColumn = new Column();
    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setCustomEditable(true);
    editionColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetEditionColumnCustomEditListener());
    editionColumn.setVisible(0);

    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"EDITION"}, "DESCRIPTION", true));

    Column lineNumColumn = new Column();
    lineNumColumn.setVisible(0);
    lineNumColumn.setModel("RGO_DTL.LINE_NUM");

    Column rowNumColumn = new Column();
    rowNumColumn.setModel("RGO_DTL.ROW_NUM");
    rowNumColumn.setVisible(0);

    // Each price, rate and quantity column has its own change listener. These listeners keep unit
    // price, discount rate, final price, tax rate and the derived value/tax/market value columns
    // consistent. Editing any one of them can rewrite the others, so avoid setting them in a loop
    // from one another's listener.
    Column puUnitPriceColumn = new Column();
    puUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuUnitPriceColumnChangeListener());
    puUnitPriceColumn.setModel("RGO_DTL.PU_UNIT_PRICE");

    Column puDiscRateColumn = new Column();
    puDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuDiscRateColumnChangeListener());
    puDiscRateColumn.setModel("RGO_DTL.PU_DISC_RATE");

    Column puFnlPriceColumn = new Column();
    puFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuFnlPriceColumnChangeListener());
    puFnlPriceColumn.setModel("RGO_DTL.PU_FNL_PRICE");

    Column puTaxRateColumn = new Column();
    puTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuTaxRateColumnChangeListener());
    puTaxRateColumn.setModel("RGO_DTL.PU_TAX_RATE");

    Column puMkUnitPriceColumn = new Column();
    puMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuMkUnitPriceColumnChangeListener());
    puMkUnitPriceColumn.setModel("RGO_DTL.PU_MK_UNIT_PRICE");

    Column slUnitPriceColumn = new Column();
    slUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlUnitPriceColumnChangeListener());
    slUnitPriceColumn.setModel("RGO_DTL.SL_UNIT_PRICE");

    Column slDiscRateColumn = new Column();
    slDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlDiscRateColumnChangeListener());
    slDiscRateColumn.setModel("RGO_DTL.SL_DISC_RATE");

    Column slFnlPriceColumn = new Column();
    slFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlFnlPriceColumnChangeListener());
    slFnlPriceColumn.setModel("RGO_DTL.SL_FNL_PRICE");

    Column slTaxRateColumn = new Column();
    slTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlTaxRateColumnChangeListener());
    slTaxRateColumn.setModel("RGO_DTL.SL_TAX_RATE");

    Column slMkUnitPriceColumn = new Column();
    slMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlMkUnitPriceColumnChangeListener());
    slMkUnitPriceColumn.setModel("RGO_DTL.SL_MK_UNIT_PRICE");

    // The return rate has no listener, so editing it does not recompute any value column.
    Column slRtnaRateColumn = new Column();
    slRtnaRateColumn.setModel("RGO_DTL.SL_RTNA_RATE");

    Column qtyColumn = new Column();
    qtyColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetQtyColumnChangeListener());
    qtyColumn.setModel("RGO_DTL.QTY");

    // Value, tax and market value columns are read-only because the price listeners derive them
    // from quantity and prices. A hand-edited value would be overwritten on the next price or
    // quantity change.
    Column puValColumn = new Column();
    puValColumn.setEditable(false);
    puValColumn.setModel("RGO_DTL.PU_VAL");

    Column puTaxColumn = new Column();
    puTaxColumn.setEditable(false);
    puTaxColumn.setModel("RGO_DTL.PU_TAX");
    // The tax columns carry their own listeners even though they are read-only. They react when
    // the price listeners write them, to update the dependent amounts.
    puTaxColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuTaxColumnChangeListener());

    Column puMkvColumn = new Column();
    puMkvColumn.setEditable(false);
    puMkvColumn.setModel("RGO_DTL.PU_MKV");

    Column slValColumn = new Column();
    slValColumn.setEditable(false);
    slValColumn.setModel("RGO_DTL.SL_VAL");

    Column slTaxColumn = new Column();
    slTaxColumn.setEditable(false);
    slTaxColumn.setModel("RGO_DTL.SL_TAX");
    slTaxColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlTaxColumnChangeListener());

    Column slMkvColumn = new Column();
    slMkvColumn.setEditable(false);
    slMkvColumn.setModel("RGO_DTL.SL_MKV");

    // Delivery and receipt figures are read-only on this form. They are filled from the later
    // transit steps, not entered here.
    Column delivQtyColumn = new Column();
    delivQtyColumn.setEditable(false);
    delivQtyColumn.setModel("RGO_DTL.DELIV_QTY");

    Column delivValColumn = new Column();
    delivValColumn.setEditable(false);
    delivValColumn.setModel("RGO_DTL.DELIV_VAL");

    Column delivTaxColumn = new Column();
    delivTaxColumn.setEditable(false);
    delivTaxColumn.setModel("RGO_DTL.DELIV_TAX");

    Column delivMkvColumn = new Column();
    delivMkvColumn.setEditable(false);
    delivMkvColumn.setModel("RGO_DTL.DELIV_MKV");

    Column rcvQtyColumn = new Column();
    rcvQtyColumn.setEditable(false);
    rcvQtyColumn.setModel("RGO_DTL.RCV_QTY");

    Column rcvValColumn = new Column();
    rcvValColumn.setEditable(false);
    rcvValColumn.setModel("RGO_DTL.RCV_VAL");

    Column rcvTaxColumn = new Column();
    rcvTaxColumn.setEditable(false);
    rcvTaxColumn.setModel("RGO_DTL.RCV_TAX");

    Column rcvMkvColumn = new Column();
    rcvMkvColumn.setEditable(false);
    rcvMkvColumn.setModel("RGO_DTL.RCV_MKV");

    Column remarksDtlColumn = new Column();
    remarksDtlColumn.setModel("RGO_DTL.REMARKS");

    // MAX_LINE_NUM is the largest LINE_NUM over all detail rows, used to number a new line as max
    // + 1. With lines 1, 2 and 5 present the next is 6. Precision 6 and scale 0 keep it a whole
    // number of up to six digits, matching that numbering range.
    Column maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    maxLineNumColumn.setAgg(new AggDescriptor((String)null, "LINE_NUM", new MaxAggOperator()));
    maxLineNumColumn.setCalcType(2);
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setDataType(10);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");

    // Same as MAX_LINE_NUM but over ROW_NUM, so row and line numbers advance independently.
    Column maxRowNumColumn = new Column();
    maxRowNumColumn.setVisible(0);
    maxRowNumColumn.setAgg(new AggDescriptor((String)null, "ROW_NUM", new MaxAggOperator()));
    maxRowNumColumn.setCalcType(2);
    maxRowNumColumn.setScale(0);
    maxRowNumColumn.setPrecision(6);
    maxRowNumColumn.setDataType(10);
    maxRowNumColumn.setColumnName("MAX_ROW_NUM");

    // Sums QTY across every detail row. taxValueLabel in the summary panel shows it, so it is the
    // total quantity of the current order's lines.
    Column qtySumColumn = new Column();
    qtySumColumn.setAgg(new AggDescriptor((String)null, "QTY", new SumAggOperator()));
    qtySumColumn.setCalcType(2);
    qtySumColumn.setModel("RGO_DTL.QTY");
    qtySumColumn.setColumnName("QTY_SUM");

    detailDataSet.setColumns(new Column[] {prodIdColumn, prodCodeColumn,
                             prodClsIdColumn, prodClsCodeColumn,
                             prodNameColumn, specGrpIdColumn,
                             qtyDigitColumn, colorIdColumn, colorCodeColumn,
                             colorNameColumn, specIdColumn, specCodeColumn,
                             specNumColumn, specNameColumn, editionColumn,
                             editionDescColumn, lineNumColumn, rowNumColumn,
                             puUnitPriceColumn, puDiscRateColumn,
                             puFnlPriceColumn, puTaxRateColumn, slUnitPriceColumn,
                             slDiscRateColumn, slFnlPriceColumn,
                             slTaxRateColumn, slRtnaRateColumn, qtyColumn,
                             puValColumn, slValColumn, puMkUnitPriceColumn,
                             puMkvColumn, puTaxColumn, slMkUnitPriceColumn,
                             slMkvColumn, slTaxColumn, delivQtyColumn,
                             delivValColumn, delivMkvColumn, delivTaxColumn,
                             rcvQtyColumn, rcvValColumn, rcvMkvColumn,
                             rcvTaxColumn, remarksDtlColumn, maxLineNumColumn,
                             maxRowNumColumn, qtySumColumn});
    // The navigation listener is added after open so that opening the empty dataset does not fire
    // it before the panels it updates exist.
    detailDataSet.open();
    detailDataSet.addNavigationListener(new RegulationOrderFrame. DetailDataSetNavigationListener());

    // lineDataSet2 holds the box entry (BXI) rows shown in the box tab through bxiDataSet. Its
    // columns mirror the detail columns so box rows can be spread into detail lines.
    lineDataSet2 = new StorageDataSet();

    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setVisible(0);
    bxiProdIdColumn.setModel("RGO_DTL.PROD_ID");

    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetProdCodeColumnChangeListener());
    bxiProdCodeColumn.setCustomEditable(true);
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setVisible(0);
    bxiProdClsIdColumn.setModel("RGO_BXI.PROD_CLS_ID");

    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetProdClsCodeColumnChangeListener());
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setEditable(false);
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setVisible(0);
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setVisible(0);
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.setVisible(0);

    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetColorCodeColumnCustomEditListener());
    // Box color lookups share lineDataSet with the detail grid, so both grids see the same color
    // list for a product.
    bxiColorCodeColumn.setPickList(new PickListDescriptor(lineDataSet,
      new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
      new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setPickList(new PickListDescriptor(lineDataSet,
      new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
      new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);

    Column bxiEditionColumn = new Column();
    // Here the edition comes from PROD_CLS, whereas the detail grid takes it from PRODUCT. Box
    // entries are entered by class.
    bxiEditionColumn.setModel("PROD_CLS.EDITION");
    bxiEditionColumn.setCustomEditable(true);
    bxiEditionColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetEditionColumnCustomEditListener());
    bxiEditionColumn.setVisible(0);

    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"EDITION"}, "DESCRIPTION", true));

    Column egnStrColumn = new Column();
    egnStrColumn.setVisible(0);
    egnStrColumn.setModel("RGO_BXI.EGN_STR");

    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setVisible(0);
    bxiLineNumColumn.setModel("RGO_BXI.LINE_NUM");

    Column satIdColumn = new Column();
    satIdColumn.setVisible(0);
    satIdColumn.setModel("RGO_BXI.SAT_ID");

    Column satNumColumn = new Column();
    satNumColumn.setModel("SAT.SAT_NUM");

    Column satNameColumn = new Column();
    satNameColumn.setModel("SAT.SAT_NAME");
    satNameColumn.setPickList(new PickListDescriptor(extraDataSet,
      new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
      new String[] {"SAT_ID"}, "SAT_NAME", true));
    satNameColumn.setEditable(false);
    satNameColumn.setVisible(0);

    // The spec columns are renamed with a BLK_ prefix because SPEC.SPEC_ID and SPEC.SPEC_NUM are
    // also present under their plain names (bxiSpecIdColumn, bxiSpecNumColumn). Without the rename
    // the two would collide in one dataset.
    Column blkSpecIdColumn = new Column();
    blkSpecIdColumn.setModel("SPEC.SPEC_ID");
    blkSpecIdColumn.setColumnName("BLK_SPEC_ID");
    blkSpecIdColumn.setVisible(0);

    Column blkSpecNumColumn = new Column();
    blkSpecNumColumn.setModel("SPEC.SPEC_NUM");
    blkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
    blkSpecNumColumn.setCustomEditable(true);
    blkSpecNumColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetBlkSpecNumColumnCustomEditListener());
    blkSpecNumColumn.setVisible(0);

    Column blkSpecNameColumn = new Column();
    blkSpecNameColumn.setModel("SPEC.SPEC_NAME");
    blkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
    blkSpecNameColumn.setEditable(false);
    // The picklist maps lotDataSet's SPEC_ID to this dataset's BLK_SPEC_ID, not SPEC_ID. Keep the
    // key in the third array in step with the rename above.
    blkSpecNameColumn.setPickList(new PickListDescriptor(lotDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    blkSpecNameColumn.setVisible(0);

    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column unitQtyColumn = new Column();
    unitQtyColumn.setVisible(0);
    unitQtyColumn.setModel("RGO_BXI.UNIT_QTY");

    Column boxColumn = new Column();
    boxColumn.setModel("RGO_BXI.BOX");

    // The calculated columns are recomputed per row rather than stored. BOX_QTY is the quantity a
    // box row represents, and BOX_QTY_SUM below aggregates it.
    Column boxQtyColumn = new Column();
    boxQtyColumn.setModel("RGO_DTL.QTY");
    boxQtyColumn.setColumnName("BOX_QTY");
    boxQtyColumn.setEditable(false);
    boxQtyColumn.setCalcType(1);

    Column puValBxiColumn = new Column();
    puValBxiColumn.setModel("RGO_DTL.PU_VAL");
    puValBxiColumn.setEditable(false);
    puValBxiColumn.setCalcType(1);

    Column slValBxiColumn = new Column();
    slValBxiColumn.setModel("RGO_DTL.SL_VAL");
    slValBxiColumn.setEditable(false);
    slValBxiColumn.setCalcType(1);

    Column bxiPuUnitPriceColumn = new Column();
    // Purchase and sales variants share one listener class per field kind. The listener has to
    // tell them apart by the column it is given.
    bxiPuUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetUnitPriceColumnChangeListener());
    bxiPuUnitPriceColumn.setModel("RGO_DTL.PU_UNIT_PRICE");

    Column bxiPuDiscRateColumn = new Column();
    bxiPuDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetDiscRateColumnChangeListener());
    bxiPuDiscRateColumn.setModel("RGO_DTL.PU_DISC_RATE");

    Column bxiPuFnlPriceColumn = new Column();
    bxiPuFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetFnlPriceColumnChangeListener());
    bxiPuFnlPriceColumn.setModel("RGO_DTL.PU_FNL_PRICE");

    Column bxiPuTaxRateColumn = new Column();
    bxiPuTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetTaxRateColumnChangeListener());
    bxiPuTaxRateColumn.setModel("RGO_DTL.PU_TAX_RATE");

    Column bxiPuMkUnitPriceColumn = new Column();
    bxiPuMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetMkUnitPriceColumnChangeListener());
    bxiPuMkUnitPriceColumn.setModel("RGO_DTL.PU_MK_UNIT_PRICE");

    Column bxiSlUnitPriceColumn = new Column();
    bxiSlUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetUnitPriceColumnChangeListener());
    bxiSlUnitPriceColumn.setModel("RGO_DTL.SL_UNIT_PRICE");

    Column bxiSlDiscRateColumn = new Column();
    bxiSlDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetDiscRateColumnChangeListener());
    bxiSlDiscRateColumn.setModel("RGO_DTL.SL_DISC_RATE");

    Column bxiSlFnlPriceColumn = new Column();
    bxiSlFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetFnlPriceColumnChangeListener());
    bxiSlFnlPriceColumn.setModel("RGO_DTL.SL_FNL_PRICE");

    Column bxiSlTaxRateColumn = new Column();
    bxiSlTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetTaxRateColumnChangeListener());
    bxiSlTaxRateColumn.setModel("RGO_DTL.SL_TAX_RATE");

    Column bxiSlMkUnitPriceColumn = new Column();
    bxiSlMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetMkUnitPriceColumnChangeListener());
    bxiSlMkUnitPriceColumn.setModel("RGO_DTL.SL_MK_UNIT_PRICE");

    Column bxiSlRtnaRateColumn = new Column();
    bxiSlRtnaRateColumn.setModel("RGO_DTL.SL_RTNA_RATE");

    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setVisible(0);
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setPickList(new PickListDescriptor(lotDataSet,
      new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
      new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

    Column bxiEgnQtyColumn = new Column();
    // The box quantity comes from EGN_TBL_DTL.QTY. Its listener recalculates the box row's values
    // when the count changes.
    bxiEgnQtyColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetQtyColumnChangeListener());
    bxiEgnQtyColumn.setModel("EGN_TBL_DTL.QTY");

    Column bxiPuTaxColumn = new Column();
    bxiPuTaxColumn.setEditable(false);
    bxiPuTaxColumn.setModel("RGO_DTL.PU_TAX");

    Column bxiPuMkvColumn = new Column();
    bxiPuMkvColumn.setEditable(false);
    bxiPuMkvColumn.setModel("RGO_DTL.PU_MKV");

    Column bxiSlTaxColumn = new Column();
    bxiSlTaxColumn.setEditable(false);
    bxiSlTaxColumn.setModel("RGO_DTL.SL_TAX");

    Column bxiSlMkvColumn = new Column();
    bxiSlMkvColumn.setEditable(false);
    bxiSlMkvColumn.setModel("RGO_DTL.SL_MKV");

    Column deliveryBoxColumn = new Column();
    deliveryBoxColumn.setEditable(false);
    deliveryBoxColumn.setModel("RGO_BXI.DELIV_BOX");

    Column delivBoxQtyColumn = new Column();
    delivBoxQtyColumn.setModel("RGO_DTL.DELIV_QTY");
    delivBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
    delivBoxQtyColumn.setEditable(false);
    delivBoxQtyColumn.setCalcType(1);

    Column delivBoxValColumn = new Column();
    delivBoxValColumn.setModel("RGO_DTL.DELIV_VAL");
    delivBoxValColumn.setColumnName("DELIV_BOX_VAL");
    delivBoxValColumn.setEditable(false);
    delivBoxValColumn.setCalcType(1);

    Column rcvBoxColumn = new Column();
    rcvBoxColumn.setEditable(false);
    rcvBoxColumn.setModel("RGO_BXI.RCV_BOX");

    Column rcvBoxQtyColumn = new Column();
    rcvBoxQtyColumn.setModel("RGO_DTL.RCV_QTY");
    rcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
    rcvBoxQtyColumn.setEditable(false);
    rcvBoxQtyColumn.setCalcType(1);

    Column rcvBoxValColumn = new Column();
    rcvBoxValColumn.setModel("RGO_DTL.RCV_VAL");
    rcvBoxValColumn.setColumnName("RCV_BOX_VAL");
    rcvBoxValColumn.setEditable(false);
    rcvBoxValColumn.setCalcType(1);

    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("RGO_BXI.REMARKS");

    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor((String)null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(10);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

    // BOX_SUM totals the box counts. BOX_QTY_SUM totals the calculated BOX_QTY of every box row.
    // For example, two rows of 3 boxes × 12 and 2 boxes × 6 give BOX_SUM 5 and BOX_QTY_SUM 48.
    Column boxSumColumn = new Column();
    boxSumColumn.setVisible(0);
    boxSumColumn.setModel("RGO_BXI.BOX");
    boxSumColumn.setColumnName("BOX_SUM");
    boxSumColumn.setAgg(new AggDescriptor((String)null, "BOX", new SumAggOperator()));
    boxSumColumn.setCalcType(2);

    Column boxQtySumColumn = new Column();
    boxQtySumColumn.setVisible(0);
    boxQtySumColumn.setModel("RGO_DTL.QTY");
    boxQtySumColumn.setColumnName("BOX_QTY_SUM");
    boxQtySumColumn.setAgg(new AggDescriptor((String)null, "BOX_QTY", new SumAggOperator()));
    boxQtySumColumn.setCalcType(2);

    // Column order in lineDataSet2. BOX_QTY must be present before BOX_QTY_SUM can aggregate it,
    // and every column the box table binds by name must appear here.
    lineDataSet2.setColumns(new Column[] {bxiProdIdColumn, bxiProdCodeColumn,
                            bxiProdClsIdColumn, bxiProdClsCodeColumn,
                            bxiProdNameColumn, bxiSpecGrpIdColumn,
                            bxiQtyDigitColumn, bxiColorIdColumn,
                            bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn,
                            bxiEditionDescColumn, egnStrColumn, bxiLineNumColumn,
                            blkSpecIdColumn, blkSpecNumColumn,
                            blkSpecNameColumn, bxiUnitCodeColumn,
                            bxiUnitNameColumn, unitQtyColumn, bxiPuUnitPriceColumn,
                            bxiPuDiscRateColumn, bxiPuFnlPriceColumn,
                            bxiPuTaxRateColumn, bxiPuMkUnitPriceColumn,
                            bxiSlUnitPriceColumn, bxiSlDiscRateColumn,
                            bxiSlFnlPriceColumn, bxiSlTaxRateColumn,
                            bxiSlMkUnitPriceColumn, bxiSlRtnaRateColumn,
                            satIdColumn, satNumColumn, satNameColumn,
                            bxiSpecIdColumn, bxiSpecNumColumn, bxiEgnQtyColumn,
                            puValBxiColumn, bxiPuTaxColumn, bxiPuMkvColumn,
                            slValBxiColumn, bxiSlTaxColumn, bxiSlMkvColumn,
                            boxColumn, boxQtyColumn, deliveryBoxColumn,
                            delivBoxQtyColumn, delivBoxValColumn, rcvBoxColumn,
                            rcvBoxQtyColumn, rcvBoxValColumn, bxiRemarksColumn,
                            bxiMaxLineNumColumn, boxSumColumn,
                            boxQtySumColumn});
    lineDataSet2.open();

    this.setTitle(DataModel.getDefault().getCaption("RGO"));

    GridBagLayout gridBagLayout3 = new GridBagLayout();
    // In these layouts the 5-pixel rows and columns are fixed gaps and the 0 entries size to
    // content. Components are placed only at odd indices (1, 3, 5 …), so adding a field means
    // using the next odd index, not the next integer.
    gridBagLayout3.rowHeights = new int[]{5, 0, 5};
    gridBagLayout3.columnWidths = new int[]{5, 0, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout3);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
    gridBagLayout2.rowHeights = new int[]{0, 5, 0, 5, 0, 0, 5};
    masterPanel.setLayout(gridBagLayout2);
    // Pane sizes are expressed in table row heights so they scale with the font. With a 20-pixel
    // row the list is 240 × 200 and the detail table 640 × 260.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,detailTable.getRowHeight() * 13));
    rgoNumLabel = new JLabel();
    rgoNumLabel.setText(DataModel.getDefault().getLabel("RGO.RGO_NUM"));
    masterPanel.add(rgoNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setEditable(false);
    docNumberField.setColumnName("RGO_NUM");
    docNumberField.setColumns(8);
    masterPanel.add(docNumberField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    statusLabel = new JLabel();
    statusLabel.setText(DataModel.getDefault().getLabel("RGO.DOC_DATE"));
    masterPanel.add(statusLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    colorField = new JdbTextField();
    colorField.setDataSet(masterDataSet);
    colorField.setColumnName("DOC_DATE");
    colorField.setEditable(false);
    colorField.setColumns(8);
    masterPanel.add(colorField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    modelComboLabel = new JLabel();
    modelComboLabel.setForeground(SystemColor.activeCaption);
    modelComboLabel.setText(DataModel.getDefault().getLabel("RGO.RGO_TYPE"));
    masterPanel.add(modelComboLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rgoTypeCombo = new JdbComboBox();
    // Eight 'A's set the combo's preferred width independent of the longest description, so the
    // layout does not jump when the lookup data loads.
    rgoTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    rgoTypeCombo.setDataSet(masterDataSet);
    rgoTypeCombo.setColumnName("RGO_TYPE_DESC");
    rgoTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(rgoTypeCombo,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    modelLabel = new JLabel();
    modelLabel.setForeground(SystemColor.activeCaption);
    modelLabel.setText(DataModel.getDefault().getLabel("SRC_UNIT.SRC_UNIT_NUM"));
    masterPanel.add(modelLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // A number field with a find button to its right. The button is bound to the same column, so
    // pressing it triggers that column's custom edit listener.
    destPanel = new JPanel();
    destPanel.setLayout(new BorderLayout());
    masterPanel.add(destPanel,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    srcUnitNumField = new JdbTextField();
    srcUnitNumField.setDataSet(masterDataSet);
    srcUnitNumField.setColumnName("SRC_UNIT_NUM");
    destPanel.add(srcUnitNumField);
    destButton = new JdbButton();
    destButton.setDataSet(masterDataSet);
    destButton.setColumnName("SRC_UNIT_NUM");
    destButton.setMargin(new Insets(0, 0, 0, 0));
    destButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    destPanel.add(destButton, BorderLayout.EAST);
    serialLabel = new JLabel();
    serialLabel.setText(DataModel.getDefault().getLabel(
        "SRC_UNIT.SRC_UNIT_NAME"));
    masterPanel.add(serialLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    destUnitNameField = new JdbTextField();
    destUnitNameField.setDataSet(masterDataSet);
    destUnitNameField.setColumnName("SRC_UNIT_NAME");
    destUnitNameField.setEditable(false);
    // Name fields span four grid columns so they line up under the type combo column on the first
    // row.
    masterPanel.add(destUnitNameField,
                    new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    destUnitNumLabel = new JLabel();
    destUnitNumLabel.setForeground(SystemColor.activeCaption);
    destUnitNumLabel.setText(DataModel.getDefault().
                             getLabel("DEST_UNIT.DEST_UNIT_NUM"));
    masterPanel.add(destUnitNumLabel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    destUnitNumPanel = new JPanel();
    destUnitNumPanel.setLayout(new BorderLayout());
    masterPanel.add(destUnitNumPanel,
                    new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    destUnitNumField = new JdbTextField();
    destUnitNumField.setDataSet(masterDataSet);
    destUnitNumField.setColumnName("DEST_UNIT_NUM");
    destUnitNumPanel.add(destUnitNumField);
    destUnitNumButton = new JdbButton();
    destUnitNumButton.setDataSet(masterDataSet);
    destUnitNumButton.setColumnName("DEST_UNIT_NUM");
    destUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
    destUnitNumButton.setIcon(new ImageIcon(getClass().
                                            getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    destUnitNumPanel.add(destUnitNumButton, BorderLayout.EAST);
    destUnitNameLabel = new JLabel();
    destUnitNameLabel.setText(DataModel.getDefault().
                              getLabel("DEST_UNIT.DEST_UNIT_NAME"));
    masterPanel.add(destUnitNameLabel,
                    new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    destUnitNameField2 = new JdbTextField();
    destUnitNameField2.setDataSet(masterDataSet);
    destUnitNameField2.setColumnName("DEST_UNIT_NAME");
    destUnitNameField2.setEditable(false);
    masterPanel.add(destUnitNameField2,
                    new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabelTmp = new JLabel();
    detailSummaryExtendedPanel.add(ttlQtyLabelTmp,
                           new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabelTmp.setText(DataModel.getDefault().getLabel("RGO.TTL_QTY"));
    taxValueLabel = new JdbLabel();
    taxValueLabel.setDataSet(detailDataSet);
    taxValueLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(taxValueLabel,
                           new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));
    bottomPanel = new JPanel();
    detailSummaryExtendedPanel.add(bottomPanel,
                           new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0), 0, 0));
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiToolButtonOne = new JButton();
    // Button text is blanked after setAction because setAction copies the action's name. Clearing
    // it leaves an icon-only toolbar button.
    bxiToolButtonOne.setAction(bxiNewAction);
    bxiToolButtonOne.setText("");
    bxiToolBar.add(bxiToolButtonOne);
    bxiToolButtonTwo = new JButton();
    bxiToolButtonTwo.setAction(bxiBatchAction);
    bxiToolButtonTwo.setText("");
    bxiToolBar.add(bxiToolButtonTwo);
    bxiToolButtonThree = new JButton();
    bxiToolButtonThree.setAction(bxiDeleteAction);
    bxiToolButtonThree.setText("");
    bxiToolBar.add(bxiToolButtonThree);
    bxiToolButtonFour = new JButton();
    bxiToolButtonFour.setAction(bxiClearAction);
    bxiToolButtonFour.setText("");
    bxiToolBar.add(bxiToolButtonFour);
    bxiToolBar.addSeparator();
    bxiEnabledCheckBox = new JCheckBox();
    bxiEnabledCheckBox.addItemListener(new RegulationOrderFrame. BxiAssisInputCheckItemListener());
    bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiEnabledCheckBox);
    tableScrollPane = new TableScrollPane();
    bxiPanel.add(tableScrollPane);
    // bxiSelectionDataSet gets navigation and key validation listeners here but is not bound to a
    // table in this method.
    bxiSelectionDataSet = new TdDataSet();
    bxiSelectionDataSet.addNavigationListener(new RegulationOrderFrame. DetailTdDataSetNavigationListener());
    bxiSelectionDataSet.addKeysValidateListener(new RegulationOrderFrame. DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // bxiDataSet wraps lineDataSet2. Its load-row and store listeners are where box rows are
    // converted to and from detail lines, so edits reach lineDataSet2 only through them.
    bxiDataSet = new TdDataSet();
    bxiDataSet.addColumnChangeListener(new RegulationOrderFrame. BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new RegulationOrderFrame. BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new RegulationOrderFrame. BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new RegulationOrderFrame. BxiTdDataSetStoreListener());
    bxiDataSet.setDataSet(lineDataSet2);
    tableScrollPane.setViewportView(bxiTable);
    // The box table uses the same 32 × 13 row sizing as the detail table so the two tabs look
    // alike.
    tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiDataSet);
    bxiPanel2 = new JPanel();
    bxiPanel2.setLayout(new BorderLayout());
    bxiPanel.add(bxiPanel2, BorderLayout.SOUTH);
    bxiAssisInputPanel = new JPanel();
    bxiAssisInputPanel.setLayout(new BorderLayout());
    bxiPanel2.add(bxiAssisInputPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    // The assisted input panel starts hidden. bxiEnabledCheckBox's item listener shows it.
    productBxiInputPanel.setVisible(false);
    bxiAssisInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    totalsPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[]{5, 0, 5};
    gridBagLayout4.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    totalsPanel.setLayout(gridBagLayout4);
    bxiPanel2.add(totalsPanel, BorderLayout.WEST);
    taxLabel = new JLabel();
    totalsPanel.add(taxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    taxLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_BOX"));
    // The label is bound to bxiDataSet with no column name, so it shows the "0" set here until
    // code elsewhere writes its text.
    amountValueLabel = new JdbLabel();
    amountValueLabel.setDataSet(bxiDataSet);
    totalsPanel.add(amountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // Initial text so the totals read 0, not blank, before any row is loaded.
    amountValueLabel.setText("0");
    bxiLabel = new JLabel();
    bxiLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_QTY"));
    totalsPanel.add(bxiLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiDataSet);
    totalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    amountCaption = new JLabel();
    totalsPanel.add(amountCaption, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    amountCaption.setText(DataModel.getDefault().getLabel("RGO.TTL_DELIV_BOX"));
    priceValueLabel = new JdbLabel();
    priceValueLabel.setDataSet(masterDataSet);
    priceValueLabel.setColumnName("TTL_DELIV_BOX");
    totalsPanel.add(priceValueLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    priceValueLabel.setText("0");
    rcvBoxLabel = new JLabel();
    rcvBoxLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_BOX"));
    totalsPanel.add(rcvBoxLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvBoxLabelValue = new JdbLabel();
    rcvBoxLabelValue.setDataSet(masterDataSet);
    rcvBoxLabelValue.setColumnName("TTL_RCV_BOX");
    rcvBoxLabelValue.setText("0");
    totalsPanel.add(rcvBoxLabelValue, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiLineCountPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[]{5, 0, 5};
    gridBagLayout5.columnWidths = new int[]{5, 0, 0, 5};
    bxiLineCountPanel.setLayout(gridBagLayout5);
    bxiPanel2.add(bxiLineCountPanel, BorderLayout.EAST);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiLineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    lineCountValue = new JLabel();
    lineCountValue.setText("0");
    bxiLineCountPanel.add(lineCountValue, new GridBagConstraints(2, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();
    detailToolButton = new JButton();
    detailToolButton.setAction(detailImportFromDcAction);
    detailToolButton.setText("");
    detailToolBar.add(detailToolButton);
    detailToolBar.addSeparator();
    assisInfoCheckBox = new JCheckBox();
    assisInfoCheckBox.addItemListener(new RegulationOrderFrame. DetailAssisInfoCheckItemListener());
    assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheckBox);
    assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new RegulationOrderFrame. DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);
    // Toggling spread-out switches the detail grid between per-product and per-class entry. See
    // the class code columns that stay hidden until then.
    byClassCheck = new JCheckBox();
    byClassCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    byClassCheck.addActionListener(new RegulationOrderFrame. DetailSpreadedCheckActionListener());
    detailToolBar.add(byClassCheck);
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Nineteen row entries give ten content rows at the odd indices 1 … 19. The spacer at row 20
    // takes all the extra height so the fields stay packed at the top.
    gridBagLayout1.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout1.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout1);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    batchLabel = new JLabel();
    batchLabel.setText(DataModel.getDefault().
                       getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    basicInfoPanel.add(batchLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    batchPanel = new JPanel();
    batchPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(batchPanel,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    batchPanel.add(delivWarehNumField, BorderLayout.CENTER);
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().
                                              getClassLoader().
                                              getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    batchPanel.add(delivWarehNumButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().
                                getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    basicInfoPanel.add(delivWarehNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setEditable(false);
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    basicInfoPanel.add(delivWarehNameField,
                       new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().
                      getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    basicInfoPanel.add(infoLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    infoPanel = new JPanel();
    infoPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(infoPanel,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    infoPanel.add(rcvWarehNumField);
    agentButton = new JdbButton();
    agentButton.setDataSet(masterDataSet);
    agentButton.setColumnName("RCV_WAREH_NUM");
    agentButton.setMargin(new Insets(0, 0, 0, 0));
    agentButton.setIcon(new ImageIcon(getClass().
                                      getClassLoader().
                                      getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    infoPanel.add(agentButton, BorderLayout.EAST);
    agentLabel = new JLabel();
    agentLabel.setText(DataModel.getDefault().
                       getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    basicInfoPanel.add(agentLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    agentField = new JdbTextField();
    agentField.setDataSet(masterDataSet);
    agentField.setColumnName("RCV_WAREH_NAME");
    agentField.setEditable(false);
    basicInfoPanel.add(agentField,
                       new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    netValueLabel = new JLabel();
    netValueLabel.setText(DataModel.getDefault().
                           getLabel("TRAN_WAREH.TRAN_WAREH_NUM"));
    basicInfoPanel.add(netValueLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    countPanel = new JPanel();
    countPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(countPanel,
                       new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranWarehNumField = new JdbTextField();
    tranWarehNumField.setDataSet(masterDataSet);
    tranWarehNumField.setColumnName("TRAN_WAREH_NUM");
    countPanel.add(tranWarehNumField, BorderLayout.CENTER);
    countButton = new JdbButton();
    countButton.setDataSet(masterDataSet);
    countButton.setColumnName("TRAN_WAREH_NUM");
    countButton.setMargin(new Insets(0, 0, 0, 0));
    countButton.setIcon(new ImageIcon(getClass().
                                      getClassLoader().
                                      getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    countPanel.add(countButton, BorderLayout.EAST);
    countLabel = new JLabel();
    countLabel.setText(DataModel.getDefault().
                       getLabel("TRAN_WAREH.TRAN_WAREH_NAME"));
    basicInfoPanel.add(countLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    countTwoField = new JdbTextField();
    countTwoField.setEditable(false);
    countTwoField.setDataSet(masterDataSet);
    countTwoField.setColumnName("TRAN_WAREH_NAME");
    basicInfoPanel.add(countTwoField,
                       new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    officeLabel = new JLabel();
    officeLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_QTY"));
    basicInfoPanel.add(officeLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    officeField = new JdbTextField();
    officeField.setEditable(false);
    officeField.setDataSet(masterDataSet);
    officeField.setColumnName("TTL_QTY");
    officeField.setColumns(8);
    basicInfoPanel.add(officeField,
                       new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    billLabel = new JLabel();
    billLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_BOX"));
    basicInfoPanel.add(billLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    billField = new JdbTextField();
    billField.setEditable(false);
    billField.setDataSet(masterDataSet);
    billField.setColumnName("TTL_BOX");
    billField.setColumns(8);
    basicInfoPanel.add(billField,
                       new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    panelLabel = new JLabel();
    panelLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_SRC_VAL"));
    basicInfoPanel.add(panelLabel,
                       new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlSrcValField = new JdbTextField();
    ttlSrcValField.setEditable(false);
    ttlSrcValField.setDataSet(masterDataSet);
    ttlSrcValField.setColumnName("TTL_SRC_VAL");
    ttlSrcValField.setColumns(8);
    basicInfoPanel.add(ttlSrcValField,
                       new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_SRC_TAX"));
    basicInfoPanel.add(codeLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlSrcTaxField = new JdbTextField();
    ttlSrcTaxField.setEditable(false);
    ttlSrcTaxField.setDataSet(masterDataSet);
    ttlSrcTaxField.setColumnName("TTL_SRC_TAX");
    basicInfoPanel.add(ttlSrcTaxField,
                       new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    regDateLabel = new JLabel();
    regDateLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_SRC_MKV"));
    basicInfoPanel.add(regDateLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    sealField = new JdbTextField();
    sealField.setEditable(false);
    sealField.setDataSet(masterDataSet);
    sealField.setColumnName("TTL_SRC_MKV");
    basicInfoPanel.add(sealField,
                       new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    refTwoLabel = new JLabel();
    refTwoLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_DEST_VAL"));
    basicInfoPanel.add(refTwoLabel,
                       new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    refTwoField = new JdbTextField();
    refTwoField.setEditable(false);
    refTwoField.setDataSet(masterDataSet);
    refTwoField.setColumnName("TTL_DEST_VAL");
    basicInfoPanel.add(refTwoField,
                       new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDestTaxLabel = new JLabel();
    ttlDestTaxLabel.setText(DataModel.getDefault().
                            getLabel("RGO.TTL_DEST_TAX"));
    basicInfoPanel.add(ttlDestTaxLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDestTaxField = new JdbTextField();
    ttlDestTaxField.setEditable(false);
    ttlDestTaxField.setDataSet(masterDataSet);
    ttlDestTaxField.setColumnName("TTL_DEST_TAX");
    basicInfoPanel.add(ttlDestTaxField,
                       new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDestMkvLabel = new JLabel();
    ttlDestMkvLabel.setText(DataModel.getDefault().
                            getLabel("RGO.TTL_DEST_MKV"));
    basicInfoPanel.add(ttlDestMkvLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDestMkvField = new JdbTextField();
    ttlDestMkvField.setEditable(false);
    ttlDestMkvField.setDataSet(masterDataSet);
    ttlDestMkvField.setColumnName("TTL_DEST_MKV");
    basicInfoPanel.add(ttlDestMkvField,
                       new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    noteLabel = new JLabel();
    noteLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_DELIV_QTY"));
    basicInfoPanel.add(noteLabel,
                       new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    noteField = new JdbTextField();
    noteField.setEditable(false);
    noteField.setDataSet(masterDataSet);
    noteField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(noteField,
                       new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ratioLabel = new JLabel();
    ratioLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_DELIV_BOX"));
    basicInfoPanel.add(ratioLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ratioField = new JdbTextField();
    ratioField.setEditable(false);
    ratioField.setDataSet(masterDataSet);
    ratioField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(ratioField,
                       new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().
                             getLabel("RGO.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setEditable(false);
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(ttlDelivValField,
                       new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivTaxLabel = new JLabel();
    ttlDelivTaxLabel.setText(DataModel.getDefault().
                             getLabel("RGO.TTL_DELIV_TAX"));
    basicInfoPanel.add(ttlDelivTaxLabel,
                       new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivTaxField = new JdbTextField();
    ttlDelivTaxField.setEditable(false);
    ttlDelivTaxField.setDataSet(masterDataSet);
    ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(ttlDelivTaxField,
                       new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivMkvLabel = new JLabel();
    ttlDelivMkvLabel.setText(DataModel.getDefault().
                             getLabel("RGO.TTL_DELIV_MKV"));
    basicInfoPanel.add(ttlDelivMkvLabel,
                       new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlDelivMkvField = new JdbTextField();
    ttlDelivMkvField.setEditable(false);
    ttlDelivMkvField.setDataSet(masterDataSet);
    ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
    basicInfoPanel.add(ttlDelivMkvField,
                       new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    quantityLabel = new JLabel();
    quantityLabel.setText(DataModel.getDefault().
                          getLabel("RGO.TTL_RCV_QTY"));
    basicInfoPanel.add(quantityLabel,
                       new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    quantityField = new JdbTextField();
    quantityField.setEditable(false);
    quantityField.setDataSet(masterDataSet);
    quantityField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(quantityField,
                       new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    portLabel = new JLabel();
    portLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_BOX"));
    basicInfoPanel.add(portLabel,
                       new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    portField = new JdbTextField();
    portField.setEditable(false);
    portField.setDataSet(masterDataSet);
    portField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(portField,
                       new GridBagConstraints(8, 15, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvValLabel = new JLabel();
    rcvValLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_VAL"));
    basicInfoPanel.add(rcvValLabel,
                       new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvValField = new JdbTextField();
    rcvValField.setEditable(false);
    rcvValField.setDataSet(masterDataSet);
    rcvValField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(rcvValField,
                       new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvTaxLabel = new JLabel();
    rcvTaxLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_TAX"));
    basicInfoPanel.add(rcvTaxLabel,
                       new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    amountField = new JdbTextField();
    amountField.setEditable(false);
    amountField.setDataSet(masterDataSet);
    amountField.setColumnName("TTL_RCV_TAX");
    basicInfoPanel.add(amountField,
                       new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    remarkTwoLabel = new JLabel();
    remarkTwoLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_MKV"));
    basicInfoPanel.add(remarkTwoLabel,
                       new GridBagConstraints(7, 17, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    remarkTwoField = new JdbTextField();
    remarkTwoField.setEditable(false);
    remarkTwoField.setDataSet(masterDataSet);
    remarkTwoField.setColumnName("TTL_RCV_MKV");
    basicInfoPanel.add(remarkTwoField,
                       new GridBagConstraints(8, 17, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    expiryDateLabel = new JLabel();
    expiryDateLabel.setText(DataModel.getDefault().getLabel("RGO.OP_TIME"));
    basicInfoPanel.add(expiryDateLabel,
                       new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    expiryDateField = new JdbTextField();
    expiryDateField.setDataSet(masterDataSet);
    expiryDateField.setColumnName("OP_TIME");
    expiryDateField.setEditable(false);
    basicInfoPanel.add(expiryDateField,
                       new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("RGO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
                       new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField,
                       new GridBagConstraints(5, 19, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    // Weight 1.0 in both directions makes this empty panel absorb spare space. Without it
    // GridBagLayout centres the fields in the tab.
    basicSpacerPanel = new JPanel();
    basicInfoPanel.add(basicSpacerPanel,
                       new GridBagConstraints(1, 20, 10, 1, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[]{5, 5, 5, 5, 5, 5, 5};
    gridBagLayout6.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    controlInfoPanel.setLayout(gridBagLayout6);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      controlInfoPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().
                            getLabel("RGO.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    controlInfoPanel.add(bxiEnabledCombo,
                         new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    drDiffJgdLabel = new JLabel();
    drDiffJgdLabel.setForeground(SystemColor.activeCaption);
    drDiffJgdLabel.setText(DataModel.getDefault().getLabel("RGO.DR_DIFF_JGD"));
    controlInfoPanel.add(drDiffJgdLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    drDiffJgdCombo = new JdbComboBox();
    drDiffJgdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    drDiffJgdCombo.setDataSet(masterDataSet);
    drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
    controlInfoPanel.add(drDiffJgdCombo,
                         new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    destLabel = new JLabel();
    destLabel.setText(DataModel.getDefault().getLabel("RGO.SRC_UNIT_INVD"));
    controlInfoPanel.add(destLabel,
                         new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    destField = new JdbTextField();
    destField.setColumns(8);
    destField.setDataSet(masterDataSet);
    destField.setColumnName("SRC_UNIT_INVD_DESC");
    destField.setEditable(false);
    controlInfoPanel.add(destField,
                         new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    kindLabel = new JLabel();
    kindLabel.setText(DataModel.getDefault().getLabel("RGO.PRC_AUTO_GEN"));
    controlInfoPanel.add(kindLabel,
                         new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    kindCombo = new JdbComboBox();
    kindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    kindCombo.setDataSet(masterDataSet);
    kindCombo.setColumnName("PRC_AUTO_GEN_DESC");
    controlInfoPanel.add(kindCombo,
                         new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    prcAutoChkLabel = new JLabel();
    prcAutoChkLabel.setText(DataModel.getDefault().
                            getLabel("RGO.PRC_AUTO_CHK"));
    controlInfoPanel.add(prcAutoChkLabel,
                         new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    prcAutoChkCombo = new JdbComboBox();
    prcAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    prcAutoChkCombo.setDataSet(masterDataSet);
    prcAutoChkCombo.setColumnName("PRC_AUTO_CHK_DESC");
    controlInfoPanel.add(prcAutoChkCombo,
                         new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    destUnitInvdLabel = new JLabel();
    destUnitInvdLabel.setText(DataModel.getDefault().
                              getLabel("RGO.DEST_UNIT_INVD"));
    controlInfoPanel.add(destUnitInvdLabel,
                         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    destUnitInvdField = new JdbTextField();
    destUnitInvdField.setColumns(8);
    destUnitInvdField.setDataSet(masterDataSet);
    destUnitInvdField.setColumnName("DEST_UNIT_INVD_DESC");
    destUnitInvdField.setEditable(false);
    controlInfoPanel.add(destUnitInvdField,
                         new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    payLabel = new JLabel();
    payLabel.setText(DataModel.getDefault().getLabel("RGO.PUC_AUTO_GEN"));
    controlInfoPanel.add(payLabel,
                         new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    payCombo = new JdbComboBox();
    payCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    payCombo.setDataSet(masterDataSet);
    payCombo.setColumnName("PUC_AUTO_GEN_DESC");
    controlInfoPanel.add(payCombo,
                         new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    pucAutoChkLabel = new JLabel();
    pucAutoChkLabel.setText(DataModel.getDefault().getLabel("RGO.PUC_AUTO_CHK"));
    controlInfoPanel.add(pucAutoChkLabel,
                         new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    pucAutoChkCombo = new JdbComboBox();
    pucAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    pucAutoChkCombo.setDataSet(masterDataSet);
    pucAutoChkCombo.setColumnName("PUC_AUTO_CHK_DESC");
    controlInfoPanel.add(pucAutoChkCombo,
                         new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    controlSpacerPanel = new JPanel();
    controlInfoPanel.add(controlSpacerPanel,
                         new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0), 0, 0));
    detailPanel2 = new JPanel();
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    gridBagLayout8.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    gridBagLayout8.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
    detailPanel2.setLayout(gridBagLayout8);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                      detailPanel2, null);
    grossLabel = new JLabel();
    grossLabel.setText(DataModel.getDefault().getLabel("RGO.SRC_DOC_TYPE"));
    detailPanel2.add(grossLabel,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    srcDocTypeCombo = new JdbComboBox();
    // An empty prototype leaves this combo's width to the layout, unlike the 8-character combos
    // above.
    srcDocTypeCombo.setPrototypeDisplayValue("");
    srcDocTypeCombo.setDataSet(masterDataSet);
    srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
    detailPanel2.add(srcDocTypeCombo,
                     new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    editionLabel = new JLabel();
    editionLabel.setText(DataModel.getDefault().
                         getLabel("PSC.SRC_DOC_NUM"));
    detailPanel2.add(editionLabel,
                     new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    srcDocNumField = new JdbTextField();
    srcDocNumField.setDataSet(masterDataSet);
    srcDocNumField.setColumnName("SRC_DOC_NUM");
    // The mouse listener on the field gives the source document number an action on click in
    // addition to the find button.
    srcDocNumField.addMouseListener(new RegulationOrderFrame. SrcDocNumFieldMouseListener());
    panel.add(srcDocNumField);
    sizeButton = new JdbButton();
    sizeButton.setDataSet(masterDataSet);
    sizeButton.setColumnName("SRC_DOC_NUM");
    sizeButton.setMargin(new Insets(0, 0, 0, 0));
    sizeButton.setIcon(new ImageIcon(getClass().
                                     getClassLoader().
                                     getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    panel.add(sizeButton, BorderLayout.EAST);
    detailPanel2.add(panel,
                     new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    areaLabel = new JLabel();
    areaLabel.setText(DataModel.getDefault().
                      getLabel("FSCL_UNIT.FSCL_UNIT_NUM"));
    detailPanel2.add(areaLabel,
                     new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    areaField = new JdbTextField();
    areaField.setEditable(false);
    areaField.setColumnName("FSCL_UNIT_NUM");
    detailPanel2.add(areaField,
                     new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameLabel = new JLabel();
    fsclUnitNameLabel.setText(DataModel.getDefault().
                              getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
    detailPanel2.add(fsclUnitNameLabel,
                     new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameField = new JdbTextField();
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    // Weight 2.0 lets the name field take twice the spare width of the code field in the same row.
    detailPanel2.add(fsclUnitNameField,
                     new GridBagConstraints(5, 3, 1, 1, 2.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    carrierLabel = new JLabel();
    carrierLabel.setText(DataModel.getDefault().
                         getLabel("SRC_FSCL_UNIT.SRC_FSCL_UNIT_CODE"));
    detailPanel2.add(carrierLabel,
                     new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    carrierField = new JdbTextField();
    carrierField.setEditable(false);
    carrierField.setDataSet(masterDataSet);
    carrierField.setColumnName("SRC_FSCL_UNIT_CODE");
    detailPanel2.add(carrierField,
                     new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    srcFsclUnitNameLabel = new JLabel();
    srcFsclUnitNameLabel.setText(DataModel.getDefault().
                                 getLabel(
        "SRC_FSCL_UNIT.SRC_FSCL_UNIT_NAME"));
    detailPanel2.add(srcFsclUnitNameLabel,
                     new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    srcFsclUnitNameField = new JdbTextField();
    srcFsclUnitNameField.setEditable(false);
    srcFsclUnitNameField.setDataSet(masterDataSet);
    srcFsclUnitNameField.setColumnName("SRC_FSCL_UNIT_NAME");
    detailPanel2.add(srcFsclUnitNameField,
                     new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    destFsclUnitCodeLabel = new JLabel();
    destFsclUnitCodeLabel.setText(DataModel.getDefault().
                                  getLabel(
        "DEST_FSCL_UNIT.DEST_FSCL_UNIT_CODE"));
    detailPanel2.add(destFsclUnitCodeLabel,
                     new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    destFsclUnitCodeField = new JdbTextField();
    destFsclUnitCodeField.setEditable(false);
    destFsclUnitCodeField.setColumnName("DEST_FSCL_UNIT_CODE");
    destFsclUnitCodeField.setDataSet(masterDataSet);
    detailPanel2.add(destFsclUnitCodeField,
                     new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    destFsclUnitNameLabel = new JLabel();
    destFsclUnitNameLabel.setText(DataModel.getDefault().
                                  getLabel(
        "DEST_FSCL_UNIT.DEST_FSCL_UNIT_NAME"));
    detailPanel2.add(destFsclUnitNameLabel,
                     new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    destFsclUnitNameField = new JdbTextField();
    destFsclUnitNameField.setEditable(false);
    destFsclUnitNameField.setColumnName("DEST_FSCL_UNIT_NAME");
    destFsclUnitNameField.setDataSet(masterDataSet);
    detailPanel2.add(destFsclUnitNameField,
                     new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    otherSpacerPanel = new JPanel();
    otherSpacerPanel.setLayout(new BorderLayout());
    detailPanel2.add(otherSpacerPanel,
                     new GridBagConstraints(1, 8, 8, 1, 1.0, 1.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH,
                                            new Insets(0, 0, 0, 0), 0, 0));
    commentPanel = new JPanel();
    commentPanel.setLayout(new BorderLayout());
    // The remarks tab uses the RGO.REMARKS caption, and the text area edits the master REMARKS
    // column directly.
    detailPane.addTab(DataModel.getDefault().getCaption("RGO.REMARKS"), null,
                      commentPanel, null);
    commentScrollPane = new JScrollPane();
    commentPanel.add(commentScrollPane);
    commentArea = new JdbTextArea();
    commentArea.setDataSet(masterDataSet);
    commentArea.setColumnName("REMARKS");
    commentScrollPane.setViewportView(commentArea);
    detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    detailPanel.add(pssInfoPanel, BorderLayout.NORTH);
    // Both helper panels start hidden. The assistance info and assistance input checkboxes show
    // and hide them.
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    detailPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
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
    deleteMenuItem = new JMenuItem();
    deleteMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    deleteMenuItem.setAction(uncheckAction);
    extOpMenu.add(deleteMenuItem);
    extOpMenu.addSeparator();
    reverseMenuItem = new JMenuItem();
    // MessageFormat inserts the TRANSIT caption into the REVERSE_ACTION pattern, so the menu text
    // follows the localized captions.
    reverseMenuItem.setText(MessageFormat.format(DataModel.getDefault().
        getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption(
        "TRANSIT")));
    reverseMenuItem.setAction(reverseTransitAction);
    extOpMenu.add(reverseMenuItem);
    extOpMenu.addSeparator();
    importMenuItem2 = new JMenuItem();
    importMenuItem2.setText(DataModel.getDefault().getCaption("SUSPEND"));
    importMenuItem2.setAction(suspendAction);
    extOpMenu.add(importMenuItem2);
    exportMenuItem = new JMenuItem();
    exportMenuItem.setAction(resumeAction);
    exportMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(exportMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    importMenuItem = new JMenuItem();
    importMenuItem.setAction(srcDocGenerateAction);
    importMenuItem.setText(MessageFormat.format(DataModel.getDefault().
        getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption(
        "SOURCE_DOCUMENT")));
    extOpMenu.add(importMenuItem);
    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);
    footerLabel = new JdbLabel();
    statusPanel.add(footerLabel);
    footerLabel.setDataSet(masterDataSet);
    footerLabel.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    // The suspended and cancelled markers are plain labels, always added here. Their visibility
    // has to be switched to match the SUSPENDED and CANCELLED columns of the current row.
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    statusPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    statusPanel.add(cancelledLabel);
    oprChkrPanel = new JPanel();
    GridBagLayout gridBagLayout9 = new GridBagLayout();
    gridBagLayout9.rowHeights = new int[]{5, 0, 5};
    gridBagLayout9.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    oprChkrPanel.setLayout(gridBagLayout9);
    formFooterPanel.add(oprChkrPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    oprChkrPanel.add(oprLabel,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprChkrPanel.add(oprNumLabel,
                     new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprChkrPanel.add(oprNameLabel,
                     new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    oprChkrPanel.add(chkrLabel,
                     new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    oprChkrPanel.add(chkrNumLabel,
                     new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    oprChkrPanel.add(chkrNameLabel,
                     new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    // Opening the datasets again after all controls are bound lets the controls pick up the
    // structure. bxiDataSet is opened only here, after lineDataSet2, because it reads through it.
    masterDataSet.open();
    detailDataSet.open();
    lineDataSet2.open();
    bxiDataSet.open();

    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.columnWidths = new int[]{5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout7);
    netLabel = new JLabel();
    netLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(netLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
    grossValueLabel = new JdbLabel();
    grossValueLabel.setText("0");
    grossValueLabel.setDataSet(masterDataSet);
    // The footer shows the sum over all loaded orders, not the current order's quantity (see
    // TTL_QTY_SUM).
    grossValueLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(grossValueLabel,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
    footerSpacerPanel = new JPanel();
    // Weight 1.0 here pushes the quantity label and value to the left of the footer.
    footerExtendedPanel.add(footerSpacerPanel,
                            new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
  }
}
