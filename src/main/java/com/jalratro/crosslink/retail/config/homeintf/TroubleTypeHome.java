/*
 * Declares no members of its own and only extends TroubleType.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.TroubleType;

public interface TroubleTypeHome extends TroubleType {
}
