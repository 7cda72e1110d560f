// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * A data set that holds its rows in memory. Rows keep their pending status until
 * resetPendingStatus(true) or mergeChanges: new, changed (with the values they were loaded with)
 * and deleted rows (getInsertedRows, getUpdatedRows, getDeletedRows, changesPending, reset).
 *
 * <p>Loading: loadRow(values) appends a row as loaded (unchanged) after the LoadRowListener saw it,
 * endLoading() then tells the load listeners. A Provider fills the data set on refresh(), a
 * Resolver saves its changes on saveChanges(); open() does not call the provider.
 */
public class StorageDataSet extends DataSet {
	/** One stored row. */
	static final class Row {
		final long id;
		Object[] v;
		Object[] orig;
		/** The columns of a row inserted by insertRow that nothing has assigned yet (null: none). */
		java.util.BitSet unset;
		boolean loaded, updated, deleted, posted = true;

		Row(long id, int columns) {
			this.id = id;
			this.v = new Object[columns];
		}

		int status() {
			return (loaded ? 2 : 4) | (updated ? 8 : 0) | (deleted ? 16 : 0);
		}
	}

	Column[] columns = new Column[0];
	private final Map<String, Integer> names = new HashMap<>();
	final ArrayList<Row> rows = new ArrayList<>();
	final ArrayList<Row> deleted = new ArrayList<>();
	final Map<String, SortDescriptor> uniques = new LinkedHashMap<>();
	/** Counts changes of the rows (version) and of any value (stamp). */
	int version, stamp;
	private int aggStamp = -1;
	private final Map<List<Object>, Object> aggCache = new HashMap<>();
	private long nextId = 1;

	boolean open;
	boolean eventsEnabled = true;
	boolean editable = true, readOnly;
	boolean enableInsert = true, enableUpdate = true, enableDelete = true;
	boolean postUnmodifiedRow;
	/** Set while a pivot view (TdDataSet) loads its rows from this data set; see reset(). */
	int viewLoading;

	private Provider provider;
	private Resolver resolver;
	private CalcFieldsListener calcFieldsListener;
	LoadRowListener loadRowListener;
	private final List<LoadListener> loadListeners = new ArrayList<>();
	private final List<StoreListener> storeListeners = new ArrayList<>();

	StorageDataSet storage() {
		return this;
	}

	// ---------------------------------------------------------------- columns

	int findColumn(String name) {
		Integer i = name == null ? null : names.get(name.toUpperCase(Locale.ROOT));
		return i == null ? -1 : i;
	}

	void columnsChanged() {
		names.clear();
		for (int i = 0; i < columns.length; i++) {
			columns[i].ordinal = i;
			columns[i].dataSet = this;
			if (columns[i].getColumnName() != null)
				names.putIfAbsent(columns[i].getColumnName().toUpperCase(Locale.ROOT), i);
		}
	}

	/** Sets the columns; values of rows already held stay under their column names. */
	void replaceColumns(Column[] newColumns) {
		post();
		Column[] old = columns;
		// A column given twice (Document Allocating's box stock set lists its edition column twice) is one column.
		List<Column> list = new ArrayList<>(new java.util.LinkedHashSet<>(Arrays.asList(newColumns)));
		for (Column c : newColumns)
			if (c.getPreferredOrdinal() >= 0 && c.getPreferredOrdinal() < list.size()) {
				list.remove(c);
				list.add(c.getPreferredOrdinal(), c);
			}
		int[] from = new int[list.size()];
		for (int i = 0; i < from.length; i++) {
			from[i] = -1;
			for (int j = 0; j < old.length; j++)
				if (old[j] == list.get(i) || old[j].getColumnName() != null
						&& old[j].getColumnName().equalsIgnoreCase(list.get(i).getColumnName()))
					from[i] = j;
		}
		for (List<Row> rs : List.of(rows, deleted))
			for (Row r : rs) {
				Object[] nv = new Object[from.length];
				java.util.BitSet unset = r.unset == null ? null : new java.util.BitSet();
				for (int i = 0; i < from.length; i++) {
					nv[i] = from[i] >= 0 && from[i] < r.v.length ? r.v[from[i]] : null;
					if (unset != null && (from[i] < 0 || r.unset.get(from[i])))
						unset.set(i);
				}
				r.v = nv;
				r.unset = unset;
				r.orig = null;
				r.updated = false;
			}
		columns = list.toArray(new Column[0]);
		columnsChanged();
		version++;
		stamp++;
		fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
	}

	void insertColumn(Column c) {
		Column[] cs = Arrays.copyOf(columns, columns.length + 1);
		cs[columns.length] = c;
		replaceColumns(cs);
	}

	// ---------------------------------------------------------------- storage

	Row newRow() {
		return new Row(nextId++, columns.length);
	}

	/** Puts a row into the storage next to at (at the end when at is null). */
	void place(Row r, Row at, boolean before) {
		int i = at == null ? -1 : rows.indexOf(at);
		rows.add(i < 0 ? rows.size() : before ? i : i + 1, r);
		version++;
		stamp++;
	}

	void unplace(Row r) {
		rows.remove(r);
		version++;
		stamp++;
	}

	/** Fills the calculated columns (calc type 1) of a row's values. */
	void calc(Object[] values, boolean posted) {
		if (calcFieldsListener == null)
			return;
		DataRow calcRow = new DataRow(columns, Arrays.copyOf(values, columns.length));
		calcFieldsListener.calcFields(new DataRow(columns, values), calcRow, posted);
		for (int i = 0; i < columns.length; i++)
			if (columns[i].getCalcType() == Column.CALC)
				values[i] = calcRow.value(i);
	}

	/** The value of an aggregate column for the group of the given row values (cached until a value changes). */
	Object aggregate(Column c, Object[] current, DataSet through) {
		AggDescriptor agg = c.getAgg();
		if (agg == null)
			return null;
		int col = findColumn(agg.getAggColumn());
		String[] group = agg.getGroupColumns();
		int[] g = new int[group.length];
		List<Object> key = new ArrayList<>();
		key.add(c);
		for (int i = 0; i < g.length; i++) {
			g[i] = findColumn(group[i]);
			key.add(current == null ? null : current[g[i]]);
		}
		if (aggStamp != stamp) {
			aggCache.clear();
			aggStamp = stamp;
		}
		if (aggCache.containsKey(key))
			return aggCache.get(key);
		Object total = null;
		for (Row r : rows) {
			Object[] v = through.live(r);
			boolean same = true;
			for (int i = 0; i < g.length && same; i++)
				same = current != null && Variant.compareValues(v[g[i]], current[g[i]], false) == 0;
			if (same && col >= 0 && col < v.length && v[col] != null)
				total = agg.getAggOperator().fold(total, v[col]);
		}
		int type = c.getDataType() != 0 ? c.getDataType() : col >= 0 ? columns[col].getDataType() : 0;
		Object result = total == null ? agg.getAggOperator().empty(type) : Variant.convert(total, type);
		aggCache.put(key, result);
		return result;
	}

	/** The value of a lookup column: the pick list's display value of the row's key values. */
	Object lookup(Column c, Object[] values) {
		PickListDescriptor p = c.getPickList();
		Object[] v = pickRow(p, values);
		int display = v == null ? -1 : p.getPickListDataSet().find(p.getLookupDisplayColumn());
		return display < 0 ? null : Variant.convert(v[display], c.getDataType());
	}

	/**
	 * The values of the pick row whose pick list columns equal the row's destination columns, or
	 * null (also while the pick list data set has not got its columns yet).
	 */
	private Object[] pickRow(PickListDescriptor p, Object[] values) {
		DataSet pick = p.getPickListDataSet();
		if (pick == null || p.getPickListColumns() == null || p.getDestinationColumns() == null)
			return null;
		for (String name : p.getPickListColumns())
			if (pick.find(name) < 0)
				return null;
		DataRow key = new DataRow(pick, p.getPickListColumns());
		for (int i = 0; i < p.getDestinationColumns().length; i++) {
			int d = findColumn(p.getDestinationColumns()[i]);
			key.store(i, d < 0 || d >= values.length ? null : values[d], false);
		}
		for (Row r : pick.rows()) {
			Object[] v = pick.live(r);
			boolean match = true;
			for (int i = 0; i < key.getColumnCount() && match; i++)
				match = Variant.compareValues(key.value(i), v[pick.find(key.getColumn(i).getColumnName())], false) == 0;
			if (match)
				return v;
		}
		return null;
	}

	/**
	 * After column k of a row's values was set (by the user's pick or by code): each stored column
	 * whose pick list writes k shows the lookup of the keys, as DataExpress shows a lookup of the
	 * current keys (006 InvoiceFrame checks INV_RCVR_TYPE_DESC after the invoice type set
	 * INV_RCVR_TYPE). A null key clears it; a key the pick list does not hold leaves it. A column
	 * that is its own destination holds a key, not a lookup, and is left.
	 */
	void follow(int k, Object[] values) {
		for (Column c : columns) {
			PickListDescriptor p = c.getPickList();
			if (p == null || c.ordinal == k || c.getCalcType() != Column.NO_CALC || !writes(p, columns[k]) || writes(p, c))
				continue;
			Object[] v = values[k] == null ? null : pickRow(p, values);
			int display = v == null ? -1 : p.getPickListDataSet().find(p.getLookupDisplayColumn());
			if (values[k] == null || display >= 0)
				values[c.ordinal] = values[k] == null ? null : Variant.convert(v[display], c.getDataType());
		}
	}

	/** Whether column c is one of the pick list's destination columns. */
	private static boolean writes(PickListDescriptor p, Column c) {
		for (int i = 0; p.getDestinationColumns() != null && i < p.getDestinationColumns().length; i++)
			if (p.getDestinationColumns()[i].equalsIgnoreCase(c.getColumnName()))
				return true;
		return false;
	}

	/** Keeps the keys of sd unique for rows posted or added from now on (see deleteDuplicates). */
	void addUnique(SortDescriptor sd) {
		uniques.put(sd.getIndexName() != null ? sd.getIndexName() : String.join(",", sd.getKeys()), sd);
	}

	/** Throws a DataSetException when values would repeat the keys of a unique index. */
	void checkUnique(Row self, Object[] values) {
		for (SortDescriptor sd : uniques.values()) {
			String[] keys = sd.getKeys();
			if (!sortable(sd))
				continue;
			for (Row r : rows) {
				if (r == self)
					continue;
				Object[] v = live(r);
				boolean same = true;
				for (int i = 0; i < keys.length && same; i++) {
					int k = ordinal(keys[i]);
					same = Variant.compareValues(v[k], values[k], sd.isCaseInsensitive()) == 0;
				}
				if (same)
					throw new DataSetException("A row with the same " + String.join(", ", keys) + " already exists.");
			}
		}
	}

	// ---------------------------------------------------------------- indexes

	/** Adds a named index; a UNIQUE one keeps its keys unique from now on. */
	public void addIndex(SortDescriptor sort, RowFilterListener filter) {
		if (sort.isUnique())
			addUnique(sort);
	}

	public void dropIndex(SortDescriptor sort, RowFilterListener filter) {
		uniques.remove(sort.getIndexName() != null ? sort.getIndexName() : String.join(",", sort.getKeys()));
	}

	public void dropAllIndexes() {
		uniques.clear();
	}

	/** Deletes the later of each pair of rows whose keys repeat under a unique index. */
	public void deleteDuplicates() {
		post();
		for (SortDescriptor sd : uniques.values()) {
			List<Row> keep = new ArrayList<>();
			for (Row r : new ArrayList<>(rows)) {
				boolean dup = false;
				for (Row k : keep) {
					boolean same = true;
					for (String key : sd.getKeys()) {
						int i = ordinal(key);
						same &= Variant.compareValues(k.v[i], r.v[i], sd.isCaseInsensitive()) == 0;
					}
					dup |= same;
				}
				if (dup) {
					rows.remove(r);
					if (r.loaded) {
						r.deleted = true;
						deleted.add(r);
					}
				} else
					keep.add(r);
			}
		}
		dataReset();
	}

	// ---------------------------------------------------------------- pending status

	public void setPostUnmodifiedRow(boolean post) {
		postUnmodifiedRow = post;
	}

	/** Whether rows were added, changed or deleted since the last save or merge. */
	public boolean changesPending() {
		if (editRow != null && modified)
			return true;
		if (!deleted.isEmpty())
			return true;
		for (Row r : rows)
			if (!r.loaded || r.updated)
				return true;
		return false;
	}

	/**
	 * With resolved true the pending changes count as saved: new and changed rows become stored
	 * rows, deleted rows are forgotten, and the store listeners are told. With false the changes
	 * stay pending (a save that failed), so they can be sent again.
	 */
	public void resetPendingStatus(boolean resolved) {
		if (!resolved)
			return;
		commit();
		StoreEvent e = new StoreEvent(this);
		if (eventsEnabled)
			for (StoreListener l : new ArrayList<>(storeListeners))
				l.dataStored(e);
	}

	void commit() {
		for (Row r : rows)
			if (r != editRow || !inserting) {
				r.loaded = true;
				r.updated = false;
				r.orig = null;
			}
		deleted.clear();
		fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
	}

	/**
	 * Drops all pending changes: new rows go, changed rows get their stored values back, deleted rows
	 * return (the screens' cancel, and beforeSave's "unsaved edits ... thrown away with reset()" before
	 * the box rows' delta is merged into the detail). The BXI load-row and store listeners of a pivot
	 * view (TdDataSet) reset the data set the view shows, to clear what loading or storing the view
	 * left there: while the view loads its rows from this data set it leaves nothing, so the pending
	 * edits, which are the delta saved and merged later, stay. With nothing to drop no value changes,
	 * so only the bound controls hear of it (as with empty()).
	 */
	public void reset() {
		if (viewLoading > 0)
			return;
		boolean dropping = editRow != null || changesPending();
		cancel();
		rows.removeIf(r -> !r.loaded);
		for (Row r : rows)
			if (r.updated) {
				r.v = r.orig;
				r.orig = null;
				r.updated = false;
			}
		for (Row r : deleted)
			r.deleted = false;
		rows.addAll(deleted);
		deleted.clear();
		dataReset(!dropping || !isOpen());
	}

	/**
	 * Removes all rows and their pending status. Only the bound controls hear of it: the screens'
	 * data change listeners take a data change for an edit (BoxAllocateFrame, ProductAdmeasureFrame).
	 */
	public void empty() {
		cancel();
		editRow = null;
		buf = null;
		rows.clear();
		deleted.clear();
		dataReset(true);
	}

	/** Shows the new rows not yet saved in view. */
	public void getInsertedRows(DataSetView view) {
		post();
		view.show(this, DataSetView.INSERTED);
	}

	/** Shows the stored rows changed since the last save in view. */
	public void getUpdatedRows(DataSetView view) {
		post();
		view.show(this, DataSetView.UPDATED);
	}

	/** Shows the stored rows deleted since the last save in view. */
	public void getDeletedRows(DataSetView view) {
		post();
		view.show(this, DataSetView.DELETED);
	}

	/** Copies the values the current row of dataSet had when it was loaded or last saved. */
	public void getOriginalRow(DataSet dataSet, DataRow originalRow) {
		Row r = dataSet.current();
		if (r != null)
			new DataRow(columns, r.updated ? r.orig : r.v).copyTo(originalRow);
	}

	/** A new, closed data set with copies of this one's columns and no rows. */
	public StorageDataSet cloneDataSetStructure() {
		StorageDataSet s = new StorageDataSet();
		s.setColumns(Arrays.stream(columns).map(Column::cloneColumn).toArray(Column[]::new));
		return s;
	}

	// ---------------------------------------------------------------- loading and saving

	/**
	 * Appends a row with the values of the same-named columns of values, as a stored (unchanged)
	 * row; the load row listener may fill more columns first. No edit or column listeners run.
	 */
	public void loadRow(ReadRow values) {
		open = true;
		Row r = newRow();
		DataRow row = new DataRow(columns, r.v);
		values.copyTo(row);
		if (loadRowListener != null)
			loadRowListener.loadRow(rows.size(), row);
		calc(r.v, true);
		r.loaded = true;
		rows.add(r);
		version++;
		stamp++;
	}

	/** Ends a load: back to the first row, and the load, data change and navigation listeners are told. */
	public void endLoading() {
		dataReset();
		LoadEvent e = new LoadEvent(this);
		if (eventsEnabled)
			for (LoadListener l : new ArrayList<>(loadListeners))
				l.dataLoaded(e);
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public Resolver getResolver() {
		return resolver;
	}

	public void setResolver(Resolver resolver) {
		this.resolver = resolver;
	}

	/** Posts a pending edit and asks the provider for the rows again. */
	public void refresh() {
		if (provider == null)
			throw new DataSetException("The data set has no provider to refresh from.");
		post();
		open = true;
		provider.provideData(this, false);
	}

	/** Posts a pending edit and hands the pending changes to the resolver. */
	public void saveChanges() {
		if (resolver == null)
			throw new DataSetException("The data set has no resolver to save to.");
		post();
		resolver.resolveData(this);
	}

	public void addCalcFieldsListener(CalcFieldsListener listener) throws TooManyListenersException {
		if (calcFieldsListener != null && calcFieldsListener != listener)
			throw new TooManyListenersException();
		calcFieldsListener = listener;
	}

	public void removeCalcFieldsListener(CalcFieldsListener listener) {
		if (calcFieldsListener == listener)
			calcFieldsListener = null;
	}

	public CalcFieldsListener getCalcFieldsListener() {
		return calcFieldsListener;
	}

	public void addLoadRowListener(LoadRowListener listener) throws TooManyListenersException {
		if (loadRowListener != null && loadRowListener != listener)
			throw new TooManyListenersException();
		loadRowListener = listener;
	}

	public void removeLoadRowListener(LoadRowListener listener) {
		if (loadRowListener == listener)
			loadRowListener = null;
	}

	public void addLoadListener(LoadListener l) { loadListeners.add(l); }
	public void removeLoadListener(LoadListener l) { loadListeners.remove(l); }
	public void addStoreListener(StoreListener l) { storeListeners.add(l); }
	public void removeStoreListener(StoreListener l) { storeListeners.remove(l); }
}
