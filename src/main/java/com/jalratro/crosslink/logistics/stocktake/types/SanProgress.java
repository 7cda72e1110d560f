/*
 * Four two-letter progress codes under their own identifier, with the same values as SpaProgress
 * and SttProgress.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface SanProgress {
    public final String ID_STRING = "SAN_PROG";
    public final String PENDING = "PG";
    public final String CONFIRMED = "CN";
    public final String CHECKED = "CK";
    public final String POSTED = "PS";
}
