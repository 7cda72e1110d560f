/*
 * Combines EntityReadable and EntityFlushable into one type, adding no members.
 */
package com.jalratro.crosslink.material.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface MavType extends EntityReadable, EntityFlushable {
}
