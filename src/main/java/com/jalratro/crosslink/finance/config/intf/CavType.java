package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * CAVType interface
 *
 */
public interface CavType extends EntityReadable, EntityFlushable {
}
