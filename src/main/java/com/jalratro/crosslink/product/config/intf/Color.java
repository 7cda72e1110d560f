/*
 * Combines EntityReadable and EntityFlushable into the color contract without adding methods of
 * its own.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface Color extends EntityReadable, EntityFlushable {

  /* Marker Interface */
}
