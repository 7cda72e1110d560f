/*
 * Home-side type for LocationBstTransaction, adding no members beyond those it inherits.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.LocationBstTransaction;

public interface LocationBstTransactionHome extends LocationBstTransaction {

}
