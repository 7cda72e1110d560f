/*
 * BdbType joins EntityReadable and EntityFlushable into one type without adding members.
 */
package com.jalratro.crosslink.customer.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface BdbType extends EntityReadable, EntityFlushable {

}
