/*
 * Home interface exposing the cost history read and list operations unchanged.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCostHistory;

public abstract interface StockCostHistoryHome extends StockCostHistory {
}
