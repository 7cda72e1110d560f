package com.jalratro.crosslink.purchase.document.homeintf;

import com.jalratro.crosslink.purchase.document.intf.PurchaseProductRtRate;

/**
 * <small>Home interface for PurchaseProductRtRate.</small>
 */
public interface PurchaseProductRtRateHome extends PurchaseProductRtRate {
}
