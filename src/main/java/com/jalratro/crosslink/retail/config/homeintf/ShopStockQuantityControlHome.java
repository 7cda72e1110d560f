/*
 * Declares no members of its own and only extends ShopStockQuantityControl.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.ShopStockQuantityControl;

public interface ShopStockQuantityControlHome extends
		ShopStockQuantityControl {
}
