/*
 * Extends the sales application contract with five vendee operations. Each takes only a key and a
 * message holder, with no data holder, and unlike the inherited methods none declares
 * RemoteException.
 */
package com.jalratro.crosslink.sales.application.homeintf;

import com.jalratro.crosslink.sales.application.intf.SalesApplication;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Each added method is marked TxMode.COMMIT and returns a boolean result, while the holder can
 * carry text back to the caller.
 */
public interface SalesApplicationHome extends SalesApplication {
  @TxMode(TxMode.COMMIT)
  public boolean vendeeChecked(Object key, VariantHolder<String> returnMessage);

  @TxMode(TxMode.COMMIT)
  public boolean vendeeUnchecked(Object key, VariantHolder<String> returnMessage);

  @TxMode(TxMode.COMMIT)
  public boolean vendeeClosed(Object key, VariantHolder<String> returnMessage);

  @TxMode(TxMode.COMMIT)
  public boolean vendeeReused(Object key, VariantHolder<String> returnMessage);

  @TxMode(TxMode.COMMIT)
  public boolean vendeeAbolished(Object key, VariantHolder<String> returnMessage);
}
