/*
 * Declares no members of its own and only extends ScvType.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.ScvType;

public interface ScvTypeHome extends ScvType {
}
