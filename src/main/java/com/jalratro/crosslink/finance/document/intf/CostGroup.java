package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * <p>
 * Title: CostGroup
 * </p>
 */
public interface CostGroup extends EntityReadable, EntityFlushable {

}
