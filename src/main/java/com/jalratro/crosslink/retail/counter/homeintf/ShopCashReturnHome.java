/*
 * Exposes ShopCashReturn under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopCashReturn;

public interface ShopCashReturnHome extends ShopCashReturn {}
