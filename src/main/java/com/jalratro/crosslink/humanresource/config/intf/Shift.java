/*
 * Joins EntityMonoReadable and EntityListable into one type, declaring no members.
 */
package com.jalratro.crosslink.humanresource.config.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface Shift extends EntityMonoReadable, EntityListable {
}
