/*
 * Adds no members to ProductCategory; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.ProductCategory;

public interface ProductCategoryHome extends ProductCategory {

  /* Marker Interface */
}
