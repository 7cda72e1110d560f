/*
 * Exposes the product sales plan report operation unchanged and adds no members.
 */
package com.jalratro.crosslink.product.assess.homeintf;

import com.jalratro.crosslink.product.assess.intf.ProductSalesPlanAssess;

public interface ProductSalesPlanAssessHome extends ProductSalesPlanAssess {
}
