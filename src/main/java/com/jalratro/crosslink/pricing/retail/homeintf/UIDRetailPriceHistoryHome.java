/*
 * Exposes UIDRetailPriceHistory under a home interface name, adding no methods.
 */
package com.jalratro.crosslink.pricing.retail.homeintf;

import com.jalratro.crosslink.pricing.retail.intf.UIDRetailPriceHistory;

public interface UIDRetailPriceHistoryHome extends UIDRetailPriceHistory {
}
