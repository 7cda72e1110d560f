/*
 * Interface that adds nothing to Area and only inherits its methods.
 */
package com.jalratro.crosslink.config.homeintf;

import com.jalratro.crosslink.config.intf.Area;

public interface AreaHome extends Area {
}
