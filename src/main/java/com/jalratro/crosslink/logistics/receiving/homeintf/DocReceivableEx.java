/*
 * Extends DocReceivable with postReceive and postReverseReceive. They take the same key, params
 * and error holder as receive and reverseReceive, also under TxMode.COMMIT.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface DocReceivableEx extends DocReceivable {

   @TxMode(TxMode.COMMIT)
   boolean postReceive(Object key, Object params, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean postReverseReceive(Object key, Object params,
         VariantHolder<String> error);
}
