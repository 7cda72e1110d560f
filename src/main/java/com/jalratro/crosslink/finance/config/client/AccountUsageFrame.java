/*
 * Lets a user choose which account types are assigned to each detail account of a chosen book
 * type. Opening the frame runs one background job that fetches the AC_TYPE and AB_TYPE code sets
 * and the four permission flags. Its hook fills the type code data set and the book type combo,
 * then either queues a refresh or closes the frame. A refresh lists the book type's accounts into
 * accountDataSet, whose load listener rebuilds the tree; selecting a node moves that data set's
 * cursor, and its navigation listener reloads selectedDataSet through the provider for detail
 * accounts. The available list is the type codes minus the selected ones, rows move between the
 * two lists, and saving sends the delta through the resolver, while the modified flag decides
 * which controls are enabled.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.finance.config.intf.AccountUsage;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Internal frame with the account tree on the left and, on the right, the assigned account types
 * above the unassigned ones; the inner listener and action classes share and change the fields
 * below.
 */
public class AccountUsageFrame extends FunctionFrame {
  //~ Instance fields --------------------------------------------------------

  private JComboBox bookTypeCombo;
  private JLabel bookTypeLabel;
  private JPanel toolBarSpacer;
  /**
   * Type codes not yet assigned to the current account; it has no provider or resolver, so its
   * rows come only from rebuildAvailable and the row moves.
   */
  private StorageDataSet availableDataSet;
  /**
   * Account types assigned to the current account; provider loads it through bean.read and
   * resolver saves it through bean.write, both keyed by the AC_ID at accountDataSet's cursor.
   */
  private StorageDataSet selectedDataSet;
  /**
   * All AC_TYPE codes with descriptions; the source for rebuildAvailable and for the pick lists of
   * AC_TYPE_DESC in both lists, so it must be loaded before either list is filled.
   */
  private StorageDataSet typeCodeDataSet;
  /**
   * Accounts of the selected book type; its cursor marks the current account that the bean reads
   * and that the tree selection moves.
   */
  private StorageDataSet accountDataSet;
  private JButton removeButton;
  private JButton appendButton;
  private JdbTable availableTable;
  private JdbTable selectedTable;
  private JPanel buttonPanel;
  private TableScrollPane availableScrollPane;
  private TableScrollPane selectedScrollPane;
  private JPanel availablePanel;
  private JPanel selectedPanel;
  private JSplitPane detailSplitPane;
  private JButton cancelButton;
  private JButton saveButton;
  private JToolBar detailToolBar;
  private JTree accountTree;
  private JScrollPane treeScrollPane;
  private JPanel detailPanel;
  private JPanel listPanel;
  private JButton refreshButton;
  private JButton closeButton;
  private JPanel bottomPanel;
  private JSplitPane mainSplitPane;
  private JToolBar mainToolBar;
  private AccountUsageFrame.CloseAction closeAction =
    new AccountUsageFrame.CloseAction();
  private AccountUsageFrame.RefreshAction refreshAction =
    new AccountUsageFrame.RefreshAction();
  private AccountUsageFrame.SaveAction saveAction =
    new AccountUsageFrame.SaveAction();
  private AccountUsageFrame.CancelAction cancelAction =
    new AccountUsageFrame.CancelAction();
  private AccountUsageFrame.DetailNewAction appendAction =
    new AccountUsageFrame.DetailNewAction();
  private AccountUsageFrame.DetailDelAction removeAction =
    new AccountUsageFrame.DetailDelAction();
  /**
   * One worker is shared by the opening job, account reloads, the provider and the resolver, so
   * each hook, corrector, resumer and cleaner set on it clears itself first and does not run again
   * for a later job.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Cleared once the opening job's hook runs, so a later open event neither attaches the worker
   * nor fetches codes again.
   */
  private boolean needsLoad = true;
  /**
   * True while rebuildTree walks accountDataSet; the navigation, load and tree selection listeners
   * return early while it is set, so the walk neither loads usage rows nor re-enters rebuildTree.
   */
  private boolean updatingTree = false;
  /**
   * Code that applyCodeSets looks for when choosing the combo's starting position; while it is
   * null the index stays 0.
   */
  private String selectedBookTypeCode = null;
  /**
   * Permission flags filled by loadPermissions: canView decides whether the frame stays open after
   * the opening job, canAdd and canDelete gate append and remove, canModify gates editing in both
   * lists.
   */
  private boolean canView = false;
  private boolean canAdd = false;
  private boolean canModify = false;
  private boolean canDelete = false;
  /**
   * True from the first append or remove until save, cancel or a load of either data set; while
   * set, the tree and combo are locked, refresh is off and save and cancel are on.
   */
  boolean modified = false;
  /**
   * Maps an account id to its tree node so rebuildTree can find a row's parent by PARN_AC_ID; the
   * root is stored under id 0, which is also the id used for a null parent.
   */
  private HashMap<BigDecimal, DefaultMutableTreeNode> nodeMap =
    new HashMap<BigDecimal, DefaultMutableTreeNode>();
  /**
   * Makes the server calls for provider and resolver.
   */
  private AccountUsageFrame.AccountUsageBean bean =
    new AccountUsageFrame.AccountUsageBean();
  private RecordSetProvider provider =
    new RecordSetProvider(bean, worker);
  private DeltaRecordSetResolver resolver =
    new DeltaRecordSetResolver(bean, worker);
//~ Constructors -----------------------------------------------------------

  public AccountUsageFrame() {
    super();

    // Initial size only; pack at the end of the constructor resizes the frame to the components'
    // preferred sizes.
    setBounds(0, 0, 600, 400);
    // Closing is left to ThisInternalFrameListener, which may ask about unsaved changes before
    // disposing.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    try {
      // A failure while building is only printed to standard error.
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Starts with an empty tree: a null root and asksAllowsChildren set, as rebuildTree later
    // creates its own model.
    accountTree.setModel(new DefaultTreeModel(null, true));
    pack();
  }
//~ Methods ----------------------------------------------------------------

  private Object fetchCodeSets() throws Exception {
    RecordSet[] sets = new RecordSet[2];

    sets[0] = SysCodeHelper.getRecordSet("AC_TYPE");
    sets[1] = SysCodeHelper.getRecordSet("AB_TYPE");

    return sets;
  }
  /**
   * Runs in the opening job's hook; the type codes are loaded first because the pick lists and
   * rebuildAvailable read typeCodeDataSet, then each book type record becomes a CodeValue of CODE
   * and DESCRIPTION for the combo.
   */
  private void applyCodeSets(Object param) throws Exception {
    RecordSet typeCodes = ((RecordSet[])param)[0];
    RecordSet bookTypes = ((RecordSet[])param)[1];

    DataSetHelper.loadFromRecordSet(typeCodeDataSet, typeCodes);

    int selectedIndex = 0;
    Vector<CodeValue> vector = new Vector<CodeValue>();

    for (int i = 0; i < bookTypes.recordCount(); i++) {
      vector.add(new CodeValue(bookTypes.getRecord(i).getField("CODE").getString(),
        bookTypes.getRecord(i).getField("DESCRIPTION").getString()));

      // With a remembered code of B among records A, B, C, the loop ends with selectedIndex 1;
      // without a match it stays 0.
      if ((selectedBookTypeCode != null)
        && bookTypes.getRecord(i).getField("CODE").getString().equals(selectedBookTypeCode)) {
        selectedIndex = i;
      }
    }

    bookTypeCombo.setModel(new DefaultComboBoxModel(vector));
    bookTypeCombo.setSelectedItem(selectedIndex);
  }
  /**
   * Runs inside the opening job after the code sets are fetched; one reason holder is passed to
   * all four checks and is not read afterwards.
   */
  private void loadPermissions() throws Exception {
    VariantHolder reason = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "ACCOUNT_USAGE_VIEW", Global.UNKNOWN_ID, reason);
    canAdd = SysUserPaHelper.validate(null, "ACCOUNT_USAGE_ADD", Global.UNKNOWN_ID, reason);
    canModify = SysUserPaHelper.validate(null, "ACCOUNT_USAGE_MODIFY", Global.UNKNOWN_ID, reason);
    canDelete = SysUserPaHelper.validate(null, "ACCOUNT_USAGE_DELETE", Global.UNKNOWN_ID, reason);
  }
  /**
   * Recomputes the enabled state of the lists, actions, tree and combo from the permission flags,
   * modified and the row counts; it is called at the end of most actions and listeners and does
   * nothing off the event dispatch thread, so Swing state is changed only there.
   */
  protected void showStatus() {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    // Editing is allowed with the modify right, or for a row still being inserted so an insert in
    // progress can be finished.
    selectedDataSet.setEnableUpdate(canModify
      || selectedDataSet.isEditingNewRow());
    availableDataSet.setEnableUpdate(canModify
      || availableDataSet.isEditingNewRow());
    refreshAction.setEnabled(!modified);
    saveAction.setEnabled(modified);
    cancelAction.setEnabled(modified);
    // Append needs the add right and at least one unassigned type, and remove needs the delete
    // right and at least one assigned type, so neither runs on an empty source.
    appendAction.setEnabled(canAdd && (availableDataSet.getRowCount() > 0));
    removeAction.setEnabled(canDelete && (selectedDataSet.getRowCount() > 0));
    // The tree and the book type are locked while there are unsaved changes, because changing
    // the account or the type would reload selectedDataSet and drop the pending delta.
    accountTree.setEnabled(!modified);
    bookTypeCombo.setEnabled(!modified);
  }
  /**
   * Replaces the tree model with one built from the rows of accountDataSet, then selects the first
   * visible row so the selection listener positions the data set. Data set events are off and
   * updatingTree is set during the walk, and both are restored in finally even if the walk throws.
   */
  private void rebuildTree() {
    updatingTree = true;
    accountDataSet.enableDataSetEvents(false);

    try {
      // Rows are sorted by AC_LVL, then PARN_AC_ID, then AC_NUM; a parent must already be in
      // nodeMap when its child is reached, since nodeMap.get returns null otherwise.
      accountDataSet.setSort(new SortDescriptor("IDX_TREE$",
        new String[] { "AC_LVL", "PARN_AC_ID", "AC_NUM" },
        new boolean[1]/* AC_LVL, PARN_AC_ID and AC_NUM are all ascending order */, Locale.getDefault()
                                                                                         .toString(),
        1));
      nodeMap.clear();

      // Placeholder root with id 0; the tree hides it, so the top-level accounts are the first
      // visible rows.
      NodeInfo info = new NodeInfo();
      info.id = new BigDecimal(0);
      info.caption = DataModel.getDefault().getCaption("ACCOUNT");

      DefaultMutableTreeNode node = new DefaultMutableTreeNode(info, true);
      nodeMap.put(info.id, node);
      accountTree.setModel(new DefaultTreeModel(node, true));

      DefaultMutableTreeNode parent = node;
      BigDecimal lastAcId = info.id;

      accountDataSet.first();

      for (int i = 0; i < accountDataSet.getRowCount(); i++) {
        info = new NodeInfo();
        // Ids pass through intValue so every key is a BigDecimal of scale 0; BigDecimal.equals
        // compares scale, so keys 5 and 5.0 would otherwise miss each other in nodeMap.
        info.id =
          new BigDecimal(accountDataSet.getBigDecimal("AC_ID").intValue());
        info.caption = nodeCaption();

        // A null PARN_AC_ID becomes 0, the root's id, so top-level accounts attach to the root.
        BigDecimal pid =
          new BigDecimal(accountDataSet.isNull("PARN_AC_ID") ? 0
                                                             : accountDataSet.getBigDecimal("PARN_AC_ID")
                                                                             .intValue());

        // A row whose parent id equals lastAcId keeps the current parent node; any other parent id
        // is looked up in nodeMap, and the found node's path is expanded.
        if (!pid.equals(lastAcId)) {
          parent = nodeMap.get(pid);

          if (parent != null) {
            accountTree.expandPath(new TreePath(parent.getPath()));
          }
        }

        // When no parent node is found, lastAcId becomes null, so the next pass looks its parent
        // up again.
        if (parent == null) {
          lastAcId = null;
        } else {
          DefaultMutableTreeNode child = new DefaultMutableTreeNode(info, true);
          // Appending at getChildCount keeps siblings in the sorted AC_NUM order.
          parent.insert(child, parent.getChildCount());
          nodeMap.put(info.id, child);

          accountDataSet.next();
        }
      }

      ((DefaultTreeModel)accountTree.getModel()).reload();
    } finally {
      updatingTree = false;
      accountDataSet.enableDataSetEvents(true);
    }

    // When more than one row is visible, selecting row 0 fires the selection listener, which
    // locates that account; otherwise no listener runs, so showStatus is called directly.
    if (accountTree.getRowCount() > 1) {
      accountTree.setSelectionRow(0);
    } else {
      showStatus();
    }
  }
  /**
   * Reads the current row, so it must run while accountDataSet's cursor is on the account being
   * added; number 1001 and name Cash give "[1001] Cash".
   */
  private String nodeCaption() {
    return new StringBuilder("[")
                      .append(accountDataSet.getString("AC_NUM"))
                      .append("] ").append(accountDataSet.getString("AC_NAME"))
                      .toString();
  }
  /**
   * Starts a background job that lists the accounts of the combo's selected book type through the
   * Account service; its hook replaces accountDataSet's rows, which the load listener on
   * accountDataSet turns into a new tree.
   */
  private void reloadAccounts() throws RemoteException {
    worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder reason = new VariantHolder();

          // A false return means the listing failed, and its reason string becomes the
          // RemoteException message; the selected item is cast to CodeValue, so RefreshAction
          // returns first when nothing is selected.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                     .newStub(Account.class).list((String)((CodeValue)bookTypeCombo.getSelectedItem())
                                                                                       .code,
              null, rs, reason)) {
            throw new RemoteException((String)(reason.value));
          }

          return (RecordSet)(rs.value);
        }
      });

    worker.setHook(new WireWorker.Hook() {
        public void hook(Object param) {
          // Cleared first so this hook serves this job only.
          worker.setHook(null);

          RecordSet rs = (RecordSet)param;
          // Emptied before loading so rows of the previous book type do not remain.
          accountDataSet.empty();
          DataSetHelper.loadFromRecordSet(accountDataSet, rs);
        }
      });
    worker.start();
  }
  /**
   * Fills ds with one row per type code, then deletes each code already present in selectedds,
   * leaving only the unassigned types; with codes A, B, C and selected rows B and C, ds ends with
   * only A.
   */
  private void rebuildAvailable(StorageDataSet ds, DataSet selectedds) {
    ds.empty();

    DataRow xRow = new DataRow(typeCodeDataSet);
    DataRow yRow = new DataRow(ds);

    for (int i = 0; i < typeCodeDataSet.getRowCount(); i++) {
      typeCodeDataSet.getDataRow(i, xRow);
      DataRow.copyTo(new String[] { "CODE" }, xRow,
        new String[] { "AC_TYPE" }, yRow);
      ds.addRow(yRow);
    }

    // Key row limited to AC_TYPE, reused for every locate below.
    DataRow xKey = new DataRow(ds, "AC_TYPE");
    selectedds.first();

    for (int i = 0; i < selectedds.getRowCount(); i++) {
      if (selectedds.hasColumn("AC_TYPE") != null) {
        xKey.setString("AC_TYPE", selectedds.getString("AC_TYPE"));
      }

      // A selected code that ds does not hold is skipped.
      if (ds.locate(xKey, 32)) {
        ds.deleteRow();
      }

      selectedds.next();
    }

    // Posts so ds is left without a pending edit before its cursor returns to the first row.
    ds.post();
    ds.first();
  }
  /**
   * Moves the current row of ds to the end of ds2 and leaves ds2 on it; both data sets have the
   * same AC_TYPE and AC_TYPE_DESC columns, so the copy carries both. With an empty source only the
   * posts run and nothing moves.
   */
  private void moveCurrentRow(DataSet ds, DataSet ds2) {
    DataRow xRow = new DataRow(ds);
    DataRow yRow = new DataRow(ds2);

    if (ds.getRowCount() > 0) {
      ds.getDataRow(xRow);
      xRow.copyTo(yRow);

      ds2.addRow(yRow);
      ds2.last();
      ds.deleteRow();
    }

    ds.post();
    ds2.post();
  }
  /**
   * Creates the data sets and their columns before the components that show them, since the tables
   * and pick lists bind to those data sets.
   */
  private void buildUi() throws Exception {
    typeCodeDataSet = new com.borland.dx.dataset.StorageDataSet();
    accountDataSet = new com.borland.dx.dataset.StorageDataSet();
    // These two listeners drive the tree: a load rebuilds it, and a cursor move loads the usage
    // rows.
    accountDataSet.addNavigationListener(new AccountUsageFrame.AccountDataSetNavigationListener());
    accountDataSet.addLoadListener(new AccountUsageFrame.AccountDataSetLoadListener());

    com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
    column.setModel("ACCOUNT.AC_ID");

    com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
    column1.setModel("ACCOUNT.AC_NUM");

    com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
    column2.setModel("ACCOUNT.AC_NAME");

    com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
    column3.setModel("ACCOUNT.IS_DTL");

    com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
    // Hidden; in this class it is read only by rebuildTree.
    column4.setVisible(0);
    column4.setModel("ACCOUNT.PARN_AC_ID");

    com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
    column5.setModel("ACCOUNT.AC_LVL");
    accountDataSet.setColumns(new com.borland.dx.dataset.Column[] { column,
        column1, column2, column3, column4, column5 });
    accountDataSet.open();

    selectedDataSet = new com.borland.dx.dataset.StorageDataSet();
    // Not editable in the table; rows change only through append and remove, and the changes wait
    // for save or cancel.
    selectedDataSet.setEditable(false);
    selectedDataSet.setProvider(provider);
    selectedDataSet.setResolver(resolver);
    // Each load of usage rows rebuilds the available list and clears modified.
    selectedDataSet.addLoadListener(new AccountUsageFrame.SelAcTypeDataSetLoadListener());

    com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
    column6.setVisible(0);
    column6.setModel("AC_ITEM.AC_TYPE");

    com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
    // Pick list relating AC_TYPE to typeCodeDataSet's CODE and showing its DESCRIPTION;
    // availableDataSet gets the same descriptor below.
    column7.setPickList(new PickListDescriptor(typeCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "AC_TYPE" }, "DESCRIPTION", true));
    column7.setModel("SYS_CODE_DESC.AC_TYPE_DESC");
    selectedDataSet.setColumns(new com.borland.dx.dataset.Column[] { column6,
        column7 });

    availableDataSet = new com.borland.dx.dataset.StorageDataSet();
    availableDataSet.setEditable(false);

    com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
    column8.setVisible(0);
    column8.setModel("AC_ITEM.AC_TYPE");

    com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
    column9.setPickList(new PickListDescriptor(typeCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "AC_TYPE" }, "DESCRIPTION", true));
    column9.setModel("SYS_CODE_DESC.AC_TYPE_DESC");
    availableDataSet.setColumns(new com.borland.dx.dataset.Column[] { column8,
        column9 });
    availableDataSet.open();

    setTitle(DataModel.getDefault().getCaption("AC_USG"));
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Open, closing and closed events are handled in ThisInternalFrameListener.
    addInternalFrameListener(new AccountUsageFrame.ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);

    mainToolBar =
      new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(mainToolBar, BorderLayout.NORTH);

    closeButton = new javax.swing.JButton();
    closeButton.setAction(closeAction);
    // Empty text leaves only the action's icon; the caption remains as the tooltip.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();

    refreshButton = new javax.swing.JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);
    mainToolBar.addSeparator();

    bookTypeLabel = new javax.swing.JLabel();
    mainToolBar.add(bookTypeLabel);
    bookTypeLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AB_TYPE"));

    bookTypeCombo = new javax.swing.JComboBox();
    mainToolBar.add(bookTypeCombo);
    // Picking another book type triggers a refresh, but only while refresh is enabled, that is,
    // with no unsaved changes.
    bookTypeCombo.addItemListener(new AccountUsageFrame.AccountBookTypeComboItemListener());
    // The prototype sizes the combo for ten characters, whatever descriptions are loaded later.
    bookTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));

    toolBarSpacer = new JPanel();
    mainToolBar.add(toolBarSpacer);

    mainSplitPane = new javax.swing.JSplitPane();
    mainSplitPane.setResizeWeight(0.5);
    mainSplitPane.setOneTouchExpandable(true);
    getContentPane().add(mainSplitPane, BorderLayout.CENTER);

    listPanel = new JPanel();
    listPanel.setBorder(new javax.swing.border.TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    listPanel.setLayout(new BorderLayout());
    mainSplitPane.setLeftComponent(listPanel);

    treeScrollPane = new JScrollPane();
    listPanel.add(treeScrollPane);

    accountTree = new JTree();
    accountTree.addTreeSelectionListener(new AccountUsageFrame.AccountTreeTreeSelectionListener());
    // The root is a placeholder with id 0, so it is hidden.
    accountTree.setRootVisible(false);
    accountTree.setVisibleRowCount(15);
    accountTree.setPreferredSize(new Dimension(accountTree
        .getPreferredScrollableViewportSize().height,
        accountTree.getPreferredScrollableViewportSize().height * 2));
    treeScrollPane.setViewportView(accountTree);

    detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());
    mainSplitPane.setRightComponent(detailPanel);

    detailToolBar =
      new javax.swing.JToolBar(MessageFormat.format(
          DataModel.getDefault().getCaption("TOOL_BAR_OF"),
          new Object[] { DataModel.getDefault().getCaption("DETAIL") }));
    detailPanel.add(detailToolBar, BorderLayout.NORTH);

    saveButton = new javax.swing.JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    detailToolBar.add(saveButton);

    cancelButton = new javax.swing.JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    detailToolBar.add(cancelButton);

    detailSplitPane = new javax.swing.JSplitPane();
    detailSplitPane.setOneTouchExpandable(true);
    detailSplitPane.setResizeWeight(0.5);
    detailSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    detailPanel.add(detailSplitPane, BorderLayout.CENTER);

    selectedPanel = new JPanel();
    selectedPanel.setBorder(new javax.swing.border.TitledBorder(null,
        DataModel.getDefault().getCaption("SELECTED_LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    selectedPanel.setLayout(new BorderLayout());
    detailSplitPane.setLeftComponent(selectedPanel);

    selectedScrollPane = new com.borland.dbswing.TableScrollPane();
    selectedPanel.add(selectedScrollPane);

    selectedTable = new com.borland.dbswing.JdbTable();
    selectedTable.setName("acTypeTable");
    selectedTable.setDataSet(selectedDataSet);
    selectedScrollPane.setViewportView(selectedTable);
    selectedScrollPane.setPreferredSize(new java.awt.Dimension(
        selectedTable.getRowHeight() * 15, selectedTable.getRowHeight() * 7));

    buttonPanel = new JPanel();

    FlowLayout layout = new java.awt.FlowLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(layout);
    selectedPanel.add(buttonPanel, BorderLayout.SOUTH);

    appendButton = new javax.swing.JButton();
    appendButton.setAction(appendAction);
    buttonPanel.add(appendButton);

    removeButton = new javax.swing.JButton();
    removeButton.setAction(removeAction);
    buttonPanel.add(removeButton);

    availablePanel = new JPanel();
    availablePanel.setBorder(new javax.swing.border.TitledBorder(null,
        DataModel.getDefault().getCaption("SELECTABLE_LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    availablePanel.setLayout(new BorderLayout());
    detailSplitPane.setRightComponent(availablePanel);

    availableScrollPane = new com.borland.dbswing.TableScrollPane();
    availablePanel.add(availableScrollPane);

    availableTable = new com.borland.dbswing.JdbTable();
    availableTable.setName("acTypeAvaibleTable");
    availableTable.setDataSet(availableDataSet);
    availableScrollPane.setViewportView(availableTable);
    availableScrollPane.setPreferredSize(new java.awt.Dimension(
        availableTable.getRowHeight() * 15, availableTable.getRowHeight() * 7));

    bottomPanel = new JPanel();
    bottomPanel.setLayout(new java.awt.BorderLayout());
    // bottomPanel starts empty; the worker is given it when the frame opens.
    getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
  }
//~ Inner Classes ----------------------------------------------------------

  private class AccountUsageBean implements RecordSetReader,
    DeltaRecordSetWriter {
    //~ Methods --------------------------------------------------------------

    public RecordSet read() throws InterruptedException, RemoteException {
      // Runs for provider when selectedDataSet is refreshed; AC_ID comes from accountDataSet's
      // current row, so the cursor must already sit on the chosen account.
      VariantHolder rs = new VariantHolder();
      rs.value = new TransientRecordSet();

      VariantHolder reason = new VariantHolder();

      // A false return carries the failure text in reason, which is rethrown as RemoteException.
      if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                 .newStub(AccountUsage.class).list(accountDataSet.getBigDecimal("AC_ID"),
          rs, reason)) {
        throw new com.jalratro.econnect.session.RemoteException((String)(reason.value));
      }

      return (RecordSet)(rs.value);
    }
    public DeltaRecordSet write(DeltaRecordSet delta)
      throws InterruptedException, RemoteException {
      // Sends selectedDataSet's delta to AccountUsage.flush for the current AC_ID, rethrowing a
      // failure reason as RemoteException; the result is always null.
      VariantHolder reason = new VariantHolder();

      if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AccountUsage.class)
             .flush(accountDataSet.getBigDecimal("AC_ID"), delta, reason)) {
        throw new com.jalratro.econnect.session.RemoteException((String)(reason.value));
      }

      return null;
    }
  }

  private class AccountBookTypeComboItemListener implements ItemListener {
    //~ Methods --------------------------------------------------------------

    public void itemStateChanged(ItemEvent e) {
      // Only SELECTED events act, so switching from one item to another refreshes once.
      if ((e.getStateChange() == ItemEvent.SELECTED) && refreshAction.isEnabled()) {
        refreshAction.actionPerformed(new ActionEvent(refreshAction,
            0,
            (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
      }
    }
  }

  /**
   * User object of each tree node; JTree shows it through toString, so caption is the label and id
   * links the node back to its account row.
   */
  private class NodeInfo {
    //~ Instance fields ------------------------------------------------------

    BigDecimal id;
    String caption;
    //~ Methods --------------------------------------------------------------

    @Override
    public String toString() {
      return caption;
    }
  }

  private class CloseAction extends AbstractAction {
//~ Constructors -----------------------------------------------------------

    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons are loaded only at run time; at design time the action has just its caption.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                       .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }
//~ Methods ----------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      // Fires the closing event instead of disposing, so the unsaved-changes prompt in
      // internalFrameClosing runs as it does for the frame's close button.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class CancelAction extends AbstractAction {
//~ Constructors -----------------------------------------------------------

    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                       .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }

      putValue(SHORT_DESCRIPTION,
        DataModel.getDefault().getCaption("CANCEL"));
    }
//~ Methods ----------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      // cancel drops any edit in progress, reset returns selectedDataSet to its loaded or saved
      // rows, and the available list is then rebuilt from that state.
      selectedDataSet.cancel();
      selectedDataSet.reset();
      rebuildAvailable(availableDataSet, selectedDataSet);
      modified = false;
      showStatus();
    }
  }

  private class DetailDelAction extends AbstractAction {
//~ Constructors -----------------------------------------------------------

    DetailDelAction() {
      super(DataModel.getDefault().getCaption("REMOVE"), null);
    }
//~ Methods ----------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      // Moves the current assigned type back to the available list; the change stays local until
      // save.
      moveCurrentRow(selectedDataSet, availableDataSet);
      modified = true;
      showStatus();
    }
  }

  private class DetailNewAction extends AbstractAction {
//~ Constructors -----------------------------------------------------------

    DetailNewAction() {
      super(DataModel.getDefault().getCaption("APPEND"), null);
    }
//~ Methods ----------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      // Moves the current unassigned type into the assigned list; the change stays local until
      // save.
      moveCurrentRow(availableDataSet, selectedDataSet);
      modified = true;
      showStatus();
    }
  }

  private class RefreshAction extends AbstractAction {
//~ Constructors -----------------------------------------------------------

    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                       .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue(SHORT_DESCRIPTION,
        DataModel.getDefault().getCaption("REFRESH"));
    }
//~ Methods ----------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      // With nothing selected there is no book type code for reloadAccounts to send.
      if (bookTypeCombo.getSelectedIndex() < 0) {
        return;
      }

      try {
        reloadAccounts();
      } catch (RemoteException ex) {
        JOptionPane.showMessageDialog(AccountUsageFrame.this,
          ExceptionFormat.format(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
      }

      showStatus();
    }
  }

  private class SaveAction extends AbstractAction {
//~ Constructors -----------------------------------------------------------

    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                       .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }
//~ Methods ----------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      // saveChanges sends the pending rows through resolver; modified is cleared only if it
      // returns without throwing.
      selectedDataSet.saveChanges();
      modified = false;
      showStatus();
    }
  }

  private class SelAcTypeDataSetLoadListener implements LoadListener {
//~ Methods ----------------------------------------------------------------

    public void dataLoaded(LoadEvent e) {
      // Runs after each usage load, so the available list is rebuilt against the newly loaded
      // rows.
      rebuildAvailable(availableDataSet, selectedDataSet);
      modified = false;
      showStatus();
    }
  }

  private class AccountDataSetNavigationListener
    implements NavigationListener {
//~ Methods ----------------------------------------------------------------

    /**
     * @param e NavigationEvent
     */
    public void navigated(NavigationEvent e) {
      // Cursor moves made by rebuildTree are ignored.
      if (updatingTree) {
        return;
      }

      // An empty account list clears both lists; only detail accounts, with IS_DTL true, reload
      // their usage rows, and other accounts leave the lists as they were.
      if (accountDataSet.isEmpty()) {
        availableDataSet.empty();
        selectedDataSet.empty();
      } else if (BoolStr.getBoolean(accountDataSet.getString("IS_DTL"))) {
        selectedDataSet.refresh();
      }

      showStatus();
    }
  }

  private class AccountDataSetLoadListener implements LoadListener {
//~ Methods ----------------------------------------------------------------

    public void dataLoaded(LoadEvent e) {
      // Ignored during rebuildTree; otherwise a new account list discards modified and rebuilds
      // the tree.
      if (updatingTree) {
        return;
      }

      modified = false;
      rebuildTree();

      showStatus();
    }
  }

  private class AccountTreeTreeSelectionListener implements TreeSelectionListener {
//~ Methods ----------------------------------------------------------------

    public void valueChanged(TreeSelectionEvent e) {
      DefaultMutableTreeNode node =
        (DefaultMutableTreeNode)accountTree.getLastSelectedPathComponent();

      // An empty selection, such as the one left after a new model is set, does nothing.
      if (node == null) {
        return;
      }

      // Locating the node's id moves accountDataSet's cursor, which lets
      // AccountDataSetNavigationListener load that account's usage rows.
      if (!updatingTree) {
        BigDecimal id = ((NodeInfo)(node.getUserObject())).id;
        DataRow row = new DataRow(accountDataSet, "AC_ID");
        row.setBigDecimal("AC_ID", id);
        accountDataSet.locate(row, 32);
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
//~ Methods ----------------------------------------------------------------

    @Override public void internalFrameOpened(InternalFrameEvent e) {
      // The setup below runs only once; the hook clears needsLoad.
      if (!needsLoad) {
        return;
      }

      worker.attachDesktop(getTitle(), 3, bottomPanel,
        new Component[] { mainToolBar, mainSplitPane });

      ((RecordSetProvider)(selectedDataSet.getProvider())).setEnabled(true);
      // Registered here for the frame's lifetime; internalFrameClosed deregisters it.
      DataSetExceptionAdapter.getDefaultAdapter()
                             .registerDataSets(new DataSet[] { selectedDataSet },
        AccountUsageFrame.this);

      // The hook applies the code sets; with the view right and no failure the refresh is queued
      // with invokeLater so it starts after this hook returns, otherwise the frame closes.
      worker.setHook(new WireWorker.Hook() {
          public void hook(Object param) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            needsLoad = false;

            boolean go = true;

            try {
              applyCodeSets(param);
            } catch (Exception ex) {
              go = false;
              JOptionPane.showMessageDialog(AccountUsageFrame.this,
                ExceptionFormat.format(ex), getTitle(),
                JOptionPane.ERROR_MESSAGE);
            }

            if (canView && (go == true)) {
              SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    refreshAction.actionPerformed(new ActionEvent(refreshAction,
                        0,
                        (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                  }
                });
            } else {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          }
        });
      // The corrector, given the job's Throwable, and the resumer both clear all three callbacks
      // and close the frame, so the frame stays open only through the hook's success path.
      worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
      worker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
      // Fetches the code sets, then the permissions; only the code sets are returned, and the
      // flags reach the hook through the fields.
      worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object codeSets = fetchCodeSets();
            loadPermissions();

            return codeSets;
          }
        });
      worker.start();
    }
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Yes saves and disposes only if the save cleared the modified flag; No stops the worker
      // and disposes; Cancel, and closing the dialog, keep the frame open.
      if (modified) {
        switch (JOptionPane.showConfirmDialog(AccountUsageFrame.this,
              DataModel.getDefault()
                         .getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
              getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.YES_OPTION:
          worker.setCleaner(new WireWorker.Cleaner() {
              public void clean() {
                worker.setCleaner(null);

                if (!modified) {
                  dispose();
                }
              }
            });
          saveAction.actionPerformed(new ActionEvent(saveAction,
              0,
              (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));

          break;

        case JOptionPane.NO_OPTION:
          // Interrupts any running job before the frame is disposed.
          worker.interrupt();
          dispose();

          break;

        case JOptionPane.CANCEL_OPTION:
        case JOptionPane.CLOSED_OPTION:
          break;

        // Any other answer is handled like No.
        default:
          worker.interrupt();
          dispose();
        }
      } else {
        // With nothing unsaved the frame closes without asking.
        worker.interrupt();
        dispose();
      }
    }
    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // A toolbar dragged out keeps its own window; after the frame closes, any Window above
      // either toolbar is disposed so it does not stay on screen.
      for (Iterator iter =
             Arrays.asList(new JToolBar[] { mainToolBar, detailToolBar })
                   .iterator(); iter.hasNext();) {
        Container container = ((JToolBar)(iter.next())).getTopLevelAncestor();

        if (container instanceof Window) {
          ((Window)container).dispose();
        }
      }

      // Undoes the registration made in internalFrameOpened.
      DataSetExceptionAdapter.getDefaultAdapter()
                             .deregisterDataSets(new DataSet[] { selectedDataSet });
    }
  }
}
