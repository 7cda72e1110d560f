/*
 * Adds register, the entry point that records a customer grade change as an event, to the grade
 * event contract, and gives it COMMIT transaction mode.
 */
package com.jalratro.crosslink.customer.transaction.homeintf;

import com.jalratro.crosslink.customer.transaction.intf.CustomerGradeEvent;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface CustomerGradeEventHome extends CustomerGradeEvent {
    @TxMode(TxMode.COMMIT)
    boolean register(Object params, VariantHolder<Object> result, VariantHolder<String> message);
}
