/*
 * Defines string constants for PUA progress: ID_STRING names the set, and four two-letter codes
 * give its states.
 */
package com.jalratro.crosslink.purchase.application.types;

public interface PuaProgress {
    public static final String ID_STRING = "PUA_PROG";

    public static final String PENDING = "PG";
    public static final String CONFIRMED = "CN";
    public static final String CHECKED = "CK";
    public static final String CLOSED = "CL";
}
