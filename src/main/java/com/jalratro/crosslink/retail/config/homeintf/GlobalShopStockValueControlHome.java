/*
 * Declares no members of its own and only extends GlobalShopStockValueControl.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.GlobalShopStockValueControl;

public interface GlobalShopStockValueControlHome extends
		GlobalShopStockValueControl {
}
