// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.Arrays;

/**
 * A free-standing row with the structure of some or all columns of a data set: a key for locate,
 * a buffer for copying rows, the row of calculated values.
 */
public class DataRow extends ReadWriteRow {
	private final Column[] columns;
	private final Object[] values;
	/** The unassigned columns of the data set row this row shows (see DataSet.getBigDecimal). */
	java.util.BitSet unset;

	public DataRow(DataSet dataSet) {
		this(dataSet.columnArray());
	}

	public DataRow(DataSet dataSet, String columnName) {
		this(dataSet, new String[] { columnName });
	}

	public DataRow(DataSet dataSet, String[] columnNames) {
		this(Arrays.stream(columnNames).map(dataSet::getColumn).toArray(Column[]::new));
	}

	DataRow(Column[] columns) {
		this(columns, new Object[columns.length]);
	}

	/** A row over the given values array (shared, not copied). */
	DataRow(Column[] columns, Object[] values) {
		this.columns = columns;
		this.values = values;
	}

	Column[] columnArray() {
		return columns;
	}

	Object value(int i) {
		return i < values.length ? values[i] : null;
	}

	void store(int i, Object value, boolean notify) {
		values[i] = typed(i, value);
		if (unset != null)
			unset.clear(i);
	}

	/** Reads as the data set row it shows: an unassigned decimal value reads as 0. */
	@Override
	public java.math.BigDecimal getBigDecimal(int i) {
		java.math.BigDecimal v = super.getBigDecimal(i);
		return v == null && unset != null && unset.get(i) && columns[i].getCalcType() == CalcType.NO_CALC
				? java.math.BigDecimal.ZERO : v;
	}

	/** Copies the columns sourceColumns of source into the columns destColumns of dest. */
	public static void copyTo(String[] sourceColumns, ReadRow source, String[] destColumns, ReadWriteRow dest) {
		for (int i = 0; i < sourceColumns.length; i++)
			dest.store(dest.ordinal(destColumns[i]), source.value(source.ordinal(sourceColumns[i])), false);
	}
}
