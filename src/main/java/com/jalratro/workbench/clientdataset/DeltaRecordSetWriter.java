/*
 * Supplies the save step that DeltaRecordSetResolver calls with the collected changes, either
 * directly or from its worker's job.
 */
package com.jalratro.workbench.clientdataset;

import com.jalratro.econnect.dataformat.DeltaRecordSet;

/**
 * Saves the changes of a data set, on the worker thread of a DeltaRecordSetResolver, and returns
 * the server's resulting delta (values it assigned), or null.
 */
public interface DeltaRecordSetWriter {
    DeltaRecordSet write(DeltaRecordSet deltaRecordSet) throws Exception;
}
