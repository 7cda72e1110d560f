/*
 * Extends PurchaseFairBallot with no members of its own, inheriting every operation.
 */
package com.jalratro.crosslink.purchase.fair.homeintf;

import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairBallot;

public interface PurchaseFairBallotHome
    extends PurchaseFairBallot {
}
