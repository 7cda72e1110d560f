/*
 * Gives the SdBinding contract a home type and adds no members.
 */
package com.jalratro.crosslink.sdbalance.balance.homeintf;

import com.jalratro.crosslink.sdbalance.balance.intf.SdBinding;

public interface SdBindingHome extends SdBinding {

}
