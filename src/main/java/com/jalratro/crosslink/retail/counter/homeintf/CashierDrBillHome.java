/*
 * Exposes CashierDrBill under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.CashierDrBill;

public interface CashierDrBillHome extends CashierDrBill {

}
