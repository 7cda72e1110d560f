/*
 * Declares two remote calls: list, marked as a read transaction, fills va from a page value and a
 * condition; flush, marked to commit, takes lastUpdateTime and vas and fills paras, and each
 * reports text through msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface BoxVolume {
  @TxMode(TxMode.READ)
  boolean list(BigDecimal page, Object cond,
               VariantHolder<Object> va, VariantHolder<String> msg) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
                VariantHolder<String> msg) throws RemoteException;
}
