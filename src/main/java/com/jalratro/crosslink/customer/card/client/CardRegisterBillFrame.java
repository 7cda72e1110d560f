/*
 * Swing master-detail editor for CRB bills, where each bill has a header with card status, par
 * value and totals and detail lines that each give a from/to card number range. jbInit binds the
 * master and detail columns to the widgets and menus. prepareData fetches code tables and
 * parameters off the form, and prepared then loads them into the pick-list data sets.
 * showRowStatus enables each of the eight workflow actions from PROGRESS, SUSPENDED, CANCELLED and
 * the user's privileges. Each action passes the selected bills' keys through runBillAction to the
 * CardRegisterBill method of the same name, then reloads the returned records into their rows.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.CardRegisterBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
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

public class CardRegisterBillFrame extends MasterDetailFrame {
  /**
   * Messages for this frame, read from the Res bundle in this class's own package; validateDetail
   * uses it for the card number range error.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle(CardRegisterBillFrame.class.getPackage().getName() + ".Res");
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlParValLabel;
  private JdbTextField ttlParValField;
  /**
   * Number of days the document-date filter spans by default; -1 stays if the parameter is missing
   * or not an integer, and initializeFilter then sets no dates.
   */
  private int defaultDaysInDocFilter = -1;
  /**
   * The eight action instances are built by field initializers, which run before the constructor
   * body, so jbInit can attach them to menu items; runBillAction and the action classes pass these
   * same instances around.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private ExecAction execAction = new ExecAction();
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField crbNumField;
  private JLabel crbNumLabel;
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
  private JPanel basicSpacerPanel;
  private JPanel eastFooterPanel;
  private JPanel westFooterPanel;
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
  private JPanel northFooterPanel;
  private JLabel cardStatusLabel;
  private JdbComboBox cardStatusComboBox;
  private JLabel parValLabel;
  private JdbTextField parValField;
  private JLabel extrLabel;
  private JdbLabel extrNameLabel;
  private StorageDataSet booleanDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet cardStatusDataSet;
  private JMenuItem execMenuItem;
  private JPanel footerFillerPanel;
  private JdbLabel ttlParValSumLabel;
  private JLabel ttlParValFooterLabel;
  private JdbLabel ttlQtySumLabel;
  private JLabel ttlQtyFooterLabel;

  /**
   * The bounds are set first, but the pack call below resizes the frame to its components'
   * preferred sizes.
   */
  public CardRegisterBillFrame() {
    setBounds(0, 0, 730, 660);
    try {
      jbInit();
    }
    catch (Exception e) {
      // A failure in jbInit is only printed, so the frame still opens, possibly with some widgets
      // missing.
      e.printStackTrace();
    }
    pack();
    // Added after jbInit has set up and opened the master data set, so inserted() fills defaults
    // for every new bill row.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  /**
   * Builds the columns of both data sets, the header, tab and footer widgets, and the
   * extended-operation menu; the three pick-list data sets stay empty here and are filled later by
   * prepared().
   */
  private void jbInit() throws Exception {
    booleanDataSet = new StorageDataSet();
    cardStatusDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();

    // Master data set configuration

    Column c0 = new Column();
    c0.setVisible(0);
    c0.setModel("CRB.UNIT_ID");
    Column c1 = new Column();
    c1.setVisible(0);
    c1.setModel("SYS_UNIT.UNIT_CODE");
    Column c2 = new Column();
    c2.setVisible(0);
    c2.setModel("SYS_UNIT.UNIT_NAME");
    Column c3 = new Column();
    c3.setModel("CRB.CRB_NUM");
    Column c4 = new Column();
    c4.setModel("CRB.DOC_DATE");
    Column c5 = new Column();
    c5.setModel("CRB.PAR_VAL");
    Column c6 = new Column();
    c6.setVisible(0);
    c6.setModel("CRB.CARD_STATUS");
    // Display column for the card status: the pick list matches its CODE to CARD_STATUS and shows
    // DESCRIPTION, so the combo box edits the hidden code through this description.
    Column c7 = new Column();
    c7.setPickList(new PickListDescriptor(cardStatusDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"CARD_STATUS"}, "DESCRIPTION", true));
    c7.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
    Column c8 = new Column();
    c8.setModel("CRB.TTL_QTY");
    Column c9 = new Column();
    c9.setModel("CRB.TTL_PAR_VAL");
    Column c10 = new Column();
    c10.setVisible(0);
    c10.setModel("CRB.OPR_ID");
    Column c11 = new Column();
    c11.setModel("OPR.OPR_NUM");
    Column c12 = new Column();
    c12.setModel("OPR.OPR_NAME");
    Column c13 = new Column();
    c13.setModel("CRB.OP_TIME");
    Column c14 = new Column();
    c14.setVisible(0);
    c14.setModel("CRB.CHKR_ID");
    Column c15 = new Column();
    c15.setModel("CHKR.CHKR_NUM");
    Column c16 = new Column();
    c16.setModel("CHKR.CHKR_NAME");
    Column c17 = new Column();
    c17.setModel("CRB.CHK_TIME");
    Column c18 = new Column();
    c18.setVisible(0);
    c18.setModel("CRB.EXTR_ID");
    Column c19 = new Column();
    c19.setModel("EXTR.EXTR_NUM");
    Column c20 = new Column();
    c20.setModel("EXTR.EXTR_NAME");
    Column c21 = new Column();
    c21.setModel("CRB.EXEC_TIME");
    Column c22 = new Column();
    c22.setVisible(0);
    c22.setModel("CRB.EFFECTIVE");
    Column c23 = new Column();
    // The same BOOLEAN code data set serves the EFFECTIVE, SUSPENDED and CANCELLED descriptions,
    // each mapped through its own destination column.
    c23.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    c23.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column c24 = new Column();
    c24.setVisible(0);
    c24.setModel("CRB.PROGRESS");
    Column c25 = new Column();
    c25.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
    c25.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column c26 = new Column();
    c26.setVisible(0);
    c26.setModel("CRB.SUSPENDED");
    Column c27 = new Column();
    c27.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    c27.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column c28 = new Column();
    c28.setVisible(0);
    c28.setModel("CRB.CANCELLED");
    Column c29 = new Column();
    c29.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
    c29.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column c30 = new Column();
    c30.setModel("CRB.REMARKS");

    // Footer total: an aggregate column named TTL_QTY_SUM that sums TTL_QTY with no grouping
    // columns given; ttlQtySumLabel shows it.
    Column c31 = new Column();
    c31.setModel("CRB.TTL_QTY");
    c31.setColumnName("TTL_QTY_SUM");
    c31.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    c31.setCalcType(2);
    
    Column c32 = new Column();
    c32.setModel("CRB.TTL_PAR_VAL");
    c32.setColumnName("TTL_PAR_VAL_SUM");
    c32.setAgg(new AggDescriptor(null, "TTL_PAR_VAL", new SumAggOperator()));
    c32.setCalcType(2);

    // The array order, not the variable order, sets the column order; PAR_VAL (c5) is placed after
    // the two card status columns.
    masterDataSet.setColumns(new Column[] {c0, c1, c2, c3, c4, c6, c7, c5, c8, c9, c10,
      c11, c12, c13, c14, c15, c16, c17, c18, c19, c20, c21, c22, c23, c24, c25, c26, c27,
      c28, c29, c30, c31, c32});

    // The master data set is opened before the detail columns are defined, and both must be open
    // before widgets read them.
    masterDataSet.open();

    // Detail data set configuration

    Column c33 = new Column();
    c33.setHeaderForeground(SystemColor.activeCaption);
    c33.setModel("CRB_DTL.FROM_CARD_NUM");
    Column c34 = new Column();
    c34.setHeaderForeground(SystemColor.activeCaption);
    c34.setModel("CRB_DTL.TO_CARD_NUM");
    Column c35 = new Column();
    c35.setVisible(0);
    c35.setModel("CRB_DTL.LINE_NUM");
    Column c36 = new Column();
    c36.setVisible(0);
    // Hidden MAX_LINE_NUM aggregate, the maximum LINE_NUM over the detail rows; validateDetail
    // adds one to it to number a new line.
    c36.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    c36.setCalcType(2);
    c36.setScale(0);
    c36.setPrecision(6);
    c36.setDataType(Variant.BIGDECIMAL);
    c36.setColumnName("MAX_LINE_NUM");
    Column c37 = new Column();
    // QTY is not user-editable because validateDetail computes it from the card number range.
    c37.setEditable(false);
    c37.setModel("CRB_DTL.QTY");
    Column c38 = new Column();
    c38.setModel("CRB_DTL.REMARKS");

    detailDataSet.setColumns(new Column[] {c33, c34, c35, c36, c37, c38});

    detailDataSet.open();

    mainPane.setResizeWeight(0.5);
    setTitle(DataModel.getDefault().getCaption("CRB"));

    // Pane sizes are multiples of the row height, so they follow the font: the list is 12 by 10
    // row heights, the detail table 25 by 13.
    listTablePane
        .setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
            listTable.getRowHeight() * 10));

    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
        detailTable.getRowHeight() * 13));

    formPane.setResizeWeight(0.0);

    // Master panel UI configuration

    GridBagLayout masterPanelLayout = new GridBagLayout();
    // The 5-pixel entries in rowHeights and columnWidths are gutters; the components sit in the
    // zero-sized cells between them, at columns 1-2, 4-5 and 7-8.
    masterPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
    masterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(masterPanelLayout);
    
    crbNumLabel = new JLabel();
    masterPanel.add(crbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    crbNumLabel.setText(DataModel.getDefault().getLabel("CRB.CRB_NUM"));
    crbNumField = new JdbTextField();
    crbNumField.setDataSet(masterDataSet);
    crbNumField.setEditable(false);
    crbNumField.setColumns(8);
    crbNumField.setColumnName("CRB_NUM");
    masterPanel.add(crbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("CRB.DOC_DATE"));
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    
    parValLabel = new JLabel();
    parValLabel.setText(DataModel.getDefault().getLabel("CRB.PAR_VAL"));
    masterPanel.add(parValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    parValField = new JdbTextField();
    parValField.setDataSet(masterDataSet);
    parValField.setColumnName("PAR_VAL");
    parValField.setColumns(8);
    masterPanel.add(parValField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    
    cardStatusLabel = new JLabel();
    cardStatusLabel.setForeground(SystemColor.activeCaption);
    cardStatusLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_STATUS"));
    masterPanel.add(cardStatusLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    cardStatusComboBox = new JdbComboBox();
    cardStatusComboBox.setDataSet(masterDataSet);
    cardStatusComboBox.setColumnName("CARD_STATUS_DESC");
    // A prototype of eight 'A' characters fixes the combo box width instead of measuring every
    // description.
    cardStatusComboBox.setPrototypeDisplayValue(
        StringUtilities.stringOfChar('A', 8));
    masterPanel.add(cardStatusComboBox, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    
    // Detail panel UI configuration

    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoPanelLayout = new GridBagLayout();
    basicInfoPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5};
    basicInfoPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoPanelLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("CRB.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(10);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    ttlParValLabel = new JLabel();
    ttlParValLabel.setText(DataModel.getDefault().getLabel("CRB.TTL_PAR_VAL"));
    basicInfoPanel.add(ttlParValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    ttlParValField = new JdbTextField();
    ttlParValField.setDataSet(masterDataSet);
    ttlParValField.setColumnName("TTL_PAR_VAL");
    ttlParValField.setEditable(false);
    ttlParValField.setColumns(10);
    basicInfoPanel.add(ttlParValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("CRB.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("CRB.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(10);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("CRB.EXEC_TIME"));
    basicInfoPanel.add(execTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    execTimeField = new JdbTextField();
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setEditable(false);
    execTimeField.setColumnName("EXEC_TIME");
    execTimeField.setColumns(10);
    basicInfoPanel.add(execTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    basicSpacerPanel = new JPanel();
    // The spacer spans all ten columns and takes the whole vertical weight, pushing the fields to
    // the top of the tab.
    basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0,
            1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("CRB.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    // Detail panel footer UI configuration

    northFooterPanel = new JPanel();
    northFooterPanel.setLayout(new BorderLayout());

    // The north footer panel is added empty to the framework's detail footer.
    detailFooterPanel.add(northFooterPanel, BorderLayout.NORTH);

    // Extended operation menu configuration

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction copies the action's name into the item, replacing the text set on the line above.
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
    // Here the action is attached first, so the setText after it decides the shown caption.
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    // Text set after the action, so the item shows ABOLISH although AbolishAction's own name is
    // the CANCEL caption.
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    execMenuItem = new JMenuItem();
    execMenuItem.setAction(execAction);
    execMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(execMenuItem);
    westFooterPanel = new JPanel();
    formFooterPanel.add(westFooterPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    westFooterPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    westFooterPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    westFooterPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    eastFooterPanel = new JPanel();
    GridBagLayout eastFooterPanelLayout2 = new GridBagLayout();
    eastFooterPanelLayout2.rowHeights = new int[] {5, 0, 5};
    eastFooterPanelLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    eastFooterPanel.setLayout(eastFooterPanelLayout2);
    formFooterPanel.add(eastFooterPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    eastFooterPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    eastFooterPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    eastFooterPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    eastFooterPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    eastFooterPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    eastFooterPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    extrLabel = new JLabel();
    eastFooterPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    JdbLabel extrNumLabel = new JdbLabel();
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    eastFooterPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel = new JdbLabel();
    eastFooterPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");
    
    GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
    footerExtendedPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(footerExtendedPanelLayout);
    ttlQtyFooterLabel = new JLabel();
    ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("CRB.TTL_QTY"));
    footerExtendedPanel.add(ttlQtyFooterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlQtySumLabel = new JdbLabel();
    // "0" is shown until the bound aggregate column supplies a value.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlParValFooterLabel = new JLabel();
    ttlParValFooterLabel.setText(DataModel.getDefault().getLabel("CRB.TTL_PAR_VAL"));
    footerExtendedPanel.add(ttlParValFooterLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlParValSumLabel = new JdbLabel();
    ttlParValSumLabel.setText("0");
    ttlParValSumLabel.setDataSet(masterDataSet);
    ttlParValSumLabel.setColumnName("TTL_PAR_VAL_SUM");
    footerExtendedPanel.add(ttlParValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Runs one workflow action on the selected bills: keys are gathered on the cursor first, a
   * worker calls the remote method per key, and a hook loads each returned record set back into
   * the row it came from and refreshes the status.
   */
  private void runBillAction(Action action) {
    int[] selectedRows = listTable.getSelectedRows();
    // Remember the current internal row so the cursor can be put back after the loop over the
    // selection, both here and in the hook.
    final long row = masterDataSet.getInternalRow();
    // Internal rows and keys are collected only when more than one row is selected; with one row
    // both arrays stay null and the key is built inside work() from the current row.
    final long[] internalRows = selectedRows.length > 1
        ? new long[selectedRows.length] : null;
    final Object[] keys = internalRows != null ? new Object[internalRows.length] : null;
    if (internalRows != null) {
      // Raise masterLoading and mute data set events while the cursor walks the selection, so
      // row-change handlers do not react to each step. The finally block restores both.
      boolean masterLoading = this.masterLoading;
      this.masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        for (int i = 0; i < internalRows.length; i++) {
          // Selected table rows are positions, so the cursor is moved to each one and its internal
          // row id is stored; the hook uses that id to find the row again after the list may have
          // moved.
          masterDataSet.goToRow(selectedRows[i]);
          internalRows[i] = masterDataSet.getInternalRow();
          keys[i] = buildKey();
        }
      } finally {
        // The cursor goes back to the saved internal row, even if buildKey throws, so the user's
        // current bill is unchanged.
        masterDataSet.goToInternalRow(row);
        this.masterLoading = masterLoading;
        masterDataSet.enableDataSetEvents(true);
      }
    }
    // Initialize worker object
    worker.setWorker(new WireWorker.Worker() {
      // Maps the action instance to a remote method name by its class; an Action of any other
      // class leaves the name empty, and getMethod then throws NoSuchMethodException.
      public Object work() throws Throwable {
        String actionName = "";
        if (action instanceof CardRegisterBillFrame.ConfirmAction)
          actionName = "confirm";
        else if (action instanceof CardRegisterBillFrame.RedoAction)
          actionName = "redo";
        else if (action instanceof CardRegisterBillFrame.CheckAction)
          actionName = "check";
        else if (action instanceof CardRegisterBillFrame.UncheckAction)
          actionName = "uncheck";
        else if (action instanceof CardRegisterBillFrame.SuspendAction)
          actionName = "suspend";
        else if (action instanceof CardRegisterBillFrame.ResumeAction)
          actionName = "resume";
        else if (action instanceof CardRegisterBillFrame.AbolishAction)
          actionName = "abolish";
        else if (action instanceof CardRegisterBillFrame.ExecAction)
          actionName = "execute";

        // Every workflow method on CardRegisterBill is found by name and must take (key, value
        // holder, error holder) and return a Boolean success flag.
        Method method = CardRegisterBill.class.getMethod(actionName,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
        // errorRet is shared by all calls; it is read only right after a call reports false.
        VariantHolder errorRet = new VariantHolder();
        VariantHolder valueRet = new VariantHolder();
        // One stub per run, bound to the default consumer's session, serves every key in the loop.
        CardRegisterBill stub = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(CardRegisterBill.class);
        if (internalRows != null) {
          Object[] ret = new Object[internalRows.length];
          for (int i = 0; i < internalRows.length; i++) {
            // valueRet is refilled with a new three-slot array before every call, so each ret[i]
            // keeps its own result array rather than one shared array.
            valueRet.value = new RecordSet[] {new TransientRecordSet(), null, null};
            // The loop stops at the first key whose call returns false and throws its error text,
            // so later keys are not sent.
            if (!((Boolean)method.invoke(stub,
                new Object[] {keys[i], valueRet, errorRet})).booleanValue())
              throw new RemoteException((String)errorRet.value);
            ret[i] = valueRet.value;
          }
          return ret;
        } else {
          valueRet.value = new RecordSet[] {new TransientRecordSet(), null, null};
          if (!((Boolean)method.invoke(stub, new Object[] {buildKey(), valueRet,
              errorRet})).booleanValue())
            throw new RemoteException((String)errorRet.value);

          return valueRet.value;
        }
      }
    });
    // Set Hook object
    worker.setHook(new WireWorker.Hook() {
      // ret is an Object[] of RecordSet[] in the multi-row case and a single RecordSet[]
      // otherwise, matching what work() returned.
      public void hook(Object ret) {
        // The hook clears itself first so a later worker run does not call it again.
        worker.setHook(null);
        if (internalRows != null) {
          boolean masterLoading = CardRegisterBillFrame.this.masterLoading;
          CardRegisterBillFrame.this.masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // Each result is loaded into the row it was built from, with events muted and
              // masterLoading raised as in the key loop, then the cursor and flags are restored.
              masterDataSet.goToInternalRow(internalRows[i]);
              loadEntity(((RecordSet[])((Object[])ret)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(row);
            CardRegisterBillFrame.this.masterLoading = masterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity((RecordSet[])ret);

        // Refreshes the frame and action state after the reload.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Gathers settings and code tables for the frame and returns the three code record sets
   * (BOOLEAN, CRB_PROG, CARD_STATUS) that prepared() loads into the pick-list data sets.
   */
  protected Object prepareData() throws Exception {
    // entityClass and keyColumns tell the framework which remote interface this frame edits and
    // that a bill is keyed by UNIT_ID plus CRB_NUM; detail rows are keyed by their card range.
    entityClass = CardRegisterBill.class;
    keyColumns = new String[] {"UNIT_ID", "CRB_NUM"};
    detailKeyColumns.put(detailDataSet,
        new String[] {"FROM_CARD_NUM", "TO_CARD_NUM"});
    // A missing or non-numeric parameter leaves defaultDaysInDocFilter at -1, and the exception is
    // swallowed so loading goes on.
    try {
      defaultDaysInDocFilter = Integer.parseInt(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception e) {// Ignore
    }

    RecordSet[] ret = new RecordSet[] {SysCodeHelper.getRecordSet("BOOLEAN"),
      SysCodeHelper.getRecordSet("CRB_PROG"),
      SysCodeHelper.getRecordSet("CARD_STATUS")};

    // Keep only codes E and B in the card status dataset
    RecordSet newRecordSet = (RecordSet)ret[2].clone();
    // The clone plus load and then clear leaves an empty record set with the same fields, into
    // which only the kept codes are appended.
    RecordSetHelper.loadFromRecordSet(newRecordSet, ret[2]);
    newRecordSet.clear();
    Record record = null;
    for (int i = 0; i < ret[2].recordCount(); i++) {
      record = ret[2].getRecord(i);
      // Each kept record is cloned so the new set does not share records with the original.
      if (record.getField("CODE").getString().equals("E")
          || record.getField("CODE").getString().equals("B"))
        newRecordSet.append((Record)record.clone());
    }
    ret[2] = newRecordSet;

    // Maps the bill number field to the DOC_NUMBER_EDITABLE parameter looked up under the CRB
    // pattern, read as a boolean.
    masterComponents.put(crbNumField, BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"CRB"}, null)));
    return ret;
  }

  /**
   * Runs after prepareData with its result; the array order is BOOLEAN, CRB_PROG, then
   * CARD_STATUS.
   */
  protected void prepared(Object obj) {
    RecordSet[] ret = (RecordSet[])obj;
    DataSetHelper.loadFromRecordSet(booleanDataSet, ret[0]); // Initialize BOOLEAN dataset
    DataSetHelper.loadFromRecordSet(progressDataSet, ret[1]); // Initialize CRB_PROG dataset
    DataSetHelper.loadFromRecordSet(cardStatusDataSet, ret[2]); // Initialize CARD_STATUS dataset
    // Both warning labels start hidden; showRowStatus shows them per row.
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
  }

  /**
   * Attaches a personnel picker to the operator, checker and executor number conditions of the
   * filter.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"OPR_NUM", "CHKR_NUM","EXTR_NUM"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
        Object ret = null;
        if (conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("CHKR_NUM")
        	|| conditionItem.name.equals("EXTR_NUM")) {
          // Opens the personnel selection dialog for the current OWNER_ID; a null result means
          // nothing was chosen.
          RecordSet selectedObj = SysOwnerPersonnelSelectDialog
              .select(CardRegisterBillFrame.this, (BigDecimal)Consumer
                  .getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true,
                  true);
          if (selectedObj != null) {
            // Several picks become a String[] of PRSNL_NUM values; a single pick becomes one
            // String.
            if (selectedObj.recordCount() > 1) {
              ret = new String[selectedObj.recordCount()];
              for (int i = 0; i < selectedObj.recordCount(); i++)
                ((String[])ret)[i] = selectedObj.getRecord(i).getField(
                    "PRSNL_NUM").getString();
            } else {
              ret = selectedObj.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }

        if (ret != null)
          value.value = ret;
        // Returns false when nothing was picked, and the condition value is then left unchanged.
        return ret != null;
      }
    });
  }

  /**
   * Sets the framework's view, insert, modify and delete flags from the user's CARD_REGISTER_BILL
   * privileges, checked with an unknown id.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder valueRet = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_VIEW", Global.UNKNOWN_ID,
        valueRet);
    canInsert = SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_ADD", Global.UNKNOWN_ID,
        valueRet);
    canModify = SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_MODIFY", Global.UNKNOWN_ID,
        valueRet);
    canDelete = SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_DELETE", Global.UNKNOWN_ID,
        valueRet);
  }

  /**
   * After the framework's own status update, turns off every workflow action when the list is
   * empty and no new row is being edited.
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
   * A bill can be edited only while its progress is PG and it is neither suspended nor cancelled.
   */
  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    return progress.equals("PG") && !suspended && !cancelled;
  }

  /**
   * Deletion also allows progress CN besides PG, again only if not suspended or cancelled.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    return (progress.equals("PG") || progress.equals("CN")) && !suspended
        && !cancelled;
  }

  /**
   * Shows the suspended and cancelled labels for the current row and enables each workflow action
   * by progress, flags and privilege; while there are unsaved changes every action stays off.
   */
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canCheck = false;
    boolean canUncheck = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;
    boolean canExecute = false;

    VariantHolder error = new VariantHolder();
    // Unsaved edits keep all eight flags false.
    if (!isModified()) {
      // With several rows selected an action is enabled only if it is allowed on every selected
      // row.
      if (listTable.getSelectedRowCount() > 1) {
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        // The cursor position is saved by row number and restored by goToRow in the finally block.
        int row = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          // Flags start true and are ANDed per row; once a flag is false, && skips that action's
          // privilege check on the remaining rows.
          canConfirm = true;
          canRedo = true;
          canCheck = true;
          canUncheck = true;
          canSuspend = true;
          canResume = true;
          canAbolish = true;
          canExecute = true;
          // Example: if one selected row has progress CN and another CK, confirm (PG only), check
          // (CN only) and uncheck (CK only) all end false, while abolish may stay true because PG,
          // CN and CK all qualify.
          for (int selectedRow : selectedRows) {
            masterDataSet.goToRow(selectedRow);
            String progress2 = masterDataSet.getString("PROGRESS");
            boolean suspended2 = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            boolean cancelled2 = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
            canConfirm = canConfirm && progress2.equals("PG") && !suspended2
                && !cancelled2
                && SysUserPaHelper.validate(null,
                    "CARD_REGISTER_BILL_CONFIRM", Global.UNKNOWN_ID, error);
            canRedo = canRedo && progress2.equals("CN") && !suspended2
                && !cancelled2
                && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_REDO",
                    Global.UNKNOWN_ID, error);
            canCheck = canCheck && progress2.equals("CN") && !suspended2
                && !cancelled2
                && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_CHECK",
                    Global.UNKNOWN_ID, error);
            canUncheck = canUncheck && progress2.equals("CK") && !suspended2
                && !cancelled2
                && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_UNCHECK",
                    Global.UNKNOWN_ID, error);
            // Suspend is allowed at any progress but EX; resume depends only on the suspended and
            // cancelled flags.
            canSuspend = canSuspend && !suspended2 && !cancelled2
                && !progress2.equals("EX")
                && SysUserPaHelper.validate(null,
                    "CARD_REGISTER_BILL_SUSPEND", Global.UNKNOWN_ID, error);
            canResume = canResume && suspended2 && !cancelled2
                && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_RESUME",
                    Global.UNKNOWN_ID, error);
            // Abolish ignores the suspended flag and needs progress PG, CN or CK.
            canAbolish = canAbolish && !cancelled2
                && (progress2.equals("PG") || progress2.equals("CN") || progress2
                    .equals("CK"))
                && SysUserPaHelper.validate(null,
                    "CARD_REGISTER_BILL_ABOLISH", Global.UNKNOWN_ID, error);
            canExecute = canExecute && progress2.equals("CK") && !suspended2
                && !cancelled2
                && SysUserPaHelper.validate(null,
                    "CARD_REGISTER_BILL_EXECUTE", Global.UNKNOWN_ID, error);
          }
        }
        finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      } else {
        // Single-row case, with the same rules taken from the current row's values read above.
        canConfirm = progress.equals("PG") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_CONFIRM",
                Global.UNKNOWN_ID, error);
        canRedo = progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_REDO",
                Global.UNKNOWN_ID, error);
        canCheck = progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_CHECK",
                Global.UNKNOWN_ID, error);
        canUncheck = progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_UNCHECK",
                Global.UNKNOWN_ID, error);
        canSuspend = !suspended && !cancelled && !progress.equals("EX")
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_SUSPEND",
                Global.UNKNOWN_ID, error);
        canResume = suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_RESUME",
                Global.UNKNOWN_ID, error);
        canAbolish = !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"))
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_ABOLISH",
                Global.UNKNOWN_ID, error);
        canExecute = progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_REGISTER_BILL_EXECUTE",
                Global.UNKNOWN_ID, error);
      }
    }
    // AbstractAction notifies listeners only when the enabled flag changes, so setting the
    // opposite value first makes each pair fire change events and leaves the computed value in
    // place.
    confirmAction.setEnabled(!canConfirm);
    confirmAction.setEnabled(canConfirm);
    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);
    checkAction.setEnabled(!canCheck);
    checkAction.setEnabled(canCheck);
    uncheckAction.setEnabled(!canUncheck);
    uncheckAction.setEnabled(canUncheck);
    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);
    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);
    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);
    execAction.setEnabled(!canExecute);
    execAction.setEnabled(canExecute);
  }

  /**
   * Presets the document date range of the filter and trims the card status pick list used in the
   * filter.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    // Example: with 7 days on the 10th of a month, TO_DATE is the 10th and FROM_DATE is the 4th
    // (now minus 6 days), seven days counting both ends.
    if (defaultDaysInDocFilter > 0) {
      Calendar now = Calendar.getInstance();
      String filterToDocDateKey = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(filterToDocDateKey) != null) {
        filterDataSet.setDate(filterToDocDateKey, new Date(now
            .getTimeInMillis()));
      }
      String filterFromDocDateKey = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(filterFromDocDateKey) != null) {
        // The calendar is moved back only after the TO_DATE value was taken from it.
        now.add(Calendar.DATE, (-(defaultDaysInDocFilter - 1)));
        filterDataSet.setDate(filterFromDocDateKey, new Date(now
            .getTimeInMillis()));
      }
    }
   
    // Drop codes A, C, I and R from the card status pick list
    Column column = dataSetFilterPanel.getFilterDataSet().hasColumn("CARD_STATUS$DESC");
    // hasColumn returns null when the filter has no card status description column, and then the
    // pick list is left alone.
    if(column != null){
      DataSet pickListDS = column.getPickList().getPickListDataSet();
      // One DataRow keyed on CODE is reused for each search; Locate.FIRST finds and deletes only
      // the first row with each code.
      DataRow row = new DataRow(pickListDS, "CODE");
      row.setString("CODE", "A");
      if(pickListDS.locate(row, Locate.FIRST))
        pickListDS.deleteRow();
      row.setString("CODE", "C");
      if(pickListDS.locate(row, Locate.FIRST))
        pickListDS.deleteRow();
      row.setString("CODE", "I");
      if(pickListDS.locate(row, Locate.FIRST))
        pickListDS.deleteRow();
      row.setString("CODE", "R");
      if(pickListDS.locate(row, Locate.FIRST))
        pickListDS.deleteRow();
    }
  }

  /**
   * Registers the current bill, by UNIT_ID and CRB_NUM, for printing before a report is built; a
   * failed registration stops the report with the returned error text.
   */
  protected void prepareReport() {
    VariantHolder error = new VariantHolder();
    if (!DocPrintHelper.register("CRB", masterDataSet
        .getBigDecimal("UNIT_ID"), masterDataSet.getString("CRB_NUM"),
        error))
      throw new RuntimeException((String)error.value);
  }

  /**
   * The report property detailIndex counts from 1: a value of 1 gives index 0, the first detail
   * data set. A non-numeric value throws NumberFormatException.
   */
  protected Object buildReportDataSource(String dataSourceName) {
    int detailIndex = Integer.parseInt(ReportBuilder.getProperty("CRB",
        dataSourceName, "detailIndex")) - 1;
    return detailDataSets.get(detailIndex);
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * Passes the frame's own instance so the instanceof test in runBillAction's worker picks the
     * confirm method.
     */
    public void actionPerformed(ActionEvent e) {
      runBillAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runBillAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runBillAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runBillAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runBillAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runBillAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      // This action's name is the CANCEL caption; the abolish menu item overrides it with its own
      // text.
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Ask for a yes/no confirmation (option type 0, question message 3); proceed only on yes (0)
      if (JOptionPane.showConfirmDialog(CardRegisterBillFrame.this, MessageFormat
          .format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), new Object[] {DataModel
              .getDefault().getCaption("CRB")}), getTitle(),
          0, 3) != 0)
        return;

      runBillAction(abolishAction);
    }
  }

  private class ExecAction extends AbstractAction {
    ExecAction() {
      // Unlike the other actions, its name comes from getLabel rather than getCaption.
      super(DataModel.getDefault().getLabel("RUN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runBillAction(execAction);
    }
  }
  
  
  /**
   * Fills defaults into each new master row: the unit columns from the session's owner settings,
   * and card status E.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
      // With E set here, a new bill passes validateMaster's card status check unless the user
      // clears it.
      dataSet.setString("CARD_STATUS", "E");
    }
  }

  /**
   * Rejects a bill with an empty card status and points the required-field error at the status
   * combo box.
   */
  protected void validateMaster(ReadWriteRow master, ReadRow oldMaster) throws Exception {
    if (master.getString("CARD_STATUS").length() == 0)
      throw new ColumnRequiredException(master.getColumn("CARD_STATUS"), cardStatusComboBox);
  }

  /**
   * Checks each detail line of the card range table: both ends must be present, the same length
   * and in order; it stores the trimmed ends, the range quantity and, if needed, a new line
   * number.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow detail, ReadRow oldDetail)
      throws Exception {
    if (dataSet == detailDataSet) {
      // The trimmed value is written back, so stored card numbers have no leading or trailing
      // blanks.
      String from = detail.getString("FROM_CARD_NUM").trim();
      if (from.length() == 0) {
    	// Switching to the detail tab first lets the user see the table the error refers to.
    	if (detailPane.getSelectedComponent() != detailPanel)
    	  detailPane.setSelectedComponent(detailPanel);
    	throw new ColumnRequiredException(detail.getColumn("FROM_CARD_NUM"), detailTable);
      }else
    	detail.setString("FROM_CARD_NUM", from);
    	
      String to = detail.getString("TO_CARD_NUM").trim();
      if (to.length() == 0) {
    	if (detailPane.getSelectedComponent() != detailPanel)
    	  detailPane.setSelectedComponent(detailPanel);
    	throw new ColumnRequiredException(detail.getColumn("TO_CARD_NUM"), detailTable);        	
      }else
    	detail.setString("TO_CARD_NUM", to);
      
      // The ends are compared as strings, which for digit strings of equal length matches numeric
      // order: "0001" to "0010" passes, "0010" to "0001" fails, and "9" to "10" fails on length.
      if(from.length() != to.length() || from.compareTo(to) > 0){
    	  if (detailPane.getSelectedComponent() != detailPanel)
              detailPane.setSelectedComponent(detailPanel);
    	  throw new Exception(bundle.getString("MSG_INVALID_CARD_NUMBER_FORMAT"));
      }

      // QTY is the size the range generator reports for the from..to range, computed on every
      // validation so edits to either end update it.
      CodeInRangeGenerator range = new CodeInRangeGenerator(from, to);
      detail.setBigDecimal("QTY", new BigDecimal(range.size()));

      if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow())
        detail.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(
            BigDecimal.ONE));
    }
  }
}
