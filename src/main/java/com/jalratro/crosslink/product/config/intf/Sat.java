/*
 * Declares the Sat contract solely as an EntityWaiter, adding no methods.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface Sat extends EntityWaiter {

  /* Marker Interface */
}
