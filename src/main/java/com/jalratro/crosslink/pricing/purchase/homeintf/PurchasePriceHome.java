/*
 * Home-side type for purchase prices, adding nothing to PurchasePrice.
 */
package com.jalratro.crosslink.pricing.purchase.homeintf;

import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;

public interface PurchasePriceHome extends PurchasePrice {
}
