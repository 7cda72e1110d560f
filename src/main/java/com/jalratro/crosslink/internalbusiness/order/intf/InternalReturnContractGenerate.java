/*
 * Pairs a listReturnable query marked TxMode.READ with a generate step marked TxMode.COMMIT. Both
 * take param plus an orderParam, and generate returns only a message, with no result data holder.
 */
package com.jalratro.crosslink.internalbusiness.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface InternalReturnContractGenerate {

  @TxMode(TxMode.READ)
  public boolean listReturnable(Object param, Object orderParam,
                                VariantHolder<Object> resultData,
                                VariantHolder<String> resultMessage) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean generate(Object param, Object orderParam,
                          VariantHolder<String> resultMessage) throws RemoteException;
}
