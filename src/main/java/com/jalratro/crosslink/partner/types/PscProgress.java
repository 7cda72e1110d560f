/*
 * Progress codes for PSC_PROG: the same nine codes as CpnProgress, with CL added as a tenth.
 */
package com.jalratro.crosslink.partner.types;

public interface PscProgress {
    String ID_STRING = "PSC_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String VENDER_CHECKED = "RK";

    String VENDEE_CHECKED = "EK";

    String CHECKED = "CK";

    String DELIVERING = "DG";

    String DELIVERED = "DD";

    String RECEIVING = "RG";

    String RECEIVED = "RD";

    String CLOSED = "CL";
}
