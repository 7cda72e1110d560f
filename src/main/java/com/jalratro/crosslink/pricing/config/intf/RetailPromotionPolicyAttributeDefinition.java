package com.jalratro.crosslink.pricing.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * Retail Promotion Policy Attribute Definition
 */
public interface RetailPromotionPolicyAttributeDefinition extends
EntityReadable,EntityFlushable
{
}
