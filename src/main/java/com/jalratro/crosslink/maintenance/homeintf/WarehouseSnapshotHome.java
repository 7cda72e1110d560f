package com.jalratro.crosslink.maintenance.homeintf;

import com.jalratro.crosslink.maintenance.intf.WarehouseSnapshot;

/**
 * This is the WarehouseSnapshotHome interface, implemented by the
 * WarehouseSnapshot waiter.
 */
public interface WarehouseSnapshotHome extends WarehouseSnapshot {

}
