/*
 * Declares four remote string operations, each tagged with a TxMode: reading a description by id,
 * building a description into a holder under COMMIT, and turning a string into a BigDecimal matrix
 * either by register under THROW or by parse under READ.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface EigenString {

  @TxMode(TxMode.READ)
  public String getDescription(String id) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean buildDescription(VariantHolder<String> id)
      throws RemoteException;

  @TxMode(TxMode.THROW)
  public BigDecimal[][] register(String s) throws RemoteException;

  @TxMode(TxMode.READ)
  public BigDecimal[][] parse(String s) throws RemoteException;
}
