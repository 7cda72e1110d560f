package com.jalratro.crosslink.partner.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * This interface specifies all operations
 * applied to partner contact type master documents:<br>
 * <li>Get partner contact type structure;
 * <li>Get a partner contact type;
 * <li>List the system-defined partner contact types;
 * <li>Add, modify, or delete a partner contact type.
 */
public abstract interface CpnType extends EntityReadable, EntityFlushable
{
  // no method defined
}
