/*
 * Exposes the courier pack contract as a home interface without adding members.
 */
package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.CourierPack;

public interface CourierPackHome extends CourierPack {
}
