/*
 * Collects a data set's pending changes into a DeltaRecordSet through DataSetHelper and hands it
 * to the DeltaRecordSetWriter, either on the calling thread or as the worker's background job. The
 * shared finishing step, resolved, copies any returned values into the rows, then clears pending
 * status and ends the resolution. Every path that succeeds, including an empty change set, ends
 * with resetPendingStatus followed by endResolution.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.Resolver;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;

/**
 * Saves the pending changes of a data set through a DeltaRecordSetWriter when the data set's
 * changes are saved. The writer runs on the worker's thread; back on the event thread the values
 * the server returned are written into the rows and the changes become the stored state. A failed
 * save leaves the changes pending (the worker shows the failure).
 */
public class DeltaRecordSetResolver extends Resolver {
    private final DeltaRecordSetWriter writer;
    private final WireWorker worker;

    public DeltaRecordSetResolver(DeltaRecordSetWriter writer, WireWorker worker) {
        this.writer = writer;
        this.worker = worker;
    }

    public void resolveData(DataSet dataSet) {
        final StorageDataSet storage = DataSetHelper.storageOf(dataSet);
        final DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(storage, delta);
        // With no changed rows the writer is never called; the flags are still reset and
        // resolution ended so the save completes normally.
        if (delta.recordCount() == 0) {
            storage.resetPendingStatus(true);
            ProviderHelp.endResolution(storage);
            return;
        }
        // Without a worker the write and the backfill run at once on the calling thread. Runtime
        // exceptions pass through unchanged, and checked ones are wrapped in
        // IllegalStateException.
        if (worker == null) {
            try {
                resolved(storage, writer.write(delta));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return;
        }
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                return writer.write(delta);
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself before applying the result, so the worker, which may be
                // given other jobs, does not keep this hook.
                worker.setHook(null);
                resolved(storage, (DeltaRecordSet) result);
            }
        });
        worker.start();
    }

    /**
     * A null result means the server sent nothing back, so only the pending flags are cleared.
     * Status is reset before endResolution is called.
     */
    private static void resolved(StorageDataSet storage, DeltaRecordSet result) {
        if (result != null) {
            DataSetHelper.backfillFromDeltaRecordSet(storage, result);
        }
        storage.resetPendingStatus(true);
        ProviderHelp.endResolution(storage);
    }
}
