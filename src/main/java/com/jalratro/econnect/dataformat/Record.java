/*
 * Holds the current values in one array and, once the record is loaded or accepted, a copy of them
 * in original. A missing original marks an added record, and values that differ from original mark
 * a modified one. Fields are reached through RecordField views that call back into get and set.
 * The owning set's trace flag decides whether an edit stays a pending change or is folded into
 * original at once.
 */
package com.jalratro.econnect.dataformat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * One row of values laid out by a {@link RecordFormat}. Besides its current values a record keeps
 * the values it had when it was loaded or last accepted ({@link #applyUpdates()}); a record with
 * no such values was added since. A record set compares the two to find its changes.
 */
public class Record implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	RecordFormat format;
	Object[] values;
	Object[] original;
	/**
	 * Transient, so a deserialized record belongs to no set and behaves as untraced.
	 */
	transient RecordSet owner;
	/**
	 * Stays -1 until a delta record set assigns an id; clone resets it.
	 */
	int id = -1;

	public Record(RecordFormat format) {
		this.format = format;
		this.values = new Object[format.fieldCount()];
	}

	public RecordFormat getFormat() {
		return format;
	}

	public int fieldCount() {
		return format.fieldCount();
	}

	/** The named field, or null when the format has no such field. */
	public RecordField getField(String name) {
		int i = format.indexOf(name);
		return i < 0 ? null : new RecordField(this, i);
	}

	public RecordField getField(int index) {
		if (index < 0 || index >= format.fieldCount()) {
			throw new IndexOutOfBoundsException("field " + index);
		}
		return new RecordField(this, index);
	}

	/** The fields in format order. */
	public ArrayList<RecordField> getFields() {
		ArrayList<RecordField> fields = new ArrayList<RecordField>();
		for (int i = 0; i < format.fieldCount(); i++) {
			fields.add(new RecordField(this, i));
		}
		return fields;
	}

	Object get(int i) {
		// A slot beyond the end of the array reads as null.
		return i < values.length ? values[i] : null;
	}

	void set(int i, Object v) {
		// The field's format converts the value first, so the converted form is what is stored and
		// compared.
		v = format.getField(i).convert(v);
		values = fit(values);
		values[i] = v;
		// Outside tracing, edits are part of what the record holds, not changes.
		if (original != null && owner != null && !owner.trace) {
			// An added record has no original and stays added.
			original = fit(original);
			original[i] = v;
		}
	}

	private Object[] fit(Object[] a) {
		int n = format.fieldCount();
		// Pads with nulls up to the format's field count; a longer array is returned unchanged.
		return a.length >= n ? a : Arrays.copyOf(a, n);
	}

	/**
	 * Ends an edit. A record that is not in a tracing record set takes its values as its own, so
	 * it counts as unchanged; in a tracing set the edit stays a pending change.
	 */
	public void post() {
		if (owner == null || !owner.trace) {
			applyUpdates();
		}
	}

	/** Accepts the current values: the record counts as loaded and unchanged from now on. */
	public void applyUpdates() {
		values = fit(values);
		// original is a separate copy, so later edits to values show up as changes.
		original = values.clone();
	}

	boolean isAdded() {
		return original == null;
	}

	boolean isModified() {
		// An added record is never reported as modified; isAdded covers that case.
		if (original == null) {
			return false;
		}
		for (int i = 0; i < format.fieldCount(); i++) {
			// Values are compared with same, so 1.0 and 1.00 count as equal.
			if (!same(get(i), i < original.length ? original[i] : null)) {
				return true;
			}
		}
		return false;
	}

	/** The record as it was loaded or last accepted (for an added record, as it is now). */
	Record originalRecord() {
		Record r = new Record(format);
		// The copy gets an original of its own, so it counts as loaded and unmodified, and it
		// keeps this record's id.
		r.values = fit(original == null ? values.clone() : original.clone());
		r.original = r.values.clone();
		r.id = id;
		return r;
	}

	static boolean same(Object a, Object b) {
		// Two nulls are the same; null against a value is not.
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			// compareTo ignores scale, whereas equals would call 1.0 and 1.00 different.
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			// Byte arrays compare by content, since equals would compare identity.
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a.equals(b);
	}

	/**
	 * Copies values from source. A map entry names, for a field of this record, the source field
	 * to read (a null entry leaves the field alone); other fields read the source field of the
	 * same name. Fields the source lacks are left alone.
	 */
	public void copyFrom(Record source, Map map) {
		for (int i = 0; i < format.fieldCount(); i++) {
			String name = format.getField(i).getName();
			// containsKey is checked rather than get, so a key mapped to null can skip a field.
			// The map {"A": "B"} fills A from source field B, and {"A": null} leaves A alone.
			if (map != null && map.containsKey(name)) {
				if (map.get(name) == null) {
					continue;
				}
				name = map.get(name).toString();
			}
			RecordField f = source.getField(name);
			if (f != null) {
				set(i, f.getAsObject());
			}
		}
	}

	/** Copies values into target, with the map read as in {@link #copyFrom(Record, Map)} (its
	 *  keys are this record's fields, its values the target's). */
	public void copyTo(Record target, Map map) {
		for (int i = 0; i < format.fieldCount(); i++) {
			String name = format.getField(i).getName();
			if (map != null && map.containsKey(name)) {
				if (map.get(name) == null) {
					continue;
				}
				name = map.get(name).toString();
			}
			RecordField f = target.getField(name);
			if (f != null) {
				// Goes through the target's field, so the value is converted to the target's
				// format.
				f.setAsObject(get(i));
			}
		}
	}

	/** A copy with the same format, values and change state, belonging to no record set. */
	public Object clone() {
		try {
			Record r = (Record) super.clone();
			r.values = values.clone();
			r.original = original == null ? null : original.clone();
			// Owner and id are reset so the clone can join another set without taking this record
			// out of its own.
			r.owner = null;
			r.id = -1;
			return r;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** The values in serialized form, to be read back with {@link #setBytes(byte[])} into a
	 *  record of the same format. */
	public byte[] getBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Padded to the field count so that the array read back has every slot.
			out.writeObject(fit(values));
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBytes(byte[] bytes) {
		try {
			// Only values are replaced and original is left untouched, so in a loaded record the
			// new values show up as changes. A stream that does not hold an Object array throws
			// ClassCastException.
			values = fit((Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < format.fieldCount(); i++) {
			s.append(i == 0 ? "" : ", ").append(format.getField(i).getName()).append('=').append(get(i));
		}
		return s.append('}').toString();
	}
}
