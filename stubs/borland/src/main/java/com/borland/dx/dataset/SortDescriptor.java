// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * An order of rows by key columns. Options: CASE_INSENSITIVE (1) compares strings ignoring case,
 * UNIQUE (2) refuses two rows with equal keys. A named descriptor added with addIndex or
 * setSort and marked UNIQUE keeps the keys of its data set unique.
 */
public class SortDescriptor implements Serializable {
	public static final int CASE_INSENSITIVE = 1;
	public static final int UNIQUE = 2;

	private final String indexName;
	private final String[] keys;
	private final boolean[] descending;
	private final String locale;
	private final int options;

	public SortDescriptor(String[] keys) {
		this(null, keys, null, null, 0);
	}

	public SortDescriptor(String indexName, String[] keys, boolean[] descending, String locale, int options) {
		this.indexName = indexName;
		this.keys = keys == null ? new String[0] : keys.clone();
		this.descending = descending == null ? new boolean[0] : descending.clone();
		this.locale = locale;
		this.options = options;
	}

	public String getIndexName() {
		return indexName;
	}

	public String[] getKeys() {
		return keys.clone();
	}

	/** Whether key i sorts descending; a shorter descending array leaves the rest ascending. */
	public boolean isDescending(int i) {
		return i < descending.length && descending[i];
	}

	public String getLocale() {
		return locale;
	}

	public int getOptions() {
		return options;
	}

	public boolean isUnique() {
		return (options & UNIQUE) != 0;
	}

	public boolean isCaseInsensitive() {
		return (options & CASE_INSENSITIVE) != 0;
	}
}
