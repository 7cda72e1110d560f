/*
 * Home-side rate interface that adds nothing beyond PurchaseRtRate.
 */
package com.jalratro.crosslink.purchase.returnable.homeintf;

import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtRate;

public interface PurchaseRtRateHome extends PurchaseRtRate{
}
