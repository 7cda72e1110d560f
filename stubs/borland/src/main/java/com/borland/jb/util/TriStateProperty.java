// Stand-in for Borland DataExpress (com.borland.jb.util), written from the project's callers.
package com.borland.jb.util;

/** The values of a property that is on, off or left to its default (e.g. Column.setVisible). */
public interface TriStateProperty {
	int FALSE = 0;
	int TRUE = 1;
	int DEFAULT = -1;
}
