/*
 * Gives the SdBindingBxi contract a home type and adds no members.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.SdBindingBxi;

public interface SdBindingBxiHome extends SdBindingBxi {

}
