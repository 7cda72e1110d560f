/*
 * Home interface exposing the stock cost read and flush contract unchanged.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCost;

public abstract interface StockCostHome extends StockCost {
}
