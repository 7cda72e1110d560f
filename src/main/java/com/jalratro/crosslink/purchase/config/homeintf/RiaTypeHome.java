/*
 * Declares an empty interface adding nothing beyond RiaType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.RiaType;

public interface RiaTypeHome extends RiaType {

}
