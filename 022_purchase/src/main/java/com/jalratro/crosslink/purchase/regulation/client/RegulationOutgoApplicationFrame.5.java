package com.jalratro.crosslink.purchase.regulation.client;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {

  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField ttlBoxField;
  private JLabel ttlBoxLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlQtyLabel;
  private JPanel basicSpacerPanel;
  private JPanel basicInfoPanel;
  private JdbComboBox rgaAutoGenCombo;
  private JLabel rgaAutoGenLabel;
  private JdbTextField rgaGenField;
  private JLabel rgaGenLabel;
  private JdbComboBox rgaAutoChkCombo;
  private JLabel rgaAutoChkLabel;
  private JdbComboBox roqBndCombo;
  private JLabel roqBndLabel;
  private JdbComboBox riqBndCombo;
  private JLabel riqBndLabel;
  private JdbComboBox riaAutoGenCombo;
  private JLabel riaAutoGenLabel;
  private JdbTextField riaGenField;
  private JLabel riaGenLabel;
  private JdbComboBox riaAutoChkCombo;
  private JLabel riaAutoChkLabel;
  private JdbTextField destUnitInvdField;
  private JLabel destUnitInvdLabel;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField rcvWarehNumField;
  private JPanel rcvWarehPanel;
  private JLabel rcvWarehNumLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehNumField;
  private JPanel delivWarehPanel;
  private JLabel delivWarehNumLabel;
  private JPanel summarySpacerPanel;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprCodeLabel;
  private JPanel operatorPanel;
  private JPanel statusPanel;
  private JdbLabel progressDescLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel assistancePanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JCheckBox spreadOutCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel lineCountValueLabel;
  private JLabel lineCountLabel;
  private JPanel bxiEastPanel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTablePane;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel bxiBoxSumLabel;
  private JLabel bxiTtlBoxLabel;
  private JdbLabel qtySumLabel;
  private JLabel summaryTtlQtyLabel;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JdbTextField destUnitNameField;
  private JLabel destUnitNameLabel;
  private JdbButton destUnitFindButton;
  private JdbTextField destUnitNumField;
  private JPanel destUnitPanel;
  private JLabel destUnitNumLabel;
  private JdbTextField tranUnitNameField;
  private JLabel tranUnitNameLabel;
  private JdbButton tranUnitFindButton;
  private JdbTextField tranUnitNumField;
  private JPanel tranUnitPanel;
  private JLabel tranUnitNumLabel;
  private JdbComboBox roaTypeCombo;
  private JLabel roaTypeLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField docNumberField;
  private JLabel docNumberLabel;
  private JPanel footerSpacerPanel;
  private JdbLabel ttlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel bxiQtySumLabel;

  private StorageDataSet bxiDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet roaTypeDataSet;
  private StorageDataSet gbaTypeDataSet;
  private TdDataSet detailTdDataSet;
  private TdDataSet bxiTdDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;

  private JButton detailImportButton;

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

  private JPanel controlInfoPanel;
  private JPanel controlSpacerPanel;
  private JLabel tranWarehNumLabel;
  private JPanel tranWarehPanel;
  private JdbTextField tranWarehNumField;
  private JdbButton tranWarehFindButton;
  private JLabel tranWarehNameLabel;
  private JdbTextField tranWarehNameField;
  private JCheckBox bxiAssisInputCheckBox;
  private JPanel bxiAssisInputPanel;
  private ProductBxiInputPanel bxiInputPanel;

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      bxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      if (bxiInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  /**
   * Defines the columns of the master, detail and box data sets and lays out
   * the form's components.
   */
  private void buildLayoutAndData() throws Exception {
    // Local aliases for the inherited master and detail data sets, so the column setup below reads
    // the same for both.
    StorageDataSet masterDataSet = this.masterDataSet;
    StorageDataSet detailDataSet = this.detailDataSet;

    // These lookup sets are created empty here. The pick lists below only reference them, so they
    // must exist before any description column is defined.
    roaTypeDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    gbaTypeDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    Column roaUnitIdColumn = new Column();
    roaUnitIdColumn.setVisible(0);
    roaUnitIdColumn.setModel("ROA.UNIT_ID");

    Column sysUnitCodeColumn = new Column();
    sysUnitCodeColumn.setVisible(0);
    sysUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    Column sysUnitNameColumn = new Column();
    sysUnitNameColumn.setVisible(0);
    sysUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    Column gbaNumColumn = new Column();
    gbaNumColumn.setModel("GBA.GBA_NUM");

    Column roaNumColumn = new Column();
    roaNumColumn.setModel("ROA.ROA_NUM");

    Column docDateColumn = new Column();
    docDateColumn.setModel("GBA.DOC_DATE");

    Column gbaTypeColumn = new Column();
    gbaTypeColumn.setVisible(0);
    gbaTypeColumn.setModel("GBA.GBA_TYPE");

    Column gbaTypeDescColumn = new Column();
    // The type description is looked up, not stored. The GBA_TYPE value of the current row is
    // matched against GBA_TYPE in gbaTypeDataSet, and that row's DESCRIPTION is shown.
    gbaTypeDescColumn.setPickList(new PickListDescriptor(
        gbaTypeDataSet, new String[] { "GBA_TYPE" }, new String[] { "DESCRIPTION" },
        new String[] { "GBA_TYPE" }, "DESCRIPTION", true));
    gbaTypeDescColumn.setModel("GBA_TYPE.GBA_TYPE_DESC");

    Column roaTypeColumn = new Column();
    // Changing the ROA type triggers the listener, so setting ROA_TYPE from code runs the same
    // follow-up logic as a user edit.
    roaTypeColumn
        .addColumnChangeListener(new MasterDataSetRoaTypeColumnChangeListener());
    roaTypeColumn.setVisible(0);
    roaTypeColumn.setModel("ROA.ROA_TYPE");

    Column roaTypeDescColumn = new Column();
    // The description shown is the DESCRIPTION of the roaTypeDataSet row whose ROA_TYPE matches
    // this row's ROA_TYPE.
    roaTypeDescColumn
        .setPickList(new PickListDescriptor(roaTypeDataSet,
            new String[] { "ROA_TYPE" }, new String[] { "DESCRIPTION" },
            new String[] { "ROA_TYPE" }, "DESCRIPTION", true));
    roaTypeDescColumn.setModel("ROA_TYPE.ROA_TYPE_DESC");

    Column tranUnitIdColumn = new Column();
    tranUnitIdColumn.setVisible(0);
    tranUnitIdColumn.setModel("GBA.TRAN_UNIT_ID");

    Column tranUnitNumColumn = new Column();
    // The unit number is the editable key. The change listener resolves it, and the custom edit
    // listener drives the find button bound to the same column.
    tranUnitNumColumn
        .addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
    tranUnitNumColumn
        .addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
    tranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

    Column tranUnitNameColumn = new Column();
    tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

    Column tranWarehIdColumn = new Column();
    tranWarehIdColumn.setVisible(0);
    tranWarehIdColumn.setModel("GBA.TRAN_WAREH_ID");

    Column tranWarehNumColumn = new Column();
    // Custom editing lets the find button bound to TRAN_WAREH_NUM open a chooser instead of
    // relying on plain typing.
    tranWarehNumColumn.setCustomEditable(true);
    tranWarehNumColumn
        .addColumnChangeListener(new MasterDataSetTranWarehNumColumnChangeListener());
    tranWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetTranWarehNumColumnCustomEditListener());
    tranWarehNumColumn.setModel("TRAN_WAREH.TRAN_WAREH_NUM");

    Column tranWarehNameColumn = new Column();
    tranWarehNameColumn.setModel("TRAN_WAREH.TRAN_WAREH_NAME");

    Column srcUnitIdColumn = new Column();
    srcUnitIdColumn.setVisible(0);
    srcUnitIdColumn.setModel("GBA.SRC_UNIT_ID");

    Column srcUnitCodeColumn = new Column();
    srcUnitCodeColumn.setModel("SRC_UNIT.SRC_UNIT_CODE");

    Column srcUnitNameColumn = new Column();
    srcUnitNameColumn.setModel("SRC_UNIT.SRC_UNIT_NAME");

    Column delivWarehIdColumn = new Column();
    delivWarehIdColumn.setVisible(0);
    delivWarehIdColumn.setModel("GBA.DELIV_WAREH_ID");

    Column delivWarehNumColumn = new Column();
    delivWarehNumColumn.setCustomEditable(true);
    delivWarehNumColumn
        .addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    delivWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column delivWarehNameColumn = new Column();
    delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column srcUnitInvdColumn = new Column();
    srcUnitInvdColumn.setVisible(0);
    srcUnitInvdColumn.setModel("GBA.SRC_UNIT_INVD");

    Column srcUnitInvdDescColumn = new Column();
    // Every yes/no flag below follows this pattern: a stored code column plus a description
    // column. The description is looked up from booleanDataSet by CODE, so one lookup table serves
    // all flags.
    srcUnitInvdDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SRC_UNIT_INVD" }, "DESCRIPTION", true));
    srcUnitInvdDescColumn.setModel("SYS_CODE_DESC.SRC_UNIT_INVD_DESC");

    Column rgaAutoGenColumn = new Column();
    rgaAutoGenColumn.setVisible(0);
    rgaAutoGenColumn.setModel("GBA.RGA_AUTO_GEN");

    Column rgaAutoGenDescColumn = new Column();
    rgaAutoGenDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RGA_AUTO_GEN" }, "DESCRIPTION", true));
    rgaAutoGenDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_GEN_DESC");

    Column rgaGenColumn = new Column();
    rgaGenColumn.setVisible(0);
    rgaGenColumn.setModel("GBA.RGA_GEN");

    Column rgaGenDescColumn = new Column();
    rgaGenDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RGA_GEN" }, "DESCRIPTION", true));
    rgaGenDescColumn.setModel("SYS_CODE_DESC.RGA_GEN_DESC");

    Column rgaAutoChkColumn = new Column();
    rgaAutoChkColumn.setVisible(0);
    rgaAutoChkColumn.setModel("GBA.RGA_AUTO_CHK");

    Column rgaAutoChkDescColumn = new Column();
    rgaAutoChkDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RGA_AUTO_CHK" }, "DESCRIPTION", true));
    rgaAutoChkDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_CHK_DESC");

    Column destUnitIdColumn = new Column();
    destUnitIdColumn.setVisible(0);
    destUnitIdColumn.setModel("GBA.DEST_UNIT_ID");

    Column destUnitNumColumn = new Column();
    destUnitNumColumn
        .addColumnChangeListener(new MasterDataSetDestUnitNumColumnChangeListener());
    destUnitNumColumn
        .addColumnCustomEditListener(new MasterDataSetDestUnitNumColumnCustomEditListener());
    destUnitNumColumn.setModel("DEST_UNIT.DEST_UNIT_NUM");

    Column destUnitNameColumn = new Column();
    destUnitNameColumn.setModel("DEST_UNIT.DEST_UNIT_NAME");

    Column rcvWarehIdColumn = new Column();
    rcvWarehIdColumn.setVisible(0);
    rcvWarehIdColumn.setModel("GBA.RCV_WAREH_ID");

    Column rcvWarehNumColumn = new Column();
    rcvWarehNumColumn.setCustomEditable(true);
    rcvWarehNumColumn
        .addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    rcvWarehNumColumn
        .addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column rcvWarehNameColumn = new Column();
    rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column destUnitInvdColumn = new Column();
    destUnitInvdColumn.setVisible(0);
    destUnitInvdColumn.setModel("GBA.DEST_UNIT_INVD");

    Column destUnitInvdDescColumn = new Column();
    destUnitInvdDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DEST_UNIT_INVD" }, "DESCRIPTION", true));
    destUnitInvdDescColumn.setModel("SYS_CODE_DESC.DEST_UNIT_INVD_DESC");

    Column roqBndColumn = new Column();
    roqBndColumn.setVisible(0);
    roqBndColumn.setModel("GBA.ROQ_BND");

    Column roqBndDescColumn = new Column();
    roqBndDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ROQ_BND" }, "DESCRIPTION", true));
    roqBndDescColumn.setModel("SYS_CODE_DESC.ROQ_BND_DESC");

    Column roaAutoGenColumn = new Column();
    roaAutoGenColumn.setVisible(0);
    roaAutoGenColumn.setModel("GBA.ROA_AUTO_GEN");

    Column roaAutoGenDescColumn = new Column();
    roaAutoGenDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ROA_AUTO_GEN" }, "DESCRIPTION", true));
    roaAutoGenDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_GEN_DESC");

    Column roaGenColumn = new Column();
    roaGenColumn.setVisible(0);
    roaGenColumn.setModel("GBA.ROA_GEN");

    Column roaGenDescColumn = new Column();
    roaGenDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ROA_GEN" }, "DESCRIPTION", true));
    roaGenDescColumn.setModel("SYS_CODE_DESC.ROA_GEN_DESC");

    Column roaAutoChkColumn = new Column();
    roaAutoChkColumn.setVisible(0);
    roaAutoChkColumn.setModel("GBA.ROA_AUTO_CHK");

    Column roaAutoChkDescColumn = new Column();
    roaAutoChkDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ROA_AUTO_CHK" }, "DESCRIPTION", true));
    roaAutoChkDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_CHK_DESC");

    Column riqBndColumn = new Column();
    riqBndColumn.setVisible(0);
    riqBndColumn.setModel("GBA.RIQ_BND");

    Column riqBndDescColumn = new Column();
    riqBndDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RIQ_BND" }, "DESCRIPTION", true));
    riqBndDescColumn.setModel("SYS_CODE_DESC.RIQ_BND_DESC");

    Column riaAutoGenColumn = new Column();
    riaAutoGenColumn.setVisible(0);
    riaAutoGenColumn.setModel("GBA.RIA_AUTO_GEN");

    Column riaAutoGenDescColumn = new Column();
    riaAutoGenDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RIA_AUTO_GEN" }, "DESCRIPTION", true));
    riaAutoGenDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_GEN_DESC");

    Column riaGenColumn = new Column();
    riaGenColumn.setVisible(0);
    riaGenColumn.setModel("GBA.RIA_GEN");

    Column riaGenDescColumn = new Column();
    riaGenDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RIA_GEN" }, "DESCRIPTION", true));
    riaGenDescColumn.setModel("SYS_CODE_DESC.RIA_GEN_DESC");

    Column riaAutoChkColumn = new Column();
    riaAutoChkColumn.setVisible(0);
    riaAutoChkColumn.setModel("GBA.RIA_AUTO_CHK");

    Column riaAutoChkDescColumn = new Column();
    riaAutoChkDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RIA_AUTO_CHK" }, "DESCRIPTION", true));
    riaAutoChkDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_CHK_DESC");

    Column bxiEnabledColumn = new Column();
    // Toggling box input is watched by a listener, so a change here can affect the box tab.
    bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    bxiEnabledColumn.setVisible(0);
    bxiEnabledColumn.setModel("GBA.BXI_ENABLED");

    Column bxiEnabledDescColumn = new Column();
    bxiEnabledDescColumn
        .setPickList(new PickListDescriptor(booleanDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
    bxiEnabledDescColumn.setCalcType(3);
    bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column gbaTtlQtyColumn = new Column();
    gbaTtlQtyColumn.setModel("GBA.TTL_QTY");

    Column gbaTtlBoxColumn = new Column();
    gbaTtlBoxColumn.setModel("GBA.TTL_BOX");

    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("GBA.OPR_ID");

    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");

    Column opTimeColumn = new Column();
    opTimeColumn.setModel("GBA.OP_TIME");

    Column chkrIdColumn = new Column();
    chkrIdColumn.setVisible(0);
    chkrIdColumn.setModel("ROA.CHKR_ID");

    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");

    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");

    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("ROA.CHK_TIME");

    Column effectiveColumn = new Column();
    effectiveColumn.setVisible(0);
    effectiveColumn.setModel("GBA.EFFECTIVE");

    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column progressColumn = new Column();
    progressColumn.setVisible(0);
    progressColumn.setModel("GBA.PROGRESS");

    Column progressDescColumn = new Column();
    // Progress uses its own code table, progressDataSet, rather than the shared yes/no table.
    progressDescColumn.setPickList(new PickListDescriptor(
        progressDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" }, "DESCRIPTION", true));
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column suspendedColumn = new Column();
    suspendedColumn.setVisible(0);
    suspendedColumn.setModel("ROA.SUSPENDED");

    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column cancelledColumn = new Column();
    cancelledColumn.setVisible(0);
    cancelledColumn.setModel("GBA.CANCELLED");

    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CANCELLED" }, "DESCRIPTION", true));
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column checkedColumn = new Column();
    checkedColumn.setVisible(0);
    checkedColumn.setModel("ROA.CHECKED");

    Column checkedDescColumn = new Column();
    checkedDescColumn.setPickList(new PickListDescriptor(
        booleanDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CHECKED" }, "DESCRIPTION", true));
    checkedDescColumn.setModel("SYS_CODE_DESC.CHECKED_DESC");

    Column remarksColumn = new Column();
    remarksColumn.setModel("GBA.REMARKS");

    // This column shares the GBA.TTL_QTY model with gbaTtlQtyColumn. The explicit name TTL_QTY_SUM
    // keeps the two apart. The footer label binds to this name.
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("GBA.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    // Sums TTL_QTY over all master rows. For example, rows with 10, 25 and 5 give 40.
    ttlQtySumColumn.setAgg(new AggDescriptor(null,
        "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);

    // The description columns are listed after the code columns they read from. Every field name
    // used by the bound controls below must appear in this list.
    masterDataSet.setColumns(new Column[] {
        roaUnitIdColumn, sysUnitCodeColumn, sysUnitNameColumn, gbaNumColumn,
        roaNumColumn, docDateColumn, gbaTypeColumn, gbaTypeDescColumn,
        roaTypeColumn, roaTypeDescColumn,

        tranUnitIdColumn, tranUnitNumColumn, tranUnitNameColumn,
        tranWarehIdColumn, tranWarehNumColumn, tranWarehNameColumn,
        rgaAutoGenColumn, rgaAutoGenDescColumn, rgaGenColumn, rgaGenDescColumn,
        rgaAutoChkColumn, rgaAutoChkDescColumn,

        srcUnitIdColumn, srcUnitCodeColumn, srcUnitNameColumn,
        delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn,
        srcUnitInvdColumn, srcUnitInvdDescColumn, roqBndColumn, roqBndDescColumn,
        roaAutoGenColumn, roaAutoGenDescColumn, roaGenColumn, roaGenDescColumn,
        roaAutoChkColumn, roaAutoChkDescColumn,

        destUnitIdColumn, destUnitNumColumn, destUnitNameColumn,
        rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
        destUnitInvdColumn, destUnitInvdDescColumn, riqBndColumn, riqBndDescColumn,
        riaAutoGenColumn, riaAutoGenDescColumn, riaGenColumn, riaGenDescColumn,
        riaAutoChkColumn, riaAutoChkDescColumn,

        bxiEnabledColumn, bxiEnabledDescColumn, gbaTtlQtyColumn, gbaTtlBoxColumn,

        oprIdColumn, oprCodeColumn, oprNameColumn, opTimeColumn,
        chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,

        effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn,
        suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn,
        checkedColumn, checkedDescColumn, remarksColumn, ttlQtySumColumn
      });

    // The master set is opened here so its columns exist before the detail set is defined. It is
    // opened again after all bindings are in place.
    masterDataSet.open();

    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();

    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setVisible(0);
    detailProdIdColumn.setModel("GBA_DTL.PROD_ID");

    Column prodCodeColumn = new Column();
    // Entering a product code is resolved by the change listener. The custom edit listener backs a
    // chooser for the same column.
    prodCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    prodCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    prodCodeColumn.setCustomEditable(true);
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCodeColumn = new Column();
    prodClsCodeColumn.setCustomEditable(true);
    prodClsCodeColumn
        .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    prodClsCodeColumn
        .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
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
    colorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PRODUCT.COLOR_ID");

    Column colorCodeColumn = new Column();
    colorCodeColumn.setCustomEditable(true);
    colorCodeColumn
        .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Color code and color name share colorDataSet keyed on COLOR_ID. Setting COLOR_ID updates
    // both displayed values at once.
    colorCodeColumn.setPickList(new PickListDescriptor(
        colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn.setVisible(0);
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column colorNameColumn = new Column();
    colorNameColumn.setEditable(false);
    colorNameColumn.setPickList(new PickListDescriptor(
        colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("PRODUCT.SPEC_ID");

    // Spec code, number and name all look up specDataSet by SPEC_ID, so only SPEC_ID needs to be
    // stored per row.
    Column specCodeColumn = new Column();
    specCodeColumn.setPickList(new PickListDescriptor(
        specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    Column specNumColumn = new Column();
    specNumColumn.setPickList(new PickListDescriptor(
        specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");

    Column specNameColumn = new Column();
    specNameColumn.setEditable(false);
    specNameColumn.setPickList(new PickListDescriptor(
        specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setVisible(0);

    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    // The edition text comes from editionDataSet by CODE, matched against this row's EDITION.
    detailEditionDescColumn.setPickList(new PickListDescriptor(
        editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column lineNumColumn = new Column();
    lineNumColumn.setVisible(0);
    lineNumColumn.setModel("GBA_DTL.LINE_NUM");

    Column rowNumColumn = new Column();
    rowNumColumn.setModel("GBA_DTL.ROW_NUM");
    rowNumColumn.setVisible(0);

    Column qtyColumn = new Column();
    qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    qtyColumn.setModel("GBA_DTL.QTY");

    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("GBA_DTL.REMARKS");

    // Holds the highest LINE_NUM among detail rows. For example, lines 1, 2 and 5 give 5. The name
    // MAX_LINE_NUM is how it is read.
    Column detailMaxLineNumColumn = new Column();
    detailMaxLineNumColumn.setVisible(0);
    detailMaxLineNumColumn.setAgg(new AggDescriptor(null,
        "LINE_NUM", new MaxAggOperator()));
    detailMaxLineNumColumn.setCalcType(2);
    detailMaxLineNumColumn.setScale(0);
    detailMaxLineNumColumn.setPrecision(6);
    detailMaxLineNumColumn.setDataType(10);
    detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

    // This is the same maximum aggregate as above, applied to ROW_NUM.
    Column detailMaxRowNumColumn = new Column();
    detailMaxRowNumColumn.setVisible(0);
    detailMaxRowNumColumn.setAgg(new AggDescriptor(null,
        "ROW_NUM", new MaxAggOperator()));
    detailMaxRowNumColumn.setCalcType(2);
    detailMaxRowNumColumn.setScale(0);
    detailMaxRowNumColumn.setPrecision(6);
    detailMaxRowNumColumn.setDataType(10);
    detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");

    // Sums QTY over the detail rows. The summary label binds to QTY_SUM. For example, quantities
    // of 3, 4 and 8 show 15.
    Column detailQtySumColumn = new Column();
    detailQtySumColumn.setAgg(new AggDescriptor(null,
        "QTY", new SumAggOperator()));
    detailQtySumColumn.setCalcType(2);
    detailQtySumColumn.setModel("GBA_DTL.QTY");
    detailQtySumColumn.setColumnName("QTY_SUM");

    // The aggregate columns are placed last. Reordering is harmless only while the column names
    // used elsewhere stay unchanged.
    detailDataSet.setColumns(new Column[] {
        detailProdIdColumn, prodCodeColumn, prodClsIdColumn, prodClsCodeColumn,
        prodNameColumn, specGrpIdColumn, qtyDigitColumn,

        colorIdColumn, colorCodeColumn, colorNameColumn,

        specIdColumn, specCodeColumn, specNumColumn, specNameColumn,

        detailEditionColumn, detailEditionDescColumn,

        lineNumColumn, rowNumColumn, qtyColumn, detailRemarksColumn,

        detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn
      });

    detailDataSet.open();
    // The navigation listener is added after open(), so opening the set does not fire it.
    detailDataSet
        .addNavigationListener(new DetailDataSetNavigationListener());

    // The box data set is separate from the detail set but reuses the same colorDataSet,
    // specDataSet and editionDataSet lookups.
    bxiDataSet = new StorageDataSet();

    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setVisible(0);
    bxiProdIdColumn.setModel("GBA_DTL.PROD_ID");

    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProdCodeColumn.setCustomEditable(true);
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setVisible(0);
    bxiProdClsIdColumn.setModel("GBA_BXI.PROD_CLS_ID");

    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn
        .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn
        .addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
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
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.setVisible(0);

    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn
        .addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    // The box rows share colorDataSet with the detail rows, so both resolve the same color IDs.
    bxiColorCodeColumn.setPickList(new PickListDescriptor(
        colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setPickList(new PickListDescriptor(
        colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);

    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PROD_CLS.EDITION");
    bxiEditionColumn.setVisible(0);

    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(
        editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column egnStrColumn = new Column();
    egnStrColumn.setVisible(0);
    egnStrColumn.setModel("GBA_BXI.EGN_STR");

    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setVisible(0);
    bxiLineNumColumn.setModel("GBA_BXI.LINE_NUM");

    Column satIdColumn = new Column();
    satIdColumn.setVisible(0);
    satIdColumn.setModel("GBA_BXI.SAT_ID");

    Column satNumColumn = new Column();
    satNumColumn.setModel("SAT.SAT_NUM");

    Column satNameColumn = new Column();
    satNameColumn.setModel("SAT.SAT_NAME");
    satNameColumn.setPickList(new PickListDescriptor(satDataSet,
        new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
        new String[] { "SAT_ID" }, "SAT_NAME", true));
    satNameColumn.setEditable(false);
    satNameColumn.setVisible(0);

    // The BLK_SPEC_* columns come from the SPEC model but are renamed. Without the rename they
    // would clash with the SPEC_ID and SPEC_NUM names already used by bxiSpecIdColumn and
    // bxiSpecNumColumn.
    Column blkSpecIdColumn = new Column();
    blkSpecIdColumn.setModel("SPEC.SPEC_ID");
    blkSpecIdColumn.setColumnName("BLK_SPEC_ID");
    blkSpecIdColumn.setVisible(0);

    Column blkSpecNumColumn = new Column();
    blkSpecNumColumn.setModel("SPEC.SPEC_NUM");
    blkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
    blkSpecNumColumn.setCustomEditable(true);
    blkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    blkSpecNumColumn.setVisible(0);

    Column blkSpecNameColumn = new Column();
    blkSpecNameColumn.setModel("SPEC.SPEC_NAME");
    blkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
    blkSpecNameColumn.setEditable(false);
    // The lookup is keyed on BLK_SPEC_ID, the renamed column, not on SPEC_ID, so it follows the
    // box spec rather than the product spec.
    blkSpecNameColumn.setPickList(new PickListDescriptor(
        specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
    blkSpecNameColumn.setVisible(0);

    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column unitQtyColumn = new Column();
    unitQtyColumn.setVisible(0);
    unitQtyColumn.setModel("GBA_BXI.UNIT_QTY");

    Column boxColumn = new Column();
    boxColumn.setModel("GBA_BXI.BOX");

    // BOX_QTY is a calculated, read-only column derived from GBA_DTL.QTY. The rename keeps it
    // distinct from the editable QTY column in this set.
    Column boxQtyColumn = new Column();
    boxQtyColumn.setModel("GBA_DTL.QTY");
    boxQtyColumn.setColumnName("BOX_QTY");
    boxQtyColumn.setEditable(false);
    boxQtyColumn.setCalcType(1);

    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setVisible(0);
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setPickList(new PickListDescriptor(
        specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

    Column bxiQtyColumn = new Column();
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");

    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("GBA_BXI.REMARKS");

    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null,
        "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(10);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

    // Sums BOX over the box rows under the name BOX_SUM. For example, rows with 2, 3 and 1 boxes
    // give 6.
    Column boxSumColumn = new Column();
    boxSumColumn.setVisible(0);
    boxSumColumn.setModel("GBA_BXI.BOX");
    boxSumColumn.setColumnName("BOX_SUM");
    boxSumColumn.setAgg(new AggDescriptor(null, "BOX",
        new SumAggOperator()));
    boxSumColumn.setCalcType(2);

    // Sums the calculated BOX_QTY column, not the editable QTY column, under the name BOX_QTY_SUM.
    Column boxQtySumColumn = new Column();
    boxQtySumColumn.setVisible(0);
    boxQtySumColumn.setModel("GBA_DTL.QTY");
    boxQtySumColumn.setColumnName("BOX_QTY_SUM");
    boxQtySumColumn.setAgg(new AggDescriptor(null,
        "BOX_QTY", new SumAggOperator()));
    boxQtySumColumn.setCalcType(2);

    // MAX_LINE_NUM, BOX_SUM and BOX_QTY_SUM must stay in this list because the aggregates are read
    // by those names.
    bxiDataSet.setColumns(new Column[] {
        bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn,
        bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn,

        bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn,
        bxiEditionColumn, bxiEditionDescColumn, egnStrColumn, bxiLineNumColumn,

        blkSpecIdColumn, blkSpecNumColumn, blkSpecNameColumn,

        bxiUnitCodeColumn, bxiUnitNameColumn, unitQtyColumn,
        satIdColumn, satNumColumn, satNameColumn,

        bxiSpecIdColumn, bxiSpecNumColumn,

        bxiQtyColumn, boxColumn, boxQtyColumn, bxiRemarksColumn,

        bxiMaxLineNumColumn, boxSumColumn, boxQtySumColumn
      });

    bxiDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("ROA"));

    GridBagLayout detailSummaryLayout = new GridBagLayout();
    // In all of these grid layouts, the 5-pixel entries are gutters. Components sit in the
    // zero-width columns between them and take their own size.
    detailSummaryLayout.rowHeights = new int[] {5, 0, 5};
    detailSummaryLayout.columnWidths = new int[] {5, 0, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
    formFooterPanel.setLayout(new BorderLayout());

    formPane.setResizeWeight(0.0);

    GridBagLayout masterLayout = new GridBagLayout();
    // The master grid has three label/field pairs per row: columns 1-2, 4-5 and 7-8, with 5-pixel
    // gaps at 0, 3, 6 and 9.
    masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
    masterLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 0, 5};
    masterPanel.setLayout(masterLayout);
    // Both dimensions are counted in table rows, so the pane scales with the font. For example, a
    // row height of 16 gives 160 by 160 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));

    // With a row height of 16 this is 480 by 208 pixels, which is 30 rows wide and 13 rows tall.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));

    docNumberLabel = new JLabel();
    docNumberLabel.setText(DataModel.getDefault().getLabel("ROA.ROA_NUM"));
    masterPanel.add(docNumberLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    docNumberField = new JdbTextField();
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setEditable(false);
    docNumberField.setColumnName("ROA_NUM");
    docNumberField.setColumns(8);
    masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("GBA.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    roaTypeLabel = new JLabel();
    roaTypeLabel.setForeground(SystemColor.activeCaption);
    roaTypeLabel.setText(DataModel.getDefault().getLabel("ROA.ROA_TYPE"));
    masterPanel.add(roaTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    roaTypeCombo = new JdbComboBox();
    roaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    roaTypeCombo.setDataSet(masterDataSet);
    roaTypeCombo.setColumnName("ROA_TYPE_DESC");
    roaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(roaTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    tranUnitNumLabel = new JLabel();
    tranUnitNumLabel.setForeground(SystemColor.activeCaption);
    tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
    masterPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    tranUnitPanel = new JPanel();
    tranUnitPanel.setLayout(new BorderLayout());
    masterPanel.add(tranUnitPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    tranUnitNumField = new JdbTextField();
    tranUnitNumField.setDataSet(masterDataSet);
    tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
    tranUnitPanel.add(tranUnitNumField);

    tranUnitFindButton = new JdbButton();
    tranUnitFindButton.setDataSet(masterDataSet);
    tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
    tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    // The find icon is loaded from the classpath. The same resource is used for every find button
    // on the form.
    tranUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    tranUnitPanel.add(tranUnitFindButton, BorderLayout.EAST);

    tranUnitNameLabel = new JLabel();
    tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
    masterPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    tranUnitNameField = new JdbTextField();
    tranUnitNameField.setDataSet(masterDataSet);
    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
    tranUnitNameField.setEditable(false);
    // The name field spans four grid columns (5 to 8), so it fills the rest of the row after the
    // number field.
    masterPanel.add(tranUnitNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    destUnitNumLabel = new JLabel();
    destUnitNumLabel.setForeground(SystemColor.activeCaption);
    destUnitNumLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NUM"));
    masterPanel.add(destUnitNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    destUnitPanel = new JPanel();
    destUnitPanel.setLayout(new BorderLayout());
    masterPanel.add(destUnitPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    destUnitNumField = new JdbTextField();
    destUnitNumField.setDataSet(masterDataSet);
    destUnitNumField.setColumnName("DEST_UNIT_NUM");
    destUnitPanel.add(destUnitNumField);

    destUnitFindButton = new JdbButton();
    destUnitFindButton.setDataSet(masterDataSet);
    destUnitFindButton.setColumnName("DEST_UNIT_NUM");
    destUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    destUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    destUnitPanel.add(destUnitFindButton, BorderLayout.EAST);

    destUnitNameLabel = new JLabel();
    destUnitNameLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NAME"));
    masterPanel.add(destUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    destUnitNameField = new JdbTextField();
    destUnitNameField.setDataSet(masterDataSet);
    destUnitNameField.setColumnName("DEST_UNIT_NAME");
    destUnitNameField.setEditable(false);
    masterPanel.add(destUnitNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    summaryTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));

    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    summarySpacerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summarySpacerPanel, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
        bxiPanel, null);
    // The caption TOOL_BAR_OF holds a placeholder that MessageFormat fills with the BXI caption.
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // setAction copies the action's text onto the button. Clearing it afterwards leaves an
    // icon-only tool button. Reversing these two lines would bring the text back.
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

    bxiAssisInputCheckBox = new JCheckBox();
    // The listener shows or hides bxiInputPanel. It refreshes the unit scope only when the panel
    // becomes visible.
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);

    bxiTablePane = new TableScrollPane();
    bxiPanel.add(bxiTablePane);

    detailTdDataSet = new TdDataSet();
    // The listeners are attached before any data set is bound, so no load or navigation event is
    // missed.
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");

    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // The box table shows bxiDataSet through bxiTdDataSet. The load-row and store listeners
    // convert between the two when rows are read and written back.
    bxiTdDataSet.setDataSet(bxiDataSet);
    bxiTablePane.setViewportView(bxiTable);
    bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 13));

    // The table is bound to the Td wrapper, not to bxiDataSet directly, so edits pass through the
    // Td listeners.
    bxiTable.setDataSet(bxiTdDataSet);

    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

    bxiAssisInputPanel = new JPanel();
    bxiAssisInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiAssisInputPanel, BorderLayout.NORTH);

    bxiInputPanel = new ProductBxiInputPanel();
    // The panel starts hidden. Its visibility is driven only by bxiAssisInputCheckBox.
    bxiInputPanel.setVisible(false);
    bxiAssisInputPanel.add(bxiInputPanel, BorderLayout.SOUTH);

    bxiSummaryPanel = new JPanel();
    GridBagLayout bxiSummaryLayout = new GridBagLayout();
    bxiSummaryLayout.rowHeights = new int[] {5, 0, 5};
    bxiSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    bxiSummaryPanel.setLayout(bxiSummaryLayout);
    bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.WEST);

    bxiTtlBoxLabel = new JLabel();
    bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));

    bxiBoxSumLabel = new JdbLabel();
    bxiBoxSumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    // The initial "0" is shown until the bound data set supplies a value.
    bxiBoxSumLabel.setText("0");

    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
    bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    bxiQtySumLabel = new JdbLabel();
    bxiQtySumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    bxiQtySumLabel.setText("0");

    bxiEastPanel = new JPanel();
    GridBagLayout bxiEastLayout = new GridBagLayout();
    bxiEastLayout.rowHeights = new int[] {5, 0, 5};
    bxiEastLayout.columnWidths = new int[] {5, 0, 0, 5};
    bxiEastPanel.setLayout(bxiEastLayout);
    bxiSouthPanel.add(bxiEastPanel, BorderLayout.EAST);

    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiEastPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    lineCountValueLabel = new JLabel();
    // This is a plain label with no data binding, so it shows 0 until code updates it.
    lineCountValueLabel.setText("0");
    bxiEastPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();

    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportFromDcAction);
    detailImportButton.setText("");
    detailToolBar.add(detailImportButton);
    detailToolBar.addSeparator();

    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);

    detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);

    spreadOutCheckBox = new JCheckBox();
    spreadOutCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    // This box uses an action listener while the other check boxes use item listeners, so it
    // reacts only to user clicks and not to setSelected calls.
    spreadOutCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(spreadOutCheckBox);

    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    // Rows 1, 3, 5, 7 and 9 hold fields. The spacer sits in row 10.
    basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    basicInfoPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivWarehPanel = new JPanel();
    delivWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehPanel.add(delivWarehNumField, BorderLayout.CENTER);

    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehPanel.add(delivWarehFindButton, BorderLayout.EAST);

    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    basicInfoPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setEditable(false);
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(rcvWarehPanel, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);

    rcvWarehFindButton = new JdbButton();
    rcvWarehFindButton.setDataSet(masterDataSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehFindButton, BorderLayout.EAST);

    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    tranWarehNumLabel = new JLabel();
    tranWarehNumLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NUM"));
    basicInfoPanel.add(tranWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    tranWarehPanel = new JPanel();
    tranWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(tranWarehPanel, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    tranWarehNumField = new JdbTextField();
    tranWarehNumField.setDataSet(masterDataSet);
    tranWarehNumField.setColumnName("TRAN_WAREH_NUM");
    tranWarehPanel.add(tranWarehNumField, BorderLayout.CENTER);

    tranWarehFindButton = new JdbButton();
    tranWarehFindButton.setDataSet(masterDataSet);
    tranWarehFindButton.setColumnName("TRAN_WAREH_NUM");
    tranWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    tranWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    tranWarehPanel.add(tranWarehFindButton, BorderLayout.EAST);

    tranWarehNameLabel = new JLabel();
    tranWarehNameLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NAME"));
    basicInfoPanel.add(tranWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    tranWarehNameField = new JdbTextField();
    tranWarehNameField.setEditable(false);
    tranWarehNameField.setDataSet(masterDataSet);
    tranWarehNameField.setColumnName("TRAN_WAREH_NAME");
    basicInfoPanel.add(tranWarehNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxField = new JdbTextField();
    ttlBoxField.setEditable(false);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setColumns(8);
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("GBA.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("ROA.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    basicSpacerPanel = new JPanel();
    // The spacer spans all columns with vertical weight 1.0. It absorbs the extra height and keeps
    // the fields packed at the top.
    basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(1, 10, 10, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();
    GridBagLayout controlInfoLayout = new GridBagLayout();
    // All entries are 5-pixel gaps. Components are placed into rows 1, 3, 5 and 7 and the columns
    // between them.
    controlInfoLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    controlInfoLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    controlInfoPanel.setLayout(controlInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("GBA.BXI_ENABLED"));
    // The box-enabled row is placed last (row 7), directly above the spacer in row 8.
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    destUnitInvdLabel = new JLabel();
    destUnitInvdLabel.setText(DataModel.getDefault().getLabel("GBA.DEST_UNIT_INVD"));
    controlInfoPanel.add(destUnitInvdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    destUnitInvdField = new JdbTextField();
    destUnitInvdField.setColumns(8);
    destUnitInvdField.setDataSet(masterDataSet);
    destUnitInvdField.setColumnName("DEST_UNIT_INVD_DESC");
    destUnitInvdField.setEditable(false);
    controlInfoPanel.add(destUnitInvdField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    roqBndLabel = new JLabel();
    roqBndLabel.setText(DataModel.getDefault().getLabel("GBA.ROQ_BND"));
    controlInfoPanel.add(roqBndLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    roqBndCombo = new JdbComboBox();
    roqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    roqBndCombo.setDataSet(masterDataSet);
    roqBndCombo.setColumnName("ROQ_BND_DESC");
    controlInfoPanel.add(roqBndCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    riaAutoGenLabel = new JLabel();
    riaAutoGenLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_GEN"));
    controlInfoPanel.add(riaAutoGenLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    riaAutoGenCombo = new JdbComboBox();
    riaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    riaAutoGenCombo.setDataSet(masterDataSet);
    riaAutoGenCombo.setColumnName("RIA_AUTO_GEN_DESC");
    controlInfoPanel.add(riaAutoGenCombo, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    riaGenLabel = new JLabel();
    riaGenLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_GEN"));
    controlInfoPanel.add(riaGenLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    riaGenField = new JdbTextField();
    riaGenField.setEditable(false);
    riaGenField.setDataSet(masterDataSet);
    riaGenField.setColumnName("RIA_GEN_DESC");
    controlInfoPanel.add(riaGenField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    riaAutoChkLabel = new JLabel();
    riaAutoChkLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_CHK"));
    controlInfoPanel.add(riaAutoChkLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    riaAutoChkCombo = new JdbComboBox();
    riaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    riaAutoChkCombo.setDataSet(masterDataSet);
    riaAutoChkCombo.setColumnName("RIA_AUTO_CHK_DESC");
    controlInfoPanel.add(riaAutoChkCombo, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    riqBndLabel = new JLabel();
    riqBndLabel.setText(DataModel.getDefault().getLabel("GBA.RIQ_BND"));
    controlInfoPanel.add(riqBndLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    riqBndCombo = new JdbComboBox();
    riqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    riqBndCombo.setDataSet(masterDataSet);
    riqBndCombo.setColumnName("RIQ_BND_DESC");
    controlInfoPanel.add(riqBndCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rgaAutoGenLabel = new JLabel();
    rgaAutoGenLabel.setText(DataModel.getDefault().getLabel("GBA.RGA_AUTO_GEN"));
    controlInfoPanel.add(rgaAutoGenLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rgaAutoGenCombo = new JdbComboBox();
    rgaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    rgaAutoGenCombo.setDataSet(masterDataSet);
    rgaAutoGenCombo.setColumnName("RGA_AUTO_GEN_DESC");
    controlInfoPanel.add(rgaAutoGenCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    rgaGenLabel = new JLabel();
    rgaGenLabel.setText(DataModel.getDefault().getLabel("GBA.RGA_GEN"));
    controlInfoPanel.add(rgaGenLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rgaGenField = new JdbTextField();
    rgaGenField.setEditable(false);
    rgaGenField.setDataSet(masterDataSet);
    rgaGenField.setColumnName("RGA_GEN_DESC");
    controlInfoPanel.add(rgaGenField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    rgaAutoChkLabel = new JLabel();
    rgaAutoChkLabel.setText(DataModel.getDefault().getLabel("GBA.RGA_AUTO_CHK"));
    controlInfoPanel.add(rgaAutoChkLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rgaAutoChkCombo = new JdbComboBox();
    rgaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    rgaAutoChkCombo.setDataSet(masterDataSet);
    rgaAutoChkCombo.setColumnName("RGA_AUTO_CHK_DESC");
    controlInfoPanel.add(rgaAutoChkCombo, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    controlSpacerPanel = new JPanel();
    controlInfoPanel.add(controlSpacerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("GBA.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    assistancePanel = new JPanel();
    assistancePanel.setLayout(new BorderLayout());
    detailFooterPanel.add(assistancePanel, BorderLayout.NORTH);

    pssInfoPanel = new PssInfoPanel();
    assistancePanel.add(pssInfoPanel, BorderLayout.NORTH);
    // Both assistance panels start hidden and are shown through the detail tool bar check boxes.
    pssInfoPanel.setVisible(false);

    productInputPanel = new ProductInputPanel();
    assistancePanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction replaces the text set on the line above with the action's own name. The order of
    // these two calls decides which text is shown.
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
    // Here setText comes after setAction, so the caption overrides the action's name, unlike the
    // menu items above.
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);

    progressDescLabel = new JdbLabel();
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    statusPanel.add(suspendedLabel);

    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    statusPanel.add(cancelledLabel);
    operatorPanel = new JPanel();
    GridBagLayout operatorLayout = new GridBagLayout();
    operatorLayout.rowHeights = new int[] {5, 0, 5};
    operatorLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    operatorPanel.setLayout(operatorLayout);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    operatorPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    // The data sets are opened again only after every control is bound, so the bound controls see
    // opened sets. bxiTdDataSet is opened after bxiDataSet, which it wraps.
    masterDataSet.open();
    detailDataSet.open();
    bxiDataSet.open();
    bxiTdDataSet.open();

    GridBagLayout footerLayout = new GridBagLayout();
    footerLayout.columnWidths = new int[] {5, 0, 0, 5};
    footerExtendedPanel.setLayout(footerLayout);

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtySumLabel = new JdbLabel();
    // The "0" stays until the TTL_QTY_SUM aggregate supplies a value.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerSpacerPanel = new JPanel();
    // The spacer in column 3 has horizontal weight 1.0, which pushes the total label and its value
    // to the left.
    footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
}
