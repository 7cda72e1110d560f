/*
 * Exposes BoxedStockPending under a home type without adding any members.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.BoxedStockPending;

public interface BoxedStockPendingHome extends BoxedStockPending {
}
