package com.jalratro.crosslink.humanresource.document.types;

/**
 * Human Resource Management System, employee resignation reason type definition interface (DIMS_RSN).
 */
public interface DimissionReason {

    /**
     * Type identifier for resignation reason codes; no fixed codes are defined here.
     */
    public static final String ID_STRING = "DIMS_RSN";
}
