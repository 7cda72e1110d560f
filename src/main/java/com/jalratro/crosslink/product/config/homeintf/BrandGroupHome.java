/*
 * Adds no members to BrandGroup; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.BrandGroup;

public interface BrandGroupHome extends BrandGroup {

  /* Marker Interface */
}
