/*
 * Declares no members and joins the EntityReadable and EntityFlushable contracts.
 */
package com.jalratro.crosslink.manufacture.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface Workshop
    extends EntityReadable, EntityFlushable {

}
