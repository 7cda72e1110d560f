/*
 * Declares the remote operations on a receipt voucher, mirroring PaymentOrder member for member:
 * nine COMMIT calls taking an untyped finData and one READ-mode listMonitored keyed by a monitor
 * id. Data comes back through mrResult and text through mrMessage, while the boolean return
 * reports the outcome.
 */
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
public interface ReceiptVoucher extends EntityWaiter {
  /**
   * The signatures match PaymentOrder exactly; changing a parameter list here without changing it
   * there breaks that symmetry for any caller that handles both through the same code path.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean check(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean uncheck(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean suspend(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean resume(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean abolish(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean post(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean unpost(Object finData, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;
  
  /**
   * The only READ-mode method here; prerequisite is an untyped Object, so the filter it carries is
   * not checked by the compiler.
   */
  @TxMode(TxMode.READ)
  public boolean listMonitored(BigDecimal mnMonitorId, Object prerequisite, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage) throws RemoteException;
}
