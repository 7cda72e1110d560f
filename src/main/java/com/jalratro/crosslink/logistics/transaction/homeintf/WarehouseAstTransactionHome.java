/*
 * Home-side type for WarehouseAstTransaction that adds no members of its own.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.WarehouseAstTransaction;

public interface WarehouseAstTransactionHome extends WarehouseAstTransaction {

}
