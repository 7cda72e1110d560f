/*
 * Gives the SdCooperating contract a home type and adds no members.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.SdCooperating;

public interface SdCooperatingHome extends SdCooperating {

}
