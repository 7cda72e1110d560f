/*
 * A home-side interface that adds nothing and inherits every ProductControl member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductControl;

public interface ProductControlHome extends ProductControl {
}
