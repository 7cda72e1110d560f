/*
 * Accredit-site codes for RTN_ACC_SITE, reusing the CK, DD and RG values of the progress sets.
 */
package com.jalratro.crosslink.partner.types;

public interface ReturnAccreditSite {
    String ID_STRING = "RTN_ACC_SITE";

    String CHECKED = "CK";

    String DELIVERED = "DD";

    String RECEIVING = "RG";
}
