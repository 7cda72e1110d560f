/*
 * CustomerGrade joins EntityReadable and EntityFlushable into one type, adding no members of its
 * own.
 */
package com.jalratro.crosslink.customer.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface CustomerGrade extends EntityReadable, EntityFlushable {

}
