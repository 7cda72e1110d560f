/*
 * Gives the SdCooperatingBxi contract a home type and adds no members.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.SdCooperatingBxi;

public interface SdCooperatingBxiHome extends SdCooperatingBxi {

}
