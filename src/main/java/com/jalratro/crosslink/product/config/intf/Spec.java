/*
 * Combines EntityMonoReadable and EntityListable into the spec contract, adding no methods of its
 * own.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface Spec extends EntityMonoReadable, EntityListable {

  /* Marker Interface */
}
