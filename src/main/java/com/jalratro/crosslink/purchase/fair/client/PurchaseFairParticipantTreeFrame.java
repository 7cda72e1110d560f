/*
 * Shows the participants of one purchase fair as a tree and lets the user finish or reopen the
 * selected ones through server calls. Opening the frame starts a background task that fetches code
 * tables, participant groups and permissions. Its hook fills the lookup data sets and then queues
 * a refresh, which lists the participants, loads them into participantSet and rebuilds the tree
 * from the same records. Tree nodes carry only a participant id, so updateState and the finish and
 * reopen actions locate each selected node's row in participantSet by PTP_ID to read FINISHED.
 * Every server call runs on the single worker, whose hook, corrector and resumer are replaced for
 * each task, and the suppressEvents flag stops the navigation and selection listeners from
 * re-entering updateState while rows are walked or the tree is rebuilt.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * An internal frame of the workbench desktop; bindParent, show(Component, ConditionTree) and
 * showByNumber set the fair and display it, and the first open event starts all loading. The
 * fields below hold the widgets, the lookup data sets fed by loadData, and the state shared by the
 * listeners and the worker hooks.
 */
public class PurchaseFairParticipantTreeFrame extends FunctionFrame {
    /**
     * The actions are field initializers, so they exist before the constructor runs initComponents
     * and binds the toolbar buttons to them.
     */
    private RefreshAction refreshAction = new RefreshAction();
    private PurchaseFairParticipantTreeFrame.FinishAction finishAction = new PurchaseFairParticipantTreeFrame.FinishAction();
    private PurchaseFairParticipantTreeFrame.ReopenAction reopenAction = new PurchaseFairParticipantTreeFrame.ReopenAction();
    private PurchaseFairParticipantTreeFrame.CloseAction closeAction = new PurchaseFairParticipantTreeFrame.CloseAction();
    private JButton finishButton;
    private JButton reopenButton;
    private JTextField tfrNameField;
    private JLabel tfrNameLabel;
    private JTextField tfrNumField;
    private JLabel tfrNumLabel;

    /**
     * Picklist sources for the participant type and finished description columns, filled by
     * loadData from the PTP_TYPE and BOOLEAN code lists.
     */
    private StorageDataSet ptpTypeSet;
    private StorageDataSet finishedCodeSet;

    /**
     * The fair key sent with every server call; bindParent or showByNumber sets it before the
     * frame is shown, because showing starts the task that calls fetchData with it.
     */
    private String fairNumber;

    /**
     * Lookup sets for the four participant group name columns; loadData fills all four from one
     * group list, split by PGP_TYPE.
     */
    private StorageDataSet prodPgpSet;
    private StorageDataSet spctPgpSet;
    private StorageDataSet wavePgpSet;
    private StorageDataSet dvdPgpSet;

    /**
     * canClose and canReopen start false, so finish and reopen stay disabled until loadPermissions
     * grants them; canView starts true and is overwritten by the same call.
     */
    private boolean canClose = false;
    private boolean canReopen = false;
    private boolean canView = true;

    private JPanel southCenterPanel;
    private JLabel rowCountLabel;
    private JPanel northPanel;
    private JLabel rowCountCaptionLabel;
    private JPanel statusPanel;
    private JButton closeButton;
    private JButton refreshButton;
    private JToolBar toolBar;
    /**
     * Holds one row per participant from listParticipant; the detail fields are bound to its
     * current row, and tree nodes find their row through PTP_ID.
     */
    private StorageDataSet participantSet;

    private JPanel infoPanel;

    private JPanel treePanel;
    private JScrollPane treeScrollPane;
    private JTree participantTree;
    private JPanel detailPanel;
    private JPanel southPanel;
	private JPanel southWestPanel;
	
	/**
	 * Cleared only by the first-load hook after it runs, so the open handler's setup and first
	 * load happen once per frame.
	 */
	private boolean firstOpen = true;
	
	/**
	 * Written only through setLoading, which calls updateState when the value changes.
	 */
	private boolean loading;
	
	/**
	 * While true, the navigation listener and the tree selection listener return at once;
	 * updateState sets it around its row walk and the refresh hook sets it around loadTree.
	 */
	private boolean suppressEvents;
	
	/**
	 * The one worker for every background task; RefreshAction drops a request while it is busy,
	 * and each action installs its own worker and hook before calling start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	private JdbLabel rcvWarehNumLabel;
	private JdbTextField rcvWarehNumField;
	private JdbLabel spctPgpLabel;
	private JdbTextField spctPgpNameField;
	private JdbLabel rcvWarehNameLabel;
	private JdbTextField rcvWarehNameField;
	private JdbLabel wavePgpLabel;
	private JdbTextField wavePgpNameField;
	private JdbLabel dvdPgpLabel;
	private JdbTextField dvdPgpNameField;
	private JdbLabel prodPgpLabel;
	private JdbTextField prodPgpNameField;
	
	/**
	 * The list handed to bindParent; it stays null when the frame is shown another way, which
	 * internalFrameClosed checks before removing this frame.
	 */
	private ArrayList<JInternalFrame> parentFrames;
    /**
     * Maps each PTP_ID to its tree node, plus key 0 for the hidden root; loadTree clears and
     * refills it and looks up parent nodes in it.
     */
    private HashMap<BigDecimal, DefaultMutableTreeNode> nodesById = new HashMap<BigDecimal, DefaultMutableTreeNode>();

    public PurchaseFairParticipantTreeFrame() {
        // Starting bounds; pack further down then sizes the frame to its components' preferred
        // size.
        setBounds(0, 0, 500, 375);
        try {
            // initComponents creates every widget and participantSet, which the statements below
            // use.
            this.initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The model starts with no root until the first refresh builds one.
        participantTree.setModel(new DefaultTreeModel((TreeNode) null, true));
        
        pack();

        // Starts the first load on open and cleans up on close; see ThisInternalFrameListener.
        addInternalFrameListener(new ThisInternalFrameListener());
        
        // Row moves made while suppressEvents is set skip updateState to avoid re-entry.
        participantSet.addNavigationListener(new NavigationListener() {
            // Runs on each move of participantSet's current row, such as the locate queued by the
            // tree selection listener, so the action states follow the row shown in the detail
            // panel.
            public void navigated(NavigationEvent e) {
        		if (suppressEvents) {
        			return;
        		}
        		updateState();
            }
        });
                
        UIHelper.enableHyperlink(tfrNumLabel, true);
    }

    /**
     * The caller's list gains this frame here and loses it again in internalFrameClosed.
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet keyDataSet) {
        // Takes TFR_NUM and TFR_NAME from keyDataSet's current row. fairNumber must be in place
        // before show below, because showing fires the open event whose worker calls fetchData
        // with it.
        this.fairNumber = keyDataSet.getString("TFR_NUM");
        this.tfrNumField.setText(this.fairNumber);
        this.tfrNameField.setText(keyDataSet.getString("TFR_NAME"));
        
        // The caller's list keeps track of open frames.
        parentFrames.add(this);
        
        this.parentFrames = parentFrames;
        // The frame is placed on the workbench desktop before show, so it appears there.
        Workbench.workArea.add(this);
        show();
    }

    /**
     * Runs inside the first-load worker right after fetchData. Each validate call checks one
     * permission against Global.UNKNOWN_ID, and its boolean result sets the flag that updateState
     * and the open hook read later. The shared message holder is not read afterwards.
     */
    private void loadPermissions() throws Exception {
        VariantHolder message = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "PURCHASE_FAIR_VIEW", Global.UNKNOWN_ID, message);
        this.canClose = SysUserPaHelper.validate(null, "PURCHASE_FAIR_CLOSE_PARTICIPANT", Global.UNKNOWN_ID,
                message);
        this.canReopen = SysUserPaHelper.validate(null, "PURCHASE_FAIR_REOPEN_PARTICIPANT", Global.UNKNOWN_ID,
                message);
    }

    /**
     * Builds a node's text from number and name; number "P01" with name "North" gives "[P01]
     * North".
     */
    private String formatLabel(String type, String number, String name) {
        return "[" + number + "] " + name;
    }
    
    /**
     * Called once from the constructor. It builds the data sets, the toolbar, the fair header, the
     * participant columns, and the tree and detail panels, and opens participantSet empty.
     */
    private void initComponents() throws Exception {
        this.ptpTypeSet = new StorageDataSet();
        this.finishedCodeSet = new StorageDataSet();

        this.prodPgpSet = new StorageDataSet();
        this.spctPgpSet = new StorageDataSet();
        this.wavePgpSet = new StorageDataSet();
        this.dvdPgpSet = new StorageDataSet();

        this.participantSet = new StorageDataSet();

        // Close operation 0 leaves closing to ThisInternalFrameListener, which interrupts the
        // worker and disposes the frame.
        this.setDefaultCloseOperation(0);
        this.setResizable(true);
        this.setIconifiable(true);
        this.setMaximizable(true);
        this.setClosable(true);

        // The south strip holds southWestPanel, which internalFrameOpened hands to the worker for
        // its status display, and the row count on its east side.
        this.southPanel = new JPanel();
        this.southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.southPanel, "South");
        
        southWestPanel = new JPanel();
        southWestPanel.setLayout(new BorderLayout());
        southPanel.add(southWestPanel, BorderLayout.WEST);
        
        southCenterPanel = new JPanel();
        southPanel.add(southCenterPanel);
        
        this.statusPanel = new JPanel();
        // One row and two columns: the caption label in column 0 and the count in column 1.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[1];
        gridBagLayout.columnWidths = new int[2];
        statusPanel.setLayout(gridBagLayout);
        southPanel.add(statusPanel, "East");

        // Caption beside the row count that updateState keeps current.
        this.rowCountCaptionLabel = new JLabel();
        this.rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.statusPanel.add(this.rowCountCaptionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0,
                new Insets(5, 5, 5, 0), 0, 0));

        this.rowCountLabel = new JdbLabel();
        this.rowCountLabel.setText("0");
        this.statusPanel.add(this.rowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(5, 0,
                5, 5), 0, 0));

        this.northPanel = new JPanel();
        this.northPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.northPanel, "North");

        // Toolbar order is close, refresh, reopen, finish, with separators after close and
        // refresh.
        this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.northPanel.add(this.toolBar, "North");

        this.closeButton = new JButton();
        // setAction takes the name, icon, tooltip and enabled state from the action. Clearing the
        // text afterwards leaves an icon-only button whose tooltip is the action's caption.
        this.closeButton.setAction(this.closeAction);
        this.closeButton.setText("");
        this.toolBar.add(this.closeButton);
        this.toolBar.addSeparator();

        this.refreshButton = new JButton();
        this.refreshButton.setAction(this.refreshAction);
        this.refreshButton.setText("");
        this.toolBar.add(this.refreshButton);
        this.toolBar.addSeparator();

        // The reopen and finish buttons follow their actions' enabled state, which updateState
        // sets from the selection and the permissions.
        this.reopenButton = new JButton();
        this.reopenButton.setAction(this.reopenAction);
        this.reopenButton.setText("");
        this.toolBar.add(this.reopenButton);
        
        this.finishButton = new JButton();
        this.finishButton.setAction(this.finishAction);
        this.finishButton.setText("");
        this.toolBar.add(this.finishButton);

        this.infoPanel = new JPanel();
        // Seven columns with 5-pixel gutters at columns 0, 3 and 6 leave labels in columns 1 and 4
        // and fields in columns 2 and 5; the second row is a 5-pixel spacer.
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.rowHeights = new int[2];
        gridBagLayout1.rowHeights[1] = 5;
        gridBagLayout1.columnWidths = new int[7];
        gridBagLayout1.columnWidths[0] = 5;
        gridBagLayout1.columnWidths[3] = 5;
        gridBagLayout1.columnWidths[6] = 5;
        this.infoPanel.setLayout(gridBagLayout1);
        this.northPanel.add(this.infoPanel);

        this.tfrNumLabel = new JLabel();
        this.tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
        this.infoPanel.add(this.tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0,
                0), 0, 0));
                
        // Read-only; bindParent or showByNumber fills it, and a double click on it opens the fair.
        this.tfrNumField = new JTextField();
        this.tfrNumField.setColumns(10);
        this.tfrNumField.setEditable(false);
        this.tfrNumField.addMouseListener(new PurchaseFairParticipantTreeFrame.TfrNumFieldMouseListener());
        this.infoPanel.add(this.tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0,
                0), 0, 0));

        this.tfrNameLabel = new JLabel();
        this.tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        this.infoPanel.add(this.tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
                
        this.tfrNameField = new JTextField();
        this.tfrNameField.setEditable(false);
        // Weight 1.0 lets the name field take all spare width of the header row.
        this.infoPanel.add(this.tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0,
                0), 0, 0));

        // Each code column here has a companion name or description column, whose picklist shows
        // the matching entry of a lookup data set.
        Column colPtpType = new com.borland.dx.dataset.Column();
        colPtpType.setModel("TFR_PTP.PTP_TYPE");

        Column colPtpTypeDesc = new com.borland.dx.dataset.Column();
        // Shows the DESCRIPTION of the ptpTypeSet row whose CODE equals this row's PTP_TYPE.
        colPtpTypeDesc.setPickList(new com.borland.dx.dataset.PickListDescriptor(ptpTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PTP_TYPE" }, "DESCRIPTION",
                true));
        colPtpTypeDesc.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");

        // PTP_ID is the key that every tree node stores and that every locate searches by.
        Column colPtpId = new com.borland.dx.dataset.Column();
        colPtpId.setModel("TFR_PTP.PTP_ID");

        Column colPtpCode = new com.borland.dx.dataset.Column();
        colPtpCode.setModel("PARTICIPANT.PTP_CODE");

        Column colPtpNum = new com.borland.dx.dataset.Column();
        colPtpNum.setModel("PARTICIPANT.PTP_NUM");

        Column colPtpName = new com.borland.dx.dataset.Column();
        colPtpName.setModel("PARTICIPANT.PTP_NAME");
        colPtpName.setEditable(false);

        // The same field of the record set is what loadTree splits into an id path whose last
        // entry names the parent.
        Column colHierarchy = new com.borland.dx.dataset.Column();
        colHierarchy.setModel("SYS_UNIT_HIER_DTL.HIERARCHY");

        Column colOrdType = new com.borland.dx.dataset.Column();
        colOrdType.setModel("TFR_PTP.ORD_TYPE");

        Column colRcvWarehId = new com.borland.dx.dataset.Column();
        colRcvWarehId.setModel("TFR_PTP.RCV_WAREH_ID");

        Column colRcvWarehNum = new com.borland.dx.dataset.Column();
        colRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
        colPtpNum.setCustomEditable(true);

        Column colRcvWarehName = new com.borland.dx.dataset.Column();
        colRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column colProdPgpNum = new com.borland.dx.dataset.Column();
        colProdPgpNum.setModel("TFR_PTP.PROD_PGP_NUM");

        Column colProdPgpName = new com.borland.dx.dataset.Column();
        // Same pattern for the product group: PROD_PGP_NUM is matched against PGP_NUM in
        // prodPgpSet and PGP_NAME is shown. The three group pairs below repeat it with their own
        // lookup sets.
        colProdPgpName.setPickList(new com.borland.dx.dataset.PickListDescriptor(prodPgpSet,
                new String[] { "PGP_NUM" }, new String[] { "PGP_NAME" }, new String[] { "PROD_PGP_NUM" }, "PGP_NAME",
                true));
        colProdPgpName.setModel("TFR_PROD_PGP.PROD_PGP_NAME");

        Column colSpctPgpNum = new com.borland.dx.dataset.Column();
        colSpctPgpNum.setModel("TFR_PTP.SPCT_PGP_NUM");

        Column colSpctPgpName = new com.borland.dx.dataset.Column();
        colSpctPgpName.setPickList(new com.borland.dx.dataset.PickListDescriptor(spctPgpSet,
                new String[] { "PGP_NUM" }, new String[] { "PGP_NAME" }, new String[] { "SPCT_PGP_NUM" }, "PGP_NAME",
                true));
        colSpctPgpName.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");

        Column colWavePgpNum = new com.borland.dx.dataset.Column();
        colWavePgpNum.setModel("TFR_PTP.WAVE_PGP_NUM");

        Column colWavePgpName = new com.borland.dx.dataset.Column();
        colWavePgpName.setPickList(new com.borland.dx.dataset.PickListDescriptor(wavePgpSet,
                new String[] { "PGP_NUM" }, new String[] { "PGP_NAME" }, new String[] { "WAVE_PGP_NUM" }, "PGP_NAME",
                true));
        colWavePgpName.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");

        Column colDvdPgpNum = new com.borland.dx.dataset.Column();
        colDvdPgpNum.setModel("TFR_PTP.DVD_PGP_NUM");

        Column colDvdPgpName = new com.borland.dx.dataset.Column();
        colDvdPgpName.setPickList(new com.borland.dx.dataset.PickListDescriptor(dvdPgpSet,
                new String[] { "PGP_NUM" }, new String[] { "PGP_NAME" }, new String[] { "DVD_PGP_NUM" }, "PGP_NAME",
                true));
        colDvdPgpName.setModel("TFR_DVD_PGP.DVD_PGP_NAME");

        // FINISHED holds the flag that updateState and the actions test; FinishAction sends only
        // rows holding "F" and ReopenAction only rows holding "T".
        Column colFinished = new com.borland.dx.dataset.Column();
        colFinished.setModel("TFR_PTP.FINISHED");

        Column colFinishedDesc = new com.borland.dx.dataset.Column();
        // Shows the BOOLEAN code description for the row's FINISHED value.
        colFinishedDesc.setPickList(new com.borland.dx.dataset.PickListDescriptor(finishedCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "FINISHED" }, "DESCRIPTION",
                true));
        colFinishedDesc.setModel("SYS_CODE_DESC.FINISHED_DESC");
        colFinishedDesc.setEditable(false);

        // Every picklist description column reads its code column from this same data set, so both
        // columns of each pair must stay in it.
        this.participantSet.setColumns(new Column[]{colPtpType, colPtpTypeDesc, colPtpId, colPtpCode,
                colPtpNum, colPtpName, colHierarchy, colOrdType, colRcvWarehId, colRcvWarehNum, colRcvWarehName,
                colProdPgpName, colProdPgpNum,
                colSpctPgpName, colSpctPgpNum,
                colWavePgpName, colWavePgpNum,
                colDvdPgpName, colDvdPgpNum,
                colFinished, colFinishedDesc});
        
        // Opening the data set empty lets the bound fields and getRowCount work before the first
        // load fills it.
        this.participantSet.open();

        this.infoPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
                0, 0, null, null));
        // The title is also passed to worker.attachDesktop and used as the caption of the
        // first-load error dialog.
        this.setTitle(DataModel.getDefault().getCaption("TFR_PTP"));

        this.treePanel = new JPanel();
        this.treePanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("TFR_PTP"), 0, 0, null, null));
        this.treePanel.setLayout(new BorderLayout());
        // Added without a constraint, so the tree panel fills the center of the content pane
        // between the north and south strips.
        this.getContentPane().add(this.treePanel);

        this.treeScrollPane = new JScrollPane();
        this.treePanel.add(this.treeScrollPane, "Center");

        this.participantTree = new JTree();
        this.participantTree.addTreeSelectionListener(new PurchaseFairParticipantTreeFrame.ParticipantTreeTreeSelectionListener());
        // The root is hidden, so the first participant attached by loadTree shows as the top
        // entry.
        this.participantTree.setRootVisible(false);
        this.participantTree.setVisibleRowCount(15);
        // Discontiguous selection lets finish and reopen act on several participants at once;
        // updateState counts all of them.
        participantTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.treeScrollPane.setViewportView(this.participantTree);

        // Shows the current participantSet row, which the selection listener moves to the last
        // selected node.
        this.detailPanel = new JPanel();
        this.detailPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption(
                "DETAIL").concat(DataModel.getDefault().getCaption("INFO")), 0, 0, (Font)null, (Color)null));
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        // Six rows: field rows 0, 2 and 4 with 5-pixel spacers at rows 1, 3 and 5; the columns
        // match the info panel.
        gridBagLayout5.rowHeights = new int[6];
        gridBagLayout5.rowHeights[1] = 5;
        gridBagLayout5.rowHeights[3] = 5;
        gridBagLayout5.rowHeights[5] = 5;
        gridBagLayout5.columnWidths = new int[7];
        gridBagLayout5.columnWidths[0] = 5;
        gridBagLayout5.columnWidths[3] = 5;
        gridBagLayout5.columnWidths[6] = 5;
        this.detailPanel.setLayout(gridBagLayout5);
        this.treePanel.add(this.detailPanel, BorderLayout.SOUTH);

        rcvWarehNumLabel = new JdbLabel();
        rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        detailPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0,
                0), 0, 0));

        rcvWarehNumField = new JdbTextField();
        rcvWarehNumField.setColumns(15);
        rcvWarehNumField.setEditable(false);
        // Binding to participantSet makes the field follow the current row; the field is
        // read-only.
        rcvWarehNumField.setDataSet(participantSet);
        rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
        detailPanel.add(rcvWarehNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0,
                0), 0, 0));

        rcvWarehNameLabel = new JdbLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        detailPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(0, 0, 0,
                0), 0, 0));

        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setColumns(15);
        rcvWarehNameField.setEditable(false);
        rcvWarehNameField.setDataSet(participantSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        detailPanel.add(rcvWarehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0,
                0), 0, 0));

        prodPgpLabel = new JdbLabel();
        prodPgpLabel.setText(DataModel.getDefault().getLabel("TFR_PROD_PGP"));
        detailPanel.add(prodPgpLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        prodPgpNameField = new JdbTextField();
        prodPgpNameField.setEditable(false);
        prodPgpNameField.setColumns(12);
        prodPgpNameField.setDataSet(participantSet);
        // Bound to the picklist column, so it shows the group name for the row's PROD_PGP_NUM
        // rather than the number.
        prodPgpNameField.setColumnName("PROD_PGP_NAME");
        detailPanel.add(prodPgpNameField, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0),
                0, 0));

        spctPgpLabel = new JdbLabel();
        spctPgpLabel.setText(DataModel.getDefault().getLabel("TFR_SPCT_PGP"));
        detailPanel.add(spctPgpLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        spctPgpNameField = new JdbTextField();
        spctPgpNameField.setEditable(false);
        spctPgpNameField.setColumns(12);
        spctPgpNameField.setDataSet(participantSet);
        spctPgpNameField.setColumnName("SPCT_PGP_NAME");
        detailPanel.add(spctPgpNameField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0),
                0, 0));

        wavePgpLabel = new JdbLabel();
        wavePgpLabel.setText(DataModel.getDefault().getLabel("TFR_WAVE_PGP"));
        detailPanel.add(wavePgpLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        wavePgpNameField = new JdbTextField();
        wavePgpNameField.setEditable(false);
        wavePgpNameField.setDataSet(participantSet);
        wavePgpNameField.setColumnName("WAVE_PGP_NAME");
        detailPanel.add(wavePgpNameField, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0),
                0, 0));

        dvdPgpLabel = new JdbLabel();
        dvdPgpLabel.setText(DataModel.getDefault().getLabel("TFR_DVD_PGP"));
        detailPanel.add(dvdPgpLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        dvdPgpNameField = new JdbTextField();
        dvdPgpNameField.setEditable(false);
        dvdPgpNameField.setDataSet(participantSet);
        dvdPgpNameField.setColumnName("DVD_PGP_NAME");
        detailPanel.add(dvdPgpNameField, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0),
                0, 0));
    }
    
    /**
     * Rebuilds the tree from a participant record set. It installs a new model with a hidden root,
     * adds one node per record under the node named by its HIERARCHY, then expands every row. A
     * null record set leaves a model with only the root.
     */
    private void loadTree(RecordSet rs) {
        // Cleared first, so ids from the previous load cannot serve as parents for new nodes.
        nodesById.clear();
        
        NodeInfo rootNodeInfo = new NodeInfo();
        // Key 0 marks the hidden root; a participant whose PTP_ID is also 0 would replace it in
        // nodesById.
        rootNodeInfo.key = new BigDecimal(0);
        rootNodeInfo.text = DataModel.getDefault().getCaption("TFR_PTP");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootNodeInfo, true);
        nodesById.put(rootNodeInfo.key, root);
        // The model is installed before nodes are added. The nodes below are inserted on the nodes
        // themselves, which tells the model nothing, so the reload after the loop is needed for
        // the view to see them.
        participantTree.setModel(new DefaultTreeModel(root, true));

        if (rs != null) {
        	DefaultMutableTreeNode currentNode = root;

        	boolean firstIteration = true;
        	// Records are processed in result order; each record's parent must already be in
        	// nodesById.
        	for (int i = 0; i < rs.recordCount(); ++i) {
        		BigDecimal ptpId = rs.getRecord(i).getField("PTP_ID").getNumber();
        		// HIERARCHY is split on an escaped bar below, because split takes a regular
        		// expression in which a bare bar matches the empty string at every position.
        		String hierarchy = rs.getRecord(i).getField("HIERARCHY").getString();
        		String ptpNum = rs.getRecord(i).getField("PTP_NUM").getString();
        		String ptpName = rs.getRecord(i).getField("PTP_NAME").getString();
        		String ptpTypeCode = rs.getRecord(i).getField("PTP_TYPE").getString();

        		NodeInfo nodeInfo = new NodeInfo();
                nodeInfo.key = ptpId;
                // The node text comes from formatLabel, and NodeInfo.toString returns it for
                // display.
                nodeInfo.text = formatLabel(ptpTypeCode, ptpNum, ptpName);

                {
                    DefaultMutableTreeNode parentNode = null;

                    // The first record is always attached straight to the root, whatever its
                    // hierarchy says, so the result set is expected to start with the top
                    // participant.
                    if (firstIteration) {
                        firstIteration = false;
                        parentNode = root;
                    } else {
                        // The last entry of the hierarchy path is the parent's id
                        String[] keys = hierarchy.split("\\|");                        

                        // A hierarchy of "1|7|12" gives 12 as the parent key. This relies on rows
                        // arriving with parents before children; a parent not yet inserted, or
                        // absent, falls back to the root.
                        parentNode = nodesById.get(new BigDecimal(keys[keys.length - 1]));
                        if (parentNode == null) {
                        	parentNode = root;
                        }
                        // Expanding here only touches the model set above; the reload below
                        // rebuilds the view, which is why every row is expanded again afterwards.
                        participantTree.expandPath(new TreePath(parentNode.getPath()));
                    }

                    currentNode = new DefaultMutableTreeNode(nodeInfo, true);
                    // Appending at getChildCount keeps siblings in record order.
                    parentNode.insert(currentNode, parentNode.getChildCount());
                    // Registered so later records can name this node as their parent; a repeated
                    // PTP_ID replaces the earlier map entry.
                    nodesById.put(nodeInfo.key, currentNode);
        		}
        	}
        	((DefaultTreeModel)participantTree.getModel()).reload();
        	// getRowCount grows as rows expand, so this loop also reaches children uncovered by
        	// earlier expansions and ends with the whole tree open.
        	for (int i = 0; i < participantTree.getRowCount(); ++i) {
        		participantTree.expandRow(i);
        	}
        }
    }
    
    /**
     * Runs in the first-load hook with fetchData's result; the array positions are fixed as
     * fetchData fills them. loadFromRecordSet fills the two code picklist sets directly.
     */
    private void loadData(Object data) {
    	RecordSet[] recordSets = (RecordSet[])data;
    	
        DataSetHelper.loadFromRecordSet(ptpTypeSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(finishedCodeSet, recordSets[1]);
        
        // One participant group list feeds four lookup sets sharing one format; rows are split by
        // PGP_TYPE, and any other type code is dropped.
        RecordSet pgpRs = recordSets[2];
        // Each lookup set takes its columns from the group record format and is opened before rows
        // are copied into it below.
        DataSetHelper.loadMetaFromRecordFormat(prodPgpSet, pgpRs.getFormat());
        prodPgpSet.open();
        DataSetHelper.loadMetaFromRecordFormat(spctPgpSet, pgpRs.getFormat());
        spctPgpSet.open();
        DataSetHelper.loadMetaFromRecordFormat(dvdPgpSet, pgpRs.getFormat());
        dvdPgpSet.open();
        DataSetHelper.loadMetaFromRecordFormat(wavePgpSet, pgpRs.getFormat());
        wavePgpSet.open();
        
        // A record whose PGP_TYPE is "SP", for example, becomes one row of spctPgpSet.
        for (int i = 0; i < pgpRs.recordCount(); ++i) {
            String pgpType = pgpRs.getRecord(i).getField("PGP_TYPE").getString();

            if (pgpType.equals("PS")) {
                // Each row is inserted, filled from the record and posted before the next record
                // is read.
                prodPgpSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(prodPgpSet, pgpRs.getRecord(i));
                prodPgpSet.post();
            } else if (pgpType.equals("SP")) {
                spctPgpSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(spctPgpSet, pgpRs.getRecord(i));
                spctPgpSet.post();
            } else if (pgpType.equals("DD")) {
                dvdPgpSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(dvdPgpSet, pgpRs.getRecord(i));
                dvdPgpSet.post();
            } else if (pgpType.equals("WV")) {
                wavePgpSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(wavePgpSet, pgpRs.getRecord(i));
                wavePgpSet.post();
            }
        }
    }
    
	/**
	 * Runs on the worker thread during the first load; the two code lists come from SysCodeHelper
	 * and the groups come from the server.
	 */
	private Object fetchData() throws Exception {
		// Index order matters: loadData reads participant types from 0, BOOLEAN codes from 1 and
		// participant groups from 2.
		RecordSet[] recordSets = new RecordSet[3];

		recordSets[0] = SysCodeHelper.getRecordSet("PTP_TYPE");
		recordSets[1] = SysCodeHelper.getRecordSet("BOOLEAN");

		{
			VariantHolder recordsHolder = new VariantHolder();
			// The record holder is preset with an empty TransientRecordSet and read back as the
			// group record set when the call returns true.
			recordsHolder.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();

			// A false result raises the server's message, which fails the worker and leads the
			// corrector to close the frame.
			if (!new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SalesFair.class)
					.listParticipantGroup(this.fairNumber, null,
							recordsHolder, messageHolder))
	            throw new RemoteException((String)messageHolder.value);
			
			recordSets[2] = (RecordSet)recordsHolder.value;
		}
		
    	// The array reaches the open hook as its result argument.
    	return recordSets;
    }
    
    /**
     * updateState runs only when the loading flag really changes.
     */
    private void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;

        updateState();
    }
    
    /**
     * Picks the container. With no invoker the frame is shown where it is. A desktop pane becomes
     * its new parent, after removal from any old one. Any other component gets the frame shown as
     * a dialog through JInternalDialog.
     */
    public void show(Component invoker, ConditionTree condition) {
        if (invoker == null) {
            setVisible(true);
        } else if (invoker instanceof JDesktopPane) {
            if (getParent() != null) {
                getParent().remove(this);
            }
            ((JDesktopPane) invoker).add(this);
            setVisible(true);
        } else {
            JInternalDialog.showAsDialog(invoker, this);
        }
    }

    /**
     * number must not be null, since equals is called on it.
     */
    public void showByNumber(String number) {
        // "@" chooses the fair number from the DEFAULT_PURCHASE_FAIR_NUMBER system parameter.
        if (number.equals("@")) {
            this.fairNumber = SysParameterHelper.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
        } else {
            this.fairNumber = number;
        }

        // Same holder pattern as fetchData, here for the fair record.
        VariantHolder formatHolder = new VariantHolder();
        formatHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        PurchaseFair tfr = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(PurchaseFair.class);

        try {
            // A false result or any exception ends in the catch below, and the frame is then not
            // shown.
            if (!tfr.get(this.fairNumber, formatHolder, messageHolder)) {
                throw new Exception((String) messageHolder.value);
            }

            RecordSet rs = (RecordSet) formatHolder.value;
            // Only the first record is read, so the lookup is expected to return one fair.
            this.tfrNumField.setText(rs.getRecord(0).getField("TFR_NUM").getString());
            this.tfrNameField.setText(rs.getRecord(0).getField("TFR_NAME").getString());

            // The invoker is this frame itself, neither null nor a desktop pane, so show takes the
            // dialog branch.
            this.show(this, null);
        } catch (Exception e) {
        }
    }

    /**
     * Recomputes whether finish and reopen are enabled from the selected nodes' FINISHED values
     * and the permission flags, and refreshes the row count. Because the listeners, setLoading and
     * the worker hooks all call it, it must leave participantSet's current row as it found it.
     */
    private void updateState() {
        // An empty data set disables both actions without walking the selection.
        if(participantSet.isEmpty()) {
            this.finishAction.setEnabled(false);
            this.reopenAction.setEnabled(false);
        } else {
            try {
                // Set before any locate, so the row moves below do not call updateState again
                // through the navigation listener; the finally clears it even if a locate throws.
                suppressEvents = true;

                int finishedCount = 0;
                int unfinishedCount = 0;
                
                // Variant type 16 is the string type read back through getString; FINISHED holds a
                // BoolStr value such as "T" or "F".
                Variant finished = new Variant(Variant.STRING);
                
                // Remembered because each locate moves the current row, which the bound detail
                // fields would otherwise show.
                int currentRow = participantSet.getRow();
                // A one-column row holding only PTP_ID serves as the search key for locate.
                DataRow row = new DataRow(participantSet, "PTP_ID");
                TreePath[] paths = participantTree.getSelectionPaths();
                
                if (paths != null) {
                    // Each path's participant row is located in the data set; a node without one
                    // is skipped.
                    for (TreePath path: paths) {
                        // The selected node's NodeInfo key is copied into the search row; the
                        // hidden root has key 0.
                        row.setBigDecimal("PTP_ID", ((NodeInfo) ((DefaultMutableTreeNode) path
                                .getLastPathComponent()).getUserObject()).key);
                        if (!participantSet.locate(row, Locate.FIRST)) {
                            continue;
                        }
                        
                        // Example: two unfinished participants selected give unfinishedCount 2 and
                        // finishedCount 0, so finish is enabled when canClose is true and reopen
                        // stays off; one finished plus one unfinished turns both off.
                        participantSet.getVariant("FINISHED", finished);
                        if (BoolStr.getBoolean(finished.getString())) {
                            ++finishedCount;
                        } else {
                            ++unfinishedCount;
                        }
                    }
                }
                
                // Finish is enabled only when every selected participant is unfinished, and reopen
                // only when every one is finished; a mixed selection or no selection disables
                // both.
                this.finishAction.setEnabled(canClose && unfinishedCount > 0 && finishedCount == 0);
                this.reopenAction.setEnabled(canReopen && unfinishedCount == 0 && finishedCount > 0);
                
                // Puts back the row that was current before the walk.
                participantSet.goToRow(currentRow);
            } finally {
                suppressEvents = false;
            }
        }

        // The row count shows 0 while the data set is closed.
        if (participantSet.isOpen()) {
            // Counts all loaded participants, not only the selected ones.
            rowCountLabel.setText(Integer.toString(this.participantSet.getRowCount()));
        } else {
            rowCountLabel.setText("0");
        }
    }

    /**
     * Closes the frame by firing the same internal frame event that the first-load handlers fire
     * when they give up.
     */
    private class CloseAction extends AbstractAction {

        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // Icons are loaded from the classpath only at run time; in a design tool
            // Beans.isDesignTime is true and the action keeps just its caption.
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            PurchaseFairParticipantTreeFrame.this.fireInternalFrameEvent(25550);
        }
    }
    
    /**
     * Closes the selected unfinished participants on the server, one call per participant, then
     * refreshes the list.
     */
    private class FinishAction extends AbstractAction {

        public FinishAction() {
            super(DataModel.getDefault().getCaption("FINISH"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/stop.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("FINISH"));
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing selected means nothing to send; updateState also keeps the action disabled
            // in that case.
            if (PurchaseFairParticipantTreeFrame.this.participantTree.getSelectionCount() <= 0) {
                return;
            }

            // Each entry is {PTP_TYPE, PTP_ID}, the two values that closeParticipant needs besides
            // the fair number.
            final ArrayList<Object[]> items = new ArrayList<Object[]>();

            Variant finished = new Variant(Variant.STRING);
            Variant ptpType = new Variant(Variant.STRING);
            Variant ptpId = new Variant(Variant.BIGDECIMAL);
            
            // Unlike updateState, this walk neither sets suppressEvents nor restores the current
            // row, so participantSet ends on the last located participant.
            DataRow row = new DataRow(participantSet, "PTP_ID");
            TreePath[] paths = participantTree.getSelectionPaths();
            
            // As in updateState, each path's participant row is located in participantSet so its
            // FINISHED, PTP_TYPE and PTP_ID can be read.
            for (TreePath path: paths) {
                row.setBigDecimal("PTP_ID", ((NodeInfo) ((DefaultMutableTreeNode) path
                        .getLastPathComponent()).getUserObject()).key);
                if (!participantSet.locate(row, Locate.FIRST)) {
                    continue;
                }

                PurchaseFairParticipantTreeFrame.this.participantSet.getVariant("FINISHED", finished);
                PurchaseFairParticipantTreeFrame.this.participantSet.getVariant("PTP_TYPE", ptpType);
                PurchaseFairParticipantTreeFrame.this.participantSet.getVariant("PTP_ID", ptpId);

                // Only participants still unfinished ("F") are sent; already finished ones in the
                // selection are skipped silently.
                if (finished.getString().equals("F")) {
                    items.add(new Object[] { ptpType.getString(), ptpId.getBigDecimal() });
                }
            }

            // work runs off the event thread, reading only the items collected above and the
            // fairNumber field.
            PurchaseFairParticipantTreeFrame.this.worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
        			VariantHolder messageHolder = new VariantHolder();
        			PurchaseFair tfr = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        					.newStub(PurchaseFair.class);
        			// The items list is built on the event thread before the worker starts and
        			// only read inside work, so the selection cannot change it mid-run.
        			int size = items.size();
        			
        			for (int i = 0; i < size; ++i) {
        			    Object[] item = items.get(i);
        			    
            			// Calls run one by one; the first failure throws and the remaining
            			// participants are not closed, while those already closed stay closed.
            			if (!tfr.closeParticipant(PurchaseFairParticipantTreeFrame.this.fairNumber, (String)item[0],
            			        (BigDecimal)item[1], "*", messageHolder)) {
            			    throw new Exception((String)messageHolder.value);
            			}
        			}

                    return null;
                }
            });
            
            PurchaseFairParticipantTreeFrame.this.worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    // The hook removes itself, so a later task started without a new hook does not
                    // run it again.
                    PurchaseFairParticipantTreeFrame.this.worker.setHook(null);

                    // Refresh is queued rather than called directly because RefreshAction returns
                    // at once while the worker is not idle, and this hook still runs inside the
                    // worker's cycle.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                                    (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                        }
                    });

                    // Runs before the queued refresh, on the rows and selection as they are now.
                    updateState();
                }
            });

            PurchaseFairParticipantTreeFrame.this.worker.start();
        }
    }
    
    /**
     * The user object of every tree node; JTree draws a node with its toString, so text is what
     * appears in the tree.
     */
    private class NodeInfo {
    	/**
    	 * The participant's PTP_ID, or 0 for the hidden root.
    	 */
    	private BigDecimal key;
    	private String text;
    	
    	@Override
    	public String toString() {
    		return text;
    	}
    }

    /**
     * Moves participantSet to the participant last selected in the tree, so the detail fields show
     * it, and recomputes the action states.
     */
    private class ParticipantTreeTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
    		if (suppressEvents) {
    			return;
    		}
            
            // With several nodes selected, only the last one chosen drives the current row.
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode)participantTree.getLastSelectedPathComponent();
            
            // Null when the selection was cleared; the row and the actions then stay as they were.
            if (node == null) {
                return;
            }

            // The locate runs later on the event thread, after this listener returns, so
            // updateState below may still read the previously current row.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                	BigDecimal ptpId = ((NodeInfo)node.getUserObject()).key;
                	
		        	DataRow row = new DataRow(participantSet, "PTP_ID");
		        	row.setBigDecimal("PTP_ID", ptpId);
		            
		            // Option 32 is passed to locate unchanged; if no row carries this PTP_ID the
		            // data set stays on its current row.
		            participantSet.locate(row, Locate.FIRST);
                }
            });
        	
            // Has no effect unless loading is true, in which case it also calls updateState.
            setLoading(false);
            
            updateState();
        }
    }
    
    /**
     * Reloads the participant list from the server and rebuilds participantSet and the tree; the
     * first-load hook and the finish and reopen hooks queue it.
     */
    private class RefreshAction extends AbstractAction {
    	
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass()
                        .getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent e) {
            // A second refresh while any worker task is running is dropped rather than queued.
            if(!worker.isIdle()) return;
            
        	// The data set is cleared before the call so the old rows are not shown while the new
        	// list loads.
        	participantSet.empty();
        	participantSet.reset();
        	
            PurchaseFairParticipantTreeFrame.this.worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                	// Same holder pattern as fetchData: the preset empty record set comes back
                	// filled when listParticipant returns true.
                	VariantHolder holder = new VariantHolder();
                	holder.value = new TransientRecordSet();
                	VariantHolder messageHolder = new VariantHolder();
                	if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                			.newStub(PurchaseFair.class).listParticipant(fairNumber,
                			null, holder, messageHolder)) {
                		throw new RemoteException((String)messageHolder.value);
                	}
                	
                	// The filled record set becomes the hook's result.
                	return holder.value;
                }
            });
            
            PurchaseFairParticipantTreeFrame.this.worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(final Object result) {
                	
                	// Hook, corrector and resumer are cleared so handlers left from the opening
                	// load do not fire for later tasks.
                	worker.setHook(null);
                	worker.setCorrector(null);
                	worker.setResumer(null);
                	
                	RecordSet rs = (RecordSet) result;
                	
                	// The data set and the tree are both built from this same record set, so every
                	// node key matches a PTP_ID row.
                	DataSetHelper.loadFromRecordSet(PurchaseFairParticipantTreeFrame.this.participantSet, rs);
                	
                	// loadTree replaces the tree model, which fires selection changes; events are
                	// suppressed so updateState does not walk a half-built tree.
                	suppressEvents = true;
                	try {
                		loadTree(rs);
                	} finally {
                		suppressEvents = false;
                	}
                	
                    setLoading(false);

                    // Selecting the first row is deferred until the tree view has processed the
                    // new model.
                    if (participantTree.getRowCount() > 0) {
                    	SwingUtilities.invokeLater(new Runnable() {
                    		@Override
                    		public void run() {
                	        	try {
                	        		// Selecting row 0 fires the selection listener, which moves
                	        		// participantSet to the first participant and calls
                	        		// updateState.
                	        		participantTree.setSelectionRow(0);
                	        		participantTree.expandPath(participantTree.getPathForRow(0));
                	        	} finally {
                	        		// Resets suppressEvents even though nothing here sets it; a
                	        		// selection listener run inside the try still sees the flag as
                	        		// it was.
                	        		suppressEvents = false;
                	        	}
                    		}
                    	});
                    }

                    // Runs before the deferred selection of row 0, so the action states are
                    // computed again once that selection fires the listener.
                    updateState();
                }
            });
        	
        	PurchaseFairParticipantTreeFrame.this.worker.start();
        }
    }
    
    /**
     * Reopens the selected finished participants on the server one by one, then refreshes; it
     * mirrors FinishAction with the FINISHED test inverted.
     */
    private class ReopenAction extends AbstractAction {

        public ReopenAction() {
            super(DataModel.getDefault().getCaption("RESTART"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/start.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("RESTART"));
        }

        public void actionPerformed(ActionEvent e) {
            if (PurchaseFairParticipantTreeFrame.this.participantTree.getSelectionCount() <= 0) {
                return;
            }

            final ArrayList<Object[]> items = new ArrayList<Object[]>();

            // Holds each row's FINISHED value, despite its name.
            Variant restart = new Variant(Variant.STRING);
            Variant ptpType = new Variant(Variant.STRING);
            Variant ptpId = new Variant(Variant.BIGDECIMAL);
            
            DataRow row = new DataRow(participantSet, "PTP_ID");
            TreePath[] paths = participantTree.getSelectionPaths();
            
            for (TreePath path: paths) {
                row.setBigDecimal("PTP_ID", ((NodeInfo) ((DefaultMutableTreeNode) path
                        .getLastPathComponent()).getUserObject()).key);
                if (!participantSet.locate(row, Locate.FIRST)) {
                    continue;
                }

                PurchaseFairParticipantTreeFrame.this.participantSet.getVariant("FINISHED", restart);
                PurchaseFairParticipantTreeFrame.this.participantSet.getVariant("PTP_TYPE", ptpType);
                PurchaseFairParticipantTreeFrame.this.participantSet.getVariant("PTP_ID", ptpId);

                // Only finished participants ("T") are reopened; unfinished ones in the selection
                // are skipped.
                if (restart.getString().equals("T")) {
                    // {PTP_TYPE, PTP_ID} pairs, as in FinishAction.
                    items.add(new Object[] { ptpType.getString(), ptpId.getBigDecimal() });
                }
            }

            PurchaseFairParticipantTreeFrame.this.worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
        			VariantHolder messageHolder = new VariantHolder();
        			PurchaseFair tfr = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        					.newStub(PurchaseFair.class);
        			int size = items.size();

        			for (int i = 0; i < size; ++i) {
        			    Object[] item = items.get(i);

        			    // Stops at the first failure; participants already reopened remain
        			    // reopened.
        			    if (!tfr.reopenParticipant(PurchaseFairParticipantTreeFrame.this.fairNumber, (String)item[0],
        			            (BigDecimal)item[1], "*", messageHolder)) {
        			        throw new Exception((String)messageHolder.value);
        			    }
        			}

                    return null;
                }
            });
            
            // Same hook shape as FinishAction: remove itself, queue a refresh, then recompute the
            // states.
            PurchaseFairParticipantTreeFrame.this.worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    PurchaseFairParticipantTreeFrame.this.worker.setHook(null);

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                                    (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                        }
                    });

                    updateState();
                }
            });

            PurchaseFairParticipantTreeFrame.this.worker.start();
        }
    }
    
    /**
     * Opens the fair itself in a PurchaseFairFrame on a double click of the number field.
     */
    private class TfrNumFieldMouseListener extends MouseAdapter {

        TfrNumFieldMouseListener() {
        }

        public void mouseClicked(MouseEvent e) {
            // A double click opens the fair, but only when the number field has non-blank text.
            if (e.getClickCount() >= 2) {
                if (PurchaseFairParticipantTreeFrame.this.tfrNumField.getText().trim().length() == 0) {
                    return;
                }

                (new PurchaseFairFrame()).showByKey(PurchaseFairParticipantTreeFrame.this,
                        PurchaseFairParticipantTreeFrame.this.tfrNumField.getText().trim());
            }
        }
    }
    
    /**
     * Ties the frame's lifecycle to loading and cleanup. Opening starts the first load once,
     * closing interrupts the worker and disposes the frame, and the closed event undoes the
     * registrations.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        
        /**
         * Runs after dispose; removes the frame from the list given to bindParent, if there is
         * one.
         */
        public void internalFrameClosed(InternalFrameEvent e) {
            if (parentFrames != null) {
                parentFrames.remove(PurchaseFairParticipantTreeFrame.this);
            }
            
            // A top-level window is found only when the frame was shown as a dialog; a frame
            // placed on the desktop has none, so nothing is disposed here.
            Container ancestor = toolBar.getTopLevelAncestor();
            if (ancestor instanceof Window) {
                ((Window) ancestor).dispose();
            }

            // Deregisters the data set registered in internalFrameOpened.
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[]{participantSet});
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // A closing event with a null source is ignored.
            if (e.getSource() == null) {
                return;
            }

            // The running task is interrupted before dispose so its hook does not touch a closed
            // frame.
            worker.interrupt();
            // dispose fires the closed event, so internalFrameClosed runs its cleanup next.
            dispose();
        }
        
        /**
         * Runs when the frame is first shown; it installs the first load's hook, corrector and
         * resumer and starts the worker.
         */
        public void internalFrameOpened(InternalFrameEvent e) {
            // Data sets are registered and the first load started only once; later reopen events
            // of the same frame do nothing here.
            if (!firstOpen) {
                return;
            }

            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[]{participantSet},
                    PurchaseFairParticipantTreeFrame.this);

            // Components listed here are tied to the worker's busy state while a task runs.
            worker.attachDesktop(getTitle(), 3, southWestPanel,
                    new Component[]{toolBar,
                            treeScrollPane});

            // On success the hook clears all three handlers and loads the lookup sets, then either
            // queues the participant refresh or closes the frame.
            worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    PurchaseFairParticipantTreeFrame.this.worker.setHook(null);
                    PurchaseFairParticipantTreeFrame.this.worker.setCorrector(null);
                    PurchaseFairParticipantTreeFrame.this.worker.setResumer(null);
                    // Set here, after the handlers are cleared, so the one-time setup never
                    // repeats for this frame.
                    PurchaseFairParticipantTreeFrame.this.firstOpen = false;

                    boolean loadOk = true;

                    try {
                        // The lookup sets must be filled before the refresh, because
                        // participantSet's picklist columns read them.
                        PurchaseFairParticipantTreeFrame.this.loadData(result);
                    } catch (Throwable y) {
                        loadOk = false;
                        JOptionPane.showMessageDialog(PurchaseFairParticipantTreeFrame.this,
                                ExceptionFormat.format(y), PurchaseFairParticipantTreeFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }

                    // Without view permission, or if the code tables failed to load, the frame
                    // closes itself instead of listing participants.
                    if (PurchaseFairParticipantTreeFrame.this.canView && loadOk) {
                        // Queued as in FinishAction's hook, since the refresh returns at once
                        // while the worker has not finished its cycle.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                                        0, (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                            }
                        });

                        // participantSet is still empty here, so this disables both actions and
                        // shows a count of 0.
                        updateState();
                    } else {
                        // Event id 25550 is fired to close this frame, the same as CloseAction.
                        PurchaseFairParticipantTreeFrame.this.fireInternalFrameEvent(25550);
                    }
                }
            });

            // A failed or cancelled first load closes the frame, since it has no data to show.
            worker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable y) {
                    PurchaseFairParticipantTreeFrame.this.worker.setHook(null);
                    PurchaseFairParticipantTreeFrame.this.worker.setCorrector(null);
                    PurchaseFairParticipantTreeFrame.this.worker.setResumer(null);
                    PurchaseFairParticipantTreeFrame.this.fireInternalFrameEvent(25550);
                }
            });

            // Handled the same way as the corrector: clear all three handlers and close the frame.
            worker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    PurchaseFairParticipantTreeFrame.this.worker.setHook(null);
                    PurchaseFairParticipantTreeFrame.this.worker.setCorrector(null);
                    PurchaseFairParticipantTreeFrame.this.worker.setResumer(null);
                    PurchaseFairParticipantTreeFrame.this.fireInternalFrameEvent(25550);
                }
            });

            // fetchData and loadPermissions run off the event thread; the hook then loads code
            // tables on the event thread before the participant list is requested.
            worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    // Permissions are loaded after the data, so a failure in fetchData leaves
                    // canView at its initial true until the corrector closes the frame.
                    Object result = fetchData();
                    // The permission flags are written here, off the event thread, and the hook
                    // reads them after the task ends.
                    PurchaseFairParticipantTreeFrame.this.loadPermissions();
                    return result;
                }
            });

            // Starts the first task; the toolbar and tree attached above follow its busy state.
            worker.start();
        }
    }
}
