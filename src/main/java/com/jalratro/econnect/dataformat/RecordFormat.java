/*
 * Holds a named, ordered list of field formats and finds a field's position by name. Positions
 * that are found are cached in a transient map, which is rebuilt lazily, including after
 * deserialization.
 */
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** The ordered field formats of a record; records keep their values in the same order. */
public class RecordFormat implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String name;
	private ArrayList<RecordFieldFormat> fields = new ArrayList<RecordFieldFormat>();
	private transient HashMap<String, Integer> positions;

	public RecordFormat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void appendField(RecordFieldFormat field) {
		fields.add(field);
	}

	public void removeField(RecordFieldFormat field) {
		fields.remove(field);
		// Removal shifts later positions, so the whole cache is dropped; appends need no reset
		// because indexOf checks every cached hit before using it.
		positions = null;
	}

	public int fieldCount() {
		return fields.size();
	}

	/** The formats in field order (the list itself, not a copy). */
	public ArrayList<RecordFieldFormat> getFields() {
		return fields;
	}

	public RecordFieldFormat getField(int index) {
		return fields.get(index);
	}

	/** The format of the named field, or null when there is none. */
	public RecordFieldFormat getField(String fieldName) {
		int i = indexOf(fieldName);
		return i < 0 ? null : fields.get(i);
	}

	/** The position of the named field, or -1. Names may change after appending, so a cached
	 *  position is checked before it is trusted. */
	public int indexOf(String fieldName) {
		if (positions == null) {
			positions = new HashMap<String, Integer>();
		}
		Integer p = positions.get(fieldName);
		if (p != null && p < fields.size() && fieldName.equals(fields.get(p).getName())) {
			return p;
		}
		// On a miss the list is scanned and the first field with the name wins; names not found
		// are not cached, so each such call scans again.
		for (int i = 0; i < fields.size(); i++) {
			if (fieldName.equals(fields.get(i).getName())) {
				positions.put(fieldName, i);
				return i;
			}
		}
		return -1;
	}

	/** A deep copy: changing the copy's fields leaves this format alone. */
	public Object clone() {
		// The copy starts with an empty position cache.
		RecordFormat copy = new RecordFormat(name);
		for (RecordFieldFormat f : fields) {
			copy.fields.add((RecordFieldFormat) f.clone());
		}
		return copy;
	}
}
