/*
 * Marker interface: a product UID conflict is only listable and declares no members of its own.
 */
package com.jalratro.crosslink.product.uid.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface ProductUIDConflict extends EntityListable {
}
