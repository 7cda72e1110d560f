/*
 * Exposes ShopCashVoucher under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopCashVoucher;

public interface ShopCashVoucherHome extends ShopCashVoucher {

}
