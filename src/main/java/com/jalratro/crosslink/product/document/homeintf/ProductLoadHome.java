/*
 * A home-side interface that adds nothing and inherits every ProductLoad member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductLoad;

public interface ProductLoadHome extends ProductLoad {
}
