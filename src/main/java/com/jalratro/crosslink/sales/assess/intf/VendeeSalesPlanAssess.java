/*
 * Declares a read-only report over one plan, identified by unit id and plan number. Rows go into
 * the record set held by the holder, and the message goes into the message holder.
 */
package com.jalratro.crosslink.sales.assess.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface VendeeSalesPlanAssess {
  @TxMode(TxMode.READ) boolean report(
      BigDecimal unitId, String espNum, Object /* HashMap */ params,
      VariantHolder<Object> /* RecordSet */ recordSetHolder,
      VariantHolder<String> messageHolder) throws RemoteException;
}
