/*
 * Combines EntityReadable and EntityFlushable for product BOMs and declares nothing further.
 */
package com.jalratro.crosslink.material.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface ProductBOM extends EntityReadable, EntityFlushable {
}
