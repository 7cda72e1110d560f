/*
 * Extends PurchaseFairExpection without adding members, exposing exactly its operations.
 */
package com.jalratro.crosslink.purchase.fair.homeintf;

import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairExpection;

public interface PurchaseFairExpectionHome
    extends PurchaseFairExpection {
}
