/*
 * Home-side alias of the sales price job contract, adding no members.
 */
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.crosslink.pricing.sales.intf.SalesPriceJob;

public interface SalesPriceJobHome extends SalesPriceJob {
    
}
