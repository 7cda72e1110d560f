// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * A list of suggested values for a string column: the values of column itemColumn of
 * itemDataSet. With restricted, only listed values are accepted from the user.
 */
public class ItemListDescriptor implements Serializable {
	private final DataSet itemDataSet;
	private final String itemColumn;
	private final boolean restricted;

	public ItemListDescriptor(DataSet itemDataSet, String itemColumn, boolean restricted) {
		this.itemDataSet = itemDataSet;
		this.itemColumn = itemColumn;
		this.restricted = restricted;
	}

	public DataSet getItemListDataSet() {
		return itemDataSet;
	}

	public String getItemColumn() {
		return itemColumn;
	}

	public boolean isRestricted() {
		return restricted;
	}
}
