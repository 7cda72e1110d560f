/*
 * Barcode resource entity contract that only combines the readable and flushable interfaces.
 */
package com.jalratro.crosslink.product.barcode.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface BarcodeResource extends EntityReadable, EntityFlushable {
}
