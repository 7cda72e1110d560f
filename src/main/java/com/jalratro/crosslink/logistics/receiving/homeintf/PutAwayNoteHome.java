/*
 * Extends PutAwayNote with four TxMode.COMMIT operations driven by a grnId and grnNo pair:
 * generateByGrn, clearByGrn, executeByGrn and reverseExecuteByGrn. Each reports through a boolean
 * and a String error holder.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.PutAwayNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface PutAwayNoteHome
      extends PutAwayNote {

   /**
    * generateByGrn is the only one of the four that takes a HashMap context.
    */
   @TxMode(TxMode.COMMIT)
   boolean generateByGrn(BigDecimal grnId, String grnNo,
         HashMap<String, Object> context, VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean clearByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean executeByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<String> error);

   @TxMode(TxMode.COMMIT)
   boolean reverseExecuteByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<String> error);
}
