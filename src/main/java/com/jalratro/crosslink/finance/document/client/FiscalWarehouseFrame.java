/*
 * Maintains the list of fiscal warehouses in an internal frame: a filterable, editable list on the
 * left, and two read-only candidate lists on the right, one internal and one for partners. On
 * first open, one background run fetches the cost groups that feed the list's pick list and the
 * user's four permission flags. The frame closes itself if that load fails or view permission is
 * missing. Refresh, recruit, dismiss and save each place a worker and a hook in the one shared
 * VisibleWireWorker and start it: the worker calls a remote FiscalWarehouse stub, and the hook
 * then applies the result to the local datasets. Recruit and dismiss move rows between the list
 * and a candidate dataset and merge at once, while cell edits set a dirty flag that only save,
 * cancel or refresh clears. After each such change, refreshState recomputes button states from the
 * datasets, the dirty flag and the permissions.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.intf.FiscalWarehouse;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame's datasets change only at the start of a refresh, in Cancel, during user edits, and
 * inside the hooks that run after a worker returns. Each of these paths ends with refreshState, so
 * the buttons and the row count match the data.
 */
public class FiscalWarehouseFrame extends FunctionFrame {
    /**
     * Warehouses offered for recruiting whose owner is not the session's OWNER_ID. The dismiss
     * hook adds dismissed rows with any other OWNER_ID here.
     */
    private StorageDataSet partnerCandidates;
    /**
     * Warehouses offered for recruiting that belong to the session's own OWNER_ID. The dismiss
     * hook returns matching rows here.
     */
    private StorageDataSet internalCandidates;
    /**
     * Gets no columns in initComponents. It is filled only by loadCostGroups on first open and
     * backs the COST_GRP_NAME pick list of the warehouse list.
     */
    private StorageDataSet costGroups;
    /**
     * The listed warehouses. This is the only dataset the user can edit, the only one sent by
     * Save, and the one the filter panel config is loaded against.
     */
    private StorageDataSet warehouses;
    private JButton partnerRecruitButton;
    private JButton internalRecruitButton;
    private JPanel partnerButtonPanel;
    private JPanel internalButtonPanel;
    private JdbTable partnerCandidateTable;
    private JdbTable internalCandidateTable;
    private TableScrollPane partnerTableScroll;
    private TableScrollPane internalTableScroll;
    private JPanel partnerPanel;
    private JPanel internalPanel;
    private JSplitPane candidateSplit;
    private JdbTable listTable;
    private TableScrollPane listScroll;
    private DataSetFilterPanel filterPanel;
    private JPanel centerPanel;
    private JPanel listPanel;
    private JPanel filterHolder;
    private JSplitPane leftSplit;
    private JSplitPane mainSplit;
    private JLabel rowCountValue;
    private JLabel rowCountLabel;
    private JPanel statusPanel;
    private JPanel bottomCenter;
    private JButton dismissButton;
    private JButton refreshButton;
    private JButton cancelButton;
    private JButton saveButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel bottomPanel;
    private JPanel topPanel;
    /**
     * Emptiness flags for the three datasets. refreshState recomputes them on every call and is
     * the only code that reads them.
     */
    private boolean hasRows;
    private boolean hasInternalRows;
    private boolean hasPartnerRows;

    private ConditionTree conditionTree = new ConditionTree();

    /**
     * One worker serves every remote call in the frame. Each operation overwrites its worker and
     * hook slots before start, which is why each hook first sets its own slot back to null.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Set by the edit listener and cleared by Cancel, by a successful Save and by the refresh
     * hook. Recruit and dismiss leave it unchanged. It enables Save and Cancel and triggers the
     * prompt when closing.
     */
    private boolean dirty = false;
    /**
     * Cleared only in the first-open hook. If the first load fails, it stays true, but the frame
     * is closed anyway.
     */
    private boolean firstOpen = true;

    /**
     * All four stay false until loadPermissions runs in the first-open worker, so before that
     * every permission-based button is off. canView is read only in the first-open hook.
     */
    private boolean canView = false;
    private boolean canAdd = false;
    private boolean canModify = false;
    private boolean canDelete = false;

    /**
     * Field initializers run before the constructor body, so these actions exist when
     * initComponents binds buttons to them. One recruitAction is bound to both recruit buttons.
     */
    private RecruitAciton recruitAction = new RecruitAciton();
    private DismissAction dismissAction = new DismissAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private CloseAction closeAction = new CloseAction();

    /**
     * initComponents must run first: the filter config below needs both warehouses and
     * filterPanel. If initComponents throws, the exception is only printed and construction
     * continues.
     */
    public FiscalWarehouseFrame() {
        super();

        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // pack at the end replaces this size with the preferred size of the layout, so only the
        // position 0,0 lasts.
        this.setBounds(0, 0, 800, 600);

        // This listener drives the first load on open, the save prompt on close and the disposal
        // of the host window.
        this.addInternalFrameListener(new ThisInternalFrameListener());

        // The config key is the class name with slashes plus "#" and the panel name, for example
        // "com/jalratro/crosslink/finance/document/client/FiscalWarehouseFrame#dataSetFilterPanel".
        filterPanel.loadConfig(warehouses, this.getClass().getName().replace('.', '/') + "#" + filterPanel.getName());

        // The filter panel is shown only when the loaded config gave it some fields.
        if (filterPanel.getComponentCount() > 0) {
            // filterHolder already has a BorderLayout from initComponents. The panel goes in its
            // center so it fills the top part of leftSplit.
            filterHolder.setLayout(new BorderLayout());
            filterHolder.add(filterPanel, BorderLayout.CENTER);
        }

        // Sizes the frame from the preferred sizes set in initComponents, for example the list
        // scroll pane's 10 by 15 row heights.
        this.pack();
    }

    /**
     * Reads only the datasets, the dirty flag and the permission flags, so it can be called again
     * at any time without side effects beyond widget states. For example, with canAdd true, two
     * internal candidates and no partner candidates, only the internal recruit button is enabled.
     */
    private void refreshState() {
        if (warehouses.isEmpty()) {
            hasRows = false;
        } else {
            hasRows = true;
        }

        if (internalCandidates.isEmpty()) {
            hasInternalRows = false;
        } else {
            hasInternalRows = true;
        }

        if (partnerCandidates.isEmpty()) {
            hasPartnerRows = false;
        } else {
            hasPartnerRows = true;
        }

        // Cell editing in the list follows the modify permission.
        warehouses.setEnableUpdate(canModify);

        // Turning the action off and on before setting it to dirty means bound buttons always get
        // a property-change event, even when the value stays the same.
        saveAction.setEnabled(!saveAction.isEnabled());
        // Save and Cancel are enabled together and only while there are unsaved list edits.
        saveAction.setEnabled(dirty);

        cancelAction.setEnabled(!cancelAction.isEnabled());
        cancelAction.setEnabled(dirty);

        // The button is switched, not dismissAction, whose own enabled state is not changed
        // anywhere here. Dismissing needs at least one listed row and delete permission.
        dismissButton.setEnabled(hasRows && canDelete);

        // Both recruit buttons share recruitAction, so each is enabled on the button itself.
        // Switching the action would turn both on or off together.
        partnerRecruitButton.setEnabled(hasPartnerRows && canAdd);

        // Needs at least one internal candidate and add permission, independent of the partner
        // button.
        internalRecruitButton.setEnabled(hasInternalRows && canAdd);

        // Shows the list's row count, for example "3" after three warehouses are loaded or "0"
        // after a failed refresh.
        rowCountValue.setText(Integer.toString(warehouses.getRowCount()));
    }

    /**
     * The result is wrapped in an array so the hook can cast the worker result as RecordSet[], the
     * same way as the refresh results.
     */
    private Object fetchCostGroups() throws Exception {
        // Called from the first-open worker. The array it returns reaches loadCostGroups as the
        // hook's argument.
        RecordSet[] result = {
            CostGroupHelper.getRecordSet()
        };

        return result;
    }

    /**
     * Expects exactly the one-element array from fetchCostGroups. A different shape throws here,
     * and the first-open hook catches it and closes the frame.
     */
    private void loadCostGroups(Object object) throws Exception {
        DataSetHelper.loadFromRecordSet(costGroups, ((RecordSet[]) object)[0]);
    }

    /**
     * Runs in the first-open worker after the cost groups are fetched, so the flags are set before
     * the hook reads canView. If a check throws, the later flags keep their prior values and the
     * exception leaves the worker.
     */
    private void loadPermissions() throws Exception {
        VariantHolder comment = new VariantHolder();

        // One comment holder is shared by all four checks. Only the boolean results are kept.
        canView = SysUserPaHelper.validate(null, "FISCAL_WAREHOUSE_VIEW",
                Global.UNKNOWN_ID, comment);

        // Add permission gates both recruit buttons in refreshState.
        canAdd = SysUserPaHelper.validate(null, "FISCAL_WAREHOUSE_ADD",
                Global.UNKNOWN_ID, comment);

        // Modify permission becomes the list's update flag in refreshState.
        canModify = SysUserPaHelper.validate(null, "FISCAL_WAREHOUSE_MODIFY",
                Global.UNKNOWN_ID, comment);

        // Delete permission gates the dismiss button in refreshState.
        canDelete = SysUserPaHelper.validate(null, "FISCAL_WAREHOUSE_DELETE",
                Global.UNKNOWN_ID, comment);
    }

    /**
     * Datasets are built and opened before the tables bound to them, and costGroups before the
     * pick list that refers to it. Only the list dataset gets listeners. The candidate datasets
     * are left open for the hooks to insert and delete.
     */
    private void initComponents() throws Exception {
        costGroups = new StorageDataSet();
        warehouses = new StorageDataSet();
        // Users cannot insert or delete directly. Only the recruit and dismiss hooks turn these
        // on, and only for a short time.
        warehouses.setEnableInsert(false);
        // An edit listener is attached so that any user edit of a list row sets dirty.
        warehouses.setEnableDelete(false);
        warehouses.addEditListener(new ListWareDataSetEditListener());

        Column warehouses_WAREH_ID = new Column();
        warehouses_WAREH_ID.setVisible(0);
        warehouses_WAREH_ID.setModel("WAREH.WAREH_ID");
        Column warehouses_OWNER_ID = new Column();
        warehouses_OWNER_ID.setVisible(0);
        warehouses_OWNER_ID.setModel("WAREH.OWNER_ID");
        Column warehouses_WAREH_NUM = new Column();
        warehouses_WAREH_NUM.setModel("WAREH.WAREH_NUM");
        // Only WAREH_NUM has a validate listener. Each new value passes through it before it is
        // stored.
        warehouses_WAREH_NUM.addColumnChangeListener(new ListWarehDataSetWarehNumColumnChangeListener());
        Column warehouses_WAREH_CODE = new Column();
        warehouses_WAREH_CODE.setModel("WAREH.WAREH_CODE");
        // Code and name come from the server and cannot be edited. Only the number and the cost
        // group can.
        warehouses_WAREH_CODE.setEditable(false);
        Column warehouses_WAREH_NAME = new Column();
        warehouses_WAREH_NAME.setModel("WAREH.WAREH_NAME");
        warehouses_WAREH_NAME.setEditable(false);
        // COST_GRP_ID is hidden. It is filled by the pick list or set to Global.GLOBAL_ID by the
        // recruit hook.
        Column warehouses_COST_GRP_ID = new Column();
        warehouses_COST_GRP_ID.setVisible(0);
        warehouses_COST_GRP_ID.setModel("WAREH.COST_GRP_ID");
        Column warehouses_COST_GRP_NAME = new Column();
        warehouses_COST_GRP_NAME.setModel("COST_GRP.COST_GRP_NAME");
        // Choosing a name in the pick list copies the matching COST_GRP_ID into the row.
        warehouses_COST_GRP_NAME.setPickList(new PickListDescriptor(costGroups, new String[] {"COST_GRP_ID"}, new String[] {"COST_GRP_NAME"}, new String[] {"COST_GRP_ID"}, "COST_GRP_NAME", true));
        // The first five columns must keep the same names and order as in both candidate datasets.
        // The recruit and dismiss hooks match columns by name but read values by the same index i
        // in the other dataset. The extra columns at indexes 5 and 6 are skipped because the
        // candidates lack them.
        warehouses.setColumns(new Column[] {warehouses_WAREH_ID, warehouses_OWNER_ID, warehouses_WAREH_NUM, warehouses_WAREH_CODE, warehouses_WAREH_NAME, warehouses_COST_GRP_ID, warehouses_COST_GRP_NAME});
        warehouses.open();
        // Holds the same five warehouse columns as the list, without cost group data.
        internalCandidates = new StorageDataSet();

        Column internalCandidates_WAREH_ID = new Column();
        internalCandidates_WAREH_ID.setVisible(0);
        internalCandidates_WAREH_ID.setModel("WAREH.WAREH_ID");
        Column internalCandidates_OWNER_ID = new Column();
        internalCandidates_OWNER_ID.setVisible(0);
        internalCandidates_OWNER_ID.setModel("WAREH.OWNER_ID");
        Column internalCandidates_WAREH_NUM = new Column();
        internalCandidates_WAREH_NUM.setModel("WAREH.WAREH_NUM");
        Column internalCandidates_WAREH_CODE = new Column();
        internalCandidates_WAREH_CODE.setModel("WAREH.WAREH_CODE");
        Column internalCandidates_WAREH_NAME = new Column();
        internalCandidates_WAREH_NAME.setModel("WAREH.WAREH_NAME");
        internalCandidates.setColumns(new Column[] {internalCandidates_WAREH_ID, internalCandidates_OWNER_ID, internalCandidates_WAREH_NUM, internalCandidates_WAREH_CODE, internalCandidates_WAREH_NAME});
        internalCandidates.open();
        // Built the same way as internalCandidates, with the same five columns in the same order.
        partnerCandidates = new StorageDataSet();

        Column partnerCandidates_WAREH_ID = new Column();
        partnerCandidates_WAREH_ID.setVisible(0);
        partnerCandidates_WAREH_ID.setModel("WAREH.WAREH_ID");
        Column partnerCandidates_OWNER_ID = new Column();
        partnerCandidates_OWNER_ID.setVisible(0);
        partnerCandidates_OWNER_ID.setModel("WAREH.OWNER_ID");
        Column partnerCandidates_WAREH_NUM = new Column();
        partnerCandidates_WAREH_NUM.setModel("WAREH.WAREH_NUM");
        Column partnerCandidates_WAREH_CODE = new Column();
        partnerCandidates_WAREH_CODE.setModel("WAREH.WAREH_CODE");
        Column partnerCandidates_WAREH_NAME = new Column();
        partnerCandidates_WAREH_NAME.setModel("WAREH.WAREH_NAME");
        partnerCandidates.setColumns(new Column[] {partnerCandidates_WAREH_ID, partnerCandidates_OWNER_ID, partnerCandidates_WAREH_NUM, partnerCandidates_WAREH_CODE, partnerCandidates_WAREH_NAME});
        partnerCandidates.open();

        setTitle(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
        // The close box then only fires INTERNAL_FRAME_CLOSING, and internalFrameClosing decides
        // whether and when to dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        this.getContentPane().add(topPanel, BorderLayout.NORTH);
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        topPanel.add(toolBar);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's name into the button. Clearing it leaves icon-only toolbar
        // buttons, with SHORT_DESCRIPTION as the tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        toolBar.add(saveButton);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
        toolBar.addSeparator();
        dismissButton = new JButton();
        dismissButton.setAction(dismissAction);
        dismissButton.setText("");
        toolBar.add(dismissButton);
        // Left side holds the filter and the list, right side the two candidate lists. A resize
        // weight of 0.5 shares extra width evenly.
        mainSplit = new JSplitPane();
        mainSplit.setOneTouchExpandable(true);
        mainSplit.setResizeWeight(0.5);
        this.getContentPane().add(mainSplit, null);
        leftSplit = new JSplitPane();
        leftSplit.setOneTouchExpandable(true);
        // With weight 0.0, all extra height goes to the lower component, the list, and the filter
        // keeps its preferred height.
        leftSplit.setResizeWeight(0.0);
        leftSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mainSplit.setLeftComponent(leftSplit);
        // Starts empty. The constructor adds filterPanel only when the loaded config gave it
        // components.
        filterHolder = new JPanel();
        filterHolder.setLayout(new BorderLayout());
        leftSplit.setLeftComponent(filterHolder);
        filterPanel = new com.jalratro.workbench.panelbase.DataSetFilterPanel();
        filterPanel.setName("dataSetFilterPanel");
        filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        java.awt.GridBagLayout _filterPanelGridBag2 = new java.awt.GridBagLayout();
        // rowHeights and columnWidths are minimums. Rows 1, 3 and 5 and columns 0 and 3 are at
        // least 5 pixels, as spacing. The other entries stay 0 and size to their contents.
        int[] _filterPanelGridBagHeights = new int[6];
        _filterPanelGridBagHeights[1] = 5;
        _filterPanelGridBagHeights[3] = 5;
        _filterPanelGridBagHeights[5] = 5;
        _filterPanelGridBag2.rowHeights = _filterPanelGridBagHeights;
        int[] _filterPanelGridBagWidths = new int[4];
        _filterPanelGridBagWidths[0] = 5;
        _filterPanelGridBagWidths[3] = 5;
        _filterPanelGridBag2.columnWidths = _filterPanelGridBagWidths;
        filterPanel.setLayout(_filterPanelGridBag2);
        listPanel = new JPanel();

        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        listPanel.setLayout(new BorderLayout());
        leftSplit.setRightComponent(listPanel);
        listScroll = new TableScrollPane();
        listPanel.add(listScroll, null);
        listTable = new JdbTable();
        listTable.setName("listTable");
        listTable.setDataSet(warehouses);
        listScroll.setViewportView(listTable);
        // Sizes are given in row heights. With a row height of 20 this is 200 by 300 pixels.
        listScroll.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
        centerPanel = new JPanel();

        centerPanel.setLayout(new BorderLayout());
        mainSplit.setRightComponent(centerPanel);
        candidateSplit = new JSplitPane();
        candidateSplit.setOneTouchExpandable(true);
        candidateSplit.setResizeWeight(0.5);
        candidateSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        centerPanel.add(candidateSplit, BorderLayout.CENTER);
        internalPanel = new JPanel();

        // The CANDIDATE_IN caption is used as a MessageFormat pattern, with the COMPANY caption as
        // argument 0.
        internalPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("CANDIDATE_IN"), DataModel.getDefault().getCaption("COMPANY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        internalPanel.setLayout(new BorderLayout());
        candidateSplit.setLeftComponent(internalPanel);
        internalTableScroll = new TableScrollPane();
        internalPanel.add(internalTableScroll, null);
        internalCandidateTable = new JdbTable();
        internalCandidateTable.setName("internalCandidateTable");
        internalCandidateTable.setDataSet(internalCandidates);
        // Candidate rows are only selected and read by recruit, never edited in place.
        internalCandidateTable.setEditable(false);
        internalTableScroll.setViewportView(internalCandidateTable);
        // Preferred size in row heights: with a row height of 20 this is 400 by 100 pixels.
        internalTableScroll.setPreferredSize(new Dimension(internalCandidateTable.getRowHeight() * 20, internalCandidateTable.getRowHeight() * 5));
        internalButtonPanel = new JPanel();

        FlowLayout _internalButtonPanelLayout3 = new FlowLayout();
        _internalButtonPanelLayout3.setAlignment(FlowLayout.RIGHT);
        internalButtonPanel.setLayout(_internalButtonPanelLayout3);
        internalPanel.add(internalButtonPanel, BorderLayout.SOUTH);
        internalRecruitButton = new JButton();
        // Same action as the partner button. actionPerformed tells the two apart by comparing the
        // event source with internalRecruitButton.
        internalRecruitButton.setAction(recruitAction);
        internalButtonPanel.add(internalRecruitButton);
        partnerPanel = new JPanel();

        // Same pattern as the internal panel, with the PARTNER caption as argument 0.
        partnerPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("CANDIDATE_IN"), DataModel.getDefault().getCaption("PARTNER")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        partnerPanel.setLayout(new BorderLayout());
        candidateSplit.setRightComponent(partnerPanel);
        partnerTableScroll = new TableScrollPane();
        partnerPanel.add(partnerTableScroll, null);
        partnerCandidateTable = new JdbTable();
        partnerCandidateTable.setName("partnerCandidateTable");
        partnerCandidateTable.setDataSet(partnerCandidates);
        partnerCandidateTable.setEditable(false);
        partnerTableScroll.setViewportView(partnerCandidateTable);
        // With a row height of 20 this is 200 by 100 pixels, half the width of the internal table.
        partnerTableScroll.setPreferredSize(new Dimension(partnerCandidateTable.getRowHeight() * 10, partnerCandidateTable.getRowHeight() * 5));
        partnerButtonPanel = new JPanel();

        FlowLayout _partnerButtonPanelLayout3 = new FlowLayout();
        _partnerButtonPanelLayout3.setAlignment(FlowLayout.RIGHT);
        partnerButtonPanel.setLayout(_partnerButtonPanelLayout3);
        partnerPanel.add(partnerButtonPanel, BorderLayout.SOUTH);
        partnerRecruitButton = new JButton();
        // Any source other than internalRecruitButton makes the recruit action use the partner
        // table and dataset.
        partnerRecruitButton.setAction(recruitAction);
        partnerButtonPanel.add(partnerRecruitButton);
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        // Empty here. It is handed to wireWorker.attachDesktop on first open.
        bottomCenter = new JPanel();
        bottomPanel.add(bottomCenter);
        statusPanel = new JPanel();
        bottomPanel.add(statusPanel, BorderLayout.EAST);
        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        statusPanel.add(rowCountLabel);
        rowCountValue = new JLabel();
        // Placeholder until the first refreshState call updates it.
        rowCountValue.setText("0");
        statusPanel.add(rowCountValue);
    }

    /**
     * Rolls the list back to its state at the last mergeChanges. Recruit, dismiss and Save each
     * call mergeChanges, so rows they moved or saved are not undone.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
                // At design time no icon is loaded, so the action can be built without the image
                // resource.
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Nothing is done unless the dataset is open and has unsaved edits.
            if (!warehouses.isOpen() || !dirty) {
                return;
            }

            // Cancel drops the row being edited, and reset drops the other changes since the last
            // merge.
            warehouses.cancel();

            // Order matters: the open edit is cancelled before reset discards the rest.
            warehouses.reset();

            // After reset the row count can shrink, so the cursor is moved back to the last row.
            if (warehouses.getLongRow() >= warehouses.getRowCount()) {
                // For example, if the cursor was on row 4 and reset leaves three rows, 4 >= 3, so
                // the cursor moves to row 2.
                warehouses.goToRow(warehouses.getRowCount() - 1);
            }

            // Cleared only after the rollback, so refreshState turns Save and Cancel off.
            dirty = false;

            refreshState();
        }
    }

    /**
     * Used by the toolbar close button. It does not dispose the frame itself.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Goes through the closing event so the unsaved-changes prompt still runs.
            FiscalWarehouseFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Works in two phases. The worker asks the server to dismiss each selected warehouse. The hook
     * then moves each row from the list into a candidate dataset chosen by OWNER_ID and merges the
     * deletion.
     */
    private class DismissAction extends AbstractAction {
        DismissAction() {
            super(DataModel.getDefault().getCaption("DISMISS"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DISMISS"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // With no rows there is nothing to select, so no prompt is shown.
            if (warehouses.isEmpty()) {
                return;
            }

            // Only an explicit Yes goes on. Closing the dialog counts as No.
            if (JOptionPane.showConfirmDialog(FiscalWarehouseFrame.this, DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"), FiscalWarehouseFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            // Selected view indexes are turned into internal row ids first, because the hook
            // inserts and deletes rows and that shifts view indexes.
            final int[] selectedRows = listTable.getSelectedRows();

            // For example, selected view rows {0, 2} become the internal ids of those two rows,
            // which remain valid while rows are inserted and deleted.
            final long[] internalRows = new long[selectedRows.length];

            for (int i = 0; i < internalRows.length; i++) {
                // goToRow moves the list cursor. After the loop, the current row is the last
                // selected one.
                warehouses.goToRow(selectedRows[i]);

                internalRows[i] = warehouses.getInternalRow();
            }

            wireWorker.setWorker(new WireWorker.Worker() {
                // Reads WAREH_ID through the list cursor, which it moves to each saved internal
                // row in turn.
                @Override
                public Object work() throws Throwable {
                    VariantHolder comment = new VariantHolder();
                    // A new stub is made for each run from the session of the default consumer.
                    FiscalWarehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(FiscalWarehouse.class));

                    // Stops at the first warehouse the server refuses. Warehouses dismissed before
                    // it stay dismissed on the server.
                    for (long row : internalRows) {
                        // Internal row ids captured before start are used, not view indexes,
                        // because the selection may change while the worker runs.
                        warehouses.goToInternalRow(row);

                        if (!warehouse.dismiss(warehouses.getBigDecimal("WAREH_ID"), comment)) {
                            // The server's comment becomes the exception message. No later
                            // warehouse is sent.
                            throw new RemoteException((String) comment.value);
                        }
                    }

                    return null;
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                // Runs after the worker returns. It finds each dismissed row again by the same
                // internal ids.
                @Override
                public void hook(Object object) {
                    // Cleared first so a later operation does not run this dismiss hook again.
                    wireWorker.setHook(null);

                    // Deleting is allowed only while this loop runs. The finally block turns it
                    // off again even if a copy or delete throws.
                    warehouses.setEnableDelete(true);

                    try {
                        for (long row : internalRows) {
                            warehouses.goToInternalRow(row);

                            DataSet ds;

                            // A row whose owner matches the session's OWNER_ID goes back to the
                            // internal candidates. Any other owner goes to the partner candidates.
                            if (warehouses.getBigDecimal("OWNER_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"))) {
                                ds = internalCandidates;
                            } else {
                                ds = partnerCandidates;
                            }

                            Variant value = new Variant();

                            // Insert is turned on here and is turned off again in the finally block.
                            warehouses.setEnableInsert(true);

                            // insertRow(false) adds the new row after ds's current row and makes
                            // it current, so the values below fill it.
                            ds.insertRow(false);

                            // Walks ds's five columns and reads the list at the same index. For
                            // example, i = 2 is WAREH_NUM in both, and the name check confirms the
                            // match.
                            for (int i = 0; i < ds.getColumnCount(); i++) {
                                Column column = warehouses.hasColumn(ds.getColumn(i).getColumnName());

                                if (column != null) {
                                    warehouses.getVariant(i, value);

                                    ds.setVariant(column.getColumnName(), value);
                                }
                            }

                            // Posting commits the copy to the candidate dataset before the source
                            // row is deleted.
                            ds.post();

                            ds.goToRow(ds.getRow());

                            // Deletes the list row at the cursor, which the loop set to the
                            // dismissed warehouse.
                            warehouses.deleteRow();

                            // Merging after each deletion makes it count as saved. Save does not
                            // send it, and Cancel's reset cannot bring it back.
                            warehouses.mergeChanges(true);
                        }
                    } finally {
                        warehouses.setEnableDelete(false);
                        warehouses.setEnableInsert(false);
                    }

                    // The list and candidate counts have changed, so the dismiss, recruit and row
                    // count states are updated. dirty is left as it was.
                    refreshState();
                }
            });

            // start hands the worker and hook set above to the shared worker.
            wireWorker.start();
        }
    }

    /**
     * Attached to the list dataset only. The candidate datasets have no edit listener, so changes
     * there do not set dirty.
     */
    private class ListWareDataSetEditListener extends EditAdapter {
        public void modifying(DataSet changed) {
            // Any edit marks the frame dirty, which turns on Save and Cancel.
            dirty = true;

            // Save and Cancel turn on as soon as the first edit begins.
            refreshState();
        }
    }

    private class ListWarehDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Examples: old "12" and new "" keeps "12"; old "*" and new "7" keeps "*"; old "12" and
         * new "7" stores "7".
         */
        public void validate(DataSet changedDataSet, Column changedColumn, Variant newValue) {
            // Keeps the old WAREH_NUM when the new value is empty or the current value is "*". Any
            // other non-empty input is accepted as typed.
            if (newValue.getString().length() != 0 && !changedDataSet.getString(changedColumn.getColumnName()).equals("*")) {
                return;
            }

            // Overwriting newValue with the current value makes the change store nothing new
            // instead of rejecting it.
            newValue.setString(changedDataSet.getString(changedColumn.getColumnName()));
        }
    }

    /**
     * Works in two phases like DismissAction, in the opposite direction. The worker asks the
     * server to recruit the selected candidates. The hook then copies each one into the list with
     * a default cost group, merges, and deletes it from the candidate dataset.
     */
    private class RecruitAciton extends AbstractAction {
        RecruitAciton() {
            super(DataModel.getDefault().getCaption("RECRUIT"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // One action serves both recruit buttons. The button that fired it decides which
            // candidate table and dataset are used.
            int[] selectedRows = ((actionEvent.getSource().equals(internalRecruitButton)) ? internalCandidateTable : partnerCandidateTable).getSelectedRows();

            // Filled by the worker and read by the hook: the two share this array through the
            // local classes.
            final long[] internalRows = new long[selectedRows.length];

            // Captures selectedRows and internalRows from the click. Unlike DismissAction, view
            // indexes are turned into internal ids inside work().
            class RecruitWorker implements WireWorker.Worker {
                Object source;

                public RecruitWorker(Object source) {
                    this.source = source;
                }

                /**
                 * Visits every selected candidate once before calling the server, so the internal
                 * ids are ready for both loops and for the hook.
                 */
                @Override
                public Object work() throws Throwable {
                    FiscalWarehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(FiscalWarehouse.class));

                    VariantHolder comment = new VariantHolder();

                    // Must match the table chosen for the selection above. Both compare the same
                    // source with internalRecruitButton.
                    DataSet ds = ((source.equals(internalRecruitButton)) ? internalCandidates : partnerCandidates);

                    for (int i = 0; i < internalRows.length; i++) {
                        // For example, selected rows {1, 3} become the internal ids of the second
                        // and fourth candidates.
                        ds.goToRow(selectedRows[i]);

                        internalRows[i] = ds.getInternalRow();
                    }

                    for (long row : internalRows) {
                        ds.goToInternalRow(row);

                        // Stops at the first refusal. Candidates recruited before it stay
                        // recruited on the server, and no hook-side move happens for this run.
                        if (!warehouse.recruit(ds.getBigDecimal("WAREH_ID"), comment)) {
                            throw new RemoteException((String) comment.value);
                        }
                    }

                    return null;
                }
            };

            // The event source is passed to both the worker and the hook, so they pick the same
            // candidate dataset.
            wireWorker.setWorker(new RecruitWorker(actionEvent.getSource()));

            // Holds the event source so it picks the same candidate dataset as the worker.
            class RecruitHook implements WireWorker.Hook {
                Object source;

                public RecruitHook(Object source) {
                    this.source = source;
                }

                public void hook(Object object) {
                    // Cleared first so a later operation does not run this recruit hook again.
                    wireWorker.setHook(null);

                    DataSet ds;

                    if (source.equals(internalRecruitButton)) {
                        ds = internalCandidates;
                    } else {
                        ds = partnerCandidates;
                    }

                    Variant value = new Variant();

                    // Insert is allowed only during this loop. The finally block turns it off
                    // again.
                    warehouses.setEnableInsert(true);
                    // try/finally makes sure insert is turned off again, even if a copy or post
                    // throws partway through.
                    try {
                        for (long row : internalRows) {
                            // The new list row is inserted after the current one and becomes
                            // current, so the values below fill it.
                            warehouses.insertRow(false);

                            ds.goToInternalRow(row);

                            // Walks the list's seven columns. For i = 0 to 4, the names exist in
                            // ds at the same index. For i = 5 and 6, hasColumn returns null, so ds
                            // is never read at those indexes.
                            for (int i = 0; i < warehouses.getColumnCount(); i++) {
                                Column column = ds.hasColumn(warehouses.getColumn(i).getColumnName());

                                if (column != null) {
                                    ds.getVariant(i, value);

                                    warehouses.setVariant(column.getColumnName(), value);
                                }
                            }

                            // Recruited warehouses start in the GLOBAL_ID cost group. The user can
                            // then choose another through the pick list.
                            warehouses.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);

                            // Post comes before the merge, so the new row is part of the accepted
                            // state.
                            warehouses.post();

                            // Merging right away makes the recruited row count as saved, so it is
                            // not sent again by Save and does not leave the frame dirty.
                            warehouses.mergeChanges(true);

                            // Reselects the current list row after the merge.
                            warehouses.goToRow(warehouses.getRow());

                            // The candidate row is removed because it is now a listed warehouse.
                            ds.deleteRow();

                            // The cursor is only moved back when rows remain. The last recruit
                            // leaves the candidate set empty.
                            if (!ds.isEmpty()) {
                                // Reselects ds's current row after the deletion so the candidate
                                // cursor stays on a row.
                                ds.goToRow(ds.getRow());
                            }
                        }
                    } finally {
                        warehouses.setEnableInsert(false);
                    }

                    // Both datasets changed, so recruit buttons, dismiss and the row count are
                    // updated.
                    refreshState();
                }
            };

            // A new hook object per click carries this click's source. internalRows is shared with
            // the worker created above.
            wireWorker.setHook(new RecruitHook(actionEvent.getSource()));

            wireWorker.start();
        }
    }

    /**
     * Reloads all three datasets in one worker run. It is the only action that also sets a
     * corrector and a resumer, and all of its handlers clear all three slots.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // A refresh is ignored while another worker run is still busy, so datasets in use by
            // it are not emptied.
            if (!wireWorker.isIdle()) {
                return;
            }

            // The datasets are emptied before the fetch, so a failed refresh leaves all three
            // empty.
            warehouses.empty();

            internalCandidates.empty();

            partnerCandidates.empty();

            conditionTree.clear();

            Map criteria = new HashMap();

            // Only the warehouse list is filtered. The candidate lists are fetched without
            // criteria.
            criteria.put("filter", filterPanel.buildFilterTree());

            // Checked again right before the worker slots are overwritten.
            if (!wireWorker.isIdle()) {
                return;
            }

            // Holds the criteria map, whose single "filter" entry is the filter panel's tree.
            class RefreshWorker implements WireWorker.Worker {
                private Object criteria;

                public RefreshWorker(Object criteria) {
                    this.criteria = criteria;
                }

                @Override
                public Object work() throws Throwable {
                    // Result order is fixed: 0 is the warehouse list, 1 the internal candidates, 2
                    // the partner candidates. The hook reads the same indexes.
                    RecordSet[] result = new RecordSet[3];

                    // One comment holder is shared by the three calls. Only the message of the
                    // failing call is thrown.
                    VariantHolder comment = new VariantHolder();

                    VariantHolder value = new VariantHolder();

                    // A fresh recordset is put in the holder before each call, so each call starts
                    // from its own empty result.
                    value.value = new TransientRecordSet();

                    FiscalWarehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(FiscalWarehouse.class));

                    // The list call throws a plain Exception, the candidate calls throw
                    // RemoteException. Each carries the server comment, and a failure skips the
                    // later calls.
                    if (!warehouse.list(criteria, value, comment)) {
                        throw new Exception((String) comment.value);
                    }

                    result[0] = (RecordSet) value.value;

                    value.value = new TransientRecordSet();

                    if (!warehouse.listInternalCandidates(value, comment)) {
                        throw new RemoteException((String) comment.value);
                    }

                    result[1] = (RecordSet) value.value;

                    value.value = new TransientRecordSet();

                    if (!warehouse.listPartnerCandidates(value, comment)) {
                        throw new RemoteException((String) comment.value);
                    }

                    result[2] = (RecordSet) value.value;

                    return result;
                }
            };

            // Criteria are passed in at construction and read by the worker when it runs.
            wireWorker.setWorker(new RefreshWorker(criteria));

            class RefreshHook implements WireWorker.Hook {
                public void hook(Object object) {
                    // Hook, resumer and corrector are cleared first, so a later operation on the
                    // shared worker does not reuse refresh handlers.
                    wireWorker.setHook(null);

                    wireWorker.setResumer(null);

                    wireWorker.setCorrector(null);

                    // Index 0 is the list, matching the order in which the worker fills the array.
                    DataSetHelper.loadFromRecordSet(warehouses, ((RecordSet[]) object)[0]);

                    // Each dataset is placed on its first row only when it has rows.
                    if (!warehouses.isEmpty()) {
                        // first() only when there are rows, so an empty result does not move the
                        // cursor.
                        warehouses.first();
                    }

                    DataSetHelper.loadFromRecordSet(internalCandidates, ((RecordSet[]) object)[1]);

                    if (!internalCandidates.isEmpty()) {
                        internalCandidates.first();
                    }

                    DataSetHelper.loadFromRecordSet(partnerCandidates, ((RecordSet[]) object)[2]);

                    if (!partnerCandidates.isEmpty()) {
                        partnerCandidates.first();
                    }

                    // Freshly loaded data matches the server, so there is nothing left to save.
                    dirty = false;

                    refreshState();
                }
            };

            // Hook, corrector and resumer are all set before start, so each outcome of the run
            // clears all three.
            wireWorker.setHook(new RefreshHook());

            // Runs instead of the hook when the worker fails.
            class RefreshCorrector implements WireWorker.Corrector {
                /**
                 * On failure only the buttons are recomputed. The datasets stay empty from the
                 * start of the refresh.
                 */
                public void correct(Throwable throwable) {
                    // Clears all three slots, like the hook, so the next operation starts with
                    // none set.
                    wireWorker.setHook(null);

                    wireWorker.setCorrector(null);

                    wireWorker.setResumer(null);

                    refreshState();
                }
            };

            wireWorker.setCorrector(new RefreshCorrector());

            // Does the same cleanup as the corrector and only recomputes the buttons.
            class RefreshResumer implements WireWorker.Resumer {
                public void resume() {
                    wireWorker.setHook(null);

                    wireWorker.setCorrector(null);

                    wireWorker.setResumer(null);

                    refreshState();
                }
            };

            wireWorker.setResumer(new RefreshResumer());

            wireWorker.start();
        }
    }

    /**
     * Posts the pending edit and builds a delta of the list's changes since the last merge. The
     * delta is sent through flush, and the hook writes the server's returned values back and
     * merges.
     */
    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Save does nothing without unsaved edits, which keeps it in step with the disabled
            // button.
            if (!warehouses.isOpen() || !dirty) {
                return;
            }

            // The pending edit is posted first so it is part of the delta. If posting fails and
            // exception listeners exist, the error goes to them and nothing is sent.
            try {
                // Posting can run the WAREH_NUM validator and any other dataset checks before the
                // delta is built.
                warehouses.post();
            } catch (DataSetException e) {
                // With no exception listeners registered, the post error is thrown to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(warehouses, null, e));
                    return;
                }
                throw e;
            }

            // An empty delta in the dataset's format, filled from the list below.
            DeltaRecordSet deltaSet = new DeltaRecordSet();

            // Builds the delta from the rows changed since the last merge.
            DataSetHelper.saveToDeltaRecordSet(warehouses, deltaSet, false,
                    false);

            // Nothing changed: send the current row as an update anyway
            if (deltaSet.recordCount() == 0) {
                // Trace is switched off only around the manual append and turned on again right
                // after.
                deltaSet.setTrace(false);

                // The record takes the delta's own format, so the copied row matches the delta's
                // fields.
                Record record = new Record(deltaSet.getFormat());

                // The current row is copied into a DataRow first, then into the record.
                DataRow dataRow = new DataRow(warehouses);

                warehouses.getDataRow(dataRow);

                DataSetHelper.saveRowToRecord(dataRow, record);

                // Old and new records are the same copy of the current row, so an unchanged row
                // can still be sent to flush as an update.
                deltaSet.append((int) warehouses.getInternalRow(),
                        2, record, (Record) record
                        .clone());

                deltaSet.setTrace(true);
            }

            // A final reference handed to the FlushWorker constructor.
            final Object deltaSet0 = deltaSet;

            // Returns whatever the server placed in the second holder. The hook accepts null or an
            // empty delta.
            class FlushWorker implements WireWorker.Worker {
                private Object deltaSet;

                public FlushWorker(Object deltaSet) {
                    this.deltaSet = deltaSet;
                }

                @Override
                public Object work() throws Throwable {
                    VariantHolder deltaSet1 = new VariantHolder();

                    VariantHolder comment = new VariantHolder();

                    FiscalWarehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(FiscalWarehouse.class));

                    // A refusal becomes an exception with the server's comment. The hook then does
                    // not merge, and dirty stays true.
                    if (!warehouse.flush(deltaSet, deltaSet1, comment)) {
                        throw new Exception((String) comment.value);
                    }

                    return deltaSet1.value;
                }
            };

            wireWorker.setWorker(new FlushWorker(deltaSet0));

            // Runs only after a successful flush.
            class FlushHook implements WireWorker.Hook {
                public void hook(Object object) {
                    wireWorker.setHook(null);

                    // Writes values the server returned back into the local rows, but only when it
                    // returned records.
                    if (object != null && ((DeltaRecordSet) object).recordCount() > 0) {
                        // Only rows in the returned delta are changed locally.
                        DataSetHelper.backfillFromDeltaRecordSet(warehouses,
                                (DeltaRecordSet) object);
                    }

                    // Accepting the changes makes the next Save send only newer edits.
                    warehouses.mergeChanges(true);

                    // Cleared after the merge. The closing cleaner checks this flag to decide
                    // whether to dispose.
                    dirty = false;

                    refreshState();
                }
            };

            // Save sets only a hook. It leaves the corrector and resumer slots as they are.
            wireWorker.setHook(new FlushHook());

            wireWorker.start();
        }
    }

    /**
     * Opening loads the cost groups and permissions. Closing asks about unsaved edits. Closed also
     * disposes a window that hosts the frame.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        /**
         * Runs the first load as a worker run with its own hook, corrector and resumer, each of
         * which clears all three slots.
         */
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Cost groups and permissions are loaded only on the first open.
            if (!firstOpen) {
                // Later opened events return here without loading again.
                return;
            }

            // Attaches the shared worker to this frame once, before the first load starts.
            wireWorker.attachDesktop(getTitle(), 3, bottomCenter, new Component[] {
                                     mainSplit});

            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object object) {
                    wireWorker.setHook(null);

                    wireWorker.setCorrector(null);

                    wireWorker.setResumer(null);

                    // Set only when the load returned. A failed load closes the frame with
                    // firstOpen still true.
                    firstOpen = false;

                    boolean success = true;

                    try {
                        // loadCostGroups can throw, for example on an unexpected result shape. The
                        // error is shown and the frame is then closed.
                        loadCostGroups(object);
                    } catch (Exception e) {
                        success = false;

                        JOptionPane.showMessageDialog(FiscalWarehouseFrame.this,
                                ExceptionFormat.format(e),
                                FiscalWarehouseFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }

                    // The frame closes itself when the user lacks view permission or the cost
                    // groups failed to load.
                    if (canView && success) {
                        // Enables buttons per permission. The list stays empty until the user
                        // presses Refresh, since nothing here starts one.
                        refreshState();
                    } else {
                        // Goes through internalFrameClosing, which disposes at once while dirty is
                        // false.
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                }
            });

            // A failure or interruption of the first load also closes the frame.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                // Runs when the first-load worker fails, for example if the cost group fetch or a
                // permission check throws.
                public void correct(Throwable throwable) {
                    wireWorker.setHook(null);

                    wireWorker.setCorrector(null);

                    wireWorker.setResumer(null);

                    // The frame cannot work without cost groups and permissions, so a failed first
                    // load closes it.
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            wireWorker.setResumer(new WireWorker.Resumer() {
                // Clears the handlers and closes the frame, like the corrector.
                public void resume() {
                    wireWorker.setHook(null);

                    wireWorker.setCorrector(null);

                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });

            wireWorker.setWorker(new WireWorker.Worker() {
                // Cost groups are fetched before permissions. If the fetch throws, no permission
                // check runs.
                public Object work() throws Throwable {
                    // Cost groups and permissions load in one worker run, so the hook sees both
                    // results together.
                    Object object = fetchCostGroups();

                    // Sets the four fields directly. Only the cost group result is returned to the
                    // hook.
                    loadPermissions();

                    return object;
                }
            });

            // Started last, after all four slots are set.
            wireWorker.start();
        }

        /**
         * Disposes at once when there are no edits. Otherwise the user chooses between saving,
         * discarding and staying.
         */
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Recruit and dismiss merge at once and do not set dirty, so only cell edits lead to
            // this prompt.
            if (dirty) {
                switch (JOptionPane.showConfirmDialog(FiscalWarehouseFrame.this,
                        DataModel.getDefault().getSentence(
                "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                        FiscalWarehouseFrame.this.getTitle(),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    // On Yes, the frame is disposed once the save work ends, and only if the save
                    // cleared dirty. A failed save leaves the frame open with the edits kept.
                    wireWorker.setCleaner(new WireWorker.Cleaner() {
                        // The cleaner clears itself first, so it runs once.
                        public void clean() {
                            wireWorker.setCleaner(null);

                            if (!dirty) {
                                dispose();
                            }
                        }
                    });

                    // Calls Save directly with saveAction as the source. Save's own checks still
                    // apply, and its worker run triggers the cleaner.
                    saveAction.actionPerformed(new ActionEvent(saveAction,
                            0, (String) saveAction
                            .getValue(Action.ACTION_COMMAND_KEY)));

                    break;

                case JOptionPane.NO_OPTION:
                    // Disposes without reset, so the unsaved edits are discarded.
                    dispose();

                    break;

                // The frame stays open with its edits.
                case JOptionPane.CANCEL_OPTION:
                    break;

                // Any other answer, such as the dialog being closed, keeps the frame open, the
                // same as Cancel.
                default:
                    break;
                }
            } else {
                // Closing is handled here because the default close operation is
                // DO_NOTHING_ON_CLOSE.
                dispose();
            }
        }

        /**
         * Runs after dispose. It looks for the top-level ancestor through the toolbar.
         */
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // If the frame sits in its own top-level window, that window is disposed along with
            // it.
            Container topLevel = toolBar.getTopLevelAncestor();

            // instanceof is false for null, so nothing happens when the toolbar has no top-level
            // ancestor.
            if (topLevel instanceof Window) {
                ((Window) topLevel).dispose();
            }
        }
    }

}
