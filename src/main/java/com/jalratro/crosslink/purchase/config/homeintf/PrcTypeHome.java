/*
 * Declares an empty interface adding nothing beyond PrcType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.PrcType;

public interface PrcTypeHome extends PrcType {

}
