/*
 * Adds no methods; it only merges EntityReadable and EntityFlushable into one product-facing type.
 */
package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface ExternalSystemProduct extends EntityReadable,
        EntityFlushable {
}
