/*
 * Converts between Boolean values and the one-letter strings that flags are stored as. Reading
 * trims the value first, so " t " also counts as true.
 */
package com.jalratro.workbench.types;

/**
 * Flags are stored as the strings "T" and "F".
 */
public final class BoolStr {
    public static final String TRUE = "T";

    public static final String FALSE = "F";

    private BoolStr() {
    }

    /** "T" (any case) is true; null, "" and anything else are false. */
    public static Boolean getBoolean(String value) {
        return Boolean.valueOf(value != null && value.trim().equalsIgnoreCase(TRUE));
    }

    public static String getString(boolean value) {
        return value ? TRUE : FALSE;
    }
}
