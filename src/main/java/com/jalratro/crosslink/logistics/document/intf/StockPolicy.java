/*
 * Declares one commit-mode call, execute, whose vas and para are inputs only, so its outcome is
 * just the boolean and msg.
 */
package com.jalratro.crosslink.logistics.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface StockPolicy {
  @TxMode(TxMode.COMMIT)
  boolean execute(Object vas, Object para, VariantHolder<String> msg) throws RemoteException;
}
