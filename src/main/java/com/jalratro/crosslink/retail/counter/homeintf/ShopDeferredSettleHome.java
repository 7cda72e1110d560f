/*
 * Exposes ShopDeferredSettle under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopDeferredSettle;

public interface ShopDeferredSettleHome extends ShopDeferredSettle {

}
