/*
 * Marks cashier cash as an EntityReadable type with no further members.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.plant.EntityReadable;

public interface CashierCash extends EntityReadable {
}
