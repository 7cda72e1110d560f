/*
 * Declares one operation, marked to run in commit transaction mode, that takes a string and an
 * untyped object and reports a boolean plus a message via a holder.
 */
package com.jalratro.crosslink.partner.regulation.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface GoodsBalancingApplicationHome {
    /**
     * Runs in the transaction mode with value 1.
     */
    @TxMode(value=TxMode.COMMIT)
    public boolean allocate(String gbaNum, Object allocs, VariantHolder<String> retMsg);
}
