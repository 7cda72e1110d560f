/*
 * Adds no members to Brand; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.Brand;

public interface BrandHome extends Brand {

  /* Marker Interface */
}
