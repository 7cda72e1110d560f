/*
 * Declares no members of its own and only extends SdrType.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.SdrType;

public interface SdrTypeHome extends SdrType {
}
