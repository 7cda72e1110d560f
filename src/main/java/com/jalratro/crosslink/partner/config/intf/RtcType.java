package com.jalratro.crosslink.partner.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * This interface specifies all operations
 * applied to the customer contact type master documents:<br>
 * <li>Get the customer contact type structure;
 * <li>Get a customer contact type;
 * <li>List the system-defined customer contact types;
 * <li>Add, modify, or delete a customer contact type.
 * <br>
 */
public abstract interface RtcType extends EntityReadable, EntityFlushable {
  // no method defined
}
