// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.math.BigDecimal;

/** The sum of the values; 0 over no values. */
public class SumAggOperator extends AggOperator {
	Object fold(Object total, Object value) {
		BigDecimal v = (BigDecimal) Variant.convert(value, Variant.BIGDECIMAL);
		return total == null ? v : ((BigDecimal) Variant.convert(total, Variant.BIGDECIMAL)).add(v);
	}
}
