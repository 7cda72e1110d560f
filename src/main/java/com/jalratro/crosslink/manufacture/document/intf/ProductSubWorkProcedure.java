/*
 * Declares a remote contract with three operations. get and list only read, while flush commits a
 * changelog. Each returns a success flag and reports text through a message holder.
 */
package com.jalratro.crosslink.manufacture.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ProductSubWorkProcedure {

  @TxMode(TxMode.READ)
  public boolean get(BigDecimal unitId, Object keys, VariantHolder<Object> data,
                     VariantHolder<String> message) throws RemoteException;

  /**
   * list returns its rows through the changelog holder rather than as the return value.
   */
  @TxMode(TxMode.READ)
  public boolean list(BigDecimal unitId, VariantHolder<Object> changelog,
                      VariantHolder<String> message) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean flush(BigDecimal unitId, Object changelog,
                       VariantHolder<String> message) throws RemoteException;
}
