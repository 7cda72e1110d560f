// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * An aggregate column (calc type 2): operator folds aggColumn over the rows whose group columns
 * hold the same values as the current row (all rows when there are none). The group is given
 * as one column name, an array of names or null.
 */
public class AggDescriptor implements Serializable {
	private final String[] groupColumns;
	private final String aggColumn;
	private final AggOperator operator;

	public AggDescriptor(Object groupColumns, String aggColumn, AggOperator operator) {
		this.groupColumns = groupColumns == null ? new String[0]
			: groupColumns instanceof String ? new String[] { (String) groupColumns } : ((String[]) groupColumns).clone();
		this.aggColumn = aggColumn;
		this.operator = operator;
	}

	public String[] getGroupColumns() {
		return groupColumns.clone();
	}

	public String getAggColumn() {
		return aggColumn;
	}

	public AggOperator getAggOperator() {
		return operator;
	}
}
