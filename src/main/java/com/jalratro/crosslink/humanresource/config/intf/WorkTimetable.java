/*
 * Extends EntityWaiter alone and adds no members of its own.
 */
package com.jalratro.crosslink.humanresource.config.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface WorkTimetable extends EntityWaiter {
}
