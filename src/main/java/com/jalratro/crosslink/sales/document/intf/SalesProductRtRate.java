package com.jalratro.crosslink.sales.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * <p>Description: Entity Facade Interface</p>
 */
public interface SalesProductRtRate extends EntityReadable, EntityFlushable {
}
