/*
 * Exposes AssortedStockPending under a home type without adding any members.
 */
package com.jalratro.crosslink.logistics.stock.homeintf;

import com.jalratro.crosslink.logistics.stock.intf.AssortedStockPending;

public interface AssortedStockPendingHome extends AssortedStockPending {
}
