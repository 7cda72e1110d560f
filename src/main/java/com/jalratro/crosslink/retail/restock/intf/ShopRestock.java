/*
 * Remote restock operations, each called with a retail environment object. Each returns a boolean,
 * passes results back through VariantHolder out-parameters and errmsg, and may throw
 * RemoteException.
 */
package com.jalratro.crosslink.retail.restock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopRestock {
  /**
   * Annotated with READ transaction mode. Fills pstcg and sugrs for the given shopId.
   */
  @TxMode(TxMode.READ)
  public boolean refresh(Object retailEnv,
                         Object shopId,
                         VariantHolder<Object> pstcg,
                         VariantHolder<Object> sugrs,
                         VariantHolder<String> errmsg) throws RemoteException;

  /**
   * Annotated with COMMIT transaction mode. Takes planData and passes a string back through
   * dnoGen.
   */
  @TxMode(TxMode.COMMIT)
  public boolean generate(Object retailEnv,
                          Object planData,
                          VariantHolder<String> dnoGen,
                          VariantHolder<String> errmsg) throws RemoteException;

  /**
   * Annotated with COMMIT transaction mode. Takes checkData and passes back only errmsg besides
   * the boolean.
   */
  @TxMode(TxMode.COMMIT)
  public boolean check(Object retailEnv,
                       Object checkData,
                       VariantHolder<String> errmsg) throws RemoteException;
}
