/*
 * Home-side type for WarehouseBstTransaction, adding no members beyond those it inherits.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.WarehouseBstTransaction;

public interface WarehouseBstTransactionHome extends WarehouseBstTransaction {

}
