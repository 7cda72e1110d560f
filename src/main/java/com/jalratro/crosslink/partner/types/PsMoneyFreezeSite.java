/*
 * Freeze-site codes for PS_MFZ_SITE, where CA is the combined checked-and-admeasured code.
 */
package com.jalratro.crosslink.partner.types;

public interface PsMoneyFreezeSite {
    String ID_STRING = "PS_MFZ_SITE";

    String CHECKED = "CK";

    String ADMEASURED = "AD";

    String CHECKED_AND_ADMEASURED = "CA";
}
