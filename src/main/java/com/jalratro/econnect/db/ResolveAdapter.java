/*
 * Implements every ResolveListener callback as doing nothing, with each before method returning
 * false, so subclasses override only the callbacks they need.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;

/** A ResolveListener that lets the helper write every row; override what you need. */
public class ResolveAdapter implements ResolveListener {
	public boolean beforeInsert(Record newRecord) throws DataException {
		// false lets ResolveHelper write the row; true makes it skip the write and the matching
		// after callback.
		return false;
	}

	public boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException {
		return false;
	}

	public boolean beforeDelete(Record oldRecord) throws DataException {
		return false;
	}

	public void afterInsert(Record newRecord) throws DataException {
	}

	public void afterUpdate(Record newRecord, Record oldRecord) throws DataException {
	}

	public void afterDelete(Record oldRecord) throws DataException {
	}
}
