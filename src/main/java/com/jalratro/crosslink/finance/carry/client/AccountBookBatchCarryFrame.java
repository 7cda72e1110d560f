/*
 * Lets a user carry a batch of account books forward or backward to a chosen fiscal year and
 * period. When the frame opens, a worker checks the user's carry or uncarry privilege and fetches
 * unit hierarchies and account book type codes. Selecting the first hierarchy then triggers a
 * refresh that lists that hierarchy's subordinate account books with status N, cut down to the
 * units the user may handle. The user moves rows from a selectable list (unselDataSet) to a
 * selected list (selDataSet), and Run steps each selected book one carry at a time through the
 * remote service until it reaches the target. All remote work goes through the one shared
 * wireWorker, whose worker and hook are replaced before each start, while data set listeners keep
 * the buttons and row counts in step with both lists.
 */
package com.jalratro.crosslink.finance.carry.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.finance.carry.intf.AccountBookCarry;
import com.jalratro.crosslink.finance.document.intf.AccountBook;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The inner action and listener classes work directly on this frame's fields. initUi must run
 * before any of them, because they read the data sets, tables, combo and buttons that it creates.
 */
public class AccountBookBatchCarryFrame extends FunctionFrame {
  private JButton closeButton;

  private JButton refreshButton;

  private JButton runButton;

  private JToolBar toolBar;

  private JPanel southPanel;

  private JPanel centerPanel;

  private JPanel optionPanel;

  private JComboBox unitHierCombo;

  private JLabel unitHierLabel;

  private JLabel yearLabel;

  private JdbTextField yearField;

  private JLabel periodLabel;

  private JdbTextField periodField;

  private JPanel spacerPanel;

  private JPanel mainPanel;

  private JPanel listPanel;

  private JPanel unselPanel;

  private JPanel buttonPanel;

  private JPanel selPanel;

  private TableScrollPane unselScrollPane;

  private JdbTable unselTable;

  private JPanel unselFooter;

  private JPanel unselFooterSpacer;

  private JPanel unselCountPanel;

  private JLabel unselCaptionLabel;

  private JLabel unselCountLabel;

  private TableScrollPane selScrollPane;

  private JdbTable selTable;

  private JPanel selFooter;

  private JPanel selFooterSpacer;

  private JPanel selCountPanel;

  private JLabel selCaptionLabel;

  private JLabel selCountLabel;

  private JButton selectOneButton;

  private JButton selectAllButton;

  private JButton delOneButton;

  private JButton delAllButton;

  //UI Actions
  private AccountBookBatchCarryFrame.CloseAction closeAction = new AccountBookBatchCarryFrame.CloseAction();

  /**
   * refreshAction is run from its tool bar button and also directly by UnitHierComboItemListener,
   * so every hierarchy change reloads the lists.
   */
  private AccountBookBatchCarryFrame.RefreshAction refreshAction = new AccountBookBatchCarryFrame.RefreshAction();

  private AccountBookBatchCarryFrame.RunAction runAction = new AccountBookBatchCarryFrame.RunAction();

  private AccountBookBatchCarryFrame.SelectOneAction selectOneAction = new AccountBookBatchCarryFrame.SelectOneAction();

  private AccountBookBatchCarryFrame.SelectAllAction selectAllAction = new AccountBookBatchCarryFrame.SelectAllAction();

  private AccountBookBatchCarryFrame.DelOneAction delOneAction = new AccountBookBatchCarryFrame.DelOneAction();

  private AccountBookBatchCarryFrame.DelAllAction delAllAction = new AccountBookBatchCarryFrame.DelAllAction();

  /**
   * Holds the account books the user can still pick. RefreshAction fills it, and rows moved back
   * from selDataSet are added to it.
   */
  private StorageDataSet unselDataSet;

  /**
   * Holds the account books queued for Run. RunAction reads it in storage order and writes the
   * updated current year and period back into the same rows by index.
   */
  private StorageDataSet selDataSet;

  /**
   * Maps the AB_TYPE code to its description for the pick-list columns of both lists.
   * applyInitData fills it from the AB_TYPE system code record set.
   */
  private StorageDataSet abTypeDataSet;

  /**
   * Set by loadPermissions when the user holds either the carry or the uncarry privilege. If it
   * stays false, the init hook closes the frame.
   */
  private boolean canCarry = false;

  /**
   * True when the granted privilege covers every unit, in which case RefreshAction does no
   * filtering at all.
   */
  private boolean allUnits = false;

  /**
   * Stays null until a privilege is granted, and becomes an empty array when allUnits is true.
   * When allUnits is false and this is null, RefreshAction clears the whole result.
   */
  private BigDecimal[] permittedUnitIds = null;

  /**
   * Bundle named Res in this class's package. Only the progress message shown for each settled
   * unit is read from it.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(AccountBookBatchCarryFrame.class.getPackage().getName()
                     + ".Res");

  /**
   * Shared by the init, refresh and run tasks. Each task sets its own worker and hook before
   * start(), so a later task replaces the callbacks of an earlier one.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Makes the permission and init-data load run only on the first internalFrameOpened. The init
   * hook clears it.
   */
  private boolean initPending = true;

  /**
   * This method moves selected rows from one data set to another
   * @param srcTable JdbTable
   * @param destDataSet DataSet
   */
  private void moveSelectedRows(JdbTable srcTable, DataSet destDataSet) {
    // With no selected row there is nothing to move. This also covers an empty source list.
    if (srcTable.getSelectedRow() < 0) {
      return;
    }
    DataSet dataSet = srcTable.getDataSet();
    // Rows are read by view position, then tracked by internal row id so they can be deleted after
    // all the copies are made.
    int[] selectedRows = srcTable.getSelectedRows();
    DataRow currentRow = new DataRow(dataSet);
    DataRow targetRow = new DataRow(destDataSet);
    // One internal id per selected row, in the same order as selectedRows.
    long[] rowIndices = new long[selectedRows.length];
    for (int m = 0; m < selectedRows.length; m++) {
      // goToRow moves the cursor, so getInternalRow below returns the id of this selected row and
      // not of a previous one.
      dataSet.goToRow(selectedRows[m]);
      dataSet.getDataRow(selectedRows[m], currentRow);
      // copyTo fills targetRow from currentRow. Both sets declare the same column names, so each
      // field lands in the matching column.
      currentRow.copyTo(targetRow);
      destDataSet.addRow(targetRow);
      // Posting after each addRow commits the row before targetRow is reused for the next one.
      destDataSet.post();
      rowIndices[m] = dataSet.getInternalRow();
    }
    // Deletion is a second pass because removing a row shifts the view positions of the rows after
    // it. For example, with rows 2 and 5 selected, deleting row 2 first would turn old row 5 into
    // row 4, but internal ids stay fixed.
    for (int m = 0; m < rowIndices.length; m++) {
      dataSet.goToInternalRow(rowIndices[m]);
      dataSet.deleteRow();
    }
  }

  /**
   * This method moves all rows from one data set to another
   * @param srcTable JdbTable
   * @param destDataSet DataSet
   */
  private void moveAllRows(JdbTable srcTable, DataSet destDataSet) {
    // Selecting every row lets moveSelectedRows do the work. On an empty table no row is selected,
    // so nothing moves.
    srcTable.selectAll();
    moveSelectedRows(srcTable, destDataSet);
  }

  /**
   * Runs inside the init worker. It sets canCarry, allUnits and permittedUnitIds, which
   * RefreshAction reads later.
   */
  private void loadPermissions() throws Exception {
    VariantHolder tmpAllUnits = new VariantHolder();
    VariantHolder tmpPermittedUnitIds = new VariantHolder();
    VariantHolder msg = new VariantHolder();
    // The two examine calls are joined with ||, so the uncarry check runs only when the carry
    // check fails. The unit holders then reflect whichever privilege succeeded, and the second
    // call may overwrite them.
    canCarry = SysUserPaHelper.examine(null, "ACCOUNT_BOOK_CARRY", tmpAllUnits,
                                       tmpPermittedUnitIds, msg)
               ||
               SysUserPaHelper.examine(null, "ACCOUNT_BOOK_UNCARRY",
                                       tmpAllUnits, tmpPermittedUnitIds, msg);
    if (canCarry) {
      // The holder is expected to carry a Boolean here. A missing value would throw on unboxing.
      allUnits = ( (Boolean) tmpAllUnits.value).booleanValue();
      if (!allUnits) {
        permittedUnitIds = (BigDecimal[]) tmpPermittedUnitIds.value;
      }
      else {
        // An empty array marks the all-units case, so permittedUnitIds is never left null once
        // canCarry is true.
        permittedUnitIds = new BigDecimal[] {};
      }
    }
  }

  /**
   * The order of the array is part of the contract with applyInitData: index 0 holds the unit
   * hierarchies and index 1 holds the AB_TYPE codes.
   */
  private Object fetchInitData() throws RemoteException {
    return new RecordSet[] {SysUnitHierarchyHelper.getJoinedRecordSet(),
        SysCodeHelper.getRecordSet("AB_TYPE")};
  }

  /**
   * Runs in the init hook with the array from fetchInitData. It builds the combo items as id/name
   * pairs and loads the type lookup before any hierarchy is selected.
   */
  private void applyInitData(Object initData) {
    RecordSet[] recordSets = (RecordSet[]) initData;
    java.util.Vector<CodeValue> items = new java.util.Vector<CodeValue>();
    // Each hierarchy record becomes a CodeValue whose code is UNIT_HIER_ID. RefreshAction later
    // reads that code back as the hierarchy id.
    for (int i = 0; i < recordSets[0].recordCount(); i++) {
      items
          .add(new CodeValue(recordSets[0].getRecord(i).
                             getField("UNIT_HIER_ID").getString(),
                             recordSets[0].getRecord(i).
                             getField("UNIT_HIER_NAME").getString()));
    }
    unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(items));
    // The type lookup is loaded before the selection below triggers a refresh, so the AB_TYPE_DESC
    // pick lists have descriptions to resolve.
    DataSetHelper.loadFromRecordSet(abTypeDataSet, recordSets[1]);
    // Clearing the selection first makes the following setSelectedIndex(0) a real change, so the
    // item listener fires and the first refresh starts. With no hierarchies the combo stays empty
    // and the lists stay empty.
    unitHierCombo.setSelectedIndex( -1);
    if (items.size() > 0) {
      unitHierCombo.setSelectedIndex(0);
    }
  }

  /**
   * Called from the data set listeners after every load, store, add or delete. Run and both remove
   * buttons need at least one selected row, and both add buttons need at least one selectable row.
   */
  private void updateButtonStates() {
    runButton.setEnabled(selDataSet.getRowCount() > 0);
    delOneButton.setEnabled(selDataSet.getRowCount() > 0);
    delAllButton.setEnabled(selDataSet.getRowCount() > 0);
    selectOneButton.setEnabled(unselDataSet.getRowCount() > 0);
    selectAllButton.setEnabled(unselDataSet.getRowCount() > 0);
    unselCountLabel.setText(Integer.toString(unselDataSet.getRowCount()));
    selCountLabel.setText(Integer.toString(selDataSet.getRowCount()));
  }

  /**
   * Any exception from initUi is only printed, and the frame is still packed and returned.
   */
  public AccountBookBatchCarryFrame() {
    super();
    // pack() at the end resizes the frame to the preferred sizes of its content, so these bounds
    // mainly set the origin.
    setBounds(0, 0, 600, 400);
    try {
      initUi();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private void initUi() throws Exception {
    // Created first because the pick-list columns of both data sets refer to it.
    abTypeDataSet = new StorageDataSet();

    setTitle(DataModel.getDefault().getCaption("ACCOUNT_BOOK_BATCH_CARRY"));
    // Closing is handled by ThisInternalFrameListener.internalFrameClosing, which interrupts the
    // worker before disposing.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setClosable(true);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    addInternalFrameListener(new AccountBookBatchCarryFrame.
                             ThisInternalFrameListener());

    selDataSet = new StorageDataSet();
    // The add and delete events of the selected list keep the button states and counts current as
    // rows move in and out.
    selDataSet.addEditListener(new AccountBookBatchCarryFrame.
                               UnselPrivDataSetEditListener());
    selDataSet.setEditable(false);
    // The hidden UNIT_ID is the key RunAction passes to the carry service and to AccountBook.get.
    Column colUnitId = new Column();
    colUnitId.setModel("AB_PF.UNIT_ID");
    colUnitId.setVisible(0);
    Column colUnitCode = new Column();
    colUnitCode.setModel("SYS_UNIT.UNIT_CODE");
    colUnitCode.setCharacterCase(CharacterCase.upperCase);
    Column colUnitName = new Column();
    colUnitName.setModel("SYS_UNIT.UNIT_NAME");
    Column colAbType = new Column();
    colAbType.setModel("AB_PF.AB_TYPE");
    colAbType.setVisible(0);
    Column colAbTypeDesc = new Column();
    // Shows the description of the row's AB_TYPE by matching it to CODE in abTypeDataSet. The
    // displayed column is DESCRIPTION.
    colAbTypeDesc.setPickList(new PickListDescriptor(abTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"AB_TYPE"}, "DESCRIPTION", true));
    colAbTypeDesc.setModel("SYS_CODE_DESC.AB_TYPE_DESC");
    Column colInitYear = new Column();
    colInitYear.setModel("AB_PF.INIT_FSCL_YEAR");
    Column colInitPerd = new Column();
    colInitPerd.setModel("AB_PF.INIT_FSCL_PERD");
    Column colCurrYear = new Column();
    colCurrYear.setModel("AB_PF.CUR_FSCL_YEAR");
    Column colCurrPerd = new Column();
    colCurrPerd.setModel("AB_PF.CUR_FSCL_PERD");
    // CUR_FSCL_YEAR, CUR_FSCL_PERD, UNIT_ID and UNIT_NAME are read by name in RunAction, so
    // renaming them here breaks Run.
    selDataSet.setColumns(new Column[] {
                          colUnitId, colUnitCode, colUnitName,
                          colAbType, colAbTypeDesc,
                          colInitYear, colInitPerd, colCurrYear, colCurrPerd});
    selDataSet.open();
    // Unlike the selected list, this one also listens for loads and stores, since RefreshAction
    // fills it through DataSetHelper.loadFromRecordSet.
    unselDataSet = new StorageDataSet();
    unselDataSet.addLoadListener(new AccountBookBatchCarryFrame.
                                 SelPrivDataSetLoadListener());
    unselDataSet.addStoreListener(new AccountBookBatchCarryFrame.
                                  SelPrivDataSetStoreListener());
    unselDataSet.addEditListener(new AccountBookBatchCarryFrame.
                                 SelPrivDataSetEditListener());
    unselDataSet.setEditable(false);
    Column colUnit_Id = new Column();
    colUnit_Id.setModel("AB_PF.UNIT_ID");
    colUnit_Id.setVisible(0);
    Column colUnit_Code = new Column();
    colUnit_Code.setModel("SYS_UNIT.UNIT_CODE");
    colUnit_Code.setCharacterCase(CharacterCase.upperCase);
    Column colUnit_Name = new Column();
    colUnit_Name.setModel("SYS_UNIT.UNIT_NAME");
    Column colAbType2 = new Column();
    colAbType2.setModel("AB_PF.AB_TYPE");
    colAbType2.setVisible(0);
    Column colAbTypeDesc2 = new Column();
    colAbTypeDesc2.setPickList(new PickListDescriptor(abTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"AB_TYPE"}, "DESCRIPTION", true));
    colAbTypeDesc2.setModel("SYS_CODE_DESC.AB_TYPE_DESC");
    Column colInitYear2 = new Column();
    colInitYear2.setModel("AB_PF.INIT_FSCL_YEAR");
    Column colInitPerd2 = new Column();
    colInitPerd2.setModel("AB_PF.INIT_FSCL_PERD");
    Column colCurrYear2 = new Column();
    colCurrYear2.setModel("AB_PF.CUR_FSCL_YEAR");
    Column colCurrPerd2 = new Column();
    colCurrPerd2.setModel("AB_PF.CUR_FSCL_PERD");
    // Same columns and names as selDataSet. moveSelectedRows depends on both lists matching.
    unselDataSet.setColumns(new Column[] {
                            colUnit_Id, colUnit_Code, colUnit_Name,
                            colAbType2, colAbTypeDesc2,
                            colInitYear2, colInitPerd2, colCurrYear2,
                            colCurrPerd2});
    unselDataSet.open();
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();
    runButton = new JButton();
    runButton.setAction(runAction);
    runButton.setText("");
    toolBar.add(runButton);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    centerPanel.add(mainPanel, BorderLayout.CENTER);
    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().getCaption("OPTION"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION,
                                           null,
                                           null));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Five-pixel columns between the label and field columns set fixed gaps between the option
    // controls.
    gridBagLayout1.rowHeights = new int[] {0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    optionPanel.setLayout(gridBagLayout1);
    mainPanel.add(optionPanel, BorderLayout.NORTH);
    listPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    listPanel.setLayout(gridBagLayout2);
    mainPanel.add(listPanel, BorderLayout.CENTER);
    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    optionPanel.add(unitHierLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    unitHierCombo = new JComboBox();
    unitHierCombo.addItemListener(new AccountBookBatchCarryFrame.
                                  UnitHierComboItemListener());
    // Sizes the combo to twelve characters wide, whatever the length of the hierarchy names.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    optionPanel.add(unitHierCombo,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    yearLabel = new JLabel();
    // The FINISH_ACTION caption is a pattern whose single argument is the field label, and the
    // same pattern builds the period label and the messages in RunAction.
    yearLabel.setText(
        MessageFormat.format(
            DataModel.getDefault().getCaption("FINISH_ACTION"),
            new Object[] {DataModel.getDefault().getLabel("FSCL_PERD.FSCL_YEAR")}
    ));
    optionPanel.add(yearLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    yearField = new JdbTextField();
    optionPanel.add(yearField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    periodLabel = new JLabel();
    periodLabel.setText(
        MessageFormat.format(
            DataModel.getDefault().getCaption("FINISH_ACTION"),
            new Object[] {DataModel.getDefault().getLabel("FSCL_PERD")}
    ));
    optionPanel.add(periodLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    periodField = new JdbTextField();
    optionPanel.add(periodField,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    // The spacer has weight 1.0 and takes up extra width on the right of the option row.
    optionPanel.add(spacerPanel,
                    new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 10, 0));
    unselPanel = new JPanel();
    unselPanel.setBorder(new TitledBorder(null,
                                          MessageFormat.format(
                                              DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
                                              new Object[] {DataModel.getDefault().getCaption("AB_PF")}
    ),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null,
                                          null));
    listPanel.add(unselPanel,
                  new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.BOTH,
                                         new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    // The five-pixel rows between the button rows at 0, 2, 4 and 6 space the four move buttons
    // apart.
    gridBagLayout3.columnWidths = new int[] {5, 0, 5};
    gridBagLayout3.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    buttonPanel.setLayout(gridBagLayout3);
    listPanel.add(buttonPanel,
                  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.BOTH,
                                         new Insets(0, 0, 0, 0), 0, 0));
    selPanel = new JPanel();
    selPanel.setBorder(new TitledBorder(null,
                                        MessageFormat.format(
                                            DataModel.getDefault().getCaption("SELECTED_LIST_OF"),
                                            new Object[] {DataModel.getDefault().getCaption("AB_PF")}
    ),
                                        TitledBorder.DEFAULT_JUSTIFICATION,
                                        TitledBorder.DEFAULT_POSITION, null,
                                        null));
    // Only the selected panel has vertical weight. The horizontal weight is split 0.5 / 0.5 with
    // the selectable panel.
    listPanel.add(selPanel,
                  new GridBagConstraints(2, 0, 1, 1, 0.5, 1.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.BOTH,
                                         new Insets(0, 0, 0, 0), 0, 0));
    selFooter = new JPanel();
    unselPanel.setLayout(new BorderLayout());
    unselScrollPane = new TableScrollPane();
    unselPanel.add(unselScrollPane, BorderLayout.CENTER);
    unselTable = new JdbTable();
    unselTable.setName("unSelTable");
    unselTable.setDataSet(unselDataSet);
    unselTable.addMouseListener(new AccountBookBatchCarryFrame.
                                UnSelTableMouseListener());
    unselScrollPane.setViewportView(unselTable);
    // The preferred size is given in row heights, so it scales with the table font: 14 rows wide
    // and 13 rows tall.
    unselScrollPane.setPreferredSize(new Dimension(unselTable.getRowHeight() *
        14, unselTable.getRowHeight() * 13));
    unselFooter = new JPanel();
    unselFooter.setLayout(new BorderLayout());
    unselPanel.add(unselFooter, BorderLayout.SOUTH);
    unselFooterSpacer = new JPanel();
    unselFooter.add(unselFooterSpacer);
    unselCountPanel = new JPanel();
    unselFooter.add(unselCountPanel, BorderLayout.EAST);
    unselCaptionLabel = new JLabel();
    unselCountPanel.add(unselCaptionLabel);
    unselCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    unselCountLabel = new JLabel();
    unselCountPanel.add(unselCountLabel);
    unselCountLabel.setText("0");
    selPanel.setLayout(new BorderLayout());
    selScrollPane = new TableScrollPane();
    selPanel.add(selScrollPane, BorderLayout.CENTER);
    selTable = new JdbTable();
    selTable.setName("selTable");
    selTable.setDataSet(selDataSet);
    selTable.addMouseListener(new AccountBookBatchCarryFrame.
                              SelTableMouseListener());
    selScrollPane.setPreferredSize(new Dimension(selTable.getRowHeight() * 14,
        selTable.getRowHeight() * 13));
    selScrollPane.setViewportView(selTable);
    selPanel.add(selFooter, BorderLayout.SOUTH);
    selFooterSpacer = new JPanel();
    selFooter.setLayout(new BorderLayout());
    selFooter.add(selFooterSpacer);
    selCountPanel = new JPanel();
    selFooter.add(selCountPanel, BorderLayout.EAST);
    selCaptionLabel = new JLabel();
    selCountPanel.add(selCaptionLabel);
    selCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selCountLabel = new JLabel();
    selCountPanel.add(selCountLabel);
    selCountLabel.setText("0");
    selectOneButton = new JButton();
    buttonPanel.add(selectOneButton,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
    selectOneButton.setAction(selectOneAction);
    selectAllButton = new JButton();
    buttonPanel.add(selectAllButton,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton.setAction(selectAllAction);
    delOneButton = new JButton();
    buttonPanel.add(delOneButton,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delOneButton.setAction(delOneAction);
    delAllButton = new JButton();
    buttonPanel.add(delAllButton,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delAllButton.setAction(delAllAction);
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * The close, refresh and run actions load their icon from the class path only outside design
   * time. At design time they show only their caption.
   */
  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // dispose() closes the frame directly and does not go through internalFrameClosing, so the
      // worker is not interrupted here.
      dispose();
    }
  }

  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Empties both lists first, so any rows already selected are dropped whenever the hierarchy
     * changes or refresh is pressed.
     */
    public void actionPerformed(ActionEvent e) {
      unselDataSet.empty();
      selDataSet.empty();
      // A null selection comes from the deselect event or from an empty combo. The lists stay
      // empty and no remote call is made.
      if (unitHierCombo.getSelectedItem() == null) {
        return;
      }
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder rs = new VariantHolder();
          VariantHolder msg = new VariantHolder();
          AccountBook accountBook = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(AccountBook.class);
          rs.value = new TransientRecordSet();
          String unitHierId = ( (CodeValue) unitHierCombo.getSelectedItem()).
                              code.toString();
          // Root AND node with two children: the leaf AB_STATUS = "N", added first so it precedes
          // it, and an empty OR node. The tree is sent to the server as the "bound" entry of the
          // options map.
          ConditionTree ct = new ConditionTree();
          ct.setRoot(new ConditionJointNode("AND"));
          ConditionJointNode jnOR = new ConditionJointNode("OR");
          ct.addChildFirst(ct.getRoot(), jnOR);
          ConditionLeafNode ln = new ConditionLeafNode("AB_STATUS",
              RecordFieldFormat.STRING, "=");
          ln.setString("N");
          ct.addChildFirst(ct.getRoot(), ln);
          HashMap<String, Object> sub = new HashMap<String, Object>();
          sub.put("bound", ct);
          // listSubordinate reports failure by returning false with the text in msg. That text is
          // thrown as a RemoteException, so the hook is not given a result.
          if (!accountBook.listSubordinate(unitHierId, sub, rs, msg)) {
            throw new RemoteException( (String) msg.value);
          }
          RecordSet resultRecordSet = (RecordSet) rs.value;
          // Filtering runs only when the privilege is limited to some units. It deletes the
          // records whose UNIT_ID is not in permittedUnitIds.
          if (!allUnits) {
            if (permittedUnitIds != null) {
              BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                  getEnv("OWNER_ID");
              // The loop walks backwards, so deleting record i does not shift the records still to
              // be checked. For example, with 3 records, deleting index 2 leaves indices 0 and 1
              // unchanged.
              for (int i = resultRecordSet.recordCount() - 1; i >= 0; i--) {
                boolean isPermitted = false;
                BigDecimal unitId = resultRecordSet.getRecord(i).
                                    getField("UNIT_ID").getNumber();
                //Don't filter out the owner unit
                if (unitId.compareTo(ownerId) != 0) {
                  for (int j = 0; j < permittedUnitIds.length; j++) {
                    // BigDecimal.equals also compares scale, so a permitted id must match the unit
                    // id's scale to count. The owner check above uses compareTo, which ignores
                    // scale.
                    if (unitId.equals(permittedUnitIds[j])) {
                      isPermitted = true;
                      break;
                    }
                  }
                  if (!isPermitted) {
                    resultRecordSet.delete(i);
                  }
                }
              }
            }
            else {
              // No permitted list means no account books are shown, including the owner's.
              resultRecordSet.clear();
            }
          }
          return resultRecordSet;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself before loading, so a later task that starts without setting
          // its own hook does not reload this result.
          wireWorker.setHook(null);
          if (result != null) {
            DataSetHelper.loadFromRecordSet(unselDataSet, (RecordSet) result);
            // Moves to the first row after the load. The load also fires
            // SelPrivDataSetLoadListener, which refreshes the counts.
            unselDataSet.first();
          }
        }
      });
      wireWorker.start();
    }
  }

  private class RunAction
      extends AbstractAction {
    RunAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);

      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(AbstractAction.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("RUN"));
    }

    /**
     * Year and period are both required. Each missing field gets focus and a message naming it,
     * and Run stops before any remote call.
     */
    public void actionPerformed(ActionEvent e) {
      if (yearField.getText().trim().length() <= 0) {
        yearField.requestFocusInWindow();
        JOptionPane.
            showMessageDialog(AccountBookBatchCarryFrame.this,
                              MessageFormat.format(
                                  DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                  new Object[] {
                                  MessageFormat.format(
                                      DataModel.getDefault().
                                      getCaption("FINISH_ACTION"),
                                      new Object[] {DataModel.getDefault().getCaption("FSCL_PERD.FSCL_YEAR")}
              )}), getTitle(), 0);
        return;
      }
      if (periodField.getText().trim().length() <= 0) {
        periodField.requestFocusInWindow();
        JOptionPane.
            showMessageDialog(AccountBookBatchCarryFrame.this,
                              MessageFormat.format(
                                  DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                  new Object[] {
                                  MessageFormat.format(
                                      DataModel.getDefault().
                                      getCaption("FINISH_ACTION"),
                                      new Object[] {DataModel.getDefault().getCaption("FSCL_PERD.FSCL_PERD")}
              )}), getTitle(), 0);
        return;
      }
      // Snapshot of the selected rows taken on the event thread. Columns are 0 unit id, 1 current
      // year, 2 current period and 3 unit name. The worker updates 1 and 2 in place as units move.
      final Object[][] amounts = new Object[selDataSet.getRowCount()][4];
      // Clearing the sort makes row i of this loop the same row as row i in the hook and
      // interrupter, which write amounts back by position.
      selDataSet.setSort(null);
      selDataSet.first();
      for (int i = 0; i < selDataSet.rowCount(); i++) {
        amounts[i][0] = selDataSet.getBigDecimal("UNIT_ID");
        amounts[i][1] = selDataSet.getBigDecimal("CUR_FSCL_YEAR");
        amounts[i][2] = selDataSet.getBigDecimal("CUR_FSCL_PERD");
        amounts[i][3] = selDataSet.getString("UNIT_NAME");
        selDataSet.next();
      }
      final StringBuffer messages = new StringBuffer();
      final VariantHolder msg = new VariantHolder();
      // The carry service and the account book stub are created once and reused for every unit in
      // the batch.
      final AccountBookCarry adjustmentService = new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).
          newStub(AccountBookCarry.class);
      final AccountBook accountBook = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(AccountBook.class);
      final VariantHolder rsh = new VariantHolder();
      // AccountBook.get fills this holder. Only the first record of the first record set is read
      // after each carry.
      rsh.value = new RecordSet[] {new RecordSet(), null, null};
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Encodes the target as year × 100 + period. For example, year 12 and period 3 give
          // 1203. Non-numeric text makes the BigDecimal constructor throw here, before any unit is
          // carried.
          BigDecimal dest = new BigDecimal(yearField.getText()).multiply(new BigDecimal(100)).add(new BigDecimal(periodField.getText()));
          for (int i = 0; i < amounts.length; i++) {
            BigDecimal unitId = (BigDecimal) amounts[i][0];
            BigDecimal beg = (BigDecimal) amounts[i][1];
            BigDecimal end = (BigDecimal) amounts[i][2];
            // The unit's position is encoded the same way. For example, year 11 and period 12 give
            // 1112, which compares below 1203, so periods must stay under 100 for the ordering to
            // hold.
            BigDecimal current = beg.multiply(new BigDecimal(100)).add(end);
            // A unit already at the target is skipped without a progress message or a remote call.
            if (dest.compareTo(current) != 0) {
              wireWorker.stepInto(MessageFormat.format(
                  resourceBundle.getString("MSG_SETTLING_AB_PF_FSCL_YEAR_PERD"),
                  new Object[] {amounts[i][3], amounts[i][1], amounts[i][2]}
              ));
              // Forward when the target lies after the current position, backward when it lies
              // before. The direction stays fixed for this unit.
              boolean carryForward = ( (dest.compareTo(current)) > 0);
              boolean containsError = false;
              boolean needEvolove = true;
              // Each pass makes one carry call, then reads the book again to learn where it
              // landed. For example, from 1112 to 1203 forward, the passes stop once the reread
              // position is no longer below 1203.
              while (needEvolove) {
                needEvolove = false;
                if (carryForward) {
                  // A failed carry adds its message to the batch report, joined by the platform
                  // line separator. The reread still happens, and the loop then ends for this
                  // unit.
                  if (!adjustmentService.unitCarryForward(unitId, msg)) {
                    if (messages.length() > 0) {
                      messages.append(System.getProperty("line.separator"));
                    }
                    messages.append( (String) msg.value);
                    containsError = true;
                  }
                }
                else {
                  if (!adjustmentService.unitCarryBackward(unitId, msg)) {
                    if (messages.length() > 0) {
                      messages.append(System.getProperty("line.separator"));
                    }
                    messages.append( (String) msg.value);
                    containsError = true;
                  }
                }
                // Rereads the account book so that amounts and current hold the position the
                // server actually reached, not an assumed one.
                if (!accountBook.get(unitId, rsh, msg)) {
                  if (messages.length() > 0) {
                    messages.append(System.getProperty("line.separator"));
                  }
                  messages.append( (String) msg.value);
                  containsError = true;
                }
                Record rec = ( (RecordSet[]) rsh.value)[0].getRecord(0);
                // These writes are what the hook and interrupter later copy back into selDataSet.
                amounts[i][1] = rec.getField("CUR_FSCL_YEAR").getNumber();
                amounts[i][2] = rec.getField("CUR_FSCL_PERD").getNumber();
                current = rec.getField("CUR_FSCL_YEAR").getNumber().
                          multiply(new BigDecimal(100)).add(rec.getField(
                    "CUR_FSCL_PERD").getNumber());
                // Checked once per carry step, so a cancel takes effect between remote calls. The
                // interrupter then runs instead of the normal result path.
                if (Thread.interrupted()) {
                  throw new InterruptedException();
                }
                // The loop continues only while there is no error and the target has not been
                // reached or passed in the chosen direction. An error on one unit moves on to the
                // next unit and does not stop the batch.
                if (!containsError) {
                  if (carryForward) {
                    if (dest.compareTo(current) > 0) {
                      needEvolove = true;
                    }
                  }
                  else {
                    if (dest.compareTo(current) < 0) {
                      needEvolove = true;
                    }
                  }
                }
                else {
                  needEvolove = false;
                }
              }
            }
          }
          return null;
        }
      });
      // Copies every unit's final year and period into the selected rows. It then shows either the
      // joined error messages or the done sentence.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          selDataSet.first();
          for (int i = 0; i < selDataSet.rowCount(); i++) {
            selDataSet.setBigDecimal("CUR_FSCL_YEAR", (BigDecimal) amounts[i][1]);
            selDataSet.setBigDecimal("CUR_FSCL_PERD", (BigDecimal) amounts[i][2]);
            selDataSet.next();
          }
          JOptionPane.
              showMessageDialog(AccountBookBatchCarryFrame.this,
                                (messages.length() > 0) ? messages :
                                DataModel.getDefault().getSentence("MSG_DONE"),
                                getTitle(), 1);
        }
      });
      // Removes the hook and copies back whatever positions the worker recorded before the
      // interrupt, so the grid matches the units already carried.
      wireWorker.setInterrupter(new WireWorker.Interrupter() {
        public void interrupt() {
          wireWorker.setHook(null);
          selDataSet.first();
          for (int i = 0; i < selDataSet.rowCount(); i++) {
            selDataSet.setBigDecimal("CUR_FSCL_YEAR", (BigDecimal) amounts[i][1]);
            selDataSet.setBigDecimal("CUR_FSCL_PERD", (BigDecimal) amounts[i][2]);
            selDataSet.next();
          }
        }
      });
      wireWorker.start();

    }
  }

  /**
   * Every item event, including the deselect that comes before a new selection, runs a refresh.
   * The deselect pass finds no selected item and only empties the lists.
   */
  private class UnitHierComboItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
          (String) refreshAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
    }
  }

  private class UnSelTableMouseListener
      extends MouseAdapter {

    /**
     * A double-click moves the rows selected in the selectable table, the same as the ">" button.
     */
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (unselDataSet.getRowCount() > 0) {
          moveSelectedRows(unselTable, selDataSet);
        }

      }
    }
  }

  private class SelTableMouseListener
      extends MouseAdapter {

    /**
     * A double-click moves the selected rows back to the selectable list, the same as the "<"
     * button.
     */
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (selDataSet.getRowCount() > 0) {
          moveSelectedRows(selTable, unselDataSet);
        }
      }
    }
  }

  /**
   * The four move actions use arrow symbols as their captions. ">" and ">>" move rows into
   * selDataSet, and "<" and "<<" move them back.
   */
  private class SelectOneAction
      extends AbstractAction {

    SelectOneAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveSelectedRows(unselTable, selDataSet);
    }
  }

  private class SelectAllAction
      extends AbstractAction {
    SelectAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveAllRows(unselTable, selDataSet);
    }
  }

  private class DelOneAction
      extends AbstractAction {

    DelOneAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveSelectedRows(selTable, unselDataSet);
    }
  }

  private class DelAllAction
      extends AbstractAction {

    DelAllAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveAllRows(selTable, unselDataSet);
    }
  }

  private class ThisInternalFrameListener
      extends InternalFrameAdapter {

    /**
     * Only the first open runs the init load. Later open events return at once.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!initPending) {
        return;
      }

      // Hands the worker the south panel and the components listed in the array.
      wireWorker.attachDesktop(getTitle(),
                               3,
                               southPanel,
                               new Component[] {centerPanel, toolBar});
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Permissions are loaded before the init data on the same worker, so canCarry is set by
          // the time the hook checks it.
          loadPermissions();
          // Fetch initial data from server.
          return fetchInitData();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Clearing the corrector and resumer after a successful init means later refresh or run
          // failures no longer close the frame.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          initPending = false;
          boolean noPermission = true;
          // applyInitData selects the first hierarchy, which starts the first refresh on the same
          // worker.
          applyInitData(result);
          updateButtonStates();
          // With a carry privilege the frame stays open. Without one it closes itself after the
          // data is applied.
          if (canCarry && noPermission) { //OK. All are permitted.
            return;
          }
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // Any failure during the init load closes the frame.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable t) {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // The resumer, like the corrector, closes the frame while init is still pending.
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }

    /**
     * Interrupting first gives a running carry or refresh the chance to stop before the frame is
     * disposed.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      // Stop visible worker.
      wireWorker.interrupt();
      dispose();
    }

    /**
     * When the frame is shown in its own window and not on a desktop, that window is disposed
     * together with it.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      // Dispose the top-level container, if top-level is not the desktop
      Container container = toolBar.getTopLevelAncestor();
      if (container instanceof java.awt.Window) {
        ( (java.awt.Window) container).dispose();
      }
    }
  }

  /**
   * Attached to unselDataSet. Rows moved in or out change the counts and the add-button states.
   */
  private class SelPrivDataSetEditListener
      extends EditAdapter {

    public void added(DataSet dataSet) {
      updateButtonStates();
    }

    public void deleted(DataSet dataSet) {
      updateButtonStates();
    }
  }

  private class SelPrivDataSetStoreListener
      implements StoreListener {

    /**
     * Stores into the selectable list refresh the counts as well.
     */
    public void dataStored(StoreEvent e) {
      updateButtonStates();
    }
  }

  private class SelPrivDataSetLoadListener
      implements LoadListener {

    /**
     * Fires after RefreshAction's hook loads the list, updating the count and enabling the add
     * buttons.
     */
    public void dataLoaded(LoadEvent e) {
      updateButtonStates();
    }
  }

  /**
   * Attached to selDataSet. Adds and deletes decide whether Run and the remove buttons are
   * enabled.
   */
  private class UnselPrivDataSetEditListener
      extends EditAdapter {
    public void deleted(DataSet dataSet) {
      updateButtonStates();
    }

    public void added(DataSet dataSet) {
      updateButtonStates();
    }

  }
}
