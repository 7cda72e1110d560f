package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Adds post steps on top of DocReceivable; each takes the same arguments as its matching receive
 * or reverseReceive call.
 */
public interface DocReceivableEx extends DocReceivable {

   @TxMode(1)
   boolean postReceive(Object key, Object params, VariantHolder<String> error);

   @TxMode(1)
   boolean postReverseReceive(Object key, Object params,
         VariantHolder<String> error);
}
