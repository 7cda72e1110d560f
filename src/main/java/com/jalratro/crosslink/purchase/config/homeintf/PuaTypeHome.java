/*
 * Declares an empty interface adding nothing beyond PuaType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.PuaType;

public interface PuaTypeHome extends PuaType {

}
