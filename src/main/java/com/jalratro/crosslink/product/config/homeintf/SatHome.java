/*
 * Adds no members to Sat; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.Sat;

public interface SatHome extends Sat {

  /* Marker Interface */
}
