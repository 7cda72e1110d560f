/*
 * Declares no members of its own and only extends ShopStockValueControl.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.ShopStockValueControl;

public interface ShopStockValueControlHome extends
		ShopStockValueControl {
}
