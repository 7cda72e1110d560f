/*
 * Each task type's waiter implements this; the queue loads it by the class named in EXEC_HOME and
 * rolls the task's transaction back whenever it answers false.
 */
package com.crosslink.ip4c.task.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * The executor of one integration task type (IP4C_TASK_TYPE.EXEC_HOME names its home interface).
 * execute gets the TaskEntity as key and answers true with a note in msg, or false with the
 * reason; it runs inside the transaction of the task.
 */
public interface InterfaceExecute {

  boolean execute(Object key, VariantHolder<String> msg) throws RemoteException;
}
