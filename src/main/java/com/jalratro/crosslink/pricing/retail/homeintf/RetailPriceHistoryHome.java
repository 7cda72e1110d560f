/*
 * Exposes RetailPriceHistory under a home interface name, adding no methods.
 */
package com.jalratro.crosslink.pricing.retail.homeintf;

import com.jalratro.crosslink.pricing.retail.intf.RetailPriceHistory;

public interface RetailPriceHistoryHome extends RetailPriceHistory {
}
