// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

/** The locate options under their other name. */
public interface Locator extends Locate {
}
