/*
 * Exposes the StockHistory operations under a home type, adding no members.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.StockHistory;

public interface StockHistoryHome extends StockHistory {
}
