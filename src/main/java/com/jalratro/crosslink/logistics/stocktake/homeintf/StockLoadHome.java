/*
 * Re-exposes the stock load generation contract as a home interface, unchanged.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.StockLoad;

public interface StockLoadHome extends StockLoad {
}
