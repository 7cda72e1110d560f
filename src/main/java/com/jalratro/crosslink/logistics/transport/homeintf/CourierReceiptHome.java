/*
 * Exposes the courier receipt contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;

public interface CourierReceiptHome extends CourierReceipt {
}
