package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * RcvType interface
 *
 */
public interface RcvType extends EntityReadable, EntityFlushable {
}
