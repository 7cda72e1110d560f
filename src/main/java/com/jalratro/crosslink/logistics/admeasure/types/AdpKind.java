/*
 * Holds the two-letter codes for the cause of an allocation, registered under the ADP_KIND key.
 */
package com.jalratro.crosslink.logistics.admeasure.types;

/**
 * 调拨动因。
 */
public interface AdpKind {
    final String ID_STRING = "ADP_KIND";

    final String PUSH = "PS";
    /**
     * 补货。
     */
    final String RESTOCK = "RS";
    final String BOX_ALLOCATE = "BA";
}
