/*
 * Declares no members of its own; it only inherits StockWarning's two queries.
 */
package com.jalratro.crosslink.logistics.monitor.homeintf;

import com.jalratro.crosslink.logistics.monitor.intf.StockWarning;

public interface StockWarningHome extends StockWarning {

}
