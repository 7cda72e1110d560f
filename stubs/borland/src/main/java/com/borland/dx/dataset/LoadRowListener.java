// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told about each row loaded into a data set before it is stored; may fill more columns. */
public interface LoadRowListener extends EventListener {
	void loadRow(int row, ReadWriteRow loadedRow);
}
