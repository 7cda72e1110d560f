/*
 * A home-side interface that adds nothing and inherits every ProductEdition member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductEdition;

public interface ProductEditionHome extends ProductEdition {
}
