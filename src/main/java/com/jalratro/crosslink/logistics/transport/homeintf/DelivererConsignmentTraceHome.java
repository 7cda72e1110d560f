/*
 * Exposes the deliverer consignment trace contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.DelivererConsignmentTrace;

public interface DelivererConsignmentTraceHome extends
    DelivererConsignmentTrace {
}
