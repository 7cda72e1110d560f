/*
 * Declares the state-changing operations on a sales plan: confirm, redo, check, uncheck, assess,
 * unassess, suspend, resume and abolish. Each runs under TxMode.COMMIT, takes the header record
 * plus a record holder and a message holder, and returns a boolean. The interface extends
 * EntityWaiter, so anything that implements it must also meet that contract.
 */
package com.jalratro.crosslink.sales.assess.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface VendeeSalesPlan extends EntityWaiter {
  /**
   * 确认
   */
  @TxMode(TxMode.COMMIT) boolean confirm(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 返工
   */
  @TxMode(TxMode.COMMIT) boolean redo(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 检查
   */
  @TxMode(TxMode.COMMIT) boolean check(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 取消检查
   */
  @TxMode(TxMode.COMMIT) boolean uncheck(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 审核
   */
  @TxMode(TxMode.COMMIT) boolean assess(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 取消审核
   */
  @TxMode(TxMode.COMMIT) boolean unassess(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 挂起
   */
  @TxMode(TxMode.COMMIT) boolean suspend(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * 取消挂起
   */
  @TxMode(TxMode.COMMIT) boolean resume(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;

  /**
   * Uses the same shape as the other operations: it commits, takes the header record and two
   * holders, and reports success through its boolean.
   */
  @TxMode(TxMode.COMMIT) boolean abolish(
      Object headerRecord,
      VariantHolder<Object> recordHolder,
      VariantHolder<String> messageHolder) throws RemoteException;
}
