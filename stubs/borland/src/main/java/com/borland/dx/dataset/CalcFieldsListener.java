// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Fills the calculated columns (calc type 1) of calcRow from row; isPosted is true when the row
 * is being posted or loaded, false while it is edited.
 */
public interface CalcFieldsListener extends EventListener {
	void calcFields(ReadRow row, DataRow calcRow, boolean isPosted);
}
