/*
 * Declares no members of its own and only extends MrnType.
 */
package com.jalratro.crosslink.material.config.homeintf;

import com.jalratro.crosslink.material.config.intf.MrnType;

public interface MrmTypeHome extends MrnType {
}
