/*
 * Marks the supply quota entity as both readable and flushable and declares no members of its own.
 */
package com.jalratro.crosslink.sales.supplyquota.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SupplyQuota extends EntityReadable, EntityFlushable {
}
