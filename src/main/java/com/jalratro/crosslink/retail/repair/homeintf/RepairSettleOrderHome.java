/*
 * Adds no members of its own and exposes exactly the RepairSettleOrder operations.
 */
package com.jalratro.crosslink.retail.repair.homeintf;

import com.jalratro.crosslink.retail.repair.intf.RepairSettleOrder;

public interface RepairSettleOrderHome extends RepairSettleOrder {
}
