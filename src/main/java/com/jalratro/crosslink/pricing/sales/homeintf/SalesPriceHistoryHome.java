/*
 * Home-side alias of the sales price history contract, adding no members.
 */
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.crosslink.pricing.sales.intf.SalesPriceHistory;

public interface SalesPriceHistoryHome extends SalesPriceHistory {
    
}
