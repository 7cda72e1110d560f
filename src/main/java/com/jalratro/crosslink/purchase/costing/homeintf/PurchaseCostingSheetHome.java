/*
 * Merges the purchase costing sheet contract with SysTodoHome into one home type and declares no
 * members of its own.
 */
package com.jalratro.crosslink.purchase.costing.homeintf;

import com.jalratro.crosslink.purchase.costing.intf.PurchaseCostingSheet;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface PurchaseCostingSheetHome extends PurchaseCostingSheet,
    SysTodoHome {

}
