/*
 * CustomerAttributeDefinition joins EntityReadable and EntityFlushable into one type without
 * adding members; CustomerAttributeDefinitionWaiter implements it directly.
 */
package com.jalratro.crosslink.customer.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface CustomerAttributeDefinition extends EntityReadable,
                                                                        EntityFlushable {

}
