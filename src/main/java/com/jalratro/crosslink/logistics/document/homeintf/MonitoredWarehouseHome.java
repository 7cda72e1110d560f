/*
 * Extends MonitoredWarehouse without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.MonitoredWarehouse;

public interface MonitoredWarehouseHome extends MonitoredWarehouse {
    

}
