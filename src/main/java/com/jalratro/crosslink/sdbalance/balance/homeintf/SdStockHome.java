/*
 * Gives the SdStock contract a home type and adds no members.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.SdStock;

public interface SdStockHome extends SdStock {

}
