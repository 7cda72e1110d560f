/*
 * Lists settle log entries for an RCC into the list holder, with the same list signature as
 * RetailSettleControl.
 */
package com.jalratro.crosslink.retail.settle.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RetailSettleLog {
  @TxMode(TxMode.READ)
  public boolean list(
    String rccId,
    Object filter,
    VariantHolder<Object> list,
    VariantHolder<String> message
  ) throws RemoteException;
}
