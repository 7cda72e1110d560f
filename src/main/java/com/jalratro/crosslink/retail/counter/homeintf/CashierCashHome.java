/*
 * Exposes CashierCash under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.CashierCash;

public interface CashierCashHome extends CashierCash {
}
