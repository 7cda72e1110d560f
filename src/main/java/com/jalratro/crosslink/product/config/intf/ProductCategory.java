/*
 * Joins the readable and flushable entity contracts and adds a read-mode listLeaves that reports
 * through holders, data for results and error for message text, alongside a boolean result.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ProductCategory extends EntityReadable, EntityFlushable {

  @TxMode(TxMode.READ)
  public boolean listLeaves(VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException;
}
