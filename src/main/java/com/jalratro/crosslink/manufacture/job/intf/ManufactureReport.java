/*
 * Declares one report call taking a task and params, returning output through VariantHolder
 * out-parameters.
 */
package com.jalratro.crosslink.manufacture.job.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ManufactureReport {
  /**
   * Marked READ, unlike the COMMIT operations of the job interfaces.
   */
  @TxMode(TxMode.READ)
  public boolean report(Object task, Object params, VariantHolder<Object> vhUpdateLog,
                        VariantHolder<String> vhMessage) throws RemoteException;
}
