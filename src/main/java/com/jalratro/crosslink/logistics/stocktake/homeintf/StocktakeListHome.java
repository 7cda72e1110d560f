/*
 * Re-exposes the stocktake list contract as a home interface, unchanged.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.StocktakeList;

public interface StocktakeListHome extends StocktakeList {
}
