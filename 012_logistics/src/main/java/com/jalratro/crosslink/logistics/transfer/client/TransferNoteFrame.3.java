package com.jalratro.crosslink.logistics.transfer.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class TransferNoteFrame
    extends MasterDetailFrame {
  private JdbDatePicker fsclDatePicker;
  private JLabel fsclDateLabel;
  private JLabel unitHierLabel;
  private JdbComboBox unitHierCombo;
  private JdbTextField ttlQtyField;
  private JLabel ttlQtyLabel;
  private JLabel ttlDelivQtyLabel;
  private JdbTextField ttlDelivQtyField;
  private JLabel ttlRcvQtyLabel;
  private JdbTextField ttlRcvQtyField;
  private JdbTextField ttlValField;
  private JLabel ttlValLabel;
  private JLabel ttlDelivValLabel;
  private JdbTextField ttlDelivValField;
  private JLabel ttlRcvValLabel;
  private JdbTextField ttlRcvValField;
  private JdbTextField ttlTaxField;
  private JLabel ttlTaxLabel;
  private JLabel ttlDelivTaxLabel;
  private JdbTextField ttlDelivTaxField;
  private JLabel ttlRcvTaxLabel;
  private JdbTextField ttlRcvTaxField;
  private JdbTextField ttlMkvField;
  private JLabel ttlMkvLabel;
  private JLabel ttlDelivMkvLabel;
  private JdbTextField ttlDelivMkvField;
  private JLabel ttlRcvMkvLabel;
  private JdbTextField ttlRcvMkvField;
  private JdbTextField ttlBoxField;
  private JLabel ttlBoxLabel;
  private JLabel ttlDelivBoxLabel;
  private JdbTextField ttlDelivBoxField;
  private JLabel ttlRcvBoxLabel;
  private JdbTextField ttlRcvBoxField;
  private JPanel basicInfoFillerPanel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JLabel tfnNumLabel;
  private JdbTextField tfnNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel tfnTypeLabel;
  private JdbComboBox tfnTypeCombo;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehNumButton;
  private JdbTextField delivWarehNumField;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehNumLabel;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehNumButton;
  private JdbTextField rcvWarehNumField;
  private JPanel rcvWarehNumPanel;
  private JLabel rcvWarehNumLabel;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JLabel drDiffJgdLabel;
  private JdbComboBox drDiffJgdCombo;
  private JLabel reqdDateLabel;
  private JdbDatePicker reqdDatePicker;
  private JLabel delivMthdLabel;
  private JdbComboBox delivMthdCombo;
  private JCheckBox detailAssisInputCheck;
  private JCheckBox bxiAssisInputCheck;
  private JCheckBox detailAssisInfoCheck;
  private PssInfoPanel pssInfoPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JLabel summaryTtlQtyLabel;
  private JLabel summaryTtlMkvLabel;
  private JLabel summaryTtlTaxLabel;
  private JdbLabel qtySumLabel;
  private JdbLabel mkvSumLabel;
  private JdbLabel taxSumLabel;
  private JLabel summaryTtlValLabel;
  private JdbLabel valSumLabel;
  private JPanel basicInfoPanel;
  private JLabel delivFsclUnitCodeLabel;
  private JdbTextField delivFsclUnitCodeField;
  private JLabel delivFsclUnitNameLabel;
  private JdbTextField delivFsclUnitNameField;
  private JLabel delivUnitCodeLabel;
  private JdbTextField delivUnitCodeField;
  private JLabel delivUnitNameLabel;
  private JdbTextField delivUnitNameField;
  private JLabel rcvFsclUnitCodeLabel;
  private JdbTextField rcvFsclUnitCodeField;
  private JLabel rcvFsclUnitNameLabel;
  private JdbTextField rcvFsclUnitNameField;
  private JLabel rcvUnitCodeLabel;
  private JdbTextField rcvUnitCodeField;
  private JLabel rcvUnitNameLabel;
  private JdbTextField rcvUnitNameField;
  private JPanel bxiPanel;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JPanel operatorPanel;
  private JPanel progressPanel;
  private JdbLabel progressDescLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JCheckBox detailSpreadedCheck;
  private JLabel lineCountValueLabel;
  private JLabel lineCountLabel;
  private JPanel lineCountPanel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiTable;
  private JPanel bxiInputPanel;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiBatchButton;
  private JButton bxiClearButton;
  private JButton bxiNewButton;
  private JButton bxiDeleteButton;
  private JToolBar bxiToolBar;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JButton detailImportFromDcButton;
  private JComboBox unitHierFilterCombo;
  private JLabel unitHierFilterLabel;
  private JLabel bxiTtlBoxLabel;
  private JdbLabel boxSumLabel;
  private JPanel remarksPanel;
  private JPanel assisPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JMenuItem abolishMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem restartReceiveMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JPanel summaryFillerPanel;
  private JLabel tfnAttr1Label;
  private JdbComboBox tfnAttr1Combo;
  private JLabel tfnAttr2Label;
  private JdbComboBox tfnAttr2Combo;
  private JPanel delivAddrPanel;
  private JdbButton delivAddrButton;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JdbTextField delivPstdField;
  private JLabel delivPstdLabel;
  private JLabel delivPvnLabel;
  private JdbTextField delivPvnField;
  private JLabel delivCtyLabel;
  private JdbTextField delivCtyField;
  private JLabel delivDistLabel;
  private JdbTextField delivDistField;
  private JLabel rcvrNameLabel;
  private JdbTextField rcvrNameField;
  private JLabel rcvrTelNumLabel;
  private JdbTextField rcvrTelNumField;
  private JdbComboBox otherDelivMthdCombo;
  private JLabel otherDelivMthdLabel;
  private JLabel ttlWgtLabel;
  private JdbTextField ttlWgtField;
  private JLabel ttlDelivWgtLabel;
  private JdbTextField ttlDelivWgtField;

  /**
   * Builds every data set, column, panel, tab, menu item and toolbar control of the transfer note
   * frame. Order matters: each data set gets its columns and is opened before any control is bound
   * to it, and detailTdDataSet and bxiTdDataSet must exist before the labels and table that read
   * from them.
   */
  private void buildComponents() throws Exception {
    // The lookup data sets are created empty here. The pick lists declared below hold references
    // to these exact instances, so they must never be replaced later by new objects or the lookups
    // would stop resolving.
    tfnTypeDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    drDiffJgdDataSet = new StorageDataSet();
    delivMthdDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    unitHierDataSet = new StorageDataSet();
    lookupDataSet = new StorageDataSet();
    auxLookupDataSet = new StorageDataSet();
    // Id columns are hidden from grids and joined to code and name columns. The user edits the
    // code or picks a name, and the listeners keep the id in step.
    Column unitIdColumn = new Column();
    unitIdColumn.setModel("TFN.UNIT_ID");
    unitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column fsclUnitIdColumn = new Column();
    fsclUnitIdColumn.setModel("TFN.FSCL_UNIT_ID");
    fsclUnitIdColumn.setVisible(0);
    Column fsclUnitCodeColumn = new Column();
    fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column fsclUnitNameColumn = new Column();
    fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column unitHierIdColumn = new Column();
    // Changing the unit hierarchy id fires a listener, so any value written here, including one
    // written while a row loads, can trigger that listener's side effects.
    unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
    unitHierIdColumn.setVisible(0);
    unitHierIdColumn.setModel("TFN.UNIT_HIER_ID");
    Column unitHierNameColumn = new Column();
    // Pick list: UNIT_HIER_ID on this row is matched to UNIT_HIER_ID in unitHierDataSet, and
    // UNIT_HIER_NAME is shown. Choosing a name writes the matching id back into the row.
    unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
    unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    Column tfnNumColumn = new Column();
    tfnNumColumn.setModel("TFN.TFN_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("TFN.DOC_DATE");
    Column fsclDateColumn = new Column();
    fsclDateColumn.setModel("TFN.FSCL_DATE");
    Column tfnTypeColumn = new Column();
    tfnTypeColumn.setModel("TFN.TFN_TYPE");
    // The type listener is attached before the description pick list, so a type chosen through
    // TFN_TYPE_DESC still reaches it through the id column.
    tfnTypeColumn.addColumnChangeListener(new MasterDataSetTfnTypeColumnChangeListener());
    tfnTypeColumn.setVisible(0);
    Column tfnTypeDescColumn = new Column();
    tfnTypeDescColumn.setModel("TFN_TYPE.TFN_TYPE_DESC");
    // TFN_TYPE_DESC shows DESCRIPTION from tfnTypeDataSet. Picking a description writes TFN_TYPE
    // back into the row. If the type code is not in tfnTypeDataSet, the description stays blank.
    tfnTypeDescColumn.setPickList(new PickListDescriptor(tfnTypeDataSet, new String[] {"TFN_TYPE"}, new String[] {"DESCRIPTION"}, new String[] {"TFN_TYPE"},"DESCRIPTION", true));
    Column delivFsclUnitIdColumn = new Column();
    delivFsclUnitIdColumn.setModel("TFN.DELIV_FSCL_UNIT_ID");
    delivFsclUnitIdColumn.setVisible(0);
    Column delivFsclUnitCodeColumn = new Column();
    delivFsclUnitCodeColumn.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
    // Codes typed here are forced to upper case, so a lower-case entry still matches stored codes.
    delivFsclUnitCodeColumn.setCharacterCase(CharacterCase.upperCase);
    Column delivFsclUnitNameColumn = new Column();
    delivFsclUnitNameColumn.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
    Column delivUnitIdColumn = new Column();
    delivUnitIdColumn.setVisible(0);
    delivUnitIdColumn.setModel("TFN.DELIV_UNIT_ID");
    Column delivUnitCodeColumn = new Column();
    delivUnitCodeColumn.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
    // Issuing and receiving unit code and name are read-only. They only follow from the chosen
    // warehouse or from loaded data.
    delivUnitCodeColumn.setEditable(false);
    Column delivUnitNameColumn = new Column();
    delivUnitNameColumn.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
    delivUnitNameColumn.setEditable(false);
    Column delivWarehIdColumn = new Column();
    delivWarehIdColumn.setModel("TFN.DELIV_WAREH_ID");
    // Two listeners watch the issuing warehouse: one on the id and one on the number. Editing
    // either one can cause work on the other, so any new logic must tolerate being called twice.
    delivWarehIdColumn.addColumnChangeListener(new MasterDataSetDelivWarehIdColumnChangeListener());
    delivWarehIdColumn.setVisible(0);
    Column delivWarehNumColumn = new Column();
    delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    // The custom edit listener drives the find button beside the warehouse number field. JdbButton
    // is bound to the same column, so clicking it raises this listener.
    delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    Column delivWarehNameColumn = new Column();
    delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column rcvFsclUnitIdColumn = new Column();
    rcvFsclUnitIdColumn.setModel("TFN.RCV_FSCL_UNIT_ID");
    rcvFsclUnitIdColumn.setVisible(0);
    Column rcvFsclUnitCodeColumn = new Column();
    rcvFsclUnitCodeColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
    Column rcvFsclUnitNameColumn = new Column();
    rcvFsclUnitNameColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
    Column rcvUnitIdColumn = new Column();
    rcvUnitIdColumn.setVisible(0);
    rcvUnitIdColumn.setModel("TFN.RCV_UNIT_ID");
    Column rcvUnitCodeColumn = new Column();
    rcvUnitCodeColumn.setEditable(false);
    rcvUnitCodeColumn.setModel("RCV_UNIT.RCV_UNIT_CODE");
    Column rcvUnitNameColumn = new Column();
    rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
    rcvUnitNameColumn.setEditable(false);
    Column rcvWarehIdColumn = new Column();
    rcvWarehIdColumn.setModel("TFN.RCV_WAREH_ID");
    rcvWarehIdColumn.setVisible(0);
    Column rcvWarehNumColumn = new Column();
    rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
    // The receiving warehouse has no id listener, unlike the issuing one. Only a change to its
    // number is observed.
    rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    Column rcvWarehNameColumn = new Column();
    rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column drDiffJgdColumn = new Column();
    drDiffJgdColumn.setModel("TFN.DR_DIFF_JGD");
    drDiffJgdColumn.setVisible(0);
    Column drDiffJgdDescColumn = new Column();
    drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
    // The boolean-style lookups (BXI_ENABLED, EFFECTIVE, SUSPENDED, CANCELLED) all share
    // booleanDataSet. Changing the codes in that one set changes every one of these descriptions.
    drDiffJgdDescColumn.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_DIFF_JGD"},"DESCRIPTION", true));
    Column reqdDateColumn = new Column();
    reqdDateColumn.setModel("TFN.REQD_DATE");
    Column delivMthdColumn = new Column();
    delivMthdColumn.setModel("TFN.DELIV_MTHD");
    delivMthdColumn.setVisible(0);
    Column delivMthdDescColumn = new Column();
    delivMthdDescColumn.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
    delivMthdDescColumn.setPickList(new PickListDescriptor(delivMthdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_MTHD"},"DESCRIPTION", true));
    Column delivPstdColumn = new Column();
    delivPstdColumn.setModel("TFN.DELIV_PSTD");
    Column delivPvnColumn = new Column();
    delivPvnColumn.setModel("TFN.DELIV_PVN");
    Column delivCtyColumn = new Column();
    delivCtyColumn.setModel("TFN.DELIV_CTY");
    Column delivDistColumn = new Column();
    delivDistColumn.setModel("TFN.DELIV_DIST");
    Column delivAddrColumn = new Column();
    delivAddrColumn.setModel("TFN.DELIV_ADDR");
    // DELIV_ADDR has a custom edit listener, so the button beside the address field opens an
    // external picker and does not edit the text in place.
    delivAddrColumn.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
    Column rcvrNameColumn = new Column();
    rcvrNameColumn.setModel("TFN.RCVR_NAME");
    Column rcvrTelNumColumn = new Column();
    rcvrTelNumColumn.setModel("TFN.RCVR_TEL_NUM");
    Column bxiEnabledColumn = new Column();
    bxiEnabledColumn.setModel("TFN.BXI_ENABLED");
    // Switching BXI_ENABLED fires a listener, so the assorted tab and the detail input may react
    // every time this flag changes, including while a row loads.
    bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    bxiEnabledColumn.setVisible(0);
    Column bxiEnabledDescColumn = new Column();
    bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    bxiEnabledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"},"DESCRIPTION", true));
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("TFN.TTL_QTY");
    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("TFN.TTL_BOX");
    Column ttlValColumn = new Column();
    ttlValColumn.setModel("TFN.TTL_VAL");
    Column ttlTaxColumn = new Column();
    ttlTaxColumn.setModel("TFN.TTL_TAX");
    Column ttlMkvColumn = new Column();
    ttlMkvColumn.setModel("TFN.TTL_MKV");
    Column ttlWgtColumn = new Column();
    ttlWgtColumn.setModel("TFN.TTL_WGT");
    Column ttlDelivQtyColumn = new Column();
    ttlDelivQtyColumn.setModel("TFN.TTL_DELIV_QTY");
    Column ttlDelivBoxColumn = new Column();
    ttlDelivBoxColumn.setModel("TFN.TTL_DELIV_BOX");
    Column ttlDelivValColumn = new Column();
    ttlDelivValColumn.setModel("TFN.TTL_DELIV_VAL");
    Column ttlDelivTaxColumn = new Column();
    ttlDelivTaxColumn.setModel("TFN.TTL_DELIV_TAX");
    Column ttlDelivMkvColumn = new Column();
    ttlDelivMkvColumn.setModel("TFN.TTL_DELIV_MKV");
    Column ttlDelivWgtColumn = new Column();
    ttlDelivWgtColumn.setModel("TFN.TTL_DELIV_WGT");
    Column ttlRcvQtyColumn = new Column();
    ttlRcvQtyColumn.setModel("TFN.TTL_RCV_QTY");
    Column ttlRcvBoxColumn = new Column();
    ttlRcvBoxColumn.setModel("TFN.TTL_RCV_BOX");
    Column ttlRcvValColumn = new Column();
    ttlRcvValColumn.setModel("TFN.TTL_RCV_VAL");
    Column ttlRcvTaxColumn = new Column();
    ttlRcvTaxColumn.setModel("TFN.TTL_RCV_TAX");
    Column ttlRcvMkvColumn = new Column();
    ttlRcvMkvColumn.setModel("TFN.TTL_RCV_MKV");
    Column ttlRcvWgtColumn = new Column();
    ttlRcvWgtColumn.setModel("TFN.TTL_RCV_WGT");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("TFN.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("TFN.OP_TIME");
    Column chkrIdColumn = new Column();
    chkrIdColumn.setModel("TFN.CHKR_ID");
    chkrIdColumn.setVisible(0);
    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");
    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");
    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("TFN.CHK_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("TFN.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},"DESCRIPTION", true));
    Column progressColumn = new Column();
    progressColumn.setModel("TFN.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDescColumn.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},"DESCRIPTION", true));
    Column suspendedColumn = new Column();
    suspendedColumn.setModel("TFN.SUSPENDED");
    suspendedColumn.setVisible(0);
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"},"DESCRIPTION", true));
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("TFN.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},"DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("TFN.REMARKS");
    // Footer totals: these reuse the TFN.TTL_QTY and TFN.TTL_VAL models but are renamed, so they
    // do not clash with the row columns. With a null group they sum over every master row loaded
    // in the list, not just the current note. Example: three loaded notes with TTL_QTY 10, 5 and 0
    // show 15.
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("TFN.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    // Calc type 2 goes with setAgg. Without it the sum descriptor would not be evaluated.
    ttlQtySumColumn.setCalcType( 2);
    Column ttlValSumColumn = new Column();
    ttlValSumColumn.setModel("TFN.TTL_VAL");
    ttlValSumColumn.setColumnName("TTL_VAL_SUM");
    ttlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    ttlValSumColumn.setCalcType( 2);

    // Columns are set in a single call, and a column's position in this array is its default
    // position in grids. Every name bound to a control below must appear here, or binding by name
    // will fail at run time.
    this.masterDataSet.setColumns(new Column[] {tfnNumColumn, docDateColumn, fsclDateColumn, unitIdColumn, unitCodeColumn,
                             unitNameColumn, fsclUnitIdColumn, fsclUnitCodeColumn, fsclUnitNameColumn,
                             tfnTypeColumn, tfnTypeDescColumn, unitHierIdColumn, unitHierNameColumn, rcvWarehIdColumn,
                             delivWarehIdColumn, delivFsclUnitIdColumn, delivFsclUnitCodeColumn,
                             delivFsclUnitNameColumn, rcvFsclUnitIdColumn, rcvFsclUnitCodeColumn, rcvFsclUnitNameColumn,
                             delivUnitIdColumn, delivUnitCodeColumn, delivUnitNameColumn, delivWarehNumColumn,
                             delivWarehNameColumn, rcvUnitIdColumn, rcvUnitCodeColumn, rcvUnitNameColumn,
                             rcvWarehNumColumn, rcvWarehNameColumn, drDiffJgdColumn, drDiffJgdDescColumn,
                             reqdDateColumn, delivMthdColumn, delivMthdDescColumn, delivPstdColumn, delivPvnColumn,
                             delivCtyColumn, delivDistColumn, delivAddrColumn,
                             rcvrNameColumn, rcvrTelNumColumn, bxiEnabledColumn, bxiEnabledDescColumn, ttlQtyColumn,
                             ttlBoxColumn, ttlValColumn, ttlTaxColumn,
                             ttlMkvColumn, ttlWgtColumn, ttlDelivQtyColumn, ttlDelivBoxColumn, ttlDelivValColumn,
                             ttlDelivTaxColumn, ttlDelivMkvColumn, ttlDelivWgtColumn,
                             ttlRcvQtyColumn, ttlRcvBoxColumn, ttlRcvValColumn, ttlRcvTaxColumn, ttlRcvMkvColumn,
                             ttlRcvWgtColumn, oprIdColumn, oprNumColumn,
                             oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
                             effectiveColumn, effectiveDescColumn,
                             progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn,
                             cancelledDescColumn, remarksColumn, ttlQtySumColumn, ttlValSumColumn});
    // The data set must be open before controls bind to it and before detail or list logic reads
    // it.
    this.masterDataSet.open();

    // This local shadows the field on purpose, so the many bindings below read the same instance
    // without repeating this.
    StorageDataSet masterDataSet = this.masterDataSet;
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("TFN_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);
    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Product code has both change and custom edit listeners. Typing a code and picking from a
    // dialog both end in the same change handling.
    detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    detailProdCodeColumn.setCustomEditable(true);
    Column detailProdClsIdColumn = new Column();
    detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    detailProdClsIdColumn.setVisible(0);
    Column detailProdClsCodeColumn = new Column();
    detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    detailProdClsCodeColumn.setCustomEditable(true);
    detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    // The class code is hidden but still editable through its custom editor, so its listeners stay
    // active in spread-out or assisted views that show it.
    detailProdClsCodeColumn.setVisible(0);
    Column detailProdNameColumn = new Column();
    detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    detailProdNameColumn.setEditable(false);
    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    detailSpecGrpIdColumn.setVisible(0);
    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    detailQtyDigitColumn.setVisible(0);
    Column detailColorIdColumn = new Column();
    detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Colour code is a lookup-style column (calc type 3) backed by colorDataSet through COLOR_ID.
    // Its value comes from the id and is not stored separately.
    detailColorCodeColumn.setCalcType( 3);
    detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"},"COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    // Colour name, spec code, spec number and spec name are all shown through pick lists keyed by
    // id. When colorDataSet or specDataSet does not hold the row's id, they show blank and do not
    // fail.
    detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"},"COLOR_NAME", true));
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"},"SPEC_CODE", true));
    detailSpecCodeColumn.setVisible(0);
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},"SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"},"SPEC_NAME", true));
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"},"DESCRIPTION", true));
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("TFN_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("TFN_DTL.ROW_NUM");
    detailRowNumColumn.setVisible(0);
    Column detailUnitPriceColumn = new Column();
    detailUnitPriceColumn.setModel("TFN_DTL.UNIT_PRICE");
    // The unit price cannot be edited in the detail grid, yet it still has a change listener. It
    // reacts to values set in code, such as when a product is resolved.
    detailUnitPriceColumn.setEditable(false);
    detailUnitPriceColumn.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    Column detailTaxRateColumn = new Column();
    detailTaxRateColumn.setModel("TFN_DTL.TAX_RATE");
    // Tax rate, discount rate, final price, market unit price and quantity each have a listener.
    // Changing any one of them can lead to others being recalculated. A listener that writes back
    // into a column it also watches risks a loop, so any new cross-update needs a guard.
    detailTaxRateColumn.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    Column detailDiscRateColumn = new Column();
    detailDiscRateColumn.setModel("TFN_DTL.DISC_RATE");
    detailDiscRateColumn.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    Column detailFnlPriceColumn = new Column();
    detailFnlPriceColumn.setModel("TFN_DTL.FNL_PRICE");
    detailFnlPriceColumn.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    Column detailMkUnitPriceColumn = new Column();
    detailMkUnitPriceColumn.setModel("TFN_DTL.MK_UNIT_PRICE");
    detailMkUnitPriceColumn.setEditable(false);
    detailMkUnitPriceColumn.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
    Column detailQtyColumn = new Column();
    detailQtyColumn.setModel("TFN_DTL.QTY");
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    // Value, tax and market value are read-only because they are derived from price and quantity
    // by the listeners. Only TAX has its own listener among them.
    Column detailValColumn = new Column();
    detailValColumn.setModel("TFN_DTL.VAL");
    detailValColumn.setEditable(false);
    Column detailTaxColumn = new Column();
    detailTaxColumn.setModel("TFN_DTL.TAX");
    detailTaxColumn.setEditable(false);
    detailTaxColumn.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
    Column detailMkvColumn = new Column();
    detailMkvColumn.setModel("TFN_DTL.MKV");
    detailMkvColumn.setEditable(false);
    // Issued and received amounts are read-only on this form. They are only shown here.
    Column detailDelivQtyColumn = new Column();
    detailDelivQtyColumn.setModel("TFN_DTL.DELIV_QTY");
    detailDelivQtyColumn.setEditable(false);
    Column detailDelivValColumn = new Column();
    detailDelivValColumn.setModel("TFN_DTL.DELIV_VAL");
    detailDelivValColumn.setEditable(false);
    Column detailDelivTaxColumn = new Column();
    detailDelivTaxColumn.setModel("TFN_DTL.DELIV_TAX");
    detailDelivTaxColumn.setEditable(false);
    Column detailDelivMkvColumn = new Column();
    detailDelivMkvColumn.setModel("TFN_DTL.DELIV_MKV");
    detailDelivMkvColumn.setEditable(false);
    Column detailRcvQtyColumn = new Column();
    detailRcvQtyColumn.setModel("TFN_DTL.RCV_QTY");
    detailRcvQtyColumn.setEditable(false);
    Column detailRcvValColumn = new Column();
    detailRcvValColumn.setModel("TFN_DTL.RCV_VAL");
    detailRcvValColumn.setEditable(false);
    Column detailRcvTaxColumn = new Column();
    detailRcvTaxColumn.setModel("TFN_DTL.RCV_TAX");
    detailRcvTaxColumn.setEditable(false);
    Column detailRcvMkvColumn = new Column();
    detailRcvMkvColumn.setModel("TFN_DTL.RCV_MKV");
    detailRcvMkvColumn.setEditable(false);
    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("TFN_DTL.REMARKS");
    // MAX_LINE_NUM holds the largest LINE_NUM over all detail rows, so a new row can take the next
    // number. Example: with lines 1, 2 and 5 present it holds 5, and the next line gets 6. With no
    // rows it is empty, so callers must treat that as zero.
    Column detailMaxLineNumColumn = new Column();
    detailMaxLineNumColumn.setVisible(0);
    detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    detailMaxLineNumColumn.setCalcType( 2);
    detailMaxLineNumColumn.setScale(0);
    // Precision 6 and scale 0 make this a whole number of up to six digits. That caps line numbers
    // at 999999.
    detailMaxLineNumColumn.setPrecision(6);
    detailMaxLineNumColumn.setDataType(10);
    detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    // MAX_ROW_NUM plays the same role for ROW_NUM, which is numbered separately from LINE_NUM.
    Column detailMaxRowNumColumn = new Column();
    detailMaxRowNumColumn.setVisible(0);
    detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    detailMaxRowNumColumn.setCalcType( 2);
    detailMaxRowNumColumn.setScale(0);
    detailMaxRowNumColumn.setPrecision(6);
    detailMaxRowNumColumn.setDataType(10);
    detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
    // Detail sums with a null group span every row in detailDataSet. That data set holds only the
    // current note's lines, so the labels show per-note totals.
    Column detailQtySumColumn = new Column();
    detailQtySumColumn.setModel("TFN_DTL.QTY");
    detailQtySumColumn.setColumnName("QTY_SUM");
    detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailQtySumColumn.setCalcType( 2);
    Column detailValSumColumn = new Column();
    detailValSumColumn.setModel("TFN_DTL.VAL");
    detailValSumColumn.setColumnName("VAL_SUM");
    detailValSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    detailValSumColumn.setCalcType( 2);
    Column detailMkvSumColumn = new Column();
    detailMkvSumColumn.setModel("TFN_DTL.MKV");
    detailMkvSumColumn.setColumnName("MKV_SUM");
    detailMkvSumColumn.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
    detailMkvSumColumn.setCalcType( 2);
    Column detailTaxSumColumn = new Column();
    detailTaxSumColumn.setModel("TFN_DTL.TAX");
    detailTaxSumColumn.setColumnName("TAX_SUM");
    detailTaxSumColumn.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
    detailTaxSumColumn.setCalcType( 2);

    // The order in this array is the default grid order for the detail table. Hidden columns may
    // sit anywhere in it.
    detailDataSet.setColumns(new Column[] {detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn,
        detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
        detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn, detailSpecCodeColumn,
        detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn, detailEditionDescColumn, detailLineNumColumn,
        detailRowNumColumn, detailUnitPriceColumn, detailTaxRateColumn, detailDiscRateColumn, detailFnlPriceColumn,
        detailMkUnitPriceColumn, detailQtyColumn, detailValColumn, detailMkvColumn, detailTaxColumn,
        detailDelivQtyColumn, detailDelivValColumn, detailDelivMkvColumn, detailDelivTaxColumn, detailRcvQtyColumn,
        detailRcvValColumn, detailRcvMkvColumn, detailRcvTaxColumn, detailRemarksColumn, detailMaxLineNumColumn,
        detailMaxRowNumColumn, detailQtySumColumn, detailValSumColumn, detailMkvSumColumn, detailTaxSumColumn});
    detailDataSet.open();
    // The navigation listener is added after open so it does not fire on the empty initial state.
    detailDataSet.addNavigationListener(new DeatilDataSetNavigationListener());

    // bxiDataSet holds assorted (box) lines. It repeats many TFN_DTL models, so the same product,
    // price and quantity rules apply per box line.
    bxiDataSet = new StorageDataSet();
    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setModel("TFN_DTL.PROD_ID");
    bxiProdIdColumn.setVisible(0);
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProdCodeColumn.setCustomEditable(true);
    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    bxiProdClsIdColumn.setVisible(0);
    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    bxiProdNameColumn.setEditable(false);
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    bxiSpecGrpIdColumn.setVisible(0);
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    bxiQtyDigitColumn.setVisible(0);
    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setVisible(0);
    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setVisible(0);
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"},"COLOR_CODE", true));
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"},"COLOR_NAME", true));
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setCustomEditable(true);
    bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"},"DESCRIPTION", true));
    // EGN_STR and SAT_ID identify the assortment that a box line uses. Both are hidden and are
    // kept up by logic outside this method.
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setModel("TFN_BXI.EGN_STR");
    bxiEgnStrColumn.setVisible(0);
    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setModel("TFN_BXI.LINE_NUM");
    bxiLineNumColumn.setVisible(0);
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setModel("TFN_BXI.SAT_ID");
    bxiSatIdColumn.setVisible(0);
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"},"SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    // The box spec columns reuse SPEC models but are renamed BLK_SPEC_*, so they do not collide
    // with the product's own SPEC_ID and SPEC_NUM in the same row.
    Column bxiBlkSpecIdColumn = new Column();
    bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
    bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
    bxiBlkSpecIdColumn.setVisible(0);
    Column bxiBlkSpecNumColumn = new Column();
    bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
    bxiBlkSpecNumColumn.setCustomEditable(true);
    bxiBlkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    bxiBlkSpecNumColumn.setVisible(0);
    Column bxiBlkSpecNameColumn = new Column();
    bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
    bxiBlkSpecNameColumn.setEditable(false);
    // The pick list matches this row's BLK_SPEC_ID against SPEC_ID in specDataSet. The target key
    // differs in name from the source key, so renaming either one breaks the lookup.
    bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"},"SPEC_NAME", true));
    bxiBlkSpecNameColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("TFN_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);
    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setModel("TFN_BXI.BOX");
    // BOX_QTY and BOX_VAL are calculated columns (type 1), filled by a calc handler per row and
    // not stored. Example: a row with 3 boxes of 12 units each would give 36, if the handler
    // multiplies BOX by UNIT_QTY.
    Column bxiBoxQtyColumn = new Column();
    bxiBoxQtyColumn.setModel("TFN_DTL.QTY");
    bxiBoxQtyColumn.setColumnName("BOX_QTY");
    bxiBoxQtyColumn.setEditable(false);
    bxiBoxQtyColumn.setCalcType( 1);
    Column bxiBoxValColumn = new Column();
    bxiBoxValColumn.setModel("TFN_DTL.VAL");
    bxiBoxValColumn.setColumnName("BOX_VAL");
    bxiBoxValColumn.setEditable(false);
    bxiBoxValColumn.setCalcType( 1);
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    bxiSpecIdColumn.setVisible(0);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},"SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    // The box quantity has a listener, and unit price, market unit price, discount rate, final
    // price and tax rate are editable here and each have listeners. This differs from the detail
    // grid, where unit price is read-only.
    Column bxiQtyColumn = new Column();
    bxiQtyColumn.setModel("TFN_DTL.QTY");
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    Column bxiValColumn = new Column();
    bxiValColumn.setModel("TFN_DTL.VAL");
    bxiValColumn.setEditable(false);
    Column bxiUnitPriceColumn = new Column();
    bxiUnitPriceColumn.setModel("TFN_DTL.UNIT_PRICE");
    bxiUnitPriceColumn.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    Column bxiMkUnitPriceColumn = new Column();
    bxiMkUnitPriceColumn.setModel("TFN_DTL.MK_UNIT_PRICE");
    bxiMkUnitPriceColumn.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
    Column bxiTaxColumn = new Column();
    bxiTaxColumn.setModel("TFN_DTL.TAX");
    bxiTaxColumn.setEditable(false);
    bxiTaxColumn.setVisible(0);
    Column bxiMkvColumn = new Column();
    bxiMkvColumn.setModel("TFN_DTL.MKV");
    bxiMkvColumn.setEditable(false);
    bxiMkvColumn.setVisible(0);
    Column bxiDiscRateColumn = new Column();
    bxiDiscRateColumn.setModel("TFN_DTL.DISC_RATE");
    bxiDiscRateColumn.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    bxiDiscRateColumn.setVisible(0);
    Column bxiFnlPriceColumn = new Column();
    bxiFnlPriceColumn.setModel("TFN_DTL.FNL_PRICE");
    bxiFnlPriceColumn.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    bxiFnlPriceColumn.setVisible(0);
    Column bxiTaxRateColumn = new Column();
    bxiTaxRateColumn.setModel("TFN_DTL.TAX_RATE");
    bxiTaxRateColumn.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    Column bxiDelivBoxColumn = new Column();
    bxiDelivBoxColumn.setModel("TFN_BXI.DELIV_BOX");
    Column bxiDelivBoxQtyColumn = new Column();
    bxiDelivBoxQtyColumn.setModel("TFN_DTL.DELIV_QTY");
    bxiDelivBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
    bxiDelivBoxQtyColumn.setEditable(false);
    bxiDelivBoxQtyColumn.setCalcType( 1);
    Column bxiDelivBoxValColumn = new Column();
    bxiDelivBoxValColumn.setModel("TFN_DTL.DELIV_VAL");
    bxiDelivBoxValColumn.setColumnName("DELIV_BOX_VAL");
    bxiDelivBoxValColumn.setEditable(false);
    bxiDelivBoxValColumn.setCalcType( 1);
    // This belongs with the issued box column above: it is set read-only after the calculated
    // columns are defined, so issued boxes cannot be edited here.
    bxiDelivBoxColumn.setEditable(false);
    Column bxiRcvBoxColumn = new Column();
    bxiRcvBoxColumn.setModel("TFN_BXI.RCV_BOX");
    bxiRcvBoxColumn.setEditable(false);
    Column bxiRcvBoxQtyColumn = new Column();
    bxiRcvBoxQtyColumn.setModel("TFN_DTL.RCV_QTY");
    bxiRcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
    bxiRcvBoxQtyColumn.setEditable(false);
    bxiRcvBoxQtyColumn.setCalcType( 1);
    Column bxiRcvBoxValColumn = new Column();
    bxiRcvBoxValColumn.setModel("TFN_DTL.RCV_VAL");
    bxiRcvBoxValColumn.setColumnName("RCV_BOX_VAL");
    bxiRcvBoxValColumn.setEditable(false);
    bxiRcvBoxValColumn.setCalcType( 1);
    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("TFN_BXI.REMARKS");
    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType( 2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(10);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    // Box sums span all rows of bxiDataSet. BOX_QTY_SUM and BOX_VAL_SUM add up the calculated
    // per-row columns, so they are only right once the calc handler has run for every row.
    Column bxiBoxSumColumn = new Column();
    bxiBoxSumColumn.setVisible(0);
    bxiBoxSumColumn.setModel("TFN_BXI.BOX");
    bxiBoxSumColumn.setColumnName("BOX_SUM");
    bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiBoxSumColumn.setCalcType( 2);
    Column bxiBoxQtySumColumn = new Column();
    bxiBoxQtySumColumn.setVisible(0);
    bxiBoxQtySumColumn.setModel("TFN_DTL.QTY");
    bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
    bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiBoxQtySumColumn.setCalcType( 2);
    Column bxiBoxValSumColumn = new Column();
    bxiBoxValSumColumn.setVisible(0);
    bxiBoxValSumColumn.setModel("TFN_DTL.VAL");
    bxiBoxValSumColumn.setColumnName("BOX_VAL_SUM");
    bxiBoxValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    bxiBoxValSumColumn.setCalcType( 2);
    bxiDataSet.setColumns(new Column[] {bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn,
        bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn, bxiColorCodeColumn,
        bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiUnitPriceColumn, bxiDiscRateColumn,
        bxiFnlPriceColumn, bxiTaxRateColumn, bxiTaxColumn, bxiMkUnitPriceColumn, bxiMkvColumn, bxiLineNumColumn,
        bxiEgnStrColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn, bxiUnitQtyColumn, bxiBlkSpecIdColumn,
        bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiSpecIdColumn, bxiSpecNumColumn, bxiUnitCodeColumn,
        bxiUnitNameColumn, bxiQtyColumn, bxiValColumn, bxiBoxColumn, bxiBoxQtyColumn, bxiBoxValColumn,
        bxiDelivBoxColumn, bxiDelivBoxQtyColumn, bxiDelivBoxValColumn, bxiRcvBoxColumn, bxiRcvBoxQtyColumn,
        bxiRcvBoxValColumn, bxiRemarksColumn, bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn,
        bxiBoxValSumColumn});
    // This must be open before bxiTdDataSet wraps it further down.
    bxiDataSet.open();

    docAttrDataSet = new StorageDataSet();
    // The load listener is added before the columns and open, so it also sees the first load.
    // Attribute types and values fill the two optional attribute combos, which start hidden.
    docAttrDataSet.addLoadListener(new DocAttrDataSetLoadListener());
    Column attrTypeColumn = new Column();
    attrTypeColumn.setModel("DOC_ATTR.ATTR_TYPE");
    Column attrValColumn = new Column();
    attrValColumn.setModel("DOC_ATTR.ATTR_VAL");
    docAttrDataSet.setColumns(new Column[] {attrTypeColumn, attrValColumn});
    docAttrDataSet.open();

    // The title comes from the data model caption for TFN, so it follows the model's language.
    setTitle(DataModel.getDefault().getCaption("TFN"));
    formFooterPanel.setLayout(new BorderLayout());

    GridBagLayout detailSummaryLayout = new GridBagLayout();
    // GridBag spacing: fixed 5-pixel rows and columns alternate with 0-width cells that size to
    // their content. Controls are placed only at odd columns and the inner indexes. Example: label
    // at column 1, field at 2, gap at 3.
    detailSummaryLayout.rowHeights = new int[] {5, 0, 5};
    detailSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(detailSummaryLayout);

    // A resize weight of 0 gives all extra height to the lower pane when the split pane grows.
    formPane.setResizeWeight(0.0);

    GridBagLayout masterLayout = new GridBagLayout();
    masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(masterLayout);

    // Preferred sizes are multiples of row height, so they scale with font size. Example: a row
    // height of 20 gives the list 240 by 200 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

    GridBagLayout footerExtendedLayout = new GridBagLayout();
    footerExtendedLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(footerExtendedLayout);

    tfnNumLabel = new JLabel();
    tfnNumLabel.setText(DataModel.getDefault().getLabel("TFN.TFN_NUM"));
    masterPanel.add(tfnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tfnNumField = new JdbTextField();
    tfnNumField.setDataSet(masterDataSet);
    tfnNumField.setEditable(false);
    tfnNumField.setColumnName("TFN_NUM");
    tfnNumField.setColumns(8);
    masterPanel.add(tfnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("TFN.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    tfnTypeLabel = new JLabel();
    tfnTypeLabel.setForeground(SystemColor.activeCaption);
    tfnTypeLabel.setText(DataModel.getDefault().getLabel("TFN.TFN_TYPE"));
    masterPanel.add(tfnTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tfnTypeCombo = new JdbComboBox();
    tfnTypeCombo.setDataSet(masterDataSet);
    tfnTypeCombo.setColumnName("TFN_TYPE_DESC");
    // The prototype value of eight 'A' characters fixes the combo width, so it does not resize to
    // the longest description.
    tfnTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(tfnTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setForeground(SystemColor.activeCaption);
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehNumField);
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0,0,0,0));
    // The icon is loaded from the classpath. If the resource is missing, getResource returns null
    // and constructing the ImageIcon fails, which aborts building the frame.
    delivWarehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    tfnAttr1Label = new JLabel();
    // The attribute label and combo start hidden. They are meant to be shown only when document
    // attributes are loaded.
    tfnAttr1Label.setVisible(false);
    tfnAttr1Label.setText(DataModel.getDefault().getLabel("TFN.TFN_ATTR_1"));
    masterPanel.add(tfnAttr1Label, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tfnAttr1Combo = new JdbComboBox();
    tfnAttr1Combo.setVisible(false);
    masterPanel.add(tfnAttr1Combo, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumPanel = new JPanel();
    rcvWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumPanel.add(rcvWarehNumField);
    rcvWarehNumButton = new JdbButton();
    rcvWarehNumButton.setDataSet(masterDataSet);
    rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumButton.setMargin(new Insets(0,0,0,0));
    rcvWarehNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehNumPanel.add(rcvWarehNumButton, BorderLayout.EAST);
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    tfnAttr2Label = new JLabel();
    tfnAttr2Label.setVisible(false);
    tfnAttr2Label.setText(DataModel.getDefault().getLabel("TFN.TFN_ATTR_2"));
    masterPanel.add(tfnAttr2Label, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tfnAttr2Combo = new JdbComboBox();
    tfnAttr2Combo.setVisible(false);
    masterPanel.add(tfnAttr2Combo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    summaryTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_QTY"));
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlValLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_VAL"));
    valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlTaxLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlTaxLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_TAX"));
    taxSumLabel = new JdbLabel();
    taxSumLabel.setDataSet(detailDataSet);
    taxSumLabel.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(taxSumLabel,
        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlMkvLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlMkvLabel,
        new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_MKV"));
    mkvSumLabel = new JdbLabel();
    mkvSumLabel.setDataSet(detailDataSet);
    mkvSumLabel.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(mkvSumLabel,
        new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    // The assorted tab is added first, so it takes the next index in detailPane after any tabs the
    // base frame already added.
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("ASSORTED")), null, bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after setAction, because setAction copies the action's name onto the
    // button. Only the icon stays visible.
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // detailTdDataSet is created here although it is not bound in this method. Its navigation and
    // key validation listeners are registered so any later binding gets them.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    // The load-row and store listeners translate between the flat bxiDataSet rows and the rows
    // shown in bxiTable. Attach them before setDataSet so the first load goes through them.
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiTdDataSet.setDataSet(bxiDataSet);
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
    // The table binds to the wrapper bxiTdDataSet, not to bxiDataSet directly. Edits in the table
    // therefore pass through its key validation and column change listeners.
    bxiTable.setDataSet(bxiTdDataSet);

    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
    bxiSummaryPanel = new JPanel();
    GridBagLayout bxiSummaryLayout = new GridBagLayout();
    bxiSummaryLayout.rowHeights = new int[] {5, 0, 5};
    bxiSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiSummaryPanel.setLayout(bxiSummaryLayout);
    bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.WEST);
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanel, BorderLayout.NORTH);

    bxiAssisInputCheck = new JCheckBox();
    bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
    bxiToolBar.add(bxiAssisInputCheck);

    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    // The assisted input panels start hidden. They appear only when their check box is ticked.
    productBxiInputPanel.setVisible(false);

    bxiTtlBoxLabel = new JLabel();
    bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_BOX"));
    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(bxiTdDataSet);
    // The initial text "0" is only a placeholder. The box summary labels bind to bxiTdDataSet
    // without a column name here, so their text must be updated by other logic.
    boxSumLabel.setText("0");
    bxiSummaryPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
    bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");

    boxValLabel = new JLabel();
    boxValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
    bxiSummaryPanel.add(boxValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");

    lineCountPanel = new JPanel();
    GridBagLayout lineCountLayout = new GridBagLayout();
    lineCountLayout.rowHeights = new int[] {5, 0, 5};
    lineCountLayout.columnWidths = new int[] {5, 0, 0, 5};
    lineCountPanel.setLayout(lineCountLayout);
    bxiSouthPanel.add(lineCountPanel, BorderLayout.EAST);

    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    lineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    lineCountValueLabel = new JLabel();
    // The line count starts at "0". It is a plain JLabel, so it never updates by itself.
    lineCountValueLabel.setText("0");
    lineCountPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();

    detailImportFromDcButton = new JButton();
    detailImportFromDcButton.setAction(detailImportFromDcAction);
    detailImportFromDcButton.setText("");
    detailToolBar.add(detailImportFromDcButton);

    detailToolBar.addSeparator();

    detailAssisInfoCheck = new JCheckBox();
    detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("ASSISTANCE_INFO")));
    detailToolBar.add(detailAssisInfoCheck);

    detailAssisInputCheck = new JCheckBox();
    detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheck);

    detailSpreadedCheck = new JCheckBox();
    detailSpreadedCheck.addActionListener(new DetailSpreadedCheckActionListener());
    detailSpreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(detailSpreadedCheck);

    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    // All 17 rows are 5 pixels high. Components in a row are still larger than 5, because the
    // GridBag minimum only applies to empty rows.
    basicInfoLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab( DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("TFN.FSCL_DATE"));
    basicInfoPanel.add(fsclDateLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    fsclDatePicker = new JdbDatePicker();
    ( (JTextField) fsclDatePicker.getTextEditor()).setColumns(1);
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    basicInfoPanel.add(fsclDatePicker,
                    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    basicInfoPanel.add(unitHierLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    unitHierCombo = new JdbComboBox();
    unitHierCombo.setDataSet(masterDataSet);
    unitHierCombo.setColumnName("UNIT_HIER_NAME");
    // An empty prototype lets the combo size from its cell, with weight 1.0, and not from its
    // content.
    unitHierCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(unitHierCombo,
                    new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_MTHD"));
    basicInfoPanel.add(delivMthdLabel,
                    new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delivMthdCombo = new JdbComboBox();
    delivMthdCombo.setDataSet(masterDataSet);
    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    basicInfoPanel.add(delivMthdCombo,
                    new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setColumns(8);
    ttlQtyField.setEditable(false);
    basicInfoPanel.add(ttlQtyField,
                    new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    basicInfoPanel.add(ttlBoxField,
                    new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    basicInfoPanel.add(ttlValField,
                    new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlTaxField = new JdbTextField();
    ttlTaxField.setDataSet(masterDataSet);
    ttlTaxField.setColumnName("TTL_TAX");
    ttlTaxField.setEditable(false);
    basicInfoPanel.add(ttlTaxField,
                    new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlMkvLabel = new JLabel();
    ttlMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_MKV"));
    basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlMkvField = new JdbTextField();
    ttlMkvField.setDataSet(masterDataSet);
    ttlMkvField.setColumnName("TTL_MKV");
    ttlMkvField.setEditable(false);
    basicInfoPanel.add(ttlMkvField,
                    new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlWgtLabel = new JLabel();
    ttlWgtLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_WGT"));
    basicInfoPanel.add(ttlWgtLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlWgtField = new JdbTextField();
    ttlWgtField.setDataSet(masterDataSet);
    ttlWgtField.setColumnName("TTL_WGT");
    ttlWgtField.setEditable(false);
    basicInfoPanel.add(ttlWgtField,
                    new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_QTY"));
    basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    ttlDelivQtyField.setEditable(false);
    ttlDelivQtyField.setColumns(8);
    basicInfoPanel.add(ttlDelivQtyField,
                    new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_BOX"));
    basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    ttlDelivBoxField.setEditable(false);
    basicInfoPanel.add(ttlDelivBoxField,
                    new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setEditable(false);
    basicInfoPanel.add(ttlDelivValField,
                    new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivTaxLabel = new JLabel();
    ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_TAX"));
    basicInfoPanel.add(ttlDelivTaxLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivTaxField = new JdbTextField();
    ttlDelivTaxField.setDataSet(masterDataSet);
    ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
    ttlDelivTaxField.setEditable(false);
    basicInfoPanel.add(ttlDelivTaxField,
                    new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivMkvLabel = new JLabel();
    ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_MKV"));
    basicInfoPanel.add(ttlDelivMkvLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivMkvField = new JdbTextField();
    ttlDelivMkvField.setDataSet(masterDataSet);
    ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
    ttlDelivMkvField.setEditable(false);
    basicInfoPanel.add(ttlDelivMkvField,
                    new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivWgtLabel = new JLabel();
    ttlDelivWgtLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_DELIV_WGT"));
    basicInfoPanel.add(ttlDelivWgtLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivWgtField = new JdbTextField();
    ttlDelivWgtField.setDataSet(masterDataSet);
    ttlDelivWgtField.setColumnName("TTL_DELIV_WGT");
    ttlDelivWgtField.setEditable(false);
    basicInfoPanel.add(ttlDelivWgtField,
                    new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvQtyLabel = new JLabel();
    ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_QTY"));
    basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvQtyField = new JdbTextField();
    ttlRcvQtyField.setDataSet(masterDataSet);
    ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
    ttlRcvQtyField.setColumns(8);
    ttlRcvQtyField.setEditable(false);
    basicInfoPanel.add(ttlRcvQtyField,
                    new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvBoxLabel = new JLabel();
    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_BOX"));
    basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvBoxField = new JdbTextField();
    ttlRcvBoxField.setDataSet(masterDataSet);
    ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
    ttlRcvBoxField.setEditable(false);
    basicInfoPanel.add(ttlRcvBoxField,
                    new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvValLabel = new JLabel();
    ttlRcvValLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_VAL"));
    basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvValField = new JdbTextField();
    ttlRcvValField.setDataSet(masterDataSet);
    ttlRcvValField.setColumnName("TTL_RCV_VAL");
    ttlRcvValField.setEditable(false);
    basicInfoPanel.add(ttlRcvValField,
                    new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvTaxLabel = new JLabel();
    ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_TAX"));
    basicInfoPanel.add(ttlRcvTaxLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvTaxField = new JdbTextField();
    ttlRcvTaxField.setDataSet(masterDataSet);
    ttlRcvTaxField.setColumnName("TTL_RCV_TAX");
    ttlRcvTaxField.setEditable(false);
    basicInfoPanel.add(ttlRcvTaxField,
                    new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvMkvLabel = new JLabel();
    ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_MKV"));
    basicInfoPanel.add(ttlRcvMkvLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvMkvField = new JdbTextField();
    ttlRcvMkvField.setDataSet(masterDataSet);
    ttlRcvMkvField.setColumnName("TTL_RCV_MKV");
    ttlRcvMkvField.setEditable(false);
    basicInfoPanel.add(ttlRcvMkvField,
                    new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvWgtLabel = new JLabel();
    ttlRcvWgtLabel.setText(DataModel.getDefault().getLabel("TFN.TTL_RCV_WGT"));
    basicInfoPanel.add(ttlRcvWgtLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlRcvWgtField = new JdbTextField();
    ttlRcvWgtField.setDataSet(masterDataSet);
    ttlRcvWgtField.setColumnName("TTL_RCV_WGT");
    ttlRcvWgtField.setEditable(false);
    basicInfoPanel.add(ttlRcvWgtField,
                    new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("TFN.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setEditable(false);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField,
                    new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("TFN.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setEditable(false);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField,
                    new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    basicInfoFillerPanel = new JPanel();
    // The filler in the last row takes all vertical weight, so the fields stay at the top of the
    // tab.
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 16, 1, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    otherInfoPanel = new JPanel();
    GridBagLayout otherInfoLayout = new GridBagLayout();
    otherInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    otherInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    otherInfoPanel.setLayout(otherInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

    delivUnitCodeLabel = new JLabel();
    delivUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
    otherInfoPanel.add(delivUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivUnitCodeField = new JdbTextField();
    delivUnitCodeField.setEditable(false);
    delivUnitCodeField.setDataSet(masterDataSet);
    delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
    otherInfoPanel.add(delivUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivUnitNameLabel = new JLabel();
    delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
    otherInfoPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivUnitNameField = new JdbTextField();
    delivUnitNameField.setEditable(false);
    delivUnitNameField.setDataSet(masterDataSet);
    delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
    otherInfoPanel.add(delivUnitNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivFsclUnitCodeLabel = new JLabel();
    delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
    otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivFsclUnitCodeField = new JdbTextField();
    delivFsclUnitCodeField.setEditable(false);
    delivFsclUnitCodeField.setDataSet(masterDataSet);
    delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
    otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivFsclUnitNameLabel = new JLabel();
    delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
    otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivFsclUnitNameField = new JdbTextField();
    delivFsclUnitNameField.setEditable(false);
    delivFsclUnitNameField.setDataSet(masterDataSet);
    delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");
    otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvUnitCodeLabel = new JLabel();
    rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_CODE"));
    otherInfoPanel.add(rcvUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvUnitCodeField = new JdbTextField();
    rcvUnitCodeField.setEditable(false);
    rcvUnitCodeField.setDataSet(masterDataSet);
    rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
    otherInfoPanel.add(rcvUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvUnitNameLabel = new JLabel();
    rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
    otherInfoPanel.add(rcvUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvUnitNameField = new JdbTextField();
    rcvUnitNameField.setEditable(false);
    rcvUnitNameField.setDataSet(masterDataSet);
    rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
    otherInfoPanel.add(rcvUnitNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvFsclUnitCodeLabel = new JLabel();
    rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
    otherInfoPanel.add(rcvFsclUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvFsclUnitCodeField = new JdbTextField();
    rcvFsclUnitCodeField.setEditable(false);
    rcvFsclUnitCodeField.setDataSet(masterDataSet);
    rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
    otherInfoPanel.add(rcvFsclUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvFsclUnitNameLabel = new JLabel();
    rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
    otherInfoPanel.add(rcvFsclUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvFsclUnitNameField = new JdbTextField();
    rcvFsclUnitNameField.setEditable(false);
    rcvFsclUnitNameField.setDataSet(masterDataSet);
    rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
    // The receiving names span four grid columns, from 5 to 8, so they line up under the wide name
    // fields above.
    otherInfoPanel.add(rcvFsclUnitNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    otherDelivMthdLabel = new JLabel();
    otherDelivMthdLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_MTHD"));
    otherInfoPanel.add(otherDelivMthdLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // A second combo is bound to DELIV_MTHD_DESC. Both combos edit the same column, so a change in
    // one shows in the other.
    otherDelivMthdCombo = new JdbComboBox();
    otherDelivMthdCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 8));
    otherDelivMthdCombo.setDataSet(masterDataSet);
    otherDelivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    otherInfoPanel.add(otherDelivMthdCombo, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivPstdLabel = new JLabel();
    delivPstdLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_PSTD"));
    otherInfoPanel.add(delivPstdLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivPstdField = new JdbTextField();
    delivPstdField.setColumns(8);
    delivPstdField.setDataSet(masterDataSet);
    delivPstdField.setColumnName("DELIV_PSTD");
    otherInfoPanel.add(delivPstdField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_PVN"));
    otherInfoPanel.add(delivPvnLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivPvnField = new JdbTextField();
    delivPvnField.setColumns(8);
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    otherInfoPanel.add(delivPvnField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_CTY"));
    otherInfoPanel.add(delivCtyLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivCtyField = new JdbTextField();
    delivCtyField.setColumns(8);
    delivCtyField.setDataSet(masterDataSet);
    delivCtyField.setColumnName("DELIV_CTY");
    otherInfoPanel.add(delivCtyField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivDistLabel = new JLabel();
    delivDistLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_DIST"));
    otherInfoPanel.add(delivDistLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivDistField = new JdbTextField();
    delivDistField.setColumns(8);
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    otherInfoPanel.add(delivDistField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("TFN.DELIV_ADDR"));
    otherInfoPanel.add(delivAddrLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    delivAddrPanel = new JPanel();
    delivAddrPanel.setLayout(new BorderLayout());
    // The address panel spans seven columns, from 2 to 8, so the address field uses the full width
    // of the tab.
    otherInfoPanel.add(delivAddrPanel, new GridBagConstraints(2, 13, 7, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivAddrField = new JdbTextField();
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrPanel.add(delivAddrField,BorderLayout.CENTER);

    delivAddrButton = new JdbButton();
    delivAddrButton.setMargin(new Insets(0,0,0,0));
    delivAddrButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivAddrButton.setColumnName("DELIV_ADDR");
    delivAddrButton.setDataSet(masterDataSet);
    delivAddrPanel.add(delivAddrButton,BorderLayout.EAST);

    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel("TFN.RCVR_NAME"));
    otherInfoPanel.add(rcvrNameLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvrNameField = new JdbTextField();
    rcvrNameField.setColumns(8);
    rcvrNameField.setDataSet(masterDataSet);
    rcvrNameField.setColumnName("RCVR_NAME");
    otherInfoPanel.add(rcvrNameField, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumLabel = new JLabel();
    rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("TFN.RCVR_TEL_NUM"));
    otherInfoPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumField = new JdbTextField();
    rcvrTelNumField.setColumns(8);
    rcvrTelNumField.setDataSet(masterDataSet);
    rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
    otherInfoPanel.add(rcvrTelNumField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    otherInfoFillerPanel = new JPanel();
    otherInfoFillerPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(otherInfoFillerPanel, new GridBagConstraints(1, 16, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    controlInfoPanel = new JPanel();
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
    GridBagLayout controlInfoLayout = new GridBagLayout();
    controlInfoLayout.rowHeights = new int[] {5, 0, 5};
    controlInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    controlInfoPanel.setLayout(controlInfoLayout);

    bxiEnabledLabel = new JLabel();
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("TFN.BXI_ENABLED"));

    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 10));
    controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

    drDiffJgdLabel = new JLabel();
    drDiffJgdLabel.setForeground(SystemColor.activeCaption);
    drDiffJgdLabel.setText(DataModel.getDefault().getLabel("TFN.DR_DIFF_JGD"));
    controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    drDiffJgdCombo = new JdbComboBox();
    drDiffJgdCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 10));
    drDiffJgdCombo.setDataSet(masterDataSet);
    drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
    controlInfoPanel.add(drDiffJgdCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    reqdDateLabel = new JLabel();
    reqdDateLabel.setText(DataModel.getDefault().getLabel("TFN.REQD_DATE"));
    controlInfoPanel.add(reqdDateLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    reqdDatePicker = new JdbDatePicker();
    reqdDatePicker.setDataSet(masterDataSet);
    reqdDatePicker.setColumnName("REQD_DATE");
    controlInfoPanel.add(reqdDatePicker, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    controlInfoFillerPanel = new JPanel();
    controlInfoFillerPanel.setLayout(new BorderLayout());
    // Horizontal weight 3.0 on the filler at column 9 keeps the three controls at their preferred
    // width, pushed to the left.
    controlInfoPanel.add(controlInfoFillerPanel, new GridBagConstraints(9, 2, 1, 1, 3.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    propertyPanel = new JPanel();
    detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null, propertyPanel, null);
    GridBagLayout propertyLayout = new GridBagLayout();
    propertyLayout.rowHeights = new int[] {5, 0, 5};
    propertyLayout.columnWidths = new int[] {5, 0, 5};
    propertyPanel.setLayout(propertyLayout);
    propertyListPanel = new PropertyListPanel();
    propertyPanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    propertyFillerPanel = new JPanel();
    propertyPanel.add(propertyFillerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("TFN.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    assisPanel = new JPanel();
    assisPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(assisPanel, BorderLayout.NORTH);

    pssInfoPanel = new PssInfoPanel();
    assisPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);

    productInputPanel = new ProductInputPanel();
    assisPanel.add(productInputPanel,BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // The text set before setAction is replaced by the action's own name. The order of these two
    // calls decides which caption shows.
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
    // Here setText follows setAction, so the model caption wins over the action name.
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();

    completeReceiveMenuItem = new JMenuItem();
    completeReceiveMenuItem.setAction(completeReceiveAction);
    // These two items take their text only from their actions.
    extOpMenu.add(completeReceiveMenuItem);
    restartReceiveMenuItem = new JMenuItem();
    restartReceiveMenuItem.setAction(restartReceiveAction);
    extOpMenu.add(restartReceiveMenuItem);

    mainToolBar.addSeparator();
    unitHierFilterLabel = new JLabel();
    mainToolBar.add(unitHierFilterLabel);
    unitHierFilterLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    // The filter combo is not bound to a data set. Its action listener must apply the chosen
    // hierarchy to the list on its own.
    unitHierFilterCombo = new JComboBox<>();
    unitHierFilterCombo.addActionListener(new UnitHierFilterComboActionListner());
    unitHierFilterCombo.setPrototypeDisplayValue( StringUtilities.stringOfChar('A', 12));
    mainToolBar.add(unitHierFilterCombo);

    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    suspendedLabel = new JLabel();
    // The suspended and cancelled labels are always added. Showing or hiding them as the note
    // state changes is left to other logic.
    suspendedLabel.setForeground(SystemColor.RED);
    progressPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    progressPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    operatorPanel = new JPanel();
    GridBagLayout operatorLayout = new GridBagLayout();
    operatorLayout.rowHeights = new int[] {5, 0, 5};
    operatorLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    operatorPanel.setLayout(operatorLayout);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();
    operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // The checker number label is kept only as a local. It stays live through its data binding,
    // but it cannot be reached later by a field.
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    summaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(12, 1, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(0, 0, 0, 0), 0, 0));

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtySumLabel = new JdbLabel();
    // "0" shows until the aggregate computes. Once bound, the label shows the TTL_QTY_SUM value
    // from the master data set.
    footerTtlQtySumLabel.setText("0");
    footerTtlQtySumLabel.setDataSet(masterDataSet);
    footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValSumLabel = new JdbLabel();
    footerTtlValSumLabel.setText("0");
    footerTtlValSumLabel.setDataSet(masterDataSet);
    footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

}
