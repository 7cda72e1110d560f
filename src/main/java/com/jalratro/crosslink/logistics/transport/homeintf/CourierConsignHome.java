/*
 * Exposes the courier consign contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.CourierConsign;

public interface CourierConsignHome extends CourierConsign {
}
