/*
 * Four progress codes sharing their values with SanProgress and SpaProgress; only ID_STRING tells
 * the sets apart.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface SttProgress {
    public final String ID_STRING = "STT_PROG";
    public final String PENDING = "PG";
    public final String CONFIRMED = "CN";
    public final String CHECKED = "CK";
    public final String POSTED = "PS";
}
