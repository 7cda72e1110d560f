// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** The greatest value; 0 over no numbers. */
public class MaxAggOperator extends AggOperator {
	Object fold(Object total, Object value) {
		return total == null || Variant.compareValues(value, total, false) > 0 ? value : total;
	}
}
