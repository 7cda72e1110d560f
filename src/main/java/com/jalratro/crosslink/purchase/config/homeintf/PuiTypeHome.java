/*
 * Declares an empty interface adding nothing beyond PuiType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.PuiType;

public interface PuiTypeHome extends PuiType {

}
