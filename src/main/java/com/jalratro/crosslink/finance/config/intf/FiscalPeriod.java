package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * FiscalPeriod interface
 *
 */
public interface FiscalPeriod extends EntityReadable, EntityFlushable {
}
