/*
 * Declares the operations on a receiving report: paired steps on one report named by key, plus
 * three lookups by goods receipt note through grnId and grnNo. Each call returns a boolean, hands
 * data and error holders to the implementation and can throw RemoteException. ReceivingReportHome
 * extends this interface with by-receipt generate, clear, execute and reverse calls.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Receiving report workflow; execute and reverseExecute pair up, as do suspend and resume.
 */
public interface ReceivingReport extends EntityWaiter {

   /**
    * confirm and redo share one signature. Nothing in the interface fixes the order in which they
    * are called.
    */
   @TxMode(TxMode.COMMIT)
   boolean confirm(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean redo(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean suspend(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean resume(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean execute(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   @TxMode(TxMode.COMMIT)
   boolean reverseExecute(Object key, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * listByGrn and sumUpByGrn select reports by the receipt's grnId and grnNo.
    */
   @TxMode(TxMode.COMMIT)
   boolean listByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   /**
    * sumUpByGrn takes the same grnId and grnNo pair as listByGrn, so one receipt can be both
    * listed and summed.
    */
   @TxMode(TxMode.COMMIT)
   boolean sumUpByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;

   /**
    * listTaskByGrn carries no TxMode annotation, unlike every other method in this interface.
    */
   boolean listTaskByGrn(BigDecimal grnId, String grnNo,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;
}
