/*
 * Progress codes for PSX_PROG, holding the same six values as PsiProgress.
 */
package com.jalratro.crosslink.partner.types;

public interface PsxProgress {
    String ID_STRING = "PSX_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String VENDER_CHECKED = "RK";

    String VENDEE_CHECKED = "EK";

    String CHECKED = "CK";

    String CLOSED = "CL";
}
