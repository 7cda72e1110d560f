/*
 * Keeps a sorted array of a record set's records, filled by build and searched by binary search.
 * Keys are read from the records on each comparison, so the order can go stale when records change
 * until build runs again. A range lookup finds a lower and an upper bound and copies the slice
 * between them.
 */
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The records of a record set ordered by key fields (each ascending unless marked descending),
 * for ordered listing and for finding the records with given leading key values.
 */
public class Index implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] fields;
	private final boolean[] descending;
	private final boolean unique;
	private Record[] sorted = new Record[0];

	public Index(String[] fields) {
		this(fields, null, false);
	}

	public Index(String[] fields, boolean[] descending, boolean unique) {
		this.fields = fields;
		// Without flags, every key field sorts ascending.
		this.descending = descending == null ? new boolean[fields.length] : descending;
		this.unique = unique;
	}

	/** Orders the set's current records; a unique index refuses two records with equal keys. */
	public void build(RecordSet recordSet) {
		Record[] rs = new Record[recordSet.recordCount()];
		for (int i = 0; i < rs.length; i++) {
			rs[i] = recordSet.getRecord(i);
		}
		// Records compare field by field over all key fields, with null keys first unless that
		// field is descending.
		Comparator<Record> order = (a, b) -> compare(key(a), key(b), fields.length);
		Arrays.sort(rs, order);
		// After sorting, equal keys sit side by side, so comparing neighbours finds every
		// duplicate. A throw happens before sorted is assigned, so the previous order is kept.
		for (int i = 1; unique && i < rs.length; i++) {
			if (order.compare(rs[i - 1], rs[i]) == 0) {
				throw new IllegalStateException("Duplicate key " + Arrays.toString(key(rs[i])) + " in a unique index");
			}
		}
		sorted = rs;
	}

	/** All records in index order. */
	public Record[] list() {
		// A copy is returned, so callers cannot reorder the index.
		return sorted.clone();
	}

	/** The records whose first key fields equal the given values, in index order. */
	public Record[] list(Object... keyValues) {
		return list(keyValues, keyValues);
	}

	/** The records whose first key fields lie between from and to, both inclusive, in index order. */
	public Record[] list(Object[] from, Object[] to) {
		int lo = bound(from, false), hi = bound(to, true);
		// An empty range, for example one where from lies after to, gives an empty array.
		return lo < hi ? Arrays.copyOfRange(sorted, lo, hi) : new Record[0];
	}

	/** Binary search: the first record not before the key, or (after) the first one after it. */
	private int bound(Object[] keyValues, boolean after) {
		// Only as many fields as values are compared, so list("A") matches every record whose
		// first key is A, whatever its later keys; extra values are ignored.
		int n = Math.min(keyValues.length, fields.length);
		Object[] wanted = new Object[n];
		if (sorted.length > 0) {
			for (int k = 0; k < n; k++) {
				RecordField f = sorted[0].getField(fields[k]);
				// Search values are converted by the field format of the first sorted record, so
				// they compare like the stored values of that field. A field missing from the
				// record's format takes the value as given.
				wanted[k] = f == null ? keyValues[k] : f.getFormat().convert(keyValues[k]);
			}
		}
		int a = 0, b = sorted.length;
		while (a < b) {
			int m = (a + b) >>> 1;
			int c = compare(key(sorted[m]), wanted, n);
			// Moves past keys that come before the wanted one, and with after also past equal
			// ones. For keys [1, 2, 2, 3] and wanted 2, the lower bound is 1 and the upper bound
			// is 3, so the slice holds the two 2s.
			if (c < 0 || after && c == 0) a = m + 1; else b = m;
		}
		return a;
	}

	private Object[] key(Record r) {
		Object[] k = new Object[fields.length];
		for (int i = 0; i < k.length; i++) {
			RecordField f = r.getField(fields[i]);
			// A key field the record lacks counts as null.
			k[i] = f == null ? null : f.getAsObject();
		}
		return k;
	}

	private int compare(Object[] a, Object[] b, int n) {
		for (int i = 0; i < n; i++) {
			int c = compareValues(a[i], b[i]);
			if (c != 0) {
				// The descending flag reverses the result for that one field only.
				return descending[i] ? -c : c;
			}
		}
		return 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			// Null sorts before any value, and two nulls are equal.
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b);
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			// Dates compare by milliseconds, so a Timestamp and a Date for the same instant
			// compare as equal.
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		// Values of unlike types fall back to text order: the number 10 against the string "9"
		// compares "10" with "9" and sorts first.
		return a.toString().compareTo(b.toString());
	}
}
