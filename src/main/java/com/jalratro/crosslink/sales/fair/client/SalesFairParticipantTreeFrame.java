/*
 * Shows the participants of one sales fair as a tree of units beside a list of units that can
 * still be added, and lets the user join, exclude, edit, save, finish and reopen participants. A
 * caller supplies the fair through bindParent or showByNumber, which add and show the frame. The
 * first open then loads reference data and permissions on the worker, and its hook starts a
 * refresh that fills participantSet and selectableSet from the server and rebuilds the tree. Join
 * and dismiss move rows between selectableSet and participantSet while keeping the tree and
 * nodesById in step with them, and save sends the participant deltas to the server. The shared
 * syncing flag keeps programmatic changes from marking the frame dirty or starting reloads, and
 * every server call runs through the one worker, whose hook is replaced for each job.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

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
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SalesFairParticipantTreeFrame extends FunctionFrame {
  /**
   * The actions are created as field initializers, before the constructor body runs, so
   * initComponents can attach them to the buttons; their enabled states are set later by
   * updateActionStates.
   */
  private CancelAction cancelAction = new CancelAction();
  private SaveAction saveAction = new SaveAction();
  private RefreshAction refreshAction = new RefreshAction();
  private FinishAction finishAction = new FinishAction();
  private ReopenAction reopenAction = new ReopenAction();
  private JoinAction joinAction = new JoinAction();
  private DismissAction dismissAction = new DismissAction();
  private CloseAction closeAction = new CloseAction();
  private JButton finishButton;
  private JButton reopenButton;
  private JTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JTextField tfrNumField;
  private JLabel tfrNumLabel;
  /**
   * Code tables used as pick lists. ptpTypeSet resolves the type descriptions of both participant
   * rows and selectable units, and finishedSet resolves the FINISHED flag through the BOOLEAN
   * codes.
   */
  private StorageDataSet ptpTypeSet;
  private StorageDataSet finishedSet;
  /**
   * The four participant group pick lists. loadReferenceData builds all of them from one server
   * list, split by PGP_TYPE.
   */
  private StorageDataSet prodPgpSet;
  private StorageDataSet spctPgpSet;
  private StorageDataSet wavePgpSet;
  private StorageDataSet dvdPgpSet;
  private JPanel bottomCenterPanel;
  private JLabel rowCountValue;
  private JPanel toolbarPanel;
  private JLabel rowCountLabel;
  private JPanel statusPanel;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JToolBar mainToolBar;
  /**
   * One row per participant of the fair. Each tree node's unitId matches a row's PTP_ID, except
   * for the synthetic root and the hierarchy root node, which have no row.
   */
  private StorageDataSet participantSet;
  private JPanel infoPanel;
  private JSplitPane splitPane;
  private JPanel treePanel;
  private JScrollPane treeScrollPane;
  private JTree participantTree;
  private JPanel detailPanel;
  private JPanel selectablePanel;
  private JToolBar selectableToolBar;
  private JButton joinButton;
  /**
   * Units that can still be joined. Join moves rows from here into participantSet, and dismiss
   * moves them back.
   */
  private StorageDataSet selectableSet;
  private JScrollPane selectableScrollPane;
  private JdbTable selectableTable;
  private JToolBar treeToolBar;
  private JButton dismissButton;
  private JPanel bottomPanel;
  private JPanel bottomLeftPanel;
  private JdbLabel prodPgpLabel;
  private JdbComboBox prodPgpCombo;
  private JdbLabel spctPgpLabel;
  private JdbComboBox spctPgpCombo;
  private JdbLabel wavePgpLabel;
  private JdbComboBox wavePgpCombo;
  private JdbLabel dvdPgpLabel;
  private JdbComboBox dvdPgpCombo;
  private JdbLabel rcvWarehNumLabel;
  private JPanel rcvWarehPanel;
  private JdbTextField rcvWarehNumField;
  private JdbButton rcvWarehFindButton;
  private JdbLabel rcvWarehNameLabel;
  private JdbTextField rcvWarehNameField;
  /**
   * Key of the fair passed to every SalesFair call. bindParent or showByNumber must set it before
   * the frame is shown, because showing starts the loads that use it.
   */
  private String fairNumber;
  /**
   * Fair status flags taken from the bound fair. Together with the permissions and the updatable
   * parameter, they decide in updateActionStates whether participant rows can be edited.
   */
  private boolean checked = false;
  private boolean closed = false;
  /**
   * Computed once in loadReferenceData and false until then. updateActionStates ORs it with the
   * plain status rule.
   */
  private boolean editable;
  /**
   * Permission flags, overwritten by loadPermissions on the initial worker job. canView defaults
   * to true, but the open hook closes the frame when the loaded value is false.
   */
  private boolean canClose = false;
  private boolean canReopen = false;
  private boolean canView = true;
  private boolean canModify = true;
  /**
   * True while this class changes the datasets or the tree itself. The edit, data-change,
   * navigation and tree-selection listeners return early while it is set.
   */
  private boolean syncing = false;
  /**
   * Unit hierarchy used for the root and branch queries. bindParent leaves it null when the fair's
   * UNIT_HIER_ID is empty.
   */
  private String hierarchyId = null;
  /**
   * The session's owner unit, read from the consumer environment. It is removed from every branch
   * before the branch becomes the selectable list.
   */
  private BigDecimal ownerId = null;
  /**
   * Id of the hierarchy root unit, fetched on the first refresh and then kept. It stays null when
   * the hierarchy returned no root, and then the tree has no hierarchy root node.
   */
  private BigDecimal rootUnitId = null;
  private Record rootRecord;
  /**
   * Warehouse chosen in the custom editor and handed to the column validator. The validator sets
   * it back to null after using it.
   */
  private Record rcvWarehRecord;
  /**
   * Single background worker for every server call. Each job sets its own worker and hook, and
   * sometimes a corrector, resumer or cleaner, before start, so only one job can be configured at
   * a time.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Guards the one-time loading in internalFrameOpened, and is cleared in that load's hook.
   */
  private boolean firstOpen = true;
  /**
   * True when participantSet holds unsaved edits. It enables save and cancel, disables refresh,
   * finish and reopen, and triggers the unsaved-changes prompt on close.
   */
  private boolean changesPending;
  /**
   * Raw semicolon-separated value of CHECKED_TRADE_FAIR_UPDATABLE_DATA. It is read on the worker
   * in fetchInitialData and parsed in loadReferenceData.
   */
  private String updatableData;
  /**
   * Maps unit id to tree node. The synthetic root is stored under zero, so join and rebuildTree
   * can fall back to it when a parent id has no node.
   */
  private HashMap<BigDecimal, DefaultMutableTreeNode> nodesById = new HashMap<BigDecimal, DefaultMutableTreeNode>();
  /**
   * The caller's list of open frames. It is null when the frame was opened through showByNumber.
   */
  private ArrayList<JInternalFrame> parentFrames;

  /**
   * Builds the UI and hooks the participantSet listeners. No data is loaded here; loading starts
   * when the frame is first opened.
   */
  public SalesFairParticipantTreeFrame() {
    setBounds(0, 0, 500, 375);

    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A model with a null root keeps the tree empty until rebuildTree installs a real root. The
    // second argument makes the model decide leaf display from whether a node allows children, and
    // every node here is created allowing them.
    participantTree.setModel(new DefaultTreeModel(null, true));
    pack();

    // This listener drives the first load on open, asks about unsaved changes on closing, and
    // unregisters the frame when it closes.
    addInternalFrameListener(new ThisInternalFrameListener());
    // Edits and data changes made while syncing are treated as programmatic and do not mark the
    // frame dirty.
    participantSet.addEditListener(new EditAdapter() {
      @Override
      public void modifying(DataSet refDS) {
        if (syncing) {
          return;
        }
        setChangesPending(true);
      }
    });
    participantSet.addDataChangeListener(new DataChangeAdapter() {
      @Override
      public void dataChanged(DataChangeEvent event) {
        if (syncing) {
          return;
        }
        setChangesPending(true);
      }
    });
    // When the user moves to another row, the toolbar and editors are re-evaluated. Moves made by
    // this class under syncing are ignored, which also keeps updateActionStates from re-entering
    // itself while it locates rows.
    participantSet.addNavigationListener(new NavigationListener() {
      @Override
      public void navigated(NavigationEvent arg0) {
        if (syncing) {
          return;
        }

        updateActionStates();
      }
    });
    UIHelper.enableHyperlink(tfrNumLabel, true);

    // The owner is read once per frame. Both branch filters compare units against it.
    ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  }

  /**
   * Takes the fair's key fields from the caller's current row and registers this frame in the
   * caller's list; it is removed from that list again when the frame closes.
   */
  public void bindParent(ArrayList<JInternalFrame> frames, StorageDataSet refDS) {
    fairNumber = refDS.getString("TFR_NUM");
    tfrNumField.setText(fairNumber);
    tfrNameField.setText(refDS.getString("TFR_NAME"));
    // An empty UNIT_HIER_ID is treated the same as null and leaves hierarchyId unset.
    if (!refDS.isNull("UNIT_HIER_ID")
        && refDS.getString("UNIT_HIER_ID").length() > 0) {

      hierarchyId = refDS.getString("UNIT_HIER_ID");
    }
    // The status flags are copied now, because updateActionStates and loadReferenceData read them
    // later without asking the server again.
    checked = BoolStr.getBoolean(refDS.getString("CHECKED"));
    closed = BoolStr.getBoolean(refDS.getString("CLOSED"));

    // The frame is registered with the caller before it is shown. The closed listener removes it
    // from the same list.
    frames.add(this);
    parentFrames = frames;

    // Adding the frame and showing it fires the opened event, which starts the initial load. For
    // that reason fairNumber and hierarchyId are set before this point.
    Workbench.workArea.add(this);
    show();
  }

  /**
   * Called from the initial worker job after fetchInitialData, so all four flags are set before
   * the open hook reads canView. Every check uses Global.UNKNOWN_ID, and all checks share one
   * error holder.
   */
  private void loadPermissions() throws Exception {
    VariantHolder errorHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW",
        Global.UNKNOWN_ID, errorHolder);
    canModify = SysUserPaHelper.validate(null, "SALES_FAIR_MODIFY",
        Global.UNKNOWN_ID, errorHolder);
    canClose = SysUserPaHelper.validate(null, "SALES_FAIR_CLOSE_PARTICIPANT",
        Global.UNKNOWN_ID, errorHolder);
    canReopen = SysUserPaHelper.validate(null, "SALES_FAIR_REOPEN_PARTICIPANT",
        Global.UNKNOWN_ID, errorHolder);

  }

  /**
   * Collects the node and its entire subtree in pre-order, parents before children.
   */
  private void collectNodes(DefaultMutableTreeNode node,
      ArrayList<DefaultMutableTreeNode> collectedNodes) {

    collectedNodes.add(node);
    for (int i = 0; i < node.getChildCount(); ++i) {
      collectNodes((DefaultMutableTreeNode) node.getChildAt(i), collectedNodes);
    }
  }

  /**
   * ptpType is accepted but not used; the label has the form "[num] name", for example "[S01]
   * Shop".
   */
  private String formatNodeLabel(String ptpType, String ptpNum, String ptpName) {

    return "[" + ptpNum + "] " + ptpName;
  }

  /**
   * Creates the datasets with their column models and pick lists, then the toolbar, the info
   * panel, the tree with its detail editors and the selectable table. The constructor calls it
   * before anything refers to these fields.
   */
  private void initComponents() throws Exception {
    ptpTypeSet = new StorageDataSet();
    finishedSet = new StorageDataSet();
    prodPgpSet = new StorageDataSet();
    spctPgpSet = new StorageDataSet();
    wavePgpSet = new StorageDataSet();
    dvdPgpSet = new StorageDataSet();
    participantSet = new StorageDataSet();

    // Closing is left to internalFrameClosing, which can veto the close or save first and then
    // disposes the frame itself.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);
    splitPane = new JSplitPane();
    // A resize weight of 1.0 gives all extra width to the left component, the participant tree.
    splitPane.setResizeWeight(1.0);
    splitPane.setOneTouchExpandable(true);
    getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

    bottomLeftPanel = new JPanel();
    bottomLeftPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomLeftPanel, java.awt.BorderLayout.WEST);

    bottomCenterPanel = new JPanel();
    bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);

    statusPanel = new JPanel();
    GridBagLayout statusPanelLayout = new GridBagLayout();
    statusPanelLayout.rowHeights = new int[] { 0 };
    statusPanelLayout.columnWidths = new int[] { 0, 0 };
    statusPanel.setLayout(statusPanelLayout);
    bottomPanel.add(statusPanel, java.awt.BorderLayout.EAST);

    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    statusPanel.add(rowCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

    rowCountValue = new JdbLabel();
    rowCountValue.setText("0");
    statusPanel.add(rowCountValue, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

    toolbarPanel = new JPanel();
    toolbarPanel.setLayout(new BorderLayout());
    getContentPane().add(toolbarPanel, java.awt.BorderLayout.NORTH);

    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    toolbarPanel.add(mainToolBar, java.awt.BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The caption is cleared so the button shows only the action's icon; the caption stays
    // available as the tooltip set by the action.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);
    mainToolBar.addSeparator();
    saveButton = new JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    mainToolBar.add(saveButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    mainToolBar.add(cancelButton);
    mainToolBar.addSeparator();
    reopenButton = new JButton();
    reopenButton.setAction(reopenAction);
    reopenButton.setText("");
    mainToolBar.add(reopenButton);
    finishButton = new JButton();
    finishButton.setAction(finishAction);
    finishButton.setText("");
    mainToolBar.add(finishButton);

    infoPanel = new JPanel();
    GridBagLayout infoPanelLayout = new GridBagLayout();
    infoPanelLayout.rowHeights = new int[] { 0, 5 };
    infoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    infoPanel.setLayout(infoPanelLayout);
    toolbarPanel.add(infoPanel);

    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    infoPanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    tfrNumField = new JTextField();
    tfrNumField.setColumns(10);
    tfrNumField.setEditable(false);
    tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
    infoPanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    tfrNameLabel = new JLabel();
    tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    infoPanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    tfrNameField = new JTextField();
    tfrNameField.setEditable(false);
    infoPanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    Column ptpTypeColumn = new Column();
    ptpTypeColumn.setModel("TFR_PTP.PTP_TYPE");

    Column ptpTypeDescColumn = new Column();
    // Resolves PTP_TYPE to its description. The pick list matches ptpTypeSet's CODE to this row's
    // PTP_TYPE and shows DESCRIPTION.
    ptpTypeDescColumn.setPickList(new PickListDescriptor(ptpTypeSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "PTP_TYPE" },
        "DESCRIPTION",
        true
    ));
    ptpTypeDescColumn.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");
    ptpTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);

    Column ptpIdColumn = new Column();
    ptpIdColumn.setModel("TFR_PTP.PTP_ID");

    Column ptpCodeColumn = new Column();
    ptpCodeColumn.setModel("PARTICIPANT.PTP_CODE");

    Column ptpNumColumn = new Column();
    ptpNumColumn.setModel("PARTICIPANT.PTP_NUM");

    Column ptpNameColumn = new Column();
    ptpNameColumn.setModel("PARTICIPANT.PTP_NAME");
    // The participant name comes from the unit and cannot be typed, so it stays consistent with
    // the tree label built from it.
    ptpNameColumn.setEditable(false);

    Column hierarchyColumn = new Column();
    hierarchyColumn.setModel("SYS_UNIT_HIER_DTL.HIERARCHY");

    Column ordTypeColumn = new Column();
    ordTypeColumn.setModel("TFR_PTP.ORD_TYPE");

    Column rcvWarehIdColumn = new Column();
    rcvWarehIdColumn.setModel("TFR_PTP.RCV_WAREH_ID");

    Column rcvWarehNumColumn = new Column();
    rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
    // The warehouse number can be set two ways. Typing goes through the change listener's
    // validate, and the find button goes through the custom edit listener, which hands its choice
    // to the same validate.
    rcvWarehNumColumn.addColumnChangeListener(new DataSetRcvWarehNumColumnChangeListner());
    rcvWarehNumColumn.addColumnCustomEditListener(new DataSetRcvWarehNumColumnCustomEditListener());
    rcvWarehNumColumn.setCustomEditable(true);

    Column rcvWarehNameColumn = new Column();
    rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column prodPgpNumColumn = new Column();
    prodPgpNumColumn.setModel("TFR_PTP.PROD_PGP_NUM");

    Column prodPgpNameColumn = new Column();
    // Each group name column resolves its matching number column, for example PROD_PGP_NUM,
    // against PGP_NUM in its own set and shows PGP_NAME.
    prodPgpNameColumn.setPickList(new PickListDescriptor(prodPgpSet, new String[] {
        "PGP_NUM" },
        new String[] { "PGP_NAME" },
        new String[] { "PROD_PGP_NUM" },
        "PGP_NAME",
        true
    ));
    prodPgpNameColumn.setModel("TFR_PROD_PGP.PROD_PGP_NAME");

    Column spctPgpNumColumn = new Column();
    spctPgpNumColumn.setModel("TFR_PTP.SPCT_PGP_NUM");

    Column spctPgpNameColumn = new Column();
    spctPgpNameColumn.setPickList(new PickListDescriptor(spctPgpSet, new String[] {
        "PGP_NUM" },
        new String[] { "PGP_NAME" },
        new String[] { "SPCT_PGP_NUM" },
        "PGP_NAME",
        true
    ));
    spctPgpNameColumn.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");

    Column wavePgpNumColumn = new Column();
    wavePgpNumColumn.setModel("TFR_PTP.WAVE_PGP_NUM");

    Column wavePgpNameColumn = new Column();
    wavePgpNameColumn.setPickList(new PickListDescriptor(wavePgpSet, new String[] {
        "PGP_NUM" },
        new String[] { "PGP_NAME" },
        new String[] { "WAVE_PGP_NUM" },
        "PGP_NAME",
        true
    ));
    wavePgpNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");

    Column dvdPgpNumColumn = new Column();
    dvdPgpNumColumn.setModel("TFR_PTP.DVD_PGP_NUM");

    Column dvdPgpNameColumn = new Column();
    dvdPgpNameColumn.setPickList(new PickListDescriptor(dvdPgpSet, new String[] {
        "PGP_NUM" },
        new String[] { "PGP_NAME" },
        new String[] { "DVD_PGP_NUM" },
        "PGP_NAME",
        true
    ));
    dvdPgpNameColumn.setModel("TFR_DVD_PGP.DVD_PGP_NAME");

    Column finishedColumn = new Column();
    finishedColumn.setModel("TFR_PTP.FINISHED");

    Column finishedDescColumn = new Column();
    finishedDescColumn.setPickList(new PickListDescriptor(finishedSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "FINISHED" },
        "DESCRIPTION",
        true
    ));
    finishedDescColumn.setModel("SYS_CODE_DESC.FINISHED_DESC");
    // FINISHED is changed only by the finish and reopen actions on the server, so its description
    // is read-only here.
    finishedDescColumn.setEditable(false);

    // Setting the columns before open fixes the structure that the data-aware fields, the DataRow
    // keys and the HIERARCHY parsing all refer to by name.
    participantSet.setColumns(new Column[] { ptpTypeColumn, ptpTypeDescColumn,
        ptpIdColumn, ptpCodeColumn, ptpNumColumn, ptpNameColumn, hierarchyColumn,
        ordTypeColumn, rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
        prodPgpNameColumn, prodPgpNumColumn, spctPgpNameColumn, spctPgpNumColumn,
        wavePgpNameColumn, wavePgpNumColumn, dvdPgpNameColumn, dvdPgpNumColumn,
        finishedColumn, finishedDescColumn });
    // Added before open so that every inserted participant row gets its FINISHED default.
    participantSet.addEditListener(new DataSetEditListener());
    participantSet.open();

    selectableSet = new StorageDataSet();

    Column unitIdColumn = new Column();
    unitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    // A visibility of 0 hides the id, number, type and hierarchy columns from the selectable
    // table, while join still reads them.
    unitIdColumn.setVisible(0);

    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    Column unitNumColumn = new Column();
    unitNumColumn.setVisible(0);
    unitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");

    Column unitTypeColumn = new Column();
    unitTypeColumn.setModel("SYS_UNIT_CLSF.UNIT_TYPE");
    unitTypeColumn.setVisible(0);

    Column unitTypeDescColumn = new Column();
    unitTypeDescColumn.setModel("SYS_CODE_DESC.UNIT_TYPE_DESC");
    // Unit types are resolved through the same code table as participant types, so one set serves
    // both lists.
    unitTypeDescColumn.setPickList(new PickListDescriptor(ptpTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "UNIT_TYPE" }, "DESCRIPTION", true));

    Column unitHierarchyColumn = new Column();
    unitHierarchyColumn.setModel("SYS_UNIT_HIER_DTL.HIERARCHY");
    unitHierarchyColumn.setVisible(0);

    selectableSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
        unitNumColumn, unitNameColumn, unitTypeColumn, unitTypeDescColumn, unitHierarchyColumn });
    selectableSet.open();

    infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.setTitle(DataModel.getDefault().getCaption("TFR_PTP"));

    treePanel = new JPanel();
    treePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "TFR_PTP"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    treePanel.setLayout(new BorderLayout());
    splitPane.setLeftComponent(treePanel);

    treeToolBar = new JToolBar();
    treePanel.add(treeToolBar, BorderLayout.NORTH);

    dismissButton = new JButton();
    dismissButton.setAction(dismissAction);
    dismissButton.setText("");
    treeToolBar.add(dismissButton);

    treeScrollPane = new JScrollPane();
    treePanel.add(treeScrollPane, java.awt.BorderLayout.CENTER);

    participantTree = new JTree();
    participantTree.addTreeSelectionListener(new ParticipantTreeTreeSelectionListener());
    // The synthetic root stays hidden, so its children appear as the top-level rows.
    participantTree.setRootVisible(false);
    participantTree.setVisibleRowCount(13);
    // Discontiguous selection lets finish and reopen act on several participants at once.
    participantTree.getSelectionModel().setSelectionMode(
        TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    treeScrollPane.setViewportView(participantTree);

    detailPanel = new JPanel();
    detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "DETAIL").concat(DataModel.getDefault().getCaption("INFO")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    detailPanel.setLayout(gridBagLayout);
    treePanel.add(detailPanel, java.awt.BorderLayout.SOUTH);

    rcvWarehNumLabel = new JdbLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    detailPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehPanel = new JPanel();
    detailPanel.add(rcvWarehPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
        0, 0));
    rcvWarehPanel.setLayout(new BorderLayout(0, 0));

    rcvWarehNumField = new JdbTextField();
    // The detail editors are bound to participantSet's current row. The selection hook shows or
    // hides the panel depending on whether that row exists.
    rcvWarehNumField.setDataSet(participantSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);

    rcvWarehFindButton = new JdbButton();
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehFindButton.setDataSet(participantSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehFindButton, BorderLayout.EAST);

    rcvWarehNameLabel = new JdbLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    detailPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setEditable(false);
    rcvWarehNameField.setDataSet(participantSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    detailPanel.add(rcvWarehNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
        0, 0));

    prodPgpLabel = new JdbLabel();
    prodPgpLabel.setText(DataModel.getDefault().getLabel("TFR_PROD_PGP"));
    detailPanel.add(prodPgpLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    prodPgpCombo = new JdbComboBox();
    // A prototype of ten characters gives each group combo a fixed preferred width, whatever the
    // group names are.
    prodPgpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    prodPgpCombo.setDataSet(participantSet);
    prodPgpCombo.setColumnName("PROD_PGP_NAME");
    detailPanel.add(prodPgpCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
        0, 0));

    spctPgpLabel = new JdbLabel();
    spctPgpLabel.setText(DataModel.getDefault().getLabel("TFR_SPCT_PGP"));
    detailPanel.add(spctPgpLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    spctPgpCombo = new JdbComboBox();
    spctPgpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    spctPgpCombo.setDataSet(participantSet);
    spctPgpCombo.setColumnName("SPCT_PGP_NAME");
    detailPanel.add(spctPgpCombo, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
        0, 0));

    wavePgpLabel = new JdbLabel();
    wavePgpLabel.setText(DataModel.getDefault().getLabel("TFR_WAVE_PGP"));
    detailPanel.add(wavePgpLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    wavePgpCombo = new JdbComboBox();
    wavePgpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    wavePgpCombo.setDataSet(participantSet);
    wavePgpCombo.setColumnName("WAVE_PGP_NAME");
    detailPanel.add(wavePgpCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
        0, 0));

    dvdPgpLabel = new JdbLabel();
    dvdPgpLabel.setText(DataModel.getDefault().getLabel("TFR_DVD_PGP"));
    detailPanel.add(dvdPgpLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    dvdPgpCombo = new JdbComboBox();
    dvdPgpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    dvdPgpCombo.setDataSet(participantSet);
    dvdPgpCombo.setColumnName("DVD_PGP_NAME");
    detailPanel.add(dvdPgpCombo, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
        0, 0));

    selectablePanel = new JPanel();
    selectablePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    selectablePanel.setLayout(new BorderLayout());
    splitPane.setRightComponent(selectablePanel);

    selectableToolBar = new JToolBar();
    selectablePanel.add(selectableToolBar, BorderLayout.NORTH);

    joinButton = new JButton();
    joinButton.setAction(joinAction);
    joinButton.setText("");
    selectableToolBar.add(joinButton);

    selectableScrollPane = new TableScrollPane();
    selectablePanel.add(selectableScrollPane);

    selectableTable = new JdbTable();
    selectableTable.setName("selectableTable");
    selectableTable.setDataSet(selectableSet);
    selectableTable.setEditable(false);
    selectableScrollPane.setViewportView(selectableTable);
    // The preferred size scales with the row height. For example, a row height of 16 gives 240 by
    // 288 pixels.
    selectableScrollPane.setPreferredSize(new Dimension(
        selectableTable.getRowHeight() * 15, selectableTable.getRowHeight() * 18));
  }

  private boolean isChangesPending() {
    return changesPending;
  }

  /**
   * Rebuilds the whole tree from participantSet and refills nodesById. Rows are read in dataset
   * order, so a child placed before its parent falls back to the synthetic root.
   */
  private void rebuildTree() {
    nodesById.clear();

    // Events are switched off while the cursor walks every row, so bound editors and listeners do
    // not react to each move. The finally block turns them back on.
    participantSet.enableDataSetEvents(false);
    try {
      NodeInfo rootNodeInfo = new NodeInfo();
      // Id zero marks the synthetic root, which has no row in either dataset.
      rootNodeInfo.unitId = BigDecimal.ZERO;
      rootNodeInfo.label = DataModel.getDefault().getCaption("TFR_PTP");

      DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootNodeInfo, true);
      nodesById.put(rootNodeInfo.unitId, rootNode);

      // A fresh model replaces the old one, so every earlier node and TreePath becomes detached.
      participantTree.setModel(new DefaultTreeModel(rootNode, true));

      DefaultMutableTreeNode parentNode = rootNode;
      boolean inTree = false;
      // Row -1 stands for the hierarchy root unit, which precedes the participant rows
      for (int u = rootUnitId == null ? 0 : -1; u < participantSet.getRowCount(); ++u) {
        BigDecimal ptpId;
        String hierarchy;
        String ptpNum;
        String ptpName;
        String ptpType;
        if (u == -1) {
          ptpId = rootUnitId;
          hierarchy = rootRecord.getField("HIERARCHY").getString();
          ptpNum = rootRecord.getField("UNIT_CODE").getString();
          ptpName = rootRecord.getField("UNIT_NAME").getString();
          ptpType = null;
          // Row -1 reads from rootRecord rather than participantSet, so the cursor is moved to the
          // first participant here; each later iteration reads the current row and then calls
          // next().
          participantSet.first();
        } else {
          ptpId = participantSet.getBigDecimal("PTP_ID");
          hierarchy = participantSet.getString("HIERARCHY");
          ptpNum = participantSet.getString("PTP_NUM");
          ptpName = participantSet.getString("PTP_NAME");
          ptpType = participantSet.getString("PTP_TYPE");
          participantSet.next();
        }

        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.unitId = ptpId;
        nodeInfo.label = formatNodeLabel(ptpType, ptpNum, ptpName);

        DefaultMutableTreeNode node;
        // The first row visited becomes a child of the synthetic root without consulting its
        // hierarchy; when rootUnitId is set, that row is the hierarchy root unit (u == -1), so
        // every participant can later attach beneath it.
        if (!inTree) {
          node = rootNode;
          inTree = true;
        } else {
          // HIERARCHY is a pipe-separated id path and its last component is taken as the parent
          // id; for example "100|205|318" makes node 318 the parent. A non-numeric last component
          // makes new BigDecimal throw.
          String[] hcomp = hierarchy.split("\\|");
          node = nodesById.get(new BigDecimal(hcomp[hcomp.length - 1]));
          if (node == null) {
            node = rootNode;
          }
          // The parent is expanded as each child is added, so the new branch is open when the tree
          // is shown.
          participantTree.expandPath(new TreePath(node.getPath()));
        }
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(nodeInfo, true);
        // Appending at the end keeps siblings in dataset order.
        node.insert(child, node.getChildCount());
        nodesById.put(nodeInfo.unitId, child);
      }
      ((DefaultTreeModel) participantTree.getModel()).reload();
    } finally {
      // Clearing syncing here also ends any sync window a caller opened, so callers must not rely
      // on syncing still being true after rebuildTree returns.
      syncing = false;
      participantSet.enableDataSetEvents(true);
    }

    // Expansion runs after the loop because getRowCount grows as rows expand; counting upward lets
    // newly revealed rows be expanded in the same pass.
    for (int r = 0; r < participantTree.getRowCount(); ++r) {
      // Expanding row r can insert rows after r, and the loop then reaches them too, so the whole
      // tree ends up expanded.
      participantTree.expandRow(r);
    }
  }

  /**
   * Appends a participant row and a matching tree node under parentNode, selects the new node and
   * returns it. It returns null, with nothing added, when posting a pending edit fails and a
   * listener has handled the error.
   */
  private DefaultMutableTreeNode addParticipantNode(DefaultMutableTreeNode parentNode,
      String ptpType, BigDecimal ptpId, String ptpNum, String ptpName,
      String newHierarchy) {

    // A pending edit is posted first so the inserted row does not overwrite it; when a listener
    // handles a posting error, null is returned and nothing is added.
    if (participantSet.isEditing()) {
      try {
        participantSet.post();
      } catch (DataSetException e) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(participantSet, null, e));
          return null;
        }
        // With no exception listener registered, the posting error propagates to the caller.
        throw e;
      }
    }

    // Selecting the parent runs the selection listener, which reloads the selectable units under
    // that parent.
    if (!parentNode.isRoot()) {
      if (participantTree.getSelectionPath() == null
          || participantTree.getSelectionPath().getLastPathComponent() != parentNode) {
        participantTree.setSelectionPath(new TreePath(parentNode.getPath()));
      }
    }

    // syncing suppresses the edit and selection listeners while the row and node are built
    // together, so the row and the node always appear as a pair.
    syncing = true;
    try {
      // Inserting fires the edit listener's inserted callback, which sets FINISHED to "F" before
      // the fields below are filled.
      participantSet.insertRow(false);
      participantSet.setString("PTP_TYPE", ptpType);
      participantSet.setBigDecimal("PTP_ID", ptpId);
      participantSet.setString("PTP_NUM", ptpNum);
      participantSet.setString("PTP_NAME", ptpName);
      participantSet.setString("HIERARCHY", newHierarchy);
      // "*" is the same order type that finish and reopen pass to the server.
      participantSet.setString("ORD_TYPE", "*");

      // The flag is set directly because syncing suppresses the listeners that would otherwise set
      // it.
      setChangesPending(true);

      NodeInfo nodeInfo = new NodeInfo();
      nodeInfo.unitId = ptpId;
      nodeInfo.label = formatNodeLabel(ptpType, ptpNum, ptpName);
      DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(nodeInfo, true);
      parentNode.insert(newNode, parentNode.getChildCount());
      ((DefaultTreeModel) participantTree.getModel()).reload(parentNode);

      // The node is registered under its id, so later joins whose HIERARCHY ends with this id
      // attach beneath it.
      nodesById.put(nodeInfo.unitId, newNode);

      // This selection happens under syncing, so the selection listener does not reload the
      // selectable list for the new node.
      participantTree.setSelectionPath(new TreePath(newNode.getPath()));

      updateActionStates();

      return newNode;
    } finally {
      syncing = false;
    }
  }

  /**
   * Runs in the open hook on the event thread with the array from fetchInitialData: index 0 holds
   * the participant types, 1 the boolean codes and 2 the group list. It also computes editable
   * from the permission, the fair status and the updatable parameter.
   */
  private void loadReferenceData(Object result) {
    RecordSet[] initialData = (RecordSet[]) result;

    DataSetHelper.loadFromRecordSet(ptpTypeSet, initialData[0]);
    DataSetHelper.loadFromRecordSet(finishedSet, initialData[1]);

    RecordSet prodPgpRs = initialData[2];
    // The four group sets take only the structure of the group record set here. Rows are added one
    // at a time by PGP_TYPE below.
    DataSetHelper.loadMetaFromRecordFormat(prodPgpSet, prodPgpRs.getFormat());
    prodPgpSet.open();

    DataSetHelper.loadMetaFromRecordFormat(spctPgpSet, prodPgpRs.getFormat());
    spctPgpSet.open();

    DataSetHelper.loadMetaFromRecordFormat(dvdPgpSet, prodPgpRs.getFormat());
    dvdPgpSet.open();

    DataSetHelper.loadMetaFromRecordFormat(wavePgpSet, prodPgpRs.getFormat());
    wavePgpSet.open();

    // All four pick-list sets share the same record format and are filled from a single server
    // list split by PGP_TYPE; records of any other type are dropped.
    for (int i = 0; i < prodPgpRs.recordCount(); i++) {
      String pgpType = prodPgpRs.getRecord(i).getField("PGP_TYPE").getString();
      if (pgpType.equals("PS")) {
        prodPgpSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(prodPgpSet, prodPgpRs.getRecord(i));
        prodPgpSet.post();
      } else if (pgpType.equals("SP")) {
        spctPgpSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(spctPgpSet, prodPgpRs.getRecord(i));
        spctPgpSet.post();
      } else if (pgpType.equals("DD")) {
        dvdPgpSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(dvdPgpSet, prodPgpRs.getRecord(i));
        dvdPgpSet.post();
      } else if (pgpType.equals("WV")) {
        wavePgpSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(wavePgpSet, prodPgpRs.getRecord(i));
        wavePgpSet.post();
      }
    }

    // A null parameter value makes split throw; that throw reaches the catch in the open hook,
    // which shows the error and closes the frame.
    String[] ss = updatableData.split(";");
    ArrayList<String> updatableList = new ArrayList<String>();
    for (String e : ss) {

      updatableList.add(e);
    }

    // editable starts from the modify permission. When TFR_PTP is listed in the updatable
    // parameter, a checked fair stays editable unless it is closed. Otherwise the fair must be
    // neither checked nor closed. For example, "TFR;TFR_PTP" with checked true and closed false
    // gives editable true.
    editable = canModify;
    if (editable) {
      if (updatableList != null && updatableList.contains("TFR_PTP")) {
        if (checked) {
          editable = checked && !closed && updatableList.contains("TFR_PTP");

        } else {
          editable = !checked && !closed;
        }
      } else {
        editable = !checked && !closed;
      }
    }
  }

  /**
   * Runs on the worker thread. It reads the updatable parameter and builds the three record sets
   * in the order that loadReferenceData indexes them.
   */
  private Object fetchInitialData() throws Exception {
    updatableData = SysParameterHelper.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

    RecordSet[] initialData = new RecordSet[3];
    initialData[0] = SysCodeHelper.getRecordSet("PTP_TYPE");
    initialData[1] = SysCodeHelper.getRecordSet("BOOLEAN");

    VariantHolder prodPgpRs = new VariantHolder();
    prodPgpRs.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();

    // A false return turns the server's error text into a RemoteException, which ends the initial
    // job through the worker's error path.
    if (!(new RMIProxy(
        Consumer.getDefaultConsumer().getSession())
        .newStub(SalesFair.class))
        .listParticipantGroup(fairNumber, null, prodPgpRs, errorHolder)) {

      throw new RemoteException((String) errorHolder.value);
    }
    initialData[2] = (RecordSet) prodPgpRs.value;

    return initialData;
  }

  /**
   * Setting the flag to its current value does nothing; any change refreshes the toolbar and
   * editor states.
   */
  private void setChangesPending(boolean changesPending) {
    if (this.changesPending == changesPending) {

      return;
    }
    this.changesPending = changesPending;

    updateActionStates();
  }

  /**
   * Looks up the fair's header through SalesFair.get and then shows the frame, which starts the
   * same loading as bindParent. Unlike bindParent, it joins no parent list and takes UNIT_HIER_ID
   * as returned, without the empty check.
   */
  public void showByNumber(String fairNumber) {
    // "@" stands for the fair named by the DEFAULT_SALES_FAIR_NUMBER parameter.
    if (fairNumber.equals("@")) {
      this.fairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
    } else {
      this.fairNumber = fairNumber;
    }

    VariantHolder rs = new VariantHolder();
    rs.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();
    SalesFair salesFair = (new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(SalesFair.class));

    try {
      // A false return is rethrown with the server's message and shown in the dialog below, and
      // the frame is not added.
      if (!salesFair.get(this.fairNumber, rs, errorHolder)) {
        throw new Exception((String) errorHolder.value);
      }

      RecordSet rst = (RecordSet) rs.value;
      if (rst.recordCount() > 0) {
        checked = BoolStr.getBoolean(rst.getRecord(0).getField("CHECKED").getString());
        closed = BoolStr.getBoolean(rst.getRecord(0).getField("CLOSED").getString());
      }

      // These reads take record 0 even when the count check above failed; the resulting exception
      // is shown as an error and the frame is never shown.
      tfrNumField.setText(rst.getRecord(0).getField("TFR_NUM").getString());
      tfrNameField.setText(rst.getRecord(0).getField("TFR_NAME").getString());
      hierarchyId = rst.getRecord(0).getField("UNIT_HIER_ID").getString();

      Workbench.workArea.add(this);
      show();

    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Recomputes every action and editor state from the permissions, the fair status, the pending
   * flag, the tree selection and the row counts. Loads, edits, joins, exclusions and selection
   * reloads call it.
   */
  private void updateActionStates() {
    // Rows can be edited when the modify permission is held and the fair is neither checked nor
    // closed, or when loadReferenceData has set editable from the permission and parameter rules.
    boolean modifiable = (!checked && !closed && canModify || editable) && participantSet.isOpen();
    saveButton.setVisible(modifiable);
    // Making the dataset read-only also blocks edits through the bound detail fields, not only the
    // toolbar actions.
    participantSet.setEditable(modifiable);

    // With no rows or with unsaved edits, both finish and reopen stay disabled, because both act
    // on the server and then refresh, which would discard local changes.
    if (participantSet.isEmpty() || isChangesPending()) {
      finishAction.setEnabled(false);
      reopenAction.setEnabled(false);
    } else {
      try {
        // syncing is set because the locate calls below move the cursor. Otherwise the navigation
        // listener would call this method again from inside itself.
        syncing = true;

        int finishCount = 0;
        int openCount = 0;
        Variant finishVar = new Variant(16);
        // Each selected node's row is located in participantSet before its flag is read; a node
        // without a participant row, such as the hierarchy root, is skipped. The current row is
        // put back afterwards, so a caller walking the rows keeps its place.
        int currentRow = participantSet.getRow();
        DataRow key = new DataRow(participantSet, "PTP_ID");
        TreePath[] treePaths = participantTree.getSelectionPaths();
        if (treePaths != null) {
          for (TreePath treePath : treePaths) {
            key.setBigDecimal("PTP_ID", ((NodeInfo) ((DefaultMutableTreeNode) treePath
                .getLastPathComponent()).getUserObject()).unitId);
            if (!participantSet.locate(key, Locate.FIRST)) {
              continue;
            }
            participantSet.getVariant("FINISHED", finishVar);
            if (BoolStr.getBoolean(finishVar.getString())) {
              ++finishCount;
            } else {
              ++openCount;
            }
          }
        }

        // Finish is offered only when the whole selection is open and reopen only when it is all
        // finished; a mixed selection enables neither.
        finishAction.setEnabled(canClose && openCount > 0 && finishCount == 0);
        reopenAction.setEnabled(canReopen && openCount == 0 && finishCount > 0);
        participantSet.goToRow(currentRow);
      } finally {
        syncing = false;
      }
    }

    // Save and cancel need unsaved changes, and refresh is offered only without them, because
    // refresh empties participantSet.
    saveAction.setEnabled(changesPending);
    cancelAction.setEnabled(changesPending);
    refreshAction.setEnabled(!changesPending);
    // Joining needs an editable fair and at least one selectable unit. The detail editors below
    // need at least one participant row.
    joinAction.setEnabled(modifiable && selectableSet.rowCount() > 0);
    dismissAction.setEnabled(modifiable && participantSet.rowCount() > 0);
    rcvWarehNumField.setEditable(modifiable && participantSet.rowCount() > 0);
    rcvWarehFindButton.setEnabled(modifiable && participantSet.rowCount() > 0);
    prodPgpCombo.setEnabled(modifiable && participantSet.rowCount() > 0);
    spctPgpCombo.setEnabled(modifiable && participantSet.rowCount() > 0);
    wavePgpCombo.setEnabled(modifiable && participantSet.rowCount() > 0);
    dvdPgpCombo.setEnabled(modifiable && participantSet.rowCount() > 0);
    // The status bar shows the participant row count. The synthetic root and the hierarchy root
    // node are not counted.
    rowCountValue.setText(Integer.toString(participantSet.getRowCount()));
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Cancel drops the current edit, restores participantSet to its last loaded or merged state,
     * and redraws the tree from it; the selectable list is not restored.
     */
    public void actionPerformed(ActionEvent event) {
      // cancel drops the row being edited before reset restores the dataset, so the open edit is
      // not posted first.
      participantSet.cancel();
      participantSet.reset();
      rebuildTree();
      // The field is assigned directly instead of through setChangesPending, and
      // updateActionStates is called explicitly right after.
      changesPending = false;
      updateActionStates();
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Closing goes through the same closing handler as the frame's close button, so the
      // unsaved-changes prompt still applies.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet refDS) {
      // Every newly inserted participant row starts as not finished.
      refDS.setString("FINISHED", "F");
    }
  }

  /**
   * Resolves a typed warehouse number to a unit and fills the warehouse id, number and name. An
   * empty number clears them, and a failed lookup throws with the server's message.
   */
  private class DataSetRcvWarehNumColumnChangeListner extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet refDS, Column column, Variant value) throws Exception {
      String rcvWarehNum = value.getString();

      // An empty number clears the warehouse id and name together so the row never keeps a stale
      // warehouse.
      if (rcvWarehNum.length() == 0) {
        refDS.setAssignedNull("RCV_WAREH_ID");
        refDS.setAssignedNull("RCV_WAREH_NAME");

      } else {

        // rcvWarehRecord is reused when customEdit just chose a warehouse with the same UNIT_NUM,
        // which avoids a second server lookup; otherwise the typed number is resolved through
        // SysUnitHelper and the stored value is replaced by the canonical UNIT_NUM.
        if (rcvWarehRecord == null
            || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(rcvWarehNum)) {
          VariantHolder errorHolder = new VariantHolder();
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();

          // The lookup is scoped to the row's PTP_ID and the WH unit type, and the frame is passed
          // as the owner of any dialog the helper shows.
          if (!SysUnitHelper.get(refDS.getBigDecimal("PTP_ID"), value.toString(),
              "WH", true, SalesFairParticipantTreeFrame.this, rs, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }
          // Only the first returned record is used when several units match.
          rcvWarehRecord = ((RecordSet) rs.value).getRecord(0);
          value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());

        }

        refDS.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID")
            .getNumber());
        refDS.setString("RCV_WAREH_NUM", rcvWarehRecord.getField("UNIT_NUM")
            .getString());
        refDS.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME")
            .getString());

        // The cached record is cleared after every use so a later manual edit cannot pick up a
        // dialog choice made for another row.
        rcvWarehRecord = null;
      }
    }
  }

  private class DataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Runs when the user asks for a custom edit of RCV_WAREH_NUM, for example through the find
     * button. A non-null result becomes the new value and passes through validate, which then
     * reuses rcvWarehRecord instead of asking the server.
     */
    public Variant customEdit(DataSet refDS, Column column) {
      // The warehouse picker opens only for VE participants that already have a PTP_ID; in every
      // other case returning null leaves the value unchanged.
      if (refDS.getString("PTP_TYPE").equals("VE") && !refDS.isNull("PTP_ID")) {
        RecordSet selectedUnits = SysOwnerUnitSelectDialog.select(
            SalesFairParticipantTreeFrame.this, refDS.getBigDecimal("PTP_ID"), "WH",
            null, false, true);
        // A cancelled dialog or an empty choice keeps the current warehouse.
        if (selectedUnits == null || selectedUnits.recordCount() <= 0) {

          return null;
        }
        rcvWarehRecord = selectedUnits.getRecord(0);

        Variant result = new Variant(16);
        result.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
        return result;
      }

      return null;
    }
  }

  private class DismissAction extends AbstractAction {
    DismissAction() {
      super(DataModel.getDefault().getPopUp("EXCLUDE"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("EXCLUDE"));
    }

    /**
     * Excludes the selected node together with its whole subtree, moving each participant row back
     * into the selectable list.
     */
    public void actionPerformed(ActionEvent event) {
      DefaultMutableTreeNode selNode = (DefaultMutableTreeNode) participantTree
          .getLastSelectedPathComponent();
      if (selNode == null) {

        return;
      }

      DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selNode.getParent();
      // A node without a parent, such as the hidden synthetic root, cannot be excluded.
      if (parentNode == null) {

        return;
      }

      ArrayList<DefaultMutableTreeNode> collectedNodes = new ArrayList<DefaultMutableTreeNode>();
      // Pre-order collection means each parent row is handled before the rows of its children.
      collectNodes(selNode, collectedNodes);

      syncing = true;
      // Events stay off while rows are located and deleted, so the bound editors and listeners do
      // not react to every cursor move.
      participantSet.enableDataSetEvents(false);
      try {
        // A new row still being edited is discarded before removal so it cannot be posted as a
        // side effect of locating or deleting rows.
        if (participantSet.isEditingNewRow()) {
          participantSet.cancel();
        }
        // The selected node and all its descendants are removed from participantSet and returned
        // to the selectable list, so an excluded branch can be added back through join.
        DataRow key = new DataRow(participantSet, "PTP_ID");
        for (DefaultMutableTreeNode nodeToDelete : collectedNodes) {
          BigDecimal ptpId = ((NodeInfo) nodeToDelete.getUserObject()).unitId;

          key.setBigDecimal("PTP_ID", ptpId);
          if (participantSet.locate(key, Locate.FIRST)) {
            DataRow selectableRow = new DataRow(selectableSet);
            selectableRow
                .setBigDecimal("UNIT_ID", participantSet.getBigDecimal("PTP_ID"));
            selectableRow.setString("UNIT_CODE", participantSet.getString("PTP_CODE"));
            selectableRow.setString("UNIT_NUM", participantSet.getString("PTP_NUM"));
            selectableRow.setString("UNIT_NAME", participantSet.getString("PTP_NAME"));
            selectableRow.setString("UNIT_TYPE", participantSet.getString("PTP_TYPE"));
            selectableRow.setString("HIERARCHY", participantSet.getString("HIERARCHY"));
            selectableSet.addRow(selectableRow);
            selectableSet.post();

            // Only units that have a participant row are deleted. The hierarchy root node has
            // none, so it is only skipped.
            participantSet.deleteRow();
          }

          // The hierarchy root stays in nodesById so that joined units whose parent is the root
          // can still find their node.
          if (rootUnitId == null || ptpId.compareTo(rootUnitId) != 0) {

            nodesById.remove(ptpId);
          }
        }
      } finally {
        syncing = false;
        participantSet.enableDataSetEvents(true);
      }

      // The sibling is taken before the node is detached, because a detached node has no siblings.
      DefaultMutableTreeNode newSelectedNode = selNode.getNextSibling();
      if (newSelectedNode == null) {

        newSelectedNode = selNode.getPreviousSibling();
      }

      // For the hierarchy root only its children are removed and the node itself stays in the
      // tree; any other node is detached from its parent.
      if (rootUnitId != null
          && ((NodeInfo) selNode.getUserObject()).unitId.compareTo(rootUnitId) == 0) {

        for (int c = 0; c < selNode.getChildCount(); ++c) {
          selNode.removeAllChildren();
        }

      } else {
        parentNode.remove(selNode);
      }

      ((DefaultTreeModel) participantTree.getModel()).reload();
      // Each selection runs the selection listener, which reloads the selectable list for that
      // node. When a sibling exists, it becomes the final selection.
      if (!parentNode.isRoot()) {
        participantTree.setSelectionPath(new TreePath(parentNode.getPath()));
      }
      if (newSelectedNode != null) {
        participantTree.setSelectionPath(new TreePath(newSelectedNode.getPath()));
      }

      // changesPending is read from the dataset because deleting rows that were never saved can
      // leave nothing to send.
      changesPending = participantSet.changesPending();
      updateActionStates();
    }
  }

  private class FinishAction extends AbstractAction {
    public FinishAction() {
      super(DataModel.getDefault().getCaption("FINISH"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/stop.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("FINISH"));
    }

    /**
     * Closes every selected participant that is still open on the server, one call each, then
     * refreshes the whole frame.
     */
    public void actionPerformed(ActionEvent event) {
      if (participantTree.getSelectionCount() <= 0) {

        return;
      }

      final ArrayList<Object[]> selected = new ArrayList<Object[]>();
      Variant finishVar = new Variant(16);
      final Variant ptpTypeVar1 = new Variant(16);
      final Variant ptpIdVar = new Variant(10);
      DataRow key = new DataRow(participantSet, "PTP_ID");
      TreePath[] treePaths = participantTree.getSelectionPaths();
      // A selection made only of the hierarchy root or of finished rows leaves the list empty. The
      // worker then makes no calls, and the hook still refreshes.
      for (TreePath treePath : treePaths) {
        // Each selected node's row is located in participantSet before its values are read. The
        // hierarchy root and rows already in the target state are skipped, and "*" is passed as
        // the order type.
        key.setBigDecimal("PTP_ID", ((NodeInfo) ((DefaultMutableTreeNode) treePath
            .getLastPathComponent()).getUserObject()).unitId);
        if (!participantSet.locate(key, Locate.FIRST)) {
          continue;
        }
        participantSet.getVariant("FINISHED", finishVar);
        participantSet.getVariant("PTP_TYPE", ptpTypeVar1);
        participantSet.getVariant("PTP_ID", ptpIdVar);
        // rootUnitId is null when the hierarchy had no root record; then no row is the root.
        if ((rootUnitId == null || ptpIdVar.getBigDecimal().compareTo(rootUnitId) != 0)
            && finishVar.getString().equals("F")) {
          selected.add(new Object[] { ptpTypeVar1.getString(),
              ptpIdVar.getBigDecimal(), "*" });
        }
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorHolder = new VariantHolder();

          SalesFair salesFair = (new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(SalesFair.class));
          // Participants are closed one call at a time; the first failure stops the loop, and rows
          // closed before it stay closed on the server.
          for (int i = 0, c = selected.size(); i < c; ++i) {
            Object[] keys = selected.get(i);

            if (!salesFair.closeParticipant(fairNumber, (String) keys[0],
                (BigDecimal) keys[1], (String) keys[2], errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
          }

          return null;
        }
      });
      // The hook runs only after every call has succeeded, so a failed call skips the refresh.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          // The refresh is queued rather than run inline because it starts the same worker, and
          // this code is still inside that worker's hook.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new ActionEvent(refreshAction,
                  0, (String) refreshAction
                      .getValue(Action.ACTION_COMMAND_KEY)));
            }
          });

          updateActionStates();
        }
      });
      // The selected keys were captured on the event thread before start. The worker reads only
      // that list, never the datasets.
      worker.start();
    }
  }

  private class JoinAction extends AbstractAction {
    JoinAction() {
      super(DataModel.getDefault().getPopUp("APPEND"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addItem.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("APPEND"));
    }

    /**
     * Moves each selected selectable unit into participantSet and the tree, under the node named
     * by the last id in its HIERARCHY, and deletes it from the selectable list.
     */
    public void actionPerformed(ActionEvent event) {
      if (selectableTable.getDataSet() == null || selectableTable.getDataSet().isEmpty()) {

        return;
      }

      syncing = true;
      DefaultMutableTreeNode lastNode = null;
      try {
        // With no row selected in the table, both loops are skipped and nothing is joined.
        int[] selectedRows = selectableTable.getSelectedRows();
        // Selected view rows are first converted to internal row ids, because deleting a
        // selectable row shifts the view row indexes of the rows after it.
        long[] selectedInternalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          selectableSet.goToRow(selectedRows[i]);
          selectedInternalRows[i] = selectableSet.getInternalRow();
        }

        for (int i = 0; i < selectedRows.length; i++) {
          selectableSet.goToInternalRow(selectedInternalRows[i]);
          // For example, a HIERARCHY of "100|205" looks up node 205 as the parent.
          String[] hcomp = selectableSet.getString("HIERARCHY").split("\\|");
          DefaultMutableTreeNode parentNode = nodesById.get(new BigDecimal(
              hcomp[hcomp.length - 1]));
          // A unit whose parent is not in the tree is placed under the synthetic root, which was
          // stored under id zero.
          if (parentNode == null) {
            parentNode = nodesById.get(BigDecimal.ZERO);
          }
          lastNode = addParticipantNode(parentNode,
              selectableSet.getString("UNIT_TYPE"),
              selectableSet.getBigDecimal("UNIT_ID"),
              selectableSet.getString("UNIT_NUM"), selectableSet.getString("UNIT_NAME"),
              selectableSet.getString("HIERARCHY"));

          // The selectable row is deleted only after its participant row and node exist, so the
          // unit is never in both lists or in neither.
          selectableSet.deleteRow();
        }

        if (selectableSet.getRowCount() > 0) {
          selectableSet.first();
        }
      } finally {
        syncing = false;
      }

      // changesPending is taken from participantSet, where the new rows went.
      changesPending = participantSet.changesPending();
      updateActionStates();

      if (lastNode != null) {
        final TreePath nodePath = new TreePath(lastNode.getPath());
        // The final selection is queued until syncing is cleared, so the selection listener runs
        // and loads the selectable units under the last joined node.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            participantTree.setSelectionPath(nodePath);
          }
        });
      }
    }
  }

  /**
   * Tree node payload; toString supplies the text the tree shows for the node.
   */
  private class NodeInfo {
    /**
     * Id of the unit that the node stands for; zero for the synthetic root.
     */
    private BigDecimal unitId;
    private String label;

    @Override
    public String toString() {

      return label;
    }
  }

  private class ParticipantTreeTreeSelectionListener implements TreeSelectionListener {

    /**
     * Loads, on the worker, the VE and SH units in the selected node's branch. It keeps those
     * owned by that node that are not yet participants, and makes them the new selectable list.
     */
    public void valueChanged(TreeSelectionEvent event) {
      if (syncing) {

        return;
      }

      final DefaultMutableTreeNode node = (DefaultMutableTreeNode) participantTree
          .getLastSelectedPathComponent();
      if (node == null) {

        return;
      }

      // The id is captured on the event thread, because the worker runs later and the selection
      // may change meanwhile.
      final BigDecimal unitId = ((NodeInfo) node.getUserObject()).unitId;
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();
          if (!(new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())
              .newStub(SysUnitHierarchy.class)).getBranch(hierarchyId,
              unitId, new String[] { "VE", "SH" }, rs, errorHolder)) {

            throw new RemoteException((String) errorHolder.value);
          }

          return (RecordSet) rs.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          syncing = true;
          try {
            RecordSet newRecordSet = (RecordSet) result;
            int i;
            if (newRecordSet.recordCount() > 0) {
              // The owner's own unit is removed from the branch, and units of other types, units
              // owned by other parents, and units that are already participants are dropped. The
              // loop runs backward so that deleting a record does not skip the next one.
              i = newRecordSet.locate(0, "UNIT_ID", ownerId, 32);
              if (i >= 0) {
                newRecordSet.delete(i);
              }

              DataRow key = new DataRow(participantSet, new String[] { "PTP_TYPE", "PTP_ID" });
              for (i = newRecordSet.recordCount() - 1; i >= 0; --i) {
                Record r = newRecordSet.getRecord(i);
                String unitType = r.getField("UNIT_TYPE").getString();
                if ((unitType.equals("VE") || unitType.equals("SH"))
                    && r.getField("OWNER_ID").getNumber().compareTo(unitId) == 0) {
                  key.setString("PTP_TYPE", unitType);
                  key.setBigDecimal("PTP_ID", r.getField("UNIT_ID").getNumber());

                  if (participantSet.locate(key, Locate.FIRST)) {

                    newRecordSet.delete(i);
                  }
                } else {

                  newRecordSet.delete(i);
                }
              }
              // The deletions are posted before the record set is copied into selectableSet.
              newRecordSet.post();
            }

            // The old selectable rows are emptied and reset before the reload, so rows from a
            // previously selected node do not remain.
            selectableSet.empty();
            selectableSet.reset();
            DataSetHelper.loadFromRecordSet(selectableSet, newRecordSet);
            if (newRecordSet.recordCount() > 0) {
              selectableSet.first();
            }
            updateActionStates();
          } finally {
            syncing = false;
          }

          // Detail fields are shown only when the selected node has a participant row; the
          // synthetic root and the hierarchy root node have none.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              BigDecimal unitId = ((NodeInfo) node.getUserObject()).unitId;
              DataRow key = new DataRow(participantSet, "PTP_ID");
              key.setBigDecimal("PTP_ID", unitId);
              detailPanel.setVisible(participantSet.locate(key, Locate.FIRST));
            }
          });
        }
      });
      worker.start();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Reloads the participants, and on the first call the hierarchy root, from the server, refills
     * both datasets and rebuilds the tree. Any unsaved edits are discarded.
     */
    public void actionPerformed(ActionEvent event) {
      // Refresh is skipped while the worker is busy, because the worker holds a single job and
      // hook.
      if (!worker.isIdle()) {

        return;
      }

      // Both datasets are emptied before the worker starts, so the frame shows no stale rows while
      // the server call runs.
      participantSet.empty();
      participantSet.reset();
      selectableSet.empty();
      selectableSet.reset();

      final HashMap<String, Object> params = new HashMap<String, Object>();

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();
          if (!(new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())
              .newStub(SalesFair.class)).listParticipant(
              fairNumber, params, rs, errorHolder)) {
            throw new RemoteException((String) errorHolder.value);
          }

          // The participant list must be loaded before the branch check below, which fetches
          // candidates only when this list is empty.
          RecordSet result1 = (RecordSet) rs.value;

          SysUnitHierarchy sysUnitHierarchy = (new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(SysUnitHierarchy.class));
          // The hierarchy root is fetched only once per frame and cached for later refreshes.
          if (rootUnitId == null) {
            rs = new VariantHolder();
            rs.value = new TransientRecordSet();
            if (!sysUnitHierarchy.getRoot(hierarchyId, rs, errorHolder)) {

              throw new RemoteException((String) errorHolder.value);
            }
            RecordSet result2 = (RecordSet) rs.value;
            if (result2.recordCount() > 0) {
              rootRecord = result2.getRecord(0);
              rootUnitId = rootRecord.getField("UNIT_ID").getNumber();
            }
          }

          rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          // Branch candidates are fetched only when the fair has no participants yet; otherwise
          // result2 is an empty set and the list fills on tree selection.
          if (result1.recordCount() == 0) {
            // With no root unit, Global.UNKNOWN_ID is passed as the branch start.
            if (!sysUnitHierarchy.getBranch(hierarchyId, rootUnitId == null ? Global.UNKNOWN_ID : rootUnitId, new String[] { "VE", "SH" }, rs, errorHolder)) {
              throw new RemoteException((String) errorHolder.value);
            }
          }
          RecordSet result2 = (RecordSet) rs.value;

          // Index 0 holds the participants and index 1 the selectable candidates, which is the
          // order the hook reads.
          return new RecordSet[] { result1, result2 };
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          // Clearing the corrector and resumer ensures a handler left from an earlier job, such as
          // the open load's close-on-failure handlers, does not act on this job.
          worker.setCorrector(null);
          worker.setResumer(null);

          syncing = true;
          try {
            RecordSet[] results = (RecordSet[]) result;
            // Participants are loaded first, so the filter below can locate units that already
            // participate and drop them.
            DataSetHelper.loadFromRecordSet(participantSet, results[0]);

            int i;
            if (results[1].recordCount() > 0) {
              i = results[1].locate(0, "UNIT_ID", ownerId, 32);
              if (i >= 0) {
                results[1].delete(i);
              }

              DataRow key = new DataRow(participantSet, new String[] { "PTP_TYPE", "PTP_ID" });
              for (i = results[1].recordCount() - 1; i >= 0; --i) {
                Record r = results[1].getRecord(i);
                String unitType = r.getField("UNIT_TYPE").getString();
                // Unlike the selection handler, this filter does not check OWNER_ID, so all VE and
                // SH units in the branch are kept unless they already participate.
                if (unitType.equals("VE") || unitType.equals("SH")) {

                  key.setString("PTP_TYPE", unitType);
                  key.setBigDecimal("PTP_ID", r.getField("UNIT_ID").getNumber());

                  if (participantSet.locate(key, Locate.FIRST)) {
                    results[1].delete(i);
                  }
                } else {

                  results[1].delete(i);
                }
              }
            }
            DataSetHelper.loadFromRecordSet(selectableSet, results[1]);

            // rebuildTree clears syncing in its own finally block. The finally block here only
            // repeats that.
            rebuildTree();
          } finally {
            syncing = false;
          }

          // The loads above ran under syncing, so the flag is cleared explicitly. Any earlier
          // pending state is gone with the emptied datasets.
          setChangesPending(false);

          // Selecting row 0 triggers the selection listener, which loads the selectable units for
          // that row.
          if (participantTree.getRowCount() > 0) {

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                try {
                  participantTree.setSelectionRow(0);
                  // Row 0 is the first top-level node, either the hierarchy root node or the first
                  // participant.
                  participantTree.expandPath(participantTree.getPathForRow(0));
                } finally {
                  syncing = false;
                }
              }
            });
          }

          updateActionStates();
        }
      });
      worker.start();
    }
  }

  private class ReopenAction extends AbstractAction {
    public ReopenAction() {
      super(DataModel.getDefault().getCaption("RESTART"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/start.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("RESTART"));
    }

    /**
     * Reopens every selected participant whose FINISHED is "T", skipping the hierarchy root, with
     * one server call each. It then refreshes as FinishAction does, and the first failed call
     * stops the loop and skips the refresh.
     */
    public void actionPerformed(ActionEvent event) {
      if (participantTree.getSelectionCount() <= 0) {

        return;
      }

      final ArrayList<Object[]> selected = new ArrayList<Object[]>();
      Variant finishVar = new Variant(16);
      final Variant ptpTypeVar = new Variant(16);
      final Variant ptpIdVar = new Variant(10);
      DataRow key = new DataRow(participantSet, "PTP_ID");
      TreePath[] treePaths = participantTree.getSelectionPaths();
      for (TreePath treePath : treePaths) {
        key.setBigDecimal("PTP_ID", ((NodeInfo) ((DefaultMutableTreeNode) treePath
            .getLastPathComponent()).getUserObject()).unitId);
        if (!participantSet.locate(key, Locate.FIRST)) {
          continue;
        }
        participantSet.getVariant("FINISHED", finishVar);
        participantSet.getVariant("PTP_TYPE", ptpTypeVar);
        participantSet.getVariant("PTP_ID", ptpIdVar);
        if ((rootUnitId == null || ptpIdVar.getBigDecimal().compareTo(rootUnitId) != 0)
            && finishVar.getString().equals("T")) {
          selected.add(new Object[] { ptpTypeVar.getString(), ptpIdVar.getBigDecimal(),
              "*" });
        }
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorHolder = new VariantHolder();

          SalesFair salesFair = (new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(SalesFair.class));
          for (int i = 0, c = selected.size(); i < c; ++i) {
            Object[] keys = selected.get(i);

            if (!salesFair.reopenParticipant(fairNumber, (String) keys[0],
                (BigDecimal) keys[1], (String) keys[2], errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
          }

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new ActionEvent(refreshAction,
                  0, (String) refreshAction
                      .getValue(Action.ACTION_COMMAND_KEY)));
            }
          });

          updateActionStates();
        }
      });
      worker.start();
    }
  }

  private class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {

        putValue(
            "SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("SAVE"));
    }

    /**
     * Posts any open edit, sends the participant deltas to the server through flushParticipant,
     * and on success merges the changes and clears the pending flag.
     */
    public void actionPerformed(ActionEvent event) {
      // A busy worker ignores the save, because setting a new hook would replace the running job's
      // hook.
      if (!worker.isIdle()) {

        return;
      }

      try {
        // Any open edit is posted before the deltas are built so it is included in the save; if a
        // listener handles a posting error, the save is abandoned.
        participantSet.post();
      } catch (DataSetException e) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(participantSet, treeScrollPane, e));
          return;
        }
        throw e;
      }
      final DeltaRecordSet deltas = new DeltaRecordSet();
      // The deltas are built on the event thread before the worker starts, so the worker only
      // sends them and never reads participantSet.
      DataSetHelper.saveToDeltaRecordSet(participantSet, deltas, false, false);

      // The hook runs only after flushParticipant succeeds. A failed save leaves the changes
      // pending, which the closing handler relies on.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          // Server-filled values from the returned deltas are written back before mergeChanges
          // marks every row as saved.
          if (result != null) {
            DataSetHelper.backfillFromDeltaRecordSet(participantSet,
                (DeltaRecordSet) result);
          }
          participantSet.mergeChanges(false);
          changesPending = false;
          updateActionStates();
        }
      });
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder outSet = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();

          SalesFair salesFair = (new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(SalesFair.class));
          if (!salesFair.flushParticipant(fairNumber, deltas, outSet, errorHolder)) {
            throw new RemoteException((String) errorHolder.value);
          }

          return outSet.value;
        }
      });
      worker.start();
    }
  }

  private class TfrNumFieldMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double-click on a non-empty fair number opens the fair itself in its own frame, matching
      // the hyperlink style set on the label.
      if (e.getClickCount() >= 2 && tfrNumField.getText().trim().length() != 0) {
        SalesFairFrame frame = new SalesFairFrame();
        frame.showByKey(SalesFairParticipantTreeFrame.this, tfrNumField.getText().trim());
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameClosed(InternalFrameEvent arg0) {
      // Removal matches the add in bindParent, so the caller's list holds only frames that are
      // still open.
      if (parentFrames != null) {
        parentFrames.remove(SalesFairParticipantTreeFrame.this);
      }

      // A toolbar dragged out into its own floating window is disposed explicitly, because that
      // window is not owned by the internal frame.
      JToolBar[] toolbars = { mainToolBar, treeToolBar, selectableToolBar };
      for (int i = 0; i < toolbars.length; i++) {
        Container topLevelAncestor = toolbars[i].getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }

      // Matches the registration in internalFrameOpened, so the exception adapter no longer refers
      // to this frame's dataset.
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
          new DataSet[] { participantSet });
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // A closing event with no source is ignored.
      if (e.getSource() == null) {

        return;
      }

      // Only pending changes prompt. Without them the frame interrupts any running job and
      // disposes right away.
      if (isChangesPending()) {
        switch (JOptionPane.showConfirmDialog(SalesFairParticipantTreeFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE)) {
          case JOptionPane.YES_OPTION: // Save
            // After the save, the cleaner closes the frame only when the save cleared the pending
            // flag, so a failed save keeps the frame open with its edits.
            worker.setCleaner(new WireWorker.Cleaner() {
              public void clean() {
                worker.setCleaner(null);

                if (!isChangesPending()) {

                  dispose();
                }
              }
            });
            // The save runs only if changes are still pending. The cleaner set above then disposes
            // the frame once the worker finishes and the flag has been cleared.
            if (isChangesPending()) {

              saveAction.actionPerformed(new ActionEvent(saveAction,
                  0, (String) saveAction
                      .getValue(Action.ACTION_COMMAND_KEY)));
            }
            break;
          case JOptionPane.CLOSED_OPTION:
          case JOptionPane.CANCEL_OPTION:

            // Don't allow frame to be closed
            return;
          default: // JOptionPane.NO_OPTION:
            // Exit without saving
            worker.interrupt();

            dispose();
        }
      } else {
        worker.interrupt();

        dispose();
      }
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent arg0) {
      // Reference data and permissions load only on the first open; the worker hook then triggers
      // the first refresh, or closes the frame when viewing is denied or loading failed.
      if (!firstOpen) {

        return;
      }

      // The dataset is registered with the frame, so dataset exceptions can be reported against
      // this frame until the closed listener deregisters it.
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
          new DataSet[] { participantSet }, SalesFairParticipantTreeFrame.this);

      worker.attachDesktop(getTitle(), 3,
          bottomLeftPanel, new Component[] { mainToolBar, treePanel, });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          firstOpen = false;

          boolean success = true;

          try {
            loadReferenceData(result);
          } catch (Throwable t) {
            success = false;

            JOptionPane.showMessageDialog(SalesFairParticipantTreeFrame.this,
                ExceptionFormat.format(t), getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }

          // A denied view permission or a failed reference load closes the frame before any
          // participant data is requested.
          if (!canView || !success) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          // The first refresh is queued rather than run inline, because it reuses the worker whose
          // hook is still running.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new ActionEvent(refreshAction,
                  0, (String) refreshAction
                      .getValue(Action.ACTION_COMMAND_KEY)));
            }
          });

          updateActionStates();
        }
      });
      // A failed or abandoned initial load closes the frame, because it cannot work without
      // reference data.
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
      // The initial job returns the reference data and, as a side effect, sets the permission
      // flags. Both are in place before the hook runs on the event thread.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object result = fetchInitialData();

          loadPermissions();

          return result;
        }
      });
      worker.start();
    }
  }
}
