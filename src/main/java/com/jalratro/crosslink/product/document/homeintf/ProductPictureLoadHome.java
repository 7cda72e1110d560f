/*
 * A home-side interface that adds nothing and inherits every ProductPictureLoad member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.ProductPictureLoad;

public interface ProductPictureLoadHome extends ProductPictureLoad {

}
