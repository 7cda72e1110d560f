/*
 * Declares the point account transaction contract; it only inherits listing from EntityListable.
 */
package com.jalratro.crosslink.customer.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface PointAccountTransaction extends EntityListable{
}
