/*
 * Declares no members of its own and only extends MavType.
 */
package com.jalratro.crosslink.material.config.homeintf;

import com.jalratro.crosslink.material.config.intf.MavType;

public interface MavTypeHome extends MavType {
}
