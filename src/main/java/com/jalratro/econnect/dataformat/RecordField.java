/*
 * A view of one slot of a Record that stores only the record and the index. It reads and writes
 * through Record.get and set, so every write is converted by the field format and follows the
 * record's trace rules. Typed getters convert the stored value on read using RecordFieldFormat
 * helpers, while setters pass the value on unchanged for set to convert.
 */
package com.jalratro.econnect.dataformat;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

/** One field of a record: reads and writes the record's value, converting it as asked. */
public class RecordField {
	private final Record record;
	private final int index;

	RecordField(Record record, int index) {
		this.record = record;
		this.index = index;
	}

	public RecordFieldFormat getFormat() {
		return record.format.getField(index);
	}

	public Object getAsObject() {
		return record.get(index);
	}

	public void setAsObject(Object value) {
		record.set(index, value);
	}

	/** Equal to a field of the same value, or to that value itself (callers compare fields with plain values). */
	@Override
	public boolean equals(Object other) {
		// Uses Objects.equals, so BigDecimal 1.0 and 1.00 are not equal here, unlike in isSameAs.
		return java.util.Objects.equals(getAsObject(), other instanceof RecordField ? ((RecordField) other).getAsObject() : other);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(getAsObject());
	}

	public boolean isNull() {
		return record.get(index) == null;
	}

	/** Makes the value null. */
	public void clear() {
		record.set(index, null);
	}

	public void copyFrom(RecordField other) {
		record.set(index, other.getAsObject());
	}

	/** The value as text; an empty string for null. */
	public String getString() {
		Object v = record.get(index);
		return v == null ? "" : RecordFieldFormat.toText(v);
	}

	public void setString(String value) {
		record.set(index, value);
	}

	public BigDecimal getNumber() {
		Object v = record.get(index);
		return v == null ? null : RecordFieldFormat.toNumber(v);
	}

	public void setNumber(BigDecimal value) {
		record.set(index, value);
	}

	public java.sql.Date getDate() {
		Object v = record.get(index);
		// A stored java.sql.Date is returned as it is; other values are converted through
		// milliseconds.
		return v == null ? null : v instanceof java.sql.Date ? (java.sql.Date) v
				: new java.sql.Date(RecordFieldFormat.toMillis(v));
	}

	public void setDate(java.util.Date value) {
		record.set(index, value);
	}

	public Time getTime() {
		Object v = record.get(index);
		return v == null ? null : v instanceof Time ? (Time) v : new Time(RecordFieldFormat.toMillis(v));
	}

	public void setTime(java.util.Date value) {
		record.set(index, value);
	}

	public Timestamp getTimestamp() {
		Object v = record.get(index);
		return v == null ? null : v instanceof Timestamp ? (Timestamp) v
				: new Timestamp(RecordFieldFormat.toMillis(v));
	}

	public void setTimestamp(java.util.Date value) {
		record.set(index, value);
	}

	public byte[] getBinary() {
		Object v = record.get(index);
		// A value that is not binary is turned into text and encoded as UTF-8.
		return v == null ? null : v instanceof byte[] ? (byte[]) v
				: RecordFieldFormat.toText(v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public void setBinary(byte[] value) {
		record.set(index, value);
	}

	/** The value as a double (0 for null). */
	public double getDouble() {
		BigDecimal n = getNumber();
		// Null gives 0, so here a missing value cannot be told apart from zero.
		return n == null ? 0 : n.doubleValue();
	}

	/** The value as an int (0 for null). */
	public int getInt() {
		BigDecimal n = getNumber();
		// intValue drops the fraction, so 2.9 gives 2, and it keeps only the low 32 bits of large
		// values.
		return n == null ? 0 : n.intValue();
	}

	/** The field's value as loaded or last accepted, as text ("" for none). */
	public String getOldString() {
		// Reads original directly rather than through get; an added record or a slot past the end
		// of the original array gives "".
		Object v = record.original == null || index >= record.original.length ? null : record.original[index];
		return v == null ? "" : RecordFieldFormat.toText(v);
	}

	/** Whether the other field holds an equal value. */
	public boolean isSameAs(RecordField other) {
		// Uses same, so 1.0 and 1.00 match here even though equals says they differ.
		return Record.same(getAsObject(), other.getAsObject());
	}

	public String toString() {
		return getString();
	}
}
