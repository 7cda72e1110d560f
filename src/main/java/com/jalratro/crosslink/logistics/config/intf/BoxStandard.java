/*
 * Entity contract for box standards, combining the readable and flushable entity contracts.
 */
package com.jalratro.crosslink.logistics.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface BoxStandard extends EntityReadable, EntityFlushable{
}
