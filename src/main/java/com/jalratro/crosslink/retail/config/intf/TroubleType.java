/*
 * Combines the EntityReadable, EntityListable and EntityFlushable contracts into one type, adding
 * no members of its own.
 */
package com.jalratro.crosslink.retail.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityReadable;

public interface TroubleType extends EntityReadable, EntityListable, EntityFlushable {
}
