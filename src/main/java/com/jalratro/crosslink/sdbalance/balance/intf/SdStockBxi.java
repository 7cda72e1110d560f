/*
 * Declares a stock contract that only combines reading one entity with listing entities.
 */
package com.jalratro.crosslink.sdbalance.balance.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface SdStockBxi extends EntityMonoReadable, EntityListable {

}
