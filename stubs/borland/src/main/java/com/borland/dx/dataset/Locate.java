// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/**
 * Options of DataSet.locate, to be added together: FIRST (32) searches from the first row, NEXT
 * (2) from the row after the current one, PRIOR (4) backwards from the row before it, LAST (16)
 * backwards from the last row; CASE_INSENSITIVE (1) ignores case and PARTIAL (8) lets the last
 * string of the key match the start of the value.
 */
public interface Locate {
	int CASE_INSENSITIVE = 1;
	int NEXT = 2;
	int PRIOR = 4;
	int PARTIAL = 8;
	int LAST = 16;
	int FIRST = 32;
}
