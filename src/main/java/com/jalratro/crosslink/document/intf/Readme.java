/*
 * Remote contract for the readme: refresh runs in a read transaction and fills readme, while store
 * commits changes and returns the stored result in readmeNew. Both report failure through message
 * and a false return.
 */
package com.jalratro.crosslink.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface Readme {

  @TxMode(TxMode.READ)
  boolean refresh(
          VariantHolder<Object> readme,
          VariantHolder<String> message)
          throws RemoteException;

  @TxMode(TxMode.COMMIT)
  boolean store(
          Object readme,
          VariantHolder<Object> readmeNew,
          VariantHolder<String> message)
          throws RemoteException;

}
