/*
 * Modal dialog for finding retail bills and handing one or several of them back to the caller as a
 * RecordSet. The static select method builds the dialog, configures it from the env map and the
 * caller's bound condition, and shows it. Because the dialog is modal, setVisible blocks there
 * until SelectAction or CancelAction disposes it, and select then returns resultSet. RefreshAction
 * turns the filter fields into a ConditionTree and calls RetailBill.listByShop on a background
 * wire worker, whose hook loads the rows into listDataSet. In multi-select stepping mode, rows
 * move between listDataSet and selectedDataSet through transferRows, and the selected list becomes
 * the result. A one-row shopDataSet holds the chosen shop, and its SHOP_NUM column listeners
 * resolve and check that shop according to shopRange.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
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
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class RetailBillSelectDialog extends JDialog {

  /**
   * The actions are created as field initialisers, which run before the constructor body, so they
   * already exist when buildComponents binds buttons to them and initHotKeys maps keys to them.
   */
  private RefreshAction refreshAction = new RefreshAction();

  private SteppingAction steppingAction = new SteppingAction();

  private SelectAction selectAction = new SelectAction();

  private CancelAction cancelAction = new CancelAction();

  private DetailAction detailAction = new DetailAction();

  private MarkAllAction markAllAction = new MarkAllAction();

  private MoveLeftAction moveLeftAction = new MoveLeftAction();

  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();

  private MoveRightAction moveRightAction = new MoveRightAction();

  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

  private JLabel listCountLabel;

  private JLabel rowCountLabel;

  private JPanel fillerPanel;

  private JSpinner maxRowsSpinner;

  private JLabel maxRowsLabel;

  private JPanel listFooterPanel;

  /**
   * This set and the five code sets after it are filled from SysCodeHelper in initialize, and
   * serve as pick-list sources that turn stored codes into visible descriptions in listDataSet.
   */
  private StorageDataSet booleanDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet shopTypeDataSet;

  private StorageDataSet kindDataSet;

  private StorageDataSet attr1DataSet;

  private StorageDataSet attr2DataSet;

  /**
   * Holds the rows gathered in stepping mode. Its structure is cloned from listDataSet, so rows
   * copy between the two sets column for column, and in stepping mode SelectAction builds the
   * result from it.
   */
  private StorageDataSet selectedDataSet;

  private JLabel selectedCountLabel;

  private JLabel lineCountLabel;

  private JPanel selectedFooterPanel;

  private JdbTable selectedTable;

  private TableScrollPane selectedScrollPane;

  private JButton moveAllRightButton;

  private JButton moveRightButton;

  private JButton moveAllLeftButton;

  private JButton moveLeftButton;

  private JCheckBox steppingCheckBox;

  private JPanel selectedPanel;

  private JPanel selectedCenterPanel;

  private JPanel moveButtonPanel;

  /**
   * Holds the rows returned by the last refresh. RefreshAction empties it before each query, and
   * its columns are defined in buildComponents.
   */
  private StorageDataSet listDataSet;

  /**
   * One-row holder for the shop filter, bound to the shop number and name fields. Its SHOP_ID is
   * the shop key passed to listByShop on every refresh.
   */
  private StorageDataSet shopDataSet;

  private JdbTable listTable;

  private TableScrollPane listScrollPane;

  private JButton refreshButton;

  private JPanel buttonSpacerPanel;

  private JButton detailButton;

  private JButton markAllButton;

  private JButton cancelButton;

  private JButton selectButton;

  private JPanel listPanel;

  private JPanel filterPanel;

  private JPanel contentPanel;

  private JPanel actionPanel;

  private JPanel centerPanel;

  private JLabel rlbNumLabel;

  private JTextField rlbNumField;

  private JLabel counterNumLabel;

  private JPanel counterNumPanel;

  private JTextField counterNumField;

  private JButton counterNumButton;

  private JDatePicker fromDatePicker;

  private JDatePicker toDatePicker;

  private JLabel fromDateLabel;

  private JLabel toDateLabel;

  private KeypadPanel keypadPanel;

  private JLabel shopNumLabel;

  private JPanel shopNumPanel;

  private JdbTextField shopNumField;

  private JdbButton shopNumButton;

  private JLabel shopNameLabel;

  private JdbTextField shopNameField;

  private JPanel shopPanel;

  /**
   * Runs the server query off the event thread. RefreshAction does nothing while it is busy, and
   * it is attached to the window when the dialog opens.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Fixed outer condition copied from the caller in select. Every refresh sends it as "bound" next
   * to the user's own filter.
   */
  private ConditionTree boundTree = new ConditionTree();

  /**
   * Stays null unless SelectAction fills it, so a cancelled or closed dialog makes select return
   * null.
   */
  private RecordSet resultSet = null;

  private boolean multiSelect = false;

  private boolean autoRefresh = false;

  private Component owner = null;

  /**
   * Mirrors the stepping check box. It decides whether SelectAction reads the selected list or the
   * highlighted list rows, what a double-click does, and how updateState enables Select.
   */
  private boolean stepping = false;

  /**
   * Raw parameter text holding entries of the form code=keystroke separated by ';'. initHotKeys
   * parses it.
   */
  private String hotKeys;

  /**
   * Maps each two-letter action code to its keystroke. It shares its keys with actionMap, and
   * activateHotKeys installs both maps together.
   */
  private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();

  private HashMap<String, Action> actionMap = new HashMap<String, Action>();

  private boolean keypadEnabled = false;

  private String keypadFormula;

  /**
   * Default shop taken from DFLT_SHOP_ID in the env map. When it is set, select loads that shop
   * into shopDataSet before showing the dialog.
   */
  private BigDecimal shopId = null;

  /**
   * Fiscal unit of the default shop. In range "F" the SHOP_NUM validator rejects any shop whose
   * warehouse lies in a different fiscal unit.
   */
  private BigDecimal fiscalUnitId = null;

  /**
   * Shop selection mode. "S" hides the shop panel, "C" and "F" pick among the owner's shops, and
   * "G" picks from the unit hierarchy. "F" also applies the fiscal-unit check, and null or empty
   * input falls back to "S".
   */
  private String shopRange = "S";

  /**
   * Shop record picked in the custom-edit dialog. The validator reuses it when its UNIT_NUM
   * matches the typed value, which saves a second lookup, and clears it once the values are
   * applied.
   */
  private Record shopRecord = null;

  /**
   * Set while select writes the default shop straight into shopDataSet, so that the SHOP_NUM
   * validator does not look up or rewrite those values.
   */
  private boolean shopFilling = false;

  /**
   * Static, so it is shared by all instances. When initialize lowers it to MANDATORY_MAX_ROWS, the
   * lower value stays in force for dialogs created later.
   */
  private static int defaultMaxRows = 1000;

  /**
   * Moves the rows selected in sourceTable into targetDataSet, then deletes them from the source.
   * Rows whose SHOP_ID and RLB_NUM already exist in the target are not copied twice but are still
   * removed from the source. Nothing happens when no row is selected.
   */
  private void transferRows(JdbTable sourceTable, DataSet targetDataSet) {
    if (sourceTable.getSelectedRow() < 0) {
      return;
    }
    DataSet sourceDataSet = sourceTable.getDataSet();

    // The selected table indexes are used directly as row positions in the data set, both for
    // reading rows and for moving the cursor below.
    int[] selectedRows = sourceTable.getSelectedRows();

    // These buffers are reused for every row. filterRow keeps only the two key columns, so copyTo
    // fills just SHOP_ID and RLB_NUM for the locate.
    DataRow dataRow = new DataRow(sourceDataSet);
    DataRow newRow = new DataRow(targetDataSet);

    // A two-column row is used as the locate key, so duplicates are judged by SHOP_ID and RLB_NUM.
    DataRow filterRow = new DataRow(targetDataSet, new String[] {"SHOP_ID", "RLB_NUM"});

    for (int i : selectedRows) {
      sourceDataSet.getDataRow(i, dataRow);

      dataRow.copyTo(filterRow);

      // Skip rows already present in the target.
      if (!targetDataSet.locate(filterRow, Locate.FIRST)) {
        dataRow.copyTo(newRow);
        targetDataSet.addRow(newRow);
        targetDataSet.last();
      }
    }

    // Positions shift as rows are deleted, so each selected position is first turned into a stable
    // internal row id and deletion goes by those ids. With positions 2 and 5 selected, for
    // example, deleting row 2 moves the old row 5 to position 4, and deleting at position 5 would
    // remove the wrong row.
    long[] internalRows = new long[selectedRows.length];
    for (int i = 0; i < selectedRows.length; i ++) {
      sourceDataSet.goToRow(selectedRows[i]);
      internalRows[i] = sourceDataSet.getInternalRow();
    }
    for (long i : internalRows) {
      sourceDataSet.goToInternalRow(i);
      sourceDataSet.deleteRow();
    }

    // Both sets are posted after the adds and deletes, and updateState then refreshes the counts
    // and button states from the new row totals.
    targetDataSet.post();
    sourceDataSet.post();

    updateState();
  }

  /**
   * Selects every row of the table and hands over to transferRows, so duplicate skipping and
   * removal behave as for a manual selection. An empty table returns at once.
   */
  private void transferAllRows(JdbTable sourceTable, DataSet targetDataSet) {
    if (sourceTable.getRowCount() <= 0) {
      return;
    }
    sourceTable.selectAll();
    transferRows(sourceTable, targetDataSet);
  }

  /**
   * Builds a dialog without an owner. select uses this constructor when the parent has no Dialog
   * or Frame ancestor.
   */
  public RetailBillSelectDialog() {
    initialize();
  }

  /**
   * The owner dialog becomes the parent window of this modal dialog.
   */
  public RetailBillSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  /**
   * The owner frame becomes the parent window of this modal dialog.
   */
  public RetailBillSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * Builds the widgets and then applies system parameters for hot keys, keypad, row limit, default
   * dates and attribute columns. It then wires the Select and Cancel keys, loads the code sets and
   * registers the window listener. buildComponents must run first, because every later step
   * touches the components it creates.
   */
  private void initialize() {
    // These are only starting bounds, because pack later resizes the dialog to its preferred size.
    setBounds(0, 0, 800, 400);

    // Errors while building the components are printed and construction goes on, so later steps
    // meet whatever components were created.
    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    hotKeys = SysParameterHelper.getValue("RETAIL_BILL_SELECT_HOT_KEYS");
    initHotKeys();
    activateHotKeys();

    // The keypad is built from the formula now but stays hidden until select decides whether the
    // keypad mode applies.
    keypadFormula = SysParameterHelper.getValue("RETAIL_BILL_SELECT_KEYPAD_FORMULA");
    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);

    // maxRows stays 0 when the parameter is missing or not a number, and then the spinner keeps
    // its default model. If MANDATORY_MAX_ROWS is 500, for example, the default becomes min(1000,
    // 500) = 500 and the spinner range becomes 1 to 500.
    int maxRows = 0;
    try {
      maxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception e) {
      // Keep the default when the parameter is not a number.
    }
    if (maxRows > 0) {
      defaultMaxRows = Math.min(defaultMaxRows, maxRows);
      SpinnerNumberModel model = (SpinnerNumberModel) maxRowsSpinner.getModel();
      model.setMinimum(1);
      model.setMaximum(maxRows);
    }
    maxRowsSpinner.setValue(defaultMaxRows);

    int days = -1;
    try {
      days = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // Keep the default when the parameter is not a number.
    }
    // The window counts today as its first day. With DEFAULT_DAYS_IN_DOC_FILTER = 7 the to-date is
    // today and the from-date is today minus 6, which gives seven days inclusive. A value of zero
    // or less, or any non-number, clears both dates.
    if (days > 0) {
      Calendar calendar = Calendar.getInstance();
      toDatePicker.setDate(calendar.getTime());
      calendar.add(Calendar.DATE, -(days - 1));
      fromDatePicker.setDate(calendar.getTime());
    }
    else {
      fromDatePicker.setDate(null);
      toDatePicker.setDate(null);
    }

    // Entries in RETAIL_BILL_ATTRIBUTES are separated by ';'. An entry without '=' counts as the
    // attribute name itself, while "name=flag" counts only when the flag is A or C in either case.
    // For "RLB_ATTR_1=A;RLB_ATTR_2=X", attribute 1 is shown and the description column of
    // attribute 2 is hidden.
    boolean agent = false, cook = false;
    String attributes = SysParameterHelper.getValue("RETAIL_BILL_ATTRIBUTES");
    if (attributes.length() > 0) {
      for (String i : attributes.split(";")) {
        String attr = i;
        String[] p = i.split("=");
        if (p.length > 1) {
          attr = p[1].equalsIgnoreCase("A") || p[1].equalsIgnoreCase("C") ? p[0] : "";
        }
        if (attr.equals("RLB_ATTR_1")) {
          agent = true;
        }
        else if (attr.equals("RLB_ATTR_2")) {
          cook = true;
        }
      }
    }
    if (!agent) {
      listDataSet.getColumn("RLB_ATTR_1_DESC").setVisible(0);
    }
    if (!cook) {
      listDataSet.getColumn("RLB_ATTR_2_DESC").setVisible(0);
    }

    // The first pack sizes the dialog to the components built so far, before select changes the
    // visibility of the shop panel, action panel and keypad and packs again.
    pack();

    // DEFAULT_HOT_KEYS is parsed like the instance hot keys, and entries that are empty, lack '='
    // or end with '=' are skipped. Only Select and Cancel are bound here.
    String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap<String, String> hotKeys = new HashMap<String, String>();
    if (defaultHotKeys.length() > 0) {
      for (String i : defaultHotKeys.split(";")) {
        if (i.length() == 0 || i.indexOf('=') < 0 || i.indexOf('=') == i.length() - 1) {
          continue;
        }
        int j = i.indexOf('=');
        String key = i.substring(0, j);
        String value = i.substring(j + 1);
        hotKeys.put(key, value);
      }
    }
    // Note: the order of corresponding arrays should be in sync.
    String[] k = new String[] {"SL", "ES"};
    String[] v = new String[] {"F9", "ESC"};
    Action[] a = new Action[] {selectAction, cancelAction};
    // The same bindings go into the content pane and into both tables' own maps, each under
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT.
    InputMap m1 = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap n1 = ((JComponent) getContentPane()).getActionMap();
    InputMap m2 = selectedTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap n2 = selectedTable.getActionMap();
    InputMap m3 = listTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap n3 = listTable.getActionMap();
    // A configured keystroke that builds is bound. A configured value that fails to build leaves
    // the action with no binding here, and only a missing entry falls back to the default. With
    // "SL=F10", for example, Select is bound to F10 and Cancel, having no entry, falls back to
    // ESC.
    for (int i = 0; i < k.length; i ++) {
      String key = k[i];
      String value = hotKeys.get(key);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(value);
      if (keyStroke != null) {
        m1.put(keyStroke, key);
        m2.put(keyStroke, key);
        m3.put(keyStroke, key);
        n1.put(key, a[i]);
        n2.put(key, a[i]);
        n3.put(key, a[i]);
        continue;
      }
      if (value != null) {
        continue;
      }
      keyStroke = KeyStrokeHelper.buildKeyStroke(v[i]);
      m1.put(keyStroke, key);
      m2.put(keyStroke, key);
      m3.put(keyStroke, key);
      n1.put(key, a[i]);
      n2.put(key, a[i]);
      n3.put(key, a[i]);
    }

    HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());

    // Pressing Enter in the dialog fires Refresh, the default button.
    getRootPane().setDefaultButton(refreshButton);

    // contentPanel is created here rather than in buildComponents. It sits in grid row 2 across
    // all three columns, and the wire worker attaches its status display to it when the window
    // opens.
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    getContentPane().add(contentPanel,
        new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    rlbNumField.requestFocusInWindow();

    // Upload static data sets.
    DataSetHelper.loadFromRecordSet(booleanDataSet, SysCodeHelper.getRecordSet("BOOLEAN"));
    DataSetHelper.loadFromRecordSet(progressDataSet, SysCodeHelper.getRecordSet("RLB_PROG"));
    DataSetHelper.loadFromRecordSet(shopTypeDataSet, SysCodeHelper.getRecordSet("SHOP_TYPE"));
    DataSetHelper.loadFromRecordSet(kindDataSet, SysCodeHelper.getRecordSet("RLB_KIND"));
    DataSetHelper.loadFromRecordSet(attr1DataSet, SysCodeHelper.getRecordSet("RLB_ATTR_1"));
    DataSetHelper.loadFromRecordSet(attr2DataSet, SysCodeHelper.getRecordSet("RLB_ATTR_2"));

    // Activate wire worker when the dialog is opened.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        // The wire worker is attached only once the window is open, with centerPanel and
        // actionPanel passed to it beside its desktop panel. The corrector runs updateState after
        // a failure and the resumer runs it on resume.
        wireWorker.attachDesktop(
            getTitle(),
            3,
            contentPanel,
            new Component[] {centerPanel, actionPanel});
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable e) {
            updateState();
          }
        });
        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            updateState();
          }
        });

        // With autoRefresh the first query is queued with invokeLater, so it starts after window
        // opening has finished. Otherwise only the button states are brought up to date.
        if (autoRefresh) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction
                  .actionPerformed(new ActionEvent(refreshAction,
                      0,
                      (String) refreshAction
                          .getValue("ActionCommandKey")));
            }
          });
        }
        else {
          updateState();
        }
      }
      // Hot keys are installed while the window is active and removed when it loses activation or
      // closes.
      @Override
      public void windowActivated(WindowEvent e) {
        activateHotKeys();
      }
      @Override
      public void windowDeactivated(WindowEvent e) {
        deactivateHotKeys();
      }
      @Override
      public void windowClosed(WindowEvent e) {
        deactivateHotKeys();
      }
    });
  }

  /**
   * Recomputes the enabled state of the actions and move buttons, and the two row-count labels,
   * from the current selections and row counts. It runs after transfers, after each refresh, and
   * from the wire worker's corrector and resumer.
   */
  private void updateState() {
    boolean selected = listTable.getSelectedRowCount() > 0;
    // Special case for stepping selection
    if (multiSelect && stepping) {
      // We only test if the selected list is NOT empty.
      selected = selectedTable.getRowCount() > 0;
    }
    // Mark All needs both multi-select mode and at least one listed row.
    boolean more = multiSelect && listDataSet.getRowCount() > 0;

    selectAction.setEnabled(selected);
    detailAction.setEnabled(listDataSet.rowCount() > 0);
    markAllAction.setEnabled(more);
    // The move-left buttons depend only on whether the list has rows, and the move-right buttons
    // only on whether the selected list has rows, not on what is highlighted.
    if (listDataSet.getRowCount() == 0 || !listDataSet.isOpen()) {
      moveLeftButton.setEnabled(false);
      moveAllLeftButton.setEnabled(false);
    }
    else {
      moveLeftButton.setEnabled(true);
      moveAllLeftButton.setEnabled(true);
    }
    if (selectedDataSet.getRowCount() == 0 || !selectedDataSet.isOpen()) {
      moveRightButton.setEnabled(false);
      moveAllRightButton.setEnabled(false);
    }
    else {
      moveRightButton.setEnabled(true);
      moveAllRightButton.setEnabled(true);
    }

    // Update counts of lists
    listCountLabel.setText("" + listDataSet.rowCount());
    selectedCountLabel.setText("" + selectedDataSet.rowCount());
  }

  /**
   * Shows the dialog modally and returns the chosen rows, or null on cancel or when the default
   * shop cannot be loaded. env may supply KEYPAD_ENABLED, DFLT_SHOP_ID and SHOP_RANGE, and bound,
   * when it is not null, restricts every query.
   */
  public static RecordSet select(Component parent, HashMap<String, Object> env, ConditionTree bound, boolean multiSelect, boolean autoRefresh) {
    RetailBillSelectDialog dialog;

    // Construct parent dialog of this dialog.
    if (parent instanceof Dialog) {
      dialog = new RetailBillSelectDialog((Dialog) parent);
    }
    else if (parent instanceof Frame) {
      dialog = new RetailBillSelectDialog((Frame) parent);
    }
    else {
      // Walks up the parent chain to the nearest Dialog or Frame, so the new dialog is owned by
      // the window that contains the parent component.
      Container ancestor = parent.getParent();
      while (ancestor != null) {
        if (ancestor instanceof Dialog) {
          break;
        }
        else if (ancestor instanceof Frame) {
          break;
        }
        ancestor = ancestor.getParent();
      }
      if (ancestor != null) {
        if (ancestor instanceof Dialog) {
          dialog = new RetailBillSelectDialog((Dialog) ancestor);
        }
        else {
          dialog = new RetailBillSelectDialog((Frame) ancestor);
        }
      }
      else {
        dialog = new RetailBillSelectDialog();
      }
    }
    // Move this dialog to proper location relative to its parent.
    dialog.setLocationRelativeTo(parent);
    // Copy original filter to dialog for transfering.
    if (bound != null) {
      // A marshal and unmarshal round trip fills the dialog's own tree, so the dialog works on its
      // own ConditionTree object rather than the caller's.
      dialog.boundTree.unmarshal(bound.marshal());
    }

    dialog.multiSelect = multiSelect;
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    // The check box starts unselected, so doClick selects it and fires SteppingAction.
    // Multi-select dialogs therefore open in stepping mode with the selected list visible.
    dialog.steppingCheckBox.setVisible(multiSelect);
    if (multiSelect) {
      dialog.steppingCheckBox.requestFocus();
      dialog.steppingCheckBox.doClick();
    }

    // A missing KEYPAD_ENABLED key counts as false. DFLT_SHOP_ID and SHOP_RANGE are taken as given
    // and may be null.
    if (env != null) {
      Boolean keypadEnabled = (Boolean) env.get("KEYPAD_ENABLED");
      dialog.keypadEnabled = keypadEnabled != null ? keypadEnabled : false;
      dialog.shopId = (BigDecimal) env.get("DFLT_SHOP_ID");
      dialog.shopRange = (String) env.get("SHOP_RANGE");
    }
    if (dialog.shopRange == null || dialog.shopRange.equals("")) {
      dialog.shopRange = "S";
    }
    if (dialog.shopRange.equals("S")) {
      dialog.shopPanel.setVisible(false);
    }
    // Loads the default shop through the Shop service. Only the first of the eight result slots is
    // read, and it supplies the fiscal unit and the shop fields. A false return or any exception
    // makes select return null before the dialog is shown.
    if (dialog.shopId != null) {
      Shop shop = (
          new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(Shop.class));
      VariantHolder vh1 = new VariantHolder();
      RecordSet[] recordSets = new RecordSet[8];
      recordSets[0] = new TransientRecordSet();
      vh1.value = recordSets;
      VariantHolder vh2 = new VariantHolder();
      try {
        if (!shop.get(dialog.shopId, vh1, vh2)) {
          throw new Exception();
        }
      }
      catch (Exception e) {
        return null;
      }
      RecordSet rs1 = ((RecordSet[]) vh1.value)[0];
      dialog.fiscalUnitId = rs1.getRecord(0).getField("FSCL_UNIT_ID").getNumber();

      // The three direct writes bypass the SHOP_NUM validator, and finally resets the flag even if
      // a write fails.
      dialog.shopFilling = true;
      try {
        dialog.shopDataSet.setBigDecimal("SHOP_ID", rs1.getRecord(0).getField("SHOP_ID").getNumber());
        dialog.shopDataSet.setString("SHOP_NUM", rs1.getRecord(0).getField("SHOP_NUM").getString());
        dialog.shopDataSet.setString("SHOP_NAME", rs1.getRecord(0).getField("SHOP_NAME").getString());
      }
      finally {
        dialog.shopFilling = false;
      }
    }

    // Keypad mode needs both the env flag and a non-empty formula. It hides the action panel and
    // the Refresh button in favour of the keypad, and otherwise keypadEnabled is forced to false.
    if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
      dialog.actionPanel.setVisible(false);
      dialog.refreshButton.setVisible(false);
      dialog.keypadPanel.setVisible(true);
    }
    else {
      dialog.keypadEnabled = false;
      dialog.actionPanel.setVisible(true);
      dialog.refreshButton.setVisible(true);
      dialog.keypadPanel.setVisible(false);
    }

    dialog.pack();

    // These fields are set before setVisible because a modal dialog blocks there until it is
    // disposed. resultSet is read only after that point.
    dialog.resultSet = null;

    dialog.autoRefresh = autoRefresh;

    dialog.owner = parent;

    dialog.setVisible(true);

    return dialog.resultSet;
  }

  /**
   * Defines the column layout of the shop and list data sets and lays out the panels on a grid.
   * The shop panel takes row 0, the selected list and the centre panel share row 1, the action
   * area fills column 2, and initialize adds contentPanel in row 2.
   */
  private void buildComponents() throws Exception {
    booleanDataSet = new com.borland.dx.dataset.StorageDataSet();
    progressDataSet = new com.borland.dx.dataset.StorageDataSet();
    shopTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
    kindDataSet = new com.borland.dx.dataset.StorageDataSet();
    attr1DataSet = new com.borland.dx.dataset.StorageDataSet();
    attr2DataSet = new com.borland.dx.dataset.StorageDataSet();
    listDataSet = new com.borland.dx.dataset.StorageDataSet();
    shopDataSet = new com.borland.dx.dataset.StorageDataSet();
    // shopDataSet keeps the shop id, number, name and fiscal unit. The number column carries both
    // the custom-edit picker and the validator that fill the other columns.
    Column column1;
    column1 = new Column();
    column1.setModel("RLB.SHOP_ID");
    column1.setVisible(0);
    Column column2;
    column2 = new Column();
    column2.setModel("SHOP.SHOP_NUM");
    column2.addColumnCustomEditListener(new ShopDataSetShopNumColumnCustomEditListener());
    column2.addColumnChangeListener(new ShopDataSetShopNumColumnChangeListener());
    Column column3;
    column3 = new Column();
    column3.setModel("SHOP.SHOP_NAME");
    Column column4;
    column4 = new Column();
    column4.setModel("WAREH.FSCL_UNIT_ID");
    shopDataSet.setColumns(new Column[] {column1, column2, column3, column4});
    // For each coded field the list keeps a hidden raw column plus a visible description column.
    // Each PickListDescriptor matches the code column to CODE in its lookup set and displays
    // DESCRIPTION. Hidden id and code columns still travel into the result records.
    Column column5;
    column5 = new Column();
    column5.setModel("RLB.RLB_NUM");
    Column column6;
    column6 = new Column();
    column6.setModel("RLB.DOC_DATE");
    Column column7;
    column7 = new Column();
    column7.setModel("RLB.FSCL_DATE");
    Column column8;
    column8 = new Column();
    column8.setModel("RLB.SHOP_ID");
    column8.setVisible(0);
    Column column9;
    column9 = new Column();
    column9.setModel("SHOP.SHOP_NUM");
    Column column10;
    column10 = new Column();
    column10.setModel("SHOP.SHOP_NAME");
    Column column11;
    column11 = new Column();
    column11.setModel("RLB.COUNTER_ID");
    column11.setEditable(false);
    column11.setVisible(0);
    Column column12;
    column12 = new Column();
    column12.setModel("COUNTER.COUNTER_NUM");
    // Custom editing is switched on for this column even though the list table itself is set
    // non-editable.
    column12.setCustomEditable(true);
    Column column13;
    column13 = new Column();
    column13.setModel("COUNTER.COUNTER_NAME");
    column13.setEditable(false);
    Column column14;
    column14 = new Column();
    column14.setModel("WAREH.FSCL_UNIT_ID");
    column14.setVisible(0);
    Column column15;
    column15 = new Column();
    column15.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column column16;
    column16 = new Column();
    column16.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column column17;
    column17 = new Column();
    column17.setModel("SYS_UNIT.TEL_NUM");
    column17.setVisible(0);
    Column column18;
    column18 = new Column();
    column18.setVisible(0);
    column18.setModel("SYS_UNIT.ADDRESS");
    Column column19;
    column19 = new Column();
    column19.setModel("RLB.UNIT_ID");
    column19.setVisible(0);
    Column column20;
    column20 = new Column();
    column20.setModel("SYS_UNIT.UNIT_CODE");
    column20.setVisible(0);
    Column column21;
    column21 = new Column();
    column21.setModel("SYS_UNIT.UNIT_NAME");
    column21.setVisible(0);
    Column column22;
    column22 = new Column();
    column22.setModel("RLB.SHOP_TYPE");
    column22.setVisible(0);
    Column column23;
    column23 = new Column();
    column23.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
    column23.setPickList(new PickListDescriptor(shopTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SHOP_TYPE"}, "DESCRIPTION", true));
    Column column24;
    column24 = new Column();
    column24.setModel("WAREH.UID_ADOPTED");
    column24.setVisible(0);
    Column column25;
    column25 = new Column();
    column25.setModel("RLB.LOC_ADOPTED");
    column25.setVisible(0);
    Column column26;
    column26 = new Column();
    column26.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    column26.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"LOC_ADOPTED"}, "DESCRIPTION", true));
    Column column27;
    column27 = new Column();
    column27.setModel("RLB.RLB_KIND");
    column27.setVisible(0);
    Column column28;
    column28 = new Column();
    column28.setModel("SYS_CODE_DESC.RLB_KIND_DESC");
    column28.setPickList(new PickListDescriptor(kindDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RLB_KIND"}, "DESCRIPTION", true));
    Column column29;
    column29 = new Column();
    column29.setModel("RLB.CUST_ID");
    column29.setVisible(0);
    Column column30;
    column30 = new Column();
    column30.setModel("CUST.CUST_CODE");
    Column column31;
    column31 = new Column();
    column31.setModel("CUST.CUST_NUM");
    Column column32;
    column32 = new Column();
    column32.setModel("CUST.CUST_NAME");
    Column column33;
    column33 = new Column();
    column33.setModel("RLB.CUST_OWNER_ID");
    column33.setVisible(0);
    Column column34;
    column34 = new Column();
    column34.setModel("CUST.PNT_AVL");
    column34.setVisible(0);
    Column column35;
    column35 = new Column();
    column35.setModel("RLB.CARD_NUM");
    Column column36;
    column36 = new Column();
    column36.setVisible(0);
    column36.setModel("CARD.CARD_PSWD");
    Column column37;
    column37 = new Column();
    column37.setModel("RLB.CUST_VALD");
    column37.setVisible(0);
    Column column38;
    column38 = new Column();
    column38.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
    column38.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CUST_VALD"}, "DESCRIPTION", true));
    Column column39;
    column39 = new Column();
    column39.setModel("RLB.TTL_QTY");
    Column column40;
    column40 = new Column();
    column40.setModel("RLB.TTL_VAL");
    Column column41;
    column41 = new Column();
    column41.setModel("RLB.TTL_PAY_VAL");
    Column column42;
    column42 = new Column();
    column42.setModel("RLB.PNT_ENC");
    Column column43;
    column43 = new Column();
    column43.setModel("RLB.PNT_PS");
    Column column44;
    column44 = new Column();
    column44.setModel("RLB.EGC_VAL");
    Column column45;
    column45 = new Column();
    column45.setModel("RLB.APV_REQD");
    column45.setVisible(0);
    Column column46;
    column46 = new Column();
    column46.setModel("SYS_CODE_DESC.APV_REQD_DESC");
    column46.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"APV_REQD"}, "DESCRIPTION", true));
    Column column47;
    column47 = new Column();
    column47.setModel("RLB.APVR_ID");
    column47.setVisible(0);
    Column column48;
    column48 = new Column();
    column48.setModel("APVR.APVR_NUM");
    Column column49;
    column49 = new Column();
    column49.setModel("APVR.APVR_NAME");
    Column column50;
    column50 = new Column();
    // This reuses the CARD_PSWD model under the name APVR_PSWD, so it does not clash with the
    // earlier column taken from the same model.
    column50.setVisible(0);
    column50.setModel("CARD.CARD_PSWD");
    column50.setColumnName("APVR_PSWD");
    Column column51;
    column51 = new Column();
    column51.setModel("RLB.OPR_ID");
    column51.setVisible(0);
    Column column52;
    column52 = new Column();
    column52.setModel("OPR.OPR_NUM");
    Column column53;
    column53 = new Column();
    column53.setModel("OPR.OPR_NAME");
    Column column54;
    column54 = new Column();
    column54.setModel("RLB.OP_TIME");
    Column column55;
    column55 = new Column();
    column55.setModel("RLB.EXTR_ID");
    column55.setVisible(0);
    Column column56;
    column56 = new Column();
    column56.setModel("EXTR.EXTR_NUM");
    Column column57;
    column57 = new Column();
    column57.setModel("EXTR.EXTR_NAME");
    Column column58;
    column58 = new Column();
    column58.setModel("RLB.EXEC_TIME");
    Column column59;
    column59 = new Column();
    column59.setModel("RLB.EFFECTIVE");
    column59.setVisible(0);
    Column column60;
    column60 = new Column();
    column60.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    column60.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    Column column61;
    column61 = new Column();
    column61.setModel("RLB.PROGRESS");
    column61.setVisible(0);
    Column column62;
    column62 = new Column();
    column62.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    column62.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
    Column column63;
    column63 = new Column();
    column63.setModel("RLB.REVERSED");
    column63.setVisible(0);
    Column column64;
    column64 = new Column();
    column64.setModel("SYS_CODE_DESC.REVERSED_DESC");
    column64.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"REVERSED"}, "DESCRIPTION", true));
    Column column65;
    column65 = new Column();
    column65.setModel("RLB.IS_REV");
    column65.setVisible(0);
    Column column66;
    column66 = new Column();
    column66.setModel("SYS_CODE_DESC.IS_REV_DESC");
    column66.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IS_REV"}, "DESCRIPTION", true));
    Column column67;
    column67 = new Column();
    column67.setModel("RLB.ORG_RLB_NUM");
    Column column68;
    column68 = new Column();
    column68.setModel("RLB.SL_RLB_NUM");
    Column column69;
    column69 = new Column();
    column69.setModel("RLB.BK_RLB_NUM");
    Column column70;
    column70 = new Column();
    column70.setModel("RLB.SYN_SN");
    Column column71;
    column71 = new Column();
    column71.setVisible(0);
    column71.setModel("RLB.CMA_UNIT_ID");
    Column column72;
    column72 = new Column();
    column72.setCustomEditable(true);
    column72.setModel("RLB.CMA_NUM");
    Column column73;
    column73 = new Column();
    column73.setVisible(0);
    column73.setModel("RLB.RLB_ATTR_1");
    Column column74;
    column74 = new Column();
    column74.setPickList(new PickListDescriptor(attr1DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RLB_ATTR_1"}, "DESCRIPTION", true));
    column74.setModel("SYS_CODE_DESC.RLB_ATTR_1_DESC");
    Column column75;
    column75 = new Column();
    column75.setVisible(0);
    column75.setModel("RLB.RLB_ATTR_2");
    Column column76;
    column76 = new Column();
    column76.setPickList(new PickListDescriptor(attr2DataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RLB_ATTR_2"}, "DESCRIPTION", true));
    column76.setModel("SYS_CODE_DESC.RLB_ATTR_2_DESC");
    Column column77;
    column77 = new Column();
    column77.setModel("RLB.REMARKS");
    listDataSet.setColumns(new Column[] {column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52, column53, column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77});
    listDataSet.open();
    selectedDataSet = new StorageDataSet();
    // The selected set gets the same columns as the list, which transferRows and SelectAction both
    // need for copying rows and building a RecordFormat.
    selectedDataSet = listDataSet.cloneDataSetStructure();
    selectedDataSet.open();
    // Modality is what makes select wait in setVisible until the user picks or cancels.
    this.setModal(true);
    this.setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("SELECT_OF"),
        DataModel.getDefault().getCaption("RLB")));
    GridBagLayout gridBagLayout16;
    gridBagLayout16 = new GridBagLayout();
    this.getContentPane().setLayout(gridBagLayout16);
    shopPanel = new JPanel();
    shopPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHOP"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    getContentPane().add(shopPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout gridBagLayout13;
    gridBagLayout13 = new GridBagLayout();
    gridBagLayout13.columnWidths = new int[] {0, 0, 0, 0, 0};
    gridBagLayout13.rowHeights = new int[] {0, 0};
    gridBagLayout13.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
    gridBagLayout13.rowWeights = new double[] {0.0, Double.MIN_VALUE};
    shopPanel.setLayout(gridBagLayout13);
    shopNumLabel = new JLabel();
    shopPanel.add(shopNumLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopNumPanel = new JPanel();
    shopPanel.add(shopNumPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    shopNumPanel.setLayout(new BorderLayout());
    shopNumField = new JdbTextField();
    shopNumField.setColumns(10);
    shopNumPanel.add(shopNumField, BorderLayout.CENTER);
    shopNumField.setDataSet(shopDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    // The shop number is forced to upper case, with -1 passed as the length argument.
    shopNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    shopNumButton = new JdbButton();
    shopNumPanel.add(shopNumButton, BorderLayout.EAST);
    shopNumButton.setDataSet(shopDataSet);
    shopNumButton.setColumnName("SHOP_NUM");
    shopNumButton.setMargin(new Insets(0, 0, 0, 0));
    shopNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    shopNameLabel = new JLabel();
    shopPanel.add(shopNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    shopNameField = new JdbTextField();
    shopPanel.add(shopNameField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    shopNameField.setDataSet(shopDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    // The shop name is read-only here and is filled only by the SHOP_NUM validator or by select.
    shopNameField.setEditable(false);
    selectedPanel = new JPanel();
    selectedPanel.setLayout(new BorderLayout());
    // Hidden until stepping mode is switched on by SteppingAction.
    selectedPanel.setVisible(false);
    selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, null, null));
    getContentPane().add(selectedPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    selectedCenterPanel = new JPanel();
    selectedCenterPanel.setLayout(new BorderLayout());
    selectedPanel.add(selectedCenterPanel);
    selectedScrollPane = new TableScrollPane();
    selectedCenterPanel.add(selectedScrollPane);
    selectedTable = new com.borland.dbswing.JdbTable();
    selectedTable.setName("selectedTable");
    selectedTable.setEditable(false);
    selectedTable.setDataSet(selectedDataSet);
    selectedScrollPane.setViewportView(selectedTable);
    // Preferred sizes are given in multiples of the row height, so they follow the table font: 10
    // by 22 rows here, 25 by 22 for the list.
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable.getRowHeight() * 10, selectedTable.getRowHeight() * 22));
    selectedFooterPanel = new JPanel();
    selectedCenterPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
    GridBagLayout gridBagLayout20;
    gridBagLayout20 = new GridBagLayout();
    gridBagLayout20.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout20.rowHeights = new int[] {5, 0, 5};
    gridBagLayout20.columnWeights = new double[] {1.0, 0.0, 0.0, 0.0};
    selectedFooterPanel.setLayout(gridBagLayout20);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selectedFooterPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    selectedCountLabel = new JLabel();
    selectedCountLabel.setText("0");
    selectedFooterPanel.add(selectedCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    moveButtonPanel = new JPanel();
    GridBagLayout gridBagLayout21;
    gridBagLayout21 = new GridBagLayout();
    gridBagLayout21.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout21.columnWidths = new int[] {5, 0, 5};
    moveButtonPanel.setLayout(gridBagLayout21);
    selectedPanel.add(moveButtonPanel, BorderLayout.EAST);
    moveLeftButton = new JButton();
    moveLeftButton.setAction(moveLeftAction);
    moveButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    moveAllLeftButton = new JButton();
    moveAllLeftButton.setAction(moveAllLeftAction);
    moveButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    moveRightButton = new JButton();
    moveRightButton.setAction(moveRightAction);
    moveButtonPanel.add(moveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    moveAllRightButton = new JButton();
    moveAllRightButton.setAction(moveAllRightAction);
    moveButtonPanel.add(moveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    filterPanel = new JPanel();
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout17;
    gridBagLayout17 = new GridBagLayout();
    filterPanel.setLayout(gridBagLayout17);
    centerPanel.add(filterPanel, BorderLayout.PAGE_START);
    rlbNumLabel = new JLabel();
    rlbNumLabel.setText(DataModel.getDefault().getLabel("RLB.RLB_NUM"));
    filterPanel.add(rlbNumLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    rlbNumField = new JTextField();
    rlbNumField.setColumns(10);
    filterPanel.add(rlbNumField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    counterNumLabel = new JLabel();
    counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));
    filterPanel.add(counterNumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    counterNumPanel = new JPanel();
    counterNumPanel.setLayout(new BorderLayout());
    filterPanel.add(counterNumPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    counterNumField = new JTextField();
    counterNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    counterNumPanel.add(counterNumField);
    counterNumButton = new JButton();
    counterNumButton.setMargin(new Insets(0, 0, 0, 0));
    counterNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    // The counter filter can be typed or picked, and the picker only fills the text field.
    counterNumButton.addActionListener(new CounterNumFilterButtonActionListener());
    counterNumPanel.add(counterNumButton, BorderLayout.EAST);
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    // Refresh spans both filter rows, level with the number fields and the date pickers.
    filterPanel.add(refreshButton, new GridBagConstraints(4, 0, 1, 2, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
    fromDateLabel = new JLabel();
    fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
    filterPanel.add(fromDateLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    fromDatePicker = new JDatePicker();
    fromDatePicker.setDate(null);
    filterPanel.add(fromDatePicker, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    toDateLabel = new JLabel();
    toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
    filterPanel.add(toDateLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    toDatePicker = new JDatePicker();
    toDatePicker.setDate(null);
    filterPanel.add(toDatePicker, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.setLayout(new BorderLayout());
    centerPanel.add(listPanel, BorderLayout.CENTER);
    listScrollPane = new TableScrollPane();
    listPanel.add(listScrollPane, BorderLayout.CENTER);
    listTable = new com.borland.dbswing.JdbTable();
    listTable.setName("listTable");
    listTable.setEditable(false);
    listTable.setDataSet(listDataSet);
    // Double-clicks in the list either select and close the dialog or move rows, depending on
    // stepping mode.
    listTable.addMouseListener(new ListTableMouseListener());
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 22));
    listScrollPane.setViewportView(listTable);
    listFooterPanel = new JPanel();
    listPanel.add(listFooterPanel, BorderLayout.SOUTH);
    GridBagLayout gridBagLayout19;
    gridBagLayout19 = new GridBagLayout();
    gridBagLayout19.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    gridBagLayout19.rowHeights = new int[] {5, 0, 5};
    listFooterPanel.setLayout(gridBagLayout19);
    fillerPanel = new JPanel();
    fillerPanel.setLayout(new BorderLayout());
    listFooterPanel.add(fillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 3, 1));
    maxRowsLabel = new JLabel();
    maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
    listFooterPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    maxRowsSpinner = new JSpinner();
    listFooterPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    listFooterPanel.add(rowCountLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    listCountLabel = new JLabel();
    listCountLabel.setText("0");
    listFooterPanel.add(listCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The bill number field takes its character case and maximum length from the RLB_NUM column,
    // so typed filters follow the column's format.
    rlbNumField.setDocument(new DBPlainDocument(listDataSet.getColumn("RLB_NUM").getCharacterCase(), listDataSet.getColumn("RLB_NUM").getPrecision()));
    JPanel rightPanel;
    rightPanel = new JPanel();
    rightPanel.setLayout(new BorderLayout());
    getContentPane().add(rightPanel, new GridBagConstraints(2, 0, 1, 2, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    actionPanel = new JPanel();
    GridBagLayout gridBagLayout15;
    gridBagLayout15 = new GridBagLayout();
    gridBagLayout15.columnWidths = new int[] {5, 0, 5};
    gridBagLayout15.rowHeights = new int[] {5, 0, 5, 0, 0, 5, 0, 5, 0, 5};
    actionPanel.setLayout(gridBagLayout15);
    rightPanel.add(actionPanel, BorderLayout.CENTER);
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    actionPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    actionPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    steppingCheckBox = new JCheckBox();
    steppingCheckBox.setAction(steppingAction);
    steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
    actionPanel.add(steppingCheckBox, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    buttonSpacerPanel = new JPanel();
    actionPanel.add(buttonSpacerPanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    detailButton = new JButton();
    detailButton.setAction(detailAction);
    actionPanel.add(detailButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    actionPanel.add(markAllButton, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The keypad sits east of the action panel and is shown instead of it in keypad mode.
    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    rightPanel.add(keypadPanel, BorderLayout.EAST);
  }

  /**
   * Parses the instance hot-key text into keyStrokes and actionMap for Select, Cancel, Refresh and
   * Mark All. Unlike the parsing in initialize, any code whose keystroke fails to build falls back
   * to its default. With "RF=F5", Refresh uses F5 and the other three keep F9, ESC, CTRL+R and
   * CTRL+A, and null text gives all defaults.
   */
  private void initHotKeys() {
    HashMap<String, String> hotKeys = new HashMap<String, String>();
    if (this.hotKeys != null) {
      for (String i : this.hotKeys.split(";")) {
        if (i.length() == 0 || i.indexOf('=') < 0 || i.indexOf('=') == i.length() - 1) {
          continue;
        }
        int j = i.indexOf('=');
        String key = i.substring(0, j);
        String value = i.substring(j + 1);
        hotKeys.put(key, value);
      }
    }

    // Note: the order of corresponding arrays should be in sync.
    String[] k = new String[] {"SL", "ES", "RF", "MA"};
    String[] v = new String[] {"F9", "ESC", "CTRL+R", "CTRL+A"};
    Action[] a = new Action[] {selectAction, cancelAction, refreshAction, markAllAction};
    for (int i = 0; i < k.length; i ++) {
      String key = k[i];
      String value = hotKeys.get(key);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(value);
      if (keyStroke == null) {
        keyStroke = KeyStrokeHelper.buildKeyStroke(v[i]);
      }
      keyStrokes.put(key, keyStroke);
      actionMap.put(key, a[i]);
    }
  }

  /**
   * Installs the parsed keys on the content pane under WHEN_IN_FOCUSED_WINDOW, so they work from
   * any focused component in the dialog. It runs from initialize and whenever the window is
   * activated.
   */
  private void activateHotKeys() {
    InputMap m = ((JComponent) getContentPane()).getInputMap(
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    for (String i : keyStrokes.keySet()) {
      m.put(keyStrokes.get(i), i);
    }
    ActionMap n = ((JComponent) getContentPane()).getActionMap();
    for (String i : actionMap.keySet()) {
      n.put(i, actionMap.get(i));
    }
  }

  /**
   * Runs when the window is deactivated or closed. The no-argument getInputMap returns the content
   * pane's WHEN_FOCUSED map.
   */
  private void deactivateHotKeys() {
    ((JComponent) getContentPane()).getInputMap().clear();
  }

  /**
   * Queries the server for bills that match the filter fields and loads them into the list
   * asynchronously. It is bound to the Refresh button, the default button and the RF hot key.
   */
  private class RefreshAction extends AbstractAction {

    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The list is emptied before validation, so it is also left empty when no condition is given
      // or when a query is already running.
      listDataSet.empty();

      // Build filter tree according to user input.

      ConditionTree filterTree = new ConditionTree();
      SortList sortList = new SortList();

      // All conditions are joined under one AND root. The shop number must match exactly, while
      // the bill and counter numbers use the "LL" operator.
      filterTree.setRoot(new ConditionJointNode("AND"));

      String d = shopNumField.getText().trim();
      if (d.length() != 0) {
        ConditionLeafNode node = new ConditionLeafNode("SHOP_NUM",
            RecordFieldFormat.STRING, "=");
        node.setString(d);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }

      d = rlbNumField.getText().trim();
      if (d.length() != 0) {
        ConditionLeafNode node = new ConditionLeafNode("RLB_NUM",
            RecordFieldFormat.STRING, "LL");
        node.setString(d);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }

      d = counterNumField.getText().trim();
      if (d.length() != 0) {
        ConditionLeafNode node = new ConditionLeafNode("COUNTER_NUM",
            RecordFieldFormat.STRING, "LL");
        node.setString(d);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }

      // Get user input
      Date d1 = fromDatePicker.getDate();
      // Both date bounds are inclusive, so setting the same day in both pickers lists the bills of
      // that one day.
      if (d1 != null) {
        ConditionLeafNode node = new ConditionLeafNode("DOC_DATE",
            RecordFieldFormat.DATE, ">=");
        node.setDate(d1);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }

      d1 = toDatePicker.getDate();
      if (d1 != null) {
        ConditionLeafNode node = new ConditionLeafNode("DOC_DATE",
            RecordFieldFormat.DATE, "<=");
        node.setDate(d1);
        filterTree.addChildLast(filterTree.getRoot(), node);
      }

      // After shear the root is null when no condition leaf was added, and that is the case
      // checked below.
      filterTree.shear();

      if (filterTree.getRoot() == null) { // At least one condition is required!
        JOptionPane.showMessageDialog(RetailBillSelectDialog.this, DataModel
            .getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"));
        return;
      }

      // Prepare conditions for listing documents with user-defined filter.

      final HashMap<String, Object> conditions = new HashMap<String, Object>();
      conditions.put("bound", boundTree);
      conditions.put("filter", filterTree);
      conditions.put("sort", sortList);
      // maxRows comes from the spinner, which initialize may have capped with MANDATORY_MAX_ROWS.
      conditions.put("maxRows", (Integer) maxRowsSpinner.getValue());

      // Start wire worker to retrieve data from server.
      if (!wireWorker.isIdle()) {
        return;
      }

      // The conditions map goes in through init, which returns the worker itself, so work runs on
      // the worker thread with its own reference. A false return from listByShop becomes a
      // RemoteException carrying the server message from vh2.
      wireWorker.setWorker(new WireWorker.Worker() {
        private Object conditions;

        public WireWorker.Worker init(Object conditions) {
          this.conditions = conditions;
          return this;
        }

        public Object work() throws Throwable {
          VariantHolder vh1 = new VariantHolder();
          vh1.value = new TransientRecordSet();
          VariantHolder vh2 = new VariantHolder();
          if (!new RMIProxy(Consumer.getDefaultConsumer()
                  .getSession()).newStub(RetailBill.class).listByShop(
                  shopDataSet.getBigDecimal("SHOP_ID"), this.conditions, vh1, vh2)) {
            throw new RemoteException((String) vh2.value);
          }
          return vh1.value;
        }
      }.init(conditions));
      // The hook removes itself first, so it handles only this query's result. It loads the rows,
      // moves to the first row when there is one, and recomputes button states and counts.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) result, true, null);
          if (!listDataSet.isEmpty()) {
            listDataSet.first();
          }
          updateState();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Bound to the stepping check box. It switches between picking highlighted list rows and
   * building a separate selected list.
   */
  private class SteppingAction extends AbstractAction {

    SteppingAction() {
    }

    public void actionPerformed(ActionEvent e) {
      // In stepping mode Select depends on the selected list having rows, and Mark All is hidden.
      // Outside it, Select depends on highlighted list rows.
      if (steppingCheckBox.isSelected()) {
        if (selectedTable.getRowCount() > 0) {
          selectButton.setEnabled(true);
        }
        else {
          selectButton.setEnabled(false);
        }
        stepping = true;
        markAllButton.setVisible(false);
        selectedPanel.setVisible(true);
      }
      else {
        stepping = false;
        selectedPanel.setVisible(false);
        markAllButton.setVisible(true);
        selectButton.setEnabled(listTable.getSelectedRows().length > 0);
      }
      // Showing or hiding the selected panel changes the preferred size, so the dialog is packed
      // and centred on its owner again.
      pack();
      setLocationRelativeTo(owner);
    }
  }

  /**
   * Opens the bill at the list cursor through DocHelper, keyed by SHOP_ID and RLB_NUM. Nothing
   * happens when the cursor row's RLB_NUM is null.
   */
  private class DetailAction extends AbstractAction {

    DetailAction() {
      super(DataModel.getDefault().getCaption("DETAIL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (!listDataSet.isNull("RLB_NUM")) {
        DocHelper.showByKey(RetailBillSelectDialog.this, "RLB",
            new Object[] {listDataSet.getBigDecimal("SHOP_ID"), listDataSet.getString("RLB_NUM")});
      }
    }
  }

  /**
   * Highlights every list row. updateState enables it only in multi-select mode with rows present.
   */
  private class MarkAllAction extends AbstractAction {

    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      listTable.selectAll();
    }
  }

  /**
   * Copies rows into resultSet with a RecordFormat built from the source set's columns, then
   * disposes the dialog, which returns control to select.
   */
  private class SelectAction extends AbstractAction {

    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Remember record format of the original data set
      RecordFormat format;
      Record record;

      if (stepping) {
        // rowCount cannot be negative, so this guard never returns. An empty selected list gives
        // an empty result set.
        if (selectedDataSet.rowCount() < 0) {
          return;
        }
        format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);
        resultSet = new RecordSet(format);
        resultSet.setTrace(false);

        // Retrieve selected rows
        DataRow dataRow = new DataRow(selectedDataSet);
        // All rows of the selected list are highlighted, so the whole list is returned whatever
        // the user had highlighted.
        selectedTable.selectAll();
        for (int i : selectedTable.getSelectedRows()) {
          selectedTable.getDataSet().getDataRow(i, dataRow);

          record = new Record(format);
          DataSetHelper.saveRowToRecord(dataRow, record);

          resultSet.append(record);
        }
      }
      else {
        // Outside stepping mode only the highlighted rows are returned, and nothing happens when
        // none is highlighted.
        if (listTable.getSelectedRow() < 0) {
          return;
        }
        format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
        resultSet = new RecordSet(format);
        resultSet.setTrace(false);

        // Retrieve selected rows
        DataRow dataRow = new DataRow(listDataSet);
        for (int i : listTable.getSelectedRows()) {
          listTable.getDataSet().getDataRow(i, dataRow);

          record = new Record(format);
          DataSetHelper.saveRowToRecord(dataRow, record);

          resultSet.append(record);
        }
      }

      dispose();
    }
  }

  /**
   * Disposing without setting resultSet makes select return null.
   */
  private class CancelAction extends AbstractAction {

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // No result is returned.
      dispose();
    }
  }

  /**
   * Moves the highlighted list rows into the selected list.
   */
  private class MoveLeftAction extends AbstractAction {
    MoveLeftAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent event) {
      // The transfer happens only when the event comes from moveLeftButton itself. The same check
      // appears in all four move actions, so an event from any other source does nothing.
      if (event.getSource().equals(moveLeftButton)) {
        transferRows(listTable, selectedDataSet);
        listCountLabel.setText("" + listDataSet.rowCount());
        selectedCountLabel.setText("" + selectedDataSet.rowCount());
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        // The move-left buttons follow the list table's remaining highlight rather than its row
        // count as updateState uses, while Select follows the selected list.
        moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  /**
   * Moves every list row into the selected list, skipping bills already there.
   */
  private class MoveAllLeftAction extends AbstractAction {
    MoveAllLeftAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(moveAllLeftButton)) {
        transferAllRows(listTable, selectedDataSet);
        listCountLabel.setText("" + listDataSet.rowCount());
        selectedCountLabel.setText("" + selectedDataSet.rowCount());
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  /**
   * Returns the highlighted rows of the selected list to the result list.
   */
  private class MoveRightAction extends AbstractAction {
    MoveRightAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(moveRightButton)) {
        transferRows(selectedTable, listDataSet);
        listCountLabel.setText("" + listDataSet.rowCount());
        selectedCountLabel.setText("" + selectedDataSet.rowCount());
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  /**
   * Returns every row of the selected list to the result list.
   */
  private class MoveAllRightAction extends AbstractAction {

    MoveAllRightAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource().equals(moveAllRightButton)) {
        transferAllRows(selectedTable, listDataSet);
        listCountLabel.setText("" + listDataSet.rowCount());
        selectedCountLabel.setText("" + selectedDataSet.rowCount());
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  /**
   * Treats a double-click as the main action of the current mode. Outside stepping it clicks
   * Select, which closes the dialog, and in stepping it moves the highlighted rows into the
   * selected list.
   */
  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (!stepping) {
        if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
          selectButton.doClick();
        }
      }
      else {
        if (e.getClickCount() >= 2 && moveLeftButton.isEnabled()) {
          transferRows(listTable, selectedDataSet);
          listCountLabel.setText("" + listDataSet.rowCount());
          selectedCountLabel.setText("" + selectedDataSet.rowCount());

          selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
          moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
          moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
          moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
          moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        }
      }
    }
  }

  /**
   * Opens the owner-unit picker for units of type "ST" and copies the first chosen UNIT_NUM into
   * the counter filter. Cancelling leaves the field as it was.
   */
  private class CounterNumFilterButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(
          RetailBillSelectDialog.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          "ST", null, false, true, "RETAIL_BILL_VIEW")) != null) {
        counterNumField.setText(rs.getRecord(0).getField("UNIT_NUM").getString());
      }
    }
  }

  /**
   * Custom editor of SHOP_NUM. It returns the picked UNIT_NUM as the new value and keeps the
   * picked record in shopRecord, so the validator can apply it without another lookup. Range "S"
   * and a cancelled picker both return null.
   */
  private class ShopDataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      if (shopRange.equals("C") || shopRange.equals("F")) {
        RecordSet rs;
        if ((rs = SysOwnerUnitSelectDialog.select(
            RetailBillSelectDialog.this,
            (BigDecimal) Consumer.getDefaultConsumer().getSession()
                .getContext().getTopic("OWNER_ID"),
            "SH", null, false, true)) != null) {
          shopRecord = rs.getRecord(0);
          Variant v = new Variant(Variant.STRING);
          v.setString(shopRecord.getField("UNIT_NUM").getString());
          return v;
        }
      }
      else if (shopRange.equals("G")) {
        RecordSet rs;
        if ((rs = SysHierarchyUnitSelectDialog.select(
            RetailBillSelectDialog.this,
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
            null, new String[] {"VE", "SH"}, new String[] {"SH"}, false)) != null) {
          Variant v = new Variant(Variant.STRING);
          // In range "G" a confirmed but empty pick returns an empty string, which the validator
          // treats as clearing the shop.
          if (rs.recordCount() > 0) {
            shopRecord = rs.getRecord(0);
            v.setString(shopRecord.getField("UNIT_NUM").getString());
          }
          else {
            v.setString("");
          }
          return v;
        }
      }
      return null;
    }
  }

  private class ShopDataSetShopNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves a typed or picked shop number into SHOP_ID and SHOP_NAME, or clears them when the
     * text is empty. Any failure becomes a DataAwareException tied to the column and the shop
     * button, which rejects the value.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      if (shopFilling) {
        return;
      }
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      }
      else {
        try {
          // The server lookup runs only when no picked record matches the typed number. The owner
          // id restricts it in ranges "C" and "F", and the value is then rewritten with the number
          // the server returns.
          if (shopRecord == null ||
              !shopRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
            VariantHolder vh1 = new VariantHolder();
            vh1.value = new TransientRecordSet();
            VariantHolder vh2 = new VariantHolder();
            if (!SysUnitHelper.get(
                shopRange.equals("C") || shopRange.equals("F") ? (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") : null,
                value.toString(), "SH", true, RetailBillSelectDialog.this, vh1, vh2)) {
              throw new Exception((String) vh2.value);
            }
            shopRecord = ((RecordSet) vh1.value).getRecord(0);
            value.setString(shopRecord.getField("UNIT_NUM").getString());
          }
          // Check if new shop is in the fiscal unit of the default shop.
          if (shopRange.equals("F") && fiscalUnitId != null) {
            Warehouse warehouse = (
                new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Warehouse.class));
            VariantHolder vh1 = new VariantHolder();
            vh1.value = new TransientRecordSet();
            VariantHolder vh2 = new VariantHolder();
            // The check applies only when the warehouse lookup succeeds. A shop in another fiscal
            // unit is rejected with MSG_INVALID_OBJECT.
            if (warehouse.get(shopRecord.getField("UNIT_ID").getNumber(), vh1, vh2)) {
              RecordSet rs = (RecordSet) vh1.value;
              if (rs.getRecord(0).getField("FSCL_UNIT_ID").getNumber().compareTo(fiscalUnitId) != 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
                    DataModel.getDefault().getCaption("SHOP"),
                    value.getString()));
              }
            }
          }
          dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").getString());
          // Clearing the record means the next typed value is looked up again unless the picker
          // supplies a new record first.
          shopRecord = null;
        }
        catch (Exception e) {
          throw new DataAwareException(
              DataAwareException.INVALID_VALUE, e.getMessage(),
              column, shopNumButton);
        }
      }
    }
  }
}
