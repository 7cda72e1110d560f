/*
 * Adds no members of its own; its whole contract comes from EntityReadable, EntityFlushable and
 * EntityWaiter.
 */
package com.jalratro.crosslink.victor.interfacemonitor.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.EntityWaiter;

public interface ExtWarehRouter extends EntityReadable, EntityFlushable,
	EntityWaiter {

}
