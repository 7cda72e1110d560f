/*
 * Groups the tally progress values: one type id string and three status code strings.
 */
package com.jalratro.crosslink.manufacture.tally.types;

/**
 * Tally Progress
 */
public interface TlnProgress {
    public static final String ID_STRING = "TLN_PROG";
    public static final String PENDING = "PG";
    public static final String CONFIRMED = "CN";
    public static final String CHECKED = "CK";
}
