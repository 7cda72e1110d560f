package com.jalratro.crosslink.partner.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * This interface specifies all operations
 * applied to supplier contact type master documents:<br>
 * <li>Get supplier contact type structure;
 * <li>Get a supplier contact type;
 * <li>List the system-defined supplier contact types;
 * <li>Add, modify, or delete a supplier contact type.
 * <br>
 */
public abstract interface PscType extends EntityReadable, EntityFlushable
{
  // no method defined
}
