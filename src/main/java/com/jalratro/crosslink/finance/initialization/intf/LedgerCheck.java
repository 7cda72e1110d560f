/*
 * Declares two balance validations and one listing of differences for a condition; each returns a
 * boolean, passes error text back through a holder and may throw RemoteException, and only the
 * listing is marked for read transactions.
 */
package com.jalratro.crosslink.finance.initialization.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface LedgerCheck {
  public boolean validateDcBalance(VariantHolder<String> errorHolder)throws
      RemoteException;
  public boolean validateGsBalance(VariantHolder<String> errorHolder)throws
      RemoteException;
  @TxMode(TxMode.READ)
  public boolean listGsDifference(Object condition,
                                  VariantHolder<Object> resultHolder,
                                  VariantHolder<String> errorHolder)
      throws RemoteException;
}
