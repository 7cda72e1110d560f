/*
 * Two-letter progress codes under ID_STRING; PENDING, CONFIRMED and DELIVERED reuse codes found in
 * other progress sets.
 */
package com.jalratro.crosslink.logistics.delivering.types;

public interface GdnProgress {
    String ID_STRING = "GDN_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String FETCHING = "FI";

    String FETCHED = "FD";

    String DELIVERED = "DD";

    String VEHICLING = "VI";

    String VEHICLED = "VD";

    String CONSIGNING = "CI";

    String CONSIGNED = "CD";
}
