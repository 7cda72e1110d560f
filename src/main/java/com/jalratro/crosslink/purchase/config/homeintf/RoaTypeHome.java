/*
 * Declares an empty interface adding nothing beyond RoaType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.RoaType;

public interface RoaTypeHome extends RoaType {

}
