/*
 * Combines GoodsReceiptNote with SysTodoHome and adds three TxMode.COMMIT operations, boxUp,
 * accept and putAway. Each is keyed by an Object key and a String code and returns a boolean with
 * an error holder.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface GoodsReceiptNoteHome
      extends GoodsReceiptNote, SysTodoHome {

   /**
    * boxUp is the only one of the three that takes an extra boolean flag.
    */
   @TxMode(TxMode.COMMIT)
   boolean boxUp(Object key, String code, boolean flag,
         VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean accept(Object key, String code, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean putAway(Object key, String code, VariantHolder<String> error);
}
