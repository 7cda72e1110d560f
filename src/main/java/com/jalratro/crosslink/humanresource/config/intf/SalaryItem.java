/*
 * Joins EntityReadable and EntityFlushable into one type, declaring no members.
 */
package com.jalratro.crosslink.humanresource.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface SalaryItem extends EntityReadable, EntityFlushable {
}
