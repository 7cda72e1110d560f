/*
 * Combines the adjustment note actions with the to-do home contract in one type, declaring nothing
 * new.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.StockAdjustmentNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface StockAdjustmentNoteHome extends StockAdjustmentNote, SysTodoHome {
}
