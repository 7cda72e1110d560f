/*
 * Role codes for PS_ROLE; PsRtRateWaiter.getRate takes the same R and E values as its role.
 */
package com.jalratro.crosslink.partner.types;

public interface PsRole {
    String ID_STRING = "PS_ROLE";

    String VENDER = "R";

    String VENDEE = "E";
}
