/*
 * Remote contract for the margin list, declaring nothing beyond EntityListable.
 */
package com.jalratro.crosslink.manufacture.costing.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface ManufactureCostingMargin extends EntityListable {
}
