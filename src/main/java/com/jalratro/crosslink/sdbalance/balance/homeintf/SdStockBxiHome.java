/*
 * Gives the SdStockBxi contract a home type and adds no members.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.SdStockBxi;

public interface SdStockBxiHome extends SdStockBxi {

}
