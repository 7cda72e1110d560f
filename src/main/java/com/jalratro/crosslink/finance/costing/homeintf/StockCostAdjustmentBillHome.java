/*
 * Combines cost adjustment bill operations with the to-do home contract in one interface.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCostAdjustmentBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface StockCostAdjustmentBillHome extends
		StockCostAdjustmentBill, SysTodoHome {
}
