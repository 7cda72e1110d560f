/*
 * A home-side interface that adds nothing and inherits every ProductColor member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductColor;

public interface ProductColorHome extends ProductColor {
}
