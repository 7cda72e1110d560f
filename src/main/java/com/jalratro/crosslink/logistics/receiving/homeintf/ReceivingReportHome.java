/*
 * Extends ReceivingReport with the same four TxMode.COMMIT operations, by name and signature, that
 * PutAwayNoteHome declares: generate, clear, execute and reverse-execute, each selected by a grnId
 * and grnNo pair.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.ReceivingReport;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.HashMap;

public interface ReceivingReportHome
      extends ReceivingReport {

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
