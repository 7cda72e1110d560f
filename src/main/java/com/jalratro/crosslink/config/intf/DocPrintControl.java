/*
 * Entity contract joining the readable and flushable interfaces, with no members.
 */
package com.jalratro.crosslink.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface DocPrintControl extends EntityReadable, EntityFlushable {
}
