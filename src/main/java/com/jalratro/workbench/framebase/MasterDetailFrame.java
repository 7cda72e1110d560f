/*
 * Runs a list of master rows beside a form with one master row and its detail tables, and moves
 * whole entities between them and the server through the worker. Changing the current row starts
 * fetchEntity on the worker, and its hook calls loadEntity. Edits go through the data sets'
 * listeners to validateMaster, validateDetail, validateKey and changed(). save() packs deltas,
 * addEntity or modifyEntity sends them, and saved() writes the server's answer back. The flags
 * masterLoading and loading and the detailLoadings map keep those listeners quiet while code fills
 * the data sets, and loadedRow records which row's entity is already in place. opening() must
 * register the details before settle() lists their controls.
 */
package com.jalratro.workbench.framebase;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityMonoEditable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;

/**
 * A screen for documents and other entities with detail lines: the list shows the entities (the
 * entity's list()), the form beside it the current one, read with get(key) into the master row and
 * the detail data sets (the master record set first, then one per detail data set in the order of
 * detailDataSets). A new entity is saved with add(key, deltas, ...), a changed one with
 * modify(key, deltas, ...), where deltas holds the master row's delta and one per detail data set;
 * delete calls remove(key). validateMaster() and validateDetail() check the rows the user adds or
 * changes; linkDetailDataSets() registers the detail data sets with their actions and counts.
 */
public class MasterDetailFrame extends EntityFrame {
    /**
     * Each row of this data set is one list entry. The current row is also the header of the
     * entity the form shows.
     */
    protected StorageDataSet masterDataSet = new StorageDataSet();
    /**
     * The default detail. It is always part of dataSets(), and currentDetail() falls back to it
     * when no tab shows a linked table.
     */
    protected StorageDataSet detailDataSet = new StorageDataSet();
    /** The detail data sets in the order of the entity's record sets (after the master's). */
    protected ArrayList<DataSet> detailDataSets = new ArrayList<DataSet>();
    /**
     * Per detail, the columns validateKey compares to refuse a second row with the same key; a
     * detail without an entry is not checked.
     */
    protected HashMap<DataSet, String[]> detailKeyColumns = new HashMap<DataSet, String[]>();
    /**
     * Per detail, the columns linkDetail turns into a unique index. This is read when the screen
     * opens, so subclasses must fill it before then, and it only takes effect on a StorageDataSet.
     */
    protected HashMap<DataSet, String[]> detailUniqueColumns = new HashMap<DataSet, String[]>();
    /** The spread view a detail data set is shown through, while it is. */
    protected HashMap<DataSet, TdDataSet> detailTdDataSets = new HashMap<DataSet, TdDataSet>();
    /** Whether a detail data set may be edited at all (besides the privileges; default true). */
    protected HashMap<DataSet, Boolean> detailEditables = new HashMap<DataSet, Boolean>();
    /** True while a detail data set is being loaded. */
    protected HashMap<DataSet, Boolean> detailLoadings = new HashMap<DataSet, Boolean>();
    /**
     * The action maps are keyed by the registered detail. enable() skips a detail that has no
     * action, so a detail may leave out any of them.
     */
    protected HashMap<DataSet, Action> detailNewActions = new HashMap<DataSet, Action>();
    protected HashMap<DataSet, Action> detailDeleteActions = new HashMap<DataSet, Action>();
    protected HashMap<DataSet, Action> detailClearActions = new HashMap<DataSet, Action>();
    protected HashMap<DataSet, Action> detailBatchActions = new HashMap<DataSet, Action>();
    protected HashMap<DataSet, JLabel> detailRowCountLabels = new HashMap<DataSet, JLabel>();
    /** The data-aware controls of the master row and whether each may be enabled. */
    protected HashMap<DataSetAware, Boolean> masterComponents = new HashMap<DataSetAware, Boolean>();
    /** Whether the current row might be edited when its master controls were last enabled (enableRow). */
    private boolean rowEditable;
    /**
     * Filled by settle() with each detail's data-aware controls, table views excluded.
     * showDetailStatus enables them together with the detail.
     */
    protected HashMap<DataSet, HashMap<DataSetAware, Boolean>> detailComponents =
            new HashMap<DataSet, HashMap<DataSetAware, Boolean>>();
    protected ArrayList<Component> focusComponents = new ArrayList<Component>();
    /** True while the screen loads the master rows or the current entity. */
    protected boolean masterLoading;

    protected JSplitPane contentPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    protected JSplitPane formPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    protected JPanel masterPanel = new JPanel(new GridBagLayout());
    protected JTabbedPane masterExtraPane = new JTabbedPane();
    protected JPanel formFooterPanel = new JPanel(new BorderLayout());
    protected JPanel searchPanel = new JPanel(new GridBagLayout());
    protected JTabbedPane detailPane = new JTabbedPane();
    protected JPanel detailPanel = new JPanel(new BorderLayout());
    protected JToolBar detailToolBar = new JToolBar();
    protected JdbTable detailTable = new JdbTable();
    protected TableScrollPane detailTablePane = new TableScrollPane();
    protected JPanel detailFooterPanel = new JPanel(new BorderLayout());
    protected JPanel detailSummaryExtendedPanel = new JPanel(new GridBagLayout());
    protected JLabel detailRowCountLabel = new JLabel("0");
    protected JPanel formPanel = new JPanel(new BorderLayout());

    protected Action detailNewAction = new DetailNewAction();
    protected Action detailDeleteAction = new DetailDeleteAction();
    protected Action detailClearAction = new DetailClearAction();
    protected Action detailBatchAction = new DetailBatchAction();
    protected Action searchAction = new SearchAction();
    protected JButton detailNewButton = new JButton(detailNewAction);
    protected JButton detailDeleteButton = new JButton(detailDeleteAction);
    protected JButton detailClearButton = new JButton(detailClearAction);
    protected JButton detailBatchButton = new JButton(detailBatchAction);

    /**
     * The internal row whose entity has already been read into the form. The value -1 means none,
     * so the next navigation fetches again.
     */
    private long loadedRow = -1;
    /**
     * Set only by create(). It makes saved() capture the master row into createdRecord and close
     * the screen.
     */
    private boolean creating;
    private Record createdRecord;
    /** The key of the one entity the screen works on (shown by key or found by a search), or null. */
    private Object searchKey;

    public MasterDetailFrame() {
        listTable.setDataSet(masterDataSet);
        detailTable.setDataSet(detailDataSet);
        detailTablePane.setViewportView(detailTable);
        detailToolBar.setFloatable(false);
        // A button whose action has an icon shows only the icon; one without an icon keeps its
        // text.
        for (JButton b : new JButton[] { detailNewButton, detailDeleteButton, detailClearButton, detailBatchButton }) {
            b.setHideActionText(b.getIcon() != null);
            detailToolBar.add(b);
        }
        JPanel count = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        count.add(new JLabel(DataModel.getDefault().getLabel("ROW_COUNT")));
        count.add(detailRowCountLabel);
        detailFooterPanel.add(detailSummaryExtendedPanel, BorderLayout.CENTER);
        detailFooterPanel.add(count, BorderLayout.EAST);
        detailPanel.add(detailToolBar, BorderLayout.NORTH);
        detailPanel.add(detailTablePane, BorderLayout.CENTER);
        detailPanel.add(detailFooterPanel, BorderLayout.SOUTH);
        detailPane.addTab(DataModel.getDefault().getCaption("DETAIL"), detailPanel);
        masterPanel.setBorder(new EtchedBorder());
        JPanel master = new JPanel(new BorderLayout());
        master.add(masterPanel, BorderLayout.CENTER);
        master.add(masterExtraPane, BorderLayout.SOUTH);
        formPane.setTopComponent(master);
        formPane.setBottomComponent(detailPane);
        // With these weights, extra height goes to the details, extra width to the form rather
        // than the inlet panel, and the list takes 30% of the main split.
        formPane.setResizeWeight(0);
        formPanel.add(formPane, BorderLayout.CENTER);
        formPanel.add(formFooterPanel, BorderLayout.SOUTH);
        contentPane.setLeftComponent(formPanel);
        contentPane.setRightComponent(inletPanel);
        contentPane.setResizeWeight(1);
        JPanel list = new JPanel(new BorderLayout());
        list.add(searchPanel, BorderLayout.NORTH);
        list.add(listPane, BorderLayout.CENTER);
        mainPane.setLeftComponent(list);
        mainPane.setRightComponent(contentPane);
        mainPane.setResizeWeight(0.3);
        getContentPane().add(mainPane, BorderLayout.CENTER);
        // Every move of the current master row goes through navigated(), which may read that row's
        // entity first.
        masterDataSet.addNavigationListener(e -> navigated());
        masterDataSet.addColumnChangeListener(new ColumnChangeAdapter() {
            public void changed(DataSet ds, Column column, Variant value) {
                // Values written by code while loading must not mark the screen as modified; only
                // the user's edits call changed().
                if (!masterLoading) {
                    MasterDetailFrame.this.changed();
                    // The details' editability may follow the master's values (the screens' listeners
                    // of a column run first, so the value is in the row).
                    if (!loading && isOpened()) {
                        showDetailStatus();
                    }
                }
            }
        });
        masterDataSet.addEditListener(new EditAdapter() {
            public void inserted(DataSet ds) {
                if (!masterLoading) {
                    MasterDetailFrame.this.changed();
                }
            }

            public void adding(DataSet ds, ReadWriteRow row) throws Exception {
                // A validateMaster that throws stops the add, and the row stays in edit. Nothing
                // is checked while the list or an entity is being loaded.
                if (!masterLoading && !loading) {
                    validateMaster(row, null);
                }
            }

            public void updating(DataSet ds, ReadWriteRow row, ReadRow oldRow) throws Exception {
                if (!masterLoading && !loading) {
                    validateMaster(row, oldRow);
                }
            }
        });
    }

    // ------------------------------------------------------------------ hooks

    /**
     * Registers the detail data sets (in the order of the entity's record sets) with their actions
     * and row count labels; by default detailDataSet with the detail actions. Runs when the screen opens.
     */
    protected void linkDetailDataSets() {
        // A subclass that overrides this replaces the default; it calls super only if it wants
        // detailDataSet with the detail actions as well.
        detailDataSets.add(detailDataSet);
        detailNewActions.put(detailDataSet, detailNewAction);
        detailDeleteActions.put(detailDataSet, detailDeleteAction);
        detailClearActions.put(detailDataSet, detailClearAction);
        detailBatchActions.put(detailDataSet, detailBatchAction);
        detailRowCountLabels.put(detailDataSet, detailRowCountLabel);
    }

    /** Checks the master row the user added (oldRow null) or changed; throws to refuse it. */
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
    }

    /** Checks a detail row the user added (oldRow null) or changed; throws to refuse it. */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
    }

    /** Updates the detail actions, counts and controls (whether the details may be edited). */
    protected void showDetailStatus() {
        // A row being inserted follows canInsert alone. A stored row needs a current row, the
        // modify privilege and canModifyRow(): for example, canModify true with canModifyRow()
        // false locks every detail.
        boolean editable = isNewRow() ? canInsert
                : !masterDataSet.isEmpty() && canModify && canModifyRow();
        // While a read or save is running, every detail action is disabled.
        boolean idle = worker.isIdle();
        for (DataSet ds : detailDataSets) {
            // Only an explicit FALSE in detailEditables locks a detail; a missing entry counts as
            // editable.
            boolean dsEditable = editable && !Boolean.FALSE.equals(detailEditables.get(ds));
            // The counts and actions work on the view the user sees: the TdDataSet when the detail
            // is shown through one, otherwise the detail itself.
            DataSet shown = detailTdDataSets.containsKey(ds) ? detailTdDataSets.get(ds) : ds;
            boolean rows = !shown.isEmpty();
            enable(detailNewActions.get(ds), dsEditable && idle);
            // Deleting is also allowed in an empty detail that is inserting its first row, so that
            // row can be dropped.
            enable(detailDeleteActions.get(ds), dsEditable && (rows || shown.isEditingNewRow()) && idle);
            enable(detailClearActions.get(ds), dsEditable && rows && idle);
            enable(detailBatchActions.get(ds), dsEditable && idle);
            JLabel label = detailRowCountLabels.get(ds);
            if (label != null) {
                label.setText(String.valueOf(shown.getRowCount()));
            }
            // Every table bound to the detail or to its view anywhere under the detail tabs gets
            // the same editability.
            for (JdbTable table : tables(detailPane, ds, shown, new ArrayList<JdbTable>())) {
                table.setEditable(dsEditable);
            }
            HashMap<DataSetAware, Boolean> components = detailComponents.get(ds);
            if (components != null) {
                DataSetHelper.enableDataAwareComponents(components, dsEditable);
            }
        }
    }

    /**
     * Keeps the editability the master controls were last given, so rowStatus() can tell when it
     * changed.
     */
    void enableRow() {
        rowEditable = isRowEditable();
        DataSetHelper.enableDataAwareComponents(masterComponents, rowEditable);
    }

    /**
     * An action on the row in view (Confirm, Redo, ...) that changed whether it may be edited enables its controls
     * as a row change does; while the screen shows the row's status, the master's isEnableUpdate() tells it.
     */
    void rowStatus() {
        // The controls are only re-enabled when the row's editability actually flipped, for
        // example after a Confirm makes it read-only.
        if (isRowEditable() != rowEditable) {
            enableRow();
        }
        withRowEditable(() -> super.rowStatus());
    }

    /** Runs a status display with masterDataSet.isEnableUpdate() false for a row that may not be edited. */
    private void withRowEditable(Runnable show) {
        // The flag is restored in finally, so a status display that throws does not leave updates
        // switched off.
        boolean was = masterDataSet.isEnableUpdate();
        masterDataSet.setEnableUpdate(was && isRowEditable());
        try {
            show.run();
        } finally {
            masterDataSet.setEnableUpdate(was);
        }
    }

    private boolean isRowEditable() {
        return isNewRow() ? canInsert : !masterDataSet.isEmpty() && canModify && canModifyRow();
    }

    /**
     * The list is never edited in place; every change goes through the form.
     */
    protected void showRowStatus() {
        enableRow();
        listTable.setEditable(false);
        deleteAction.setEnabled(canDelete && !masterDataSet.isEmpty() && worker.isIdle() && canDeleteRow());
        showDetailStatus();
    }

    protected void showStatus() {
        super.showStatus();
        // While the current entity has unsaved changes the list stays where it is.
        listTable.setEnabled(!isModified());
        // The detail status is shown with the same editable switch as the row status, so it agrees
        // with the master.
        withRowEditable(this::showDetailStatus);
    }

    /** Adds lines in a batch to the current detail (the detail batch action). */
    protected void detailBatch() {
    }

    /** Called before a new entity is added; false stops it. */
    protected boolean beforeInsert() {
        return true;
    }

    /** Called before the changes are dropped; false keeps them. */
    protected boolean beforeCancel() {
        return true;
    }

    /** The empty record sets the entity is read into: the master's, then one per detail data set. */
    protected Object buildDataStructure() {
        // Without details the entity is a single record set; with two details it is an array of
        // three, the master's first. fetchEntity, loadEntity and save all rely on this shape.
        if (detailDataSets.isEmpty()) {
            return new TransientRecordSet();
        }
        RecordSet[] sets = new RecordSet[detailDataSets.size() + 1];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new TransientRecordSet();
        }
        return sets;
    }

    /** Reads the entity of a key on the worker thread: by default the entity's get(key, ...). */
    protected Object fetchEntity(Object key) throws Exception {
        VariantHolder<Object> entity = new VariantHolder<Object>(buildDataStructure());
        VariantHolder<String> message = new VariantHolder<String>();
        // An entity class that does not implement EntityMonoReadable gets the empty structure back
        // without any call to the server.
        if (EntityMonoReadable.class.isAssignableFrom(entityClass) && !((EntityMonoReadable) stub()).get(key, entity, message)) {
            throw new RemoteException(message.value);
        }
        return entity.value;
    }

    /**
     * Adds a new entity on the worker thread: by default add(key, data, newKey, result, message).
     * Returns {the key the server gave it, the server's resulting deltas}.
     */
    protected Object addEntity(Object key, Object data) throws Exception {
        VariantHolder<Object> newKey = new VariantHolder<Object>();
        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        if (!((EntityMonoEditable) stub()).add(key, data, newKey, result, message)) {
            throw new RemoteException(message.value);
        }
        return new Object[] { newKey.value, result.value };
    }

    /**
     * Saves a changed entity on the worker thread: by default modify(key, data, newKey, result,
     * message), with newKey holding the changed key (null when it stays). Returns {the key, the
     * server's resulting deltas}.
     */
    protected Object modifyEntity(Object key, Object data, Object newKey) throws Exception {
        // The holder starts with the changed key (or null) and returns whatever the server left in
        // it.
        VariantHolder<Object> keyHolder = new VariantHolder<Object>(newKey);
        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        if (!((EntityMonoEditable) stub()).modify(key, data, keyHolder, result, message)) {
            throw new RemoteException(message.value);
        }
        return new Object[] { keyHolder.value, result.value };
    }

    /** Deletes an entity on the worker thread: by default remove(key, message). */
    protected void removeEntity(Object key) throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        if (!((EntityMonoEditable) stub()).remove(key, message)) {
            throw new RemoteException(message.value);
        }
    }

    /**
     * Puts an entity as read (a RecordSet[] like buildDataStructure() makes, or one RecordSet) into
     * the current master row and the detail data sets, as their stored values. A detail without a
     * record set (a null or missing slot, as the screens' actions return) is left as it is.
     */
    protected void loadEntity(Object entity) {
        // A single RecordSet becomes an array of length one, so every detail slot is missing and
        // all details keep their rows.
        RecordSet[] sets = entity instanceof RecordSet[] ? (RecordSet[]) entity
                : new RecordSet[] { (RecordSet) entity };
        // The previous value is restored rather than cleared, so a caller that already set
        // masterLoading (the search hook) stays guarded after this returns.
        boolean was = masterLoading;
        masterLoading = true;
        try {
            // The master row is only written when the entity has a header record and there is a
            // current row to receive it.
            if (sets.length > 0 && sets[0] != null && sets[0].recordCount() > 0 && !masterDataSet.isEmpty()) {
                DataSetHelper.loadRowFromRecord(masterDataSet, sets[0].getRecord(0));
                masterDataSet.post();
                masterDataSet.mergeChanges(false);
            }
            for (int i = 0; i < detailDataSets.size(); i++) {
                DataSet ds = detailDataSets.get(i);
                // Detail i reads slot i + 1. With two details and an array of length two, the
                // second detail is skipped.
                if (i + 1 >= sets.length || sets[i + 1] == null) {
                    continue;
                }
                // Marks this detail as loading, so its edit and column listeners neither validate
                // nor call changed() for rows written by code.
                detailLoadings.put(ds, Boolean.TRUE);
                try {
                    DataSetHelper.loadFromRecordSet(ds, sets[i + 1]);
                } finally {
                    detailLoadings.put(ds, Boolean.FALSE);
                }
            }
        } finally {
            masterLoading = was;
        }
    }

    /** The key a search looks for (what the user typed in the search panel), or null for the plain list. */
    protected Object buildSearchKey() throws Exception {
        return null;
    }

    /** Checks an entity a search found (as fetchEntity() read it); throws to refuse it. */
    protected void validateSearch(Object entity) throws Exception {
    }

    /**
     * Whether the screen works on one entity, the one it was shown by key with or the one the
     * search panel found, instead of a list.
     */
    protected boolean isMonoMode() {
        return searchKey != null;
    }

    /** The key of the entity mono mode works on (as buildKey() gives it, e.g. {UNIT_ID, DOC_NUM}), or null. */
    protected Object getSearchKey() {
        return searchKey;
    }

    // ------------------------------------------------------------------ showing

    /** Shows the screen; with inserting, a new entity is added once it has opened. */
    public void show(Component parent, boolean inserting) {
        if (inserting) {
            showInserting(parent);
        } else {
            show(parent);
        }
    }

    /** Shows the screen on the entity of that key (mono mode). */
    public void showByKey(Component parent, Object key) {
        // The key is stored before the inherited showing runs, so the screen is already in mono
        // mode while it opens.
        searchKey = key;
        super.showByKey(parent, key);
    }

    /** Opens the screen on a new entity (the function's parameter is not used). */
    public void register(String parameter) {
        show(null, true);
    }

    /**
     * Shows the screen as a modal dialog on a new entity and returns its master record once saved,
     * or null when the user closed it without saving.
     */
    public Record create(Component parent) {
        // createdRecord is cleared first, so closing without a save returns null even after an
        // earlier create().
        creating = true;
        createdRecord = null;
        insertWhenOpened();
        JInternalDialog.showAsDialog(parent, this);
        return createdRecord;
    }

    // ------------------------------------------------------------------ EntityFrame

    DataSet listDataSet() {
        return masterDataSet;
    }

    /**
     * The order is the master, then each detail's view followed by the detail itself when it has
     * one, then detailDataSet if it was not registered. For example, details A (shown through T)
     * and B give master, T, A, B, detailDataSet.
     */
    DataSet[] dataSets() {
        ArrayList<DataSet> all = new ArrayList<DataSet>();
        all.add(masterDataSet);
        for (DataSet ds : detailDataSets) {
            all.add(detailTdDataSets.containsKey(ds) ? detailTdDataSets.get(ds) : ds);
            if (detailTdDataSets.containsKey(ds)) {
                all.add(ds);
            }
        }
        if (!all.contains(detailDataSet)) {
            all.add(detailDataSet);
        }
        return all.toArray(new DataSet[0]);
    }

    Component workArea() {
        return mainPane;
    }

    /**
     * The details must be registered before linkDetail reads their unique columns and attaches
     * listeners. Each one starts as not loading.
     */
    void opening() {
        linkDetailDataSets();
        for (final DataSet ds : detailDataSets) {
            detailLoadings.put(ds, Boolean.FALSE);
            linkDetail(ds);
        }
    }

    void settle() {
        // These maps are the same objects that enableRow and showDetailStatus later enable, so
        // whatever the scan puts in them follows the row.
        HashMap<DataSet, Map<DataSetAware, Boolean>> lists = new HashMap<DataSet, Map<DataSetAware, Boolean>>();
        lists.put(masterDataSet, masterComponents);
        for (DataSet ds : detailDataSets) {
            // An empty map is created for a detail without one, so the removeIf below and
            // showDetailStatus never meet a missing map.
            if (!detailComponents.containsKey(ds)) {
                detailComponents.put(ds, new HashMap<DataSetAware, Boolean>());
            }
            lists.put(ds, detailComponents.get(ds));
        }
        DataSetHelper.listDataAwareComponents(masterPanel, lists);
        DataSetHelper.listDataAwareComponents(masterExtraPane, lists);
        DataSetHelper.listDataAwareComponents(formFooterPanel, lists);
        // The header's controls on a tab of the lines (e.g. a Basic info tab) follow the row as those above them.
        HashMap<DataSet, Map<DataSetAware, Boolean>> header = new HashMap<DataSet, Map<DataSetAware, Boolean>>();
        header.put(masterDataSet, masterComponents);
        DataSetHelper.listDataAwareComponents(detailPane, header);
        for (DataSet ds : detailDataSets) {
            // The tables show a detail's rows; the other controls of a detail are its form fields.
            detailComponents.get(ds).keySet().removeIf(c -> c instanceof JdbTable);
        }
        // An extra or search pane with nothing in it is hidden instead of showing an empty strip.
        masterExtraPane.setVisible(masterExtraPane.getTabCount() > 0);
        searchPanel.setVisible(searchPanel.getComponentCount() > 0);
    }

    /**
     * The listeners use the registered data set ds rather than the event's, so detailLoadings and
     * the key lookups find their entries.
     */
    private void linkDetail(final DataSet ds) {
        ds.addEditListener(new EditAdapter() {
            public void inserted(DataSet d) {
                detailChanged(ds);
            }

            public void adding(DataSet d, ReadWriteRow row) throws Exception {
                if (!detailLoading(ds)) {
                    validateDetail(ds, row, null);
                    validateKey(ds, row, null);
                }
            }

            public void updating(DataSet d, ReadWriteRow row, ReadRow oldRow) throws Exception {
                if (!detailLoading(ds)) {
                    validateDetail(ds, row, oldRow);
                    validateKey(ds, row, oldRow);
                }
            }

            public void updated(DataSet d) {
                detailChanged(ds);
            }

            public void deleted(DataSet d) {
                detailChanged(ds);
            }
        });
        ds.addColumnChangeListener(new ColumnChangeAdapter() {
            public void changed(DataSet d, Column column, Variant value) {
                detailChanged(ds);
            }
        });
        String[] unique = detailUniqueColumns.get(ds);
        // The all-false flags sort every column ascending. With SortDescriptor.UNIQUE, the library
        // refuses a row that repeats the values of those columns.
        if (unique != null && unique.length > 0 && ds instanceof StorageDataSet) {
            ((StorageDataSet) ds).addIndex(new SortDescriptor("UIDX$", unique, new boolean[unique.length],
                    Locale.getDefault().toString(), SortDescriptor.UNIQUE), null);
        }
    }

    /**
     * Refuses a detail row whose key (detailKeyColumns) another row of the detail has: a document takes a product (a
     * box line's class, colour, edition and sizes) on one line. It runs as the row is posted (the line left, or at
     * Save), after validateDetail completed it, on a row added or given another key (a stored document is taken as it
     * is). A key whose first or last column is not filled in yet (a product not typed yet, a line number the server
     * gives on Save, the sizes of a box line) is not compared; a column between them left empty (the colour or edition
     * of a class without) counts as one value. A validateDetail that adds what the row holds to other rows (a box
     * line's pieces) calls it first, so a row refused here has added nothing.
     */
    protected void validateKey(DataSet ds, ReadRow row, ReadRow oldRow) {
        // A detail with no key columns registered is never checked here.
        String[] key = detailKeyColumns.get(ds);
        if (key == null || key.length == 0) {
            return;
        }
        Variant[] values = new Variant[key.length];
        // An added row (oldRow null) is always checked. A changed row is skipped only if every key
        // column equals its old value.
        boolean kept = oldRow != null;
        Variant old = new Variant();
        for (int i = 0; i < key.length; i++) {
            values[i] = new Variant();
            // If the row lacks any key column, no comparison is made at all.
            if (row.hasColumn(key[i]) == null) {
                return;
            }
            row.getVariant(key[i], values[i]);
            if (kept) {
                oldRow.getVariant(key[i], old);
                kept = old.equals(values[i]);
            }
        }
        // Example with key {A, B, C}: the values {"P1", "", "7"} are checked, while {"P1", "Red",
        // ""} returns at once because the last column is empty.
        if (kept || values[0].toString().length() == 0 || values[key.length - 1].toString().length() == 0) {
            return;
        }
        // The row being posted stands in the data set too (as the current row), unless it is added in one go (addRow).
        int self = ds.isEditing() ? ds.getRow() : -1;
        Variant value = new Variant();
        for (int r = 0; r < ds.getRowCount(); r++) {
            boolean same = r != self;
            for (int i = 0; i < key.length && same; i++) {
                ds.getVariant(key[i], r, value);
                // Two empty values count as equal even if one is null and the other an empty
                // string, since only their text length is compared.
                same = value.toString().length() == 0 ? values[i].toString().length() == 0 : value.equals(values[i]);
            }
            if (same) {
                StringBuilder captions = new StringBuilder();
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < key.length; i++) {
                    captions.append(i > 0 ? ", " : "").append(ds.getColumn(key[i]).getCaption());
                    shown.append(i > 0 ? ", " : "").append(values[i]);
                }
                // The message names the key columns by caption and shows the values, e.g.
                // "Product, Colour" with "P1, Red". Throwing refuses the post.
                throw new DataSetException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), captions, shown));
            }
        }
    }

    private boolean detailLoading(DataSet ds) {
        // A detail counts as loading while the master, the list or that detail itself is being
        // filled.
        return masterLoading || loading || Boolean.TRUE.equals(detailLoadings.get(ds));
    }

    private void detailChanged(DataSet ds) {
        if (!detailLoading(ds)) {
            changed();
            showDetailStatus();
        }
    }

    /**
     * The details are emptied because no entity is read yet. loadedRow -1 makes the next
     * navigation fetch the current row's entity.
     */
    void loadList(Object result) {
        boolean was = masterLoading;
        masterLoading = true;
        try {
            DataSetHelper.loadFromRecordSet(masterDataSet, (RecordSet) result);
            for (DataSet ds : detailDataSets) {
                DataSetHelper.loadFromRecordSet(ds, null);
            }
            loadedRow = -1;
        } finally {
            masterLoading = was;
        }
    }

    /** A new current master row: its entity is read (when it is a stored one) before the hooks run. */
    void navigated() {
        // Nothing is read while data is being loaded or before the screen has opened.
        if (masterLoading || loading || !isOpened()) {
            return;
        }
        long row = masterDataSet.getInternalRow();
        // A row already read, a new row and an empty list need no fetch; only the inherited hooks
        // run.
        if (row == loadedRow || masterDataSet.isEditingNewRow() || masterDataSet.isEmpty()) {
            super.navigated();
            return;
        }
        // Returning without a fetch is safe, because the running read's hook compares rows and
        // calls navigated() again.
        if (!worker.isIdle()) {
            // A read in progress comes back here when it ends and finds the row changed.
            return;
        }
        // The key is built now, from the row that is current when the read starts.
        final Object key = buildKey();
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                return fetchEntity(key);
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object entity) {
                // The hook clears itself, so a later worker run does not deliver its result here.
                worker.setHook(null);
                // If the user moved on during the read, the result is dropped and the now-current
                // row is read instead.
                if (masterDataSet.getInternalRow() == row) {
                    loadedRow = row;
                    loadEntity(entity);
                    MasterDetailFrame.super.navigated();
                } else {
                    navigated();
                }
            }
        });
        worker.start();
    }

    /**
     * The order matters: the subclass may refuse first, then unsaved changes need a confirmation,
     * and only then are changes and detail rows dropped.
     */
    void insert() {
        if (!beforeInsert()) {
            return;
        }
        if (isModified() && !discard()) {
            return;
        }
        boolean was = masterLoading;
        masterLoading = true;
        try {
            cancelChanges();
            for (DataSet ds : detailDataSets) {
                DataSetHelper.loadFromRecordSet(ds, null);
            }
            // Moving to the last row and inserting after it appends the new row at the end of the
            // list.
            masterDataSet.last();
            masterDataSet.insertRow(false);
            // Recording the new row as loaded keeps navigated() from trying to fetch an entity for
            // it.
            loadedRow = masterDataSet.getInternalRow();
        } finally {
            masterLoading = was;
        }
        // The current row changed: its controls and the screen's hooks follow it as on any other row.
        super.navigated();
        changed();
        afterInsert();
        showStatus();
    }

    private boolean discard() {
        return JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_DISCARD_CHANGES_PROMPT"),
                getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    void delete() {
        // A row that was never saved has nothing on the server, so deleting it is a cancel.
        if (masterDataSet.isEditingNewRow()) {
            cancelAction.actionPerformed(null);
            return;
        }
        final Object key = buildKey();
        // The row is captured now, so the hook removes the row whose key was sent even if the
        // current row changed meanwhile.
        final long row = masterDataSet.getInternalRow();
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                removeEntity(key);
                return null;
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);
                boolean was = masterLoading;
                masterLoading = true;
                try {
                    cancelChanges();
                    // The row is removed locally and the change merged, so the deletion does not
                    // count as a pending edit.
                    masterDataSet.goToInternalRow(row);
                    masterDataSet.deleteRow();
                    masterDataSet.mergeChanges(false);
                    loadedRow = -1;
                } finally {
                    masterLoading = was;
                }
                setModified(false);
                // navigated() reads the entity of whichever row became current after the deletion.
                navigated();
                showStatus();
            }
        });
        worker.start();
    }

    void cancelChanges() {
        // When beforeCancel refuses, this returns without cancelling or resetting anything.
        if (!beforeCancel()) {
            return;
        }
        masterDataSet.cancel();
        masterDataSet.reset();
        for (DataSet ds : detailDataSets) {
            ds.cancel();
            // For a detail shown through a TdDataSet, the underlying data set's storage is the one
            // reset.
            DataSetHelper.storageOf(ds instanceof TdDataSet && ((TdDataSet) ds).getDataSet() != null
                    ? ((TdDataSet) ds).getDataSet() : ds).reset();
        }
        loadedRow = -1;
    }

    void save() {
        // Whether the entity is new is decided once, before the row is posted, and selects add or
        // modify.
        final boolean adding = isNewRow();
        if (masterDataSet.isEmpty() && !adding) {
            return;
        }
        // The master row goes first; an unchanged one is still sent so the server has the header.
        final DeltaRecordSet master = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(masterDataSet, master, false, true);
        if (master.recordCount() == 0) {
            DataSetHelper.saveToDeltaRecordSet(masterDataSet, master, true, true);
            master.setState(0, 2);
        }
        DeltaRecordSet[] deltas = new DeltaRecordSet[detailDataSets.size() + 1];
        deltas[0] = master;
        for (int i = 0; i < detailDataSets.size(); i++) {
            deltas[i + 1] = new DeltaRecordSet();
            DataSetHelper.saveToDeltaRecordSet(detailDataSets.get(i), deltas[i + 1]);
        }
        // For a stored row, the original values give the key the server knows the entity by.
        DataRow original = new DataRow(masterDataSet);
        if (!adding) {
            masterDataSet.getOriginalRow(masterDataSet, original);
        }
        final Object key = adding ? buildKey() : buildKey(original);
        final Object current = buildKey();
        // newKey is non-null only when a key column was edited. For example, stored {U1, 100} and
        // current {U1, 101} send key {U1, 100} with newKey {U1, 101}; deepEquals compares array
        // keys by content.
        final Object newKey = adding || java.util.Objects.deepEquals(key, current) ? null : current;
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // Each slot gets its own fresh structure from buildDataStructure, matched by index
                // i.
                for (int i = 0; i < deltas.length; i++) {
                    deltas[i] = withStructure(deltas[i], i, buildDataStructure());
                }
                // Without details a single delta is sent, the same shape buildDataStructure gives.
                Object data = detailDataSets.isEmpty() ? deltas[0] : deltas;
                return adding ? addEntity(key, data) : modifyEntity(key, data, newKey);
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);
                // Both addEntity and modifyEntity return an Object[] of {key, deltas}.
                saved((Object[]) result);
            }
        });
        worker.start();
    }

    /** Writes back what the server returned ({key, deltas}) and makes the changes the stored state. */
    private void saved(Object[] result) {
        boolean was = masterLoading;
        masterLoading = true;
        try {
            // A null result, or a missing or single delta, is handled, so nothing is backfilled
            // rather than failing.
            Object returned = result == null ? null : result[1];
            DeltaRecordSet[] deltas = returned instanceof DeltaRecordSet[] ? (DeltaRecordSet[]) returned
                    : returned instanceof DeltaRecordSet ? new DeltaRecordSet[] { (DeltaRecordSet) returned } : null;
            // Slot 0 goes to the master and slot i to detail i - 1; with two details, any slot
            // past index 2 is ignored.
            for (int i = 0; deltas != null && i < deltas.length && i <= detailDataSets.size(); i++) {
                if (deltas[i] != null) {
                    DataSetHelper.backfillFromDeltaRecordSet(i == 0 ? masterDataSet : detailDataSets.get(i - 1),
                            deltas[i]);
                }
            }
            Object key = result == null ? null : result[0];
            if (key != null && keyColumns != null) {
                // With one key column the key is the value itself; with several it is an array,
                // e.g. {"U1", 101} for {UNIT_ID, DOC_NUM}.
                Object[] values = keyColumns.length == 1 ? new Object[] { key } : (Object[]) key;
                Variant value = new Variant();
                for (int i = 0; i < keyColumns.length && i < values.length; i++) {
                    value.setAsObject(values[i], masterDataSet.getColumn(keyColumns[i]).getDataType());
                    masterDataSet.loadValue(keyColumns[i], value);
                }
                masterDataSet.post();
            }
            // Clearing the pending status makes the saved values the stored state, so they no
            // longer count as changes.
            masterDataSet.resetPendingStatus(true);
            for (DataSet ds : detailDataSets) {
                DataSet storage = ds instanceof TdDataSet && ((TdDataSet) ds).getDataSet() != null
                        ? ((TdDataSet) ds).getDataSet() : ds;
                DataSetHelper.storageOf(storage).resetPendingStatus(true);
            }
            // The saved row is recorded as loaded, so staying on it does not read it again.
            loadedRow = masterDataSet.getInternalRow();
        } finally {
            masterLoading = was;
        }
        setModified(false);
        afterSave();
        // In create(), the master row is copied together with its column format into the record
        // create() returns, and the dialog closes.
        if (creating) {
            RecordFormat format = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(masterDataSet, format);
            createdRecord = new Record(format);
            DataSetHelper.saveRowToRecord(masterDataSet, createdRecord);
            closeNow();
            return;
        }
        showStatus();
    }

    /**
     * Whether the current master row is a new entity not saved yet: being inserted, or posted (status 4, inserted) by
     * a Save the server or a line refused; its lines stay as editable as while it is inserted.
     */
    private boolean isNewRow() {
        return masterDataSet.isEditingNewRow() || (masterDataSet.getStatus() & 4) != 0;
    }

    private static void enable(Action action, boolean enabled) {
        if (action != null) {
            action.setEnabled(enabled);
        }
    }

    /**
     * The search walks the whole container tree and finds tables bound to either the detail or its
     * view.
     */
    private static ArrayList<JdbTable> tables(Container container, DataSet ds, DataSet shown,
            ArrayList<JdbTable> found) {
        for (Component c : container.getComponents()) {
            if (c instanceof JdbTable && (((JdbTable) c).getDataSet() == ds || ((JdbTable) c).getDataSet() == shown)) {
                found.add((JdbTable) c);
            } else if (c instanceof Container) {
                tables((Container) c, ds, shown, found);
            }
        }
        return found;
    }

    /** The detail data set the detail actions work on: the one whose table the selected tab shows. */
    private DataSet currentDetail() {
        // The detail whose table lies on the selected tab wins, and its view is returned, so row
        // actions act on what the user sees.
        Component tab = detailPane.getSelectedComponent();
        for (DataSet ds : detailDataSets) {
            DataSet shown = detailTdDataSets.containsKey(ds) ? detailTdDataSets.get(ds) : ds;
            if (tab instanceof Container && !tables((Container) tab, ds, shown, new ArrayList<JdbTable>()).isEmpty()) {
                return shown;
            }
        }
        return detailTdDataSets.containsKey(detailDataSet) ? detailTdDataSets.get(detailDataSet) : detailDataSet;
    }

    // ------------------------------------------------------------------ actions

    private class DetailNewAction extends AbstractAction {
        DetailNewAction() {
            EntityFrame.icon(this, "NEW_LINE", "addDetail");
        }

        public void actionPerformed(ActionEvent e) {
            DataSet ds = currentDetail();
            try {
                // A new line is appended at the end, as insert() does for the master.
                ds.last();
                ds.insertRow(false);
            } catch (Exception ex) {
                // A refused insert, for example one that fails validation, is shown to the user
                // instead of being thrown.
                DataSetExceptionAdapter.show(MasterDetailFrame.this, ds, ex);
            }
        }
    }

    private class DetailDeleteAction extends AbstractAction {
        DetailDeleteAction() {
            EntityFrame.icon(this, "DELETE_LINE", "deleteDetail");
        }

        public void actionPerformed(ActionEvent e) {
            DataSet ds = currentDetail();
            // Deleting in an empty detail that is not inserting a row is skipped.
            if (!ds.isEmpty() || ds.isEditingNewRow()) {
                ds.deleteRow();
            }
        }
    }

    private class DetailClearAction extends AbstractAction {
        DetailClearAction() {
            EntityFrame.icon(this, "CLEAR_LINES", "clearDetail");
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(MasterDetailFrame.this,
                    DataModel.getDefault().getSentence("MSG_CLEAR_PROMPT"), getTitle(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                currentDetail().deleteAllRows();
            }
        }
    }

    private class DetailBatchAction extends AbstractAction {
        DetailBatchAction() {
            EntityFrame.icon(this, "BATCH_LINES", "batchDetail");
        }

        public void actionPerformed(ActionEvent e) {
            detailBatch();
        }
    }

    private class SearchAction extends AbstractAction {
        SearchAction() {
            EntityFrame.icon(this, "SEARCH", "find");
        }

        public void actionPerformed(ActionEvent e) {
            // No search starts while the worker is busy or while edits in progress cannot be
            // posted.
            if (!worker.isIdle() || !postEdits()) {
                return;
            }
            final Object key;
            try {
                key = buildSearchKey();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(MasterDetailFrame.this, ExceptionFormat.format(ex), getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // An empty search key leaves mono mode and reloads the plain list.
            if (key == null) {
                searchKey = null;
                refreshAction.actionPerformed(e);
                return;
            }
            // The discard prompt appears only once the key was built, so an invalid search does
            // not ask first.
            if (isModified() && !discard()) {
                return;
            }
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object entity = fetchEntity(key);
                    validateSearch(entity);
                    return entity;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object entity) {
                    worker.setHook(null);
                    // The header is the first record set, or the single one when the entity has no
                    // details.
                    RecordSet header = entity instanceof RecordSet[] ? ((RecordSet[]) entity)[0] : (RecordSet) entity;
                    boolean was = masterLoading;
                    masterLoading = true;
                    try {
                        cancelChanges();
                        // The master is replaced by the found header alone, then loadEntity writes
                        // that row and the details.
                        DataSetHelper.loadFromRecordSet(masterDataSet, header);
                        loadEntity(entity);
                        loadedRow = masterDataSet.getInternalRow();
                        // Mono mode starts only after the entity loaded without an exception.
                        searchKey = key;
                    } finally {
                        masterLoading = was;
                    }
                    setModified(false);
                    // The inherited navigation is called directly, because the entity is already
                    // in place and nothing needs to be fetched.
                    MasterDetailFrame.super.navigated();
                }
            });
            worker.start();
        }
    }
}
