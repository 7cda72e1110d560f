/*
 * Declares no methods itself; its whole contract is inherited from EntityListable.
 */
package com.jalratro.crosslink.logistics.transaction.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface WarehouseBstTransaction extends EntityListable {

}
