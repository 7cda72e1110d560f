/*
 * Gives RetailPromotionCalculator a home-layer type that adds no members, so implementations
 * provide only the inherited calculateBill.
 */
package com.jalratro.crosslink.pricing.promotion.homeintf;

import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionCalculator;

public interface RetailPromotionCalculatorHome extends RetailPromotionCalculator {
}
