/*
 * Home interface that inherits every WarehouseRepairOperator operation and declares none of its
 * own.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.WarehouseRepairOperator;

public interface WarehouseRepairOperatorHome extends WarehouseRepairOperator {
    // Home interface
}
