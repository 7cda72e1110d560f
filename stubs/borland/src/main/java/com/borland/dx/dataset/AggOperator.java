// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.io.Serializable;
import java.math.BigDecimal;

/** Folds the values of the aggregated column into one; null values are skipped. */
public abstract class AggOperator implements Serializable {
	/** The result over no values. */
	Object empty(int type) {
		return type == Variant.BIGDECIMAL ? BigDecimal.ZERO : null;
	}

	abstract Object fold(Object total, Object value);
}
