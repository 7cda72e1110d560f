package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopSettleJob;

/**
 * Home-side view of ShopSettleJob; it adds no members of its own.
 */
public interface ShopSettleJobHome extends ShopSettleJob {

}
