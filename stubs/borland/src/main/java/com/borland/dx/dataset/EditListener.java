// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told about row edits: the -ing methods run before the change and may throw to refuse it, the
 * -ed methods after it.
 */
public interface EditListener extends EventListener {
	void inserting(DataSet dataSet) throws Exception;

	void inserted(DataSet dataSet);

	void modifying(DataSet dataSet) throws Exception;

	void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception;

	void added(DataSet dataSet);

	void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception;

	void updated(DataSet dataSet);

	void deleting(DataSet dataSet) throws Exception;

	void deleted(DataSet dataSet);
}
