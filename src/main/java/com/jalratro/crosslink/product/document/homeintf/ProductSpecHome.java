/*
 * A home-side interface that adds nothing and inherits every ProductSpec member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductSpec;

public interface ProductSpecHome extends ProductSpec {
}
