/*
 * Declares nothing; the get, add and modify calls made through it come from EntityWaiter.
 */
package com.jalratro.crosslink.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface Company extends EntityWaiter {
  ;
}
