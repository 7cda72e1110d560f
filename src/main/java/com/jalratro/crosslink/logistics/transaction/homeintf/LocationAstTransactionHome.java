/*
 * Home-side type for LocationAstTransaction that adds no members of its own.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.LocationAstTransaction;

public interface LocationAstTransactionHome extends LocationAstTransaction {

}
