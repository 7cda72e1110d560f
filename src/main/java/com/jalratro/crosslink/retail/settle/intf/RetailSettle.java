/*
 * Declares the settlement operations for one unit within an RCC: reading and checking status,
 * settling and unsettling for an enrollment date, and posting or unposting a batch of dates for a
 * user. Each method returns a boolean, with text in the message holder, as the package's waiters
 * do when they report failure as false. RetailSettleJobWaiter calls settle once per selected RCC
 * owner, passing the cutoff date it computed.
 */
package com.jalratro.crosslink.retail.settle.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

public interface RetailSettle {
  @TxMode(TxMode.READ)
  public boolean getStatus(
    String rccId,
    BigDecimal unitId,
    VariantHolder<Object> status,
    VariantHolder<String> message
  ) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  public boolean checkStatus(
    String rccId,
    BigDecimal unitId,
    Date enrollDate,
    VariantHolder<String> message
  ) throws RemoteException;
  @TxMode(TxMode.THROW)
  public boolean settle(
    String rccId,
    BigDecimal unitId,
    Date enrollDate,
    VariantHolder<String> message
  ) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  public boolean unsettle(
    String rccId,
    BigDecimal unitId,
    Date enrollDate,
    boolean all,
    VariantHolder<String> message
  ) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  public boolean post(
    String rccId,
    BigDecimal unitId,
    BigDecimal userId,
    Date enrollDate[],
    VariantHolder<String> message
  ) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  public boolean unpost(
    String rccId,
    BigDecimal unitId,
    BigDecimal userId,
    Date enrollDate[],
    VariantHolder<String> message
  ) throws RemoteException;
}
