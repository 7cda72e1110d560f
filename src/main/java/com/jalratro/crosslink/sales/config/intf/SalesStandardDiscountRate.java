/*
 * Marks SalesStandardDiscountRate entities as readable and flushable, declaring nothing further.
 */
package com.jalratro.crosslink.sales.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SalesStandardDiscountRate
    extends EntityReadable, EntityFlushable {
}
