/*
 * Marker interface: product UID stock is only listable and adds no members.
 */
package com.jalratro.crosslink.product.uid.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface ProductUIDStock extends EntityListable {
}
