/*
 * Empty interface carrying every StockCheapenConfig method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.StockCheapenConfig;

public interface StockCheapenConfigHome extends StockCheapenConfig {
}
