/*
 * Extends WarehouseStockLimit without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.WarehouseStockLimit;

public interface WarehouseStockLimitHome extends WarehouseStockLimit {
    

}
