/*
 * Interface that adds nothing and re-exposes the stock quantity warning contract unchanged.
 */
package com.jalratro.crosslink.retail.monitor.homeintf;

import com.jalratro.crosslink.retail.monitor.intf.ShopStockQuantityWarning;

public interface ShopStockQuantityWarningHome extends ShopStockQuantityWarning {
}
