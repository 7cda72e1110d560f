package com.jalratro.crosslink.partner.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * This interface specifies all operations
 * applied to the transport contractor type master documents:<br>
 * <li>Get the transport contractor type structure;
 * <li>Get a transport contractor type;
 * <li>List the system-defined transport contractor types;
 * <li>Add, modify, or delete a transport contractor type.
 * <br>
 */
public abstract interface PsxType extends EntityReadable, EntityFlushable
{
  // no method defined
}
