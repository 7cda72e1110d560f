/*
 * Combines EntityReadable and EntityFlushable into the brand contract without adding methods of
 * its own.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface Brand extends EntityReadable, EntityFlushable {

  /* Marker Interface */
}
