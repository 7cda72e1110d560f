/*
 * Declares one transactional call, generateSlc. It works on a BigDecimal unit id and an id array,
 * takes three untyped parameters, and returns a boolean plus a message holder.
 */
package com.jalratro.crosslink.sales.application.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SalesApplicationResolveUnit {
  @TxMode(TxMode.COMMIT)
  public boolean generateSlc(BigDecimal unitId, String[] ids, Object param1,
      Object param2, Object param3, VariantHolder<String> returnMessage) throws RemoteException;
}
