/*
 * Extends PurchaseFairOrder without adding members, exposing exactly its operations.
 */
package com.jalratro.crosslink.purchase.fair.homeintf;

import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrder;

public interface PurchaseFairOrderHome
    extends PurchaseFairOrder {
}
