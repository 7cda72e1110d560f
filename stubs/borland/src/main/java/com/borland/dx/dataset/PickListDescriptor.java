// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * The pick list of a column: rows of pickListDataSet shown by pickListDisplayColumns; choosing one
 * copies its pickListColumns into the destinationColumns of the edited row and sets the column to
 * the chosen row's lookupDisplayColumn. A lookup column (calc type 3) shows the
 * lookupDisplayColumn of the pick row whose pickListColumns equal the row's destinationColumns.
 * enforceIntegrity allows only values of the list.
 */
public class PickListDescriptor implements Serializable {
	private final DataSet pickListDataSet;
	private final String[] pickListColumns;
	private final String[] pickListDisplayColumns;
	private final String[] destinationColumns;
	private final String lookupDisplayColumn;
	private final boolean enforceIntegrity;

	public PickListDescriptor(DataSet pickListDataSet, String[] pickListColumns, String[] pickListDisplayColumns,
			String[] destinationColumns, String lookupDisplayColumn, boolean enforceIntegrity) {
		this.pickListDataSet = pickListDataSet;
		this.pickListColumns = pickListColumns;
		this.pickListDisplayColumns = pickListDisplayColumns;
		this.destinationColumns = destinationColumns;
		this.lookupDisplayColumn = lookupDisplayColumn;
		this.enforceIntegrity = enforceIntegrity;
	}

	public DataSet getPickListDataSet() {
		return pickListDataSet;
	}

	public String[] getPickListColumns() {
		return pickListColumns;
	}

	public String[] getPickListDisplayColumns() {
		return pickListDisplayColumns;
	}

	public String[] getDestinationColumns() {
		return destinationColumns;
	}

	public String getLookupDisplayColumn() {
		return lookupDisplayColumn != null ? lookupDisplayColumn
			: pickListDisplayColumns != null && pickListDisplayColumns.length > 0 ? pickListDisplayColumns[0] : null;
	}

	public boolean isEnforceIntegrity() {
		return enforceIntegrity;
	}
}
