/*
 * Declares a memberless interface combining EntityReadable and EntityFlushable; the frame uses it
 * as its entity class.
 */
package com.jalratro.crosslink.purchase.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface VenderAttributeDefinition extends EntityReadable,
        EntityFlushable {

}
