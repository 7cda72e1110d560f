/*
 * Adds no members of its own and exposes exactly the RepairOrder operations.
 */
package com.jalratro.crosslink.retail.repair.homeintf;

import com.jalratro.crosslink.retail.repair.intf.RepairOrder;

public interface RepairOrderHome extends RepairOrder {
}
