/*
 * Exposes ShopCashReturnJob under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopCashReturnJob;

public interface ShopCashReturnJobHome extends ShopCashReturnJob {

}
