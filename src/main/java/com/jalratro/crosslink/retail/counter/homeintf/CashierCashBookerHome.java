/*
 * Declares one COMMIT-marked balance update for a shop and handler, taking cash and change deltas
 * plus a balance, and reporting success as a boolean with a message holder.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.econnect.plant.TxMode;

public interface CashierCashBookerHome {
    @TxMode(TxMode.COMMIT)
    boolean updateBalance(java.math.BigDecimal shopId, java.math.BigDecimal handlerId, 
            java.math.BigDecimal cashDeltaAmount, java.math.BigDecimal changeDeltaAmount, java.math.BigDecimal balance, 
            com.jalratro.econnect.dataformat.VariantHolder<java.lang.String> retMessage);
}
