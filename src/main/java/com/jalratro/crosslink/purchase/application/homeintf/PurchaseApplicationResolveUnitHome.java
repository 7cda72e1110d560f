/*
 * Declares an interface that only extends PurchaseApplicationResolveUnit and adds no members of
 * its own.
 */
package com.jalratro.crosslink.purchase.application.homeintf;

import com.jalratro.crosslink.purchase.application.intf.PurchaseApplicationResolveUnit;

public interface PurchaseApplicationResolveUnitHome
        extends PurchaseApplicationResolveUnit {
}
