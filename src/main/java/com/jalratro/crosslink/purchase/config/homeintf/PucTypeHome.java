/*
 * Declares an empty interface adding nothing beyond PucType's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.PucType;

public interface PucTypeHome extends PucType {

}
