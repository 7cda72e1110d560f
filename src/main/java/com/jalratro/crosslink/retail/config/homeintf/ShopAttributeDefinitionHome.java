/*
 * Declares no members of its own and only extends ShopAttributeDefinition.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.ShopAttributeDefinition;

public interface ShopAttributeDefinitionHome extends ShopAttributeDefinition {
}
