/*
 * Declares the remote interface for purchase costing sheet actions: seven methods that share one
 * signature, taking a criteria object and filling a result holder and a message holder. Each
 * returns a boolean and may throw RemoteException, and each is annotated to run in the COMMIT
 * transaction mode.
 */
package com.jalratro.crosslink.purchase.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Adds only action methods; whatever EntityWaiter declares is inherited unchanged.
 */
public interface PurchaseCostingSheet extends EntityWaiter {
  // 执行操作 *****************

  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object criteria, VariantHolder<Object> resultSet,
                         VariantHolder<String> message) throws RemoteException;

  /**
   * Each action below takes the same criteria, result holder and message triple as confirm and
   * runs under transaction mode 1.
   */
  @TxMode(TxMode.COMMIT)
  public boolean redo(Object criteria, VariantHolder<Object> resultSet,
                      VariantHolder<String> message) throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public boolean check(Object criteria, VariantHolder<Object> resultSet,
          VariantHolder<String> message) throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object criteria, VariantHolder<Object> resultSet,
          VariantHolder<String> message) throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object criteria, VariantHolder<Object> resultSet,
          VariantHolder<String> message) throws RemoteException;
  
  @TxMode(TxMode.COMMIT)
  public boolean resume(Object criteria, VariantHolder<Object> resultSet,
          VariantHolder<String> message) throws RemoteException;
  
  /**
   * Like every action here, a caller learns the outcome only through the boolean, the two holders
   * or a RemoteException.
   */
  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object criteria, VariantHolder<Object> resultSet,
          VariantHolder<String> message) throws RemoteException;
  
}
