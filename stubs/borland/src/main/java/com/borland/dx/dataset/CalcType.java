// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/**
 * What fills a column (Column.setCalcType): stored values, a CalcFieldsListener, an aggregate
 * (Column.setAgg) or a pick list lookup (the lookup display value of the pick row whose key
 * columns equal the row's destination columns).
 */
public interface CalcType {
	int NO_CALC = 0;
	int CALC = 1;
	int AGGREGATE = 2;
	int LOOKUP = 3;
}
