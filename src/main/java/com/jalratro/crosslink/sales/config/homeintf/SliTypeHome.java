/*
 * Home-side type for SliType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.SliType;

public interface SliTypeHome
    extends SliType {
}
