/*
 * Declares the home-side rate lookup type; it adds no methods to the two lookups it inherits from
 * PsRtRate.
 */
package com.jalratro.crosslink.partner.returnable.homeintf;

import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;

public interface PsRtRateHome extends PsRtRate {
}
