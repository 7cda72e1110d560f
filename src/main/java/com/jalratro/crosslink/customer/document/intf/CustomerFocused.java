package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Customer focused.
 */
public interface CustomerFocused {

  /**
   * Prepare data for a run.
   *
   * @param out Return prepared data.
   * @param message Return error message, if not successful.
   * @return 'true' for successfully, otherwise fail.
   */
  @TxMode(TxMode.READ)
  boolean prepare(VariantHolder<Object> out,
      VariantHolder<String> message) throws RemoteException;

  /**
   * Check the given object for emptiness.
   *
   * @param focused The object to check.
   * @return 'true' for empty, otherwise 'false'
   */
  @TxMode(TxMode.READ)
  boolean isEmpty(Object focused) throws RemoteException;

  /**
   * Run base on given condition.
   *
   * @param condition Condition.
   * @param out Return result.
   * @param message Return error message, if not successful.
   * @return 'true' for successfully, otherwise fail.
   */
  @TxMode(TxMode.READ)
  boolean run(Object condition, VariantHolder<Object> out,
      VariantHolder<String> message) throws RemoteException;

} // CustomerFocused
