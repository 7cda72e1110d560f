/*
 * Combines EntityReadable and EntityFlushable and declares no members of its own.
 */
package com.jalratro.crosslink.purchase.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface PurchaseProductRtRate extends EntityReadable,
        EntityFlushable {
}
