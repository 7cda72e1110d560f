// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import com.borland.dx.dataset.StorageDataSet.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;

/**
 * A cursor over the rows of a StorageDataSet, with its own order (setSort), row filter, current
 * row and edit buffer. Reading gives the current row's values; setting a value starts an edit of
 * the current row (inserting one when there is none), which post() stores and cancel() drops.
 * Moving to another row posts the edit first.
 *
 * <p>getStatus() of the current row: 2 for a row that came from the store (loaded or saved), 4
 * for a new row not yet saved, plus 8 once a stored row was changed, 16 for a deleted row.
 */
public abstract class DataSet extends ReadWriteRow {
	final ArrayList<Row> index = new ArrayList<>();
	int indexVersion = -1;
	int cur = -1;
	boolean bof, eof;
	SortDescriptor sort;
	RowFilterListener rowFilter;

	Row editRow;
	Object[] buf;
	boolean inserting;
	boolean modified;

	final List<EditListener> editListeners = new ArrayList<>();
	final List<NavigationListener> navigationListeners = new ArrayList<>();
	final List<DataChangeListener> dataChangeListeners = new ArrayList<>();
	final List<ColumnChangeListener> columnChangeListeners = new ArrayList<>();

	/** The storage whose rows this data set shows. */
	abstract StorageDataSet storage();

	/** The rows this data set chooses from, before filter and sort. */
	List<Row> source() {
		return storage().rows;
	}

	Column[] columnArray() {
		return storage().columns;
	}

	int find(String name) {
		return storage().findColumn(name);
	}

	// ---------------------------------------------------------------- rows and values

	/**
	 * The visible rows, rebuilt when the storage changed since the last look. Screens read the
	 * current row on their workers while the event thread works the data set, so the rebuild and the
	 * current row are taken under the data set's lock.
	 */
	final synchronized List<Row> rows() {
		StorageDataSet s = storage();
		if (indexVersion != s.version) {
			Row keep = cur >= 0 && cur < index.size() ? index.get(cur) : null;
			index.clear();
			RowFilterResponse response = new RowFilterResponse();
			for (Row r : source()) {
				if (rowFilter != null && r.posted && r != editRow) {
					response.accepted = true;
					rowFilter.filterRow(new DataRow(s.columns, live(r)), response);
					if (!response.accepted)
						continue;
				}
				index.add(r);
			}
			if (sort != null && sortable(sort))
				index.sort(comparator(sort));
			indexVersion = s.version;
			int at = keep == null ? -1 : index.indexOf(keep);
			cur = at >= 0 ? at : index.isEmpty() ? -1 : Math.max(0, Math.min(cur, index.size() - 1));
		}
		return index;
	}

	/** Whether the data set has every key column of the sort (one set before the columns waits for them). */
	final boolean sortable(SortDescriptor sd) {
		for (String key : sd.getKeys())
			if (find(key) < 0)
				return false;
		return true;
	}

	final Comparator<Row> comparator(SortDescriptor sd) {
		String[] keys = sd.getKeys();
		int[] cols = new int[keys.length];
		for (int i = 0; i < keys.length; i++)
			cols[i] = ordinal(keys[i]);
		return (a, b) -> {
			for (int i = 0; i < cols.length; i++) {
				int c = Variant.compareValues(live(a)[cols[i]], live(b)[cols[i]], sd.isCaseInsensitive());
				if (c != 0)
					return sd.isDescending(i) ? -c : c;
			}
			return 0;
		};
	}

	/** The columns whose change listeners are running (see store). */
	private final Set<Column> notifying = new HashSet<>();
	/** The current row when enableDataSetEvents(false) muted this data set (see enableDataSetEvents). */
	private Row mutedAt;
	private boolean muted;

	/** The values of a row as this data set sees them: the edit buffer for the row it edits. */
	final Object[] live(Row r) {
		return r == editRow ? buf : r == storage().editRow ? storage().buf : r.v;
	}

	final synchronized Row current() {
		List<Row> rs = rows();
		return cur >= 0 && cur < rs.size() ? rs.get(cur) : null;
	}

	Object value(int i) {
		return valueOf(current(), i);
	}

	/**
	 * A decimal value that nothing has assigned (Variant.UNASSIGNED_NULL) reads as 0, an assigned
	 * null (loaded from the store, setAssignedNull, a null set) as null. Unassigned are the columns
	 * of a data set with no current row and the stored columns of a row inserted here that were not
	 * set since. The screens read totals of a master set with no row yet or of a new row as numbers
	 * (012 PackFrame/UnpackFrame.showStatus, PickingNoteFrame, CustomerFrame, RepairOrderFrame
	 * showRowStatus, GoodsMovingApplicationFrame/GoodsMovingNoteFrame.showDetailStatus after New),
	 * many test ids with "== null || intValue() == 0", and code that tests loaded or cleared
	 * values for null (DocumentAllocatingFrame, SalesContractFrame, PartnerFrame) gets null.
	 */
	@Override
	public BigDecimal getBigDecimal(int i) {
		BigDecimal v = super.getBigDecimal(i);
		Row r = current();
		return v == null && (r == null || r.unset != null && r.unset.get(i)
				&& columnArray()[i].getCalcType() == CalcType.NO_CALC) ? BigDecimal.ZERO : v;
	}

	/** The value of column i in row r (computed for aggregate and lookup columns). */
	final Object valueOf(Row r, int i) {
		Column c = columnArray()[i];
		if (c.getCalcType() == Column.AGGREGATE)
			return storage().aggregate(c, r == null ? null : live(r), this);
		if (r == null)
			return null;
		Object[] v = live(r);
		if (c.getCalcType() == Column.LOOKUP && c.getPickList() != null)
			return storage().lookup(c, v);
		return i < v.length ? v[i] : null;
	}

	void store(int i, Object value, boolean notify) {
		Column c = columnArray()[i];
		// A column listener that sets its own column is not called again for that value.
		boolean events = notify && storage().eventsEnabled && !notifying.contains(c);
		if (events)
			notifying.add(c);
		try {
			store(i, c, value, events);
		} finally {
			if (events)
				notifying.remove(c);
		}
	}

	private void store(int i, Column c, Object value, boolean events) {
		startEdit();
		Object v = typed(i, value);
		Variant var = null;
		if (events) {
			var = new Variant(c.getDataType());
			var.setAsObject(v, c.getDataType());
			try {
				for (ColumnChangeListener l : new ArrayList<>(c.changeListeners()))
					l.validate(this, c, var);
				for (ColumnChangeListener l : new ArrayList<>(columnChangeListeners))
					l.validate(this, c, var);
			} catch (Exception e) {
				throw DataSetException.rethrow(e);
			}
			v = typed(i, var.getAsObject());
			if (editRow == null)
				startEdit();
		}
		buf[i] = v;
		storage().follow(i, buf);
		if (editRow != null && editRow.unset != null)
			editRow.unset.clear(i);
		modified = true;
		storage().stamp++;
		if (events) {
			for (ColumnChangeListener l : new ArrayList<>(c.changeListeners()))
				l.changed(this, c, var);
			for (ColumnChangeListener l : new ArrayList<>(columnChangeListeners))
				l.changed(this, c, var);
		}
		if (editRow != null && c.getCalcType() != Column.CALC) {
			storage().calc(buf, false);
			storage().stamp++;
		}
		fireDataChanged(DataChangeEvent.ROW_CHANGED, cur);
	}

	/** Starts editing the current row, or inserts one when there is none. */
	final void startEdit() {
		open();
		if (editRow != null)
			return;
		Row r = current();
		if (r == null) {
			insertRow(false);
			return;
		}
		if (!storage().enableUpdate)
			throw new DataSetException("This data set does not allow changes.");
		if (storage().eventsEnabled)
			for (EditListener l : new ArrayList<>(editListeners))
				try {
					l.modifying(this);
				} catch (Exception e) {
					throw DataSetException.rethrow(e);
				}
		editRow = r;
		buf = java.util.Arrays.copyOf(r.v, columnArray().length);
		inserting = false;
		modified = false;
	}

	/** Writes a value into the current row without running the column listeners. */
	public void loadValue(String columnName, Variant value) {
		store(ordinal(columnName), value.getAsObject(), false);
	}

	/** Sets every stored column of the current row to null. */
	public void clearValues() {
		Column[] cs = columnArray();
		for (int i = 0; i < cs.length; i++)
			if (cs[i].getCalcType() == Column.NO_CALC)
				store(i, null, true);
	}

	// ---------------------------------------------------------------- open, close, structure

	public boolean isOpen() {
		return storage().open;
	}

	public void open() {
		storage().open = true;
	}

	/** Posts a pending edit and closes; the rows are kept for the next open. */
	public void close() {
		if (isOpen() && editRow != null)
			post();
		storage().open = false;
	}

	public void setColumns(Column[] columns) {
		storage().replaceColumns(columns);
	}

	public void addColumn(Column column) {
		storage().insertColumn(column);
	}

	public boolean isEditable() {
		return storage().editable;
	}

	/** Whether the user may edit the rows in the controls. */
	public void setEditable(boolean editable) {
		storage().editable = editable;
	}

	public boolean isReadOnly() {
		return storage().readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		storage().readOnly = readOnly;
	}

	public boolean isEnableInsert() {
		return storage().enableInsert;
	}

	public void setEnableInsert(boolean enable) {
		storage().enableInsert = enable;
	}

	public boolean isEnableUpdate() {
		return storage().enableUpdate;
	}

	public void setEnableUpdate(boolean enable) {
		storage().enableUpdate = enable;
	}

	public boolean isEnableDelete() {
		return storage().enableDelete;
	}

	public void setEnableDelete(boolean enable) {
		storage().enableDelete = enable;
	}

	public boolean isEnableDataSetEvents() {
		return storage().eventsEnabled;
	}

	/**
	 * Turns the listeners of the data set and its columns off or on. Turning them on again sends the
	 * screens' listeners no data event (callers mute a data set to walk or fix up its rows unseen, and
	 * count every data change as an edit); the bound controls redraw, and the navigation listeners
	 * are told when the cursor ended on another row than it was on when muted.
	 */
	public void enableDataSetEvents(boolean enable) {
		StorageDataSet s = storage();
		boolean was = s.eventsEnabled;
		if (was && !enable) {
			mutedAt = current();
			muted = true;
		}
		s.eventsEnabled = enable;
		if (enable && !was) {
			fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, true);
			if (muted && current() != mutedAt)
				fireNavigated();
			mutedAt = null;
			muted = false;
		}
	}

	// ---------------------------------------------------------------- navigation

	public int getRowCount() {
		return rows().size();
	}

	public int rowCount() {
		return getRowCount();
	}

	/** True when the data set has no stored rows (a new row not yet posted does not count). */
	public boolean isEmpty() {
		List<Row> rs = rows();
		return rs.isEmpty() || rs.size() == 1 && inserting && rs.get(0) == editRow;
	}

	public int getRow() {
		rows();
		return Math.max(cur, 0);
	}

	public long getLongRow() {
		return getRow();
	}

	/** The id of the current row, unchanged by sorting and filtering; -1 when there is none. */
	public long getInternalRow() {
		Row r = current();
		return r == null ? -1 : r.id;
	}

	public boolean goToRow(long row) {
		open();
		post();
		if (row < 0 || row >= rows().size())
			return false;
		moveTo((int) row);
		return true;
	}

	public boolean goToInternalRow(long internalRow) {
		open();
		post();
		List<Row> rs = rows();
		for (int i = 0; i < rs.size(); i++)
			if (rs.get(i).id == internalRow) {
				moveTo(i);
				return true;
			}
		return false;
	}

	final void moveTo(int row) {
		Row old = current();
		cur = row;
		bof = eof = false;
		if (current() != old)
			fireNavigated();
	}

	public boolean first() {
		return goToRow(0);
	}

	public boolean last() {
		return goToRow(rows().size() - 1);
	}

	public boolean next() {
		open();
		post();
		if (cur + 1 >= rows().size()) {
			eof = !rows().isEmpty();
			return false;
		}
		moveTo(cur + 1);
		return true;
	}

	public boolean prior() {
		open();
		post();
		if (cur <= 0) {
			bof = !rows().isEmpty();
			return false;
		}
		moveTo(cur - 1);
		return true;
	}

	/** False after next() ran past the last row or prior() before the first, and when empty. */
	public boolean inBounds() {
		return !bof && !eof && current() != null;
	}

	/** True at the first row, and on an empty data set (so first(); while (!atLast()) ... next() ends there). */
	public boolean atFirst() {
		return rows().isEmpty() || current() != null && cur == 0;
	}

	public boolean atLast() {
		return rows().isEmpty() || current() != null && cur == rows().size() - 1;
	}

	/**
	 * Moves to the first row (in the direction the options give, see Locate) whose values equal
	 * those of every column of key; returns false and stays when none does.
	 */
	public boolean locate(ReadRow key, int options) {
		List<Row> rs = rows();
		Column[] kc = key.columnArray();
		int[] cols = new int[kc.length];
		for (int i = 0; i < kc.length; i++)
			cols[i] = ordinal(kc[i].getColumnName());
		boolean back = (options & (Locate.LAST | Locate.PRIOR)) != 0;
		int from = (options & Locate.NEXT) != 0 ? cur + 1 : (options & Locate.PRIOR) != 0 ? cur - 1
			: back ? rs.size() - 1 : 0;
		boolean ci = (options & Locate.CASE_INSENSITIVE) != 0, partial = (options & Locate.PARTIAL) != 0;
		for (int r = from; r >= 0 && r < rs.size(); r += back ? -1 : 1) {
			Object[] v = live(rs.get(r));
			boolean match = true;
			for (int i = 0; i < cols.length && match; i++) {
				Object a = key.value(i), b = cols[i] < v.length ? v[cols[i]] : null;
				if (partial && i == cols.length - 1 && a instanceof String && b != null) {
					String s = Variant.convert(b, Variant.STRING).toString(), p = (String) a;
					match = ci ? s.toUpperCase().startsWith(p.toUpperCase()) : s.startsWith(p);
				} else
					match = Variant.compareValues(a, b, ci) == 0;
			}
			if (match)
				return goToRow(r);
		}
		return false;
	}

	// ---------------------------------------------------------------- editing

	public boolean isEditing() {
		return editRow != null;
	}

	public boolean isEditingNewRow() {
		return editRow != null && inserting;
	}

	/** Whether a new row is being inserted (the same as isEditingNewRow). */
	public boolean isInserting() {
		return isEditingNewRow();
	}

	/** The status of the current row (see the class comment), 0 when there is none. */
	public int getStatus() {
		Row r = current();
		if (r == null)
			return 0;
		if (r == editRow && inserting)
			return 4;
		return r.status();
	}

	/** Starts an edit of the current row. */
	public void editRow() {
		startEdit();
	}

	/** Inserts an empty row before or after the current one and starts editing it. */
	public void insertRow(boolean before) {
		open();
		post();
		StorageDataSet s = storage();
		if (!s.enableInsert)
			throw new DataSetException("This data set does not allow new rows.");
		fireEdit(0, null, null);
		Row at = current();
		Row r = s.newRow();
		r.posted = false;
		r.unset = new java.util.BitSet();
		r.unset.set(0, s.columns.length);
		editRow = r;
		buf = r.v;
		inserting = true;
		modified = false;
		s.place(r, at, before);
		List<Row> rs = rows();
		rs.remove(r);
		int pos = at == null ? rs.size() : rs.indexOf(at) + (before ? 0 : 1);
		rs.add(pos, r);
		cur = pos;
		bof = eof = false;
		fireEdit(1, null, null);
		fireDataChanged(DataChangeEvent.ROW_ADDED, pos);
		fireNavigated();
	}

	/**
	 * Stores the edit of the current row. First the data change listeners hand over pending
	 * input (postRow, which may start an edit); then, when there is an edit, the edit listeners
	 * check the row (adding or updating, which may throw), calculated columns are filled and
	 * unique indexes checked. An unmodified stored row is only posted when
	 * setPostUnmodifiedRow(true) asks for it.
	 */
	public void post() {
		StorageDataSet s = storage();
		if (editRow == null && (s.rows.isEmpty() || dataChangeListeners.isEmpty()))
			return;
		if (s.eventsEnabled)
			for (DataChangeListener l : new ArrayList<>(dataChangeListeners))
				try {
					l.postRow(new DataChangeEvent(this, DataChangeEvent.POST_ROW, cur));
				} catch (Exception e) {
					throw DataSetException.rethrow(e);
				}
		Row r = editRow;
		if (r == null)
			return;
		if (!inserting && !modified && !s.postUnmodifiedRow) {
			editRow = null;
			buf = null;
			return;
		}
		DataRow newRow = new DataRow(s.columns, buf);
		newRow.unset = r.unset;
		fireEdit(inserting ? 2 : 3, newRow, inserting ? null : new DataRow(s.columns, r.v));
		s.calc(buf, true);
		s.checkUnique(r, buf);
		boolean added = inserting;
		if (!added && r.loaded && !r.updated) {
			r.orig = r.v;
			r.updated = true;
		}
		r.v = buf;
		r.posted = true;
		editRow = null;
		buf = null;
		inserting = modified = false;
		s.version++;
		s.stamp++;
		if (sort != null) {
			index.remove(r);
			int at = 0;
			Comparator<Row> cmp = comparator(sort);
			while (at < index.size() && cmp.compare(index.get(at), r) <= 0)
				at++;
			index.add(at, r);
			cur = at;
		}
		indexVersion = s.version;
		fireEdit(added ? 4 : 5, null, null);
		fireDataChanged(DataChangeEvent.ROW_CHANGED, cur);
	}

	/**
	 * Makes the current values the stored state without saving them, and tells the store listeners.
	 * With postEdit the edit in progress is posted and merged too; otherwise it stays an edit.
	 */
	public void mergeChanges(boolean postEdit) {
		if (postEdit)
			post();
		storage().resetPendingStatus(true);
	}

	/** Drops the edit of the current row; a new row is removed again. */
	public void cancel() {
		if (editRow == null)
			return;
		Row r = editRow;
		boolean removed = inserting;
		editRow = null;
		buf = null;
		inserting = modified = false;
		if (removed) {
			storage().unplace(r);
			index.remove(r);
			indexVersion = storage().version;
			if (cur >= index.size())
				cur = index.size() - 1;
			fireDataChanged(DataChangeEvent.ROW_DELETED, cur);
			fireNavigated();
		} else {
			storage().stamp++;
			fireDataChanged(DataChangeEvent.ROW_CHANGED, cur);
		}
	}

	/**
	 * Deletes the current row; a stored row is kept among the deleted rows until saved, a row being
	 * inserted is dropped. The edit listeners are told (deleting, deleted) either way.
	 */
	public void deleteRow() {
		open();
		Row r = current();
		if (r == null)
			return;
		StorageDataSet s = storage();
		if (!s.enableDelete && !(r == editRow && inserting))
			throw new DataSetException("This data set does not allow deleting rows.");
		fireEdit(6, null, null);
		if (editRow != null) {
			editRow = null;
			buf = null;
			inserting = modified = false;
		}
		s.unplace(r);
		if (r.loaded) {
			r.deleted = true;
			s.deleted.add(r);
		}
		index.remove(r);
		indexVersion = s.version;
		if (cur >= index.size())
			cur = index.size() - 1;
		bof = eof = false;
		fireDataChanged(DataChangeEvent.ROW_DELETED, cur);
		fireEdit(7, null, null);
		fireNavigated();
	}

	/**
	 * Deletes every visible row, as deleteRow does; the edit listeners are not asked row by row
	 * (deleting) but told once that rows were deleted (deleted), as after deleteRow.
	 */
	public void deleteAllRows() {
		open();
		cancel();
		if (editRow != null) {
			editRow = null;
			buf = null;
		}
		StorageDataSet s = storage();
		if (!s.enableDelete && !rows().isEmpty())
			throw new DataSetException("This data set does not allow deleting rows.");
		boolean any = !rows().isEmpty();
		for (Row r : new ArrayList<>(rows())) {
			s.unplace(r);
			if (r.loaded) {
				r.deleted = true;
				s.deleted.add(r);
			}
		}
		dataReset();
		if (any)
			fireEdit(7, null, null);
	}

	/** Removes the visible rows without keeping them as deleted rows. */
	public void emptyAllRows() {
		open();
		cancel();
		editRow = null;
		buf = null;
		for (Row r : new ArrayList<>(rows()))
			storage().unplace(r);
		dataReset();
	}

	/** After the rows changed as a whole: back to the first row, listeners told (see fireDataChanged). */
	final void dataReset() {
		dataReset(!isOpen());
	}

	/** dataReset telling the data change listeners, or with controlsOnly only the bound controls. */
	final void dataReset(boolean controlsOnly) {
		storage().version++;
		storage().stamp++;
		cur = -1;
		bof = eof = false;
		rows();
		cur = index.isEmpty() ? -1 : 0;
		fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, controlsOnly);
		fireNavigated();
	}

	/**
	 * Appends a copy of row (its columns of the same names) as a new posted row and moves the
	 * cursor to it, so the callers' next set calls edit the added row (a row filter that hides it
	 * leaves the cursor where it was). The edit listeners are asked (adding, added) as for a
	 * posted new row.
	 */
	public void addRow(ReadRow row) {
		open();
		post();
		StorageDataSet s = storage();
		if (!s.enableInsert)
			throw new DataSetException("This data set does not allow new rows.");
		Row r = s.newRow();
		DataRow values = new DataRow(s.columns, r.v);
		row.copyTo(values);
		Row at = current();
		fireEdit(2, values, null);
		s.calc(r.v, true);
		s.checkUnique(r, r.v);
		s.place(r, null, false);
		rows();
		int pos = index.indexOf(r);
		cur = pos >= 0 || at == null ? pos : index.indexOf(at);
		bof = eof = false;
		fireEdit(4, null, null);
		fireDataChanged(DataChangeEvent.ROW_ADDED, pos);
		if (current() != at)
			fireNavigated();
	}

	/** Copies the current row's values into row (the columns of the same names). */
	public void getDataRow(DataRow row) {
		if (current() != null)
			copyTo(row);
	}

	/** Copies the values of row number rowIndex into row, without moving the cursor. */
	public void getDataRow(int rowIndex, DataRow row) {
		Row r = rows().get(rowIndex);
		new DataRow(columnArray(), live(r)).copyTo(row);
	}

	public void getVariant(String columnName, int rowIndex, Variant v) {
		getVariant(ordinal(columnName), rowIndex, v);
	}

	/** The value of a column in the row with that internal row id (see getInternalRow). */
	public void getVariant(String columnName, long internalRow, Variant v) {
		for (Row r : rows())
			if (r.id == internalRow) {
				v.setAsObject(valueOf(r, ordinal(columnName)), getColumn(columnName).getDataType());
				return;
			}
		throw new DataSetException("No row " + internalRow + " in the data set.");
	}

	/** The value of column i in row number rowIndex, without moving the cursor. */
	public void getVariant(int i, int rowIndex, Variant v) {
		v.setAsObject(valueOf(rows().get(rowIndex), i), columnArray()[i].getDataType());
	}

	// ---------------------------------------------------------------- order and filter

	public SortDescriptor getSort() {
		return sort;
	}

	/**
	 * Orders the rows; a UNIQUE descriptor also keeps its keys unique from now on. A sort set before
	 * the data set has its key columns (screens set it before setColumns) is kept and applies once
	 * they are there. As with refilter, no value changes: only the bound controls redraw.
	 */
	public void setSort(SortDescriptor sort) {
		post();
		if (sort != null && sort.isUnique())
			storage().addUnique(sort);
		this.sort = sort;
		indexVersion = -1;
		if (!isOpen() || sort != null && !sortable(sort))
			return;
		rows();
		fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, true);
	}

	/** Sets the row filter; a data set has at most one. */
	public void addRowFilterListener(RowFilterListener listener) throws TooManyListenersException {
		if (rowFilter != null && rowFilter != listener)
			throw new TooManyListenersException();
		rowFilter = listener;
		indexVersion = -1;
	}

	public void removeRowFilterListener(RowFilterListener listener) {
		if (rowFilter == listener) {
			rowFilter = null;
			indexVersion = -1;
		}
	}

	public RowFilterListener getRowFilterListener() {
		return rowFilter;
	}

	/**
	 * Runs the row filter over all rows again. No value changed, so only the bound controls hear of
	 * it (they redraw the rows); the screens' data change listeners, which count data changes as edits
	 * (012 ProductAdmeasureFrame refilters on navigation, StocktakeStockFrame in showStatus), hear
	 * nothing. The navigation listeners are told when the current row was filtered away.
	 */
	public void refilter() {
		Row was = current();
		indexVersion = -1;
		rows();
		fireDataChanged(DataChangeEvent.DATA_CHANGED, -1, true);
		if (current() != was)
			fireNavigated();
	}

	/** A view of the same rows with this data set's order and filter and a cursor of its own. */
	public DataSetView cloneDataSetView() {
		DataSetView v = new DataSetView();
		v.setStorageDataSet(storage());
		v.sort = sort;
		v.rowFilter = rowFilter;
		v.first();
		return v;
	}

	// ---------------------------------------------------------------- listeners

	public void addEditListener(EditListener l) { editListeners.add(l); }
	public void removeEditListener(EditListener l) { editListeners.remove(l); }
	public void addNavigationListener(NavigationListener l) { navigationListeners.add(l); }
	public void removeNavigationListener(NavigationListener l) { navigationListeners.remove(l); }
	public void addDataChangeListener(DataChangeListener l) { dataChangeListeners.add(l); }
	public void removeDataChangeListener(DataChangeListener l) { dataChangeListeners.remove(l); }

	/** Adds a change listener for all columns of the data set. */
	public void addColumnChangeListener(ColumnChangeListener l) { columnChangeListeners.add(l); }
	public void removeColumnChangeListener(ColumnChangeListener l) { columnChangeListeners.remove(l); }

	/**
	 * Tells the edit listeners: 0 inserting, 1 inserted, 2 adding, 3 updating, 4 added, 5 updated,
	 * 6 deleting, 7 deleted. Exceptions from the listeners pass to the caller unchanged.
	 */
	final void fireEdit(int what, ReadWriteRow row, ReadRow old) {
		if (!storage().eventsEnabled)
			return;
		try {
			for (EditListener l : new ArrayList<>(editListeners))
				switch (what) {
				case 0: l.inserting(this); break;
				case 1: l.inserted(this); break;
				case 2: l.adding(this, row); break;
				case 3: l.updating(this, row, old); break;
				case 4: l.added(this); break;
				case 5: l.updated(this); break;
				case 6: l.deleting(this); break;
				default: l.deleted(this);
				}
		} catch (Exception e) {
			throw DataSetException.rethrow(e);
		}
	}

	/**
	 * Tells the data change listeners. A data set that is not open tells only the bound dbSwing
	 * controls and views (which redraw): screens set columns and empty their data sets in the layout code,
	 * before the widgets their own listeners use exist.
	 */
	final void fireDataChanged(int id, int row) {
		fireDataChanged(id, row, !isOpen());
	}

	void fireDataChanged(int id, int row, boolean controlsOnly) {
		if (!storage().eventsEnabled)
			return;
		DataChangeEvent e = new DataChangeEvent(this, id, row);
		for (DataChangeListener l : new ArrayList<>(dataChangeListeners))
			if (!controlsOnly || control(l))
				l.dataChanged(e);
	}

	/** Tells the navigation listeners (only the bound controls while the data set is not open). */
	final void fireNavigated() {
		if (!storage().eventsEnabled)
			return;
		boolean controlsOnly = !isOpen();
		NavigationEvent e = new NavigationEvent(this);
		for (NavigationListener l : new ArrayList<>(navigationListeners))
			if (!controlsOnly || control(l))
				l.navigated(e);
	}

	/** Whether a listener belongs to a bound dbSwing control or a view of the data set (TdDataSet). */
	private static boolean control(Object listener) {
		return listener.getClass().getName().startsWith("com.borland.");
	}
}
