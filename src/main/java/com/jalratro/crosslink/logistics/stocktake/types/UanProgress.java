/*
 * Matches the other progress sets except the last code, which is EXECUTED ("EX") rather than
 * posted.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface UanProgress {
    public final String ID_STRING = "UAN_PROG";
    public final String PENDING = "PG";
    public final String CONFIRMED = "CN";
    public final String CHECKED = "CK";
    public final String EXECUTED = "EX";
}
