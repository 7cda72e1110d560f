package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * IvvType interface
 *
 */
public interface IvvType extends EntityReadable, EntityFlushable {
}
