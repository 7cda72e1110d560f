/*
 * Declares a member-free interface that inherits only PurchaseSaleBalance's list call, unchanged.
 */
package com.jalratro.crosslink.analysis.complex.homeintf;

import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleBalance;

public interface PurchaseSaleBalanceHome extends PurchaseSaleBalance {

}
