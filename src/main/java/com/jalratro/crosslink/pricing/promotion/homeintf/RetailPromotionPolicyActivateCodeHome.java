/*
 * Gives RetailPromotionPolicyActivateCode a home-layer type with no members of its own; list and
 * flush come unchanged from the parent.
 */
package com.jalratro.crosslink.pricing.promotion.homeintf;

import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicyActivateCode;

public interface RetailPromotionPolicyActivateCodeHome extends
		RetailPromotionPolicyActivateCode {
}
