/*
 * Gives a suite an EntityWaiter-based remote type with no operations of its own.
 */
package com.jalratro.crosslink.pricing.promotion.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface RetailSuite extends EntityWaiter {
}
