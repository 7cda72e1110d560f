/*
 * Declares no members; it only inherits the WarehouseOwnerChange contract.
 */
package com.jalratro.crosslink.document.homeintf;

import com.jalratro.crosslink.document.intf.WarehouseOwnerChange;

public interface WarehouseOwnerChangeHome extends WarehouseOwnerChange {
  ;
}
