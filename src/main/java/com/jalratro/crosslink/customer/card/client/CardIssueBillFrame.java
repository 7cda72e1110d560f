/*
 * Provides a Swing master/detail editor for card issue bills: each master row is keyed by unit and
 * bill number, and each detail row gives a from/to card number range. initComponents binds columns
 * to data model entries and lays out the fields, footer totals and an operations menu. prepareData
 * and prepared load settings and code tables. showRowStatus then enables the workflow actions from
 * each selected bill's PROGRESS, SUSPENDED and CANCELLED values and the user's privileges. Every
 * workflow action goes through executeAction, which calls the matching remote CardIssueBill method
 * via the frame's worker and reloads the affected rows from the results, while validateDetail
 * checks card ranges and derives quantity and line numbers.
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
import com.jalratro.crosslink.customer.card.intf.CardIssueBill;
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
import com.jalratro.workbench.util.CodeInRangeGenerator;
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
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class CardIssueBillFrame extends MasterDetailFrame {
  /**
   * Message bundle named Res in this class's package; validateDetail reads its invalid card number
   * message from here.
   */
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle(CardIssueBillFrame.class.getPackage().getName() + ".Res");

  // form basic UI components
  private JdbTextField cibNumField;
  private JdbTextField docDateField;
  private JdbTextField ttlQtyField;
  private JdbTextField ttlParValField;
  private JdbTextField opTimeField;
  private JdbTextField chkTimeField;
  private JdbTextField execTimeField;
  private JdbLabel oprNameLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel extrNameLabel;
  private JdbLabel oprNumLabel;

  // extended form components
  private JLabel cibNumLabel;
  private JLabel docDateLabel;
  private JLabel ttlQtyLabel;
  private JLabel ttlParValLabel;
  private JLabel opTimeLabel;
  private JLabel chkTimeLabel;
  private JLabel execTimeLabel;
  private JLabel oprLabel;
  private JLabel chkrLabel;
  private JLabel extrLabel;
  private JdbTextField parValField;
  private JLabel parValLabel;

  private JdbLabel progressDescLabel;
  private JLabel suspendedLabel;
  private JLabel cancelledLabel;

  private JPanel basicInfoPanel;
  private JPanel basicFillerPanel;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea = new JdbTextArea();

  private JPanel operatorPanel;
  private JPanel progressPanel;

  // menu items
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;

  // detail components
  private JPanel detailFooterNorthPanel;
  /**
   * Pick-list source for PROGRESS_DESC, mapping CODE to DESCRIPTION; prepared fills it from the
   * CIB_PROG code set.
   */
  private StorageDataSet progressCodeSet;

  private JMenuItem execMenuItem;
  private JPanel footerFillerPanel;

  // footer summary
  private JdbLabel ttlParValSumLabel;
  private JLabel footerTtlParValLabel;
  private JdbLabel ttlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  /**
   * Pick-list source shared by the EFFECTIVE, SUSPENDED and CANCELLED description columns, so one
   * load in prepared from the BOOLEAN code set serves all three.
   */
  private StorageDataSet booleanCodeSet;

  /**
   * Number of days back from today used to prefill the document date filter. It stays -1 when the
   * system parameter is missing or not an integer, and initializeFilter then leaves the filter
   * dates untouched.
   */
  private int defaultDocDays = -1;

  /**
   * Builds the components, packs the frame, then attaches the insert listener. An exception from
   * initComponents is printed and construction carries on with whatever was built before it.
   */
  public CardIssueBillFrame() {
    this.setBounds(0, 0, 730, 660);
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();
    // Added after initComponents has opened the master dataset with its columns, so inserted rows
    // can be stamped with the UNIT_ID, UNIT_CODE and UNIT_NAME columns defined there.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  /**
   * Defines the master and detail column lists, opens both datasets and lays out the form. Columns
   * are tied to the data model by setModel names such as CIB.CIB_NUM, and the Jdb components bind
   * by plain column name, so each setColumnName string below must match a column created here.
   */
  private void initComponents() throws Exception {

    // Created before the columns because the pick-list descriptors below hold them by reference;
    // their rows arrive later, in prepared.
    booleanCodeSet = new StorageDataSet();
    progressCodeSet = new StorageDataSet();

    Column column;

    // Hidden unit columns. UNIT_ID together with CIB_NUM is the master key set in prepareData, and
    // all three unit values are filled on insert by MasterDataSetEditListener.
    column = new Column();
    column.setVisible(0);
    column.setModel("CDB.UNIT_ID");
    Column unitIdColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("SYS_UNIT.UNIT_CODE");
    Column unitCodeColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("SYS_UNIT.UNIT_NAME");
    Column unitNameColumn = column;

    column = new Column();
    column.setModel("CIB.CIB_NUM");
    Column cibNumColumn = column;

    column = new Column();
    column.setModel("CIB.DOC_DATE");
    Column docDateColumn = column;

    column = new Column();
    column.setModel("CIB.PAR_VAL");
    Column parValColumn = column;

    column = new Column();
    column.setModel("CIB.TTL_QTY");
    Column ttlQtyColumn = column;

    column = new Column();
    column.setModel("CIB.TTL_PAR_VAL");
    Column ttlParValColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.OPR_ID");
    Column oprIdColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NUM");
    Column oprNumColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NAME");
    Column oprNameColumn = column;

    column = new Column();
    column.setModel("CIB.OP_TIME");
    Column opTimeColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.CHKR_ID");
    Column chkrIdColumn = column;

    column = new Column();
    column.setModel("CHKR.CHKR_NUM");
    Column chkrNumColumn = column;

    column = new Column();
    column.setModel("CHKR.CHKR_NAME");
    Column chkrNameColumn = column;

    column = new Column();
    column.setModel("CIB.CHK_TIME");
    Column chkTimeColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.EXTR_ID");
    Column extrIdColumn = column;

    column = new Column();
    column.setModel("EXTR.EXTR_NUM");
    Column extrNumColumn = column;

    column = new Column();
    column.setModel("EXTR.EXTR_NAME");
    Column extrNameColumn = column;

    column = new Column();
    column.setModel("CIB.EXEC_TIME");
    Column execTimeColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.EFFECTIVE");
    Column effectiveColumn = column;

    column = new Column();
    // Each description column looks up the row's code column (here EFFECTIVE) against CODE in the
    // code set and shows the matching DESCRIPTION.
    column.setPickList(new PickListDescriptor(booleanCodeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column effectiveDescColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.PROGRESS");
    Column progressColumn = column;

    column = new Column();
    column.setPickList(new PickListDescriptor(progressCodeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column progressDescColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.SUSPENDED");
    Column suspendedColumn = column;

    column = new Column();
    column.setPickList(new PickListDescriptor(booleanCodeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column suspendedDescColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB.CANCELLED");
    Column cancelledColumn = column;

    column = new Column();
    column.setPickList(new PickListDescriptor(booleanCodeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column cancelledDescColumn = column;

    column = new Column();
    column.setModel("CIB.REMARKS");
    Column remarksColumn = column;

    // Footer total: sums TTL_QTY with no grouping columns, so bills of 10, 20 and 5 cards give 35.
    // ttlQtySumLabel displays this column.
    column = new Column();
    column.setModel("CIB.TTL_QTY");
    column.setColumnName("TTL_QTY_SUM");
    column.setAgg(new AggDescriptor(null,"TTL_QTY",new SumAggOperator()));
    column.setCalcType(2);
    Column ttlQtySumColumn = column;

    // Same pattern for TTL_PAR_VAL; ttlParValSumLabel displays it.
    column = new Column();
    column.setModel("CIB.TTL_PAR_VAL");
    column.setColumnName("TTL_PAR_VAL_SUM");
    column.setAgg(new AggDescriptor(null,"TTL_PAR_VAL",new SumAggOperator()));
    column.setCalcType(2);
    Column ttlParValSumColumn = column;

    // The array order is the master dataset's column order. open comes after setColumns so the
    // dataset starts with this structure.
    masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn, cibNumColumn, docDateColumn, parValColumn, ttlQtyColumn, ttlParValColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn, extrIdColumn, extrNumColumn, extrNameColumn, execTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn, ttlParValSumColumn });
    masterDataSet.open();

    // Card range bounds. Together they are the detail key registered in prepareData, and
    // validateDetail trims, requires and orders them.
    column = new Column();
    column.setHeaderForeground(SystemColor.activeCaption);
    column.setModel("CIB_DTL.FROM_CARD_NUM");
    Column fromCardNumColumn = column;

    column = new Column();
    column.setHeaderForeground(SystemColor.activeCaption);
    column.setModel("CIB_DTL.TO_CARD_NUM");
    Column toCardNumColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CIB_DTL.LINE_NUM");
    Column lineNumColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column.setCalcType(2);
    column.setScale(0);
    column.setPrecision(6);
    column.setDataType(Variant.BIGDECIMAL);
    column.setColumnName("MAX_LINE_NUM");
    Column maxLineNumColumn = column;

    // Not editable because validateDetail computes QTY from the card range on every save of a
    // detail row.
    column = new Column();
    column.setEditable(false);
    column.setModel("CIB_DTL.QTY");
    Column qtyColumn = column;

    column = new Column();
    column.setModel("CIB_DTL.REMARKS");
    Column detailRemarksColumn = column;

    detailDataSet.setColumns(new Column[] { fromCardNumColumn, toCardNumColumn, lineNumColumn, maxLineNumColumn, qtyColumn, detailRemarksColumn });
    detailDataSet.open();

    // Extra height from resizing is split evenly between the list and the form.
    this.mainPane.setResizeWeight(0.5);

    this.setTitle(DataModel.getDefault().getCaption("CIB"));
    // Pane sizes are multiples of the table row height, so they follow the font size rather than
    // fixed pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));

    this.formPane.setResizeWeight(0);

    // Zero-width columns hold components and the width-5 columns are spacers. This places three
    // label/field pairs at grid columns 1-2, 4-5 and 7-8.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] {0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(gridBagLayout1);

    this.cibNumLabel = new JLabel();
    this.masterPanel.add(cibNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.cibNumLabel.setText(DataModel.getDefault().getLabel("CIB.CIB_NUM"));

    this.cibNumField = new JdbTextField();
    this.cibNumField.setDataSet(this.masterDataSet);
    // Starts read-only. prepareData also enters this field in masterComponents with the
    // DOC_NUMBER_EDITABLE setting for CIB.
    this.cibNumField.setEditable(false);
    this.cibNumField.setColumnName("CIB_NUM");
    this.masterPanel.add(cibNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.docDateLabel = new JLabel();
    this.masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.docDateLabel.setText(DataModel.getDefault().getLabel("CIB.DOC_DATE"));

    this.docDateField = new JdbTextField();
    this.docDateField.setEditable(false);
    this.masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.docDateField.setDataSet(this.masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");

    this.parValLabel = new JLabel();
    this.parValLabel.setText(DataModel.getDefault().getLabel("CIB.PAR_VAL"));
    this.masterPanel.add(parValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.parValField = new JdbTextField();
    this.parValField.setDataSet(this.masterDataSet);
    this.parValField.setColumnName("PAR_VAL");
    this.masterPanel.add(parValField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Basic info tab. Its fields show totals and timestamps and are all read-only; alternating
    // width-5 rows and columns act as spacing.
    this.basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.basicInfoPanel.setLayout(gridBagLayout2);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

    this.ttlQtyLabel = new JLabel();
    this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("CIB.TTL_QTY"));
    this.basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.ttlQtyField = new JdbTextField();
    this.ttlQtyField.setDataSet(this.masterDataSet);
    this.ttlQtyField.setColumnName("TTL_QTY");
    this.ttlQtyField.setEditable(false);
    this.ttlQtyField.setColumns(10);
    this.basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.ttlParValLabel = new JLabel();
    this.ttlParValLabel.setText(DataModel.getDefault().getLabel("CIB.TTL_PAR_VAL"));
    this.basicInfoPanel.add(ttlParValLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.ttlParValField = new JdbTextField();
    this.ttlParValField.setDataSet(this.masterDataSet);
    this.ttlParValField.setColumnName("TTL_PAR_VAL");
    this.ttlParValField.setEditable(false);
    this.ttlParValField.setColumns(10);
    this.basicInfoPanel.add(ttlParValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(DataModel.getDefault().getLabel("CIB.OP_TIME"));
    this.basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.opTimeField = new JdbTextField();
    this.opTimeField.setDataSet(this.masterDataSet);
    this.opTimeField.setColumnName("OP_TIME");
    this.opTimeField.setEditable(false);
    this.opTimeField.setColumns(10);
    this.basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.chkTimeLabel = new JLabel();
    this.chkTimeLabel.setText(DataModel.getDefault().getLabel("CIB.CHK_TIME"));
    this.basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.chkTimeField = new JdbTextField();
    this.chkTimeField.setDataSet(this.masterDataSet);
    this.chkTimeField.setEditable(false);
    this.chkTimeField.setColumns(10);
    this.chkTimeField.setColumnName("CHK_TIME");
    this.basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.execTimeLabel = new JLabel();
    this.execTimeLabel.setText(DataModel.getDefault().getLabel("CIB.EXEC_TIME"));
    this.basicInfoPanel.add(execTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.execTimeField = new JdbTextField();
    this.execTimeField.setDataSet(this.masterDataSet);
    this.execTimeField.setEditable(false);
    this.execTimeField.setColumnName("EXEC_TIME");
    this.execTimeField.setColumns(10);
    this.basicInfoPanel.add(execTimeField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicFillerPanel = new JPanel();
    // Spans all seven columns with vertical weight 1, taking the leftover height so the fields
    // stay at the top of the tab.
    this.basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(0, 6, 7, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    // The remarks tab holds a single scrolling text area bound to the master REMARKS column.
    this.detailPane.addTab(DataModel.getDefault().getCaption("CIB.REMARKS"), null, remarksPanel, null);

    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);

    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);

    this.detailFooterNorthPanel = new JPanel();
    this.detailFooterNorthPanel.setLayout(new BorderLayout());
    this.detailFooterPanel.add(this.detailFooterNorthPanel, BorderLayout.NORTH);

    // build menu

    this.confirmMenuItem = new JMenuItem();
    // setAction copies the action's NAME onto the item, so for items where setAction comes after
    // setText, the caption shown is the one given in the action's constructor.
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    this.confirmMenuItem.setAction(confirmAction);
    this.extOpMenu.add(confirmMenuItem);

    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(redoAction);
    this.extOpMenu.add(redoMenuItem);

    this.extOpMenu.addSeparator();

    this.checkMenuItem = new JMenuItem();
    this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    this.checkMenuItem.setAction(checkAction);
    this.extOpMenu.add(checkMenuItem);

    this.uncheckMenuItem = new JMenuItem();
    this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    this.uncheckMenuItem.setAction(uncheckAction);
    this.extOpMenu.add(uncheckMenuItem);

    this.extOpMenu.addSeparator();

    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(suspendAction);
    this.extOpMenu.add(suspendMenuItem);

    this.resumeMenuItem = new JMenuItem();
    // Here setText runs after setAction, so the caption from this call is the one shown.
    this.resumeMenuItem.setAction(resumeAction);
    this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(resumeMenuItem);

    this.extOpMenu.addSeparator();

    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(abolishAction);
    this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(abolishMenuItem);

    this.extOpMenu.addSeparator();

    this.execMenuItem = new JMenuItem();
    this.execMenuItem.setAction(execAction);
    // The action's own name comes from getLabel, while this later setText uses getCaption, and
    // this caption is what the menu shows.
    this.execMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    this.extOpMenu.add(execMenuItem);

    this.progressPanel = new JPanel();
    // Left side of the form footer: the progress description, plus red suspended and cancelled
    // markers whose visibility showRowStatus sets from the current row.
    this.formFooterPanel.add(progressPanel, BorderLayout.WEST);

    this.progressDescLabel = new JdbLabel();
    this.progressPanel.add(progressDescLabel);
    this.progressDescLabel.setDataSet(this.masterDataSet);
    this.progressDescLabel.setColumnName("PROGRESS_DESC");

    this.suspendedLabel = new JLabel();
    this.suspendedLabel.setForeground(SystemColor.RED);
    this.progressPanel.add(suspendedLabel);
    this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    this.cancelledLabel = new JLabel();
    this.cancelledLabel.setForeground(SystemColor.RED);
    this.progressPanel.add(cancelledLabel);
    this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    this.operatorPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    this.operatorPanel.setLayout(gridBagLayout3);
    // Right side of the form footer: number and name labels bound to the OPR, CHKR and EXTR
    // columns of the current master row.
    this.formFooterPanel.add(operatorPanel, BorderLayout.EAST);

    this.oprLabel = new JLabel();
    this.operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    this.oprNumLabel = new JdbLabel();
    this.oprNumLabel.setDataSet(this.masterDataSet);
    this.oprNumLabel.setColumnName("OPR_NUM");
    this.operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.oprNameLabel = new JdbLabel();
    this.operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel.setDataSet(this.masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");

    this.chkrLabel = new JLabel();
    this.operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(this.masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    this.operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.chkrNameLabel = new JdbLabel();
    this.operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.chkrNameLabel.setDataSet(this.masterDataSet);
    this.chkrNameLabel.setColumnName("CHKR_NAME");

    this.extrLabel = new JLabel();
    this.operatorPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));

    JdbLabel extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(this.masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    this.operatorPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.extrNameLabel = new JdbLabel();
    this.operatorPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.extrNameLabel.setDataSet(this.masterDataSet);
    this.extrNameLabel.setColumnName("EXTR_NAME");

    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    // Detail footer row with the two aggregate totals; the filler at column 6 takes the spare
    // width so the totals sit at the left.
    this.footerExtendedPanel.setLayout(gridBagLayout5);

    this.footerTtlQtyLabel = new JLabel();
    this.footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("CIB.TTL_QTY"));
    this.footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.ttlQtySumLabel = new JdbLabel();
    this.ttlQtySumLabel.setText("0");
    this.ttlQtySumLabel.setDataSet(this.masterDataSet);
    this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.footerTtlParValLabel = new JLabel();
    this.footerTtlParValLabel.setText(DataModel.getDefault().getLabel("CIB.TTL_PAR_VAL"));
    this.footerExtendedPanel.add(footerTtlParValLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.ttlParValSumLabel = new JdbLabel();
    this.ttlParValSumLabel.setText("0");
    this.ttlParValSumLabel.setDataSet(this.masterDataSet);
    this.ttlParValSumLabel.setColumnName("TTL_PAR_VAL_SUM");
    this.footerExtendedPanel.add(ttlParValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * Runs one workflow operation on the current bill or, when more than one list row is selected,
   * on each selected bill in turn. Keys are gathered before the worker starts. The worker calls
   * the CardIssueBill method chosen by the action's class, and the hook loads each returned record
   * set back into its row and then refreshes the action states.
   */
  private void executeAction(final Action action) {
    final int[] rows = this.listTable.getSelectedRows();
    // The current internal row is saved so both the walk below and the hook can put the cursor
    // back on it.
    final long ir = this.masterDataSet.getInternalRow();
    // A single selection leaves irs and keys null; the worker then builds the key from the current
    // row when it makes the call.
    final long[] irs = rows.length > 1? new long[rows.length]: null;
    final Object[] keys = irs != null? new Object[irs.length]: null;
    if (irs != null) {
      // While the cursor walks the selection, masterLoading is set and dataset events are off,
      // so row-change handlers do not reload the form for every row visited. The finally block
      // restores both flags and the original row.
      boolean oml = masterLoading;
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        for (int i = 0; i < irs.length; i++) {
          // List selection indexes are used as dataset row positions. The internal row is recorded
          // so the hook can go back to the same record when loading results.
          masterDataSet.goToRow(rows[i]);
          irs[i] = masterDataSet.getInternalRow();
          keys[i] = buildKey();
        }
      } finally {
        masterDataSet.goToInternalRow(ir);
        masterLoading = oml;
        masterDataSet.enableDataSetEvents(true);
      }
    }
    worker.setWorker(new WireWorker.Worker() { public Object work() throws Throwable {
      String methodName = "";

      // Dispatch is by the action's class. An action not matched here leaves methodName empty, and
      // getMethod then throws NoSuchMethodException.
      if (action instanceof CardIssueBillFrame.ConfirmAction) methodName = "confirm";
      else if (action instanceof CardIssueBillFrame.RedoAction) methodName = "redo";
      else if (action instanceof CardIssueBillFrame.CheckAction) methodName = "check";
      else if (action instanceof CardIssueBillFrame.UncheckAction) methodName = "uncheck";
      else if (action instanceof CardIssueBillFrame.SuspendAction) methodName = "suspend";
      else if (action instanceof CardIssueBillFrame.ResumeAction) methodName = "resume";
      else if (action instanceof CardIssueBillFrame.AbolishAction) methodName = "abolish";
      else if (action instanceof CardIssueBillFrame.ExecAction) methodName = "execute";

      // Every operation shares the signature (Object key, VariantHolder resultSet, VariantHolder
      // errCode) and returns a Boolean success flag, which lets one reflective call serve all
      // eight actions.
      final Method m = CardIssueBill.class.getMethod(
        methodName, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });
      VariantHolder errCode = new VariantHolder();
      VariantHolder resultSet = new VariantHolder();

      // The stub is bound to the default consumer's session, so the calls run under the logged-in
      // user.
      CardIssueBill cibs = (
        new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(CardIssueBill.class));

      if (irs != null) {
        Object[] rss = new Object[irs.length];
        for (int i = 0; i < irs.length; i++) {
          // A fresh three-slot array, with a TransientRecordSet in the first slot, is set before
          // each call so one bill's results never carry into the next.
          resultSet.value = new RecordSet[] { new TransientRecordSet(), null, null };
          // A false result ends the whole job with the server's error text. In a multi-row run,
          // bills before the failing one have already been processed, and the later ones are never
          // sent.
          if (!((Boolean)(
                m.invoke(cibs, keys[i], resultSet, errCode)
              )).booleanValue()) {
            throw new RemoteException((String)errCode.value);
          }
          rss[i] = resultSet.value;
        }
        // Element i holds the RecordSet[] for selected row i, matching irs[i] in the hook.
        return rss;
      } else {
        resultSet.value = new RecordSet[] { new TransientRecordSet(), null, null };
        if (!((Boolean)(
              m.invoke(cibs, buildKey(), resultSet, errCode)
            )).booleanValue()) {
          throw new RemoteException((String)errCode.value);
        }
        return resultSet.value;
      }
    }});
    worker.setHook(new WireWorker.Hook() { public void hook(Object result) {
      // Clearing the hook keeps it from being applied again to a later job on the same shared
      // worker.
      worker.setHook(null);
      // Same guarded walk as above: masterLoading and the paused events stop row moves from
      // reloading the form while each bill's results load at its own internal row. The finally
      // block then restores the original row and flags.
      if (irs != null) {
        boolean oml = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        try {
          for (int i = 0; i < irs.length; i++) {
            masterDataSet.goToInternalRow(irs[i]);
            loadEntity(((RecordSet[])((Object[])result)[i]));
          }
        } finally {
          masterDataSet.goToInternalRow(ir);
          masterLoading = oml;
          masterDataSet.enableDataSetEvents(true);
        }
      } else {
        loadEntity((RecordSet[])result);
      }
      // Refreshes action enablement against the reloaded data.
      showStatus();
    }});
    worker.start();
  }

  /**
   * Sets the entity class and key columns, reads settings and fetches the code tables. The
   * returned array has the layout prepared reads: index 0 holds BOOLEAN codes and index 1 holds
   * CIB_PROG codes.
   */
  protected Object prepareData() throws Exception {
    entityClass = CardIssueBill.class;
    keyColumns = new String[] { "UNIT_ID", "CIB_NUM" };
    // Detail rows are identified by their card range, so two lines with the same from and to
    // numbers share a key.
    detailKeyColumns.put(detailDataSet, new String[] { "FROM_CARD_NUM", "TO_CARD_NUM" });

    try {
      // Any failure here, such as a missing or non-numeric parameter, is swallowed and leaves
      // defaultDocDays at -1.
      defaultDocDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) { }

    RecordSet[] resultSets = new RecordSet[] {
          SysCodeHelper.getRecordSet("BOOLEAN")
        , SysCodeHelper.getRecordSet("CIB_PROG")
        , null
     };
    // The number field is entered with true only when the DOC_NUMBER_EDITABLE pattern table yields
    // a true value for CIB.
    masterComponents.put(cibNumField, BoolStr.getBoolean(
          new PatternedCodeTable(SysParameterHelper.getValue(
          "DOC_NUMBER_EDITABLE")).get(new String[] { "CIB" }, null)));
    return resultSets;
  }

  /**
   * Hides both status markers until showRowStatus decides them, then fills the two pick-list code
   * sets so the description columns can resolve their codes.
   */
  protected void prepared(Object result) {
    RecordSet[] resultSets = (RecordSet[])result;
    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);
    DataSetHelper.loadFromRecordSet(this.booleanCodeSet, resultSets[0]);
    DataSetHelper.loadFromRecordSet(this.progressCodeSet, resultSets[1]);
  }

  /**
   * Gives the OPR_NUM, CHKR_NUM and EXTR_NUM filter conditions a picker that opens the personnel
   * selection dialog for the session's owner unit.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
          "OPR_NUM"
        , "CHKR_NUM"
        , "EXTR_NUM"
    }, new ConditionValuePickable() {
      public boolean pick(ConditionItem ci, VariantHolder<Object> value) {
        Object v = null;
        RecordSet rs = null;
        if (ci.name.equals("OPR_NUM") || ci.name.equals("CHKR_NUM") || ci.name.equals("EXTR_NUM")) {
          if ((rs = SysOwnerPersonnelSelectDialog.select(CardIssueBillFrame.this
            , (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")
            , "US", null, true, true)) != null) {
            // Several chosen people become a String[] of their PRSNL_NUM values, in dialog order;
            // a single choice becomes a plain String.
            if (rs.recordCount() > 1) {
              v = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])v)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
              }
            } else {
              v = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // A cancelled dialog leaves v null, so the condition value is left as it was and false is
        // returned.
        if (v != null) value.value = v;
        return v != null? true: false;
    }});
  }

  /**
   * Each of the four base privileges comes from its own check against Global.UNKNOWN_ID, and one
   * error holder is shared across the calls.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder ec = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_VIEW", Global.UNKNOWN_ID, ec);
    canInsert = SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_ADD", Global.UNKNOWN_ID, ec);
    canModify = SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_MODIFY", Global.UNKNOWN_ID, ec);
    canDelete = SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_DELETE", Global.UNKNOWN_ID, ec);
  }

  /**
   * After the base update, a list that is empty and has no new row being edited has no bill to act
   * on, so all eight workflow actions are disabled. Otherwise their states are left as they are.
   */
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

  /**
   * Example: a PG bill that is suspended returns false, as does a PG bill that is cancelled.
   */
  @Override
  protected boolean canModifyRow() {
    String progCode = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
    // non-draft document cannot be modified
    if (progCode.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example: an unsuspended, uncancelled CN bill may be deleted, while any CK bill may not.
   */
  protected boolean canDeleteRow() {
    String progCode = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
    // only PG or CN documents that are neither suspended nor cancelled can be deleted
    if ((progCode.equals("PG") || progCode.equals("CN")) && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Shows the markers for the current row and sets the eight workflow actions. While the form has
   * unsaved changes, all of them stay disabled. With one row selected, each action follows that
   * row; with several, each starts enabled and is ANDed across every selected row, so one failing
   * row disables that action for the whole selection.
   */
  protected void showRowStatus() {
    String progCode = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);

    boolean confirmable = false;
    boolean redoable = false;
    boolean checkable = false;
    boolean uncheckable = false;
    boolean suspendable = false;
    boolean resumable = false;
    boolean abolishable = false;
    boolean exec = false;

    VariantHolder ec = new VariantHolder();

    // Actions are only offered on saved data; with pending edits every flag keeps its false
    // default.
    if (!isModified()) {
      if (this.listTable.getSelectedRowCount() > 1) {
        boolean oml = this.masterLoading;
        this.masterLoading = true;
        this.masterDataSet.enableDataSetEvents(false);
        // The row position is saved and events are paused, as in executeAction, so walking the
        // selection does not reload the form for each row.
        int r = this.masterDataSet.getRow();
        try {
          int[] selectedRows = this.listTable.getSelectedRows();

          confirmable = true;
          redoable = true;
          checkable = true;
          uncheckable = true;
          suspendable = true;
          resumable = true;
          abolishable = true;
          exec = true;

          // Example: selecting one PG and one CN bill turns confirm off at the CN row and redo off
          // at the PG row. Suspend can stay on if neither bill is EX, suspended or cancelled.
          for (int i : selectedRows) {
            this.masterDataSet.goToRow(i);
            String rowProgCode = this.masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
            boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

            // non-draft document cannot be confirmed
            confirmable = confirmable && rowProgCode.equals("PG")
                && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_CONFIRM", Global.UNKNOWN_ID, ec);
            // non-confirmed document cannot be redone
            redoable = redoable && rowProgCode.equals("CN")
                && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_REDO", Global.UNKNOWN_ID, ec);
            // unapproved document cannot be checked
            checkable = checkable && rowProgCode.equals("CN")
                && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_CHECK", Global.UNKNOWN_ID, ec);
            // unchecked document cannot be unchecked
            uncheckable = uncheckable && rowProgCode.equals("CK")
                && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_UNCHECK", Global.UNKNOWN_ID, ec);

            // Suspending is refused for EX bills and for bills already suspended or cancelled.
            // Because each flag is ANDed first, the privilege call is skipped once the flag is
            // false.
            suspendable = suspendable && !rowSuspended && !rowCancelled
                && !rowProgCode.equals("EX")
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_SUSPEND", Global.UNKNOWN_ID, ec);
            // Resume needs the row to be suspended and not cancelled, whatever its progress code.
            resumable = resumable && rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_RESUME", Global.UNKNOWN_ID, ec);
            // Abolish ignores the suspended flag: any PG, CN or CK bill that is not cancelled
            // qualifies.
            abolishable = abolishable && !rowCancelled
                && (rowProgCode.equals("PG") || rowProgCode.equals("CN") || rowProgCode.equals("CK"))
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_ABOLISH", Global.UNKNOWN_ID, ec);

            // Run requires CK progress with neither suspended nor cancelled set.
            exec = exec && rowProgCode.equals("CK") && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_EXECUTE", Global.UNKNOWN_ID, ec);
          }
        } finally {
          // Restored by position, since the walk also moved the cursor by position.
          this.masterDataSet.goToRow(r);
          this.masterDataSet.enableDataSetEvents(true);
          this.masterLoading = oml;
        }
      } else {
        // non-draft document cannot be confirmed
        confirmable = progCode.equals("PG") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_CONFIRM", Global.UNKNOWN_ID, ec);
        // non-confirmed document cannot be redone
        redoable = progCode.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_REDO", Global.UNKNOWN_ID, ec);
        // unapproved document cannot be checked
        checkable = progCode.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_CHECK", Global.UNKNOWN_ID, ec);
        // unchecked document cannot be unchecked
        uncheckable = progCode.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_UNCHECK", Global.UNKNOWN_ID, ec);

        // Same suspend, resume, abolish and run rules as the multi-row branch, applied to the
        // values read at the top of the method from the current row.
        suspendable = !suspended && !cancelled && !progCode.equals("EX")
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_SUSPEND", Global.UNKNOWN_ID, ec);
        resumable = suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_RESUME", Global.UNKNOWN_ID, ec);
        abolishable = !cancelled && (progCode.equals("PG") || progCode.equals("CN") || progCode.equals("CK"))
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_ABOLISH", Global.UNKNOWN_ID, ec);

        exec = progCode.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_ISSUE_BILL_EXECUTE", Global.UNKNOWN_ID, ec);
      }
    }

    // Each pair first flips the action to the opposite state, so the second call always changes
    // the value and AbstractAction fires a property change for it.
    this.confirmAction.setEnabled(!confirmable);
    this.confirmAction.setEnabled(confirmable);

    this.redoAction.setEnabled(!redoable);
    this.redoAction.setEnabled(redoable);

    this.checkAction.setEnabled(!checkable);
    this.checkAction.setEnabled(checkable);

    this.uncheckAction.setEnabled(!uncheckable);
    this.uncheckAction.setEnabled(uncheckable);

    this.suspendAction.setEnabled(!suspendable);
    this.suspendAction.setEnabled(suspendable);

    this.resumeAction.setEnabled(!resumable);
    this.resumeAction.setEnabled(resumable);

    this.abolishAction.setEnabled(!abolishable);
    this.abolishAction.setEnabled(abolishable);

    this.execAction.setEnabled(!exec);
    this.execAction.setEnabled(exec);
  }

  /**
   * With defaultDocDays at 7, the TO date becomes today and the FROM date six days earlier, a
   * seven-day range that includes today. Each bound is set only if the filter has that column, and
   * a value of 0 or below leaves both untouched.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    if (defaultDocDays > 0) {
      Calendar cal = Calendar.getInstance();

      String col = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(col) != null)
        filterDataSet.setDate(col, new Date(cal.getTimeInMillis()));

      col = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(col) != null) {
        // Subtracting days minus one counts today as the first day; with a setting of 1, both
        // bounds are today.
        cal.add(Calendar.DAY_OF_MONTH, -(defaultDocDays - 1));
        filterDataSet.setDate(col, new Date(cal.getTimeInMillis()));
      }
    }
  }

  /**
   * Registers the print of the current bill by unit and number before any report is built. A
   * refusal stops reporting with the returned message as a RuntimeException.
   */
  protected void prepareReport() {
    VariantHolder ec = new VariantHolder();
    if (!DocPrintHelper.register("CIB", this.masterDataSet.getBigDecimal("UNIT_ID")
      , this.masterDataSet.getString("CIB_NUM"), ec)) {
      throw new RuntimeException((String)ec.value);
    }
  }

  /**
   * detailIndex in the report properties counts from 1, so a value of 1 selects
   * detailDataSets.get(0). A missing or non-numeric value makes parseInt throw.
   */
  protected Object buildReportDataSource(String reportName) {
    return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("CIB", reportName, "detailIndex")) - 1);
  }

  /**
   * No master-level checks; master rows are accepted as entered.
   */
  protected void validateMaster(ReadWriteRow mr, ReadRow oldmr) throws Exception {
  }

  /**
   * Checks only rows of detailDataSet. Both bounds must be non-blank after trimming, the same
   * length and in order; the trimmed values are written back, QTY is derived, and new or
   * unnumbered lines get the next line number. On each failure the detail tab is brought forward
   * so the message points at a visible row.
   */
  protected void validateDetail(DataSet ds, ReadWriteRow dr, ReadRow oldDr) throws Exception {
    if (ds == this.detailDataSet) {
      String fromCardNum = dr.getString("FROM_CARD_NUM").trim();
      if (fromCardNum.length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(dr.getColumn("FROM_CARD_NUM"), this.detailTable);
      }
      dr.setString("FROM_CARD_NUM", fromCardNum);

      String toCardNum = dr.getString("TO_CARD_NUM").trim();
      if (toCardNum.length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(dr.getColumn("TO_CARD_NUM"), this.detailTable);
      }
      dr.setString("TO_CARD_NUM", toCardNum);

      // Equal length makes string order match numeric order for same-width digit strings: 00010 to
      // 00019 passes, 00020 to 00019 fails on order, and 99 to 100 fails on length.
      if (fromCardNum.length() != toCardNum.length()
          || fromCardNum.compareTo(toCardNum) > 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new Exception(resourceBundle.getString("MSG_INVALID_CARD_NUMBER_FORMAT"));
      }

      // QTY is overwritten with the size CodeInRangeGenerator reports for the two bounds, which is
      // why the column is not editable.
      dr.setBigDecimal("QTY", new BigDecimal((new CodeInRangeGenerator(fromCardNum, toCardNum)).size()));

      // A row being inserted always gets MAX_LINE_NUM plus one, even if LINE_NUM is set; an
      // existing row keeps its number unless it is null.
      if (dr.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        dr.setBigDecimal("LINE_NUM"
          , ds.getBigDecimal("MAX_LINE_NUM")
              .add(BigDecimal.ONE));
      }
    }
  }

  /**
   * Stamps each newly inserted bill with the owner unit from the consumer environment, so UNIT_ID,
   * part of the master key, comes from the session rather than from user input.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet ds) {
      ds.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      ds.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      ds.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    }
  }

  /**
   * Field initializers run before the constructor body, so these action instances already exist
   * when initComponents attaches them to menu items. executeAction recognises them by class and
   * showRowStatus toggles them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Each action class below only hands itself to executeAction, which maps its class to the remote
   * method name; this one maps to confirm.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(confirmAction);
    }
  } // ConfirmAction

  private RedoAction redoAction = new RedoAction();

  /**
   * Maps to the remote redo method.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(redoAction);
    }
  } // RedoAction

  private CheckAction checkAction = new CheckAction();

  /**
   * Maps to the remote check method.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(checkAction);
    }
  } // CheckAction

  private UncheckAction uncheckAction = new UncheckAction();

  /**
   * Maps to the remote uncheck method.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(uncheckAction);
    }
  } // UncheckAction

  private SuspendAction suspendAction = new SuspendAction();

  /**
   * Maps to the remote suspend method.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(suspendAction);
    }
  } // SuspendAction

  private ResumeAction resumeAction = new ResumeAction();

  /**
   * Maps to the remote resume method.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(resumeAction);
    }
  } // ResumeAction

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Maps to the remote abolish method, but only after the user confirms the prompt.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }
    public void actionPerformed(ActionEvent e) {
      // option type 0 = yes/no, message type 3 = question; answer 0 = yes
      if (JOptionPane.showConfirmDialog(CardIssueBillFrame.this
            , MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT")
                , DataModel.getDefault().getCaption("CIB"))
            , CardIssueBillFrame.this.getTitle()
            , 0
            , 3) != 0) {
        // Any answer other than yes, including closing the dialog, returns without contacting the
        // server.
        return;
      }
      executeAction(abolishAction);
    }
  } // AbolishAction

  private ExecAction execAction = new ExecAction();

  /**
   * Maps to the remote execute method; its name is taken with getLabel rather than getCaption.
   */
  private class ExecAction extends AbstractAction {
    ExecAction() {
      super(DataModel.getDefault().getLabel("RUN"), null);
    }
    public void actionPerformed(ActionEvent e) {
      executeAction(execAction);
    }
  } // ExecAction

} // CardIssueBillFrame
