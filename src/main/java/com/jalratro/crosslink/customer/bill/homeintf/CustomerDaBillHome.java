/*
 * Adds no members to CustomerDaBill; implementing it means implementing bill.
 */
package com.jalratro.crosslink.customer.bill.homeintf;

import com.jalratro.crosslink.customer.bill.intf.CustomerDaBill;

public interface CustomerDaBillHome extends CustomerDaBill {

}
