/*
 * Shows a modal Swing dialog that lets the user pick one or more collection areas from a
 * server-side list and hands them back as a RecordSet. The static select method finds an owner
 * window and copies the caller's bound conditions and selection mode into a new dialog. It then
 * blocks on setVisible until the dialog is disposed. Refresh combines the bound tree with the
 * filter panel's tree and runs a remote list call on a background worker, whose hook loads the
 * rows into a read-only dataset. Select copies the highlighted rows into resultSet before
 * disposing, and cancel disposes with resultSet left null. Find and find-next locate rows by the
 * column chosen in a separate find dialog, and updateActionStates recomputes which actions are
 * enabled after each of these steps.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.CollectionArea;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.Global;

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
import java.util.Map;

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

public class CollectionAreaSelectDialog extends JDialog {

  private JPanel listPanel;

  private DataSetFilterPanel filterPanel;

  private JdbTable listTable;

  private TableScrollPane tableScrollPane;

  private JPanel southPanel;

  private JPanel buttonPanel;

  private JPanel centerPanel;

  private JButton findNextButton;

  private JButton findButton;

  private JPanel spacerPanel;

  private JButton markAllButton;

  private JButton cancelButton;

  private JButton selectButton;

  private StorageDataSet dataSet;

  /**
   * Runs the remote search off the event thread; refresh starts no new search while it is busy.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Passed to the remote list call; it holds Global.UNKNOWN_ID until select assigns the caller's
   * value.
   */
  private BigDecimal contextId = Global.UNKNOWN_ID;

  /**
   * Holds the caller's fixed conditions, which go to the server under the key "bound" next to the
   * user's filter.
   */
  private ConditionTree boundTree = new ConditionTree();

  /**
   * Stays null unless SelectAction runs, so a null return from select means the dialog was
   * cancelled or closed.
   */
  private RecordSet resultSet = null;

  private boolean multiSelect = false;

  private boolean refreshOnOpen = false;

  /**
   * Holds the criteria of the last successful find; while it is non-null, find-next is enabled.
   */
  private DataRow foundRow = null;

  private RefreshAction refreshAction = new RefreshAction();

  private SelectAction selectAction = new SelectAction();

  private CancelAction cancelAction = new CancelAction();

  private MarkAllAction markAllAction = new MarkAllAction();

  private FindAction findAction = new FindAction();

  private FindNextAction findNextAction = new FindNextAction();

  public CollectionAreaSelectDialog() {
    super();
    initialize();
  }

  public CollectionAreaSelectDialog(Dialog dialog) {
    super(dialog);
    initialize();
  }

  public CollectionAreaSelectDialog(Frame frame) {
    super(frame);
    initialize();
  }

  /**
   * buildLayout must run first because it creates dataSet and filterPanel, which loadConfig uses.
   */
  private void initialize() {
    this.setBounds(0, 0, 600, 600);
    buildLayout();

    // The config key is the class name with dots turned into slashes, plus '#' and the panel name,
    // giving ".../CollectionAreaSelectDialog#filterPanel".
    filterPanel
        .loadConfig(dataSet, CollectionAreaSelectDialog.class.getName().replace(
            '.', '/')
            + "#" + filterPanel.getName());

    // The refresh button is wired to refreshAction and made the Enter default only when the panel
    // shows it.
    if (filterPanel.getRefreshButton().isVisible()) {
      filterPanel.getRefreshButton().setAction(refreshAction);
      this.getRootPane().setDefaultButton(filterPanel.getRefreshButton());
    }

    this.pack();

    // Configured hot keys come as "NAME=KEY" entries separated by ';'.
    String hotKeys;
    hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    Map keyMap = new HashMap();
    if (hotKeys.length() > 0) {
      String[] hotKeyArray = hotKeys.split(";");
      String key;
      for (String hotKey : hotKeyArray) {
        // Empty entries, entries without '=' and entries ending in '=' are dropped. For example,
        // "SL=F8;ES=" maps SL to F8, while ES stays unmapped and falls back to ESC below.
        if (hotKey.length() == 0 || hotKey.indexOf('=') < 0
            || hotKey.indexOf('=') == hotKey.length() - 1) {
          continue;
        }
        key = hotKey
            .substring(0, hotKey.indexOf('='));
        keyMap.put(key, hotKey.substring(hotKey.indexOf('=') + 1));
      }
    }

    // These three arrays are parallel by index, so each code pairs with the default key and the
    // action at the same position; they must keep equal lengths.
    String[] keyArray = { "SL", "ES", "MA", "FD", "FN" };
    String[] defaultHotKeyArray = { "F9", "ESC", "CTRL+A", "CTRL+F", "F3" };
    Action[] actionArray = { selectAction, cancelAction, markAllAction,
        findAction, findNextAction };

    String key;
    KeyStroke keyStroke;
    InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
    // When a code is configured but buildKeyStroke yields null, that action gets no key at all.
    // Only when nothing is configured for the code is the default at the same index used.
    for (int i = 0; i < keyArray.length; i++) {
      key = keyArray[i];
      hotKeys = (String) keyMap.get(key);
      keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeys);
      if (keyStroke == null) {
        if (hotKeys != null) {
          continue;
        }
        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeyArray[i]);
      }
      inputMap.put(keyStroke, key);
      actionMap.put(key, actionArray[i]);
    }

    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());

    // The worker's desktop is attached to southPanel, with centerPanel and buttonPanel passed as
    // its components. The corrector (after a failure) and the resumer both re-run
    // updateActionStates so the buttons match the dataset again.
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent event) {
        wireWorker.attachDesktop(getTitle(),
            3, southPanel, new Component[] {
                centerPanel, buttonPanel });
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable throwable) {
            updateActionStates();
          }
        });
        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            updateActionStates();
          }
        });
        // An initial refresh is queued with invokeLater, so it runs after the open event has been
        // handled. Otherwise only the action states are set.
        if (refreshOnOpen) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                  (String) refreshAction
                      .getValue(AbstractAction.ACTION_COMMAND_KEY)));
            }
          });
        } else {
          updateActionStates();
        }
      }
    });
  }

  /**
   * Select needs a highlighted row, and mark-all needs multi-select mode plus at least one row.
   * Find needs at least one row, and find-next also needs a prior find.
   */
  private void updateActionStates() {
    boolean selectEnabled;
    boolean markAllEnabled;
    boolean findEnabled;
    boolean findNextEnabled;

    selectEnabled = listTable.getSelectedRowCount() > 0;
    markAllEnabled = multiSelect && dataSet.getRowCount() > 0;
    findEnabled = dataSet.getRowCount() > 0;
    findNextEnabled = findEnabled && foundRow != null;

    selectAction.setEnabled(selectEnabled);
    markAllAction.setEnabled(markAllEnabled);
    findAction.setEnabled(findEnabled);
    findNextAction.setEnabled(findNextEnabled);
  }

  /**
   * Returns null when the user cancels or closes the window. Otherwise it returns a RecordSet with
   * one record per highlighted row, carrying all six dataset columns.
   */
  public static RecordSet select(Component component, BigDecimal contextId,
      ConditionTree boundTree, boolean multiSelect, boolean refreshOnOpen) {
    CollectionAreaSelectDialog dialog;
    if (component instanceof Dialog) {
      dialog = new CollectionAreaSelectDialog((Dialog) component);
    } else if (component instanceof Frame) {
      dialog = new CollectionAreaSelectDialog((Frame) component);
    } else {
      // Walks up from the component to the first enclosing Dialog or Frame to use as owner; if
      // none exists, the dialog has no owner.
      Container container = component.getParent();
      while (container != null && !(container instanceof Dialog)
          && !(container instanceof Frame)) {
        container = container.getParent();
      }

      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new CollectionAreaSelectDialog((Dialog) container);
        } else {
          dialog = new CollectionAreaSelectDialog((Frame) container);
        }
      } else {
        dialog = new CollectionAreaSelectDialog();
      }
    }

    dialog.setLocationRelativeTo(component);
    dialog.contextId = contextId;
    if (boundTree != null) {
      // Copies the tree through marshal and unmarshal instead of keeping the caller's object.
      dialog.boundTree.unmarshal(boundTree.marshal());
    }
    dialog.multiSelect = multiSelect;
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    dialog.resultSet = null;
    dialog.refreshOnOpen = refreshOnOpen;

    // setVisible blocks here until dispose, because buildLayout made the dialog modal; resultSet
    // is read only after that.
    dialog.setVisible(true);

    return dialog.resultSet;
  }

  /**
   * Creates the read-only dataset and all the panels and buttons that initialize and the actions
   * depend on.
   */
  private void buildLayout() {
    dataSet = new StorageDataSet();
    dataSet.setReadOnly(true);

    Column column;
    
    // Six columns are defined from model names; id, location and description are hidden with
    // setVisible(0) but still travel into the selected records.
    column = new Column();
    column.setModel("CLN_AREA.CLN_AREA_ID");
    column.setVisible(0);
    Column column1=column;
    
    column = new Column();
    column.setModel("CLN_AREA.CLN_AREA_NUM");
    Column column2=column;
    
    column = new Column();
    column.setModel("CLN_AREA.CLN_AREA_NAME");
    Column column3=column;
    
    column = new Column();
    column.setModel("CLN_AREA.FLOOR");
    Column column4=column;
    
    column = new Column();
    column.setModel("CLN_AREA.LOCATION");
    column.setVisible(0);
    Column column5=column;
    
    column = new Column();
    column.setModel("CLN_AREA.DESCRIPTION");
    column.setVisible(0);
    Column column6=column;
    
    
    dataSet.setColumns(new Column[] { 
    		column1,column2,column3,column4,column5,column6
    });
    // The dataset is opened before the table is bound to it.
    dataSet.open();

    setModal(true);
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "SELECT_OF"), DataModel.getDefault().getCaption("CLN_AREA")));
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);

    filterPanel = new DataSetFilterPanel();
    filterPanel.setName("filterPanel");
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    centerPanel.add(filterPanel, BorderLayout.PAGE_START);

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
    listTable.setDataSet(dataSet);

    // Sized at 20 row heights wide by 15 row heights tall.
    tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()
        * 20, listTable.getRowHeight() * 15));
    tableScrollPane.setViewportView(listTable);

    buttonPanel = new JPanel();
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Buttons sit in column 1 at rows 1, 3, 5, 7 and 9, with 5-pixel gap rows between them. The
    // spacer at row 4 has weighty 1, so it takes the extra height and pushes mark-all, find and
    // next to the bottom.
    gridBagLayout.columnWidths = new int[] { 5, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 5, 0, 5, 5, 5,
        5, 5, 5, 5, 5, 5 };
    buttonPanel.setLayout(gridBagLayout);
    getContentPane().add(buttonPanel, BorderLayout.EAST);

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

    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel, new GridBagConstraints(1, 4, 1, 1, 0, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
            0, 0, 0), 0, 0));

    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(markAllButton, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    findButton = new JButton();
    findButton.setAction(findAction);
    buttonPanel.add(findButton, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    findNextButton = new JButton();
    findNextButton.setAction(findNextAction);
    buttonPanel.add(findNextButton, new GridBagConstraints(1, 9, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // Receives the worker's desktop in windowOpened.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  private class RefreshAction extends AbstractAction {
	RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      dataSet.empty();

      // The server receives both trees in one map, keyed "bound" and "filter".
      HashMap<String, ConditionTree> criteria = new HashMap();
      criteria.put("bound", boundTree);
      criteria.put("filter", filterPanel.buildFilterTree());

      if (!wireWorker.isIdle()) {
        return;
      }

      class SearchWorker implements WireWorker.Worker {
        private Object criteria;

        public SearchWorker(Object criteria) {
          this.criteria = criteria;
        }

        /**
         * The remote list call fills the result holder. When it returns false, its message text is
         * raised as a RemoteException instead of returning rows.
         */
        public Object work() throws Throwable {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();

          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(CollectionArea.class).list(contextId, criteria, result, message)) {
            throw new RemoteException((String) message.value);
          }

          return result.value;
        }
      }
      wireWorker.setWorker(new SearchWorker(criteria));

      class SearchHook implements WireWorker.Hook {
        public void hook(Object result) {
          // The hook unregisters itself before loading the returned rows.
          wireWorker.setHook(null);
          
          DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result, true,
              null);
          // The cursor moves to the first row only when rows came back.
          if (!dataSet.isEmpty()) {
            dataSet.first();
          }
          updateActionStates();
        }
      }
      wireWorker.setHook(new SearchHook());
      wireWorker.start();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // With nothing highlighted, the dialog stays open and resultSet is left unchanged.
      if (listTable.getSelectedRow() < 0) {
        return;
      }

      // The record format is built from the dataset's metadata, so each record has every column,
      // including hidden ones.
      RecordFormat recordFormat = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(dataSet, recordFormat);
      resultSet = new RecordSet(recordFormat);
      resultSet.setTrace(false);
      DataRow row = new DataRow(dataSet);
      Record record;

      // The selected table indices are used directly as dataset row indices, and one record is
      // appended per index in order.
      for (int rowIndex : listTable.getSelectedRows()) {
        listTable.getDataSet().getDataRow(rowIndex, row);
        record = new Record(recordFormat);
        DataSetHelper.saveRowToRecord(row, record);
        resultSet.append(record);
      }

      // Disposing ends the modal setVisible call in select, which then returns resultSet.
      dispose();
    }
  }

  private class CancelAction extends AbstractAction {
	CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // resultSet is not touched, so select returns null.
      dispose();
    }
  }

  private class MarkAllAction extends AbstractAction {
	MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Highlights every row; the action is only enabled in multi-select mode.
      listTable.selectAll();
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent mouseEvent) {
      // A double click acts only while the select button is enabled, so it follows the same rule
      // as the button.
      if (mouseEvent.getClickCount() >= 2 && selectButton.isEnabled()) {
        selectButton.doClick();
      }
    }
  }

  private class FindAction extends AbstractAction {
	FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      CollectionAreaFindDialog findDialog = new CollectionAreaFindDialog(
          CollectionAreaSelectDialog.this);
      // A non-null result gives the column name in element 0 and the search text in element 1.
      String[] info = findDialog.find();
      if (info != null) {
        foundRow = new DataRow(dataSet, info[0]);
        // FLOOR is parsed into a BigDecimal and matched exactly. Other columns match partially and
        // ignore case, starting from the first row.
        if (info[0].equals("FLOOR")) {
          foundRow.setBigDecimal(info[0], new BigDecimal(info[1]));
          dataSet.locate(foundRow, Locate.FIRST);
        } else {
          foundRow.setString(info[0], info[1]);
          dataSet.locate(foundRow, Locate.FIRST | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
        }
      } else {
        // A cancelled find clears the stored criteria, which disables find-next.
        foundRow = null;
      }

      updateActionStates();
    }
  }

  private class FindNextAction extends AbstractAction {
	FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // hasColumn returns null when the criteria row lacks FLOOR. A non-null result means the last
      // find was numeric, so the same matching flags are reused, with NEXT in place of FIRST.
      if (foundRow.hasColumn("FLOOR") != null) {
        dataSet.locate(foundRow, Locate.NEXT);
      } else {
        dataSet.locate(foundRow, Locate.NEXT | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
      }
    }
  }
}
