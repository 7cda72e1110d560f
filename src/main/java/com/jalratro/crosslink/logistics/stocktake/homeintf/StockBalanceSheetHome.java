/*
 * Re-exposes the balance sheet listing contract as a home interface, unchanged.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.StockBalanceSheet;

public interface StockBalanceSheetHome extends StockBalanceSheet {
}
