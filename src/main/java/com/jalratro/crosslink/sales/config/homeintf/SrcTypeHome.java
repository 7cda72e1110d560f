/*
 * Home-side type for SrcType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.SrcType;

public interface SrcTypeHome
    extends SrcType {
}
