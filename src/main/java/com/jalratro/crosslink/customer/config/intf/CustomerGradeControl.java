/*
 * CustomerGradeControl joins EntityReadable and EntityFlushable into one type without adding
 * members; CustomerGradeControlWaiter implements it through CustomerGradeControlHome.
 */
package com.jalratro.crosslink.customer.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface CustomerGradeControl extends EntityReadable,
                                                                    EntityFlushable {

}
