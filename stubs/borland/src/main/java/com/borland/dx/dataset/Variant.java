// Stand-in for Borland DataExpress: a typed value holder, written from the project's callers.
package com.borland.dx.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * One value with its data type. The type constants are the numbers the callers use (16 for
 * strings, 10 for decimals, 13 for dates, 15 for timestamps, 11 for booleans, 17 for objects).
 * A null value is either unassigned (never set) or assigned null (set to null on purpose).
 */
public class Variant implements Serializable, Comparable<Variant> {
	public static final int UNASSIGNED_NULL = 0;
	public static final int ASSIGNED_NULL = 1;
	public static final int BYTE = 2;
	public static final int SHORT = 3;
	public static final int INT = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;
	public static final int BIGDECIMAL = 10;
	public static final int BOOLEAN = 11;
	public static final int INPUTSTREAM = 12;
	public static final int DATE = 13;
	public static final int TIME = 14;
	public static final int TIMESTAMP = 15;
	public static final int STRING = 16;
	public static final int OBJECT = 17;
	public static final int BYTE_ARRAY = 18;

	private int type;
	private Object value;
	private int nullType = UNASSIGNED_NULL;

	public Variant() {
		this(UNASSIGNED_NULL);
	}

	public Variant(int type) {
		this.type = type;
	}

	/** The data type of this variant (ASSIGNED_NULL or UNASSIGNED_NULL when typeless and null). */
	public int getType() {
		return value == null && type < BYTE ? nullType : type;
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean isAssignedNull() {
		return value == null && nullType == ASSIGNED_NULL;
	}

	/** Makes the value null; nullType is ASSIGNED_NULL or UNASSIGNED_NULL. */
	public void setNull(int nullType) {
		value = null;
		this.nullType = nullType == UNASSIGNED_NULL ? UNASSIGNED_NULL : ASSIGNED_NULL;
	}

	public void setAssignedNull() {
		setNull(ASSIGNED_NULL);
	}

	public void setUnassignedNull() {
		setNull(UNASSIGNED_NULL);
	}

	private void put(int t, Object v) {
		type = t;
		value = v;
		nullType = ASSIGNED_NULL;
	}

	public void setString(String v) { put(STRING, v); }
	public void setBigDecimal(BigDecimal v) { put(BIGDECIMAL, v); }
	public void setDate(Date v) { put(DATE, v); }
	public void setDate(long millis) { put(DATE, new Date(millis)); }
	public void setTime(Time v) { put(TIME, v); }
	public void setTimestamp(Timestamp v) { put(TIMESTAMP, v); }
	public void setTimestamp(long millis) { put(TIMESTAMP, new Timestamp(millis)); }
	public void setBoolean(boolean v) { put(BOOLEAN, v); }
	public void setInt(int v) { put(INT, v); }
	public void setLong(long v) { put(LONG, v); }
	public void setDouble(double v) { put(DOUBLE, v); }
	public void setByteArray(byte[] v, int length) { put(BYTE_ARRAY, v == null ? null : Arrays.copyOf(v, length)); }
	public void setObject(Object v) { put(OBJECT, v); }

	/** Copies the type and value of another variant. */
	public void setVariant(Variant v) {
		type = v.type;
		value = v.value;
		nullType = v.nullType;
	}

	/** Stores o converted to the given data type. */
	public void setAsObject(Object o, int type) {
		if (o == null) {
			this.type = type;
			setNull(ASSIGNED_NULL);
		} else
			put(type, convert(o, type));
	}

	public Object getAsObject() {
		return value;
	}

	public String getString() { return value == null ? "" : value instanceof String ? (String) value : toString(); }
	public BigDecimal getBigDecimal() { return (BigDecimal) convert(value, BIGDECIMAL); }
	public BigDecimal getAsBigDecimal() { return getBigDecimal(); }
	public Date getDate() { return (Date) convert(value, DATE); }
	public Time getTime() { return (Time) convert(value, TIME); }
	public Timestamp getTimestamp() { return (Timestamp) convert(value, TIMESTAMP); }
	public boolean getBoolean() { return Boolean.TRUE.equals(convert(value, BOOLEAN)); }
	public int getInt() { return value == null ? 0 : ((Number) convert(value, INT)).intValue(); }
	public long getLong() { return value == null ? 0 : ((Number) convert(value, LONG)).longValue(); }
	public double getDouble() { return value == null ? 0 : ((Number) convert(value, DOUBLE)).doubleValue(); }
	public byte[] getByteArray() { return (byte[]) convert(value, BYTE_ARRAY); }
	public Object getObject() { return value; }

	/**
	 * Converts a value to the Java class of a data type: numbers between each other, strings
	 * parsed, dates from any java.util.Date or millis. Throws IllegalArgumentException when the
	 * value cannot be converted.
	 */
	static Object convert(Object o, int type) {
		if (o == null)
			return null;
		try {
			switch (type) {
			case STRING:
				return o instanceof String ? o
					: o instanceof BigDecimal ? ((BigDecimal) o).toPlainString()
					: o instanceof byte[] ? new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8) : o.toString();
			case BIGDECIMAL:
				if (o instanceof BigDecimal)
					return o;
				if (o instanceof Double || o instanceof Float)
					return BigDecimal.valueOf(((Number) o).doubleValue());
				if (o instanceof Number)
					return BigDecimal.valueOf(((Number) o).longValue());
				if (o instanceof Boolean)
					return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
				return o.toString().trim().length() == 0 ? null : new BigDecimal(o.toString().trim());
			case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: {
				Number n = o instanceof Number ? (Number) o : (BigDecimal) convert(o, BIGDECIMAL);
				if (n == null)
					return null;
				switch (type) {
				case BYTE: return n.byteValue();
				case SHORT: return n.shortValue();
				case INT: return n.intValue();
				case LONG: return n.longValue();
				case FLOAT: return n.floatValue();
				default: return n.doubleValue();
				}
			}
			case BOOLEAN:
				if (o instanceof Boolean)
					return o;
				if (o instanceof Number)
					return ((Number) o).intValue() != 0;
				String s = o.toString().trim();
				return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("T") || s.equals("1") || s.equalsIgnoreCase("Y");
			case DATE:
				if (o instanceof Date)
					return o;
				return o instanceof String ? Date.valueOf(((String) o).trim().substring(0, 10)) : new Date(millis(o));
			case TIME:
				if (o instanceof Time)
					return o;
				if (o instanceof String) {
					String t = ((String) o).trim();
					return Time.valueOf(t.substring(t.indexOf(' ') + 1, Math.min(t.length(), t.indexOf(' ') + 9)));
				}
				return new Time(millis(o));
			case TIMESTAMP:
				if (o instanceof Timestamp)
					return o;
				if (o instanceof String) {
					String t = ((String) o).trim();
					return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
				}
				return new Timestamp(millis(o));
			case BYTE_ARRAY:
				return o instanceof byte[] ? o : o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			default:
				return o;
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Cannot convert " + o + " to type " + type, e);
		}
	}

	private static long millis(Object o) {
		return o instanceof java.util.Date ? ((java.util.Date) o).getTime() : ((Number) o).longValue();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Variant))
			return false;
		Variant v = (Variant) o;
		if (value == null || v.value == null)
			return value == v.value;
		return compareTo(v) == 0;
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().hashCode() : value.hashCode();
	}

	/** Orders nulls first, then by value; decimals compare by number, strings by text. */
	public int compareTo(Variant v) {
		return compareValues(value, v.value, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object a, Object b, boolean ignoreCase) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.compare((byte[]) a, (byte[]) b);
		if (a instanceof Number && b instanceof Number)
			return ((BigDecimal) convert(a, BIGDECIMAL)).compareTo((BigDecimal) convert(b, BIGDECIMAL));
		if (a instanceof java.util.Date && b instanceof java.util.Date)
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		if (a instanceof String || b instanceof String) {
			String x = convert(a, STRING).toString(), y = convert(b, STRING).toString();
			return ignoreCase ? x.compareToIgnoreCase(y) : x.compareTo(y);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	@Override
	public String toString() {
		if (value == null)
			return "";
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof byte[])
			return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
		return value.toString();
	}
}
