/*
 * Home-side type for the purchase price expert, adding nothing to PurchasePriceExpert.
 */
package com.jalratro.crosslink.pricing.purchase.homeintf;

import com.jalratro.crosslink.pricing.purchase.intf.PurchasePriceExpert;

public interface PurchasePriceExpertHome extends PurchasePriceExpert {
}
