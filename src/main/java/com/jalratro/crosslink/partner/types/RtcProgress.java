/*
 * Progress codes for RTC_PROG, matching PscProgress value for value, including the closed code CL.
 */
package com.jalratro.crosslink.partner.types;

public interface RtcProgress {
    String ID_STRING = "RTC_PROG";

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
