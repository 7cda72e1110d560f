/*
 * Adds no members to SpecScope; it only marks its implementers.
 */
package com.jalratro.crosslink.product.config.homeintf;

import com.jalratro.crosslink.product.config.intf.SpecScope;

public interface SpecScopeHome extends SpecScope {

  /* Marker Interface */
}
