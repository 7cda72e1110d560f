/*
 * Server-side home type that combines the costing sheet operations with SysTodoHome, and declares
 * nothing new.
 */
package com.jalratro.crosslink.manufacture.costing.homeintf;

import com.jalratro.crosslink.manufacture.costing.intf.ManufactureCostingSheet;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ManufactureCostingSheetHome extends ManufactureCostingSheet,
                                                     SysTodoHome {
}
