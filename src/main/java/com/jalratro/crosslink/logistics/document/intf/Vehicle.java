/*
 * Adds no methods; it only joins the read and flush contracts it extends.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface Vehicle extends EntityReadable,EntityFlushable{

}
