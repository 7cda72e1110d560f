/*
 * Declares a memberless interface combining EntityReadable and EntityFlushable.
 */
package com.jalratro.crosslink.purchase.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface PucType extends EntityReadable, EntityFlushable {

}
