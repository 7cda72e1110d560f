/*
 * Combines EntityMonoReadable and EntityListable into one type without adding members.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface DelivererBoxQuery extends EntityMonoReadable, EntityListable {
}
