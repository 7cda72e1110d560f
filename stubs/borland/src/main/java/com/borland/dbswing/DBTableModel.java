// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table model of a JdbTable: one row per row of its data set and one column per visible
 * column (getColumn gives the data set column), values as the column formats them.
 */
public class DBTableModel extends AbstractTableModel {
	/** The value an editor hands back after it has already written its input into the row. */
	static final Object APPLIED = new Object();

	private final JdbTable table;
	private final List<Column> columns = new ArrayList<>();

	DBTableModel(JdbTable table) {
		this.table = table;
	}

	/** Takes the visible columns of the data set again; true when they changed. */
	boolean reload() {
		List<Column> now = new ArrayList<>();
		DataSet ds = table.getDataSet();
		if (ds != null)
			for (Column c : ds.getColumns())
				if (c.getVisible() != 0)
					now.add(c);
		if (now.equals(columns))
			return false;
		columns.clear();
		columns.addAll(now);
		return true;
	}

	public Column getColumn(int modelIndex) {
		return columns.get(modelIndex);
	}

	public int getRowCount() {
		DataSet ds = table.getDataSet();
		return ds == null ? 0 : ds.getRowCount();
	}

	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column).getCaption();
	}

	public Object getValueAt(int row, int column) {
		Column c = columns.get(column);
		DataSet ds = table.getDataSet();
		// A worker may change the rows or columns before the table hears of it on the event thread.
		if (ds == null || row >= ds.getRowCount() || c.getOrdinal() < 0 || c.getOrdinal() >= ds.getColumnCount() || ds.getColumn(c.getOrdinal()) != c)
			return "";
		Variant v = new Variant();
		ds.getVariant(c.getOrdinal(), row, v);
		return DBUtil.format(c, v.getAsObject());
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return table.canEdit(row, columns.get(column));
	}

	/** Writes a value into row number row (text is parsed as typed input). */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if (value == APPLIED)
			return;
		DataSet ds = table.getDataSet();
		try {
			if (row != ds.getRow())
				ds.goToRow(row);
			DBUtil.setText(ds, columns.get(column), value == null ? "" : value.toString());
		} catch (Exception e) {
			DBUtil.report(table, ds, e);
		}
	}
}
