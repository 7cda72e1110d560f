// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import com.borland.dx.dataset.StorageDataSet.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * A second cursor over the rows of a StorageDataSet, with its own order, filter and current row;
 * edits through it change the shared rows. A row another data set is inserting is not shown until
 * it is posted. StorageDataSet.getInsertedRows/getUpdatedRows/
 * getDeletedRows make a view show only those rows (deleted rows can be read, not edited).
 */
public class DataSetView extends DataSet {
	static final int ALL = 0, INSERTED = 1, UPDATED = 2, DELETED = 3;

	private StorageDataSet storageDataSet;
	private int mode = ALL;

	public DataSetView() {
	}

	public StorageDataSet getStorageDataSet() {
		return storageDataSet;
	}

	public void setStorageDataSet(StorageDataSet storageDataSet) {
		show(storageDataSet, ALL);
	}

	void show(StorageDataSet s, int mode) {
		storageDataSet = s;
		this.mode = mode;
		editRow = null;
		buf = null;
		indexVersion = -1;
		cur = -1;
		rows();
		cur = index.isEmpty() ? -1 : 0;
	}

	StorageDataSet storage() {
		if (storageDataSet == null)
			throw new DataSetException("The view has no storage data set.");
		return storageDataSet;
	}

	List<Row> source() {
		StorageDataSet s = storage();
		if (mode == DELETED)
			return s.deleted;
		List<Row> out = new ArrayList<>();
		for (Row r : s.rows)
			if (mode == ALL ? r.posted || r == editRow : mode == INSERTED ? !r.loaded && r.posted : r.updated)
				out.add(r);
		return out;
	}

	void store(int i, Object value, boolean notify) {
		if (mode == DELETED)
			throw new DataSetException("Deleted rows cannot be changed.");
		super.store(i, value, notify);
	}

	void fireDataChanged(int id, int row, boolean controlsOnly) {
		super.fireDataChanged(id, row, controlsOnly);
		if (storageDataSet != null)
			storageDataSet.fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, controlsOnly);
	}
}
