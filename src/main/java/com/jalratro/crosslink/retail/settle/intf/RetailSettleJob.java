/*
 * Entry point for the batch settle run, where params is the map RetailSettleJobTask builds and
 * RetailSettleJobWaiter reads.
 */
package com.jalratro.crosslink.retail.settle.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RetailSettleJob {

  @TxMode(TxMode.READ)
  public boolean settle(
    Object params,
    VariantHolder<String> message
  ) throws RemoteException;
}
