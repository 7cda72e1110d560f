/*
 * Declares a read-mode list and a commit-mode flush, both returning data through paras and text
 * through msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface LocationStockLimit {
  /**
   * list takes lastUpdateTime first and the page as a plain Object, unlike the BigDecimal page of
   * most list calls here.
   */
  @TxMode(TxMode.READ)
  boolean list(BigDecimal lastUpdateTime, Object page,
               VariantHolder<Object> paras, VariantHolder<String> msg) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
                VariantHolder<String> msg) throws RemoteException;
}
