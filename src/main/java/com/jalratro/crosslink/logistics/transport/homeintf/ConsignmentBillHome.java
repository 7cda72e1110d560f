package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.ConsignmentBill;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of the consignment bill: adds arrival handling and the to-do features of
 * SysTodoHome to the remote bill operations.
 */
public interface ConsignmentBillHome extends ConsignmentBill, SysTodoHome {
    /**
     * Arrival takes the bill key plus arrival details; the outcome text comes back through
     * message.
     */
    @TxMode(TxMode.COMMIT)
    public boolean arrive(Object key, Object arrivalInfo,
        VariantHolder<String> message);

    /**
     * Undoes a recorded arrival; it takes the same key and arrival details as arrive.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseArrive(Object key, Object arrivalInfo,
        VariantHolder<String> message);
}
