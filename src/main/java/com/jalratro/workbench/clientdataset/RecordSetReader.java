/*
 * Supplies the fetch step that RecordSetProvider runs when its data set is refreshed.
 */
package com.jalratro.workbench.clientdataset;

import com.jalratro.econnect.dataformat.RecordSet;

/** Reads the rows of a data set, on the worker thread of a RecordSetProvider. */
public interface RecordSetReader {
    RecordSet read() throws Exception;
}
