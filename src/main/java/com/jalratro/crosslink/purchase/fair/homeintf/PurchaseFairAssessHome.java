/*
 * Extends PurchaseFairAssess without adding members, exposing exactly its operations.
 */
package com.jalratro.crosslink.purchase.fair.homeintf;

import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairAssess;

public interface PurchaseFairAssessHome
    extends PurchaseFairAssess {
}
