/*
 * Declares no members of its own and only extends MgbType.
 */
package com.jalratro.crosslink.material.config.homeintf;

import com.jalratro.crosslink.material.config.intf.MgbType;

public interface MgbTypeHome extends MgbType {
}
