/*
 * Callbacks for each row ResolveHelper saves, split by change kind so an implementation can take
 * over, reject or follow up inserts, updates and deletes separately.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;

/**
 * Told by ResolveHelper before it writes a row. Returning true means the listener has dealt with
 * the row itself and the helper leaves it alone; a DataException aborts the save. The after*
 * methods are told once the helper has written the row (not for rows a before* method took over).
 */
public interface ResolveListener {
	boolean beforeInsert(Record newRecord) throws DataException;

	/**
	 * Updates get both versions of the row, so an implementation can compare the stored values
	 * with the new ones before it decides.
	 */
	boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException;

	boolean beforeDelete(Record oldRecord) throws DataException;

	void afterInsert(Record newRecord) throws DataException;

	void afterUpdate(Record newRecord, Record oldRecord) throws DataException;

	void afterDelete(Record oldRecord) throws DataException;
}
