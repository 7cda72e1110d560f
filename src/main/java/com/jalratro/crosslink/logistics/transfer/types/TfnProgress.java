/*
 * Holds two-letter progress codes, from pending through received, under the code set named by
 * ID_STRING.
 */
package com.jalratro.crosslink.logistics.transfer.types;

public interface TfnProgress {
    String ID_STRING = "TFN_PROG";

    String PENDING = "PG";
    String CONFIRMED = "CN";
    String CHECKED = "CK";
    String DELIVERING = "DG";
    String DELIVERED = "DD";
    String RECEIVING = "RG";
    String RECEIVED = "RD";
}
