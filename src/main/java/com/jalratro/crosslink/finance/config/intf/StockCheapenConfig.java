package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 *
 * StockCheapenConfig interface
 *
 */
public interface StockCheapenConfig extends EntityReadable, EntityFlushable {
}
