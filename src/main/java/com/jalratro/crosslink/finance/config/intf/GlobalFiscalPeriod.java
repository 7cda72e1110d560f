package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * GlobalFiscalPeriod interface
 *
 */
public interface GlobalFiscalPeriod extends EntityReadable, EntityFlushable {
}
