/*
 * Gives shop sales plan assessment reporting a home interface type.
 */
package com.jalratro.crosslink.retail.assess.homeintf;

import com.jalratro.crosslink.retail.assess.intf.ShopSalesPlanAssess;

public interface ShopSalesPlanAssessHome extends ShopSalesPlanAssess {
}
