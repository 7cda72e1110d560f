/*
 * Presents a modal picker over cash account rows fetched from the server and returns the rows the
 * user chose as a RecordSet. Callers use the static select methods, which find an owner window,
 * copy in the bound condition, unit and selection mode, then block on setVisible until an action
 * disposes the dialog. When the window opens, the shared wireWorker loads four lookup record sets
 * that feed the description pick lists and the two filter combos, and may then start a refresh. A
 * refresh builds a condition tree from the filter fields and asks the CashAccount stub for rows,
 * which the shield panel then shows or hides locally through a row filter.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.CodeValue;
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
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class CashAccountSelectDialog extends JDialog {

  /**
   * One worker serves both the lookup load on window open and every refresh; RefreshAction does
   * nothing while it is not idle.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private StorageDataSet listDataSet;

  /**
   * Starts as an empty tree; select replaces its content with the caller's bound, and each refresh
   * sends it under the "bound" key beside the user's own filter.
   */
  private ConditionTree boundCondition = new ConditionTree();

  /**
   * Stays null unless SelectAction fills it, so cancelling or closing the window makes select
   * return null.
   */
  private RecordSet selectedRecords = null;

  private boolean multiSelect = false;

  /**
   * When true, the lookup hook fires refreshAction once the combos and pick lists are loaded.
   */
  private boolean autoRefresh = false;

  /**
   * Holds the column and value of the last search; a non-null value is what enables find next.
   */
  private DataRow findRow = null;

  /**
   * Null makes ListWorker call list; any other value calls listByUnit with it.
   */
  private BigDecimal unitId = null;

  public CashAccountSelectDialog() {
    initialize();
  }

  public CashAccountSelectDialog(Dialog dialog) {
    super(dialog);
    initialize();
  }

  public CashAccountSelectDialog(Frame frame) {
    super(frame);
    initialize();
  }

  /**
   * Any exception from buildComponents is printed and swallowed, and construction carries on with
   * the steps below. pack() later resizes the window to the preferred size of its content, so the
   * 600x400 here only sets the starting origin and a size until then.
   */
  private void initialize() {
    setBounds(0, 0, 600, 400);

    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Runs after buildComponents because the config key uses the filter panel's name, which is set
    // there. The key is the class name with slashes plus "#" and that name, e.g.
    // "com/jalratro/crosslink/finance/document/client/CashAccountSelectDialog#shieldPanel".
    shieldFilterPanel.loadConfig(listDataSet,
        CashAccountSelectDialog.class.getName().replace('.', '/') + "#" +
        shieldFilterPanel.getName());

    // Refiltering makes the data set call ListDataSetRowFilterListener for every row again, so a
    // change in the shield panel takes effect without another server call.
    shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow readRow) {
        listTable.getDataSet().refilter();
      }
    });

    pack();

    // The parameter is read as semicolon-separated NAME=stroke pairs. For "SL=F8;ES=;FD" only SL
    // is stored: "ES=" ends with '=' and "FD" has no '=', so both are skipped. A name given twice
    // keeps its last value. An empty parameter stores nothing.
    String hopedKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");

    HashMap hotKey = new HashMap();
    if (hopedKeys.length() > 0) {
      for (String s : hopedKeys.split(";")) {
        if (s.length() == 0) {
          continue;
        }
        if (s.indexOf('=') < 0 || s.indexOf('=') == s.length() - 1) {
          continue;
        }
        hotKey.put(s.substring(0, s.indexOf('=')),
                   s.substring(s.indexOf('=') + 1));
      }
    }

    // hotSth, defaultKeyStroke and relAct are parallel arrays matched by index, so a new hot key
    // needs an entry at the same position in all three.
    String[] hotSth = new String[] {
        "SL", "ES", "MA", "FD", "FN"
    };

    String[] defaultKeyStroke = new String[] {
        "F9", "ESC", "CTRL+A", "CTRL+F", "F3"
    };

    AbstractAction[] relAct = new AbstractAction[] {
        selectAction, cancelAction, markAllAction, findAction, findNextAction
    };

    // This input map is used while focus is on any component inside the content pane, so the keys
    // work from the table or the filter fields.
    InputMap inputMap = ( (JComponent) getContentPane()).getInputMap(
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ( (JComponent) getContentPane()).getActionMap();

    // A configured stroke that parses is used. A configured stroke that does not parse leaves that
    // action with no key at all. Only a name missing from the parameter falls back to the default.
    // For example, with no "FD" entry, CTRL+F is bound to findAction.
    for (int x = 0; x < hotSth.length; x++) {
      String key = hotSth[x];
      String s = (String) hotKey.get(key);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(s);
      if (ks == null) {
        if (s != null) {
          continue;
        }
        ks = KeyStrokeHelper.buildKeyStroke(defaultKeyStroke[x]);
      }
      inputMap.put(ks, key);
      actionMap.put(key, relAct[x]);
    }

    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

    // Load the lookup data once the dialog is shown
    this.addWindowListener(new WindowAdapter() {
      // The lookups are loaded here rather than in the constructor, so the dialog is already on
      // screen while they are fetched. The worker's return value is what the hook receives:
      // applyLookups casts it back to the RecordSet[] that fetchLookups builds.
      public void windowOpened(WindowEvent windowEvent) {
        wireWorker.attachDesktop(getTitle(), 3,
                                 bottomPanel,
                                 new Component[] {
            mainPanel, buttonPanel			});

        // Each handler that touches the UI ends in updateActionStates, so the buttons reflect
        // whatever data is loaded by then.
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable throwable) {
            updateActionStates();
          }
        });

        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            return fetchLookups();
          }
        });

        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object object) {
            // The handlers for this one-time load are cleared first. RefreshAction installs only a
            // worker and a hook, so without this it would reuse this corrector and resumer.
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            try {
              applyLookups(object);
            } catch (Exception e) {
              // A lookup failure is only reported; the dialog stays open with whatever combos and
              // pick lists were loaded.
              JOptionPane.showMessageDialog(CashAccountSelectDialog.this,
                                            ExceptionFormat.format(e),
                                            getTitle(),
                                            0);
            }

            // The refresh is queued with invokeLater, so it starts only after this hook has
            // returned. Its own hook calls updateActionStates, so this branch needs no separate
            // call.
            if (autoRefresh) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  refreshAction.actionPerformed(new ActionEvent(refreshAction,
                      0,
                      (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                }
              });
            }
            else {
              updateActionStates();
            }
          }
        });

        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            updateActionStates();
          }
        });

        wireWorker.start();
      }
    });

  }

  /**
   * The array order is a contract with applyLookups: 0 type codes, 1 status codes, 2 currencies, 3
   * usage codes.
   */
  private Object fetchLookups() throws Exception {
    RecordSet[] lookupRecordSets = new RecordSet[4];

    RecordSet rs = SysCodeHelper.getRecordSet("HA_TYPE");
    lookupRecordSets[0] = rs;

    rs = SysCodeHelper.getRecordSet("HA_STATUS");
    lookupRecordSets[1] = rs;

    rs = CurrencyHelper.getRecordSet();
    lookupRecordSets[2] = rs;

    rs = SysCodeHelper.getRecordSet("HA_USG");
    lookupRecordSets[3] = rs;

    return lookupRecordSets;
  }

  /**
   * The four data sets back the description pick lists of listDataSet, so descriptions for loaded
   * rows depend on this running before or alongside the row load.
   */
  private void applyLookups(Object object) throws Exception {
    RecordSet[] lookupRecordSets = (RecordSet[]) object;

    DataSetHelper.loadFromRecordSet(haTypeDataSet, lookupRecordSets[0]);
    DataSetHelper.loadFromRecordSet(statusDataSet, lookupRecordSets[1]);
    DataSetHelper.loadFromRecordSet(currencyDataSet, lookupRecordSets[2]);
    DataSetHelper.loadFromRecordSet(usageDataSet, lookupRecordSets[3]);

    Vector v = new Vector();
    // Each combo starts with an entry whose code is empty. RefreshAction adds no condition for an
    // empty code, so this first entry means "any".
    v.add(new CodeValue("", ""));
    for (int i = 0; i < lookupRecordSets[0].recordCount(); i++) {
      v.add(new CodeValue(lookupRecordSets[0].getRecord(i).getField("CODE").
                          getString(),
                          lookupRecordSets[0].getRecord(i).getField(
          "DESCRIPTION").getString()));
    }
    haTypeCombo.setModel(new DefaultComboBoxModel(v));

    v = new Vector();
    v.add(new CodeValue("", ""));
    for (int i = 0; i < lookupRecordSets[1].recordCount(); i++) {
      v.add(new CodeValue(lookupRecordSets[1].getRecord(i).getField("CODE").
                          getString(),
                          lookupRecordSets[1].getRecord(i).getField(
          "DESCRIPTION").getString()));
    }
    haStatusCombo.setModel(new DefaultComboBoxModel(v));

    DataSetHelper.loadFromRecordSet(currencyDataSet, lookupRecordSets[2]);
  }

  /**
   * Only rows the shield panel matches stay visible. This acts on rows already loaded and never
   * changes what is fetched from the server.
   */
  private class ListDataSetRowFilterListener
      implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
      if (shieldFilterPanel.match(readRow)) {
        rowFilterResponse.add();
      }
      else {
        rowFilterResponse.ignore();
      }
    }
  }

  private class ListTableMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent mouseEvent) {
      // A double click acts only while selectButton is enabled, which follows selectAction and so
      // needs a selected row at the last state update.
      if (mouseEvent.getClickCount() >= 2 && selectButton.isEnabled()) {
        selectButton.doClick();
      }
    }
  }

  /**
   * Recomputes enablement from the current data: select needs a selected row, mark all needs
   * multi-select and at least one row, find needs a row, and find next also needs an earlier
   * search. Refresh and cancel are never disabled here.
   */
  private void updateActionStates() {
    boolean selected = listTable.getSelectedRowCount() > 0;
    boolean selectAllEnabled = multiSelect && listDataSet.getRowCount() > 0;
    boolean findEnabled = listDataSet.getRowCount() > 0;
    boolean findNextEnabled = findEnabled && findRow != null;

    selectAction.setEnabled(selected);
    markAllAction.setEnabled(selectAllEnabled);
    findAction.setEnabled(findEnabled);
    findNextAction.setEnabled(findNextEnabled);
  }

  /**
   * Same as the full overload with a null unitId, so the rows come from list rather than
   * listByUnit.
   */
  public static RecordSet select(Component parent, ConditionTree bound,
                                 boolean multiSelect,
                                 boolean autoRefresh) {
    return select(parent, null, bound, multiSelect, autoRefresh);
  }

  /**
   * Blocks until the user selects or cancels, because the dialog is modal, and returns the chosen
   * rows or null.
   */
  public static RecordSet select(Component parent, BigDecimal unitId,
                                 ConditionTree bound,
                                 boolean multiSelect,
                                 boolean autoRefresh) {
    CashAccountSelectDialog dialog;

    if (parent instanceof Dialog) {
      dialog = new CashAccountSelectDialog( (Dialog) parent);
    }
    else if (parent instanceof Frame) {
      dialog = new CashAccountSelectDialog( (Frame) parent);
    }
    else {
      // Walks up the containers to the first Dialog or Frame to use as owner. For example, a
      // JPanel inside a JFrame gives the JFrame; with no such ancestor the dialog has no owner.
      Container owner;
      for (owner = parent.getParent();
           owner != null
           && !(owner instanceof Dialog || owner instanceof Frame);
           owner = owner.getParent()
          ) {
        ;
      }

      if (owner != null) {
        if (owner instanceof Dialog) {
          dialog = new CashAccountSelectDialog( (Dialog) owner);
        }
        else {
          dialog = new CashAccountSelectDialog( (Frame) owner);
        }
      }
      else {
        dialog = new CashAccountSelectDialog();
      }
    }

    dialog.setLocationRelativeTo(parent);

    dialog.unitId = unitId;
    if (bound != null) {
      // The tree goes through marshal and unmarshal rather than sharing the caller's object; a
      // null bound leaves the empty tree from the field initializer.
      dialog.boundCondition.unmarshal(bound.marshal());
    }

    dialog.multiSelect = multiSelect;
    if (multiSelect) {
      // Multi-select allows any set of rows, and SelectAction returns every one; otherwise at most
      // one row can be chosen.
      dialog.listTable.setSelectionMode(ListSelectionModel.
                                        MULTIPLE_INTERVAL_SELECTION);
    }
    else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    dialog.selectedRecords = null;

    dialog.autoRefresh = autoRefresh;

    // This call blocks until the dialog is disposed. Opening it fires windowOpened, which starts
    // the lookup load and any auto refresh.
    dialog.setVisible(true);

    return dialog.selectedRecords;
  }

  /**
   * These lookup sets are created by field initializers, which run before the constructor body, so
   * buildComponents can hand them to pick lists before they hold any rows.
   */
  private StorageDataSet haTypeDataSet = new StorageDataSet();
  private StorageDataSet usageDataSet = new StorageDataSet();
  private StorageDataSet currencyDataSet = new StorageDataSet();
  private StorageDataSet statusDataSet = new StorageDataSet();

  private JdbTable listTable;
  private TableScrollPane tableScrollPane;

  private JPanel mainPanel;
  private JPanel buttonPanel;
  private JPanel bottomPanel;
  private JPanel listPanel;
  private JPanel filterPanel;
  private JPanel spacerPanel;

  private DataSetFilterPanel shieldFilterPanel;

  private JButton selectButton;
  private JButton refreshButton;
  private JButton findButton;
  private JButton findNextButton;
  private JButton cancelButton;
  private JButton markAllButton;
  private JTextField haNumField;
  private JLabel haNumLabel;
  private JLabel haTypeLabel;
  private JComboBox haTypeCombo;
  private JLabel haStatusLabel;
  private JComboBox haStatusCombo;

  /**
   * setModal(true) is what makes setVisible in select wait for the user. The title is the
   * "SELECT_OF" caption formatted with the "HA" caption as its first argument.
   */
  private void buildComponents() throws Exception {
    setModal(true);
    setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("SELECT_OF"),
        (Object[]) new String[] {
        DataModel.getDefault().getCaption("HA")}));

    //DataSet listDataSet
    listDataSet = new StorageDataSet();
    // Read-only because the dialog only picks rows; every row also passes through the shield
    // filter listener.
    listDataSet.setReadOnly(true);
    listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());

    Column unitIdColumn = new Column();
    // setVisible(0) keeps code and id columns out of the table while they stay in the data set, so
    // SelectAction still copies them into the result.
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("HA.UNIT_ID");

    Column haIdColumn = new Column();
    haIdColumn.setVisible(0);
    haIdColumn.setModel("HA.HA_ID");

    Column haNumColumn = new Column();
    haNumColumn.setModel("HA.HA_NUM");

    Column haTypeColumn = new Column();
    haTypeColumn.setVisible(0);
    haTypeColumn.setModel("HA.HA_TYPE");

    Column haTypeDescColumn = new Column();
    // The arrays make this a lookup column: it shows the DESCRIPTION of the haTypeDataSet row
    // whose CODE equals this row's HA_TYPE.
    haTypeDescColumn.setPickList(
        new PickListDescriptor(haTypeDataSet,
                               new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "HA_TYPE"}, "DESCRIPTION", true));
    haTypeDescColumn.setModel("SYS_CODE_DESC.HA_TYPE_DESC");

    Column haUsgColumn = new Column();
    haUsgColumn.setVisible(0);
    haUsgColumn.setModel("HA.HA_USG");

    Column haUsgDescColumn = new Column();
    // Same lookup pattern as the type description, matching this row's HA_USG to a CODE in
    // usageDataSet.
    haUsgDescColumn.setPickList(
        new PickListDescriptor(usageDataSet,
                               new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "HA_USG"}, "DESCRIPTION", true));
    haUsgDescColumn.setModel("SYS_CODE_DESC.HA_USG_DESC");

    Column bankColumn = new Column();
    bankColumn.setModel("HA.BANK");

    Column bankAcNumColumn = new Column();
    bankAcNumColumn.setModel("HA.BANK_AC_NUM");

    Column bankAcNameColumn = new Column();
    bankAcNameColumn.setModel("HA.BANK_AC_NAME");

    Column openDateColumn = new Column();
    openDateColumn.setModel("HA.OPEN_DATE");

    Column clsDateColumn = new Column();
    clsDateColumn.setModel("HA.CLS_DATE");

    Column currIdColumn = new Column();
    currIdColumn.setModel("HA.CURR_ID");
    currIdColumn.setVisible(0);

    Column currNameColumn = new Column();
    currNameColumn.setModel("CURR_TYPE.CURR_NAME");
    // Shows the CURR_NAME of the currencyDataSet row whose CURR_ID equals this row's CURR_ID.
    currNameColumn.setPickList(
        new PickListDescriptor(currencyDataSet,
                               new String[] {
        "CURR_ID"}, new String[] {
        "CURR_NAME"}, new String[] {
        "CURR_ID"}, "CURR_NAME", true));

    Column balanceColumn = new Column();
    balanceColumn.setModel("HA.BALANCE");

    Column stdBalColumn = new Column();
    stdBalColumn.setModel("HA.STD_BAL");

    Column haStatusColumn = new Column();
    haStatusColumn.setVisible(0);
    haStatusColumn.setModel("HA.HA_STATUS");

    Column haStatusDescColumn = new Column();
    // Matches HA_STATUS to a CODE in statusDataSet to show its DESCRIPTION.
    haStatusDescColumn.setPickList(
        new PickListDescriptor(statusDataSet,
                               new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "HA_STATUS"}, "DESCRIPTION", true));
    haStatusDescColumn.setModel("SYS_CODE_DESC.HA_STATUS_DESC");

    // Only these columns are placed in the data set. The description columns defined above are
    // part of it.
    listDataSet.setColumns(new Column[] {
                           unitIdColumn,
                           haIdColumn,
                           haNumColumn,
                           haTypeColumn,
                           haTypeDescColumn,
                           haUsgColumn,
                           haUsgDescColumn,
                           bankColumn,
                           bankAcNumColumn,
                           bankAcNameColumn,
                           openDateColumn,
                           clsDateColumn,
                           currIdColumn,
                           currNameColumn,
                           balanceColumn,
                           stdBalColumn,
                           haStatusColumn,
                           haStatusDescColumn});
    // The data set is opened before it is bound to the table, and stays open; each refresh empties
    // and reloads it instead of rebuilding it.
    listDataSet.open();

    //JdbTable listTable
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.setEditable(false);
    listTable.setDataSet(listDataSet);

    //TableScrollPane tableScrollPane
    tableScrollPane = new TableScrollPane();
    tableScrollPane.setViewportView(listTable);
    // The size is derived from the row height: 28 row heights wide by 15 tall. With a row height
    // of 16 that is 448 by 240 pixels, which pack() then uses.
    tableScrollPane.setPreferredSize(new java.awt.Dimension(
        (listTable.getRowHeight() * 28),
        (listTable.getRowHeight()) * 15));

    //JPanel listPanel
    listPanel = new JPanel();
    listPanel.setLayout(new java.awt.BorderLayout());
    listPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    listPanel.add(tableScrollPane, BorderLayout.CENTER);

    //JPanel filterPanel
    filterPanel = new JPanel();
    GridBagLayout gbl_filterPanel = new GridBagLayout();
    // Columns 0, 3, 6 and 9 are fixed 5-pixel gaps between the label and field pairs at 1-2, 4-5
    // and 7-8; the refresh button goes after them at column 10. Row 1 is a 5-pixel bottom gap.
    gbl_filterPanel.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gbl_filterPanel.rowHeights = new int[] {
        0, 5};
    filterPanel.setLayout(gbl_filterPanel);
    filterPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));

    //JLabel haNumLabel
    haNumLabel = new JLabel();
    haNumLabel.setText(DataModel.getDefault().getLabel("HA.HA_NUM"));
    filterPanel.add(haNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JTextField haNumField
    haNumField = new JTextField();
    haNumField.setColumns(10);
    filterPanel.add(haNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JLabel haTypeLabel
    haTypeLabel = new JLabel();
    haTypeLabel.setText(DataModel.getDefault().getLabel("HA.HA_TYPE"));
    filterPanel.add(haTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JComboBox haTypeCombo
    haTypeCombo = new JComboBox();
    filterPanel.add(haTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JLabel haStatusLabel
    haStatusLabel = new JLabel();
    haStatusLabel.setText(DataModel.getDefault().getLabel("HA.HA_STATUS"));
    filterPanel.add(haStatusLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JComboBox haStatusCombo
    haStatusCombo = new JComboBox();
    filterPanel.add(haStatusCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JButton refreshButton
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    filterPanel.add(refreshButton, new GridBagConstraints(10, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    //JPanel buttonPanel
    buttonPanel = new JPanel();
    GridBagLayout gbl_buttonPanel = new GridBagLayout();
    // Buttons sit on rows 1, 3, 5, 7 and 9 with 5-pixel gaps between them. spacerPanel on row 4
    // has the only vertical weight, so it takes spare height and pushes mark all, find and find
    // next to the bottom while select and cancel stay at the top.
    gbl_buttonPanel.columnWidths = new int[] {
        5, 0, 5};
    gbl_buttonPanel.rowHeights = new int[] {
        5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    buttonPanel.setLayout(gbl_buttonPanel);

    //JButton selectButton
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

    //JButton cancelButton
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

    //JPanel spacerPanel
    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

    //JButton markAllButton
    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(markAllButton,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

    //JButton findButton
    findButton = new JButton();
    findButton.setAction(findAction);
    buttonPanel.add(findButton,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

    //JButton findNextButton
    findNextButton = new JButton();
    findNextButton.setAction(findNextAction);
    buttonPanel.add(findNextButton,
                    new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0),
                                           0, 0));

    //JPanel mainPanel
    mainPanel = new JPanel();
    mainPanel.setLayout(new java.awt.BorderLayout());

    //DataSetFilterPanel shieldFilterPanel
    shieldFilterPanel = new DataSetFilterPanel();
    // initialize uses this name in the key under which the shield panel's configuration is loaded,
    // so renaming it changes which saved configuration is found.
    shieldFilterPanel.setName("shieldPanel");
    shieldFilterPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    // Server-side filter fields go at the top, the list in the middle and the local shield
    // conditions at the bottom.
    mainPanel.add(filterPanel, BorderLayout.PAGE_START);
    mainPanel.add(listPanel, BorderLayout.CENTER);
    mainPanel.add(shieldFilterPanel, BorderLayout.PAGE_END);

    //JPanel bottomPanel
    bottomPanel = new JPanel();
    // Stays empty here; it is passed to the worker in windowOpened together with the panels listed
    // there.
    bottomPanel.setLayout(new java.awt.BorderLayout());

    getContentPane().add(mainPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.EAST);
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * These actions are created by field initializers, which run before any constructor body, so
   * initialize can bind hot keys to them and buildComponents can attach them to buttons.
   */
  private RefreshAction refreshAction = new RefreshAction();
  private SelectAction selectAction = new SelectAction();
  private CancelAction cancelAction = new CancelAction();
  private MarkAllAction markAllAction = new MarkAllAction();
  private FindAction findAction = new FindAction();
  private FindNextAction findNextAction = new FindNextAction();

  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // The list is emptied before the idle check below, so a refresh pressed while the worker is
      // busy leaves an empty list and loads nothing.
      listDataSet.empty();

      ConditionTree condtree = new ConditionTree();

      SortList sortList = new SortList();

      // All filter leaves hang under one AND node. For example, number "12" with both combos on
      // their blank entry gives a tree with one HA_NUM leaf using the "LK" operator and value
      // "12".
      condtree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode leafNode = null;

      leafNode = null;
      // A combo still on its blank entry, or with nothing selected, adds no HA_STATUS condition.
      if (haStatusCombo.getSelectedItem() != null &&
          ( (CodeValue) haStatusCombo.getSelectedItem()).code.toString().length() != 0) {
        String statusCode = ( (CodeValue) haStatusCombo.getSelectedItem()).code.toString();

        if (statusCode.length() != 0) {
          leafNode = new ConditionLeafNode("HA_STATUS",
                                           RecordFieldFormat.STRING, "=");
          leafNode.setString(statusCode);
          condtree.addChildLast(condtree.getRoot(), leafNode);
        }

      }

      leafNode = null;
      // Same rule as status: a blank type entry adds no HA_TYPE condition.
      if (haTypeCombo.getSelectedItem() != null &&
          ( (CodeValue) haTypeCombo.getSelectedItem()).code.toString().length() != 0) {
        String haTypeCode = ( (CodeValue) haTypeCombo.getSelectedItem()).code.
            toString();

        if (haTypeCode.length() != 0) {
          leafNode = new ConditionLeafNode("HA_TYPE",
                                           RecordFieldFormat.STRING, "=");
          leafNode.setString(haTypeCode);
          condtree.addChildLast(condtree.getRoot(), leafNode);
        }

      }

      String s = haNumField.getText();
      leafNode = null;
      // The number text is used exactly as typed; an empty field adds no condition.
      if (s.length() != 0) {
        leafNode = new ConditionLeafNode("HA_NUM",
                                         RecordFieldFormat.STRING, "LK");
        leafNode.setString(s);
        condtree.addChildLast(condtree.getRoot(), leafNode);
      }

      // The server receives the caller's bound, the user's filter tree and an empty sort list as
      // one map.
      HashMap param = new HashMap();
      param.put("bound", boundCondition);
      param.put("filter", condtree);
      param.put("sort", sortList);

      if (!wireWorker.isIdle()) {
        return;
      }

      class ListWorker
          implements WireWorker.Worker {

        private Object param;

        public ListWorker(Object param) {
          this.param = param;
        }

        /**
         * A fresh stub is made on each refresh from the default consumer's session. A false result
         * from the call is turned into a RemoteException carrying the message returned beside it.
         * The holder starts with an empty TransientRecordSet.
         */
        public Object work() throws Throwable {
          VariantHolder variantHolder = new VariantHolder();
          variantHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          CashAccount stub = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(CashAccount.class);

          if (unitId == null) {
            if (!stub.list(param, variantHolder, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }
          else {
            if (!stub.listByUnit(unitId, param, variantHolder, messageHolder)) {
              throw new RemoteException( (String) messageHolder.value);
            }
          }

          return variantHolder.value;
        }
      }

      wireWorker.setWorker(new ListWorker(param));

      class ListHook
          implements WireWorker.Hook {
        /**
         * The hook is cleared so it does not fire for later work. Loading the rows runs them
         * through the shield filter, and moving to the first row only happens when some row
         * remains.
         */
        public void hook(Object object) {
          wireWorker.setHook(null);

          DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) object, true,
                                          null);

          if (!listDataSet.isEmpty()) {
            listDataSet.first();
          }

          updateActionStates();
        }
      }

      wireWorker.setHook(new ListHook());

      wireWorker.start();
    }
  }

  private class SelectAction
      extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // With no selected row, nothing is recorded and the dialog stays open.
      if (listTable.getSelectedRow() < 0) {
        return;
      }

      // The record format is built from listDataSet's metadata, so every column, hidden ones
      // included, is copied into each returned record.
      RecordFormat format = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(listDataSet, format);

      selectedRecords = new RecordSet(format);
      selectedRecords.setTrace(false);

      DataRow listDataRow = new DataRow(listDataSet);
      Record listRec;
      // Each selected table index reads the row at that position from the data set the table
      // shows, so the result follows the filtered view the user sees.
      for (int markedRow : listTable.getSelectedRows()) {
        listTable.getDataSet().getDataRow(markedRow, listDataRow);

        listRec = new Record(format);
        DataSetHelper.saveRowToRecord(listDataRow, listRec);

        selectedRecords.append(listRec);
      }

      // Disposing ends the modal wait in select, which then returns selectedRecords.
      CashAccountSelectDialog.this.dispose();
    }
  }

  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // selectedRecords is left untouched, so select returns null.
      CashAccountSelectDialog.this.dispose();
    }
  }

  private class MarkAllAction
      extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // The action is enabled only in multi-select mode with rows, so this is not reached for a
      // single-selection dialog through the action.
      listTable.selectAll();
    }
  }

  private class FindAction
      extends AbstractAction {

    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // A non-null result holds a column name in result[0] and a value in result[1]. The search
      // row has just that column, so locate compares on it alone.
      String[] result = new CashAccountFindDialog(CashAccountSelectDialog.this).
          find();

      if (result != null) {
        findRow = new DataRow(listDataSet, result[0]);
        findRow.setString(result[0], result[1]);
        listDataSet.locate(findRow, 41);
      }
      else {
        // Clearing the search row disables find next on the update below.
        findRow = null;
      }

      updateActionStates();
    }
  }

  private class FindNextAction
      extends AbstractAction {

    FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // Reuses the search row from the last find with a different locate option;
      // updateActionStates enables this action only once findRow is set.
      listDataSet.locate(findRow, 11);
    }

  }

}
