/*
 * Adds no members to ProductAttributeDefinition; it only marks implementers of that contract.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.ProductAttributeDefinition;

public interface ProductAttributeDefinitionHome extends
    ProductAttributeDefinition {

  /* Marker Interface */
}
