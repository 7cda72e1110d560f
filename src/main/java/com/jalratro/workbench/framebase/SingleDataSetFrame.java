/*
 * Edits the rows of one StorageDataSet shown in the list table, and saves them to the entity as
 * one delta of inserted, changed and deleted rows. Listeners on the data set report moves to
 * navigated() and edits to changed(), and send every added or updated row through validateData
 * unless loading is set. save() builds the delta and runs flushEntity on the worker thread, then
 * its hook copies the server's values back and clears the pending status. The shared loading flag
 * is raised by loadEntity and the save hook while they write server data, so validation skips
 * those rows; each restores its earlier value.
 */
package com.jalratro.workbench.framebase;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * A screen that edits the rows of one data set in its list: the rows are read with the entity's
 * list() and saved together, as one delta of new, changed and deleted rows, with its flush().
 * validateData() checks every row the user adds or changes.
 */
public class SingleDataSetFrame extends EntityFrame {
    /** The rows of the list; a screen sets its columns. */
    protected StorageDataSet dataSet = new StorageDataSet();
    /** The spread (pivot) view the list shows instead of dataSet, while set. */
    protected TdDataSet tdDataSet;

    public SingleDataSetFrame() {
        listTable.setDataSet(dataSet);
        mainPane.setRightComponent(inletPanel);
        mainPane.setResizeWeight(1);
        getContentPane().add(mainPane, BorderLayout.CENTER);
        // Every row move calls navigated(), so whatever it does tracks the current row.
        dataSet.addNavigationListener(e -> navigated());
        // Cell edits, inserts and deletes all mark the screen as changed; adds and updates are
        // also checked by validateData below.
        dataSet.addColumnChangeListener(new ColumnChangeAdapter() {
            public void changed(DataSet ds, Column column, Variant value) {
                SingleDataSetFrame.this.changed();
            }
        });
        dataSet.addEditListener(new EditAdapter() {
            public void inserted(DataSet ds) {
                SingleDataSetFrame.this.changed();
            }

            public void adding(DataSet ds, ReadWriteRow row) throws Exception {
                // An exception from validateData refuses the row; rows written while loading is
                // true come from the server and are not checked.
                if (!loading) {
                    validateData(row, null);
                }
            }

            public void updating(DataSet ds, ReadWriteRow row, ReadRow oldRow) throws Exception {
                if (!loading) {
                    validateData(row, oldRow);
                }
            }

            public void deleted(DataSet ds) {
                SingleDataSetFrame.this.changed();
            }
        });
    }

    // ------------------------------------------------------------------ hooks

    /** Checks a row the user added (oldRow null) or changed; throws to refuse it. */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    }

    /**
     * Whether the changes are saved with flushEntity(): by default when the screen writes its own
     * flushEntity or the entity is EntityFlushable.
     */
    protected boolean isEntityFlushable() {
        // Walks from the runtime class up to, but not including, this class, so the default
        // flushEntity here never counts; any declared method named flushEntity counts, whatever
        // its parameters.
        for (Class<?> c = getClass(); c != SingleDataSetFrame.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("flushEntity")) {
                    return true;
                }
            }
        }
        // Without an override, a null entityClass or one not implementing EntityFlushable gives
        // false, and save() then does nothing.
        return entityClass != null && EntityFlushable.class.isAssignableFrom(entityClass);
    }

    /**
     * Saves the changes (a DeltaRecordSet) on the worker thread: by default the entity's
     * flush(delta, result, message). Returns the server's resulting delta (values it assigned) or null.
     */
    protected Object flushEntity(Object delta) throws Exception {
        VariantHolder<Object> result = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        // A false return turns the server's message into a RemoteException, so the worker fails
        // instead of handing the hook a result.
        if (!((EntityFlushable) stub()).flush(delta, result, message)) {
            throw new RemoteException(message.value);
        }
        return result.value;
    }

    /**
     * Puts the values of a record set's first record (as read from the server) into the current
     * row, as its stored values.
     */
    protected void loadEntity(Object entity) {
        RecordSet records = (RecordSet) entity;
        // Nothing is loaded when there is no record or no current row to fill.
        if (records == null || records.recordCount() == 0 || dataSet.isEmpty()) {
            return;
        }
        // The earlier value is kept so that a nested load does not clear a flag set by its caller.
        boolean was = loading;
        loading = true;
        try {
            DataSetHelper.loadRowFromRecord(dataSet, records.getRecord(0));
            // Post writes the values into the row; mergeChanges(false) then keeps them as stored
            // values, not as pending edits for the next save.
            dataSet.post();
            dataSet.mergeChanges(false);
        } finally {
            loading = was;
        }
    }

    // ------------------------------------------------------------------ EntityFrame

    DataSet listDataSet() {
        return dataSet;
    }

    DataSet[] dataSets() {
        return new DataSet[] { dataSet };
    }

    Component workArea() {
        return mainPane;
    }

    void loadList(Object result) {
        DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result);
    }

    void insert() {
        // Moving to the last row first makes insertRow(false) add the new row after it, at the end
        // of the list.
        dataSet.last();
        dataSet.insertRow(false);
        afterInsert();
        showStatus();
        listTable.requestFocusInWindow();
    }

    void delete() {
        dataSet.deleteRow();
        changed();
        showStatus();
    }

    void cancelChanges() {
        dataSet.reset();
    }

    void save() {
        // With no way to flush, the call returns silently and the modified flag stays set.
        if (!isEntityFlushable()) {
            return;
        }
        final DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta);
        // With no pending rows, the server is not called; the screen is just marked saved.
        if (delta.recordCount() == 0) {
            setModified(false);
            afterSave();
            return;
        }
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // Runs on the worker thread; the delta is wrapped by withStructure before
                // flushEntity sends it.
                return flushEntity(withStructure(delta, 0, new TransientRecordSet(),
                        new RecordSet[] { new TransientRecordSet() }));
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself first, so it runs only for this save and not after a
                // later worker start.
                worker.setHook(null);
                boolean was = loading;
                loading = true;
                try {
                    // Only a DeltaRecordSet result is copied back; a null result, as from a flush
                    // that returned nothing, goes straight to clearing the pending status.
                    if (result instanceof DeltaRecordSet) {
                        DataSetHelper.backfillFromDeltaRecordSet(dataSet, (DeltaRecordSet) result);
                    }
                    // Marks every row as saved, so the next save's delta holds only later edits.
                    dataSet.resetPendingStatus(true);
                } finally {
                    loading = was;
                }
                setModified(false);
                afterSave();
                showStatus();
            }
        });
        worker.start();
    }
}
