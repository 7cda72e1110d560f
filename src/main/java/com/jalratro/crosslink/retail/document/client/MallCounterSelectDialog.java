/*
 * Modal picker that loads counters (shop id, number and name) for one owner from the remote Shop
 * service and returns the rows the user chooses as a RecordSet. The static select method builds
 * the dialog under the nearest Dialog or Frame, copies the caller's owner, bound conditions and
 * options into it, and then blocks in setVisible until the dialog is disposed. Loading runs
 * through a VisibleWireWorker. RefreshAction gives it a worker that calls listCounter and a hook
 * that fills counterDataSet and updates the buttons. SelectAction copies the selected rows into
 * result before closing, while cancel closes with result still null.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;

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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class MallCounterSelectDialog extends JDialog {
  private RefreshAction refreshAction = new RefreshAction();

  private SelectAction selectAction = new SelectAction();

  private CancelAction cancelAction = new CancelAction();

  private MarkAllAction markAllAction = new MarkAllAction();

  private StorageDataSet counterDataSet;

  private JdbTable listTable;

  private TableScrollPane tableScrollPane;

  private JPanel spacerPanel;

  private JButton markAllButton;

  private JButton cancelButton;

  private JButton refreshButton;

  private JButton selectButton;

  private JPanel listPanel;

  private JPanel southPanel;

  private JPanel buttonPanel;

  private JPanel centerPanel;

  private KeypadPanel keypadPanel;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Owner passed to listCounter on every refresh; select overwrites the unknown-id default before
   * the dialog is shown.
   */
  private BigDecimal ownerId = Global.UNKNOWN_ID;

  /**
   * The dialog keeps its own ConditionTree instance, filled in select from the caller's marshaled
   * tree, and sends it as the "bound" entry of each refresh.
   */
  private ConditionTree boundTree = new ConditionTree();

  /**
   * Stays null unless SelectAction runs, so a null from select means the dialog was closed without
   * choosing.
   */
  private RecordSet result = null;

  private boolean multiSelect = false;

  /**
   * Set by select just before setVisible and read once in windowOpened to decide whether to load
   * immediately.
   */
  private boolean refreshOnOpen = false;

  /**
   * Ends up true only when conf asks for the keypad and keypadFormula is non-empty; select resets
   * it to false otherwise.
   */
  private boolean keypadEnabled = false;

  private String keypadFormula;

  public MallCounterSelectDialog() {
    super();

    setup();
  }

  public MallCounterSelectDialog(Dialog owner) {
    super(owner);

    setup();
  }

  public MallCounterSelectDialog(Frame owner) {
    super(owner);

    setup();
  }

  /**
   * createComponents must run first, because listTable, keypadPanel and the panels used below and
   * in windowOpened are created there.
   */
  private void setup() {
    setBounds(0, 0, 600, 400);

    try {
      createComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    keypadFormula = SysParameterHelper
        .getValue("MALL_COUNTER_SELECT_KEYPAD_FORMULA");

    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);
    pack();

    String hotKeysPara = SysParameterHelper
        .getValue("MALL_COUNTER_SELECT_HOT_KEYS");

    // An empty dialog-specific parameter falls back to the shared DEFAULT_HOT_KEYS value.
    if (hotKeysPara.length() == 0) {
      hotKeysPara = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    }

    HashMap<String, String> hotKeysMap = new HashMap<String, String>();

    // Format is semicolon-separated COMMAND=KEY pairs split at the first '=', e.g. "SL=F10;RF=F5"
    // maps SL to "F10" and RF to "F5". Entries that are empty, lack '=' or have nothing after it
    // are skipped. A repeated command keeps its last key.
    if (hotKeysPara.length() > 0) {
      String[] hotKeySpecs = hotKeysPara.split(";");

      for (String hotKeySpec : hotKeySpecs) {
        if (hotKeySpec.length() == 0 || hotKeySpec.indexOf('=') < 0
            || hotKeySpec.indexOf('=') == hotKeySpec.length() - 1) {
          continue;
        }

        int separatorPos = hotKeySpec.indexOf('=');
        String actionCmd = hotKeySpec.substring(0, separatorPos);
        String hotKeyStr = hotKeySpec.substring(separatorPos + 1);

        hotKeysMap.put(actionCmd, hotKeyStr);
      }
    }

    // Parallel arrays: index i pairs a command, its built-in key and its action, e.g. index 2 is
    // RF, CTRL+R, refreshAction.
    String[] actionCommands = { "SL", "ES", "RF", "MA" };
    String[] defaultHotKeys = { "F9", "ESC", "CTRL+R", "CTRL+A" };
    Action[] actions = { selectAction, cancelAction, refreshAction,
        markAllAction };

    InputMap inputMap = ((JComponent) getContentPane())
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
    // Bindings are also put in the table's own maps, so when the table has focus they replace any
    // binding the table already holds for the same key.
    InputMap listInputMap = listTable
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap listActionMap = listTable.getActionMap();

    for (int i = 0; i < actionCommands.length; i++) {
      String actionCmd = actionCommands[i];
      String hotKeyStr = hotKeysMap.get(actionCmd);

      KeyStroke hotKey = KeyStrokeHelper.buildKeyStroke(hotKeyStr);

      if (hotKey == null) {
        // A configured but invalid key disables the action's hot key.
        if (hotKeyStr != null) {
          continue;
        }

        // Reached only when the command had no entry at all, e.g. no RF entry binds refresh to
        // CTRL+R.
        hotKey = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
      }

      inputMap.put(hotKey, actionCmd);
      listInputMap.put(hotKey, actionCmd);
      actionMap.put(actionCmd, actions[i]);
      listActionMap.put(actionCmd, actions[i]);
    }

    HelpManager hManager = HelpManager.getDefault();

    hManager.registerHelpKey(getRootPane(), getClass().getName());

    // The worker is attached only once the window is open, with southPanel and the center and
    // button panels handed to it. Both the corrector (after a failure) and the resumer re-run
    // updateButtons. The initial refresh is queued with invokeLater so it runs after this open
    // event finishes.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        wireWorker.attachDesktop(getTitle(), 3,
            southPanel, new Component[] { centerPanel, buttonPanel });

        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable throwable) {
            updateButtons();
          }
        });

        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            updateButtons();
          }
        });

        if (refreshOnOpen) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new ActionEvent(refreshAction,
                  0, (String) refreshAction
                      .getValue(Action.ACTION_COMMAND_KEY)));
            }
          });
        } else {
          updateButtons();
        }
      }
    });
  }

  /**
   * Select needs at least one selected row, and mark-all needs multi-select mode plus loaded rows.
   * Refresh and cancel are never disabled here.
   */
  private void updateButtons() {
    boolean selectEnabled = listTable.getSelectedRowCount() > 0;
    boolean markAllEnabled = multiSelect
        && counterDataSet.getRowCount() > 0;

    selectAction.setEnabled(selectEnabled);
    markAllAction.setEnabled(markAllEnabled);
  }

  /**
   * Overload without conf, so the keypad stays hidden and the button panel is shown.
   */
  public static RecordSet select(Component parentComponent,
      BigDecimal ownerId, ConditionTree boundTree,
      boolean multiSelect, boolean refresh) {
    return select(parentComponent, null, ownerId, boundTree, multiSelect,
        refresh);
  }

  /**
   * Blocks until the dialog is disposed and returns the chosen rows or null. parentComponent must
   * not be null when it is neither a Dialog nor a Frame, since its getParent is called. In single
   * mode the result holds at most one record.
   */
  public static RecordSet select(Component parentComponent,
      HashMap<String, Object> conf, BigDecimal ownerId,
      ConditionTree boundTree, boolean multiSelect, boolean refresh) {
    MallCounterSelectDialog dialog;

    if (parentComponent instanceof Dialog) {
      dialog = new MallCounterSelectDialog((Dialog) parentComponent);
    } else if (parentComponent instanceof Frame) {
      dialog = new MallCounterSelectDialog((Frame) parentComponent);
    } else {
      // Walks up to the nearest Dialog or Frame so the dialog has an owner window; with none
      // found, an ownerless dialog is built.
      Container parent = parentComponent.getParent();

      while (parent != null) {
        if (parent instanceof Dialog || parent instanceof Frame) {
          break;
        }

        parent = parent.getParent();
      }

      if (parent != null) {
        if (parent instanceof Dialog) {
          dialog = new MallCounterSelectDialog((Dialog) parent);
        } else {
          dialog = new MallCounterSelectDialog((Frame) parent);
        }
      } else {
        dialog = new MallCounterSelectDialog();
      }
    }

    dialog.setLocationRelativeTo(parentComponent);

    if (boundTree != null) {
      dialog.boundTree.unmarshal(boundTree.marshal());
    }

    dialog.ownerId = ownerId;
    dialog.multiSelect = multiSelect;

    // SelectAction reads getSelectedRows, so this mode decides whether one or several records come
    // back.
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    // Only KEYPAD_ENABLED is read from conf. Its value must be a Boolean, and a missing key means
    // false.
    if (conf != null) {
      Boolean bol = null;

      bol = (Boolean) conf.get("KEYPAD_ENABLED");
      dialog.keypadEnabled = bol != null ? bol : false;
    }

    // The keypad replaces the buttons only when it is both requested and configured, e.g.
    // KEYPAD_ENABLED true with an empty formula still shows the buttons and clears the flag.
    if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
      dialog.buttonPanel.setVisible(false);
      dialog.keypadPanel.setVisible(true);
    } else {
      dialog.keypadEnabled = false;
      dialog.buttonPanel.setVisible(true);
      dialog.keypadPanel.setVisible(false);
    }

    // Packed again because the visible east components may have changed size.
    dialog.pack();

    dialog.result = null;
    dialog.refreshOnOpen = refresh;

    // The dialog is modal (set in createComponents), so this returns only after a select or cancel
    // calls dispose, or the window is closed.
    dialog.setVisible(true);

    return dialog.result;
  }

  /**
   * The read-only data set has three columns modeled on the SHOP fields; the id column is hidden
   * in the table but still part of every selected record.
   */
  private void createComponents() throws Exception {
    counterDataSet = new StorageDataSet();
    counterDataSet.setReadOnly(true);

    Column idColumn = new Column();

    idColumn.setModel("SHOP.SHOP_ID");
    idColumn.setVisible(0);

    Column numberColumn = new Column();

    numberColumn.setModel("SHOP.SHOP_NUM");

    Column nameColumn = new Column();

    nameColumn.setModel("SHOP.SHOP_NAME");

    counterDataSet.setColumns(new Column[] { idColumn, numberColumn,
        nameColumn });
    counterDataSet.open();

    setModal(true);
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "SELECT_OF"), DataModel.getDefault().getCaption("COUNTER")));

    centerPanel = new JPanel();

    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);

    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    listPanel.setLayout(new BorderLayout());
    centerPanel.add(listPanel, BorderLayout.CENTER);

    tableScrollPane = new TableScrollPane();
    listPanel.add(tableScrollPane, BorderLayout.CENTER);

    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.setEditable(false);
    listTable.setDataSet(counterDataSet);
    // Sizes the scroll pane to a square of 15 row heights on each side.
    tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15,
        listTable.getRowHeight() * 15));
    tableScrollPane.setViewportView(listTable);

    JPanel eastPanel = new JPanel();

    eastPanel.setLayout(new BorderLayout());
    getContentPane().add(eastPanel, BorderLayout.EAST);

    {
      buttonPanel = new JPanel();

      GridBagLayout gbl = new GridBagLayout();

      // Columns and rows of 5 pixels act as gaps. Buttons sit in rows 1, 3 and 5, and the spacer
      // in row 6 takes all extra height (weighty 1), which pushes mark-all in row 7 to the bottom.
      gbl.columnWidths = new int[] { 5, 0, 5 };
      gbl.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5, 5, 5 };
      buttonPanel.setLayout(gbl);
      eastPanel.add(buttonPanel, BorderLayout.CENTER);
    }

    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    buttonPanel.add(refreshButton, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel, new GridBagConstraints(1, 6, 1, 1, 0, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(markAllButton, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    keypadPanel = new KeypadPanel();

    keypadPanel
        .setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
            "KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
    // Hidden by setup and shown by select only in keypad mode, where the button panel is hidden
    // instead.
    eastPanel.add(keypadPanel, BorderLayout.EAST);

    // Left empty here; it is the first component handed to the wire worker when the window opens.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Closes without touching result, so select returns null.
      dispose();
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Goes through the button so a double-click does nothing while selecting is disabled;
      // doClick then fires SelectAction.
      if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
        selectButton.doClick();
      }
    }
  }

  private class MarkAllAction extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      listTable.selectAll();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Current rows are cleared first; the remote load starts only if the worker is idle.
      counterDataSet.empty();

      ConditionTree filterTree = new ConditionTree();
      final HashMap<String, Object> filter = new HashMap<String, Object>();
      SortList sortList = new SortList();

      // The filter tree and sort list are empty, so only the bound tree restricts the query.
      filter.put("bound", boundTree);
      filter.put("filter", filterTree);
      filter.put("sort", sortList);

      if (!wireWorker.isIdle()) {
        return;
      }

      class ListWorker implements WireWorker.Worker {
        private Object filter;

        public ListWorker(Object filter) {
          this.filter = filter;
        }

        /**
         * Asks Shop.listCounter for this owner's counters. A false return becomes a
         * RemoteException carrying the service's message; otherwise the filled record set is
         * handed to the hook.
         */
        public Object work() throws Throwable {
          VariantHolder resultHolder = new VariantHolder();

          resultHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();
          Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Shop.class);

          if (!shop.listCounter(ownerId, filter, resultHolder, errorHolder)) {
            throw new RemoteException((String) errorHolder.value);
          }

          return resultHolder.value;
        }
      }

      wireWorker.setWorker(new ListWorker(filter));

      class ListHook implements WireWorker.Hook {
        public void hook(Object result) {
          // The hook clears itself so it fires only for this refresh.
          wireWorker.setHook(null);

          DataSetHelper.loadFromRecordSet(counterDataSet, (RecordSet) result,
              true, null);

          // Puts the cursor on the first loaded row when there is one; updateButtons then enables
          // mark-all if multi-select is on.
          if (!counterDataSet.isEmpty()) {
            counterDataSet.first();
          }

          updateButtons();
        }
      }

      wireWorker.setHook(new ListHook());
      wireWorker.start();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // With nothing selected the dialog stays open and result is unchanged.
      if (listTable.getSelectedRow() < 0) {
        return;
      }

      // The format is derived from the data set's columns, so each record carries id, number and
      // name.
      RecordFormat format = new RecordFormat("@");

      DataSetHelper.saveMetaToRecordFormat(counterDataSet, format);
      result = new RecordSet(format);
      result.setTrace(false);

      DataRow dataRow = new DataRow(counterDataSet);

      for (int selectedRow : listTable.getSelectedRows()) {
        // Each selected table row index is used as the data set row to copy into the reused
        // DataRow.
        listTable.getDataSet().getDataRow(selectedRow, dataRow);

        Record record = new Record(format);

        DataSetHelper.saveRowToRecord(dataRow, record);
        result.append(record);
      }

      // Ends the modal wait in select, which then returns the records built here.
      dispose();
    }
  }
}
