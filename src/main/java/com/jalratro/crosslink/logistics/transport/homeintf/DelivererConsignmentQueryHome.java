/*
 * Exposes the deliverer consignment query contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.DelivererConsignmentQuery;

public interface DelivererConsignmentQueryHome extends
    DelivererConsignmentQuery {
}
