/*
 * Adds no members to CustomerCsLog; implementing it means implementing list.
 */
package com.jalratro.crosslink.customer.bill.homeintf;

import com.jalratro.crosslink.customer.bill.intf.CustomerCsLog;

public interface CustomerCsLogHome extends CustomerCsLog {

}
