/*
 * Loads rows into a StorageDataSet on refresh: provideData asks the RecordSetReader for a
 * RecordSet and passes it to DataSetHelper.loadFromRecordSet. This runs either inline or split
 * between the worker's background job and its completion hook. The enabled flag starts false, so
 * setEnabled(true) must be called before any refresh loads anything.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Provider;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;

/**
 * Fills a data set from a RecordSetReader when the data set is refreshed. With a worker the read
 * runs on the worker's thread and the rows are loaded on the event thread afterwards (a failure is
 * left to the worker, which shows it); without one the read runs at once. Nothing happens while
 * the provider is disabled, so a screen can enable it only once its lookup data is loaded.
 */
public class RecordSetProvider extends Provider {
    private final RecordSetReader reader;
    private final WireWorker worker;
    /**
     * Defaults to false; while false, provideData leaves the data set's current rows untouched.
     */
    private boolean enabled;

    public RecordSetProvider(RecordSetReader reader, WireWorker worker) {
        this.reader = reader;
        this.worker = worker;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void provideData(final StorageDataSet dataSet, boolean toOpen) {
        if (!enabled) {
            return;
        }
        // Inline path: runtime exceptions propagate unchanged, and checked exceptions from the
        // reader are wrapped in IllegalStateException.
        if (worker == null) {
            try {
                DataSetHelper.loadFromRecordSet(dataSet, reader.read());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return;
        }
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                return reader.read();
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // Clears the hook first so a later job on the same worker does not reload this
                // data set; the cast assumes the job returned the reader's RecordSet.
                worker.setHook(null);
                DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result);
            }
        });
        worker.start();
    }
}
