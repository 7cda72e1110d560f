/*
 * Marks a roll log as a readable entity with no further operations.
 */
package com.jalratro.crosslink.humanresource.timebook.intf;

import com.jalratro.econnect.plant.EntityReadable;

public abstract interface RollLog extends EntityReadable {
}
