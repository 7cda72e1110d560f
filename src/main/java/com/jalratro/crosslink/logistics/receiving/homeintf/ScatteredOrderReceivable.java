/*
 * Extends DocReceivable with giveBack and reverseGiveBack. They are shaped like receive and
 * reverseReceive: a key, params and a String error holder, under TxMode.COMMIT.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface ScatteredOrderReceivable extends DocReceivable {

   @TxMode(TxMode.COMMIT)
   boolean giveBack(Object key, Object params, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean reverseGiveBack(Object key, Object params,
         VariantHolder<String> error);
}
