/*
 * Extends no event interface, unlike the Ddf and Rdf homes; its register also takes an event key
 * besides the queue name, while deregister keeps the same shape.
 */
package com.jalratro.crosslink.logistics.monitor.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface TdfEventHome {
    /**
     * The key parameter is an untyped Object, so callers get no compile-time type check on it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean register(Object txQueueName,
                            Object aTdfEventKey,
                            VariantHolder<String> errMsg);

    @TxMode(TxMode.COMMIT)
    public boolean deregister(Object regSig,
                              VariantHolder<String> errMsg);

}
