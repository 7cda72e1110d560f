/*
 * Adds no methods, so every operation comes from the inherited EntityWaiter contract.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface Forwarder extends EntityWaiter {
}
