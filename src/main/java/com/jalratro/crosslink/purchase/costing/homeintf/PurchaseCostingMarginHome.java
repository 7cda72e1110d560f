/*
 * Home-side type that adds nothing to PurchaseCostingMargin and is what the margin waiter
 * implements.
 */
package com.jalratro.crosslink.purchase.costing.homeintf;

import com.jalratro.crosslink.purchase.costing.intf.PurchaseCostingMargin;

public interface PurchaseCostingMarginHome extends PurchaseCostingMargin {

}
