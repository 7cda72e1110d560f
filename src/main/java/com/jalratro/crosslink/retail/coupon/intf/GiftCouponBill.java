/*
 * Declares the four whole-bill operations on a gift coupon bill entity, each marked to run in a
 * committing transaction. Each takes a delivery id, returns a boolean and can also report through
 * a result-code holder and a message holder. The bill's progress is recorded under GCB_PROG.
 */
package com.jalratro.crosslink.retail.coupon.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 逻辑功能：整单
 * 业务规则：GCB_PROG 单据交易进度，进度指单据演进状态
 */
public interface GiftCouponBill extends EntityWaiter {

  /**
   * The rc and msg holders give the caller a code and a text beside the boolean, and all four
   * methods share this signature.
   */
  @TxMode(TxMode.COMMIT)
  public boolean confirm(
                  Object deliveryId,
                  VariantHolder<Object> rc,
                  VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean redo(
                  Object deliveryId,
                  VariantHolder<Object> rc,
                  VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean abolish(
                  Object deliveryId,
                  VariantHolder<Object> rc,
                  VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean execute(
                  Object deliveryId,
                  VariantHolder<Object> rc,
                  VariantHolder<String> msg) throws RemoteException;

} // GiftCouponBill
