/*
 * Home-side type for WarehouseHoldenTransaction that declares nothing beyond the interface it
 * extends.
 */
package com.jalratro.crosslink.logistics.transaction.homeintf;

import com.jalratro.crosslink.logistics.transaction.intf.WarehouseHoldenTransaction;

public interface WarehouseHoldenTransactionHome extends
		WarehouseHoldenTransaction {

}
