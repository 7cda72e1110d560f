package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Customer.
 */
public interface Customer extends EntityWaiter {

  /**
   * Search customer base on given condition.
   * 
   * @param condition Search condition.
   * @param out Search result.
   * @param message Return error message, if not successful.
   * @return 'true' for successfully, otherwise fail.
   */
  @TxMode(TxMode.READ)
  boolean search(Object condition,
      VariantHolder<Object> out, VariantHolder<String> message)
      throws RemoteException;

} // Customer
