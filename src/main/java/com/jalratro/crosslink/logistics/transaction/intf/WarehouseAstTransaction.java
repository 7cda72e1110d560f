/*
 * Declares no methods itself; it only carries the contract inherited from EntityListable.
 */
package com.jalratro.crosslink.logistics.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface WarehouseAstTransaction extends EntityListable {

}
