/*
 * Goods receiving task contract. It is readable singly and listable through its EntityMonoReadable
 * and EntityListable parents, and it adds two TxMode.COMMIT generate overloads.
 */
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface GoodsReceivingTask extends EntityMonoReadable, EntityListable {

   @TxMode(TxMode.COMMIT)
   boolean generate(String kind, BigDecimal quantity, String code,
         HashMap<String, Object> context, VariantHolder<Object> data,
         VariantHolder<String> error) throws RemoteException;

   /**
    * Array overload of generate: it takes kinds, quantities and codes where the single form takes
    * one of each, with the same context, data and error parameters.
    */
   @TxMode(TxMode.COMMIT)
   boolean generate(String[] kinds, BigDecimal[] quantities,
         String[] codes, HashMap<String, Object> context,
         VariantHolder<Object> data, VariantHolder<String> error)
         throws RemoteException;
}
