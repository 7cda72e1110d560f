/*
 * Declares a read-mode list that takes pagePixel and vas and fills var, and a commit-mode flush
 * that takes lastUpdateTime and vas and fills paras; both report text through msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ProductDeposit {
  @TxMode(TxMode.READ)
  boolean list(BigDecimal pagePixel, Object vas, VariantHolder<Object> var,
               VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
              VariantHolder<String> msg) throws RemoteException;
}
