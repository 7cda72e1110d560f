/*
 * Combines the EntityReadable and EntityFlushable contracts into one type, adding no members.
 */
package com.jalratro.crosslink.retail.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface CommissionByQuantity extends EntityReadable, EntityFlushable {
}
