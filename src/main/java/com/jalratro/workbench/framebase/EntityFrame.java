/*
 * Drives a list screen for subclasses that supply the data sets and the insert, save, delete and
 * cancel operations. Every remote job runs on the one worker, whose job and hook are set before
 * each start; the actions do nothing unless the worker is idle. Flags order the rest: ready holds
 * back row status and navigation until setUp has finished, loading mutes change and navigation
 * handling while rows are loaded, and modified and inletModified drive the toolbar through
 * showStatus and the prompt on closing.
 */
package com.jalratro.workbench.framebase;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SortDescriptor;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * What SingleDataSetFrame and MasterDetailFrame share: a list of the entity's rows read from its
 * remote interface (entityClass, through RMIProxy) with a filter above it (the simple filter panel,
 * or a condition tree and a sort list), a tool bar with the actions, an optional inlet panel
 * beside the list, the loading of the screen's reference data when it opens and the hooks the
 * screens override.
 *
 * <p>Opening: checkPrivileges() and prepareData() run on the worker thread, then prepared(data) on
 * the event thread, the filter is set up (initializeFilter, prepareConditions) and, with
 * refreshWhenOpened, the list is read. A screen the user may not view closes again.
 */
public abstract class EntityFrame extends FunctionFrame {
    /** What the user may do here; checkPrivileges() sets them (a screen that checks nothing only lists). */
    protected boolean canView = true;
    /**
     * These three gate the new, save and delete actions in showStatus and the table's editing in
     * showRowStatus.
     */
    protected boolean canInsert;
    protected boolean canModify;
    protected boolean canDelete;

    /** The remote interface of the entity (EntityListable, EntityReadable, ...). */
    protected Class<?> entityClass;
    /** The columns whose values identify a row: the key buildKey() gives the server. */
    protected String[] keyColumns;
    /** Columns whose values may not repeat among the rows. */
    protected String[] uniqueColumns;

    /** Conditions every query carries, which the user cannot change (select/show set it). */
    protected ConditionTree boundTree = new ConditionTree();
    /** The user's conditions of the last query (buildFilter() fills it). */
    protected ConditionTree filterTree = new ConditionTree();
    /**
     * conditionItems and sortItems are rebuilt by buildAdvancedFilterItems from the list's
     * columns; prepareConditions may change them before the condition tree and sort list panels
     * receive them.
     */
    protected ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
    protected ArrayList<SortItem> sortItems = new ArrayList<SortItem>();
    /**
     * Column names left out when the condition items and the sort items are built.
     */
    protected String[] omitConditionItems;
    protected String[] omitSortItems;
    /**
     * When false the simple/advanced radio buttons are hidden and the simple filter is forced;
     * showByKey and showByKeyString clear it.
     */
    protected boolean advancedFilterModeEnabled = true;
    /**
     * Makes the end of opening queue a refresh without asking; show, showByKey and showByKeyString
     * set it, select takes it from its caller.
     */
    protected boolean refreshWhenOpened;
    /**
     * When false the row limit spinner is hidden and condition() sends no maxRows.
     */
    protected boolean maxRowsControlEnabled = true;
    /** Options a caller handed to the screen (for example the document to start from). */
    protected HashMap<String, Object> externalOptions;
    /** True while the screen itself loads rows, so its listeners leave them alone. */
    protected boolean loading;
    /**
     * The key of the object whose rows the screen lists (for example a document's followers): when
     * set, the screen lists as soon as it opens and listEntity() gets this key as its condition.
     */
    protected Object foreignKey;

    /**
     * The screen's only worker: the opening job, the list and the subclasses' jobs share it, and
     * its hook is replaced for each job.
     */
    protected VisibleWireWorker worker = new VisibleWireWorker();
    /** Runs a job off the event thread once the work started on the worker has ended (see Circulator). */
    protected Circulator circulator = new Circulator();
    /**
     * The settings of the report list entry being printed (name, caption, file, mode, enabled and
     * the entry's own keys); the print action sets them before buildReportParameters() runs.
     */
    protected Properties reportProperties = new Properties();

    protected JToolBar mainToolBar = new JToolBar();
    protected JButton filterButton = new JButton();
    protected JButton refreshButton = new JButton();
    protected JButton newButton = new JButton();
    protected JButton saveButton = new JButton();
    protected JButton cancelButton = new JButton();
    protected JButton deleteButton = new JButton();
    protected JButton reportButton = new JButton();
    protected JButton selectButton = new JButton();
    protected JButton firstButton = new JButton("|<");
    protected JButton priorButton = new JButton("<");
    protected JButton nextButton = new JButton(">");
    protected JButton lastButton = new JButton(">|");
    protected JPanel mainToolBarControlPanel = new JPanel(new GridBagLayout());
    protected JPanel mainToolBarControlPaddingPanel = new JPanel(new BorderLayout());
    protected JLabel maxRowsLabel = new JLabel();
    /**
     * The row limit sent as maxRows: 1000 at first, from 1 to 1,000,000 in steps of 100; a
     * positive DEFAULT_MAX_ROWS parameter replaces the starting value when the screen opens.
     */
    protected JSpinner maxRowsSpinner = new JSpinner(new SpinnerNumberModel(1000, 1, 1000000, 100));

    /**
     * Screens add their own operations here; showStatus shows the button that opens it only once
     * the menu has items.
     */
    protected JPopupMenu extOpMenu = new JPopupMenu();
    protected JButton extOpButton = new JButton();

    /**
     * Filter pane on top and list below; a resize weight of 0 gives any extra height to the list.
     */
    protected JSplitPane listPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    /** The filter: the mode options (WEST) and the advanced conditions (CENTER). */
    protected JPanel filterPanel = new JPanel(new BorderLayout());
    protected JPanel filterModePanel = new JPanel(new GridBagLayout());
    protected JPanel filterSimplePanel = new JPanel(new GridBagLayout());
    protected JPanel filterConditionsPanel = new JPanel(new BorderLayout());
    protected DataSetFilterPanel dataSetFilterPanel = new DataSetFilterPanel();
    protected ConditionTreePanel conditionTreePanel = new ConditionTreePanel();
    protected SortListPanel sortListPanel = new SortListPanel();
    protected JPanel titlePanel = new JPanel(new GridBagLayout());
    protected JPanel listPanel = new JPanel(new BorderLayout());
    protected JdbTable listTable = new JdbTable();
    protected TableScrollPane listTablePane = new TableScrollPane();
    protected JPanel listFooterPanel = new JPanel(new BorderLayout());
    protected JPanel footerPanel = new JPanel(new BorderLayout());
    protected JPanel footerExtendedPanel = new JPanel(new GridBagLayout());
    protected JPanel progressPanel = new JPanel(new BorderLayout());
    protected JLabel listRowCountLabel = new JLabel("0");
    /**
     * Hidden at first; while visible, a row change refills it for the current row and showStatus
     * also shows its status.
     */
    protected JPanel inletPanel = new JPanel(new BorderLayout());
    /**
     * Holds listPane on its left; this class itself adds only the tool bar to the content pane.
     */
    protected JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    protected Action refreshAction = new RefreshAction();
    protected Action filterAction = new FilterAction();
    protected Action newAction = new NewAction();
    protected Action saveAction = new SaveAction();
    protected Action cancelAction = new CancelAction();
    protected Action deleteAction = new DeleteAction();
    protected Action reportAction = new ReportAction();
    protected Action selectAction = new SelectAction();

    /**
     * Holds the simple filter (north), the advanced conditions (center) and the mode radios
     * (south) under a titled border; FilterAction shows and hides it.
     */
    private final JPanel filterPane = new JPanel(new BorderLayout());
    private final JRadioButton simpleModeRadio = new JRadioButton();
    private final JRadioButton advancedModeRadio = new JRadioButton();
    private final JPanel filterModeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    /**
     * Unsaved row changes: changed() sets it, refresh and cancel clear it directly, and
     * setModified(false) clears inletModified with it.
     */
    private boolean modified;
    private boolean inletModified;
    /**
     * Keeps open() to the first opened event.
     */
    private boolean opened;
    /**
     * Set only once setUp succeeded and the user may view; until then showStatus skips the row
     * status, statusChanged shows nothing, and navigated and changed return at once.
     */
    private boolean ready;
    /**
     * Set by closeNow; close() ignores any closing event after it.
     */
    private boolean closing;
    /**
     * Set only by select: double-click then picks, the select button shows, and closing skips the
     * unsaved-changes prompt.
     */
    private boolean selectMode;
    private boolean multiSelect;
    private boolean insertWhenOpened;
    /**
     * The result of select: null until SelectAction picks at least one row.
     */
    private RecordSet selectedRecords;
    /** Set while setModified/setInletModified show the status, and while navigated() runs (see there). */
    private boolean showingStatus;
    private boolean navigating;
    /** The key showByKey was given: its tree is bound once prepareData() has set keyColumns. */
    private Object shownKey;

    protected EntityFrame() {
        // The window's close box only fires the closing event; close() then decides, and may keep
        // the screen open when the user cancels.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        buildToolBar();
        buildFilterPane();
        listTablePane.setViewportView(listTable);
        listTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Picking screens take a double-clicked row.
                if (selectMode && e.getClickCount() == 2 && selectAction.isEnabled()) {
                    selectAction.actionPerformed(null);
                }
            }
        });
        listRowCountLabel.setHorizontalAlignment(JLabel.RIGHT);
        JPanel count = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        count.add(new JLabel(DataModel.getDefault().getLabel("ROW_COUNT")));
        count.add(listRowCountLabel);
        footerPanel.add(progressPanel, BorderLayout.WEST);
        footerPanel.add(footerExtendedPanel, BorderLayout.CENTER);
        footerPanel.add(count, BorderLayout.EAST);
        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.add(listFooterPanel);
        south.add(footerPanel);
        // The title panel stays hidden unless a screen shows it.
        titlePanel.setVisible(false);
        listPanel.add(titlePanel, BorderLayout.NORTH);
        listPanel.add(listTablePane, BorderLayout.CENTER);
        listPanel.add(south, BorderLayout.SOUTH);
        listPane.setTopComponent(filterPane);
        listPane.setBottomComponent(listPanel);
        listPane.setResizeWeight(0);
        listPane.setOneTouchExpandable(true);
        inletPanel.setVisible(false);
        mainPane.setLeftComponent(listPane);
        mainPane.setOneTouchExpandable(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainToolBar, BorderLayout.NORTH);
        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameOpened(InternalFrameEvent e) {
                // open() runs once, even if the opened event comes again.
                if (!opened) {
                    opened = true;
                    open();
                }
            }

            public void internalFrameClosing(InternalFrameEvent e) {
                close();
            }

            public void internalFrameClosed(InternalFrameEvent e) {
                // Stops any running job and deregisters the data sets that open() registered.
                worker.interrupt();
                DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(dataSets());
            }
        });
    }

    // ------------------------------------------------------------------ what the subclasses provide

    /** The data set the list shows (its rows are the entity's list). */
    abstract DataSet listDataSet();

    /** The data sets whose errors the screen shows. */
    abstract DataSet[] dataSets();

    /** The component the screen's work area is: held (disabled) while the worker runs. */
    abstract Component workArea();

    /** Loads the rows the list query returned. */
    abstract void loadList(Object result);

    /** Sends the pending changes to the server (the save action, after beforeSave()). */
    abstract void save();

    /** Adds a row (the new action). */
    abstract void insert();

    /** Deletes the current row (the delete action, after the user agreed). */
    abstract void delete();

    /** Drops the pending changes (the cancel action). */
    abstract void cancelChanges();

    // ------------------------------------------------------------------ hooks

    /** Sets canView, canInsert, canModify and canDelete; runs on the worker thread when the screen opens. */
    protected void checkPrivileges() throws Exception {
    }

    /**
     * Runs on the worker thread when the screen opens (after checkPrivileges): sets entityClass and
     * keyColumns and reads the reference data, which prepared() then gets on the event thread.
     */
    protected Object prepareData() throws Exception {
        return null;
    }

    /** Applies the reference data prepareData() read, on the event thread. */
    protected void prepared(Object data) throws Exception {
    }

    /** Sets the starting values of the filter panel's data set (its columns are NAME, NAME#FROM_DATE, ...). */
    protected void initializeFilter(DataSet filterDataSet) {
    }

    /** Adjusts the condition items (pickers and such) before the advanced filter gets them. */
    protected void prepareConditions() {
    }

    /** Fills filterTree with the user's conditions: those of the filter panel, or of the condition tree. */
    protected void buildFilter() throws Exception {
        // In advanced mode filterTree gets the root of the condition panel's tree; otherwise the
        // simple filter panel builds filterTree itself.
        if (advancedModeRadio.isSelected()) {
            ConditionTree tree = conditionTreePanel.getTree();
            filterTree.setRoot(tree.getRoot());
        } else {
            dataSetFilterPanel.buildFilterTree(filterTree);
        }
    }

    /** Called before the list is read (filterTree is built); false stops the refresh. */
    protected boolean beforeRefresh() {
        return true;
    }

    /** Called after the list was read and loaded. */
    protected void afterRefresh() {
    }

    /**
     * Reads the list on the worker thread: by default the entity's list(condition, rows, message).
     * The condition is a HashMap with "bound" and "filter" (condition trees), "sort" (a SortList) and
     * "maxRows".
     */
    protected Object listEntity(Object condition) throws Exception {
        // The holder starts with an empty TransientRecordSet for the server to fill; a false
        // result turns the server's message into a RemoteException that ends the job.
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        if (!((EntityListable) stub()).list(condition, rows, message)) {
            throw new RemoteException(message.value);
        }
        return rows.value;
    }

    /** Whether the entity lists its rows (its remote interface is EntityListable). */
    protected boolean isEntityListable() {
        // False until prepareData has set entityClass.
        return entityClass != null && EntityListable.class.isAssignableFrom(entityClass);
    }

    /**
     * Updates the actions and counts after the rows changed (loaded, added, deleted, saved, or a
     * screen's own action); the current row's controls follow (showRowStatus).
     */
    protected void showStatus() {
        // Before ready the per-row controls are left alone; the rest of the tool bar is still
        // updated.
        if (ready) {
            rowStatus();
        }
        DataSet ds = listDataSet();
        boolean editingNew = ds.isEditingNewRow();
        // A new row being edited counts as a row, so a list empty apart from it still allows
        // delete.
        boolean empty = ds.isEmpty() && !editingNew;
        boolean changed = isModified();
        boolean idle = worker.isIdle();
        newAction.setEnabled(canInsert && idle);
        // Save needs at least one right, because the pending change may be an insert, an edit or a
        // delete.
        saveAction.setEnabled(changed && (canInsert || canModify || canDelete) && idle);
        cancelAction.setEnabled(changed && idle);
        deleteAction.setEnabled(canDelete && !empty && idle && canDeleteRow());
        refreshAction.setEnabled(canView && idle);
        // Printing and picking stay off while changes are pending, so they never work on unsaved
        // rows.
        reportAction.setEnabled(!empty && !changed && hasReportList());
        selectAction.setEnabled(selectMode && !empty && !changed);
        listRowCountLabel.setText(String.valueOf(ds.getRowCount()));
        extOpButton.setVisible(extOpMenu.getComponentCount() > 0);
        // Example: with 3 rows and the cursor on the first, first and prior are off and next and
        // last are on; with no rows all four are off.
        boolean rows = ds.getRowCount() > 0;
        firstButton.setEnabled(rows && !ds.atFirst());
        priorButton.setEnabled(rows && !ds.atFirst());
        nextButton.setEnabled(rows && !ds.atLast());
        lastButton.setEnabled(rows && !ds.atLast());
        if (inletPanel.isVisible()) {
            showInletStatus();
        }
    }

    /** Updates the controls for the current row (whether it may be changed, deleted, ...). */
    protected void showRowStatus() {
        DataSet ds = listDataSet();
        // A new row is editable with canInsert alone; an existing row needs canModify and
        // canModifyRow. An empty list stays editable with canInsert, so a row can be started in
        // the table.
        boolean editable = ds.isEditingNewRow() ? canInsert : !ds.isEmpty() && canModify && canModifyRow();
        listTable.setEditable(editable || ds.isEmpty() && canInsert);
        // The same delete rule as showStatus, so a row change alone updates the delete action.
        deleteAction.setEnabled(canDelete && !ds.isEmpty() && worker.isIdle() && canDeleteRow());
    }

    /**
     * Turns the current row's controls on as far as the rights allow, when the row changed (before showRowStatus,
     * which then turns off what the row's state forbids).
     */
    void enableRow() {
    }

    /** Shows the current row's status (showRowStatus), on a row change and on every showStatus(). */
    void rowStatus() {
        showRowStatus();
    }

    /** Called when another row became current. */
    protected void afterNavigate() {
    }

    /** Called after a new row was added (set its default values here). */
    protected void afterInsert() {
    }

    /** Called after the pending changes were dropped. */
    protected void afterCancel() {
    }

    /** Called before the changes are sent; false stops the save. */
    protected boolean beforeSave() {
        return true;
    }

    /** Called after the changes were saved. */
    protected void afterSave() {
    }

    /** Whether the current row may be changed (the business rules beyond canModify). */
    protected boolean canModifyRow() {
        return true;
    }

    /** Whether the current row may be deleted (the business rules beyond canDelete). */
    protected boolean canDeleteRow() {
        return true;
    }

    /** Whether there are changes not saved yet (of the rows or of the inlet). */
    protected boolean isModified() {
        return modified || inletModified;
    }

    protected void setModified(boolean modified) {
        this.modified = modified;
        // Clearing modified also clears inletModified, so setModified(false) marks the whole
        // screen saved; setting it true leaves the inlet flag as it is.
        if (!modified) {
            inletModified = false;
        }
        statusChanged();
    }

    /** Shows the status after the modified flags changed; not again from a showStatus() that sets them. */
    private void statusChanged() {
        // Before ready the flags change without a display; the end of opening shows the status
        // once.
        if (ready && !showingStatus) {
            showingStatus = true;
            try {
                showStatus();
            } finally {
                showingStatus = false;
            }
        }
    }

    /** Fills the inlet panel for the current row; false when it is filled later (by a worker). */
    protected boolean listInlet() {
        return true;
    }

    /**
     * Called before each load of the list and before the inlet is refilled for another row.
     */
    protected void clearInlet() {
    }

    /**
     * Called from showStatus while the inlet is visible, and after listInlet returned true.
     */
    protected void showInletStatus() {
    }

    /** Saves the changes made in the inlet; false when that failed. */
    protected boolean flushInlet() {
        return true;
    }

    protected boolean isInletModified() {
        return inletModified;
    }

    /**
     * Unlike setModified, leaves modified as it is; either flag alone makes the screen count as
     * changed.
     */
    protected void setInletModified(boolean inletModified) {
        this.inletModified = inletModified;
        statusChanged();
    }

    /** Called before printing; throws to stop it (for example when the print cannot be registered). */
    protected void prepareReport() {
    }

    /** The data a report entry prints: by default the list's data set. */
    protected Object buildReportDataSource(String reportName) {
        // reportName is the name of the entry being printed; the default ignores it and prints the
        // list.
        return listDataSet();
    }

    /** The parameters of the printed reports: by default the values of the current row. */
    protected HashMap<String, Object> buildReportParameters() {
        return Report.buildParametersFromRow(listDataSet(), null);
    }

    /**
     * The report list of the screen (a classpath resource path without extension): by default
     * reports/&lt;entity&gt; beside the screen's class, the entity being the class name without "Frame"
     * (x/client/FooFrame -> x/client/reports/Foo).
     */
    protected String getReportName() {
        String name = getClass().getName();
        if (name.endsWith("Frame")) {
            name = name.substring(0, name.length() - 5);
        }
        // With no package lastIndexOf gives -1, so the whole name is kept: FooFrame gives
        // reports/Foo.
        int dot = name.lastIndexOf('.');
        return (name.substring(0, dot + 1) + "reports." + name.substring(dot + 1)).replace('.', '/');
    }

    /** Whether the screen has a report list to print (getReportName names one that is there). */
    private boolean hasReportList() {
        // An override may return null to mean no reports; the print action then stays off.
        String name = getReportName();
        return name != null && Report.hasList(name);
    }

    /**
     * The key of the current row for the server: the value of the single key column, or an Object[]
     * of the key columns' values.
     */
    protected Object buildKey() {
        return buildKey(listDataSet());
    }

    final Object buildKey(com.borland.dx.dataset.ReadRow row) {
        // No key columns means no key. One column gives its bare value; more give an Object[] in
        // column order, e.g. keyColumns {ORDER_ID, LINE_NO} give {orderId, lineNo}.
        if (keyColumns == null || keyColumns.length == 0) {
            return null;
        }
        if (keyColumns.length == 1) {
            return row.getObject(keyColumns[0]);
        }
        Object[] key = new Object[keyColumns.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = row.getObject(keyColumns[i]);
        }
        return key;
    }

    // ------------------------------------------------------------------ showing

    /** Shows the screen listing the rows that satisfy bound (null: no bound). */
    public void show(Component parent, ConditionTree bound) {
        // A null bound keeps the boundTree already set instead of clearing it.
        if (bound != null) {
            boundTree = bound;
        }
        refreshWhenOpened = true;
        show(parent);
    }

    /** Shows the screen with the caller's options (externalOptions) listing the rows that satisfy bound. */
    public void show(Component parent, HashMap<String, Object> options, ConditionTree bound) {
        externalOptions = options;
        show(parent, bound);
    }

    /** Shows the screen with the caller's options (externalOptions) listing the row of that key. */
    public void showByKey(Component parent, HashMap<String, Object> options, Object key) {
        externalOptions = options;
        showByKey(parent, key);
    }

    /** select() with the caller's options (externalOptions). */
    public RecordSet select(Component parent, HashMap<String, Object> options, ConditionTree bound,
            boolean multiSelect, boolean refreshWhenOpened) {
        externalOptions = options;
        return select(parent, bound, multiSelect, refreshWhenOpened);
    }

    /** Shows the screen listing the row of that key. */
    public void showByKey(Component parent, Object key) {
        // The key can't become a tree yet, because keyColumns is set in prepareData; the end of
        // opening turns shownKey into boundTree.
        shownKey = key;
        refreshWhenOpened = true;
        advancedFilterModeEnabled = false;
        show(parent);
    }

    /** Shows the screen listing the rows of a key given as "COLUMN=value;COLUMN=value". */
    public void showByKeyString(Component parent, String keyString) {
        // Each "COLUMN=value" pair adds an equality condition under one AND node; values stay
        // strings, since leaf() gives numbers and dates only to BigDecimal and Date. Pairs without
        // '=' or starting with it are skipped and values are not trimmed. Example: "ID=5;CODE=A"
        // binds ID = "5" AND CODE = "A" as string conditions.
        ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
        for (String pair : keyString.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq).trim();
                tree.addChildLast(tree.getRoot(), leaf(name, pair.substring(eq + 1)));
            }
        }
        boundTree = tree;
        refreshWhenOpened = true;
        advancedFilterModeEnabled = false;
        show(parent);
    }

    /**
     * Shows the screen as a modal dialog to pick rows (of those satisfying bound) and returns them,
     * or null when the user closed it without picking.
     */
    public RecordSet select(Component parent, ConditionTree bound, boolean multiSelect) {
        return select(parent, bound, multiSelect, true);
    }

    public RecordSet select(Component parent, ConditionTree bound, boolean multiSelect, boolean refreshWhenOpened) {
        if (bound != null) {
            boundTree = bound;
        }
        this.refreshWhenOpened = refreshWhenOpened;
        selectMode = true;
        this.multiSelect = multiSelect;
        // Stays null unless SelectAction picks rows, so closing without picking returns null.
        selectedRecords = null;
        selectButton.setVisible(true);
        listTable.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        // Modal in any case: the call returns when the screen closes.
        com.jalratro.workbench.swing.JInternalDialog.showAsDialog(parent, this);
        return selectedRecords;
    }

    /** Shows the screen and, once it has opened, adds a new row (registers a new entity). */
    void showInserting(Component parent) {
        insertWhenOpened();
        show(parent);
    }

    /** Makes the screen add a new row once it has opened. */
    void insertWhenOpened() {
        insertWhenOpened = true;
    }

    /** Whether the screen has opened: its data is prepared and the filter set up. */
    boolean isOpened() {
        return ready;
    }

    /** Runs on the event thread when the screen opens, before its data is prepared. */
    void opening() {
    }

    /** Runs after prepared() applied the screen's data, before the filter is set up. */
    void settle() {
    }

    boolean isSelectMode() {
        return selectMode;
    }

    /** Whether the screen was opened through select(...) to pick rows. */
    protected boolean isSelecting() {
        return selectMode;
    }

    // ------------------------------------------------------------------ opening and closing

    private void open() {
        opening();
        // The progress panel shows the job while the tool bar and the work area are held.
        worker.attachDesktop(getTitle(), VisibleWireWorker.DESKTOP | VisibleWireWorker.PANEL, progressPanel,
                new Component[] { mainToolBar, workArea() });
        // Registered here and deregistered when the frame has closed, so data set errors show over
        // this screen only while it is open.
        DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(dataSets(), this);
        // A one-element array lets the worker thread hand the row limit to the hook, which a
        // captured local could not take.
        final int[] maxRows = new int[1];
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                SysUserPaHelper.refusal();
                checkPrivileges();
                // A screen the user may not view shows why (the worker shows it, the corrector closes).
                String refusal = SysUserPaHelper.refusal();
                // A refusal stops the opening only when checkPrivileges also denied viewing; a
                // denied screen without a refusal text still prepares its data and the hook closes
                // it.
                if (!canView && refusal != null) {
                    throw new Exception(refusal);
                }
                Object data = prepareData();
                try {
                    // A value that isn't an integer gives 0, which setUp takes as keeping the
                    // spinner's 1000.
                    maxRows[0] = Integer.parseInt(SysParameterHelper.getValue("DEFAULT_MAX_ROWS").trim());
                } catch (NumberFormatException e) {
                    maxRows[0] = 0;
                }
                return data;
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object data) {
                // Cleared first, so these callbacks don't run again for the next job started on
                // the worker.
                clearCallbacks();
                try {
                    prepared(data);
                    if (shownKey != null) {
                        // prepareData has set keyColumns by now, so the key showByKey got can
                        // become the bound tree.
                        boundTree = keyTree(shownKey);
                    }
                    setUp(maxRows[0]);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(EntityFrame.this, ExceptionFormat.format(e), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    closeNow();
                    return;
                }
                if (!canView) {
                    closeNow();
                    return;
                }
                // Only now do showStatus, navigated and changed do their full work.
                ready = true;
                showStatus();
                if (insertWhenOpened) {
                    // Deferred until this hook has returned; an insert takes precedence over the
                    // first list, and a set foreignKey lists even without refreshWhenOpened.
                    SwingUtilities.invokeLater(() -> newAction.actionPerformed(null));
                } else if (refreshWhenOpened || foreignKey != null) {
                    SwingUtilities.invokeLater(() -> refresh(false));
                }
            }
        });
        worker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable error) {
                // The worker has shown the failure (VisibleWireWorker.failed).
                clearCallbacks();
                closeNow();
            }
        });
        worker.setResumer(new WireWorker.Resumer() {
            public void resume() {
                // A resumed opening job closes the screen as well.
                clearCallbacks();
                closeNow();
            }
        });
        worker.start();
    }

    /**
     * Removes only the result callbacks; the job set with setWorker stays until the next job
     * replaces it.
     */
    private void clearCallbacks() {
        worker.setHook(null);
        worker.setCorrector(null);
        worker.setResumer(null);
    }

    /** The filter and the conditions, once prepared() applied the reference data. */
    private void setUp(int defaultMaxRows) {
        settle();
        DataSet ds = listDataSet();
        // Lets the filter panel reach the screen's initializeFilter hook when it initializes its
        // data set.
        dataSetFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
            public void initialize(DataSet filterDataSet) {
                initializeFilter(filterDataSet);
            }
        };
        // Looks for a filter configuration named after the screen's class and the panel, walking
        // up to EntityFrame; the first class with a definition wins, so a subclass without one
        // inherits its parent's. Example: x.client.FooFrame tries
        // x/client/FooFrame#dataSetFilterPanel first.
        for (Class<?> c = getClass(); c != null && c != EntityFrame.class; c = c.getSuperclass()) {
            dataSetFilterPanel.loadConfig(ds, c.getName().replace('.', '/') + "#" + dataSetFilterPanel.getName());
            if (dataSetFilterPanel.getDefinition() != null) {
                break;
            }
        }
        dataSetFilterPanel.initializeFilter();
        dataSetFilterPanel.getRefreshButton().setAction(refreshAction);
        buildAdvancedFilterItems();
        // At opening the unique index is built only for uniqueColumns; the fallback to keyColumns
        // applies only when a screen calls buildUniqueIndex itself.
        if (uniqueColumns != null && uniqueColumns.length > 0) {
            buildUniqueIndex();
        }
        // The filter pane shows when there is a simple filter definition, the advanced mode, or
        // mode options a screen put in filterModePanel; otherwise the filter action is off as
        // well.
        boolean filters = dataSetFilterPanel.getDefinition() != null || advancedFilterModeEnabled
                || filterModePanel.getComponentCount() > 0;
        filterPane.setVisible(filters);
        filterAction.setEnabled(filters);
        // Zero or less keeps the spinner's starting 1000.
        if (defaultMaxRows > 0) {
            maxRowsSpinner.setValue(defaultMaxRows);
        }
        maxRowsLabel.setVisible(maxRowsControlEnabled);
        maxRowsSpinner.setVisible(maxRowsControlEnabled);
        listPane.resetToPreferredSizes();
    }

    /**
     * Builds the items of the advanced filter (the condition items and the sort items) from the
     * list's columns, except the omitted ones, and lets prepareConditions() adjust them. Screens
     * call it again after changing the columns or advancedFilterModeEnabled.
     */
    protected void buildAdvancedFilterItems() {
        DataSet ds = listDataSet();
        conditionItems.clear();
        sortItems.clear();
        ConditionItemsHelper.load(conditionItems, ds, omitConditionItems);
        SortItemsHelper.load(sortItems, ds, omitSortItems);
        prepareConditions();
        conditionTreePanel.setItems(conditionItems);
        sortListPanel.setItems(sortItems);
        filterModeButtons.setVisible(advancedFilterModeEnabled);
        // doClick fires the radio's listener, so the simple panel is shown again as well as
        // selected.
        if (!advancedFilterModeEnabled && advancedModeRadio.isSelected()) {
            simpleModeRadio.doClick();
        }
    }

    /**
     * Keeps the rows of the list unique on uniqueColumns (or, without them, on keyColumns): a row
     * repeating them is refused when posted. Screens call it again after changing those columns.
     */
    protected void buildUniqueIndex() {
        // uniqueColumns win; without them keyColumns are used, and without either only the old
        // index is dropped.
        String[] unique = uniqueColumns != null && uniqueColumns.length > 0 ? uniqueColumns : keyColumns;
        DataSet ds = listDataSet();
        if (!(ds instanceof com.borland.dx.dataset.StorageDataSet)) {
            return;
        }
        com.borland.dx.dataset.StorageDataSet storage = (com.borland.dx.dataset.StorageDataSet) ds;
        // The index named UIDX$ is dropped first, so calling again replaces it; a data set that
        // isn't a StorageDataSet gets no index.
        SortDescriptor old = new SortDescriptor("UIDX$", new String[0], new boolean[0], null, SortDescriptor.UNIQUE);
        storage.dropIndex(old, null);
        if (unique != null && unique.length > 0) {
            storage.addIndex(new SortDescriptor("UIDX$", unique, new boolean[unique.length],
                    java.util.Locale.getDefault().toString(), SortDescriptor.UNIQUE), null);
        }
    }

    /** The closing event: asks about unsaved changes, then closes (or stays). */
    private void close() {
        // Once closeNow has run, further closing events do nothing.
        if (isClosed() || closing) {
            return;
        }
        // A picking screen closes without asking, even with pending edits.
        if (selectMode) {
            closeNow();
            return;
        }
        // An edit the data set refuses keeps the screen open with its error shown.
        if (!postEdits()) {
            return;
        }
        if (!isModified()) {
            closeNow();
            return;
        }
        int answer = JOptionPane.showConfirmDialog(this,
                DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            // Yes saves first; the save may run on the worker, so the cleaner closes the screen
            // after the job has ended, but only when nothing is left modified.
            worker.setCleaner(new WireWorker.Cleaner() {
                public void clean() {
                    worker.setCleaner(null);
                    if (!isModified()) {
                        closeNow();
                    }
                }
            });
            saveAction.actionPerformed(null);
            // When save() finished at once the worker is still idle: the cleaner is removed and
            // the check is made here instead. A failed save leaves the screen open.
            if (worker.isIdle()) {
                worker.setCleaner(null);
                if (!isModified()) {
                    closeNow();
                }
            }
        } else if (answer == JOptionPane.NO_OPTION) {
            closeNow();
        }
    }

    /**
     * Interrupts any running job before disposing, and marks the screen so close() ignores later
     * closing events.
     */
    final void closeNow() {
        closing = true;
        worker.interrupt();
        dispose();
    }

    // ------------------------------------------------------------------ the list

    /** Reads the list (the refresh action); with confirm, unsaved changes are asked about first. */
    final void refresh(boolean confirm) {
        if (!worker.isIdle() || !postEdits()) {
            return;
        }
        // With confirm, as the refresh action passes it, pending changes are dropped only when the
        // user agrees; the list read at opening passes false.
        if (confirm && isModified() && JOptionPane.showConfirmDialog(this,
                DataModel.getDefault().getSentence("MSG_DISCARD_CHANGES_PROMPT"), getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            buildFilter();
            // A screen's own check ("X is required") throws; it is shown as the filter's checks are.
            if (!beforeRefresh()) {
                return;
            }
        } catch (Exception e) {
            DataSetExceptionAdapter.show(this, listDataSet(), e);
            return;
        }
        // A foreignKey replaces the whole condition map, so bound, filter, sort and row limit are
        // not sent then.
        final Object condition = foreignKey != null ? foreignKey : condition();
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                return listEntity(condition);
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);
                // loading mutes changed() and navigated() while loadList fills the data sets; the
                // earlier value is restored afterwards rather than cleared.
                boolean was = loading;
                loading = true;
                try {
                    clearInlet();
                    loadList(result);
                } finally {
                    loading = was;
                }
                // Set directly instead of through setModified, so the status is shown once, after
                // navigated.
                modified = false;
                inletModified = false;
                afterRefresh();
                navigated();
                showStatus();
            }
        });
        worker.start();
    }

    /** The condition of a query: the bound and filter trees, the sort list and the row limit. */
    private HashMap<String, Object> condition() {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        condition.put("bound", boundTree);
        condition.put("filter", filterTree);
        // Sorting is sent only in advanced mode; the simple filter sends an empty SortList.
        // Example: advanced mode with a limit of 500 gives bound, filter, the panel's sort list
        // and maxRows 500.
        condition.put("sort", advancedModeRadio.isSelected() ? sortListPanel.getList() : new SortList());
        if (maxRowsControlEnabled) {
            condition.put("maxRows", (Integer) maxRowsSpinner.getValue());
        }
        return condition;
    }

    /**
     * What follows a change of the current row; not again for a navigation the screen's own hooks
     * cause meanwhile (e.g. a showStatus() that refilters the list).
     */
    void navigated() {
        // Nothing happens while loading or before ready; the load and cancel paths call navigated
        // themselves once they are done.
        if (loading || !ready || navigating) {
            return;
        }
        navigating = true;
        try {
            followRow();
        } finally {
            navigating = false;
        }
    }

    private void followRow() {
        // enableRow first turns the controls on, then rowStatus turns off what the row forbids, so
        // the order matters.
        enableRow();
        rowStatus();
        afterNavigate();
        // The inlet is refilled only while the worker is idle and for a stored row; a new row
        // being edited keeps the inlet as it is.
        if (inletPanel.isVisible() && worker.isIdle() && !listDataSet().isEditingNewRow()) {
            clearInlet();
            // listInlet returns false when a worker fills the inlet later, so its status is not
            // shown yet.
            if (listInlet()) {
                showInletStatus();
            }
        }
        showStatus();
    }

    /** What follows a change of the rows' values. */
    void changed() {
        if (loading || !ready) {
            return;
        }
        // Only the first change after a clean state redraws the status; later changes find
        // modified already set.
        if (!modified) {
            modified = true;
            showStatus();
        }
    }

    /** Posts the edits in progress; false (after showing the error) when a row was refused. */
    boolean postEdits() {
        // Stops at the first data set that refuses, so the data sets after it keep their edits
        // unposted.
        for (DataSet ds : dataSets()) {
            if (!post(ds)) {
                return false;
            }
        }
        return true;
    }

    /** Posts the edit of a data set; shows a refused row's error and returns false. */
    final boolean post(DataSet ds) {
        try {
            ds.post();
            return true;
        } catch (Exception e) {
            // Checks throw what they like (a DataAwareException, or any exception with the reason).
            DataSetExceptionAdapter.show(this, ds, e);
            return false;
        }
    }

    /** The entity's remote interface. */
    final Object stub() {
        // A new proxy on the default consumer's current session for each call; entityClass must be
        // set, which prepareData does.
        return new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(entityClass);
    }

    /** The record sets of the entity's structure (getStructure), read at the first save. */
    private RecordSet[] structure;

    /**
     * The delta with the fields of the entity's structure that the screen's data set lacks added
     * (null): the waiters stamp such fields (DELETED, totals) on the records they save. index is
     * the record set of the structure (0 the list or master, then the details); holders the empty
     * structures getStructure may fill, tried in turn (waiters expect one record set or an array).
     * Runs on the worker thread.
     */
    final DeltaRecordSet withStructure(DeltaRecordSet delta, int index, Object... holders) throws Exception {
        // The structure is fetched once and kept for the screen's life; an entity that isn't
        // EntityReadable gets its delta back unchanged.
        if (structure == null) {
            if (entityClass == null || !EntityReadable.class.isAssignableFrom(entityClass)) {
                return delta;
            }
            RemoteException error = null;
            // The holders are tried in turn until getStructure succeeds, and the last failure is
            // thrown when none does. A RecordSet[] result is kept as it is, a single RecordSet
            // becomes a one-element array.
            for (int i = 0; structure == null && i < holders.length; i++) {
                VariantHolder<Object> value = new VariantHolder<Object>(holders[i]);
                VariantHolder<String> message = new VariantHolder<String>();
                if (((EntityReadable) stub()).getStructure(value, message)) {
                    structure = value.value instanceof RecordSet[] ? (RecordSet[]) value.value
                            : new RecordSet[] { (RecordSet) value.value };
                } else {
                    error = new RemoteException(message.value);
                }
            }
            if (structure == null) {
                throw error;
            }
        }
        RecordFormat format = delta.getFormat();
        // An index past the structure, a null entry or a delta without a format leaves the delta
        // as it is.
        if (index >= structure.length || structure[index] == null || format == null) {
            return delta;
        }
        // The wide format keeps the delta's fields in their order and appends the structure's
        // missing ones: delta ID, NAME and structure ID, NAME, DELETED give ID, NAME, DELETED.
        RecordFormat wide = new RecordFormat(format.getName());
        wide.getFields().addAll(format.getFields());
        for (RecordFieldFormat field : structure[index].getFormat().getFields()) {
            if (format.getField(field.getName()) == null) {
                wide.appendField(field);
            }
        }
        // Nothing missing returns the same delta, not a copy.
        if (wide.fieldCount() == format.fieldCount()) {
            return delta;
        }
        DeltaRecordSet result = new DeltaRecordSet(wide);
        // Each record keeps its id and state; new and old records are widened alike, and the added
        // fields keep the values a new Record gives them.
        for (int i = 0; i < delta.recordCount(); i++) {
            result.append(delta.getRecordId(i), delta.getState(i), widen(delta.getNewRecord(i), wide),
                    widen(delta.getOldRecord(i), wide));
        }
        return result;
    }

    /**
     * Copies by position, which holds because the wide format starts with the original fields in
     * their order; a null record, as the old side of an insert may be, stays null.
     */
    private static Record widen(Record record, RecordFormat format) {
        if (record == null) {
            return null;
        }
        Record wide = new Record(format);
        for (int i = 0; i < record.fieldCount(); i++) {
            wide.getField(i).copyFrom(record.getField(i));
        }
        return wide;
    }

    /** A tree of conditions "key column = value" for a key as buildKey() makes it. */
    final ConditionTree keyTree(Object key) {
        ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
        // A single value is wrapped so one loop serves both key forms. Values beyond the key
        // columns are ignored; with fewer values only the first columns get conditions, and null
        // keyColumns give an empty AND tree.
        Object[] values = key instanceof Object[] ? (Object[]) key : new Object[] { key };
        String[] names = keyColumns;
        for (int i = 0; names != null && i < names.length && i < values.length; i++) {
            tree.addChildLast(tree.getRoot(), leaf(names[i], values[i]));
        }
        return tree;
    }

    private static ConditionLeafNode leaf(String name, Object value) {
        ConditionLeafNode leaf;
        // The condition's type follows the value's Java type: BigDecimal gives NUMBER, Date gives
        // DATE, anything else STRING through toString, and null a STRING condition on null. An
        // Integer 5 thus becomes the string "5".
        if (value instanceof java.math.BigDecimal) {
            leaf = new ConditionLeafNode(name, RecordFieldFormat.NUMBER, "=");
            leaf.setNumber((java.math.BigDecimal) value);
        } else if (value instanceof java.util.Date) {
            leaf = new ConditionLeafNode(name, RecordFieldFormat.DATE, "=");
            leaf.setDate((java.util.Date) value);
        } else {
            leaf = new ConditionLeafNode(name, RecordFieldFormat.STRING, "=");
            leaf.setString(value == null ? null : value.toString());
        }
        return leaf;
    }

    // ------------------------------------------------------------------ building

    private void buildToolBar() {
        mainToolBar.setFloatable(false);
        filterButton.setAction(filterAction);
        refreshButton.setAction(refreshAction);
        newButton.setAction(newAction);
        saveButton.setAction(saveAction);
        cancelButton.setAction(cancelAction);
        deleteButton.setAction(deleteAction);
        reportButton.setAction(reportAction);
        selectButton.setAction(selectAction);
        selectButton.setVisible(false);
        for (JButton b : new JButton[] { filterButton, refreshButton, newButton, saveButton, cancelButton,
                deleteButton, reportButton, selectButton }) {
            // Buttons with an icon show only the icon; a button whose icon resource was missing
            // keeps its caption.
            b.setHideActionText(b.getIcon() != null);
        }
        // move codes: 0 first, 1 prior, 2 next, anything else last.
        firstButton.addActionListener(e -> move(0));
        priorButton.addActionListener(e -> move(1));
        nextButton.addActionListener(e -> move(2));
        lastButton.addActionListener(e -> move(3));
        // The order matters to the screens: a separator follows refresh and cancel and comes
        // before delete.
        mainToolBar.add(filterButton);
        mainToolBar.add(refreshButton);
        mainToolBar.addSeparator();
        mainToolBar.add(newButton);
        mainToolBar.add(saveButton);
        mainToolBar.add(cancelButton);
        mainToolBar.addSeparator();
        mainToolBar.add(deleteButton);
        mainToolBar.addSeparator();
        mainToolBar.add(reportButton);
        mainToolBar.add(selectButton);
        // Opens the screen's own operations just below the button.
        Action extOp = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                extOpMenu.show(extOpButton, 0, extOpButton.getHeight());
            }
        };
        icon(extOp, "FUNCTIONS", "functions");
        extOpButton.setAction(extOp);
        extOpButton.setVisible(false);
        mainToolBar.add(extOpButton);
        mainToolBar.addSeparator();
        mainToolBar.add(firstButton);
        mainToolBar.add(priorButton);
        mainToolBar.add(nextButton);
        mainToolBar.add(lastButton);
        maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
        JPanel maxRows = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
        maxRows.add(maxRowsLabel);
        maxRows.add(maxRowsSpinner);
        // The padding panel takes the spare width (weightx 1), so the row limit sits at the right
        // end of the tool bar.
        mainToolBarControlPanel.add(mainToolBarControlPaddingPanel, new java.awt.GridBagConstraints(0, 0, 1, 1,
                1, 0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        mainToolBarControlPanel.add(maxRows, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0,
                java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        mainToolBar.add(mainToolBarControlPanel);
    }

    private void move(int where) {
        DataSet ds = listDataSet();
        // The current edit is posted first; a refused row keeps the cursor where it is and shows
        // its error.
        if (!post(ds)) {
            return;
        }
        switch (where) {
        case 0:
            ds.first();
            break;
        case 1:
            ds.prior();
            break;
        case 2:
            ds.next();
            break;
        default:
            ds.last();
        }
    }

    private void buildFilterPane() {
        // The name is part of the filter configuration key setUp looks up.
        dataSetFilterPanel.setName("dataSetFilterPanel");
        // Screens without a layout of their own place their filter fields beside it with GridBagConstraints.
        filterSimplePanel.add(dataSetFilterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        JSplitPane advanced = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, conditionTreePanel, sortListPanel);
        // The condition tree gets 60% of any extra width, the sort list the rest.
        advanced.setResizeWeight(0.6);
        filterConditionsPanel.add(advanced, BorderLayout.CENTER);
        // Hidden at first to match the simple radio being selected.
        filterConditionsPanel.setVisible(false);
        simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_FILTER"));
        advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_FILTER"));
        ButtonGroup group = new ButtonGroup();
        group.add(simpleModeRadio);
        group.add(advancedModeRadio);
        simpleModeRadio.setSelected(true);
        simpleModeRadio.addActionListener(e -> switchFilterMode(false));
        advancedModeRadio.addActionListener(e -> switchFilterMode(true));
        filterModeButtons.add(simpleModeRadio);
        filterModeButtons.add(advancedModeRadio);
        filterPanel.add(filterModePanel, BorderLayout.WEST);
        filterPanel.add(filterConditionsPanel, BorderLayout.CENTER);
        filterPane.setBorder(new TitledBorder(DataModel.getDefault().getCaption("FILTER_CONDITIONS")));
        filterPane.add(filterSimplePanel, BorderLayout.NORTH);
        filterPane.add(filterPanel, BorderLayout.CENTER);
        filterPane.add(filterModeButtons, BorderLayout.SOUTH);
        // The split is resized whenever the filter panel's layout changes.
        dataSetFilterPanel.addLayoutListener(e -> listPane.resetToPreferredSizes());
    }

    private void switchFilterMode(boolean advanced) {
        // Only what is visible changes; buildFilter and condition() read the radio to decide the
        // mode.
        filterSimplePanel.setVisible(!advanced);
        filterConditionsPanel.setVisible(advanced);
        listPane.resetToPreferredSizes();
    }

    static void icon(Action action, String caption, String icon) {
        // The caption is both the text and the tooltip; the icon is loaded from the buttons
        // resources only outside design time, and only when the resource exists.
        action.putValue(Action.NAME, DataModel.getDefault().getCaption(caption));
        action.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(caption));
        if (!Beans.isDesignTime()) {
            java.net.URL url = EntityFrame.class.getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/" + icon + ".png");
            if (url != null) {
                action.putValue(Action.SMALL_ICON, new ImageIcon(url));
            }
        }
    }

    // ------------------------------------------------------------------ actions

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            icon(this, "REFRESH", "refresh");
        }

        public void actionPerformed(ActionEvent e) {
            // Asks before dropping unsaved changes.
            refresh(true);
        }
    }

    private class FilterAction extends AbstractAction {
        FilterAction() {
            icon(this, "FILTER", "filter");
        }

        public void actionPerformed(ActionEvent e) {
            filterPane.setVisible(!filterPane.isVisible());
            listPane.resetToPreferredSizes();
        }
    }

    private class NewAction extends AbstractAction {
        NewAction() {
            icon(this, "NEW", "add");
        }

        public void actionPerformed(ActionEvent e) {
            // Edits in progress are posted first, so a refused row stops the insert; a failing
            // insert shows as a data set error.
            if (!worker.isIdle() || !postEdits()) {
                return;
            }
            try {
                insert();
            } catch (Exception ex) {
                DataSetExceptionAdapter.show(EntityFrame.this, listDataSet(), ex);
            }
        }
    }

    private class SaveAction extends AbstractAction {
        SaveAction() {
            icon(this, "SAVE", "save");
        }

        public void actionPerformed(ActionEvent e) {
            // Edits are posted, beforeSave may veto, the inlet is flushed only when it changed,
            // and only then does save run; a failing step stops the rest.
            if (!worker.isIdle() || !postEdits() || !beforeSave()) {
                return;
            }
            if (isInletModified() && !flushInlet()) {
                return;
            }
            save();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            icon(this, "CANCEL", "cancel");
        }

        public void actionPerformed(ActionEvent e) {
            if (!worker.isIdle()) {
                return;
            }
            // loading keeps changed() from marking the screen modified while cancelChanges
            // restores the rows.
            boolean was = loading;
            loading = true;
            try {
                cancelChanges();
            } finally {
                loading = was;
            }
            // Set directly, so the status is shown once, at the end, after navigated.
            modified = false;
            inletModified = false;
            afterCancel();
            navigated();
            showStatus();
        }
    }

    private class DeleteAction extends AbstractAction {
        DeleteAction() {
            icon(this, "DELETE", "delete");
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing to delete means an empty list with no new row; a new row being edited
            // counts, so it can be deleted too.
            if (!worker.isIdle() || listDataSet().isEmpty() && !listDataSet().isEditingNewRow()) {
                return;
            }
            if (JOptionPane.showConfirmDialog(EntityFrame.this, DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                delete();
            }
        }
    }

    private class ReportAction extends AbstractAction {
        ReportAction() {
            icon(this, "PRINT", "print");
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // prepareReport may throw to stop printing; only RuntimeExceptions are caught and
                // shown.
                prepareReport();
                String name = getReportName();
                if (name == null) {
                    return;
                }
                // The action Report builds for this list is run at once with the same event; its
                // builder supplies the settings, parameters and data of the entry printed.
                Report.buildReportAction(reportButton, name, new Report.Builder() {
                    public void build(String entry, VariantHolder<HashMap<String, Object>> parameters,
                            VariantHolder<Object> data) {
                        reportProperties = entryProperties(name, entry);
                        parameters.value = buildReportParameters();
                        data.value = buildReportDataSource(entry);
                    }
                }).actionPerformed(e);
            } catch (RuntimeException ex) {
                JOptionPane.showMessageDialog(EntityFrame.this, ExceptionFormat.format(ex), getTitle(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** The settings of the entry of a report list with that name (empty when the list lacks it). */
    private static Properties entryProperties(String listFile, String entryName) {
        Properties properties = new Properties();
        try {
            // Copies the settings of the first entry whose name matches; without one the
            // properties stay empty.
            for (HashMap<String, String> entry : Report.readEntries(listFile, new String[] { entryName })) {
                if (entryName.equals(entry.get("name"))) {
                    properties.putAll(entry);
                    break;
                }
            }
        } catch (java.io.IOException e) {
            // Unchecked, so ReportAction's RuntimeException handler shows it.
            throw new java.io.UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * Runs its engine on a thread of its own once the job already started on the screen's worker
     * (if any) has ended and its callbacks have run, e.g. a report that prints what the worker
     * fetched, without holding up the event thread.
     */
    protected class Circulator {
        private Runnable engine;

        public void setEngine(Runnable engine) {
            this.engine = engine;
        }

        public void start() {
            // The engine is read once here, so a later setEngine doesn't change a run already
            // started.
            final Runnable job = engine;
            // Fails at once on the calling thread when no engine is set.
            if (job == null) {
                throw new IllegalStateException("No engine to run");
            }
            Thread thread = new Thread("Circulator") {
                public void run() {
                    try {
                        // Polls the worker every 50 ms.
                        while (!worker.isIdle()) {
                            Thread.sleep(50);
                        }
                        // The worker turns idle just before its callbacks run on the event thread.
                        EventQueue.invokeAndWait(() -> { });
                    } catch (InterruptedException e) {
                        // An interrupt while waiting drops the job without running it.
                        return;
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                    // The job runs on this thread, not the event thread, so any Swing work in it
                    // has to be passed back to the event thread.
                    job.run();
                }
            };
            // A daemon thread, so a circulator still waiting doesn't keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private class SelectAction extends AbstractAction {
        SelectAction() {
            icon(this, "SELECT", "select");
        }

        public void actionPerformed(ActionEvent e) {
            DataSet ds = listDataSet();
            int[] rows = listTable.getSelectedRows();
            // Without a table selection the current row is picked; an empty list with nothing
            // selected picks nothing and leaves the screen open.
            if (rows.length == 0 && !ds.isEmpty()) {
                rows = new int[] { ds.getRow() };
            }
            // A single-pick screen takes only the first selected row.
            if (!multiSelect && rows.length > 1) {
                rows = new int[] { rows[0] };
            }
            // The data set's column metadata becomes the record format, so the caller gets the
            // list's columns.
            RecordFormat format = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(ds, format);
            RecordSet picked = new RecordSet(format);
            picked.setTrace(false);
            DataRow row = new DataRow(ds);
            for (int i : rows) {
                ds.getDataRow(i, row);
                Record record = new Record(format);
                DataSetHelper.saveRowToRecord(row, record);
                picked.append(record);
            }
            if (picked.recordCount() > 0) {
                selectedRecords = picked;
                // The closing event runs close(), which in select mode closes at once and so ends
                // the modal select call.
                fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
        }
    }
}
