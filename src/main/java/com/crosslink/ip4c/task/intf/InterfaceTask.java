package com.crosslink.ip4c.task.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * The queue of integration tasks, as the task runner reaches it: each task runs in a transaction
 * of its own, and a failed one is marked in another, after the rollback of its work.
 */
public interface InterfaceTask {

  /** Puts the ids (BigDecimal[]) of the waiting tasks that have an executor into keys. */
  @TxMode(TxMode.READ)
  boolean pending(VariantHolder<Object> keys, VariantHolder<String> msg) throws RemoteException;

  /** Runs a waiting task through its executor and marks it done; false leaves it waiting. */
  @TxMode(TxMode.COMMIT)
  boolean execute(Object taskId, VariantHolder<String> msg) throws RemoteException;

  /** Marks a task failed with the reason. */
  @TxMode(TxMode.COMMIT)
  boolean fail(Object taskId, String reason, VariantHolder<String> msg) throws RemoteException;
}
