/*
 * Entity contract for GmnType, combining EntityReadable and EntityFlushable without new members.
 */
package com.jalratro.crosslink.logistics.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface GmnType extends EntityReadable,EntityFlushable{
}
