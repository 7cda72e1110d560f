/*
 * Writes record data into one table through NamedStatement, looking up the table's primary key and
 * columns through DataDictionary on each use. The caller sets the public fields, then calls save,
 * fillIn, aggregate, removeByKey or changeKey. save sends each DeltaRecordSet entry to insert,
 * update or delete, which ask the listener first, build column-to-value maps and pass them to
 * write or execute. Those two turn the maps into :V_, :K_ and :O_ parameters. Key changes and
 * deletes are carried into childTables through the key columns they share.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes records to a table: the entries of a DeltaRecordSet as INSERT, UPDATE and DELETE by the
 * table's primary key, key changes and removals that follow into child tables, filling values into
 * existing rows, and totals of a detail table into its master row. Set the public fields, then call.
 * <ul>
 * <li>option: 1 an update writes the changed fields; 2 it writes every field; 4 it writes the changed
 * fields and also requires them to still hold their old values (the row was not changed meanwhile).
 * An update or delete that finds no row fails.</li>
 * <li>foreignKeyValues: column values forced into every row (typically the master's key).</li>
 * <li>initValues: column values of inserted rows (applied after the listener's beforeInsert).</li>
 * <li>omitFields: fields never written from the records.</li>
 * <li>childTables: tables keyed by this table's key columns; deletes and key changes follow there.</li>
 * <li>deletedMarks: column values that mark a row deleted, written instead of deleting it.</li>
 * <li>map: table column -> record field, for records whose fields are named differently.</li>
 * </ul>
 */
public class ResolveHelper {
	public Connection db;
	public String table;
	/**
	 * Only 2 and 4 change how update works; any other value acts as 1.
	 */
	public int option = 1;
	public ResolveListener listener;
	/**
	 * putIfColumn and valueOf match its keys to columns ignoring case, while force looks fields up
	 * by the key as written.
	 */
	public Map foreignKeyValues;
	public Map initValues;
	public String[] omitFields;
	public String[] childTables;
	public Map deletedMarks;
	/**
	 * Looked up by the exact column name that DataDictionary returns.
	 */
	public Map map;

	/** A total of a detail table column written into its master row. */
	public static class Aggregate {
		public static final int SUM = 0;
		public static final int COUNT = 1;

		public int kind;
		public String source;
		public String target;

		public Aggregate(int kind, String source, String target) {
			// Any kind other than SUM or COUNT is rejected here, so aggregate meets only those
			// two.
			if (kind != SUM && kind != COUNT) {
				throw new IllegalArgumentException("Unknown aggregate kind " + kind);
			}
			this.kind = kind;
			this.source = source;
			this.target = target;
		}
	}

	/**
	 * Writes a record set: the entries of a DeltaRecordSet (state 0 is skipped) in order, or the
	 * pending changes of another record set, which then counts as saved (its changes accepted).
	 */
	public void save(RecordSet records) throws SQLException {
		if (!(records instanceof DeltaRecordSet)) {
			DeltaRecordSet delta = new DeltaRecordSet();
			// Other record sets become a delta first; applyUpdates runs only after every write
			// succeeded, so a failed save leaves their changes pending.
			RecordSetHelper.saveToDeltaRecordSet(records, delta);
			save(delta);
			records.applyUpdates();
			return;
		}
		DeltaRecordSet delta = (DeltaRecordSet) records;
		for (int i = 0; i < delta.recordCount(); i++) {
			Record now = delta.getNewRecord(i), old = delta.getOldRecord(i);
			// Foreign key values are written into both the new and the old record, so the key that
			// an update or delete searches by carries the master's key too.
			force(now, foreignKeyValues);
			force(old, foreignKeyValues);
			switch (delta.getState(i)) {
			case 1:
				insert(now);
				break;
			case 2:
				update(now, old);
				break;
			case 3:
				delete(old != null ? old : now);
				break;
			default:
				break;
			}
		}
	}

	private void insert(Record record) throws SQLException {
		// A listener returning true takes over the row: nothing is written and afterInsert is not
		// called.
		if (listener != null && listener.beforeInsert(record)) {
			return;
		}
		force(record, initValues);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		// For each column the record field comes first, then initValues and foreignKeyValues
		// overwrite it, so even an omitted column can be written from those maps.
		for (String c : columns()) {
			RecordField f = field(record, c);
			if (f != null && !omitted(c)) {
				row.put(c, f.getAsObject());
			}
			putIfColumn(row, c, initValues);
			putIfColumn(row, c, foreignKeyValues);
		}
		// Null values are left out so the column's default applies; readBackKey relies on a key
		// column left null being absent from row.
		row.values().removeIf(v -> v == null);
		if (row.isEmpty()) {
			throw new DataException("Nothing to insert into " + table);
		}
		NamedStatement st = new NamedStatement(db);
		try {
			st.prepare("INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES (:"
					+ String.join(", :", row.keySet()) + ")");
			bind(st, row, "");
			st.executeUpdate();
		} finally {
			st.close();
		}
		// Runs after the insert, so a key filled by a trigger is read back before afterInsert sees
		// the record.
		readBackKey(record, row);
		if (listener != null) {
			listener.afterInsert(record);
		}
	}

	/**
	 * Puts into the record the one key column it left empty when the table's BEFORE INSERT trigger
	 * filled it: a line number that db/030_line_numbers.sql gives as the document's last + 1, so the
	 * largest among the rows of the same other key values. The record answered then holds its key.
	 */
	private void readBackKey(Record record, Map<String, Object> row) throws SQLException {
		// A table without a primary key (a plain list of rows) takes inserts too.
		List<String> given = new ArrayList<String>(Arrays.asList(new DataDictionary(db).getPrimaryKeys(table)));
		// given ends as the key columns present in row, missing as the rest: key (DOC, LINE) with
		// row holding DOC only gives given [DOC] and missing [LINE].
		List<String> missing = new ArrayList<String>(given);
		given.retainAll(row.keySet());
		missing.removeAll(given);
		RecordField f = missing.size() == 1 ? field(record, missing.get(0)) : null;
		// Nothing is read back unless exactly one key column is missing, its field exists and is
		// still null, and at least one other key column was written.
		if (f == null || !f.isNull() || given.isEmpty()) {
			return;
		}
		String[] keys = given.toArray(new String[0]);
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = row.get(keys[i]);
		}
		NamedStatement st = new NamedStatement(db);
		try {
			// The EXISTS clause makes MAX yield NULL when the table has no BEFORE INSERT trigger,
			// and a NULL leaves the field unchanged.
			st.prepare("SELECT MAX(" + missing.get(0) + ") FROM " + table + " WHERE " + where(keys, "K_")
					+ " AND EXISTS (SELECT 1 FROM information_schema.TRIGGERS WHERE EVENT_OBJECT_SCHEMA = DATABASE()"
					+ " AND EVENT_OBJECT_TABLE = :TABLE_NAME AND ACTION_TIMING = 'BEFORE' AND EVENT_MANIPULATION = 'INSERT')");
			bindKey(st, keys, values);
			st.setObject("TABLE_NAME", table);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next() && rs.getObject(1) != null) {
					f.setAsObject(rs.getObject(1));
				}
			}
		} finally {
			st.close();
		}
	}

	private void update(Record now, Record old) throws SQLException {
		if (listener != null && listener.beforeUpdate(now, old)) {
			return;
		}
		Map<String, Object> set = new LinkedHashMap<String, Object>();
		Map<String, Object> check = new LinkedHashMap<String, Object>();
		for (String c : columns()) {
			RecordField f = field(now, c);
			if (f == null || omitted(c)) {
				continue;
			}
			RecordField o = old == null ? null : field(old, c);
			// A field with no old counterpart counts as changed; same compares BigDecimal by
			// value, so 1.0 against 1.00 is no change.
			boolean changed = o == null || !same(f.getAsObject(), o.getAsObject());
			if (changed || option == 2) {
				set.put(c, f.getAsObject());
			}
			// With option 4 each changed column must still hold its old value, which write appends
			// to the WHERE; unchanged columns are not checked.
			if (changed && o != null && option == 4) {
				check.put(c, o.getAsObject());
			}
		}
		// No changed field means no UPDATE and no afterUpdate call.
		if (set.isEmpty()) {
			return;
		}
		// The row is found by the old key, so changed key fields move the row, and the new key is
		// then carried into the child tables.
		Object[] oldKey = key(old != null ? old : now), newKey = key(now);
		write("UPDATE " + table + " SET " + assignments(set, "V_") + " WHERE " + where(keys(), "K_"),
				set, "V_", oldKey, check);
		if (!Arrays.equals(oldKey, newKey)) {
			changeChildKeys(oldKey, newKey);
		}
		if (listener != null) {
			listener.afterUpdate(now, old);
		}
	}

	private void delete(Record old) throws SQLException {
		if (listener != null && listener.beforeDelete(old)) {
			return;
		}
		remove(key(old));
		if (listener != null) {
			listener.afterDelete(old);
		}
	}

	/** Removes the row with the key (a value, or Object[] in key column order) and its child rows;
	 *  with deletedMarks the row is marked instead and its children stay. */
	public void removeByKey(Object key) throws SQLException {
		remove(keyValues(key));
	}

	private void remove(Object[] key) throws SQLException {
		// With deletedMarks the row is updated with the marks, the column names upper-cased, and
		// child tables are left alone.
		if (deletedMarks != null && !deletedMarks.isEmpty()) {
			Map<String, Object> set = new LinkedHashMap<String, Object>();
			for (Object c : deletedMarks.keySet()) {
				set.put(c.toString().toUpperCase(), deletedMarks.get(c));
			}
			write("UPDATE " + table + " SET " + assignments(set, "V_") + " WHERE " + where(keys(), "K_"), set, "V_",
					key, null);
			return;
		}
		// Child rows are deleted before the row itself, matching only the key columns that the
		// child has.
		for (String child : childTables == null ? new String[0] : childTables) {
			String[] linked = linkedColumns(child);
			if (linked.length > 0) {
				execute("DELETE FROM " + child + " WHERE " + where(linked, "K_"), null, "", linked, pick(linked, key));
			}
		}
		write("DELETE FROM " + table + " WHERE " + where(keys(), "K_"), null, "", key, null);
	}

	/** Gives the row with oldKey the key newKey, in this table and its child tables. */
	public void changeKey(Object oldKey, Object newKey) throws SQLException {
		Object[] o = keyValues(oldKey), n = keyValues(newKey);
		Map<String, Object> set = new LinkedHashMap<String, Object>();
		// A key given as one value sets only the first key column; a shorter old key fails in
		// bindKey, since every key column needs a value.
		for (int i = 0; i < n.length; i++) {
			set.put(keys()[i], n[i]);
		}
		write("UPDATE " + table + " SET " + assignments(set, "V_") + " WHERE " + where(keys(), "K_"), set, "V_", o,
				null);
		changeChildKeys(o, n);
	}

	private void changeChildKeys(Object[] oldKey, Object[] newKey) throws SQLException {
		for (String child : childTables == null ? new String[0] : childTables) {
			String[] linked = linkedColumns(child);
			if (linked.length == 0) {
				continue;
			}
			// Child columns take the new key's values, and the child rows are found by the old
			// key's values at the same key positions.
			Object[] values = pick(linked, newKey);
			Map<String, Object> set = new LinkedHashMap<String, Object>();
			for (int i = 0; i < linked.length; i++) {
				set.put(linked[i], values[i]);
			}
			// Unlike write, this does not fail when no row is touched, as a master may have no
			// children.
			execute("UPDATE " + child + " SET " + assignments(set, "V_") + " WHERE " + where(linked, "K_"), set, "V_",
					linked, pick(linked, oldKey));
		}
	}

	/**
	 * Fills the records' values of the given fields into the rows with the same key (the table's
	 * primary key, or keyFields); a record without a row is inserted with all its fields (after the
	 * listener's beforeInsert, with initValues and foreignKeyValues). A field goes into its own
	 * column, replacing the value (results such as a plan's assessed figures), or through map into
	 * every column of the table that map names for it, added to the value there (quantities that
	 * documents deliver or receive: partial receipts add up, a reversal sends them negated).
	 */
	public void fillIn(RecordSet records, String[] fields, String[] keyFields) throws SQLException {
		// keyFields are upper-cased; without them the table's primary key is used.
		String[] keys = keyFields != null ? upper(keyFields) : keys();
		List<String> columns = Arrays.asList(columns());
		for (int r = 0; r < records.recordCount(); r++) {
			Record record = records.getRecord(r);
			force(record, foreignKeyValues);
			Map<String, Object> set = new LinkedHashMap<String, Object>();
			List<String> added = new ArrayList<String>();
			for (String f : fields) {
				RecordField field = record.getField(f);
				if (field == null) {
					continue;
				}
				// Fields that map sends to columns are added to those columns; a field with no map
				// target goes into the column of its own name and replaces the value.
				List<String> targets = mappedColumns(f, columns);
				added.addAll(targets);
				if (targets.isEmpty()) {
					targets.add(f);
				}
				for (String c : targets) {
					set.put(c, field.getAsObject());
				}
			}
			Object[] key = new Object[keys.length];
			for (int k = 0; k < keys.length; k++) {
				RecordField field = field(record, keys[k]);
				// A key field missing from the record takes its value from foreignKeyValues.
				key[k] = field != null ? field.getAsObject() : valueOf(foreignKeyValues, keys[k]);
			}
			List<String> parts = new ArrayList<String>();
			// QTY mapped to RECEIVED with value 5, and RECEIVED holding 3, gives RECEIVED =
			// COALESCE(RECEIVED, 0) + COALESCE(:V_RECEIVED, 0), so 8; a null on either side counts
			// as 0.
			for (String c : set.keySet()) {
				parts.add(c + " = " + (added.contains(c) ? "COALESCE(" + c + ", 0) + COALESCE(:V_" + c + ", 0)"
						: ":V_" + c));
			}
			// An empty set skips the UPDATE, and an UPDATE that reports 0 rows falls through to an
			// insert of the record.
			if (set.isEmpty() || execute("UPDATE " + table + " SET " + String.join(", ", parts) + " WHERE "
					+ where(keys, "K_"), set, "V_", keys, key) == 0) {
				// A new Record of the same format, copied from the record, takes the filled values
				// for the fields it has; a target that is a column but no field is left to
				// insertFilled.
				Record row = new Record(record.getFormat());
				row.copyFrom(record, null);
				for (Map.Entry<String, Object> e : set.entrySet()) {
					RecordField target = row.getField(e.getKey());
					if (target != null) {
						target.setAsObject(e.getValue());
					}
				}
				insertFilled(row, set);
			}
		}
	}

	private void insertFilled(Record row, Map<String, Object> filled) throws SQLException {
		if (listener != null && listener.beforeInsert(row)) {
			return;
		}
		force(row, initValues);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String c : columns()) {
			RecordField f = row.getField(c);
			if (f != null && !omitted(c)) {
				values.put(c, f.getAsObject());
			}
			// A filled column with no field of its name, such as a map target, is written from
			// filled; a field of that name wins.
			if (filled.containsKey(c) && f == null) {
				values.put(c, filled.get(c));
			}
			putIfColumn(values, c, initValues);
			putIfColumn(values, c, foreignKeyValues);
		}
		values.values().removeIf(v -> v == null);
		NamedStatement st = new NamedStatement(db);
		try {
			st.prepare("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES (:"
					+ String.join(", :", values.keySet()) + ")");
			bind(st, values, "");
			st.executeUpdate();
		} finally {
			st.close();
		}
		if (listener != null) {
			listener.afterInsert(row);
		}
	}

	/**
	 * Totals this table's rows of the master (the rows holding the foreignKeyValues) into the master
	 * table's row, and returns the totals in the order of the aggregates.
	 */
	public Object[] aggregate(Aggregate[] aggregates, String masterTable) throws SQLException {
		List<String> detailKeys = new ArrayList<String>(), masterKeys = new ArrayList<String>();
		List<String> columns = Arrays.asList(columns());
		List<String> masterColumns = Arrays.asList(new DataDictionary(db).getColumnNames(masterTable));
		Object[] keyValues = new Object[foreignKeyValues == null ? 0 : foreignKeyValues.size()];
		int n = 0;
		for (Object k : foreignKeyValues == null ? new ArrayList<Object>() : foreignKeyValues.keySet()) {
			String c = k.toString().toUpperCase();
			// Only foreign key columns that both tables have count as the master key: {DOC=7,
			// KIND='A'} with no KIND column in the master uses DOC = 7 alone.
			if (columns.contains(c) && masterColumns.contains(c)) {
				detailKeys.add(c);
				keyValues[n++] = foreignKeyValues.get(k);
			}
		}
		if (detailKeys.isEmpty()) {
			throw new DataException("No master key among the foreign key values of " + table);
		}
		// Trims the slots left unused by skipped foreign key entries.
		keyValues = Arrays.copyOf(keyValues, n);
		StringBuilder select = new StringBuilder("SELECT ");
		for (int i = 0; i < aggregates.length; i++) {
			Aggregate a = aggregates[i];
			// SUM over no rows is NULL, so COALESCE makes it 0, while COUNT already gives 0; the
			// columns are aliased A0, A1, ... by position.
			select.append(i == 0 ? "" : ", ").append(a.kind == Aggregate.SUM ? "COALESCE(SUM(" + a.source + "), 0)"
					: "COUNT(" + a.source + ")").append(" AS A").append(i);
		}
		String[] keys = detailKeys.toArray(new String[0]);
		Object[] totals = new Object[aggregates.length];
		NamedStatement st = new NamedStatement(db);
		try {
			st.prepare(select + " FROM " + table + " WHERE " + where(keys, "K_"));
			bindKey(st, keys, keyValues);
			try (ResultSet rs = st.executeQuery()) {
				// An aggregate query without GROUP BY returns exactly one row, even with no detail
				// rows, so next() is not checked.
				rs.next();
				for (int i = 0; i < totals.length; i++) {
					// Totals are read as BigDecimal, COUNT included.
					totals[i] = rs.getBigDecimal(i + 1);
				}
			}
		} finally {
			st.close();
		}
		Map<String, Object> set = new LinkedHashMap<String, Object>();
		for (int i = 0; i < aggregates.length; i++) {
			set.put(aggregates[i].target, totals[i]);
		}
		// The master row is found by the same shared columns and values; execute does not fail if
		// no master row matches.
		execute("UPDATE " + masterTable + " SET " + assignments(set, "V_") + " WHERE " + where(keys, "K_"), set, "V_",
				keys, keyValues);
		return totals;
	}

	/** Sets a statement parameter to a value, or to the value of a record field. */
	public static void setParameter(NamedStatement statement, String name, Object value) {
		statement.setObject(name, value instanceof RecordField ? ((RecordField) value).getAsObject() : value);
	}

	// ---- helpers

	private String[] keys() throws SQLException {
		// Each call builds a new DataDictionary for the lookup.
		String[] k = new DataDictionary(db).getPrimaryKeys(table);
		if (k.length == 0) {
			throw new SQLException("Table " + table + " has no primary key");
		}
		return k;
	}

	private String[] columns() throws SQLException {
		String[] c = new DataDictionary(db).getColumnNames(table);
		// An empty column list is taken to mean the table does not exist.
		if (c.length == 0) {
			throw new SQLException("Table " + table + " does not exist");
		}
		return c;
	}

	/**
	 * This table's key columns that the child table has too; none when it has none of them (then
	 * it is no child of this table: callers that go on to another table may leave it listed).
	 */
	private String[] linkedColumns(String child) throws SQLException {
		List<String> childColumns = Arrays.asList(new DataDictionary(db).getColumnNames(child));
		List<String> linked = new ArrayList<String>();
		for (String k : keys()) {
			if (childColumns.contains(k)) {
				linked.add(k);
			}
		}
		return linked.toArray(new String[0]);
	}

	/** The values of a key (in key column order) for some of the key columns, by name. */
	private Object[] pick(String[] columns, Object[] key) throws SQLException {
		List<String> all = Arrays.asList(keys());
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			int at = all.indexOf(columns[i]);
			// A column that is no key column, or lies beyond the given key's length, gets null,
			// which bindKey then rejects.
			values[i] = at >= 0 && at < key.length ? key[at] : null;
		}
		return values;
	}

	private Object[] keyValues(Object key) throws SQLException {
		Object[] values = key instanceof Object[] ? (Object[]) key : new Object[] { key };
		// Values beyond the number of key columns are dropped; fewer values are kept as given.
		return Arrays.copyOf(values, Math.min(values.length, keys().length));
	}

	private Object[] key(Record r) throws SQLException {
		String[] keys = keys();
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			RecordField f = field(r, keys[i]);
			// Detail records may leave the master's key to foreignKeyValues.
			if (f == null && valueOf(foreignKeyValues, keys[i]) == null) {
				throw new DataException("The records of " + table + " lack the key field " + keys[i]);
			}
			values[i] = f != null ? f.getAsObject() : valueOf(foreignKeyValues, keys[i]);
		}
		return values;
	}

	/** The record field holding a column (through map). */
	private RecordField field(Record r, String column) {
		Object mapped = map == null ? null : map.get(column);
		// map gives the field name for a column; an unmapped column is read from the field of the
		// same name.
		return r.getField(mapped != null ? mapped.toString() : column);
	}

	/** The columns of the table that map fills from a record field. */
	private List<String> mappedColumns(String field, List<String> columns) {
		List<String> mapped = new ArrayList<String>();
		if (map != null) {
			for (Object c : map.keySet()) {
				// Reverse lookup: every map entry naming this field whose column, upper-cased,
				// exists in the table.
				if (field.equals(map.get(c)) && columns.contains(c.toString().toUpperCase())) {
					mapped.add(c.toString());
				}
			}
		}
		return mapped;
	}

	private boolean omitted(String column) {
		if (omitFields != null) {
			for (String o : omitFields) {
				if (o.equalsIgnoreCase(column)) {
					return true;
				}
			}
		}
		return false;
	}

	private void force(Record r, Map values) {
		if (r == null || values == null) {
			return;
		}
		for (Object k : values.keySet()) {
			// Keys go through field(), so a mapped column name reaches its record field; a key
			// with no field is ignored.
			RecordField f = field(r, k.toString());
			if (f != null) {
				f.setAsObject(values.get(k));
			}
		}
	}

	private static void putIfColumn(Map<String, Object> row, String column, Map values) {
		if (values != null) {
			for (Object k : values.keySet()) {
				if (k.toString().equalsIgnoreCase(column)) {
					// When several keys equal the column ignoring case, the last one iterated
					// wins.
					row.put(column, values.get(k));
				}
			}
		}
	}

	private static Object valueOf(Map values, String column) {
		if (values != null) {
			for (Object k : values.keySet()) {
				if (k.toString().equalsIgnoreCase(column)) {
					return values.get(k);
				}
			}
		}
		return null;
	}

	private static String[] upper(String[] names) {
		String[] u = new String[names.length];
		for (int i = 0; i < u.length; i++) {
			u[i] = names[i].toUpperCase();
		}
		return u;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			// compareTo ignores scale, so 2.50 and 2.5 are the same, where equals would tell them
			// apart.
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			// Arrays are compared by content, as equals on arrays compares identity.
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a == null ? b == null : a.equals(b);
	}

	private static String assignments(Map<String, Object> set, String prefix) {
		List<String> parts = new ArrayList<String>();
		for (String c : set.keySet()) {
			// {QTY=5} with prefix V_ gives QTY = :V_QTY.
			parts.add(c + " = :" + prefix + c);
		}
		return String.join(", ", parts);
	}

	private static String where(String[] columns, String prefix) {
		List<String> parts = new ArrayList<String>();
		for (String c : columns) {
			parts.add(c + " = :" + prefix + c);
		}
		// [DOC, LINE] with prefix K_ gives DOC = :K_DOC AND LINE = :K_LINE.
		return String.join(" AND ", parts);
	}

	private static void bind(NamedStatement st, Map<String, Object> values, String prefix) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			st.setObject(prefix + e.getKey(), e.getValue());
		}
	}

	private static void bindKey(NamedStatement st, String[] columns, Object[] key) throws DataException {
		for (int i = 0; i < columns.length; i++) {
			// Every key column needs a non-null value; a short or null key throws instead of
			// comparing with = NULL, which finds no row.
			if (i >= key.length || key[i] == null) {
				throw new DataException("No value for the key column " + columns[i]);
			}
			st.setObject("K_" + columns[i], key[i]);
		}
	}

	/** Runs an UPDATE/DELETE by key and returns the row count. */
	private int execute(String sql, Map<String, Object> set, String prefix, String[] keyColumns, Object[] key)
			throws SQLException {
		NamedStatement st = new NamedStatement(db);
		try {
			st.prepare(sql);
			if (set != null) {
				bind(st, set, prefix);
			}
			bindKey(st, keyColumns, key);
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	/** Runs an UPDATE/DELETE of this table's row by key (also requiring the check values) and
	 *  fails when no row was touched. */
	private void write(String sql, Map<String, Object> set, String prefix, Object[] key, Map<String, Object> check)
			throws SQLException {
		if (check != null) {
			for (Map.Entry<String, Object> e : check.entrySet()) {
				// A null old value is tested with IS NULL, since = NULL is never true; other old
				// values are bound as :O_ parameters.
				sql += e.getValue() == null ? " AND " + e.getKey() + " IS NULL" : " AND " + e.getKey() + " = :O_" + e.getKey();
			}
		}
		NamedStatement st = new NamedStatement(db);
		try {
			st.prepare(sql);
			if (set != null) {
				bind(st, set, prefix);
			}
			if (check != null) {
				bind(st, check, "O_");
			}
			bindKey(st, keys(), key);
			// Zero rows means the key no longer exists or, with option 4, a checked column changed
			// since the record was read.
			if (st.executeUpdate() == 0) {
				throw new DataException("The row of " + table + " with key " + Arrays.toString(key)
						+ " does not exist or was changed meanwhile");
			}
		} finally {
			st.close();
		}
	}
}
