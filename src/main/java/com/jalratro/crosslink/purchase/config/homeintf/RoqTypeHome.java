/*
 * Declares an empty interface adding nothing beyond RoqType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.RoqType;

public interface RoqTypeHome extends RoqType {

}
