/*
 * Home interface that adds nothing to RetailPromotionPolicyAttributeDefinition's read and flush
 * contract.
 */
package com.jalratro.crosslink.pricing.config.homeintf;

import com.jalratro.crosslink.pricing.config.intf.RetailPromotionPolicyAttributeDefinition;

public interface RetailPromotionPolicyAttributeDefinitionHome extends
    RetailPromotionPolicyAttributeDefinition{
}
