/*
 * Declares an empty interface adding nothing beyond CpeType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.CpeType;

public interface CpeTypeHome extends CpeType {

}
