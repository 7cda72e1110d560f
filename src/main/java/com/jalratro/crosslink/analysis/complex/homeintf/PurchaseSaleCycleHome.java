/*
 * Declares a member-free interface that inherits only PurchaseSaleCycle's list call, unchanged.
 */
package com.jalratro.crosslink.analysis.complex.homeintf;

import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleCycle;

public interface PurchaseSaleCycleHome extends PurchaseSaleCycle {
	
}
