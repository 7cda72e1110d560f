package com.jalratro.crosslink.partner.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * This interface specifies all operations
 * applied to the BA(GBA) type master documents:<br>
 * <li>Get BA(GBA) type structure;
 * <li>Get a BA(GBA) type;
 * <li>List all/specific system-defined BA(GBA) types;
 * <li>Add, modify, or delete BA(GBA)s.
 * <br>
 */
public abstract interface GbaType  extends EntityReadable, EntityFlushable {
  // no method defined
}
