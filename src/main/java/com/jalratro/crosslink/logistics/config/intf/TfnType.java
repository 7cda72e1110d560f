/*
 * Entity contract for TfnType, combining EntityReadable and EntityFlushable with no additions.
 */
package com.jalratro.crosslink.logistics.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface TfnType extends EntityReadable,EntityFlushable {
}
