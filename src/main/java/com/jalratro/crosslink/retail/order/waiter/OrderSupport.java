/*
 * Static helpers shared by the order waiters, all stateless. They check a privilege and raise its
 * failure text as an IllogicException, read the server clock and the session's user id, and hand
 * out record-set arrays through a holder. They also build dictionary sentences about a document
 * and save detail rows. change runs its conditional update through expect, which formats the
 * failure with sentence. saveRows deletes rows directly and then saves the inserts in one call
 * through a helper built by resolver.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/** What the customer order, invoice and return order waiters share: privileges, sets, messages. */
final class OrderSupport {
	private OrderSupport() {
	}

	static void validate(String privilege, BigDecimal unitId, VariantHolder<String> message) throws Exception {
		// The message holder is passed on so the text the privilege check writes into it becomes
		// the exception's message.
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege, unitId,
				message)) {
			throw new IllogicException(message.value);
		}
	}

	static Timestamp now() throws Exception {
		// The server's clock, not the local one, is copied by milliseconds into a JDBC Timestamp.
		return new Timestamp(WaiterFactory.getWaiter(SysInformationHome.class).now().getTime());
	}

	static java.sql.Date today() throws Exception {
		return new java.sql.Date(WaiterFactory.getWaiter(SysInformationHome.class).date()
				.getTime());
	}

	static BigDecimal userId() {
		return (BigDecimal) Sql.topic("USER_ID");
	}

	/**
	 * The record sets a caller put into the holder (a new array of count sets when it holds none);
	 * a slot past the array's end reads as null, and a null slot is not filled.
	 */
	static RecordSet[] sets(VariantHolder<Object> holder, int count) {
		// With no holder there is nowhere to store sets, so an array of count null slots is
		// returned and nothing is kept.
		if (holder == null) {
			return new RecordSet[count];
		}
		// An empty holder gets count fresh TransientRecordSets stored in it, so the caller sees
		// the same sets the waiter fills.
		if (holder.value == null) {
			RecordSet[] sets = new RecordSet[count];
			for (int i = 0; i < count; i++) {
				sets[i] = new TransientRecordSet();
			}
			holder.value = sets;
		}
		RecordSet[] given = (RecordSet[]) holder.value;
		// The result is never shorter than count: a holder of 2 sets asked for 3 gives a length-3
		// array whose slot 2 is null, and a holder of 4 asked for 3 keeps all 4.
		RecordSet[] sets = new RecordSet[Math.max(count, given.length)];
		System.arraycopy(given, 0, sets, 0, given.length);
		return sets;
	}

	/** The dictionary sentence about a document: {0} its caption, {1} its number, {2} the action's caption. */
	static String sentence(String sentence, String docType, Object num, String action) {
		// A null action turns {2} into an empty string instead of looking up a caption.
		return MessageFormat.format(DataModel.getDefault().getSentence(sentence), DataModel.getDefault().getCaption(
				docType), num, action == null ? "" : DataModel.getDefault().getCaption(action));
	}

	/** Throws the sentence when count is 0 (the document was not in a state for the change). */
	static void expect(int count, String sentence, String docType, Object num, String action) throws Exception {
		if (count == 0) {
			throw new IllogicException(sentence(sentence, docType, num, action));
		}
	}

	/**
	 * Sets set on the document of table whose keyColumn is key where it meets condition, else
	 * throws the sentence about the action; set may use :USER_ID and :NOW.
	 */
	static void change(String table, String keyColumn, Object key, String set, String condition, String sentence,
			String action) throws Exception {
		// The state check sits in the same WHERE as the key, so an update count of 0 means the key
		// is missing or the condition failed. table, set and condition are joined into the SQL as
		// given, and only KEY, USER_ID and NOW are bound.
		expect(Sql.update("UPDATE " + table + " SET " + set + " WHERE " + keyColumn + " = :KEY AND " + condition,
				"USER_ID", userId(), "NOW", now(), "KEY", key), sentence, table, key, action);
	}

	static ResolveHelper resolver(String table, String keyColumn, Object key) {
		ResolveHelper helper = new ResolveHelper();
		// The helper uses the current transaction's connection, so its save commits or rolls back
		// with the caller's other updates.
		helper.db = TxUnit.getConnection();
		helper.table = table;
		HashMap<String, Object> keys = new HashMap<String, Object>();
		keys.put(keyColumn, key);
		helper.foreignKeyValues = keys;
		return helper;
	}

	/**
	 * Saves the row deltas of a detail table whose records lack the master key: a changed or
	 * removed row is deleted by the master key and rowKey (its old value), an added or changed one
	 * is inserted with the master key.
	 */
	static void saveRows(String table, String keyColumn, Object key, String rowKey, DeltaRecordSet rows)
			throws Exception {
		DeltaRecordSet inserts = new DeltaRecordSet();
		for (int i = 0; i < rows.recordCount(); i++) {
			int state = rows.getState(i);
			// An added row has no old record, so its new one stands in. Only rows that delete by
			// rowKey read it.
			Record old = rows.getOldRecord(i) != null ? rows.getOldRecord(i) : rows.getNewRecord(i);
			// State 2 rows are both deleted and reinserted: the delete uses the old rowKey value,
			// and the new record is then queued as an insert.
			if (state == 2 || state == 3) {
				Sql.update("DELETE FROM " + table + " WHERE " + keyColumn + " = :KEY AND " + rowKey + " = :ROW_KEY", "KEY",
						key, "ROW_KEY", old.getField(rowKey).getAsObject());
			}
			if (state == 1 || state == 2) {
				// Every queued row is appended with state 1, so the resolver treats all of them as
				// inserts.
				inserts.append(rows.getRecordId(i), 1, rows.getNewRecord(i), null);
			}
		}
		// Inserts are saved only after all deletes have run, so a changed row that keeps its
		// rowKey cannot collide with its old copy.
		resolver(table, keyColumn, key).save(inserts);
	}

	/** Sets field of the record (or, when the record lacks it, the init value of the row). */
	static void set(Record record, Map<String, Object> init, String field, Object value, boolean force) {
		RecordField f = record.getField(field);
		// A field the record lacks goes into init instead, to be used as the row's initial value.
		if (f == null) {
			init.put(field, value);
		} else if (force || f.isNull() || f.getString().length() == 0) {
			f.setAsObject(value);
		}
	}

	static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
