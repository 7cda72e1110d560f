package com.jalratro.crosslink.partner.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * This interface specifies all operations
 * applied to partner site type master documents:<br>
 * <li>Get partner site type structure;
 * <li>Get a partner site type;
 * <li>List the system-defined partner site types;
 * <li>Add, modify, or delete a partner site type.
 */
public abstract interface PsiType extends EntityReadable, EntityFlushable {
  // no method defined
}
