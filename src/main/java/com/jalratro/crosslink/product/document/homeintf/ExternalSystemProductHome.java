/*
 * A home-side interface that adds nothing and inherits every ExternalSystemProduct member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ExternalSystemProduct;

public interface ExternalSystemProductHome extends ExternalSystemProduct {
}
