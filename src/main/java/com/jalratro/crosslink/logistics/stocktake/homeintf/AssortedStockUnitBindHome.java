/*
 * Re-exposes the unit bind contract under a home interface, adding nothing.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.AssortedStockUnitBind;

public interface AssortedStockUnitBindHome extends AssortedStockUnitBind {
}
