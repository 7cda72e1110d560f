/*
 * Home-side type for the purchase price job, adding nothing to PurchasePriceJob.
 */
package com.jalratro.crosslink.pricing.purchase.homeintf;

import com.jalratro.crosslink.pricing.purchase.intf.PurchasePriceJob;

public interface PurchasePriceJobHome extends PurchasePriceJob {
}
