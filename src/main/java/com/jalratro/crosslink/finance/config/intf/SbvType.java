package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * SbvType interface
 *
 */
public interface SbvType extends EntityReadable, EntityFlushable {
}
