/*
 * Entity contract for forwarder attribute definitions: readable and flushable, with nothing added.
 */
package com.jalratro.crosslink.logistics.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface ForwarderAttributeDefinition extends EntityReadable,
		EntityFlushable {
}
