// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventObject;

/**
 * A change of a data set's rows. The id says which: ROW_ADDED (1), ROW_DELETED (2), ROW_CHANGED
 * (3, a value of one row, the row count stays) or DATA_CHANGED (4, the rows as a whole: load,
 * empty, sort, filter).
 */
public class DataChangeEvent extends EventObject {
	public static final int ROW_ADDED = 1;
	public static final int ROW_DELETED = 2;
	public static final int ROW_CHANGED = 3;
	public static final int DATA_CHANGED = 4;
	public static final int POST_ROW = 5;

	private final int id;
	private final int row;

	public DataChangeEvent(DataSet source, int id, int row) {
		super(source);
		this.id = id;
		this.row = row;
	}

	public int getID() {
		return id;
	}

	/** The row index the change is about, -1 for DATA_CHANGED. */
	public int getRowAffected() {
		return row;
	}

	public DataSet getDataSet() {
		return (DataSet) getSource();
	}
}
