/*
 * A modal picker that queries stock bills carrying invoice quota for one accounting unit and
 * returns the rows the user picks as a RecordSet. The static select method builds the dialog under
 * the nearest Dialog or Frame, copies the caller's bound condition tree, sets single or multi
 * selection, and blocks in setVisible until the dialog is disposed. On first open a background
 * worker fetches code tables and a default day span, and its hook fills pick lists, filter items
 * and default dates. QueryAction sends a filter, the bound tree, a sort list and a row cap to the
 * remote list call and loads the answer into listDataSet. In stepping mode rows move between
 * listDataSet and selectedDataSet, and SelectAction builds resultSet from whichever table is
 * active.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class InvoiceStockBillSelectDialog extends JDialog {
  /**
   * The actions are created as field initializers, which run before the constructor calls
   * initialize2, so buildComponents can bind buttons to them and the hotkey map can reference
   * selectAction and cancelAction.
   */
  private CancelAction cancelAction = new CancelAction();
  private SteppingAction steppingAction = new SteppingAction();
  private AppendAction appendAction = new AppendAction();
  private AppendAllAction appendAllAction = new AppendAllAction();
  private RemoveAction removeAction = new RemoveAction();
  private RemoveAllAction removeAllAction = new RemoveAllAction();
  private SelectAllAction selectAllAction = new SelectAllAction();
  private SelectAction selectAction = new SelectAction();
  private QueryAction queryAction = new QueryAction();
  /**
   * Rows collected in stepping mode. buildComponents replaces it with a structure clone of
   * listDataSet, so both datasets share one column layout and transferRows can copy a row from
   * either one into the other.
   */
  private StorageDataSet selectedDataSet;
  private JLabel selectedCountLabel;
  private JLabel lineCountLabel;
  private JPanel selectedSouthPanel;
  private JdbTable selectedTable;
  private JPanel selectedPanel;
  private JPanel selectedCenterPanel;
  private TableScrollPane selectedScrollPane;
  private JPanel transferButtonPanel;
  private JButton removeAllButton;
  private JButton removeButton;
  private JButton appendAllButton;
  private JButton appendButton;
  private JCheckBox steppingCheckBox;
  private JPanel listPanel;
  private JPanel searchPanel;
  private JPanel filterHostPanel;
  private DataSetFilterPanel filterPanel;
  private JSplitPane splitPane;
  private ConditionTreePanel conditionTreePanel;
  private SortListPanel sortListPanel;
  private JPanel modePanel;
  private ButtonGroup modeGroup = new ButtonGroup();
  private JPanel advancedPanel;
  private JRadioButton advancedModeRadio;
  private JRadioButton simpleModeRadio;
  /**
   * Both are loaded from system code tables in loadData; drTypeDataSet is the lookup source behind
   * the DR_TYPE_DESC pick list column.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet drTypeDataSet;
  /**
   * Holds the latest query result. QueryAction empties it before each request, and rows moved into
   * stepping mode are deleted from it.
   */
  private StorageDataSet listDataSet;
  private TableScrollPane listScrollPane;
  private JPanel listTitlePanel;
  private JdbTable listTable;
  private JPanel spacerPanel1;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private JLabel maxRowsCaptionLabel;
  private JPanel footerPanel;
  private JSpinner maxRowsSpinner;
  private JPanel buttonPanel;
  private JButton cancelButton;
  private JPanel spacerPanel2;
  private JButton selectAllButton;
  private JButton queryButton;
  private JButton selectButton;
  private JPanel bottomPanel;
  /**
   * One worker serves both the reference data load on first open and every query; QueryAction
   * sends nothing while it is busy, so only one request runs at a time.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Cleared inside the first load hook, so later windowOpened events do not fetch reference data
   * again.
   */
  private boolean initialOpen = true;
  private boolean multiSelect = false;
  private boolean stepping = false;
  /**
   * Stays null unless SelectAction fills it. select returns this field after the modal dialog
   * closes, so Cancel or closing the window yields null.
   */
  private RecordSet resultSet;
  private Component parentComponent = null;
  /**
   * Static, so when initialize2 lowers it to MANDATORY_MAX_ROWS, the lower value is kept for every
   * later dialog created in the same JVM.
   */
  private static int defaultMaxRows = 1000;
  /**
   * The caller's bound tree, copied in select. It is sent as the "bound" parameter with every
   * query and is never shown in the filter panels, so the user cannot widen it.
   */
  private ConditionTree conditionTree = new ConditionTree();
  private boolean autoQuery = false;
  /**
   * Added as a CA_UNIT_ID equality condition only when the query runs in simple mode.
   */
  private BigDecimal caUnitId;
  private ArrayList<ConditionItem> conditionItems = new ArrayList();
  /**
   * Number of days the default date range spans; -1 (or any value not above zero) leaves the date
   * filter columns untouched.
   */
  private int defaultDaysInFilter = -1;

  /**
   * Moves the selected rows of src into dst, then deletes every selected row from src, including
   * rows not copied because dst already held their STB_NUM. It works in passes because deleting
   * shifts row indexes: with rows 2 and 5 selected, deleting row 2 would move the old row 5 to
   * index 4, so the rows are removed by internal row id instead.
   */
  private void transferRows(JdbTable src, DataSet dst) {
    // No selection means nothing to move; returning here also skips the final post and button
    // refresh.
    if (src.getSelectedRow()<0) return;

    DataSet srcDs = src.getDataSet();

    int[] rows = src.getSelectedRows();

    // The condition row carries only the STB_NUM column, so locate searches dst by that one key.
    DataRow srcRow = new DataRow(srcDs), dstRow = new DataRow(dst),
        condition = new DataRow(dst, new String[] {
                                "STB_NUM"});

    for (int rowNo : rows) {
      srcDs.getDataRow(rowNo, srcRow);
      condition.setString("STB_NUM", srcRow.getString("STB_NUM"));

      // When dst already has a row with this STB_NUM the row is not copied, so a transfer never
      // adds a second copy of a stock bill number.
      if (!dst.locate(condition, 32)) {
        srcRow.copyTo(dstRow);
        dst.addRow(dstRow);
        // Leaves the cursor on the row just appended.
        dst.last();
      }
    }

    // Internal row ids are collected before any delete, because they keep pointing at the same
    // rows while visible indexes shift.
    long[] curRows = new long[rows.length];

    for (int i = 0; i < rows.length; i++) {
      srcDs.goToRow(rows[i]);
      curRows[i] = srcDs.getInternalRow();
    }

    for (long curRow : curRows) {
      srcDs.goToInternalRow(curRow);
      srcDs.deleteRow();
    }

    // Both datasets are posted before the buttons and the count labels are refreshed from their
    // row counts.
    dst.post();
    srcDs.post();
    updateButtonStates();
  }

  /**
   * Used by the append-all and remove-all actions, which select every row of src first, so all of
   * src moves at once; returns with no effect when src has no selected row.
   */
  private void transferRowsAndPost(JdbTable src, DataSet dst) {
    if (src.getSelectedRow()<0) return;

    transferRows(src, dst);
    dst.post();
    src.getDataSet().post();
  }

  /**
   * Opens the picker and returns the rows the user chose, or null when the dialog is cancelled or
   * closed. The dialog is modal, so the call blocks in setVisible until SelectAction or
   * CancelAction disposes it. filterTree, when given, is copied into the dialog as a bound that
   * every query sends; multiSelect turns on multiple selection and starts the dialog in stepping
   * mode; autoQuery runs a query as soon as the reference data has loaded.
   */
  public static RecordSet select(Component parentComponent, BigDecimal caUnitId, ConditionTree filterTree, boolean multiSelect,
                                 boolean autoQuery) {
    InvoiceStockBillSelectDialog dialog;

    // The owner is the component itself when it is a Dialog or Frame; otherwise its parents are
    // climbed until one is found. With no window ancestor the dialog is created without an owner.
    if (parentComponent instanceof Dialog) {
      dialog = new InvoiceStockBillSelectDialog((Dialog) parentComponent);
    } else if (parentComponent instanceof Frame) {
      dialog = new InvoiceStockBillSelectDialog((Frame) parentComponent);
    } else {
      Container owner = parentComponent.getParent();

      while ((owner != null) &&
             !(owner instanceof Dialog) &&
             !(owner instanceof Frame)) {
        owner = owner.getParent();
      }

      if (owner != null) {
        if (owner instanceof Dialog) {
          dialog = new InvoiceStockBillSelectDialog((Dialog) owner);
        } else {
          dialog = new InvoiceStockBillSelectDialog((Frame) owner);
        }
      } else {
        dialog = new InvoiceStockBillSelectDialog();
      }
    }

    dialog.setLocationRelativeTo(parentComponent);

    if (filterTree != null) {
      // Marshalling and unmarshalling gives the dialog its own tree, so later changes to the
      // caller's filterTree object do not affect the queries.
      dialog.conditionTree.unmarshal(filterTree.marshal());
    }

    dialog.multiSelect = multiSelect;

    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // doClick toggles the checkbox on and runs SteppingAction, which shows the selected list,
      // hides Select All and repacks, so multi-select always opens in stepping mode.
      dialog.stepping = true;
      dialog.steppingCheckBox.doClick();
    } else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    dialog.caUnitId = caUnitId;
    // The checkbox is shown only for multi-select, so a single-select dialog cannot enter stepping
    // mode.
    dialog.steppingCheckBox.setVisible(multiSelect);
    dialog.steppingCheckBox.requestFocus();
    dialog.autoQuery = autoQuery;
    // resultSet is reset right before the modal wait, so anything not set by SelectAction comes
    // back as null.
    dialog.resultSet = null;
    dialog.parentComponent = parentComponent;
    dialog.setVisible(true);

    return dialog.resultSet;
  }

  /**
   * Recomputes every transfer and select button and both count labels from the current dataset
   * state; called after transfers, after a query loads, and from the worker's corrector and
   * resumer.
   */
  private void updateButtonStates() {
    boolean anySelected = listTable.getSelectedRowCount() > 0;

    boolean appendAllEnabled =
        multiSelect && (listDataSet.getRowCount() > 0);

    // In stepping mode Select depends on the selected list, not the table selection: with 3 rows
    // collected and nothing highlighted in the list, Select is still enabled.
    if (multiSelect && stepping) {
      anySelected = selectedDataSet.getRowCount() > 0;
    }

    selectAction.setEnabled(anySelected);
    // Select All is only enabled in multi-select with at least one listed row, since a
    // single-selection table cannot hold more than one selected row.
    selectAllAction.setEnabled(appendAllEnabled);

    // The append buttons follow whether the list has rows at all, not whether any row is
    // highlighted; the append actions themselves use the row selection.
    if ((listDataSet.getRowCount() == 0) || !listDataSet.isOpen()) {
      appendButton.setEnabled(false);
      appendAllButton.setEnabled(false);
    } else {
      appendButton.setEnabled(true);
      appendAllButton.setEnabled(true);
    }

    if ((selectedDataSet.getRowCount() == 0) || !selectedDataSet.isOpen()) {
      removeButton.setEnabled(false);
      removeAllButton.setEnabled(false);
    } else {
      removeButton.setEnabled(true);
      removeAllButton.setEnabled(true);
    }

    rowCountLabel.setText(listDataSet.rowCount()+"");
    selectedCountLabel.setText(selectedDataSet.rowCount()+"");
  }

  /**
   * Shared constructor body. It builds the components, then tunes the filter panel, loads its
   * saved layout, sets the row cap from a system parameter, binds hotkeys, registers help and
   * makes Query the default button.
   */
  private void initialize2() {
    setBounds(0, 0, 700, 550);

    // An exception from buildComponents is only printed and construction carries on with the lines
    // below.
    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    filterPanel.topGap = 0;
    filterPanel.bottomGap = 1;
    filterPanel.leftGap = 1;
    filterPanel.rightGap = 1;
    filterPanel.addLayoutListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent event) {}
    });

    // The config key is the class name with dots turned into slashes, then "#" and the panel name,
    // for example
    // com/jalratro/crosslink/finance/currentaccounting/client/InvoiceStockBillSelectDialog#dataSetFilterPanel.
    filterPanel.loadConfig(listDataSet,
                           getClass().getName().replace('.', '/')+"#"+
                           filterPanel.getName());

    // maxRows stays 0 when the parameter is missing or not a number, which leaves the spinner
    // without bounds.
    int maxRows = 0;

    try {
      maxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception e) {
    }

    // A positive mandatory cap both bounds the spinner and lowers the default: a cap of 500 gives
    // a default of min(1000, 500) = 500 and a range of 1..500; a cap of 5000 keeps the default at
    // 1000 with range 1..5000.
    if (maxRows > 0) {
      defaultMaxRows = Math.min(defaultMaxRows, maxRows);

      SpinnerNumberModel sm =
          (SpinnerNumberModel)this.maxRowsSpinner.getModel();

      sm.setMinimum(1);
      sm.setMaximum(maxRows);
    }

    maxRowsSpinner.setValue(defaultMaxRows);

    pack();

    // The parameter is a list of key=stroke pairs separated by ';'. Empty entries, entries without
    // '=' and entries ending in '=' (such as "ES=") are skipped; a repeated key keeps its last
    // value.
    String hotkeysParam = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap<String, String> hotkeys = new HashMap();

    if (hotkeysParam.length() > 0) {
      for (String entry : hotkeysParam.split(";")) {
        if ((entry.length() == 0) || (entry.indexOf('=') < 0) ||
            (entry.indexOf('=') == entry.length() - 1)) {
          continue;
        }

        int pos = entry.indexOf('=');

        hotkeys.put(entry.substring(0, pos), entry.substring(pos + 1));
      }
    }

    // Parallel arrays: keys[i] is bound to actions[i], with defaultHotkeys[i] used when the
    // parameter has no entry for that key, so SL maps to Select on F9 and ES to Cancel on ESC by
    // default.
    String[] keys = {
        "SL", "ES"};
    String[] defaultHotkeys = {
        "F9", "ESC"};
    Action[] actions = {
        selectAction, cancelAction};
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work wherever focus sits inside the
    // content pane.
    final InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.
        WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    final ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      String hotkey = hotkeys.get(key);
      KeyStroke keyStroke = null;

      // A configured stroke that cannot be built leaves that action with no hotkey at all; the
      // default is used only when the parameter has no entry for the key.
      if ((keyStroke = KeyStrokeHelper.buildKeyStroke(hotkey)) ==
          null) {
        if (hotkey != null) {
          continue;
        } else {
          keyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotkeys[i]);
        }
      }

      inputMap.put(keyStroke, key);
      actionMap.put(key, actions[i]);
    }

    HelpManager.getDefault().registerHelpKey((JComponent) this.getRootPane(),
        getClass().getName());
    // Pressing Enter therefore runs a query, not a selection.
    this.getRootPane().setDefaultButton(this.queryButton);
  }

  public InvoiceStockBillSelectDialog() {
    super();
    initialize2();
  }

  public InvoiceStockBillSelectDialog(Dialog owner) {
    super(owner);
    initialize2();
  }

  public InvoiceStockBillSelectDialog(Frame owner) {
    super(owner);
    initialize2();
  }

  /**
   * Creates the three datasets and lays out the dialog: the selected list on the west (hidden
   * until stepping), the Select/Cancel/Stepping/Select All column on the east, the list with its
   * search panel and footer in the centre, and bottomPanel on the south for the worker. Columns
   * are bound by model names such as INV_QTA.STB_NUM, and the order given to setColumns is the
   * column order in both tables.
   */
  private void buildComponents() throws Exception {
    booleanDataSet = new StorageDataSet();
    drTypeDataSet = new StorageDataSet();
    listDataSet = new StorageDataSet();

    Column unitId = new Column(), stbUnitId = new Column(), stbUnitNum = new Column();
    Column stbNum = new Column(), fsclDate = new Column();

    // Columns set invisible are hidden in the tables but still carried in each row, so they are
    // copied by transfers and included in the returned records.
    unitId.setVisible(0);
    unitId.setModel("INV_QTA.UNIT_ID");
    stbUnitId.setVisible(0);
    stbUnitId.setModel("INV_QTA.STB_UNIT_ID");
    stbUnitNum.setModel("STB_UNIT.STB_UNIT_NUM");
    stbNum.setModel("INV_QTA.STB_NUM");
    fsclDate.setModel("STB.FSCL_DATE");

    Column drType = new Column();
    drType.setVisible(0);
    drType.setModel("STB.DR_TYPE");

    // The description column is filled by matching DR_TYPE against CODE in drTypeDataSet and
    // showing its DESCRIPTION.
    Column drTypeDesc = new Column();
    drTypeDesc.setPickList(new PickListDescriptor(drTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"DR_TYPE"}, "DESCRIPTION", true));
    drTypeDesc.setModel("SYS_CODE_DESC.DR_TYPE_DESC");

    Column invQta = new Column();
    invQta.setModel("INV_QTA.INV_QTA");

    Column usedQta = new Column();
    usedQta.setModel("INV_QTA.USED_QTA");

    listDataSet.setColumns(new Column[] {
                           unitId, stbNum, fsclDate, drType, drTypeDesc, invQta, usedQta, stbUnitId, stbUnitNum});
    listDataSet.open();

    selectedDataSet = new StorageDataSet();
    // The cloned structure replaces the dataset created on the previous line, giving
    // selectedDataSet exactly the columns of listDataSet, which transferRows relies on when it
    // copies rows between them.
    selectedDataSet = listDataSet.cloneDataSetStructure();

    selectedDataSet.open();
    this.setName("invPcSelectDialog");
    // Modality is what makes select block until the dialog is disposed.
    this.setModal(true);
    getContentPane().setLayout(new BorderLayout());
    this.addWindowListener(new ThisWindowListener());
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setResizable(true);
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "SELECT_OF"), new Object[] {
                  DataModel.getDefault().getCaption("INV_STB")
    }));
    selectedPanel = new JPanel();
    selectedPanel.setVisible(false);
    selectedPanel.setLayout(new BorderLayout());
    selectedPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SELECTED_LIST"),
        TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION));
    getContentPane().add(selectedPanel, BorderLayout.WEST);
    selectedCenterPanel = new JPanel();
    selectedCenterPanel.setLayout(new BorderLayout());
    selectedPanel.add(selectedCenterPanel);
    selectedScrollPane = new TableScrollPane();
    selectedCenterPanel.add(selectedScrollPane);
    selectedTable = new JdbTable();
    selectedTable.setName("selectedTable");
    selectedTable.setDataSet(selectedDataSet);
    selectedTable.setEditable(false);
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable.
        getRowHeight()*10, selectedTable.getRowHeight()*15));
    selectedScrollPane.setViewportView(selectedTable);
    selectedSouthPanel = new JPanel();
    selectedCenterPanel.add(selectedSouthPanel, BorderLayout.SOUTH);

    FlowLayout selectedSouthPanelLayout = new FlowLayout();
    selectedSouthPanelLayout.setAlignment(FlowLayout.RIGHT);
    selectedSouthPanel.setLayout(selectedSouthPanelLayout);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selectedSouthPanel.add(lineCountLabel);
    selectedCountLabel = new JLabel();
    selectedCountLabel.setText("0");
    selectedSouthPanel.add(selectedCountLabel);
    transferButtonPanel = new JPanel();

    // Rows of height 5 separate the four transfer buttons placed at grid rows 0, 2, 4 and 6.
    GridBagLayout GridBagLayout1 = new GridBagLayout();
    GridBagLayout1.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5, 0};
    GridBagLayout1.columnWidths = new int[] {
        5, 5, 5};
    transferButtonPanel.setLayout(GridBagLayout1);
    selectedPanel.add(transferButtonPanel, BorderLayout.EAST);
    appendButton = new JButton();
    appendButton.setAction(this.appendAction);
    transferButtonPanel.add(appendButton,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    appendAllButton = new JButton();
    appendAllButton.setAction(this.appendAllAction);
    transferButtonPanel.add(appendAllButton,
                            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    removeButton = new JButton();
    removeButton.setAction(this.removeAction);
    transferButtonPanel.add(removeButton,
                            new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    removeAllButton = new JButton();
    removeAllButton.setAction(this.removeAllAction);
    transferButtonPanel.add(removeAllButton,
                            new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, 10, 2,
        new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();

    GridBagLayout GridBagLayout11 = new GridBagLayout();
    GridBagLayout11.rowHeights = new int[] {
        5, 0, 5, 0, 5, 0, 5, 0, 5};
    GridBagLayout11.columnWidths = new int[] {
        5, 0, 5};
    buttonPanel.setLayout(GridBagLayout11);
    getContentPane().add(buttonPanel, BorderLayout.EAST);
    selectButton = new JButton();
    selectButton.setAction(this.selectAction);
    buttonPanel.add(selectButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 3,
                                           new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(this.cancelAction);
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    steppingCheckBox = new JCheckBox();
    steppingCheckBox.setAction(this.steppingAction);
    steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
    buttonPanel.add(steppingCheckBox,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // The spacer's vertical weight of 1.0 takes the spare height, pushing Select All to the bottom
    // of the button column.
    spacerPanel2 = new JPanel();
    buttonPanel.add(spacerPanel2,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton = new JButton();
    selectAllButton.setAction(this.selectAllAction);
    buttonPanel.add(selectAllButton,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    getContentPane().add(listPanel);
    listTitlePanel = new JPanel();
    listTitlePanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION));
    listPanel.add(listTitlePanel);
    listTitlePanel.setLayout(new BorderLayout());
    listScrollPane = new TableScrollPane();
    listTitlePanel.add(listScrollPane);
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.setDataSet(listDataSet);
    listTable.setEditable(false);
    // Both scroll panes are sized in multiples of the table row height, so they scale with the
    // font.
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()*15, listTable.getRowHeight()*15));
    listScrollPane.setViewportView(listTable);
    footerPanel = new JPanel();
    listTitlePanel.add(footerPanel, BorderLayout.SOUTH);

    GridBagLayout GridBagLayout12 = new GridBagLayout();
    GridBagLayout12.rowHeights = new int[] {
        5, 0, 5};
    GridBagLayout12.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5};
    footerPanel.setLayout(GridBagLayout12);
    maxRowsCaptionLabel = new JLabel();
    footerPanel.add(maxRowsCaptionLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    maxRowsCaptionLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
    maxRowsSpinner = new JSpinner();

    ((JSpinner.NumberEditor)this.maxRowsSpinner.getEditor()).getTextField().
        setColumns(7);
    footerPanel.add(maxRowsSpinner,
                    new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel1 = new JPanel();
    spacerPanel1.setLayout(new BorderLayout());
    footerPanel.add(spacerPanel1,
                    new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaptionLabel = new JLabel();
    footerPanel.add(rowCountCaptionLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rowCountLabel = new JLabel();
    footerPanel.add(rowCountLabel,
                    new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel.setText("0");
    searchPanel = new JPanel();
    searchPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
    searchPanel.setLayout(new BorderLayout());
    listPanel.add(searchPanel, BorderLayout.NORTH);
    filterHostPanel = new JPanel();

    GridBagLayout gbl_filterHostPanel = new GridBagLayout();
    filterHostPanel.setLayout(gbl_filterHostPanel);
    searchPanel.add(filterHostPanel);
    filterPanel = new DataSetFilterPanel();
    filterPanel.setName("dataSetFilterPanel");
    filterHostPanel.add(filterPanel,
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
    // The condition tree and sort list share this split pane, which stays hidden until advanced
    // mode is chosen.
    splitPane = new JSplitPane();
    splitPane.setResizeWeight(0.8);
    splitPane.setOneTouchExpandable(true);
    splitPane.setVisible(false);
    filterHostPanel.add(splitPane,
                        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
    conditionTreePanel = new ConditionTreePanel();
    splitPane.setLeftComponent(conditionTreePanel);
    sortListPanel = new SortListPanel();
    splitPane.setRightComponent(sortListPanel);
    modePanel = new JPanel();

    GridBagLayout GridBagLayout13 = new GridBagLayout();
    GridBagLayout13.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5};
    GridBagLayout13.columnWidths = new int[] {
        5, 0, 5};
    modePanel.setLayout(GridBagLayout13);
    searchPanel.add(modePanel, BorderLayout.EAST);
    queryButton = new JButton();
    modePanel.add(queryButton,
                  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 2,
                                         new Insets(0, 0, 0, 0), 0, 0));
    queryButton.setAction(this.queryAction);
    simpleModeRadio = new JRadioButton();
    modeGroup.add(simpleModeRadio);
    simpleModeRadio.setSelected(true);
    simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
    simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
    modePanel.add(simpleModeRadio,
                  new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0,
                                         new Insets(0, 0, 0, 0), 0, 0));
    advancedModeRadio = new JRadioButton();
    advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
    modeGroup.add(advancedModeRadio);
    advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
    modePanel.add(advancedModeRadio,
                  new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0,
                                         new Insets(0, 0, 0, 0), 0, 0));
    advancedPanel = new JPanel();
    advancedPanel.setLayout(new BorderLayout());
    modePanel.add(advancedPanel,
                  new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, 10, 0,
                                         new Insets(0, 0, 0, 0), 0, 0));
    // bottomPanel starts empty; windowOpened hands it to the wire worker.
    bottomPanel = new JPanel();
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.setLayout(new BorderLayout());
  }

  /**
   * Runs on the worker thread. The returned array holds the BOOLEAN codes at index 0 and the
   * DR_TYPE codes at index 1, the order loadData reads them in.
   */
  private Object fetchReferenceData() throws Exception {
    RecordSet[] result = new RecordSet[2];

    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("DR_TYPE");

    // A missing or non-numeric parameter is ignored, leaving the earlier value (-1 at first) and
    // no default dates.
    try {
        defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Runs in the worker hook. It fills the two code datasets from the fetched record sets, then
   * derives the advanced-mode condition and sort items from the columns of listDataSet.
   */
  private void loadData(Object referenceData) throws Exception {
    DataSetHelper.loadFromRecordSet(booleanDataSet,
                                    ((RecordSet[]) referenceData)[0]);
    DataSetHelper.loadFromRecordSet(drTypeDataSet,
                                    ((RecordSet[]) referenceData)[1]);

    ArrayList sortItems = new ArrayList();

    ConditionItemsHelper.load(conditionItems, listDataSet, null);
    SortItemsHelper.load(sortItems, listDataSet, null);
    conditionTreePanel.setItems(conditionItems);
    sortListPanel.setItems(sortItems);
  }

  /**
   * Fills the fiscal date range of the filter when a positive day span is configured. With 7 days,
   * TO is set to today and FROM to today minus 6 days, an inclusive 7-day range. The TO date is
   * set before the calendar is shifted, and each bound is set only if the filter dataset has that
   * column.
   */
  private void applyDefaultDates(DataSet filterDataSet) {
    if (defaultDaysInFilter>0) {
      Calendar calendar = Calendar.getInstance();
      String name = "FSCL_DATE#TO_DATE";
      if (filterDataSet.hasColumn(name)!=null) {
        filterDataSet.setDate(name, new Date(calendar.getTimeInMillis()));
      }

      name = "FSCL_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(name)!=null) {
        calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
        filterDataSet.setDate(name, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Swaps the simple filter panel for the condition tree and sort list. The divider is set in a
   * later event, after the split pane has been laid out, and 1.0 puts it at the right edge so the
   * condition tree takes the full width.
   */
  private class AdvancedModeRadioActionListener implements
      ActionListener {
    public void actionPerformed(ActionEvent event) {
      filterPanel.setVisible(false);
      splitPane.setVisible(true);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          splitPane.setDividerLocation(1D);
        }
      });
    }
  }

  /**
   * The "<" button. It acts only when the event comes from appendButton, then moves the
   * highlighted list rows into the selected list and refreshes counts and buttons inline.
   * Afterwards the append buttons depend on whether any list row is still highlighted.
   */
  private class AppendAction extends AbstractAction {
    AppendAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(InvoiceStockBillSelectDialog.this.appendButton)) {
        transferRows(listTable, selectedDataSet);
        rowCountLabel.setText(listDataSet.rowCount()+"");
        selectedCountLabel.setText(selectedDataSet.rowCount()+"");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
      }
    }
  }

  /**
   * The "<<" button. It highlights every list row and moves them all, so the list ends up empty
   * apart from rows whose STB_NUM was already collected, which are dropped, not copied.
   */
  private class AppendAllAction extends AbstractAction {
    AppendAllAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(InvoiceStockBillSelectDialog.this.appendAllButton)) {
        listTable.selectAll();
        transferRowsAndPost(listTable, selectedDataSet);
        rowCountLabel.setText(listDataSet.rowCount()+"");
        selectedCountLabel.setText(selectedDataSet.rowCount()+"");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
      }
    }
  }

  /**
   * Disposes without touching resultSet, so select returns null.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent event) {
      InvoiceStockBillSelectDialog.this.dispose();
    }
  }

  /**
   * A double-click in non-stepping mode presses Select when it is enabled; in stepping mode it
   * moves the highlighted rows into the selected list, like the "<" button.
   */
  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent event) {
      if (!stepping) {
        if ((event.getClickCount() >= 2) && selectButton.isEnabled()) {
          selectButton.doClick();
        }
      } else if (event.getClickCount() >= 2 && appendButton.isEnabled()) {
        transferRows(listTable, selectedDataSet);
        rowCountLabel.setText(listDataSet.rowCount()+"");
        selectedCountLabel.setText(selectedDataSet.rowCount()+"");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
      }
    }
  }

  /**
   * Runs a search. The list is emptied first, then the filter and sort are built from the active
   * mode, the request is handed to the wire worker, and its hook loads the result into
   * listDataSet.
   */
  private class QueryAction extends AbstractAction {
    QueryAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      listDataSet.empty();

      ConditionTree filterTree = new ConditionTree();
      SortList sortList = new SortList();

      // Simple mode ANDs three parts under a new root: CA_UNIT_ID equal to caUnitId, CLOSED equal
      // to "F", and the panel's own filter. With a date range entered the tree becomes
      // AND(CA_UNIT_ID = unit, CLOSED = "F", date conditions). Simple mode always sends an empty
      // sort list.
      if (simpleModeRadio.isSelected()) {
        filterTree = filterPanel.buildFilterTree();
        // The panel's conditions are copied out before setRoot replaces the root; an empty panel
        // filter yields null, and only the two fixed conditions remain.
        ConditionTree derivedTree = filterTree.isEmpty() ? null :
                                    filterTree.derive(filterTree.getRoot());

        filterTree.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode unitIdLeaf = new ConditionLeafNode("CA_UNIT_ID", RecordFieldFormat.NUMBER, "=");
        unitIdLeaf.setNumber(caUnitId);
        filterTree.addChildLast(filterTree.getRoot(), unitIdLeaf);

        ConditionLeafNode statusLeaf = new ConditionLeafNode("CLOSED", RecordFieldFormat.STRING, "=");
        statusLeaf.setString("F");
        filterTree.addChildLast(filterTree.getRoot(), statusLeaf);

        if (derivedTree != null) {
          filterTree.addChildLast(filterTree.getRoot(), derivedTree,
              derivedTree.getRoot());
        }

        filterTree.shear();
      } else {
        // Advanced mode sends the user's tree and sort list as they are, without the unit and
        // CLOSED conditions; only the bound tree still limits the rows. A panel error or an empty
        // tree shows a message and stops the query.
        try {
          filterTree = conditionTreePanel.getTree();
          sortList = sortListPanel.getList();
        } catch (Exception e) {
          JOptionPane.showMessageDialog(InvoiceStockBillSelectDialog.this,
                                        ExceptionFormat.
                                        format(e),
                                        InvoiceStockBillSelectDialog.this.getTitle(),
                                        0);

          return;
        }

        filterTree.shear();

        if (filterTree.getRoot() == null) {
          JOptionPane.showMessageDialog(InvoiceStockBillSelectDialog.this,
                                        DataModel.getDefault().getSentence
                                        ("MSG_FILTER_CONDITON_IS_REQUIRED"),
                                        InvoiceStockBillSelectDialog.this.getTitle(),
                                        0);

          return;
        }
      }

      // These four keys are the parameters passed to the remote InvoiceQuota list call; maxRows is
      // read from the spinner at this moment.
      HashMap<String, Object> parameters = new HashMap();

      parameters.put("bound", conditionTree);
      parameters.put("filter", filterTree);
      parameters.put("sort", sortList);
      parameters.put("maxRows", (Integer)maxRowsSpinner.getValue());

      // While the worker is busy with another request nothing is sent.
      if (!wireWorker.isIdle()) {
        return;
      }

      // Runs off the event thread. The remote list call fills the result holder, which starts as
      // an empty TransientRecordSet; a false return is raised as a RemoteException carrying the
      // message the server put in outhint.
      class QueryWorker implements WireWorker.Worker {
        private Object params;

        public QueryWorker(Object params) {
          this.params = params;
        }

        public Object work() throws Throwable {
          VariantHolder result = new VariantHolder();

          result.value = new TransientRecordSet();

          VariantHolder outhint = new VariantHolder();

          if (!new RMIProxy(Consumer.getDefaultConsumer().
                                            getSession()).newStub(InvoiceQuota.class).
              list(params, result, outhint)) {
            throw new RemoteException( (String) outhint.value);
          }

          return result.value;
        }
      }

      wireWorker.setWorker(new QueryWorker(parameters));

      // Runs with the worker's result. It clears itself first so it fires only for this query,
      // loads at most the spinner's row count into listDataSet, and moves to the first row when
      // any came back.
      class QueryHook implements WireWorker.Hook {
        public void hook(Object result) {
          wireWorker.setHook(null);

          DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) result, true,
                                          null, ((Integer)maxRowsSpinner.getValue()).intValue());

          if (!listDataSet.isEmpty()) {
            listDataSet.first();

            appendButton.setEnabled(true);
            appendAllButton.setEnabled(true);
          }

          updateButtonStates();
        }
      }

      wireWorker.setHook(new QueryHook());
      wireWorker.start();
    }
  }

  /**
   * The ">" button. It moves the highlighted selected rows back into the list, skipping any whose
   * STB_NUM the list already holds; those are still removed from the selected list.
   */
  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(InvoiceStockBillSelectDialog.this.removeButton)) {
        transferRows(selectedTable, listDataSet);
        rowCountLabel.setText(listDataSet.rowCount()+"");
        selectedCountLabel.setText(selectedDataSet.rowCount()+"");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
      }
    }
  }

  /**
   * The ">>" button. It highlights every collected row and moves them all back to the list.
   */
  private class RemoveAllAction extends AbstractAction {
    RemoveAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(InvoiceStockBillSelectDialog.this.removeAllButton)) {
        selectedTable.selectAll();
        transferRowsAndPost(selectedTable, listDataSet);
        rowCountLabel.setText(listDataSet.rowCount()+"");
        selectedCountLabel.setText(selectedDataSet.rowCount()+"");
        selectButton.setEnabled(selectedDataSet.getRowCount()>0);
        appendButton.setEnabled(listTable.getSelectedRows().length>0);
        appendAllButton.setEnabled(listTable.getSelectedRows().length>0);
        removeButton.setEnabled(selectedDataSet.getRowCount()>0);
        removeAllButton.setEnabled(selectedDataSet.getRowCount()>0);
      }
    }
  }

  /**
   * Builds resultSet and closes the dialog. In stepping mode every row of selectedDataSet is
   * returned, whatever is highlighted; otherwise only the highlighted rows of the list are
   * returned. The record format is taken from the dataset's column metadata, so hidden columns
   * such as UNIT_ID and DR_TYPE are included.
   */
  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent event) {
      if (stepping) {
        if (selectedDataSet.rowCount() < 0) {
          return;
        }

        RecordFormat recordFormat = new RecordFormat("@");

        DataSetHelper.saveMetaToRecordFormat(selectedDataSet, recordFormat);
        resultSet = new RecordSet(recordFormat);
        resultSet.setTrace(false);

        DataRow tail = new DataRow(selectedDataSet);

        // Highlighting every row of the selected table lets the loop below walk the whole
        // collected list through getSelectedRows.
        selectedTable.selectAll();

        for (int rowNo : selectedTable.getSelectedRows()) {
          selectedTable.getDataSet().getDataRow(rowNo, tail);

          Record record = new Record(recordFormat);

          DataSetHelper.saveRowToRecord(tail, record);
          resultSet.append(record);
        }

        InvoiceStockBillSelectDialog.this.dispose();

        return;
      } else {
        // With no list row highlighted the dialog stays open and resultSet stays null.
        if (listTable.getSelectedRow() < 0) {
          return;
        }

        RecordFormat recordFormat = new RecordFormat("@");

        DataSetHelper.saveMetaToRecordFormat(listDataSet, recordFormat);
        resultSet = new RecordSet(recordFormat);
        resultSet.setTrace(false);

        DataRow tail = new DataRow(listDataSet);

        for (int rowNo : listTable.getSelectedRows()) {
          listTable.getDataSet().getDataRow(rowNo, tail);

          Record record = new Record(recordFormat);

          DataSetHelper.saveRowToRecord(tail, record);
          resultSet.append(record);
        }

        InvoiceStockBillSelectDialog.this.dispose();
      }
    }
  }

  /**
   * Only highlights every list row; Select must still be pressed to return them.
   */
  private class SelectAllAction extends AbstractAction {
    SelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent event) {
      listTable.selectAll();
    }
  }

  /**
   * Returns to the simple filter panel. The advanced tree keeps its contents but is not used by
   * queries while simple mode is selected.
   */
  private class SimpleModeRadioActionListener implements
      ActionListener {
    public void actionPerformed(ActionEvent event) {
      filterPanel.setVisible(true);
      splitPane.setVisible(false);
    }
  }

  /**
   * Follows the checkbox: on shows the selected list and hides Select All, off does the reverse.
   * Select is enabled from the collected rows when on and from the list selection when off. The
   * dialog is repacked and recentred on parentComponent because the selected panel changes its
   * width.
   */
  private class SteppingAction extends AbstractAction {
    SteppingAction() {}

    public void actionPerformed(ActionEvent event) {
      if (steppingCheckBox.isSelected()) {
        if (selectedTable.getRowCount() > 0) {
          selectButton.setEnabled(true);
        } else {
          selectButton.setEnabled(false);
        }

        stepping = true;
        selectAllButton.setVisible(false);
        selectedPanel.setVisible(true);
        pack();
        InvoiceStockBillSelectDialog.this.setLocationRelativeTo(parentComponent);
      } else {
        stepping = false;
        selectedPanel.setVisible(false);
        selectAllButton.setVisible(true);
        selectButton.setEnabled(listTable.getSelectedRows().length > 0);
        pack();
        InvoiceStockBillSelectDialog.this.setLocationRelativeTo(parentComponent);
      }

      InvoiceStockBillSelectDialog.this.pack();
      InvoiceStockBillSelectDialog.this.setLocationRelativeTo(parentComponent);
    }
  }

  /**
   * Acts only on the first opening. It attaches the worker to bottomPanel together with the list
   * and button panels, makes both its corrector and its resumer refresh the buttons, and starts a
   * job that fetches reference data and then loads it through the hook.
   */
  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent event) {
      if (!initialOpen) {
        return;
      }

      wireWorker.attachDesktop(InvoiceStockBillSelectDialog.this.getTitle(), 3,
                               bottomPanel,
                               new Component[] {
                               listPanel, buttonPanel});

      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable e) {
          updateButtonStates();
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          updateButtonStates();
        }
      });

      // Runs when the reference data has arrived. It loads the code tables and filter items,
      // installs an initializer that sets the default dates, and initializes the filter; a failure
      // is shown in a message box and the rest of the hook still runs.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          initialOpen = false;

          try {
            loadData(result);
            filterPanel.initializer = new DataSetFilterPanel.Initializer() {
              @Override
              public void initialize(DataSet dataSet) {
                applyDefaultDates(dataSet);
              }
            };
            filterPanel.initializeFilter();
          } catch (Exception e) {
            JOptionPane.showMessageDialog(InvoiceStockBillSelectDialog.this,
                                          ExceptionFormat.
                                          format(e),
                                          InvoiceStockBillSelectDialog.
                                          this.getTitle(),
                                          0);
          }

          // With autoQuery the query is posted to the event queue, so it runs after this hook has
          // finished.
          if (autoQuery) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                queryAction.actionPerformed(new ActionEvent(queryAction,
                    0,
                    (String) queryAction.
                    getValue(Action.ACTION_COMMAND_KEY)));
              }
            });
          }

          updateButtonStates();
        }
      });
      // The reference fetch runs on the worker thread; its result goes to the hook above.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return fetchReferenceData();
        }
      });
      wireWorker.start();
    }
  }
}
