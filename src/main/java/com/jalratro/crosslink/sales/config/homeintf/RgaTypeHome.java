/*
 * Home-side type for RgaType entities, adding no members of its own.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.RgaType;

public interface RgaTypeHome
    extends RgaType {
}
