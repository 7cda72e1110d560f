/*
 * Declares one committing remote operation that takes a message and an error-message holder and
 * reports success as a boolean.
 */
package com.jalratro.crosslink.alistore.es.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface PointChange {
  @TxMode(TxMode.COMMIT)
  public boolean change(String message, VariantHolder<String> errMsg) throws
      RemoteException;

}
