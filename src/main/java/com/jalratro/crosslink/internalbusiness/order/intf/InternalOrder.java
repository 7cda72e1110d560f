/*
 * Declares the operations on an order entity, each marked TxMode.COMMIT and returning a boolean,
 * with data and message handed out through VariantHolder arguments. It carries the same seven
 * operations as InternalIntent and InternalContract. It also has the two receive operations that
 * InternalContract has, but none of the close, reuse or purchase operations.
 */
package com.jalratro.crosslink.internalbusiness.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface InternalOrder
    extends EntityWaiter {

  /**
   * param and resultData are untyped Objects, so what each carries is fixed by the implementing
   * class rather than by this interface.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object param, VariantHolder<Object> resultData,
                      VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean check(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object param, VariantHolder<Object> resultData,
                        VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * completeReceive and restartReceive share the same signature as their InternalContract
   * counterparts.
   */
  @TxMode(TxMode.COMMIT)
  public boolean completeReceive(Object param, VariantHolder<Object> resultData,
                                 VariantHolder<String> resultMessage) throws
      RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean restartReceive(Object param, VariantHolder<Object> resultData,
                                VariantHolder<String> resultMessage) throws
      RemoteException;
}
