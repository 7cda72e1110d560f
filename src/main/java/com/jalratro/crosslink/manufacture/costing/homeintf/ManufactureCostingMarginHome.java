/*
 * Server-side home type for the margin list, adding no members of its own.
 */
package com.jalratro.crosslink.manufacture.costing.homeintf;

import com.jalratro.crosslink.manufacture.costing.intf.ManufactureCostingMargin;

public interface ManufactureCostingMarginHome extends
                                               ManufactureCostingMargin {
}
