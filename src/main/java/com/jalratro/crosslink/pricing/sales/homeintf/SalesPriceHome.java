/*
 * Home-side alias of the sales price lookup contract, adding no members.
 */
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;

public interface SalesPriceHome extends SalesPrice {
   
}
