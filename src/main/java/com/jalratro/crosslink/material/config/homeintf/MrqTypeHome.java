/*
 * Declares no members of its own and only extends MrqType.
 */
package com.jalratro.crosslink.material.config.homeintf;

import com.jalratro.crosslink.material.config.intf.MrqType;

public interface MrqTypeHome extends MrqType {
}
