package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * Currency interface
 *
 */
public interface Currency extends EntityReadable, EntityFlushable {
}
