/*
 * Home-side type for LocationStockTransaction that declares nothing beyond what it inherits.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.LocationStockTransaction;

public interface LocationStockTransactionHome extends LocationStockTransaction {

}
