/*
 * Edits a hierarchy of product categories kept as flat rows in one StorageDataSet and shows them
 * as a JTree, loading and saving the rows through a remote ProductCategory service. Selecting a
 * tree node moves the dataset cursor to that row, so the bound text fields show and edit it; edits
 * to the ID or name columns flow back into the node labels through column listeners. The syncing
 * flag makes the listeners stand aside while the frame itself rebuilds the tree, moves the cursor,
 * inserts or deletes rows. The dirty flag tracks unsaved changes, and showStatus turns it and the
 * permission flags into enabled toolbar actions. On first open a background worker fetches the
 * maximum level parameter and the permissions, then triggers the first load; select() reuses the
 * same frame as a dialog that returns the rows the user picked.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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
 * Each action field below is bound to one toolbar button in buildComponents, and showStatus
 * recomputes its enabled state after every change of dirty, selection or data.
 */
public class ProductCategoryFrame extends FunctionFrame {
  private CloseAction closeAction = new CloseAction();

  private SaveAction saveAction = new SaveAction();

  private RefreshAction refreshAction = new RefreshAction();

  private CancelAction cancelAction = new CancelAction();

  private NewItemAction newItemAction = new NewItemAction();

  private NewSubItemAction newSubItemAction = new NewSubItemAction();

  private DeleteItemAction deleteItemAction = new DeleteItemAction();

  /**
   * Passed to the dataset's provider and resolver as well, so loads and saves run through the same
   * worker that runs the startup fetch; closing the frame interrupts it.
   */
  private VisibleWireWorker wireWorker;

  /**
   * Stays true until the startup hook has run; internalFrameOpened returns at once when it is
   * false, so the worker, callbacks and registrations are set up only once.
   */
  private boolean firstOpen = true;

  /**
   * Set only by select(); it shows the select button and the separator after it, and lets a
   * double-click on a leaf trigger selection.
   */
  private boolean selectMode = false;

  /**
   * -1 means no level filter; any other value makes read() send a condition on PROD_CAT_LVL equal
   * to this number, so only categories of that level load.
   */
  private int filterLevel = -1;

  /**
   * Consulted only in check mode, where it chooses the argument passed to
   * CheckTreeManager.getSelectionPaths.
   */
  private boolean multiSelect = true;

  /**
   * True while the frame changes the tree or cursor by itself; the selection listener, the column
   * listeners and the updating check return early on it, so these programmatic changes are not
   * handled as user edits and do not re-locate rows.
   */
  private boolean syncing = false;

  /**
   * These four flags are overwritten by loadPermissions inside the startup worker; canView decides
   * whether the frame stays open after startup and the others gate the actions in showStatus.
   */
  private boolean canView = false;

  private boolean canAdd = false;

  private boolean canModify = false;

  private boolean canDelete = true;

  /**
   * Set by edits, data changes and new nodes, cleared by a load, a store or CancelAction; it gates
   * Save, Cancel, Refresh and Select and decides whether closing prompts before discarding.
   */
  boolean dirty = false;

  /**
   * Filled at first open with the data-aware components bound to dataSet; showStatus enables or
   * disables them together through this map.
   */
  private HashMap<DataSetAware, Boolean> dataAwareStates = new HashMap<>();

  /**
   * Maps each PROD_CAT_ID to its tree node, with the hidden root under the empty string; buildTree
   * needs the parent entry to exist before any child row is read.
   */
  private HashMap<String, DefaultMutableTreeNode> nodeMap = new HashMap<>();

  /**
   * Points at the node created by the latest addNewNode, so the ID column listener can copy a
   * typed ID into it.
   */
  private CategoryNode currentNode;

  /**
   * Rebuilt by read() when filterLevel is set; when it is -1 the field is sent to the service as
   * it stands under the "filter" key.
   */
  protected ConditionTree filterTree;

  /**
   * Result of select(): cleared before the dialog is shown, filled by SelectAction, and left null
   * when nothing was chosen.
   */
  protected RecordSet selections;

  private boolean checkMode = false;

  /**
   * Created only when select() asks for a check tree; SelectAction then reads the checked paths
   * from it instead of the tree selection.
   */
  private CheckTreeManager checkTreeManager = null;

  /**
   * Any failure while building the components is printed and construction goes on, so the frame
   * may open with parts missing.
   */
  public ProductCategoryFrame() {
    this.wireWorker = new VisibleWireWorker();

    this.setBounds(0, 0, 600, 400);
    // Closing must go through internalFrameClosing, which can prompt about unsaved changes and
    // interrupt the worker, so the default close is disabled.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    try {
      this.buildComponents();
      this.categoryTree.expandPath(this.categoryTree.getPathForRow(0));
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // An empty model with asksAllowsChildren set keeps the tree blank until the first load calls
    // buildTree.
    this.categoryTree.setModel(new DefaultTreeModel(null, true));
    this.pack();
  }

  /**
   * Rebuilds the whole tree from the dataset rows and ends with the first top-level row selected,
   * which through the selection listener positions the cursor on that row.
   */
  private void buildTree() {
    this.syncing = true;
    // Events are off while the cursor walks every row, so edit and change listeners do not fire
    // for each move.
    this.dataSet.enableDataSetEvents(false);
    try {
      // Sorting ascending by level and then by parent ID puts a parent row before its children, as
      // long as a child's level is above its parent's, and keeps siblings together. Example: A
      // (level 1, no parent), C (level 1, no parent) and B (level 2, parent A) are read as A, C,
      // B; A and C attach to the root and B finds A in nodeMap.
      this.dataSet.setSort(new SortDescriptor("IDX_TREE$",
          new String[] {"PROD_CAT_LVL", "PARN_CAT_ID"},
          new boolean[] {false, false}, Locale.getDefault().toString(),
          1));
      this.nodeMap.clear();
      CategoryNode rootNode = new CategoryNode();
      // Rows whose PARN_CAT_ID is null are mapped to the empty string below, so they match this
      // root ID and attach to the hidden root.
      rootNode.id = "";
      rootNode.text = DataModel.getDefault().getCaption("PROD_CAT");
      DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode(rootNode,
          true);

      this.nodeMap.put(rootNode.id, rootTreeNode);

      this.categoryTree.setModel(new DefaultTreeModel(rootTreeNode, true));
      String tempParentID = rootNode.id;
      DefaultMutableTreeNode parentNode = rootTreeNode;

      // The loop counts rows by getRowCount and moves the cursor with next(), so it must start on
      // the first row.
      this.dataSet.first();
      for (int i = 0; i < this.dataSet.getRowCount(); i++) {
        CategoryNode node = new CategoryNode();
        node.id = this.dataSet.getString("PROD_CAT_ID");
        node.text = this.formatNodeText();
        String tempParentID2 = (this.dataSet.isNull("PARN_CAT_ID") ? ""
                                                                  : this.dataSet
                                                                        .getString("PARN_CAT_ID"));
        // The parent is looked up only when the parent ID differs from the previous row's, since
        // the sort keeps rows of one parent together.
        if (!tempParentID2.equals(tempParentID)) {
          parentNode = this.nodeMap.get(tempParentID2);
          if (parentNode != null) {
            tempParentID = tempParentID2;

            this.categoryTree.expandPath(new TreePath(parentNode.getPath()));
          }
        }
        // An orphan row is skipped. The cursor still advances past it, so the later rows are
        // added.
        if (parentNode == null) {
          // No parent ID string equals null, so the next row always repeats the lookup instead of
          // reusing a missing parent.
          tempParentID = null;

          this.dataSet.next();
        } else {
          // * insert only when parentNode != null

          DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(node,
              true);
          parentNode.insert(childNode, parentNode.getChildCount());
          this.nodeMap.put(node.id, childNode);

          this.dataSet.next();
        }
      }
      ((DefaultTreeModel) this.categoryTree.getModel()).reload();
    } finally {
      // Restored in finally so a failing sort or read does not leave listeners muted or events
      // disabled.
      this.syncing = false;
      this.dataSet.enableDataSetEvents(true);
    }
    // The root is hidden, so row 0 is the first top-level category; selecting it fires the
    // selection listener, which locates its row.
    if (this.categoryTree.getRowCount() > 0) {
      this.categoryTree.setSelectionRow(0);
      this.categoryTree.expandPath(this.categoryTree.getPathForRow(0));
    } else {
      this.showStatus();
    }
  }

  /**
   * Reads the row under the cursor, so callers must first position it; for ID "A01" and name
   * "Tools" the label is "[A01] Tools".
   */
  private String formatNodeText() {
    return new StringBuilder("[").append(this.dataSet.getString("PROD_CAT_ID"))
                                 .append("] ")
                                 .append(this.dataSet.getString("PROD_CAT_NAME"))
                                 .toString();
  }

  /**
   * Updates the selected node from the current row, which relies on the selection listener having
   * located the selected node's row; only that node reloads, so expansion elsewhere is kept.
   */
  private void refreshNodeText() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.categoryTree
        .getLastSelectedPathComponent();
    ((CategoryNode) node.getUserObject()).text = this.formatNodeText();
    ((DefaultTreeModel) this.categoryTree.getModel()).reload(node);
  }

  /**
   * Adds a row and a node under parentNode and selects it; a pending edit must post first, because
   * insertRow would otherwise work on the half-edited row.
   */
  private void addNewNode(DefaultMutableTreeNode parentNode) {
    // * Clean edited row

    if (this.dataSet.isEditing()) {
      try {
        this.dataSet.post();
      } catch (DataSetException exception) {
        // A failed post is handed to the registered exception listeners and the insert is dropped;
        // with no listeners the exception propagates to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
                          .dispatch(new ExceptionEvent(this.dataSet, null,
                  exception));
          return;
        } else {
          throw exception;
        }
      }
    }
    boolean isRoot = parentNode.isRoot();

    if (!isRoot) {
      // Selecting the parent before syncing is set lets the selection listener locate the parent's
      // row, so the level read next is the parent's.
      if ((this.categoryTree.getSelectionPath() == null)
          || (this.categoryTree.getSelectionPath()
                               .getLastPathComponent() != parentNode)) {
        this.categoryTree.setSelectionPath(new TreePath(parentNode.getPath()));
      }
    }

    BigDecimal decimal;

    // Muted so the column listeners ignore the setString calls below and the selection at the end
    // does not post or re-locate.
    this.syncing = true;
    try {
      decimal = new BigDecimal(0);
      if (!isRoot) {
        // Level is the parent's plus one, or 1 under the root; a parent at level 2 gives a new row
        // at level 3.
        decimal = this.dataSet.getBigDecimal("PROD_CAT_LVL");
      }
      this.dataSet.insertRow(false);
      if (!isRoot) {
        this.dataSet.setString("PARN_CAT_ID",
            ((CategoryNode) parentNode.getUserObject()).id);
      }
      this.dataSet.setBigDecimal("PROD_CAT_LVL", decimal.add(new BigDecimal(1)));
      // A default name is filled from the NEW_VALUE caption pattern so the required-name check
      // passes; only the ID needs typing.
      this.dataSet.setString("PROD_CAT_NAME",
          MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
              DataModel.getDefault().getCaption("PROD_CAT")));

      CategoryNode node = new CategoryNode();
      this.currentNode = new CategoryNode();
      this.currentNode.id = this.dataSet.getString("PROD_CAT_ID");
      this.currentNode.text = this.formatNodeText();

      DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
          this.currentNode, true);
      // Appended after the existing children, matching where buildTree places rows of the same
      // parent.
      parentNode.insert(newNode, parentNode.getChildCount());

      ((DefaultTreeModel) this.categoryTree.getModel()).reload(parentNode);

      this.nodeMap.put(node.id, newNode);

      this.categoryTree.setSelectionPath(new TreePath(newNode.getPath()));
      // Marks the frame unsaved so Save and Cancel enable in the showStatus call below.
      this.dirty = true;
      this.showStatus();
      // Focus goes to the ID field with its text selected, so the user types the key of the new
      // category first.
      this.idField.requestFocusInWindow();
      this.idField.selectAll();
    } finally {
      this.syncing = false;
    }
  }

  /**
   * Depth-first, each node before its descendants: A with children B and C, where B has child D,
   * yields A, B, D, C.
   */
  private void collectNodes(DefaultMutableTreeNode node,
      ArrayList<DefaultMutableTreeNode> nodes) {
    nodes.add(node);
    for (int i = 0; i < node.getChildCount(); i++) {
      this.collectNodes((DefaultMutableTreeNode) node.getChildAt(i), nodes);
    }
  }

  /**
   * Rejects an empty ID or an empty name with a ColumnRequiredException that names the column and
   * the field; the ID is checked first, so when both are empty only the ID is reported.
   */
  private void validateRow(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // PROD_CAT_ID REQUIRED

    if (row.getString("PROD_CAT_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PROD_CAT_ID"),
          this.idField);
    }

    // PROD_CAT_NAME REQUIRED

    if (row.getString("PROD_CAT_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PROD_CAT_NAME"),
          this.nameField);
    }
  }

  /**
   * Off the event thread it does nothing, so callers elsewhere do not touch Swing components.
   */
  protected void showStatus() {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    // Set States

    this.selectButton.setVisible(this.selectMode);
    // The component right after the select button is the separator added with it, so both show or
    // hide together.
    this.toolBar.getComponent(this.toolBar.getComponentIndex(this.selectButton)
        + 1).setVisible(this.selectMode);

    boolean canSelect = (this.selectMode && !this.dataSet.isEmpty() && !this.dirty);

    // AbstractAction fires a property change only when the value changes, so setting the opposite
    // first makes sure listeners receive an event that ends on the wanted state; the same pairing
    // is used for every action below.
    this.selectAction.setEnabled(!canSelect);
    this.selectAction.setEnabled(canSelect);

    boolean canRefresh = !this.dirty;

    this.refreshAction.setEnabled(!canRefresh);
    this.refreshAction.setEnabled(canRefresh);

    // A user without modify permission may still fill in a row being added, so updates are allowed
    // while a new row is edited.
    this.dataSet.setEnableUpdate((this.canModify || this.dataSet
                                                        .isEditingNewRow()));

    boolean canNewItem = this.canAdd;

    // A sub-item needs an existing row to attach to, or the new row being edited.
    boolean canNewSubItem = (this.canAdd && (!this.dataSet.isEmpty() || this.dataSet
                                                                                   .isEditingNewRow()));

    boolean canSave = this.dirty;

    boolean canCancel = this.dirty;

    // This local combines the permission field of the same name with the row check and hides that
    // field inside the method.
    boolean canDelete = (this.canDelete && (!this.dataSet.isEmpty() || this.dataSet
                                                                                  .isEditingNewRow()));

    // Set Control Enable

    this.newItemAction.setEnabled(!canNewItem);
    this.newSubItemAction.setEnabled(!canNewSubItem);
    this.saveAction.setEnabled(!canSave);
    this.cancelAction.setEnabled(!canCancel);
    this.deleteItemAction.setEnabled(!canDelete);

    this.newItemAction.setEnabled(canNewItem);
    this.newSubItemAction.setEnabled(canNewSubItem);
    this.saveAction.setEnabled(canSave);
    this.cancelAction.setEnabled(canCancel);
    this.deleteItemAction.setEnabled(canDelete);

    // The form fields are enabled only when editing is allowed, or a new row is being added, and a
    // row exists.
    boolean canModify = ((this.canModify || this.dataSet.isEditingNewRow()) && (!this.dataSet.isEmpty() || this.dataSet
                                                                                .isEditingNewRow()));

    // Applies the result to every data-aware component recorded in dataAwareStates at first open.
    DataSetHelper.enableDataAwareComponents(this.dataAwareStates, canModify);
  }

  /**
   * Runs inside the startup worker after fetchMaxLevel; an exception from any check leaves work()
   * and the remaining flags keep their earlier values.
   */
  private void loadPermissions() throws Exception {
    VariantHolder message = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "PRODUCT_CATEGORY_VIEW",
        Global.UNKNOWN_ID, message);
    this.canAdd = SysUserPaHelper.validate(null, "PRODUCT_CATEGORY_ADD",
        Global.UNKNOWN_ID, message);
    this.canModify = SysUserPaHelper.validate(null, "PRODUCT_CATEGORY_MODIFY",
        Global.UNKNOWN_ID, message);
    this.canDelete = SysUserPaHelper.validate(null, "PRODUCT_CATEGORY_DELETE",
        Global.UNKNOWN_ID, message);
  }

  /**
   * Selects from categories of every level, since -1 turns the level filter off.
   */
  public RecordSet select(Component component, boolean multiSelect,
      boolean checkTree) {
    return this.select(component, -1, multiSelect, checkTree);
  }

  /**
   * Configures the frame as a picker, shows it through JInternalDialog.showAsDialog and returns
   * whatever selections holds when that call returns: null unless SelectAction filled it.
   */
  public RecordSet select(Component component, int level, boolean multiSelect,
      boolean checkTree) {
    this.filterLevel = level;
    this.selectMode = true;
    this.multiSelect = multiSelect;
    this.checkMode = checkTree;
    if (checkTree) {
      // Each call in check mode wraps the tree in a new CheckTreeManager.
      this.checkTreeManager = new CheckTreeManager(this.categoryTree);
    }
    this.selections = null;
    JInternalDialog.showAsDialog(component, this);
    return this.selections;
  }

  /**
   * Acts as both reader for the provider and writer for the resolver, so every load and save goes
   * through the remote service calls in this inner class.
   */
  private ProductCategoryBean bean = new ProductCategoryBean();

  /**
   * Wires the dataset first, then builds the toolbar, the split pane with the tree and the field
   * panel, and the bottom status panel; bound fields need the opened dataset to exist before they
   * attach.
   */
  private void buildComponents() throws Exception {
    this.dataSet = new StorageDataSet();
    this.dataSet.addEditListener(new DataSetEditListener());
    this.dataSet.addDataChangeListener(new DetailDataSetDataChangeListener());
    this.dataSet.addStoreListener(new DataSetStoreListener());
    // The provider and resolver both use the bean and the wire worker, so loads and stores run
    // through the worker.
    this.dataSet.setProvider(new RecordSetProvider(this.bean, this.wireWorker));
    this.dataSet.setResolver(new DeltaRecordSetResolver(this.bean,
        this.wireWorker));
    this.dataSet.addLoadListener(new DataSetLoadListener());

    Column column = new Column();

    // ID and name carry change listeners, because they make up the node label and must update the
    // tree as they are typed.
    column.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
    column.setModel("PROD_CAT.PROD_CAT_ID");

    Column column1 = new Column();

    column1.addColumnChangeListener(new DataSetProdCatNameColumnChangeListener());
    column1.setModel("PROD_CAT.PROD_CAT_NAME");

    Column column2 = new Column();

    column2.setModel("PROD_CAT.PROD_CAT_LVL");

    Column column3 = new Column();

    column3.setModel("PROD_CAT.PARN_CAT_ID");

    Column column4 = new Column();

    column4.setModel("PROD_CAT.DESCRIPTION");
    this.dataSet.setColumns(new Column[] { column, column1, column2, column3,
            column4 });
    // Opened here so the columns exist before the bound fields below attach to it.
    this.dataSet.open();
    this.setTitle(DataModel.getDefault().getCaption("PROD_CAT"));
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setIconifiable(true);
    this.setClosable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
    this.selectButton = new JButton();
    this.selectButton.setAction(this.selectAction);
    // Clearing the text after setAction leaves only the icon on each button, with
    // SHORT_DESCRIPTION as its tooltip.
    this.selectButton.setText("");
    this.toolBar.add(this.selectButton);
    this.toolBar.addSeparator();
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText("");
    this.toolBar.add(this.refreshButton);
    this.toolBar.addSeparator();
    this.saveButton = new JButton();
    this.saveButton.setAction(this.saveAction);
    this.saveButton.setText("");
    this.toolBar.add(this.saveButton);
    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.cancelButton.setText("");
    this.toolBar.add(this.cancelButton);
    this.toolBar.addSeparator();
    this.newItemButton = new JButton();
    this.newItemButton.setAction(this.newItemAction);
    this.newItemButton.setText("");
    this.toolBar.add(this.newItemButton);
    this.newSubItemButton = new JButton();
    this.newSubItemButton.setAction(this.newSubItemAction);
    this.newSubItemButton.setText("");
    this.toolBar.add(this.newSubItemButton);
    this.deleteItemButton = new JButton();
    this.deleteItemButton.setAction(this.deleteItemAction);
    this.deleteItemButton.setText("");
    this.toolBar.add(this.deleteItemButton);
    this.toolBar.addSeparator();
    this.splitPane = new JSplitPane();
    this.splitPane.setOneTouchExpandable(true);
    this.splitPane.setResizeWeight(0.5);
    this.getContentPane().add(this.splitPane, BorderLayout.CENTER);
    this.treePanel = new JPanel();
    this.treePanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.treePanel.setLayout(new BorderLayout());
    this.splitPane.setLeftComponent(this.treePanel);
    this.treeScrollPane = new JScrollPane();
    this.treePanel.add(this.treeScrollPane, BorderLayout.CENTER);
    this.categoryTree = new JTree();
    this.categoryTree.addMouseListener(new ListTreeMouseListener());
    this.categoryTree.setVisibleRowCount(25);
    this.categoryTree.addTreeSelectionListener(new ListTreeTreeSelectionListener());
    // The root is hidden, so top-level categories appear as the tree's first level.
    this.categoryTree.setRootVisible(false);
    this.treeScrollPane.setViewportView(this.categoryTree);
    // Preferred width is half the viewport height of the 25 visible rows.
    this.treeScrollPane.setPreferredSize(new Dimension(
        this.categoryTree.getPreferredScrollableViewportSize().height / 2,
        this.categoryTree.getPreferredScrollableViewportSize().height));
    this.rightPanel = new JPanel();
    this.rightPanel.setLayout(new BorderLayout());
    this.splitPane.setRightComponent(this.rightPanel);
    this.contentPanel = new JPanel();

    this.contentPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    GridBagLayout gridBagLayout = new GridBagLayout();

    // Fields sit on rows 0, 2, 4 and 6 with 5-pixel spacer rows between them; the outer columns
    // give 5-pixel margins around the label and field columns.
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 0, 5};
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};

    this.contentPanel.setLayout(gridBagLayout);
    this.rightPanel.add(this.contentPanel);
    this.idLabel = new JLabel();
    this.idLabel.setForeground(SystemColor.activeCaption);
    this.idLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_ID"));
    this.contentPanel.add(this.idLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.00, 0.00, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.idField = new JdbTextField();
    this.idField.setColumnName("PROD_CAT_ID");
    this.idField.setDataSet(this.dataSet);
    this.idField.setColumns(30);
    this.contentPanel.add(this.idField,
        new GridBagConstraints(2, 0, 1, 1, 0.50, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    this.nameLabel = new JLabel();
    this.nameLabel.setForeground(SystemColor.activeCaption);
    this.nameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
    this.contentPanel.add(this.nameLabel,
        new GridBagConstraints(1, 2, 1, 1, 0.00, 0.00, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.nameField = new JdbTextField();
    this.nameField.setDataSet(this.dataSet);
    this.nameField.setColumnName("PROD_CAT_NAME");
    this.contentPanel.add(this.nameField,
        new GridBagConstraints(2, 2, 1, 1, 0.00, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    this.levelLabel = new JLabel();
    this.levelLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_LVL"));
    this.contentPanel.add(this.levelLabel,
        new GridBagConstraints(1, 4, 1, 1, 0.00, 0.00, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.levelField = new JdbTextField();
    this.levelField.setDataSet(this.dataSet);
    // Read-only because addNewNode derives the level from the parent.
    this.levelField.setEditable(false);
    this.levelField.setColumnName("PROD_CAT_LVL");
    this.contentPanel.add(this.levelField,
        new GridBagConstraints(2, 4, 1, 1, 0.00, 0.00,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    this.descriptionLabel = new JLabel();
    this.descriptionLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.DESCRIPTION"));
    this.contentPanel.add(this.descriptionLabel,
        new GridBagConstraints(1, 6, 1, 1, 0.00, 0.00, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.descriptionPane = new JScrollPane();
    // The description spans two rows and takes all spare vertical space with weighty 1.
    this.contentPanel.add(this.descriptionPane,
        new GridBagConstraints(2, 6, 1, 2, 0.00, 1.00,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    this.descriptionScrollPane = new JScrollPane();
    this.descriptionPane.setViewportView(this.descriptionScrollPane);
    this.descriptionArea = new JdbTextArea();
    this.descriptionScrollPane.setViewportView(this.descriptionArea);
    this.descriptionArea.setColumnName("DESCRIPTION");
    this.descriptionArea.setDataSet(this.dataSet);
    this.bottomPanel = new JPanel();
    this.bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);
    this.bottomContentPanel = new JPanel();
    this.bottomContentPanel.setLayout(new BorderLayout());
    this.bottomPanel.add(this.bottomContentPanel);
    this.levelPanel = new JPanel();
    this.bottomPanel.add(this.levelPanel, BorderLayout.AFTER_LINE_ENDS);
    // From here levelLabel refers to the bottom status label; the label placed in the content
    // panel keeps its earlier text.
    this.levelLabel = new JLabel();
    this.levelLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
          "MAX_VALUE"), DataModel.getDefault().getCaption("LEVEL")));
    this.levelPanel.add(this.levelLabel);
    this.levelValueLabel = new JLabel();
    // Shows "0" until the startup hook sets the fetched value.
    this.levelValueLabel.setText("0");
    this.levelPanel.add(this.levelValueLabel);
  }

  /**
   * Runs inside the startup worker and returns the raw value of the PRODUCT_CATEGORY_LEVEL
   * parameter from a remote stub on the current session.
   */
  private Object fetchMaxLevel() throws Exception {
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    SysParameter sysParameter = (SysParameter) proxy.newStub(SysParameter.class);
    return sysParameter.getValue("PRODUCT_CATEGORY_LEVEL");
  }

  private void setLevelText(Object levelObject) throws Exception {
    // The value must be a String; any other type throws ClassCastException, which the startup hook
    // catches, reports and then closes the frame.
    this.levelValueLabel.setText((String) levelObject);
  }

  private SelectAction selectAction = new SelectAction();

  /**
   * Holds all categories as flat rows, each pointing at its parent through PARN_CAT_ID; the tree
   * is only a view rebuilt from these rows.
   */
  private StorageDataSet dataSet;

  private JToolBar toolBar;

  private JButton selectButton;

  private JButton closeButton;

  private JButton refreshButton;

  private JButton saveButton;

  private JButton cancelButton;

  private JButton newItemButton;

  private JButton newSubItemButton;

  private JButton deleteItemButton;

  private JSplitPane splitPane;

  private JPanel treePanel;

  private JScrollPane treeScrollPane;

  private JTree categoryTree;

  private JPanel rightPanel;

  private JPanel contentPanel;

  private JLabel levelLabel;

  private JdbTextField levelField;

  private JLabel descriptionLabel;

  private JScrollPane descriptionPane;

  private JScrollPane descriptionScrollPane;

  private JdbTextArea descriptionArea;

  private JPanel bottomPanel;

  private JPanel bottomContentPanel;

  private JLabel nameLabel;

  private JdbTextField nameField;

  private JLabel idLabel;

  private JdbTextField idField;

  private JLabel levelValueLabel;

  private JPanel levelPanel;

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Cancels the row being edited and resets the dataset, then rebuilds the tree, because added
     * or deleted nodes may no longer match the remaining rows.
     */
    @Override public void actionPerformed(ActionEvent event) {
      dataSet.cancel();
      dataSet.reset();
      buildTree();
      dirty = false;
      showStatus();
    }
  }

  /**
   * User object of each tree node; JTree shows its toString, so text is cached and must be
   * refreshed when the row's ID or name changes.
   */
  private class CategoryNode {
    String id;

    String text;

    CategoryNode() {
    }

    @Override public String toString() {
      return this.text;
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Closing through the event runs the same unsaved-changes prompt as the frame's own close
     * button.
     */
    @Override public void actionPerformed(ActionEvent event) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DataSetEditListener extends EditAdapter {
    @Override public void updating(DataSet dataSet, ReadWriteRow newRow,
        ReadRow oldRow) throws Exception {
      // Validation is skipped while syncing. Posts made while syncing therefore are not validated
      // here.
      if (syncing) {
        return;
      }

      // DATA CHECK

      validateRow(newRow, oldRow);
    }

    @Override public void adding(DataSet dataSet, ReadWriteRow newRow)
        throws Exception {
      // DATA CHECK

      validateRow(newRow, null);
    }

    @Override public void modifying(DataSet dataSet) {
      // Only the first change of a clean frame sets dirty and refreshes the status, so typing does
      // not recompute it on every keystroke.
      if (dirty) {
        return;
      }
      dirty = true;
      showStatus();
    }
  }

  private class DataSetLoadListener implements LoadListener {
    /**
     * A finished load means the rows match the server, so dirty clears before the tree is rebuilt.
     */
    @Override public void dataLoaded(LoadEvent event) {
      dirty = false;
      buildTree();
      showStatus();
    }
  }

  private class DataSetProdCatIdColumnChangeListener
    extends ColumnChangeAdapter {
    @Override public void changed(DataSet dataSet, Column column,
        Variant variant) {
      if (syncing) {
        return;
      }

      // Only when the dataset reports the status tested here is the typed ID copied into
      // currentNode, the node addNewNode created.
      if (dataSet.getStatus() == 4) {
        currentNode.id = variant.getString();
      }

      // The label is rebuilt from the current row, which already holds the new value when changed
      // runs.
      refreshNodeText();
    }
  }

  private class DataSetProdCatNameColumnChangeListener
    extends ColumnChangeAdapter {
    @Override public void changed(DataSet dataSet, Column column,
        Variant variant) {
      if (syncing) {
        return;
      }

      refreshNodeText();
    }
  }

  private class DataSetStoreListener implements StoreListener {
    /**
     * A successful store clears dirty, which the closing cleaner checks before it disposes.
     */
    @Override public void dataStored(StoreEvent event) {
      dirty = false;
      showStatus();
    }
  }

  private class DeleteItemAction extends AbstractAction {
    DeleteItemAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/delete.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    /**
     * Deletes the selected category and all its descendants, then saves at once, so a delete does
     * not wait for the Save button.
     */
    @Override public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryTree
          .getLastSelectedPathComponent();

      if (node == null) {
        return;
      }

      DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node
          .getParent();

      // The root has no parent, so it cannot be deleted.
      if (parentNode == null) {
        return;
      }

      if (JOptionPane.showConfirmDialog(ProductCategoryFrame.this,
            DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"), getTitle(),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<>();

      collectNodes(node, nodes);
      // Muted while rows are located and deleted, so no listener reacts to each cursor move or
      // deletion.
      syncing = true;
      dataSet.enableDataSetEvents(false);

      try {
        // An unposted new row is cancelled first instead of being posted along with the deletes.
        if (dataSet.isEditingNewRow()) {
          dataSet.cancel();
        }

        DataRow keyRow = new DataRow(dataSet, "PROD_CAT_ID");

        for (Iterator<DefaultMutableTreeNode> iterator = nodes.iterator(); iterator.hasNext(); ) {
          DefaultMutableTreeNode currentNode = iterator.next();
          String id = ((CategoryNode) currentNode.getUserObject()).id;

          keyRow.setString("PROD_CAT_ID", id);
          // A node whose row is not found is skipped in the dataset, but its map entry is still
          // removed.
          if (dataSet.locate(keyRow, 32)) {
            dataSet.deleteRow();
          }
          nodeMap.remove(id);
        }
      } finally {
        syncing = false;
        dataSet.enableDataSetEvents(true);
      }

      // The sibling is chosen before removal: with children X, Y, Z, deleting Y selects Z,
      // deleting Z selects Y.
      DefaultMutableTreeNode nextNode = node.getNextSibling();

      if (nextNode == null) {
        nextNode = node.getPreviousSibling();
      }
      parentNode.remove(node);
      ((DefaultTreeModel) categoryTree.getModel()).reload();
      // The parent is selected first, so it stays selected when no sibling exists.
      if (!parentNode.isRoot()) {
        categoryTree.setSelectionPath(new TreePath(parentNode.getPath()));
      }
      if (nextNode != null) {
        categoryTree.setSelectionPath(new TreePath(nextNode.getPath()));
      }
      dataSet.cancel();
      // dirty follows the dataset's pending changes, and the save below sends the deletions.
      dirty = dataSet.changesPending();
      saveAction.actionPerformed(new ActionEvent(saveAction,
          0, (String) saveAction.getValue(ACTION_COMMAND_KEY)));
      showStatus();
    }
  }

  private class DetailDataSetDataChangeListener extends DataChangeAdapter {
    @Override public void dataChanged(DataChangeEvent event) {
      // Once dirty, events with the ID tested here return early; all other data changes set dirty
      // and refresh the status.
      if (dirty && event.getID() == 3) {
        return;
      }
      dirty = true;
      showStatus();
    }
  }

  private class ListTreeMouseListener extends MouseAdapter {
    @Override public void mouseClicked(MouseEvent event) {
      // In select mode a double-click on a leaf acts as pressing the select button.
      if ((event.getClickCount() >= 2) && selectMode) {
        TreePath path = categoryTree.getSelectionPath();

        if (path != null) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
              .getLastPathComponent();

          if (node.isLeaf()) {
            selectButton.doClick();
          }
        }
      }
    }
  }

  private class ListTreeTreeSelectionListener implements TreeSelectionListener {
    /**
     * For a user selection, posts any pending edit, updates the previous node's cached ID and
     * label, then locates the new node's row so the fields show it.
     */
    @Override public void valueChanged(TreeSelectionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryTree
          .getLastSelectedPathComponent();

      if (node == null) {
        return;
      }

      if (!syncing) {
        if (dataSet.isEditing()) {
          try {
            dataSet.post();
            syncing = true;
            try {

              if (event.getOldLeadSelectionPath() != null) {
                // The cursor has not moved yet, so formatNodeText and getString still read the row
                // just posted, which belongs to the old node.
                CategoryNode nodeObj = (CategoryNode) ((DefaultMutableTreeNode) event
                    .getOldLeadSelectionPath().getLastPathComponent())
                    .getUserObject();

                nodeObj.text = formatNodeText();
                nodeObj.id = dataSet.getString("PROD_CAT_ID");
              }
            } finally {
              syncing = false;
            }
          } catch (DataSetException exception) {
            // On a failed post the old node is reselected under syncing, so this listener does not
            // run again and the cursor stays on the row with the error.
            if (event.getOldLeadSelectionPath() != null) {
              syncing = true;
              try {
                categoryTree.setSelectionPath(event.getOldLeadSelectionPath());
              } finally {
                syncing = false;
              }
            }
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners()
                              .dispatch(new ExceptionEvent(dataSet, null,
                    exception));
              return;
            } else {
              throw exception;
            }
          }
        }

        String id = ((CategoryNode) node.getUserObject()).id;
        DataRow keyRow = new DataRow(dataSet, "PROD_CAT_ID");

        keyRow.setString("PROD_CAT_ID", id);
        // Moves the cursor to the selected node's row, which the bound fields then show.
        dataSet.locate(keyRow, 32);
      }
    }
  }

  private class NewItemAction extends AbstractAction {
    NewItemAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
          DataModel.getDefault().getCaption("ITEM")), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/add.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
        MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
          DataModel.getDefault().getCaption("ITEM")));
    }

    /**
     * Adds a sibling of the selected node under its parent; a selected top-level node has the root
     * as parent, so the new row gets level 1.
     */
    @Override public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryTree
          .getLastSelectedPathComponent();

      if (node != null) {
        node = (DefaultMutableTreeNode) node.getParent();
      }

      // With no selection the root is used only when the tree has no rows; otherwise nothing is
      // added.
      if (node == null) {
        if (categoryTree.getRowCount() == 0) {
          node = (DefaultMutableTreeNode) categoryTree.getModel().getRoot();
        } else {
          return;
        }
      }
      addNewNode(node);
    }
  }

  private class NewSubItemAction extends AbstractAction {
    NewSubItemAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
          DataModel.getDefault().getCaption("SUB_ITEM")), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
        MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
          DataModel.getDefault().getCaption("SUB_ITEM")));
    }

    /**
     * Adds a child of the selected node, one level below it; with no selection nothing happens.
     */
    @Override public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryTree
          .getLastSelectedPathComponent();

      if (node == null) {
        return;
      }
      addNewNode(node);
    }
  }

  private class ProductCategoryBean implements RecordSetReader,
                                               DeltaRecordSetWriter {
    ProductCategoryBean() {
    }

    /**
     * Loads every category row from the remote service, filtered by level when filterLevel is set;
     * a false result raises RemoteException with the service's message.
     */
    public RecordSet read() throws InterruptedException, RemoteException {
      VariantHolder resultHolder = new VariantHolder();

      // Preset to an empty record set before the service call fills it.
      resultHolder.value = new TransientRecordSet();

      VariantHolder messageHolder = new VariantHolder();
      RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
      ProductCategory productCategory = (ProductCategory) proxy.newStub(ProductCategory.class);

      // A new condition tree is built on each read with an AND root and one leaf comparing
      // PROD_CAT_LVL with filterLevel.
      if (filterLevel != -1) {
        filterTree = new ConditionTree();
        filterTree.clear();
        filterTree.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode condition = new ConditionLeafNode("PROD_CAT_LVL",
            1, "=");

        condition.setNumber(new BigDecimal(filterLevel));
        filterTree.addChildLast(filterTree.getRoot(), condition);
      }

      HashMap condMap = new HashMap();

      condMap.put("filter", filterTree);
      if (!productCategory.list(condMap, resultHolder, messageHolder)) {
        throw new RemoteException((String) messageHolder.value);
      }

      return (RecordSet) resultHolder.value;
    }

    /**
     * Sends the dataset's delta to the service's flush and returns the delta it sends back; a
     * false result raises RemoteException with the service's message.
     */
    public DeltaRecordSet write(DeltaRecordSet data)
        throws InterruptedException, RemoteException {
      VariantHolder resultHolder = new VariantHolder();
      VariantHolder messageHolder = new VariantHolder();
      RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
      ProductCategory productCategory = (ProductCategory) proxy.newStub(ProductCategory.class);

      if (!productCategory.flush(data, resultHolder, messageHolder)) {
        throw new RemoteException((String) messageHolder.value);
      } else {
        return (DeltaRecordSet) resultHolder.value;
      }
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Reloads through the provider; the load listener then rebuilds the tree, and showStatus keeps
     * this disabled while dirty.
     */
    @Override public void actionPerformed(ActionEvent event) {
      dataSet.refresh();
    }
  }

  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
          SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    /**
     * Posts the row being edited, so its validation runs, before saveChanges sends all pending
     * changes through the resolver.
     */
    @Override public void actionPerformed(ActionEvent event) {
      try {
        dataSet.post();
      } catch (DataSetException exception) {
        // A failed post is given to the registered exception listeners and nothing is saved; with
        // no listeners it propagates.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
                          .dispatch(new ExceptionEvent(dataSet, null,
                  exception));
          return;
        } else {
          throw exception;
        }
      }
      dataSet.saveChanges();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
      this.putValue(
        SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource("com/jalratro/workbench/resources/buttons/select.png")));
      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
    }

    /**
     * Copies the rows of the chosen nodes into selections and closes the frame; if none match,
     * selections is reset to null and the frame stays open.
     */
    @Override public void actionPerformed(ActionEvent event) {
      TreePath[] paths = null;

      if (checkMode) {
        // Check mode takes the checked paths from the manager; otherwise only the single selected
        // path is used.
        paths = checkTreeManager.getSelectionPaths((multiSelect ? 2 : 1));
      } else {
        TreePath path = categoryTree.getSelectionPath();

        if (path != null) {
          paths = new TreePath[] {path};
        }
      }

      if ((paths == null) || (paths.length == 0)) {
        return;
      }

      RecordSet recordSet = new RecordSet();

      // The whole dataset is snapshotted into a RecordSet so rows can be found by ID and cloned
      // without moving the cursor.
      DataSetHelper.saveToRecordSet(dataSet, recordSet, true, null);
      selections = new RecordSet(recordSet.getFormat());
      selections.setTrace(false);

      for (TreePath path : paths) {
        int index = recordSet.locate(0, "PROD_CAT_ID",
            ((CategoryNode) ((DefaultMutableTreeNode) path.getLastPathComponent())
              .getUserObject()).id, 0);

        if (index >= 0) {
          // Each record is cloned into selections, so the result does not share records with the
          // snapshot.
          selections.append((Record) recordSet.getRecord(index).clone());
        }
      }
      if (selections.recordCount() > 0) {
        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
      } else {
        selections = null;
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * On first open, runs the maximum level fetch and permission checks in the wire worker, then
     * loads the data if viewing is allowed.
     */
    @Override public void internalFrameOpened(InternalFrameEvent event) {
      if (!firstOpen) {
        return;
      }

      // Attaches the worker to the desktop with the bottom panel as its area; the toolbar and
      // split pane are passed along as well.
      wireWorker.attachDesktop(getTitle(), 3,
        bottomContentPanel, new Component[] {
          toolBar, splitPane
        });
      ((RecordSetProvider) dataSet.getProvider()).setEnabled(true);

      // Records the data-aware components bound to dataSet into dataAwareStates, which showStatus
      // later enables or disables.
      HashMap hm = new HashMap();

      hm.put(dataSet, dataAwareStates);
      DataSetHelper.listDataAwareComponents(getContentPane(), hm);
      DataSetExceptionAdapter.getDefaultAdapter()
                             .registerDataSets(new DataSet[] {dataSet},
        ProductCategoryFrame.this);

      // The hook, corrector and resumer each clear all three callbacks before acting, so only one
      // of them acts on this start; they must be set before start().
      wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            firstOpen = false;

            boolean resultOK = true;

            try {
              setLevelText(result);
            } catch (Exception exception) {
              resultOK = false;
              JOptionPane.showMessageDialog(ProductCategoryFrame.this,
                ExceptionFormat.format(exception), getTitle(),
                JOptionPane.ERROR_MESSAGE);
            }
            // The frame stays open only with view permission and a readable level; the first
            // refresh runs later on the event thread, after the hook returns.
            if (canView && resultOK) {
              showStatus();

              SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    refreshAction.actionPerformed(new ActionEvent(refreshAction,
                        0,
                        (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                  }
                });
            } else {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          }
        });
      // A failing worker, or a resume, closes the frame.
      wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable exception) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
      wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
      // The level value fetched first becomes the result passed to the hook; the permission checks
      // run after it.
      wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object result = fetchMaxLevel();

            loadPermissions();
            return result;
          }
        });
      wireWorker.start();
    }

    /**
     * A dirty frame asks before closing: result 0 saves and leaves disposal to the cleaner, result
     * 1 interrupts the worker and disposes without saving, and other results keep the frame open.
     */
    @Override public void internalFrameClosing(InternalFrameEvent event) {
      if (dirty) {
        switch (JOptionPane.showConfirmDialog(ProductCategoryFrame.this,
          DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(),
          JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
          case 0:
            // The cleaner disposes only when dirty was cleared, so a failed save leaves the frame
            // open with the edits intact.
            wireWorker.setCleaner(new WireWorker.Cleaner() {
                public void clean() {
                  wireWorker.setCleaner(null);
                  if (!dirty) {
                    dispose();
                  }
                }
              });
            saveAction.actionPerformed(new ActionEvent(saveAction,
                0,
                (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
            break;
          case 1:
            wireWorker.interrupt();
            dispose();
            break;
          case 2:
            break;
          default:
            break;
        }
      } else {
        wireWorker.interrupt();
        dispose();
      }
    }

    /**
     * If the toolbar's top-level ancestor is a Window it is disposed as well, then the dataset is
     * deregistered from the exception adapter, undoing the registration made at first open.
     */
    @Override public void internalFrameClosed(InternalFrameEvent event) {
      Container container = toolBar.getTopLevelAncestor();

      if ((container instanceof Window)) {
        ((Window) container).dispose();
      }
      DataSetExceptionAdapter.getDefaultAdapter()
                             .deregisterDataSets(new DataSet[] {dataSet});
    }
  }
}
