/*
 * Splits batch adjustment into a listSource query marked TxMode.READ and an execute step marked
 * TxMode.COMMIT. execute takes resultData as a plain Object rather than a holder.
 */
package com.jalratro.crosslink.internalbusiness.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface InternalContractBatchAdjust {

  @TxMode(TxMode.READ)
  public boolean listSource(Object param, Object sourceParam,
                            VariantHolder<Object> resultData,
                            VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean execute(Object param, Object resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;
}
