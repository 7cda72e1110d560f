/*
 * Exposes the AssortedStockHistory operations under a home type, adding no members.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.AssortedStockHistory;

public interface AssortedStockHistoryHome extends AssortedStockHistory {
}
