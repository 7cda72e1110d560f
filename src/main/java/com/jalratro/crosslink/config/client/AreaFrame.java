/*
 * Maintains area types as master records, each with a tree of area codes stored as detail rows
 * that point to their parent through PARN_AREA_CODE. A JTree mirrors the detail data set.
 * rebuildTree fills the tree from the rows whenever the set loads. Tree selection moves the
 * data-set cursor, and the toolbar actions insert, delete or clear rows while editing the tree
 * nodes to match. The shared syncing flag is raised around every cursor move or row change the
 * code makes itself, so the column, selection and validation hooks ignore those changes. nodeMap
 * links each area code to its tree node.
 */
package com.jalratro.crosslink.config.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Builds on MasterDetailFrame, which supplies masterDataSet, detailDataSet, filterTree, the panels
 * and the hook methods overridden below; the frame only fills in layout, filters, privileges,
 * validation and the tree that shadows the detail rows.
 */
public class AreaFrame extends MasterDetailFrame {
  private JLabel areaCodeLabel;
  private JTextField filterAreaTypeField;
  private JLabel filterDescriptionLabel;
  private JTextField filterDescriptionField;
  private JLabel masterAreaTypeLabel;
  private JdbTextField masterAreaTypeField;
  private JLabel masterDescriptionLabel;
  private JdbTextField masterDescriptionField;
  private JSplitPane splitPane;
  private JPanel structurePanel;
  private JScrollPane treeScrollPane;
  private JTree areaTree;
  /**
   * canAdd and canDelete start true and are overwritten by checkPrivileges; showDetailStatus
   * combines them with the data-set state to enable the toolbar actions.
   */
  private boolean canAdd = true;
  private boolean canDelete = true;

  /**
   * True while this class itself moves the detail cursor or changes rows or the tree; the
   * column-change listeners, the tree-selection listener and validateDetail all return early while
   * it is set, so internal steps do not trigger one another.
   */
  private boolean syncing = false;
  /**
   * Maps an area code to its tree node. rebuildTree registers the hidden root under the empty
   * string, and it is the only lookup used to find a row's parent node while the tree is built.
   */
  private HashMap<String, DefaultMutableTreeNode> nodeMap =
      new HashMap<String, DefaultMutableTreeNode>();
  private JPanel contentPanel;
  private JLabel areaCodeLabel2;
  private JdbTextField areaCodeField;
  private JLabel areaLevelLabel;
  private JdbTextField areaLevelField;
  private JLabel descriptionLabel;
  private JdbTextField descriptionField;
  private JLabel longDescLabel;
  private JScrollPane longDescScrollPane;
  private JdbTextArea longDescArea;
  private JToolBar toolBar;
  private JdbButton newItemButton;
  private JdbButton newSubItemButton;
  private JdbButton deleteItemButton;
  private JdbButton clearItemButton;
  private JdbButton intimacyButton;
  private NewItemAction newItemAction = new NewItemAction();
  private NewSubItemAction newSubItemAction = new NewSubItemAction();
  private DeleteItemAction deleteItemAction = new DeleteItemAction();
  private ClearItemAction clearItemAction = new ClearItemAction();
  private IntimacyAction intimacyAction = new IntimacyAction();
  private JPanel footerPanel;
  private JLabel oprLabel;
  private JdbLabel oprCodeLabel;
  private JdbLabel oprNameLabel;
  private JLabel updTimeCaptionLabel;
  private JdbLabel updTimeLabel;

  /**
   * Node data for the row most recently inserted by addItem; while that row's status equals 4, the
   * area-code listener copies each typed code into it so the new node keeps the code the user
   * enters.
   */
  private NodeInfo newNodeInfo;

  /**
   * Adds a new detail row as the last child of node. A pending edit is posted first; if that post
   * fails and exception listeners exist, the error goes to them and nothing is inserted. For a
   * non-root node the node is selected first, so that the current row is the parent's row when its
   * level and long description are read.
   */
  private void addItem(DefaultMutableTreeNode node) {
    if (detailDataSet.isEditing()) {
      try {
        detailDataSet.post();
      } catch (DataSetException e) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              this.detailDataSet, null, e));
          return;
        } else {
          throw e;
        }
      }
    }
    // The hidden root has no row of its own, so a top-level insert starts from level 0 and an
    // empty long description, and leaves PARN_AREA_CODE unset.
    boolean isRoot = node.isRoot();
    if (!isRoot) {
      if (areaTree.getSelectionPath() == null || areaTree.getSelectionPath().
          getLastPathComponent() != node) {
        areaTree.setSelectionPath(new TreePath(node.getPath()));
      }
    }
    // Raised so that the PARN_AREA_CODE, AREA_LVL and LONG_DESC writes below, and the selection
    // change at the end, do not run the column and selection listeners against a half-built node.
    syncing = true;
    try {
      BigDecimal lvl = new BigDecimal(0);
      String longDesc = "";
      if (!isRoot) {
        // The child level is the parent's level plus one, kept as a whole number: a parent at
        // level 2 gives a new row at level 3, and a top-level insert gets level 1. The parent's
        // LONG_DESC is copied as the starting text of the child's.
        lvl = new BigDecimal(detailDataSet.
                             getBigDecimal("AREA_LVL").intValue());
        longDesc = detailDataSet.getString("LONG_DESC");
      }
      detailDataSet.insertRow(false);
      if (!isRoot) {
        detailDataSet.setString("PARN_AREA_CODE",
                                ((NodeInfo) node.getUserObject()).code);
      }
      detailDataSet.setBigDecimal("AREA_LVL", lvl.add(new BigDecimal(1)));
      detailDataSet.setString("LONG_DESC", longDesc);
      NodeInfo nodeInfo = new NodeInfo();
      newNodeInfo = new NodeInfo();
      // The code and label are taken from the freshly inserted row, so they show whatever
      // AREA_CODE and DESCRIPTION hold right after insertRow; the area-code listener updates the
      // code once the user types one.
      newNodeInfo.code = detailDataSet.getString("AREA_CODE");
      newNodeInfo.text = nodeLabel();
      DefaultMutableTreeNode insertedNode = new DefaultMutableTreeNode(
          newNodeInfo, true);
      // The node is appended after the parent's existing children, and reload(node) refreshes only
      // that subtree in the view.
      node.insert(insertedNode, node.getChildCount());
      ( (DefaultTreeModel) areaTree.getModel()).reload(node);
      nodeMap.put(nodeInfo.code, insertedNode);
      // Selecting the new node happens while syncing is still set, so the selection listener does
      // not post or relocate; the cursor stays on the inserted row. Focus then moves to the code
      // field with its text selected, ready for typing.
      areaTree.setSelectionPath(new TreePath(insertedNode.getPath()));
      showStatus();
      areaCodeField.requestFocusInWindow();
      areaCodeField.selectAll();
    } finally {
      syncing = false;
    }
  }

  /**
   * Pre-order walk: a node is added before its children, so callers that handle the list in order
   * always handle a parent before its descendants.
   */
  private void collectNodes(DefaultMutableTreeNode node,
                            ArrayList<DefaultMutableTreeNode> collection) {
    collection.add(node);
    for (int i = 0; i < node.getChildCount(); ++i) {
      collectNodes( (DefaultMutableTreeNode) node.getChildAt(i), collection);
    }
  }

  /**
   * Builds the node text from the current row, for example code "01" and description "North" give
   * "[01] North".
   */
  private String nodeLabel() {
    return new StringBuilder().append("[").
        append(detailDataSet.getString("AREA_CODE")).append("] ").append(
            detailDataSet.getString("DESCRIPTION")).toString();
  }

  /**
   * Rebuilds the whole tree from the detail rows. Data-set events are switched off and syncing is
   * raised so that walking the cursor does not fire navigation or selection handling. The
   * empty-string root is registered first, so rows whose parent code is null or empty attach to
   * it.
   */
  private void rebuildTree() {
    syncing = true;
    detailDataSet.enableDataSetEvents(false);
    try {
      nodeMap.clear();
      NodeInfo nodeInfo = new NodeInfo();
      nodeInfo.code = "";
      nodeInfo.text = "";
      DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(nodeInfo, true);
      nodeMap.put(nodeInfo.code, rootNode);
      areaTree.setModel(new DefaultTreeModel(rootNode, true));
      DefaultMutableTreeNode parentNode = rootNode;
      String parentAreaCode = nodeInfo.code;
      detailDataSet.first();
      // Each row's parent code is looked up in nodeMap, so rows are expected to arrive with each
      // parent before its children. The cursor advances only after a row has been placed under a
      // parent node; when no parent node is found, parentNode stays null and the cursor stays on
      // that row.
      for (int i = 0; i < detailDataSet.getRowCount(); ++i) {
        nodeInfo = new NodeInfo();
        nodeInfo.code = new String(detailDataSet.getString("AREA_CODE"));
        nodeInfo.text = nodeLabel();
        String areaCode = new String(detailDataSet.isNull("PARN_AREA_CODE")
                                     ? "" :
                                     detailDataSet.getString("PARN_AREA_CODE"));
        if (!areaCode.equals(parentAreaCode)) {
          parentNode = nodeMap.get(areaCode);
          if (parentNode != null) {
            // Expanding the parent as soon as it is found makes the rebuilt tree open down to
            // every level that has children.
            areaTree.expandPath(new TreePath(parentNode.getPath()));
          }
        }
        if (parentNode == null) {
          parentAreaCode = "";
        } else {
          DefaultMutableTreeNode insertedNode = new DefaultMutableTreeNode(
              nodeInfo, true);
          parentNode.insert(insertedNode, parentNode.getChildCount());
          nodeMap.put(nodeInfo.code, insertedNode);
          detailDataSet.next();
        }
      }
      ( (DefaultTreeModel) areaTree.getModel()).reload();
    } finally {
      syncing = false;
      detailDataSet.enableDataSetEvents(true);
    }
    // Selecting the first row fires the selection listener, which moves the cursor to that node's
    // row; an empty tree has no selection to fire, so the status is refreshed directly instead.
    if (areaTree.getRowCount() > 0) {
      areaTree.setSelectionRow(0);
    } else {
      showStatus();
    }
  }

  /**
   * Component initialization
   */
  private void buildLayout() throws Exception {
    Column column0 = new Column();
    column0.setModel("AREA.AREA_TYPE");
    Column column1 = new Column();
    column1.setModel("AREA.DESCRIPTION");
    Column column2 = new Column();
    column2.setModel("AREA.OPR_ID");
    // OPR_ID is kept in the master row but hidden; the footer shows the operator through OPR_CODE
    // and OPR_NAME instead.
    column2.setVisible(0);
    Column column3 = new Column();
    column3.setModel("OPR.OPR_CODE");
    Column column4 = new Column();
    column4.setModel("OPR.OPR_NAME");
    Column column5 = new Column();
    column5.setModel("AREA.UPD_TIME");
    masterDataSet.setColumns(new Column[] {
        column0, column1, column2, column3, column4, column5});
    masterDataSet.open();
    Column column0a = new Column();
    column0a.setModel("AREA_DTL.AREA_CODE");
    // A change to AREA_CODE or DESCRIPTION in the current detail row updates the tree label, and a
    // DESCRIPTION change also recomputes LONG_DESC down the subtree.
    column0a.addColumnChangeListener(new DetailDataSetAreaCodeColumnChangeListener());
    Column column1a = new Column();
    column1a.setModel("AREA_DTL.AREA_LVL");
    Column column2a = new Column();
    column2a.setModel("AREA_DTL.PARN_AREA_CODE");
    Column column3a = new Column();
    column3a.setModel("AREA_DTL.DESCRIPTION");
    column3a.addColumnChangeListener(new DetailDataSetDescriptionColumnChangeListener());
    Column column4a = new Column();
    column4a.setModel("AREA_DTL.LONG_DESC");
    detailDataSet.setColumns(new Column[] {
        column0a, column1a, column2a, column3a, column4a});
    detailDataSet.open();
    detailDataSet.addStoreListener(new DetailDataSetStoreListener());
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // Each load of the detail set rebuilds the tree, which is how the tree follows the selected
    // master record.
    detailDataSet.addLoadListener(new DetailDataSetLoadListener());

    detailSummaryExtendedPanel.setLayout(new BorderLayout());
    setTitle(DataModel.getDefault().getCaption("AREA"));
    // Sizes the master list in row-height units, 10 rows wide by 18 rows high, so it scales with
    // the table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 18));
    GridBagLayout gb = new GridBagLayout();
    {
      // GridBagLayout minimum sizes act as spacers: rows 1 and 3 are 5-pixel gaps and columns 0
      // and 3 are 5-pixel margins around the label column 1 and field column 2.
      int gbRowHeights[] = new int[ 4];
      gbRowHeights[1] = 5;
      gbRowHeights[3] = 5;
      gb.rowHeights = gbRowHeights;
    }
    {
      int gbColumnWidths[] = new int[ 4];
      gbColumnWidths[0] = 5;
      gbColumnWidths[3] = 5;
      gb.columnWidths = gbColumnWidths;

    }
    filterSimplePanel.setLayout(gb);
    areaCodeLabel = new JLabel();
    areaCodeLabel.setText(DataModel.getDefault().getLabel("AREA.AREA_TYPE"));
    filterSimplePanel.add(areaCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    filterAreaTypeField = new JTextField();
    filterSimplePanel.add(filterAreaTypeField, new GridBagConstraints(2, 0, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    filterDescriptionLabel = new JLabel();
    filterDescriptionLabel.setText(DataModel.getDefault().getLabel("AREA.DESCRIPTION"));
    filterSimplePanel.add(filterDescriptionLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    filterDescriptionField = new JTextField();
    filterSimplePanel.add(filterDescriptionField, new GridBagConstraints(2, 2, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout gb2 = new GridBagLayout();
    {
      int gbRowHeights[] = new int[ 2];
      gbRowHeights[1] = 5;
      gb2.rowHeights = gbRowHeights;
    }
    {
      // Seven columns give a 5-pixel margin at 0 and 6 and a 5-pixel gap at 3 between the
      // area-type pair (1, 2) and the description pair (4, 5).
      int gbColumnWidths[] = new int[ 7];
      gbColumnWidths[0] = 5;
      gbColumnWidths[3] = 5;
      gbColumnWidths[6] = 5;
      gb2.columnWidths = gbColumnWidths;

    }
    masterPanel.setLayout(gb2);
    masterAreaTypeLabel = new JLabel();
    masterAreaTypeLabel.setText(DataModel.getDefault().getLabel("AREA.AREA_TYPE"));
    masterAreaTypeLabel.setForeground(SystemColor.activeCaption);

    masterPanel.add(masterAreaTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    masterAreaTypeField = new JdbTextField();
    masterAreaTypeField.setDataSet(masterDataSet);
    masterAreaTypeField.setColumnName("AREA_TYPE");
    masterPanel.add(masterAreaTypeField, new GridBagConstraints(2, 0, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    masterDescriptionLabel = new JLabel();
    masterDescriptionLabel.setText(DataModel.getDefault().getLabel("AREA.DESCRIPTION"));
    masterPanel.add(masterDescriptionLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    masterDescriptionField = new JdbTextField();
    masterDescriptionField.setDataSet(masterDataSet);
    masterDescriptionField.setColumnName(
        "DESCRIPTION");
    masterPanel.add(masterDescriptionField, new GridBagConstraints(5, 0, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    splitPane = new JSplitPane();
    splitPane.setOneTouchExpandable(true);

    detailPanel.add(splitPane);
    structurePanel = new JPanel();
    structurePanel.setBorder(new TitledBorder(null,
                                              DataModel.getDefault().getCaption(
                                                  "STRUCTURE"),
                                              TitledBorder.DEFAULT_JUSTIFICATION,
                                              TitledBorder.DEFAULT_POSITION,
                                              null, null));
    structurePanel.setLayout(new BorderLayout());

    splitPane.setLeftComponent(structurePanel);
    treeScrollPane = new JScrollPane();
    structurePanel.add(treeScrollPane);
    areaTree = new JTree();
    areaTree.addTreeSelectionListener(new ListTreeTreeSelectionListener());
    // The root only holds the top-level areas, so it is hidden and those areas show as the first
    // visible rows.
    areaTree.setRootVisible(false);
    areaTree.setVisibleRowCount(10);
    // The tree viewport is made twice as wide as the height of its ten visible rows.
    treeScrollPane.setPreferredSize(new Dimension(areaTree.
        getPreferredScrollableViewportSize().height * 2,
        areaTree.getPreferredScrollableViewportSize().height));

    treeScrollPane.setViewportView(areaTree);
    contentPanel = new JPanel();
    contentPanel.setBorder(new TitledBorder(null,
                                            DataModel.getDefault().getCaption(
                                                "CONTENT"),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION, null,
                                            null));
    splitPane.setRightComponent(contentPanel);
    GridBagLayout gb3 = new GridBagLayout();
    {
      // Rows 1, 3, 5 and 9 are 5-pixel gaps between the code, level, description and
      // long-description rows.
      int gbRowHeights[] = new int[ 10];
      gbRowHeights[1] = 5;
      gbRowHeights[3] = 5;
      gbRowHeights[5] = 5;
      gbRowHeights[9] = 5;
      gb3.rowHeights = gbRowHeights;
    }
    {
      int gbColumnWidths[] = new int[ 4];
      gbColumnWidths[0] = 5;
      gbColumnWidths[3] = 5;
      gb3.columnWidths = gbColumnWidths;

    }
    contentPanel.setLayout(gb3);
    areaCodeLabel2 = new JLabel();
    areaCodeLabel2.setText(DataModel.getDefault().getLabel("AREA_DTL.AREA_CODE"));
    areaCodeLabel2.setForeground(SystemColor.activeCaption);
    contentPanel.add(areaCodeLabel2, new GridBagConstraints(1, 0, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    areaCodeField = new JdbTextField();
    areaCodeField.setColumns(20);

    areaCodeField.setDataSet(detailDataSet);
    areaCodeField.setColumnName("AREA_CODE");
    contentPanel.add(areaCodeField, new GridBagConstraints(2, 0, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    areaLevelLabel = new JLabel();
    areaLevelLabel.setText(DataModel.getDefault().getLabel("AREA_DTL.AREA_LVL"));
    areaLevelLabel.setForeground(SystemColor.activeCaption);

    contentPanel.add(areaLevelLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    areaLevelField = new JdbTextField();
    areaLevelField.setDataSet(detailDataSet);
    areaLevelField.setColumnName("AREA_LVL");
    contentPanel.add(areaLevelField, new GridBagConstraints(2, 2, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    descriptionLabel = new JLabel();
    descriptionLabel.setText(DataModel.getDefault().getLabel("AREA_DTL.DESCRIPTION"));
    contentPanel.add(descriptionLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    descriptionField = new JdbTextField();
    descriptionField.setDataSet(detailDataSet);
    descriptionField.setColumnName("DESCRIPTION");
    contentPanel.add(descriptionField, new GridBagConstraints(2, 4, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    longDescLabel = new JLabel();
    longDescLabel.setText(DataModel.getDefault().getLabel("AREA_DTL.LONG_DESC"));

    contentPanel.add(longDescLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    longDescScrollPane = new JScrollPane();
    // The long description spans rows 6 to 8 with weighty 1 and fills both ways, so it takes any
    // extra height of the content panel.
    contentPanel.add(longDescScrollPane, new GridBagConstraints(2, 6, 1, 3, 1, 1
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH
        , new Insets(0, 0, 0, 0), 0, 0));
    longDescArea = new JdbTextArea();
    longDescArea.setRows(3);
    longDescArea.setDataSet(detailDataSet);
    longDescArea.setColumnName("LONG_DESC");
    longDescScrollPane.setViewportView(longDescArea);
    toolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("DETAIL")));
    detailPanel.add(toolBar, "North");
    newItemButton = new JdbButton();
    newItemButton.setAction(newItemAction);
    // The text is cleared after setAction, because setAction copies the action's name onto the
    // button; only the icon is shown, with the action's short description as tooltip.
    newItemButton.setText("");

    toolBar.add(newItemButton);
    newSubItemButton = new JdbButton();
    newSubItemButton.setAction(newSubItemAction);
    newSubItemButton.setText("");

    toolBar.add(newSubItemButton);
    deleteItemButton = new JdbButton();
    deleteItemButton.setAction(deleteItemAction);
    deleteItemButton.setText("");

    toolBar.add(deleteItemButton);
    clearItemButton = new JdbButton();
    clearItemButton.setAction(clearItemAction);
    clearItemButton.setText("");

    toolBar.add(clearItemButton);
    toolBar.addSeparator();
    intimacyButton = new JdbButton();
    intimacyButton.setAction(intimacyAction);
    intimacyButton.setText("");

    toolBar.add(intimacyButton);
    GridBagLayout gb4 = new GridBagLayout();
    {
      int gbRowHeights[] = new int[ 3];
      gbRowHeights[0] = 5;
      gbRowHeights[2] = 5;
      gb4.rowHeights = gbRowHeights;
    }
    {
      // Column 0 holds footerPanel with weightx 1, which takes the spare width and pushes the
      // operator code, operator name and update-time labels to the right; columns 3, 5 and 8 are
      // 5-pixel gaps.
      int gbColumnWidths[] = new int[ 9];
      gbColumnWidths[0] = 5;
      gbColumnWidths[3] = 5;
      gbColumnWidths[5] = 5;
      gbColumnWidths[8] = 5;
      gb4.columnWidths = gbColumnWidths;

    }
    formFooterPanel.setLayout(gb4);
    footerPanel = new JPanel();
    footerPanel.setLayout(new BorderLayout());

    formFooterPanel.add(footerPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    oprLabel = new JLabel();
    formFooterPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprCodeLabel = new JdbLabel();
    formFooterPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    oprNameLabel = new JdbLabel();
    formFooterPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName(
        "OPR_NAME");
    updTimeCaptionLabel = new JLabel();
    formFooterPanel.add(updTimeCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("AREA.UPD_TIME"));
    updTimeLabel = new JdbLabel();
    formFooterPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    updTimeLabel.setDataSet(masterDataSet);
    updTimeLabel.setColumnName("UPD_TIME");
  }

  /**
   * Rewrites the selected node's label from the current row and repaints that node. It relies on
   * the selected node and the current row being the same area, which addItem and the selection
   * listener keep in step.
   */
  private void refreshNodeLabel() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) areaTree.
        getLastSelectedPathComponent();
    NodeInfo nodeInfo = (NodeInfo) node.getUserObject();
    nodeInfo.text = nodeLabel();
    ((DefaultTreeModel) areaTree.getModel()).reload(node);
  }

  /**
   * If buildLayout throws, the error is printed and construction carries on. The tree starts with
   * a model that has no root until the first detail load runs rebuildTree.
   */
  public AreaFrame() {
    setBounds(0, 0, 600, 600);

    try {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    areaTree.setModel(new DefaultTreeModel(null, true));
    pack();


  }

  /**
   * Rebuilds the filter as an AND root with one leaf for each non-blank filter field, using the
   * trimmed text. With both fields blank the root has no children.
   */
  protected void buildFilter() throws Exception {
    filterTree.setRoot(new ConditionJointNode("AND"));
    String areaType = filterAreaTypeField.getText().trim();
    if (areaType.length() != 0) {
      ConditionLeafNode node = new ConditionLeafNode("AREA_TYPE", 22, "LL");
      node.setString(areaType);
      filterTree.addChildLast(filterTree.getRoot(), node);
    }
    String description = filterDescriptionField.getText().trim();
    if (description.length() != 0) {
      ConditionLeafNode node = new ConditionLeafNode("DESCRIPTION", 22, "LK");
      node.setString(description);
      filterTree.addChildLast(filterTree.getRoot(), node);
    }
  }

  /**
   * Replaces the area-type filter field's document with one built from the AREA_TYPE column's
   * character case and precision, so filter input follows the same rules as the column.
   */
  protected void prepared(Object result) throws Exception {
    filterAreaTypeField.setDocument(new DBPlainDocument(masterDataSet.
        getColumn("AREA_TYPE").
        getCharacterCase(), masterDataSet.getColumn("AREA_TYPE").
        getPrecision()));
  }

  /**
   * Declares the entity, the master key AREA_TYPE and the detail key AREA_CODE used by the base
   * frame; the method has nothing to hand on, so it returns null.
   */
  protected Object prepareData() throws Exception {
    entityClass = Area.class;
    keyColumns = new String[] {
        "AREA_TYPE"};
    detailKeyColumns.put(detailDataSet,
                         new String[] {"AREA_CODE"});
    return null;
  }

  protected void prepareConditions() {
    // Binds a picker to the OPR_CODE condition. It opens the personnel selection dialog and takes
    // PRSNL_CODE from the chosen records: several records give a String array, one record gives a
    // single String. When the dialog returns null, the holder is left untouched and false is
    // returned.
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"OPR_CODE"},
                                    new ConditionValuePickable() {
                                      public boolean pick(
                                          ConditionItem conditionItem,
                                          VariantHolder<Object> valueHolder) {
                                        Object value = null;
                                        if (conditionItem.name.equals("OPR_CODE")) {
                                          RecordSet records = SysPersonnelSelectDialog.
                                              select(AreaFrame.this, "US",
                                                  null, true, true);
                                          if (records != null) {
                                            if (records.recordCount() > 1) {
                                              String[] values = new String[
                                                  records.recordCount()];
                                              for (int i = 0; i != records.
                                                  recordCount(); ++i) {
                                                values[i] = records.
                                                    getRecord(i).getField(
                                                    "PRSNL_CODE").getString();
                                              }
                                              value = values;
                                            } else {
                                              value = records.getRecord(0).
                                                  getField("PRSNL_CODE").
                                                  getString();
                                            }
                                          }
                                        }
                                        if (value != null)  {
                                          valueHolder.value = value;
                                        }
                                        return value != null;
                                      }
                                    });
  }

  protected void checkPrivileges() throws Exception {
    // The four privilege checks share one holder and are made in sequence; each result is stored
    // on its own, so any combination of view, add, modify and delete can be granted.
    VariantHolder holder = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "AREA_VIEW",
                                       Global.UNKNOWN_ID,
                                       holder);
    canAdd = SysUserPaHelper.validate(null, "AREA_ADD",
                                      Global.UNKNOWN_ID,
                                      holder);
    canModify = SysUserPaHelper.validate(null, "AREA_MODIFY",
                                         Global.UNKNOWN_ID,
                                         holder);
    canDelete = SysUserPaHelper.validate(null, "AREA_DELETE",
                                         Global.UNKNOWN_ID,
                                         holder);
  }

  /**
   * Skipped while syncing is set, which covers the post made from the tree-selection listener.
   * Otherwise an empty AREA_CODE or a null AREA_LVL on a detail row moves focus to the matching
   * field and stops the post with ColumnRequiredException.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                                ReadRow origRow) throws Exception {
    if (syncing) {
      return;
    }
    if (dataSet == detailDataSet) {
      if (row.getString("AREA_CODE").length() == 0) {
        areaCodeField.requestFocusInWindow();
        throw new ColumnRequiredException(row.getColumn("AREA_CODE"),
                                          areaCodeField);
      }
      if (row.isNull("AREA_LVL")) {
        areaLevelField.requestFocusInWindow();
        throw new ColumnRequiredException(row.getColumn("AREA_LVL"),
                                          areaLevelField);
      }
    }
  }

  /**
   * A master row needs a non-empty AREA_TYPE; otherwise focus moves to its field and the post
   * fails.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow origRow) throws
      Exception {
    if (row.getString("AREA_TYPE").length() == 0) {
      masterAreaTypeField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("AREA_TYPE"),
                                        masterAreaTypeField);
    }
  }

  protected void showStatus() {
    super.showStatus();
  }

  /**
   * Works out the toolbar and field states from the privileges and the data sets. allowOp holds
   * when the detail status has bit 2 or 4 set, the master has rows and allows updates, or the
   * master is editing a new row. Adding a top-level item also needs canAdd. Adding a sub-item or
   * deleting needs the matching privilege and a detail row, while clearing and editing need
   * allowOp and a detail row.
   */
  protected void showDetailStatus() {
    super.showDetailStatus();
    boolean allowOp = false;
    if (detailDataSet.isOpen()) {
      allowOp = (detailDataSet.getStatus() & 6) != 0
          || (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate())
          || masterDataSet.isEditingNewRow();
    }
    boolean allowAdd = this.canAdd && allowOp;
    boolean allowAddSub = this.canAdd &&
        (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
    boolean allowDelete = canDelete &&
        (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
    boolean allowClear = allowOp &&
        (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
    boolean allowEdit = allowOp &&
        (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
    // Each action is first set to the opposite state and then to the real one. AbstractAction
    // fires a property change only when the value changes, so this order makes bound buttons
    // always receive the final state.
    this.newItemAction.setEnabled(! (allowAdd));
    newSubItemAction.setEnabled(! (allowAddSub));
    deleteItemAction.setEnabled(! (allowDelete));
    clearItemAction.setEnabled(! (allowClear));
    this.newItemAction.setEnabled(allowAdd);
    newSubItemAction.setEnabled(allowAddSub);
    deleteItemAction.setEnabled(allowDelete);
    clearItemAction.setEnabled(allowClear);
    // The link action needs a current detail row and no unsaved changes in the frame.
    intimacyAction.setEnabled( (!detailDataSet.isEmpty() ||
                                detailDataSet.isEditingNewRow()) && !isModified
                              ());
    areaCodeField.setEditable(allowEdit);
    areaLevelField.setEditable(allowEdit);
    descriptionField.setEditable(allowEdit);
    longDescArea.setEditable(allowEdit);
  }

  /**
   * Keeps the selected node in step with the code typed into the current row. While the status
   * equals 4 the value is also copied into newNodeInfo, so the node added by addItem takes on the
   * new code.
   */
  private class DetailDataSetAreaCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (syncing) {
        return;
      }
      if (dataSet.getStatus() == 4) {
        newNodeInfo.code = value.getString();
      }
      refreshNodeLabel();
    }
  }

  /**
   * When a description changes, this rewrites LONG_DESC for the selected node and all its
   * descendants. Each row becomes its parent's LONG_DESC followed by its own DESCRIPTION. Because
   * collectNodes lists parents first, a parent is rewritten before its children read it: a parent
   * LONG_DESC of "East" and a child description of "Hill" give the child "EastHill".
   */
  private class DetailDataSetDescriptionColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (syncing) {
        return;
      }
      refreshNodeLabel();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) areaTree.
          getLastSelectedPathComponent();
      ArrayList<DefaultMutableTreeNode> collection = new
          ArrayList<DefaultMutableTreeNode> ();
      collectNodes(node, collection);
      DataRow keys = new DataRow(dataSet, "AREA_CODE");
      for (DefaultMutableTreeNode node2 : collection) {
        String areaCode = ( (NodeInfo) node2.getUserObject()).code;
        keys.setString("AREA_CODE",
                       ( (NodeInfo) ( (DefaultMutableTreeNode) node2.getParent()).
                        getUserObject()).code);
        String prefix = "";
        // Rows whose parent code matches no row, such as top-level areas under the empty-coded
        // root, get an empty prefix, so their LONG_DESC equals their own DESCRIPTION.
        if (dataSet.locate(keys, Locate.FIRST)) {
          prefix = dataSet.getString("LONG_DESC");
        }
        keys.setString("AREA_CODE", areaCode);
        if (dataSet.locate(keys, Locate.FIRST)) {
          dataSet.setString("LONG_DESC",
                            new StringBuilder().append(prefix).append(dataSet.
              getString("DESCRIPTION")).toString());
        }
      }
      // The walk moved the cursor, so it is returned to the selected node's row to keep the bound
      // fields on the area being edited.
      keys.setString("AREA_CODE",
                     ( (NodeInfo) node.getUserObject()).code);
      dataSet.locate(keys, Locate.FIRST);
    }
  }

  /**
   * Refreshes the buttons and fields after each store of the detail set, since emptiness and
   * modified state may have changed.
   */
  private class DetailDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      showStatus();
    }
  }

  private class DetailDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (false) {
        throw new RuntimeException("debug");
      }
    }
  }

  private class DetailDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      rebuildTree();
      showStatus();
    }
  }

  private class ListTreeTreeSelectionListener
      implements TreeSelectionListener {
    /**
     * Moves the detail cursor to the row of the node just selected. A pending edit is posted first
     * under syncing; on success the old node takes its code and label from the posted row, which
     * is still current at that point.
     */
    public void valueChanged(TreeSelectionEvent e) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) areaTree.
          getLastSelectedPathComponent();
      if (node == null) {
        return;
      }
      if (!syncing) {
        if (detailDataSet.isEditing()) {
          try {
            syncing = true;
            try {
              detailDataSet.post();
              if (e.getOldLeadSelectionPath() != null) {
                NodeInfo nodeInfo = (NodeInfo) ( (DefaultMutableTreeNode) e.
                    getOldLeadSelectionPath().getLastPathComponent()).
                    getUserObject();
                nodeInfo.text = nodeLabel();
                nodeInfo.code = detailDataSet.getString("AREA_CODE");
              }
            } finally {
              syncing = false;
            }
          } catch (DataSetException ex) {
            if (e.getOldLeadSelectionPath() != null) {
              syncing = true;
              try {
                areaTree.setSelectionPath(e.getOldLeadSelectionPath());
              } finally {
                syncing = false;
              }
            }
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners().dispatch(new
                  ExceptionEvent(AreaFrame.this.detailDataSet, null, ex));
              return;
            } else {
              throw ex;
            }
          }
        }
        // The row is found by its area code alone; when no row matches, locate returns false and
        // the cursor does not move.
        String areaCode = ( (NodeInfo) node.getUserObject()).code;
        DataRow row = new DataRow (detailDataSet, "AREA_CODE");
        row.setString("AREA_CODE", areaCode);
        detailDataSet.locate(row, Locate.FIRST);
      }
    }
  }

  /**
   * The user object of each tree node: code is the row's AREA_CODE and text is the shown label.
   * JTree's default renderer displays a node through toString, which is why it returns text.
   */
  private class NodeInfo {
    String code;
    String text;

    public String toString() {
      return text;
    }
  }

  private class NewItemAction extends AbstractAction {
    NewItemAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                                 DataModel.getDefault().getCaption("ITEM")),
            null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addItem.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               MessageFormat.format(DataModel.getDefault().getCaption(
          "NEW_OBJECT"), DataModel.getDefault().getCaption("ITEM")));
    }

    /**
     * Adds a sibling of the selected node by passing its parent to addItem; a selected top-level
     * node has the root as parent, so the new item is also top-level. With nothing selected, the
     * root is used only when the tree shows no rows, and otherwise nothing happens.
     */
    public void actionPerformed(ActionEvent e) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) areaTree.
          getLastSelectedPathComponent();
      if (node != null) {
        node = (DefaultMutableTreeNode) node.getParent();
      }
      if (node == null) {
        if (areaTree.getRowCount() == 0) {
          node = (DefaultMutableTreeNode) areaTree.getModel().getRoot();
        } else {
          return;
        }
      }
      addItem(node);
    }
  }

  private class NewSubItemAction extends AbstractAction {
    NewSubItemAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                                 DataModel.getDefault().getCaption("SUB_ITEM")),
            null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addSubItem.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               MessageFormat.format(DataModel.getDefault().getCaption(
          "NEW_OBJECT"), DataModel.getDefault().getCaption("SUB_ITEM")));
    }

    /**
     * Adds a child of the selected node; with no selection nothing happens.
     */
    public void actionPerformed(ActionEvent e) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) areaTree.
          getLastSelectedPathComponent();
      if (node == null) {
        return;
      }
      addItem(node);
    }
  }

  private class DeleteItemAction extends AbstractAction {
    DeleteItemAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteItem.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE"));
    }

    /**
     * Deletes the selected node's whole subtree. Its rows are removed while data-set events are
     * off and syncing is set, so the cursor moves made by locate run no listeners. The root, which
     * has no parent, cannot be deleted.
     */
    public void actionPerformed(ActionEvent e) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) areaTree.
          getLastSelectedPathComponent();
      if (node == null) {
        return;
      }
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
      if (parent == null) {
        return;
      }
      ArrayList<DefaultMutableTreeNode> collection = new
          ArrayList<DefaultMutableTreeNode> ();
      collectNodes(node, collection);
      syncing = true;
      detailDataSet.enableDataSetEvents(false);
      try {
        // A new row still being edited is cancelled first, so the locate calls below search only
        // stored rows.
        if (detailDataSet.isEditingNewRow()) {
          detailDataSet.cancel();
        }
        DataRow row = new DataRow(detailDataSet, "AREA_CODE");
        for (DefaultMutableTreeNode node2 : collection) {
          String areaCode = ( (NodeInfo) node2.getUserObject()).code;
          row.setString("AREA_CODE", areaCode);
          // Nodes whose code matches no row are still taken out of nodeMap, so the map and the
          // tree stay in step.
          if (detailDataSet.locate(row, Locate.FIRST)) {
            detailDataSet.deleteRow();
          }
          nodeMap.remove(areaCode);
        }
      } finally {
        syncing = false;
        detailDataSet.enableDataSetEvents(true);
      }
      // The next sibling is chosen for the new selection, or the previous one when the deleted
      // node was last. The parent is selected first when it is not the root, so a subtree left
      // with no siblings keeps its parent selected.
      DefaultMutableTreeNode nextNode = node.getNextSibling();
      if (nextNode == null) {
        nextNode = node.getPreviousSibling();
      }
      parent.remove(node);
      ( (DefaultTreeModel) areaTree.getModel()).reload();
      if (!parent.isRoot()) {
        areaTree.setSelectionPath(new TreePath(parent.getPath()));
      }
      if (nextNode != null) {
        areaTree.setSelectionPath(new TreePath(nextNode.getPath()));
      }
      detailDataSet.cancel();
      showStatus();
    }
  }

  private class ClearItemAction extends AbstractAction {
    ClearItemAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearItem.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR"));
    }

    /**
     * Removes every detail row and every tree node under the root, and empties nodeMap. It does
     * nothing when the set is closed, holds no rows and no new row, or the tree has no root yet.
     */
    public void actionPerformed(ActionEvent e) {
      if (!detailDataSet.isOpen()) {
        return;
      }
      if (detailDataSet.isEmpty() && !detailDataSet.isEditingNewRow()) {
        return;
      }
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) areaTree.getModel().
          getRoot();
      if (root == null) {
        return;
      }
      detailDataSet.deleteAllRows();
      root.removeAllChildren();
      ( (DefaultTreeModel) areaTree.getModel()).reload();
      nodeMap.clear();
    }
  }

  private class IntimacyAction extends AbstractAction {
    IntimacyAction() {
      super(DataModel.getDefault().getCaption("AREA_ITM"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/link.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("AREA_ITM"));
    }

    /**
     * Opens the area link dialog for the current master area type and the current detail area
     * code.
     */
    public void actionPerformed(ActionEvent e) {
      AreaIntimacyDialog.execute(AreaFrame.this,
                                 masterDataSet.getString("AREA_TYPE"),
                                 detailDataSet.getString("AREA_CODE"));
    }
  }
}
