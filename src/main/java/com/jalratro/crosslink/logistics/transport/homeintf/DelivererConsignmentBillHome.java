/*
 * Exposes the deliverer consignment bill contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.DelivererConsignmentBill;

public interface DelivererConsignmentBillHome extends DelivererConsignmentBill {
}
