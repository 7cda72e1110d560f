/*
 * Declares a member-free interface that inherits only StockRetention's list call, unchanged.
 */
package com.jalratro.crosslink.analysis.complex.homeintf;

import com.jalratro.crosslink.analysis.complex.intf.StockRetention;

public interface StockRetentionHome extends StockRetention {

}
