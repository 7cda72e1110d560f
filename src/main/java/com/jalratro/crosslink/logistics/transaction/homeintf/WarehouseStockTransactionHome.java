/*
 * Home-side type for WarehouseStockTransaction that adds no members of its own, only inheritance.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.WarehouseStockTransaction;

public interface WarehouseStockTransactionHome extends WarehouseStockTransaction {

}
