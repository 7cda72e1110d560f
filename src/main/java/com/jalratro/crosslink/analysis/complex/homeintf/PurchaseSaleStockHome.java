/*
 * Declares a member-free interface that inherits only PurchaseSaleStock's list call, unchanged.
 */
package com.jalratro.crosslink.analysis.complex.homeintf;

import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleStock;

public interface PurchaseSaleStockHome extends PurchaseSaleStock {

}
