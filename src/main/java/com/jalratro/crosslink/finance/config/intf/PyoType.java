package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * PyoType interface
 *
 */
public interface PyoType extends EntityReadable, EntityFlushable {
}
