/*
 * Interface that adds nothing and re-exposes the stock value warning contract unchanged.
 */
package com.jalratro.crosslink.retail.monitor.homeintf;

import com.jalratro.crosslink.retail.monitor.intf.ShopStockValueWarning;

public interface ShopStockValueWarningHome extends ShopStockValueWarning {
}
