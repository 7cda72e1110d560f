/*
 * Extends WarehouseCluster without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.WarehouseCluster;

public interface WarehouseClusterHome extends WarehouseCluster {
    

}
