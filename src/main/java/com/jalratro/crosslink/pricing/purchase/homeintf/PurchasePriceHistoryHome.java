/*
 * Home-side type for purchase price history, adding nothing to PurchasePriceHistory.
 */
package com.jalratro.crosslink.pricing.purchase.homeintf;

import com.jalratro.crosslink.pricing.purchase.intf.PurchasePriceHistory;

public interface PurchasePriceHistoryHome extends PurchasePriceHistory {
}
