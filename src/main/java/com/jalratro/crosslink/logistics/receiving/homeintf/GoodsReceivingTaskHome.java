/*
 * Adds lifecycle calls to GoodsReceivingTask, combined with SysTodoHome: register, deregister,
 * suspend, resume and terminate. All are TxMode.COMMIT, and all identify their target by grnId,
 * grnNo, a BigDecimal quantity and a unit string.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceivingTask;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

import java.math.BigDecimal;
import java.util.HashMap;

public interface GoodsReceivingTaskHome extends GoodsReceivingTask, SysTodoHome {

   /**
    * register and suspend are the only two here that also accept a HashMap context; deregister,
    * resume and terminate take none.
    */
   @TxMode(TxMode.COMMIT)
   boolean register(BigDecimal grnId, String grnNo, BigDecimal quantity,
         String unit, HashMap<String, Object> context,
         VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean deregister(BigDecimal grnId, String grnNo, BigDecimal quantity,
         String unit, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean suspend(BigDecimal grnId, String grnNo, BigDecimal quantity,
         String unit, HashMap<String, Object> context,
         VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean resume(BigDecimal grnId, String grnNo, BigDecimal quantity,
         String unit, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean terminate(BigDecimal grnId, String grnNo, BigDecimal quantity,
         String unit, VariantHolder<String> error);
}
