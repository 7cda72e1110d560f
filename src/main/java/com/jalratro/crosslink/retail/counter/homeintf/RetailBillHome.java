/*
 * Exposes RetailBill under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.RetailBill;

public interface RetailBillHome extends RetailBill {

}
