/*
 * Declares a member-free interface that inherits only MarketBalance's list call, unchanged.
 */
package com.jalratro.crosslink.analysis.complex.homeintf;

import com.jalratro.crosslink.analysis.complex.intf.MarketBalance;

public interface MarketBalanceHome extends MarketBalance {

}
