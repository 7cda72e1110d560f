/*
 * Declares the remote state operations of a return contract. Each is a committing transaction that
 * takes an untyped Object param, returns a boolean outcome, and may hand back data and text
 * through the two holders. Callers get two failure paths, a false result with text in
 * resultMessage or a thrown RemoteException, so both need handling.
 */
package com.jalratro.crosslink.internalbusiness.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Return contract operations. These match InternalContract without the purchase and generatePuc
 * methods.
 */
public interface InternalReturnContract
    extends EntityWaiter {

  /**
   * Every method is TxMode(1), with boolean success and a message in resultMessage.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * redo takes exactly the parameters of confirm, so one dispatcher can call either.
   */
  @TxMode(TxMode.COMMIT)
  public boolean redo(Object param, VariantHolder<Object> resultData,
                      VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * check and uncheck share one parameter list, so a change to either should be made to both.
   */
  @TxMode(TxMode.COMMIT)
  public boolean check(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * suspend is paired with resume below, and the two keep identical signatures.
   */
  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object param, VariantHolder<Object> resultData,
                        VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * abolish has no reverse operation in this interface.
   */
  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object param, VariantHolder<Object> resultData,
                         VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * close and reuse here return data through a holder and may throw RemoteException.
   */
  @TxMode(TxMode.COMMIT)
  public boolean close(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * reuse takes the same holders as close, so the two can be driven alike.
   */
  @TxMode(TxMode.COMMIT)
  public boolean reuse(Object param, VariantHolder<Object> resultData,
                       VariantHolder<String> resultMessage) throws RemoteException;

  /**
   * The receive pair mirrors InternalContract and InternalOrder.
   */
  @TxMode(TxMode.COMMIT)
  public boolean completeReceive(Object param, VariantHolder<Object> resultData,
                                 VariantHolder<String> resultMessage) throws
      RemoteException;

  /**
   * restartReceive mirrors completeReceive above and takes the same holders.
   */
  @TxMode(TxMode.COMMIT)
  public boolean restartReceive(Object param, VariantHolder<Object> resultData,
                                VariantHolder<String> resultMessage) throws
      RemoteException;
}
