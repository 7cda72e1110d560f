/*
 * Lets a user pick product document lines in a modal dialog and returns the chosen rows as a
 * RecordSet, or null when the dialog is closed without selecting. The static select entry points
 * find an owner window, copy the caller's bound condition tree, lookup key and flags into a new
 * dialog, then block on setVisible. On first open a VisibleWireWorker fetches the picklist sources
 * in the background, and its hook fills the lookup data sets, builds the condition and sort items,
 * adds any status condition and binds the value pickers. RefreshAction sends the bound tree, the
 * user's filter, the sort and a row cap to a remote list service and loads the answer into
 * listDataSet, where the shield filter hides rows locally. In stepping mode rows move between
 * listDataSet and selectedDataSet, and SelectAction turns the selected list or the table selection
 * into the result before disposing the dialog.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.product.document.intf.ProductBxi;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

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

/**
 * 商品票据行数据选择窗。
 *
 */
public class ProductBxiSelectDialog extends JDialog {

  /**
   * Resource bundle named Res in this class's own package; in the shown code only the dialog title
   * is read from it.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(ProductBxiSelectDialog.class.getPackage().getName()
          + ".Res");

  /**
   * The actions are created together with the dialog, before setUpDialog calls buildComponents, so
   * the buttons and the hot-key bindings can share these same instances.
   */
  private MoveLeftAction moveLeftAction = new MoveLeftAction();

  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();

  private MoveRightAction moveRightAction = new MoveRightAction();

  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

  private CancelAction cancelAction = new CancelAction();

  private AdvancedSelectAction advancedSelectAction = new AdvancedSelectAction();

  private BulkAction bulkAction = new BulkAction();

  private MarkAllAction markAllAction = new MarkAllAction();

  private SelectAction selectAction = new SelectAction();

  private RefreshAction refreshAction = new RefreshAction();

  /**
   * The two mode radios are added to this group, so they are mutually exclusive; simpleModeRadio
   * starts selected and the advanced radio takes over when clicked.
   */
  private ButtonGroup buttonGroup = new ButtonGroup();

  private JPanel modePanel;

  private JRadioButton advancedModeRadio;

  private JRadioButton simpleModeRadio;

  private SortListPanel sortListPanel;

  /**
   * Advanced-mode editors: RefreshAction reads the condition tree and the sort list from these two
   * panels only while the advanced radio is selected.
   */
  private ConditionTreePanel conditionTreePanel;

  /**
   * Holds the condition tree panel on the left and the sort panel on the right; it stays hidden
   * until the advanced mode radio is chosen.
   */
  private JSplitPane splitPane;

  private JPanel searchButtonPanel;

  private JPanel searchContentPanel;

  private JPanel searchPanel;

  private JPanel spacerPanel;

  private JPanel southPanel;

  private JButton cancelButton;

  private JButton markAllButton;

  private JPanel lowerSpacerPanel;

  private JButton selectButton;

  private JPanel mainPanel;

  private JButton refreshButton;

  /**
   * Simple-mode filter built over listDataSet's columns. Its field layout is loaded from saved
   * configuration, and in simple mode RefreshAction builds its filter tree from it.
   */
  private DataSetFilterPanel simpleFilterPanel;

  /**
   * Shows listDataSet. select sets its selection mode, and SelectAction and the move actions all
   * read its current selection.
   */
  private JdbTable listTable;

  private TableScrollPane listScrollPane;

  private JPanel buttonPanel;

  private JPanel listContainerPanel;

  private JPanel footerPanel;

  private JLabel maxRowsLabel;

  /**
   * Upper limit on rows. Its value is sent to the server as maxRows and is also passed to the
   * loader when the answer arrives.
   */
  private JSpinner maxRowsSpinner;

  private JLabel rowCountCaption;

  private JLabel rowCountLabel;

  /**
   * Local filter on rows that are already loaded. ListDataSetRowFilterListener asks it whether
   * each row should be shown.
   */
  private DataSetFilterPanel shieldFilterPanel;

  /**
   * Wraps the selected list and the move buttons; only stepping mode makes it visible.
   */
  private JPanel selectedContainer;

  private JPanel selectedListPanel;

  private TableScrollPane selectedScrollPane;

  private JdbTable selectedTable;

  private JPanel selectedSouthPanel;

  private JPanel selectedCountPanel;

  private JLabel selectedCountCaption;

  private JLabel selectedCountLabel;

  private JPanel moveButtonPanel;

  private JButton moveLeftButton;

  private JButton moveAllLeftButton;

  private JButton moveRightButton;

  private JButton moveAllRightButton;

  private JCheckBox advancedCheckBox;

  private JCheckBox bulkCheckBox;

  /**
   * Lookup data sets that serve as picklist sources for the display columns of listDataSet. They
   * are created empty in buildComponents and filled by applyLookupSets.
   */
  private StorageDataSet specDataSet;

  private StorageDataSet specGroupDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet brandDataSet;

  /**
   * Rows returned by the latest refresh. The column layout defined in buildComponents is also the
   * format a normal-mode selection is returned in.
   */
  private StorageDataSet listDataSet;

  private StorageDataSet codeDescDataSet;

  private StorageDataSet satDataSet;

  /**
   * Stepping-mode basket with the same structure as listDataSet. It is read-only, except that
   * moveSelectedRows briefly turns inserts on.
   */
  private StorageDataSet selectedDataSet;

  /**
   * Lookup key and value handed unchanged to listEr on every refresh; the plain select overloads
   * leave both null.
   */
  private String lookupKey = null;

  private Object lookupValue = null;

  /**
   * The bound condition, sent as "bound" with every refresh. It starts empty and receives a copy
   * of the caller's tree, plus the status leaf when inactive products are shielded.
   */
  private ConditionTree conditionTree = new ConditionTree();

  /**
   * Caller-supplied start values for the simple filter, plus the bulk flag. It may be null, and
   * each reader checks for that first.
   */
  private HashMap<String, Object> searchValues = null;

  /**
   * Set only from the BULK_BXI_ENABLED search value; it decides whether bulk mode is offered at
   * all.
   */
  private boolean bulkEnabled = false;

  /**
   * When true, the first-open hook queues one refresh after the lookups have loaded.
   */
  private boolean autoRefresh = false;

  /**
   * Mirrors the stepping check box. It switches refreshState, both mouse listeners and
   * SelectAction between their stepping and normal behaviour.
   */
  private boolean advancedMode = false;

  /**
   * Written on the worker thread in fetchLookupSets and read in applyLookupSets when the hook
   * runs, so the parameter is only read after the worker has finished.
   */
  private boolean shieldInactive = false;

  /**
   * The single background runner shared by the first-open lookup load and every list request;
   * RefreshAction drops a request while it is busy.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * True until the first lookup load hands its result to the hook, which stops the lookups from
   * being fetched a second time.
   */
  private boolean needsLoad = true;

  private boolean multiSelect = false;

  /**
   * The answer handed back to the caller. select resets it to null before showing the dialog, and
   * only SelectAction assigns it.
   */
  private RecordSet result;

  // 最大行数默认值。

  private static int defaultMaxRows = 1000;

  /**
   * Condition items derived from the list columns. applyLookupSets fills this list and bindPickers
   * attaches pickers to it, so bindPickers has to run afterwards.
   */
  private ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();

  /**
   * 选择商品票据行数据。
   *
   * @param parent
   *          父窗口 <code>Component</code> 对象。
   * @param conditionTree
   *          刷新商品票据行数据时使用的条件树 <code>ConditionTree</code> 对象。
   * @param multiSelect
   *          是否允许多行选择标志，如允许多行选择，该参数值为 <code>true</code> ，否则为
   *          <code>false</code>。
   * @param autoRefresh
   *          是否自动刷新标志；如需要自动刷新商品票据行数据，该参数值为 <code>true</code> ，否则为
   *          <code>false</code>。
   * @return 返回选择的记录集 <code>RecordSet</code> 对象。
   */
  public static RecordSet select(Component parent, ConditionTree conditionTree,
      boolean multiSelect, boolean autoRefresh) {
    // Delegates with no search values, so the bulk check box stays hidden and the simple filter
    // gets only its default status value, where it has that field.
    return select(parent, conditionTree, null, multiSelect, autoRefresh);
  }

  /**
   * 选择商品票据行数据。
   *
   * @param parent
   *          父窗口 <code>Component</code> 对象。
   * @param conditionTree
   *          刷新商品票据行数据时使用的条件树 <code>ConditionTree</code> 对象。
   * @param searchValues
   *          搜索值数组 <code>HashMap<String, Object></code> 对象。
   * @param multiSelect
   *          是否允许多行选择标志，如允许多行选择，该参数值为 <code>true</code> ，否则为
   *          <code>false</code>。
   * @param autoRefresh
   *          是否自动刷新标志；如需要自动刷新商品票据行数据，该参数值为 <code>true</code> ，否则为
   *          <code>false</code>。
   * @return 返回选择的记录集 <code>RecordSet</code> 对象。
   */
  public static RecordSet select(Component parent, ConditionTree conditionTree,
      HashMap<String, Object> searchValues, boolean multiSelect,
      boolean autoRefresh) {
    // Delegates with null for the lookup key and value; listEr then receives those nulls on every
    // refresh.
    return select(parent, null, null, conditionTree, searchValues, multiSelect,
        autoRefresh);
  }

  /**
   * 选择自动转档商品票据行数据。
   *
   * @param parent
   *          父窗口 <code>Component</code> 对象。
   * @param erCode
   *          <code>String</code> 对象。
   * @param erDocId
   *          <code>Object</code> 对象。
   * @param conditionTree
   *          刷新自动转档商品票据行数据时使用的条件树 <code>ConditionTree</code> 对象。
   * @param multiSelect
   *          是否允许多行选择标志，如允许多行选择，该参数值为 <code>true</code> ，否则为
   *          <code>false</code> 。
   * @param autoRefresh
   *          是否自动刷新标志；如需要自动刷新自动转档商品票据行数据，该参数值为 <code>true</code> ，否则为
   *          <code>false</code> 。
   * @return 返回选择的记录集 <code>RecordSet</code> 对象。
   */
  public static RecordSet selectEr(Component parent, String erCode,
      Object erDocId, ConditionTree conditionTree, boolean multiSelect,
      boolean autoRefresh) {
    // Delegates with no search values, so bulk mode is not offered.
    return selectEr(parent, erCode, erDocId, conditionTree, null, multiSelect,
        autoRefresh);
  }

  /**
   * 选择自动转档商品票据行数据。
   *
   * @param parent
   *          父窗口 <code>Component</code> 对象。
   * @param erCode
   *          <code>String</code> 对象。
   * @param erDocId
   *          <code>Object</code> 对象。
   * @param conditionTree
   *          刷新自动转档商品票据行数据时使用的条件树 <code>ConditionTree</code> 对象。
   * @param searchValues
   *          搜索值数组 <code>HashMap<String, Object></code> 对象。
   * @param multiSelect
   *          是否允许多行选择标志，如允许多行选择，该参数值为 <code>true</code> ，否则为
   *          <code>false</code> 。
   * @param autoRefresh
   *          是否自动刷新标志；如需要自动刷新自动转档商品票据行数据，该参数值为 <code>true</code> ，否则为
   *          <code>false</code> 。
   * @return 返回选择的记录集 <code>RecordSet</code> 对象。
   */
  public static RecordSet selectEr(Component parent, String erCode,
      Object erDocId, ConditionTree conditionTree,
      HashMap<String, Object> searchValues, boolean multiSelect,
      boolean autoRefresh) {
    // Follows the same path as select; only the lookup key and value differ from the plain
    // variants.
    return select(parent, erCode, erDocId, conditionTree, searchValues,
        multiSelect, autoRefresh);
  }

  /**
   * Finds the nearest Dialog or Frame above the parent to own the modal dialog. It has no owner
   * when none is found. The call blocks until the dialog closes. It returns null on cancel and
   * otherwise the chosen rows.
   */
  public static RecordSet select(Component parent,
      String erCode, Object erDocId, ConditionTree conditionTree,
      HashMap<String, Object> searchValues, boolean multiSelect,
      boolean autoRefresh) {
    ProductBxiSelectDialog dialog;
    // A null parent gives a dialog with no owner.
    if (parent == null) {
      dialog = new ProductBxiSelectDialog();
    } else if (parent instanceof java.awt.Dialog) {
      dialog = new ProductBxiSelectDialog((java.awt.Dialog) parent);
    } else if (parent instanceof java.awt.Frame) {
      dialog = new ProductBxiSelectDialog((java.awt.Frame) parent);
    } else {
      // For any other component, walk up the container chain to the first Dialog or Frame. For
      // example, a table inside a panel inside a Frame gets that Frame as its owner.
      Container owner = parent.getParent();
      while (owner != null
          && !(owner instanceof java.awt.Dialog || owner instanceof java.awt.Frame)) {
        owner = owner.getParent();
      }
      if (owner != null) {
        if (owner instanceof java.awt.Dialog) {
          dialog = new ProductBxiSelectDialog((java.awt.Dialog) owner);
        } else {
          dialog = new ProductBxiSelectDialog((java.awt.Frame) owner);
        }
      } else {
        dialog = new ProductBxiSelectDialog();
      }
    }
    // Placed relative to whatever window getParent returns once the owner has been chosen.
    dialog.setLocationRelativeTo(dialog.getParent());
    if (conditionTree != null) {
      // The caller's tree is copied by marshalling, so the status node added later never changes
      // the caller's object.
      dialog.conditionTree.unmarshal(conditionTree.marshal());
    }
    {
      // Stored for the remote listEr call that runs on the worker thread.
      dialog.lookupKey = erCode;
      dialog.lookupValue = erDocId;
    }
    // Stored even when null; the filter initializer and the bulk check both test for null before
    // reading it.
    dialog.searchValues = searchValues;
    if (searchValues != null) {
      // The "BULK_BXI_ENABLED" entry decides whether the bulk check box and the bulk columns in
      // the selected list are shown.
      dialog.bulkEnabled = Boolean.TRUE.equals(searchValues.get("BULK_BXI_ENABLED"));
    }
    // Without bulk support the bulk size columns are hidden in the selected list for the whole
    // life of the dialog.
    if (!dialog.bulkEnabled) {
      dialog.selectedDataSet.getColumn("BLK_SPEC_NUM").setVisible(0);
      dialog.selectedDataSet.getColumn("BLK_SPEC_NAME").setVisible(0);
    }
    // In the list the bulk columns always start hidden. BulkAction shows them only while bulk mode
    // is on.
    dialog.listDataSet.getColumn("BLK_SPEC_NUM").setVisible(0);
    dialog.listDataSet.getColumn("BLK_SPEC_NAME").setVisible(0);
    dialog.bulkCheckBox.setVisible(dialog.bulkEnabled);
    dialog.multiSelect = multiSelect;
    // Multi-select lets the user pick any set of rows in the list; otherwise the table allows one
    // row, and SelectAction then returns a single record.
    if (multiSelect) {
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    // The stepping check box is shown only for multi-select, so a user can reach stepping mode
    // only in a multi-select dialog.
    dialog.advancedCheckBox.setVisible(multiSelect);
    // When the system parameter asks for it, stepping mode is switched on through doClick, so the
    // same action code runs as for a user click.
    if (multiSelect
        && BoolStr.getBoolean(SysParameterHelper
            .getValue("PRODUCT_CLASS_STEPPING_SELECT_BY_DEFAULT"))) {
      dialog.advancedCheckBox.requestFocus();
      dialog.advancedCheckBox.doClick();
    }
    // Cleared before the dialog is shown, so any way of closing other than SelectAction leaves
    // null.
    dialog.result = null;
    // Stored before setVisible, so it is already set when windowOpened starts the lookup load and
    // its hook reads the flag.
    dialog.autoRefresh = autoRefresh;
    // Modal, so this blocks until SelectAction or CancelAction disposes the dialog.
    dialog.setVisible(true);

    // Null unless SelectAction ran before the dialog was disposed.
    return dialog.result;
  }

  /**
   * Select needs a selected list row, or in stepping mode at least one row in the selected list.
   * Select all needs multi-select and a non-empty list.
   */
  private void refreshState() {
    boolean selectEnabled = listTable.getSelectedRowCount() > 0;
    if (multiSelect && advancedMode) {
      selectEnabled = selectedTable.getRowCount() > 0;
    }
    // Select all is enabled only for multi-select, and only when the list holds at least one row.
    boolean markAllEnabled = multiSelect && listDataSet.getRowCount() > 0;
    selectAction.setEnabled(selectEnabled);
    markAllAction.setEnabled(markAllEnabled);

    // 左移按钮设置：

    if (listDataSet.getRowCount() == 0 || !listDataSet.isOpen()) {
      moveLeftButton.setEnabled(false);
      moveAllLeftButton.setEnabled(false);
    } else {
      moveLeftButton.setEnabled(true);
      moveAllLeftButton.setEnabled(true);
    }

    // 右移按钮设置：

    if (selectedDataSet.getRowCount() == 0 || !selectedDataSet.isOpen()) {
      moveRightButton.setEnabled(false);
      moveAllRightButton.setEnabled(false);
    } else {
      moveRightButton.setEnabled(true);
      moveAllRightButton.setEnabled(true);
    }

    // 当前列表行数：

    rowCountLabel.setText(listDataSet.rowCount() + "");

    // 已选择商品票据行数据行数：

    selectedCountLabel.setText(selectedDataSet.rowCount() + "");
  }

  /**
   * Moves the rows selected in fromTable into toDataSet, then deletes them from the source.
   * Nothing happens when no row is selected. The button states and counters are refreshed
   * afterwards.
   */
  private void moveSelectedRows(JdbTable fromTable, DataSet toDataSet) {
    if (fromTable.getSelectedRow() < 0) {
      return;
    }
    DataSet fromDataSet = fromTable.getDataSet();
    // Visible row indexes in the order the table shows them; the loop below reads each one into
    // fromRow.
    int[] rows = fromTable.getSelectedRows();
    // Reusable buffers: fromRow holds each source row, and toRow carries the copy into the target.
    DataRow fromRow = new DataRow(fromDataSet);
    DataRow toRow = new DataRow(toDataSet);
    // The target may be read-only (selectedDataSet is created with inserts disabled). Inserts are
    // opened only for this move, and the original setting is put back after posting.
    boolean locked = toDataSet.isEnableInsert();
    if (!locked) {
      toDataSet.setEnableInsert(true);
    }
    // The lookup key follows the bulk check box. Bulk rows are matched by BLK_SPEC_ID, and the
    // rest by SAT_ID.
    DataRow lookupRow = new DataRow(toDataSet, new String[] { "PROD_CLS_ID",
        "COLOR_ID", "EDITION", bulkCheckBox.isSelected() ? "BLK_SPEC_ID"
            : "SAT_ID" });
    // Each selected row fills the lookup key with its product, color and edition, plus either
    // BLK_SPEC_ID or SAT_ID.
    for (int row : rows) {
      fromDataSet.getDataRow(row, fromRow);
      lookupRow.setBigDecimal("PROD_CLS_ID", fromRow
          .getBigDecimal("PROD_CLS_ID"));
      lookupRow.setBigDecimal("COLOR_ID", fromRow.getBigDecimal("COLOR_ID"));
      lookupRow.setString("EDITION", fromRow.getString("EDITION"));
      if (bulkCheckBox.isSelected()) {
        lookupRow.setBigDecimal("BLK_SPEC_ID", fromRow
            .getBigDecimal("BLK_SPEC_ID"));
      } else {
        lookupRow.setBigDecimal("SAT_ID", fromRow.getBigDecimal("SAT_ID"));
      }
      // Rows already in the target with the same product, color, edition and size (or bulk spec)
      // are skipped, so moving the same line twice never duplicates it. Only the source copy is
      // removed in that case.
      if (!toDataSet.locate(lookupRow, Locate.FIRST)) {
        // The copy is appended, and the cursor moves to the last row so the target table shows the
        // newest entry.
        fromRow.copyTo(toRow);
        toDataSet.addRow(toRow);
        toDataSet.last();
      }
    }
    // Internal row ids are collected before any delete, because deleting by visible index would
    // shift the later indexes. With rows {2, 5}, deleting row 2 first would make the old row 5
    // become row 4.
    long[] selectedRowIndexes = new long[rows.length];
    for (int i = 0; i < rows.length; i++) {
      fromDataSet.goToRow(rows[i]);
      selectedRowIndexes[i] = fromDataSet.getInternalRow();
    }
    for (long rowIndex : selectedRowIndexes) {
      fromDataSet.goToInternalRow(rowIndex);
      fromDataSet.deleteRow();
    }
    // Both sides are posted once, after every insert and delete, and only then is the target's
    // insert setting put back.
    fromDataSet.post();
    toDataSet.post();
    if (!locked) {
      toDataSet.setEnableInsert(false);
  	}
    // Updates the button states and both row counters for the new contents.
    refreshState();
  }

  /**
   * Selects every row of the table and moves them through moveSelectedRows. An empty table is left
   * alone.
   */
  private void moveAllRows(JdbTable fromTable, DataSet toDataSet) {
    if (fromTable.getRowCount() <= 0) {
      return;
    }
    // Selecting every row first lets the normal move path handle the whole table, including the
    // duplicate check and the delete.
    fromTable.selectAll();
    moveSelectedRows(fromTable, toDataSet);
  }

  private void setUpDialog() {
    // Starting bounds only; pack later resizes the dialog to the preferred sizes set in
    // buildComponents.
    this.setBounds(0, 0, 700, 500);
    // Any failure while building the components or loading the simple filter layout is printed,
    // and setup goes on with the remaining steps.
    try {
      buildComponents();
      simpleFilterPanel.leftGap = 5;
      simpleFilterPanel.bottomGap = 5;
      // The configuration key is the class name with dots turned into slashes, then '#', then the
      // panel name, so the simple and shield panels keep separate saved layouts.
      simpleFilterPanel.loadConfig(listDataSet, ProductBxiSelectDialog.class
          .getName().replace('.', '/')
          + "#" + simpleFilterPanel.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A missing or non-numeric MANDATORY_MAX_ROWS leaves 0, which means no cap.
    int mandatoryMaxRows = 0;
    try {
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper
          .getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception e) {
    }

    // 屏蔽过滤面板：

    shieldFilterPanel.loadConfig(listDataSet, ProductBxiSelectDialog.class
        .getName().replace('.', '/')
        + "#" + shieldFilterPanel.getName());
    // Any change to the shield conditions re-runs the row filter, which hides non-matching rows
    // without fetching them again.
    shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      @Override
      public void filter(ReadRow row) {
        // Refiltering reruns ListDataSetRowFilterListener over the rows already held, so no
        // request goes to the server.
        listTable.getDataSet().refilter();
      }
    });

    // 根据配置参数设定最大行数限制：

    if (mandatoryMaxRows > 0) {
      // The cap also lowers the static default, so later dialogs start from the lowered value too.
      // With a default of 1000 and a cap of 500, the spinner starts at 500 and its range is 1 to
      // 500.
      defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);
      // The spinner's range becomes 1 to the cap, so the user can't type a larger row count.
      SpinnerNumberModel spm = (SpinnerNumberModel) maxRowsSpinner.getModel();
      spm.setMinimum(1);
      spm.setMaximum(mandatoryMaxRows);
    }
    // Without a cap the spinner keeps its model's original range and starts at the current
    // default, 1000 unless an earlier dialog lowered it.
    maxRowsSpinner.setValue(defaultMaxRows);
    // Sizes the dialog to fit its components.
    this.pack();
    String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap<String, String> keyValues = new HashMap<String, String>();
    // DEFAULT_HOT_KEYS is read as "KEY=stroke;KEY=stroke". Empty entries, entries without '=' and
    // entries with nothing after '=' are skipped. For "SL=F5;ES=" only SL is kept.
    if (defaultHotKeys.length() > 0) {
      for (String keyValue : defaultHotKeys.split(";")) {
        if (keyValue.length() == 0 || keyValue.indexOf('=') < 0
            || keyValue.indexOf('=') == keyValue.length() - 1) {
          continue;
        }
        int index = keyValue.indexOf('=');
        // The entry is split at the first '=' only, so a value that holds a second '=' keeps it in
        // the stroke text.
        keyValues.put(keyValue.substring(0, index), keyValue.substring(index + 1));
      }
    }
    // Parallel arrays read with the same index: the action key, its fallback stroke text and the
    // action it fires.
    String[] hotActionKeys = new String[] { "SL", "ES" };
    String[] defaultHotKeyStrings = new String[] { "F9", "ESC" };
    Action[] hotActions = new Action[] { selectAction, cancelAction };
    // The maps belong to the content pane and use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys
    // work wherever focus sits inside the dialog's content.
    InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
    for (int i = 0; i < hotActionKeys.length; i++) {
      String actionKey = hotActionKeys[i];
      String hotKeyString = keyValues.get(actionKey);
      KeyStroke hotKeyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyString);
      // A key that is configured but can't be parsed leaves that action with no hot key. The
      // built-in default (F9 for select, Esc for cancel) applies only when no entry exists.
      if (hotKeyStroke == null) {
        if (hotKeyString != null) {
          continue;
        }
        hotKeyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeyStrings[i]);
      }
      // The action key is also the input map's action name, which links the stroke to the action
      // in the action map.
      inputMap.put(hotKeyStroke, actionKey);
      actionMap.put(actionKey, hotActions[i]);
    }
    // Registers a help key on the root pane under this class's name.
    HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
    // Enter triggers refresh, not select.
    this.getRootPane().setDefaultButton(refreshButton);
  }

  public ProductBxiSelectDialog() {
    // A dialog with no owner; all further setup happens in setUpDialog.
    setUpDialog();
  }

  public ProductBxiSelectDialog(java.awt.Dialog parent) {
    // Owned by the given dialog, with setup run after the super call.
    super(parent);
    setUpDialog();
  }

  public ProductBxiSelectDialog(java.awt.Frame parent) {
    // Owned by the given frame, with setup run after the super call.
    super(parent);
    setUpDialog();
  }

  private void buildComponents() throws Exception {
    // The lookup data sets are created empty so the picklists below can point at them now;
    // applyLookupSets fills them later.
    codeDescDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specGroupDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();

    // listDataSet

    listDataSet = new StorageDataSet();

    // Each column is bound to a TABLE.COLUMN model. Columns set to visible 0 are hidden in the
    // table, yet they stay in every row and in the returned records.
    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");

    Column prodCatId = new Column();
    prodCatId.setVisible(0);
    prodCatId.setModel("PROD_CLS.PROD_CAT_ID");

    Column brandId = new Column();
    brandId.setVisible(0);
    brandId.setModel("PROD_CLS.BRAND_ID");

    Column brandName = new Column();
    // Display value lookup: BRAND_NAME is found in brandDataSet by matching its BRAND_ID against
    // this row's BRAND_ID.
    brandName.setPickList(new PickListDescriptor(brandDataSet,
        new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
        new String[] { "BRAND_ID" }, "BRAND_NAME", true));
    brandName.setModel("BRAND.BRAND_NAME");

    Column gender = new Column();
    gender.setVisible(0);
    gender.setModel("PROD_CLS.GENDER");

    Column model = new Column();
    model.setModel("PROD_CLS.MODEL");

    Column subModel = new Column();
    subModel.setModel("PROD_CLS.SUB_MODEL");

    Column mainStyle = new Column();
    mainStyle.setVisible(0);
    mainStyle.setModel("PROD_CLS.MAIN_STYLE");

    Column assisStyle = new Column();
    assisStyle.setVisible(0);
    assisStyle.setModel("PROD_CLS.ASSIS_STYLE");

    Column subStyle = new Column();
    subStyle.setVisible(0);
    subStyle.setModel("PROD_CLS.SUB_STYLE");

    Column multiEdition = new Column();
    multiEdition.setVisible(0);
    multiEdition.setModel("PROD_CLS.MULTI_EDITION");

    Column multiEditionDesc = new Column();
    // codeDescDataSet serves several description columns; each one is keyed by its own code
    // column, here MULTI_EDITION against CODE.
    multiEditionDesc.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));
    multiEditionDesc.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

    Column edition = new Column();
    edition.setVisible(0);
    edition.setModel("PROD_CLS.EDITION");

    Column editionDesc = new Column();
    // Edition descriptions use their own editionDataSet, filled from the EDITION code list,
    // instead of the shared BOOLEAN code list.
    editionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");

    Column uom = new Column();
    uom.setVisible(0);
    uom.setModel("PROD_CLS.UOM");

    Column qtyDigit = new Column();
    qtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    qtyDigit.setVisible(0);

    Column yearVal = new Column();
    yearVal.setModel("PROD_CLS.YEAR_VAL");

    Column season = new Column();
    season.setVisible(0);
    season.setModel("PROD_CLS.SEASON");

    Column salesDate = new Column();
    salesDate.setVisible(0);
    salesDate.setModel("PROD_CLS.SALES_DATE");

    Column expdDate = new Column();
    expdDate.setVisible(0);
    expdDate.setModel("PROD_CLS.EXPD_DATE");

    Column mktSort = new Column();
    mktSort.setVisible(0);
    mktSort.setModel("PROD_CLS.MKT_SORT");

    Column mktType = new Column();
    mktType.setVisible(0);
    mktType.setModel("PROD_CLS.MKT_TYPE");

    Column outMtrl = new Column();
    outMtrl.setVisible(0);
    outMtrl.setModel("PROD_CLS.OUT_MTRL");

    Column inMtrl = new Column();
    inMtrl.setVisible(0);
    inMtrl.setModel("PROD_CLS.IN_MTRL");

    Column endOfPdn = new Column();
    endOfPdn.setVisible(0);
    endOfPdn.setModel("PROD_CLS.END_OF_PDN");

    Column mfrId = new Column();
    mfrId.setVisible(0);
    mfrId.setModel("PROD_CLS.MFR_ID");

    Column prodStd = new Column();
    prodStd.setVisible(0);
    prodStd.setModel("PROD_CLS.PROD_STD");

    Column prodGrd = new Column();
    prodGrd.setVisible(0);
    prodGrd.setModel("PROD_CLS.PROD_GRD");

    Column stylistId = new Column();
    stylistId.setVisible(0);
    stylistId.setModel("PROD_CLS.STYLIST_ID");

    Column stylistCode = new Column();
    stylistCode.setVisible(0);
    stylistCode.setModel("STYLIST.STYLIST_CODE");

    Column stylistName = new Column();
    stylistName.setVisible(0);
    stylistName.setModel("STYLIST.STYLIST_NAME");

    Column isSample = new Column();
    isSample.setVisible(0);
    isSample.setModel("PROD_CLS.IS_SAMPLE");

    Column isSampleDesc = new Column();
    isSampleDesc.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "IS_SAMPLE" }, "DESCRIPTION", true));
    isSampleDesc.setVisible(0);
    isSampleDesc.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

    Column sampleNum = new Column();
    sampleNum.setVisible(0);
    sampleNum.setModel("PROD_CLS.SAMPLE_NUM");

    Column prodLink = new Column();
    prodLink.setVisible(0);
    prodLink.setModel("PROD_CLS.PROD_LINK");

    Column inputCode = new Column();
    inputCode.setModel("PROD_CLS.INPUT_CODE");

    Column shared = new Column();
    shared.setVisible(0);
    shared.setModel("PROD_CLS.SHARED");

    Column uidAdopted = new Column();
    uidAdopted.setModel("PROD_CLS.UID_ADOPTED");
    uidAdopted.setVisible(0);

    Column uidAdoptedDesc = new Column();
    uidAdoptedDesc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    uidAdoptedDesc.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "UID_ADOPTED" }, "DESCRIPTION", true));

    Column ctrlUnitId = new Column();
    ctrlUnitId.setVisible(0);
    ctrlUnitId.setModel("PROD_CLS.CTRL_UNIT_ID");

    Column ctrlUnitCode = new Column();
    ctrlUnitCode.setVisible(0);
    ctrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

    Column ctrlUnitName = new Column();
    ctrlUnitName.setVisible(0);
    ctrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

    Column seqNum = new Column();
    seqNum.setVisible(0);
    seqNum.setModel("PROD_CLS.SEQ_NUM");

    Column description = new Column();
    description.setVisible(0);
    description.setModel("PROD_CLS.DESCRIPTION");

    Column multiColor = new Column();
    multiColor.setVisible(0);
    multiColor.setModel("PROD_CLS.MULTI_COLOR");

    Column multiColorDesc = new Column();
    multiColorDesc.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));
    multiColorDesc.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

    Column colorId = new Column();
    colorId.setVisible(0);
    colorId.setModel("COLOR.COLOR_ID");

    Column colorCode = new Column();
    // Color code and color name are both looked up from colorDataSet with this row's COLOR_ID.
    colorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCode.setModel("COLOR.COLOR_CODE");

    Column colorName = new Column();
    colorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorName.setModel("COLOR.COLOR_NAME");

    Column multiSpec = new Column();
    multiSpec.setVisible(0);
    multiSpec.setModel("PROD_CLS.MULTI_SPEC");

    Column multiSpecDesc = new Column();
    multiSpecDesc.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
    multiSpecDesc.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

    Column specGrpId = new Column();
    specGrpId.setVisible(0);
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

    Column specGrpName = new Column();
    specGrpName.setPickList(new PickListDescriptor(specGroupDataSet,
        new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" },
        new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
    specGrpName.setVisible(0);
    specGrpName.setModel("SPEC_GRP.SPEC_GRP_NAME");

    Column specId = new Column();
    specId.setVisible(0);
    specId.setModel("SPEC.SPEC_ID");

    Column specCode = new Column();
    specCode.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specCode.setVisible(0);
    specCode.setModel("SPEC.SPEC_CODE");

    Column specNum = new Column();
    specNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    specNum.setVisible(0);
    specNum.setModel("SPEC.SPEC_NUM");

    Column specName = new Column();
    specName.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specName.setVisible(0);
    specName.setModel("SPEC.SPEC_NAME");

    Column stkAdopted = new Column();
    stkAdopted.setVisible(0);
    stkAdopted.setModel("PROD_CLS.STK_ADOPTED");

    Column stkAdoptedDesc = new Column();
    stkAdoptedDesc.setPickList(new PickListDescriptor(codeDescDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "STK_ADOPTED" }, "DESCRIPTION", true));
    stkAdoptedDesc.setVisible(0);
    stkAdoptedDesc.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

    Column prodStatus = new Column();
    prodStatus.setVisible(0);
    prodStatus.setModel("PROD_CLS.PROD_STATUS");

    Column oprId = new Column();
    oprId.setVisible(0);
    oprId.setModel("PROD_CLS.OPR_ID");

    Column oprCode = new Column();
    oprCode.setVisible(0);
    oprCode.setModel("OPR.OPR_CODE");

    Column oprName = new Column();
    oprName.setVisible(0);
    oprName.setModel("OPR.OPR_NAME");

    Column updTime = new Column();
    updTime.setVisible(0);
    updTime.setModel("PROD_CLS.UPD_TIME");

    Column salesMode = new Column();
    salesMode.setVisible(0);
    salesMode.setModel("UNIT_PROD_CLS.SALES_MODE");

    Column rtUnitPrice = new Column();
    rtUnitPrice.setVisible(0);
    rtUnitPrice.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

    Column wsUnitPrice = new Column();
    wsUnitPrice.setVisible(0);
    wsUnitPrice.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

    Column puUnitPrice = new Column();
    puUnitPrice.setVisible(0);
    puUnitPrice.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

    Column vendorId = new Column();
    vendorId.setVisible(0);
    vendorId.setModel("VENDER.VENDER_ID");

    Column vendorCode = new Column();
    vendorCode.setVisible(0);
    vendorCode.setModel("VENDER.VENDER_CODE");

    Column vendorName = new Column();
    vendorName.setVisible(0);
    vendorName.setModel("VENDER.VENDER_NAME");

    Column egnStr = new Column();
    egnStr.setModel("SAT.EGN_STR");
    egnStr.setVisible(0);

    Column satId = new Column();
    satId.setModel("SAT.SAT_ID");
    satId.setVisible(0);

    Column satNum = new Column();
    satNum.setModel("SAT.SAT_NUM");
    // SAT_NUM is the size column shown outside bulk mode; its display value comes from satDataSet
    // by SAT_ID.
    satNum.setPickList(new PickListDescriptor(satDataSet,
        new String[] { "SAT_ID" }, new String[] { "SAT_NUM" },
        new String[] { "SAT_ID" }, "SAT_NUM", true));

    Column satName = new Column();
    satName.setModel("SAT.SAT_NAME");
    satName.setPickList(new PickListDescriptor(satDataSet,
        new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
        new String[] { "SAT_ID" }, "SAT_NAME", true));
    satName.setVisible(0);
    // The size name is hidden and can't be edited.
    satName.setEditable(false);

    Column unitQty = new Column();
    unitQty.setModel("SAT.UNIT_QTY");

    Column blkSpecId = new Column();
    // BLK_SPEC_ID, BLK_SPEC_NUM and BLK_SPEC_NAME share the SPEC model with specId, specNum and
    // specName. They are renamed so both sets can sit in the same data set.
    blkSpecId.setModel("SPEC.SPEC_ID");
    blkSpecId.setColumnName("BLK_SPEC_ID");
    blkSpecId.setVisible(0);

    Column blkSpecNum = new Column();
    blkSpecNum.setModel("SPEC.SPEC_NUM");
    blkSpecNum.setColumnName("BLK_SPEC_NUM");
    blkSpecNum.setEditable(false);
    // The bulk picklists are keyed by BLK_SPEC_ID, which the load listener fills from SPEC_ID in
    // bulk mode.
    blkSpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "BLK_SPEC_ID" }, "SPEC_NUM", true));

    Column blkSpecName = new Column();
    blkSpecName.setModel("SPEC.SPEC_NAME");
    blkSpecName.setColumnName("BLK_SPEC_NAME");
    blkSpecName.setEditable(false);
    blkSpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));

    // This array sets the column order of listDataSet, and the selected list inherits it through
    // cloneDataSetStructure.
    listDataSet.setColumns(new Column[] { prodClsId,
            prodClsCode,
            prodName, brandId, brandName, colorId, colorCode, colorName, edition, editionDesc, egnStr, unitQty, satId, satNum, satName, blkSpecId, blkSpecNum, blkSpecName, prodCatId, gender, model, subModel, mainStyle, assisStyle,
            subStyle, uom, qtyDigit, yearVal, season, salesDate, expdDate, mktSort, mktType, salesMode, outMtrl, inMtrl, endOfPdn, mfrId, prodStd,
            prodGrd, stylistId, stylistCode, stylistName, isSample, sampleNum, stkAdopted, uidAdopted, uidAdoptedDesc, prodLink, inputCode, shared, ctrlUnitId, ctrlUnitCode, ctrlUnitName, seqNum, description, multiColor, multiColorDesc,
            multiSpec, multiSpecDesc, specGrpId, specGrpName, specId, specCode, specNum, specName, multiEdition, multiEditionDesc, prodStatus, oprId, oprCode, oprName, updTime, rtUnitPrice, wsUnitPrice, puUnitPrice, vendorId, vendorCode,
            vendorName });
    // Opened right after the columns are set; the listeners are attached next, before any rows are
    // loaded.
    listDataSet.open();
    // Installs the shield filter that decides which loaded rows are shown.
    listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
    // Runs for every row loaded into listDataSet, before it is shown.
    listDataSet.addLoadRowListener(new LoadRowListener() {
      @Override
      public void loadRow(int row, ReadWriteRow rowBuffer) {
        // In bulk mode each loaded row counts as one unit, and its SPEC_ID is copied into
        // BLK_SPEC_ID. This lets the BLK_SPEC picklists and the duplicate check in
        // moveSelectedRows work on that column.
        if (bulkCheckBox.isSelected()) {
          rowBuffer.setBigDecimal("UNIT_QTY", BigDecimal.ONE);
          rowBuffer.setBigDecimal("BLK_SPEC_ID", rowBuffer
              .getBigDecimal("SPEC_ID"));
        }
      }
    });

    // selectedDataSet

    selectedDataSet = listDataSet.cloneDataSetStructure();
    // The clone shares listDataSet's column names, so moveSelectedRows can copy rows in either
    // direction. Edits stay off, and inserts are only turned on during a move.
    selectedDataSet.setEditable(false);
    selectedDataSet.setEnableInsert(false);

    getContentPane().setLayout(new BorderLayout());
    // Modal, which makes the static select call block until the dialog is disposed.
    this.setModal(true);
    this.setTitle(resourceBundle.getString("PRODUCT_BXI_SELECT"));
    // The window listener starts the lookup load when the dialog first opens.
    this.addWindowListener(new ThisWindowListener());
    selectedContainer = new JPanel();
    GridBagLayout gbl_selectedContainer = new GridBagLayout();
    selectedContainer.setLayout(gbl_selectedContainer);
    // Hidden until stepping mode is switched on.
    selectedContainer.setVisible(false);
    getContentPane().add(selectedContainer, BorderLayout.WEST);
    selectedListPanel = new JPanel();
    selectedListPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    selectedListPanel.setLayout(new BorderLayout());
    selectedContainer.add(selectedListPanel, new GridBagConstraints(0, 0, 1, 1,
        0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    selectedScrollPane = new com.borland.dbswing.TableScrollPane();
    selectedListPanel.add(selectedScrollPane, BorderLayout.CENTER);
    selectedTable = new JdbTable();
    selectedTable.setName("prodClsTable");
    // A double click in stepping mode sends the clicked rows back to the list.
    selectedTable.addMouseListener(new ProdClsTableMouseListener());
    selectedTable.setDataSet(selectedDataSet);
    // Sized in row heights, so it scales with the font. It is 12 rows wide and 20 rows tall.
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable
        .getRowHeight() * 12, selectedTable.getRowHeight() * 20));
    selectedScrollPane.setViewportView(selectedTable);
    selectedSouthPanel = new JPanel();
    selectedSouthPanel.setLayout(new BorderLayout());
    selectedListPanel.add(selectedSouthPanel, BorderLayout.SOUTH);
    selectedCountPanel = new JPanel();
    GridBagLayout gbl_selectedCountPanel = new GridBagLayout();
    // The size arrays put 5-pixel gaps around a single content cell, which is why the caption and
    // the count sit in row 1.
    gbl_selectedCountPanel.rowHeights = new int[] { 5, 0, 5 };
    gbl_selectedCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
    selectedCountPanel.setLayout(gbl_selectedCountPanel);
    selectedSouthPanel.add(selectedCountPanel, BorderLayout.EAST);
    selectedCountCaption = new JLabel();
    selectedCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selectedCountPanel.add(selectedCountCaption, new GridBagConstraints(1, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    selectedCountLabel = new JLabel();
    selectedCountLabel.setText("0");
    selectedCountPanel.add(selectedCountLabel, new GridBagConstraints(2, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    moveButtonPanel = new JPanel();
    GridBagLayout gbl_moveButtonPanel = new GridBagLayout();
    gbl_moveButtonPanel.columnWidths = new int[] { 5, 0, 5 };
    // The buttons sit in rows 0, 2, 4 and 6, with 5-pixel gap rows between them.
    gbl_moveButtonPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
    moveButtonPanel.setLayout(gbl_moveButtonPanel);
    selectedContainer.add(moveButtonPanel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    moveLeftButton = new JButton();
    moveLeftButton.setAction(moveLeftAction);
    moveButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
        0, 0, 0), 0, 0));
    moveAllLeftButton = new JButton();
    moveAllLeftButton.setAction(moveAllLeftAction);
    moveButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    moveRightButton = new JButton();
    moveRightButton.setAction(moveRightAction);
    moveButtonPanel.add(moveRightButton, new GridBagConstraints(1, 4, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    moveAllRightButton = new JButton();
    moveAllRightButton.setAction(moveAllRightAction);
    moveButtonPanel.add(moveAllRightButton, new GridBagConstraints(1, 6, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();
    GridBagLayout gbl_buttonPanel = new GridBagLayout();
    gbl_buttonPanel.columnWidths = new int[] { 5, 0, 5 };
    // The controls sit in odd rows from 1 to 9, with 5-pixel gap rows around them.
    gbl_buttonPanel.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    buttonPanel.setLayout(gbl_buttonPanel);
    getContentPane().add(buttonPanel, BorderLayout.EAST);
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    advancedCheckBox = new JCheckBox();
    advancedCheckBox.setAction(advancedSelectAction);
    buttonPanel.add(advancedCheckBox, new GridBagConstraints(1, 5, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    bulkCheckBox = new JCheckBox();
    bulkCheckBox.setVisible(false);
    bulkCheckBox.setAction(bulkAction);
    buttonPanel.add(bulkCheckBox, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    lowerSpacerPanel = new JPanel();
    // Its weight of 1.0 takes up the spare height, which pushes the select-all button to the
    // bottom of the panel.
    buttonPanel.add(lowerSpacerPanel, new GridBagConstraints(1, 8, 1, 1, 0.0,
        1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(markAllButton, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    // Added without a constraint, so the BorderLayout puts it in the center, between the selected
    // list on the west and the buttons on the east.
    getContentPane().add(mainPanel);
    searchPanel = new JPanel();
    searchPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    searchPanel.setLayout(new BorderLayout());
    mainPanel.add(searchPanel, BorderLayout.NORTH);
    searchContentPanel = new JPanel();
    GridBagLayout gbl_searchInnerPanel = new GridBagLayout();
    searchContentPanel.setLayout(gbl_searchInnerPanel);
    searchPanel.add(searchContentPanel);
    simpleFilterPanel = new DataSetFilterPanel();
    simpleFilterPanel.setName("filterSimplePanel");
    searchContentPanel.add(simpleFilterPanel, new GridBagConstraints(0, 0, 1, 1,
        1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    splitPane = new JSplitPane();
    // When the split pane is resized, 80% of the extra width goes to the condition tree side.
    splitPane.setResizeWeight(0.8);
    splitPane.setOneTouchExpandable(true);
    // Hidden until the advanced radio is chosen; the simple filter takes its place until then.
    splitPane.setVisible(false);
    searchContentPanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
        1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    conditionTreePanel = new ConditionTreePanel();
    splitPane.setLeftComponent(conditionTreePanel);
    sortListPanel = new SortListPanel();
    splitPane.setRightComponent(sortListPanel);
    searchButtonPanel = new JPanel();
    GridBagLayout gbl_searchButtonPanel = new GridBagLayout();
    gbl_searchButtonPanel.columnWidths = new int[] { 5, 0, 5 };
    gbl_searchButtonPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    searchButtonPanel.setLayout(gbl_searchButtonPanel);
    searchPanel.add(searchButtonPanel, BorderLayout.EAST);
    refreshButton = new JButton();
    buttonGroup.add(refreshButton);
    searchButtonPanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    // Binding the refresh action gives the button its caption and runs RefreshAction on click or
    // on Enter.
    refreshButton.setAction(refreshAction);
    simpleModeRadio = new JRadioButton();
    buttonGroup.add(simpleModeRadio);
    simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
    // Simple mode is the default, so RefreshAction builds its filter from simpleFilterPanel unless
    // the user switches.
    simpleModeRadio.setSelected(true);
    simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
    searchButtonPanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    advancedModeRadio = new JRadioButton();
    buttonGroup.add(advancedModeRadio);
    advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
    advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
    searchButtonPanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    modePanel = new JPanel();
    modePanel.setLayout(new BorderLayout());
    // Its vertical weight takes up the spare height below the radios.
    searchButtonPanel.add(modePanel, new GridBagConstraints(1, 5, 1, 1, 0.0,
        1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    listContainerPanel = new JPanel();
    listContainerPanel.setLayout(new BorderLayout());
    footerPanel = new JPanel();
    listContainerPanel.add(footerPanel, BorderLayout.SOUTH);
    GridBagLayout gbl_southRowPanel = new GridBagLayout();
    gbl_southRowPanel.rowHeights = new int[] { 5, 0, 5 };
    // The columns hold the max-rows label and spinner, a stretching spacer and the row-count
    // caption and value, with 5-pixel gaps.
    gbl_southRowPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    footerPanel.setLayout(gbl_southRowPanel);
    maxRowsLabel = new JLabel();
    footerPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
    maxRowsSpinner = new JSpinner();
    ((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField()
        .setColumns(7);
    footerPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    // Horizontal weight 1.0 pushes the row count to the right edge.
    footerPanel.add(spacerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaption = new JLabel();
    footerPanel.add(rowCountCaption, new GridBagConstraints(4, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rowCountLabel = new JLabel();
    footerPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel.setText("0");
    listContainerPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    mainPanel.add(listContainerPanel);
    listScrollPane = new TableScrollPane();
    listContainerPanel.add(listScrollPane);
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    // moveSelectedRows and SelectAction read rows through this table's data set.
    listTable.setDataSet(listDataSet);
    // The list can't be edited; it only offers rows for selection.
    listTable.setEditable(false);
    listScrollPane.setViewportView(listTable);
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));
    shieldFilterPanel = new DataSetFilterPanel();
    shieldFilterPanel.setName("shieldPanel");
    // The shield filter sits below the list, inside the main panel.
    mainPanel.add(shieldFilterPanel, BorderLayout.SOUTH);
    shieldFilterPanel
        .setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    southPanel = new JPanel();
    // Stays empty until the worker puts its progress display here.
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
    southPanel.setLayout(new BorderLayout());
  }

  /**
   * Runs on the worker thread. It fetches all picklist sources in one go, and the array order is
   * the contract with applyLookupSets.
   */
  private Object fetchLookupSets() throws Exception {
    // The slot order is fixed and must match the indexes read in applyLookupSets.
    RecordSet[] recordSets = new RecordSet[8];
    recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    recordSets[1] = ColorHelper.getRecordSet();
    recordSets[2] = SpecGroupHelper.getRecordSet();
    recordSets[3] = SpecHelper.getRecordSet();
    recordSets[4] = BrandHelper.getRecordSet();
    recordSets[5] = SysCodeHelper.getRecordSet("PROD_STATUS");
    recordSets[6] = SatHelper.getRecordSet();
    recordSets[7] = SysCodeHelper.getRecordSet("EDITION");
    // Read here, on the worker thread alongside the lookups, so applyLookupSets can use it when
    // the hook runs.
    shieldInactive = BoolStr.getBoolean(SysParameterHelper
        .getValue("SHIELD_INACTIVE_PRODUCT"));
    return recordSets;
  }

  /**
   * Loads the lookup sets in the order fetchLookupSets built them. Index 5 (PROD_STATUS) is
   * fetched but not loaded here. Condition and sort items are built from the list columns only
   * after the picklists are filled.
   */
  private void applyLookupSets(Object result) throws Exception {
    DataSetHelper.loadFromRecordSet(codeDescDataSet, ((RecordSet[]) result)[0]);
    DataSetHelper.loadFromRecordSet(colorDataSet, ((RecordSet[]) result)[1]);
    DataSetHelper.loadFromRecordSet(specGroupDataSet,
        ((RecordSet[]) result)[2]);
    DataSetHelper.loadFromRecordSet(specDataSet, ((RecordSet[]) result)[3]);
    DataSetHelper.loadFromRecordSet(brandDataSet, ((RecordSet[]) result)[4]);
    DataSetHelper.loadFromRecordSet(satDataSet, ((RecordSet[]) result)[6]);
    DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[]) result)[7]);
    // Sort items are filled from the same list columns as the condition items, with null passed as
    // the third argument to both helpers.
    ArrayList sortItems = new ArrayList();
    ConditionItemsHelper.load(conditionItems, listDataSet, null);
    SortItemsHelper.load(sortItems, listDataSet, null);
    conditionTreePanel.setItems(conditionItems);
    sortListPanel.setItems(sortItems);

    // When inactive products are shielded, PROD_STATUS = 'A' is ANDed into the bound tree. An AND
    // root just gets a new child. Any other root is wrapped in a new AND node together with the
    // status node.
    if (shieldInactive) {
      // A leaf on PROD_STATUS with the '=' operator, compared against 'A' on the next line.
      ConditionLeafNode prodStatusNode = new ConditionLeafNode("PROD_STATUS",
          22, "=");
      prodStatusNode.setString("A");
      // An empty bound tree simply becomes the status leaf.
      if (conditionTree.getRoot() == null) {
        conditionTree.setRoot(prodStatusNode);
      } else if (conditionTree.getRoot() instanceof ConditionJointNode
          && ((ConditionJointNode) conditionTree.getRoot()).joinType
              .equals("AND")) {
        conditionTree.addChildLast(conditionTree.getRoot(), prodStatusNode);
      } else {
        // For example, a root of OR(x, y) becomes AND(OR(x, y), PROD_STATUS = 'A'), so the status
        // limit applies to both branches.
        ConditionNode oldRoot = conditionTree.getRoot();
        conditionTree.setRoot(new ConditionJointNode("AND"));
        conditionTree.addChildLast(conditionTree.getRoot(), oldRoot);
        conditionTree.addChildLast(conditionTree.getRoot(), prodStatusNode);
      }
      simpleFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
        @Override
        public void adjust(DataSet dsFilter) {
          // With shielding on, the 'I' code and the null entry are taken out of the status
          // picklist of the simple filter, so the user can't ask for rows the bound condition
          // already excludes.
          Column pc = dsFilter.hasColumn("PROD_STATUS$DESC");
          if (pc != null) {
            // The filter's status picklist data set is changed in place, so both removals show up
            // in the picker right away.
            DataSet ds = pc.getPickList().getPickListDataSet();
            DataRow lookupRow = new DataRow(ds, "CODE");
            lookupRow.setString("CODE", "I");
            if (ds.locate(lookupRow, Locate.FIRST)) {
              ds.deleteRow();
            }
            lookupRow.setString("CODE", null);
            if (ds.locate(lookupRow, Locate.FIRST)) {
              ds.deleteRow();
            }
          }
        }
      };
      // Applies the adjuster now, so the pruned status choices are already in place when the
      // dialog shows.
      simpleFilterPanel.adjustFilter();
    }
    // The simple filter starts with status 'A'. Each non-null search value is then filled in, but
    // only for fields the configured filter panel actually has. A PROD_STATUS search value
    // overrides the default 'A'.
    simpleFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
      @Override
      public void initialize(DataSet dsFilter) {
        // hasColumn returns null when the configured filter has no such field; this guard is used
        // again before each value below.
        if (simpleFilterPanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
          dsFilter.setString("PROD_STATUS", "A");
        }
        if (searchValues != null) {
          // Each value is cast to String, so callers have to pass strings for these keys.
          String prodClsCode = (String) searchValues.get("PROD_CLS_CODE");
          String prodName = (String) searchValues.get("PROD_NAME");
          String prodCatId = (String) searchValues.get("PROD_CAT_ID");
          String inputCode = (String) searchValues.get("INPUT_CODE");
          String brandId = (String) searchValues.get("BRAND_ID");
          String prodStatus = (String) searchValues.get("PROD_STATUS");
          if (prodClsCode != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_CLS_CODE") != null) {
            dsFilter.setString("PROD_CLS_CODE", prodClsCode);
          }
          if (brandId != null && simpleFilterPanel.getFilterDataSet().hasColumn("BRAND_ID") != null) {
            dsFilter.setString("BRAND_ID", brandId);
          }
          if (prodName != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_NAME") != null) {
            dsFilter.setString("PROD_NAME", prodName);
          }
          if (prodCatId != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_CAT_ID") != null) {
            dsFilter.setString("PROD_CAT_ID", prodCatId);
          }
          if (inputCode != null && simpleFilterPanel.getFilterDataSet().hasColumn("INPUT_CODE") != null) {
            dsFilter.setString("INPUT_CODE", inputCode);
          }
          if (prodStatus != null && simpleFilterPanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
            dsFilter.setString("PROD_STATUS", prodStatus);
          }
        }
      }
    };
    // Runs the initializer now, so the filter shows its start values before the first refresh.
    simpleFilterPanel.initializeFilter();
  }

  private void bindPickers() {
    // Only these six condition fields get a picker; all the others are typed in by hand.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "PROD_CAT_ID", "STYLIST_CODE", "CTRL_UNIT_CODE",
        "OPR_CODE", "PROD_CLS_CODE", "VENDER_CODE" },
        new ConditionValuePickable() {
          // Opens a picker dialog that fits the condition field. Several picked records become a
          // String array, and one record becomes a single String. If nothing is picked, the holder
          // is left unchanged and false is returned.
          @Override
          public boolean pick(ConditionItem conditionItem,
              VariantHolder<Object> conditionValueHolder) {
            Object newConditionValue = null;
            String name = conditionItem.name;
            RecordSet result;
            // Owner id from the client environment. It is passed to the unit, personnel and vendor
            // pickers.
            BigDecimal ownerUnitId = (BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID");
            // Each branch opens the matching picker and reads one code field from its records:
            // PROD_CAT_ID, UNIT_CODE, PRSNL_CODE, PROD_CLS_CODE or VENDER_CODE.
            if (name.equals("PROD_CAT_ID")) {
              ProductCategoryFrame dialog = new ProductCategoryFrame();
              result = dialog.select(ProductBxiSelectDialog.this, true, false);
              if (result != null) {
                int size = result.recordCount();
                // The else branch also takes a result with zero records, where getRecord(0) is
                // read directly.
                if (size > 1) {
                  // With three picked records the condition value becomes a three-element String
                  // array, in the order the picker returned them.
                  String[] conditionValues = new String[size];
                  for (int i = 0; i < size; i++) {
                    Record record = result.getRecord(i);
                    conditionValues[i] = record.getField("PROD_CAT_ID")
                        .getString();
                  }
                  newConditionValue = conditionValues;
                } else {
                  newConditionValue = result.getRecord(0).getField("PROD_CAT_ID")
                      .getString();
                }
              }
            } else if (name.equals("CTRL_UNIT_CODE")) {
              result = SysOwnerUnitSelectDialog.select(
                  ProductBxiSelectDialog.this, ownerUnitId, null, null, true, false);
              if (result != null) {
                int size = result.recordCount();
                if (size > 1) {
                  String[] conditionValues = new String[size];
                  for (int i = 0; i < size; i++) {
                    Record record = result.getRecord(i);
                    conditionValues[i] = record.getField("UNIT_CODE")
                        .getString();
                  }
                  newConditionValue = conditionValues;
                } else {
                  newConditionValue = result.getRecord(0).getField("UNIT_CODE")
                      .getString();
                }
              }
            } else if (name.equals("STYLIST_CODE")) {
              result = SysPersonnelSelectDialog.select(
                  ProductBxiSelectDialog.this, null, true, false);
              if (result != null) {
                int size = result.recordCount();
                if (size > 1) {
                  String[] conditionValues = new String[size];
                  for (int i = 0; i < size; i++) {
                    Record record = result.getRecord(i);
                    conditionValues[i] = record.getField("PRSNL_CODE")
                        .getString();
                  }
                  newConditionValue = conditionValues;
                } else {
                  newConditionValue = result.getRecord(0).getField("PRSNL_CODE")
                      .getString();
                }
              }
            } else if (name.equals("OPR_CODE")) {
              result = SysOwnerPersonnelSelectDialog.select(
                  ProductBxiSelectDialog.this, ownerUnitId,
                  "US", null, true, false);
              if (result != null) {
                int size = result.recordCount();
                if (size > 1) {
                  String[] conditionValues = new String[size];
                  for (int i = 0; i < size; i++) {
                    Record record = result.getRecord(i);
                    conditionValues[i] = record.getField("PRSNL_CODE")
                        .getString();
                  }
                  newConditionValue = conditionValues;
                } else {
                  newConditionValue = result.getRecord(0).getField("PRSNL_CODE")
                      .getString();
                }
              }
            } else if (name.equals("PROD_CLS_CODE")) {
              // PROD_CLS_CODE is picked with this same dialog, in multi-select mode and without
              // auto refresh.
              result = ProductBxiSelectDialog.select(ProductBxiSelectDialog.this,
                  null, true, false);
              if (result != null) {
                int size = result.recordCount();
                if (size > 1) {
                  String[] conditionValues = new String[size];
                  for (int i = 0; i < size; i++) {
                    Record record = result.getRecord(i);
                    conditionValues[i] = record.getField("PROD_CLS_CODE")
                        .getString();
                  }
                  newConditionValue = conditionValues;
                } else {
                  newConditionValue = result.getRecord(0).getField(
                      "PROD_CLS_CODE").getString();
                }
              }
            } else if (name.equals("VENDER_CODE")) {
              result = SysOwnerUnitSelectDialog.select(ProductBxiSelectDialog.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                      "OWNER_ID"),
                  "VD", null, false, false);
              if (result != null) {
                int size = result.recordCount();
                if (size > 1) {
                  String[] conditionValues = new String[size];
                  for (int i = 0; i < size; i++) {
                    Record record = result.getRecord(i);
                    conditionValues[i] = record.getField("VENDER_CODE")
                        .getString();
                  }
                  newConditionValue = conditionValues;
                } else {
                  newConditionValue = result.getRecord(0).getField("VENDER_CODE")
                      .getString();
                }
              }
            }
            if (newConditionValue != null) {
              conditionValueHolder.value = newConditionValue;
            }
            return newConditionValue != null;
          }
        });
  }

  private class AdvancedModeRadioActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Hides the simple filter and shows the condition tree and sort split pane in its place.
      simpleFilterPanel.setVisible(false);
      splitPane.setVisible(true);
      // Location 1.0 pushes the divider to the far right, so the condition tree takes the width
      // and the sort list starts collapsed.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Deferred so the divider is placed after the split pane has been laid out while
          // visible.
          splitPane.setDividerLocation(1.0);
        }
      });
    }
  }

  private class AdvancedSelectAction extends AbstractAction {
    AdvancedSelectAction() {
      // The caption comes from the data model; the action has no icon.
      super(DataModel.getDefault().getCaption("STEPPING"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Stepping mode shows the selected list and hides refresh, then repacks and centers the
      // dialog, with its size capped at the screen size.
      if (advancedCheckBox.isSelected()) {
        selectedContainer.setVisible(true);
        advancedMode = true;
        refreshButton.setVisible(false);
        // The refresh button is disabled as well as hidden. Since it is the default button, Enter
        // doesn't refresh either while stepping mode is on.
        refreshButton.setEnabled(false);
      } else {
        selectedContainer.setVisible(false);
        advancedMode = false;
        refreshButton.setVisible(true);
        refreshButton.setEnabled(true);
      }
      pack();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = getSize();
      // The clamped size is used only to work out the centered location, and the dialog keeps its
      // packed size. A packed height of 900 on a 768-pixel screen gives y = (768 - 768) / 2 = 0.
      if (dialogSize.height > screenSize.height) {
        dialogSize.height = screenSize.height;
      }
      if (dialogSize.width > screenSize.width) {
        dialogSize.width = screenSize.width;
      }
      setLocation((screenSize.width - dialogSize.width) / 2,
          (screenSize.height - dialogSize.height) / 2);
      // Select now depends on the selected list's row count instead of the table selection, so the
      // button states are recomputed.
      refreshState();
    }
  }

  private class BulkAction extends AbstractAction {
    BulkAction() {
      super(DataModel.getDefault().getCaption("BULK"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Switching bulk mode swaps which size columns are visible. The list is emptied because the
      // loaded rows came from the other service and carry the other key.
      if (bulkCheckBox.isSelected()) {
        // Bulk rows show the bulk spec number and name in place of SAT_NUM.
        listDataSet.getColumn("SAT_NUM").setVisible(0);
        listDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
        listDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      } else {
        listDataSet.getColumn("SAT_NUM").setVisible(1);
        listDataSet.getColumn("BLK_SPEC_NUM").setVisible(0);
        listDataSet.getColumn("BLK_SPEC_NAME").setVisible(0);
      }
      // Only listDataSet is emptied; rows already moved into the selected list stay there.
      listDataSet.empty();
    }
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      // The caption comes from the data model; the ES hot key, Esc by default, fires this action
      // too.
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Closing without setting result makes select() return null.
      dispose();
    }
  }

  /**
   * Shows only the list rows that match the shield filter panel. Rows that don't match stay loaded
   * but hidden.
   */
  private class ListDataSetRowFilterListener implements RowFilterListener {
    @Override
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // Rows the shield panel rejects are ignored, which hides them from the table and from the
      // row counter until the next refilter.
      if (shieldFilterPanel.match(row)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click selects and closes in normal mode. In stepping mode it moves the clicked
      // rows into the selected list instead.
      if (!advancedMode) {
        // Going through doClick runs SelectAction only while the select button is enabled, that
        // is, when a row is selected.
        if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
          selectButton.doClick();
        }
      } else {
        if (e.getClickCount() >= 2 && moveLeftButton.isEnabled()) {
          moveSelectedRows(listTable, selectedDataSet);
        }
      }
    }
  }

  private class MarkAllAction extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Selects every row in the table; SelectAction or a move then reads that selection.
      listTable.selectAll();
    }
  }

  private class MoveAllLeftAction extends AbstractAction {
    MoveAllLeftAction() {
      super("<<", null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The source check makes the action run only when fired from its own button.
      if (e.getSource().equals(moveAllLeftButton)) {
        // Moves every list row into the selected list; rows already there are dropped from the
        // list without being copied twice.
        moveAllRows(listTable, selectedDataSet);
      }
    }
  }

  private class MoveAllRightAction extends AbstractAction {
    MoveAllRightAction() {
      super(">>", null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveAllRightButton)) {
        // Moves every row of the selected list back into listDataSet, with the same duplicate
        // check against the list.
        moveAllRows(selectedTable, listDataSet);
      }
    }
  }

  private class MoveLeftAction extends AbstractAction {
    MoveLeftAction() {
      super("<", null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveLeftButton)) {
        // Moves only the highlighted list rows into the selected list.
        moveSelectedRows(listTable, selectedDataSet);
      }
    }
  }

  private class MoveRightAction extends AbstractAction {
    MoveRightAction() {
      super(">", null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveRightButton)) {
        // Moves only the highlighted rows of the selected list back to listDataSet.
        moveSelectedRows(selectedTable, listDataSet);
      }
    }
  }

  private class ProdClsTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Works only in stepping mode and only when the move-right button is enabled, so an empty
      // selected list ignores the click.
      if (advancedMode && e.getClickCount() >= 2
          && moveRightButton.isEnabled()) {
        moveSelectedRows(selectedTable, listDataSet);
      }
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The list is cleared even if the request is then refused or fails, so old rows never stay
      // on screen beside new criteria.
      listDataSet.empty();
      ConditionTree conditionTree;
      SortList sort;
      // Simple mode builds its tree from the filter fields and sends an empty sort list.
      if (simpleModeRadio.isSelected()) {
        conditionTree = simpleFilterPanel.buildFilterTree();
        sort = new SortList();
      } else {
        // The advanced panels can throw on input they can't turn into a tree or a sort list; the
        // message is shown and nothing is sent.
        try {
          conditionTree = conditionTreePanel.getTree();
          sort = sortListPanel.getList();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(ProductBxiSelectDialog.this, ExceptionFormat.format(ex),
              getTitle(), 0);
          return;
        }
      }
      // Empty branches are pruned before the check, so a filter with only blank fields counts as
      // no condition and is refused.
      conditionTree.shear();
      if (conditionTree.getRoot() == null) {
        JOptionPane.showMessageDialog(ProductBxiSelectDialog.this,
            DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"),
            getTitle(), 0);
        return;
      }
      HashMap<String, Object> requestMap = new HashMap<String, Object>();
      // "bound" is the caller's fixed condition tree, including any status node added by
      // applyLookupSets. "filter" is what the user entered. Both are sent to the server.
      requestMap.put("bound", ProductBxiSelectDialog.this.conditionTree);
      requestMap.put("filter", conditionTree);
      requestMap.put("sort", sort);
      // The spinner value goes to the server as the row limit; the hook passes the same value to
      // the loader again.
      requestMap.put("maxRows",
          (Integer) maxRowsSpinner.getValue());
      // Only one request may run at a time. A refresh started while the lookup sets or an earlier
      // list are still loading is dropped.
      if (!worker.isIdle()) {
        return;
      }
      // A local class that holds the request map, so work() can use it on the worker thread.
      class ListWorker implements WireWorker.Worker {
        private Object requestMap;

        public ListWorker(Object requestMap) {
          this.requestMap = requestMap;
        }

        @Override
        public Object work() throws Throwable {
          // Starts as an empty TransientRecordSet, which is what the hook receives if listEr
          // leaves the holder unchanged.
          VariantHolder<Object> resultHolder = new VariantHolder<Object>();
          resultHolder.value = new TransientRecordSet();
          VariantHolder<Object> errorMessageHolder = new VariantHolder<Object>();
          // Bulk mode lists through the Product service instead of ProductBxi. Both receive the
          // same lookup key and value and the same request map.
          if (!bulkCheckBox.isSelected()) {
            if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(ProductBxi.class).listEr(lookupKey,
                lookupValue, requestMap, resultHolder, (VariantHolder) errorMessageHolder)) {
              // A false return becomes a RemoteException that carries the server's error message,
              // and no list is loaded.
              throw new RemoteException((String) errorMessageHolder.value);
            }
          } else {
            if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Product.class).listEr(lookupKey,
                lookupValue, requestMap, resultHolder, (VariantHolder) errorMessageHolder)) {
              throw new RemoteException((String) errorMessageHolder.value);
            }
          }
          return resultHolder.value;
        }
      }
      // Installs the request before the hook and the start call below.
      worker.setWorker(new ListWorker(requestMap));
      class ListHook implements WireWorker.Hook {
        @Override
        public void hook(Object result) {
          // Cleared first, so this hook serves only this one request.
          worker.setHook(null);
          // The maximum row count is passed to the loader as well as to the server, so the list
          // never shows more rows than the spinner allows.
          DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) result, true, null,
              (Integer) maxRowsSpinner.getValue());
          // Moves to the first row only when rows arrived.
          if (!listDataSet.isEmpty()) {
            listDataSet.first();
          }
          // The server result may carry more columns than the local definition. When it does, the
          // selected list gets that format too, so rows moved into it keep every field.
          if (selectedDataSet.getColumnCount() < listDataSet.getColumnCount()) {
            DataSetHelper.loadMetaFromRecordFormat(selectedDataSet,
                ((RecordSet) result).getFormat());
            // Reopened after loading the new format, so later moves can insert into it.
            selectedDataSet.open();
          }
          refreshState();
        }
      }
      worker.setHook(new ListHook());
      // Runs the request in the background; the hook then loads the answer.
      worker.start();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // In stepping mode every row of the selected list is returned. Otherwise only the rows
      // selected in the list table are returned. In both cases the result has the list's record
      // format.
      if (advancedMode) {
        if (selectedDataSet.rowCount() < 0) {
          return;
        }
        RecordFormat format = new RecordFormat("@");
        // The result format is built from selectedDataSet's columns, so it matches the rows copied
        // below.
        DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);
        result = new RecordSet(format);
        result.setTrace(false);
        DataRow dataRow = new DataRow(selectedDataSet);
        // Copies every row of the selected list into one record each, in list order.
        for (int i = 0; i < selectedDataSet.rowCount(); i++) {
          selectedDataSet.getDataRow(i, dataRow);
          Record record = new Record(format);
          DataSetHelper.saveRowToRecord(dataRow, record);
          result.append(record);
        }
      } else {
        // With nothing selected the dialog stays open and result stays null.
        if (listTable.getSelectedRow() < 0) {
          return;
        }
        RecordFormat format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
        result = new RecordSet(format);
        result.setTrace(false);
        DataRow dataRow = new DataRow(listDataSet);
        // Selected indexes are read through the table's data set, so they match the rows as the
        // table shows them.
        for (int row : listTable.getSelectedRows()) {
          listTable.getDataSet().getDataRow(row, dataRow);
          Record record = new Record(format);
          DataSetHelper.saveRowToRecord(dataRow, record);
          result.append(record);
        }
      }
      // Disposing ends the modal wait, so select returns the result built above.
      dispose();
    }
  }

  private class SimpleModeRadioActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Brings back the simple filter and hides the advanced split pane.
      simpleFilterPanel.setVisible(true);
      splitPane.setVisible(false);
    }
  }

  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      // The lookup sets are fetched only on the first open. needsLoad is cleared in the hook, so a
      // later windowOpened does nothing.
      if (!needsLoad) {
        return;
      }
      // While the worker runs, its progress UI is placed in southPanel and the button and main
      // panels are blocked.
      worker.attachDesktop(getTitle(), 3,
          southPanel, new Component[] { buttonPanel, mainPanel });
      // On a failed run the corrector brings the buttons and counters back in step.
      worker.setCorrector(new WireWorker.Corrector() {
        @Override
        public void correct(Throwable throwable) {
          refreshState();
        }
      });
      // The resumer also calls refreshState, so the button states are recomputed when the worker
      // resumes.
      worker.setResumer(new WireWorker.Resumer() {
        @Override
        public void resume() {
          refreshState();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object result) {
          // Cleared before the lookups are applied, so even if applying them fails a later open
          // won't fetch again.
          needsLoad = false;
          try {
            applyLookupSets(result);
            bindPickers();
          } catch (Exception ex) {
            // An exception in applyLookupSets skips bindPickers as well, since both run in the
            // same try block.
            JOptionPane.showMessageDialog(ProductBxiSelectDialog.this, ExceptionFormat
                .format(ex), getTitle(), 0);
          }
          // Auto refresh is queued after the lookup hook finishes, so it runs once the picklists
          // and the filter initializer are in place and the worker is idle again.
          if (autoRefresh) {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                // Calls the action directly with refreshAction as the source; RefreshAction
                // doesn't check the source, so this works just like a click.
                refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                    (String) refreshAction
                        .getValue(Action.ACTION_COMMAND_KEY)));
              }
            });
          }
          // Sets the initial button states and counters once the lookups are in.
          refreshState();
        }
      });
      worker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          // Runs on the worker thread; the hook above gets the array of record sets.
          return fetchLookupSets();
        }
      });
      // Starts the lookup load; the list stays empty until a refresh, or the queued auto refresh,
      // runs.
      worker.start();
    }
  }
}
