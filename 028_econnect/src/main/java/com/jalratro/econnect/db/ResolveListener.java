package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;

/**
 * Told by ResolveHelper before it writes a row. Returning true means the listener has dealt with
 * the row itself and the helper leaves it alone; a DataException aborts the save.
 */
public interface ResolveListener {
	boolean beforeInsert(Record newRecord) throws DataException;

	boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException;

	boolean beforeDelete(Record oldRecord) throws DataException;
}
