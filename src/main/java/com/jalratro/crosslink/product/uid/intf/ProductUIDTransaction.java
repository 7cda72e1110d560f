/*
 * Marker interface: a product UID transaction is only listable and adds no members.
 */
package com.jalratro.crosslink.product.uid.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface ProductUIDTransaction extends EntityListable {
}
