/*
 * Home-side alias of the sales price expert contract, adding no members.
 */
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.crosslink.pricing.sales.intf.SalesPriceExpert;

public interface SalesPriceExpertHome extends SalesPriceExpert {

}
