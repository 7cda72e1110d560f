/*
 * Home-side type for RgoType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.RgoType;

public interface RgoTypeHome
    extends RgoType {
}
