/*
 * Extends DdfEvent with register and deregister, both marked with the commit transaction mode,
 * each returning a boolean and taking a string holder for an error message.
 */
package com.jalratro.crosslink.logistics.monitor.homeintf;

import com.jalratro.crosslink.logistics.monitor.intf.DdfEvent;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface DdfEventHome extends DdfEvent {
    /**
     * Takes the transaction queue name as an untyped Object.
     */
    @TxMode(TxMode.COMMIT)
    public boolean register(Object txQueueName,
                            VariantHolder<String> errMsg);

    @TxMode(TxMode.COMMIT)
    public boolean deregister(Object regSig,
                              VariantHolder<String> errMsg);
}
