/*
 * Adds no members to SpecGroup; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.SpecGroup;

public interface SpecGroupHome extends SpecGroup {

  /* Marker Interface */
}
