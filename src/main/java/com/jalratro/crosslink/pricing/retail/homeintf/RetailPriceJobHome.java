/*
 * Exposes RetailPriceJob under a home interface name, adding no methods.
 */
package com.jalratro.crosslink.pricing.retail.homeintf;

import com.jalratro.crosslink.pricing.retail.intf.RetailPriceJob;

public interface RetailPriceJobHome extends RetailPriceJob {
}
