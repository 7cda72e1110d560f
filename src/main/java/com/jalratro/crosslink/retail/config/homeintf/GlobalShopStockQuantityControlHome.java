/*
 * Declares no members of its own and simply extends GlobalShopStockQuantityControl.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.GlobalShopStockQuantityControl;

public interface GlobalShopStockQuantityControlHome extends
		GlobalShopStockQuantityControl {
}
