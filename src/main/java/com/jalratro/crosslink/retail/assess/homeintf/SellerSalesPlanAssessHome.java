/*
 * Gives seller sales plan assessment reporting a home interface type.
 */
package com.jalratro.crosslink.retail.assess.homeintf;

import com.jalratro.crosslink.retail.assess.intf.SellerSalesPlanAssess;

public interface SellerSalesPlanAssessHome extends SellerSalesPlanAssess {
}
