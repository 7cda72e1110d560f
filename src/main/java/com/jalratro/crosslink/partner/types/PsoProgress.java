/*
 * Progress codes for PSO_PROG, holding the same nine values as CpnProgress and no closed code.
 */
package com.jalratro.crosslink.partner.types;

public interface PsoProgress {
    String ID_STRING = "PSO_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String VENDER_CHECKED = "RK";

    String VENDEE_CHECKED = "EK";

    String CHECKED = "CK";

    String DELIVERING = "DG";

    String DELIVERED = "DD";

    String RECEIVING = "RG";

    String RECEIVED = "RD";
}
