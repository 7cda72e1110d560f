package com.jalratro.crosslink.finance.cashbook.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>Title: 提报声明处理服务</p>
 *
 * <p>Description: 使用现金域模型对提报声明进行确认、反确认、审核、反审核、标为待处理、标为已处理</p>
 *
 */

public interface CashAccountRpBill extends EntityWaiter{

  /**
   * 确认。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object matrixPk, VariantHolder<Object> data,
                         VariantHolder<String> message)throws RemoteException;

  /**
   * 重置。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean redo(Object matrixPk, VariantHolder<Object> data,
                      VariantHolder<String> message)throws RemoteException;

  /**
   * 审核。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean check(Object matrixPk, VariantHolder<Object> data,
                       VariantHolder<String> message)throws RemoteException;

  /**
   * 反审核。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object matrixPk, VariantHolder<Object> data,
                         VariantHolder<String> message)throws RemoteException;

  /**
   * 标为待处理。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object matrixPk, VariantHolder<Object> data,
                         VariantHolder<String> message)throws RemoteException;

  /**
   * 标为已处理。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean resume(Object matrixPk, VariantHolder<Object> data,
                        VariantHolder<String> message)throws RemoteException;

  /**
   * 作废。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object matrixPk, VariantHolder<Object> data,
                         VariantHolder<String> message)throws RemoteException;

  /**
   * 记账。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean post(Object matrixPk, VariantHolder<Object> data,
                                 VariantHolder<String> message)throws RemoteException;

  /**
   * 反记账。
   * @param matrixPk Object
   * @param data VariantHolder
   * @param message VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  @TxMode(TxMode.COMMIT)
  public boolean unpost(Object matrixPk, VariantHolder<Object> data,
                                   VariantHolder<String> message)throws RemoteException;
}
