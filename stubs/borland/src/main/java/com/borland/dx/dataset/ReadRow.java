// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Read access to the values of one row by column name or ordinal. A null string reads as "", a
 * null boolean as false and a null number as 0 through getInt/getLong/getDouble; getBigDecimal
 * and the date getters return null.
 */
public abstract class ReadRow {
	/** The columns of this row in ordinal order. */
	abstract Column[] columnArray();

	/** The stored value of column i. */
	abstract Object value(int i);

	/** The ordinal of a column name (ignoring case), or -1. */
	int find(String name) {
		Column[] cs = columnArray();
		for (int i = 0; i < cs.length; i++)
			if (cs[i].getColumnName() != null && cs[i].getColumnName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	final int ordinal(String name) {
		int i = find(name);
		if (i < 0)
			throw new DataSetException("Column not found: " + name);
		return i;
	}

	public Column getColumn(String name) {
		return columnArray()[ordinal(name)];
	}

	public Column getColumn(int ordinal) {
		return columnArray()[ordinal];
	}

	/** The column of that name, or null. */
	public Column hasColumn(String name) {
		int i = name == null ? -1 : find(name);
		return i < 0 ? null : columnArray()[i];
	}

	public Column[] getColumns() {
		return columnArray().clone();
	}

	public int getColumnCount() {
		return columnArray().length;
	}

	public int columnCount() {
		return getColumnCount();
	}

	public boolean isNull(String name) { return value(ordinal(name)) == null; }
	public boolean isNull(int i) { return value(i) == null; }

	private Object as(int i, int type) {
		return Variant.convert(value(i), type);
	}

	public String getString(String name) { return getString(ordinal(name)); }
	public String getString(int i) { Object v = as(i, Variant.STRING); return v == null ? "" : (String) v; }
	public BigDecimal getBigDecimal(String name) { return getBigDecimal(ordinal(name)); }
	public BigDecimal getBigDecimal(int i) { return (BigDecimal) as(i, Variant.BIGDECIMAL); }
	public Date getDate(String name) { return getDate(ordinal(name)); }
	public Date getDate(int i) { return (Date) as(i, Variant.DATE); }
	public Time getTime(String name) { return getTime(ordinal(name)); }
	public Time getTime(int i) { return (Time) as(i, Variant.TIME); }
	public Timestamp getTimestamp(String name) { return getTimestamp(ordinal(name)); }
	public Timestamp getTimestamp(int i) { return (Timestamp) as(i, Variant.TIMESTAMP); }
	public boolean getBoolean(String name) { return getBoolean(ordinal(name)); }
	public boolean getBoolean(int i) { return Boolean.TRUE.equals(as(i, Variant.BOOLEAN)); }
	public int getInt(String name) { return getInt(ordinal(name)); }
	public int getInt(int i) { Object v = as(i, Variant.INT); return v == null ? 0 : (Integer) v; }
	public long getLong(String name) { return getLong(ordinal(name)); }
	public long getLong(int i) { Object v = as(i, Variant.LONG); return v == null ? 0 : (Long) v; }
	public double getDouble(String name) { return getDouble(ordinal(name)); }
	public double getDouble(int i) { Object v = as(i, Variant.DOUBLE); return v == null ? 0 : (Double) v; }
	public byte[] getByteArray(String name) { return getByteArray(ordinal(name)); }
	public byte[] getByteArray(int i) { Object v = as(i, Variant.BYTE_ARRAY); return v == null ? new byte[0] : (byte[]) v; }
	public Object getObject(String name) { return value(ordinal(name)); }
	public Object getObject(int i) { return value(i); }

	public void getVariant(String name, Variant v) {
		getVariant(ordinal(name), v);
	}

	/** Puts the value of column i, with the column's type, into v. */
	public void getVariant(int i, Variant v) {
		v.setAsObject(value(i), columnArray()[i].getDataType());
	}

	/** Copies the values of the columns that dest has too (by name) into dest. */
	public void copyTo(ReadWriteRow dest) {
		Column[] cs = columnArray();
		for (int i = 0; i < cs.length; i++) {
			int j = dest.find(cs[i].getColumnName());
			if (j >= 0)
				dest.store(j, value(i), false);
		}
	}
}
