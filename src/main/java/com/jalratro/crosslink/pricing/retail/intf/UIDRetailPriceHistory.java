/*
 * Marks the UID retail price history as listable, with no members of its own.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface UIDRetailPriceHistory extends EntityListable {
}
