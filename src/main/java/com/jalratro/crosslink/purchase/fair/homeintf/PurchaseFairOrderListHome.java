/*
 * Extends PurchaseFairOrderList with no members of its own, inheriting every operation.
 */
package com.jalratro.crosslink.purchase.fair.homeintf;

import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrderList;

public interface PurchaseFairOrderListHome
    extends PurchaseFairOrderList {
}
