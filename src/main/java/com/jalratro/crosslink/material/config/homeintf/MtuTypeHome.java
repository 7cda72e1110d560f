/*
 * Declares no members of its own and only extends MtuType.
 */
package com.jalratro.crosslink.material.config.homeintf;

import com.jalratro.crosslink.material.config.intf.MtuType;

public interface MtuTypeHome extends MtuType {
}
