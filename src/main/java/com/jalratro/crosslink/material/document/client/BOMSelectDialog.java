/*
 * Shows a modal BOM picker and returns the chosen rows as a RecordSet. The static select method
 * builds the dialog under the nearest owning window, sets the bound condition and selection mode,
 * and waits in setVisible until an action disposes it. On first open the single worker loads two
 * system code sets that feed the description pick lists, then optionally runs a refresh.
 * RefreshAction sends the bound and filter conditions to the BOM list call on that same worker,
 * and SelectAction copies the selected table rows into selections before disposing.
 */
package com.jalratro.crosslink.material.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.document.intf.BOM;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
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
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class BOMSelectDialog
    extends JDialog {
  private BOMSelectDialog.CancelAction cancelAction = new CancelAction();
  private BOMSelectDialog.SelectAllAction selectAllAction = new
    BOMSelectDialog.SelectAllAction();
  private BOMSelectDialog.SelectAction selectAction = new BOMSelectDialog.
      SelectAction();
  private BOMSelectDialog.RefreshAction refreshAction = new BOMSelectDialog.
      RefreshAction();
  private JPanel southPanel;
  private JPanel spacerPanel;
  private JPanel mainPanel;
  private JPanel buttonPanel;
  private JPanel listPanel;
  private TableScrollPane tableScrollPane;
  private JdbTable table;
  private DataSetFilterPanel filterPanel;
  private JButton selectButton;
  private JButton cancelButton;
  private JButton selectAllButton;
  private StorageDataSet booleanDataSet;
  private StorageDataSet statusDataSet;
  private StorageDataSet bomDataSet;
  /**
   * One worker runs both the first-open code-set load and every list refresh; each job installs
   * its own Worker and Hook before start, and a refresh is refused while the worker is busy.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * True until the code-set hook has run once; windowOpened does nothing after that.
   */
  private boolean initialLoad = true;
  private boolean multiSelect = false;
  /**
   * Read by select after the modal dialog closes; stays null unless SelectAction ran.
   */
  protected RecordSet selections;
  /**
   * Fixed condition sent as the "bound" parameter of every list call, next to the user's filter.
   */
  protected ConditionTree boundTree = new ConditionTree();
  protected boolean refreshWhenOpened = false;

  /**
   * Opens the picker modally and returns the selected rows, or null if it was closed or cancelled
   * without selecting. The owner is the parent itself when it is a Dialog or Frame, otherwise its
   * nearest such ancestor; parent must be non-null because the fallback calls getParent on it.
   */
  public static RecordSet select(Component parent, ConditionTree bound, boolean
                                 multiSelect, boolean refreshWhenOpened) {
    BOMSelectDialog dialog;
    if (parent instanceof Dialog) {
      dialog = new BOMSelectDialog( (Dialog) parent);
    }
    else if (parent instanceof Frame) {
      dialog = new BOMSelectDialog( (Frame) parent);
    }
    else {
      Container container = parent.getParent();
      // Example: a button inside a panel inside a JFrame climbs to the JFrame; a component in no
      // window ends with an ownerless dialog.
      while (container != null && ! (container instanceof Dialog) &&
             ! (container instanceof Frame)) {
        container = container.getParent();
      }
      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new BOMSelectDialog( (Dialog) container);
        }
        else {
          dialog = new BOMSelectDialog( (Frame) container);
        }
      }
      else {
        dialog = new BOMSelectDialog();
      }
    }
    dialog.setLocationRelativeTo(parent);
    if (bound != null) {
      // Loads the caller's condition into the dialog's own boundTree through its marshalled form
      // rather than storing the caller's reference.
      dialog.boundTree.unmarshal(bound.marshal());
    }
    dialog.multiSelect = multiSelect;
    // Single mode lets SelectAction return at most one record, and updateActionStates keeps Select
    // All disabled.
    if (multiSelect) {
      dialog.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    else {
      dialog.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    dialog.refreshWhenOpened = refreshWhenOpened;
    // Reset before showing; setVisible waits here because initComponents made the dialog modal,
    // and returns after dispose.
    dialog.selections = null;
    dialog.setVisible(true);
    return dialog.selections;
  }

  private void updateActionStates() {
    // Select needs a selected row; Select All needs multi-select mode and at least one loaded row,
    // so it stays disabled for an empty list.
    boolean selected = table.getSelectedRowCount() > 0;
    boolean selectable = multiSelect && bomDataSet.getRowCount() > 0;
    selectAction.setEnabled(selected);
    selectAllAction.setEnabled(selectable);
  }

  private void initialize() {
    initComponents();
    // Filter settings are keyed by class path plus panel name, e.g.
    // com/jalratro/crosslink/material/document/client/BOMSelectDialog#filterPanel, so the name set
    // in initComponents must stay stable.
    filterPanel.loadConfig(bomDataSet, BOMSelectDialog.class.getName().replace('.', '/') + "#" + filterPanel.getName());
    // Making it the default button lets Enter run a refresh; when it is hidden, Enter gets no
    // default button.
    if (filterPanel.getRefreshButton().isVisible()) {
      filterPanel.getRefreshButton().setAction(refreshAction);
      getRootPane().setDefaultButton(filterPanel.getRefreshButton());
    }
    this.pack();
// Hot keys
    final String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    final HashMap<String, String> keys = new HashMap<String, String> ();
    if (hotKeys.length() > 0) {
      for (String hotKey : hotKeys.split(";")) {
        if (hotKey.length() == 0 || hotKey.indexOf('=') < 0 ||
            hotKey.indexOf('=') == hotKey.length() - 1) {
          continue;
        }
        int i = hotKey.indexOf('=');
        keys.put(hotKey.substring(0, i), hotKey.substring(i + 1));
      }
    }
    // These three arrays are parallel: index 0 binds SL to selectAction with default F9, index 1
    // binds ES to cancelAction with default ESC, so they must keep the same length and order.
    String[] actionNames = {
        "SL", "ES"};
    String[] defaultValues = {
        "F9", "ESC"};
    Action[] myActions = {
        selectAction, cancelAction};
    // Bindings on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire while focus is on
    // any component inside it, such as the table or the filter fields.
    InputMap im = ( (JComponent) getContentPane()).
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = ( (JComponent) getContentPane()).
        getActionMap();
    for (int i = 0; i < actionNames.length; i++) {
      String key = actionNames[i];
      String value = keys.get(key);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(value);
      // When no keystroke can be built, a configured value leaves the action unbound instead of
      // falling back; only an action with no entry gets its default.
      if (ks == null) {
        if (value != null) {
          continue;
        }
        ks = KeyStrokeHelper.buildKeyStroke(defaultValues[i]);
      }
      im.put(ks, key);
      am.put(key, myActions[i]);
    }

    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    addWindowListener(new BOMSelectDialog.ThisWindowListener());
  }

  public BOMSelectDialog() {
    initialize();
  }

  public BOMSelectDialog(Dialog dialog) {
    super(dialog);
    initialize();
  }

  public BOMSelectDialog(Frame frame) {
    super(frame);
    initialize();
  }

  private void initComponents() {
    booleanDataSet = new StorageDataSet();
    statusDataSet = new StorageDataSet();
    bomDataSet = new StorageDataSet();
    Column column0 = new Column();
    Column column1 = new Column();
    Column column2 = new Column();
    Column column3 = new Column();
    Column column4 = new Column();
    Column column5 = new Column();
    Column column6 = new Column();
    Column column7 = new Column();
    Column column8 = new Column();
    Column column9 = new Column();
    Column column10 = new Column();
    Column column11 = new Column();
    Column column12 = new Column();
    // Id and code columns are hidden; the description columns show their decoded text instead.
    column0.setModel("BOM.UNIT_ID");
    column0.setVisible(0);
    column1.setModel("BOM.BOM_ID");
    column1.setVisible(0);
    column2.setModel("BOM.BOM_NUM");
    column3.setModel("BOM.DESCRIPTION");
    column4.setModel("BOM.CALCULATED");
    column4.setVisible(0);
    column5.setModel("SYS_CODE_DESC.CALCULATED_DESC");
    column5.setColumnName("CALCULATED_DESC");
    // The row's CALCULATED value is matched to CODE in booleanDataSet and that row's DESCRIPTION
    // is shown; the lookup stays empty until applyCodeSets fills booleanDataSet.
    column5.setPickList(new PickListDescriptor(booleanDataSet,
                                               new String[] {
                                               "CODE"},
                                               new String[] {
                                               "DESCRIPTION"},
                                               new String[] {
                                               "CALCULATED"},
                                               "DESCRIPTION", true));
    column6.setModel("BOM.BOM_STATUS");
    column6.setVisible(0);
    column7.setModel("SYS_CODE_DESC.BOM_STATUS_DESC");
    // Same lookup for BOM_STATUS against statusDataSet.
    column7.setPickList(new PickListDescriptor(statusDataSet,
                                               new String[] {
                                               "CODE"},
                                               new String[] {
                                               "DESCRIPTION"},
                                               new String[] {
                                               "BOM_STATUS"},
                                               "DESCRIPTION", true));
    column8.setModel("BOM.OPR_ID");
    column8.setVisible(0);
    column9.setModel("OPR.OPR_CODE");
    column10.setModel("OPR.OPR_NAME");
    column11.setModel("BOM.UPD_TIME");
    column12.setModel("BOM.REMARKS");
    bomDataSet.setColumns(new Column[] {
                          column0, column1, column2, column3, column4,
                          column5, column6, column7, column8, column9,
                          column10, column11, column12});
    // Opened empty so the table can bind to it now; rows arrive only through RefreshAction.
    bomDataSet.open();

    setName("productSelectDialog");
    // Modality is what makes select wait in setVisible for the user's choice.
    setModal(true);
    getContentPane().setLayout(new BorderLayout());
    addWindowListener(new ThisWindowListener());
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(true);
    // The SELECT_OF caption is a MessageFormat pattern whose first placeholder receives the BOM
    // caption.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("BOM")));
    buttonPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    // Seven-pixel gutters around one content column; rows 1, 3, 4 and 5 hold Select, Cancel, a
    // spacer and Select All, with rows 0, 2 and 6 as gaps.
    gridBagLayout2.columnWidths = new int[] {
        7, 0, 7};
    gridBagLayout2.rowHeights = new int[] {
        7, 0, 7, 7, 7, 5, 7};
    buttonPanel.setLayout(gridBagLayout2);
    getContentPane().add(buttonPanel, BorderLayout.EAST);
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton,
                    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    // The only component with vertical weight, so it takes the spare height and pushes Select All
    // to the bottom.
    buttonPanel.add(spacerPanel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton = new JButton();
    selectAllButton.setAction(selectAllAction);
    buttonPanel.add(selectAllButton,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    getContentPane().add(mainPanel);
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null,
                                         DataModel.getDefault().getCaption("LIST"),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null, null));
    mainPanel.add(listPanel);
    listPanel.setLayout(new BorderLayout());
    tableScrollPane = new TableScrollPane();
    listPanel.add(tableScrollPane);
    table = new JdbTable();
    table.setName("listTable");
    table.setDataSet(bomDataSet);
    table.setEditable(false);
    tableScrollPane.setViewportView(table);
    filterPanel = new DataSetFilterPanel();
    filterPanel.setName("filterPanel");
    filterPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null, null));
    mainPanel.add(filterPanel, BorderLayout.PAGE_START);
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  private Object loadCodeSets() throws Exception {
    // Index order is a contract with applyCodeSets: 0 is BOOLEAN for booleanDataSet, 1 is
    // BOM_STATUS for statusDataSet.
    RecordSet[] rss = new RecordSet[2];
    rss[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    rss[1] = SysCodeHelper.getRecordSet("BOM_STATUS");
    return rss;
  }

  private void applyCodeSets(Object obj) throws Exception {
    // obj is the array returned by loadCodeSets, handed over by the worker's hook.
    RecordSet[] rss = (RecordSet[]) obj;
    DataSetHelper.loadFromRecordSet(booleanDataSet, rss[0]);
    DataSetHelper.loadFromRecordSet(statusDataSet, rss[1]);
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      bomDataSet.empty();
      // BOM.list receives the fixed bound tree under "bound" and the filter panel's current
      // conditions under "filter".
      HashMap<String, Object> parameters = new HashMap<String, Object> ();
      parameters.put("bound", boundTree);
      parameters.put("filter", filterPanel.buildFilterTree());
      if (!worker.isIdle()) {
        return;
      }
      class ListWorker
          implements WireWorker.Worker {
        private Object params;

        public ListWorker(Object params) {
          this.params = params;
        }

        /**
         * Calls list on a BOM stub over the consumer's session; the holder starts as an empty
         * TransientRecordSet for the call to fill, and a false result becomes a RemoteException
         * carrying the returned message.
         */
        public Object work() throws Throwable {
          VariantHolder<Object> vh1 = new VariantHolder<Object> ();
          vh1.value = new TransientRecordSet();
          VariantHolder<String> msg = new VariantHolder<String> ();
          if (! new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(BOM.class).
              list(this.params, vh1, msg)) {
            throw new RemoteException(msg.value);
          }
          return vh1.value;
        }
      }
      worker.setWorker(new ListWorker(parameters));
      class ListHook
          implements WireWorker.Hook {

        public void hook(Object obj) {
          // Clears itself first so a later job on the shared worker does not run this hook.
          worker.setHook(null);
          DataSetHelper.loadFromRecordSet(bomDataSet, (RecordSet) obj, true, null);
          // Moves to the first row only when rows arrived, then recomputes the action states for
          // the new row count.
          if (!bomDataSet.isEmpty()) {
            bomDataSet.first();
          }
          updateActionStates();
        }
      }
      worker.setHook(new ListHook());
      worker.start();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // No selection means nothing to return; the dialog stays open.
      if (table.getSelectedRow() < 0) {
        return;
      }
      // The record format is built from bomDataSet's metadata, and each selected table row is
      // copied into one Record of that format.
      RecordFormat mf = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(bomDataSet, mf);
      selections = new RecordSet(mf);
      selections.setTrace(false);
      DataRow row = new DataRow(bomDataSet);
      // Rows are appended in getSelectedRows order, giving exactly one record in single-selection
      // mode.
      for (int i : table.getSelectedRows()) {
        table.getDataSet().getDataRow(i, row);
        Record record = new Record(mf);
        DataSetHelper.saveRowToRecord(row, record);
        selections.append(record);
      }
      dispose();
    }
  }

  private class SelectAllAction extends AbstractAction {
    SelectAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      table.selectAll();
    }
  }

  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      // Runs only on the first open; initialLoad is cleared by the code-set hook.
      if (!initialLoad) {
        return;
      }
      worker.attachDesktop(getTitle(), 3, getContentPane(),
                           new Component[] {
                           southPanel});
      // After a failed or resumed job the action states are recomputed so the buttons match what
      // has loaded.
      worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable t) {
          updateActionStates();
        }
      });
      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          updateActionStates();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          // Cleared whether or not applying succeeds; a failure is shown in an error box and the
          // list can still be refreshed.
          initialLoad = false;
          try {
            applyCodeSets(obj);
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(BOMSelectDialog.this,
                                          ExceptionFormat.format(ex),
                                          getTitle(), JOptionPane.ERROR_MESSAGE);
          }
          if (refreshWhenOpened) {
            // The refresh is posted as a later event so it starts after this hook returns;
            // RefreshAction returns early while the worker is not idle.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                    0,
                    (String) refreshAction.
                    getValue(Action.ACTION_COMMAND_KEY)));
              }
            });
          }
          updateActionStates();
        }

      });
      // This first job only fetches the code sets; its result reaches the hook above as the
      // RecordSet array.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadCodeSets();
        }
      });
      worker.start();
    }
  }

}
