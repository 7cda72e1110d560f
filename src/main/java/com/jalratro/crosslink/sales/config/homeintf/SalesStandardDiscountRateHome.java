/*
 * Home-side type for SalesStandardDiscountRate entities; it declares no further members.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.SalesStandardDiscountRate;

public interface SalesStandardDiscountRateHome
    extends SalesStandardDiscountRate {
}
