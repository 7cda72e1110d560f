/*
 * Contract for documents that can be received. It pairs start/stop calls with receive/reverse
 * calls, each annotated TxMode.COMMIT and each reporting through a boolean plus a String error
 * holder.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface DocReceivable {

   @TxMode(TxMode.COMMIT)
   boolean startReceive(Object key, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean stopReceive(Object key, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean receive(Object key, Object params, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean reverseReceive(Object key, Object params,
         VariantHolder<String> error);
}
