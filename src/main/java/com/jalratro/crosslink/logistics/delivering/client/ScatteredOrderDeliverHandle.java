/*
 * Callback with one method, execute, which takes a holder of returned values and may throw.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.jalratro.econnect.dataformat.VariantHolder;

public interface ScatteredOrderDeliverHandle {
    public void execute(VariantHolder<Object> returned) throws Exception;
}
