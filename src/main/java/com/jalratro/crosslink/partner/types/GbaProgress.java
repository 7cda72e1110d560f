/*
 * Progress codes for the GBA_PROG set; the explicit final matches what interface fields already
 * are.
 */
package com.jalratro.crosslink.partner.types;

public interface GbaProgress {
    final String ID_STRING = "GBA_PROG";

    final String PENDING = "PG";

    final String CONFIRMED = "CN";

    final String CHECKING = "CI";

    final String CHECKED = "CK";

    final String CLOSED = "CL";
}
