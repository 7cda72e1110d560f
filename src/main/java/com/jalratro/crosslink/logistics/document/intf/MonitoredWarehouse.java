/*
 * Adds no methods of its own; it only joins the single-record read, list and flush contracts it
 * extends.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface MonitoredWarehouse extends EntityMonoReadable, EntityListable,EntityFlushable {

}
