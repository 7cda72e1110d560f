/*
 * Swing frame for entering and advancing vendee sales plans. A master dataset holds one row per
 * plan header, and its hidden code columns are shown as descriptions through pick lists; a detail
 * dataset holds one quantity and value line per vendee, and its sum columns feed summary labels.
 * The framework hooks here load code tables and system parameters, set privilege flags, validate
 * rows before saving, and decide what the current row allows from PROGRESS, SUSPENDED, CANCELLED
 * and per-action user rights. Each workflow menu action goes through executeAction, which calls
 * the VendeeSalesPlan method of the same name on a remote stub once per selected plan and then
 * loads the returned record sets back into those rows. Vendee numbers typed or picked in detail
 * lines are resolved to a vendee id and name by a SysOwnerUnit lookup under the plan's own unit.
 */
package com.jalratro.crosslink.sales.assess.client;

import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.sales.assess.intf.VendeeSalesPlan;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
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
import javax.swing.JTextField;

/**
 * Subclass of MasterDetailFrame that supplies the columns, layout and hook methods; masterDataSet,
 * detailDataSet, listTable, worker, masterLoading and the panels filled here are inherited, not
 * declared in this class.
 */
public class VendeeSalesPlanFrame extends MasterDetailFrame {
  private JdbLabel chkrNameLabel;

  private JdbLabel oprCodeLabel;

  private JLabel ttlQtyLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlValLabel;

  private JdbTextField ttlValField;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField espNumField;

  private JLabel espNumLabel;

  private JLabel fromDateLabel;

  private JdbDatePicker fromDatePicker;

  private JLabel toDateLabel;

  private JdbDatePicker toDatePicker;

  private JPanel basicInfoPanel;

  private JPanel remarksPanel;

  private JScrollPane remarksScrollPane;

  private JdbTextArea remarksArea = new JdbTextArea();

  private JdbTextField ttlFinValField;

  private JdbTextField ttlFinQtyField;

  private JLabel ttlFinValLabel;

  private JLabel ttlFinQtyLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JdbLabel assrNameLabel;

  private JdbTextField asTimeField;

  private JLabel asTimeLabel;

  private JLabel chkrLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JPanel basicInfoFillerPanel;

  private JPanel operatorPanel;

  private JPanel progressPanel;

  private JdbLabel progressDescLabel;

  private JLabel suspendLabel;

  private JLabel cancelLabel;

  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  /**
   * Holds the BOOLEAN system codes. One set serves the EFFECTIVE, SUSPENDED and CANCELLED pick
   * lists, since all three description columns look their codes up in it.
   */
  private StorageDataSet codeSet;

  /**
   * Holds the ESP_PROG codes behind the PROGRESS description column, which the footer's progress
   * label displays.
   */
  private StorageDataSet progressCodeSet;

  private JLabel cspNameLabel;

  private JdbTextField cspNameField;

  private JLabel assrLabel;

  private JMenuItem assessMenuItem;

  private JMenuItem unassessMenuItem;

  private JPanel footerFillerPanel;

  private JdbLabel ttlValSumLabel;

  private JLabel footerTtlValLabel;

  private JLabel footerTtlQtyLabel;

  private JdbLabel footerQtySumLabel;

  /**
   * Stays false, so negative detail quantities are refused, until prepareData reads
   * DOC_NEGATIVE_QUANTITY_ALLOWED for ESP.
   */
  private boolean negativeQuantityAllowed = false;

  /**
   * -1 means no default date range; prepareData replaces it only when DEFAULT_DAYS_IN_DOC_FILTER
   * parses as an integer, and initializeFilter acts only on values above zero.
   */
  private int defaultDaysInDocFilter = -1;

  /**
   * The action objects are built by field initializers, which run before the constructor body, so
   * initComponents can bind them to menu items and showStatus and showRowStatus can switch them on
   * and off.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private AssessAction assessAction = new AssessAction();

  private UnassessAction unassessAction = new UnassessAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private JLabel detailTtlQtyLabel;

  private JdbLabel qtySumLabel;

  private JLabel detailTtlValLabel;

  private JdbLabel valSumLabel;

  private JPanel detailSummaryFillerPanel;

  public VendeeSalesPlanFrame() {
    setBounds(0, 0, 730, 660);
    try {
      // An exception from setup is printed and not rethrown, so construction goes on to pack and
      // to register the edit listener with whatever initComponents built before it stopped.
      initComponents();
    } catch (Exception x) {
      x.printStackTrace();
    }
    pack();
    // The edit listener is added only after the columns exist, so inserted rows can be stamped
    // with the owner unit.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  /**
   * Defines and opens both datasets first, then creates the Swing components and binds each one to
   * a dataset column by name, so the column names set here and the names used by the components,
   * validators and status methods have to agree.
   */
  private void initComponents() throws Exception {
    // Both code sets start empty and are filled later in prepared; the pick lists below hold
    // references to these two instances, so replacing the fields afterwards would leave the pick
    // lists reading the old sets.
    codeSet = new StorageDataSet();
    progressCodeSet = new StorageDataSet();

    // Hidden id and code columns hold keys and flags; the visible description columns show them
    // through pick lists.
    Column unitIdColumn = new Column();
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("ESP.UNIT_ID");
    Column unitCodeColumn = new Column();
    unitCodeColumn.setVisible(0);
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column unitNameColumn = new Column();
    unitNameColumn.setVisible(0);
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column espNumColumn = new Column();
    espNumColumn.setModel("ESP.ESP_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("ESP.DOC_DATE");
    Column cspNameColumn = new Column();
    cspNameColumn.setModel("ESP.CSP_NAME");
    Column fromDateColumn = new Column();
    fromDateColumn.setModel("ESP.FROM_DATE");
    Column toDateColumn = new Column();
    toDateColumn.setModel("ESP.TO_DATE");
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("ESP.TTL_QTY");
    Column ttlValColumn = new Column();
    ttlValColumn.setModel("ESP.TTL_VAL");
    Column ttlFinQtyColumn = new Column();
    ttlFinQtyColumn.setModel("ESP.TTL_FIN_QTY");
    Column ttlFinValColumn = new Column();
    ttlFinValColumn.setModel("ESP.TTL_FIN_VAL");
    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("ESP.OPR_ID");
    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("ESP.OP_TIME");
    Column chkrIdColumn = new Column();
    chkrIdColumn.setVisible(0);
    chkrIdColumn.setModel("ESP.CHKR_ID");
    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");
    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");
    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("ESP.CHK_TIME");
    Column assrIdColumn = new Column();
    assrIdColumn.setVisible(0);
    assrIdColumn.setModel("ESP.ASSR_ID");
    Column assrNumColumn = new Column();
    assrNumColumn.setModel("ASSR.ASSR_NUM");
    Column assrNameColumn = new Column();
    assrNameColumn.setModel("ASSR.ASSR_NAME");
    Column asTimeColumn = new Column();
    asTimeColumn.setModel("ESP.AS_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setVisible(0);
    effectiveColumn.setModel("ESP.EFFECTIVE");
    Column effectiveDescColumn = new Column();
    // The description is looked up by matching this row's EFFECTIVE value against CODE in codeSet
    // and showing that code's DESCRIPTION; the PROGRESS, SUSPENDED and CANCELLED description
    // columns below follow the same pattern with their own code column.
    effectiveDescColumn.setPickList(new PickListDescriptor(codeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
            "EFFECTIVE" }, "DESCRIPTION", true));
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column progressColumn = new Column();
    progressColumn.setVisible(0);
    progressColumn.setModel("ESP.PROGRESS");
    Column progressDescColumn = new Column();
    progressDescColumn.setPickList((new PickListDescriptor(progressCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
            "PROGRESS" }, "DESCRIPTION", true)));
    // The footer's progressDescLabel binds to this name, so it has to stay PROGRESS_DESC.
    progressDescColumn.setColumnName("PROGRESS_DESC");
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column suspendedColumn = new Column();
    suspendedColumn.setVisible(0);
    suspendedColumn.setModel("ESP.SUSPENDED");
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setPickList((new PickListDescriptor(codeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
            "SUSPENDED" }, "DESCRIPTION", true)));
    suspendedDescColumn.setColumnName("SUSPENDED_DESC");
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column cancelledColumn = new Column();
    cancelledColumn.setVisible(0);
    cancelledColumn.setModel("ESP.CANCELLED");
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setPickList((new PickListDescriptor(codeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
            "CANCELLED" }, "DESCRIPTION", true)));
    cancelledDescColumn.setColumnName("CANCELLED_DESC");
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column remarksColumn = new Column();
    remarksColumn.setModel("ESP.REMARKS");
    Column ttlQtySumColumn = new Column();
    // This column shares the TTL_QTY model but gets its own name, TTL_QTY_SUM, which
    // footerQtySumLabel binds to; TTL_VAL_SUM below is built the same way for the value total.
    ttlQtySumColumn.setModel("ESP.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    // The sum columns total the master TTL_QTY and TTL_VAL over all loaded plans for the footer.
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    // Worked case: with three loaded plans whose TTL_QTY is 10, 20 and 5, TTL_QTY_SUM reads 35 on
    // every row, because the null group-by columns put the whole dataset in one group.
    ttlQtySumColumn.setCalcType(2);
    Column ttlValSumColumn = new Column();
    ttlValSumColumn.setModel("ESP.TTL_VAL");
    ttlValSumColumn.setColumnName("TTL_VAL_SUM");
    ttlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL",
        new SumAggOperator()));
    ttlValSumColumn.setCalcType(2);
    // Hidden columns are included in the dataset, since canModifyRow, canDeleteRow and
    // showRowStatus read PROGRESS, SUSPENDED and CANCELLED by name and the pick lists read
    // EFFECTIVE and the other codes.
    masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
        unitNameColumn, espNumColumn, docDateColumn, cspNameColumn,
        fromDateColumn, toDateColumn, ttlQtyColumn, ttlValColumn,
        ttlFinQtyColumn, ttlFinValColumn, oprIdColumn, oprCodeColumn,
        oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn,
        chkrNameColumn, chkTimeColumn, assrIdColumn, assrNumColumn,
        assrNameColumn, asTimeColumn, effectiveColumn, effectiveDescColumn,
        progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn,
        cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn,
        ttlValSumColumn });
    masterDataSet.open();

    Column vendeeIdColumn = new Column();
    vendeeIdColumn.setVisible(0);
    vendeeIdColumn.setModel("ESP_DTL.VENDEE_ID");
    Column vendeeNumColumn = new Column();
    // Custom editing hands the cell to DetailDataSetVendeeNumColumnCustomEditListener for a picked
    // value, while a typed number reaches DetailDataSetVendeeNumColumnChangeListener; both end
    // with the vendee id and name set from the same lookup scope.
    vendeeNumColumn.setCustomEditable(true);
    vendeeNumColumn.addColumnCustomEditListener(new DetailDataSetVendeeNumColumnCustomEditListener());
    vendeeNumColumn.addColumnChangeListener(new DetailDataSetVendeeNumColumnChangeListener());
    vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
    // The activeCaption header colour marks vendee number, QTY and VAL, the three detail fields
    // validateDetail requires; the FROM_DATE and TO_DATE labels get the same colour and are the
    // fields validateMaster requires.
    vendeeNumColumn.setHeaderForeground(SystemColor.activeCaption);
    Column vendeeNameColumn = new Column();
    vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
    Column qtyColumn = new Column();
    // This listener rejects a negative quantity as it is entered, before the row is saved, while
    // validateDetail only checks that a quantity is present.
    qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    qtyColumn.setModel("ESP_DTL.QTY");
    qtyColumn.setHeaderForeground(SystemColor.activeCaption);
    Column valColumn = new Column();
    valColumn.setModel("ESP_DTL.VAL");
    valColumn.setHeaderForeground(SystemColor.activeCaption);
    Column finQtyColumn = new Column();
    // Finished quantity and value can be seen but not edited in the grid; only the planned QTY and
    // VAL are entered by the user.
    finQtyColumn.setEditable(false);
    finQtyColumn.setModel("ESP_DTL.FIN_QTY");
    Column finValColumn = new Column();
    finValColumn.setEditable(false);
    finValColumn.setModel("ESP_DTL.FIN_VAL");
    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("ESP_DTL.REMARKS");
    Column valSumColumn = new Column();
    // The sum columns total the detail VAL and QTY of the current plan for the summary panel.
    valSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    valSumColumn.setCalcType(2);
    valSumColumn.setModel("ESP_DTL.VAL");
    valSumColumn.setColumnName("VAL_SUM");
    Column qtySumColumn = new Column();
    qtySumColumn.setModel("ESP_DTL.QTY");
    qtySumColumn.setColumnName("QTY_SUM");
    qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    qtySumColumn.setCalcType(2);
    detailDataSet.setColumns(new Column[] { vendeeIdColumn, vendeeNumColumn,
        vendeeNameColumn, qtyColumn, valColumn, finQtyColumn, finValColumn,
        detailRemarksColumn, valSumColumn, qtySumColumn });
    detailDataSet.open();
    // Half of any extra height goes to each side of the split between the plan list and the form.
    mainPane.setResizeWeight(0.5);
    setTitle(DataModel.getDefault().getCaption("ESP"));
    // Preferred sizes scale with the table row height, so they follow the font: a 16-pixel row
    // gives a plan list of 192 by 160 pixels and a detail table of 400 by 208.
    listTablePane.setPreferredSize(new Dimension(
        12 * listTable.getRowHeight(), 10 * listTable.getRowHeight()));
    detailTablePane.setPreferredSize(new Dimension(25 * detailTable
        .getRowHeight(), 13 * detailTable.getRowHeight()));

    // masterPanel
    GridBagLayout gbagMasterPanel = new GridBagLayout();
    gbagMasterPanel.rowHeights = new int[] { 0, 5, 0, 5 };
    gbagMasterPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    masterPanel.setLayout(gbagMasterPanel);
    espNumLabel = new JLabel();
    masterPanel.add(espNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    espNumLabel.setText(DataModel.getDefault().getLabel("ESP.ESP_NUM"));
    espNumField = new JdbTextField();
    espNumField.setDataSet(masterDataSet);
    // Read-only is only the starting state; prepareData registers this field in masterComponents
    // with the DOC_NUMBER_EDITABLE setting for ESP.
    espNumField.setEditable(false);
    espNumField.setColumnName("ESP_NUM");
    masterPanel.add(espNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    cspNameLabel = new JLabel();
    cspNameLabel.setText(DataModel.getDefault().getLabel("ESP.CSP_NAME"));
    masterPanel.add(cspNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    cspNameField = new JdbTextField();
    cspNameField.setDataSet(masterDataSet);
    cspNameField.setColumnName("CSP_NAME");
    // The plan name field spans grid columns 5 through 8, so its right edge lines up with the
    // document date field on the next row.
    masterPanel.add(cspNameField, new GridBagConstraints(5, 0, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    fromDateLabel = new JLabel();
    fromDateLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    fromDateLabel.setText(DataModel.getDefault().getLabel("ESP.FROM_DATE"));
    fromDatePicker = new JdbDatePicker();
    ((JTextField) fromDatePicker.getTextEditor()).setColumns(8);
    masterPanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    fromDatePicker.setDataSet(masterDataSet);
    fromDatePicker.setColumnName("FROM_DATE");
    toDateLabel = new JLabel();
    toDateLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    toDateLabel.setText(DataModel.getDefault().getLabel("ESP.TO_DATE"));
    toDatePicker = new JdbDatePicker();
    ((JTextField) toDatePicker.getTextEditor()).setColumns(8);
    masterPanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    toDatePicker.setDataSet(masterDataSet);
    toDatePicker.setColumnName("To_DATE");
    docDateLabel = new JLabel();
    masterPanel.add(docDateLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("ESP.DOC_DATE"));
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
            0, 0), 0, 0));
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");

    // basicInfoPanel
    basicInfoPanel = new JPanel();
    GridBagLayout gbagBasicInfoPanel = new GridBagLayout();
    gbagBasicInfoPanel.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    gbagBasicInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    basicInfoPanel.setLayout(gbagBasicInfoPanel);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        basicInfoPanel, null);
    // The basic-info tab shows planned totals on the first row, finished totals under them and the
    // operation, check and assessment times last, all read-only.
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 1, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    ttlFinQtyLabel = new JLabel();
    ttlFinQtyLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_FIN_QTY"));
    basicInfoPanel.add(ttlFinQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    ttlFinQtyField = new JdbTextField();
    ttlFinQtyField.setDataSet(masterDataSet);
    ttlFinQtyField.setColumnName("TTL_FIN_QTY");
    ttlFinQtyField.setEditable(false);
    ttlFinQtyField.setColumns(8);
    basicInfoPanel.add(ttlFinQtyField, new GridBagConstraints(2, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlFinValLabel = new JLabel();
    ttlFinValLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_FIN_VAL"));
    basicInfoPanel.add(ttlFinValLabel, new GridBagConstraints(4, 3, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    ttlFinValField = new JdbTextField();
    ttlFinValField.setDataSet(masterDataSet);
    ttlFinValField.setColumnName("TTL_FIN_VAL");
    ttlFinValField.setEditable(false);
    ttlFinValField.setColumns(8);
    basicInfoPanel.add(ttlFinValField, new GridBagConstraints(5, 3, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("ESP.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("ESP.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    chkTimeField.setColumns(10);
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    asTimeLabel = new JLabel();
    asTimeLabel.setText(DataModel.getDefault().getLabel("ESP.AS_TIME"));
    basicInfoPanel.add(asTimeLabel, new GridBagConstraints(7, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    asTimeField = new JdbTextField();
    asTimeField.setDataSet(masterDataSet);
    asTimeField.setEditable(false);
    asTimeField.setColumnName("AS_TIME");
    asTimeField.setColumns(10);
    basicInfoPanel.add(asTimeField, new GridBagConstraints(8, 5, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicInfoFillerPanel = new JPanel();
    // The filler spans all ten grid columns of the last row and takes all spare space, which keeps
    // the fields packed against the top of the tab.
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(0, 6, 10,
        1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    
    // remarksPanel
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ESP_DTL.REMARKS"),
        null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    // extOpMenu
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction sets the item's text from the action's name, which ConfirmAction takes from the
    // same CONFIRM caption, so the text set just before is replaced by an equal value.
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
    assessMenuItem = new JMenuItem();
    assessMenuItem.setText(DataModel.getDefault().getCaption("ASSESS"));
    assessMenuItem.setAction(assessAction);
    extOpMenu.add(assessMenuItem);
    unassessMenuItem = new JMenuItem();
    // MessageFormat fills {0} in the REVERSE_ACTION caption with the ASSESS caption;
    // UnassessAction builds its own name the same way.
    unassessMenuItem.setText(MessageFormat.format(
        DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel
            .getDefault().getCaption("ASSESS")));
    unassessMenuItem.setAction(unassessAction);
    extOpMenu.add(unassessMenuItem);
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

    // formFooterpanel
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    suspendLabel = new JLabel();
    suspendLabel.setForeground(SystemColor.RED);
    progressPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelLabel = new JLabel();
    cancelLabel.setForeground(SystemColor.RED);
    progressPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    // The footer's right side shows the code or number and the name of the plan's operator,
    // checker and assessor, each label pair separated by 5-pixel gap columns.
    operatorPanel = new JPanel();
    GridBagLayout gbagOperatorPanel = new GridBagLayout();
    gbagOperatorPanel.rowHeights = new int[] { 5, 0, 5 };
    gbagOperatorPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0,
        5, 0, 0, 5, 0, 5 };
    operatorPanel.setLayout(gbagOperatorPanel);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    operatorPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    assrLabel = new JLabel();
    operatorPanel.add(assrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    assrLabel.setText(DataModel.getDefault().getLabel("ASSR"));
    JdbLabel assrNumLabel = new JdbLabel();
    assrNumLabel.setDataSet(masterDataSet);
    assrNumLabel.setColumnName("ASSR_NUM");
    operatorPanel.add(assrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    assrNameLabel = new JdbLabel();
    operatorPanel.add(assrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    assrNameLabel.setDataSet(masterDataSet);
    assrNameLabel.setColumnName("ASSR_NAME");

    // detailSummaryExtendedPanel
    GridBagLayout gbagSummeryPanel = new GridBagLayout();
    gbagSummeryPanel.rowHeights = new int[] { 5, 0, 5 };
    gbagSummeryPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
        0, 5 };
    detailSummaryExtendedPanel.setLayout(gbagSummeryPanel);

    // footerExtendedPanel
    GridBagLayout gbagFooterPanel = new GridBagLayout();
    gbagFooterPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(gbagFooterPanel);
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerQtySumLabel = new JdbLabel();
    // The label shows 0 until the aggregate is bound and computed.
    footerQtySumLabel.setText("0");
    footerQtySumLabel.setDataSet(masterDataSet);
    footerQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerQtySumLabel, new GridBagConstraints(2, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlValSumLabel = new JdbLabel();
    ttlValSumLabel.setText("0");
    ttlValSumLabel.setDataSet(masterDataSet);
    ttlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    // With weight 1 the filler takes the extra width, so the two totals stay at the left of the
    // footer.
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1,
        1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    qtySumLabel = new JdbLabel();
    // Bound to detailDataSet, so this label and valSumLabel show the sums of the lines of the plan
    // being viewed.
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlValLabel = new JLabel();
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("ESP.TTL_VAL"));
    detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4,
        1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel, new GridBagConstraints(5, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
        new GridBagConstraints(12, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  //
  // actions
  //
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      // The name comes from the CONFIRM caption; the null passed with it means the action has no
      // icon.
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // executeAction tells the actions apart by class alone, so passing the field or this gives
      // the same result.
      executeAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(uncheckAction);
    }
  }

  private class AssessAction extends AbstractAction {
    AssessAction() {
      super(DataModel.getDefault().getCaption("ASSESS"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(assessAction);
    }
  }

  private class UnassessAction extends AbstractAction {
    UnassessAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), DataModel.getDefault().getCaption("ASSESS")), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(unassessAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // yes/no question; go on only on "yes"
      if (JOptionPane.showConfirmDialog(VendeeSalesPlanFrame.this, MessageFormat
          .format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
              "ESP")), VendeeSalesPlanFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      // Of the nine actions, only abolish asks the user first; the other eight go straight to
      // executeAction.
      executeAction(abolishAction);
    }
  }

  //
  // support methods
  //
  private void executeAction(final Action action) {
    // The selection is read now, before the worker runs, so clicks in the list made while the work
    // is in progress do not change which plans are processed.
    final int[] selectedRows = listTable.getSelectedRows();
    // An internal row id names the row itself rather than its position in the list, which lets
    // both the worker and the hook put the cursor back on the row that was current when the action
    // began.
    final long originalRow = masterDataSet.getInternalRow();
    // With none or one row selected this stays null and the single-plan path below acts on the
    // current row; with three selected it holds three slots, filled as the loop visits each row.
    final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
        : null;
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String actionName = "";
        // The if-chain maps each of the nine action classes to the lower-case name of its
        // VendeeSalesPlan method.
        if (action instanceof ConfirmAction) {
          actionName = "confirm";
        } else if (action instanceof RedoAction) {
          actionName = "redo";
        } else if (action instanceof CheckAction) {
          actionName = "check";
        } else if (action instanceof UncheckAction) {
          actionName = "uncheck";
        } else if (action instanceof AssessAction) {
          actionName = "assess";
        } else if (action instanceof UnassessAction) {
          actionName = "unassess";
        } else if (action instanceof SuspendAction) {
          actionName = "suspend";
        } else if (action instanceof ResumeAction) {
          actionName = "resume";
        } else if (action instanceof AbolishAction) {
          actionName = "abolish";
        }
        // The action name must match a VendeeSalesPlan method taking (Object, VariantHolder,
        // VariantHolder) and returning Boolean, or getMethod throws and the action fails.
        Method method = VendeeSalesPlan.class.getMethod(actionName, new Class[] {
            Object.class, VariantHolder.class, VariantHolder.class });
        // result receives the server's message text when a call returns false; entity carries the
        // empty record sets to the server, and its value is what this method returns.
        VariantHolder result = new VariantHolder();
        VariantHolder entity = new VariantHolder();
        // A new stub over the default consumer's session is made each time the worker runs.
        VendeeSalesPlan vendeeSalesPlan = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(VendeeSalesPlan.class);
        // internalRows is non-null only when more than one list row is selected; each selected
        // plan then gets its own server call.
        if (internalRows != null) {
          // masterLoading is raised and dataset events are muted so that stepping through the
          // selected rows does not fire row-change handling; both are restored in the finally
          // block.
          boolean loading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] entities = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // buildKey is called after moving to this row, so each call gets the key of the row
              // being processed.
              masterDataSet.goToRow(selectedRows[i]);
              // The internal row id is kept because the hook reloads results by internal row, not
              // by list position.
              internalRows[i] = masterDataSet.getInternalRow();
              // Assess and unassess get a second record set to fill; all other actions leave the
              // second slot null.
              if (action instanceof AssessAction
                  || action instanceof UnassessAction) {
                entity.value = new RecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet() };
              } else {
                entity.value = new RecordSet[] { new TransientRecordSet(), null };
              }
              // The loop stops at the first row the server rejects. Calls already made for earlier
              // rows are not undone, and their results are not returned.
              if (!((Boolean) method.invoke(vendeeSalesPlan, new Object[] {
                  buildKey(), entity, result })).booleanValue()) {
                // The rejection becomes a RemoteException carrying the text the server put in
                // result, and the remaining selected rows are not called.
                throw new RemoteException((String) result.value);
              }
              // entity.value is replaced before every call, so storing it here keeps this row's
              // record sets apart from the next row's.
              entities[i] = entity.value;
            }
            // One RecordSet[] is returned per selected row, in selection order, matching
            // internalRows for the hook.
            return entities;
          } finally {
            // The cursor always goes back to the row that was current before the action, even when
            // a call fails.
            masterDataSet.goToInternalRow(originalRow);
            masterLoading = loading;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        // Single-plan path: the same slot layout and call as in the loop, made once with the
        // current row's key.
        if (action instanceof AssessAction || action instanceof UnassessAction) {
          entity.value = new RecordSet[] { new TransientRecordSet(),
              new TransientRecordSet() };
        } else {
          entity.value = new RecordSet[] { new TransientRecordSet(), null };
        }
        if (!((Boolean) method.invoke(vendeeSalesPlan,
            new Object[] { buildKey(), entity, result })).booleanValue()) {
          throw new RemoteException((String) result.value);
        }
        // A lone RecordSet[] is returned, not wrapped in an Object[], which is why the hook casts
        // the result directly when internalRows is null.
        return entity.value;
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself so that a later use of the shared worker does not run this reload
        // again.
        worker.setHook(null);
        if (internalRows != null) {
          // The hook mutes row handling while it moves between rows, as the worker does, and
          // restores masterLoading, dataset events and the original row afterwards.
          boolean loading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              masterDataSet.goToInternalRow(internalRows[i]);
              // Each result is loaded into the row it came from, found by internal id, so the
              // right plan is updated.
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(originalRow);
            masterLoading = loading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // The single result is loaded into whatever row is current when the hook runs.
          loadEntity((RecordSet[]) result);
        }
        // showStatus runs after reloading so the enabled actions reflect the new progress and
        // flags.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Returns the code record sets that prepared loads, and along the way sets the entity class and
   * key columns used by the framework and reads three system parameters into this frame's state.
   */
  protected Object prepareData() throws Exception {
    entityClass = VendeeSalesPlan.class;
    // A plan is identified by its UNIT_ID and ESP_NUM, and a detail line by its VENDEE_ID within
    // the plan.
    keyColumns = new String[] { "UNIT_ID", "ESP_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "VENDEE_ID" });
    // The order matters: prepared reads slot 0 as the boolean codes and slot 1 as the progress
    // codes.
    Object[] data = new Object[2];
    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    data[1] = SysCodeHelper.getRecordSet("ESP_PROG");
    // This sets whether detail QTY may be negative; it is read by
    // DetailDataSetQtyColumnChangeListener.
    negativeQuantityAllowed = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
        .get(new String[] { "ESP" }, null));
    // The plan number field is editable only when DOC_NUMBER_EDITABLE allows it for ESP.
    masterComponents.put(espNumField, new Boolean(BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE")).get(
                new String[] { "ESP" }, null))));
    try {
      // If the parameter is missing or not a number, the value stays -1 and no default date filter
      // is applied.
      defaultDaysInDocFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception x) {
    }
    return data;
  }

  /**
   * Fills the pick-list sources that turn the EFFECTIVE, SUSPENDED, CANCELLED and PROGRESS codes
   * into descriptions.
   */
  protected void prepared(Object data) {
    Object[] dataArr = (Object[]) data;
    // Loading fills the code sets that the pick lists already reference, after which the
    // description columns can turn stored codes into text.
    DataSetHelper.loadFromRecordSet(codeSet, (RecordSet) dataArr[0]);
    DataSetHelper.loadFromRecordSet(progressCodeSet, (RecordSet) dataArr[1]);
    // The markers stay hidden until showRowStatus sets them for a row.
    suspendLabel.setVisible(false);
    cancelLabel.setVisible(false);
  }

  protected void checkPrivileges() throws Exception {
    // One message holder is shared by the four checks and is not read afterwards; only the boolean
    // results are kept. The workflow rights such as VENDEE_SALES_PLAN_CONFIRM are checked per row
    // in showRowStatus instead.
    VariantHolder msg = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_VIEW",
        Global.UNKNOWN_ID, msg);
    canInsert = SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_ADD",
        Global.UNKNOWN_ID, msg);
    canModify = SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_MODIFY",
        Global.UNKNOWN_ID, msg);
    canDelete = SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_DELETE",
        Global.UNKNOWN_ID, msg);
  }

  protected void showStatus() {
    // The superclass status runs first, so the disables below are applied last when there is no
    // plan to act on.
    super.showStatus();
    // With no rows and no new row being entered, every workflow action is switched off.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      assessAction.setEnabled(false);
      unassessAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  /**
   * Editing is allowed only in progress PG, and only when the plan is neither suspended nor
   * cancelled.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // Worked case: a confirmed plan with progress CN fails this test, so it cannot be edited,
    // though canDeleteRow still allows deleting it; a suspended or cancelled plan can be neither
    // edited nor deleted.
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deleting is also allowed once progress is CN, under the same suspended and cancelled rules.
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

  /**
   * Shows the suspended and cancelled markers and enables each workflow action from progress,
   * flags and user rights.
   */
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    suspendLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);
    // Each flag decides one action at the end: coe confirm, roe redo, cok check, uoe uncheck, aoe
    // assess, uoa unassess, soe suspend, roo resume and abl abolish; all stay false unless set
    // below.
    boolean coe = false;
    boolean roe = false;
    boolean cok = false;
    boolean uoe = false;
    boolean aoe = false;
    boolean uoa = false;
    boolean soe = false;
    boolean roo = false;
    boolean abl = false;
    // While the current record has unsaved edits, every workflow action stays disabled.
    if (!isModified()) {
      VariantHolder msg = new VariantHolder();
      // With several rows selected, each flag starts true and is ANDed row by row, so an action is
      // enabled only if every selected row allows it.
      if (listTable.getSelectedRowCount() > 1) {
        // Stepping through the selection moves the cursor, so masterLoading is raised and dataset
        // events are muted to keep those moves from re-entering row handling, as executeAction
        // does.
        boolean loading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        // The visible row is restored in the finally block, and events are turned back on after
        // the scan.
        int row = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          // Worked case: with one PG row and one CN row selected and every right granted, coe
          // fails on the CN row, roe and cok fail on the PG row, while soe and abl stay true for
          // both.
          coe = true;
          roe = true;
          cok = true;
          uoe = true;
          soe = true;
          roo = true;
          abl = true;
          aoe = true;
          uoa = true;
          int[] rowIndexes = selectedRows;
          int rowCount = rowIndexes.length;
          for (int index = 0; index < rowCount; index++) {
            int r = rowIndexes[index];
            masterDataSet.goToRow(r);
            String p = masterDataSet.getString("PROGRESS");
            boolean s = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean c = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            // Because && stops at the first false, once a flag has turned false its rights check
            // is skipped for the remaining rows.
            coe = coe
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_CONFIRM",
                    Global.UNKNOWN_ID, msg) && p.equals("PG") && !s && !c;
            roe = roe && p.equals("CN") && !s && !c
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_REDO",
                    Global.UNKNOWN_ID, msg);
            cok = cok && p.equals("CN") && !s && !c
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_CHECK",
                    Global.UNKNOWN_ID, msg);
            uoe = uoe && p.equals("CK") && !s && !c
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_UNCHECK",
                    Global.UNKNOWN_ID, msg);
            // Suspend is allowed at any progress except AD.
            soe = soe && !s && !c && !p.equals("AD")
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_SUSPEND",
                    Global.UNKNOWN_ID, msg);
            // Resume needs only the suspended flag; progress is not checked.
            roo = roo && s && !c
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_RESUME",
                    Global.UNKNOWN_ID, msg);
            // Abolish is allowed only in PG, CN or CK, and only when not suspended or cancelled.
            abl = abl
                && !s
                && !c
                && (p.equals("PG") || p.equals("CN") || p.equals("CK"))
                && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_ABOLISH",
                    Global.UNKNOWN_ID, msg);
            // Assess needs CK and the VENDEE_SALES_PLAN_CALCULATE right; unassess needs AD and
            // VENDEE_SALES_PLAN_UNCALCULATE.
            aoe = aoe && p.equals("CK") && !s && !c
                && SysUserPaHelper.validate(null,
                    "VENDEE_SALES_PLAN_CALCULATE", Global.UNKNOWN_ID, msg);
            uoa = uoa && p.equals("AD") && !s && !c
                && SysUserPaHelper.validate(null,
                    "VENDEE_SALES_PLAN_UNCALCULATE", Global.UNKNOWN_ID, msg);
          }
        } finally {
          // The cursor is put back by position with goToRow, whereas executeAction restores it by
          // internal row id.
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = loading;
        }
      } else {
        // The same rules for the current row alone, without moving the cursor: PG allows confirm,
        // CN allows redo and check, CK allows uncheck and assess, AD allows unassess, and suspend,
        // resume and abolish follow their own progress and flag rules.
        coe = SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_CONFIRM",
            Global.UNKNOWN_ID, msg)
            && progress.equals("PG") && !suspended && !cancelled;
        roe = progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_REDO",
                Global.UNKNOWN_ID, msg);
        cok = progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_CHECK",
                Global.UNKNOWN_ID, msg);
        uoe = progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_UNCHECK",
                Global.UNKNOWN_ID, msg);
        soe = !suspended && !cancelled && !progress.equals("AD")
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_SUSPEND",
                Global.UNKNOWN_ID, msg);
        roo = suspended && !cancelled
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_RESUME",
                Global.UNKNOWN_ID, msg);
        abl = !suspended
            && !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"))
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_ABOLISH",
                Global.UNKNOWN_ID, msg);
        aoe = progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_CALCULATE",
                Global.UNKNOWN_ID, msg);
        uoa = progress.equals("AD") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "VENDEE_SALES_PLAN_UNCALCULATE",
                Global.UNKNOWN_ID, msg);
      }
    }
    // Each action is first set to the opposite value so that the second call changes the state and
    // makes the action fire a property change to the menu item bound to it.
    confirmAction.setEnabled(!coe);
    confirmAction.setEnabled(coe);
    redoAction.setEnabled(!roe);
    redoAction.setEnabled(roe);
    checkAction.setEnabled(!cok);
    checkAction.setEnabled(cok);
    uncheckAction.setEnabled(!uoe);
    uncheckAction.setEnabled(uoe);
    assessAction.setEnabled(!aoe);
    assessAction.setEnabled(aoe);
    unassessAction.setEnabled(!uoa);
    unassessAction.setEnabled(uoa);
    suspendAction.setEnabled(!soe);
    suspendAction.setEnabled(soe);
    resumeAction.setEnabled(!roo);
    resumeAction.setEnabled(roo);
    abolishAction.setEnabled(!abl);
    abolishAction.setEnabled(abl);
  }

  /**
   * Registered in the constructor; the unit id, code and name are copied together so that the
   * hidden UNIT_ID, which is part of the plan key and scopes vendee lookups and print
   * registration, matches the unit shown.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // A new plan is always owned by the current session's owner unit.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * A null quantity passes here; validateDetail is what makes QTY required when saving.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      // A negative value is rejected only when the DOC_NEGATIVE_QUANTITY_ALLOWED parameter is off
      // for ESP.
      if ((!value.isNull()) && (!negativeQuantityAllowed)
          && (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
        // Worked case: with the parameter off, -1 is rejected and 0 passes, because compareTo
        // returns 0 for zero and only results below zero fail; the message is filled with the QTY
        // caption and 0.
        throw new DataSetException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
            .getDefault().getCaption("ESP_DTL.QTY"), Integer.valueOf(0)));
      }
    }
  }

  /**
   * Presets the document date range to the last defaultDaysInDocFilter days, today included. For
   * example, 7 gives today minus 6 days through today.
   */
  protected void initializeFilter(DataSet dataSet) {
    // Zero or the -1 default leaves the filter untouched.
    if (defaultDaysInDocFilter > 0) {
      // One Calendar serves both dates: the end date is taken before the calendar is moved back,
      // so the end date is set before the start date.
      Calendar calendar = Calendar.getInstance();
      String endDate = "DOC_DATE#TO_DATE";
      // Each date is set only when the filter dataset has that column, since hasColumn returns
      // null when it does not.
      if (dataSet.hasColumn(endDate) != null)
        dataSet.setDate(endDate, new Date(calendar.getTimeInMillis()));
      String startDate = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(startDate) != null) {
        // With 1 the shift is zero days, so both dates are today; with 30 the start date is 29
        // days back.
        calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
        dataSet.setDate(startDate, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void prepareReport() {
    // The print of the current plan is registered with DocPrintHelper, by its UNIT_ID and ESP_NUM,
    // before the report is built.
    VariantHolder msg = new VariantHolder();
    // A failed print registration aborts the report with the server's message.
    if (!DocPrintHelper.register("ESP", masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("ESP_NUM"), msg)) {
      throw new RuntimeException((String) msg.value);
    }
  }

  /**
   * The report's detailIndex property is read from its ESP report settings and parsed with
   * parseInt, so a non-numeric value raises NumberFormatException here.
   */
  protected Object buildReportDataSource(String reportFileName) {
    // The report's detailIndex property counts from 1 and detailDataSets counts from 0, so 1
    // selects the first detail set.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("ESP",
        reportFileName, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow master, ReadRow editRow)
      throws Exception {
    // FROM_DATE is checked before TO_DATE, so only the first missing date is reported, and focus
    // moves to its picker before the exception is thrown.
    if (master.isNull("FROM_DATE")) {
      fromDatePicker.requestFocusInWindow();
      throw new ColumnRequiredException(master.getColumn("FROM_DATE"),
          fromDatePicker);
    }
    if (master.isNull("TO_DATE")) {
      toDatePicker.requestFocusInWindow();
      throw new ColumnRequiredException(master.getColumn("TO_DATE"),
          toDatePicker);
    }
  }

  protected void validateDetail(DataSet detail, ReadWriteRow detailRow,
      ReadRow editRow) throws Exception {
    // Only lines of detailDataSet are checked, in the order vendee number, QTY, VAL; the first
    // empty one is reported against detailTable.
    if (detail == detailDataSet) {
      // Vendee number is checked by length because an emptied number is stored as null by the
      // change listener.
      if (detailRow.getString("VENDEE_NUM").length() == 0) {
        throw new ColumnRequiredException(detailRow.getColumn("VENDEE_NUM"),
            detailTable);
      }
      if (detailRow.isNull("QTY")) {
        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
            detailTable);
      }
      if (detailRow.isNull("VAL")) {
        throw new ColumnRequiredException(detailRow.getColumn("VAL"),
            detailTable);
      }
    }
  }

  /**
   * Resolves a typed or picked vendee number into VENDEE_ID and VENDEE_NAME on the same line; when
   * the lookup succeeds, the number itself is kept as entered.
   */
  private class DetailDataSetVendeeNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      // Clearing the number also clears the vendee id and name so no stale vendee stays on the
      // line.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NAME");
      } else {
        // A new SysOwnerUnit stub over the default consumer's session is made for each non-empty
        // number.
        SysOwnerUnit sysOwnerUnit = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(SysOwnerUnit.class);
        // The server fills the TransientRecordSet passed in the holder, and msgHolder receives its
        // text when the lookup returns false.
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        VariantHolder msgHolder = new VariantHolder();
        try {
          // The number is looked up as a VE unit under the plan's own UNIT_ID; only the first
          // returned record is used.
          if (!sysOwnerUnit.get(
              masterDataSet.getBigDecimal("UNIT_ID"), value
                  .getString(), "VE", recordSetHolder, msgHolder)) {
            throw new Exception((String) msgHolder.value);
          }
          RecordSet recordSet = (RecordSet) recordSetHolder.value;
          // Only the first record's UNIT_ID and UNIT_NAME are copied onto the line; any other
          // fields or records are ignored.
          dataSet.setBigDecimal("VENDEE_ID", recordSet.getRecord(0).getField(
              "UNIT_ID").getNumber());
          dataSet.setString("VENDEE_NAME", recordSet.getRecord(0).getField(
              "UNIT_NAME").getString());
        } catch (Exception x) {
          // Any lookup failure, including the server's rejection message, rejects the typed value.
          throw new DataAwareException(1004, x.getMessage(), column, listTable);
        }
      }
    }
  }

  private class DetailDataSetVendeeNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the vendee picker. A cancelled dialog returns null and leaves the cell unchanged.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker offers VE units under the plan's UNIT_ID, the same scope the typed-number
      // lookup uses, so a picked number passes that lookup.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          VendeeSalesPlanFrame.this, masterDataSet.getBigDecimal("UNIT_ID"),
          "VE", null, false, true);
      if (recordSet != null) {
        // string variant
        Variant variant = new Variant(16);
        // Only the number is returned; the change listener then resolves the id and name.
        variant.setString(recordSet.getRecord(0).getField("UNIT_NUM")
            .getString());
        return variant;
      }
      return null;
    }
  }

  protected void prepareConditions() {
    // The picker lists personnel of the current owner with multi-select, so one choice fills a
    // single value and several fill an array.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_CODE",
        "CHKR_NUM", "ASSR_NUM" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder value) {
        Object result = null;
        String name = conditionItem.name;
        // Personnel for filter conditions come from the session's owner unit, not from a plan
        // row's UNIT_ID.
        BigDecimal businessSpaceId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");
        // recordSet is assigned inside the condition, so the dialog opens only for the three bound
        // names and its result is tested for null in the same step.
        RecordSet recordSet = null;
        if ((name.equals("OPR_CODE") || name.equals("CHKR_NUM") || name
            .equals("ASSR_NUM"))
            && ((recordSet = SysOwnerPersonnelSelectDialog.select(
                VendeeSalesPlanFrame.this, businessSpaceId, "US", null, true,
                true)) != null)) {
          int len = recordSet.recordCount();
          if (len > 1) {
            String[] prsnlNums = new String[len];
            for (int i = 0; i < len; i++) {
              // OPR_CODE matches on personnel code; CHKR_NUM and ASSR_NUM match on personnel
              // number.
              prsnlNums[i] = recordSet.getRecord(i).getField(name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
            }
            result = prsnlNums;
          } else {
            result = recordSet.getRecord(0).getField(name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
          }
        }
        // When nothing was picked, the condition value is left as it was and false is returned.
        if (result != null) {
          value.value = result;
        }
        if (result != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }
}
