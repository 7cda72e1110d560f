/*
 * Exposes the StockPending operations under a home type, adding no members.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.StockPending;

public interface StockPendingHome extends StockPending {
}
