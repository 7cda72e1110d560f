/*
 * Two remote calls: refresh reads results matching criteria into mrResult, and generate commits
 * using criteria plus a data object and hands back only a message.
 */
package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * {@link #refresh(Object criteria, VariantHolder mrResult, VariantHolder mrMessage)} :<br/>
 * 参照列表<br/>
 */
public interface VariableSubsidy {
  @TxMode(TxMode.READ)
  public boolean refresh(Object criteria, VariantHolder<Object> mrResult, VariantHolder<String> mrMessage)
      throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public boolean generate(Object criteria, Object data, VariantHolder<String> mrMessage)
      throws RemoteException;
}
