/*
 * Exposes the BoxedStockHistory operations under a home type, adding no members.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.BoxedStockHistory;

public interface BoxedStockHistoryHome extends BoxedStockHistory {
}
