/*
 * A home-side interface that adds nothing and inherits every ProductBxi member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductBxi;

public interface ProductBxiHome extends ProductBxi {
}
