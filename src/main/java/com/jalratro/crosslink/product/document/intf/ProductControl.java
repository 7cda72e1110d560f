/*
 * Declares nothing itself and simply joins the EntityReadable and EntityFlushable contracts in one
 * type.
 */
package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface ProductControl extends EntityReadable, EntityFlushable {

}
