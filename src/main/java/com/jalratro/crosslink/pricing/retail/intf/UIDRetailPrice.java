/*
 * Marks the UID retail price entity as readable by single key and as listable.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface UIDRetailPrice extends EntityMonoReadable, EntityListable {
}
