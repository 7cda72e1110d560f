/*
 * Remote contract for reading and saving the work procedures of one product category. Each method
 * takes the category id, returns a boolean and reports failure text through an error holder; get
 * and list are marked TxMode.READ and flush is marked TxMode.COMMIT.
 */
package com.jalratro.crosslink.manufacture.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface ProductWorkProcedure
{
  @TxMode(TxMode.READ)
  public abstract boolean get(String prodCatId, Object key, VariantHolder<Object> data, VariantHolder<String> error)
    throws RemoteException;
  
  @TxMode(TxMode.READ)
  public abstract boolean list(String prodCatId, VariantHolder<Object> data, VariantHolder<String> error)
    throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean flush(String prodCatId, Object changes, VariantHolder<String> error)
    throws RemoteException;
}
