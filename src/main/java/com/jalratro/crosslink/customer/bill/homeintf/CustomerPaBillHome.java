/*
 * Adds no members to CustomerPaBill; implementing it means implementing bill.
 */
package com.jalratro.crosslink.customer.bill.homeintf;

import com.jalratro.crosslink.customer.bill.intf.CustomerPaBill;

public interface CustomerPaBillHome extends CustomerPaBill {

}
