/*
 * Two fixed instances name the layout choices, and the private constructor stops any other from
 * being made, so instances can be compared by identity.
 */
package com.borland.dx.dataset;

/** How a TdDataSet lays out its expanded values: one row per key (byRow) or laid out as columns (byColumn). */
public final class TdArrangeType {
    public static final TdArrangeType byRow = new TdArrangeType("byRow");
    public static final TdArrangeType byColumn = new TdArrangeType("byColumn");

    private final String name;

    private TdArrangeType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
