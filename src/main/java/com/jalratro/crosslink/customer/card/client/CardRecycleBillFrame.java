/*
 * A Swing master-detail frame for CYB documents. Each master row holds a number, date, total
 * quantity, operator, checker and executor, plus a progress code and suspended and cancelled
 * flags; each detail row holds a card number and a line number. The frame fills the
 * MasterDetailFrame hooks: prepareData and prepared load keys and code lookups, showRowStatus
 * decides which of eight workflow actions apply, and validateDetail numbers new lines. Every
 * action goes through executeAction. It calls the same-named method on a remote CardRecycleBill
 * stub for the current row, or for each selected row, then reloads those rows from the returned
 * record sets and refreshes the action states.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.CardRecycleBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Master rows are keyed by UNIT_ID and CYB_NUM and detail rows by CARD_NUM, as set in prepareData.
 * The boolean and progress columns reach the screen only through lookup columns backed by the two
 * code datasets below.
 */
public class CardRecycleBillFrame extends MasterDetailFrame {
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField cybNumField;
  private JLabel cybNumLabel;
  private JPanel basicInfoPanel;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea = new JdbTextArea();
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField execTimeField;
  private JLabel execTimeLabel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JPanel spacerPanel;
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
  private JPanel detailFooterInnerPanel;
  private JLabel extrLabel;
  private JdbLabel extrNameLabel;
  /**
   * Shared lookup source for the EFFECTIVE, SUSPENDED and CANCELLED descriptions. It is created
   * empty in initComponents and filled in prepared from the BOOLEAN system code set.
   */
  private StorageDataSet codeDescDataSet;
  /**
   * Lookup source for PROGRESS_DESC, filled in prepared from the CYB_PROG system code set.
   */
  private StorageDataSet progressCodeDataSet;
  private JMenuItem runMenuItem;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlQtyField;
  private JPanel footerExtendedSpacer;
  private JdbLabel ttlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  /**
   * Stays false until prepareData reads the DOC_NUMBER_EDITABLE parameter. showRowStatus combines
   * it with the row state to decide whether the number field accepts typing.
   */
  private boolean cybNumEditable = false;
  /**
   * The value -1 means no default date range. initializeFilter applies one only when prepareData
   * parsed a positive value.
   */
  private int defaultDaysInFilter = -1;
  /**
   * The eight action instances are created with the object, before the constructor body runs, so
   * initComponents can attach them to menu items and showRowStatus can enable or disable them.
   * executeAction receives one of these instances and picks the remote operation by its class.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private ExecAction execAction = new ExecAction();

  public CardRecycleBillFrame() {
    // pack() below resizes the frame from the preferred sizes set in initComponents.
    setBounds(0, 0, 730, 660);

    try {
      initComponents();
    } catch (Exception e) {
      // A failure while building the UI is only printed; the frame is still packed and the edit
      // listener still registered.
      e.printStackTrace();
    }

    pack();

    // Registered after initComponents has defined the master columns, so each inserted row can
    // receive the owner unit values.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  /**
   * Defines the master and detail columns and opens both datasets before building the panels, menu
   * items and labels that bind to masterDataSet columns. The binding controls need the columns to
   * exist first.
   */
  private void initComponents() throws Exception {
    /*
     * masterDataSet
     */
    codeDescDataSet = new StorageDataSet();
    progressCodeDataSet = new StorageDataSet();

    // Each column takes its definition from the data model entry given to setModel. The hidden
    // ones carry the ids, codes and raw flags that the key, the lookups and the row checks read.
    Column Col_CybUnitId = new Column();
    Col_CybUnitId.setVisible(0);
    Col_CybUnitId.setModel("CYB.UNIT_ID");
    Column Col_UnitCode = new Column();
    Col_UnitCode.setVisible(0);
    Col_UnitCode.setModel("SYS_UNIT.UNIT_CODE");
    Column Col_UnitName = new Column();
    Col_UnitName.setVisible(0);
    Col_UnitName.setModel("SYS_UNIT.UNIT_NAME");
    Column Col_CybNum = new Column();
    Col_CybNum.setModel("CYB.CYB_NUM");
    Column Col_DocDate = new Column();
    Col_DocDate.setModel("CYB.DOC_DATE");
    Column Col_TtlQty = new Column();
    Col_TtlQty.setModel("CYB.TTL_QTY");
    Column Col_OprId = new Column();
    Col_OprId.setVisible(0);
    Col_OprId.setModel("CYB.OPR_ID");
    Column Col_OprNum = new Column();
    Col_OprNum.setModel("OPR.OPR_NUM");
    Column Col_OprName = new Column();
    Col_OprName.setModel("OPR.OPR_NAME");
    Column Col_OpTime = new Column();
    Col_OpTime.setModel("CYB.OP_TIME");
    Column Col_ChkrId = new Column();
    Col_ChkrId.setVisible(0);
    Col_ChkrId.setModel("CYB.CHKR_ID");
    Column Col_ChkrNum = new Column();
    Col_ChkrNum.setModel("CHKR.CHKR_NUM");
    Column Col_ChkrName = new Column();
    Col_ChkrName.setModel("CHKR.CHKR_NAME");
    Column Col_ChkTime = new Column();
    Col_ChkTime.setModel("CYB.CHK_TIME");
    Column Col_ExtrId = new Column();
    Col_ExtrId.setVisible(0);
    Col_ExtrId.setModel("CYB.EXTR_ID");
    Column Col_ExtrNum = new Column();
    Col_ExtrNum.setModel("EXTR.EXTR_NUM");
    Column Col_ExtrName = new Column();
    Col_ExtrName.setModel("EXTR.EXTR_NAME");
    Column Col_ExecTime = new Column();
    Col_ExecTime.setModel("CYB.EXEC_TIME");
    Column Col_Effective = new Column();
    Col_Effective.setVisible(0);
    Col_Effective.setModel("CYB.EFFECTIVE");
    Column Col_EffectiveDesc = new Column();
    // Lookup column that shows the DESCRIPTION of the codeDescDataSet row whose CODE equals this
    // row's EFFECTIVE value. Progress, suspended and cancelled use the same pattern.
    Col_EffectiveDesc.setPickList(new PickListDescriptor(codeDescDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    Col_EffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column Col_Progress = new Column();
    Col_Progress.setVisible(0);
    Col_Progress.setModel("CYB.PROGRESS");
    Column Col_ProgressDesc = new Column();
    Col_ProgressDesc.setPickList(new PickListDescriptor(progressCodeDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "PROGRESS" }, "DESCRIPTION", true));
    Col_ProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column Col_Suspended = new Column();
    Col_Suspended.setVisible(0);
    Col_Suspended.setModel("CYB.SUSPENDED");
    Column Col_SuspendedDesc = new Column();
    Col_SuspendedDesc.setPickList(new PickListDescriptor(codeDescDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    Col_SuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column Col_Cancelled = new Column();
    Col_Cancelled.setVisible(0);
    Col_Cancelled.setModel("CYB.CANCELLED");
    Column Col_CancelledDesc = new Column();
    Col_CancelledDesc.setPickList(new PickListDescriptor(codeDescDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "CANCELLED" }, "DESCRIPTION", true));
    Col_CancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column Col_Remarks = new Column();
    Col_Remarks.setModel("CYB.REMARKS");
    // Uses the same model as TTL_QTY but is renamed TTL_QTY_SUM so both can sit in one dataset.
    // The descriptor has no group columns, so it sums TTL_QTY over every master row for the footer
    // label; for example, rows with 10, 5 and 0 give 15.
    Column Col_TtlQtySum = new Column();
    Col_TtlQtySum.setModel("CYB.TTL_QTY");
    Col_TtlQtySum.setColumnName("TTL_QTY_SUM");
    Col_TtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY",
            new SumAggOperator()));
    Col_TtlQtySum.setCalcType(2);

    masterDataSet.setColumns(new Column[] { Col_CybUnitId, Col_UnitCode,
            Col_UnitName, Col_CybNum, Col_DocDate, Col_TtlQty, Col_OprId,
            Col_OprNum, Col_OprName, Col_OpTime, Col_ChkrId, Col_ChkrNum,
            Col_ChkrName, Col_ChkTime, Col_ExtrId, Col_ExtrNum, Col_ExtrName,
            Col_ExecTime, Col_Effective, Col_EffectiveDesc, Col_Progress,
            Col_ProgressDesc, Col_Suspended, Col_SuspendedDesc, Col_Cancelled,
            Col_CancelledDesc, Col_Remarks, Col_TtlQtySum });
    // Must be open before the bound fields and labels built below read from it.
    masterDataSet.open();

    /*
     * detailDataSet
     */
    Column Col_CardNum = new Column();
    // CARD_NUM is the detail key set in prepareData and the one column validateDetail requires.
    Col_CardNum.setHeaderForeground(SystemColor.activeCaption);
    Col_CardNum.setModel("CYB_DTL.CARD_NUM");
    Column Col_LineNum = new Column();
    Col_LineNum.setVisible(0);
    Col_LineNum.setModel("CYB_DTL.LINE_NUM");
    Column Col_MaxLineNum = new Column();
    Col_MaxLineNum.setVisible(0);
    Col_MaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
            new MaxAggOperator()));
    Col_MaxLineNum.setCalcType(2);
    Col_MaxLineNum.setScale(0);
    Col_MaxLineNum.setPrecision(6);
    Col_MaxLineNum.setDataType(Variant.BIGDECIMAL);
    Col_MaxLineNum.setColumnName("MAX_LINE_NUM");
    Col_MaxLineNum.setCaption("最大行号");
    Column Col_Remarks1 = new Column();
    Col_Remarks1.setModel("CYB_DTL.REMARKS");

    detailDataSet.setColumns(new com.borland.dx.dataset.Column[] { Col_CardNum,
            Col_LineNum, Col_MaxLineNum, Col_Remarks1 });
    detailDataSet.open();

    /*
     * Frame
     */
    mainPane.setResizeWeight(0.5);

    setTitle(DataModel.getDefault().getCaption("CYB"));

    // Both sizes scale with the table's row height. With 20-pixel rows the list asks for 240 by
    // 200 and the detail table for 500 by 260.
    listTablePane.setPreferredSize(new Dimension(
            listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
            * 25, detailTable.getRowHeight() * 13));

    formPane.setResizeWeight(0.0);

    /*
     * masterPanel
     */
    GridBagLayout g7 = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel gutters. Labels go in columns 1 and 4, and fields go in
    // columns 2 and 5 with horizontal weight so the fields take the extra width.
    g7.rowHeights = new int[] { 0, 5 };
    g7.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    masterPanel.setLayout(g7);
    cybNumLabel = new JLabel();
    masterPanel.add(cybNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    cybNumLabel.setText(DataModel.getDefault().getLabel("CYB.CYB_NUM"));
    cybNumField = new JdbTextField();
    cybNumField.setDataSet(masterDataSet);
    // Starts read-only; showRowStatus enables editing only when cybNumEditable allows it.
    cybNumField.setEditable(false);
    cybNumField.setColumns(8);
    cybNumField.setColumnName("CYB_NUM");
    masterPanel.add(cybNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("CYB.DOC_DATE"));
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");

    /*
     * basicInfoPanel
     */
    basicInfoPanel = new JPanel();
    GridBagLayout g1 = new GridBagLayout();
    // Rows 0, 2, 4 and 6 are 5-pixel spacing and the content uses rows 1 and 3. The spacer placed
    // in row 4 with vertical weight pushes the content to the top.
    g1.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    g1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    basicInfoPanel.setLayout(g1);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
            basicInfoPanel, null);

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("CYB.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("CYB.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(8);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("CYB.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(8);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(2, 3, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("CYB.EXEC_TIME"));
    basicInfoPanel.add(execTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 0), 0, 0));
    execTimeField = new JdbTextField();
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setEditable(false);
    execTimeField.setColumnName("EXEC_TIME");
    basicInfoPanel.add(execTimeField, new GridBagConstraints(5, 3, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    // Spans all seven columns with weighty 1.0 so it absorbs the spare height of the tab.
    spacerPanel = new JPanel();
    basicInfoPanel.add(spacerPanel, new GridBagConstraints(0, 4, 7, 1, 0.0,
            1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

    /*
     * remarksPanel
     */
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("CYB.REMARKS"), null,
            remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    // Replaces the instance created at the field's declaration; only this one is bound and shown.
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    /*
     * detailFooterInnerPanel
     */
    detailFooterInnerPanel = new JPanel();
    detailFooterInnerPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailFooterInnerPanel, BorderLayout.NORTH);

    /*
     * extOpMenu
     */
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
    runMenuItem = new JMenuItem();
    runMenuItem.setAction(execAction);
    // The action's own name comes from getLabel("RUN"), but this later setText shows
    // getCaption("RUN") on the menu item.
    runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(runMenuItem);

    /*
     * statusPanel
     */
    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);
    // Shows the current row's progress description. The suspended and cancelled labels next to it
    // are hidden by prepared and shown per row by showRowStatus.
    progressDescLabel = new JdbLabel();
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    statusPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    statusPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    /*
     * operatorPanel
     */
    operatorPanel = new JPanel();
    GridBagLayout g2 = new GridBagLayout();
    g2.rowHeights = new int[] { 5, 0, 5 };
    // Columns 0, 3, 5, 8 and 10 are 5-pixel gaps that separate the label, number and name cells of
    // the operator and the checker.
    g2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
    operatorPanel.setLayout(g2);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    extrLabel = new JLabel();
    operatorPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 0), 0, 0));
    extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    JdbLabel extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    operatorPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel = new JdbLabel();
    operatorPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");

    /*
     * footerExtendedPanel
     */
    GridBagLayout g5 = new GridBagLayout();
    g5.columnWidths = new int[] { 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(g5);

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("CYB.TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    ttlQtySumLabel = new JdbLabel();
    // Initial text before the binding; once bound, the label shows the TTL_QTY_SUM aggregate over
    // the master rows.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    footerExtendedSpacer = new JPanel();
    // weightx 1.0 lets this spacer take the spare width, which keeps the total label and sum at
    // the left.
    footerExtendedPanel.add(footerExtendedSpacer, new GridBagConstraints(3, 0,
            1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Runs the remote operation for the given action through the shared worker. It acts on the
   * current row, or on every selected row when more than one is selected. The hook then reloads
   * each affected row and refreshes the action states.
   */
  private void executeAction(final Action action) {
    // These are view indices. They are turned into internal rows before the worker starts, so the
    // hook can find the same records again after the calls return.
    final int[] selectedRows = listTable.getSelectedRows();
    // Saved so the cursor can return to the row the user was on after both the key loop and the
    // reload loop.
    final long masterRow = masterDataSet.getInternalRow();
    // With zero or one selected row, masterRows stays null and only the current row is handled.
    final long[] masterRows = selectedRows.length > 1 ? new long[selectedRows.length]
            : null;
    // For several rows, keys are built here while the cursor visits each row, so work() only reads
    // the array. For a single row, buildKey is called later inside work() on the row that is
    // current at that moment.
    final Object[] keys = masterRows != null ? new Object[masterRows.length] : null;

    // Several rows: masterLoading is set and dataset events are turned off while the cursor
    // moves, so row-change handling does not run for every step. Both are put back in the
    // finally block.
    if (masterRows != null) {
      boolean oldMasterLoading = masterLoading;

      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);

      try {
        for (int i = 0; i < masterRows.length; ++i) {
          masterDataSet.goToRow(selectedRows[i]);
          masterRows[i] = masterDataSet.getInternalRow();
          keys[i] = buildKey();
        }
      } finally {
        // In finally, so the cursor, the loading flag and dataset events are restored even if
        // buildKey throws.
        masterDataSet.goToInternalRow(masterRow);

        masterLoading = oldMasterLoading;
        masterDataSet.enableDataSetEvents(true);
      }
    }

    worker.setWorker(new WireWorker.Worker() {
      @Override
      public Object work() throws Throwable {
        // Chosen by the action's class. Each of the eight action classes maps to a CardRecycleBill
        // method: ExecAction maps to "execute" and each of the others to its own name.
        String operation = "";

        if (action instanceof ConfirmAction)
          operation = "confirm";
        else if (action instanceof RedoAction)
          operation = "redo";
        else if (action instanceof CheckAction)
          operation = "check";
        else if (action instanceof UncheckAction)
          operation = "uncheck";
        else if (action instanceof SuspendAction)
          operation = "suspend";
        else if (action instanceof ResumeAction)
          operation = "resume";
        else if (action instanceof AbolishAction)
          operation = "abolish";
        else if (action instanceof ExecAction)
          operation = "execute";

        // Every operation is looked up reflectively with the signature (key, result holder,
        // error-code holder) and invoked on an RMIProxy stub created for the default consumer's
        // session.
        Method method = CardRecycleBill.class.getMethod(operation,
                new Class[] { Object.class, VariantHolder.class,
                        VariantHolder.class });
        VariantHolder errCodeHolder = new VariantHolder();
        VariantHolder rsVH = new VariantHolder();
        CardRecycleBill object = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(CardRecycleBill.class);

        if (masterRows != null) {
          Object[] trss = new Object[masterRows.length];

          for (int i = 0; i < masterRows.length; ++i) {
            // Each call gets a fresh three-slot array whose first slot is a new
            // TransientRecordSet. The result is whatever the call leaves in rsVH.value.
            rsVH.value = new RecordSet[] { new TransientRecordSet(), null,
                    null };

            // A false return throws a RemoteException carrying the error code, so the remaining
            // keys are not sent. Calls already made for earlier rows are not undone here.
            if (!((Boolean) method.invoke(object, keys[i],
                    rsVH, errCodeHolder)).booleanValue()) {
              throw new RemoteException((String) errCodeHolder.value);
            }

            // trss[i] pairs with masterRows[i]; the hook relies on this to load each result into
            // the record it came from.
            trss[i] = rsVH.value;
          }

          return trss;
        } else {
          rsVH.value = new RecordSet[] { new TransientRecordSet(), null, null };

          if (((Boolean) method.invoke(object, buildKey(), rsVH,
                  errCodeHolder)).booleanValue()) {
            return rsVH.value;
          } else {
            throw new RemoteException((String) errCodeHolder.value);
          }
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      @Override
      public void hook(Object value) {
        // Cleared first so a later start of the shared worker does not run this hook again.
        worker.setHook(null);

        if (masterRows != null) {
          boolean oldMasterLoading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < masterRows.length; ++i) {
              // Same guard as the key loop: events are off and masterLoading is set while the
              // cursor visits each row. Each returned RecordSet[] is loaded into the row it was
              // taken from.
              masterDataSet.goToInternalRow(masterRows[i]);

              loadEntity((RecordSet[]) ((Object[]) value)[i]);
            }
          } finally {
            // Restores the original row even if loadEntity throws.
            masterDataSet.goToInternalRow(masterRow);

            masterLoading = oldMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) value);
        }

        // Recomputes which actions are enabled, since the reloaded rows may now have a new
        // progress code or flags.
        showStatus();
      }
    });
    worker.start();
  }

  @Override
  protected Object prepareData() throws Exception {
    entityClass = CardRecycleBill.class;

    keyColumns = new String[] { "UNIT_ID", "CYB_NUM" };

    detailKeyColumns.put(detailDataSet, new String[] { "CARD_NUM" });

    try {
      // A missing or non-numeric parameter is swallowed and defaultDaysInFilter stays -1, so no
      // default date range is applied.
      defaultDaysInFilter = new Integer(SysParameterHelper
              .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) {
    }

    // Index 0 feeds codeDescDataSet and index 1 feeds progressCodeDataSet in prepared.
    RecordSet[] trss = new RecordSet[] {
            SysCodeHelper.getRecordSet("BOOLEAN"),
            SysCodeHelper.getRecordSet("CYB_PROG"), null };

    // The parameter text is parsed as a pattern table and looked up under the key "CYB" with a
    // null default. BoolStr turns the found value into the flag.
    cybNumEditable = BoolStr.getBoolean((new PatternedCodeTable(
            SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")))
            .get(new String[] { "CYB" }, null));
    masterComponents.put(cybNumField, cybNumEditable);

    return trss;
  }

  @Override
  protected void prepared(Object data) {
    RecordSet[] trss = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(codeDescDataSet, trss[0]);
    DataSetHelper.loadFromRecordSet(progressCodeDataSet, trss[1]);

    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
  }

  @Override
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM",
            "CHKR_NUM", "EXTR_NUM" }, new ConditionValuePickable() {
      @Override
      public boolean pick(ConditionItem itm, VariantHolder<Object> value) {
        Object obj = null;

        if ((itm.name.equals("OPR_NUM") || itm.name.equals("CHKR_NUM") || itm.name
                .equals("EXTR_NUM"))) {
          RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
                  CardRecycleBillFrame.this, (BigDecimal) Consumer
                          .getDefaultConsumer().getEnv("OWNER_ID"), "US", null,
                  true, true);

          if (recordSet != null) {
            // Several picked people give a String array of PRSNL_NUM values; a single pick gives
            // one String.
            if (recordSet.recordCount() > 1) {
              String[] nums = new String[recordSet.recordCount()];

              for (int i = 0; i < recordSet.recordCount(); ++i)
                nums[i] = recordSet.getRecord(i).getField("PRSNL_NUM")
                        .getString();

              obj = nums;
            } else {
              obj = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // When the dialog returns null, value is left unchanged and pick returns false.
        if (obj != null)
          value.value = obj;

        if (obj != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder errorCode = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_VIEW",
            Global.UNKNOWN_ID, errorCode);
    canInsert = SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_ADD",
            Global.UNKNOWN_ID, errorCode);
    canModify = SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_MODIFY",
            Global.UNKNOWN_ID, errorCode);
    canDelete = SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_DELETE",
            Global.UNKNOWN_ID, errorCode);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      execAction.setEnabled(false);
    }
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletion also allows progress CN, so a CN row can be deleted but not modified.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if ((progress.equals("PG") || progress.equals("CN")) && !suspended
            && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    // Editable only if the parameter allows it and either a new row is being entered or a row
    // exists and updates are enabled.
    cybNumField.setEditable(cybNumEditable
            && ((!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate()) || masterDataSet
                    .isEditingNewRow()));

    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean checkEnabled = false;
    boolean uncheckEnabled = false;
    boolean suspendEnabled = false;
    boolean resumeEnabled = false;
    boolean abolishEnabled = false;
    boolean execEnabled = false;
    // All privilege calls share this holder; only their boolean results are used here.
    final VariantHolder errorCode = new VariantHolder();

    // While the row has unsaved edits, every flag stays false, so no workflow action can run on
    // unsaved data.
    if (!isModified()) {
      // For several rows, each flag starts true and is ANDed per row, so an action stays enabled
      // only when every selected row allows it. For example, one PG row and one CN row disable
      // confirm and redo but keep abolish, provided neither is cancelled and the privilege passes.
      if (listTable.getSelectedRowCount() > 1) {
        boolean oldMasterLoading = masterLoading;

        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        // getRow gives the view position, which goToRow restores in finally along with events and
        // masterLoading.
        int row = masterDataSet.getRow();

        try {
          int[] rows = listTable.getSelectedRows();

          confirmEnabled = true;
          redoEnabled = true;
          checkEnabled = true;
          uncheckEnabled = true;
          suspendEnabled = true;
          resumeEnabled = true;
          abolishEnabled = true;
          execEnabled = true;

          for (int r : rows) {
            masterDataSet.goToRow(r);

            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr
                    .getBoolean(masterDataSet.getString("CANCELLED"));

            // Because of &&, the privilege check runs only while the flag is still true and the
            // row's state matches.
            confirmEnabled = confirmEnabled
                    && (progress.equals("PG") && !suspended && !cancelled && SysUserPaHelper
                            .validate(null, "CARD_RECYCLE_BILL_CONFIRM",
                                    Global.UNKNOWN_ID, errorCode));
            redoEnabled = redoEnabled
                    && (progress.equals("CN") && !suspended && !cancelled && SysUserPaHelper
                            .validate(null, "CARD_RECYCLE_BILL_REDO",
                                    Global.UNKNOWN_ID, errorCode));
            checkEnabled = checkEnabled
                    && (progress.equals("CN") && !suspended && !cancelled && SysUserPaHelper
                            .validate(null, "CARD_RECYCLE_BILL_CHECK",
                                    Global.UNKNOWN_ID, errorCode));
            uncheckEnabled = uncheckEnabled
                    && (progress.equals("CK") && !suspended && !cancelled && SysUserPaHelper
                            .validate(null, "CARD_RECYCLE_BILL_UNCHECK",
                                    Global.UNKNOWN_ID, errorCode));
            // Suspend is allowed at every progress code except EX.
            suspendEnabled = suspendEnabled
                    && (!suspended
                            && !cancelled
                            && ((progress.equals("EX")) == false) && SysUserPaHelper
                            .validate(null, "CARD_RECYCLE_BILL_SUSPEND",
                                    Global.UNKNOWN_ID, errorCode));
            resumeEnabled = resumeEnabled
                    && (suspended && !cancelled && SysUserPaHelper.validate(
                            null, "CARD_RECYCLE_BILL_RESUME",
                            Global.UNKNOWN_ID, errorCode));
            // Abolish ignores the suspended flag, so a suspended row at PG, CN or CK can still be
            // abolished.
            abolishEnabled = abolishEnabled
                    && (!cancelled
                            && (progress.equals("PG") || progress.equals("CN") || progress
                                    .equals("CK")) && SysUserPaHelper.validate(
                            null, "CARD_RECYCLE_BILL_ABOLISH",
                            Global.UNKNOWN_ID, errorCode));
            execEnabled = execEnabled
                    && (progress.equals("CK") && !suspended && !cancelled && SysUserPaHelper
                            .validate(null, "CARD_RECYCLE_BILL_EXECUTE",
                                    Global.UNKNOWN_ID, errorCode));
          }
        } finally {
          masterDataSet.goToRow(row);

          masterDataSet.enableDataSetEvents(true);

          masterLoading = oldMasterLoading;
        }
      } else {
        // Single row: the same rules as the loop, using the values read at the top of the method.
        // For example, progress CK, not suspended and not cancelled enables uncheck, suspend,
        // abolish and execute if the privileges pass.
        confirmEnabled = progress.equals("PG")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null,
                        "CARD_RECYCLE_BILL_CONFIRM", Global.UNKNOWN_ID,
                        errorCode);
        redoEnabled = progress.equals("CN")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_REDO",
                        Global.UNKNOWN_ID, errorCode);
        checkEnabled = progress.equals("CN")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_CHECK",
                        Global.UNKNOWN_ID, errorCode);
        uncheckEnabled = progress.equals("CK")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_UNCHECK",
                        Global.UNKNOWN_ID, errorCode);
        suspendEnabled = !suspended
                && !cancelled
                && (!progress.equals("EX"))
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_SUSPEND",
                        Global.UNKNOWN_ID, errorCode);
        resumeEnabled = suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_RESUME",
                        Global.UNKNOWN_ID, errorCode);
        abolishEnabled = !cancelled
                && (progress.equals("PG") || progress.equals("CN") || progress
                        .equals("CK"))
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_ABOLISH",
                        Global.UNKNOWN_ID, errorCode);
        execEnabled = progress.equals("CK")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "CARD_RECYCLE_BILL_EXECUTE",
                        Global.UNKNOWN_ID, errorCode);
      }
    }

    // Setting the opposite value first makes the second call always change the state.
    // AbstractAction then fires an "enabled" property change on every refresh, even when the final
    // value is the same as before.
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    checkAction.setEnabled(!checkEnabled);
    checkAction.setEnabled(checkEnabled);
    uncheckAction.setEnabled(!uncheckEnabled);
    uncheckAction.setEnabled(uncheckEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    resumeAction.setEnabled(resumeEnabled);
    abolishAction.setEnabled(!abolishEnabled);
    abolishAction.setEnabled(abolishEnabled);
    execAction.setEnabled(!execEnabled);
    execAction.setEnabled(execEnabled);
  }

  @Override
  protected void initializeFilter(DataSet columnSet) {
    if (defaultDaysInFilter > 0) {
      Calendar cal = Calendar.getInstance();

      String colName = "DOC_DATE#TO_DATE";

      if (columnSet.hasColumn(colName) != null) {
        columnSet.setDate(colName, new Date(cal.getTimeInMillis()));
      }

      colName = "DOC_DATE#FROM_DATE";

      if (columnSet.hasColumn(colName) != null) {
        cal.add(Calendar.DATE, -(defaultDaysInFilter - 1));

        columnSet.setDate(colName, new Date(cal.getTimeInMillis()));
      }
    }
  }

  @Override
  protected void prepareReport() {
    VariantHolder errCode = new VariantHolder();

    if (!(DocPrintHelper.register("CYB", masterDataSet.getBigDecimal("UNIT_ID"),
            masterDataSet.getString("CYB_NUM"), errCode))) {
      throw new RuntimeException((String) errCode.value);
    }
  }

  @Override
  protected Object buildReportDataSource(String reportName) {
    return detailDataSets.get(Integer.parseInt(ReportBuilder
            .getProperty("CYB", reportName, "detailIndex")) - 1);
  }

  @Override
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
          throws Exception {
    // empty
  }

  @Override
  protected void validateDetail(DataSet detailDataSet, ReadWriteRow row,
          ReadRow oldRow) throws Exception {
    // Only this frame's own detail dataset is checked.
    if (detailDataSet == this.detailDataSet) {
      // A blank or all-space card number switches to the detail tab so the table is visible, then
      // raises ColumnRequiredException on CARD_NUM.
      if (row.getString("CARD_NUM").trim().length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("CARD_NUM"),
                detailTable);
      }

      // A new row, or one without a line number, gets MAX_LINE_NUM plus one. Rows that are already
      // numbered keep their number when edited.
      if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                detailDataSet.getBigDecimal("MAX_LINE_NUM")
                        .add(BigDecimal.ONE));
      }
    }
  }

  /**
   * Abolish is the only action here that asks for confirmation before executeAction runs.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // yes/no option, question message; proceed only on "yes"
      if (JOptionPane.showConfirmDialog(
              CardRecycleBillFrame.this,
              MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
                      .getCaption("CYB")), getTitle(),
              0, 3) != 0)
        return;

      executeAction(abolishAction);
    }
  }

  /**
   * This action and the others below pass their own frame field to executeAction, which maps the
   * class to the remote operation name.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(checkAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(confirmAction);
    }
  }

  private class ExecAction extends AbstractAction {
    ExecAction() {
      // The name comes from getLabel, while the other actions use getCaption.
      super(DataModel.getDefault().getLabel("RUN"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(execAction);
    }
  }

  /**
   * Copies the session's OWNER_ID, OWNER_CODE and OWNER_NAME environment values into each newly
   * inserted master row as its unit id, code and name.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
              "OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
              "OWNER_NAME"));
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(redoAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(resumeAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(suspendAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      executeAction(uncheckAction);
    }
  }
}
