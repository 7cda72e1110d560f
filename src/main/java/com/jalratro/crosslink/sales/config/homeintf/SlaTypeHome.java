/*
 * Home-side type for SlaType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.SlaType;

public interface SlaTypeHome
    extends SlaType {
}
