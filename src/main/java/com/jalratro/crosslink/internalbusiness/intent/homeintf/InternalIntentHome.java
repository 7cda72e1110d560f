package com.jalratro.crosslink.internalbusiness.intent.homeintf;

import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Home view of an intent, combining its remote operations with the to-do home. The close and reuse
 * declared here take no resultData holder and declare no RemoteException, unlike the operations
 * inherited from InternalIntent.
 */
public interface InternalIntentHome
    extends InternalIntent, SysTodoHome {

  /**
   * Same TxMode as every state change in this package; keep it if the signature changes.
   */
  @TxMode(TxMode.COMMIT)
  public boolean close(Object param, VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean reuse(Object param, VariantHolder<String> resultMessage);
}
