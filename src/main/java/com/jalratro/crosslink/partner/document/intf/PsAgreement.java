/*
 * Remote lookup contract keyed on a vender and vendee id pair; each method writes its output into
 * the data holder, any error text into errorMessage, and returns a boolean flag.
 */
package com.jalratro.crosslink.partner.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public abstract interface PsAgreement
  extends EntityWaiter
{
  /**
   * Only this method carries the READ transaction mode annotation.
   */
  @TxMode(TxMode.READ)
  public abstract boolean getByVender(BigDecimal venderId, BigDecimal vendeeId, VariantHolder<Object> data, VariantHolder<String> errorMessage)
    throws RemoteException;
  
  public abstract boolean getByVendee(BigDecimal venderId, BigDecimal vendeeId, VariantHolder<Object> data, VariantHolder<String> errorMessage)
    throws RemoteException;
  
  public abstract boolean listByPair(BigDecimal venderId, BigDecimal vendeeId, VariantHolder<Object> data, VariantHolder<String> errorMessage)
    throws RemoteException;
}
