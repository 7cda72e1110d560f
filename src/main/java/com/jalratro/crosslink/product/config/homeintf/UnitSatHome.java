/*
 * Adds no members to UnitSat; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.UnitSat;

public interface UnitSatHome extends UnitSat {

  /* Marker Interface */
}
