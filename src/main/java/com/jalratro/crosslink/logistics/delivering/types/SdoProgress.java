/*
 * Two-letter progress codes under ID_STRING, sharing PG, CN and DD with GdnProgress.
 */
package com.jalratro.crosslink.logistics.delivering.types;

public interface SdoProgress {
    String ID_STRING = "SDO_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String CHECKED = "CK";

    String DELIVERING = "DG";

    String DELIVERED = "DD";

    String CLOSED = "CL";
}
