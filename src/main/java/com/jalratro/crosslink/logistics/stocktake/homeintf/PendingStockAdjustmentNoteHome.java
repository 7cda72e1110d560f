/*
 * Joins the pending adjustment note contract with the to-do home contract in one interface,
 * declaring no members of its own.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.PendingStockAdjustmentNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface PendingStockAdjustmentNoteHome
    extends PendingStockAdjustmentNote, SysTodoHome {
}
