/*
 * Declares a supply registry that can read one entity and list entities, and adds one operation,
 * arrange, in commit mode.
 */
package com.jalratro.crosslink.sdbalance.balance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 供应注册表。
 */
public interface Supply extends EntityMonoReadable, EntityListable {
  /**
   * Returns a boolean and takes holders for a changed stock object entity and a message.
   */
  @TxMode(TxMode.COMMIT)
  public boolean arrange(final Object supplyEntity, VariantHolder<Object> changedStockObjectEntity, VariantHolder<String> message) throws RemoteException;
}
