/*
 * Declares a read-mode list that takes a page and a form and fills para, and a commit-mode flush
 * that takes lastUpdateTime and vas and fills paras; msg carries text back from both.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ProductVolume {
  @TxMode(TxMode.READ)
  boolean list(BigDecimal page,Object form,VariantHolder<Object> para,
               VariantHolder<String> msg) throws RemoteException;
  @TxMode(TxMode.COMMIT)
  boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
                VariantHolder<String> msg) throws RemoteException;
}
