/*
 * Exposes cost amortization bill operations together with the to-do home contract as one
 * interface.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCostAmortizationBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface StockCostAmortizationBillHome extends
		StockCostAmortizationBill, SysTodoHome {
}
