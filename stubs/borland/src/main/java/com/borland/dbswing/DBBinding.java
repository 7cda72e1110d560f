// Stand-in for Borland dbSwing: the link of a control to a data set column, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;

/**
 * Keeps a control in step with the current row of its data set: the control shows the value
 * again after every navigation and data change, and hands over pending input before a post.
 */
final class DBBinding implements NavigationListener, DataChangeListener {
	/** The control side of a binding. */
	interface Host {
		/** Shows the current value (called with a complete binding only). */
		void showValue();

		/** Writes pending input into the data set; may throw when it is not valid. */
		void commit() throws Exception;
	}

	private final Host host;
	private DataSet dataSet;
	private String columnName;

	DBBinding(Host host) {
		this.host = host;
		DBUtil.init();
	}

	DataSet getDataSet() {
		return dataSet;
	}

	void setDataSet(DataSet dataSet) {
		if (this.dataSet != null) {
			this.dataSet.removeNavigationListener(this);
			this.dataSet.removeDataChangeListener(this);
		}
		this.dataSet = dataSet;
		if (dataSet != null) {
			dataSet.addNavigationListener(this);
			dataSet.addDataChangeListener(this);
		}
		refresh();
	}

	String getColumnName() {
		return columnName;
	}

	void setColumnName(String columnName) {
		this.columnName = columnName;
		refresh();
	}

	/** The bound column, or null while the binding is incomplete. */
	Column column() {
		return DBUtil.column(dataSet, columnName);
	}

	void refresh() {
		if (column() != null)
			host.showValue();
	}

	public void navigated(NavigationEvent event) {
		refresh();
	}

	public void dataChanged(DataChangeEvent event) {
		refresh();
	}

	public void postRow(DataChangeEvent event) throws Exception {
		if (column() != null)
			host.commit();
	}
}
