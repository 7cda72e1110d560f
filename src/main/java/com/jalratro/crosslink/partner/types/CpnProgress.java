/*
 * Two-letter progress codes for the CPN_PROG set, listed from pending and confirmed through vender
 * and vendee checks to delivery and receipt.
 */
package com.jalratro.crosslink.partner.types;

public interface CpnProgress {
    String ID_STRING = "CPN_PROG";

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
