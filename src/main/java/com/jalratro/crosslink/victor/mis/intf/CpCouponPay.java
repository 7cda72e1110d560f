/*
 * Declares four coupon payment operations, each taking an input map and two holders that serve as
 * outputs, a result map and a message string, alongside a boolean return. All four carry the READ
 * transaction mode.
 */
package com.jalratro.crosslink.victor.mis.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public abstract interface CpCouponPay {

  @TxMode(TxMode.READ)
  public boolean tradePay(HashMap<String, Object> pd, VariantHolder<HashMap<String, Object>> carPayResultH,
                          VariantHolder<String> msgH) throws RemoteException;

  /**
   * Unlike the other three operations, refund declares no RemoteException.
   */
  @TxMode(TxMode.READ)
  public boolean refund(HashMap<String, Object> pd, VariantHolder<HashMap<String, Object>> refundResultH,
                        VariantHolder<String> msgH);

  /**
   * Query is the only operation whose input map holds String values rather than Object.
   */
  @TxMode(TxMode.READ)
  public boolean query(HashMap<String, String> params, VariantHolder<HashMap<String, Object>> queryReturnH,
                       VariantHolder<String> msgH) throws RemoteException;

  @TxMode(TxMode.READ)
  public boolean cancel(HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> cancelResultH,
                        VariantHolder<String> msgH) throws RemoteException;
}
