/*
 * Shows a modal dialog for picking fiscal members from a remote list and returns the chosen rows
 * as a RecordSet, or null if none are chosen. The static select method builds the dialog, copies
 * the caller's bounding conditions into it and blocks in setVisible until the dialog is disposed.
 * RefreshAction runs a FiscalMember list call on the wire worker and loads the rows into a
 * read-only StorageDataSet. The table shows that dataset only through the shield filter panel.
 * SelectAction copies the selected rows into result before disposing, and updateActionStates
 * re-enables buttons after each load, find or worker failure.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.document.intf.FiscalMember;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class FiscalMemberSelectDialog extends JDialog {
  /**
   * Each action instance is shared between its button and, for all but refreshAction, a hot key
   * bound in initialize, so one setEnabled call updates both.
   */
  private RefreshAction refreshAction = new RefreshAction();
  private SelectAction selectAction = new SelectAction();
  private CancelAction cancelAction = new CancelAction();
  private MarkAllAction markAllAction = new MarkAllAction();
  private FindAction findAction = new FindAction();
  private FindNextAction findNextAction = new FindNextAction();
  /**
   * Read-only client copy of the rows from the last refresh; the table reads it through
   * ListDataSetRowFilterListener, so hidden rows stay in the dataset but are not shown.
   */
  private StorageDataSet dataSet;
  private JdbTable table;
  private TableScrollPane tableScrollPane;
  private JButton refreshButton;
  private JTextField unitNameField;
  private JLabel unitNameLabel;
  private JTextField unitNumField;
  private JLabel unitNumLabel;
  private JButton findNextButton;
  private JButton findButton;
  private JPanel spacerPanel;
  private JButton markAllButton;
  private JButton cancelButton;
  private JButton selectButton;
  private JPanel listPanel;
  private JPanel filterPanel;
  private JPanel southPanel;
  private JPanel buttonPanel;
  private JPanel centerPanel;
  private DataSetFilterPanel shieldFilterPanel;

  /**
   * Runs the remote list call for RefreshAction; its idle state blocks a second refresh, and its
   * hook hands the loaded record set back to the dialog.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Holds a copy of the caller's bounding conditions, sent as the "bound" criterion on every
   * refresh; it stays an empty tree when select receives null.
   */
  private ConditionTree boundTree = new ConditionTree();
  /**
   * Only SelectAction assigns this, so select returns null when the dialog is cancelled or closed
   * from the window frame.
   */
  private RecordSet result = null;
  private boolean multiSelect = false;
  private boolean refreshOnOpen = false;
  /**
   * One-column search row from the last Find that returned a value; null keeps Find Next disabled.
   */
  private DataRow findRow = null;

  public FiscalMemberSelectDialog() {
    super();
    initialize();
  }

  public FiscalMemberSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  public FiscalMemberSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * buildComponents must run before the shield panel setup below, because that setup uses
   * shieldFilterPanel and dataSet, which it creates; its exceptions are only printed, and
   * construction goes on.
   */
  private void initialize() {
    this.setBounds(0, 0, 600, 400);
    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The config key is the class name with slashes plus "#" and the panel name, for example
    // "com/jalratro/crosslink/finance/document/client/FiscalMemberSelectDialog#shieldPanel".
    this.shieldFilterPanel.loadConfig(
        dataSet,
        FiscalMemberSelectDialog.class.getName().replace('.', '/') + "#"
            + this.shieldFilterPanel.getName()); // 载入屏蔽条件
    // Any change to the shield conditions re-runs the row filter over the whole dataset, so the
    // table updates without a new remote call.
    shieldFilterPanel.addFilterListener(
        new DataSetFilterPanel.FilterListener() {
          @Override
          public void filter(ReadRow row) {
            table.getDataSet().refilter();
          }
        });

    pack();

    // The parameter is read as "CMD=KEY" pairs separated by semicolons, for example
    // "SL=F10;FD=CTRL+G", giving a map from command code to key string.
    String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    Map<String, String> hotKeyMap = new HashMap<String, String>();
    if (hotKeys.length() > 0) {
      for (String pair : hotKeys.split(";")) {
        // Empty pairs, pairs without '=' and pairs ending in '=' (such as "MA=") are skipped, so
        // such a command is treated as unconfigured.
        if (pair.length() == 0 || pair.indexOf('=') < 0 || pair.indexOf('=') == pair.length() - 1)
          continue;
        int equalPos = pair.indexOf('=');
        hotKeyMap.put(pair.substring(0, equalPos), pair.substring(equalPos + 1));
      }
    }
    // These three arrays are matched by index: command code, fallback key string and the action it
    // triggers, so an entry added to one must be added to all at the same position.
    String[] CMDS = new String[] {"SL", "ES", "MA", "FD", "FN"};
    String[] DEFAULT_KEY_STRINGS = new String[] {"F9", "ESC", "CTRL+A", "CTRL+F", "F3"};
    Action[] ACTIONS = new Action[] {
        selectAction, cancelAction, markAllAction, findAction, findNextAction
    };

    InputMap inputMap =
        ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
    for (int i = 0; i < CMDS.length; ++i) {
      String cmd = CMDS[i];
      String ks = hotKeyMap.get(cmd);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(ks);
      // When no key stroke is built, a command with no configured entry falls back to its default
      // key, while a configured string that yields no key stroke leaves the command unbound.
      if (keyStroke == null) {
        if (ks == null) {
          keyStroke = KeyStrokeHelper.buildKeyStroke(DEFAULT_KEY_STRINGS[i]);
        } else
          continue;
      }
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the keys fire wherever focus is inside the content
      // pane, including the table and filter fields.
      inputMap.put(keyStroke, cmd);
      actionMap.put(cmd, ACTIONS[i]);
    }

    HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());

    addWindowListener(
        new WindowAdapter() {
          public void windowOpened(WindowEvent e) {
            // The worker is attached only once the window exists, with southPanel and the center
            // and button panels passed along with the dialog title.
            wireWorker.attachDesktop(
                FiscalMemberSelectDialog.this.getTitle(),
                3,
                southPanel,
                new Component[] {centerPanel, buttonPanel});
            // After a failed or resumed remote call, the button states are recomputed so they
            // match whatever the dataset now holds.
            wireWorker.setCorrector(
                new WireWorker.Corrector() {
                  public void correct(Throwable ex) {
                    updateActionStates();
                  }
                });
            wireWorker.setResumer(
                new WireWorker.Resumer() {
                  public void resume() {
                    updateActionStates();
                  }
                });

            // The refresh is queued with invokeLater so it starts after the open event returns;
            // without a refresh, the initial states are set at once, disabling everything that
            // needs rows.
            if (refreshOnOpen) {
              SwingUtilities.invokeLater(
                  new Runnable() {
                    public void run() {
                      refreshAction.actionPerformed(
                          new ActionEvent(
                              refreshAction,
                              0,
                              (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                    }
                  });
            } else updateActionStates();
          }
        });
  }

  /**
   * States are recomputed only when this is called, not on every table selection change. Select
   * needs a selected row, Select All needs multi mode and at least one row, Find needs rows, and
   * Find Next also needs a stored findRow.
   */
  private void updateActionStates() {
    boolean selectActionState = table.getSelectedRowCount() > 0;
    boolean markAllActionState = multiSelect && (dataSet.getRowCount() > 0);
    boolean findActionState = (dataSet.getRowCount() > 0);
    boolean findNextActionState = findActionState && findRow != null;

    selectAction.setEnabled(selectActionState);
    markAllAction.setEnabled(markAllActionState);
    findAction.setEnabled(findActionState);
    findNextAction.setEnabled(findNextActionState);
  }

  /**
   * Opens the dialog modally over context's window and returns the selected rows, or null if
   * nothing was selected. boundTree may be null, multi chooses multiple-interval or single
   * selection, and refresh loads the list as soon as the window opens.
   */
  public static RecordSet select(
      Component context, ConditionTree boundTree, boolean multi, boolean refresh) {
    FiscalMemberSelectDialog dialog;
    if (context instanceof Dialog) {
      dialog = new FiscalMemberSelectDialog((Dialog) context);
    } else if (context instanceof Frame) {
      dialog = new FiscalMemberSelectDialog((Frame) context);
    } else {
      // For a plain component, the parent chain is walked to the nearest Dialog or Frame so the
      // dialog gets a proper owner; with neither, it is created ownerless.
      Container container = context.getParent();
      while ((container != null)
          && (!(container instanceof Dialog)
              && !(container instanceof java.awt.Frame))) container = container.getParent();
      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new FiscalMemberSelectDialog((Dialog) container);
        } else {
          dialog = new FiscalMemberSelectDialog((Frame) container);
        }
      } else {
        dialog = new FiscalMemberSelectDialog();
      }
    }
    dialog.setLocationRelativeTo(context);
    // Marshalling and unmarshalling copies the tree, so the dialog never holds the caller's
    // instance.
    if (boundTree != null) dialog.boundTree.unmarshal(boundTree.marshal());
    dialog.multiSelect = multi;
    if (multi) dialog.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    else dialog.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // These fields must be set before setVisible, because windowOpened reads refreshOnOpen and the
    // call below blocks until dispose.
    dialog.result = null;
    dialog.refreshOnOpen = refresh;
    dialog.setVisible(true);

    return dialog.result;
  }

  /**
   * A row is shown only when the shield panel's conditions match it; other rows stay in the
   * dataset but are left out of the table view.
   */
  private class ListDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse response) {
      if (shieldFilterPanel.match(readRow)) response.add();
      else response.ignore();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /**
     * Disposing leaves result null, which select then returns.
     */
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e) {
      // The dataset is emptied before the criteria are built, so old rows are gone while the new
      // list is loading.
      dataSet.empty();

      final ConditionTree conditionTree = new ConditionTree();
      SortList sortList = new SortList();
      // Conditions are joined under an AND root, and a blank field adds no leaf; with only "A1"
      // typed in the number field, the tree holds one UNIT_NUM leaf, and with both fields blank
      // the root has no children.
      conditionTree.setRoot(new ConditionJointNode("AND"));
      String tempString;
      tempString = unitNumField.getText().trim();
      if (tempString.length() != 0) {
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode("UNIT_NUM",
            RecordFieldFormat.STRING, "LL");
        conditionLeafNode.setString(tempString);
        conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
      }
      tempString = unitNameField.getText().trim();
      if (tempString.length() != 0) {
        ConditionLeafNode conditionLeafNode = new ConditionLeafNode("UNIT_NAME",
            RecordFieldFormat.STRING, "LK");
        conditionLeafNode.setString(tempString);
        conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
      }

      // work() carries the criteria map to the remote call and returns the loaded record set,
      // which the wire worker then passes to the hook.
      class Worker implements WireWorker.Worker {
        private Object criteria;

        public Worker(Object criteria) {
          this.criteria = criteria;
        }

        public Object work() throws Throwable {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder messageBuffer = new VariantHolder();

          // A new RMI stub is made for each call from the default consumer's session.
          FiscalMember remote = new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(FiscalMember.class);

          // The list call fills the record set holder; when it returns false, the text in the
          // message buffer becomes the RemoteException message.
          if (!remote.list(criteria, recordSet, messageBuffer)) {
            throw new RemoteException((String) messageBuffer.value);
          }

          return recordSet.value;
        }
      };

      // The remote list receives the bound, filter and sort parts under fixed keys; the sort list
      // is left empty.
      Map<String, Object> criteria = new HashMap<String, Object>();
      criteria.put("bound", boundTree);
      criteria.put("filter", conditionTree);
      criteria.put("sort", sortList);
      // A refresh requested while a call is still running is ignored.
      if (!wireWorker.isIdle()) return;
      wireWorker.setWorker(new Worker(criteria));
      wireWorker.setHook(
          new WireWorker.Hook() {
            public void hook(Object data) {
              // The hook removes itself first, so it handles only this result.
              wireWorker.setHook(null);
              DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) data, true, null);
              // The cursor moves to the first row only when rows exist.
              if (!dataSet.isEmpty()) dataSet.first();
              updateActionStates();
            }
          });
      wireWorker.start();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      int row = table.getSelectedRow();
      // Nothing happens without a selected row; the result stays unset and the dialog stays open.
      if (row < 0) return;
      RecordFormat recordFormat = new RecordFormat("@");
      // The format is built from the dataset's own columns, so each record also carries the hidden
      // UNIT_ID and the other non-visible fields.
      DataSetHelper.saveMetaToRecordFormat(dataSet, recordFormat);
      result = new RecordSet(recordFormat);
      result.setTrace(false);
      DataRow dataRow = new DataRow(dataSet);
      // The table's selected indices are read into the shared DataRow one at a time and copied
      // into a new record each time; in single mode this gives one record.
      for (int selectedRow : table.getSelectedRows()) {
        table.getDataSet().getDataRow(selectedRow, dataRow);
        Record record = new Record(recordFormat);
        DataSetHelper.saveRowToRecord(dataRow, record);
        result.append(record);
      }
      // result is assigned before dispose, so the blocked select call returns the filled record
      // set.
      dispose();
    }
  }

  private class MarkAllAction extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Select All is enabled only in multi mode, where the selection model allows every row to be
      // selected.
      table.selectAll();
    }
  }

  private class FindAction extends AbstractAction {
    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The find dialog's answer is read as a pair: element 0 is the column name, element 1 the
      // value to look for.
      String[] result = new FiscalMemberFindDialog(FiscalMemberSelectDialog.this).find();
      if (result != null) {
        // The search row holds only that one column, so matching ignores the others, and it is
        // kept for Find Next to reuse.
        findRow = new DataRow(dataSet, result[0]);
        findRow.setString(result[0], result[1]);
        dataSet.locate(findRow, 41);
      } else findRow = null;
      updateActionStates();
    }
  }

  private class FindNextAction extends AbstractAction {
    FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The stored search row is reused with a different locate option than Find; the action is
      // enabled only while findRow is non-null.
      dataSet.locate(findRow, 11);
    }
  }

  /**
   * Builds the dataset first and then the Swing layout; the table binding and the UNIT_NUM field
   * document both depend on the open dataset.
   */
  private void buildComponents() throws Exception {
    Column column;
    dataSet = new StorageDataSet();
    dataSet.setReadOnly(true);
    dataSet.addRowFilterListener(new ListDataSetRowFilterListener());
    column = new Column();
    // UNIT_ID is hidden in the table but still copied into the selected records.
    column.setVisible(0);
    column.setModel("SYS_UNIT.UNIT_ID");
    Column unitNumColumn = new Column();
    unitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");
    // The array order sets the table's column order.
    dataSet.setColumns(new Column[] {column, unitNumColumn, unitCodeColumn, unitNameColumn, inputCodeColumn});
    dataSet.open();

    // Modality makes setVisible in select block until the dialog is disposed.
    setModal(true);
    setTitle(
        java.text.MessageFormat.format(
            DataModel.getDefault().getCaption("SELECT_OF"),
            new Object[] {DataModel.getDefault().getCaption("FISCAL_MEMBER")}));

    centerPanel = new javax.swing.JPanel();
    centerPanel.setLayout(new java.awt.BorderLayout());
    this.getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
    filterPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
    // The 5-pixel columns at indices 0, 3, 6 and 8 space the number pair, the name pair and the
    // refresh button apart.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 5};
    gridBagLayout1.rowHeights = new int[] {0, 5};
    filterPanel.setLayout(gridBagLayout1);
    filterPanel.setBorder(
        new TitledBorder(
            null,
            DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION,
            null,
            null));
    centerPanel.add(filterPanel, java.awt.BorderLayout.PAGE_START);
    unitNumLabel = new JLabel();
    unitNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_OWNER.UNIT_NUM"));
    filterPanel.add(
        unitNumLabel,
        new java.awt.GridBagConstraints(
            1,
            0,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.NONE,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    unitNumField = new javax.swing.JTextField();
    unitNumField.setColumns(8);
    filterPanel.add(
        unitNumField,
        new java.awt.GridBagConstraints(
            2,
            0,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.NONE,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    unitNameLabel = new JLabel();
    unitNameLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_NAME"));
    filterPanel.add(
        unitNameLabel,
        new java.awt.GridBagConstraints(
            4,
            0,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.NONE,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    unitNameField = new javax.swing.JTextField();
    unitNameField.setColumns(10);
    // Only the name field has horizontal weight, so it takes all extra width when the dialog is
    // resized.
    filterPanel.add(
        unitNameField,
        new java.awt.GridBagConstraints(
            5,
            0,
            1,
            1,
            1.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    filterPanel.add(
        refreshButton,
        new java.awt.GridBagConstraints(
            7,
            0,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.NONE,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    listPanel = new javax.swing.JPanel();
    listPanel.setBorder(
        new TitledBorder(
            null,
            DataModel.getDefault().getCaption("LIST"),
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION,
            null,
            null));
    listPanel.setLayout(new java.awt.BorderLayout());
    centerPanel.add(listPanel, java.awt.BorderLayout.CENTER);
    tableScrollPane = new com.borland.dbswing.TableScrollPane();
    listPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);
    table = new JdbTable();
    table.setName("listTable");
    table.setEditable(false);
    table.setDataSet(dataSet);
    // The scroll pane's preferred width and height are both 15 row heights.
    tableScrollPane.setPreferredSize(
        new java.awt.Dimension(table.getRowHeight() * 15, table.getRowHeight() * 15));
    tableScrollPane.setViewportView(table);
    buttonPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
    gridBagLayout2.columnWidths = new int[] {5, 0, 5};
    // Buttons sit on odd rows, with 5-pixel gap rows between them.
    gridBagLayout2.rowHeights = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    buttonPanel.setLayout(gridBagLayout2);
    this.getContentPane().add(buttonPanel, java.awt.BorderLayout.EAST);
    selectButton = new javax.swing.JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(
        selectButton,
        new java.awt.GridBagConstraints(
            1,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    cancelButton = new javax.swing.JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(
        cancelButton,
        new java.awt.GridBagConstraints(
            1,
            3,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    spacerPanel = new javax.swing.JPanel();
    // The spacer's vertical weight of 1.0 takes all extra height, keeping Select and Cancel at the
    // top and pushing Select All, Find and Find Next to the bottom.
    buttonPanel.add(
        spacerPanel,
        new java.awt.GridBagConstraints(
            1,
            4,
            1,
            1,
            0.0,
            1.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.BOTH,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    markAllButton = new javax.swing.JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(
        markAllButton,
        new java.awt.GridBagConstraints(
            1,
            5,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    findButton = new javax.swing.JButton();
    findButton.setAction(findAction);
    buttonPanel.add(
        findButton,
        new java.awt.GridBagConstraints(
            1,
            7,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    findNextButton = new javax.swing.JButton();
    findNextButton.setAction(findNextAction);
    buttonPanel.add(
        findNextButton,
        new java.awt.GridBagConstraints(
            1,
            9,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            java.awt.GridBagConstraints.HORIZONTAL,
            new java.awt.Insets(0, 0, 0, 0),
            0,
            0));
    southPanel = new javax.swing.JPanel();
    southPanel.setLayout(new java.awt.BorderLayout());
    this.getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
    // Number input is upper-cased and capped at the UNIT_NUM column's precision, which needs the
    // dataset columns to be set and opened first.
    unitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, dataSet.getColumn("UNIT_NUM").getPrecision()));
    shieldFilterPanel = new DataSetFilterPanel();
    shieldFilterPanel.setName("shieldPanel");
    shieldFilterPanel.setBorder(
        new javax.swing.border.TitledBorder(
            null,
            DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION,
            null,
            null));
    // The shield panel sits below the list, and its changes re-filter through the listener added
    // in initialize.
    centerPanel.add(shieldFilterPanel, java.awt.BorderLayout.PAGE_END);
  }
}
