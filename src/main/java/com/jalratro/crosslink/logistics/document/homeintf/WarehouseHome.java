/*
 * Extends Warehouse without declaring any members of its own.
 */
package com.jalratro.crosslink.logistics.document.homeintf;

import com.jalratro.crosslink.logistics.document.intf.Warehouse;

public interface WarehouseHome extends Warehouse {

}
