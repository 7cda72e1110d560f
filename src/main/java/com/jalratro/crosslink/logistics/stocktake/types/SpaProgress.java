/*
 * Declares the same four codes as SanProgress and SttProgress, so a stored value alone cannot tell
 * which set it came from.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface SpaProgress {
    public final String ID_STRING = "SPA_PROG";
    public final String PENDING = "PG";
    public final String CONFIRMED = "CN";
    public final String CHECKED = "CK";
    public final String POSTED = "PS";
}
