/*
 * ExternalCustomerBrandMap joins EntityReadable and EntityFlushable into one type without adding
 * members, so implementers need only those two inherited contracts.
 */
package com.jalratro.crosslink.customer.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

public interface ExternalCustomerBrandMap extends EntityReadable,
                                                                    EntityFlushable {

}
