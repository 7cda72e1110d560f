package com.jalratro.econnect.dataformat;

import java.util.ArrayList;

/**
 * Changes to records: each entry has the record id it came from, a state (1 added, 2 modified,
 * 3 deleted; 0 marks an entry to leave alone), the new record and the old one (null for an
 * added record; for a deleted record the new record holds the values it was deleted with).
 * Every append is an entry of its own: the parts append several entries under one id (often 0),
 * and the platform's own change capture gives each row one entry.
 */
public class DeltaRecordSet extends RecordSet {
	private static final long serialVersionUID = 1L;

	private ArrayList<Record> olds = new ArrayList<Record>();
	private ArrayList<Integer> states = new ArrayList<Integer>();

	public DeltaRecordSet() {
	}

	public DeltaRecordSet(RecordFormat format) {
		super(format);
	}

	public void clear() {
		super.clear();
		olds.clear();
		states.clear();
	}

	public Record getNewRecord(int index) {
		return records.get(index);
	}

	public Record getOldRecord(int index) {
		return olds.get(index);
	}

	public int getState(int index) {
		return states.get(index);
	}

	public void setState(int index, int state) {
		states.set(index, state);
	}

	/** An added entry with an empty record (or the given record) and a new id. */
	public Record insert(Record record, int index) {
		record = own(record == null ? new Record(format) : record, nextId++);
		records.add(index, record);
		olds.add(index, null);
		states.add(index, 1);
		return record;
	}

	/** Adds an entry; a null newRecord of a delete is the old one. */
	public void append(int id, int state, Record newRecord, Record oldRecord) {
		if (newRecord == null && oldRecord != null) {
			newRecord = (Record) oldRecord.clone();
		}
		if (format.fieldCount() == 0 && newRecord != null) {
			format = newRecord.format;
		}
		newRecord = own(newRecord, id);
		nextId = Math.max(nextId, id + 1);
		records.add(newRecord);
		olds.add(oldRecord);
		states.add(state);
	}

	private Record own(Record r, int id) {
		if (r.owner != null && r.owner != this) {
			r = (Record) r.clone();
		}
		r.owner = this;
		r.id = id;
		return r;
	}

	public void delete(int index) {
		records.remove(index);
		olds.remove(index);
		states.remove(index);
	}

	/** The new records of the entries that are not deletes, as an unchanged record set. */
	public RecordSet getNewRecordSet() {
		RecordSet rs = new RecordSet(format);
		for (int i = 0; i < records.size(); i++) {
			if (states.get(i) != 3) {
				rs.load((Record) records.get(i).clone());
			}
		}
		return rs;
	}

	public Object clone() {
		DeltaRecordSet c = (DeltaRecordSet) super.clone();
		c.states = new ArrayList<Integer>(states);
		c.olds = new ArrayList<Record>();
		for (Record r : olds) {
			c.olds.add(r == null ? null : (Record) r.clone());
		}
		return c;
	}
}
