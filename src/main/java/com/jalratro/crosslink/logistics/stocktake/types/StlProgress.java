/*
 * Holds only two progress codes, pending and confirmed, sharing their values with the larger sets.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface StlProgress {
    public final String ID_STRING = "STL_PROG";
    public final String PENDING = "PG";
    public final String CONFIRMED = "CN";
}
