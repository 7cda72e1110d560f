/*
 * Offers one load call, run in COMMIT mode, which returns a boolean and hands messages back
 * through errMsg.
 */
package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ProductPictureLoad {
  @TxMode(TxMode.COMMIT)
  public boolean load(Object criteria, Object options, VariantHolder<String> errMsg) throws RemoteException;
}
