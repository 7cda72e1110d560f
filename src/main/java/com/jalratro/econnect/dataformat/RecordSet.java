/*
 * Keeps an ordered list of records of one format and, while tracing, the loaded records removed
 * since the last accept. Every record that enters through insert, append or load is adopted: it
 * gets this set as owner and the next id from a counter, and when tracing is off it also gets a
 * snapshot of its values as its original. A record with no original counts as added. applyUpdates,
 * saveToDeltaRecordSet and backfillFromDeltaRecordSet read and reset this state, and locate
 * compares values after converting them with the field formats.
 */
package com.jalratro.econnect.dataformat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Records of one format. While tracing (the default) the set keeps track of its changes since the
 * rows were loaded or last accepted: appended records, records whose values differ from their
 * loaded ones and deleted records. {@link RecordSetHelper#saveToDeltaRecordSet} turns them into a
 * {@link DeltaRecordSet}. With tracing off, appends and edits count as loaded rows.
 */
public class RecordSet implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Options of locate (the values of com.borland.dx.dataset.Locate). */
	public static final int CASE_INSENSITIVE = 1, PRIOR = 4, PARTIAL = 8, LAST = 16;

	protected RecordFormat format;
	protected ArrayList<Record> records = new ArrayList<Record>();
	protected ArrayList<Record> deleted = new ArrayList<Record>();
	boolean trace = true;
	/**
	 * The next record id. clear never resets it, so ids stay unique for the life of the set and
	 * its clones, which backfillFromDeltaRecordSet relies on to match delta entries to records.
	 */
	int nextId;
	/**
	 * Transient, so it is null after deserialization.
	 */
	private transient Record current;
	private HashMap<String, Index> indexes;

	public RecordSet() {
		this(new RecordFormat("@"));
	}

	public RecordSet(RecordFormat format) {
		this.format = format;
	}

	public RecordFormat getFormat() {
		return format;
	}

	/** Removes every record and forgets all changes. */
	public void clear() {
		records.clear();
		deleted.clear();
		current = null;
		indexes = null;
	}

	/** Removes every record and takes the given format. */
	public void clear(RecordFormat format) {
		clear();
		this.format = format;
	}

	public int recordCount() {
		return records.size();
	}

	public Record getRecord(int index) {
		return records.get(index);
	}

	/** The id of a record: given when it enters the set, unique within the set. */
	public int getRecordId(int index) {
		return records.get(index).id;
	}

	/** The record with the given id, or null. */
	public Record getRecordById(int id) {
		for (Record r : records) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	public void deleteById(int id) {
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).id == id) {
				delete(i);
				return;
			}
		}
	}

	public boolean getTrace() {
		return trace;
	}

	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	/** Appends an empty record and returns it. */
	public Record append() {
		return insert(new Record(format), records.size());
	}

	/** Appends the given record (its values are copied by field name when its format differs). */
	public Record append(Record record) {
		return insert(record, records.size());
	}

	/** Inserts an empty record at the index and returns it. */
	public Record insert(int index) {
		return insert(new Record(format), index);
	}

	/** The record appended or inserted last (null after it was deleted). */
	public Record getCurrentRecord() {
		return current;
	}

	public Record insert(Record record, int index) {
		// A record of another format object is copied into a new record of this format, and the
		// copy is what gets stored and returned; the caller's own record stays outside the set.
		if (record.format != format) {
			Record r = new Record(format);
			r.copyFrom(record, null);
			record = r;
		}
		adopt(record);
		records.add(index, record);
		return record;
	}

	void adopt(Record record) {
		record.owner = this;
		record.id = nextId++;
		// While tracing, a null original marks the record as added; with tracing off, the snapshot
		// makes it look unchanged from the start.
		record.original = trace ? null : record.values.clone();
		current = record;
	}

	/** Adds a record as loaded (unchanged) whatever the tracing. */
	void load(Record record) {
		adopt(record);
		record.applyUpdates();
		records.add(record);
	}

	/** Removes a record; in a tracing set a loaded record is remembered as deleted. */
	public void delete(int index) {
		Record r = records.remove(index);
		// Only records that had an original are kept for saveToDeltaRecordSet to report; a record
		// added since the last accept just disappears.
		if (trace && r.original != null) {
			deleted.add(r);
		}
		if (r == current) {
			current = null;
		}
	}

	/** Posts the record appended last. */
	public void post() {
		if (current != null) {
			current.post();
		}
	}

	/** Accepts all changes: every record counts as loaded, deleted records are forgotten. */
	public void applyUpdates() {
		deleted.clear();
		for (Record r : records) {
			r.applyUpdates();
		}
	}

	public int locate(int start, String field, Object value, int options) {
		return locate(start, new String[] { field }, new Object[] { value }, options);
	}

	/**
	 * The index of the first record from start (going backwards with PRIOR or LAST) whose fields
	 * equal the values, or -1. CASE_INSENSITIVE compares text ignoring case; PARTIAL lets the last
	 * text value match the start of the field.
	 */
	public int locate(int start, String[] fields, Object[] values, int options) {
		int[] pos = new int[fields.length];
		for (int k = 0; k < fields.length; k++) {
			pos[k] = format.indexOf(fields[k]);
			if (pos[k] < 0) {
				return -1;
			}
		}
		boolean back = (options & (PRIOR | LAST)) != 0;
		// LAST starts at the last record whatever start is, PRIOR clamps start down to the last
		// record, and forward search clamps it up to 0. With 5 records, start 7 with PRIOR gives
		// 4, and start -2 going forward gives 0.
		int from = (options & LAST) != 0 ? records.size() - 1 : back ? Math.min(start, records.size() - 1)
				: Math.max(start, 0);
		for (int i = from; back ? i >= 0 : i < records.size(); i += back ? -1 : 1) {
			Record r = records.get(i);
			boolean match = true;
			for (int k = 0; k < fields.length && match; k++) {
				// The wanted value is first converted with the field's format, so an Integer 5
				// matches a NUMBER value of 5.00 through compareTo.
				match = matches(r.get(pos[k]), format.getField(pos[k]).convert(values[k]), options,
						k == fields.length - 1);
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}

	private static boolean matches(Object v, Object wanted, int options, boolean last) {
		if (v instanceof String && wanted instanceof String) {
			String a = (String) v, b = (String) wanted;
			if ((options & CASE_INSENSITIVE) != 0) {
				// Case folding uses toUpperCase with the default locale.
				a = a.toUpperCase();
				b = b.toUpperCase();
			}
			return last && (options & PARTIAL) != 0 ? a.startsWith(b) : a.equals(b);
		}
		if (v instanceof BigDecimal && wanted instanceof BigDecimal) {
			return ((BigDecimal) v).compareTo((BigDecimal) wanted) == 0;
		}
		return Record.same(v, wanted);
	}

	/** Builds the index on this set and keeps it under the name. */
	public void addIndex(String name, Index index) {
		// The index is built here, once, from the records present at this call.
		index.build(this);
		if (indexes == null) {
			indexes = new HashMap<String, Index>();
		}
		indexes.put(name, index);
	}

	public Index getIndex(String name) {
		return indexes == null ? null : indexes.get(name);
	}

	/** A deep copy with the same records, changes and tracing. */
	public Object clone() {
		try {
			// super.clone copies format, trace and nextId, so the copy shares the format object
			// and goes on numbering where the original stopped; record ids are copied over
			// explicitly.
			RecordSet c = (RecordSet) super.clone();
			c.records = new ArrayList<Record>();
			c.deleted = new ArrayList<Record>();
			c.indexes = null;
			c.current = null;
			for (Record r : records) {
				Record x = (Record) r.clone();
				x.owner = c;
				x.id = r.id;
				c.records.add(x);
			}
			for (Record r : deleted) {
				Record x = (Record) r.clone();
				x.id = r.id;
				c.deleted.add(x);
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Records that are read back point at this set again; deleted records are not touched.
		for (Record r : records) {
			r.owner = this;
		}
	}
}
