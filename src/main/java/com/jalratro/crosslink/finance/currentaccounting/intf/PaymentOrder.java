package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * {@link #setup(Object finDatas, VariantHolder mrResult, VariantHolder mrMessage)} :<br/>
 * Array {
 *   Variant {
 *     finVH // 禁止为 NULL
 *     map  // 禁止为 NULL
 *   }
 * }
 */
public interface PaymentOrder extends EntityWaiter {
  /**
   * Writing transitions (TxMode(1)). Each finData entry must carry a non-NULL finVH and map.
   */
  @TxMode(1)
  public boolean confirm(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  /**
   * Undoes confirm.
   */
  @TxMode(1)
  public boolean redo(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(1)
  public boolean check(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  /**
   * Undoes check.
   */
  @TxMode(1)
  public boolean uncheck(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(1)
  public boolean suspend(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  /**
   * Undoes suspend.
   */
  @TxMode(1)
  public boolean resume(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(1)
  public boolean abolish(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(1)
  public boolean post(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  /**
   * Undoes post.
   */
  @TxMode(1)
  public boolean unpost(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  /**
   * The only read-only method here. It lists records for monitor mnMonitorId.
   */
  @TxMode(0)
  public boolean listMonitored(BigDecimal mnMonitorId, Object prerequisite, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;
}
