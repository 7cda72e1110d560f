/*
 * Lists the per-unit settle control rows of an RCC and saves them back; flush takes a delta record
 * set of edits and returns the saved copy in result.
 */
package com.jalratro.crosslink.retail.settle.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RetailSettleControl {
  @TxMode(TxMode.READ)
  public boolean list(
    String rccId,
    Object filter,
    VariantHolder<Object> list,
    VariantHolder<String> message
  ) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  public boolean flush(
    String rccId,
    Object list,
    VariantHolder<Object> result,
    VariantHolder<String> message
  ) throws RemoteException;
}
