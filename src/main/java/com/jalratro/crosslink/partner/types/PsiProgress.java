/*
 * Progress codes for PSI_PROG, which end at CK and CL and have no delivery or receipt codes.
 */
package com.jalratro.crosslink.partner.types;

public interface PsiProgress {
    String ID_STRING = "PSI_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String VENDER_CHECKED = "RK";

    String VENDEE_CHECKED = "EK";

    String CHECKED = "CK";

    String CLOSED = "CL";
}
