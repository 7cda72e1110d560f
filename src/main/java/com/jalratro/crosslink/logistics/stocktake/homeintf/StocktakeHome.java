/*
 * Extends the stocktake and to-do home contracts, and adds one committing call that fills in
 * stocktake data for a key.
 */
package com.jalratro.crosslink.logistics.stocktake.homeintf;

import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface StocktakeHome extends Stocktake, SysTodoHome {
    /**
     * Runs in a committing transaction; errMsg is a holder, so the callee can pass a message back
     * beside the boolean result.
     */
    @TxMode(TxMode.COMMIT)
    boolean fillIn(Object key, Object data, Boolean option, VariantHolder<String> errMsg) throws Exception;
}
