/*
 * Entity type the frame sets as entityClass; it is readable and flushable.
 */
package com.jalratro.crosslink.sales.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface VendeeAttributeDefinition
    extends EntityReadable, EntityFlushable {
}
