package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * InvType interface
 *
 */
public interface InvType extends EntityReadable, EntityFlushable {
}
