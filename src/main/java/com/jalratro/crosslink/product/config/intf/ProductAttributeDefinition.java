/*
 * Combines EntityReadable and EntityFlushable into the attribute definition contract without
 * adding any methods.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface ProductAttributeDefinition extends EntityReadable,
    EntityFlushable {

  /* Marker Interface */
}
