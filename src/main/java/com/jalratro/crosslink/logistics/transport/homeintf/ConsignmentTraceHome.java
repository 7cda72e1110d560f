/*
 * Exposes the consignment trace contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.ConsignmentTrace;

public interface ConsignmentTraceHome extends ConsignmentTrace {
}
