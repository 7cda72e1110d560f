/*
 * Declares an empty interface adding nothing beyond RiqType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.RiqType;

public interface RiqTypeHome extends RiqType {

}
