/*
 * Declares a commit-mode contract that joins PurchaseIntent with SysTodoHome and adds closing,
 * reuse, linking and vender-side status operations. Every added method takes an Object key,
 * returns a boolean and passes a VariantHolder<String> for message text.
 */
package com.jalratro.crosslink.purchase.intent.homeintf;

import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public abstract interface PurchaseIntentHome
  extends PurchaseIntent, SysTodoHome
{
  @TxMode(TxMode.COMMIT)
  public abstract boolean close(Object key, VariantHolder<String> msg);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean reuse(Object key, VariantHolder<String> msg);
  
  /**
   * Unlike the other methods here, attach takes a second Object, target, along with the key.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean attach(Object key, Object target, VariantHolder<String> msg);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean detach(Object key, VariantHolder<String> msg);
  
  /**
   * Unlike the PurchaseIntent operations, the vender-prefixed methods carry no data holder and
   * declare no RemoteException.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean venderChecked(Object key, VariantHolder<String> msg);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean venderUnchecked(Object key, VariantHolder<String> msg);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean venderClosed(Object key, VariantHolder<String> msg);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean venderReused(Object key, VariantHolder<String> msg);
  
  @TxMode(TxMode.COMMIT)
  public abstract boolean venderAbolished(Object key, VariantHolder<String> msg);
}
