/*
 * Adds no members of its own, so its whole contract is that of EntityMonoReadable.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.plant.EntityMonoReadable;

public interface CustomerFetchCode extends EntityMonoReadable {
}
