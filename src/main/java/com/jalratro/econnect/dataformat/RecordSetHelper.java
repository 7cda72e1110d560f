/*
 * Copies rows into a RecordSet from a JDBC ResultSet or from another RecordSet, fills a
 * DeltaRecordSet with changes and writes saved deltas back. Result-set loads resolve each target
 * field to a column once, read typed values row by row and add each row with load, so it counts as
 * unchanged. Record-set appends go through append and post, so a tracing target sees added rows.
 * saveToDeltaRecordSet and backfillFromDeltaRecordSet form a pair that relies on record ids
 * staying the same between the two calls.
 */
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.DataModel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Moves rows between JDBC result sets, record sets and delta record sets. */
public class RecordSetHelper {
	private RecordSetHelper() {
	}

	/** Replaces the target's format and rows with the result set's (rows count as loaded) and
	 *  closes the result set. */
	public static void loadFromResultSet(ResultSet resultSet, RecordSet target) throws SQLException {
		loadFromResultSet(resultSet, target, null, null, -1);
	}

	public static void loadFromResultSet(ResultSet resultSet, RecordSet target, Map fieldMap, Map values)
			throws SQLException {
		loadFromResultSet(resultSet, target, fieldMap, values, -1);
	}

	/**
	 * Replaces the target's rows with at most maxRows (all when negative) rows of the result set.
	 * Without fieldMap and values the target takes the result set's format; otherwise it keeps its
	 * own and is filled as by {@link #appendFromResultSet(ResultSet, RecordSet, Map, Map)}.
	 */
	public static void loadFromResultSet(ResultSet resultSet, RecordSet target, Map fieldMap, Map values,
			int maxRows) throws SQLException {
		// && binds tighter than ||: the result set's format is taken when neither map is given or
		// the target has no fields; otherwise the target keeps its format and is only emptied.
		if (fieldMap == null && values == null || target.getFormat().fieldCount() == 0) {
			target.clear(formatOf(resultSet.getMetaData()));
		} else {
			target.clear();
		}
		append(resultSet, target, fieldMap, values, maxRows);
	}

	/** Adds the result set's rows as loaded rows, matching columns to fields by name (a target
	 *  without fields takes the result set's format), and closes the result set. */
	public static void appendFromResultSet(ResultSet resultSet, RecordSet target) throws SQLException {
		append(resultSet, target, null, null, -1);
	}

	/**
	 * As {@link #appendFromResultSet(ResultSet, RecordSet)}; fieldMap names, for a target field, the
	 * column to read (a null entry leaves the field empty), and values gives fields the same value
	 * in every appended row.
	 */
	public static void appendFromResultSet(ResultSet resultSet, RecordSet target, Map fieldMap, Map values)
			throws SQLException {
		append(resultSet, target, fieldMap, values, -1);
	}

	/** As {@link #appendFromResultSet(ResultSet, RecordSet, Map, Map)}, at most maxRows rows (all when negative). */
	public static void appendFromResultSet(ResultSet resultSet, RecordSet target, Map fieldMap, Map values,
			int maxRows) throws SQLException {
		append(resultSet, target, fieldMap, values, maxRows);
	}

	private static void append(ResultSet resultSet, RecordSet target, Map fieldMap, Map values, int maxRows)
			throws SQLException {
		try {
			ResultSetMetaData md = resultSet.getMetaData();
			if (target.getFormat().fieldCount() == 0) {
				target.clear(formatOf(md));
			}
			RecordFormat format = target.getFormat();
			// Column number, counted from 1, for each target field; -1 means the field stays empty
			// in every row.
			int[] from = new int[format.fieldCount()];
			for (int f = 0; f < from.length; f++) {
				String name = format.getField(f).getName();
				if (fieldMap != null && fieldMap.containsKey(name)) {
					// A key mapped to null sets name to null, which skips the column search below.
					name = fieldMap.get(name) == null ? null : fieldMap.get(name).toString();
				}
				from[f] = -1;
				for (int c = 1; name != null && c <= md.getColumnCount() && from[f] < 0; c++) {
					// Labels are compared ignoring case, and the first matching column wins.
					if (name.equalsIgnoreCase(md.getColumnLabel(c))) {
						from[f] = c;
					}
				}
			}
			// The row limit is tested before next(), so with maxRows 2 the cursor is advanced only
			// twice, and maxRows 0 reads nothing.
			for (int n = 0; (maxRows < 0 || n < maxRows) && resultSet.next(); n++) {
				Record r = new Record(format);
				for (int f = 0; f < from.length; f++) {
					if (from[f] > 0) {
						r.values[f] = read(resultSet, from[f], format.getField(f));
					}
				}
				// The fixed values are set after the column values, so they override a column read
				// into the same field.
				stamp(r, values);
				target.load(r);
			}
		} finally {
			// The result set is closed even when reading fails.
			resultSet.close();
		}
	}

	private static void stamp(Record r, Map values) {
		if (values != null) {
			for (Object k : values.keySet()) {
				// A key for which getField returns null is ignored.
				RecordField f = r.getField(k.toString());
				if (f != null) {
					f.setAsObject(values.get(k));
				}
			}
		}
	}

	private static Object read(ResultSet rs, int c, RecordFieldFormat f) throws SQLException {
		switch (f.getType()) {
		case RecordFieldFormat.NUMBER:
			return rs.getBigDecimal(c);
		case RecordFieldFormat.DATE:
			return rs.getDate(c);
		case RecordFieldFormat.TIME:
			return rs.getTime(c);
		case RecordFieldFormat.TIMESTAMP:
			return rs.getTimestamp(c);
		case RecordFieldFormat.CHAR:
		case RecordFieldFormat.STRING:
			return rs.getString(c);
		case RecordFieldFormat.BINARY:
			return rs.getBytes(c);
		default:
			// OBJECT fields take whatever the driver returns, passed through convert.
			return f.convert(rs.getObject(c));
		}
	}

	/** The record format of a result set; a column the dictionary knows as TABLE.COLUMN takes its
	 *  caption as label. */
	static RecordFormat formatOf(ResultSetMetaData md) throws SQLException {
		RecordFormat format = new RecordFormat("@");
		for (int c = 1; c <= md.getColumnCount(); c++) {
			String name = md.getColumnLabel(c);
			DataModel.ColumnModel cm = DataModel.getDefault().getColumnModel(md.getTableName(c) + "." + name);
			// The column label becomes the name, precision becomes the length and scale the
			// decimals, with a negative scale raised to 0.
			format.appendField(new RecordFieldFormat(name, cm == null ? name : cm.caption,
					RecordFieldFormat.fromSqlType(md.getColumnType(c)), md.getPrecision(c), Math.max(md.getScale(c), 0)));
		}
		return format;
	}

	/** Replaces the target's rows with copies of the source's (as loaded rows); a target without
	 *  fields takes the source's format, otherwise fields are copied by name. This copy and
	 *  appendFromRecordSet stop with InterruptedException when their thread is interrupted (a
	 *  worker's job abandoned). */
	public static void loadFromRecordSet(RecordSet target, RecordSet source) throws InterruptedException {
		loadFromRecordSet(target, source, null);
	}

	/** As {@link #loadFromRecordSet(RecordSet, RecordSet)}; the map names, for a target field, the
	 *  source field to copy (see {@link Record#copyFrom(Record, Map)}). */
	public static void loadFromRecordSet(RecordSet target, RecordSet source, Map map) throws InterruptedException {
		// A target without fields takes a clone of the source's format, so the two sets do not
		// share field formats.
		target.clear(target.getFormat().fieldCount() == 0 ? (RecordFormat) source.getFormat().clone()
				: target.getFormat());
		for (int i = 0; i < source.recordCount(); i++) {
			// Thread.interrupted clears the interrupt flag, and rows copied before the check stay
			// in the target.
			checkInterrupted();
			Record r = new Record(target.getFormat());
			r.copyFrom(source.getRecord(i), map);
			target.load(r);
		}
	}

	public static void appendFromRecordSet(RecordSet target, RecordSet source) throws InterruptedException {
		appendFromRecordSet(target, source, null, null, 0);
	}

	public static void appendFromRecordSet(RecordSet target, RecordSet source, Map map) throws InterruptedException {
		appendFromRecordSet(target, source, map, null, 0);
	}

	/**
	 * Appends copies of the source's rows from index start to the target as added rows. The map
	 * names, for a target field, the source field to copy (see {@link Record#copyFrom(Record, Map)});
	 * values gives fields the same value in every appended row. A target without fields takes the
	 * source's format.
	 */
	public static void appendFromRecordSet(RecordSet target, RecordSet source, Map map, Map values, int start) throws InterruptedException {
		if (target.getFormat().fieldCount() == 0) {
			target.clear((RecordFormat) source.getFormat().clone());
		}
		// A negative start is treated as 0.
		for (int i = Math.max(start, 0); i < source.recordCount(); i++) {
			checkInterrupted();
			Record r = target.append();
			r.copyFrom(source.getRecord(i), map);
			stamp(r, values);
			target.post();
		}
	}

	private static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException("Record set copy interrupted");
		}
	}

	/**
	 * Puts the source's pending changes into the delta (replacing its content): deletes first, then
	 * modified and added records in record order, each with its record id. A DeltaRecordSet source
	 * is copied entry by entry.
	 */
	public static void saveToDeltaRecordSet(RecordSet source, DeltaRecordSet delta) {
		boolean trace = delta.getTrace();
		// The delta's tracing is off while it is filled, so the entries it receives are not traced
		// as changes of its own; the caller's setting is restored at the end.
		delta.setTrace(false);
		// The delta takes the source's format object itself, not a copy.
		delta.clear(source.getFormat());
		if (source instanceof DeltaRecordSet) {
			DeltaRecordSet d = (DeltaRecordSet) source;
			for (int i = 0; i < d.recordCount(); i++) {
				Record old = d.getOldRecord(i);
				delta.append(d.getRecordId(i), d.getState(i), (Record) d.getNewRecord(i).clone(),
						old == null ? null : (Record) old.clone());
			}
		} else {
			for (Record r : source.deleted) {
				// State 3 marks a deletion, and the original values are passed as both the new and
				// the old record.
				delta.append(r.id, 3, r.originalRecord(), r.originalRecord());
			}
			for (Record r : source.records) {
				// isAdded is tested first, so an added record is sent as state 1 with its current
				// values even if it was edited since; unchanged records are skipped.
				if (r.isAdded()) {
					delta.append(r.id, 1, (Record) r.clone(), null);
				} else if (r.isModified()) {
					delta.append(r.id, 2, (Record) r.clone(), r.originalRecord());
				}
			}
		}
		delta.setTrace(trace);
	}

	/**
	 * Writes the new values of the delta's added and modified entries into the target's records
	 * with the same record ids and accepts those records; deleted entries are forgotten by the
	 * target. Used after a save, so the target holds what was stored (generated keys and the like).
	 */
	public static void backfillFromDeltaRecordSet(RecordSet target, DeltaRecordSet delta) {
		for (int i = 0; i < delta.recordCount(); i++) {
			int id = delta.getRecordId(i);
			if (delta.getState(i) == 3) {
				// The target forgets a saved deletion, so the next saveToDeltaRecordSet does not
				// send it again.
				target.deleted.removeIf(r -> r.id == id);
				continue;
			}
			// Each entry looks up its record by id with a linear scan; ids with no record in the
			// target are skipped.
			Record r = target.getRecordById(id);
			if (r != null) {
				r.copyFrom(delta.getNewRecord(i), null);
				// After the stored values are copied in, applyUpdates makes the record count as
				// unchanged.
				r.applyUpdates();
			}
		}
	}

	/** Groups the source's records by the group fields and returns a new set of one record per
	 *  group: the group fields, the sums of the sum fields and the carried fields of the group's
	 *  first record. */
	public static RecordSet aggregateRecordSet(RecordSet source, String[] groups, String[] sums, String[] carried) {
		RecordSet target = new RecordSet();
		aggregateRecordSet(target, source, groups, sums, carried);
		return target;
	}

	public static RecordSet aggregateRecordSet(RecordSet source, String[] groups, String[] sums) {
		return aggregateRecordSet(source, groups, sums, null);
	}

	/** As {@link #aggregateRecordSet(RecordSet, String[], String[], String[])}, into target. */
	public static void aggregateRecordSet(RecordSet target, RecordSet source, String[] groups, String[] sums,
			String[] carried) {
		RecordFormat format = new RecordFormat(source.getFormat().getName());
		List<String> names = new ArrayList<String>();
		for (String[] part : new String[][] { groups, sums, carried }) {
			// Result fields are ordered groups, then sums, then carried; unknown names and names
			// already taken are skipped, so a field listed in both groups and sums appears once.
			for (String n : part == null ? new String[0] : part) {
				RecordFieldFormat f = source.getFormat().getField(n);
				if (f != null && !names.contains(n)) {
					names.add(n);
					format.appendField((RecordFieldFormat) f.clone());
				}
			}
		}
		LinkedHashMap<List<Object>, Record> result = new LinkedHashMap<List<Object>, Record>();
		for (int i = 0; i < source.recordCount(); i++) {
			Record s = source.getRecord(i);
			Object[] key = new Object[groups.length];
			for (int k = 0; k < key.length; k++) {
				Object v = s.getField(groups[k]).getAsObject();
				// BigDecimal equals depends on scale, so trailing zeros are stripped: group values
				// 2.0 and 2.00 both become 2 and fall into one group.
				key[k] = v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v;
			}
			// Arrays.asList gives a list whose equals and hashCode follow its elements, so it can
			// key the map; the LinkedHashMap keeps groups in order of first appearance.
			Record r = result.get(Arrays.asList(key));
			if (r == null) {
				r = new Record(format);
				// The group's first record supplies every result field by name, including the
				// starting sums and the carried values.
				r.copyFrom(s, null);
				result.put(Arrays.asList(key), r);
				continue;
			}
			for (String n : sums == null ? new String[0] : sums) {
				RecordField f = r.getField(n);
				BigDecimal a = f.getNumber(), b = s.getField(n).getNumber();
				// A null on either side is skipped: sums of 4 and null give 4, and two nulls stay
				// null.
				f.setNumber(a == null ? b : b == null ? a : a.add(b));
			}
		}
		target.clear(format);
		for (Record r : result.values()) {
			// Results are added with load, so they count as unchanged in the target.
			target.load(r);
		}
	}
}
