/*
 * Home interface that inherits every CashRegister operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.CashRegister;

public interface CashRegisterHome extends CashRegister {
    // Home interface
}
