/*
 * Marker interface extending EntityWaiter, declaring no members of its own.
 */
package com.jalratro.crosslink.partner.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public abstract interface Partner
  extends EntityWaiter
{
}
