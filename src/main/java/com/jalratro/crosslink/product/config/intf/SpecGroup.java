/*
 * Extends EntityWaiter with a read-mode listDetail that takes a key and returns data and error
 * text through holders, plus a boolean result.
 */
package com.jalratro.crosslink.product.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SpecGroup extends EntityWaiter {

  @TxMode(TxMode.READ)
  public boolean listDetail(Object key, VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException;
}
