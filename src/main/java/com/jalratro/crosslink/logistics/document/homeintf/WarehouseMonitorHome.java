/*
 * Extends WarehouseMonitor without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.WarehouseMonitor;

public interface WarehouseMonitorHome extends WarehouseMonitor {
    

}
