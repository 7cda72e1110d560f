/*
 * Declares a read-mode list that fills var from page and vas, and a commit-mode flush that fills
 * paras from lastUpdateTime and vas; their public modifier adds nothing, as interface methods are
 * public anyway.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface WarehouseStockLimit {
  @TxMode(TxMode.READ)
  public boolean list(BigDecimal page, Object vas, VariantHolder<Object> var,
                      VariantHolder<String> msg) throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean flush(BigDecimal lastUpdateTime, Object vas, VariantHolder<Object> paras,
                       VariantHolder<String> msg) throws RemoteException;
}
