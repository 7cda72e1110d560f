/*
 * Gives RetailSuite a home-layer type; neither adds members, so only the EntityWaiter contract
 * applies.
 */
package com.jalratro.crosslink.pricing.promotion.homeintf;

import com.jalratro.crosslink.pricing.promotion.intf.RetailSuite;

public interface RetailSuiteHome extends RetailSuite {
}
