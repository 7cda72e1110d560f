// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/** Read and write access to the values of one row; values are converted to the column's type. */
public abstract class ReadWriteRow extends ReadRow {
	/**
	 * Writes the value of column i. notify is true for the ordinary setters, which let a data set
	 * run its column listeners; loading and copying pass false.
	 */
	abstract void store(int i, Object value, boolean notify);

	public void setString(String name, String v) { store(ordinal(name), v, true); }
	public void setString(int i, String v) { store(i, v, true); }
	public void setBigDecimal(String name, BigDecimal v) { store(ordinal(name), v, true); }
	public void setBigDecimal(int i, BigDecimal v) { store(i, v, true); }
	public void setDate(String name, Date v) { store(ordinal(name), v, true); }
	public void setDate(String name, long millis) { store(ordinal(name), new Date(millis), true); }
	public void setTime(String name, Time v) { store(ordinal(name), v, true); }
	public void setTime(String name, long millis) { store(ordinal(name), new Time(millis), true); }
	public void setTimestamp(String name, Timestamp v) { store(ordinal(name), v, true); }
	public void setTimestamp(String name, long millis) { store(ordinal(name), new Timestamp(millis), true); }
	public void setBoolean(String name, boolean v) { store(ordinal(name), v, true); }
	public void setInt(String name, int v) { store(ordinal(name), v, true); }
	public void setLong(String name, long v) { store(ordinal(name), v, true); }
	public void setDouble(String name, double v) { store(ordinal(name), v, true); }
	public void setObject(String name, Object v) { store(ordinal(name), v, true); }
	public void setAssignedNull(String name) { store(ordinal(name), null, true); }
	public void setAssignedNull(int i) { store(i, null, true); }
	/**
	 * Stores the same plain null as setAssignedNull, so the two cannot be told apart here, unlike
	 * DataExpress, which keeps an unassigned null apart from an assigned one.
	 */
	public void setUnassignedNull(String name) { store(ordinal(name), null, true); }

	public void setByteArray(String name, byte[] v, int length) {
		store(ordinal(name), v == null ? null : Arrays.copyOf(v, length), true);
	}

	/** Reads the stream to its end into the (binary) column. */
	public void setInputStream(String name, InputStream in) {
		try {
			store(ordinal(name), in == null ? null : in.readAllBytes(), true);
		} catch (IOException e) {
			throw new DataSetException(e.getMessage(), e);
		}
	}

	public void setVariant(String name, Variant v) { store(ordinal(name), v.getAsObject(), true); }
	public void setVariant(int i, Variant v) { store(i, v.getAsObject(), true); }

	/** The value converted to the type of column i. */
	final Object typed(int i, Object value) {
		return Variant.convert(value, columnArray()[i].getDataType());
	}
}
